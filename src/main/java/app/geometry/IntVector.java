package app.geometry;

/**
 * General vector class that can be designated with any number of components.
 */
public class IntVector {
    private int[] values;

    /**
     * Creates a new vector with some number of components.
     *
     * @param size The number of components.
     */
    public IntVector(int size) {
        // The size is fixed once created, and all components start at 0.
        values = new int[size];
    }

    /**
     * Creates a deep copy of an IntVector.
     *
     * @param other The vector to copy.
     */
    public IntVector(IntVector other) {
        values = new int[other.values.length];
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
    public int getComponent(int index) {
        return values[index];
    }

    /**
     * Sets some component value. If the index is out of bounds, an ArrayIndexOutOfBounds exception is thrown.
     *
     * @param index The index of the component to set.
     * @param value Value to set the component to.
     */
    public void setComponent(int index, int value) {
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
     * Converts this vector to a FloatVector.
     */
    public FloatVector toFloatVector() {
        FloatVector v = new FloatVector(size());
        for (int i = 0; i < size(); i++) {
            // Widening to float loses precision for magnitudes above 2^24; 16777217 becomes
            // 16777216.
            v.setComponent(i, getComponent(i));
        }
        return v;
    }
}
