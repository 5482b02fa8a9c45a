package app.geometry;

/**
 *  A parameterized line in 3 dimensions.
 *
 *  A line is represented with a direction vector and an origin
 *  point.
 */
public class Line {
  /** The origin point. */
  private Vec3 origin;

  /** The direction vector. */
  private Vec3 direction;

  /** The component of the origin point normal to the direction. */
  private Vec3 normal;

  /** Default Constructor. */
  public Line ( ) {
    origin = new Vec3(0.0f, 0.0f, 0.0f);
    direction = new Vec3(1.0f, 0.0f, 0.0f);
    normal = new Vec3();
    // recalc throws if the direction is the zero vector, so every constructor and setter must run
    // it.
    recalc();
  }

  /**
   *  Construct a line from a direction vector and a point.
   *  @param p1 The direction vector, normalized on copy
   *  @param p2 The origin point
   */
  public Line ( Vec3 p1, Vec3 p2 ) {
    direction = new Vec3(p1);
    // Normalizing here keeps project and recalc valid, since both treat the direction as unit
    // length.
    direction.normalize();
    origin = new Vec3(p2);
    normal = new Vec3();
    recalc();
  }

  /**
   *  Set the direction vector; the given vector will be normalized.
   *  @param p1 The vector to set
   */
  public void setDirection ( Vec3 p1 ) {
    // This method writes the direction, not the origin; getDirection likewise returns the direction.
    direction.set(p1);
    direction.normalize();
    recalc();
  }
  /**
   *  Returns the direction vector.
   *  @return The direction vector
   */
  public Vec3 getDirection ( ) {
    return direction;
  }

  /**
   *  Set the origin point of the line.
   *  @param p1 The point to set
   */
  public void setOrigin ( Vec3 p1 ) {
    // This method writes the origin point, and getOrigin returns that point.
    origin.set(p1);
    recalc();
  }

  /**
   *  Returns the origin point of the line.
   *  @return The origin point
   */
  public Vec3 getOrigin ( ) {
    return origin;
  }

  /**
   *  Perform a perpendicular projection
   *  @param p1 Vector to project
   *  @param p2 The output projection
   */
  public void project ( Vec3 p1, Vec3 p2 ) {
    // The direction is unit length, so this dot product is the signed length of p1 along the line.
    float t = direction.dot(p1);
    p2.set(direction);
    p2.scale(t);
    // Adding the origin's component normal to the direction places the result on the line itself.
    p2.add(normal);
  }

  /**
   *  Find the closest point on a ray to a line
   *  @param p1 The ray origin point
   *  @param p2 The ray direction vector
   *  @param p3 The output point
   *  @return Returns true if a hit point was found.
   */
  public boolean intersect ( Vec3 p1, Vec3 p2, Vec3 p3 ) {
    Matrix2 mat = new Matrix2();

    // Builds the 2 x 2 system for the closest approach between the line and the ray.
    mat.set(0, 0, -direction.getLengthSquared());
    mat.set(1, 1, -p2.getLengthSquared());
    mat.set(0, 1, direction.dot(p2));
    mat.set(1, 0, mat.get(0, 1));

    // A parallel ray gives a zero determinant, and then no unique closest point exists.
    if ( Math.abs(mat.determinant()) == 0 ) {
      return false;
    }

    if ( ! mat.invert() ) {
      return false;
    }

    Vec2 vec = new Vec2();
    vec.setX(origin.dot(direction) - p1.dot(direction));
    vec.setY(p1.dot(p2) - origin.dot(p2));

    Vec2 param = new Vec2();
    mat.transformVector(vec, param);
    // A negative ray parameter puts the closest point behind the ray start, so the start point is
    // returned.
    if (param.getY() < 0) {
      p3.set(p1);
    } else {
      p3.set(direction);
      p3.scale(param.getX());
      p3.add(origin);
    }
    return true;
  }

  /**
   *  Recalculate the normal vector.
   */
  private void recalc ( ) {
    if (direction.getLengthSquared() == 0) {
      throw new RuntimeException("Line.recalc: ERROR: direction was the zero vector (not allowed)");
    }
    // Removes the origin's component along the direction; example: origin (2,3,0) with direction
    // (1,0,0) gives (0,3,0).
    normal.set(origin.minus(direction.scaled(origin.dot(direction))));
  }

}
