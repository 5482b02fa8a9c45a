/*
 * Forwards picking, transforms, highlighting, visibility and drawing to child nodes in insertion
 * order. The group's own pickable flag decides whether its subtree is tested at all. Hits produced
 * beneath it are re-tagged with this group, so a pick reports the group rather than the leaf that
 * was struck. Visibility is pushed down to every current child, while draw does not check the
 * group's own flag and relies on each child's.
 */
package scene;

import app.geometry.Matrix4;
import app.geometry.Vec3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.jogamp.opengl.GL2;

public class Group2 extends Node2
{
    private boolean pickable = true;
    private boolean visible = true;
    /**
     * Untyped list holding Node2 entries; getChild casts on every access.
     */
    private List children;



    public Group2()
    {
        children = new ArrayList();
    }
    
    
    public void addChild(Node2 node)
    {
        children.add(node);
    }
    
    public void removeChild(Node2 node)
    {
        children.remove(node);
    }
    
    public int getChildCount()
    {
        return children.size();
    }
    
    public Node2 getChild(int index)
    {
        return (Node2) children.get(index);
    }
    
    public void intersect(Vec3 rayOrigin, Vec3 rayDirection, List hits, PickContext ctx)
    {
        if(!pickable)
        {
            return;
        }
        
        // Records where this subtree's hits begin so only those are re-tagged. For example, with 2
        // earlier hits and 3 added by children, entries 2 to 4 get node = this. In nested groups
        // the outer loop runs last, so the outermost pickable group's tag is the one kept.
        int startSize = hits.size();
        
        for(int i = 0; i < getChildCount(); i++)
        {
            Node2 child = getChild(i);
            child.intersect(rayOrigin,rayDirection,hits,ctx);
        }
        
        for(int i = startSize; i < hits.size(); i++)
        {
            PickHit hit = (PickHit) hits.get(i);
            hit.node = this;
        }
    }

    public void applyTransform(Matrix4 trans)
    {
        for(int i = 0; i < getChildCount(); i++)
        {
            Node2 child = getChild(i);
            child.applyTransform(trans);
        }
    }

    public void highlight()
    {
        for(int i = 0; i < getChildCount(); i++)
        {
            Node2 child = getChild(i);
            child.highlight();
        }
    }

    public void unhighlight()
    {
        for(int i = 0; i < getChildCount(); i++)
        {
            Node2 child = getChild(i);
            child.unhighlight();
        }
    }

    public void setPickable(boolean pickable)
    {
        this.pickable = pickable;
    }

    public boolean isPickable()
    {
        return pickable;
    }
    
    public void setVisible(boolean visible)
    {
        // Children added after this call keep their own flag, since the value is only copied down
        // here.
        this.visible = visible;
        
        Iterator itr = children.iterator();
        while(itr.hasNext())
        {
            Node2 node = (Node2) itr.next();
            node.setVisible(visible);
        }
    }
    
    public boolean isVisible()
    {
        return visible;
    }
    
    public void draw(GL2 gl)
    {
        Iterator itr = children.iterator();
        while(itr.hasNext())
        {
            Node2 node = (Node2) itr.next();
            node.draw(gl);
        }
    }
}
