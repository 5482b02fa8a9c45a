package app.geometry;

/**
 *  A 2 x 2 matrix.
 *
 *  Matrices are in row-major order.  Indexing
 *  is zero-based, (0,0) is the upper-left.
 *
 */
public class Matrix2 {

  /** Element storage. */
  private float [] values;

  /** Default constructor. */
  public Matrix2 ( ) {
    values = new float[4];
  }

  /**
   *  Set the matrix to the identity matrix.
   */
  public void setIdentity ( ) {
    // Writes all four elements, so earlier contents do not survive.
    for ( int x = 0; x < 2; ++x ) {
      for ( int y = 0; y < 2; ++y ) {
        if ( x == y ) {
          set(x,y,1);
        } else {
          set(x, y,0);
        }
      }
    }
  }

  /**
   *  Get an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @return The value stored in the element
   */
  public float get(int r, int c) {
    // Row-major layout: element (1,0) is stored at index 2.
    return values[2*r+c];
  }

  /**
   *  Set an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @param f The element value to set
   */
  public void set(int r, int c, float f) {
     // Indices are not checked; values outside 0..1 land on another element or throw from the
     // array.
     values[2*r+c] = f;
  }

  /**
   *  Set a column directly from a member vector.
   *  @param c Index of the column
   *  @param v Value to set the given column
   */
  public void setColumn ( int c, Vec2 v ) {
    set(0,c,v.getX());
    set(1,c,v.getY());
  }

  /**
   *  Set a row directly from a member vector.
   *  @param r Index of the row
   *  @param v Value to set
   */
  public void setRow ( int r, Vec2 v ) {
     set(r, 0, v.getX());
     set(r, 1, v.getY());
  }

  /**
   *  Transposes the matrix in place: (0,1) and (1,0) are swapped.
   */
  public void transpose ( ) {
     float tmp;
     tmp = get(0,1);
     set(0, 1, get(1, 0));
     set(1, 0, tmp);
  }

  /**
   *  Calculate the determinant of the matrix.
   *  @return The determinant.
   */
  public float determinant ( ) {
    // Example: rows (1,2) and (3,4) give 1*4 - 3*2 = -2.
    return get(0,0) * get(1,1) - get(1,0) * get(0,1);
  }

  /**
   *  Invert the matrix after computing the determinant.
   *  @return Returns <code>true</code> if invertible,
   *    false otherwise.
   */
  public boolean invert ( ) {
    float det = determinant();
    // An exact zero test; a nearly singular matrix still inverts and can yield very large
    // elements.
    if ( det == 0 ) { return false; } // non-invertible

    // Swapping the diagonal and negating the off-diagonal gives the adjugate, which is then
    // divided by det.
    float tmp = get(0,0);
    set(0, 0, get(1, 1));
    set(1, 1, tmp);
    set(0, 1, -get(0, 1));
    set(1, 0, -get(1, 0));
    // Example: rows (1,2),(3,4) with det -2 give rows (-2,1),(1.5,-0.5).
    for ( int i = 0; i < 4; ++i ) { values[i] /= det; }
    return true;
  }

  /**
   *  Transforms a vector by the matrix.
   *  @param in The input vector.
   *  @param out The output (transformed) vector.
   */
  public void transformVector ( Vec2 in, Vec2 out ) {
    // Both outputs are computed before setXY, so in and out may be the same vector.
    out.setXY (
      get(0, 0) * in.getX() + get(0, 1) * in.getY(),
      get(1, 0) * in.getX() + get(1, 1) * in.getY() );
  }

  /**
   *  Multiply this matrix by another.
   *  @param mat Right hand side matrix
   *  @return Returns the product in a newly allocated matrix.
   */
  public Matrix2 multiply ( Matrix2 mat ) {
    Matrix2 m = new Matrix2();
    m.setProduct(this,mat);
    return m;
  }

  /**
   *  Set the product of two matrices to this matrix.
   *  @param mat1 Left hand side multiplicand
   *  @param mat2 Right hand side multiplicand
   */
  public void setProduct ( Matrix2 mat1, Matrix2 mat2 ) {
    // Writes this matrix while reading mat1 and mat2, so passing this as an operand corrupts the
    // result.
    for (int i = 0; i < 2; ++i) {
      for (int j = 0; j < 2; ++j) {
        float sum = 0;
        for (int k = 0; k < 2; ++k) {
          sum += mat1.get(i, k) * mat2.get(k, j);
        }
        set(i,j,sum);
      }
    }
  }

  /**
   *  Returns a MatrixN with the same values.
   *  @return The converted matrix
   */
  public MatrixN toMatrixN ( ) {
    MatrixN n = new MatrixN(2,2);
    for (int i = 0; i < 2; ++i) {
      for (int j = 0; j < 2; ++j) {
        n.set(i, j, get(i, j));
      }
    }
    return n;
  }

  /**
   *  A string representation.
   *  @return Returns a string representation of the matrix.
   */
  @Override
  public String toString ( ) {
    // Uses the platform line separator, so the text differs between systems.
    String nl = System.getProperty("line.separator");
    return ("("+get(0,0)+", "+get(0,1)+nl+
                get(1,0)+", "+get(1,1)+")");
  }
}
