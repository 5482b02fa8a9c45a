/*
 * A group whose own matrix is combined with the incoming transform by multiply, and the result is
 * passed to every child, so nested groups compose their transforms.
 */
package scene;

import app.geometry.Matrix4;

public class TransformGroup extends Group2
{
    private Matrix4 transform;
    
    
    
    public TransformGroup()
    {
        super();
        transform = new Matrix4();
        transform.setIdentity();
    }
    
    
    public void applyTransform(Matrix4 trans)
    {
        trans = trans.multiply(transform);
        
        int size = getChildCount();
        for(int i = 0; i < size; i++)
        {
            Node2 node = getChild(i);
            node.applyTransform(trans);
        }
    }
    
    public void setTransform(Matrix4 trans)
    {
        // Only stores the matrix; children are not updated until applyTransform runs again.
        transform.copyFrom(trans);
    }
    
    public Matrix4 getTransform()
    {
        // Returns the stored matrix itself, so edits to it take effect at the next applyTransform.
        return transform;
    }
}
