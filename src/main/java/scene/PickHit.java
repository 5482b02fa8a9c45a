package scene;

import app.geometry.HitResult;
import app.geometry.Vec3;

/**
 * One entry of the hit list that Node2.intersect fills: the node hit, the ray that hit it and where.
 */
public class PickHit
{
    /** The node hit; a group overwrites this with itself for hits of its subtree. */
    public Node2 node;
    
    /** The context of the pick operation that produced the hit. */
    public PickContext context;
    
    /**
     * The ray that was tested when the hit was found; the hit's point lies on it.
     */
    public Vec3 rayOrigin;
    public Vec3 rayDirection;
    
    /** Distance and point of the hit. */
    public HitResult hit;
}
