package hui.surf.bezier2;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.security.InvalidParameterException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Computing a B-spline curve from points using _Least-Squares_.
 */
public class SplineFitting {

    /**
     * Compute the new knots for an open uniform B-spline curve.
     *
     * @param numPoints The number of control points of the curve.
     * @param degree The degree of the curve to construct.
     * @return A set of new knots (sorted set of increasing values) for the curve.
     */
    public static double[] clampedKnots(final int numPoints, final int degree) {
        // n control points with degree p need n + p + 1 knots; for example, 5 points of degree 2
        // need 8.
        final double[] knots = new double[numPoints + degree + 1];
        int i;

        i = 0;
        for (int j = 0; j < degree + 1; ++j)
            knots[i++] = 0.0;

        // Inner knots are evenly spaced over (0,1). For example, n=5, p=2 gives 3 inner slots of
        // 1/3 and 2/3.
        for (int j = 0; j < numPoints + degree + 1 - 2 * (degree + 1); j++)
            knots[i++] = (double)(j + 1) / (numPoints + degree - 2 * degree);

        for (int j = 0; j < degree + 1; ++j)
            knots[i++] = 1.0;

        return knots;
    }

    /**
     * Compute the knots of a curve by resampling the given parameters.
     *
     * @param numPoints The number of control points of the new curve.
     * @param degree The degree of the new curve.
     * @param params The parameters.
     * @return A set of new knots (sorted set of increasing values) for the curve.
     */
    public static double[] resampleKnots(int numPoints, int degree, double[] params) {

        // how many total knots?
        double[] knots = new double[numPoints + degree + 1];

        // first degree+1 knots are at the first parameter
        for (int i = 0; i < degree + 1; ++i) {
            knots[i] = params[0];
        }

        // create inside knots by interpolating between parameters
        double k = (double) params.length / (numPoints - degree);
        double alpha;
        for (int i = 1; i < numPoints - degree; i++) {
            // j starts at (int)k. When params.length < numPoints - degree, k < 1, so j is 0 and
            // params[j - 1] is out of range; more data points than spans are needed.
            int j = (int) (i * k);
            alpha = i * k - j;
            // This blends the parameters at j-1 and j by the fractional part. For example, i=1,
            // k=2.5 gives j=2, alpha=0.5, the midpoint of params[1] and params[2].
            knots[i + degree] = (1 - alpha) * params[j - 1] + alpha * params[j];
        }

        // last degree+1 knots are at the last parameter
        for (int i = numPoints; i < numPoints + degree + 1; ++i) {
            knots[i] = params[params.length - 1];
        }
        return knots;
    }

    /**
     * Perform a least-squares fitting to compute a B-spline curve from the data points.
     *
     * @param data The data points.
     * @param params The parameters.
     * @param degree The degree of the computed curve.
     * @param numPoints The number of control points in the final curve.
     * @return The final B Spline curve.
     */
    public static BSplineCurve leastSquaresFit(final double[][] data, final double[] params, final int degree,
                                               final int numPoints)
    {
        // At least degree + 1 control points are needed for one nonzero knot span.
        if(numPoints <= degree)
            throw new InvalidParameterException("numPoints be greater than the degree");

        double controlPoints[][];
        RealMatrix b;
        RealMatrix bTranspose;
        RealMatrix bMuliplied;
        RealMatrix invertedB;
        RealMatrix controlPointVector;
        RealMatrix workingColumn;

        // Create our BSpline
        double[] knots;
        final int numDimensions = data[0].length;

        // Compute knots
        knots = SplineFitting.resampleKnots(numPoints, degree, params);

        // prepare B-Spline matrix
        b = MatrixUtils.createRealMatrix(data.length, numPoints);

        // loop at fill in matrix
        for (int r = 0; r < data.length; ++r) {
            for (int c = 0; c < numPoints; ++c)
                b.setEntry(r, c, BSplineCurve.basisFunction(c, degree + 1, params[r], knots));
        }

        // Normalize bSpline matrix with transposed matrix
        bTranspose = b.transpose();
        bMuliplied = bTranspose.multiply(b);

        // Obtain inverse and transpose of bSpline matrix
        // (bSpline^-1_T = (bSpline_T * bSpline)^-1 * bSpline_T)
        invertedB = new LUDecomposition(bMuliplied).getSolver().getInverse();
        // Forms the pseudo-inverse once so that it can be reused for every dimension.
        invertedB = invertedB.multiply(bTranspose);

        // Find _our_ inverted and transposed bSpline matrix
        // Prep our column matrix of original input data points
        // We need to compute the control points for each dimension.
        controlPoints = new double[numPoints][numDimensions];
        // Each coordinate is fitted on its own against the same basis matrix.
        for (int d = 0; d < numDimensions; d++) {

            // Assemble vector of control point values to multiply by inverted and transposed bSpline matrix
            final double[] arr = new double[data.length];
            for (int r = 0; r < data.length; ++r) {
                arr[r] = data[r][d];
            }
            workingColumn = MatrixUtils.createColumnRealMatrix(arr);

            // Matrix multiply inverted bSpline matrix by vector of data being fit
            controlPointVector = invertedB.multiply(workingColumn);

            // Add column of point to our control points for this dimension
            for (int c = 0; c < numPoints; ++c) {
                controlPoints[c][d] = controlPointVector.getEntry(c, 0);
            }

        }

        // Create final B Spline curve
        BSplineCurve finalCurve = new BSplineCurve(knots, controlPoints, degree);
        return finalCurve;
    }


    /**
     * Fit a curve to a set of data points. The number of control points is increased until the error
     * is within the tolerance or the number of control points reaches one less than the number of data points.
     *
     * @param data      The points that should be fit.
     * @param degree    The degree of the resulting curve.
     * @param numPoints The initial number of control points.
     * @param tolerance The maximum error at which a fit is accepted.
     * @return A spline curve fitting the data points, or null if none could be computed.
     */
    public static BSplineCurve fitCurve(final double[][] data, final int degree, int numPoints, double tolerance)
    {
        double bestError = Double.MAX_VALUE;

        // preparation work
        double[] params = BezierMath.chordLengthParams(data, true);
        // The loop stops one short of the data count, so an exact interpolation is never tried.
        int maxPoints = data.length - 1;
        BSplineCurve bestCurve = null;

        // Increase the number of points - doesn't change the shape, just adds more control points
        while(bestError > tolerance && numPoints < maxPoints) {

            // Perform least squares fit
            BSplineCurve curve;
            try {
                // The post-increment means the next try uses one more control point, even after a
                // singular fit.
                curve = SplineFitting.leastSquaresFit(data, params, degree, numPoints++);

            } catch (SingularMatrixException e) {
                // A singular fit is skipped and the count grows. The return below runs only once
                // the limit is reached, and it keeps the previous curve.
                if (numPoints < maxPoints) {
                    continue;
                }
                return bestCurve;
            }
            bestCurve = curve;

            // Compute error of least squares
            bestError = bestCurve.maxError(data, params);
        }

        // Null when every attempt failed or numPoints started at or above maxPoints.
        return bestCurve;

    }

    /**
     * Creates a visualization of the drawing.
     */
    private final static class FitDemo
    {
        /**
         * The spline curve that is interactively created.
         */
        BSplineCurve curve;

        /**
         * The data points.
         */
        double[][] points;

        /**
         * The default point count for the spline curve.
         */
        int pointCount = 16;

        /**
         * The default degree of the spline curve.
         */
        int degree = 3;

        /**
         * The widget margin in pixels.
         */
        static final int margin = 32;

        /**
         * The drawing width in pixels.
         */
        final int width = 600;

        /**
         * The drawing height in pixels.
         */
        final int height = 600;

        /**
         * The label for displaying the number of data points.
         */
        private final JLabel pointCountLabel = new JLabel();

        /**
         * The label for displaying the degree.
         */
        private final JLabel degreeLabel = new JLabel();

        /**
         * Randomly re-generate data points.
         */
        private void randomizePoints()
        {
            // update label
            pointCountLabel.setText("(" + pointCount + ")");

            // create a new set of points.
            points = new double[pointCount][2];
            for (int i = 0; i < pointCount; ++i) {
                // x is spread evenly, so the points are ordered left to right within the margins.
                points[i][0] = (double) i / (double) pointCount * (width - 2 * margin) + margin;
                points[i][1] = Math.random() * (height - 2 * margin) + margin;
            }

        }

        /**
         * Calculate the spline curve on the basis of the current settings. If the number of control points
         * is insufficient for the degree, it is raised to degree + 1.
         */
        private void refit()
        {
            // update label
            degreeLabel.setText("(" + degree + ")");

            // update curve
            int controlPointCount = pointCount / 2;
            // Keeps numPoints above the degree, which leastSquaresFit requires.
            if (controlPointCount < degree + 1)
                controlPointCount = degree + 1;
            // Tolerance 0 forces the fit to grow until maxPoints.
            curve = SplineFitting.fitCurve(points, degree, controlPointCount, 0);
        }

        public FitDemo()
        {
            super();
        }


        /**
         * Build and show the widget.
         */
        public void show()
        {
            // create the widget
            final JPanel panel = new JPanel(new BorderLayout());

            // create contents
            randomizePoints();
            refit();

            // plotting control points
            final JPanel canvas = new JPanel() {

                protected void paintComponent(final Graphics g)
                {
                    // prepare for plotting
                    final Graphics2D g2d = (Graphics2D) g;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setBackground(Color.white);
                    g2d.clearRect(0, 0, getWidth(), getHeight());
                    final Path2D curveShape;

                    // compute curve points
                    curveShape = new Path2D.Double();
                    double[] point;
                    // curve is null if fitCurve failed, which makes painting throw.
                    point = curve.evaluate(0.0);
                    curveShape.moveTo(point[0], point[1]);
                    // Samples 200 segments across the clamped [0,1] range; t slightly past 1 is
                    // clamped to the last knot.
                    for (double t = 0.005; t < 1.005; t += 0.005) {
                        point = curve.evaluate(t);
                        curveShape.lineTo(point[0], point[1]);
                    }
                    g2d.setColor(Color.red);
                    g2d.setStroke(new BasicStroke(2.0f));
                    g2d.draw(curveShape);

                    g2d.setColor(Color.blue);
                    for (final double[] p : points){
                        final Ellipse2D shape = new Ellipse2D.Double(p[0] - 5, p[1] - 5, 10, 10);
                        g2d.draw(shape);
                    }

                    g2d.setColor(Color.green);
                    for (final double[] p : curve.getControlPoints()){
                        final Ellipse2D shape = new Ellipse2D.Double(p[0] - 5, p[1] - 5, 10, 10);
                        g2d.draw(shape);
                    }

                    final float dash1[] = {8.0f, 16.0f};
                    g2d.setColor(Color.gray);
                    g2d.setStroke(new BasicStroke(1.0f,
                            BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_BEVEL,
                            0.0f, dash1, 0.0f));
                    Path2D.Double controlShape = new Path2D.Double();
                    controlShape.moveTo(curve.getControlPoints()[0][0], curve.getControlPoints()[0][1]);



                }
            };
            canvas.setPreferredSize(new Dimension(width, height));

            // assemble the widget
            panel.add(canvas, BorderLayout.CENTER);
            final JPanel toolsPanel = new JPanel(new FlowLayout());
            panel.add(toolsPanel, BorderLayout.SOUTH);

            final JSlider degreeControlSlider = new JSlider(JSlider.HORIZONTAL, 1, 4, 3);
            degreeControlSlider.setMinorTickSpacing(1);
            degreeControlSlider.setPaintTicks(true);

            final JSlider pointCountSlider = new JSlider(JSlider.HORIZONTAL, degree + 3, 32, pointCount);
            pointCountSlider.setMajorTickSpacing(5);
            pointCountSlider.setMinorTickSpacing(1);
            pointCountSlider.setPaintTicks(true);

            degreeControlSlider.addChangeListener(new ChangeListener() {

                public void stateChanged(final ChangeEvent e)
                {
                    if (!degreeControlSlider.getValueIsAdjusting()) {
                        // Keeps the degree below the data count.
                        if(degreeControlSlider.getValue() > pointCount -1 ){
                            degreeControlSlider.setValue(pointCount -1);
                        }
                        degree = degreeControlSlider.getValue();
                        // Ensures at least degree + 3 data points, so fitCurve's maxPoints
                        // exceeds the starting count.
                        pointCountSlider.setMinimum(degree + 3);
                        refit();
                        canvas.repaint();
                    }
                }

            });
            pointCountSlider.addChangeListener(new ChangeListener() {

                public void stateChanged(final ChangeEvent e)
                {
                    if (!pointCountSlider.getValueIsAdjusting()) {
                        pointCount = pointCountSlider.getValue();
                        if(degreeControlSlider.getValue() > pointCount - 1 ){
                            degreeControlSlider.setValue(pointCount - 1);
                        }
                        degree = degreeControlSlider.getValue();
                        // New random data is created whenever the count changes, not only on a
                        // refit.
                        randomizePoints();
                        refit();
                        canvas.repaint();
                    }
                }

            });

            toolsPanel.add(new JLabel("Degree:"));
            toolsPanel.add(degreeLabel);
            toolsPanel.add(degreeControlSlider);
            toolsPanel.add(new JLabel("Data points:"));
            toolsPanel.add(pointCountLabel);
            toolsPanel.add(pointCountSlider);

            // show the widget
            final JFrame frame = new JFrame("B Spline Least Squares Fitting");
            frame.add(panel);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setResizable(false);
            frame.pack();
            frame.setVisible(true);

        }

    }


    /**
     * The starting method of the demo.
     *
     * @param argv The parameter list (not used).
     */
    public static void main(String[] argv)
    {
        final FitDemo demo = new FitDemo();
        demo.show();
    }


}
