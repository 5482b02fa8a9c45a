package hui.surf.curve;

import java.awt.geom.Point2D;

/**
 * Represents a point in space relative to a containing grid.
 */
public class GridPoint implements java.io.Serializable
{
    /** The location of the point.*/
    protected Point2D.Double point;

    /**
     * Creates a GridPoint from a Point2D.Double.
     * @param point The location.
     */
    public GridPoint(Point2D.Double point)
    {
        // The point object is kept, not copied, so changes the caller makes to it show through.
        this.point = point;
    }

    /**
     * Sets the location of the point.
     * @param point The location.
     */
    public void setPoint(Point2D.Double point)
    {
        this.point = point;
    }
    /**
     * Gets the 2D location of the point.
     * @return The location.
     */
    public Point2D getPoint()
    {
        return point;
    }

    /**
     * Gets a string version of the point.
     * @return The point.
     */
    public String toString()
    {
        return "(gp [" + point.getX() + "," + point.getY() + "])";
    }

    /**
     * Creates a copy (clone) of the point.
     * @return The point copy.
     */
    public Object clone()
    {
        // The point is copied, so the clone does not share its location with the original.
        return new GridPoint((Point2D.Double)point.clone());
    }
}
