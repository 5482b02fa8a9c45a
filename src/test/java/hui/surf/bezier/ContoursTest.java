package hui.surf.bezier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.gcode.Board;

import org.junit.jupiter.api.Test;

/**
 * The cutter contours of a slice, from which the cutting files take their paths.
 */
class ContoursTest {

	@Test
	void contourPointsLieOnTheSliceWithTheToolOffsetNormalToIt() throws Exception {
		Board board = new Board();
		board.setCutterDiameter(4.0);
		Slice slice = board.getSlices().get(1);
		double thickness = board.getThicknessAt(slice.getX2());

		Contour bottom = slice.getCurveRight(board);
		Contour top = slice.getCurveLeft(board);
		assertEquals(board.getBottomCuts() + 1, bottom.getCount());
		// the bottom starts at the centre of the bottom, the top at the centre of the deck, each
		// with the tool straight away from the board
		double[] b0 = bottom.getPoints()[0], t0 = top.getPoints()[0];
		// Columns 2 and 3 hold the point on the slice, columns 0 and 1 the tool offset from it.
		assertArrayEquals(new double[] { 0, 0 }, new double[] { b0[2], b0[3] }, 1e-9);
		assertEquals(0.0, t0[2], 1e-9);
		assertEquals(thickness, t0[3], 1e-6);
		assertTrue(b0[1] < 0 && Math.abs(b0[0]) < 1e-9);
		assertTrue(t0[1] > 0 && Math.abs(t0[0]) < 1e-9);

		for (Contour c : new Contour[] { bottom, top }) {
			double[][] p = c.getPoints();
			double r = Math.hypot(p[0][0], p[0][1]);
			// The first and last points are skipped because they lack a neighbour on both sides.
			for (int i = 1; i < c.getCount() - 1; i++) {
				assertEquals(r, Math.hypot(p[i][0], p[i][1]), 1e-9);
				double cx = p[i + 1][2] - p[i - 1][2], cy = p[i + 1][3] - p[i - 1][3];
				// The cosine between the offset and the central-difference tangent may reach 0.15,
				// about 8.6 degrees off normal.
				assertEquals(0.0, (cx * p[i][0] + cy * p[i][1]) / Math.hypot(cx, cy) / r, 0.15);
				// getPointB is the slice point plus the offset.
				assertEquals(p[i][2] + p[i][0], c.getPointB(i).getX(), 1e-9);
			}
		}
		for (int i = 0; i < bottom.getCount(); i++) {
			double[] p = bottom.getPoints()[i];
			assertEquals(slice.getBottom(p[2]), p[3], 0.01);
		}
	}

	@Test
	void aBoardsContourDoesNotDependOnOtherBoards() {
		Board board = new Board();
		Slice slice = board.getSlices().get(1);
		double[][] before = new Contours(board).makeTopContour(slice).getPoints();
		// another board, as the Board Manager or a ghost board loads it
		Board other = new Board();
		other.setTopShoulderAngle(60.0);
		// Building contours for another board must not change this board's contour, for example
		// through shared settings.
		new Contours(other, 2.0);
		assertArrayEquals(before, new Contours(board).makeTopContour(slice).getPoints());
	}
}
