package app.geometry;

/**
 *  Describes a camera for determining direction.
 *
 *  The camera object consists of 4 vectors; origin, up, right,
 *  and forward.  This makes up a space in three dimensions for
 *  mapping object coordinates to viewing coordinates.
 */
public class Camera {

  /** Camera origin. */
  private Vec3 origin;

  /** Up vector. */
  private Vec3 up;

  /** Right vector. */
  private Vec3 right;

  /** Forward vector. */
  private Vec3 forward;

  /** Construct a camera at the origin looking down the z-axis. */
  public Camera ( ) {
    origin = new Vec3();
    up = new Vec3();
    right = new Vec3();
    forward = new Vec3();
    // The default frame has up +y, right +x and forward -z at the origin.
    setFrame(new Vec3(0, 1, 0), new Vec3(0,0,0),
      new Vec3(1, 0, 0), new Vec3(0, 0, -1));
  }

  /**
   *  Create a camera with a given up vector and origin.
   *  @param p1 The up vector of the camera
   *  @param p2 The origin point of the camera
   */
  public Camera ( Vec3 p1, Vec3 p2 ) {
    origin = new Vec3();
    up = new Vec3();
    right = new Vec3();
    forward = new Vec3();

    setOrigin(p2);
    // The origin must be set first, because setUp passes the current origin to setFrame.
    setUp(p1);
  }

  /**
   *  Create a camera with a given up vector, origin and right vector.
   *  @param p1 The up vector of the camera
   *  @param p2 The origin point of the camera
   *  @param p3 The right vector of the camera
   */
  public Camera ( Vec3 p1, Vec3 p2, Vec3 p3 ) {
    origin = new Vec3();
    up = new Vec3();
    right = new Vec3();
    forward = new Vec3();

    setOrigin(p2);
    // The origin must be set first, because setUpRight passes the current origin to setFrame.
    setUpRight(p1, p3);
  }

  /**
   *  Create a camera with all its vectors given.
   *  @param p1 The given up vector
   *  @param p2 The given origin point
   *  @param p3 The given right vector
   *  @param p4 The given forward vector
   */
  public Camera ( Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4 ) {
    origin = new Vec3();
    up = new Vec3();
    right = new Vec3();
    forward = new Vec3();

    setFrame(p1, p2, p3, p4);
  }

  /**
   *  Set the origin.
   *
   *  @param p The given origin point
   */
  public void setOrigin ( Vec3 p ) {
    origin.set(p);
  }

  /**
   *  Return the origin.
   *
   *  @return A copy of the origin position vector
   */
  public Vec3 getOrigin ( ) {
    // Returns a copy, unlike the axis getters, which return the stored vectors.
    return new Vec3(origin);
  }

  /**
   *  Set all axes of the camera.
   *
   *  @param p1 The up vector as type Vec3
   *  @param p2 The right vector as type Vec3
   *  @param p3 The forward vector as type Vec3
   */
  public void setAxes ( Vec3 p1, Vec3 p2, Vec3 p3 ) {
    setFrame(p1, origin, p2, p3);
  }

  /**
   *  Set the up vector.
   *
   *  Calculates the other two axes.
   *  @param p1 The given up vector for the camera.
   */
  public void setUp ( Vec3 p1 ) {
    Vec3 tmp1 = new Vec3();
    // For a zero up vector perpendicular returns false and tmp1 stays zero, so the frame
    // degenerates.
    MathUtil.perpendicular(p1, tmp1);
    // The cross product is orthogonal to both up and the chosen right vector.
    Vec3 tmp2 = p1.cross(tmp1);
    setFrame(p1, origin, tmp1, tmp2);
  }

  /**
   *  Set up and right vector.
   *
   *  Calculates the forward vector.
   *  @param p1 The given up vector.
   *  @param p2 The given right vector.
   */
  public void setUpRight ( Vec3 p1, Vec3 p2 ) {
    // The forward vector comes from up x right; the other axes are not made orthogonal to each
    // other.
    Vec3 tmp = p1.cross(p2);
    setFrame(p1, origin, p2, tmp);
  }

  /**
   *  Return the up vector.
   *
   *  @return A reference to the up vector of the camera.
   */
  public Vec3 getUp ( ) {
    return up;
  }

  /**
   *  Return the right vector.
   *
   *  @return A reference to the right vector of the
   *   camera.
   */
  public Vec3 getRight ( ) {
    return right;
  }

  /**
   *  Return the forward vector.
   *
   *  @return A reference to the forward vector of the camera.
   */
  public Vec3 getForward ( ) {
    return forward;
  }

  /**
   * Perform a perpendicular projection of a point onto the camera's plane.
   * The offset of the projected point from the origin along the right
   * and forward vectors is stored in n1.
   *
   * @param p1 The point to be projected
   * @param p2 The projected point coordinate
   * @param n1 The offset vector
   */
  public void projectToScreen ( Vec3 p1, Vec3 p2, Vec2 n1 ) {
    // Reuses p2 as scratch space, so p1 and p2 must be different objects.
    p2.setDifference(p1, origin);
    float n = up.dot(p2);

    Vec3 op = new Vec3();
    op.set(up);
    op.scale(n);
    // Removes the offset along up, which leaves the point in the plane through origin spanned by
    // right and forward.
    p2.setDifference(p2, op);
    // Gives plane coordinates only when right and forward are orthogonal unit vectors.
    n1.setXY(p2.dot(right), p2.dot(forward));
    p2.add(origin);
  }

  /** Compute a pick ray.
   *
   *  The method calculates the intersection between the camera's plane
   *  and a ray given by a starting point and a direction.
   *
   *  @param p1 The starting point of the ray in world coordinates.
   *  @param p2 The ray direction vector.
   *  @param hit The hit result.
   *  @param n1 The offset vector.
   *  @return false if the ray is parallel to the camera's plane.
   */
  public boolean pickPoint ( Vec3 p1, Vec3 p2, HitResult hit, Vec2 n1 ) {
    float val =  p2.dot(up);
    // A ray parallel to the camera plane cannot meet it.
    if ( val == 0 ) {
      return false;
    }

    Vec3 op = new Vec3();
    op.setDifference(origin, p1);
    // A ray parameter in units of p2's length; it is the distance only when p2 is unit length.
    float t = op.dot(up) / val;

    Vec3 tmp = new Vec3();
    tmp.set(p2);
    tmp.scale(t);
    tmp.add(p1);
    hit.setPoint(tmp);
    hit.setDistance(t);

    // offset vector
    op.setDifference(hit.getPoint(), origin);
    n1.setXY(op.dot(right), op.dot(forward));

    return true;
  }

  /**
   *  Sets all vectors of the frame and normalizes the axes.
   *
   *  @param p1 The given up vector
   *  @param p2 The given origin point
   *  @param p3 The given right vector
   *  @param p4 The given forward vector
   */
  private void setFrame ( Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4 ) {
    // The origin is copied before up is normalized; when p2 is this origin the copy onto itself
    // leaves it unchanged.
    up.set(p1);
    origin.set(p2);
    right.set(p3);
    forward.set(p4);

    // Only normalized, never made orthogonal, so callers must pass perpendicular axes.
    up.normalize();
    right.normalize();
    forward.normalize();
  }

}
