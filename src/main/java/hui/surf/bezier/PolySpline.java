package hui.surf.bezier;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A natural cubic spline through points (x, y). The points are taken in order of x; of points
 * with the same x only the first is kept. Outside the knots the value of the nearer end knot is
 * returned. Two knots give a straight line and one knot a constant.
 */
public class PolySpline implements Interpolant
{
	private final double[] xs;
	private final double[] ys;
	private final PolynomialSplineFunction spline;

	/**
	 * @param x the knot x values
	 * @param y the knot y values, one for each x
	 */
	public PolySpline(double[] x, double[] y)
	{
		if (x.length == 0 || x.length != y.length)
			throw new IllegalArgumentException("PolySpline needs as many y values as x values, and at least one: "
					+ x.length + ", " + y.length);

		Integer[] order = new Integer[x.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Arrays.sort on objects is stable, so among equal x values the earliest input index comes
		// first, and that is the one the loop below keeps.
		Arrays.sort(order, Comparator.comparingDouble(i -> x[i]));

		double[] kx = new double[x.length];
		double[] ky = new double[y.length];
		int n = 0;
		for (Integer i : order)
		{
			// After sorting, equal x values sit next to each other, so comparing with the last
			// kept knot is enough to drop repeats.
			if (n > 0 && x[i] == kx[n - 1])
				continue;
			kx[n] = x[i];
			ky[n] = y[i];
			n++;
		}
		xs = Arrays.copyOf(kx, n);
		ys = Arrays.copyOf(ky, n);

		// SplineInterpolator needs at least three points and LinearInterpolator at least two. A
		// single knot has no function.
		if (n >= 3)
			spline = new SplineInterpolator().interpolate(xs, ys);
		else if (n == 2)
			spline = new LinearInterpolator().interpolate(xs, ys);
		else
			spline = null;
	}

	@Override
	public double evaluate(double t)
	{
		// With one knot every t is either at or below xs[0] or at or above it, so the null spline
		// is never reached.
		if (t <= xs[0])
			return ys[0];
		if (t >= xs[xs.length - 1])
			return ys[ys.length - 1];
		return spline.value(t);
	}
}
