package hui.surf.bezier2;

/**
 * A __B Spline__ curve of an arbitrary degree. It is composed of a number of control points and a corresponding
 * number of knots.
 */
public class BSplineCurve {

    private double[] knots;
    private int degree;
    private double[][] controlPoints;

    public double[] getKnots() {
        return knots;
    }

    public int getDegree() {
        return degree;
    }

    public double[][] getControlPoints() {
        return controlPoints;
    }

    /**
     * The dimension of the curve, i.e. the number of variables for a control point.
     * E.g. 2 is 2-dimensional, 3 is 3-dimensional.
     *
     * @return The dimension of the spline curve.
     */
    public int getDimension() {
        // Assumes at least one control point; a curve built with the degree-only constructor has
        // none, and this throws.
        return controlPoints[0].length;
    }

    /**
     * Create a B-spline curve from knots and control points.
     *
     * @param knots The knots.
     * @param controlPoints The control points.
     * @param degree The degree of the curve.
     */
    public BSplineCurve(final double[] knots, final double[][] controlPoints, final int degree) {
        // The arrays are stored as given, not copied, so later changes by the caller reshape this
        // curve.
        this.knots = knots;
        this.controlPoints = controlPoints;
        this.degree = degree;
    }

    /**
     * Create a B-spline curve with a degree.
     * @param degree the degree.
     */
    public BSplineCurve(final int degree) {
        this.degree = degree;
    }

    /**
     * Computes the maximum error between model and observations for any given parameter.
     */
    public double maxError(final double[][] points, final double[] params) {
        double[] fit;
        double err;
        double maxErr = 0;
        final int length;

        // Every point is assumed to have the dimension of the first one, and params must hold one
        // entry per point.
        length = points[0].length;

        for (int i = 0; i < points.length; ++i) {
            fit = evaluate(params[i]);
            err = 0;
            for (int j = 0; j < length; ++j)
                err += (fit[j] - points[i][j]) * (fit[j] - points[i][j]);
            // The error is the Euclidean distance from each point to the curve at that point's own
            // parameter, not the closest distance to the curve.
            err = Math.sqrt(err);
            if (err > maxErr)
                maxErr = err;
        }

        return maxErr;
    }


    /**
     * Recursive, unoptimized basis function.
     *
     * @param i The index of the basis function.
     * @param order The order of the basis function.
     * @param u The parameter to evaluate.
     * @param knots The knot vector.
     * @return The resulting B-Spline without control points.
     */
    public static double basisFunction(final int i, final int order, final double u, final double[] knots) {
        return basisRecursive(u, i, order, knots);
    }

    /**
     * Recursively obtain the B-Spline as defined by the Cox-deBoor recursive function. The result between 0 and 1.
     *
     * @param u The index to interpolate.
     * @param i The current value of i at this recursion.
     * @param order The current order.
     * @param knots The knot vector.
     * @return A B-Spline _not_ converted to a point yet.
     */
    public static double basisRecursive(final double u, final int i, final int order, final double[] knots) {
        // Spans are half-open, so a knot shared by two spans belongs to the later one; the last
        // knot belongs to the last span of non-zero width.
        if (order == 1)
            if (knots[i] <= u && u < knots[i+1] || knots[i] < u && u == knots[i+1] && u == knots[knots.length - 1])
                return 1;
            else
                return 0;
        double b1;
        double b2;
        double knot_i = knots[i];
        // Needs knots.length >= i + order + 1, so i may go up to knots.length - order - 1.
        double knot_iplusorder = knots[i + order];
        double knot_iplus1 = knots[i + 1];
        double knot_iplusorderminus1 = knots[i + order - 1];

        double subdenom1 = knot_iplusorderminus1 - knot_i;
        double subdenom2 = knot_iplusorder - knot_iplus1;
        b1 = 0;
        b2 = 0;
        // A zero-width span (repeated knot) would divide 0 by 0; skipping it treats the term as 0.
        if (subdenom1 > 0) {
            b1 = (u - knot_i) / subdenom1 * basisRecursive(u, i, order - 1, knots);
        }
        if (subdenom2 > 0) {
            b2 = (knot_iplusorder - u) / subdenom2 * basisRecursive(u, i + 1, order - 1, knots);
        }
        return b1 + b2;
    }

    /**
     * Evaluate the spline curve at a given parameter location. Parameters outside the knot range are clamped
     * to the first or last knot.
     *
     * @param u the parameter to evaluate.
     * @return A point in the current dimension of the curve.
     */
    public double[] evaluate(double u) {


        if (u > knots[knots.length - 1]) {
            u = knots[knots.length - 1];
        } else if (u < knots[0]) {
            u = knots[0];
        }

        // The order is the degree plus one; knots.length must be at least controlPoints.length + k
        // for every basis index to stay in range.
        int k = degree + 1; // order of the spline

        // Calculate a point
        double[] point = new double[controlPoints[0].length];
        for (int i = 0; i < point.length; i++) {
            point[i] = 0;
        }
        for (int i = 0; i < controlPoints.length; i++) {
            double b = basisRecursive(u, i, k, knots);
            // Basis values at or below 0.001 are skipped, so the point is off by up to that weight
            // times a control point.
            if (b > 0.001) {
                for (int c = 0; c < point.length; c++) {
                    point[c] = point[c] + (b * controlPoints[i][c]);
                }
            }

        }
        return point;
    }
}
