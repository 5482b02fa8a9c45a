/*
 * Checks the G-code and trace files written by GCodeWriter2 by reading them back from a temporary
 * folder: a scan program with its per-stroke coolant codes, first moves and end code, and the DXF
 * trace saved alongside a top program.
 */
package hui.surf.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanProgramTest {

	@Test
	void scanProgramStrokesAcrossTheBlankOnceAStep(@TempDir File dir) throws Exception {
		File scan = new File(dir, "blank_scan.dnc");
		GCodeWriter2.writeProgram(scan, 18.0, 20.0, 12.0, new double[] { 1, 0, 3 }, new double[] { 4, 0, 6 }, 600, 10.0);
		List<String> lines = Files.readAllLines(scan.toPath());
		// Strokes 1 cm apart from the tail stop while x < 18 + 1: 19 strokes, coolant on for each.
		assertEquals(19, lines.stream().filter(l -> l.equals("M8")).count());
		assertEquals(19, lines.stream().filter(l -> l.equals("M9")).count());
		// The first move after the feed rate is the start of the first stroke.
		assertEquals("X120.0 Y0.0 Z0.0", lines.get(lines.indexOf("F600") + 1));
		// Each stroke crosses to half the width.
		int second = lines.subList(lines.indexOf("M8") + 1, lines.size()).indexOf("M8") + lines.indexOf("M8") + 1;
		// One centimetre after the first stroke's X120.0, and Y100.0 is half of 20.0 in
		// millimetres.
		assertEquals("X130.0 Y100.0 Z100.0", lines.get(second + 1));
		assertEquals("M2", lines.get(lines.size() - 1));
	}

	@Test
	void aSavedTraceHoldsTheRefinedTopPasses(@TempDir File dir) throws Exception {
		GCodeWriter2 writer = new GCodeWriter2(new File(dir, "fish").getPath(), new Board());
		// Must be set before writeSide so the trace file is written next to the program.
		writer.saveTrace = true;
		writer.writeSide(true);
		List<String> trace = Files.readAllLines(new File(dir, "fish_top.dxf").toPath());
		assertTrue(trace.contains("VERTEX"));
		// A DXF file ends with an EOF line.
		assertEquals("EOF", trace.get(trace.size() - 1));
	}
}
