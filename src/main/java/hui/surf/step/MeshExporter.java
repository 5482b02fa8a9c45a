package hui.surf.step;

import hui.surf.bezier.ContourException;
import hui.surf.export.Unit;
import hui.surf.bezier.Slice;
import hui.surf.gcode.Board;
import app.geometry.Vec3D;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/** The base class for converting {@link Board}s to surface meshes. */

public abstract class MeshExporter extends ExporterBase {

// ----------------------------------------------------------------------------
/**	The units in which this exporter scales the mesh points. */

private Unit units ;
public Unit getUnits() {
	return units ;
}
// ----------------------------------------------------------------------------
/** The tessellation resolution. */

private double resolution ;
public double getResolution() {
	return resolution ;
}
// ----------------------------------------------------------------------------
/** True to swap the Y and Z axes when exporting. */

private boolean yUp ;

// ----------------------------------------------------------------------------
/**
* Default mesh property setter.
*
* @param units the unit used for this mesh.
* @param yUp the Y/Z axis setting.
* @param granularity the tessellation resolution.
*/

protected MeshExporter( Unit units, boolean yUp, double granularity ) {
	this.units = units ;
	this.yUp = yUp ;
	this.resolution = granularity ;
}

// ----------------------------------------------------------------------------
/**
* Computes the facet normal from three corner points.
*
* @return the unit normal of the triangle p0, p1, p2 (counter-clockwise seen from its front).
*/

protected Vec3D computeNormal( Vec3D p0, Vec3D p1, Vec3D p2 ) {
	// p1 is copied because subtract works in place, and p1 is a mesh position that other quads
	// share through the index list.
	Vec3D pt = p1.copy() ;
	pt.subtract( p0 ) ;
	Vec3D normal = pt.cross( p2.minus( p0 ) ) ;
	normal.normalize() ;
	return normal ;
}

// ----------------------------------------------------------------------------
/**
* Creates a number format for translating mesh vertex positions into text.
* Values are written with up to ten decimal places. 
*/

protected DecimalFormat createFormat() {
	// The '#' digits drop trailing zeros. For example, 2.0 becomes "2" and 0.12345678901 rounds to
	// "0.123456789".
	// Locale.ROOT keeps the decimal point a period whatever the default locale is.
	return new DecimalFormat( "#.##########", DecimalFormatSymbols.getInstance( Locale.ROOT ) ) ;
}

// ----------------------------------------------------------------------------
/**
* Writes the given facets to the given file.
*
* @param file The file to write to.
* @param points Array of points to write.
* @param indices groups of 4 indices into the array of points.
* @throws IOException
*/

protected abstract void writeFacets(File file, ArrayList<SurfacePoint> points, ArrayList<Integer> indices) throws IOException ;

// ----------------------------------------------------------------------------
/**
* Tessellates the board and returns the number of mesh points produced. 
*
* @param board The board to process.
* @return The number of mesh points.
* @throws ContourException if the board is null.
*/

public int countFacets( Board board ) throws ContourException {
	// Only this method rejects a null board; export passes it straight to tessellate.
	if ( board == null ) {
		throw new ContourException( "Empty Board" ) ;
	}

	ArrayList<SurfacePoint> points = new ArrayList<SurfacePoint>() ;
	ArrayList<Integer> indices = new ArrayList<Integer>() ;
	tessellate( board, points, indices, resolution ) ;
	// The point count is smaller than four per quad, because neighbouring quads share points
	// through the index list.
	return points.size() ;
}

// ----------------------------------------------------------------------------
/**
* Writes the board, tessellated according to the given granularity to the given file.
*
* @param board The board to write
* @param file The file to write to.
* @throws IOException
*/

@Override
public void export( Board board, File file ) throws IOException {
	ArrayList<SurfacePoint> points = new ArrayList<SurfacePoint>() ;
	ArrayList<Integer> indices = new ArrayList<Integer>() ;
	tessellate( board, points, indices, resolution ) ;
	// Tessellation works in board coordinates; scaling and any axis swap happen once, after all
	// points exist and before any facet is written.
	convertUnits( points ) ;
	writeFacets( file, points, indices ) ;
}

// ----------------------------------------------------------------------------
/**
* Scales the coordinates to the desired measurement unit, and optionally swaps
* the Y and Z axes. 
*/

private void convertUnits(ArrayList<SurfacePoint> points) {
	// The factor converts from centimetres, so board coordinates are taken to be in centimetres.
	double scale = Unit.CM.factorTo( units ) ;
	if ( yUp ) {
		for ( SurfacePoint point : points ) {
			point.position = point.position.scaled( scale ) ;

			// Switch Y and Z, turning about X so that the mesh is not mirrored inside out:
			double y1 = point.position.getY() ;
			point.position.setY( point.position.getZ() ) ;
			point.position.setZ( -y1 ) ;
			double y2 = point.normal.getY() ;
			point.normal.setY( point.normal.getZ() ) ;
			point.normal.setZ( -y2 ) ;
		}
	} else {
		for ( SurfacePoint point : points ) {
			point.position = point.position.scaled( scale ) ;
		}
	}
}

// ----------------------------------------------------------------------------
/**
* Tessellates the given board into a surface mesh consisting of a list of points
* and indices thereof. 
*
* @param board The board to process.
* @param points Gets a list of entries describing the position and normal of each vertex.
* @param indices Gets the point indices grouped into fours, one group per quad. 
*/

private void tessellate(Board board, ArrayList<SurfacePoint> points, ArrayList<Integer> indices, double granularity ) {
	// The length of the board along the X-axis.
	double length = board.getLength() ;

	double half = length / 2.  ;
	// Slices start at 1e-7 and the last one is clamped to length - 1e-7, so every slice lies
	// strictly inside the board.
	double x0 = 1e-7 ;
	double dx0 = stepSize( x0, half, granularity ) ;
	double x1 = dx0 ;
	// x2 is the X position of the slice after next, not a step length; a negative value means
	// there is no such slice.
	double x2 = x1 + stepSize( x1, half, granularity ) ;
	Slice.Interpolation prevSlice = null ;
	Slice.Interpolation curSlice = Slice.makeIntermediateSlice( board, x0, -1 ) ;
	double deltaY0 = board.getBottomAt( x0 ) ;
	boolean finished = false ;

	// Indices of the previous slice's points on the positive and on the mirrored half.
	int[] positiveQ2 = new int[ curSlice.getValues().length ] ;
	int[] negativeQ2 = new int[ positiveQ2.length ] ;
	for ( int i = 0 ; i < positiveQ2.length ; i++ ) {
		negativeQ2[ i ] = -1 ;
		positiveQ2[ i ] = -1 ;
	}
	
	while ( !finished ) {
		Slice.Interpolation nextSlice = Slice.makeIntermediateSlice( board, x1, -1 ) ;
		Slice.Interpolation nextNextSlice = null ;
		if ( x2 >= 0 ) {
			nextNextSlice = Slice.makeIntermediateSlice( board, x2, -1 ) ;
		}

		deltaY0 = board.getBottomAt( x0 ) ;
		double deltaY1 = board.getBottomAt( x1 ) ;
		
		double[][] curValues = curSlice.getValues() ;
		double[][] nextValues = nextSlice.getValues() ;
		int n = curValues.length ;
		// aIndexBase and fIndexBase locate the first quad's lowRight and highRight, the points at
		// slice value 0 of the current and next slice. The mirrored strip reuses them at its last
		// step, so both halves meet there.
		int aIndexBase = indices.size() ;
		int fIndexBase = indices.size() + 3 ;
		// Build a quad strip along the slice in n steps.
		int prevLow = -1 ;
		int prevHigh = -1 ;
		// n slice values give n - 1 quads per half. For example, n = 5 gives 4 quads on each side,
		// 8 per slice pair.
		for ( int i = 0 ; i < n - 1 ; i++ ) {
			int lowRight = prevLow ;
			int lowLeft = -1 ;
			int highRight = prevHigh ;

			// Reuse the point shared with the previous slice:
			if ( prevSlice != null ) {
				// The previous pass stored its highLeft here, which is the same slice position as
				// this lowLeft.
				lowLeft = positiveQ2[ i ] ;
			}
			
			// Produce the quad between the current and the next slice. 
			if ( lowRight == -1 ) {
				lowRight = points.size() ;
				points.add( new SurfacePoint(
						new Vec3D(x0, curValues[ i + 0 ][ 0 ], curValues[ i + 0 ][ 1 ] + deltaY0),
						computeVertexNormal(board, i + 0, prevSlice, curSlice, nextSlice, false) ) ) ;
			}
			if ( lowLeft == -1 ) {
				lowLeft = points.size() ;
				points.add( new SurfacePoint(
						new Vec3D(x0, curValues[ i + 1 ][ 0  ], curValues[ i + 1 ][ 1 ] + deltaY0),
						computeVertexNormal(board, i + 1, prevSlice, curSlice, nextSlice, false) ) ) ;
			}
			int highLeft = points.size() ;
			points.add( new SurfacePoint(
					new Vec3D(x1, nextValues[ i + 1 ][ 0  ], nextValues[ i + 1 ][ 1 ] + deltaY1),
					computeVertexNormal(board, i + 1, curSlice, nextSlice, nextNextSlice, false) ) ) ;
			if ( highRight == -1 ) {
				highRight = points.size() ;
				points.add( new SurfacePoint(
						new Vec3D(x1, nextValues[ i + 0 ][ 0 ], nextValues[ i + 0 ][ 1 ] + deltaY1),
						computeVertexNormal(board, i + 0, curSlice, nextSlice, nextNextSlice, false) ) ) ;
			}

			indices.add( lowRight ) ;
			indices.add( lowLeft ) ;
			indices.add( highLeft ) ;
			indices.add( highRight ) ;

			prevLow = lowLeft ;
			prevHigh = highLeft ;

			// Keep track of the new index for the following slice along.
			positiveQ2[ i ] = highLeft ;
		}
		
		// The mirrored strip starts from the last positive quad's lowLeft and highLeft, the points
		// at slice value n - 1, so the two halves share that edge instead of making negated
		// copies.
		int prevLeft = indices.get( indices.size() - 3 ) ;
		int prevRight = indices.get( indices.size() - 2 ) ;
		for ( int j=n-1 ; j>0 ; j-- ) {
			int left = prevLeft ;
			// At the last step, reuse the point at index 0 of the current slice from the first strip.
			int first = j == 1 ? indices.get( aIndexBase ) : -1 ;
			// At the last step, reuse the point at index 0 of the next slice from the first strip.
			int third = j == 1 ? indices.get( fIndexBase ) : -1 ;
			int right = prevRight ;
			// Reuse the point shared with the previous slice:
			if ( prevSlice != null && first == -1 ) {
				first = negativeQ2[ j ] ;
			}
			
			// Produce the mirrored quad with negated Y coordinates. 
			if ( left == -1 ) {
				left = points.size() ;
				points.add( new SurfacePoint(
						new Vec3D(x0, -curValues[ j - 0 ][ 0 ], curValues[ j - 0 ][ 1 ] + deltaY0),
						computeVertexNormal(board, j - 0, prevSlice, curSlice, nextSlice, true) ) ) ;
			}
			if ( first == -1 ) {
				first = points.size() ;
				points.add( new SurfacePoint(
						new Vec3D(x0, -curValues[ j - 1 ][ 0 ], curValues[ j - 1 ][ 1 ] + deltaY0),
						computeVertexNormal(board, j - 1, prevSlice, curSlice, nextSlice, true) ) ) ;
			}
			if ( third == -1 ) {
				third = points.size() ;
				points.add( new SurfacePoint(
						new Vec3D(x1, -nextValues[ j - 1 ][ 0 ], nextValues[ j - 1 ][ 1 ] + deltaY1),
						computeVertexNormal(board, j - 1, curSlice, nextSlice, nextNextSlice, true) ) ) ;
			}
			if ( right == -1 ) {
				right = points.size() ;
				points.add( new SurfacePoint(
						new Vec3D(x1, -nextValues[ j - 0 ][ 0 ], nextValues[ j - 0 ][ 1 ] + deltaY1),
						computeVertexNormal(board, j - 0, curSlice, nextSlice, nextNextSlice, true) ) ) ;
			}

			indices.add( left ) ;
			indices.add( first ) ;
			indices.add( third ) ;
			indices.add( right ) ;
	
			prevLeft = first ;
			prevRight = third ;

			// Keep track of the new index for the following slice along.
			negativeQ2[ j ] = third ;
		}

		x0 = x1 ;
		dx0 = stepSize( x0, half, granularity ) ;
		x1 += dx0 ;
		x2 = x1 + stepSize( x1, half, granularity ) ;
		deltaY0 = deltaY1 ;
		prevSlice = curSlice ;
		curSlice = nextSlice ;
		nextSlice = nextNextSlice ;
		// Stop once the current slice reaches the end. If the next slice overshoots, clamp it to
		// just inside the end and set x2 to -1, so the final pass has no slice after next and its
		// normals come from the previous slice alone.
		if ( x0 >= length - 1e-7 ) {
			finished = true ;
		} else if ( x2 > length ) {
			if ( x1 > length ) {
				x1 = length - 1e-7 ;
				x2 = -1. ;
			} else {
				x2 = length - 1e-7 ;
			}
		}
	}
}

// ----------------------------------------------------------------------------
/**
* Computes a normal for the point at the given index of the current slice.
* The first and last points use the slope of the bottom and deck profiles;
* the others use the neighbouring points of the adjacent slices.
*
* @param board The board.
* @param iIn The index into the slice's values.
* @param prevSlice The previous slice, or null.
* @param curSlice The slice to process.
* @param nextSlice The next slice, or null.
* @param mirror True if invoked for the mirrored side.
* @return The computed normal.
*/

private static Vec3D computeVertexNormal(Board board, int iIn, Slice.Interpolation prevSlice, Slice.Interpolation curSlice, Slice.Interpolation nextSlice, boolean mirror) {
	double x = curSlice.getX3() ;
	// Slice value 0 uses the bottom profile slope. A flat bottom gives (1,0,0) x (0,-1,0) =
	// (0,0,-1), pointing down; the deck case below gives (0,0,1).
	if ( iIn == 0 ) {
		double v = board.getBottom().getSlope( x ) ;
		Vec3D v1 = new Vec3D( 1., 0., (float) v ) ;
		v1.normalize() ;
		Vec3D v2 = v1.cross( new Vec3D( 0., -1., 0. ) ) ;
		v2.normalize() ;
		return v2 ;
	}

	double[][] cur = curSlice.getValues() ;
	if ( iIn == cur.length - 1 ) {
		double v = board.getDeck().getSlope( x ) ;
		Vec3D v1 = new Vec3D( 1., 0., (float) v ) ;
		v1.normalize() ;
		Vec3D v2 = v1.cross( new Vec3D( 0., 1., 0. ) ) ;
		v2.normalize() ;
		return v2 ;
	}

	// The position for the current point, where the normal is being calculated.
	Vec3D curPos = new Vec3D( x, cur[ iIn ][ 0 ], cur[ iIn ][ 1 ] + board.getBottomAt( x ) ) ;
	
	// This point is never at index 0 or n - 1, which returned above, so indices iIn - 1 and iIn +
	// 1 exist, provided the adjacent slice has as many values.
	if ( prevSlice == null ) {
		// We're at the beginning, fall back to using the points of the next slice:
		double[][] nextSliceRaw = nextSlice.getValues() ;
		double xn = nextSlice.getX3() ;
		double yn = board.getBottomAt( xn ) ;
		Vec3D nextRight = new Vec3D( xn, nextSliceRaw[ iIn - 1 ][ 0 ], nextSliceRaw[ iIn - 1 ][ 1 ] + yn ) ;
		Vec3D nextLeft = new Vec3D( xn, nextSliceRaw[ iIn + 1 ][ 0 ], nextSliceRaw[ iIn + 1 ][ 1 ] + yn ) ;
		nextRight = nextRight.minus( curPos ) ;
		nextLeft = nextLeft.minus( curPos ) ;
		Vec3D result = nextLeft.cross( nextRight ) ;
		result.normalize() ;
		if ( mirror ) { result.setY( - result.getY() ) ; }
		return result ;
	}
	
	if ( nextSlice == null ) {
		// We're at the end, fall back to using the points of the previous slice:
		double[][] prevSliceRaw = prevSlice.getValues() ;
		double xn = prevSlice.getX3() ;
		double yn = board.getBottomAt( xn ) ;
		Vec3D prevRight = new Vec3D( xn, prevSliceRaw[ iIn + 1 ][ 0 ], prevSliceRaw[ iIn + 1 ][ 1 ] + yn ) ;
		Vec3D prevLeft = new Vec3D( xn, prevSliceRaw[ iIn - 1 ][ 0 ], prevSliceRaw[ iIn - 1 ][ 1 ] + yn ) ;
		prevRight = prevRight.minus( curPos ) ;
		prevLeft = prevLeft.minus( curPos ) ;
		Vec3D result = prevLeft.cross( prevRight ) ;
		result.normalize() ;
		if ( mirror ) { result.setY( - result.getY() ) ; }
		return result ;
	}
	
	// Use the neighbouring points of both adjacent slices:
	double[][] prevSliceRaw = prevSlice.getValues() ;
	double[][] nextSliceRaw = nextSlice.getValues() ;
	double xp = prevSlice.getX3() ;
	double xn = nextSlice.getX3() ;
	double yp = board.getBottomAt( xp ) ;
	double yn = board.getBottomAt( xn ) ;
	Vec3D nextRight = new Vec3D( xn, nextSliceRaw[ iIn - 1 ][ 0 ], nextSliceRaw[ iIn - 1 ][ 1 ] + yn ) ;
	Vec3D nextLeft = new Vec3D( xn, nextSliceRaw[ iIn + 1 ][ 0 ], nextSliceRaw[ iIn + 1 ][ 1 ] + yn ) ;
	Vec3D prevRight = new Vec3D( xp, prevSliceRaw[ iIn + 1 ][ 0 ], prevSliceRaw[ iIn + 1 ][ 1 ] + yp ) ;
	Vec3D prevLeft = new Vec3D( xp, prevSliceRaw[ iIn - 1 ][ 0 ], prevSliceRaw[ iIn - 1 ][ 1 ] + yp ) ;
	
	// Compute the four potential normals for the center point and average them.
	nextRight = nextRight.minus( curPos ) ;
	nextLeft = nextLeft.minus( curPos ) ;
	prevRight = prevRight.minus( curPos ) ;
	prevLeft = prevLeft.minus( curPos ) ;
	nextRight.normalize() ;
	nextLeft.normalize() ;
	prevRight.normalize() ;
	prevLeft.normalize() ;
	Vec3D normal1 = nextLeft.cross( nextRight ) ;
	normal1.normalize() ;
	Vec3D normal2 = prevRight.cross( nextLeft ) ;
	normal2.normalize() ;
	Vec3D normal3 = prevLeft.cross( prevRight ) ;
	normal3.normalize() ;
	Vec3D normal4 = nextRight.cross( prevLeft ) ;
	normal4.normalize() ;
	
	// Averages the four unit normals of the fans between neighbouring edge directions, taken in
	// turn around the point.
	Vec3D result = normal1.plus( normal2 ).plus( normal3 ).plus( normal4 ) ;
	result.normalize() ;
	if ( mirror ) {
		// The mirrored side differs only in the sign of Y.
		result.setY( - result.getY() ) ;
	}
	return result ;
}

//---------------------------------------------------------------------------
/**
* Helper method: converts a range of [-1..1] into the range [0..36]. 
*/

private static int toBucket( double v ) {
	// For example, -1 gives 0, 0 gives 18 and 1 gives 36; the cast truncates toward zero.
	return (int) ( 36 * ( 0.5 * v + 0.5 ) ) ;
}

//---------------------------------------------------------------------------
/**
* Computes the size of the next step for stepping through the tessellation.
* Steps are smallest at the middle of the board and grow towards the ends.
*
* @param	pos	The current X position.
* @param	width	Half the board length along the X-direction.
* @param	gran	The tessellation resolution.
*/

private static double stepSize(double pos, double width, double gran) {
	double dt2 = ( 1. / gran ) * ( 0.005 ) ;
	double dr = gran * 150 + 70 ;
	double dt4 = 1. / dr ;
	// Smallest step size:
	double dt3 = Math.max(dt4, dt2) ;
	// The factor is 1 at pos = width and falls to 0 at pos = 0 and pos = 2 * width. With gran = 1
	// that gives 0.005 at the ends and 500/220, about 2.27, at the middle. gran must be positive,
	// because zero makes the result NaN.
	double dt = dt3 + ( 1. - Math.abs( width - pos ) / ( width ) ) * ( 500. / dr - dt3 ) ;
	return dt ;
}




}
