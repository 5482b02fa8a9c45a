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
     * Gets a list of curve segments.
     *
     * @return A list of CubicBezier segments.
     */
    List<CubicBezier> getSegments();

    /**
     * Gets a curve segment.
     *
     * @param i The index.
     * @return A curve segment.
     */
    CubicBezier getSegment(int i);

    /**
     * Gets the grid points.
     *
     * @return A grid point list.
     */
    GridPointList getGridPoints();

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
     * Returns whether the outline is closed.
     *
     * @return Whether the outline is closed.
     */
    boolean isClosed();

    /**
     * Returns whether the outline is selected.
     *
     * @return Whether the outline is selected.
     */
    boolean isSelected();

    /**
     * Returns whether the outline direction was reversed.
     *
     * @return Whether the outline direction was reversed.
     */
    boolean isReversed();

    /**
     * Sets the CubicBezier curves of this curve outline.
     *
     * @param segments The CubicBezier curves.
     */
    void setSegments(List<CubicBezier> segments);

    /**
     * Sets a CubicBezier curve of this outline.
     *
     * @param index The index of the curve.
     * @param curve The CubicBezier curve to set.
     */
    void setSegment(int index, CubicBezier curve);

    /**
     * Inserts a curve into the outline.
     *
     * @param index The index to at which to insert the curve.
     * @param curve The curve.
     */
    void insertSegment(int index, CubicBezier curve);

    /**
     * Gets the curve at the start of the curve sequence.
     *
     * @return The first curve.
     */
    CubicBezier getFirstSegment();

    /**
     * Gets the last curve in the curve sequence.
     *
     * @return The last curve.
     */
    CubicBezier getLastSegment();

    /**
     * Locates a curve in the curve sequence.
     *
     * @param curve The curve to locate.
     *
     * @return The index of the curve in the curve sequence.
     */
    int indexOfSegment(CubicBezier curve);

    /**
     * Removes a curve from the curve sequence.
     *
     * @param index The index of the curve to remove.
     */
    void removeSegment(int index);

    /**
     * Translates the outline.
     *
     * @param x The x translate.
     * @param y The y translate.
     */
    void translate(double x, double y);

    /**
     * Resets the outline.
     */
    void reset();

    /**
     * Returns whether the outline is transformed.
     *
     * @return Whether the outline is transformed.
     */
    boolean isTransformed();

    /**
     * Gets the SegmentList for this outline.
     *
     * @return The SegmentList.
     */
    SegmentList getSegmentList();

    /**
     * Sets the SegmentList.
     *
     * @param segments The SegmentList.
     */
    void setSegmentList(SegmentList segments);

    /**
     * Returns the arc length of the curve.
     *
     * @return The arc length.
     */
    double getLength();

    /**
     * Transforms the outline.
     *
     * @param transform The transform.
     */
    void transform(AffineTransform transform);

    /**
     * Gets the number of segments of this Outline.
     *
     * @return The segment count.
     */
    int getSegmentCount();

    /**
     * Gets the AffineTransform of the outline.
     *
     * @return The transform.
     */
    AffineTransform getTransform();

    /**
     * Gets the spline interpolant.
     */
    CubicSpline getSpline();

    /**
     * Sets the spline property.
     *
     * @param spline The spline.
     */
    void setSpline(CubicSpline spline);

    /**
     * Gets the selected index in the outline curve sequence.
     *
     * @return The index.
     */
    int getSelectedIndex();

    /**
     * Sets the selected index in the outline curve sequence.
     *
     * @param selectedIndex The index.
     */
    void setSelectedIndex(int selectedIndex);

    /**
     * Gets the version of the outline.
     *
     * @return The version.
     */
    int getVersion();

    /**
     * Sets the version of the outline.
     *
     * @param version The version.
     */
    void setVersion(int version);

    /**
     * Returns whether the outline is editable.
     *
     * @return True if editable.
     */
    boolean isEditable();

    /**
     * Sets whether the outline is editable.
     *
     * @param editable True if editable.
     */
    void setEditable(boolean editable);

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

		    List segments = outline.getSegments();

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
