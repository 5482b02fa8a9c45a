package app.geometry;

/**
 * 3D vector for 3D vector math.
 */
public class Vec3 {

    /**
     * These constants are shared mutable instances, so calling a setter, scale or normalize on
     * them changes them for every user.
     */
    public static final Vec3 UNIT_X = new Vec3(1, 0, 0);
    public static final Vec3 UNIT_Y = new Vec3(0, 1, 0);
    public static final Vec3 UNIT_Z = new Vec3(0, 0, 1);
    public static final Vec3 NEG_UNIT_X = new Vec3(-1, 0, 0);
    public static final Vec3 NEG_UNIT_Y = new Vec3(0, -1, 0);
    public static final Vec3 NEG_UNIT_Z = new Vec3(0, 0, -1);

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
     * Creates an empty vector.
     */
    public Vec3() {
    }

    /**
     * Creates a copy of an existing vector.
     *
     * @param other The vector to copy.
     */
    public Vec3(Vec3 other) {
        set(other);
    }

    /**
     * Creates a vector from an x, y and z component.
     *
     * @param x The x component.
     * @param y The y component.
     * @param z The z component.
     */
    public Vec3(float x, float y, float z) {
        setXYZ(x, y, z);
    }

    public Vec3 copy() {
        return new Vec3(this);
    }

    /**
     * Converts this vector to a double precision vector.
     *
     * @return The new vector.
     */
    public Vec3D toVec3D() {
        // Widening float to double is exact; no precision is lost here.
        return new Vec3D(x, y, z);
    }

    /**
     * Sets this vector to be the same as another vector.
     *
     * @param other The vector to set this vector to.
     */
    public void set(Vec3 other) {
        setXYZ(other.x, other.y, other.z);
    }

    /**
     * Sets components with values.
     *
     * @param x The x component.
     * @param y The y component.
     * @param z The z component.
     */
    public void setXYZ(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Sets a component of the vector.
     *
     * @param index The component index (0 = x, 1 = y, 2 = z).
     * @param value The new value to set that component to.
     */
    public void setComponent(int index, float value) {
        // Indices outside 0..2 throw rather than wrapping.
        switch (index) {
            case 0 -> x = value;
            case 1 -> y = value;
            case 2 -> z = value;
            default -> throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Gets a component of the vector.
     *
     * @param index The component index (0 = x, 1 = y, 2 = z).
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

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    /**
     * Computes the dot product of this Vec3 with another.
     *
     * @param v2 The vector to dot with this vector.
     * @return The dot product.
     */
    public float dot(Vec3 v2) {
        return x * v2.x + y * v2.y + z * v2.z;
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
        // A zero vector is left unchanged instead of becoming NaN; Quaternion.setAxisAngle depends
        // on this for a zero axis.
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
    public Vec3 scaled(float f) {
        Vec3 result = new Vec3(this);
        result.scale(f);
        return result;
    }

    /**
     * Scales this vector by a value f.
     *
     * @param f Value to scale vector.
     */
    public void scale(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    /**
     * Adds another vector to this one and returns result.
     *
     * @param v2 Other vector to add.
     * @return The result.
     */
    public Vec3 plus(Vec3 v2) {
        Vec3 result = new Vec3();
        result.setSum(this, v2);
        return result;
    }

    /**
     * Adds another vector to this one.
     * @param v2 The other vector to add.
     */
    public void add(Vec3 v2) {
        // Aliasing this as an operand is safe since each component only reads its own inputs.
        setSum(this, v2);
    }

    /**
     * Sets this vector as a result of the sum of two vectors.
     *
     * @param v1 First vector to add.
     * @param v2 Second vector to add.
     */
    public void setSum(Vec3 v1, Vec3 v2) {
        this.x = v1.x + v2.x;
        this.y = v1.y + v2.y;
        this.z = v1.z + v2.z;
    }

    /**
     * Return a new value that sums this vector with scaling of another vector.
     *
     * @param f  Value to scale second vector by.
     * @param v2 The other vector, scaled by f.
     * @return Sum of this vector and v2 scaled by f.
     */
    public Vec3 plusScaled(float f, Vec3 v2) {
        Vec3 result = new Vec3();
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
    public void setSumScaled(Vec3 v1, float f, Vec3 v2) {
        // Example: v1 = (1, 1, 1), f = -1, v2 = (1, 2, 3) gives (0, -1, -2).
        this.x = v1.x + f * v2.x;
        this.y = v1.y + f * v2.y;
        this.z = v1.z + f * v2.z;
    }

    /**
     * Subtracts a vector from this one and returns the result.
     *
     * @param v2 Vector to subtract.
     * @return The result.
     */
    public Vec3 minus(Vec3 v2) {
        Vec3 result = new Vec3();
        result.setDifference(this, v2);
        return result;
    }

    /**
     * Subtracts another vector from this vector.
     *
     * @param v2 The other vector.
     */
    public void subtract(Vec3 v2) {
        setDifference(this, v2);
    }

    /**
     * Sets this vector to be the difference of two other vectors.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public void setDifference(Vec3 v1, Vec3 v2) {
        this.x = v1.x - v2.x;
        this.y = v1.y - v2.y;
        this.z = v1.z - v2.z;
    }

    /**
     * Takes the cross product of this vector with another one and returns the result.
     *
     * @param v2 The vector to cross this one with.
     * @return The cross product.
     */
    public Vec3 cross(Vec3 v2) {
        // Writes into a new vector because setCross cannot take this as an operand.
        Vec3 result = new Vec3();
        result.setCross(this, v2);
        return result;
    }

    /**
     * Sets this vector to be the result of the cross product of two vectors.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public void setCross(Vec3 v1, Vec3 v2) {
        // Every component reads both inputs, so v1 or v2 must not be the same object as this.
        this.x = v1.y * v2.z - v1.z * v2.y;
        this.y = v1.z * v2.x - v1.x * v2.z;
        this.z = v1.x * v2.y - v1.y * v2.x;
    }

    /**
     * Multiplies the components with another vector (i.e. component wise).
     *
     * @param v2 The other vector.
     */
    public void multiplyComponents(Vec3 v2) {
        // Component-wise (Hadamard) product, not a dot or cross product: (1, 2, 3) times (2, 2, 0)
        // gives (2, 4, 0).
        x *= v2.x;
        y *= v2.y;
        z *= v2.z;
    }

    /**
     * Converts this vector to a FloatVector.
     *
     * @return The converted vector.
     */
    public FloatVector toVector() {
        // Builds a new three-component FloatVector; later edits to it do not reach this vector.
        FloatVector v = new FloatVector(3);
        for (int i = 0; i < 3; i++) {
            v.setComponent(i, getComponent(i));
        }
        return v;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
