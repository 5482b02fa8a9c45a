package app.geometry;

/**
 *  A plane in three-dimensional space.
 */
public class Plane {
  /** The plane's normal vector. */
  private Vec3 normal;

  /** A point on the plane. */
  private Vec3 point;

  /** The plane equation's constant term. */
  float distance;

  /** Default constructor sets instance to the <em>xz</em>-plane. */
  public Plane ( ) {
    normal = new Vec3(0,1,0);
    point = new Vec3(0,0,0);
    // The default plane has normal (0,1,0) through the origin, giving a constant term of 0.
    recalc();
  }

  /**
   *  Constructor.
   *  @param p1 The normal vector, normalized on copy
   *  @param p2 The point on the plane
   */
  public Plane ( Vec3 p1, Vec3 p2 ) {
    normal = new Vec3(p1);
    // The normal must be unit length, because project and intersect use dot products as distances.
    normal.normalize();
    point = new Vec3(p2);
    recalc();
  }

  /**
   *  Set the normal vector; it will be normalized.
   *  @param p1 The normal vector as type Vec3.
   */
  public void setNormal ( Vec3 p1 ) {
    normal.set(p1);
    normal.normalize();
    recalc();
  }

  /**
   *  Return the normal vector.
   *  @return The normal vector
   */
  public Vec3 getNormal ( ) {
    return normal;
  }

  /**
   *  Set the point lying on the plane.
   *  @param p1 The point position vector
   */
  public void setPoint ( Vec3 p1 ) {
    point.set(p1);
    recalc();
  }

  /**
   *  Return the point on the plane.
   *  @return The point on the plane
   */
  public Vec3 getPoint ( ) {
    return point;
  }

  /**
   * Perform a perpendicular projection.
   * The function performs a projection of a point onto the plane and stores
   * the result in p2.
   *
   * @param p1 The point to be projected
   * @param p2 Result
   */
  public void project ( Vec3 p1, Vec3 p2 ) {
    // Signed distance of p1 from the plane, valid only because the normal is unit length.
    float d = normal.dot(p1) - distance;
    p2.set(p1.minus(normal.scaled(d)));
  }

  /**
   *  Calculate an intersection point with a ray.
   *
   *  @param p1 Ray starting point
   *  @param p2 Ray direction vector
   *  @param hit Hit result
   *  @return false if the ray is parallel to the plane
   */
  public boolean intersect ( Vec3 p1, Vec3 p2, HitResult hit ) {
    float dn = normal.dot(p2);
    // A ray parallel to the plane never meets it; hit is left unchanged.
    if ( dn == 0 ) {
      return false;
    }

    // A negative distance means the plane lies behind the ray start; it is still reported as a
    // hit.
    hit.setDistance((distance - normal.dot(p1)) / dn);
    hit.setPoint(p1.plus(p2.scaled(hit.getDistance())));
    return true;
  }

  /** Recalculate the constant term of the plane equation. */
  private void recalc ( ) {
    // Must rerun whenever the normal or point changes, or projections use a stale constant term.
    distance = normal.dot(point);
  }

} // end class Plane
