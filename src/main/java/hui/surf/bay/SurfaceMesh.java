package hui.surf.bay;

import java.util.ArrayList;

import javafx.geometry.Point3D;
import javafx.scene.shape.TriangleMesh;

/**
 * Joins added points as a triangle strip, where triangle i uses points i, i+1 and i+2.
 */
public class SurfaceMesh {

	private ArrayList<Point3D> points = new ArrayList<Point3D>();

	private TriangleMesh mesh;  
    private int triangleCount = 0;
	    
	
	public SurfaceMesh() {
		initialize();		
	}
	
	
    public void addPoint(Point3D point) {
    	if (getPointCount() >= 2) {    		
            triangleCount++;
    	} 
    	
    	// Add the point to the list managed by this model.
    	points.add(point);
    }
    
    
    private void initialize() {
        mesh = new TriangleMesh();        
    }
	
	
	public Point3D getLastPoint() {
		Point3D point = null;

		if (getPointCount() > 0) {
			point = points.get(points.size()-1);
		}
		
		return point;
	}
	
	
	public TriangleMesh getMesh() {
		if (getPointCount() < 3) {
			throw new IllegalStateException("No triangles defined.");
		}
		
		int triangles = getPointCount()-2;
		
			
		// Triangle indices start at 0, matching the vertex order of a freshly created mesh. For
		// example, 5 points give 3 triangles. The winding of a strip alternates, so each triangle
		// is added a second time with the opposite winding and shows from both sides despite
		// back-face culling.
		initialize();
		int index = 0;
		for(int i = 0; i < triangles; i++) {
		    MeshFactory.addTriangle(index, points.get(i+0), points.get(i+1), points.get(i+2), mesh);
		    index++;
		    MeshFactory.addTriangle(index, points.get(i+2), points.get(i+1), points.get(i+0), mesh);
		    index++;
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
