package hui.surf.interp;

import hui.surf.solver.spline.GridException;

/**
 * Interface definition for a source which gives points along a surface path.
 * 
 * 
 */
public interface PathSource {

	/**
	 * Mode constants for the start, middle and end of a path.
	 */
	public static final int MODE_START = 0, MODE_MIDDLE = 1, MODE_END = 2;
	
	/**
	 * Gets the points to align to.
	 * 
	 * @return The startPoints value
	 */
	abstract double[] getStartPoints();
	
	/**
	 * Gives the number of entries in getStartPoints().
	 */
	abstract int getStartCount();

	/**
	 * Gets the points to follow.
	 * 
	 * @return The points value
	 */
	abstract double[] getPoints();
	
	/**
	 * Gives the number of entries in getPoints().
	 */
	abstract int getPointCount();

	/**
	 * Finds the point on the underlying surface to which the surface point
	 * corresponds.
	 * 
	 * @param b
	 *            the u coord
	 * @param t
	 *            the z coord
	 * @return The point[] on the surface
	 * @throws GridException
	 */
	abstract double[] getPoint(double b, double t) throws GridException;

	/**
	 * Finds the closest point (in u,z) on the underlying path.
	 * 
	 * @param b
	 *            The u coord (horizontal)
	 * @param t
	 *            The z coord (vertical)
	 * @return The point[] on the underlying path
	 */
	abstract double[] getPointAlong(double b, double t);

	/**
	 * Determines the b,z point that the cutter should be on.
	 * 
	 * @param b
	 *            The u coord (horizontal)
	 * @param t
	 *            The z coord (vertical)
	 * @return The point for a cutter to be at.
	 * @throws GridException
	 */
	abstract double[] getPointAt(double b, double t) throws GridException ;

	/**
	 * Determines the b,z offset for the point.
	 * 
	 * @param u
	 *            The u coord (horizontal)
	 * @param z
	 *            The z coord (vertical)
	 * 
	 * @return The offset value
	 * @throws GridException
	 */
	abstract double[] getOffset(double u, double z) throws GridException;

	/**
	 * Checks if a point is reachable.
	 * 
	 * @param z
	 *            The point's z value
	 * @return True if the point can be reached
	 */
	abstract boolean isReachable(double z);

	/**
	 * Checks if a point can be cut.
	 * 
	 * @param z
	 *            The point's z value
	 * @return True if the point can be cut
	 */
	abstract boolean isCuttable(double z);
}
