package hui.surf.curve;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a List of GridPoints.
 */
public class GridPointList implements java.io.Serializable
{
    /**The GridPoints.*/
    protected List<GridPoint> points = new ArrayList<GridPoint>();

    /**
     * Create a new empty GridPoint list.
     */
    public GridPointList()
    {
    }
    /**
     * Create a new GridPoint list from a List of GridPoints.
     * @param gridPoints A List of GridPoints.
     */
    public GridPointList(List<GridPoint> gridPoints)
    {
        // The caller's list is kept, not copied, so changes to it on either side are shared.
        this.points = gridPoints;
    }
    /**
     * Gets an iterator thru the GridPoints.
     * @return An iterator.
     */
    public Iterator iterator()
    {
        return points.iterator();
    }
    /**
     * Gets the GridPoints.
     * @return The GridPoints.
     */
    public List<GridPoint> getPoints()
    {
        return points;
    }
    /**
     * Adds a GridPoint to the list.
     * @param gridPoint The GridPoint.
     */
    public void addPoint(GridPoint gridPoint)
    {
        points.add(gridPoint);
    }
    /**
     * Removes a GridPoint from the list.
     * @param point The GridPoint.
     */
    public void removePoint(GridPoint point)
    {
        // Removal uses equals, and GridPoint does not override it, so only the same instance is
        // removed.
        points.remove(point);
    }
}
