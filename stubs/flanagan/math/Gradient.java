/*
 * Stand-in for the flanagan library's Gradient, which no registry serves: only the members the surfaces
 * in hui.surf.interp call, computed with commons-math3's cubic splines.
 */
package flanagan.math;

import flanagan.interpolation.BiCubicInterpolation;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class Gradient {

	private PolynomialFunction[] pieces;
	private double[] knots;
	private BiCubicInterpolation surface;
	private PolynomialSplineFunction[] rows;
	private double[] x1;
	private double[] x2;

	/** The gradient of y(x), x strictly increasing. */
	public Gradient(double[] x, double[] y) {
		PolynomialSplineFunction spline = new SplineInterpolator().interpolate(x, y);
		pieces = spline.getPolynomials();
		knots = spline.getKnots();
	}

	/** The gradient of y[i][j] = f(x1[i], x2[j]) over a grid. */
	public Gradient(double[] x1, double[] x2, double[][] y) {
		surface = new BiCubicInterpolation(x1, x2, y, 0);
		rows = new PolynomialSplineFunction[x1.length];
		for (int i = 0; i < x1.length; i++) {
			rows[i] = new SplineInterpolator().interpolate(x2, y[i]);
		}
		this.x1 = x1.clone();
		this.x2 = x2.clone();
	}

	/** dy/dx of the cubic spline at x; outside the knots the end pieces are extended. */
	public double splineDerivAtPoint(double x) {
		int i = 0;
		while (i < pieces.length - 1 && x >= knots[i + 1]) {
			i++;
		}
		return pieces[i].derivative().value(x - knots[i]);
	}

	/** {df/dx1, df/dx2} of the bicubic spline at (a, b): the splines along x2, then along x1. */
	public double[] splineDerivAtPoint(double a, double b) {
		double[] v = new double[x1.length];
		double[] dv = new double[x1.length];
		for (int i = 0; i < x1.length; i++) {
			v[i] = rows[i].value(b);
			dv[i] = rows[i].derivative().value(b);
		}
		return new double[] { new SplineInterpolator().interpolate(x1, v).derivative().value(a),
				new SplineInterpolator().interpolate(x1, dv).value(a) };
	}

	/** {df/dx1, df/dx2} at (a, b) by central differences of the bicubic spline, one-sided at the grid's edges. */
	public double[] numDerivAtPoint(double a, double b) {
		double ha = (x1[x1.length - 1] - x1[0]) * 1e-5;
		double hb = (x2[x2.length - 1] - x2[0]) * 1e-5;
		double a0 = Math.max(x1[0], a - ha), a1 = Math.min(x1[x1.length - 1], a + ha);
		double b0 = Math.max(x2[0], b - hb), b1 = Math.min(x2[x2.length - 1], b + hb);
		return new double[] { (surface.interpolate(a1, b) - surface.interpolate(a0, b)) / (a1 - a0),
				(surface.interpolate(a, b1) - surface.interpolate(a, b0)) / (b1 - b0) };
	}
}
