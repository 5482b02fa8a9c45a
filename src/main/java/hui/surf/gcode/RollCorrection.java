/*
 * Works out the roll of a blade from a cut vector and a cutting angle, and turns that roll into an
 * x offset and a radial offset scaled by the inherited halfThickness; main2 prints these
 * corrections over a sweep of angles.
 */
package hui.surf.gcode;

import java.text.NumberFormat;

public class RollCorrection extends CutPath
{
    public RollCorrection() {
    }

    /**
     * Passes the blade length and thickness to CutPath, which provides halfThickness.
     */
    public RollCorrection(final double bladeLength, final double thickness) {
        super(bladeLength, thickness);
    }

    /**
     * Returns {xAdj, rAdj, cosine}. The third value is the cosine, not an angle.
     */
    @Override
    public double[] correctVector(final double[] startPt, final double cuttingAngle) {
        final double alongPos = startPt[0];
        final double intoBoardPos = startPt[1];
        final double topPos = startPt[2];
        // Dot product of startPt with the unit vector (0, cos a, sin a) divided by startPt's
        // length, so this is the cosine of the angle between them; a zero-length startPt gives
        // NaN.
        final double cosine = (intoBoardPos * Math.cos(cuttingAngle) + topPos * Math.sin(cuttingAngle)) / Math.sqrt(alongPos * alongPos + intoBoardPos * intoBoardPos + topPos * topPos);
        // acos returns a value in [0, π], so rollAngle lies in [-π/2, π/2].
        final double ra = Math.acos(cosine);
        // A perpendicular vector (cosine 0) gives roll 0, so both adjustments are 0.
        final double rollAngle = ra - 1.5707963267948966;
        // For example, startPt (0.5, 0, 0.5) at a = π/2 gives cosine 0.7071 and roll -π/4. That
        // makes xAdj -0.7071 and rAdj 0.2929 times halfThickness.
        final double xAdj = this.halfThickness * Math.sin(rollAngle);
        final double rAdj = this.halfThickness * (1.0 - Math.cos(rollAngle));
        return new double[] { xAdj, rAdj, cosine };
    }

    /**
     * For y values of -2, 0 and 2, with dx and dz fixed at 0.5, prints the corrections while
     * cutAngle moves from -90 to 90 degrees in 15-degree steps.
     */
    public static void main2(final String[] args) {
        final RollCorrection rc = new RollCorrection(15.6, 1.0);
        final double minAngle = -1.5707963267948966;
        final double maxAngle = 1.5707963267948966;
        final double step = 15.0 * 0.017453292519943295;
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(4);
        final double[] yRange = { -2.0, 0.0, 2.0 };
        for (int j = 0; j < 3; ++j) {
            final double y = yRange[j];
            final double dx = 0.5;
            final double dy = y;
            final double dz = 0.5;
            final double bladelength = 15.6;
            final double thickness = 1.0;
            final double[] startPt = { dx, dy, dz };
            System.out.println("Blade : " + bladelength + " " + thickness);
            System.out.println("dx:" + dx + " dy:" + dy + " dz:" + dz);
            double cutAngle = minAngle;
            while (cutAngle <= maxAngle) {
                final double[] corrections = rc.correctVector(startPt, cutAngle);
                final double degrees = Math.toDegrees(cutAngle);
                System.out.println("corrections: Angle: " + nf.format(degrees) + " deg." + " xAdj = " + nf.format(corrections[0]) + ", rAdj = " + nf.format(corrections[1]));
                cutAngle += step;
            }
        }
    }
}
