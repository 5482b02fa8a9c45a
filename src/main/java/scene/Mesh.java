/*
 * A triangle mesh node that keeps base vertices and normals, addressed by separate index arrays,
 * plus its own transformed copies of both. applyTransform stores the matrix and rebuilds
 * curVertices and curNormals. intersect tests each triangle of curVertices against a ray and
 * appends a PickHit for each hit at non-negative distance, and draw emits the triangles with one
 * normal per corner in immediate mode. Subclasses must set all four base arrays, and
 * applyTransform must run before intersect or draw, because both read the transformed arrays.
 */
package scene;

import app.geometry.HitResult;
import app.geometry.Matrix4;
import app.geometry.Vec3;

import java.util.List;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

public class Mesh extends Node2
{
    private Vec3 color = new Vec3(0.8f,0.8f,0.8f);
    private Vec3 highlightColor = new Vec3(0.8f,0.8f,0.2f);
    private boolean highlighted = false;
    private boolean pickable = true;
    private boolean visible = true;
    
    /**
     * These references are stored as given, so subclasses such as Cube may pass static arrays
     * shared by many meshes; Mesh only reads them.
     */
    private Vec3[] baseVertices = null;
    private Vec3[] baseNormals = null;
    
    /**
     * Each index triple is one triangle. normalIndices runs parallel, so position k gives that
     * corner's normal.
     */
    private int[] vertexIndices = null;
    private int[] normalIndices = null;
    
    private Matrix4 transform;
    /**
     * Derived by updateCurrent and kept the same length as the base arrays, one output vector per
     * base entry.
     */
    private Vec3[] curVertices;
    private Vec3[] curNormals;
    
    
    
    public Mesh()
    {
        transform = new Matrix4();
        transform.setIdentity();
        
        curVertices = null;
    }
    
    
    public void setColor(Vec3 color)
    {
        this.color.set(color);
    }
    
    public Vec3 getColor()
    {
        return new Vec3(color);
    }
    
    public void setHighlightColor(Vec3 color)
    {
        this.highlightColor.set(color);
    }
    
    public Vec3 getHighlightColor()
    {
        return new Vec3(highlightColor);
    }
    
    
    public void intersect(Vec3 rayOrigin, Vec3 rayDirection, List hits, PickContext ctx)
    {
        // Runs before the pickable check, so malformed index arrays throw even on a mesh that
        // cannot be picked.
        checkIndices();
        
        if(!pickable)
        {
            return;
        }
        
        HitResult hitResult = new HitResult();
        // Each recorded hit gets its own hit object and result, so several hits from one mesh stay
        // separate entries with their own triangle's result.
        
        for(int i = 0; i < vertexIndices.length; i+=3)
        {
            int i0 = vertexIndices[i+0];
            int i1 = vertexIndices[i+1];
            int i2 = vertexIndices[i+2];
            
            Vec3 v0 = curVertices[i0];
            Vec3 v1 = curVertices[i1];
            Vec3 v2 = curVertices[i2];
            
            // hitResult is filled by the test, and its distance is read only when the result is
            // INSIDE.
            int rayTest = TriangleTest.intersect(rayOrigin,rayDirection,v0,v1,v2,hitResult);
            
            // Only INSIDE from TriangleTest counts as a hit here.
            if(rayTest == TriangleTest.INSIDE)
            {
                float t = hitResult.getDistance();
                // Written as a negated comparison so that NaN is rejected along with hits behind
                // the ray origin. For example, t = -0.5 is skipped and t = 0 is kept.
                if(!(t >= 0.f))
                {
                    continue;
                }
                
                PickHit hit = new PickHit();
                hit.context = ctx;
                hit.node = this;
                // The ray vectors are stored by reference, so every hit from one pick shares the
                // caller's objects.
                hit.rayOrigin = rayOrigin;
                hit.rayDirection = rayDirection;
                hit.hit = hitResult;
                
                hits.add(hit);
                hitResult = new HitResult();
            }
        }
    }
    
    public void applyTransform(Matrix4 trans)
    {
        transform.copyFrom(trans);
        updateCurrent();
    }
    
    public void highlight()
    {
        highlighted = true;
    }
    
    public void unhighlight()
    {
        highlighted = false;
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
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void draw(GL2 gl)
    {
        if(!visible)
        {
            return;
        }
        
        boolean useColorMaterial = true;
        if(useColorMaterial)
        {
            // With color material on, the glColor3f below sets ambient and diffuse material for
            // both faces when lighting is active; it is switched off again after drawing.
            gl.glEnable(GL2.GL_COLOR_MATERIAL);
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK,GL2.GL_AMBIENT_AND_DIFFUSE);
        }
        
        gl.glBegin(GL.GL_TRIANGLES);
        
        if(highlighted)
        {
            gl.glColor3f(highlightColor.getX(),highlightColor.getY(),highlightColor.getZ());
        }
        else
        {
            gl.glColor3f(color.getX(),color.getY(),color.getZ());
        }
        
        // Each normal is sent just before its vertex, because glNormal3f sets the current normal
        // that the next glVertex3f uses.
        for(int i = 0; i < vertexIndices.length; i+=3)
        {
            Vec3 n1 = curNormals[normalIndices[i+0]];
            Vec3 v1 = curVertices[vertexIndices[i+0]];
            
            gl.glNormal3f(n1.getX(),n1.getY(),n1.getZ());
            gl.glVertex3f(v1.getX(),v1.getY(),v1.getZ());
            
            Vec3 n2 = curNormals[normalIndices[i+1]];
            Vec3 v2 = curVertices[vertexIndices[i+1]];
            
            gl.glNormal3f(n2.getX(),n2.getY(),n2.getZ());
            gl.glVertex3f(v2.getX(),v2.getY(),v2.getZ());
            
            Vec3 n3 = curNormals[normalIndices[i+2]];
            Vec3 v3 = curVertices[vertexIndices[i+2]];
            
            gl.glNormal3f(n3.getX(),n3.getY(),n3.getZ());
            gl.glVertex3f(v3.getX(),v3.getY(),v3.getZ());
        }
        
        gl.glEnd();
        
        if(useColorMaterial)
        {
            gl.glDisable(GL2.GL_COLOR_MATERIAL);
        }
    }
    
    
    
    
    /**
     * Stores the caller's array itself, and later changes to it show up at the next
     * applyTransform.
     */
    protected void setBaseVertices(Vec3[] vertices)
    {
        this.baseVertices = vertices;
    }
    
    protected Vec3[] getBaseVertices()
    {
        return baseVertices;
    }
    
    protected void setBaseNormals(Vec3[] normals)
    {
        this.baseNormals = normals;
    }
    
    protected Vec3[] getBaseNormals()
    {
        return baseNormals;
    }
    
    protected void setVertexIndices(int[] indices)
    {
        this.vertexIndices = indices;
    }
    
    protected int[] getVertexIndices()
    {
        return vertexIndices;
    }
    
    protected void setNormalIndices(int[] indices)
    {
        this.normalIndices = indices;
    }
    
    protected int[] getNormalIndices()
    {
        return normalIndices;
    }
    
    
    
    private void checkIndices()
    {
        // Both index arrays must match in length and form whole triangles. For example, 36 and 36
        // passes, while 35 fails the modulo check.
        if(vertexIndices.length != normalIndices.length)
        {
            throw new RuntimeException("vertexIndices.length != normalIndices.length");
        }
        if(vertexIndices.length % 3 != 0)
        {
            throw new RuntimeException("(vertexIndices % 3) != 0");
        }
        // curVertices is null before the first applyTransform, so the length comparison is skipped
        // then.
        if(curVertices != null)
        {
            if(baseVertices.length != curVertices.length)
            {
                throw new RuntimeException("vertices.length != curVertices.length");
            }
        }
    }
    
    private void updateCurrent()
    {
        // Reallocates only when the array is missing or the base vertex count has changed;
        // otherwise the existing vectors are overwritten in place.
        if(curVertices == null || curVertices.length != baseVertices.length)
        {
            curVertices = new Vec3[baseVertices.length];
            for(int i = 0; i < baseVertices.length; i++)
            {
                curVertices[i] = new Vec3();
            }
        }
        
        for(int i = 0; i < baseVertices.length; i++)
        {
            transform.transformPoint(baseVertices[i],curVertices[i]);
        }
        
        if(curNormals == null || curNormals.length != baseNormals.length)
        {
            curNormals = new Vec3[baseNormals.length];
            for(int i = 0; i < baseNormals.length; i++)
            {
                curNormals[i] = new Vec3();
            }
        }
        
        for(int i = 0; i < baseNormals.length; i++)
        {
            transform.transformDirection(baseNormals[i],curNormals[i]);
            // Renormalized after transformDirection so lighting gets unit normals even when the
            // matrix scales.
            curNormals[i].normalize();
        }
    }
}
