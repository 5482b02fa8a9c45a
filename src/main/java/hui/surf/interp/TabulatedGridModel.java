/*
 * Produces path points from a map of interpolant pairs rather than from a surface. getPointAlong
 * picks the pair for the integer part of u and evaluates both interpolants at u. It then applies
 * the same curve scaling, base offset and linear correction as the grid-backed model. Curves and
 * gains are fixed at construction; the other path queries return null, zero or false without
 * reading any state.
 */
package hui.surf.interp;

import hui.surf.bezier.Curve;
import hui.surf.bezier.CurveView;
import hui.surf.bezier.Interpolant;
import hui.surf.util.ArrayOps;
import org.apache.commons.math3.util.MathArrays;

import java.util.HashMap;
import java.util.Map;

public class TabulatedGridModel implements PathSource {

   /** Sampling offset in the first parameter. */
   public static final double STEP_X = 0.01;
   /** Sampling offset in the second parameter. */
   public static final double STEP_Y = 1.0 / 1000;

   private double origin = 0.0;
   private Curve baseCurve = null;
   private double bias = 0.0;
   private double anchor = 0.0;
   private Map<Integer, Interpolant[]> layers = null;
   private HashMap<Double, Interpolant> cache = new HashMap<Double, Interpolant>();
   private Curve rateCurve = null;
   private boolean useAnchor = false;
   private double damping = 0;
   private double gainScale = 0;
   private double gain = 0;
   private boolean direct = true;
   
   private Curve totalCurve = null;

   private boolean clampNonNegative = false;

   public TabulatedGridModel(Map<Integer, Interpolant[]> cannedAux, Curve rateCurve, Curve pitchRate,
         Curve pitchCommand, boolean direct, boolean useAnchor, double q, double anchor, double equilibrium,
         double dp, double r, double k) {
      // The map is stored by reference rather than copied, so later changes the caller makes to it
      // change what getPointAlong finds; the curves, by contrast, are cloned.
      this.layers = cannedAux;
      this.rateCurve = new CurveView((Curve)rateCurve.clone());
      this.baseCurve = new CurveView((Curve)pitchRate.clone());
      this.totalCurve = new CurveView((Curve)pitchCommand.clone());
      this.direct = direct;
      this.useAnchor = useAnchor;
      // q becomes the bias subtracted last in applyDynamics, and equilibrium becomes the reference
      // stored in origin.
      this.bias = q;
      this.gainScale = dp;
      this.anchor = anchor;
      this.damping = r;
      this.origin = equilibrium;
      this.gain = k;
   }

   @Override
   public double[] getStartPoints() {
      return null;
   }

   @Override
   public double[] getPoints() {
      return null;
   }

   @Override
   public double[] getPoint(double param1, double param2) {
      return getPointAt(param1, param2);
   }

   @Override
   public double[] getPointAt(double param1, double param2) {
      return null;
   }

   @Override
   public double[] getPointAlong(double u, double x) {
      // The cast truncates toward zero, so u = 2.7 uses key 2 and u = -0.5 uses key 0; a key with
      // no entry yields null, and the next line then throws NullPointerException.
      Interpolant[] pair = this.layers.get((int) u);
      
      Interpolant vecX = pair[0];
      Interpolant vecY = pair[1];
      // Both interpolants are evaluated at the full u, not at its fractional part; x is passed on
      // but never read.
      double[] actual = new double[] {u, vecX.evaluate(u), vecY.evaluate(u)};
      if (this.clampNonNegative && actual[1] < 0.0) {
         actual[1] = 0.0;
      }
      // scale the interpolated point by the curve terms and add the base curve offset
      double[] actualRate = MathArrays.ebeMultiply(actual, this.computeRateTerm(u, x));
      double[] combinedControl = this.computeBaseTerm(u, x);
      double[][] combinedSplines = new double[][] {actualRate, combinedControl};
      return this.applyDynamics(ArrayOps.sum(combinedSplines));
   }

   @Override
   public int getStartCount() {
      return 0;
   }

   @Override
   public int getPointCount() {
      return 0;
   }

   @Override
   public double[] getOffset(double param1, double param2) {
      return null;
   }

   @Override
   public boolean isCuttable(double param) {
      return false;
   }

   @Override
   public boolean isReachable(double param) {
      return false;
   }

   /**
    * Returns {@code {0, 0, base curve value at x}}.
    */
   public double[] computeBaseTerm(double x, double y) {
      double result = this.baseCurve.valueAt(x);
      return new double[] {0.0, 0.0, result};
   }

   /**
    * Returns the factors {@code {1, rate curve value, total curve value minus base curve value}} at x.
    */
   public double[] computeRateTerm(double x, double y) {
      double capacity = 1.0;
      double rate = this.rateCurve.valueAt(x);
      double error = this.totalCurve.valueAt(x) - this.baseCurve.valueAt(x);
      double[] terms = new double[] {capacity, rate, error};
      return terms;
   }

   /**
    * Returns a copy of the point whose third element is adjusted by a linear term in the first
    * element and reduced by the bias.
    * @param terms the point to adjust
    */
   private double[] applyDynamics(double[] terms) {
      double[] result = terms.clone();
      double y = result[2];
      double u = result[0];
      double s = 0.0;
      if (this.direct) {
         if (this.useAnchor) {
            s = y + this.gainScale * (u - this.anchor);
         }
         else {
            s = y + this.gainScale * u;
         }
      }
      else {
         s = y - this.gain * (u - this.origin) - this.damping * (u - this.origin);
      }
      // Example: third value 10 and first value 3, in direct mode with anchor 1, gainScale 0.5 and
      // bias 2, give 10 + 0.5 * 2 - 2 = 9.
      result[2] = s - this.bias;

      return result;
   }

}
