/*
 * Tests the PDF template export in two ways: through the frame's Export PDF dialog, which saves
 * either one combined PDF or one file per section, and through PdfExporter directly. Each section
 * takes its own page size. The dialog tests save a board to a temporary .brd and load it into the
 * frame. They then fetch the dialog from the frame's private host field and drive its file
 * chooser. Page counts and sizes are read back with PdfReader and compared in PDF points, 72 to
 * the inch.
 */
package hui.surf.export2;

import static hui.surf.editor.FrameFixture.dialog;
import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hui.surf.board.Options;
import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.export.PdfExporter;
import hui.surf.export.Unit;
import hui.surf.export2.PageSettingsPanel.Section;
import hui.surf.gcode.Board;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

/**
 * File > Export > Export PDF (licensed, so reached here through the dialog the menu item opens):
 * the outline, profile, combined slices and each inner slice as PDF templates.
 */
class PdfTemplatesTest {

	@TempDir
	File dir;

	@Test
	void dialogWritesOnePdfThenOneFilePerSection() throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		// The board is saved and reloaded so that the chooser's suggested name is built from the
		// file stem "fish".
		File saved = new File(dir, "fish.brd");
		new Options(saved).save(frame.getBoard());
		onEdt(() -> {
			frame.loadBoard(saved);
			return null;
		});
		// The dialog is fetched by reflection from the frame's private host rather than through
		// the licensed menu item.
		Field host = ShaperFrame2.class.getDeclaredField("host");
		host.setAccessible(true);
		PdfExportDialog pdf = ((ShaperFrame2.Host) host.get(frame)).getPdfDialog();
		// Outline, profile and the combined slices take one page each, plus one page per inner
		// slice (all slices but the two ends); with three slices that is 3 + 1 = 4 pages.
		int pages = 3 + frame.getBoard().getSlices().size() - 2;

		// Posted without waiting, so the test thread stays free to find and drive the dialog while
		// it is shown.
		SwingUtilities.invokeLater(() -> pdf.showExportDialog(frame.getBoard(), frame));
		JFileChooser chooser = chooser();
		// The suggested name is the board stem, an underscore and today's date as yyMMdd, so the
		// assertion changes each day.
		assertEquals("fish_" + new SimpleDateFormat("yyMMdd").format(new Date()) + ".pdf",
				onEdt(() -> chooser.getSelectedFile().getName()));
		// Approving "templates" with no extension is expected to write "templates.pdf".
		approve(chooser, new File(dir, "templates"));
		PdfReader one = new PdfReader(new File(dir, "templates.pdf").getPath());
		assertEquals(pages, one.getNumberOfPages());
		// 612 by 792 points is 8.5 by 11 inches; the first page's width and the last page's height
		// are checked against it.
		assertEquals(612, one.getPageSize(1).getWidth(), 0.5);
		assertEquals(792, one.getPageSize(pages).getHeight(), 0.5);

		SwingUtilities.invokeLater(() -> pdf.showExportDialog(frame.getBoard(), frame));
		JFileChooser again = chooser();
		onEdt(() -> {
			// Switches the output to one file per section; "parts.pdf" then loses its extension
			// and each file gets a section suffix.
			find(again, JRadioButton.class, b -> "As Individual Files".equals(b.getText())).setSelected(true);
			return null;
		});
		approve(again, new File(dir, "parts.pdf"));
		assertEquals(1, new PdfReader(new File(dir, "parts_Outline.pdf").getPath()).getNumberOfPages());
		assertEquals(1, new PdfReader(new File(dir, "parts_Profile.pdf").getPath()).getNumberOfPages());
		assertEquals(1, new PdfReader(new File(dir, "parts_Slices.pdf").getPath()).getNumberOfPages());
		// The individual-slices file holds every page except the three single-page sections.
		assertEquals(pages - 3,
				new PdfReader(new File(dir, "parts_IndividualSlices.pdf").getPath()).getNumberOfPages());
	}

	@Test
	void eachSectionHasItsPageSizeAndNoSectionIsAnError() throws Exception {
		Board board = new Board();
		PageSettingsPanel outline = new PageSettingsPanel(Section.OUTLINE);
		// Only the width is set, so the expected 17 * 72 by 11 * 72 shows that the width is read
		// in inches and the height stays at 11 inches.
		outline.getPageSize().width.setText("17");
		PageSettingsPanel slices = new PageSettingsPanel(Section.INDV_SLICES);
		slices.getPageSize().width.setText("30");
		slices.getPageSize().height.setText("20");
		// 30 by 20 cm becomes about 850.4 by 566.9 points (cm / 2.54 * 72).
		slices.getPageSize().unit.setSelectedUnit(Unit.CM);
		File file = new File(dir, "sizes.pdf");
		// With no combined-slices section here, there is one outline page, one profile page and
		// one page per inner slice.
		PdfExporter exporter = new PdfExporter(board, file, false, new ColorSettingsPanel(), new GridSettingsPanel());
		exporter.addSection(outline);
		exporter.addSection(new PageSettingsPanel(Section.PROFILE));
		exporter.addSection(slices);
		exporter.write();

		PdfReader reader = new PdfReader(file.getPath());
		assertEquals(2 + board.getSlices().size() - 2, reader.getNumberOfPages());
		assertSize(17 * 72, 11 * 72, reader.getPageSize(1));
		assertSize(8.5 * 72, 11 * 72, reader.getPageSize(2));
		// Page 3 is the first inner slice, which carries the centimetre size.
		assertSize(30 * 72 / 2.54, 20 * 72 / 2.54, reader.getPageSize(3));

		PdfExporter none = new PdfExporter(board, new File(dir, "none.pdf"), false, new ColorSettingsPanel(),
				new GridSettingsPanel());
		// An exporter with no section added refuses to write and throws IOException.
		assertThrows(IOException.class, none::write);
	}

	/**
	 * Compares a page with a half-point tolerance, which absorbs rounding of sizes such as the
	 * centimetre conversion.
	 */
	static void assertSize(double width, double height, Rectangle page) {
		assertEquals(width, page.getWidth(), 0.5);
		assertEquals(height, page.getHeight(), 0.5);
	}

	/**
	 * Takes the first JFileChooser found inside the dialog titled "Export PDF".
	 */
	static JFileChooser chooser() throws Exception {
		JDialog d = dialog("Export PDF");
		return onEdt(() -> find(d, JFileChooser.class, c -> true));
	}

	/** Chooses the file and waits for the export that follows on the Swing thread. */
	static void approve(JFileChooser chooser, File file) throws Exception {
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// This second, empty round trip on the Swing thread returns only after the work queued by
		// the approval has run, so the PDF exists before the test reads it.
		onEdt(() -> null);
	}
}
