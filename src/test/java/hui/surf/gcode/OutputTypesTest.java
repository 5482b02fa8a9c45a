/*
 * Runs each output type besides plain G-code on a default board named "fish" into a temporary
 * folder. It checks the file names and content: hull CSVs, per-slice cutter-centre CSVs, hull
 * G-code split into top and bottom, and the Sage grid. Pass counts come from the board's cut
 * settings, and path numbers and grid rows are checked against them.
 */
package hui.surf.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output types of the Make File combo besides plain G-code.
 */
class OutputTypesTest {

	private final Board board = new Board();
	/**
	 * Passes per side: regular cuts plus shoulder or rail cuts plus one.
	 */
	private final int topPasses = board.getTopCuts() + board.getTopShoulderCuts() + 1;
	private final int bottomPasses = board.getBottomCuts() + board.getBotRailCuts() + 1;

	@Test
	void cuttingSimulationWritesHullCorrectionAndCentreOfEveryPoint(@TempDir File dir) throws Exception {
		Exporter exporter = new PathTarget(board, "fish", dir.getPath());
		assertTrue(exporter.export());
		assertTrue(exporter.getMessage().startsWith("Wrote"), exporter.getMessage());

		List<String> top = Files.readAllLines(new File(dir, "fish-all-hulls-top.csv").toPath());
		assertEquals("A0,A1,A2,B0,B1,B2,C0,C1,C2,D0,D1,D2,E0", top.get(0));
		assertTrue(new File(dir, "fish-all-hulls-bottom.csv").exists());
		// hull cutting point + correction = cutter centre
		for (String line : top.subList(1, top.size())) {
			String[] f = line.split(",");
			// Column C2 must equal A2 + B2, the cutting point's value plus its correction, within
			// 0.002.
			assertEquals(Double.parseDouble(f[2]) + Double.parseDouble(f[5]), Double.parseDouble(f[8]), 0.002, line);
		}
	}

	@Test
	void cutterCentersWritesOneFilePerInteriorSlice(@TempDir File dir) throws Exception {
		Exporter exporter = new CutterCenterCsvWriter(board, "fish", dir.getPath());
		assertTrue(exporter.export());
		// The default board has one slice between its ends, at the middle.
		String[] names = dir.list();
		assertEquals(1, names.length);
		// The slice x is written into the name, here the middle at 91.5.
		assertEquals("fish-x=91.5.csv", names[0]);
		List<String> rows = Files.readAllLines(new File(dir, names[0]).toPath());
		assertTrue(rows.get(0).startsWith("SliceX,Top,Bottom"));
		// The slice's x on every row, then its top profile across the passes.
		assertTrue(rows.get(1).startsWith("91.50,"), rows.get(1));
		assertTrue(rows.size() > topPasses, "rows " + rows.size());
	}

	@Test
	void gcodeFromHullWritesTopPathsThenBottomPaths(@TempDir File dir) throws Exception {
		Exporter exporter = new DncHullWriter(board, "fish", dir.getPath());
		assertTrue(exporter.export());
		List<String> top = Files.readAllLines(new File(dir, "fish_hull_top.dnc").toPath());
		List<String> bottom = Files.readAllLines(new File(dir, "fish_hull_bot.dnc").toPath());
		assertEquals(topPasses, top.stream().filter(l -> l.startsWith("; Start_Path #")).count());
		// Top paths are numbered from 0 to topPasses - 1.
		assertTrue(top.contains("; Start_Path #" + (topPasses - 1)));
		assertEquals(bottomPasses, bottom.stream().filter(l -> l.startsWith("; Start_Path #")).count());
		// Bottom numbering continues from topPasses rather than restarting at 0.
		assertTrue(bottom.contains("; Start_Path #" + topPasses));
	}

	@Test
	void hullSageFileHoldsTheSurfaceGridAndTheCurves(@TempDir File dir) throws Exception {
		Exporter exporter = new SageWriter(board, "fish", dir.getPath());
		assertTrue(exporter.export());
		String sage = new String(Files.readAllBytes(new File(dir, "fish.sage").toPath()));
		// One grid column per slice station, one row per top and bottom pass.
		assertTrue(sage.contains("u =       [0,91.5,183]"), sage);
		assertTrue(sage.contains("v =       [0,1,2,"), sage);
		// Rows run from 0 to topPasses + bottomPasses - 1.
		assertTrue(sage.contains("," + (topPasses + bottomPasses - 1) + "]"), sage);
		assertTrue(sage.contains("hull_zs"), sage);
		assertTrue(sage.contains("outline_"), sage);
	}
}
