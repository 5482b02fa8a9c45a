/*
 * Tests the 3D exports. Without a licence the menu items stay disabled and no export dialog
 * exists, so StlOptionsPanel, ObjOptionsPanel and StepOptionsPanel are driven directly and each
 * calls write on the default board. STL is checked as binary, facet by facet: counts, unit
 * normals, outward winding, the enclosed volume and unit scaling. It is also checked as ASCII
 * under a comma-decimal locale. OBJ is checked for its quad and triangle faces and the Y-up swap.
 * STEP is checked for its entity references and B-spline knot bookkeeping. The helpers find Swing
 * components by type and press buttons by their text on the Swing thread.
 */
package hui.surf.export3;

import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.export.FileExportListener;
import hui.surf.export.Unit;
import hui.surf.gcode.Board;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Export > "Export STL, OBJ, STP": the menu refuses without a licence; behind it, the
 * option panels write the board as the export dialog has them do (panel.write).
 */
class ExportFormatsTest {

	@TempDir
	File dir;

	/**
	 * A default board; JUnit builds a new test instance per test method, so every test gets a
	 * fresh board.
	 */
	final Board board = new Board();

	@Test
	void threeDAndPdfExportsRefuseWithoutALicence() throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		for (String label : new String[] { "Outline", "Profile", "Slice", "Export ", "Export PDF" }) {
			// The label is passed as the failure message, so a failure names the menu item that
			// was enabled.
			assertFalse(FrameFixture.item("File", "Export", label).isEnabled(), label);
		}
		JMenuItem files = FrameFixture.item("File", "Export", "Export ");
		for (java.awt.event.ActionListener l : files.getActionListeners()) {
			// Even the disabled item must not carry the listener that would run a file export.
			assertFalse(l instanceof FileExportListener);
		}
		Field host = ShaperFrame2.class.getDeclaredField("host");
		host.setAccessible(true);
		// Without a licence the host never builds the export dialog.
		assertNull(((ShaperFrame2.Host) host.get(frame)).getExportDialog());
	}

	@Test
	void stlBinaryAndAsciiWithTheirSizeEstimates() throws Exception {
		// The panel pulls its board through the supplier, which it needs for its size estimate.
		StlOptionsPanel panel = new StlOptionsPanel(() -> board);
		onEdt(() -> {
			// Sets the first slider found in the panel to 20 before writing.
			find(panel, JSlider.class, s -> true).setValue(20);
			return null;
		});
		File cm = new File(dir, "cm.stl");
		panel.write(board, cm);
		ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(cm.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Binary STL: an 80-byte header, a little-endian facet count at offset 80, then 50 bytes
		// per facet (12 floats and a 2-byte attribute).
		int n = bb.getInt(80);
		// For example, 1000 facets give 84 + 50 * 1000 = 50084 bytes.
		assertEquals(84 + 50L * n, cm.length());
		for (int i = 0; i < 80; i++) {
			assertEquals(0, bb.get(i));
		}
		// The "N MB" label is a whole number and may differ by one from the truncated real size.
		assertEquals((int) (cm.length() * 1e-6), megabytes(panel), 1);

		// Unit normals agree with the winding of each quad's first triangle; the signed volume is
		// the board's, so the winding, and with it the normals, faces outward.
		double volume = 0;
		double maxX = 0;
		for (int i = 0; i < n; i++) {
			float[] t = new float[12];
			// Each facet holds a normal in t[0..2], then vertices v1 in t[3..5], v2 in t[6..8] and
			// v3 in t[9..11].
			bb.position(84 + 50 * i);
			for (int k = 0; k < 12; k++) {
				t[k] = bb.getFloat();
			}
			// w = (v2 - v1) x (v3 - v1), the normal implied by the vertex order.
			double[] w = cross(t[6] - t[3], t[7] - t[4], t[8] - t[5], t[9] - t[3], t[10] - t[4], t[11] - t[5]);
			double len = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
			assertEquals(1, Math.sqrt(t[0] * t[0] + t[1] * t[1] + t[2] * t[2]), 1e-5);
			// Only even facets, the first triangle of each quad, are checked, and near-degenerate
			// ones are skipped because w has no direction there.
			if (i % 2 == 0 && len > 1e-6) {
				assertEquals(1, (w[0] * t[0] + w[1] * t[1] + w[2] * t[2]) / len, 1e-4);
			}
			// v1 · (v2 x v3) is six times the signed volume of the tetrahedron from the origin to
			// the facet; summed over a closed surface, it gives the enclosed volume.
			volume += t[3] * (t[7] * t[11] - t[8] * t[10]) - t[4] * (t[6] * t[11] - t[8] * t[9])
					+ t[5] * (t[6] * t[10] - t[7] * t[9]);
			// Only each facet's first vertex x is tracked, and the millimetre file is compared the
			// same way.
			maxX = Math.max(maxX, t[3]);
		}
		// Volume is computed in cubic centimetres and divided by 1000 to meet getVolume, within 2
		// percent.
		assertEquals(board.getVolume(), volume / 6 / 1000, board.getVolume() * 0.02);

		UnitComboBox units = onEdt(() -> find(panel, UnitComboBox.class, u -> true));
		onEdt(() -> {
			units.setSelectedUnit(Unit.MM);
			return null;
		});
		File mm = new File(dir, "mm.stl");
		panel.write(board, mm);
		ByteBuffer bm = ByteBuffer.wrap(Files.readAllBytes(mm.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(n, bm.getInt(80));
		double maxMm = 0;
		for (int i = 0; i < n; i++) {
			// Offset 84 + 50 * i + 12 skips the 12-byte normal to reach the first vertex's x.
			maxMm = Math.max(maxMm, bm.getFloat(84 + 50 * i + 12));
		}
		// Centimetres to millimetres is a factor of 10, so every coordinate grows tenfold.
		assertEquals(10 * maxX, maxMm, 1e-3);

		// ASCII: decimal points whatever the locale, and the same facets.
		Locale locale = Locale.getDefault();
		// The German locale formats decimals with commas, so this catches any number the writer
		// formats with the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			press(panel, "ASCII");
			File ascii = new File(dir, "ascii.stl");
			panel.write(board, ascii);
			String text = Files.readString(ascii.toPath());
			assertTrue(text.startsWith("solid ourCoolSolid\n"));
			assertTrue(text.endsWith("endsolid ourCoolSolid\n"));
			// A limit of -1 keeps trailing empty strings, so the piece count minus one is the
			// number of occurrences.
			assertEquals(n, text.split("facet normal ", -1).length - 1);
			assertEquals(3 * n, text.split("vertex ", -1).length - 1);
			assertFalse(text.contains(","));
			assertEquals((int) (ascii.length() * 1e-6), megabytes(panel), 2);
		} finally {
			// Restored in finally so other tests do not run under the German locale.
			Locale.setDefault(locale);
		}
		// With a supplier that returns null, the estimate label reads "No Board: Size N/A" instead
		// of a size.
		assertEquals("No Board: Size N/A", onEdt(() -> find(new StlOptionsPanel(() -> null), JLabel.class,
				l -> l.getText().contains("N/A")).getText()));
	}

	@Test
	void objVerticesNormalsFacesAndYUp() throws Exception {
		ObjOptionsPanel panel = new ObjOptionsPanel();
		File quads = new File(dir, "quads.obj");
		panel.write(board, quads);
		List<String> lines = Files.readAllLines(quads.toPath());
		// "vn " lines do not start with "v ", so vertices and normals are counted apart.
		long v = count(lines, "v ");
		assertEquals(v, count(lines, "vn "));
		long faces = count(lines, "f ");
		double maxZ = 0;
		for (String l : lines) {
			String[] p = l.split(" ");
			if (p[0].equals("f")) {
				// Quad faces are "f a//a b//b c//c d//d", which splits into 5 tokens; each vertex
				// index equals its normal index and lies in 1..v.
				assertEquals(5, p.length, l);
				for (int i = 1; i < 5; i++) {
					String[] c = p[i].split("//");
					assertEquals(c[0], c[1]);
					assertTrue(Integer.parseInt(c[0]) >= 1 && Integer.parseInt(c[0]) <= v, l);
				}
			} else if (p[0].equals("v")) {
				// p[3] is z; the Y-up file should carry this maximum in y.
				maxZ = Math.max(maxZ, Double.parseDouble(p[3]));
			}
		}

		press(panel, "Triangles");
		onEdt(() -> {
			List<JCheckBox> boxes = all(panel, JCheckBox.class);
			// The indices follow component order, as returned by the all helper.
			boxes.get(0).setSelected(false); // vertex normals
			boxes.get(1).setSelected(true); // Y is up
			return null;
		});
		File tris = new File(dir, "tris.obj");
		panel.write(board, tris);
		lines = Files.readAllLines(tris.toPath());
		assertEquals(v, count(lines, "v "));
		assertEquals(0, count(lines, "vn "));
		// Each quad is split into two triangles over the same vertices, so there are twice the
		// faces, with 4 tokens each.
		assertEquals(2 * faces, count(lines, "f "));
		double maxY = 0;
		for (String l : lines) {
			String[] p = l.split(" ");
			if (p[0].equals("f")) {
				assertEquals(4, p.length, l);
			} else if (p[0].equals("v")) {
				maxY = Math.max(maxY, Double.parseDouble(p[2]));
			}
		}
		assertEquals(maxZ, maxY, 1e-6);
	}

	@Test
	void stepEntitiesAreDefinedAndCurvesConsistent() throws Exception {
		StepOptionsPanel panel = new StepOptionsPanel();
		onEdt(() -> {
			// Fills the first text field with a name containing an apostrophe, which delimits
			// strings in STEP.
			find(panel, JTextField.class, t -> true).setText("Shaper's board");
			return null;
		});
		File f = new File(dir, "board.stp");
		panel.write(board, f);
		String text = Files.readString(f.toPath());
		assertTrue(text.startsWith("ISO-10303-21;\nHEADER;"));
		// The apostrophe is expected to come out as a space.
		assertTrue(text.contains("('Shaper s board')"));
		assertTrue(text.contains("FILE_SCHEMA (('AUTOMOTIVE_DESIGN'));"));
		assertTrue(text.endsWith("ENDSEC;\nEND-ISO-10303-21;\n"));

		String data = text.substring(text.indexOf("DATA;"));
		Set<String> defined = new HashSet<String>();
		Matcher m = Pattern.compile("(?m)^#(\\d+)=").matcher(data);
		while (m.find()) {
			// set.add returns false on a repeat, so an entity number defined twice fails the test.
			assertTrue(defined.add(m.group(1)), "#" + m.group(1) + " twice");
		}
		// Definitions are stripped first, so the matches left are references, and each must point
		// to a defined entity.
		m = Pattern.compile("#(\\d+)").matcher(data.replaceAll("(?m)^#\\d+=", ""));
		while (m.find()) {
			assertTrue(defined.contains(m.group(1)), "#" + m.group(1) + " undefined");
		}

		// Groups: 1 is the control-point list, 2 the knot multiplicities, 3 the knot values, for
		// degree-3 curves only.
		m = Pattern.compile("B_SPLINE_CURVE_WITH_KNOTS\\('',3,\\(([^)]*)\\),[^(]*\\(([^)]*)\\),\\(([^)]*)\\)").matcher(data);
		int curves = 0;
		for (; m.find(); curves++) {
			int points = m.group(1).split(",").length;
			String[] mults = m.group(2).split(",");
			int sum = 0;
			for (String s : mults) {
				sum += Integer.parseInt(s);
			}
			// A clamped cubic B-spline needs multiplicities summing to points + degree + 1; for
			// example, 4 control points need 4 + 4 = 8, as in (4,4).
			assertEquals(points + 4, sum);
			assertEquals(mults.length, m.group(3).split(",").length);
			// A first multiplicity of 4 (degree + 1) clamps the curve to its first control point.
			assertEquals("4", mults[0]);
		}
		// With the default board's three slices, six curves are expected.
		assertEquals(1 + 2 + board.getSlices().size(), curves);
	}

	/**
	 * Returns a x b.
	 */
	static double[] cross(double ax, double ay, double az, double bx, double by, double bz) {
		return new double[] { ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx };
	}

	static long count(List<String> lines, String prefix) {
		return lines.stream().filter(l -> l.startsWith(prefix)).count();
	}

	/** The panel's size estimate, "N MB". */
	static int megabytes(Container panel) throws Exception {
		String text = onEdt(() -> find(panel, JLabel.class, l -> l.getText().endsWith(" MB")).getText());
		return Integer.parseInt(text.replace("MB", "").trim());
	}

	static void press(Container panel, String text) throws Exception {
		onEdt(() -> {
			// doClick(0) fires the button's action without holding the press.
			find(panel, AbstractButton.class, b -> text.equals(b.getText())).doClick(0);
			return null;
		});
	}

	/**
	 * Collects matches depth-first in component order; a matching container is not searched
	 * further.
	 */
	static <T extends Component> List<T> all(Container in, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			} else if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}
}
