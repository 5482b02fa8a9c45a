/*
 * Runs two cutting jobs on a default board through the machine factory and reads each written file
 * back as plain text. The top-side job must write feed lines holding a whole number and over a
 * thousand point lines of X, Y and Z values, with X no further than ten times the board length.
 * The bottom-side job with CSV output on must write rows of five numbers whose surface and cutter
 * heights match the board's rocker and cutter size.
 */
package hui.surf.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.gcode.Board;
import hui.surf.util.Side;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolpath and cut lines the 3D view reads back from a job's file.
 */
class ToolpathReaderTest {

	@Test
	void toolpathJobWritesTheProgramIntoItsFile(@TempDir File dir) throws Exception {
		Board board = new Board();
		File file = new File(dir, "job.dnc");
		// The job returns a reader for the file it wrote, and that reader must point at the very
		// file passed in.
		ToolpathReader job = MachineFactory.getInstance().runJob(file, new CsvOptions().withBackMachine(board).setSide(Side.TOP));
		assertEquals(file, job.getFile());
		int points = 0;
		// read as the 3D view reads it
		for (String line : Files.readAllLines(job.getFile().toPath())) {
			if (line.startsWith("F")) {
				// Parsing is the check here: a feed line that is not a whole number once its F is
				// removed throws and fails the test.
				Integer.parseInt(line.trim().replace("F", ""));
			} else if (line.startsWith("X")) {
				// With the axis letters removed and the line split on single spaces, X lands at
				// index 0 and Z at index 2, so the values must come in X Y Z order one space
				// apart.
				String[] segs = line.replaceAll("(X|Y|Z)", "").split(" ");
				assertTrue(Double.parseDouble(segs[0]) <= board.getLength() * 10 + 1, line);
				Double.parseDouble(segs[2]);
				points++;
			}
		}
		// Fewer than 1001 point lines fails the test.
		assertTrue(points > 1000, "points " + points);
	}

	@Test
	void cutLinesJobWritesRowsOfCutterAndSurface(@TempDir File dir) throws Exception {
		Board board = new Board();
		File file = new File(dir, "cut.dnc");
		CsvOptions options = new CsvOptions().withBackMachine(board).setSide(Side.BOTTOM).setGenerateCsv(true);
		MachineFactory.getInstance().runJob(file, options);
		List<String> lines = Files.readAllLines(file.toPath());
		String[] row = lines.get(0).split(",");
		// The fields are x, cutter y, cutter z, surface y and surface z.
		assertEquals(5, row.length);
		// x, cutter y and z, surface y and z: the bottom stringer surface is the rocker.
		double x = Double.parseDouble(row[0]);
		assertEquals(0.0, Double.parseDouble(row[3]), 1e-9);
		assertEquals(board.getBottomAt(x), Double.parseDouble(row[4]), 0.01);
		// The cutter centre sits half a diameter below the surface: a rocker height of 5 at x with
		// a cutter diameter of 2 expects 4 in the third field, within 0.01.
		assertEquals(board.getBottomAt(x) - board.getCutterDiameter() / 2, Double.parseDouble(row[2]), 0.01);
	}
}
