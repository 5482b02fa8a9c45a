package hui.surf.interp;

import hui.surf.bezier.Curve;

/**
 * Two Piecewise Surfaces with a splitting z1 value.
 */
public class SplitPathSource implements PathSource {

	PiecewiseSurface firstHalf;

	PiecewiseSurface secondHalf;

	double[] points;

	/**
	 * Constructor for the object.
	 * 
	 * @param u1
	 *            a vector of u values shared by both surfaces
	 * @param z1
	 *            points for the first point surface; its last value splits
	 *            the two surfaces.
	 * @param z12
	 *            first partial derivatives for the first point surface.
	 * @param z11
	 *            2nd derivatives for the first point surface.
	 * @param u2
	 *            points for the second point surface.
	 * @param z2
	 *            first partial derivatives for the second point surface.
	 * @param z22
	 *            2nd derivatives for the second point surface.
	 * @param firstAnchor
	 *            curve for the front of the surface
	 * @param midAnchor
	 *            curve for the middle of the surface
	 * @param lastAnchor
	 *            curve for the last of the surface
	 * @param reverse
	 *            indicates to evaluate reversed.
	 */
	public SplitPathSource(double[] u1, double[] z1, double[][] z12, double[][] z11, double[][] z10, double[] u2,
			double[][] z2, double[][] z22, double[][] z21, Curve firstAnchor, Curve midAnchor, Curve lastAnchor,
			boolean reverse, double low, double high, double z1_start, double z2_start, double z_0_1, double z_0_2,
			boolean regular) {

		//
		// Build the splines
		//
		firstHalf = new PiecewiseSurface(u1, z1, z12, z11, z10, // first set
				firstAnchor, midAnchor, lastAnchor, // first curve
				true, reverse, low, high, z1_start, z2_start, z_0_1, z_0_2, regular); // first flag
		//
		secondHalf = new PiecewiseSurface(u1, u2, z2, z22, z21, // second set 						
				firstAnchor, midAnchor, lastAnchor, // first curve
				false, reverse, low, high, z1_start, z2_start, z_0_1, z_0_2, regular); // second flag 

		// Kept as a copy so later changes to u1 do not change the start points.
		this.startPoints = u1.clone();
		// The points are z1 followed by u2; e.g. three z1 values and two u2 values give five
		// points, with u2 starting at index 3.
		this.points = new double[z1.length + u2.length];
		System.arraycopy(z1, 0, points, 0, z1.length);
		System.arraycopy(u2, 0, points, z1.length, u2.length);
		// The split is the last z1 value, so z1 is expected to end at the boundary between the two
		// halves.
		this.splitZ = z1[z1.length - 1];
	}

	double[] startPoints;

	double splitZ;

	/**
	 * Sets the reversed attribute.
	 * 
	 * @param in
	 *            The new reversed value
	 */
	public void setReversed(boolean in) {
		// Both halves are set the same way so that evaluation stays consistent across the split.
		firstHalf.setClamped(in);
		secondHalf.setClamped(in);
	}

	/**
	 * Gets the startPoints attribute of the PathSource object
	 * 
	 * @return a copy of the start points
	 */
	@Override
	public double[] getStartPoints() {
		// A copy is returned so callers cannot alter the stored start points.
		return this.startPoints.clone();
	}

	/**
	 * Gets the points attribute of the PathSource object
	 * 
	 * @return a copy of the points of both surfaces
	 */
	@Override
	public double[] getPoints() {
		return this.points.clone();
	}

	@Override
	public double[] getPoint(double u, double v) {
		return getPointAt(u, v);
	}

	/*
	 * A point along a path's projection. If I am along the first half use that,
	 * if the second half use that.
	 */
	@Override
	public double[] getPointAlong(double u, double v) {
		// A v equal to splitZ belongs to the first half.
		if (v <= splitZ)
			return firstHalf.getPointAlong(u, v);
		return secondHalf.getPointAlong(u, v);
	}

	/*
	 * A point along a paths surface
	 */
	@Override
	public double[] getPointAt(double u, double v) {
		if (v <= splitZ)
			return firstHalf.getPointAt(u, v);
		return secondHalf.getPointAt(u, v);
	}

	@Override
	public int getStartCount() {
		return this.startPoints.length;
	}

	@Override
	public int getPointCount() {
		return this.points.length;
	}

	@Override
	public double[] getOffset(double u, double v) {
		// This source reports no offset and returns null.
		return null;
	}

	@Override
	public boolean isCuttable(double v) {
		return true;
	}

	@Override
	public boolean isReachable(double v) {
		return true;
	}
}
