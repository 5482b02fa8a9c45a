/*
 * Writes a three-move G-code file and runs BoxIntersectionChecker with two boxes, checking the
 * report text: one box the cut passes through, one it never reaches.
 */
package hui.surf.gcode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoxIntersectionCheckerTest {

	@Test
	void reportsTheMovesThatEnterTheBoxOnly(@TempDir File dir) throws Exception {
		File dnc = new File(dir, "cut_top.dnc");
		Files.writeString(dnc.toPath(), "; test cut\nG0 X0. Y0. Z0.\nG1 X5. Y5. Z5.\nG1 X20. Y20. Z5.\n");

		BoxIntersectionChecker near = new BoxIntersectionChecker(dnc.getPath(), new double[] { 4, 4, 4 }, new double[] { 6, 6, 6 });
		String hit = near.buildReport(near.getInstructions());
		// The box 4..6 catches the line-3 move entering it and the line-4 move starting at (5,5,5)
		// inside it, so 2 intersections.
		assertTrue(hit.contains("Number of Intersections: 2"), hit);
		assertTrue(hit.contains("Line :3 Intersection @  (0.0,0.0,0.0) -  (5.0,5.0,5.0)"), hit);

		BoxIntersectionChecker away = new BoxIntersectionChecker(dnc.getPath(), new double[] { 30, 30, 30 }, new double[] { 40, 40, 40 });
		String miss = away.buildReport(away.getInstructions());
		assertTrue(miss.contains("Number of Intersections: 0"), miss);
		// The reported extent starts at (5,5,5), not at the G0 origin.
		assertTrue(miss.contains("G-Code Coord. Box: = (5.0,5.0,5.0) ... (20.0,20.0,5.0)"), miss);
	}
}
