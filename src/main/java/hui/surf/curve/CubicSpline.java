package hui.surf.curve;

import Jama.Matrix;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents parametric cubic Bezier spline interpolant as a sequence of
 * joined Bezier knots.
 */
public final class CubicSpline
{
    public static final double ONE_SIXTH = 1d / 6;
    public static final double TWO_THIRDS = 2d / 3;
    public static final double ONE_THIRD = 1d / 3;

    private List points;
    private final int pointCount;
    private List segments;
    private AffineTransform transform;

    /**
     * Creates a spline curve from a list of points.
     *
     * @param points The points.
     */
    public CubicSpline(List points)
    {
        this.points = points;
        pointCount = points.size();
    }

    /**
     * Creates a spline curve from a list of points.
     *
     * @param points The points.
     * @param transform The transform.
     */
    public CubicSpline(List points, AffineTransform transform)
    {
        this(points);
        this.transform = transform;
    }

    /**
     * Gets the points of the spline.
     */
    public List getPoints()
    {
        return points;
    }

    /**
     * Gets the alignment and transformation information for the spline. 
     * @return The transform.
     */
    public AffineTransform getTransform()
    {
        return transform;
    }

    /**
     * Sets the alignment and transform data for the spline.
     * @param transform The affine transform.
     */
    public void setTransform(AffineTransform transform)
    {
        this.transform = transform;
    }

    /**
     * Always returns null.
     */
    public List getSegmentsOrNull()
    {
        return null;
    }

    /**
     * Transforms the spline.
     * @param transform The transform.
     */
    public void transform(AffineTransform transform)
    {
        for(Object s : getSegments()) {
            ((CubicBezier)s).transform(transform);
        }
    }

    /**
     * Creates an interpolating spline from anchors in a list of cubic Bezier knots.
     *
     * @param knots The cubic Bezier knots.
     *
     * @return The interpolating spline.
     */
    static public CubicSpline fromCurves(List knots)
    {
        List _points = new ArrayList();

        for(Object k : knots){
            _points.add(((CubicBezier)k).getAnchor());
        }
        return interpolate(_points);
    }

    /**
     * Creates a parametric cubic Bezier spline interpolant on a list of points.
     *
     * @param ctlPoints The points on which to build the interpolant.
     *
     * @return The spline.
     */
    public static CubicSpline interpolate(List ctlPoints)
    {
        // This needs at least 4 points, because the end terms below write to rows 0 and count - 3,
        // which must both fit in count - 2 rows.
        int count = ctlPoints.size();
        double[] x = new double[count];
        double[] y = new double[count];
        int i = 0;
        for(Object p : ctlPoints) {
            x[i] = ((Point2D)p).getX();
            y[i] = ((Point2D)p).getY();
            i++;
        }

        Matrix xVector = new Matrix(count - 2,1);
        Matrix yVector = new Matrix(count - 2,1);

        // Row 0 and row count - 3 are filled after this loop, so the loop only sets the rows in
        // between.
        for(i = 1; i < count - 3; i++) {
            xVector.set(i,0,x[i + 1]);
            yVector.set(i,0,y[i + 1]);
        }
        // Each end row keeps x[1] and subtracts one sixth of the fixed end point, x[0] / 6, the
        // end point's share of the 1/6, 2/3, 1/6 sum.
        xVector.set(0,0,x[1] - x[0] / 6d);
        yVector.set(0,0,y[1] - y[0] / 6d);

        xVector.set(count - 3,0,x[count - 2] - x[count - 1] / 6d);
        yVector.set(count - 3,0,y[count - 2] - y[count - 1] / 6d);

        // Solves (1/6)P[i-1] + (2/3)P[i] + (1/6)P[i+1] = x[i] for the inner control points, the
        // uniform B-spline interpolation condition.
        Matrix coefficients = tridiagonalMatrix(count - 2,TWO_THIRDS,ONE_SIXTH);

        Matrix xSolution = coefficients.solve(xVector);
        Matrix ySolution = coefficients.solve(yVector);

        List _points = new ArrayList();
        _points.add(new Point2D.Double(x[0],y[0]));
        // The result is the first input point, then count - 2 solved points, then the last input
        // point, so its size equals the input size.
        for(i = 1; i < count - 1; i++) {
            _points.add(new Point2D.Double(xSolution.get(i - 1,0),ySolution.get(i - 1,0)));
        }
        _points.add(new Point2D.Double(x[count - 1],y[count - 1]));

        return new CubicSpline(_points);
    }

    /**
     * Creates a deep copy of the spline.
     *
     * @return The copy.
     */
    public Object clone()
    {
        List ctlPts = new ArrayList(pointCount);

        for(Object p : points) {
            ctlPts.add(((Point2D)p).clone());
        }

        return new CubicSpline(ctlPts);
    }

    /**
     * Gets the Bezier knots of the spline.
     * @return The knots, computed if required.
     */
    public List<CubicBezier> getSegments()
    {
        // Segments are computed once and cached; changes to the points afterwards are not seen.
        if(segments == null) {
            computeSegments();
        }

        return segments;
    }

    /**
     * Computes the knot data from the control points.
     */
    public void computeSegments()
    {
        // This needs at least 2 points, and it yields pointCount knots: one start knot, pointCount
        // - 2 middle knots and one end knot.
        segments = new ArrayList(pointCount);

        // -- pair zero --

        Point2D p = (Point2D)points.get(0);
        double px = p.getX();
        double py = p.getY();

        p = (Point2D)points.get(1);
        double cx = p.getX();
        double cy = p.getY();

        double hx1 = px;
        double hy1 = py;

        // The first knot is the start point itself, and its second handle lies two thirds of the
        // way toward the next control point.
        double hx2 = px + TWO_THIRDS * (cx - px);
        double hy2 = py + TWO_THIRDS * (cy - py);

        segments.add(new CubicBezier(px,py,hx1,hy1,hx2,hy2,true,false));

        // -- middle pairs --

        for(int i = 1; i < pointCount - 1; i++) {

            p = (Point2D)points.get(i + 1);
            double nx = p.getX();
            double ny = p.getY();

            // Each knot anchor is the B-spline point (prev + 4·cur + next) / 6, and its handles
            // lie one third of the way from cur toward prev and toward next.
            hx1 = ONE_SIXTH * (px + 4 * cx + nx);
            hy1 = ONE_SIXTH * (py + 4 * cy + ny);

            hx2 = ONE_THIRD * px + TWO_THIRDS * cx;
            hy2 = ONE_THIRD * py + TWO_THIRDS * cy;

            double hx3 = ONE_THIRD * nx + TWO_THIRDS * cx;
            double hy3 = ONE_THIRD * ny + TWO_THIRDS * cy;

            segments.add(new CubicBezier(hx1,hy1,hx2,hy2,hx3,hy3,true,true));

            px = cx;
            py = cy;
            cx = nx;
            cy = ny;
        }

        // -- pair n-1 --

        hx1 = cx+ TWO_THIRDS * (px - cx);
        hy1 = cy+ TWO_THIRDS * (py - cy);

        hx2 = cx;
        hy2 = cy;

        // The end knot's second handle is the end point itself.
        segments.add(new CubicBezier(cx,cy,hx1,hy1,hx2,hy2,true,false));
    }

    /**
     * Creates a tridiagonal matrix.
     *
     * @param size The dimensions of the matrix.
     * @param d The diagonal cell values.
     * @param r The row cell values.
     *
     * @return The matrix.
     */
    public static Matrix tridiagonalMatrix( int size, double d, double r)
    {
        Matrix m = new Matrix(size, size);

        for (int i = 0; i < size; i++)
        {
            m.set(i, i, d);
            if (i != 0){
                m.set(i, i - 1, r);
            }
            if (i != size - 1) {
                m.set(i, i + 1, r);
            }
        }

        return m;
    }

    /**
     * Empty entry point.
     * @param args Not used.
     */
    public static void main(String[] args)
    {
    }
}
