package app.geometry;

/**
 *  A 3 x 3 matrix.
 *
 *  Matrices are in row-major order.  Indexing
 *  is zero-based, (0,0) is the upper-left.
 *
 */
public class Matrix3 {

  /** Element storage. */
  private float [] values;

  /** Default constructor. */
  public Matrix3 ( ) {
    // A new matrix is all zeros, not the identity.
    values = new float[9];
  }

  /**
   *  Set the matrix to the identity matrix.
   */
  public void setIdentity ( ) {
    for ( int x = 0; x < 3; ++x ) {
      for ( int y = 0; y < 3; ++y ) {
        if ( x == y ) { set(x, y, 1.0f); }
          else { set(x, y, 0.0f); }
      }
    }
  }

  /**
   *  Get an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @return The value stored in the element
   */
  public float get (int r, int c) {
    // Row-major layout: element (r,c) is stored at index 3*r+c, so (1,2) is at 5.
    return values[3*r+c];
  }

  /**
   *  Set an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @param f The element value to set
   */
  public void set (int r, int c, float f)  {
    values[3*r+c] = f;
  }

  /**
   *  Set a column directly from a member vector.
   *  @param c Index of the column
   *  @param v Value to set the given column
   */
  public void setColumn ( int c, Vec3 v ) {
    set(0, c, v.getX());
    set(1, c, v.getY());
    set(2, c, v.getZ());
  }

  /**
   *  Set a row directly from a member vector.
   *  @param r Index of the row
   *  @param v Value to set
   */
  public void setRow ( int r, Vec3 v ) {
     set(r, 0, v.getX());
     set(r, 1, v.getY());
     set(r, 2, v.getZ());
  }

  /**
   *  Transposes the matrix in place: (r,c) and (c,r) are swapped.
   */
  public void transpose ( ) {
     // Swaps each of the three pairs above the diagonal once; the diagonal stays in place.
     float tmp;
     tmp = get(0, 1);
     set(0, 1, get(1, 0));
     set(1, 0, tmp);

     tmp = get(0, 2);
     set(0, 2, get(2, 0));
     set(2, 0, tmp);
     
     tmp = get(1, 2);
     set(1, 2, get(2, 1));
     set(2, 1, tmp);
  }

  /**
   *  Calculate the determinant of the matrix.
   *  @return The determinant.
   */
  public float determinant ( ) {
    // Cofactor expansion along the first row; each bracket is the cofactor of that first-row
    // element.
    return get(0, 0) * ( get(1, 1) * get(2, 2) - get(2, 1) * get(1, 2) ) +
      get(0, 1) * ( get(2, 0) * get(1, 2) - get(1, 0) * get(2, 2) ) +
      get(0, 2) * ( get(1, 0) * get(2, 1) - get(2, 0) * get(1, 1) );
  }

  /**
   *  Invert the matrix after computing the determinant.
   *  @return Returns <code>true</code> if invertible,
   *    false otherwise.
   */
  public boolean invert ( ) {
    float det = determinant();
    // An exact zero test; a near-singular matrix still inverts, with large entries.
    if ( det == 0 ) { return false; } // is not invertible

    // Cofactors go into a scratch matrix because this matrix must be read unchanged until all nine
    // are known.
    Matrix3 mat = new Matrix3();
    mat.set(0, 0, get(1, 1) * get(2, 2) - get(2, 1) * get(1, 2));
    mat.set(0, 1, get(2, 0) * get(1, 2) - get(1, 0) * get(2, 2));
    mat.set(0, 2, get(1, 0) * get(2, 1) - get(2, 0) * get(1, 1));
    mat.set(1, 0, get(2, 1) * get(0, 2) - get(0, 1) * get(2, 2));
    mat.set(1, 1, get(0, 0) * get(2, 2) - get(2, 0) * get(0, 2));
    mat.set(1, 2, get(2, 0) * get(0, 1) - get(0, 0) * get(2, 1));
    mat.set(2, 0, get(0, 1) * get(1, 2) - get(1, 1) * get(0, 2));
    mat.set(2, 1, get(1, 0) * get(0, 2) - get(0, 0) * get(1, 2));
    mat.set(2, 2, get(0, 0) * get(1, 1) - get(1, 0) * get(0, 1));

    for ( int x = 0; x < 3; ++x ) {
      for ( int y = 0; y < 3; ++y ) {
        set(x, y, mat.get(y,x) / det);
      }
    }

    return true;
  }

  /**
   *  Transforms a vector by the matrix.
   *  @param in The input vector.
   *  @param out The output (transformed) vector.
   */
  public void transformVector ( Vec3 in, Vec3 out ) {
    // All three components are computed before setXYZ, so in and out may be the same vector.
    out.setXYZ (
      get(0, 0) * in.getX() + get(0, 1) * in.getY() +
        get(0, 2) * in.getZ(),
      get(1, 0) * in.getX() + get(1, 1) * in.getY() +
        get(1, 2) * in.getZ(),
      get(2, 0) * in.getX() + get(2, 1) * in.getY() +
        get(2, 2) * in.getZ() );
  }

  /**
   *  Multiply this matrix by another.
   *  @param mat Right hand side multiplicand
   *  @return Returns the product of the calling
   *    (left hand side) and parameter
   *    (right hand side) matrices.
   */
  public Matrix3 multiply ( Matrix3 mat ) {
    Matrix3 m = new Matrix3();
    m.setProduct(this,mat);
    return m;
  }

  /**
   *  Set the product of two matrices to this matrix.
   *  @param mat1 Left hand side multiplicand
   *  @param mat2 Right hand side multiplicand
   */
  public void setProduct ( Matrix3 mat1, Matrix3 mat2 ) {
    // Writes this matrix while reading the operands, so this must not be passed as mat1 or mat2.
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < 3; ++j) {
        float sum = 0;
        for (int k = 0; k < 3; ++k) {
          sum += mat1.get(i,k) * mat2.get(k, j);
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
    MatrixN n = new MatrixN(3,3);
    for ( int i = 0; i < 3; ++i ) {
      for ( int j = 0; j < 3; ++j ) {
        n.set(i,j,get(i,j));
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
    // Uses the platform line separator between rows.
    String nl = System.getProperty("line.separator");
    return ( "(" + get(0,0) + ", " + get(0,1) + ", " + get(0,2) + nl +
      get(1,0) + ", " + get(1,1) + ", " + get(1,2) + nl +
      get(2,0) + ", " + get(2,1) + ", " + get(2,2) + ")" );
  }
}
