package hui.surf.step;

import hui.surf.export.Unit;
import app.geometry.Vec3D;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

// ----------------------------------------------------------------------------
/**
* Converts {@link hui.surf.gcode.Board}s to Wavefront OBJ meshes.
*
*/

public class ObjWriter extends MeshExporter {

// ----------------------------------------------------------------------------
/**	True to write a vertex normal for every vertex. */
private boolean vertexNormals ;

// ----------------------------------------------------------------------------
/**	True to write quads, false to split every quad into two triangles. */
private boolean quads ;

// ----------------------------------------------------------------------------
/**
* Constructs a writer with the desired properties.
*
* @param vertexNormals True to write vertex normals.
* @param quads True for quad faces, false for triangles.
* @param yUp True to swap the Y and Z axes.
* @param units The unit of the written coordinates.
* @param polygonFraction The tessellation resolution, 0.01 to 1.
*/

public ObjWriter( boolean vertexNormals, boolean quads, boolean yUp, Unit units, double polygonFraction ) {
	super( units, yUp, polygonFraction ) ;
	this.vertexNormals = vertexNormals ;
	this.quads = quads ;
}

// ----------------------------------------------------------------------------
/**
* Writes the vertices, the optional vertex normals and the faces to the given file.
*
* @param file The file to write to.
* @param points Array of points to write.
* @param indices groups of 4 indices into the array of points.
* @throws IOException
*/

@Override
protected void writeFacets( File file, ArrayList<SurfacePoint> points, ArrayList<Integer> indices ) throws IOException {
	DecimalFormat fmt = createFormat() ;
	BufferedWriter writer = openWriter( file ) ;
	// The header counts indices / 4 as quads, even when triangles are written. For example, 8
	// indices are reported as 2 quads but written as 4 faces.
	writer.write( "# " + points.size() + " vertices, " + ( indices.size() / 4 ) + " quads, units: " + getUnits() + "\n" ) ;
	writer.write( "o board\n" ) ;
	for ( SurfacePoint point : points ) {
		Vec3D p = point.position ;
		writer.write( "v " + fmt.format( p.getX() ) + " " + fmt.format( p.getY() ) + " " + fmt.format( p.getZ() ) + "\n" ) ;
	}
	// Normals are written in the same order as the vertices, so index n names both the vertex and
	// its normal.
	if ( vertexNormals ) {
		for ( SurfacePoint point : points ) {
			Vec3D n = point.normal ;
			writer.write( "vn " + fmt.format( n.getX() ) + " " + fmt.format( n.getY() ) + " " + fmt.format( n.getZ() ) + "\n" ) ;
		}
	}
	// OBJ indices count from 1; a vertex and its normal share the same index.
	for ( int i = 0 ; i < indices.size() ; i += 4 ) {
		String a = corner( indices.get( i+0 ) ) ;
		String b = corner( indices.get( i+1 ) ) ;
		String c = corner( indices.get( i+2 ) ) ;
		String d = corner( indices.get( i+3 ) ) ;
		if ( quads ) {
			writer.write( "f " + a + " " + b + " " + c + " " + d + "\n" ) ;
		} else {
			// The same p0 to p2 diagonal as the STL triangles, with the same winding.
			writer.write( "f " + a + " " + b + " " + c + "\n" ) ;
			// The second triangle closes the quad back to a. The quad 1 2 3 4 becomes "f 1 2 3"
			// and "f 3 4 1".
			writer.write( "f " + c + " " + d + " " + a + "\n" ) ;
		}
	}
	writer.close() ;
}

// ----------------------------------------------------------------------------
/**
* @return the face corner for the given zero-based point index: "v" or "v//vn".
*/

private String corner( int index ) {
	int n = index + 1 ;
	// Zero-based 0 becomes "1", or "1//1" with normals; the empty slot between the slashes means
	// no texture coordinate.
	return vertexNormals ? n + "//" + n : Integer.toString( n ) ;
}

}
