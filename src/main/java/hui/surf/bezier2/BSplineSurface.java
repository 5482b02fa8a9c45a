package hui.surf.bezier2;

import app.geometry.Vec3D;

public class BSplineSurface {

    private double[] uKnots;
    private double[] vKnots;
    private int uDegree;
    private int vDegree;
    private double[][][] controlPoints;

    public double[] getUKnots() {
        return uKnots;
    }

    public double[] getVKnots() {
        return vKnots;
    }

    public int getUDegree() {
        return uDegree;
    }

    public int getVDegree() {
        return vDegree;
    }

    public double[][][] getControlPoints() {
        return controlPoints;
    }

    public BSplineSurface() {

    }
    /**
     * Create a B-spline surface from knots and control points.
     *
     * @param uKnots        The knots in the U direction.
     * @param vKnots        The knots in the V direction.
     * @param uDegree       The degree of the curve in the U direction.
     * @param vDegree       The degree of the curve in the V direction.
     * @param controlPoints The control points [u][v][dimension].
     */
    public BSplineSurface(final double[] uKnots, final double[] vKnots, final int uDegree,
                          final int vDegree, final double[][][] controlPoints) {
        // Copies the inputs, unlike BSplineCurve, which stores the caller's arrays.
        initialize(uKnots, vKnots, uDegree, vDegree, controlPoints);
    }

    /**
     * Initialize the surface with copies of the given knots and control points.
     *
     * @param uKnots        The knots in the U direction.
     * @param vKnots        The knots in the V direction.
     * @param uDegree       The degree of the curve in the U direction.
     * @param vDegree       The degree of the curve in the V direction.
     * @param controlPoints The control points [u][v][dimension].
     */
    public void initialize(final double[] uKnots, final double[] vKnots, final int uDegree,
                           final int vDegree, final double[][][] controlPoints) {
        // prepare storage and copy data
        this.uKnots = new double[uKnots.length];
        System.arraycopy(uKnots, 0, this.uKnots, 0, uKnots.length);
        this.vKnots = new double[vKnots.length];
        System.arraycopy(vKnots, 0, this.vKnots, 0, vKnots.length);
        this.uDegree = uDegree;
        this.vDegree = vDegree;
        // Assumes a rectangular grid; every row must have the same length and dimension as [0][0].
        this.controlPoints = new double[controlPoints.length][controlPoints[0].length][controlPoints[0][0].length];
        for (int i = 0; i < controlPoints.length; ++i)
            for (int j = 0; j < controlPoints[i].length; j++)
                System.arraycopy(controlPoints[i][j], 0, this.controlPoints[i][j], 0, controlPoints[i][j].length);

    }

    /**
     * Calculate normal vector at point.
     *
     * @param u The u location.
     * @param v the v location.
     * @return the normal vector in 3D space.
     */
    public double[] normalAt(double u, double v) {

        double[] pointNorm = null;
        double[] point;
        double[] pointU;
        double[] pointV;
        Vec3D pointsVec;
        Vec3D pointsUVec;
        Vec3D pointsVVec;
        Vec3D computedNormal;

        // Keeps u below 1 so that u plus the step stays within [0,1]. The step 1e-9 assumes knots
        // span roughly [0,1].
        if (u >= 1) {
            u = .999999999;
        } else if (u < 0) {
            u = 0;
        }

        if (v >= 1) {
            v = .999999999;
        } else if (v < 0) {
            v = 0;
        }

        point = this.evaluate(u, v);
        // Forward differences approximate the partial derivatives; their cross product gives the
        // normal. A control point dimension of at least 3 is required.
        pointU = this.evaluate(u + .000000001, v);
        pointV = this.evaluate(u, v + .000000001);

        pointsVec = new Vec3D(point[0],  point[1], point[2]);
        pointsUVec = new Vec3D(pointU[0], pointU[1], pointU[2]);
        pointsVVec = new Vec3D(pointV[0], pointV[1], pointV[2]);

        computedNormal = pointsUVec.minus(pointsVec).cross(pointsVVec.minus( pointsVec) );
        // If the two differences are parallel or zero, as at a degenerate point, there is no
        // defined direction to normalize.
        computedNormal.normalize();

        pointNorm = new double[3];
        pointNorm[0] = computedNormal.getX();
        pointNorm[1] = computedNormal.getY();
        pointNorm[2] = computedNormal.getZ();

        return pointNorm;

    }

    /**
     * Evaluate a point on the surface defined by the control points, degree(s) and knots.
     *
     * @param u The u location.
     * @param v the v location.
     * @return A point in n-dimensional space.
     */
    public double[] evaluate(double u, double v)
    {
        if (u > uKnots[uKnots.length - 1]) {
            u = uKnots[uKnots.length - 1];
        } else if (u < uKnots[0]) {
            u = uKnots[0];
        }

        if (v > vKnots[vKnots.length - 1]) {
            v = vKnots[vKnots.length - 1];
        } else if (v < vKnots[0]) {
            v = vKnots[0];
        }

        int uk = uDegree + 1; // order of the U delineation of the spline
        int vk = vDegree + 1; // order of the V delineation of the spline

        // Calculate a point
        double[] uPoint;
        double[] point = new double[controlPoints[0][0].length];

        // Initialize
        for (int i = 0; i < point.length; i++) {
            point[i] = 0;
        }
        // For each u row, the v basis functions are summed first; then that row is weighted by the
        // u basis.
        for (int u_i = 0; u_i < controlPoints.length; u_i++) {
            uPoint = new double[point.length];
            for (int uPointIndex = 0; uPointIndex < uPoint.length; uPointIndex++) {
                uPoint[uPointIndex] = 0;
            }
            for (int v_i = 0; v_i < controlPoints[u_i].length; v_i++) {
                double b = BSplineCurve.basisRecursive(v, v_i, vk, vKnots);
                // Basis weights of 0.001 or less are dropped here as in BSplineCurve.evaluate,
                // giving the same small error.
                if (b > 0.001) {
                    for (int c = 0; c < uPoint.length; c++) {
                        uPoint[c] = uPoint[c] + (controlPoints[u_i][v_i][c] * b);
                    }
                }

            }
            double b = BSplineCurve.basisRecursive(u, u_i, uk, uKnots);
            if (b > 0.001) {
                for (int uPointIndex = 0; uPointIndex < point.length; uPointIndex++) {
                    point[uPointIndex] = point[uPointIndex] + (uPoint[uPointIndex] * b);
                }
            }
        }
        return point;
    }

}
