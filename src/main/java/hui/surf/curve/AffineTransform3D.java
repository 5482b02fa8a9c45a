/*
 * Wraps a Java 3D Transform3D to build, combine and apply 3D affine transforms on plain double
 * arrays. Static factories build translation, scale, Euler-rotation and rotation-about-a-point
 * transforms. multiply and concat chain transforms so that the first one listed acts first on a
 * point. transformPoint applies the full affine map, including translation, to a three-element
 * array, and inverse returns a new wrapper. Matrix strings use one NumberFormat shared by all
 * instances, which each constructor sets to at most two fraction digits.
 */
package hui.surf.curve;

import org.apache.commons.math3.util.MathArrays;

import java.text.NumberFormat;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 *  A java3D transform wrapper class.
 */
public class AffineTransform3D
{
    /**
     * Static and shared, so its digit limit comes from the constructors; formatMatrix called
     * before any instance exists uses the formatter's default digits.
     */
    private static NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

    private int maxFractionDigits = 2;
    private static String comma = ",";
    private static String openBracket = "[";
    private static String closeBracket = "]";
    private static String matrixPrefix = "matrix";
    private static String vectorPrefix = "vector";

    /**
     * Starts from identity, so concat(a, b, c) gives c·b·a: a acts first on a point and c last.
     */
    static public AffineTransform3D concat(AffineTransform3D... transforms)
    {
        return new AffineTransform3D().multiply(transforms);
    }

    /**
     * Right-multiplies from the last argument back to the first, so the result is T[last]·…·T[0]
     * and the first argument is applied to a point first.
     */
    private static Transform3D multiplyAll(Transform3D... transforms)
    {
        int i = transforms.length - 1;
        Transform3D out = new Transform3D();
        Transform3D temp = null;

        for(; i >= 0; i--) {
            out.mul(transforms[i]);
        }

        return out;
    }

    static public AffineTransform3D identity()
    {
        return new AffineTransform3D();
    }

    static public AffineTransform3D fromOffsetAndRotation(double[] trans, double[] angles)
    {
        double v = 10d;

        // t moves points by -trans and tInv moves them back, giving tInv·zRot·yRot·xRot·t: a
        // rotation about the point trans. For example, with trans (1,0,0) and angles (0,0,π/2),
        // the point (2,0,0) becomes (1,0,0), then (0,1,0), then (1,1,0).
        Transform3D t = translationTransform(MathArrays.scale(-1d, trans));

        Transform3D tInv = new Transform3D();
        tInv.invert(t);

        Transform3D xRot = new Transform3D();
        xRot.setRotation(new AxisAngle4d(v,0,0,angles[0]));

        Transform3D yRot = new Transform3D();
        yRot.setRotation(new AxisAngle4d(0,v,0,angles[1]));

        AxisAngle4d angleAxis = new AxisAngle4d(0,0,v,angles[2]);
        Transform3D zRot = new Transform3D();
        zRot.setRotation(angleAxis);

        Transform3D aff = multiplyAll(t,xRot,yRot,zRot,tInv);

        return new AffineTransform3D(aff);
    }

    static public AffineTransform3D fromEulerAngles(double[] angles)
    {
        double v = 10d;

        Transform3D xRot = new Transform3D();
        xRot.setRotation(new AxisAngle4d(v,0,0,angles[0]));

        Transform3D yRot = new Transform3D();
        yRot.setRotation(new AxisAngle4d(0,v,0,angles[1]));

        AxisAngle4d angleAxis = new AxisAngle4d(0,0,v,angles[2]);
        Transform3D zRot = new Transform3D();
        zRot.setRotation(angleAxis);

        // The x rotation acts first, then y, then z; angles are in radians and need at least three
        // entries.
        Transform3D aff = multiplyAll(xRot,yRot,zRot);

        return new AffineTransform3D(aff);
    }

    static public AffineTransform3D fromDegrees(double[] angles)
    {
        // The clone only gives a same-length array, and every entry is then overwritten with
        // radians.
        double[] thetas = angles.clone();

        for (int i = 0; i < angles.length; i++) {
            double angle = angles[i];
            thetas[i] = Math.toRadians(angle);
        }

        return fromEulerAngles(thetas);
    }

    static public AffineTransform3D fromScale(double[] scale)
    {
        Vector3d s = new Vector3d(scale);
        Transform3D aff = new Transform3D();
        // Applied to identity, so this is a pure axis scale; scale must hold at least three
        // values.
        aff.setScale(s);

        return new AffineTransform3D(aff);
    }


    public static double[] toArray(Point3d p) {
        double[] out = new double[3];
        p.get(out);
        return out;
    }

    public static double[] toArray(Vector3d v)
    {
        double[] out = new double[3];
        v.get(out);
        return out;
    }

    public static double[] toArray(Vector4d v)
    {
        double[] out = new double[4];
        v.get(out);
        return out;
    }

    static public String formatMatrix(Matrix4d m)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(matrixPrefix + "(" + openBracket);
        // Rows come out in order m0x to m3x, giving "matrix([[..],[..],[..],[..]])".
        sb.append(openBracket + NUMBER_FORMAT.format(m.m00) + "," + NUMBER_FORMAT.format(m.m01) + "," + NUMBER_FORMAT.format(m.m02)
                + "," + NUMBER_FORMAT.format(m.m03) + closeBracket);
        sb.append(comma);

        sb.append(openBracket + NUMBER_FORMAT.format(m.m10) + "," + NUMBER_FORMAT.format(m.m11) + "," + NUMBER_FORMAT.format(m.m12)
                + ","+ NUMBER_FORMAT.format(m.m13) + closeBracket);
        sb.append(comma);

        sb.append(openBracket + NUMBER_FORMAT.format(m.m20) + "," + NUMBER_FORMAT.format(m.m21) + "," + NUMBER_FORMAT.format(m.m22)
                + "," + NUMBER_FORMAT.format(m.m23) + closeBracket);
        sb.append(comma);

        sb.append(openBracket + NUMBER_FORMAT.format(m.m30) + "," + NUMBER_FORMAT.format(m.m31) + "," + NUMBER_FORMAT.format(m.m32)
                + "," + NUMBER_FORMAT.format(m.m33) + closeBracket);

        sb.append(closeBracket + ")");

        return sb.toString();
    }

    static public String formatVector(Vector3d v)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(vectorPrefix + "(" + openBracket);
        // Prints full double precision, because it does not go through NUMBER_FORMAT.
        sb.append((v.x) + comma + (v.y) + comma + (v.z) + closeBracket + ")");

        return sb.toString();
    }

    static public AffineTransform3D fromTranslation(double[] trans)
    {
        Vector3d t = new Vector3d(trans);

        Transform3D aff = new Transform3D();
        aff.set(t);

        return new AffineTransform3D(aff);
    }

    static private Transform3D translationTransform(double[] trans)
    {
        Vector3d t = new Vector3d(trans);

        Transform3D aff = new Transform3D();
        aff.set(t);

        return aff;
    }

    static public  AffineTransform3D fromTranslationAndScale(double[] trans, double[] scale)
    {
        Vector3d t = new Vector3d(trans);
        Vector3d s = new Vector3d(scale);

        Transform3D aff = new Transform3D();
        aff.set(t);
        // setScale keeps the translation set just before, so a point p maps to s·p + t; with t =
        // (1,2,3) and s = (2,2,2), the point (1,1,1) maps to (3,4,5).
        aff.setScale(s);

        return new AffineTransform3D(aff);
    }

    private Transform3D transform;

    public AffineTransform3D()
    {
        this(new Transform3D());
    }

    /**
     * Keeps the given Transform3D itself rather than a copy, so later changes the caller makes to
     * t show through this wrapper.
     */
    public AffineTransform3D(Transform3D t) {
        NUMBER_FORMAT.setMaximumFractionDigits(maxFractionDigits);
        transform = t;
    }

    /**
     * Gives this·T[last]·…·T[0], so transforms[0] acts on a point first and this transform acts
     * last.
     */
    public AffineTransform3D multiply(AffineTransform3D... transforms)
    {
        int i = transforms.length - 1;
        Transform3D temp = null;
        // Works on a copy, so this transform and the arguments are left unchanged.
        Transform3D out = new Transform3D(this.getTransform());

        for(; i >= 0; i--) {
            temp = transforms[i].getTransform();
            out.mul(temp);
        }

        return new AffineTransform3D(out);
    }

    private Transform3D getTransform() {
        return transform;
    }

    public int getType() {
        return transform.getType();
    }

    public AffineTransform3D inverse()
    {
        Transform3D inv = new Transform3D();
        // A singular matrix, such as one with a zero scale, makes Transform3D.invert throw.
        inv.invert(transform);
        return new AffineTransform3D(inv);
    }

    public double[] transformPoint(double[] p) {
        // Only checked when assertions are enabled; otherwise Point3d reads the first three
        // values.
        assert (p.length == 3) : "AffineTransform3D vector must be 3 dimensional.";
        return toArray(applyTo(new Point3d(p)));
    }

    private Point3d applyTo(final Point3d p)
    {
        // Point3d, unlike a vector, receives the translation part; it is changed in place, which
        // is harmless here because transformPoint passes in a new Point3d.
        transform.transform(p);
        return p;
    }

    public String toMatrixString()
    {
        Matrix4d m = new Matrix4d();
        transform.get(m);
        return formatMatrix(m);
    }

    @Override
    public String toString()
    {
        return toMatrixString();
    }

}
