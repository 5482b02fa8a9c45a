package app.geometry;

/**
 * 4D vector for 4D vector math.
 */
public class Vec4 {
    /**
     * The X component.
     */
    private float x;
    /**
     * The Y component.
     */
    private float y;
    /**
     * The Z component.
     */
    private float z;
    /**
     * The W component.
     */
    private float w;

    /**
     * Creates an empty vector.
     */
    public Vec4() {
    }

    /**
     * Creates a copy of an existing vector.
     *
     * @param other The vector to copy.
     */
    public Vec4(Vec4 other) {
        set(other);
    }

    /**
     * Creates a vector from an x, y, z, and w component.
     *
     * @param x The x component.
     * @param y The y component.
     * @param z The z component.
     * @param w The w component.
     */
    public Vec4(float x, float y, float z, float w) {
        setXYZW(x, y, z, w);
    }

    public Vec4 copy() {
        return new Vec4(this);
    }

    /**
     * Sets this vector to be the same as another vector.
     *
     * @param other The vector to set this vector to.
     */
    public void set(Vec4 other) {
        setXYZW(other.x, other.y, other.z, other.w);
    }

    /**
     * Sets components with values.
     *
     * @param x The x component.
     * @param y The y component.
     * @param z The z component.
     * @param w The w component.
     */
    public void setXYZW(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Sets a component of the vector.
     *
     * @param index The component index (0 = x, 1 = y, 2 = z, 3 = w).
     * @param value The new value to set that component to.
     */
    public void setComponent(int index, float value) {
        // Index 3 is w, so components are ordered x, y, z, w, unlike Quaternion, where index 0 is
        // w.
        switch (index) {
            case 0 -> x = value;
            case 1 -> y = value;
            case 2 -> z = value;
            case 3 -> w = value;
            default -> throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Gets a component of the vector.
     *
     * @param index The component index (0 = x, 1 = y, 2 = z, 3 = w).
     * @return The value of that component.
     */
    public float getComponent(int index) {
        switch (index) {
            case 0 -> {
                return x;
            }
            case 1 -> {
                return y;
            }
            case 2 -> {
                return z;
            }
            case 3 -> {
                return w;
            }
            default -> throw new IndexOutOfBoundsException();
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public void setW(float w) {
        this.w = w;
    }

    /**
     * Computes the dot product of this Vec4 with another.
     *
     * @param v2 The vector to dot with this vector.
     * @return The dot product.
     */
    public float dot(Vec4 v2) {
        // Includes w, so this is a true 4D dot product, not a 3D dot with w ignored.
        return x * v2.x + y * v2.y + z * v2.z + w * v2.w;
    }

    /**
     * Gets the magnitude of the vector.
     *
     * @return The magnitude.
     */
    public float getLength() {
        return (float) Math.sqrt(getLengthSquared());
    }

    /**
     * Gets the squared magnitude of the vector.
     *
     * @return The squared magnitude.
     */
    public float getLengthSquared() {
        return dot(this);
    }

    /**
     * Normalizes the vector.
     */
    public void normalize() {
        float lngth = getLength();
        // A zero vector is left unchanged instead of becoming NaN.
        if (lngth == 0) {
            return;
        }
        scale(1 / lngth);
    }

    /**
     * Returns a new vector that is the product of this vector scaled by f.
     *
     * @param f Value to scale the new vector.
     * @return The new vector.
     */
    public Vec4 scaled(float f) {
        Vec4 result = new Vec4(this);
        result.scale(f);
        return result;
    }

    /**
     * Scales this vector by a value f.
     *
     * @param f Value to scale vector.
     */
    public void scale(float f) {
        // Scales w as well; homogeneous points change their w along with x, y and z.
        x *= f;
        y *= f;
        z *= f;
        w *= f;
    }

    /**
     * Adds another vector to this one and returns result.
     *
     * @param v2 Other vector to add.
     * @return The result.
     */
    public Vec4 plus(Vec4 v2) {
        Vec4 result = new Vec4();
        result.setSum(this, v2);
        return result;
    }

    /**
     * Adds another vector to this one.
     * @param v2 The other vector to add.
     */
    public void add(Vec4 v2) {
        // Aliasing this as an operand is safe since each component only reads its own inputs.
        setSum(this, v2);
    }

    /**
     * Sets this vector as a result of the sum of two vectors.
     *
     * @param v1 First vector to add.
     * @param v2 Second vector to add.
     */
    public void setSum(Vec4 v1, Vec4 v2) {
        this.x = v1.x + v2.x;
        this.y = v1.y + v2.y;
        this.z = v1.z + v2.z;
        this.w = v1.w + v2.w;
    }

    /**
     * Return a new value that sums this vector with scaling of another vector.
     *
     * @param f  Value to scale second vector by.
     * @param v2 The other vector, scaled by f.
     * @return Sum of this vector and v2 scaled by f.
     */
    public Vec4 plusScaled(float f, Vec4 v2) {
        Vec4 result = new Vec4();
        result.setSumScaled(this, f, v2);
        return result;
    }

    /**
     * Sets this vector to the sum of another vector and the scaling of a third vector.
     *
     * @param v1 First vector to sum.
     * @param f  Scalar value to multiply second vector by.
     * @param v2 Second vector to multiply by the scalar.
     */
    public void setSumScaled(Vec4 v1, float f, Vec4 v2) {
        // Example: v1 = (0, 0, 0, 1), f = 2, v2 = (1, 1, 1, 0) gives (2, 2, 2, 1).
        this.x = v1.x + f * v2.x;
        this.y = v1.y + f * v2.y;
        this.z = v1.z + f * v2.z;
        this.w = v1.w + f * v2.w;
    }

    /**
     * Subtracts a vector from this one and returns the result.
     *
     * @param v2 Vector to subtract.
     * @return The result.
     */
    public Vec4 minus(Vec4 v2) {
        Vec4 result = new Vec4();
        result.setDifference(this, v2);
        return result;
    }

    /**
     * Subtracts another vector from this vector.
     *
     * @param v2 The other vector.
     */
    public void subtract(Vec4 v2) {
        // Computes this minus v2, not v2 minus this.
        setDifference(this, v2);
    }

    /**
     * Sets this vector to be the difference of two other vectors.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public void setDifference(Vec4 v1, Vec4 v2) {
        this.x = v1.x - v2.x;
        this.y = v1.y - v2.y;
        this.z = v1.z - v2.z;
        this.w = v1.w - v2.w;
    }

    /**
     * Multiplies the components with another vector (i.e. component wise).
     *
     * @param v2 The other vector.
     */
    public void multiplyComponents(Vec4 v2) {
        // Component-wise product including w; for example, (1, 2, 3, 4) times (2, 0, 1, 1) gives
        // (2, 0, 3, 4).
        x *= v2.x;
        y *= v2.y;
        z *= v2.z;
        w *= v2.w;
    }

    /**
     * Converts this vector to a FloatVector.
     *
     * @return The converted vector.
     */
    public FloatVector toVector() {
        // Builds a new four-component FloatVector; later edits to it do not reach this vector.
        FloatVector v = new FloatVector(4);
        for (int i = 0; i < 4; i++) {
            v.setComponent(i, getComponent(i));
        }
        return v;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
