/*
 * Static helpers that build JavaFX meshes and scene nodes: single triangles, a flat line grid, a
 * box-bounded quad, a cone, an axis group and a marker sphere. The three addTriangle overloads
 * turn their inputs into Vertex objects and funnel into the Vertex version, which appends three
 * points, three texture coordinates and one face. createBoxMesh and ContourMesh rely on that
 * append order to compute face indices from a triangle count. Numbers for display pass through one
 * shared static formatter.
 */
package hui.surf.bay;

import java.text.NumberFormat;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;

public class MeshFactory {

	/**
	 * Positions of x, y and z in the double arrays taken by the array overload of addTriangle.
	 */
	private static int xIndex = 0;
	private static int yIndex = 1;
	private static int zIndex = 2;
	
	/**
	 * One NumberFormat shared by all callers of formatNumber, fixed to exactly two fraction digits
	 * by the static block. NumberFormat instances are not synchronized, so concurrent callers
	 * share its state.
	 */
	private static NumberFormat formatter = NumberFormat.getInstance();
	
	static {
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
	}

	static String[] emptyNames = {};
	
	
	
	/**
	 * Add a single triangle to a mesh beging constructed.
	 * 
	 * @param index of the triangle being added
	 * @param first point
	 * @param second point
	 * @param third point
	 * @param mesh to add the triangle to
	 */
   public static void addTriangle(
			int index, Point3D first, Point3D second, Point3D third, TriangleMesh mesh) {
						  
		addTriangle(index, new Vertex(first.getX(), first.getY(), first.getZ()),
	                       new Vertex(second.getX(), second.getY(), second.getZ()),
	                       new Vertex(third.getX(), third.getY(), third.getZ()),
	                       mesh);
	}

	
	
	/**
	 * Add a single triangle to a mesh beging constructed.
	 * 
	 * @param index of the triangle being added
	 * @param first point
	 * @param second point
	 * @param third point
	 * @param mesh to add the triangle to
	 */
   public static void addTriangle(
			int index, double[] first, double[] second, double[] third, TriangleMesh mesh) {
						  
		// Each array must have at least three elements, read as x, y, z; texture coordinates come
		// out as 0,0 from the three-argument Vertex constructor.
		addTriangle(index, new Vertex(first[xIndex], first[yIndex], first[zIndex]),
	                       new Vertex(second[xIndex], second[yIndex], second[zIndex]),
	                       new Vertex(third[xIndex], third[yIndex], third[zIndex]),
	                       mesh);
	}
	
	
	/**
	 * Add a single triangle to a mesh beging constructed.
	 * 
	 * @param index of the triangle being added
	 * @param first point
	 * @param second point
	 * @param third point
	 * @param mesh to add the triangle to
	 */
	public static void addTriangle(
			int index, Vertex first, Vertex second, Vertex third, TriangleMesh mesh) {
						  
		// Each vertex adds one point and one texture coordinate, so after this call the point and
		// tex coord lists hold the same number of entries per triangle.
		mesh.getPoints().addAll(first.getPosition());
		mesh.getPoints().addAll(second.getPosition());
		mesh.getPoints().addAll(third.getPosition());

		mesh.getTexCoords().addAll(first.getTexCoords());
		mesh.getTexCoords().addAll(second.getTexCoords());
		mesh.getTexCoords().addAll(third.getTexCoords());
		
		final int verticesPerTriangle = 3;
	    final int texCoordsPerVertex = 2;

	    // Correct only if the mesh already holds exactly 3*index points, that is, if every earlier
	    // point came from this method in order. For example, index 2 gives firstVertex 6 and faces
	    // {8,8,7,7,6,6}, so point and tex coord indices are equal.
	    final int firstVertex = verticesPerTriangle * index;

		// Each face lists a point index and a tex coord index per vertex,
		// here with the three vertices in reverse order.
		int[] faces = {
				             2 + firstVertex, 2 + firstVertex, 1 + firstVertex, 1 + firstVertex, 0 + firstVertex, 0 + firstVertex
	                  };	    
		
		mesh.getFaces().addAll(faces);
	}

	
	
	public static Sphere createMarker() {
		
		PhongMaterial material = new PhongMaterial();
		material.setDiffuseColor(Color.DARKRED);
		material.setSpecularColor(Color.RED);
		
	    // Sphere of radius 5 in dark red with red highlights.
	    Sphere sphere = new Sphere(5.0);  // radius
	    sphere.setMaterial(material);
	    
	    // Moves the marker 50 units toward negative z from wherever its parent places it.
	    sphere.setTranslateZ(-50);
	    
	    return sphere;
	}
	
	
	/**
	 * Creates a wire mesh (grid) surface view useful for background or reference modeling.
	 * The number of segments in the X and Y axes can be provided.
	 * 
	 * @param xSegments
	 * @param ySegments
	 * @param scale
	 * @param diffuseColor
	 * @param specularColor
	 * @return the wire mesh view
	 */
	public static MeshView createWireView(
			                            int xSegments, int ySegments, float scale, Color diffuseColor, Color specularColor) {
		
		// The grid lies in the z = 0 plane and spans -10*scale to 10*scale on x and y.
		TriangleMesh mesh = createGridMesh(xSegments, ySegments, scale);
		
	    MeshView view = new MeshView(mesh);
	
	    // Configure material
	    PhongMaterial material = new PhongMaterial();
	    material.setDiffuseColor(diffuseColor);
	    material.setSpecularColor(specularColor);
	
	    view.setMaterial(material);
	    // LINE mode draws only triangle edges, so the grid shows as wireframe, including each
	    // cell's diagonal.
	    view.setDrawMode(DrawMode.LINE);
	    view.setCullFace(CullFace.BACK);
	    
	    return view;
	}
	
	
	/**
	 * Builds a (xSegments+1) by (ySegments+1) point grid in the z = 0 plane with two triangles per
	 * cell; both segment counts need to be positive for the divisions below.
	 */
	public static TriangleMesh createGridMesh(int xSegments, int ySegments, float scale) {
		
		// Two triangles per cell, each taking six ints (a point index and a tex coord index for
		// each of three vertices); a 2 by 1 grid needs 24 ints.
		int xFaceCount = xSegments * ySegments * 2 * 6;
		
        final int xPointCount = xSegments + 1;
        final int yPointCount = ySegments + 1;
        final int pointCount = xPointCount * yPointCount;
        final int coordCount = pointCount * 3;      // X, Y and Z coords.
        final int textCoordCount = pointCount * 2;  // Just U and V coords.

        float points[] = new float[coordCount];
        float textCoords[] = new float[textCoordCount];
        int faces[] = new int[xFaceCount];

        for (int y = 0; y <= ySegments; ++y) {
        
        	float lerpY = ((float) y) / ySegments;
            // Linear interpolation from -10 to 10; with ySegments 4, y = 1 gives lerpY 0.25 and
            // yPos -5.
            double yPos = (1 - lerpY) * -10 + lerpY * 10;
        
            for (int x = 0; x <= xSegments; ++x) {
            
            	float lerpX = ((float) x) / xSegments;
                double xPos = (1 - lerpX) * -10 + lerpX * 10;

                // Point array is grouped by xyz
                int pointIndex = (y * xPointCount * 3) + (x * 3);
                // The cast binds to xPos before the multiply, so the float result is xPos times
                // scale.
                points[pointIndex + 0] = (float) xPos * scale;
                points[pointIndex + 1] = (float) yPos * scale;
                points[pointIndex + 2] = 0;

                // One tex coord per point in the same row-major order, so a point's index equals
                // its tex coord index.
                int textCoordIndex = (y * xPointCount * 2) + (x * 2);
                textCoords[textCoordIndex + 0] = lerpX;  // U
                textCoords[textCoordIndex + 1] = lerpY;  // V
             }   
        }        
        
        for (int y = 0; y < ySegments; ++y) {
            
        	for (int x = 0; x < xSegments; ++x) {
                
        		// Corners of the cell whose lower-left point is (x, y); with xSegments 2, cell
        		// (0,0) uses points 0, 1, 3 and 4.
        		int p00 = (y * xPointCount) + x;
                int p01 = p00 + 1;
                int p10 = p00 + xPointCount;
                int p11 = p10 + 1;
                
                // Same values as the point indices, because texture coordinates follow the point
                // layout one to one.
                int t00 = (y * xPointCount) + x;
                int t01 = t00 + 1;
                int t10 = t00 + xPointCount;
                int t11 = t10 + 1;

                // Each cell owns 12 consecutive ints, so cell (x, y) starts at (y*xSegments +
                // x)*12.
                int faceIndex = ((y * xSegments * 6) + (x * 6)) * 2;                                 
                faces[faceIndex + 0] = p00;
                faces[faceIndex + 1] = t00;
                faces[faceIndex + 2] = p10;
                faces[faceIndex + 3] = t10;
                faces[faceIndex + 4] = p11;
                faces[faceIndex + 5] = t11;
                
                faceIndex += 6;
                // The second triangle shares the p00 to p11 diagonal with the first, and together
                // they cover the cell.
                faces[faceIndex + 0] = p11;
                faces[faceIndex + 1] = t11;
                faces[faceIndex + 2] = p01;
                faces[faceIndex + 3] = t01;
                faces[faceIndex + 4] = p00;
                faces[faceIndex + 5] = t00;
             }
        }

        TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().addAll(points);
        mesh.getTexCoords().addAll(textCoords);
        mesh.getFaces().addAll(faces);
        
        return mesh;
	}

	
	@SuppressWarnings("unused")
	public static TriangleMesh createBoundsMesh(double xMin, double yMin, double zMin, 
			                                    double xMax, double yMax, double zMax, 
			                                    int xSegments, int ySegments, int zSegments, 
			                                    double scale) {
		
		// Logs the requested bounds to standard output, each number with two decimals.
		System.out.println("t-mesh add:  min: (" + formatNumber(xMin) + "," + formatNumber(yMin) + formatNumber(zMin) +
				                   ") ... (" + formatNumber(xMax) + "," + formatNumber(yMax) + "," + formatNumber(zMax ));
	
		// Same sizing and cell layout as createGridMesh.
		int xFaceCount = xSegments * ySegments * 2 * 6;
		
        final int xPointCount = xSegments + 1;
        final int yPointCount = ySegments + 1;
        final int pointCount = xPointCount * yPointCount;
        final int coordCount = pointCount * 3;      // X, Y and Z coords.
        final int textCoordCount = pointCount * 2;  // Just U and V coords.

        float points[] = new float[coordCount];
        float textCoords[] = new float[textCoordCount];
        int faces[] = new int[xFaceCount];

        double xPos = 0, yPos = 0, zPos = 0;
        
        for (int z = 0; z <= zSegments; ++z) {
            
        	double lerpZ = z / zSegments;
        	zPos = (1.0 - lerpZ) * zMin + lerpZ * zMax;
	        
        	for (int y = 0; y <= ySegments; ++y) {
	        
	            double lerpY = y / ySegments;
	            yPos = (1.0 - lerpY) * yMin + lerpY * yMax;
	        
	            for (int x = 0; x <= xSegments; ++x) {
	            
	                double lerpX = x / xSegments;
	                xPos = (1.0 - lerpX) * xMin + lerpX * xMax;

	                // Point array is grouped by xyz
	                int pointIndex = (y * xPointCount * 3) + (x * 3);
	                points[pointIndex + 0] = (float) (xPos * scale);
	                points[pointIndex + 1] = (float) (yPos * scale);
	                points[pointIndex + 2] = (float) (zPos * scale);

	                int textCoordIndex = (y * xPointCount * 2) + (x * 2);
	                textCoords[textCoordIndex + 0] = (float) lerpX;  // U
	                textCoords[textCoordIndex + 1] = (float) lerpY;  // V
	             }   
	        }        
        }

        // Same two-triangles-per-cell face layout as createGridMesh, over the x and y segments
        // only.
        for (int y = 0; y < ySegments; ++y) {
            
        	for (int x = 0; x < xSegments; ++x) {
                
        		int p00 = (y * xPointCount) + x;
                int p01 = p00 + 1;
                int p10 = p00 + xPointCount;
                int p11 = p10 + 1;
                
                int t00 = (y * xPointCount) + x;
                int t01 = t00 + 1;
                int t10 = t00 + xPointCount;
                int t11 = t10 + 1;

                int faceIndex = ((y * xSegments * 6) + (x * 6)) * 2;                                 
                faces[faceIndex + 0] = p00;
                faces[faceIndex + 1] = t00;
                faces[faceIndex + 2] = p10;
                faces[faceIndex + 3] = t10;
                faces[faceIndex + 4] = p11;
                faces[faceIndex + 5] = t11;
                
                faceIndex += 6;
                faces[faceIndex + 0] = p11;
                faces[faceIndex + 1] = t11;
                faces[faceIndex + 2] = p01;
                faces[faceIndex + 3] = t01;
                faces[faceIndex + 4] = p00;
                faces[faceIndex + 5] = t00;
             }
        }

        TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().addAll(points);
        mesh.getTexCoords().addAll(textCoords);
        mesh.getFaces().addAll(faces);
        
        // The grid mesh built above is not returned; a simple box mesh is used instead.
        return createBoxMesh(xMin, yMin, zMin, xMax, yMax, zMax, scale);
	}
	
	
	/**
	 * Scales both corners, then spans them with one quadrilateral made of two triangles. The quad
	 * runs from the edge at (yMin, zMin) to the edge at (yMax, zMax), with x varying along each
	 * edge. UV corners 0,0 to 1,1 map one whole texture across it.
	 */
	public static TriangleMesh createBoxMesh(
			                               double xMin, double yMin, double zMin,
			                               double xMax, double yMax, double zMax,
			                               double scale) {
		
		double xMinScaled = xMin * scale, yMinScaled = yMin * scale, zMinScaled = zMin * scale;
		double xMaxScaled = xMax * scale, yMaxScaled = yMax * scale, zMaxScaled = zMax * scale;
		
		TriangleMesh mesh = new TriangleMesh();
				
		Vertex v0 = new Vertex(xMinScaled, yMinScaled, zMinScaled, 0.0, 0.0);
		Vertex v1 = new Vertex(xMaxScaled, yMinScaled, zMinScaled, 0.0, 1.0);
		Vertex v2 = new Vertex(xMaxScaled, yMaxScaled, zMaxScaled, 1.0, 1.0);
		Vertex v3 = new Vertex(xMinScaled, yMaxScaled, zMaxScaled, 1.0, 0.0);				
		
		// The mesh is new, so index 0 uses points 0 to 2 and index 1 uses points 3 to 5.
		int index = 0;
		addTriangle(index, v0, v1, v2, mesh);
		
		index++;
		addTriangle(index, v2, v3, v0, mesh);
				
		return mesh;
	}
	
	
	/**
	 * Returns group.
	 * 
	 * @param length
	 * @return
	 */
	public static Node createAxes(double length) {

		// Each axis is a Box centred on its own origin, so shifting it by half its length makes it
		// run from 0 to length along the positive axis.
		double thickness = 1.0;
		double halfLength = length / 2.0;
		
		// Red marks x, green y and blue z; each box sits in its own Group inside the returned
		// group.
		Group xGroup = new Group();
		Box xAxis = new Box(length, thickness, thickness);
		xGroup.getChildren().add(xAxis);

		PhongMaterial xAxisMaterial = new PhongMaterial();
		xAxisMaterial.setDiffuseColor(Color.DARKRED);
		xAxisMaterial.setSpecularColor(Color.RED);		
		xAxis.setMaterial(xAxisMaterial);		
		xAxis.setTranslateX(halfLength);
		
		Group yGroup = new Group();
		Box yAxis = new Box(thickness, length, thickness);
		yGroup.getChildren().add(yAxis);

		PhongMaterial yAxisMaterial = new PhongMaterial();
		yAxisMaterial.setDiffuseColor(Color.DARKGREEN);
		yAxisMaterial.setSpecularColor(Color.GREEN);		
		yAxis.setMaterial(yAxisMaterial);		
		yAxis.setTranslateY(halfLength);
		
		Group zGroup = new Group();
		Box zAxis = new Box(thickness, thickness, length);
		zGroup.getChildren().add(zAxis);

		PhongMaterial zAxisMaterial = new PhongMaterial();
		zAxisMaterial.setDiffuseColor(Color.DARKBLUE);
		zAxisMaterial.setSpecularColor(Color.BLUE);		
		zAxis.setMaterial(zAxisMaterial);		
		zAxis.setTranslateZ(halfLength);
		
		Group group = new Group();
		group.getChildren().addAll(xGroup, yGroup, zGroup);
		
		return group;
	}
	
	
	/**
     * Generates a 3d cone mesh with the given number of side triangles,
     * base radius and height.
     * 
     * @param tris
     * @param radius
     * @param height
     * @return
     */
    public static TriangleMesh createConeMesh(int tris, float radius, float height) {
        
    	// Point 0 is the apex at the origin.
    	TriangleMesh mesh = new TriangleMesh();
        
        mesh.getPoints().addAll(0, 0, 0);

        // d is the angle between rim points; f is a fixed starting phase. tris/2 is integer
        // division, so for odd tris it rounds down.
        double d = 2 * Math.PI / tris;
        double f = Math.PI/2.0 - Math.PI/ (tris/2);
        
        // Adds tris+1 rim points at height y = height, walking the angle down from d*tris to 0;
        // the first and last land at the same position. The point added at step i has index tris -
        // i + 1.
        int i = tris + 1;
        while (--i >= 0) {
            float x = (float) (radius * Math.cos(d * i - f));
            float z = (float) (radius * Math.sin(d * i - f));
            mesh.getPoints().addAll(x, height, z);
        }
        // Point tris+2 is the centre of the base circle.
        mesh.getPoints().addAll(0, height, 0);
        // Every face below uses this single texture coordinate, index 0.
        mesh.getTexCoords().addAll(0, 0);
        for (int i0 = 1; i0 <= tris; i0++) {
            // Per rim step, one side triangle joins the apex to rim points i0 and i0+1, and one
            // base triangle joins the base centre to the same pair in the opposite order. For tris
            // 4, faces use rim points 1 to 5.
            mesh.getFaces().addAll(0, 0, i0+1, 0, i0, 0);
            mesh.getFaces().addAll(tris+2, 0, i0, 0, i0+1, 0);
        }
    	
        return mesh;
    }



	/**
	 * Formats numbers for display.
	 * 
	 * @param number
	 * @returns formatted string from the static number formatter.
	 */
	public static String formatNumber(double number) {
		// Always two fraction digits, for example 3.5 becomes "3.50" in a locale using a point as
		// the decimal mark.
		return formatter.format(number);
	}	
}
