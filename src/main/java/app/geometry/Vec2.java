package app.geometry;

/**
 * 2D vector for 2D vector math.
 */
public class Vec2 {
    /**
     * The X component.
     */
    private float x;
    /**
     * The Y component.
     */
    private float y;

    /**
     * Creates an empty vector.
     */
    public Vec2() {
    }

    /**
     * Creates a copy of an existing vector.
     *
     * @param other The vector to copy.
     */
    public Vec2(Vec2 other) {
        // Copies the values, so later changes to either vector do not affect the other.
        this(other.x, other.y);
    }

    /**
     * Creates a vector from an x and y component.
     *
     * @param x The x component.
     * @param y The y component.
     */
    public Vec2(float x, float y) {
        setXY(x, y);
    }

    /**
     * Returns an independent copy; the result shares no state with this vector.
     */
    public Vec2 copy() {
        return new Vec2(this);
    }

    /**
     * Sets this vector to be the same as another vector.
     *
     * @param other The vector to set this vector to.
     */
    public void set(Vec2 other) {
        setXY(other.x, other.y);
    }

    /**
     * Sets this vector from an x and y component.
     *
     * @param x The x component.
     * @param y The y component.
     */
    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Sets a component of the vector.
     *
     * @param index The component index (0 = x, 1 = y).
     * @param value The new value to set that component to.
     */
    public void setComponent(int index, float value) {
        // Indices outside 0..1 throw rather than being clamped or ignored.
        switch (index) {
            case 0 -> x = value;
            case 1 -> y = value;
            default -> throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Gets a component of the vector.
     *
     * @param index The component index (0 = x, 1 = y).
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
            default -> throw new IndexOutOfBoundsException();
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Computes the dot product of this Vec2 with another.
     *
     * @param v2 The vector to dot with this vector.
     * @return The dot product.
     */
    public float dot(Vec2 v2) {
        return x * v2.x + y * v2.y;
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
        // Length squared avoids the square root and is enough when only comparing lengths.
        return dot(this);
    }

    /**
     * Normalizes the vector.
     */
    public void normalize() {
        float lngth = getLength();
        // A zero vector is left unchanged instead of becoming NaN, so callers cannot rely on a
        // unit result afterwards.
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
    public Vec2 scaled(float f) {
        Vec2 result = new Vec2(this);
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
    }

    /**
     * Adds another vector to this one and returns result.
     *
     * @param v2 Other vector to add.
     * @return The result.
     */
    public Vec2 plus(Vec2 v2) {
        Vec2 result = new Vec2();
        result.setSum(this, v2);
        return result;
    }

    /**
     * Adds another vector to this one.
     * @param v2 The other vector to add.
     */
    public void add(Vec2 v2) {
        // Passing this as both operand and target is safe because each component is read before it
        // is written.
        setSum(this, v2);
    }

    /**
     * Sets this vector as a result of the sum of two vectors.
     *
     * @param v1 First vector to add.
     * @param v2 Second vector to add.
     */
    public void setSum(Vec2 v1, Vec2 v2) {
        this.x = v1.x + v2.x;
        this.y = v1.y + v2.y;
    }

    /**
     * Return a new value that sums this vector with scaling of another vector.
     *
     * @param f  Value to scale second vector by.
     * @param v2 The other vector, scaled by f.
     * @return Sum of this vector and v2 scaled by f.
     */
    public Vec2 plusScaled(float f, Vec2 v2) {
        Vec2 result = new Vec2();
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
    public void setSumScaled(Vec2 v1, float f, Vec2 v2) {
        // Example: v1 = (1, 2), f = 3, v2 = (1, 0) gives (4, 2).
        this.x = v1.x + f * v2.x;
        this.y = v1.y + f * v2.y;
    }

    /**
     * Subtracts a vector from this one and returns the result.
     *
     * @param v2 Vector to subtract.
     * @return The result.
     */
    public Vec2 minus(Vec2 v2) {
        Vec2 result = new Vec2();
        result.setDifference(this, v2);
        return result;
    }

    /**
     * Subtracts another vector from this vector.
     *
     * @param v2 The other vector.
     */
    public void subtract(Vec2 v2) {
        // Computes this minus v2, not v2 minus this.
        setDifference(this, v2);
    }

    /**
     * Sets this vector to be the difference of two other vectors.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public void setDifference(Vec2 v1, Vec2 v2) {
        this.x = v1.x - v2.x;
        this.y = v1.y - v2.y;
    }

    /**
     * Converts this vector to a FloatVector.
     *
     * @return The converted vector.
     */
    public FloatVector toVector() {
        // Builds a new two-component FloatVector; later edits to it do not reach this vector.
        FloatVector v = new FloatVector(2);
        for (int i = 0; i < 2; i++) {
            v.setComponent(i, getComponent(i));
        }
        return v;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
