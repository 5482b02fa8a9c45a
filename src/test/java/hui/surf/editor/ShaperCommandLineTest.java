/*
 * Runs ShaperCommandLine in a child JVM, because it ends with System.exit. It works on a board
 * file that Options saves into a temporary folder, and the test then reads the printed report or
 * loads the written output back. The report gives the lengths ten times their stored value, in mm,
 * while the pivot is printed as stored.
 */
package hui.surf.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.board.Options;
import hui.surf.board.reader.BoardReader;
import hui.surf.gcode.Board;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line, run as its own program (it ends with System.exit) on a board the program saved.
 */
class ShaperCommandLineTest {

	@TempDir
	File dir;

	static String run(String... args) throws Exception {
		// The child uses this JVM's java binary and class path, and the English locale keeps the
		// printed text fixed.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.language=en",
				"-cp", System.getProperty("java.class.path"), ShaperCommandLine.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output, with errors merged in, is read before waitFor so that a full pipe cannot
		// stall the child. On a non-zero exit it becomes the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	File savedBoard() throws Exception {
		Board b = new Board();
		b.setName("Egg");
		b.setCutterDiameter(2.5);
		b.setTailStop(new double[] { 10.0, 0.0, 1.5 });
		File f = new File(dir, "egg.brd");
		new Options(f).save(b);
		return f;
	}

	@Test
	void reportGivesTheMachineSettingsInMm() throws Exception {
		String out = run("-board", savedBoard().getPath(), "-report");
		// The stored values 2.5, 10.0 and 1.5 are reported as 25, 100 and 15.
		assertTrue(out.contains("-diameter 25"), out);
		assertTrue(out.contains("-tailstop-x 100"), out);
		assertTrue(out.contains("-tailstop-z 15"), out);
		assertTrue(out.contains("-name Egg"), out);
	}

	@Test
	void outputWritesTheChangedBoardAndKeepsTheInput() throws Exception {
		File in = savedBoard();
		byte[] before = Files.readAllBytes(in.toPath());
		File out = new File(dir, "egg2.brd");
		run("-board", in.getPath(), "-diameter", "50", "-binb", "120", "-sin-pivot", "0.25", "-name", "Egg 2",
				"-output", out.getPath());
		Board b = BoardReader.load(out);
		// Options given on the command line are scaled the other way: -diameter 50 is stored as
		// 5.0 and -binb 120 as 12.0.
		assertEquals(5.0, b.getCutterDiameter(), 1e-9);
		assertEquals(12.0, b.getBoardInBlank()[0], 1e-9);
		assertEquals(0.25, b.getBoardPivot(), 1e-9);
		assertEquals("Egg 2", b.getName());
		// The input file must be byte for byte unchanged.
		assertArrayEquals(before, Files.readAllBytes(in.toPath()));
		// The pivot given as 0.25 is reported back unscaled as 0.25.
		assertTrue(run("-board", out.getPath(), "-report").contains("-sin-pivot 0.25"));
	}
}
