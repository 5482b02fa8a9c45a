/*
 * Builds a triangle fan around the point given to the constructor. That point is stored but not
 * counted. The first added point only becomes the previous point. Each later point adds the
 * triangle (constructor point, previous point, new point). So n added points give n-1 triangles in
 * one mesh.
 */
package hui.surf.bay;

import java.util.ArrayList;

import javafx.geometry.Point3D;
import javafx.scene.shape.TriangleMesh;

public class ContourMesh {

	private ArrayList<Point3D> points = new ArrayList<Point3D>();

	private TriangleMesh mesh;  
    private Point3D firstPoint;
    private Point3D lastPoint = null;
    private int triangleCount = 0;
	    
	
	public ContourMesh(Point3D point) {
		initialize(point);		
	}
	
	
    public void addPoint(Point3D point) {
    	if (getPointCount() > 0) {    		
    		// The triangle index passed is the number of earlier triangles. Each earlier call
    		// appended exactly three points to this mesh, so face indices line up with the points
    		// this call appends.
    		MeshFactory.addTriangle(triangleCount, firstPoint, lastPoint, point, mesh);
            triangleCount++;
    	}
    	
    	// Save the most recently added point, so we can form another triangle.
    	lastPoint = point;
    	
    	// Add the point to the list managed by this model.
    	points.add(point);
    }

	
    private void initialize(Point3D firstPoint) {
    	this.firstPoint = firstPoint;
    
        mesh = new TriangleMesh();        
    }
	
	
	public Point3D getLastPoint() {
		Point3D point = null;

		// Counts only points passed to addPoint, so this returns null until one is added, even
		// though the constructor point is set.
		if (getPointCount() > 0) {
			point = points.get(points.size()-1);
		}
		
		return point;
	}
	
	
	public TriangleMesh getMesh() {
		// Two added points make the first triangle, so this is the least count for a non-empty
		// mesh.
		if (getPointCount() < 2) {
			throw new IllegalStateException("No triangles defined.");
		}
		
		return mesh;
	}
	
	
	public int getPointCount() {
		return points.size();
	}
	
    
    public int getTriangleCount() {
    	return triangleCount;
    }    
}
