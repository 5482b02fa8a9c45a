/*
 * Stand-in for the flanagan library's BiCubicInterpolation, which no registry serves: only the members
 * the surfaces in hui.surf.interp call, computed with commons-math3's cubic splines.
 */
package flanagan.interpolation;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NoDataException;
import org.apache.commons.math3.util.MathArrays;

public class BiCubicInterpolation {

	private final double[] x1;
	private final PolynomialSplineFunction[] rows;

	/**
	 * Interpolates y[i][j] = f(x1[i], x2[j]) over the grid of x1 and x2, both strictly increasing, with
	 * cubic splines along x2 for each x1 and then along x1. The last argument selects the derivative
	 * estimate of the original library; the splines' own are used.
	 */
	public BiCubicInterpolation(double[] x1, double[] x2, double[][] y, int derivativeOption) {
		if (x1.length == 0 || x2.length == 0) {
			throw new NoDataException();
		}
		if (y.length != x1.length) {
			throw new DimensionMismatchException(y.length, x1.length);
		}
		MathArrays.checkOrder(x1);
		this.x1 = x1.clone();
		rows = new PolynomialSplineFunction[x1.length];
		for (int i = 0; i < x1.length; i++) {
			rows[i] = new SplineInterpolator().interpolate(x2, y[i]);
		}
	}

	public double interpolate(double a, double b) {
		double[] v = new double[x1.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = rows[i].value(b);
		}
		return new SplineInterpolator().interpolate(x1, v).value(a);
	}
}
