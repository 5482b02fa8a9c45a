package hui.surf.bezier;

import hui.surf.curve.CubicBezier;
import hui.surf.curve.CubicSpline;
import hui.surf.curve.GridPoint;
import hui.surf.curve.GridPointList;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Slice implements hui.surf.curve.Outline, Serializable, Cloneable
{
	private static final long		serialVersionUID	= 1L;

	public transient Interpolation	interpolation;

	private transient CubicSpline	segment;
	private int						startIndex			= -1;
	private int						endIndex			= -1;
	private boolean					fixed				= false;

	// ===================================================================

	private static final boolean	DEBUG				= false;
	public static final AffineTransform		FLIP				= AffineTransform.getScaleInstance(-1.0, 1.0);

	/**
	 * X value for this slice
	 */
	protected double				x;

	/**
	 * cached result of integrateArea(); 0 means it must be recomputed
	 */
	protected double				cachedArea			= 0;

	private transient Contour		cachedCurve;
	private transient Contour		cachedCurveLeft;
	private transient Contour		cachedCurveRight;

	protected List<CubicBezier>		points;

	private CubicBezier				pendingPoint;

	// stack of SegmentList objects for undo operations; not saved with the slice
	private transient Deque<SegmentList>	undoStack	= new ArrayDeque<SegmentList>();

	/** maximum X value found so far */
	protected double				maxX;

	/** Y value at the point of maximum X */
	protected double				maxXY;

	/** height (last anchor y minus first anchor y) before re-scaling */
	protected double				height;

	/** index of last section where we found max X */
	protected int					maxIndex			= 1;

	/** angle at max X */
	protected double				maxXAngle;

	/** value that maxX is rescaled to */
	protected double				trueMaxY;

	/** value that the height is rescaled to */
	protected double				trueMaxX;

	/** largest y extremum of the sections */
	protected double				maxDerivative;

	/** smallest y extremum of the sections */
	protected double				minDerivative;

	/** x coefficients of each section */
	protected double[][]			hCurves;

	/** y coefficients of each section */
	protected double[][]			iCurves;

	/** derivatives of the x coefficients */
	protected double[][]			hCurvatures;

	/** derivatives of the y coefficients */
	protected double[][]			iCurvatures;

	/** the smoothed grid points of the profile */
	protected GridPointList			profile;

	// ===================================================================

	/**
	 * x limit as a fraction of the scale, or -1.0 for the default
	 */
	public double					xLimit				= -1.0;

	/**
	 * y limit as a fraction of the scale, or -1.0 for the default
	 */
	public double					yLimit				= -1.0;

	// ===================================================================

	/**
	 * Creates a slice without points
	 */
	public Slice(double x)
	{
		this.x = x;
	}

	/**
	 * Creates a new slice
	 */
	public Slice(double x, List points)
	{
		this.x = x;
		this.points = points;
		initialize();
	}

	/**
	 * Creates a new slice with a profile
	 */
	public Slice(double x, List points, List segmentPoints)
	{
		this(x, points);
		this.profile = new GridPointList(segmentPoints);
	}

	/**
	 * Call this after doing a translate to update all the handle positions.
	 */
	public void update()
	{
		for (CubicBezier i : points)
			i.snapHandles();
	}

	/**
	 * Snaps the handles and recomputes the section polynomials.
	 */
	public void prepare()
	{
		update();
		computeCurves();
	}

	/**
	 * Scales all the points by sx, sy.
	 */
	public void scale(double sx, double sy)
	{
		for (CubicBezier i : points)
			i.scale(sx, sy);
		resetCurves();
		cachedArea = 0;
	}

	/**
	 * Returns the rail point: the point with the largest anchor x, the widest point of the
	 * slice. Its anchor y is the rail height.
	 */
	public CubicBezier getNode()
	{
		CubicBezier node = points.get(0);
		for (CubicBezier i : points)
			if (i.getAnchor().getX() > node.getAnchor().getX())
				node = i;
		return node;
	}

	/**
	 * Moves the rail point, with its handles, to p.
	 */
	public void setNodeLocation(Point2D p)
	{
		getNode().translateTo(p);
		resetCurves();
		cachedArea = 0;
	}

	/**
	 * Fills fields after construction
	 */
	public void initialize()
	{
		this.normalizeBase();
		this.computeBounds();
	}

	@Override
	public Outline copy()
	{
		// The list is copied shallowly, so the copy shares the CubicBezier objects with this
		// slice. This needs points to be an ArrayList.
		Slice slice2 = new Slice(x, (List)((ArrayList) points).clone());
		if (slice2.getSegment() != null)
		{
			slice2.setSegment((CubicSpline) slice2.getSegment().clone());
		}
		return slice2;
	}

	@Override
	public Object clone()
	{
		List pt = new ArrayList(points.size());
		for(CubicBezier i : points)
			pt.add(i.clone());
		
		Slice newSlice;
		try
		{
			// super.clone would share the undo stack, caches and coefficient arrays, so the clone
			// gets its own undo stack and cleared caches along with a new point list and segment.
			newSlice = (Slice) super.clone();
			newSlice.setPoints(pt);
			newSlice.undoStack = new ArrayDeque<SegmentList>();
			newSlice.resetCurves();
		} catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			newSlice = new Slice(this.x, pt);
		}
		if (newSlice.getSegment() != null)
		{
			newSlice.setSegment((CubicSpline) newSlice.getSegment().clone());
		}
		
		return newSlice;
	}

	/**
	 * Creates a degenerate slice with a single point at the origin
	 */
	public static Slice createInitial(double x2)
	{
		List pt = new ArrayList();
		pt.add(new CubicBezier(0.0, // anc x
				0.0, // anc y
				0.0, // hndl, x
				0.0, // hndl, y
				0.0, // hndl, x
				0.0, // hndl, y
				false, false));

		return new Slice(x2, pt);
	}

	/**
	 * Insert a new point at this y (not x!) value. If downwards is true we
	 * search from the last point down. Requires that y is not above maxX.
	 */
	public void addPointAtY(double y, boolean downwards)
	{
		int i = downwards ? lastIndexForX(y) : firstIndexForX(y);

		if (i < 0)
			throw new IllegalArgumentException("addPointAtY: y = " + y + " out of range");

		// The snapshot is taken only after the range check, so a rejected insert leaves nothing on
		// the undo stack.
		pushUndo();

		// The slice is stored with x and y swapped, so this y is passed as the x of the curve.
		CubicBezier newPoint = getPoint(i).splitAtX(y, // this y = x value!
				getPoint(i + 1));

		insertPoint(i + 1, newPoint);
	}

	/**
	 * @return the points of this slice
	 */
	@Override
	public List<CubicBezier> getPoints()
	{
		return points;
	}

	/**
	 * @return the points whose anchor x is past the x limit
	 */
	public List pointsBeyondLimit()
	{
		double limit = getXLimit();
		ArrayList<CubicBezier> pt = new ArrayList<CubicBezier>();
		for (CubicBezier i : points)
			if (i.getAnchor().getX() > limit)
			{
				pt.add(i);
			}
		return pt;
	}

	/**
	 * Returns the point on the bottom at the y limit
	 * @return a Point2D
	 */
	public Point2D getFarPoint()
	{
		return computeFarPoint();
	}

	/**
	 * Returns the second point, or the only point if there is just one.
	 */
	public CubicBezier getControlPoint()
	{
		return points.size() == 1 ? points.get(0) : points.get(1);
	}

	/**
	 * Moves the second point to p.
	 */
	public void setSecondPoint(Point2D.Double p)
	{
		points.get(1).translateTo(p);
	}

	// methods -----------------------------------------------------------

	@Override
	public GridPointList getProfile()
	{
		if (profile == null)
			profile = new GridPointList(new ArrayList());
		return profile;
	}

	@Override
	public void setPoints(List value)
	{
		points = value;
		cachedArea = 0;
	}

	@Override
	public void insertPoint(int index, CubicBezier cp)
	{
		points.add(index, cp);
	}

	@Override
	public void replacePoint(int i, CubicBezier cp)
	{
		points.set(i, cp);
		cachedArea = 0.0;
	}

	/**
	 * Returns bottom to top order
	 */
	@Override
	public CubicBezier getPoint(int i)
	{
		return points.get(i);
	}

	@Override
	public void removePoint(int i)
	{
		points.remove(i);
	}

	@Override
	public CubicBezier getFirstPoint()
	{
		return getPoint(0);
	}

	@Override
	public CubicBezier getLastPoint()
	{
		return getPoint(points.size() - 1);
	}

	/**
	 * Equality in this case means the same anchor and handle coordinate
	 * values (not the same object!).
	 */
	@Override
	public int indexOfPoint(CubicBezier cp)
	{
		Point2D pAC = cp.getAnchor();
		Point2D hC1 = cp.getFirstHandle();
		Point2D hC2 = cp.getSecondHandle();

		int i = 0;
		for (CubicBezier c : points)
		{
			if (pAC.equals(c.getAnchor()) && hC1.equals(c.getFirstHandle())
					&& hC2.equals(c.getSecondHandle()))
				break;
			i++;
		}

		return (i < points.size()) ? i : -1;
	}

	/**
	 * Adds a point to the smoothed profile.
	 */
	@Override
	public void addSmoothPoint(double x3, double z)
	{
		getProfile().addPoint(new GridPoint(new Point2D.Double(x3, z)));
	}

	// ===================================================================

	/* Undo and the undo stack ======================================== */

	/**
	 * Saves a snapshot of the points to a stack in case we need to undo
	 * the move.
	 */
	@Override
	public void pushUndo()
	{
		undoStack.push(snapshot());
	}

	/**
	 * return false if there is nothing to undo (i.e. the undo stack is
	 * empty).
	 */
	@Override
	public boolean undo()
	{
		if (undoStack.isEmpty())
		{
			return false;
		}
		restore(undoStack.pop());
		return true;
	}

	/**
	 * A slice read back from a stream starts with no undo history.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		undoStack = new ArrayDeque<SegmentList>();
	}

	/**
	 * Returns a copy of the current points. The CubicBezier objects are
	 * mutable, so clones are stored.
	 */
	@Override
	public SegmentList snapshot()
	{
		List pt = new ArrayList(points.size());
		for (CubicBezier i : points)
			pt.add((CubicBezier) i.clone());
		return new SegmentList(pt);
	}

	/**
	 * Restore
	 */
	@Override
	public void restore(SegmentList obj)
	{
		// The popped snapshot list is used as is; any caches for the curve are not cleared.
		points = obj.getSegments();
	}

	// ===================================================================

	/**
	 * Needed for Outline; mirrors horizontally
	 */
	@Override
	public AffineTransform getTransform()
	{
		return FLIP;
	}

	/**
	 * Needed for Outline
	 */
	@Override
	public int getOrder()
	{
		return 2;
	}

	/**
	 * Needed for Outline
	 */
	@Override
	public int getType()
	{
		return VIEW_SLICE;
	}

	/**
	 * Returns true if there is at most one point
	 */
	public boolean isEmpty()
	{
		return points.size() <= 1;
	}

	/**
	 * Returns true if the slice is only a degenerate point
	 */
	public boolean isTrivial()
	{
		return points.size() <= 1;
	}

	/**
	 * @return true if the slice is OK to send to the shaper (always true)
	 */
	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public boolean isDirty()
	{
		return false;
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	// x limit methods ------------------------------------------------------

	/**
	 * Sets and does rounding
	 */
	public void setXLimit(double v)
	{
		// The limit is stored as a fraction of the scale, rounded to five decimals; a zero scale
		// gives Infinity, which parseDouble rejects, or NaN.
		xLimit = Double.parseDouble(new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v / getScale()));
	}

	/**
	 * Immediate and unchecked assignment of limit value.
	 */
	public void setXLimitRaw(double d)
	{
		xLimit = d;
	}

	/**
	 * Sets and does rounding
	 */
	public void setYLimit(double v)
	{
		yLimit = Double.parseDouble(new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v / getScale()));
	}

	/**
	 * @param d
	 * the raw limit or -1.0 for the default
	 */
	public void setYLimitRaw(double d)
	{
		yLimit = d;
	}

	// getters

	/**
	 * Returns the x-limit for this slice or its default value
	 */
	public double getXLimit()
	{
		// The value -1.0 marks an unset limit; any other raw value is a fraction of the scale.
		return (xLimit == -1.0) ? defaultXLimit() : xLimit * getScale();
	}

	public double getXLimitRaw()
	{
		return xLimit;
	}

	/**
	 * Returns the point on the bottom at the x limit
	 * @return a Point2D
	 */
	public Point2D getXLimitPoint()
	{
		double limX = getXLimit();
		return new Point2D.Double(limX, getBottom(limX));
	}

	/**
	 * Applies the default heuristic if no limit is set.
	 */
	private double defaultXLimit()
	{
		return getScale() * 0.66;
	}

	/**
	 * Returns the y-limit for this slice or its default value (see below).
	 */
	public double getYLimit()
	{
		return (yLimit == -1.0) ? defaultYLimit() : yLimit * getScale();
	}

	public double getYLimitRaw()
	{
		return yLimit;
	}

	/**
	 * Returns the point on the bottom at the y limit
	 * @return a Point2D
	 */
	public Point2D computeFarPoint()
	{
		double limY = getYLimit();
		return new Point2D.Double(limY, getBottom(limY));
	}

	/**
	 * Returns the first anchor x that is at least 90% of the scale, or 95%
	 * of the scale if there is none.
	 */
	private double defaultYLimit()
	{
		double s = getScale();
		// Anchors are checked in order, so the first at or beyond 90% of the scale wins even if a
		// later one lies closer.
		for (CubicBezier i : points)
		{
			double v = i.getAnchor().getX();
			if (v / s >= 0.9)
				return v;
		}

		return s * 0.95;
	}

	// ===================================================================

	/**
	 * Returns the maximum x of the curve.
	 */
	public double getMaxX()
	{
		return maxX;
	}

	/**
	 * Returns the value maxX is rescaled to
	 */
	public double getTrueMaxY()
	{
		return trueMaxY;
	}

	public double getScale()
	{
		return trueMaxY;
	}

	public double getMaxXY()
	{
		return maxXY;
	}

	public double getMaxXAngle()
	{
		return maxXAngle;
	}

	public int getMaxIndex()
	{
		return maxIndex;
	}

	public double getMaxDerivative()
	{
		return maxDerivative;
	}

	public double getMinDerivative()
	{
		return minDerivative;
	}

	@Override
	public double getHeight()
	{
		return getTrueMaxY();
	}

	public void setTrueMaxY(double v)
	{
		trueMaxY = v;
		rescale();
	}

	public double getTrueMaxX()
	{
		return trueMaxX;
	}

	public void setTrueMaxX(double v)
	{
		trueMaxX = v;
		rescale();
	}

	public void setTrueMaxBounds(double dx, double dy)
	{
		trueMaxX = dx;
		trueMaxY = dy;
		rescale();
	}

	/* Accessors ========================================================= */

	public double getX2()
	{
		return x;
	}

	public void setX(double v)
	{
		 x = v;
	}
	
	public void setPosition(double xPos, double w, double h)
	{
		x = xPos;
		setTrueMaxBounds(w, h);
	}
	
	public double[] getHCurve(int i)
	{
		if (isEmpty())
			throw new DegenerateSliceException();
		if (hCurves == null)
			computeCurves();

		return hCurves[i];
	}

	public double[] getICurve(int i)
	{
		if (isEmpty())
			throw new DegenerateSliceException();
		if (iCurves == null)
			computeCurves();

		return iCurves[i];
	}

	public double[] getICurvature(int i)
	{
		if (isEmpty())
			throw new DegenerateSliceException();
		if (iCurvatures == null)
			computeCurves();

		return iCurvatures[i];
	}

	public double[] getHCurvature(int i)
	{
		if (isEmpty())
			throw new DegenerateSliceException();
		if (hCurvatures == null)
			computeCurves();

		return hCurvatures[i];
	}

	// ===================================================================

	/**
	 * Fills hCurves and iCurves with the section polynomials and
	 * hCurvatures and iCurvatures with their derivatives.
	 */
	void computeCurves()
	{
		int n = this.points.size();
		this.hCurves = new double[n][];
		this.iCurves = new double[n][];
		this.hCurvatures = new double[n][];
		this.iCurvatures = new double[n][];

		Iterator i = this.points.iterator();

		// Section k joins points k and k+1, so the last of the n array slots stays null.
		CubicBezier pt0 = (CubicBezier) i.next();

		for (int k = 0; i.hasNext(); k++)
		{
			CubicBezier pt1 = (CubicBezier) i.next();
			double[] h = pt0.getXCoefficients(pt1);
			this.hCurves[k] = h;
			this.hCurvatures[k] = CubicBezier.derivative(h);

			double[] v = pt0.getYCoefficients(pt1);
			this.iCurves[k] = v;
			this.iCurvatures[k] = CubicBezier.derivative(v);

			pt0 = pt1;
		}
	}

	// ===================================================================

	/**
	 * Finds the point of minimum curvature that is less than -1/y. Only finds
	 * the FIRST crossing.
	 */
	public double[] findCrossing(double y)
	{
		if (isEmpty())
			return null;

		double curve = -1.0 / (y);
		int idx = 0;
		double t;

		List<CubicBezier> points = this.getPoints();
		Iterator<CubicBezier> it = points.iterator();

		CubicBezier pt0 = it.next();

		while (it.hasNext())
		{
			CubicBezier pt1 = it.next();

			// get the min curvature (coarse)
			double[] td = pt0.findMinCurvature(pt1);

			if (td[1] < curve)
			{
				t = td[0];
				double x = CubicBezier.evaluatePolynomial(t, pt0.getXCoefficients(pt1));
				double z = CubicBezier.evaluatePolynomial(t, pt0.getYCoefficients(pt1));

				return new double[] { x, z, t, td[1] };
			}
			pt0 = pt1;
			idx++;
		}

		return null;
	}

	/* The list of points and per-curve computations ============================= */

	/**
	 * Searching from the start, returns the index of the section whose end
	 * anchor is the first with an x value not smaller than the given value.
	 * Returns maxIndex if there is none and -1 if x is larger than maxX.
	 *
	 * @param x
	 * the x value to search for
	 * @return an index
	 */
	public int firstIndexForX(double x)
	{
		// Callers must treat -1 as out of range; x equal to maxX is still in range.
		if (x > (maxX))
			return -1;

		int n = points.size();
		int i = 1;
		// The loop stops at the first end anchor at or beyond x; the section before that anchor is
		// returned.
		while (i < n && !(x <= points.get(i).getAnchor().getX()))
			i++;

		// If no anchor reaches x, maxIndex is returned so the section that holds the maximum is
		// used.
		return (i == n) ? maxIndex : i - 1;
	}

	/**
	 * Searching from the end, returns the index of the section whose start
	 * anchor is the last with an x value not smaller than the given value.
	 * Returns maxIndex if there is none and -1 if x is larger than maxX.
	 *
	 * @param x
	 * the x value to search for
	 * @return an index
	 */
	public int lastIndexForX(double x)
	{
		if (x > (maxX))
		{
			return -1;
		}

		int i = points.size() - 1;
		// This scans down from the end and stops at the last section whose start anchor x is at or
		// beyond x.
		while (i > 0 && !(x <= points.get(i - 1).getAnchor().getX()))
			i--;

		// When the scan reaches index 0, maxIndex is used instead. Callers read points i and i+1,
		// so the result must be below size - 1.
		return (i == 0) ? maxIndex : i - 1;
	}

	// methods =============================================================

	/**
	 * Returns the top coordinate and the normal at x2.
	 */
	public double[] getTopAndNormal(double x2)
	{
		if (points.size() < 2)
			return new double[] { 0.0, 0.0, 1.0 };

		// An exact hit on maxX returns the stored point with a horizontal normal and skips the
		// section search.
		if (x2 == maxX)
			return new double[] { maxXY, 1.0, 0.0 };

		int i = lastIndexForX(x2);

		if (i == -1)
		{
			hui.surf.app.ShaperApp.logger.warning(
					"topAndNormal: index was -1; using z of maxY. y was " + x2
							+ "\n    maxY and trueMaxY are " + maxX + " and " + trueMaxY);
			return new double[] { maxXY, 1.0, 0.0 };
		}

		return points.get(i).findPointAndNormal(x2, points.get(i + 1), true);
	}

	/**
	 * Returns the bottom coordinate and the normal at x2.
	 *
	 * @param x2
	 * the x value
	 * @return the bottom coordinate and normal
	 */
	public double[] getBottomAndNormal(double x2)
	{
		if (points.size() < 2)
			return new double[] { 0.0, 0.0, -1.0 };

		if (x2 == maxX)
			return new double[] { maxXY, 1.0, 0.0 };

		int i = firstIndexForX(x2);
		if (i == -1)
		{
			hui.surf.app.ShaperApp.logger.warning(
					"botAndNormal: index was -1; using z of maxY. y was " + x2
							+ "\n    maxY and trueMaxY are " + maxX + " and " + trueMaxY);
			return new double[] { maxXY, 1.0, 0.0 };
		}

		return points.get(i).findPointAndNormal(x2, points.get(i + 1), false);
	}

	/**
	 * @param x2
	 * the x value
	 * @return the top coordinate at x2, or maxXY if x2 is past maxX
	 */
	public double getTop(double x2)
	{
		if (points.size() < 2)
		{
			return 0.0;
		}

		int i = lastIndexForX(x2);
		if (i == -1)
		{
			hui.surf.app.ShaperApp.logger.warning("top: index was -1; using z of maxY. y was " + x2);
			return maxXY;
		}

		return points.get(i).solveCoordinate(x2, points.get(i + 1), true);
	}

	/**
	 * @param x
	 * the x value
	 * @return the bottom coordinate at x
	 */
	public double getBottom(double x)
	{
		if (points.size() < 2)
		{
			return 0.0;
		}

		int i = firstIndexForX(x);
		if (i == -1)
		{
			return maxXY;
		}
		return points.get(i).coordinateAt(x, points.get(i + 1));
	}

	public double getWidth(double x)
	{
		return getTop(x) - getBottom(x);
	}

	/**
	 * Recompute the maximum x value, the index where it is reached and the
	 * extreme y values.
	 */
	public void computeBounds()
	{
		// Scanning stops at the first section whose x extremum does not exceed the running
		// maximum, so maxIndex is the last section of the rising part and later sections are
		// ignored.
		maxX = 0.0;
		maxXAngle = 0.0;
		// maxIndex starts at -1 and is raised once per section, then lowered again when the loop
		// breaks, so it names the last section that raised maxX.
		maxIndex = -1;

		Iterator i = points.iterator();
		// The iterator needs at least one point; an empty list throws here.
		CubicBezier p1 = (CubicBezier) i.next();

		// last y value
		height = points.get(points.size() - 1).getAnchor().getY() - p1.getAnchor().getY();

		minDerivative = 0.0;
		// The y extrema start from 0 and the height, so they never lie inside the range between
		// the first and last anchors.
		maxDerivative = height;

		while (i.hasNext())
		{
			CubicBezier p2 = (CubicBezier) i.next();

			maxIndex++;

			double[] x = p1.maxXExtremum(p2); // uses x slope
			double[] h = p1.maxYExtremum(p2); // uses y slope
			double[] b = p1.minYExtremum(p2); // (negative value)

			if (x[0] > maxX)
			{
				maxX = x[0];
				maxXAngle = x[2];
				maxXY = x[1];
			} else
			{
				maxIndex--;
				break;
			}

			if (h[0] > maxDerivative)
				maxDerivative = h[0];
			if (b[0] < minDerivative)
				minDerivative = b[0];

			p1 = p2;
		}
	}

	/**
	 * Clears the cached curves
	 */
	public void resetCurves()
	{
		hCurves = iCurves = hCurvatures = iCurvatures = null;
		cachedCurve = null;
		cachedCurveLeft = cachedCurveRight = null;
	}

	/**
	 * Clears the caches, then recomputes the bounds and the scaling.
	 */
	public void refresh()
	{
		resetCurves();

		computeBounds();
		rescale();
	}

	/**
	 * Returns a copy of the slice whose second point is shifted by amount
	 * and whose next-to-last point is shifted by -amount, on both axes. The
	 * sign is flipped when positive is false. Only slices with more than
	 * three points are changed.
	 */
	public static Slice offsetInnerPoints(Slice slice, double amount, boolean positive)
	{
		if (!positive)
			amount = -amount;

		Slice copy = (Slice) slice.clone();
		List<CubicBezier> pt = copy.getPoints();

		if (pt.size() > 3)
		{
			CubicBezier second = pt.get(1);
			Point2D anchor = second.getAnchor();
			anchor.setLocation(anchor.getX() + amount, anchor.getY() + amount);
			Point2D handle1 = second.getFirstHandle();
			handle1.setLocation(handle1.getX() + amount, handle1.getY() + amount);
			Point2D handle2 = second.getSecondHandle();
			handle2.setLocation(handle2.getX() + amount, handle2.getY() + amount);

			CubicBezier penultimate = pt.get(pt.size() - 2);
			Point2D lastAnchor = penultimate.getAnchor();
			lastAnchor.setLocation(lastAnchor.getX() - amount, lastAnchor.getY() - amount);
			Point2D lastHandle1 = penultimate.getFirstHandle();
			lastHandle1.setLocation(lastHandle1.getX() - amount, lastHandle1.getY() - amount);
			Point2D lastHandle2 = penultimate.getSecondHandle();
			lastHandle2.setLocation(lastHandle2.getX() - amount, lastHandle2.getY() - amount);
		}

		return copy;
	}

	/**
	 * Scales the points so that maxX and the height match trueMaxY and
	 * trueMaxX.
	 */
	public void rescale()
	{
		// Nothing is rescaled when both targets already match; otherwise maxX is scaled to
		// trueMaxY and the height to trueMaxX, so the getter names cross the axes.
		if (trueMaxY != maxX || height != trueMaxX)
		{
			// A zero current extent cannot be divided, so the target itself becomes the factor.
			// Example: maxX 0 with trueMaxY 30 gives sx = 30, while maxX 10 with trueMaxY 30 gives
			// sx = 3.
			double sx = (maxX == 0.0) ? trueMaxY : trueMaxY / maxX;
			double sy = (height == 0.0) ? trueMaxX : trueMaxX / height;

			// The cached bounds are set to the targets directly instead of being recomputed, so a
			// later rescale with the same targets does nothing.
			maxX = trueMaxY;
			maxDerivative = maxDerivative * sy;
			minDerivative = minDerivative * sy;
			maxXY = maxXY * sy;
			height = trueMaxX;

			for (CubicBezier i : points)
				i.scale(sx, sy);
		}
	}

	/**
	 * Shifts all the points by dx, dy.
	 */
	public void translate(double dx, double dy)
	{
		for (CubicBezier i : points)
			i.shift(dx, dy);
	}

	/**
	 * Shifts the slice so that the first anchor has y = 0.
	 */
	public void normalizeBase()
	{
		// Fails on an empty list; only y is moved, so x values stay as they are.
		double dz = -points.get(0).getAnchor().getY();
		if (dz != 0)
			translate(0, dz);
	}

	/* The algorithm to smooth edges for line rendering ================ */

	/**
	 * Replaces the end points by straightened copies and each inner point
	 * by its untangled form relative to its neighbours.
	 */
	public void smoothPoints()
	{
		int i = 0;

		if (points.size() < 2)
			return;

		Iterator c = points.iterator();

		CubicBezier pC0 = (CubicBezier) c.next();
		pC0 = pC0.straightenedCopy(); // this is the new set[0]
		points.set(i, pC0);

		// With exactly two points the loop is skipped and both ends are straightened.
		CubicBezier pC1 = (CubicBezier) c.next();
		i++;

		while (c.hasNext())
		{
			CubicBezier pC2 = (CubicBezier) c.next();
			// Each inner point is untangled against the already replaced previous point, so the
			// changes carry forward along the list.
			CubicBezier oAC = pC1.untangle(pC0, pC2);
			points.set(i, oAC);

			pC0 = oAC;
			pC1 = pC2;
			i++;
		}

		pC1 = pC1.straightenedCopy();
		points.set(i, pC1);
	}

	/**
	 * Checks whether smoothPoints() would leave the points unchanged
	 * @return true if no point would change
	 */
	public boolean validatePoints()
	{
		int i = 0;

		if (points.size() < 2)
			return true;

		Iterator c = points.iterator();

		CubicBezier pC0 = (CubicBezier) c.next();
		if (!pC0.isSameAs(pC0.straightenedCopy()))
		{
			hui.surf.app.ShaperApp.logger.info(
					"first cp is bad: " + pC0 + ", conv: " + pC0.straightenedCopy());
			return false;
		}

		CubicBezier pC1 = (CubicBezier) c.next();
		i++;

		while (c.hasNext())
		{
			CubicBezier pC2 = (CubicBezier) c.next();
			CubicBezier oAC = pC1.untangle(pC0, pC2);
			if (!oAC.isSameAs(pC1))
			{
				hui.surf.app.ShaperApp.logger.info(
						i + "th cp is bad: " + pC1 + ", conv: " + pC1.straightenedCopy());
				return false;
			}

			// This mirrors smoothPoints, so its checks follow the same order.
			pC0 = oAC;
			pC1 = pC2;
			i++;
		}

		return true;
	}

	public boolean hasSpecialPoint()
	{
		// With a single point, index 0 is also n, so both end checks look at the same point.
		if (points.get(0).isSecondHandleNear())
		{
			return true;
		}

		int n = points.size() - 1;
		if (points.get(n).isFirstHandleNear())
		{
			return true;
		}

		for (int i = 1; i < n; i++)
		{
			CubicBezier cp = points.get(i);
			if (cp.hasNearHandle())
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public void transform(AffineTransform at)
	{
		for (CubicBezier i : points)
			i.transform(at);
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("[Slice (x = " + getX2() + "): ");
		for (Iterator i = points.iterator(); i.hasNext();)
		{
			buf.append(i.next());
			if (i.hasNext())
				buf.append(", ");
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Returns the normalized area multiplied by trueMaxX and trueMaxY.
	 */
	public double getArea()
	{
		return integrateArea() * getTrueMaxX() * getTrueMaxY();
	}

	public void invalidateArea()
	{
		cachedArea = 0.0;
	}

	/**
	 * Computes the normalized integral under the curve using Simpson's rule.
	 */
	public double integrateArea()
	{
		// A cached area of 0 means it must be recomputed, so a slice whose true area is 0 is
		// integrated again on every call.
		if (cachedArea > 0)
			return cachedArea;

		double m = getTrueMaxX();
		double h = 0.05;
		double x = getTrueMaxY();
		// The running sum starts with trueMaxX rather than with widths sampled at the ends, and no
		// end term is added for y = trueMaxY.
		double s_e = m;
		// The inner samples alternate weights 4, 2, 4, ... as in Simpson's rule; step h is 0.05 in
		// the units of trueMaxY.
		int c_e = 4;

		for (double y = h; y < x; y += h)
		{
			double v = getTop(y) - getBottom(y);
			s_e += v * c_e;
			c_e = (c_e == 4) ? 2 : 4;
		}

		// Simpson's rule gives h/3 times the sum; dividing by 1.5·x·trueMaxX instead divides h·sum
		// by 3 times half the bounding box. Example: a full rectangle of width 2 and length 1
		// would give about 0.667·2·1/1.5 ≈ 0.89 of the raw h/3 sum.
		cachedArea = h * s_e / (1.5 * x * getTrueMaxX());

		return cachedArea;
	}

	/* methods ======================================================= */

	/**
	 * Returns the cached top contour, computing it on first use.
	 */
	public Contour getCurve(Board board)
	{
		if (cachedCurve == null)
			cachedCurve = new Contours(board).makeTopContour(this);

		return cachedCurve;
	}

	/**
	 * Returns the cached contour made from angles, computing it on first
	 * use.
	 */
	public Contour getCurveLeft(Board board) throws ContourException
	{
		if (cachedCurveLeft == null)
		{
			cachedCurveLeft = new Contours(board, board.getCutterDiameter() / 2.0).makeContourFromAngles(this);
		}

		return cachedCurveLeft;
	}

	/**
	 * Returns the cached bottom contour, computing it on first use.
	 * @throws ContourException 
	 */
	public Contour getCurveRight(Board board) throws ContourException
	{
		if (cachedCurveRight == null)
		{
			// make a contour straight from the slice
			Contour cobCon = new Contours(board, board.getCutterDiameter() / 2.0).makeBotContour(this);
			
			cachedCurveRight = cobCon;
		}

		return cachedCurveRight;
	}

	public Contour getCurveWithSteps(Board board, int drawSteps)
	{
		if (drawSteps <= 0)
			return getCurve(board);

		// The cached curve is reused only when its step count matches; otherwise it is replaced,
		// which also changes what getCurve returns.
		if (cachedCurve != null && cachedCurve.getSteps() == drawSteps)
			return cachedCurve;

		cachedCurve = new Contours(board).makeContour(this, drawSteps);

		return cachedCurve;
	}

	public void clearCurves()
	{
		cachedCurve = cachedCurveLeft = cachedCurveRight = null;
	}

	// ===================================================================

	/**
	 * Creates an interpolation between two slices at x
	 */
	public static Interpolation createInterpolation(Slice z1, Slice z2, Board board, double x)
	{
		return new Interpolation(z1, z2, board, x);
	}

	public static Interpolation createInterpolationAt(Slice z1, Slice z2, Board board, double y,
			int pc)
	{
		return new Interpolation(z1, z2, board, y, pc);
	}

	/**
	 * Finds the slices around y and creates an interpolation between them.
	 * @param y
	 * x-value for intermediate
	 * @param pc
	 * number of steps of the curves
	 * @return the interpolation at this x, or null if no slice lies at or
	 * past y
	 */
	public static Interpolation makeIntermediateSlice(Board board, double y, int pc)
	{
		List<Slice> con = board.getSlices();

		// find adjacent slices and do interpolation
		int n = con.size();
		int i = -1;

		for (int k = 0; k < n; k++)
			if (y <= (con.get(k)).getX2())
			{
				i = k;
				break;
			}

		if (i == -1 || i >= n)
		{
			hui.surf.app.ShaperApp.logger.warning("makeIntermediateSlice failed to find x = " + y);
			return null;
		}

		Slice C1, C2;

		// Before the first slice, both sides are the same slice, so there is nothing to blend.
		if (i == 0)
		{
			C1 = C2 = con.get(i);
		} else
		{
			C1 = con.get(i - 1);
			C2 = con.get(i);
		}

		return new Interpolation(C1, C2, board, y, pc);
	}

	/**
	 * Creates an interpolated slice between two slices (z1 and z2) at x0.
	 * This has no undo and doesn't reset the curvature arrays.
	 * @param z1,
	 * @param z2
	 * Slices to blend (z1 is earlier)
	 * @param z
	 * Interpolation object with precomputed curves
	 * @param x0
	 * x value
	 * @return the interpolated slice at x0
	 */
	public static Slice interpolate(Slice z1, Slice z2, Interpolation z, Board board, double x0)
	{
		if (z1.isEmpty())
		{
			return interpolateEdge(z2, z, board, x0);
		}
		if (z2.isEmpty())
		{
			return interpolateEdge(z1, z, board, x0);
		}

		double X1 = z1.getX2();
		double X2 = z2.getX2();

		// Only x0 lying within [X1, X2] passes; a reversed order of the slices still passes this
		// test.
		if (X1 < x0 || x0 < X2)
		{
		} else
		{
			throw new IllegalArgumentException(
					"x0 (= " + X1 + ") < x (= " + x0 + ") < x1 (= " + X2 + ") failed");
		}

		// these are used for interpolation
		double wl = (X2 - x0) / (X2 - X1);
		double wr = 1 - wl;

		// this is for adjusting tangents
		double lwl = wl / board.getOutline().valueAt(X1);
		double lwr = wr / board.getOutline().valueAt(X2);

		double rwl = wl / board.getThicknessAt(X1);
		double rwr = wr / board.getThicknessAt(X2);

		double y0 = board.getOutline().valueAt(x0);
		double x = board.getThicknessAt(x0);

		List newPt = new ArrayList(5);

		// get the weighted average for the first control point values
		double hx3 = (lwl * z1.getPoints().get(0).getSecondHandle().getX() + lwr
				* z2.getPoints().get(0).getSecondHandle().getX()) * y0;
		newPt.add(new CubicBezier(0, 0, -hx3, 0, hx3, 0, true, true));

		CubicBezier p1 = blendPoints(z1.getSecondPoint(), z2.getSecondPoint(), y0, x, lwl, lwr,
				rwl, rwr);
		newPt.add(p1);

		// the hull point:

		double[] d = z.getPeakValues();

		double pX = d[1];
		double pY = d[0];

		// The hull anchor sits at the full width y0, halfway up the peak height pX, with its
		// handles at 3/8 and 5/8 of it.
		newPt.add(new CubicBezier(y0, pX / 2.0, y0, 3 * pX / 8.0, y0, 5 * pX / 8.0, true, false));

		// q shortens the handles of the peak point to 80% of the distance from the peak to the
		// full thickness.
		double q = 0.8;

		double mH = (y0 - pY);
		double xH = (x - pX) * q;

		newPt.add(new CubicBezier(pY, pX, pY + mH, pX - mH, pY - xH, pX + xH, true, false));

		// last point, at the full height

		double hy3 = (lwl * z1.getPoints().get(z1.getPoints().size() - 1)
				.getSecondHandle().getX()
				+ lwr * z2.getPoints().get(z2.getPoints().size() - 1)
						.getSecondHandle().getX()) * y0;
		p1 = new CubicBezier(0.0, x, -hy3, x, hy3, x, true, true);
		newPt.add(p1);

		// make the Slice object

		Slice newZ = new Slice(x0, newPt);

		// set interpolated values for the rescaling targets
		newZ.trueMaxY = y0;
		newZ.trueMaxX = x;

		return newZ;
	}

	private static Slice interpolateEdge(Slice z1, Interpolation z2, Board board, double x0)
	{
		Slice newZ = (Slice) z1.clone();
		newZ.setX(x0);
		// The arguments go in as (thickness, width) into (trueMaxX, trueMaxY), which matches
		// interpolate, where trueMaxY is the width.
		newZ.setTrueMaxBounds(board.getThicknessAt(x0), board.getOutline().valueAt(x0));
		return newZ;
	}

	private CubicBezier getSecondPoint()
	{
		return points.get(1);
	}

	private CubicBezier getPenultimatePoint()
	{
		return points.get(points.size() - 2);
	}

	/**
	 * Blends two points with separate weights for the x and y values.
	 * @param pC0,
	 * @param pC1
	 * points to interpolate between
	 * @param nY,
	 * @param nX
	 * scale factors for the x and y values
	 * @param wA0,
	 * @param wA1
	 * weights to apply to the x values
	 * @param wH0,
	 * @param wH1
	 * weights to apply to the y values
	 * @return a CubicBezier, the interpolated point
	 */
	private static CubicBezier blendPoints(CubicBezier pC0, CubicBezier pC1, double nY, double nX,
			double wA0, double wA1, double wH0, double wH1)
	{
		// set the values to the weighted averages
		double Ye = (wA0 * pC0.getAnchor().getX() + wA1 * pC1.getAnchor().getX()) * nY;
		double Xe = (wH0 * pC0.getAnchor().getY() + wH1 * pC1.getAnchor().getY()) * nX;

		// blend the handle
		double hx1 = Ye + (wA0 * (pC0.getFirstHandle().getX() - pC0.getAnchor().getX()) + wA1
				* (pC1.getFirstHandle().getX() - pC1.getAnchor().getX())) * nY;
		double hy1 = Xe + (wH0 * (pC0.getFirstHandle().getY() - pC0.getAnchor().getY()) + wH1
				* (pC1.getFirstHandle().getY() - pC1.getAnchor().getY())) * nX;

		double hx2 = Ye + (wA0 * (pC0.getSecondHandle().getX() - pC0.getAnchor().getX()) + wA1
				* (pC1.getSecondHandle().getX() - pC1.getAnchor().getX())) * nY;
		double hy2 = Xe + (wH0 * (pC0.getSecondHandle().getY() - pC0.getAnchor().getY()) + wH1
				* (pC1.getSecondHandle().getY() - pC1.getAnchor().getY()))
				* nX;

		boolean cA = pC0.isCollinear() && pC1.isCollinear();

		return new CubicBezier(Ye, Xe, hx1, hy1, hx2, hy2, cA, false);
	}

	/**
	 * Returns the unit vector perpendicular to the derivative (dx, dy) at
	 * t. If that derivative is zero, the next derivatives are used.
	 */
	private double[] computeNormal(double t, double[] dx, double[] dy)
	{
		double ux = CubicBezier.evaluatePolynomial(t, dx);
		double uy = CubicBezier.evaluatePolynomial(t, dy);

		double uZ = Math.sqrt(ux * ux + uy * uy);
		if (uZ != 0.0)
			return new double[] { uy / uZ, -ux / uZ };

		// If every derivative is zero this recursion never stops, because derivatives of a zero
		// polynomial stay zero.
		return computeNormal(t, CubicBezier.derivative(dx), CubicBezier.derivative(dy));
	}

	/**
	 * Returns steps + 1 points on a half circle of the given radius, from
	 * -pi/2 to pi/2; the last two values of each point are 0.
	 */
	private double[][] makeSemicircle(Slice slice, int steps, double radius)
	{
		// steps must be positive; steps + 1 samples cover both ends, -pi/2 and pi/2 included.
		double dA = Math.PI / steps;
		double angle = -Math.PI / 2.0;
		double[][] circle = new double[steps + 1][];
		for (int i = 0; i <= steps; i++)
		{
			circle[i] = new double[] { radius * Math.cos(angle), radius * Math.sin(angle), 0.0, 0.0 };
			angle += dA;
		}
		return circle;
	}

	// ===================================================================

	@Override
	public CubicSpline getSegment()
	{
		return segment;
	}

	@Override
	public void setSegment(CubicSpline value)
	{
		segment = value;
	}

	@Override
	public int getStartIndex()
	{
		return startIndex;
	}

	@Override
	public void setStartIndex(int i)
	{
		startIndex = i;
	}

	@Override
	public int getEndIndex()
	{
		return endIndex;
	}

	@Override
	public void setEndIndex(int i)
	{
		endIndex = i;
	}

	@Override
	public boolean isFixed()
	{
		return fixed;
	}

	@Override
	public void setFixed(boolean value)
	{
		fixed = value;
	}

	/**
	 * Recomputes the segment and copies its points into this slice,
	 * starting at startIndex.
	 */
	@Override
	public void applySegment()
	{
		segment.computeSegments();
		// The segment's knots overwrite positions from startIndex on; the list must already be
		// long enough.
		int i = startIndex;
		for (CubicBezier cp : segment.getSegments())
			points.set(i++, cp);
	}

	// ===================================================================

	/**
	 * Reads a slice from the file named by the first argument and logs its
	 * crossing at 12.7.
	 */
	public static void printCrossing(String[] arg) throws hui.surf.gcode.BadBoardException, IOException
	{

		if (arg.length == 0)
			return;

		File f = new File(arg[0]);
		Slice z = hui.surf.gcode.BoardFile.readSlice(f);

		double[] C = z.findCrossing(12.7);
		if (C != null)
		{
			hui.surf.app.ShaperApp.logger.info("x is " + C[0]);
			hui.surf.app.ShaperApp.logger.info("y is " + C[1]);
			hui.surf.app.ShaperApp.logger.info("t is " + C[2]);
			hui.surf.app.ShaperApp.logger.info("curvature is " + C[3]);
		} else
			hui.surf.app.ShaperApp.logger.info("slice ok");

	}

	// ==================================================================

	public static class DegenerateSliceException extends RuntimeException
	{
	}

	public double[] getCritical(Board board) throws ContourException {
		return findMinCurvature(getCurveRight(board), board);
	}

	/**
	 * Finds the minimum angular change per step and the index where it
	 * occurs
	 */
	public static double[] findMinCurvature(Contour cobCon, Board board) {
		double min = Double.POSITIVE_INFINITY;
		double argMin = -1;

		double[][] p = cobCon.getPoints();

		double[] t = cobCon.getStepSizes();

		double dt = t[0];
		int count = Math.min(board.getCurveSteps(), p.length);

		// Only the first curveSteps points (at most all of them) are read, and each change in angle
		// is divided by the first step size alone.
		for (int i = 0; i < count - 1; i++) {
			double theta0 = Math.atan2(p[i][1], p[i][0]);
			double theta1 = Math.atan2(p[i + 1][1], p[i + 1][0]);

			// Angles come from atan2 without unwrapping, so a jump across ±pi shows up as a large
			// change.
			double kappa = (theta1 - theta0) / dt;

			if (kappa < min) {
				min = kappa;
				argMin = i;
			}
		}
		return new double[] { min, argMin };
	}

	static public enum SliceKind {
		END,
		RIPPLE,
		PRIMARY_SMOOTH,
		SECONDARY_SMOOTH;

		/**
		 * The range depends on the order of declaration; every constant from PRIMARY_SMOOTH to
		 * SECONDARY_SMOOTH counts as smooth.
		 */
		public static Set<SliceKind> smoothKinds = EnumSet.range(PRIMARY_SMOOTH, SECONDARY_SMOOTH);

		public static SliceKind[] copyValues() { return values().clone(); }
		public static SliceKind fromName(String s) { return valueOf(SliceKind.class, s); }
	}

	public static class Interpolation
	{

		private double[][]	values;
		private double		position;
		private int			peakIndex	= -1;
		private int			secondIndex	= -1;
		private double		maxValue;
		private double		minValue;
		private Point2D	crossing;

		private Interpolation(Slice z1, Slice z2, Board board, double y)
		{
			this.position = y;
			this.fill(z1, z2, board, y, -1);
		}

		private Interpolation(Slice z1, Slice z2, Board board, double y, int sc)
		{
			this.position = y;
			this.fill(z1, z2, board, y, sc);
		}

		public double getX3()
		{
			return this.position;
		}

		public double[][] getValues()
		{
			return values;
		}

		public int getPeakIndex()
		{
			return peakIndex;
		}

		public double[] getPeakValues()
		{
			return values[peakIndex];
		}

		public double getMaxValue()
		{
			return maxValue;
		}

		public double getMinValue()
		{
			return minValue;
		}

		public Point2D getCrossing()
		{
			return crossing;
		}

		/**
		 * Do the interpolation values.
		 */
		private void fill(Slice z1, Slice z2, Board board, double y, int sc)
		{
			// if either slice is empty, use the other one

			if (z1.isEmpty())
			{
				fillFrom(z2, board, y, sc);
				return;
			}

			if (z2.isEmpty())
			{
				fillFrom(z1, board, y, sc);
				return;
			}

			if (z1 == z2)
			{
				fillFrom(z1, board, y, sc);
				return;
			}

			double y1 = z1.getX2();
			double y2 = z2.getX2();

			if (y1 <= y && y <= y2)
			{
			} else
				throw new IllegalArgumentException(
						"x = " + y + " is not between the slices (" + y1 + ", " + y2);

			// t is 0 at z1 and 1 at z2; equal slice x values divide by zero.
			double t = (y - y1) / (y2 - y1);
			double mt = 1 - t;

			double[][] a1 = z1.getCurveWithSteps(board, sc).getPoints();
			double[][] a2 = z2.getCurveWithSteps(board, sc).getPoints();

			int m = a1.length;

			double s = board.getOutline().valueAt(y);
			double h = board.getThicknessAt(y);

			double s1 = board.getOutline().valueAt(y1);
			double h1 = board.getThicknessAt(y1);

			double s2 = board.getOutline().valueAt(y2);
			double h2 = board.getThicknessAt(y2);

			double s0f = mt / s1;
			double s1f = t / s2;

			double t0f = mt / h1;
			double t1f = t / h2;

			double[][] x = new double[m][2];

			// sp is the blended y limit, scaled from each slice's width to the width at y.
			double sp = s * (s0f * z1.getYLimit() + s1f * z2.getYLimit());

			for (int i = 0; i < m; i++)
			{
				// Skipped rows stay at {0, 0} in x but still take part in later crossings through
				// x[i - 1].
				if (a1[i] == null || a2[i] == null)
				{
					continue;
				}

				x[i][0] = s * (s0f * a1[i][2] + s1f * a2[i][2]);

				x[i][1] = h * (t0f * a1[i][3] + t1f * a2[i][3]);

				// minValue and maxValue start at 0, so the range always includes 0.
				if (x[i][1] < minValue)
					minValue = x[i][1];
				if (x[i][1] > maxValue)
					maxValue = x[i][1];

				// peakIndex keeps the last row whose two angles sum to less than pi/2; if none
				// does, it stays -1 and getPeakValues throws.
				if (Math.atan2(a1[i][1], a1[i][0])
						+ Math.atan2(a2[i][1], a2[i][0]) < Math.PI / 2.0)
				{
				 peakIndex = i;
				}

				// The crossing is taken when a row reaches sp or comes within 0.05 of it; only the
				// first such row counts.
				boolean collision = Math.abs(sp - x[i][0]) < 0.05;
				boolean intersect = x[i][0] >= sp;

				// the first point that reaches sp defines the crossing
				if (crossing == null && (collision || intersect))
				{
					double sx, sy;
					if (i == 0)
					{
						sx = x[i][0];
						sy = x[i][1];
					} else
					{
						// Linear interpolation between the previous and current rows to sp.
						// Example: x values 4 and 6 with sp 5 give ft 0.5. Equal x values divide
						// by zero.
						double ft = (sp - x[i - 1][0]) / (x[i][0] - x[i - 1][0]);
						double fmt = 1 - ft;
						sx = ft * x[i][0] + fmt * x[i - 1][0];
						sy = ft * x[i][1] + fmt * x[i - 1][1];
					}
					crossing = new Point2D.Double(sx, sy);
				}
			}

			this.values = x;
			return;
		}

		private void fillFrom(Slice z, Board board, double y, int sc)
		{
			double x1 = z.getX2();

			double[][] a = z.getCurveWithSteps(board, sc).getPoints();

			int m = a.length;

			double s = board.getOutline().valueAt(y);
			double h = board.getThicknessAt(y);

			double s1 = board.getOutline().valueAt(x1);
			double h1 = board.getThicknessAt(x1);

			// A single slice is only scaled by the ratio of its width and thickness to those at y.
			double k = s / s1;
			double k2 = h / h1;

			double[][] x = new double[m][2];

			for (int i = 0; i < m; i++)
			{
				x[i][0] = k * a[i][2];
				x[i][1] = k2 * a[i][3];

				if (x[i][1] < minValue)
					minValue = x[i][1];
				if (x[i][1] > maxValue)
					maxValue = x[i][1];

				// The threshold here is pi/4 on one angle, while the two-slice case uses pi/2 on
				// the sum of two.
				if (Math.atan2(a[i][1], a[i][0]) < Math.PI / 4)
				{
					 peakIndex = i;
				}
			}

			this.values = x;

			Point2D p0 = z.getFarPoint();

			crossing = new Point2D.Double(k * p0.getX(), k2 * p0.getY());
		}

	} // class Interpolation

} // class Slice
