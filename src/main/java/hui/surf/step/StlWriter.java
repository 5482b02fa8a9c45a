package hui.surf.step;

import app.geometry.Vec3D;
import hui.surf.export.Unit;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;

// ----------------------------------------------------------------------------
/**
* Converts {@link Board}s to STL triangle meshes.
*
*/

public class StlWriter extends MeshExporter {

// ----------------------------------------------------------------------------
/**	True for the binary format and false for the ASCII version. */
private boolean binary = false ;
public boolean isBinary() {
	return binary ;
}
// ----------------------------------------------------------------------------
/**
* Constructs a writer with the desired properties.
*
* @param binary True for the binary format and false for the ASCII version. 
*/

public StlWriter( boolean binary, Unit units, boolean yUp, double resolution ) {
	super( units, yUp, resolution ) ;
	this.binary = binary ;
}

// ----------------------------------------------------------------------------
/**
* Writes the given facets to the given file as a triangle mesh.
*
* @param file The file to write to.
* @param points Array of points to write.
* @param indices groups of 4 indices into the array of points.
* @throws IOException
*/

@Override
protected void writeFacets(File file, ArrayList<SurfacePoint> points, ArrayList<Integer> indices) throws IOException {
	if ( binary ) {
		writeBinary( file, points, indices ) ;
	} else {
		writeAscii( file, points, indices ) ;
	}
}

// ----------------------------------------------------------------------------
/**
* Writes the given facets to the given file as an ASCII triangle mesh.
*
* @param file The file to write to.
* @param points Array of points to write.
* @param indices groups of 4 indices into the array of points.
* @throws IOException
*/

private void writeAscii(File file, ArrayList<SurfacePoint> points, ArrayList<Integer> indices) throws IOException {
	DecimalFormat fmt = createFormat() ;
	BufferedWriter writer = openWriter( file ) ;
	// The same name opens the solid here and closes it after the loop, so the header and the
	// trailing endsolid line stay matched.
	String solidName = "ourCoolSolid" ;
	writer.write( "solid " + solidName + "\n" ) ;
	
	// Indices are consumed four at a time, one quad per group; if the list length is not a
	// multiple of four, the last group reads past the end of the list and throws.
	for ( int i = 0 ; i < indices.size() ; i += 4 ) {
		Vec3D p0 = points.get( indices.get( i+0 ) ).position ;
		Vec3D p1 = points.get( indices.get( i+1 ) ).position ;
		Vec3D p2 = points.get( indices.get( i+2 ) ).position ;
		Vec3D p3 = points.get( indices.get( i+3 ) ).position ;
		// Both triangles reuse this one normal, so the second triangle gets the normal of the
		// first even if the quad's corners are not coplanar.
		Vec3D normal = computeNormal( p0, p1, p2 ) ;

		// Each quad is written as two triangles sharing the same normal.
		
		writer.write( "facet normal " + fmt.format( normal.getX() ) + " " + fmt.format( normal.getY() ) + " " + fmt.format( normal.getZ() ) + "\n" ) ;
		writer.write( "\touter loop\n" ) ;
		writer.write( "\t\tvertex " + fmt.format( p0.getX() ) + " " + fmt.format( p0.getY() ) + " " + fmt.format( p0.getZ() ) + "\n" ) ;
		writer.write( "\t\tvertex " + fmt.format( p1.getX() ) + " " + fmt.format( p1.getY() ) + " " + fmt.format( p1.getZ() ) + "\n" ) ;
		writer.write( "\t\tvertex " + fmt.format( p2.getX() ) + " " + fmt.format( p2.getY() ) + " " + fmt.format( p2.getZ() ) + "\n" ) ;
		writer.write( "\tendloop\n" ) ;
		writer.write( "endfacet\n" ) ;

		writer.write( "facet normal " + fmt.format( normal.getX() ) + " " + fmt.format( normal.getY() ) + " " + fmt.format( normal.getZ() ) + "\n" ) ;
		writer.write( "\touter loop\n" ) ;
		// The second triangle p2, p3, p0 splits the quad along the p0 to p2 diagonal and keeps the
		// same winding as p0, p1, p2.
		writer.write( "\t\tvertex " + fmt.format( p2.getX() ) + " " + fmt.format( p2.getY() ) + " " + fmt.format( p2.getZ() ) + "\n" ) ;
		writer.write( "\t\tvertex " + fmt.format( p3.getX() ) + " " + fmt.format( p3.getY() ) + " " + fmt.format( p3.getZ() ) + "\n" ) ;
		writer.write( "\t\tvertex " + fmt.format( p0.getX() ) + " " + fmt.format( p0.getY() ) + " " + fmt.format( p0.getZ() ) + "\n" ) ;
		writer.write( "\tendloop\n" ) ;
		writer.write( "endfacet\n" ) ;
	}

	writer.write( "endsolid " + solidName + "\n" ) ;
	writer.close() ;
}

// ----------------------------------------------------------------------------
/**
* Writes the given facets to the given file as a binary triangle mesh.
*
* @param file The file to write to.
* @param points Array of points to write.
* @param indices groups of 4 indices into the array of points.
* @throws IOException
*/

private void writeBinary( File file, ArrayList<SurfacePoint> points, ArrayList<Integer> indices ) throws IOException {
	// Two triangles per quad:
	int n = indices.size() / 4 * 2 ;
	// Write the contents of the lists into a byte array.
	ByteBuffer bb = ByteBuffer.allocate( 80 + 4 + 50 * n ) ;
	// Binary STL stores every number little-endian, while ByteBuffer defaults to big-endian;
	// without this the count and every float would be byte-swapped.
	bb.order( ByteOrder.LITTLE_ENDIAN ) ;
	// Empty 80 byte header.
	for ( int i = 0 ; i < 80 ; i++ ) {
		bb.put( (byte) 0 ) ;
	}
	// The triangle count must equal the number of 50-byte records that follow; here that is two
	// per quad.
	bb.putInt( n ) ;
	for ( int i = 0, n2 = indices.size() ; i < n2 ; i += 4 ) {
		Vec3D p0 = points.get( indices.get( i+0 ) ).position ;
		Vec3D p1 = points.get( indices.get( i+1 ) ).position ;
		Vec3D p2 = points.get( indices.get( i+2 ) ).position ;
		Vec3D p3 = points.get( indices.get( i+3 ) ).position ;
		Vec3D normal = computeNormal( p0, p1, p2 ) ;
		bb.putFloat( (float) normal.getX() ) ;
		bb.putFloat( (float) normal.getY() ) ;
		bb.putFloat( (float) normal.getZ() ) ;
		bb.putFloat( (float) p0.getX() ) ;
		bb.putFloat( (float) p0.getY() ) ;
		bb.putFloat( (float) p0.getZ() ) ;
		bb.putFloat( (float) p1.getX() ) ;
		bb.putFloat( (float) p1.getY() ) ;
		bb.putFloat( (float) p1.getZ() ) ;
		bb.putFloat( (float) p2.getX() ) ;
		bb.putFloat( (float) p2.getY() ) ;
		bb.putFloat( (float) p2.getZ() ) ;
		// Two-byte attribute field, left zero; with the normal and three vertices (12 floats, 48
		// bytes) it completes the 50-byte record. Both triangles of a quad are written in one loop
		// pass.
		bb.putShort( (short) 0 ) ;
		bb.putFloat( (float) normal.getX() ) ;
		bb.putFloat( (float) normal.getY() ) ;
		bb.putFloat( (float) normal.getZ() ) ;
		bb.putFloat( (float) p2.getX() ) ;
		bb.putFloat( (float) p2.getY() ) ;
		bb.putFloat( (float) p2.getZ() ) ;
		bb.putFloat( (float) p3.getX() ) ;
		bb.putFloat( (float) p3.getY() ) ;
		bb.putFloat( (float) p3.getZ() ) ;
		bb.putFloat( (float) p0.getX() ) ;
		bb.putFloat( (float) p0.getY() ) ;
		bb.putFloat( (float) p0.getZ() ) ;
		bb.putShort( (short) 0 ) ;
	}

	BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( file ) ) ;
	// The buffer is sized to fill exactly, so the whole backing array is the file with no unused
	// tail. For example, two quads give n = 4 triangles and 80 + 4 + 200 = 284 bytes.
	bos.write( bb.array() ) ;
	bos.close() ;
}


}
