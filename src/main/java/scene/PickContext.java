package scene;

import java.awt.Point;

import com.jogamp.opengl.GLAutoDrawable;

/**
 * State of one pick operation, handed unchanged through the scene graph to every node that is
 * tested and to the Pickable that is picked.
 */
public class PickContext
{
    /**
     * Both fields are final, so every node tested in one pick sees the same drawable and point.
     */
    private final GLAutoDrawable drawable;
    private final Point mousePoint;
    
    
    
    /**
     * @param drawable
     *            The drawable the pick happens in
     * @param mousePoint
     *            The mouse position in the drawable's pixels
     */
    public PickContext(GLAutoDrawable drawable, Point mousePoint)
    {
        this.drawable = drawable;
        // The Point is stored as given, not copied; changing it later changes this context.
        this.mousePoint = mousePoint;
    }
    
    
    public GLAutoDrawable getDrawable()
    {
        return drawable;
    }
    
    public Point getMousePoint()
    {
        return mousePoint;
    }
}
