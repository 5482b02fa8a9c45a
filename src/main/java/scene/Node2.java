/*
 * Defines the operations every scene-graph node must provide: ray picking into a shared hit list,
 * receiving a world transform, highlighting, pickability, visibility and GL drawing. The base
 * class itself stores only a parent reference, set through setParent.
 */
package scene;

import app.geometry.Matrix4;
import app.geometry.Vec3;

import java.util.List;

import com.jogamp.opengl.GL2;

public abstract class Node2
{
    private Group2 parent;
    
    
    
    public Group2 getParent()
    {
        return parent;
    }
    
    public void setParent(Group2 parent)
    {
        this.parent = parent;
    }
    
    /**
     * Implementations add PickHit entries to hits and leave existing entries alone.
     */
    public abstract void intersect(Vec3 rayOrigin, Vec3 rayDirection, List hits, PickContext ctx);
    public abstract void applyTransform(Matrix4 trans);
    public abstract void highlight();
    public abstract void unhighlight();
    public abstract void setPickable(boolean pickable);
    public abstract boolean isPickable();
    public abstract void setVisible(boolean visible);
    public abstract boolean isVisible();
    public abstract void draw(GL2 gl);
}
