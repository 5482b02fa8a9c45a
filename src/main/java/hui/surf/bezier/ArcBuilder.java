package hui.surf.bezier;

import hui.surf.curve.CubicBezier;
import hui.surf.gcode.Board;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Arc builder. Samples a curve into points of the form
 * {normal x * half width, normal y * half width, curve x, curve y}.
 *
 */
public final class ArcBuilder implements Cloneable {

  /**
   * Sampled points.
   */
  List<double[]> points = new ArrayList<>();

  /** Weighted distance from the previous point for each index. */
  double[] weightedLengths;

  /** Distance from the previous point for each index. */
  double[] lengths;

  /** Source curve. */
  final Slice curve;

  /**
   * Supplies the board width for halfWidth and the horizontal and vertical weights used by
   * weightedDistance.
   */
  final Board settings;

  /** Half of the board width, or 25.4 if the width is not positive. */
  private final double halfWidth;

  /** Horizontal scale. */
  private double scaleX;

  /** Vertical scale. */
  private double scaleY;

  /**
   * Used both as the index of the first angle and as the coordinate index of the normal x
   * component.
   */
  static final int START_INDEX = 0;

  int lowIndex = -1; int highIndex = -1; int anchorIndex = -1; int startIndex = -1; int endIndex = -1;
  int sliceIndex = -1; int topIndex = -1; int bottomIndex = -1; int railIndex = -1;

    /**
     * Standard constructor.
     * @param curve
     * @param settings
     * @param scaleX
     * @param scaleY
     */
    public ArcBuilder(Slice curve, Board settings, double scaleX, double scaleY) {
        this.curve = curve;
        this.settings = settings;
        // Example: a width of 500 gives a half width of 250. A width of 0 or less falls back to
        // 25.4.
        this.halfWidth = settings.getWidth() > 0 ?  settings.getWidth() / 2 : 25.4;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Sampling runs during construction with the constructor's scales, and those scales are
        // stored for rescale.
        sample(curve, scaleX, scaleY);
    }

    /**
     * Replace the scale of the curve coordinates of all points.
     * @param scaleX
     * @param scaleY
     */
    public void rescale(double scaleX, double scaleY) {

        // Divide out the current scale.
        List<double[]> dePoints = new ArrayList<>();
        // Only the curve coordinates are rescaled; the normal components are copied unchanged.
        // Example: old scale 2, new scale 3, curve x 10 becomes 5 and then 15.
        for (Iterator<double[]> i = points.iterator(); i.hasNext(); ) {
            double[] point = i.next();
            double[] dePoint = new double[]{
                    point[0],
                    point[1],
                    point[2] / this.scaleX,
                    point[3] / this.scaleY
            };
            dePoints.add(dePoint);
        }

        // Apply the new scale.
        List<double[]> rePoints = new ArrayList<>();
        for (Iterator<double[]> i = dePoints.iterator(); i.hasNext(); ) {
            double[] point = i.next();
            double[] rePoint = new double[]{
                    point[0],
                    point[1],
                    point[2] * scaleX,
                    point[3] * scaleY
            };
            rePoints.add(rePoint);
        }
        // New arrays replace the list, so lists obtained earlier from getPoints keep the old
        // values.
        this.points = rePoints;

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Both cached length arrays depend on the points and the scale, so they are rebuilt on
        // next request.
        weightedLengths = null;
        lengths = null;
    }

    /**
     * Sample the curve segment by segment, bisecting the parameter so that consecutive
     * points lie roughly between one and two accuracy steps apart.
     *
     * @param slice
     * @param scaleX
     * @param scaleY
     */
    private void sample(Slice slice, double scaleX, double scaleY) {

        // Example: a height of 100 gives accuracy 0.02 and worst accuracy 0.04. A sampled point is
        // kept only when its weighted distance from the last point lies in that band.
        double accuracy = (slice.getHeight() / 5000);
        double worstAccuracy = 2 * accuracy;

        double[] previous = null;
        // This counts the control points; there is one curve segment per consecutive pair. With
        // fewer than two, no points are sampled.
        int points = slice.getPoints().size();

        slice.computeCurves();

        for (int n = 0; n < points - 1; n++) {
            double[] curveX = slice.getHCurve(n);
            double[] curveY = slice.getICurve(n);

            double[] normalX = slice.getHCurvature(n);
            double[] normalY = slice.getICurvature(n);

            // Fill the angle between the previous point's normal and this segment's start normal.
            if (n > 0) {

                double[] normal = normalAt(0, normalX, normalY);
                previous = this.points.get(this.points.size() - 1);
                // The previous point stores halfWidth times a unit normal, so dividing by
                // halfWidth makes this the cosine between the two normals.
                double dotProduct = (normal[0] * previous[0] + normal[1] * previous[1]) / (halfWidth);

                // Rounding can push the cosine just outside [-1, 1], where Math.acos would return
                // NaN.
                double angle = safeAcos(+dotProduct);
                if (angle != 0) {
                    // Example: an angle of PI/2 gives 1000 * 20 = 20000 steps. Angles below
                    // PI/2000 give 0 steps, and no fill points are added.
                    int steps = (int)(angle * 2000 / Math.PI) * 20;
                    double da = angle / steps;
                    double x = previous[0];
                    double y = previous[1];
                    double cosa = Math.cos(da);
                    double sina = Math.sin(da);
                    // Adds steps - 1 points, each rotated a further da by a positive angle. The
                    // segment start added below closes the remaining step.
                    for (int e = 1; e < steps; e++) {
                        // Rotate by da.
                        double xTemp = x;
                        x = cosa * x - sina * y;
                        y = sina * xTemp + cosa * y;

                        // Fill points turn only the normal; the curve position stays at the
                        // previous point's position.
                        this.points.add(new double[]{x, y, previous[2], previous[3]});
                    }
                }
            }

            double[] ourNormal = normalAt(0, normalX, normalY);
            double[] astart = {
                    halfWidth * ourNormal[0],
                    halfWidth * ourNormal[1],
                    CubicBezier.evaluatePolynomial(0, curveX),
                    CubicBezier.evaluatePolynomial(0, curveY)
            };
            this.points.add(astart);

            double t = 0;
            double lowT = t;
            double highT = 1;
            // t and lowT are the lower bound of the bisection and highT is the
            // upper bound. The 1e-12 margin stops the loop when t is numerically at 1.
            while (t < 1 - 1.e-12) {

                // The segment end is tried only while the upper bound is back at 1. Once it lies
                // within accuracy of the last point, it closes the segment.
                if (highT > 1 - 1.e-12) {

                    double[] stopNormal = normalAt(1, normalX, normalY);
                    double[] astop = {
                            halfWidth * stopNormal[0],
                            halfWidth * stopNormal[1],
                            CubicBezier.evaluatePolynomial(1, curveX),
                            CubicBezier.evaluatePolynomial(1, curveY)
                    };
                    double endDistance = weightedDistance(astop, this.points.get(this.points.size() - 1), scaleX, scaleY);
                    if (endDistance < accuracy) {
                        this.points.add(astop);
                        break;
                    }
                }

                // Example: bounds 0.25 and 1 give a trial parameter of 0.625.
                double midT = lowT + ((highT - lowT) / 2);
                double[] normal = normalAt(midT, normalX, normalY);
                double[] elements = {
                        halfWidth * normal[0],
                        halfWidth * normal[1],
                        CubicBezier.evaluatePolynomial(midT, curveX),
                        CubicBezier.evaluatePolynomial(midT, curveY)
                };

                double midDistance = weightedDistance(elements, this.points.get(this.points.size() - 1), scaleX, scaleY);

                // A point too close is skipped but raises the lower bound. A point too far lowers
                // the upper bound. Only a point inside the band is added.
                if (midDistance < accuracy) {
                    // Too close: move the lower bound up.
                    lowT = midT;
                    t = midT;
                } else if (midDistance > worstAccuracy) {
                    // Too far: move the upper bound down.
                    highT = midT;
                } else {
                    this.points.add(elements);
                    lowT = midT;
                    t = midT;
                    // Reopening the upper bound lets the next search cover the rest of the
                    // segment.
                    highT = 1;
                }

            }
        }
    }

    /**
     * Weighted distance of each point from the previous one (0 for the first).
     * @return weighted distances
     */
    public double[] getWeightedLengths() {
        // The array is cached until rescale clears it, and callers receive the cache itself. At
        // least one point is needed for index 0.
        if (weightedLengths == null) {
            int index = points.size();
            weightedLengths = new double[index];
            weightedLengths[0] = 0;
            for (int n = 1; n < index; n++) {
                double[] lastPoint = this.points.get(n - 1);
                double[] point = this.points.get(n);
                weightedLengths[n] = weightedDistance(lastPoint, point, scaleX, scaleY);
            }
        }
        return weightedLengths;
    }

    /**
     * Distance of each point from the previous one in curve coordinates (0 for the first).
     * @return distances
     */
    public double[] getLengths() {
        if (lengths == null) {
            int index = points.size();
            lengths = new double[index];
            lengths[0] = 0;
            for (int n = 1; n < index; n++) {
                double[] lastPoint = this.points.get(n - 1);
                double[] point = this.points.get(n);
                lengths[n] = distance(lastPoint, point);
            }
        }
        return lengths;
    }

    /**
     * Unit normal of the curve at t. If the derivative vanishes there, the derivatives
     * of the given polynomials are used instead.
     *
     * @param t
     * @param normalX
     * @param normalY
     * @return unit normal
     */
    private double[] normalAt(double t, double[] normalX, double normalY[]) {
        double kX = CubicBezier.evaluatePolynomial(t, normalX);
        double kY = CubicBezier.evaluatePolynomial(t, normalY);

        // Example: k = (3, 4) has magnitude 5 and gives the normal (0.8, -0.6).
        double magnitude = Math.sqrt(kX * kX + kY * kY);
        if (magnitude != 0) {
            return new double[]{kY / magnitude, -kX / magnitude};
        }

        // When both polynomials are zero everywhere, no normal can be found.
        if (isZero(normalX) && isZero(normalY)) {
            return new double[]{0, 0};
        }

        // When both values vanish, the test is repeated on the derivative polynomials.
        return normalAt(t, CubicBezier.derivative(normalX), CubicBezier.derivative(normalY));
    }

    static boolean isZero(double[] polynomial) {
        for (double c : polynomial) {
            if (c != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Weighted distance.
     * @param first
     * @param second
     * @return weighted distance
     */
    private double weightedDistance(double[] first, double[] second, double scaleX, double scaleY) {

        // Curve changes are divided by the current scale, so the weights act on unscaled curve
        // coordinates. The horizontal change counts half.
        double xSkew = 0.5 * ((second[2] - first[2]) / scaleX)   * settings.getHorizontalWeight();
        double ySkew =        ((second[3] - first[3]) / scaleY)  * settings.getVerticalWeight();
        double x = xSkew + second[0] - first[0];
        double y = ySkew + second[1] - first[1];


        double weighted = Math.sqrt(x * x + y * y);
        double toRail = Math.sqrt(xSkew * xSkew + ySkew * ySkew);

        // When the normals are equal, x equals xSkew and y equals ySkew, and the result is just
        // toRail.
        return .3d * weighted + .7d * toRail;
    }

    /**
     * Distance in curve coordinates.
     * @param first
     * @param second
     * @return distance
     */
    private double distance(double[] first, double[] second) {
        // Only the scaled curve coordinates count here; the normal components are ignored.
        double x = second[2] - first[2];
        double y = second[3] - first[3];
        double value = Math.sqrt(x * x + y * y);
        return value;
    }

    /**
     * Arc cosine clamped to the valid domain.
     * @param value
     * @return PI if value < -1, 0 if value is > 1, else acos(value)
     */
    public static double safeAcos(double value) {
    // Inputs slightly outside [-1, 1] from rounding map to the nearest end instead of producing
    // NaN.
    if (value > 1) {
      return  0;
    } else if (value < -1) {
      return Math.PI;
    }
    return Math.acos(value);
    }

    /**
     * @return sampled points
     */
    public List<double[]> getPoints() {
        return points;
    }

    /**
     * @return the curve coordinates (h, i) of each point, one row per point
     */
    public double[][] getCoordinates() {
        double[][] coordinates = new double[points.size()][];
        for (int n = 0; n < coordinates.length; n++) {
            double[] point = points.get(n);
            coordinates[n] = new double[]{point[2], point[3]};
        }
        return coordinates;
    }

    /**
     * @return curve
     */
    public Slice getSource() {
        return curve;
    }

    /**
     * @return number of points
     */
    public int getPointCount() {
        return points.size();
    }

    /**
     * Indexes counted from the end of the point list.
     * @param angles values in degrees
     * @return indexes
     */

    public int[] locateFromTop(double[] angles) {
        return locateIndices(angles, true);
    }

    /**
     * Indexes counted from the start of the point list.
     *
     * @param angles values in degrees
     * @return indexes
     */
    public int[] locateFromBottom(double[] angles) {
        return locateIndices(angles, false);
    }

    /**
     * Locate each angle in an array of angles. The search continues from the previous
     * angle's index; an angle that is not found keeps index 0.
     * @param angles to search
     * @param fromTop true to search from the end of the list
     * @return index of each angle
     */
    public int[] locateIndices(double[] angles, boolean fromTop) {

        int[] result = new int[angles.length];
        int last = points.size() - 1;

        double lastAngle = -1;

        // searchIndex is never reset, so each angle's search resumes where the previous one stopped.
        // Angles must be ordered so that their matches come later in the list. Once the list is
        // exhausted, the remaining angles keep index 0.
        int searchIndex = 0;
        for (int n = 0; n < angles.length; n++) {
            double angle = angles[n];
            if (n == START_INDEX) {
                lastAngle = angle;
            }
            // Example: 135 degrees gives about -1, so a point matches from the top when its normal
            // x is less than minus its normal y.
            double cotangent = 1 / Math.tan(Math.PI * angle / 180);
            while (searchIndex < points.size()) {
                double[] point = this.points.get(fromTop ? (last - searchIndex) : searchIndex);
                if (fromTop && cotangent * point[ArcBuilder.START_INDEX] > point[1]) {
                    result[n] = searchIndex;
                    break;
                } else if (!fromTop && -point[1] < cotangent * point[ArcBuilder.START_INDEX] && point[2] > 0.80 * scaleX) {
                    result[n] = searchIndex;
                    break;
                }
                searchIndex++;
            }
        }
        return result;
    }

    /**
     * Find the trim index among the points at 135, 162, 169 and 174 degrees.
     * @return array holding the trim index
     */
    public int[] findTrimIndex() {
        double[] anglesToFind = {
                135,
                162,
                169,
                174
        };
        int[] indexes = locateIndices(anglesToFind, true);

        // Indexes count from the end, so they are converted back. Coordinate 2 is the curve x
        // value, scaled.
        double mark1Height = this.points.get(points.size() - 1 - indexes[0])[2];
        double mark2Height = this.points.get(points.size() - 1 - indexes[1])[2];
        double mark3Height = this.points.get(points.size() - 1 - indexes[2])[2];
        double mark4Height = this.points.get(points.size() - 1 - indexes[3])[2];

        // Step back one mark for each of marks 4 and 3 that lies more than delta below mark 1.
        int trimIndex = 3;
        // Example: a source height of 100 gives delta 7. The result can fall from mark 4 to mark
        // 2.
        double delta = 0.07 * ((getSource()).getHeight());

        if (mark1Height - mark4Height > delta) {
            trimIndex--;
        }
        if (mark1Height - mark3Height > delta) {
            trimIndex--;
        }

        // The chosen index is converted back to count from the start of the list.
        return new int[]{
                getPointCount() - 1 - indexes[trimIndex]
        };
    }

    public ArcBuilder copy() throws CloneNotSupportedException {
        // Object.clone is shallow: the copy shares the point list, the cached arrays, the curve
        // and the settings.
        return (ArcBuilder) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
