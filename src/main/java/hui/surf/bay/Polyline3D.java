/*
 * Draws a list of 3D points as a filled mesh inside a Group, choosing a flat ribbon or a
 * three-sided tube per point. The constructor fills the mesh in one build method first, then wraps
 * it in a MeshView with a single-colour Phong material. It adds a white ambient light scoped to
 * that view only. Both builds add one tex coord and reference it from every face.
 */
package hui.surf.bay;

import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * A 3d polyline drawn as a filled triangle mesh.
 */
public class Polyline3D extends Group {
	
	public enum MeshStyle {
		RIBBON, TRIANGLE;
		
		/**
		 * Returns a separate array each call.
		 */
		public static MeshStyle[] allStyles() {
			return values().clone();
		}
		
		/**
		 * Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
		 * other.
		 */
		public static MeshStyle fromName(String name) {
			return Enum.valueOf(MeshStyle.class, name);
		}		
	}

	public List<Point3D> points;
	
	/**
	 * Ribbon height along z, or the scale of the tube cross-section.
	 */
	public int thickness = 2;      // Default thickness of 3d polyline in mesh.
	
	public Color color  = Color.WHITE;

	public MeshView meshView;
	public PhongMaterial material;
	
	private TriangleMesh mesh;
	
	public Polyline3D(List<Point3D> points, int thickness, Color color) {
		this(points, thickness, color, MeshStyle.RIBBON);
	}
	

	public Polyline3D(List<Point3D> points, int thickness, Color color, MeshStyle meshStyle) {
				
		this.points = points;
		this.thickness = thickness;
		this.color = color;
		
		setDepthTest(DepthTest.ENABLE);
		
		mesh = new TriangleMesh();
		
    	// Any style other than TRIANGLE builds a ribbon.
    	switch (meshStyle) {
			case TRIANGLE: buildTriangles(); break;
			default: buildRibbon();			
		}
    	
		meshView = new MeshView(mesh);  
		meshView.setDrawMode(DrawMode.FILL);
		
		material = new PhongMaterial(color);				
		material.setDiffuseColor(color);
		material.setSpecularColor(color);
		meshView.setMaterial(material);

		meshView.setCullFace(CullFace.BACK);
		
		AmbientLight ambient = new AmbientLight(Color.WHITE);
		// The scope limits this light to the mesh view, so other nodes in the scene are not lit by
		// it.
		ambient.getScope().add(meshView);
		getChildren().add(ambient);

		getChildren().add(meshView);
	}
	
	
	/**
	 * Builds a ribbon of triangles, offset by the thickness along the z axis.
	 */
	private void buildRibbon() {
				
		// Point k becomes vertex 2k, and vertex 2k+1 is the same point raised by thickness on z.
		for(Point3D point3D: this.points) {
			float x = (float) point3D.getX();
			float y = (float) point3D.getY();
			float z = (float) point3D.getZ();	

			this.mesh.getPoints().addAll(x, y, z);
			this.mesh.getPoints().addAll(x, y, z + thickness);
		}
		
	    this.mesh.getTexCoords().addAll(0, 0);
	    
	    // Each pass joins point k-1 (vertices i-2, i-1) to point k (i, i+1), where i = 2k. It adds
	    // the quad's two triangles in both windings, so the ribbon shows from either side under
	    // back-face culling. Fewer than two points give no faces.
	    for(int i = 2; i < this.points.size() * 2; i = i += 2) {
	    	this.mesh.getFaces().addAll( i, 0, i-2, 0, i+1, 0);
   	    	this.mesh.getFaces().addAll( i+1, 0, i-2, 0, i-1, 0);
   	    	this.mesh.getFaces().addAll( i+1, 0, i-2, 0, i, 0);
   	    	this.mesh.getFaces().addAll( i-1, 0, i-2, 0, i+1, 0);
	    		
	    }
	}
	
	
	/**
	 * Adds 3 vertices around each point (a triangle cross-section)
	 * and joins them with faces to the vertices of the previous point.
	 */
	private void buildTriangles() {
		
		float k0 = 0.57735f;
		float k1 = 0.288675f;
		float k2 = 0.5f;
		float k3 = 0.204124f;
		
		// Offsets below scale with half the thickness.
		float halfThickness = new Float(thickness / 2.0);
		
		// Point k gets vertices 3k, 3k+1 and 3k+2, set around it by the fixed factors, all at the
		// same z offset.
		for(Point3D point3D: this.points) {
			float x = (float) point3D.getX();
			float y = (float) point3D.getY();
			float z = (float) point3D.getZ();	

			this.mesh.getPoints().addAll( x - (k1*halfThickness), y - (k2*halfThickness),  z - (k3*halfThickness) );
			this.mesh.getPoints().addAll( x - (k1*halfThickness), y + (k2*halfThickness), z - (k3*halfThickness) );
			this.mesh.getPoints().addAll( x + (k0*halfThickness), y + (k2*halfThickness), z - (k3*halfThickness) );
		}
		
        this.mesh.getTexCoords().addAll(0,0);
	    
	    // Caps the tube at the first point.
	    this.mesh.getFaces().addAll( 0, 0, 1, 0, 2, 0);

	    // Joins the cross-section of point k-1 (vertices i-3 to i-1) with that of point k (i to
	    // i+2), i = 3k, using two triangles per side of the tube.
	    for(int i = 3; i < this.points.size() * 3; i = i += 3) {
	    	this.mesh.getFaces().addAll( i+2, 0, i-2, 0, i+1, 0);
   	    	this.mesh.getFaces().addAll( i+2, 0, i-1, 0, i-2, 0);
   	    	this.mesh.getFaces().addAll( i+2, 0, i-3, 0, i-1, 0);
   	    	
   	    	this.mesh.getFaces().addAll( i, 0, i-3,  0, i+2, 0);
   	    	this.mesh.getFaces().addAll( i, 0, i+1, 0, i-3, 0);
   	    	this.mesh.getFaces().addAll( i+1, 0, i-2, 0, i-3, 0);
	    		
	    }
	    
        // Caps the last cross-section with its vertices in reverse order; with two points this is
        // face 5, 4, 3.
        int i = this.points.size() * 3-1;
   	    this.mesh.getFaces().addAll( i, 0, i-1, 0, i-2, 0);
	}
		
	
	public TriangleMesh getMesh() {
		// The constructor always builds the mesh, so this holds after any constructor finishes.
		if (mesh == null) {
			throw new IllegalStateException("No polyline3d TriangleMesh defined.");
		}
		
		return mesh;
	}
}
