package hui.surf.step;

import app.geometry.Vec3D;

/** This class represents one surface point on a board. */

public final class SurfacePoint {

// ---------------------------------------------------------------------------
/**	The position in 3D space. */

public Vec3D position ;
// ---------------------------------------------------------------------------
/**	The surface normal at the position. */

public Vec3D normal ;
// ---------------------------------------------------------------------------
/**
* @param otherGuy The point to compare against.
*
* @return true if the two points are at most 0.00001 apart and the dot product of their normals is at least 0.99999.
*/

public boolean isNear( SurfacePoint otherGuy ) {
	// Minimum dot product of the normals:
	final double ANGLE = 0.99999 ;
	// Maximum distance between the positions:
	final double DISTANCE = 0.00001 ;
	
	// Get the euclidean distance between the points
	Vec3D p0 = new Vec3D() ;
	p0.setDifference( position, otherGuy.position ) ;
	// A NaN length or dot product compares false, so the negated tests count such a pair as near.
	boolean result =
			!( p0.getLength() > DISTANCE ) &&
			!( normal.dot( otherGuy.normal ) < ANGLE ) ;
	return result ;
}

// ---------------------------------------------------------------------------
/**
* Constructs a new point with the given position and normal.
*
* @param position The position in 3D space.
* @param normal The surface normal at that position.
*/

public SurfacePoint( Vec3D position, Vec3D normal ) {
	// The given vectors themselves are stored, so later changes through either reference are
	// shared.
	this.position = position ;
	this.normal = normal ;
}

}
