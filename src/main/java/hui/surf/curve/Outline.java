package hui.surf.curve;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * An Outline models a 2D curve made of segmented Bezier curves.
 */
public interface Outline extends Cloneable
{
    /** View type constants */
    public final static int
		VIEW_OUTLINE = 0, VIEW_PROFILE = 1, VIEW_SLICE = 2, VIEW_BOTTOM_RAI3 = 3;

    /**
     * Gets the list of curve points. The list is live: changes to it change the outline.
     *
     * @return A list of CubicBezier points.
     */
    List<CubicBezier> getPoints();

    /**
     * Gets a curve point.
     *
     * @param i The index.
     * @return A curve point.
     */
    CubicBezier getPoint(int i);

    /**
     * Gets the grid points.
     *
     * @return A grid point list.
     */
    GridPointList getProfile();

    /**
     * Copies the object.
     *
     * @return A copy of the object.
     */
    Outline copy();

    /**
     * Clones the object.
     *
     * @return A clone of the object.
     */
    Object clone();

    /**
     * Sets the CubicBezier points of this curve outline.
     *
     * @param points The CubicBezier points.
     */
    void setPoints(List points);

    /**
     * Replaces a CubicBezier point of this outline.
     *
     * @param index The index of the point.
     * @param curve The CubicBezier point to set.
     */
    void replacePoint(int index, CubicBezier curve);

    /**
     * Inserts a point into the outline.
     *
     * @param index The index to at which to insert the point.
     * @param curve The point.
     */
    void insertPoint(int index, CubicBezier curve);

    /**
     * Gets the point at the start of the point sequence.
     *
     * @return The first point.
     */
    CubicBezier getFirstPoint();

    /**
     * Gets the last point in the point sequence.
     *
     * @return The last point.
     */
    CubicBezier getLastPoint();

    /**
     * Locates a point in the point sequence.
     *
     * @param curve The point to locate.
     *
     * @return The index of the point in the point sequence, or -1.
     */
    int indexOfPoint(CubicBezier curve);

    /**
     * Removes a point from the point sequence.
     *
     * @param index The index of the point to remove.
     */
    void removePoint(int index);

    /**
     * Adds a point to the smoothed grid profile.
     *
     * @param x The x coordinate.
     * @param z The z coordinate.
     */
    void addSmoothPoint(double x, double z);

    /**
     * Translates the outline.
     *
     * @param x The x translate.
     * @param y The y translate.
     */
    void translate(double x, double y);

    /**
     * Saves a snapshot of the points for undo.
     */
    void pushUndo();

    /**
     * Restores the last snapshot pushed.
     *
     * @return False if there was nothing to undo.
     */
    boolean undo();

    /**
     * Gets a SegmentList holding copies of the points of this outline.
     *
     * @return The SegmentList.
     */
    SegmentList snapshot();

    /**
     * Sets the points from a SegmentList.
     *
     * @param segments The SegmentList.
     */
    void restore(SegmentList segments);

    /**
     * Returns the length of the curve along x: by default the distance from the first anchor
     * to the last.
     *
     * @return The length.
     */
    default double getLength()
    {
        return getLastPoint().getAnchor().getX() - getFirstPoint().getAnchor().getX();
    }

    /**
     * Gets the height of the outline.
     *
     * @return The height.
     */
    double getHeight();

    /**
     * Gets the view type of the outline, one of the VIEW_ constants.
     *
     * @return The type.
     */
    int getType();

    /**
     * @return Whether this is a plan view outline.
     */
    default boolean isPlan()
    {
        return getType() == VIEW_OUTLINE;
    }

    /**
     * @return Whether this is a profile view outline.
     */
    default boolean isProfile()
    {
        return getType() == VIEW_PROFILE;
    }

    /**
     * @return Whether this is a slice outline.
     */
    default boolean isSlice()
    {
        return getType() == VIEW_SLICE;
    }

    /**
     * Transforms the outline.
     *
     * @param transform The transform.
     */
    void transform(AffineTransform transform);

    /**
     * Gets the AffineTransform that mirrors the outline to its other half, or null if the
     * outline has no mirrored half.
     *
     * @return The transform.
     */
    AffineTransform getTransform();

    /**
     * Gets the polynomial order of the outline.
     *
     * @return The order.
     */
    int getOrder();

    /**
     * @return Whether the outline is fit for use.
     */
    boolean isValid();

    /**
     * @return Whether the outline was changed.
     */
    boolean isDirty();

    /**
     * @return Whether the outline is locked against editing.
     */
    boolean isLocked();

    /**
     * Gets the spline interpolant of a range of the points.
     */
    CubicSpline getSegment();

    /**
     * Sets the spline interpolant of a range of the points.
     *
     * @param spline The spline.
     */
    void setSegment(CubicSpline spline);

    /**
     * @return The index of the first point the spline replaces.
     */
    int getStartIndex();

    /**
     * @param i The index of the first point the spline replaces.
     */
    void setStartIndex(int i);

    /**
     * @return The index of the last point the spline replaces.
     */
    int getEndIndex();

    /**
     * @param i The index of the last point the spline replaces.
     */
    void setEndIndex(int i);

    /**
     * @return Whether the points are fixed to the spline.
     */
    boolean isFixed();

    /**
     * @param fixed Whether the points are fixed to the spline.
     */
    void setFixed(boolean fixed);

    /**
     * Copies the spline knots into the points, from the start index on.
     */
    void applySegment();

    void refresh();

    /**
     * Holds the list of Bezier curves of an outline.
     */
    public static class SegmentList
    {
	    /**
	     * The list is kept as given, not copied.
	     */
	    private List<CubicBezier> segments;

        public SegmentList(List<CubicBezier> segments)
        {
		    this.segments = segments;
        }

	    public List<CubicBezier> getSegments()
        {
		    return segments;
        }

	    public void setSegments(List<CubicBezier> segments)
        {
		    this.segments = segments;
        }
    }

    /**
     * Builds a Path2D through the segment anchors, with optional mirrored return.
     */
    public static class PathBuilder
    {
	    public static Path2D toPath(Outline outline,
				                    AffineTransform translate,
				                    boolean mirror)
        {
            Path2D.Double path = new Path2D.Double();

		    List segments = outline.getPoints();

		    CubicBezier segment1, segment2;

            Point2D.Double anchor1 = new Point2D.Double();

		    // The path starts at the first anchor; an empty segment list throws here.
		    translate.transform(((CubicBezier)segments.get(0)).getAnchor(), anchor1);
		    path.moveTo(anchor1.x, anchor1.y);

		    // Each curve joins segment i to segment i + 1, using the outgoing handle of i and the
		    // incoming handle of i + 1.
		    for (int i = 0; i < segments.size() - 1; i++) {
		        segment1 = (CubicBezier)segments.get(i + 0);
			    segment2 = (CubicBezier)segments.get(i + 1);

                Point2D.Double handle1 = new Point2D.Double();
                Point2D.Double handle2 = new Point2D.Double();
                Point2D.Double anchor2 = new Point2D.Double();

			    translate.transform(segment1.getSecondHandle(), handle1);
                translate.transform(segment2.getFirstHandle(), handle2);
                translate.transform(segment2.getAnchor(), anchor2);

			    path.curveTo(
                        handle1.getX(), handle1.getY(),
                        handle2.getX(), handle2.getY(),
                        anchor2.getX(), anchor2.getY());
		    }

			if(mirror) {
				 AffineTransform flipT =
					 AffineTransform.getScaleInstance(-1d, 1d);

				 // flipT first negates x and then applies translate, so the mirror is taken across
				 // x = 0 in outline coordinates.
				 flipT.preConcatenate(translate);

				 // The mirrored half goes back from the last segment to the first, with the
				 // handles swapped in role, so the path carries on from where the forward pass
				 // ended.
				 for (int i = segments.size() - 1; i > 0; i--){
					 segment1 = (CubicBezier) segments.get(i - 0);
					 segment2 = (CubicBezier) segments.get(i - 1);

					 Point2D h1 = new Point2D.Double();
					 Point2D h2 = new Point2D.Double();
					 Point2D a2 = new Point2D.Double();

					 flipT.transform(segment1.getFirstHandle(), h1);
					 flipT.transform(segment2.getSecondHandle(), h2);
					 flipT.transform(segment2.getAnchor(), a2);

					 path.curveTo(
							 h1.getX(), h1.getY(),
							 h2.getX(), h2.getY(),
							 a2.getX(), a2.getY());
				 }
			 }

		   return path;
        }
    }
}
