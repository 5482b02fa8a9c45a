package hui.surf.interp;

import org.apache.commons.math3.analysis.interpolation.BicubicSplineInterpolatingFunction;
import org.apache.commons.math3.analysis.interpolation.BicubicSplineInterpolator;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NoDataException;
import org.apache.commons.math3.exception.NonMonotonicSequenceException;
import org.apache.commons.math3.exception.OutOfRangeException;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

import hui.surf.solver.spline.GridException;

/**
 * This interpolation strategy uses Apache's spline library.
 */
public class BicubicSplineSurface implements PathSource {

	private BicubicSplineInterpolatingFunction interpolantX = null;
	private BicubicSplineInterpolatingFunction interpolantY = null;
	private BicubicSplineInterpolatingFunction interpolantZ = null;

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
	public BicubicSplineSurface(double toleranceX, double toleranceY,
			double[] xValues, double[] yValues, double[][] valuesX,
			double[][] valuesY, double[][] valuesZ) throws GridException {
		// The delegated constructor builds the interpolants first; the tolerances set here only
		// affect later clamping, so they are not used during construction.
		this(xValues, yValues, valuesX, valuesY, valuesZ);
		this.toleranceX = toleranceX;
		this.toleranceY = toleranceY;
	}

	/**
	 * Given the 2D matrix, create a separate interpolation for the X, Y and Z
	 * components.
	 */
	public BicubicSplineSurface(double[] xValues, double[] yValues,
			double[][] valuesX, double[][] valuesY, double[][] valuesZ)
			throws GridException {
		// The arrays are kept by reference, so later changes by the caller show through vectorAt
		// and the point grids but not through the already built interpolants.
		this.valuesX = valuesX;
		this.valuesY = valuesY;
		this.valuesZ = valuesZ;
		this.xValues = xValues;
		this.yValues = yValues;

		BicubicSplineInterpolator interpolator = new BicubicSplineInterpolator(true);
		// All three components share one (x, y) grid; a mismatch in any one aborts construction as
		// a GridException.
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

		// Bounds are taken from the first and last entries, which the interpolator has required to
		// be increasing, so index 0 is the minimum and the last index the maximum.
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

		// Values beyond the tolerance are returned unchanged, so a caller far outside the grid
		// still reaches the interpolant and may get an out-of-range failure. Example: bounds [0,
		// 10], tolerance 0.001: -0.0005 becomes 0, but -0.002 stays -0.002.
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
	 * Returns grid[y][x], the transpose of the stored [x][y] layout, for callers that walk rows
	 * along y.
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
		// Clamping absorbs tiny rounding overshoot at the edges, where the interpolant would
		// reject the point.
		x = clampX(x);
		y = clampY(y);

		double valueX = interpolantX.value(x, y);
		double valueY = interpolantY.value(x, y);
		double valueZ = interpolantZ.value(x, y);

		return new double[] { valueX, valueY, valueZ };
	}

	/**
	 * Returns the normal at this coordinate, the cross product of the partial
	 * derivatives in x and y.
	 */
	@Override
	public double[] getPointAt(double x, double y) throws GridException {
		x = clampX(x);
		y = clampY(y);

		double[] normal = new double[componentCount];
		try {
			double[] dx = new double[componentCount];
			dx[0] = interpolantX.partialDerivativeX(x, y);
			dx[1] = interpolantY.partialDerivativeX(x, y);
			dx[2] = interpolantZ.partialDerivativeX(x, y);

			double[] dy = new double[componentCount];
			dy[0] = interpolantX.partialDerivativeY(x, y);
			dy[1] = interpolantY.partialDerivativeY(x, y);
			dy[2] = interpolantZ.partialDerivativeY(x, y);

			// The normal is dP/dx cross dP/dy; it is not normalized, so its length scales with the
			// local grid spacing, and it is zero where the partials are parallel.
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
		// The surface point is evaluated at the same clamped x and y as the normal.
		x = clampX(x);
		y = clampY(y);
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
		// Unlike clampX, no tolerance is applied: a value just outside the bounds is reported as
		// not cuttable.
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
