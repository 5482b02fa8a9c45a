package hui.surf.util;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Static helpers on arrays of doubles: vectors, matrices (arrays of rows) and sampled
 * geometry.
 */
public final class ArrayOps {

    private ArrayOps() {
    }

    // vectors ------------------------------------------------------------

    /**
     * Values from start to end, inclusive, step apart. (0, 1, .2) gives 0, .2, .4, .6, .8, 1.
     */
    public static double[] range(double start, double end, double step) {
        // The 1e-9 keeps an end that floating point lands just short of. (0.3 - 0) / 0.1 is
        // 2.9999999999999996, and without it the 0.3 would be dropped.
        int n = (int) Math.floor((end - start) / step + 1e-9) + 1;
        // An end before start gives a negative count, clamped to an empty array.
        double[] values = new double[Math.max(n, 0)];
        for (int i = 0; i < values.length; i++) {
            // Each value is computed from start, not accumulated, so rounding error does not grow
            // along the range.
            values[i] = start + i * step;
        }
        return values;
    }

    /**
     * Element-wise sum of the rows; a shorter row counts as zeros past its end.
     */
    public static double[] sum(double[][] rows) {
        // No rows gives an empty array.
        double[] total = new double[maxRowLength(rows)];
        for (double[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                total[i] += row[i];
            }
        }
        return total;
    }

    /**
     * Element-wise mean of the rows.
     */
    public static double[] average(double[][] rows) {
        double[] mean = sum(rows);
        for (int i = 0; i < mean.length; i++) {
            // Every row counts in the divisor, so short rows pull the mean down. {1, 2} and {3}
            // give {2, 1}.
            mean[i] /= rows.length;
        }
        return mean;
    }

    /**
     * The unit normal of the plane through c, a and b: (a - c) x (b - c), normalised.
     */
    public static double[] normal(double[] c, double[] a, double[] b) {
        double ux = a[0] - c[0], uy = a[1] - c[1], uz = a[2] - c[2];
        double vx = b[0] - c[0], vy = b[1] - c[1], vz = b[2] - c[2];
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        // Collinear or coincident points give a zero length and NaN components.
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return new double[] { nx / len, ny / len, nz / len };
    }

    /**
     * Linear interpolation: the y at t on the line through (x0, y0) and (x1, y1).
     */
    public static double interpolate(double t, double x0, double x1, double y0, double y1) {
        // x0 equal to x1 divides by zero and gives an infinite or NaN result.
        return y0 + (t - x0) * (y1 - y0) / (x1 - x0);
    }

    /**
     * Formats a G-code number with up to four decimals and no trailing zeros; the point is
     * kept, so 0 gives "0." and 1.25 gives "1.25".
     */
    public static String formatValue(double value) {
        // Locale.US keeps the decimal separator a '.' whatever the default locale.
        String s = String.format(java.util.Locale.US, "%.4f", value);
        int end = s.length();
        // Stripping stops at the '.', which %.4f always writes. For example, "2.5000" becomes
        // "2.5" and "3.0000" becomes "3.".
        while (s.charAt(end - 1) == '0') {
            end--;
        }
        s = s.substring(0, end);
        // A small negative value rounds to "-0.0000", which is stripped to "-0." and written as
        // "0.".
        return s.equals("-0.") ? "0." : s;
    }

    // matrices -----------------------------------------------------------

    /**
     * The values of one column; a row too short to hold it gives 0.
     */
    public static double[] column(double[][] m, int col) {
        double[] values = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            // On ragged rows, a missing entry reads as 0 instead of throwing.
            values[i] = col < m[i].length ? m[i][col] : 0;
        }
        return values;
    }

    /**
     * Copies the rows, each padded with fill to the length of the longest.
     */
    public static double[][] pad(double fill, double[][] rows) {
        int n = maxRowLength(rows);
        double[][] padded = new double[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            padded[i] = new double[n];
            // Every row is a fresh array, so the input rows are never changed.
            System.arraycopy(rows[i], 0, padded[i], 0, rows[i].length);
            for (int j = rows[i].length; j < n; j++) {
                padded[i][j] = fill;
            }
        }
        return padded;
    }

    /**
     * Adds d to every value of one column, in place.
     */
    public static void translate(double d, double[][] m, int col) {
        for (double[] row : m) {
            // This changes the caller's rows, and every row must be longer than col.
            row[col] += d;
        }
    }

    /**
     * A copy of m with one column multiplied by f.
     */
    public static double[][] scaleColumn(double[][] m, int col, double f) {
        double[][] scaled = copy(m);
        for (double[] row : scaled) {
            row[col] *= f;
        }
        return scaled;
    }

    /**
     * A copy of m in which each row's coordinate at col trades places with the one after it,
     * which mirrors the points across the diagonal of those two axes.
     */
    public static double[][] skew(double[][] m, int col) {
        double[][] skewed = copy(m);
        for (double[] row : skewed) {
            double t = row[col];
            // col + 1 must exist in every row. With col 0, {1, 2, 3} becomes {2, 1, 3}.
            row[col] = row[col + 1];
            row[col + 1] = t;
        }
        return skewed;
    }

    /**
     * The largest number of rows among the matrices.
     */
    public static int maxRowCount(double[][]... matrices) {
        int n = 0;
        for (double[][] m : matrices) {
            n = Math.max(n, m.length);
        }
        return n;
    }

    /**
     * n copies of row.
     */
    public static double[][] repeat(double[] row, int n) {
        double[][] rows = new double[n][];
        for (int i = 0; i < n; i++) {
            // Each row is cloned, so changing one copy leaves the others alone.
            rows[i] = row.clone();
        }
        return rows;
    }

    /**
     * The rows, each a double[], as a matrix.
     */
    public static double[][] toMatrix(Object[] rows) {
        double[][] m = new double[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // An element that is not a double[] throws ClassCastException.
            m[i] = (double[]) rows[i];
        }
        return m;
    }

    // geometry -----------------------------------------------------------

    /**
     * The points {x, y} of a cubic curve at each parameter t.
     *
     * @param seg the index of the segment the curve belongs to
     * @param ts parameters in [0, 1]
     * @param curve the curve
     */
    public static ArrayList<double[]> sampleCurve(int seg, double[] ts, CubicCurve2D curve) {
        ArrayList<double[]> points = new ArrayList<double[]>(ts.length);
        // The layout is start, first control, second control, end, each as x then y, as cubicAt
        // reads it.
        double[] c = { curve.getX1(), curve.getY1(), curve.getCtrlX1(), curve.getCtrlY1(),
                curve.getCtrlX2(), curve.getCtrlY2(), curve.getX2(), curve.getY2() };
        for (double t : ts) {
            points.add(cubicAt(t, c));
        }
        return points;
    }

    /**
     * The points {x, y} along a shape: each line or curve of its outline is sampled at the
     * parameters ts. The points run clockwise (in axes with y up) when clockwise is true,
     * counterclockwise otherwise.
     */
    public static ArrayList<double[]> shapePoints(double[] ts, Shape shape, boolean clockwise) {
        ArrayList<double[]> points = new ArrayList<double[]>();
        double[] c = new double[8];
        double[] seg = new double[6];
        double[] start = null;
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(seg);
            // The previous sample is the pen position, which holds only if ts includes 1. A path
            // that does not start with a move has no previous point here.
            double[] last = points.isEmpty() ? null : points.get(points.size() - 1);
            switch (type) {
            case PathIterator.SEG_MOVETO:
                start = new double[] { seg[0], seg[1] };
                points.add(start);
                break;
            case PathIterator.SEG_LINETO:
                // A line is sampled as a cubic whose controls sit on its ends, so the points stay
                // on the line but are not evenly spaced.
                addSamples(points, ts, new double[] { last[0], last[1], last[0], last[1], seg[0], seg[1], seg[0], seg[1] });
                break;
            case PathIterator.SEG_QUADTO:
                // degree elevation of the quadratic to a cubic
                c[0] = last[0];
                c[1] = last[1];
                // Each cubic control lies two thirds of the way from one end toward the
                // quadratic's control.
                c[2] = last[0] + 2.0 / 3.0 * (seg[0] - last[0]);
                c[3] = last[1] + 2.0 / 3.0 * (seg[1] - last[1]);
                c[4] = seg[2] + 2.0 / 3.0 * (seg[0] - seg[2]);
                c[5] = seg[3] + 2.0 / 3.0 * (seg[1] - seg[3]);
                c[6] = seg[2];
                c[7] = seg[3];
                addSamples(points, ts, c.clone());
                break;
            case PathIterator.SEG_CUBICTO:
                addSamples(points, ts, new double[] { last[0], last[1], seg[0], seg[1], seg[2], seg[3], seg[4], seg[5] });
                break;
            case PathIterator.SEG_CLOSE:
                // The closing line is added only when the last point differs exactly from the
                // subpath's start.
                if (start != null && (last[0] != start[0] || last[1] != start[1])) {
                    addSamples(points, ts, new double[] { last[0], last[1], last[0], last[1], start[0], start[1], start[0], start[1] });
                }
                break;
            }
        }
        // the shoelace area is negative for clockwise points
        double area = 0.0;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            double[] q = points.get((i + 1) % points.size());
            area += p[0] * q[1] - q[0] * p[1];
        }
        // A zero area counts as counterclockwise.
        if ((area < 0) != clockwise) {
            Collections.reverse(points);
        }
        return points;
    }

    private static void addSamples(ArrayList<double[]> points, double[] ts, double[] c) {
        for (double t : ts) {
            // t = 0 is skipped because the segment's start is already the previous point, so no
            // point is duplicated.
            if (t > 0.0) {
                points.add(cubicAt(t, c));
            }
        }
    }

    private static double[] cubicAt(double t, double[] c) {
        double mt = 1.0 - t;
        // The four Bernstein weights always sum to 1, so t = 0 and t = 1 return the end points
        // exactly.
        double b0 = mt * mt * mt, b1 = 3 * mt * mt * t, b2 = 3 * mt * t * t, b3 = t * t * t;
        return new double[] {
                b0 * c[0] + b1 * c[2] + b2 * c[4] + b3 * c[6],
                b0 * c[1] + b1 * c[3] + b2 * c[5] + b3 * c[7] };
    }

    private static int maxRowLength(double[][] rows) {
        int n = 0;
        for (double[] row : rows) {
            n = Math.max(n, row.length);
        }
        return n;
    }

    private static double[][] copy(double[][] m) {
        double[][] c = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            // Rows are cloned, so scaleColumn and skew leave their input unchanged.
            c[i] = m[i].clone();
        }
        return c;
    }
}
