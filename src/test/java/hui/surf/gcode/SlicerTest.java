/*
 * Checks the cutting-program writers picked by WriterFactory. Plain options give a Slicer whose
 * top and bottom programs, path count, stringer height and extents are checked against the board.
 * Flip assist or fin cuts give a Sweeper. Side fin boxes are written through FinBoxWriter with at
 * most one X word a line, and a cleared CuttingPaths is checked through its text form.
 */
package hui.surf.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.curve.AffineTransform3D;
import hui.surf.machine.CsvOptions;
import hui.surf.mount.StraightSidedBit;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlicerTest {

	@Test
	void makeFileWritesTheTopAndBottomProgramsOfTheBoard(@TempDir File dir) throws Exception {
		Board board = new Board();
		CsvOptions options = new CsvOptions().setFileName(new File(dir, "fish").getPath()).withBackMachine(board);
		CodeSink sink = WriterFactory.create(options);
		// Plain options must not give a Sweeper, and the cast to Slicer below relies on this.
		assertFalse(sink instanceof Sweeper);
		sink.writeSide(true);
		sink.writeSide(false);

		List<String> top = Files.readAllLines(new File(dir, "fish_top.dnc").toPath());
		List<String> bottom = Files.readAllLines(new File(dir, "fish_bot.dnc").toPath());
		for (List<String> program : new List[] { top, bottom }) {
			// G21 sets millimetre units, and M2 ends each program.
			assertTrue(program.contains("G1 G21"));
			assertEquals("M2", program.get(program.size() - 1));
		}

		// One pass per contour row: the stringer, the top cuts and the rail cuts of each half.
		Slicer slicer = (Slicer) sink;
		// One pass for the stringer plus the top and shoulder cuts; the bottom adds its rail cuts
		// the same way.
		int topPasses = board.getTopCuts() + board.getTopShoulderCuts() + 1;
		int bottomPasses = board.getBottomCuts() + board.getBotRailCuts() + 1;
		PathSet centers = slicer.getPaths(PathComponent.CUTTER_CENTER_POINTS);
		assertEquals(topPasses + bottomPasses, centers.getPaths().size());

		// On the stringer the cutter centre sits one blade radius over the deck.
		double middle = board.getLength() / 2;
		// The first path at mid-length is the stringer. Index 1 is y (zero on the centre line) and
		// index 2 is z.
		double[] stringer = centers.partitionAt(middle)[0];
		assertEquals(0.0, stringer[1], 1e-6);
		// The centre sits half a cutter diameter above the deck, within 0.05.
		assertEquals(board.getTopAt(middle) + board.getCutterDiameter() / 2, stringer[2], 0.05);

		// The top program cuts from the tail to the nose and out to the half width plus the blade
		// radius, in millimetres.
		double maxX = 0, maxY = 0;
		for (String line : top) {
			if (line.startsWith("X")) {
				// Strips the axis letters and splits on spaces, so words[0] is X and words[1] is
				// Y; this relies on the X Y Z order of each move.
				String[] words = line.replaceAll("[XYZ]", "").split(" ");
				maxX = Math.max(maxX, Double.parseDouble(words[0]));
				maxY = Math.max(maxY, Math.abs(Double.parseDouble(words[1])));
			}
		}
		// The length in centimetres times 10 gives the furthest X in millimetres, within 5 mm.
		assertEquals(board.getLength() * 10, maxX, 5.0);
		// The widest Y is taken as the span at 45 percent of the length plus the cutter radius, in
		// millimetres.
		assertEquals((board.getSpanAt(board.getLength() * 0.45) + board.getCutterDiameter() / 2) * 10, maxY, 5.0);
	}

	@Test
	void flipAssistAndFinCutsAreWrittenByTheSweeper() throws Exception {
		CsvOptions options = new CsvOptions().setFileName("fish").withBackMachine(new Board());
		// Either flip assist or fin cuts on its own is enough to get a Sweeper.
		assertTrue(WriterFactory.create(options.withFlipAssist(true)) instanceof Sweeper);
		assertTrue(WriterFactory.create(options.withFlipAssist(false).withFinCuts(true)) instanceof Sweeper);
	}

	@Test
	void sideFinBoxesWithNoMountTypeAreCutOneMoveALine(@TempDir File dir) throws Exception {
		Board board = new Board();
		board.setFins(new FinSet(new double[] { 10, 5, 20, 5, 0, 0, 0, 1, 0 }));
		Slicer slicer = (Slicer) WriterFactory.create(new CsvOptions().setFileName(new File(dir, "fish").getPath()).withBackMachine(board));
		// The top side is written before fin boxes are cut from the same slicer.
		slicer.writeSide(true);
		slicer.emitNames = false;
		File file = new File(dir, "fins.dnc");
		new FinBoxWriter(new StraightSidedBit(new double[] { 0.5, 0.5, 2 }), slicer, board, slicer.createPathSource(),
				new AffineTransform3D(), new DncWriter(file)).writeGcode(null);
		List<String> lines = Files.readAllLines(file.toPath());
		// both side fins: a line of six cuts and a return to centre each, plus the safe moves
		assertTrue(lines.stream().filter(l -> l.startsWith("X")).count() > 14);
		for (String line : lines) {
			// Lines with no X also pass, as both indexes are -1. Any line holding two X words
			// fails and is named in the message.
			assertEquals(line.indexOf('X'), line.lastIndexOf('X'), line);
		}
	}

	@Test
	void clearedCuttingPathsCountNoPoints() {
		CuttingPaths pass = new CuttingPaths();
		pass.addPoint(new double[] { 1, 2, 3 });
		assertEquals(1, pass.size());
		// Clearing empties the points but, as the text shows, keeps the one hull point.
		assertEquals("Size : 0 Hull Points Size : 1", pass.clearAll().toString());
	}
}
