/*
 * Stand-in for the flanagan library's BiCubicInterpolation, which no registry serves: only the members
 * the surfaces in hui.surf.interp call, computed with commons-math3's bicubic spline.
 */
package flanagan.interpolation;

import org.apache.commons.math3.analysis.interpolation.BicubicSplineInterpolatingFunction;
import org.apache.commons.math3.analysis.interpolation.BicubicSplineInterpolator;

public class BiCubicInterpolation {

	private final BicubicSplineInterpolatingFunction function;

	/**
	 * Interpolates y[i][j] = f(x1[i], x2[j]) over the grid of x1 and x2, both strictly increasing.
	 * The last argument selects the derivative estimate of the original library; the spline's own is used.
	 */
	public BiCubicInterpolation(double[] x1, double[] x2, double[][] y, int derivativeOption) {
		function = new BicubicSplineInterpolator(true).interpolate(x1, x2, y);
	}

	public double interpolate(double x1, double x2) {
		return function.value(x1, x2);
	}
}
