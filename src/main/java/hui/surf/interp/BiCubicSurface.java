package hui.surf.interp;

import flanagan.interpolation.BiCubicInterpolation;
import flanagan.math.Gradient;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NoDataException;
import org.apache.commons.math3.exception.NonMonotonicSequenceException;

import hui.surf.solver.spline.GridException;

/**
 * Bi-cubic interpolation of the X, Y and Z components over a grid, using the
 * Flanagan library.
 */
public class BiCubicSurface implements PathSource {

	private BiCubicInterpolation interpolantX = null;
	private BiCubicInterpolation interpolantY = null;
	private BiCubicInterpolation interpolantZ = null;
	private Gradient gradientX = null;
	private Gradient gradientY = null;
	private Gradient gradientZ = null;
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
	 * @param toleranceX error
	 * @param toleranceY error
	 */
	public BiCubicSurface(double toleranceX, double toleranceY,
			double[] xValues, double[] yValues, double[][] valuesX,
			double[][] valuesY, double[][] valuesZ) throws GridException {
		this(xValues, yValues, valuesX, valuesY, valuesZ);
		this.toleranceX = toleranceX;
		this.toleranceY = toleranceY;
	}

	/**
	 * Given the 2D matrix, create a separate interpolation for the X, Y and Z
	 * components.
	 */
	public BiCubicSurface(double[] xValues, double[] yValues, double[][] valuesX,
			double[][] valuesY, double[][] valuesZ) throws GridException {
		// Arrays are held by reference; later caller changes affect vectorAt and the grids.
		this.valuesX = valuesX;
		this.valuesY = valuesY;
		this.valuesZ = valuesZ;
		this.xValues = xValues;
		this.yValues = yValues;

		try {
			// The last argument 0 is passed to the library as given; each component gets its own
			// interpolation over the shared grid.
			this.interpolantX = new BiCubicInterpolation(xValues, yValues, valuesX, 0);
			this.interpolantY = new BiCubicInterpolation(xValues, yValues, valuesY, 0);
			this.interpolantZ = new BiCubicInterpolation(xValues, yValues, valuesZ, 0);

			// Gradients are built per component but only gradientX is ever queried, and its result
			// is discarded.
			this.gradientX = new Gradient(xValues, yValues, valuesX);
			this.gradientY = new Gradient(xValues, yValues, valuesY);
			this.gradientZ = new Gradient(xValues, yValues, valuesZ);
		} catch (NoDataException ex) {
			throw new GridException("NoDataException:" + ex.getLocalizedMessage());
		} catch (DimensionMismatchException ex) {
			throw new GridException("DimensionMismatch:" + ex.getLocalizedMessage());
		} catch (NonMonotonicSequenceException ex) {
			throw new GridException("NonMonotonicSequence:" + ex.getLocalizedMessage());
		}
		// First and last knots are taken as the bounds, assuming increasing order.
		xBounds[0] = xValues[0];
		yBounds[0] = yValues[0];

		xBounds[1] = xValues[xValues.length - 1];
		yBounds[1] = yValues[yValues.length - 1];
	}

	/**
	 * Snaps a value lying just outside the bounds (closer than the tolerance)
	 * onto the nearest bound, to absorb floating point errors.
	 */
	private double clamp(double value, double lower, double upper, double tolerance) {

		// Only overshoot below the tolerance is snapped. Example: bounds [0, 10], tolerance 0.001:
		// -0.0009 becomes 0, -0.01 is unchanged.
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
		return new double[]{valuesX[i][j], valuesY[i][j], valuesZ[i][j]};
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
	public double[] getPoint(double x, double y) {
		return getPointAt(x, y);
	}

	/**
	 * Returns the actual surface coordinate.
	 */
	@Override
	public double[] getPointAlong(double x, double y) {
		x = clampX(x);
		y = clampY(y);

		double interpolateX = interpolantX.interpolate(x, y);
		double interpolateY = interpolantY.interpolate(x, y);
		double interpolateZ = interpolantZ.interpolate(x, y);

		return new double[]{interpolateX, interpolateY, interpolateZ};
	}

	/**
	 * Normals are not computed by this surface; the result is always a zero
	 * vector.
	 */
	@Override
	@Deprecated
	public double[] getPointAt(double x, double y) {
		x = clampX(x);
		y = clampY(y);

		double[] normal = new double[componentCount];
		// The derivative result is not stored; the returned normal stays all zeros.
		gradientX.splineDerivAtPoint(x, y);

		return normal;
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
	public double[] getOffset(double x,	double y) {
		x = clampX(x);
		y = clampY(y);
		double[] normal = getPointAt(x, y);
		double nx = normal[0];
		double ny = normal[1];
		double nz = normal[2];
		// With a zero normal, the offset is always -0.0 and the whole plane result is zero.
		double offset = -1.0 * (nx * interpolantX.interpolate(x, y) + ny
				* interpolantY.interpolate(x, y) + nz
				* interpolantZ.interpolate(x, y));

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
