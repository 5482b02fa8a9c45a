package app.geometry;

/**
 * 3D double precision vector for 3D vector math.
 */
public class Vec3D {
    /**
     * The X component.
     */
    private double x;
    /**
     * The Y component.
     */
    private double y;
    /**
     * The Z component.
     */
    private double z;

    /**
     * Creates an empty vector.
     */
    public Vec3D() {
    }

    /**
     * Creates a copy of an existing vector.
     *
     * @param other The vector to copy.
     */
    public Vec3D(Vec3D other) {
        set(other);
    }

    /**
     * Creates a vector from an x, y and z component.
     *
     * @param x The x component.
     * @param y The y component.
     * @param z The z component.
     */
    public Vec3D(double x, double y, double z) {
        // Same layout as Vec3 but in double, for accumulations where float rounding builds up.
        setXYZ(x, y, z);
    }

    public Vec3D copy() {
        return new Vec3D(this);
    }

    /**
     * Converts this to a Vec3, losing some precision.
     */
    public Vec3 toVec3() {
        // Each component is narrowed to float separately, so values beyond float range become
        // infinity.
        return new Vec3((float) x, (float) y, (float) z);
    }

    /**
     * Sets this vector to be the same as another vector.
     *
     * @param other The vector to set this vector to.
     */
    public void set(Vec3D other) {
        setXYZ(other.x, other.y, other.z);
    }

    /**
     * Sets components with values.
     *
     * @param x The x component.
     * @param y The y component.
     * @param z The z component.
     */
    public void setXYZ(double x, double y, double z) {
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
    public void setComponent(int index, double value) {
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
    public double getComponent(int index) {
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

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Computes the dot product of this Vec3D with another.
     *
     * @param v2 The vector to dot with this vector.
     * @return The dot product.
     */
    public double dot(Vec3D v2) {
        return x * v2.x + y * v2.y + z * v2.z;
    }

    /**
     * Gets the magnitude of the vector.
     *
     * @return The magnitude.
     */
    public double getLength() {
        return Math.sqrt(getLengthSquared());
    }

    /**
     * Gets the squared magnitude of the vector.
     *
     * @return The squared magnitude.
     */
    public double getLengthSquared() {
        return dot(this);
    }

    /**
     * Normalizes the vector.
     */
    public void normalize() {
        double lngth = getLength();
        // Exact zero check only; a very small nonzero length still divides and can amplify
        // rounding error.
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
    public Vec3D scaled(double f) {
        Vec3D result = new Vec3D(this);
        result.scale(f);
        return result;
    }

    /**
     * Scales this vector by a value f.
     *
     * @param f Value to scale vector.
     */
    public void scale(double f) {
        // Scaling by zero yields the zero vector, which normalize then leaves untouched.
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
    public Vec3D plus(Vec3D v2) {
        Vec3D result = new Vec3D();
        result.setSum(this, v2);
        return result;
    }

    /**
     * Adds another vector to this one.
     * @param v2 The other vector to add.
     */
    public void add(Vec3D v2) {
        // Aliasing this as an operand is safe since each component only reads its own inputs.
        setSum(this, v2);
    }

    /**
     * Sets this vector as a result of the sum of two vectors.
     *
     * @param v1 First vector to add.
     * @param v2 Second vector to add.
     */
    public void setSum(Vec3D v1, Vec3D v2) {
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
    public Vec3D plusScaled(double f, Vec3D v2) {
        Vec3D result = new Vec3D();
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
    public void setSumScaled(Vec3D v1, double f, Vec3D v2) {
        // Example: v1 = (0, 0, 1), f = 0.5, v2 = (2, 4, 6) gives (1, 2, 4).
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
    public Vec3D minus(Vec3D v2) {
        Vec3D result = new Vec3D();
        result.setDifference(this, v2);
        return result;
    }

    /**
     * Subtracts another vector from this vector.
     *
     * @param v2 The other vector.
     */
    public void subtract(Vec3D v2) {
        // Computes this minus v2, not v2 minus this.
        setDifference(this, v2);
    }

    /**
     * Sets this vector to be the difference of two other vectors.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public void setDifference(Vec3D v1, Vec3D v2) {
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
    public Vec3D cross(Vec3D v2) {
        // Right-handed: (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1).
        Vec3D result = new Vec3D();
        result.setCross(this, v2);
        return result;
    }

    /**
     * Sets this vector to be the result of the cross product of two vectors.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public void setCross(Vec3D v1, Vec3D v2) {
        // Every component reads both inputs, so calling this with this as v1 or v2 overwrites x
        // before y and z are computed and gives a wrong result. cross() avoids that by writing
        // into a new vector.
        this.x = v1.y * v2.z - v1.z * v2.y;
        this.y = v1.z * v2.x - v1.x * v2.z;
        this.z = v1.x * v2.y - v1.y * v2.x;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
