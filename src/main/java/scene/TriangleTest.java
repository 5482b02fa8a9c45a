package scene;

import app.geometry.HitResult;
import app.geometry.Vec3;

/**
 * Ray/triangle intersection (Moller-Trumbore).
 */
public class TriangleTest
{
    /** The ray is parallel to the triangle's plane, or the triangle is degenerate. */
    private static final int PARALLEL = 0;
    
    /** The ray meets the triangle's plane outside the triangle. */
    private static final int OUTSIDE = 1;
    
    /** The ray meets the triangle; the result holds distance and point. */
    static final int INSIDE = 2;
    
    /**
     * Relative tolerance of the parallel test, scaled by the lengths of the vectors involved so that
     * it does not depend on the units of the scene.
     */
    private static final float EPSILON = 1e-6f;
    
    
    
    /**
     * Intersects the line through orig along dir with the triangle v0 v1 v2. The result is written
     * only for a hit inside the triangle. Its distance is signed: negative when the triangle lies
     * behind the origin.
     *
     * @return INSIDE (2), OUTSIDE (1) or PARALLEL (0)
     */
    public static int intersect(Vec3 orig, Vec3 dir, Vec3 v0, Vec3 v1, Vec3 v2, HitResult out)
    {
        Vec3 edge1 = v1.minus(v0);
        Vec3 edge2 = v2.minus(v0);
        
        Vec3 p = dir.cross(edge2);
        float det = edge1.dot(p);
        // det / (|edge1| |p|) is a cosine, so scaling the scene does not change the test. A
        // zero-length edge also ends up here.
        if(Math.abs(det) <= EPSILON * edge1.getLength() * p.getLength())
        {
            return PARALLEL;
        }
        float invDet = 1.f / det;
        
        Vec3 s = orig.minus(v0);
        float u = s.dot(p) * invDet;
        // u is checked before v so a miss skips the second cross product. u = 0 or 1 on an edge
        // still counts as a hit.
        if(u < 0.f || u > 1.f)
        {
            return OUTSIDE;
        }
        
        Vec3 q = s.cross(edge1);
        float v = dir.dot(q) * invDet;
        // u + v > 1 means the ray passes beyond the edge from v1 to v2.
        if(v < 0.f || u + v > 1.f)
        {
            return OUTSIDE;
        }
        
        float t = edge2.dot(q) * invDet;
        // t is measured in lengths of dir; multiplying by |dir| gives a true distance. For
        // example, t = 3 with |dir| = 2 gives 6.
        out.setDistance(t * dir.getLength());
        out.setPoint(orig.plusScaled(t,dir));
        return INSIDE;
    }
}
