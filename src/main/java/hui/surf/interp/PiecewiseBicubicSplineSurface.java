package hui.surf.interp;

import org.apache.commons.math3.analysis.interpolation.PiecewiseBicubicSplineInterpolatingFunction;
import org.apache.commons.math3.analysis.interpolation.PiecewiseBicubicSplineInterpolator;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NoDataException;
import org.apache.commons.math3.exception.NonMonotonicSequenceException;
import org.apache.commons.math3.exception.OutOfRangeException;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

import hui.surf.solver.spline.GridException;

/**
 * This interpolation strategy uses Apache's piecewise spline library.
 */
public class PiecewiseBicubicSplineSurface implements PathSource {

	private PiecewiseBicubicSplineInterpolatingFunction interpolantX = null;
	private PiecewiseBicubicSplineInterpolatingFunction interpolantY = null;
	private PiecewiseBicubicSplineInterpolatingFunction interpolantZ = null;

	private final int xOrder = 1;
	private final int yOrder = 0;
	private final int componentCount = 3;
	private double toleranceX = 0.001;
	private double toleranceY = 0.001;

	private double[] xValues = null;
	private double[] xBounds = new double[2];
	private double[] yValues = null;
	private double[] yBounds = new double[2];
	private double[][] valuesX = null;
	private double[][] valuesY = null;
	private double[][] valuesZ = null;

	/**
	 * Given the 2D matrix, create a separate interpolation for the X, Y and Z
	 * components. This constructor allows specification of the error
	 * tolerance.
	 * 
	 * @param toleranceX error
	 * @param toleranceY error
	 */
	public PiecewiseBicubicSplineSurface(double toleranceX, double toleranceY,
			double[] xValues, double[] yValues, double[][] valuesX,
			double[][] valuesY, double[][] valuesZ) throws GridException {
		// Tolerances are assigned after construction and only change later clamping.
		this(xValues, yValues, valuesX, valuesY, valuesZ);
		this.toleranceX = toleranceX;
		this.toleranceY = toleranceY;
	}

	/**
	 * Given the 2D matrix, create a separate interpolation for the X, Y and Z
	 * components.
	 */
	public PiecewiseBicubicSplineSurface(double[] xValues, double[] yValues,
			double[][] valuesX, double[][] valuesY, double[][] valuesZ)
			throws GridException {
		// Arrays are held by reference; later caller changes affect vectorAt and the grids, not
		// the built interpolants.
		this.valuesX = valuesX;
		this.valuesY = valuesY;
		this.valuesZ = valuesZ;
		this.xValues = xValues;
		this.yValues = yValues;

		PiecewiseBicubicSplineInterpolator interpolator = new PiecewiseBicubicSplineInterpolator();
		// Any component failing to build aborts the whole surface with a GridException.
		try {
			this.interpolantX = interpolator.interpolate(xValues, yValues,
					valuesX);
			this.interpolantY = interpolator.interpolate(xValues, yValues,
					valuesY);
			this.interpolantZ = interpolator.interpolate(xValues, yValues,
					valuesZ);
		} catch (NoDataException ex) {
			throw new GridException("NoDataException:"
					+ ex.getLocalizedMessage());
		} catch (DimensionMismatchException ex) {
			throw new GridException("DimensionMismatch:"
					+ ex.getLocalizedMessage());
		} catch (NonMonotonicSequenceException ex) {
			throw new GridException("NonMonotonicSequence:"
					+ ex.getLocalizedMessage());
		}

		// The interpolator requires increasing knots, so the first and last entries are the
		// bounds.
		xBounds[0] = xValues[0];
		yBounds[0] = yValues[0];

		xBounds[1] = xValues[xValues.length - 1];
		yBounds[1] = yValues[yValues.length - 1];
	}

	/**
	 * Snaps a value lying just outside the bounds (closer than the tolerance)
	 * onto the nearest bound, to absorb floating point errors.
	 */
	private double clamp(double value, double lower, double upper,
			double tolerance) {

		// Only overshoot smaller than the tolerance is snapped. Example: bounds [0, 10], tolerance
		// 0.001: 10.0004 becomes 10, 10.01 is unchanged.
		if (value < lower) {
			if (lower - value < tolerance) {
				value = lower;
			}
		} else if (value > upper) {
			if (value - upper < tolerance) {
				value = upper;
			}
		}

		return value;
	}

	/**
	 * Clamps x to the grid's x range.
	 */
	public double clampX(double x) {
		return clamp(x, xBounds[0], xBounds[1], toleranceX);
	}

	/**
	 * Clamps y to the grid's y range.
	 */
	public double clampY(double y) {
		return clamp(y, yBounds[0], yBounds[1], toleranceY);
	}

	// Return the vector from the matrix at the given index.
	public double[] vectorAt(int i, int j) {
		return new double[] { valuesX[i][j], valuesY[i][j], valuesZ[i][j] };
	}

	/**
	 * Returns grid[y][x], the transpose of the stored [x][y] layout.
	 */
	public double[][][] pointGridYX() {
		int xCount = xValues.length;
		int yCount = yValues.length;
		double[][][] grid = new double[yCount][xCount][componentCount];
		for (int i = 0; i < xCount; i++) {
			for (int j = 0; j < yCount; j++) {
				grid[j][i] = vectorAt(i, j);
			}
		}
		return grid;
	}

	public double[][][] pointGridXY() {
		int xCount = xValues.length;
		int yCount = yValues.length;
		double[][][] grid = new double[xCount][yCount][componentCount];
		for (int i = 0; i < xCount; i++) {
			for (int j = 0; j < yCount; j++) {
				grid[i][j] = vectorAt(i, j);
			}
		}
		return grid;
	}

	/**
	 * Get the X points.
	 */
	@Override
	public double[] getStartPoints() {
		return xValues.clone();
	}

	/**
	 * Get the Y points.
	 */
	@Override
	public double[] getPoints() {
		return yValues.clone();
	}

	/**
	 * Returns the surface normal at the point.
	 */
	@Override
	public double[] getPoint(double x, double y) throws GridException {
		return getPointAt(x, y);
	}

	/**
	 * Returns the actual surface coordinate.
	 */
	@Override
	public double[] getPointAlong(double x, double y) {
		x = clampX(x);
		y = clampY(y);

		// The boolean results are discarded, so these calls do not stop evaluation of a point
		// outside the grid.
		interpolantX.isValidPoint(x, y);
		interpolantY.isValidPoint(x, y);
		interpolantZ.isValidPoint(x, y);

		double valueX = interpolantX.value(x, y);
		double valueY = interpolantY.value(x, y);
		double valueZ = interpolantZ.value(x, y);

		return new double[] { valueX, valueY, valueZ };
	}

	/**
	 * Normals are not supported by this surface: calling this throws a
	 * GridException.
	 */
	@Override
	@Deprecated
	public double[] getPointAt(double x, double y) throws GridException {
		x = clampX(x);
		y = clampY(y);

		double[] normal = new double[componentCount];
		// A GridException is thrown here, so nothing below runs and getPoint and getOffset
		// also throw it.
		System.err.println("DONT USE NORMALS in SPLINE");
		if (normal.length == componentCount) {
			throw new GridException(
					"BiCubicSplineSurface normals are not supported");
		}
		try {
			double[] dx = new double[componentCount];
			dx[0] = 0;
			dx[1] = 0;
			dx[2] = 0;

			double[] dy = new double[componentCount];
			dy[0] = 0;
			dy[1] = 0;
			dy[2] = 0;

			Vector3D cross = Vector3D
					.crossProduct(new Vector3D(dx), new Vector3D(dy));
			normal[0] = cross.getX();
			normal[1] = cross.getY();
			normal[2] = cross.getZ();

			return normal;
		} catch (OutOfRangeException ex) {
			throw new GridException("BiCubicSplineSurface derivative error: "
					+ ex.getLocalizedMessage());
		}
	}

	@Override
	public int getStartCount() {
		return xValues.length;
	}

	@Override
	public int getPointCount() {
		return yValues.length;
	}

	/**
	 * Returns the normal followed by the plane offset d, so that
	 * nx*x + ny*y + nz*z + d = 0 at the surface point.
	 */
	@Override
	public double[] getOffset(double x, double y) throws GridException {
		double[] normal = getPointAt(x, y);
		double nx = normal[0];
		double ny = normal[1];
		double nz = normal[2];
		// Only reached if getPointAt returns a normal; the value is taken at the unclamped x and y.
		double offset = -1.0
				* (nx * interpolantX.value(x, y) + ny * interpolantY.value(x, y) + nz
						* interpolantZ.value(x, y));

		double[] result = new double[4];
		result[0] = normal[0];
		result[1] = normal[1];
		result[2] = normal[2];
		result[3] = offset;

		return result;
	}

	@Override
	public boolean isCuttable(double x) {
		boolean cuttable = true;
		// No tolerance is applied here, unlike clampX.
		if (x < xBounds[0]) {
			cuttable = false;
		} else if (x > xBounds[1]) {
			cuttable = false;
		}
		return cuttable;
	}

	@Override
	public boolean isReachable(double y) {
		boolean reachable = true;
		if (y < yBounds[0]) {
			reachable = false;
		} else if (y > yBounds[1]) {
			reachable = false;
		}
		return reachable;
	}
}
