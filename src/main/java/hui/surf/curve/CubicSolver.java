package hui.surf.curve;

import hui.surf.app.ShaperApp;

/**
 * This class consists exclusively of static methods
 * that solve quadratic and cubic polynomials, as used
 * with cubic bezier curves.
 */
public class CubicSolver {
	private CubicSolver() {
		// static methods only
	}

	/**
	 * Order matters: satisfiesCondition tests these with >= 0 and <= 0, so values below INSIDE
	 * must stay negative and values above it positive.
	 */
	private static final int BELOW = -2;

	private static final int AT_LOW = -1;

	private static final int INSIDE = 0;

	private static final int AT_HIGH = +1;

	private static final int ABOVE = +2;

	private static final double TWO_PI = 2.0 * Math.PI;

	/**
	 * Solve a cubic in place.
	 * 
	 * @param coeff
	 *            solve a cubic with these coefficients
	 * @return number of roots
	 */
	public static int solveCubic(double coeff[]) {
		// Roots overwrite the coefficients. The array needs at least four entries, because
		// coeff[3] is read.
		return solveCubic(coeff, coeff);
	}

	/**
	 * Solve a cubic; roots near 0.0 and 1.0 are polished afterwards
	 * when there are three real roots.
	 * 
	 * @param coeff
	 *            solve a cubic with these coefficients
	 * @param parr
	 *            put solutions in this output array
	 * @return number of roots
	 */
	public static int solveCubic(double coeff[], double parr[]) {
		double temp;

		// coeff[k] multiplies x^k. A leading coefficient under 1e-9 counts as zero, and the
		// quadratic result is returned as is, -1 included.
		double d = coeff[3];
		if (Math.abs(d) < 1e-9) {

			// leading coefficient is zero, solve as quadratic
			return solveQuadratic(coeff, parr);
		}

		// Divide through to get the monic form x^3 + c x^2 + b x + a.
		double c = coeff[2] / d;
		double b = coeff[1] / d;
		double a = coeff[0] / d;
		// For example, x^3 - x ({0,-1,0,1}) gives p = 1/3 and q = 0, so q2 = 0 <= p3 = 1/27 and
		// the trigonometric branch gives the roots -1, 1 and 0.
		double p = (c * c - 3.0 * b) / 9.0;
		double q = (2 * c * c * c - 9.0 * c * b + 27.0 * a) / 54.0;
		double q2 = q * q;
		double p3 = p * p * p;
		double inflx = c / 3.0;
		int rval = 0;

		// The p != 0 test keeps sqrt(p3) out of the denominator when it is zero.
		if (q2 <= p3 && p != 0.0) {

			double theta = Math.acos(q / Math.sqrt(p3));
			double scale = -2.0 * Math.sqrt(p);

			// When solving in place, the original coefficients are copied first, because the roots
			// below overwrite them and polishRoots still needs the polynomial.
			if (parr == coeff) {
				double t2[] = new double[4];
				System.arraycopy(parr, 0, t2, 0, 4);
				coeff = t2;
			}

			// we know there are three real roots, guaranteed,
            parr[rval++] = scale * Math.cos(theta / 3.0) - inflx;
            parr[rval++] = scale * Math.cos((theta + TWO_PI) / 3.0) - inflx;
            parr[rval++] = scale * Math.cos((theta - TWO_PI) / 3.0) - inflx;
			// With an exact repeated root, the third value is still written but is left outside
			// the returned count.
			if (q2 == p3) {
              // to get to here, we've found at least
              // one multiple root
              rval--;
            }
            // This reads all three slots, whatever rval is.
            polishRoots(parr, coeff);

        } else {
          // One real root. The sign is taken off before the cube root, since Math.pow of a
          // negative base gives NaN, and is then put back. For example, x^3 - 1 gives p = 0, q =
          // -0.5, sqroot = 0.5, a cube root of 1 and a root of 1.
          boolean isneg = (q < 0.0);
          double sqroot = Math.sqrt(q2 - p3);

          if (isneg) {
            q = -q;
          }

          q += sqroot;
          q = Math.pow(q, 1.0/3.0);

          if (!isneg) {
            q = -q;
          }
          // q is zero only in a degenerate case, and this avoids dividing by it.
          if (q == 0.0) {
            temp = 0.0;
          } else {
            temp = p/q;
          }

          parr[rval++] = (temp + q) - inflx;
        }

        return rval;
        }

    /**
     * Refine cubic bezier roots that are nearly 0.0 or 1.0
     * 
     * @param parr 
     *            CHANGED refine these parr
     *            
     * @param coeff polish roots to this polynomial
     */
	private static void polishRoots(double[] parr, double[] coeff) {

		// Only roots within 1e-5 of 0 or 1 are refined; all others are left untouched.
		double eps = 0.00001;
		double temp;
		for (int j = 0; j < 3; j++) {
			temp = parr[j];
			if (Math.abs(temp) < eps) {

				// was near or zero
				parr[j] = refineRoot(temp, 0.0, coeff);
			} else if (Math.abs(temp - 1.0) < eps) {

				// was near or one
				parr[j] = refineRoot(temp, 1.0, coeff);
			}
		}
	}

	/**
	 * Evaluate a polynomial of the given order at x (Horner's scheme).
	 */
	private static double evaluatePolynomial(double coeff[], int iorder, double x) {
		// Reads iorder + 1 entries, with coeff[k] multiplying x^k.
		double sum = coeff[iorder];
		for (int j = iorder - 1; j >= 0; j--) {
			sum = sum * x + coeff[j];
		}
		return sum;
	}

	/**
	 * Refine a root in a poly, using Newton's method
	 */
	private static double refineRoot(double guess, double toMatch,
			double coeff[]) {
		// These are the coefficients of the derivative of the cubic.
		double c2[] = { coeff[1], 2.0 * coeff[2], 3.0 * coeff[3], };
		double last = 0.0;
		double upslope;
		double funval;
		double start = guess;
		double corrx;
		double ufc;

		do {
			upslope = evaluatePolynomial(c2, 2, guess);
			if (upslope == 0.0)
				break;

			funval = evaluatePolynomial(coeff, 3, guess);
			if (funval == 0)
				break;

			ufc = -(funval / upslope);
			// last keeps the first nonzero correction, so a later sign flip can be detected.
			if (last == 0.0) {
				last = ufc;
			}
			// Stop as soon as a step would move the guess away from toMatch.
			if (guess < toMatch) {
				if (ufc < 0.0) {

					// I'm down hill low side
					break;
				}
			} else if (guess > toMatch) {
				if (ufc > 0.0) {

					// high side must be negative corrections
					break;
				}
			} else {
				// Exactly at the target: step off it by Double.MIN_VALUE in the direction the
				// correction points.
				return ufc > 0.0 ? toMatch + Double.MIN_VALUE : toMatch - Double.MIN_VALUE;
			}

			corrx = guess + ufc;
			if (guess == corrx) {
				break;
			}

			// The correction sign flipped. Restarting at toMatch makes the next pass end at the
			// exact-target return or at a zero slope or value.
			if (ufc * last < 0) {

				// changed signs; compare the target with the interval
				// between the starting guess and the current guess
				int kind = start < guess ? classify(toMatch, start, guess)
						: classify(toMatch, guess, start);
				if (kind != INSIDE) {
					return (start + guess) / 2.0;
				}

				// reset and look again
				guess = toMatch;
				continue;
			}

			guess = corrx;
		} while (true);
		return guess;
	}

	/**
	 * Evaluate a cubic bezier at the parameters in a that lie in [0, 1],
	 * writing the results to the front of a
	 * 
	 * @param a parameters in, values out
	 * @param count number of parameters in a to use
	 * @param includeZero accept a parameter equal to 0
	 * @param includeOne accept a parameter equal to 1
	 * @param in if not null, polynomial whose slope must not be zero at the parameter
	 * @param c0 first control value
	 * @param c1 second control value
	 * @param c2 third control value
	 * @param c3 fourth control value
	 * @return size of output a
	 */
	private static int evalBezierInRange(double[] a, int count,
			boolean includeZero, boolean includeOne, double[] in, double c0, double c1,
			double c2, double c3) {

		// a is compacted in place. aindex never passes j, so writes only land on slots already
		// read.
		int aindex = 0;
		for (int j = 0; j < count; j++) {
			double temp = a[j];

			if (includeZero ? temp >= 0.0 : temp > 0.0) {
				if (includeOne ? temp <= 1.0 : temp < 1.0) {

					if (in != null) {
						// see if slopes ok
						double cx = in[1] + (2.0 * in[2] + 3.0 * in[3]
								* temp) * temp;
						if (cx == 0)
							continue;
					}

					// now that we know its in range, we can convert
					// to real units
					double s = (1.0 - temp);
					// These are Bernstein weights. At t = 0.5 they are 0.125, 0.375, 0.375 and
					// 0.125.
					a[aindex++] = c0 * s * s * s + 3.0 * c1 * temp * s * s
							+ 3.0 * c2 * temp * temp * s + c3 * temp * temp * temp;
				}
			}
		}
		return aindex;
	}

	/**
	 * Classes that give us relative position
	 * 
	 * @param test
	 *            test value
	 * @param tlow
	 *            low bound
	 * @param thigh
	 *            high bound
	 * @return class describing where test value is with respect to low and
	 *         high bound
	 */
	private static int classify(double test, double tlow, double thigh) {
		// Assumes tlow <= thigh. A value equal to a bound is reported as AT_LOW or AT_HIGH, and
		// AT_LOW wins when the two bounds are equal.
		if (test <= tlow) {
			if (test < tlow)
				return BELOW;
			else
				return AT_LOW;
		} else if (test >= thigh) {
			if (test > thigh)
				return ABOVE;
			else
				return AT_HIGH;
		} else {
			return INSIDE;
		}
	}

	/**
	 * Check a classification against two other classifications
	 */
	private static boolean satisfiesCondition(int x, int y, int z) {
		// INSIDE always passes. AT_LOW needs y or z at or above INSIDE, and AT_HIGH needs one at
		// or below it. BELOW and ABOVE never pass.
		switch (x) {
		case AT_LOW:
			if (y >= 0 || z >= 0)
				return true;
			break;
		case INSIDE:
			return true;
		case AT_HIGH:
			if (y <= 0 || z <= 0)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Solve a quadratic (three coefficients) or a cubic (four coefficients) in place: the roots
	 * overwrite the coefficients.
	 * 
	 * @param coeff
	 *            the coefficients, lowest order first
	 * @return number of roots, -1 if there is no equation left to solve
	 */
	public static int countCubicRoots(double coeff[]) {
		return (coeff.length == 3) ? solveQuadratic(coeff) : solveCubic(coeff);
	}

	/**
	 * Solve a quadratic in place.
	 * 
	 * @param coeff
	 *            solve a quadratic with these coefficients
	 * @return number of roots
	 */
	public static int solveQuadratic(double coeff[]) {
		return solveQuadratic(coeff, coeff);
	}

	/**
	 * Solve a quadratic.
	 * 
	 * @param coeff
	 *            solve a quadratic with these coefficients
	 * @param parr
	 *            into this output array
	 * @return number of roots, -1 if there is no equation left to solve
	 */
	public static int solveQuadratic(double coeff[], double parr[]) {
		double a = coeff[2];
		double b = coeff[1];
		double c = coeff[0];
		double d;

		int rval = 0;
		// Linear case. When a and b are both zero, -1 is returned and parr is left untouched.
		if (a == 0.0) {
			if (b == 0.0) {
				return -1;
			}
			parr[rval++] = -c / b;
		} else {
			d = b * b - 4.0 * a * c;
			// There are no real roots, and parr is left untouched.
			if (d < 0.0) {
				return 0;
			}
			d = Math.sqrt(d);
			// Giving d the sign of b stops b + d from cancelling. For x^2 - 3x + 2, d = -1 and q =
			// 2, so the roots are 2/1 = 2 and 2/2 = 1.
			if (b < 0.0) {
				d = -d;
			}
			double q = (b + d) / -2.0;
			parr[rval++] = q / a;
			// q is zero only when b and c are both zero, and the double root 0 is then reported
			// once.
			if (q != 0.0) {
				parr[rval++] = c / q;
			}
		}

		return rval;
	}

	/**
     * The main method for debugging CubicSolver
     * 
     * @param args ignored
     */
    public static void main(String[] args) {
        double[] test1 = { -1, 0, 3, -2 };
        double[] sols = new double[4];
        
        int nsol = solveCubic(test1, sols);
        ShaperApp.logger.info("number solutions is " + nsol);
        ShaperApp.logger.info("solutions are " + sols[0] + ", " + sols[1] + ", " + sols[2]);
        
        double[] coeff = new double[]{0.0, 0.0, 1.0, 1.0};
        ShaperApp.logger.info("number solutions is " + solveCubic(coeff, sols));
        ShaperApp.logger.info("solutions are " + sols[0] + ", " + sols[1] + ", " + sols[2]);
        ShaperApp.logger.info("Using original:");
        sols[1] = -1.0;
        ShaperApp.logger.info("number solutions is " + solveCubic(coeff, sols));
        ShaperApp.logger.info("solutions are " + sols[0] + ", " + sols[1] + ", " + sols[2]);
        
        double a = 300.0;
        double b = 166.6666717529297;
        double c = 456.66668701171875;
        double x = 300.0;
        
        // This is the power form of a Bezier with controls a, b, c and x, minus 300, so the roots
        // are the parameters where the curve equals 300.
        coeff[0] = a - 300.0;
        coeff[1] = -3.0*a + 3.0*b;
        coeff[2] = (3.0) * a - (6.0) * b + (3.0) * c;
        coeff[3] = (-1.0) * a + (3.0) * b - 3.0 * c + x;
        
        nsol = solveCubic(coeff, sols);
        ShaperApp.logger.info("number solutions is " + nsol);
        ShaperApp.logger.info("solutions are " + sols[0] + ", " + sols[1] + ", " + sols[2]);
     }
    

}
