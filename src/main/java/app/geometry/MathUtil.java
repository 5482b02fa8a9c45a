package app.geometry;

/**
 *  A utility class for basic math operations.
 */
public class MathUtil {

  /** Used to approximate single-precision machine epsilon. */
  public static final float FLOAT_EPSILON = 1.1920929e-07F;

  /** Used to approximate double-precision machine epsilon. */
  public static final double DOUBLE_EPSILON = 2.220446049250313e-16;

  /** The default tolerance for numeric comparisons. */
  public static final float TOLERANCE = 0.0001f;

  /**
   *  Calculate a perpendicular.
   *
   *  @param v Input vector
   *  @param out The output perpendicular
   *  @return Returns true if successful
   */
  public static boolean perpendicular ( Vec3 v, Vec3 out ) {
    // at least one entry of the input vector must be non-zero!
    if ( v.getX() == 0 && v.getY() == 0 && v.getZ() == 0 ) {
      // A zero vector has no defined perpendicular; out is left unchanged.
      return false;
    }

    if ( v.getX() != 0 ) {
      if ( v.getY() != 0 ) {
        // Swaps x and y and negates one; for example (1,2,3) gives (-2,1,0), whose dot product
        // with the input is 0.
        out.setXYZ(-v.getY(), v.getX(), 0);
      } else {
        // With y zero, (x,0,z) gives (-z,0,x), still orthogonal to the input.
        out.setXYZ(-v.getZ(), 0, v.getX() );
      }
    } else {
      // When x is zero, (1,0,0) is orthogonal to any (0,y,z).
      out.setXYZ(1, 0, 0);
    }
    return true;
  }

  /**
   *  Return the sign, +1 for positive, -1 for negative
   *  @param x Input value
   *  @return Returns +1 for positive, -1 for negative and 0 for zero values
   */
  public static int sign ( float x ) {
    if ( x > 0 ) {
      return 1;
    }
    if ( x < 0 ) {
      return -1;
    }
    // NaN fails both tests above, so it also returns 0.
    return 0;
  }

  /**
   *  Clamp a value between two floating-point limits.
   *  @param val Value to clamp
   *  @param min Lower clamp limit
   *  @param max Upper clamp limit
   *  @return The clamped value
   */
  public static float clamp ( float val, float min, float max ) {
    // Assumes min is not above max; otherwise values below min return min.
    if ( val < min ) {
      return min;
    } else if ( val > max ) {
      return max;
    } else {
      return val;
    }
  }

  /**
   *  Clamp a value between two integer limits.
   *  @param val Value to clamp
   *  @param min Lower clamp limit
   *  @param max Upper clamp limit
   *  @return The clamped value
   */
  public static int clamp( int val, int min, int max ) {
    // Assumes min is not above max; otherwise values below min return min.
    if ( val < min ) {
      return min;
    } else if ( val > max ) {
      return max;
    } else {
      return val;
    }
  }

} // end class MathUtil
