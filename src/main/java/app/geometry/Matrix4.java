package app.geometry;

/**
 *  A 4 x 4 matrix.
 *
 *  Matrices are in row-major order.  Indexing
 *  is zero-based, (0,0) is the upper-left.
 */
public class Matrix4 {

  /** Element storage. */
  private float [] values;

  /** Default constructor. */
  public Matrix4 ( ) {
    values = new float[16];
  }

  /**
   *  Copy constructor.
   *
   *  @param m Parameter to copy.
   */
  public Matrix4 ( Matrix4 m ) {
    this();

    // Copies element values, so later changes to m do not affect this matrix.
    copyFrom(m);
  }

  /**
   *  Set the matrix to the identity matrix.
   */
  public void setIdentity ( ) {
    for ( int i = 0; i < 4; ++i ) {
      for ( int j = 0; j < 4; ++j ) {
        if ( i == j ) { set(i,j,1); }
          else { set(i,j,0); }
      }
    }
  }

  /**
   *  A convenience function for copying another matrix in to
   *  this one.
   *
   *  @param m Parameter to copy.
   */
  public void copyFrom ( Matrix4 m ) {
    // Reads the other matrix's array directly; both always hold 16 elements.
    float [] from = m.values;
    for( int i=0;i<values.length;++i ) {
      values[i] = from[i];
    }
  }

  /**
   *  Get an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @return The value stored in the element
   */
  public float get (int r, int c) {
    return values[4*r+c];
  }

  /**
   *  Set an element at a given row and column.
   *  @param r The row
   *  @param c The column
   *  @param f The element value to set
   */
  public void set (int r, int c, float f) {
    // Row-major layout: element (r,c) is stored at index 4*r+c, so the translation (0,3) is at 3.
    values[4*r+c] = f;
  }

  /**
   *  Set the translation portion of the matrix directly.
   *  Sets the rightmost column minus the last row.
   *  @param v The translation to set.
   */
  public void setTranslation ( Vec3 v ) {
    set(0, 3, v.getX());
    set(1, 3, v.getY());
    set(2, 3, v.getZ());
  }

  /**
   *  Set the rotation portion of the matrix.
   *  @param q The quaternion representing rotation to set.
   */
  public void setRotation ( Quaternion q ) {
    // The quaternion writes itself into this matrix; the elements it sets depend on
    // Quaternion.toMatrix.
    q.toMatrix(this);
  }

  /**
   *  Set the basis vectors of the matrix.
   *  For unit vectors, the method produces a rotation matrix.
   *  @param x The x basis vector.
   *  @param y The y basis vector.
   *  @param z The z basis vector.
   */
  public void setBasis ( Vec3 x, Vec3 y, Vec3 z ) {
    set(0, 0, x.getX());
    set(1, 0, x.getY());
    set(2, 0, x.getZ());
    set(0, 1, y.getX());
    set(1, 1, y.getY());
    set(2, 1, y.getZ());
    set(0, 2, z.getX());
    set(1, 2, z.getY());
    set(2, 2, z.getZ());
  }

  /**
   *  Hands this matrix to the given quaternion's fromMatrix.
   *  @param q A quaternion representing the rotation.
   */
  public void getRotation ( Quaternion q ) {
    // This passes the matrix to the quaternion and does not write this matrix.
    q.fromMatrix(this);
  }

  /**
   *  Set the scale on the diagonal elements.
   *  @param v The components to set
   */
  public void setScale ( Vec3 v ) {
    set(0, 0, v.getX());
    set(1, 1, v.getY());
    set(2, 2, v.getZ());
  }

  /**
   *  Invert the matrix, assuming its upper 3 x 3 part is a
   *  rotation and the rightmost column a translation.
   */
  public void invertAffine ( ) {
    // Transposing the 3 x 3 part inverts it only when that part is a pure rotation; scale or shear
    // give a wrong result.
    float tmp;

    tmp = get(0, 1);
    set(0, 1 , get(1, 0));
    set(1, 0, tmp);

    tmp = get(0, 2);
    set(0, 2, get(2, 0));
    set(2, 0, tmp);

    tmp = get(1, 2);
    set(1, 2, get(2, 1));
    set(2, 1, tmp);

    // The inverse translation is the negated old translation rotated by the transposed part, so
    // the transpose must come first.
    Vec3 v = new Vec3(-get(0, 3), -get(1, 3), -get(2, 3));
    Vec3 vout = new Vec3();
    transformDirection(v, vout);
    set(0, 3, vout.getX());
    set(1, 3, vout.getY());
    set(2, 3, vout.getZ());
  }

  /**
   *  Multiply this matrix by another.
   *
   *  @param mat Right hand side multiplicand
   *  @return Returns the product in a newly allocated matrix.
   */
  public Matrix4 multiply ( Matrix4 mat ) {
    // Writing into a fresh matrix avoids setProduct's aliasing problem when mat is this.
    Matrix4 m = new Matrix4();
    m.setProduct(this,mat);
    return m;
  }

  /**
   *  Set the product of two matrices to this matrix.
   *
   *  @param m1 Left hand side multiplicand
   *  @param m2 Right hand side multiplicand
   */
  public void setProduct( Matrix4 m1, Matrix4 m2 ) {
    // Writes this matrix while reading the operands, so this must not be passed as m1 or m2.
    for ( int i = 0; i < 4; ++i ) {
      for ( int j = 0; j < 4; ++j ) {
        float sum = 0;
        for ( int k = 0; k < 4; ++k ) {
          sum += m1.get(i, k) * m2.get(k, j);
        }
        set( i, j, sum );
      }
    }
  }

  /**
   *  Transposes the matrix such that, for
   *  instance (0,1) → (1,0).
   */
  public void transpose ( ) {
    for( int i = 0; i < 4; ++i ) {
      // j runs only below i so each pair swaps once; a full range would swap twice and restore the
      // original.
      for ( int j = 0; j < i; ++j ) {
        float tmp = get(i,j);
        set(i,j,get(j,i));
        set(j,i,tmp);
      }
    }
  }

  /**
   *  Transforms a vector by the matrix.
   *
   *  @param in The input vector.
   *  @param out The output (transformed) vector.
   */
  public void transformVector4 ( Vec4 in, Vec4 out ) {
    // Writes out while still reading in, so in and out must be different objects.
    for ( int i = 0; i < 4; ++i ) {
      float sum = 0;
      for ( int j = 0; j < 4; ++j ) {
        sum += get(i,j) * in.getComponent(j);
      }
      out.setComponent(i,sum);
    }
  }

  /**
   *  Transforms a point by the matrix.
   *
   *  @param in The input vector.
   *  @param out The output (transformed) vector.
   */
  public void transformPoint ( Vec3 in, Vec3 out ) {
    // Adds the translation column and ignores row 3, so projective matrices are not divided
    // through.
    for ( int i = 0; i < 3; ++i ) {
      float sum = 0;
      for ( int j = 0; j < 3; ++j ) {
        sum += get(i,j) * in.getComponent(j);
      }
      // Writes out while in is still being read, so in and out must be different objects.
      out.setComponent(i,sum + get(i,3));
    }
  }

  /**
   *  Transforms a direction (vector without translation).
   *
   *  @param in The input vector.
   *  @param out The output (transformed) vector.
   */
  public void transformDirection ( Vec3 in, Vec3 out ) {
    // Same as transformPoint without the translation column, so directions are only rotated and
    // scaled.
    for ( int i = 0; i < 3; ++i ) {
      float sum = 0;
      for ( int j = 0; j < 3; ++j ) {
        sum += get(i,j) * in.getComponent(j);
      }
      out.setComponent(i,sum);
    }
  }

  /**
   *  Outputs the matrix in column-major form to an array.
   *
   *  @param mat Where to place the converted matrix
   */
  public void toColumnMajor ( float [] mat ) {
    for ( int i = 0; i < 4; ++i ) {
      for ( int j = 0; j < 4; ++j ) {
        // Example: element (0,3) goes to index 12, which gives the column-major layout.
        mat[j*4+i] = get(i,j);
      }
    }
  }

  /**
   *  Returns an instance of MatrixN with the same values
   *  as the calling object.
   *  @return Returns the converted matrix
   */
  public MatrixN toMatrixN ( ) {
    MatrixN n = new MatrixN(4,4);
    for ( int i = 0; i < 4; ++i ) {
      for ( int j = 0; j < 4; ++j ) {
        n.set(i,j,get(i,j));
      }
    }
    return n;
  }

  /**
   *  A string representation.
   *
   *  @return Returns a string representation of the matrix.
   */
  @Override
  public String toString ( ) {
    String nl = System.getProperty("line.separator");
    return ( "(" + get(0,0) + ", " + get(0,1) +
      ", " + get(0,2) + ", " + get(0,3) + nl +
      get(1,0) + ", " + get(1,1) + ", " + get(1,2) +
      ", " + get(1,3) + nl +
      get(2,0) + ", " + get(2,1) + ", " + get(2,2) +
      ", " + get(2,3) + nl +
      get(3,0) + ", " + get(3,1) + ", " + get(3,2) +
      ", " + get(3,3) + ")" );
  }
}
