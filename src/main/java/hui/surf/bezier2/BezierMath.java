package hui.surf.bezier2;

import java.util.Arrays;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Estensione di funzioni in Apache Math.<br>
 * Metodi per il fitting di curve.<br>
 * Tuti i metodi sono statici.<br>
 */
public final class BezierMath {
	/**
	 * Returns (curvePoints + 2) / segmentDegree with integer division, so any remainder is
	 * dropped; for example 10 points at degree 3 give 4.
	 */
	public static int pointsToSpan(int curvePoints, int segmentDegree) {
		// curvePoints: total of points that defines the whole Bezier curve.
		// segmentDegree: degree of each Bezier 'piece'.
		return (curvePoints + 2) / segmentDegree;
	}

	/**
	 * For degree 3 the piece indices 0, 1, 2 map to 1, 3, 5, so each step moves by segmentDegree -
	 * 1.
	 */
	public static int flatIndex(int segmentDegree, int pieceIndex) {
		// Adjacent pieces must share a control point; so here's where the simple
		// equation to compute that indexing comes out from.
		return 1 + pieceIndex * (segmentDegree - 1);
	}

	/**
	 * With 7 points and degree 3 this gives (7 - 3) / 2 + 1 = 3. A segmentDegree of 1 divides by
	 * zero.
	 */
	public static int countSteps(int segmentDegree, int curvePoints) {
		// Counts how many pieces need to be constructed given the number of points and
		// the number of points per piece.
		return (curvePoints - segmentDegree) / (segmentDegree - 1) + 1;
	}

	public static int pointsToDegree(int points) {
		return points - 1;
	}

	/**
	 * Builds a (degree+1) x (degree+1) matrix. Column col fills only its first degree + 1 - col
	 * rows and leaves the rest zero. Each entry is binomial(degree, col) * binomial(degree - col,
	 * row) with alternating sign.
	 */
	public static RealMatrix bernsteinMatrix(int degree) {
		// Calculates the Bernstein polynomial matrix for given degree.
		int numPts = degree + 1;
		RealMatrix ret = MatrixUtils.createRealMatrix(numPts, numPts);

		// For every column...
		for (int col = 0; col < numPts; col++) {
			// Magic which I don't understand:
			int ib = 0;
			int row = 0;
			int samelen = numPts - col;
			int halflen, halflen_extra;
			if (samelen % 2 != 0) {
				halflen_extra = 1;
				halflen = (samelen + 1) / 2;
			} else {
				halflen_extra = 0;
				halflen = samelen / 2;
			}
			// The starting sign is (-1)^(col+degree). Each row after it flips the sign once.
			double sign = (binomial(degree, col) * Math.pow(-1, col + degree));

			// Set the 'top half' of the column's elements:
			for (; row < halflen; row++, ib++) {
				ret.setEntry(row, col, sign * binomial(degree - col, ib));
				sign = -sign; // flip every time
			}
			// is samelen odd?  0  1
			if (halflen_extra != 0 && row < samelen) {
				ret.setEntry(row++, col, sign * binomial(degree - col, ib));
				ib++;
				sign = -sign; // flip every time
			}
			// Set the remaining elements:
			for (; row < samelen; row++, ib++) {
				ret.setEntry(row, col, sign * binomial(degree - col, ib));
				sign = -sign; // flip every time
			}
		}
		return ret;
	}

	/**
	 * The int result overflows once v is above 12, so binomial gives wrong values at degree 13 and
	 * up. A negative v returns v unchanged.
	 */
	public static int factorial(int v) {
		if (v == 0) {
			return 1;
		}
		int ret = v;
		for (int i = 1; i < v; i++) {
			ret *= i;
		}
		return ret;
	}

	public static int binomial(int n, int k) {
		// Integer division of the factorials, which is exact while none of them overflows.
		return factorial(n) / (factorial(k) * factorial(n - k));
	}

	/**
	 * Copies every point first, because the in-place blend below overwrites the rows. The caller's
	 * array stays unchanged. An empty pts throws on pts[0].
	 */
	public static double[] deCasteljau(double[][] pts, double t) {
		// l'algoritmo di Casteljau
		// Lavora sotto l'assunzione che ogni punto è delle stesse dimensioni.
		int n = pts.length; // number of points
		int dim = pts[0].length; // dimensions of each point
		// Not copying would be bad; assignment on different object types doesn't
		// actually perform a copy:
		double[][] copy = new double[n][dim];
		for (int row = 0; row < n; row++) {
			System.arraycopy(pts[row], 0, copy[row], 0, dim);
		}

		// After round i, rows 0 to n-1-i hold the blended points. Row 0 holds the curve point
		// after the last round.
		for (int i = 1; i < n; i++) {
			for (int k = 0; k < n - i; k++) {
				for (int d = 0; d < dim; d++) {
					copy[k][d] = (1.0 - t) * copy[k][d] + t * copy[k + 1][d];
				}
			}
		}
		return copy[0];
	}

	/**
	 * t must be non-negative and inside one interval of curveParams. If no interval holds t, the
	 * method throws. When t sits on a shared bound, the first matching interval is used.
	 */
	public static double[] pointAtParameter(double[][] cpts, double[] curveParams, double t) {
		// Returns the point in the curve for a given parameter in the range of
		// parameters.
		if (t < 0) {
			throw new IllegalArgumentException("t cannot be negative");
		}
		int n = countSteps(curveParams.length, cpts.length);
		for (int i = 0; i < curveParams.length - 1; i++) {
			if (curveParams[i] <= t && curveParams[i + 1] >= t) {
				double[][] sub_cpts = new double[n + 1][];
				for (int sub = 0; sub < n + 1; sub++) {
					// Piece i reads control points i*n through i*n+n, so neighbouring pieces share
					// their end point.
					sub_cpts[sub] = cpts[i * n + sub];
				}
				return deCasteljau(sub_cpts, (t - curveParams[i]) / (curveParams[i + 1] - curveParams[i]));
			}
		}
		throw new IllegalArgumentException("No suitable curve found for the range of t; t was " + t
				+ " and the range is [" + curveParams[0] + "," + curveParams[curveParams.length - 1] + "]");
	}

	/**
	 * Euclidean distance from each point to the curve evaluated at its parameter. The curve is
	 * evaluated with every control point in cpts.
	 */
	public static double[] distancesToCurve(double[][] points, double[] params, double[][] cpts) {
		// 'points' and 'params' MUST have the same number of elements.
		// Being able to compute this means the curve has already been fit. At that
		// point, how far off the mark were the computed points?
		double[] r = new double[params.length];
		for (int i = 0; i < params.length; i++) {
			double[] pt = points[i];
			double[] projected = deCasteljau(cpts, params[i]);
			double sum = 0;
			for (int dim = 0; dim < pt.length; dim++) {
				double diff = projected[dim] - pt[dim];
				sum += diff * diff;
			}
			// For example, a difference of (3, 4) gives a distance of 5.
			r[i] = Math.sqrt(sum);
		}
		return r; // array of distances
	}

	public static double[] fitPiecewise(double[][] points, double[] params, double[][] cpts,
			double[] paramsRanges) {
		// Returns a double for every data point saying how far it is from a given
		// curve.
		// The i-th iteration checks the i-th and (i+1)-th delimiters to detect the
		// range of points that fall within it.
		int wi = 0;
		double[] ret = new double[params.length];
		int n = countSteps(paramsRanges.length, cpts.length);
		double[][] smallcpts = new double[n + 1][];
		// We have no way at this point to tell how many elements will turn out. For
		// this, we allocate just as much as we might ever need (up to
		// params.length).
		double[][] smallpoints = new double[points.length][];
		double[] smallparams = new double[params.length];
		for (int i = 0; i < paramsRanges.length - 1; i++) {
			for (int sub = 0; sub < n + 1; sub++) {
				smallcpts[sub] = cpts[i * n + sub];
			}
			double min = paramsRanges[i + 0];
			double max = paramsRanges[i + 1];
			int ci = 0; // counts how many parameters and points fall within range
			boolean last = i == paramsRanges.length - 2;
			for (int p = 0; p < params.length; p++) {
				// A range holds its lower limit; only the last range also holds its upper one.
				if (min <= params[p] && (max > params[p] || last && max == params[p])) {
					smallpoints[ci] = points[p];
					// The piece is evaluated with its own 0..1 parameter, as in pointAtParameter.
					smallparams[ci] = (params[p] - min) / (max - min);
					ci++;
				}
			}
			double[] indiv = distancesToCurve(Arrays.copyOf(smallpoints, ci), Arrays.copyOf(smallparams, ci),
					smallcpts);
			for (int s = 0; s < indiv.length; s++) {
				ret[wi++] = indiv[s];
			}
		}
		return ret;
	}

	/**
	 * Cumulative straight-line distance between consecutive points. For example, points (0,0),
	 * (3,4), (6,8) give 0, 5, 10, and with normalize they give 0, 0.5, 1.
	 */
	public static double[] chordLengthParams(double[][] points, boolean normalize) {
		double[] p = new double[points.length];
		p[0] = 0.0;
		double sum = 0.0;
		for (int i = 1; i < points.length; i++) {
			// L'espressione della lunghezza di una curva è semplicemente
			// sqrt( sum( (B-A) .^ 2 ) ) sulle ordinate
			double[] A = points[i - 1];
			double[] B = points[i];
			double suml = 0.0;
			for (int a = 0; a < A.length; a++) {
				double value = B[a] - A[a];
				suml += value * value;
			}
			sum += Math.sqrt(suml);
			p[i] = sum;
		}
		if (normalize) {
			double lastval = p[p.length - 1];
			for (int i = 1; i < p.length - 1; i++) {
				p[i] /= lastval;
			}
			// The last value is set to exactly 1, so rounding cannot leave it slightly off. A
			// polyline of zero length divides by zero in the loop above.
			p[p.length - 1] = 1;
		}
		return p;
	}

	/**
	 * Running sum of the square roots of the distances between neighbouring points. After
	 * normalization the last entry is forced to 1.0.
	 */
	public static double[] centripetalParams(double[][] alpha, boolean normalize) {
		int dimensions = alpha[0].length;
		double sum = 0;
		double[] t = new double[alpha.length];
		t[0] = 0.0;
		for (int a = 1; a < alpha.length; a++) {
			double sub = 0;
			double difference;
			double[] x = alpha[a - 1];
			double[] y = alpha[a - 0];
			for (int d = 0; d < dimensions; d++) {
				difference = x[d] - y[d];
				sub += difference * difference;
			}
			// alpha=0.5
			sub = Math.sqrt(sub); // distance
			sub = Math.sqrt(sub); // distance^0.5
			sum += sub;
			t[a] = sum;
		}
		if (normalize) {
			for (int i = 1; i < t.length - 1; i++) {
				t[i] /= sum;
			}
			t[t.length - 1] = 1.0; // instead of leaving the sub value there!
		}
		return t;
	}

	/**
	 * Same blending as deCasteljau, and it also leaves cpoints unchanged.
	 */
	public static double[] evaluateBezier(double[][] cpoints, double t) {
		int rows = cpoints.length;
		int cols = cpoints[0].length;
		double[][] a = new double[rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				a[i][j] = cpoints[i][j];
			}
		}
		for (int step = 1; step < rows; step++) {
			for (int i = 0; i < rows - step; i++) {
				for (int dim = 0; dim < cols; dim++) {
					a[i][dim] = (1.0 - t) * a[i][dim] + t * a[i + 1][dim];
				}
			}
		}
		return a[0];
	}

	/**
	 * cpoints[i][j] is one control point. Each row is first evaluated at v, then the resulting
	 * column is evaluated at u.
	 */
	public static double[] bezierSurfacePoint(double[][][] cpoints, double u, double v) {
		// Calcola un punto in una superficie dati due parametri tra 0 e 1.
		// Simile a de Casteljau ma già aware del secondo parametro.

		int controlPoints = cpoints.length;
		double[][] helper = new double[controlPoints][]; // helper will take rows of cpoints
		// Step 1: ottenere row-based tweens; prendono parametro v
		for (int i = 0; i < controlPoints; i++) {
			helper[i] = evaluateBezier(cpoints[i], v);
		}

		// Step 2: ottenere column-based tweens; prendono parametro u
		double[] pointT = evaluateBezier(helper, u);
		return pointT;
	}
}
