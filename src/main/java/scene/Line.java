/*
 * A line segment from (-1,0,0) to (1,0,0) in local space, placed in the scene by applyTransform,
 * which stores the matrix and recomputes the two world-space endpoints. draw emits them as
 * GL_LINES in the normal or highlight color with lighting switched off. intersect does nothing and
 * isPickable returns false, so lines never add pick hits. applyTransform must run once before
 * draw, because transformedEndpoints stays null until then.
 */
package scene;

import app.geometry.Matrix4;
import app.geometry.Vec3;

import java.util.List;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

public class Line extends Node2
{
    private Vec3 color = new Vec3(0.8f,0.8f,0.8f);
    private Vec3 highlightColor = new Vec3(0.8f,0.8f,0.2f);
    private boolean highlighted = false;
    private boolean visible = true;
    
    
    /**
     * Static local endpoints shared by all lines; they are only read, as inputs to transformPoint.
     */
    private static Vec3[] endpoints =
    {
        new Vec3(-1.f,0.f,0.f),
        new Vec3(1.f,0.f,0.f)
    };
    
    private Matrix4 transform;
    private Vec3[] transformedEndpoints;
    
    
    public Line()
    {
        transform = new Matrix4();
        transform.setIdentity();
        
        transformedEndpoints = null;
    }
    
    
    public void setColor(Vec3 color)
    {
        this.color.set(color);
    }

    public Vec3 getColor()
    {
        // Returns a new Vec3 built from the field, so callers receive a separate object rather
        // than the stored color.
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
    }

    public void applyTransform(Matrix4 trans)
    {
        // The matrix is stored first because updateEndpoints reads the transform field, not the
        // argument.
        transform.copyFrom(trans);
        updateEndpoints();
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
    }

    public boolean isPickable()
    {
        return false;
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
        
        // lines are drawn unlit; the previous lighting state is restored afterwards
        boolean useLighting = gl.glIsEnabled(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_LIGHTING);
        
        gl.glBegin(GL.GL_LINES);
        
        // A single glColor3f before the vertices colors both endpoints, since the current color
        // applies to each following vertex.
        if(highlighted)
        {
            gl.glColor3f(highlightColor.getX(),highlightColor.getY(),highlightColor.getZ());
        }
        else
        {
            gl.glColor3f(color.getX(),color.getY(),color.getZ());
        }
        
        // This loop fails with a null array if applyTransform has never been called.
        for(int i = 0; i < transformedEndpoints.length; i++)
        {
            Vec3 endpoint = transformedEndpoints[i];
            gl.glVertex3f(endpoint.getX(),endpoint.getY(),endpoint.getZ());
        }
        
        gl.glEnd();
        
        if(useLighting)
        {
            gl.glEnable(GL2.GL_LIGHTING);
        }
    }
    
    
    
    
    private void updateEndpoints()
    {
        // Allocates the output vectors once and reuses them, so transformPoint writes into
        // existing objects on each later transform.
        if(transformedEndpoints == null || transformedEndpoints.length != endpoints.length)
        {
            transformedEndpoints = new Vec3[endpoints.length];
            for(int i = 0; i < endpoints.length; i++)
            {
                transformedEndpoints[i] = new Vec3();
            }
        }
        
        for(int i = 0; i < transformedEndpoints.length; i++)
        {
            transform.transformPoint(endpoints[i],transformedEndpoints[i]);
        }
    }
}
