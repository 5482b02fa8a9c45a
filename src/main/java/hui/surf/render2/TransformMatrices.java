/*
 * Builds 4x4 Apache Commons Math matrices for rendering: rotations, translation, scale,
 * orthographic and perspective projections and a look-at view. Translations sit in the bottom row,
 * so points are row vectors multiplied on the left (v times M), and a product applies its leftmost
 * factor first.
 */
package hui.surf.render2;

import app.geometry.Vec3D;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Factory object to create matrices for use in rendering 
 * <p>
 * 
 */
public final class TransformMatrices {
    
    /**
     * A row vector (x, y, z, 1) becomes (x, y cos - z sin, y sin + z cos, 1).
     */
    public static RealMatrix rotationX(double radians) {
        return  MatrixUtils.createRealMatrix(new double[][] {
                { 1.0f, 0.0f, 0.0f, 0.0f },
                { 0.0f, Math.cos(radians), Math.sin(radians), 0.0f },
                { 0.0f, -Math.sin(radians), Math.cos(radians), 0.0f },
                { 0.0f, 0.0f, 0.0f, 1.0f }
         });
    }
    
    public static RealMatrix rotationY(double radians) {
        return MatrixUtils.createRealMatrix(new double[][] {
                { Math.cos(radians), 0.0f, -Math.sin(radians), 0.0f },
                { 0.0f, 1.0f, 0.0f, 0.0f },
                { Math.sin(radians), 0.0f, Math.cos(radians), 0.0f },
                { 0.0f, 0.0f, 0.0f, 1.0f }
        });
    }
    
    public static RealMatrix rotationZ(double radians) {
        return  MatrixUtils.createRealMatrix(new double[][] {
                { Math.cos(radians), Math.sin(radians), 0.0f, 0.0f },
                { -Math.sin(radians), Math.cos(radians), 0.0f, 0.0f },
                { 0.0f, 0.0f, 1.0f, 0.0f },
                { 0.0f, 0.0f, 0.0f, 1.0f }
         });
    }
    
    /**
     * With row vectors the azimuth turn about Z is applied first, then altitude about Y, then bank
     * about X.
     */
    public static RealMatrix eulerRotation(double azimuth, double altitude, double bank) {
        return rotationZ(azimuth).multiply(rotationY(altitude)).multiply(rotationX(bank));
    }

    
    /**
     * The row vector (px, py, pz, 1) times this matrix gives (px + x, py + y, pz + z, 1).
     */
    public static RealMatrix translation(double x, double y, double z) {
        return MatrixUtils.createRealMatrix(new double[][] {
           {1.0f, 0.0f, 0.0f, 0.0f},
           {0.0f, 1.0f, 0.0f, 0.0f},
           {0.0f, 0.0f, 1.0f, 0.0f},
           {x,    y,    z,    1.0f} });
    }
    
    public static RealMatrix scale(double scalex, double scaley, double scalez) {
        return MatrixUtils.createRealDiagonalMatrix(new double[] {scalex, scaley, scalez, 1});
    }
    
    /**
     * Parameters run top, bottom, left, right, back, front. With left 0 and right 10, x 0 maps to
     * -1 and x 10 to 2 - 1 = 1; depth z = -back maps to -1 and z = -front to +1.
     */
    public static RealMatrix orthographic(double top, double bottom, double left, double right, double back, double front) {
        double dx = right - left;
        double dy = top - bottom;
        double dz = front - back;
        return MatrixUtils.createRealMatrix(new double[][] {
                {2 / dx, 0, 0, 0}, 
                {0, 2 / dy, 0, 0}, 
                {0, 0, -2 / dz, 0}, 
                {-(right + left) / dx, -(top + bottom) / dy, -(front + back) / dz, 1}});
    }
    
    /**
     * lookVec is used as a target point, so eyez points from it back to the eye and the view looks
     * down -z. The bottom row holds the negated dot products of the eye with the axes, which moves
     * the eye to the origin. upVec must not be parallel to eyePos - lookVec, or eyex's cross
     * product is zero.
     */
    public static RealMatrix lookAt(Vec3D eyePos, Vec3D lookVec, Vec3D upVec) {
        Vec3D eyez = eyePos.minus(lookVec);
        eyez.normalize();
        Vec3D eyex = upVec.cross(eyez);
        eyex.normalize();
        Vec3D eyey = eyez.cross(eyex);
        eyey.normalize();
        double dx = eyex.dot(eyePos);
        double dy = eyey.dot(eyePos);
        double dz = eyez.dot(eyePos);
        return MatrixUtils.createRealMatrix(new double[][] {
                {eyex.getX(), eyey.getX(), eyez.getX(), 0},
                {eyex.getY(), eyey.getY(), eyez.getY(), 0},
                {eyex.getZ(), eyey.getZ(), eyez.getZ(), 0},
                {-dx, -dy, -dz, 1}}); 
    }

    /**
     * Perspective projection from a vertical field of view (radians) and an aspect ratio
     */
    public static RealMatrix perspective(double zNear, double zFar, double aspect, double fovy) {
        // With zNear 1, fovy pi/2 and aspect 2, top is 1 and right is 2, giving a frustum
        // symmetric about the view axis.
        double top = zNear * Math.tan(fovy * 0.5f);
        double right = top * aspect;
        return frustum(-right, right, -top, top, zNear, zFar);     
    }

    /**
     * Perspective projection for the given clipping planes
     */
    private static RealMatrix frustum(double left, double right, double bottom,
            double top, double zNear, double zFar) {
        double A = (2 * zNear);
            double B = (right - left);
            double C = (top - bottom);
            double D = (zFar - zNear);
            
            double[][] pMatrix = new double[4][4];
            pMatrix[0][0] = (A / B);
            pMatrix[0][1] = 0;
            pMatrix[0][2] = 0;
            pMatrix[0][3] = 0;

            pMatrix[1][0] = 0;
            pMatrix[1][1] = (A / C);
            pMatrix[1][2] = 0;
            pMatrix[1][3] = 0;

            pMatrix[2][0] = ((right + left) / B);
            pMatrix[2][1] = ((top + bottom) / C);
            pMatrix[2][2] = ((-zFar - zNear) / D);
            // The -1 copies -z into w for the perspective divide; with zNear 1 and zFar 3, z = -1
            // maps to -1 and z = -3 maps to (6 - 3)/3 = 1.
            pMatrix[2][3] = (-1);

            pMatrix[3][0] = 0;
            pMatrix[3][1] = 0;
            pMatrix[3][2] = -((A * zFar) / D);
            pMatrix[3][3] = (0);

            return MatrixUtils.createRealMatrix(pMatrix);
    }

    /**
     * Uniform scale with the same value as translation on every axis
     */
    public static RealMatrix uniformScaleTranslate(double scale)
    {
        // The bottom row also translates by scale on every axis: with scale 2, (1, 0, 0) becomes
        // (4, 2, 2).
        return MatrixUtils.createRealMatrix(new double[][] {
            { scale, 0, 0, 0 }, { 0, scale, 0, 0 }, { 0,  0, scale, 0 }, { scale, scale, scale, 1 }
         });
    }
    
}
