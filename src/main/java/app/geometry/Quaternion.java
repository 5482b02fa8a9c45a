package app.geometry;

/**
 * General quaternion class, used for rotations.
 */
public class Quaternion {
    /**
     * Squared-length threshold below which setFromVectors treats vectors as parallel or degenerate
     * and falls back to identity.
     */
    private static float tolerance = 1e-7f;
    /**
     * Real part of the quaternion.
     */
    private float w;
    /**
     * X component of the quaternion.
     */
    private float x;
    /**
     * Y component of the quaternion.
     */
    private float y;
    /**
     * Z component of the quaternion.
     */
    private float z;

    /**
     * Creates an identity quaternion.
     */
    public Quaternion() {
        setIdentity();
    }

    /**
     * Creates a copy of an existing quaternion.
     *
     * @param q Quaternion to copy.
     */
    public Quaternion(Quaternion q) {
        set(q);
    }

    /**
     * Creates a quaternion representing a rotation about an axis.
     *
     * @param axis  Axis of rotation.
     * @param angle Angle of rotation, in radians.
     */
    public Quaternion(Vec3 axis, float angle) {
        setAxisAngle(axis, angle);
    }

    /**
     * Creates a quaternion representing the smallest rotation that rotates one vector onto another.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public Quaternion(Vec3 v1, Vec3 v2) {
        setFromVectors(v1, v2);
    }

    /**
     * Sets the quaternion to the identity quaternion.
     */
    public void setIdentity() {
        w = 1;
        z = y = x = 0;
    }

    /**
     * Returns whether this quaternion is approximately equal to another quaternion within an epsilon tolerance.
     *
     * @param q   Quaternion to compare.
     * @param eps Epsilon tolerance.
     * @return Approximately equal.
     */
    public boolean approxEquals(Quaternion q, float eps) {
        return Math.abs(w - q.w) < eps && Math.abs(x - q.x) < eps &&
                Math.abs(y - q.y) < eps && Math.abs(z - q.z) < eps;
    }

    /**
     * Sets this quaternion as a rotation about an axis.
     *
     * @param axis  Axis of rotation.
     * @param angle Angle of rotation, in radians.
     */
    public void setAxisAngle(Vec3 axis, float angle) {
        // Unit quaternions store the half angle, so a 90 degree turn gives w = cos(45°) ≈ 0.707.
        float halfAngle = angle / 2;
        w = (float) Math.cos(halfAngle);
        float s = (float) Math.sin(halfAngle);
        // Copying keeps the caller's axis untouched by the normalization. A zero axis stays zero,
        // giving (cos, 0, 0, 0).
        Vec3 unitAxis = new Vec3(axis);
        unitAxis.normalize();
        x = unitAxis.getX() * s;
        y = unitAxis.getY() * s;
        z = unitAxis.getZ() * s;
    }

    /**
     * Sets this quaternion to be the same as another quaternion.
     *
     * @param q Quaternion to set.
     */
    public void set(Quaternion q) {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }

    /**
     * Sets this quaternion as a rotation that rotates one vector onto another.
     *
     * @param v1 First vector.
     * @param v2 Second vector.
     */
    public void setFromVectors(Vec3 v1, Vec3 v2) {
        // This rotation is found by taking the cross product of the vectors,
        // and then adjusting the angle of rotation based on the dot product of
        // the vectors.
        Vec3 cross = v1.cross(v2);
        // Parallel, antiparallel or zero vectors give a near-zero cross product, so no axis
        // exists; antiparallel input also ends up as identity rather than a half turn.
        if (cross.getLengthSquared() < tolerance) {
            // Use identity rotation if the cross product is 0.
            setIdentity();
            return;
        }
        float dot = v1.dot(v2);
        float combinedLengths = v1.getLength() * v2.getLength();
        // Guards the division below; a zero-length vector would otherwise give NaN from acos.
        if (combinedLengths < tolerance) {
            // Use identity rotation if the vectors are 0.
            setIdentity();
            return;
        }
        // Passing the unnormalized cross product is fine because setAxisAngle normalizes its own
        // copy. Float rounding can push the ratio slightly past 1, so it is clamped before acos.
        setAxisAngle(cross, (float) Math.acos(Math.max(-1f, Math.min(1f, dot / combinedLengths))));
    }

    /**
     * Converts the quaternion into an axis-angle representation.
     *
     * @param axis Reference to return axis.
     * @return Angle.
     */
    public float toAxisAngle(Vec3 axis) {
        // Assumes a unit quaternion; if w drifts outside [-1, 1], acos returns NaN. Result lies in
        // [0, 2π].
        float angle = (float) (2.0 * Math.acos(w));
        axis.setXYZ(x, y, z);
        float axisLength = axis.getLength();
        // Only an exact zero takes this branch; tiny nonzero vector parts are still scaled up to
        // unit length.
        if (axisLength == 0) {
            // If the angle is 0, arbitrarily use Z axis.
            axis.setXYZ(0, 0, 1);
        } else {
            axis.scale(1 / axisLength);
        }
        return angle;
    }

    /**
     * Gets the conjugate quaternion as a new quaternion.
     *
     * @return Conjugate.
     */
    public Quaternion getConjugate() {
        Quaternion conjugate = new Quaternion(this);
        conjugate.conjugate();
        return conjugate;
    }

    /**
     * Conjugates this quaternion.
     */
    public void conjugate() {
        x = -x;
        y = -y;
        z = -z;
    }

    /**
     * Gets the norm of the quaternion.
     *
     * @return Norm.
     */
    public float getNorm() {
        return (float) Math.sqrt(getNormSquared());
    }

    /**
     * Gets the squared norm of the quaternion.
     *
     * @return Squared norm.
     */
    public float getNormSquared() {
        return w * w + x * x + y * y + z * z;
    }

    /**
     * Normalizes the quaternion.
     */
    public void normalize() {
        // A zero quaternion has norm 0, so every component becomes NaN; there is no guard here.
        float norm = getNorm();
        w /= norm;
        x /= norm;
        y /= norm;
        z /= norm;
    }

    /**
     * Multiplies this quaternion by another quaternion and returns the result.
     *
     * @param q The quaternion to multiply here.
     * @return The resulting quaternion.
     */
    public Quaternion multiply(Quaternion q) {
        // Writes into a fresh object so that this and q stay unchanged even when they are the same
        // instance.
        Quaternion result = new Quaternion();
        result.setProduct(this, q);
        return result;
    }

    /**
     * Sets this quaternion to be the product of two quaternions.
     *
     * @param q1 First quaternion.
     * @param q2 Second quaternion.
     */
    public void setProduct(Quaternion q1, Quaternion q2) {
        // Hamilton product q1 * q2; order matters, since swapping q1 and q2 reverses the
        // cross-product terms.
        w = q1.w * q2.w - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z;
        x = q1.w * q2.x + q1.x * q2.w + q1.y * q2.z - q1.z * q2.y;
        y = q1.w * q2.y + q1.y * q2.w - q1.x * q2.z + q1.z * q2.x;
        z = q1.w * q2.z + q1.z * q2.w + q1.x * q2.y - q1.y * q2.x;
    }

    /**
     * Converts the quaternion to a rotation matrix.
     *
     * @param m Matrix reference to set.
     */
    public void toMatrix(Matrix4 m) {
        float ww = w * w;
        float xx = x * x;
        float yy = y * y;
        float zz = z * z;
        // Uses the ww + xx - yy - zz form, which only equals a rotation matrix for a unit
        // quaternion. Only the upper-left 3x3 block of m is written; other entries keep their
        // prior values.
        m.set(0, 0, ww + xx - yy - zz);
        m.set(1, 1, ww - xx + yy - zz);
        m.set(2, 2, ww - xx - yy + zz);
        float wz = w * z;
        float xy = x * y;
        m.set(0, 1, 2 * (-wz + xy));
        m.set(1, 0, 2 * (wz + xy));
        float wy = w * y;
        float xz = x * z;
        m.set(0, 2, 2 * (wy + xz));
        m.set(2, 0, 2 * (-wy + xz));
        float wx = w * x;
        float yz = y * z;
        m.set(1, 2, 2 * (-wx + yz));
        m.set(2, 1, 2 * (wx + yz));
    }

    /**
     * Converts a rotation matrix to this quaternion.
     *
     * @param m Matrix to convert.
     */
    public void fromMatrix(Matrix4 m) {
        float trace = m.get(0, 0) + m.get(1, 1) + m.get(2, 2);
        // With a positive trace, w is the largest component and sqrt(trace + 1) stays away from
        // zero.
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1);
            w = s * 0.5f;
            s = 0.5f / s;
            x = (m.get(2, 1) - m.get(1, 2)) * s;
            y = (m.get(0, 2) - m.get(2, 0)) * s;
            z = (m.get(1, 0) - m.get(0, 1)) * s;
        } else {
            // Pick the largest diagonal element to keep the square root well conditioned.
            int n = 0;
            if (m.get(1, 1) > m.get(0, 0)) {
                n = 1;
            }
            if (m.get(2, 2) > m.get(n, n)) {
                n = 2;
            }
            // Cyclic successors of n; for n = 2 these are 0 and 1, keeping the right-handed sign
            // pattern below.
            int n1 = (n + 1) % 3;
            int n2 = (n1 + 1) % 3;
            float s = (float) Math.sqrt(m.get(n, n) - (m.get(n1, n1) + m.get(n2, n2)) + 1);
            // Component indices are offset by one because index 0 of setComponent is w.
            setComponent(n + 1, s * 0.5f);
            s = 0.5f / s;
            w = (m.get(n2, n1) - m.get(n1, n2)) * s;
            setComponent(n1 + 1, (m.get(n1, n) + m.get(n, n1)) * s);
            setComponent(n2 + 1, (m.get(n2, n) + m.get(n, n2)) * s);
        }
    }

    /**
     * Rotates a vector by this quaternion.
     *
     * @param pfrom Vector to rotate.
     * @param pto   Reference to store the rotated vector.
     */
    public void rotateInto(Vec3 pfrom, Vec3 pto) {
        // Uses v' = v + 2w(u × v) + 2u × (u × v), written as -2 (u × v) × u; valid for unit
        // quaternions only.
        Vec3 quat = new Vec3(x, y, z);
        Vec3 uv = quat.cross(pfrom);
        Vec3 uuv = uv.cross(quat);
        uv.scale(2 * w);
        uuv.scale(-2);
        pto.setSum(pfrom, uv);
        // Reads pfrom before writing pto, so pfrom and pto may be the same vector.
        pto.setSum(pto, uuv);
    }

    /**
     * Gets a rotated vector.
     *
     * @param v Vector to rotate.
     * @return Rotated vector.
     */
    public Vec3 getRotated(Vec3 v) {
        Vec3 result = new Vec3();
        rotateInto(v, result);
        return result;
    }

    @Override
    public String toString() {
        return "(" + w + ", " + x + ", " + y + ", " + z + ")";
    }

    /**
     * Index 0 is w and 1..3 are x, y, z, unlike the Vec classes where index 0 is x.
     */
    private void setComponent(int i, float v) {
        switch (i) {
            case 0 -> w = v;
            case 1 -> x = v;
            case 2 -> y = v;
            case 3 -> z = v;
            default -> throw new IndexOutOfBoundsException();
        }
    }
}
