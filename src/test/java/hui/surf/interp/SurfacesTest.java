package hui.surf.interp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hui.surf.gcode.Board;

import org.junit.jupiter.api.Test;

/**
 * The hull surfaces the fin-box and sweep cutting paths are taken from.
 */
class SurfacesTest {

	@Test
	void hullSurfaceBetweenTheGridPointsFollowsTheBoard() {
		// as Slicer builds it: x along the board, the width and height as fractions of the outline
		// and of the bottom-to-deck span, on an uneven station grid
		Board board = new Board();
		double[] us = { 0, 20, 55, 91.5, 130, 183 }, vs = { 0, 0.25, 0.5, 0.75, 1 };
		double[][] x = new double[us.length][vs.length], f = new double[us.length][vs.length];
		for (int i = 0; i < us.length; i++)
			for (int j = 0; j < vs.length; j++) {
				x[i][j] = us[i];
				f[i][j] = vs[j];
			}
		// The same fraction grid is given for both the width and the height.
		PiecewiseSurface hull = new PiecewiseSurface(us, vs, x, f, f, board.getOutline(), board.getBottom(),
				board.getDeck(), true, false, 0, 0, 0, 0, 0, 0);
		double u = 70, v = 0.3;
		// u = 70 lies between stations 55 and 91.5, and v = 0.3 lies between rows 0.25 and 0.5.
		// Even there the point must match the board to 1e-9.
		assertArrayEquals(new double[] { u, v * board.getSpanAt(u), board.getBottomAt(u) + v * board.getThicknessAt(u) },
				hull.getPointAlong(u, v), 1e-9);
	}

	@Test
	void splineSurfaceOffsetIsThePlaneThroughItsPoint() throws Exception {
		double[] xs = { 0, 1, 2, 3 }, ys = { 0, 2, 4 };
		double[][] px = new double[4][3], py = new double[4][3], pz = new double[4][3];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 3; j++) {
				px[i][j] = xs[i];
				py[i][j] = ys[j];
				// z = 2x + 3y + 1 is a plane, so the spline reproduces it. The offset plane at (1,
				// 2) must then contain the surface point there.
				pz[i][j] = 2 * xs[i] + 3 * ys[j] + 1;
			}
		BicubicSplineSurface s = new BicubicSplineSurface(xs, ys, px, py, pz);
		double[] plane = s.getOffset(1, 2);
		double[] p = s.getPointAlong(1, 2);
		assertEquals(0.0, plane[0] * p[0] + plane[1] * p[1] + plane[2] * p[2] + plane[3], 1e-9);
	}
}
