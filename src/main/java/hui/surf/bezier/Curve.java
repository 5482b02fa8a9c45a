package hui.surf.bezier;

import hui.surf.curve.CubicBezier;
import hui.surf.curve.CubicSpline;
import hui.surf.curve.GridPoint;
import hui.surf.curve.GridPointList;
import hui.surf.gcode.bezier.CurveFunction;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * An editable curve y(x) made of CubicBezier nodes: the outline (type 0), a rocker, deck or
 * bottom profile (type 1) or the bottom rail (type 3) of a board. The anchors run along x, so
 * the curve has one y for each x between its first and last anchor.
 */
public class Curve implements CurveFunction, Serializable
{
	private static final long		serialVersionUID	= 1L;

	/** mirrors an outline half across the centre line */
	public static final AffineTransform	MIRROR			= AffineTransform.getScaleInstance(1.0, -1.0);

	/** the board length this curve belongs to */
	protected double				length;

	/** the view type, one of the Outline VIEW_ constants */
	protected int					type;

	/** the live node list */
	protected List<CubicBezier>		points;

	/** the smoothed grid points */
	protected GridPointList			grid;

	/** x shift applied to the nodes by setOffset */
	protected double				offset;

	/** true for the nose half of an edited rocker */
	protected boolean				noseSide;

	/**
	 * Not serialized: a curve read back has no segment, while startIndex, endIndex and fixed are
	 * restored.
	 */
	private transient CubicSpline	segment;
	private int						startIndex			= -1;
	private int						endIndex			= -1;
	private boolean					fixed				= false;

	// stack of SegmentList objects for undo operations; not saved with the curve
	private transient Deque<SegmentList>	undoStack	= new ArrayDeque<SegmentList>();

	/**
	 * Creates a profile curve (type 1).
	 * @param len the board length
	 * @param pts the CubicBezier nodes
	 */
	public Curve(double len, List pts)
	{
		this(len, pts, VIEW_PROFILE);
	}

	/**
	 * Creates a curve of the given type.
	 * @param len the board length
	 * @param pts the CubicBezier nodes
	 * @param type the view type
	 */
	public Curve(double len, List pts, int type)
	{
		this.length = len;
		// The list is kept, not copied; the caller's later changes show in this curve.
		this.points = pts;
		this.type = type;
	}

	/**
	 * Creates a curve of the given type with grid points.
	 * @param len the board length
	 * @param pts the CubicBezier nodes
	 * @param type the view type
	 * @param gridPoints the GridPoints
	 */
	public Curve(double len, List pts, int type, List<GridPoint> gridPoints)
	{
		this(len, pts, type);
		this.grid = new GridPointList(gridPoints);
	}

	/**
	 * Creates a curve without nodes yet.
	 * @param len the board length
	 * @param type the view type
	 */
	public Curve(double len, int type)
	{
		this(len, new ArrayList<CubicBezier>(), type);
	}

	/**
	 * Creates a curve that shares the length, nodes, type and grid of another.
	 * @param c the curve
	 */
	protected Curve(Curve c)
	{
		this.length = c.length;
		// Nodes and grid are shared with c, so edits through either curve change both; the undo
		// stack is new and empty.
		this.points = c.points;
		this.type = c.type;
		this.grid = c.grid;
		this.offset = c.offset;
		this.noseSide = c.noseSide;
		this.segment = c.segment;
		this.startIndex = c.startIndex;
		this.endIndex = c.endIndex;
		this.fixed = c.fixed;
	}

	// evaluation =========================================================

	/**
	 * Returns the index i of the section from node i to node i + 1 whose anchors bracket x, or
	 * -1 if x lies before the first anchor and -2 if it lies past the last.
	 */
	protected int sectionAt(double x)
	{
		// Callers pass at least two nodes; with one node every x gives -1 or -2.
		int n = points.size();
		double first = points.get(0).getAnchor().getX();
		double last = points.get(n - 1).getAnchor().getX();
		// Anchors may also run from high x to low x; rising flips each comparison below.
		boolean rising = first <= last;
		if (rising ? x < first : x > first)
			return -1;
		if (rising ? x > last : x < last)
			return -2;
		// The last section needs no test, as x is already known to lie within the anchors.
		for (int i = 0; i < n - 2; i++)
		{
			double next = points.get(i + 1).getAnchor().getX();
			// An x on a shared anchor goes to the earlier section, e.g. anchors 0, 10, 20 put x =
			// 10 in section 0.
			if (rising ? x <= next : x >= next)
				return i;
		}
		return n - 2;
	}

	/**
	 * The y value of the curve at x. Outside the anchors, the value of the nearer end anchor.
	 * @param x the x value
	 * @return y at x, 0 for a curve without nodes
	 */
	@Override
	public double valueAt(double x)
	{
		if (points.isEmpty())
			return 0.0;
		if (points.size() == 1)
			return points.get(0).getAnchor().getY();

		int i = sectionAt(x);
		if (i == -1)
			return getFirstPoint().getAnchor().getY();
		if (i == -2)
			return getLastPoint().getAnchor().getY();

		CubicBezier p0 = points.get(i);
		CubicBezier p1 = points.get(i + 1);
		// Exact anchor hits return the anchor y directly rather than solving the section.
		if (x == p0.getAnchor().getX())
			return p0.getAnchor().getY();
		if (x == p1.getAnchor().getX())
			return p1.getAnchor().getY();
		return p0.coordinateAt(x, p1);
	}

	/**
	 * The slope dy/dx of the curve at x. Outside the anchors, the slope at the nearer end.
	 * @param x the x value
	 * @return dy/dx at x, 0 for a curve with fewer than two nodes
	 */
	@Override
	public double getSlope(double x)
	{
		if (points.size() < 2)
			return 0.0;

		int i = sectionAt(x);
		if (i == -1)
		{
			i = 0;
			x = getFirstPoint().getAnchor().getX();
		} else if (i == -2)
		{
			i = points.size() - 2;
			x = getLastPoint().getAnchor().getX();
		}
		return points.get(i).slopeAt(x, points.get(i + 1));
	}

	// node list ===========================================================

	@Override
	public List<CubicBezier> getPoints()
	{
		// The live list, not a copy; edits to it change this curve.
		return points;
	}

	@Override
	public void setPoints(List value)
	{
		points = value;
	}

	@Override
	public CubicBezier getPoint(int i)
	{
		return points.get(i);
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
	}

	@Override
	public void removePoint(int i)
	{
		points.remove(i);
	}

	@Override
	public CubicBezier getFirstPoint()
	{
		return points.get(0);
	}

	@Override
	public CubicBezier getLastPoint()
	{
		return points.get(points.size() - 1);
	}

	/**
	 * Equality in this case means the same anchor and handle coordinate values (not the same
	 * object!).
	 */
	@Override
	public int indexOfPoint(CubicBezier cp)
	{
		return points.indexOf(cp);
	}

	@Override
	public GridPointList getProfile()
	{
		// Created lazily so getProfile never returns null.
		if (grid == null)
			grid = new GridPointList(new ArrayList<GridPoint>());
		return grid;
	}

	@Override
	public void addSmoothPoint(double x, double z)
	{
		getProfile().addPoint(new GridPoint(new Point2D.Double(x, z)));
	}

	// copies ==============================================================

	@Override
	public Curve copy()
	{
		Curve c = new Curve(this);
		// Only the list is new: the node objects and the grid stay shared, so moving a node shows
		// in both curves.
		c.points = new ArrayList<CubicBezier>(points);
		if (segment != null)
			c.segment = (CubicSpline) segment.clone();
		return c;
	}

	/**
	 * A deep copy: the nodes, grid points and spline are copied, the undo stack starts empty.
	 */
	@Override
	public Object clone()
	{
		Curve c = copy();
		c.points = new ArrayList<CubicBezier>(points.size());
		for (CubicBezier p : points)
			c.points.add((CubicBezier) p.clone());
		if (grid != null)
		{
			List<GridPoint> gps = new ArrayList<GridPoint>(grid.getPoints().size());
			for (GridPoint g : grid.getPoints())
				gps.add((GridPoint) g.clone());
			c.grid = new GridPointList(gps);
		}
		return c;
	}

	// undo ================================================================

	@Override
	public void pushUndo()
	{
		// The snapshot holds node copies, so later edits to the live nodes do not reach it.
		undoStack.push(snapshot());
	}

	@Override
	public boolean undo()
	{
		if (undoStack.isEmpty())
			return false;
		// The popped list becomes the live node list; the state it replaces is not stacked
		// anywhere.
		restore(undoStack.pop());
		return true;
	}

	/**
	 * Returns copies of the current nodes.
	 */
	@Override
	public SegmentList snapshot()
	{
		List<CubicBezier> pt = new ArrayList<CubicBezier>(points.size());
		for (CubicBezier i : points)
			pt.add((CubicBezier) i.clone());
		return new SegmentList(pt);
	}

	@Override
	public void restore(SegmentList obj)
	{
		// Takes the segments list itself; no copy is made here.
		points = obj.getSegments();
	}

	/**
	 * @return true if there are changes that can be undone
	 */
	@Override
	public boolean isDirty()
	{
		return !undoStack.isEmpty();
	}

	/**
	 * A curve read back from a stream starts with no undo history.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Field initializers do not run on deserialization, so the deque must be made here.
		undoStack = new ArrayDeque<SegmentList>();
	}

	// geometry ============================================================

	/**
	 * @return the board length
	 */
	@Override
	public double getLength()
	{
		return length;
	}

	/**
	 * @return the height of the curve, its largest y less its smallest y
	 */
	@Override
	public double getHeight()
	{
		if (points.isEmpty())
			return 0.0;
		double max = getFirstPoint().getAnchor().getY();
		double min = max;
		// The first anchor seeds both bounds, so a one-node curve has height 0.
		for (int i = 0; i < points.size() - 1; i++)
		{
			max = Math.max(max, points.get(i).maxYExtremum(points.get(i + 1))[0]);
			min = Math.min(min, points.get(i).minYExtremum(points.get(i + 1))[0]);
		}
		return max - min;
	}

	@Override
	public int getType()
	{
		return type;
	}

	/**
	 * @return true for the nose half of an edited rocker
	 */
	public boolean isNoseSide()
	{
		return noseSide;
	}

	/**
	 * @param noseSide true for the nose half of an edited rocker
	 */
	public void setNoseSide(boolean noseSide)
	{
		this.noseSide = noseSide;
	}

	/**
	 * Shifts the nodes along x so that they lie offset from their unshifted place.
	 * @param offset the x shift
	 */
	public void setOffset(double offset)
	{
		// Moves by the difference only, e.g. offset 5 then 8 shifts by 5 then by 3; the old offset
		// must be read first.
		translate(offset - this.offset, 0.0);
		this.offset = offset;
	}

	@Override
	public void translate(double dx, double dy)
	{
		for (CubicBezier i : points)
			i.shift(dx, dy);
	}

	@Override
	public void transform(AffineTransform at)
	{
		for (CubicBezier i : points)
			i.transform(at);
	}

	/**
	 * An outline is half the plan shape and is mirrored across the centre line; the other
	 * types have no mirrored half.
	 */
	@Override
	public AffineTransform getTransform()
	{
		return type == VIEW_OUTLINE ? MIRROR : null;
	}

	/**
	 * Cubic Bezier sections.
	 */
	@Override
	public int getOrder()
	{
		return 3;
	}

	/**
	 * A curve is valid when it has one y for each x: the anchors run one way along x and no
	 * section bends back past its end anchors.
	 */
	@Override
	public boolean isValid()
	{
		int n = points.size();
		if (n < 2)
			return true;
		boolean rising = getFirstPoint().getAnchor().getX() <= getLastPoint().getAnchor().getX();
		for (int i = 0; i < n - 1; i++)
		{
			CubicBezier p0 = points.get(i);
			CubicBezier p1 = points.get(i + 1);
			double x0 = p0.getAnchor().getX();
			double x1 = p1.getAnchor().getX();
			// A section's x extremes may pass its anchors only by CubicBezier.TOLERANCE.
			double lo = Math.min(x0, x1) - CubicBezier.TOLERANCE;
			double hi = Math.max(x0, x1) + CubicBezier.TOLERANCE;
			// Neighbouring anchors with equal x pass in either direction.
			if (rising ? x1 < x0 : x1 > x0)
				return false;
			if (p0.minXExtremum(p1)[0] < lo || p0.maxXExtremum(p1)[0] > hi)
				return false;
		}
		return true;
	}

	/**
	 * A curve is locked while its nodes are fixed to its spline segment.
	 */
	@Override
	public boolean isLocked()
	{
		return fixed;
	}

	/**
	 * Copies the spline segment into the nodes while they are fixed to it.
	 */
	@Override
	public void refresh()
	{
		// A fixed curve without a segment, as after deserialization, is left unchanged.
		if (fixed && segment != null)
			applySegment();
	}

	// spline segment ======================================================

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
	 * Recomputes the segment and copies its knots into this curve, starting at startIndex.
	 */
	@Override
	public void applySegment()
	{
		// Requires a segment; knots replace nodes from startIndex on, e.g. 3 knots at startIndex 2
		// replace nodes 2 to 4. The list must already hold that many nodes, since set never grows
		// it.
		segment.computeSegments();
		int i = startIndex;
		for (CubicBezier cp : segment.getSegments())
			points.set(i++, cp);
	}

	@Override
	public String toString()
	{
		return "[Curve (type " + type + ", length " + length + "): " + points + "]";
	}
}
