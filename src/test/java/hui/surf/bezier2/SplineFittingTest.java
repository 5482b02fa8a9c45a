package hui.surf.bezier2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The least-squares B-spline fit that the SplineFitting demo draws.
 */
class SplineFittingTest {

	@Test
	void fitFollowsSmoothDataAlsoWhereKnotsFallOnDataPoints() {
		// 8 points and 7 control points of degree 3: the inner knots are the parameters of
		// points 1, 3 and 5
		double[][] data = new double[8][];
		for (int i = 0; i < data.length; i++)
			data[i] = new double[] { i, i * i / 7.0 };
		double[] params = BezierMath.chordLengthParams(data, true);
		BSplineCurve curve = SplineFitting.leastSquaresFit(data, params, 3, 7);
		assertEquals(params[1], curve.getKnots()[4], 1e-12);
		assertEquals(0.0, curve.maxError(data, params), 0.01);
	}

	@Test
	void piecewiseDistancesAndCentripetalParametersFollowTheWholeCurve() {
		// two cubic pieces along the x axis, 0..3 for parameters 0..0.5 and 3..6 for 0.5..1
		double[][] cpts = new double[7][];
		for (int i = 0; i < cpts.length; i++)
			cpts[i] = new double[] { i, 0 };
		double[] params = { 0, 0.25, 0.5, 0.75, 1 };
		double[][] points = new double[params.length][];
		for (int i = 0; i < params.length; i++)
			points[i] = new double[] { 6 * params[i], 0 };
		double[] distances = BezierMath.fitPiecewise(points, params, cpts, new double[] { 0, 0.5, 1 });
		assertArrayEquals(new double[5], distances, 1e-12);
		assertArrayEquals(new double[] { 0, 0.25, 0.5, 0.75, 1 }, params);

		double[][] line = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 } };
		assertArrayEquals(new double[] { 0, 1 / 3.0, 2 / 3.0, 1 }, BezierMath.centripetalParams(line, true), 1e-12);
	}
}
