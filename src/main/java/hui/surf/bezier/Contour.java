package hui.surf.bezier;

import java.awt.geom.Point2D;

/**
 * The cutter contour of one slice. Each row is {nx*r, ny*r, h, i}: the tool offset vector,
 * then the point on the slice curve. Trailing rows may be null when the arc ran out.
 */
public class Contour
{
	private final double[][]	points;
	private final IndexSet		indexSet;
	private final double[]		stepSizes;
	private final ArcBuilder	arc;

	/**
	 * Creates a contour with its section boundaries.
	 * @param pts the rows
	 * @param botEnd end index of the bottom section
	 * @param botRailEnd end index of the bottom rail section
	 * @param topRailEnd end index of the top rail section
	 * @param shoulderEnd end index of the top shoulder section
	 */
	public Contour(double[][] pts, int botEnd, int botRailEnd, int topRailEnd, int shoulderEnd)
	{
		this.points = pts;
		// Top ends go left and bottom ends right, as IndexSet expects, unlike the parameter order
		// here.
		this.indexSet = new IndexSet(new int[] { topRailEnd, shoulderEnd }, new int[] { botEnd, botRailEnd });
		// This form keeps no step sizes or arc; getStepSizes then derives them from the points.
		this.stepSizes = null;
		this.arc = null;
	}

	/**
	 * Creates a contour whose section boundaries are the counts of its Contours.
	 * @param pts the rows
	 * @param src the Contours that built it
	 * @param kind 0 for a top contour, 1 for a bottom contour, 2 for an evenly spaced one
	 */
	public Contour(double[][] pts, Contours src, int kind)
	{
		this(pts, src, kind, null, null);
	}

	/**
	 * Creates a contour with the step sizes and arc it was built with.
	 * @param pts the rows
	 * @param src the Contours that built it
	 * @param kind 0 for a top contour, 1 for a bottom contour, 2 for an evenly spaced one
	 * @param stepSizes the step size of each section
	 * @param arc the arc the points were taken from
	 */
	public Contour(double[][] pts, Contours src, int kind, double[] stepSizes, ArcBuilder arc)
	{
		this.points = pts;
		// Counts become end indices, e.g. counts {3, 4, 2} give ends {3, 7, 9}.
		this.indexSet = new IndexSet(cumulative(src.getTopCounts()), cumulative(src.getBotCounts()));
		this.stepSizes = stepSizes;
		this.arc = arc;
	}

	private static int[] cumulative(int[] counts)
	{
		// Contours without counts yield an empty index list.
		if (counts == null)
			return new int[0];
		int[] ends = new int[counts.length];
		int sum = 0;
		for (int i = 0; i < counts.length; i++)
		{
			sum += counts[i];
			ends[i] = sum;
		}
		return ends;
	}

	/**
	 * @return the rows; the array is the contour's own
	 */
	public double[][] getPoints()
	{
		return points;
	}

	/**
	 * @return the number of steps, one less than the number of rows
	 */
	public int getSteps()
	{
		// Null trailing rows are counted too, so this can exceed getCount() - 1.
		return points.length - 1;
	}

	/**
	 * @return the number of rows that are set
	 */
	public int getCount()
	{
		int n = 0;
		for (double[] p : points)
			if (p != null)
				n++;
		return n;
	}

	/**
	 * @return the step sizes the contour was built with, or else the distances between
	 * consecutive points on the slice curve
	 */
	public double[] getStepSizes()
	{
		if (stepSizes != null)
			return stepSizes;
		int n = getCount();
		// Fewer than two set rows give an empty array; only the leading set rows are read, so
		// trailing nulls are skipped.
		double[] d = new double[Math.max(n - 1, 0)];
		for (int i = 0; i < d.length; i++)
			d[i] = Math.hypot(points[i + 1][2] - points[i][2], points[i + 1][3] - points[i][3]);
		return d;
	}

	/**
	 * @param i the row
	 * @return a new point on the slice curve
	 */
	public Point2D getPointA(int i)
	{
		return new Point2D.Double(points[i][2], points[i][3]);
	}

	/**
	 * @param i the row
	 * @return a new point at the tool centre: the curve point plus the offset vector
	 */
	public Point2D getPointB(int i)
	{
		// With row {1, 2, 10, 20}, the tool centre is (11, 22).
		return new Point2D.Double(points[i][2] + points[i][0], points[i][3] + points[i][1]);
	}

	public IndexSet getIndexSet()
	{
		return indexSet;
	}

	/**
	 * @return the arc the contour was built on, or null
	 */
	public ArcBuilder getArcBuilder()
	{
		return arc;
	}

	/**
	 * The section boundaries of a contour: the end index of each top section on the left and
	 * of each bottom section on the right.
	 */
	public static class IndexSet
	{
		private final int[]	left;
		private final int[]	right;

		public IndexSet(int[] left, int[] right)
		{
			this.left = left;
			this.right = right;
		}

		public int[] getLeftIndices()
		{
			return left;
		}

		public int[] getRightIndices()
		{
			return right;
		}
	}
}
