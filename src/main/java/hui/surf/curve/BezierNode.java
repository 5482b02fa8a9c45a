package hui.surf.curve;

import hui.surf.bezier.Slice;

import java.awt.geom.Point2D;

/**
 * A Bezier curve that may hold a reference to a slice.
 */
public class BezierNode extends CubicBezier
{
    private Slice handle;

    /**
     * Creates a new Bezier curve without reference to a slice.
     *
     * @param p0 The on curve origin point.
     * @param h1 The first off curve aka Bezier handle point
     * @param h2 The second off curve aka Bezier handle point
     */
    public BezierNode(Point2D.Double p0, Point2D.Double h1, Point2D.Double h2)
    {
        super(p0, h1, h2);
    }

    /**
     * Creates a new Bezier node by referencing a slice.
     *
     * @param p0 The on curve origin point of the Bezier curve.
     *
     * @param s The slice.
     */
    public BezierNode(Point2D.Double p0, Slice s)
    {
        // The zero handles passed here are placeholders, replaced by the two calls below.
        this(p0, new Point2D.Double(), new Point2D.Double());

        // The handles sit 2 units to each side of p0. The first takes its y from the anchor field,
        // which the super constructor presumably set to p0.
        Point2D.Double h1 = new Point2D.Double (p0.getX() - 2, anchor.getY());
        Point2D.Double h2 = new Point2D.Double( p0.getX() + 2 , p0.getY());

        setFirstHandle(h1);
        setSecondHandle(h2);

        handle = s;
    }

    /**
     * Gets the Slice if any.
     * @return The slice, or null.
     */
    public Slice getHandle()
    {
        return handle;
    }

    /**
     * Sets the Slice handle.
     *
     * @param sliceModel The slice.
     */
    public void setHandle(Slice sliceModel)
    {
        this.handle = sliceModel;
    }
}
