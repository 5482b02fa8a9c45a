package app.geometry;

/**
 * General vector class that can be designated with any number of components.
 */
public class FloatVector {
    private float[] values;

    /**
     * Creates a new vector with some number of components.
     *
     * @param size The number of components.
     */
    public FloatVector(int size) {
        // The size is fixed once created. A negative size throws NegativeArraySizeException, and
        // zero gives an empty vector.
        values = new float[size];
    }

    /**
     * Creates a deep copy of a FloatVector.
     *
     * @param other The vector to copy.
     */
    public FloatVector(FloatVector other) {
        values = new float[other.values.length];
        // Copies into a new array so the two vectors never share storage.
        System.arraycopy(other.values, 0, values, 0, values.length);
    }

    /**
     * Gets the number of components of the vector.
     *
     * @return The size of the vector.
     */
    public int size() {
        return values.length;
    }

    /**
     * Gets some component value. If the index is out of bounds, an ArrayIndexOutOfBounds exception is thrown.
     *
     * @param index The index of the desired component.
     * @return The requested component value.
     */
    public float getComponent(int index) {
        return values[index];
    }

    /**
     * Sets some component value. If the index is out of bounds, an ArrayIndexOutOfBounds exception is thrown.
     *
     * @param index The index of the component to set.
     * @param value Value to set the component to.
     */
    public void setComponent(int index, float value) {
        values[index] = value;
    }

    /**
     * If the vector is 2D, converts the vector to a Vec2, otherwise, throws a DimensionException.
     *
     * @return The Vec2.
     */
    public Vec2 toVec2() {
        // Only an exact size of 2 is accepted; larger vectors are not truncated.
        if (size() != 2) {
            throw new DimensionException();
        }
        Vec2 vec = new Vec2();
        for (int i = 0; i < 2; i++) {
            vec.setComponent(i, getComponent(i));
        }
        return vec;
    }

    /**
     * If the vector is 3D, converts the vector to a Vec3, otherwise, throws a DimensionException.
     *
     * @return The Vec3.
     */
    public Vec3 toVec3() {
        // Only an exact size of 3 is accepted; larger vectors are not truncated.
        if (size() != 3) {
            throw new DimensionException();
        }
        Vec3 vec = new Vec3();
        for (int i = 0; i < 3; i++) {
            vec.setComponent(i, getComponent(i));
        }
        return vec;
    }

    /**
     * Converts this vector to an IntVector.
     */
    public IntVector toIntVector() {
        IntVector v = new IntVector(size());
        for (int i = 0; i < size(); i++) {
            // The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2. NaN becomes 0,
            // and out-of-range values clamp to the int limits.
            v.setComponent(i, (int) getComponent(i));
        }
        return v;
    }
}
