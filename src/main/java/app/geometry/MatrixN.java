package app.geometry;

/**
 *  A M x N matrix.
 *
 *  Matrices are in row-major order.  Indexing is
 *  zero-based, (0,0) is the upper-left.
 *
 */
public class MatrixN {

  /** Element storage. */
  private float [] values;

  /** Number of columns in the matrix. */
  private int columns;

  /** Number of rows in the matrix. */
  private int rows;

  /**
   *  Construct a new MatrixN with the specified number of rows
   *  and columns.
   *
   *  @param r The number of rows
   *  @param c The number of columns
   */
  public MatrixN ( int r, int c ) {
    // Sizes are not checked; a negative product throws from the array allocation.
    values = new float[r*c];
    columns = c;
    rows = r;
  }

  /** Copy constructor. */
  public MatrixN ( MatrixN m ) {
    rows = m.rows;
    columns = m.columns;
    values = new float[rows*columns];
    // Copies the elements, so the new matrix shares no storage with m.
    System.arraycopy(m.values, 0, values, 0, values.length);
  }

  /**
   *  Accessor method for the number of rows.
   *  @return The number of rows
   */
  public int getRows ( ) {
    return rows;
  }

  /**
   *  Accessor method for the number of columns.
   *  @return The number of columns
   */
  public int getColumns ( ) {
    return columns;
  }

  /**
   *  Get an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @return The value stored in the element
   */
  public float get ( int r, int c ) {
    // No bounds check; a column past the last one reads from the next row.
    return values[columns*r + c];
  }

  /**
   *  Set an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @param f The element value to set
   */
  public void set ( int r, int c, float f ) {
    values[columns*r + c] = f;
  }

  /**
   *  The matrix after transposition.
   *  (2,1) becomes (1,2), etc.
   */
  public MatrixN transpose ( ) {
    // Rows and columns swap, so a 2 x 3 matrix gives a new 3 x 2 matrix and this one is unchanged.
    MatrixN n = new MatrixN(columns,rows);
    for ( int i = 0; i < rows; ++i ) {
      for ( int j = 0; j < columns; ++j ) {
        n.set(j,i,get(i,j));
      }
    }

    return n;
  }

  /**
   *  Multiply this matrix by another.
   *  @param n Right hand side multiplicand of size N x P
   *  @return Returns the product in a newly allocated matrix.
   *  @throws DimensionException if matrix sizes do not match
   */
  public MatrixN multiply ( MatrixN n ) {
    // An M x N matrix only multiplies an N x P one; the result is M x P.
    if ( getColumns() != n.getRows() ) {
      throw new DimensionException();
    }

    MatrixN result = new MatrixN(getRows(), n.getColumns());

    for ( int i = 0; i < getRows(); ++i ) {
      for ( int j = 0; j < n.getColumns(); ++j ) {
        float sum = 0;
        for ( int k = 0; k < getColumns(); ++k ) {
          sum += get(i,k) * n.get(k,j);
        }
        result.set(i,j,sum);
      }
    }

    return result;
  }

  /**
   *  Transforms a vector by the matrix.
   *
   *  @param vec The input vector.
   *  @return The output (transformed) vector.
   *  @throws DimensionException if vector and matrix sizes
   *    do not match
   */
  public FloatVector multiplyVector ( FloatVector vec ) {
    // Vector length must equal the column count; the result has one entry per row.
    if ( getColumns() != vec.size() ) {
      throw new DimensionException();
    }

    FloatVector result = new FloatVector(getRows());

    for ( int i = 0; i < getRows(); ++i ) {
      float sum = 0;
      for ( int k = 0; k < getColumns(); ++k ) {
        sum += get(i,k) * vec.getComponent(k);
      }
      result.setComponent(i,sum);
    }
    return result;
  }

  /**
   *  Convert this matrix into a Matrix2, throws exception if
   *  rows or columns do not equal 2.
   *
   *  @return The converted matrix
   *  @throws DimensionException if matrix is not square with
       row and columns = 2
   */
  public Matrix2 toMatrix2 ( ) {
    // Requires exactly 2 x 2; a 2 x 3 matrix throws instead of being cropped.
    if ( getRows() != 2 || getColumns() != 2 ) {
      throw new DimensionException();
    }

    Matrix2 m = new Matrix2();
    for ( int i = 0; i < 2; ++i) {
      for ( int j = 0; j < 2; ++j ) {
        m.set(i,j,get(i,j));
      }
    }

    return m;
  }

  /**
   *  Convert this matrix into a Matrix3, throws exception if
   *  rows or columns do not equal 3.
   *
   *  @return The converted matrix
   *  @throws DimensionException if matrix is not square with
       row and columns = 3
   */
  public Matrix3 toMatrix3 ( ) {
    // Requires exactly 3 x 3; other shapes throw instead of being cropped or padded.
    if ( getRows() != 3 || getColumns() != 3 ) {
      throw new DimensionException();
    }

    Matrix3 m = new Matrix3();
    for ( int i = 0; i < 3; ++i ) {
      for ( int j = 0; j < 3; ++j ) {
        m.set(i,j,get(i,j));
      }
    }

    return m;
  }

  /**
   *  Convert this matrix into a Matrix4, throws exception if
   *  rows or columns do not equal 4.
   *
   *  @return The converted matrix
   *  @throws DimensionException if matrix is not square with
       row and columns = 4
   */
  public Matrix4 toMatrix4 ( ) {
    // Requires exactly 4 x 4; other shapes throw instead of being cropped or padded.
    if ( getRows() != 4 || getColumns() != 4 ) {
      throw new DimensionException();
    }

    Matrix4 m = new Matrix4();
    for ( int i = 0; i < 4; ++i ) {
      for ( int j = 0; j < 4; ++j ) {
        m.set(i,j,get(i,j));
      }
    }

    return m;
  }
}
