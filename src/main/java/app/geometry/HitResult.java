package app.geometry;

/**
 *  A structure for returning information about intersection queries.
 *
 *  Access methods are provided to access values of members.
 */
public class HitResult {
  /** The point at which an object was hit. */
  private Vec3 point;

  /** The distance from ray origin of the hit point. */
  private float distance;

  /** Default constructor. */
  public HitResult ( ) {
    // The point starts as a zero vector so setPoint can copy into it instead of replacing the
    // reference.
    point = new Vec3();
  }

  /**
   *  Access the point at which an object was hit.
   *  @return The point at which an object was hit.
   */
  public Vec3 getPoint ( ) {
    return point;
  }

  /**
   *  Set the point field
   *  @param p The point to set
   */
  public void setPoint ( Vec3 p ) {
    // Copies the components, so later changes to p do not move the stored hit point.
    point.set(p);
  }

  /**
   *  Access the distance from the ray origin of the hit point.
   *  @return The distance from the ray origin
   */
  public float getDistance ( ) {
    return distance;
  }
  /**
   *  Set the distance from a ray origin of the hit point.
   *  @param d The distance to set
   */
  public void setDistance ( float d ) {
    distance = d;
  }

}
