package hui.surf.bezier2;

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
		// With 11 knots, four at each end and three inner, index 4 is the first inner knot.
		assertEquals(params[1], curve.getKnots()[4], 1e-12);
		assertEquals(0.0, curve.maxError(data, params), 0.01);
	}
}
