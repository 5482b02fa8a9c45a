/*
 * Turns points of a bicubic spline surface into adjusted path points. getPointAlong reads a grid
 * point and clamps its second coordinate when asked. It then scales the point element by element
 * by curve factors, adds the base curve value to the third coordinate and applies a linear
 * correction driven by the first coordinate. getPointAt and computeAlternate call getPointAlong at
 * the requested parameters and at neighbours one step away, combine them through ArrayOps.normal
 * and average two results where both were formed. Curves and gains are fixed at construction; the
 * alternate, clamp and direct flags can change later and affect every following call.
 */
package hui.surf.interp;

import hui.surf.solver.spline.GridException;
import hui.surf.bezier.Curve;
import hui.surf.bezier.CurveView;
import hui.surf.util.ArrayOps;
import org.apache.commons.math3.util.MathArrays;

/**
 * Path source backed by a bicubic spline grid whose points are scaled and offset by curves.
 */
public class ControlledGridModel implements PathSource {

   /** Offset in the first parameter used when sampling neighbouring points. */
   public static final double STEP_X = 0.01;
   /** Offset in the second parameter used when sampling neighbouring points. */
   public static final double STEP_Y = 1.0 / 1000;

   private double target = 0;
   private Curve baseCurve = null;
   private double offset = 0;
   private double anchor = 0;
   private Curve rateCurve = null;
   private boolean useAnchor = false;
   private double damping = 0;
   private double gainScale = 0;
   private double gain = 0;
   private PiecewiseBicubicSplineSurface grid = null;
   private boolean direct = true;
   
   private Curve totalCurve = null;

   private boolean alternate = false;

   private boolean clampNonNegative = false;

   public ControlledGridModel(double[] X, double[] Y, double[][] ZX, double[][] ZY, double[][] Z,
         Curve target,
         Curve pitchRate,
         Curve pitchCommand,
         boolean direct, 
         boolean useAnchor,
         double trim,
         double anchor,
         double equilibrium,
         double dp,
         double r,
         double k) throws PathException {
      // The argument named target becomes the rate curve, pitchRate becomes the base curve and
      // pitchCommand becomes the total curve; each is cloned and wrapped in a CurveView.
      this.rateCurve = new CurveView((Curve)target.clone());
      this.baseCurve = new CurveView((Curve)pitchRate.clone());
      this.totalCurve = new CurveView((Curve)pitchCommand.clone());
      this.direct = direct;
      this.useAnchor = useAnchor;
      // The scalars are renamed as well: trim is the offset subtracted last in applyDynamics, dp
      // is the direct-mode gain scale, r and k are the damping and gain of the other mode, and
      // equilibrium is stored in target.
      this.offset = trim;
      this.gainScale = dp;
      this.anchor = anchor;
      this.damping = r;
      this.target = equilibrium;
      this.gain = k;
      try {
         this.grid = new PiecewiseBicubicSplineSurface(
            0.015,
            0.0015,
            X,
            Y,
            ZX,
            ZY,
            Z);
      }
      catch (GridException ge) {
         // Only the localized message is carried over, so the original exception type and stack
         // trace are lost.
         throw new PathException(ge.getLocalizedMessage());
      }
   }

   public double[][][] getCoefficientsX() {
      return this.grid.pointGridXY();
   }

   public double[][][] getCoefficientsY() {
      return this.grid.pointGridYX();
   }

   @Override
   public double[] getStartPoints() {
      return this.grid.getStartPoints();
   }

   @Override
   public double[] getPoints() {
      return this.grid.getPoints();
   }

   @Override
   public double[] getPoint(double param1, double param2) {
      return getPointAt(param1, param2);
   }

   @Override
   public double[] getPointAlong(double u, double x) {
      // The grid point must have exactly three elements, because ebeMultiply rejects arrays of
      // different lengths; the first-coordinate check below runs only with assertions enabled.
      double[] result = this.evaluateAt(u, x);
      double diff = Math.abs(result[0] - u);
      assert diff <= 1e-7 : "u/x unequal: u=" + u + " x=" + result[0] + "difference=" + diff;
      
      // Clamping happens before scaling, so a negative rate factor can still make the scaled
      // second coordinate negative.
      if (this.clampNonNegative && result[1] < 0.0) {
         result[1] = 0.0;
      }
      
      // scale the grid point by the curve terms and add the base curve offset
      double[] actualRate = MathArrays.ebeMultiply(result, this.computeErrorTerm(u, x));
      double[] combinedControl = this.computeControlInput(u, x);
      double[][] combinedSplines = new double[][] {actualRate, combinedControl};
      // Example: grid point {2, 3, 4} with rate 0.5, total 5 and base 1 gives factors {1, 0.5, 4},
      // product {2, 1.5, 16} and sum {2, 1.5, 17}; applyDynamics then changes only the third
      // value.
      return this.applyDynamics(ArrayOps.sum(combinedSplines));
   }

   public double[] evaluateAt(double u, double x) {
      return this.grid.getPointAlong(u, x);
   }

   @Override
   public double[] getPointAt(double x, double y) {
      if (this.alternate) {
         return computeAlternate(x, y);
      }
      double[] average = null;
      double[] miter1 = null;
      // neighbouring samples are only taken on sides that stay inside the grid
      double u = x + STEP_X;
      double nu = x - STEP_X;
      double v = y + STEP_Y;
      double nv = y - STEP_Y;
      // The last entries act as upper limits; when a count is zero the index becomes -1 and the
      // lookup throws.
      double maxStartX = this.grid.getStartPoints()[this.grid.getStartCount() - 1];
      double maxStartY = this.grid.getPoints()[this.grid.getPointCount() - 1];
      double[] center = getPointAlong(x, y);
      // The ends of the first parameter are tested before those of the second, so a corner forms
      // only one combination, and a point within STEP_X of both first-parameter ends takes this
      // low-end branch.
      if (nu < 0.0) {
         if (nv < 0.0) {
            double[] n = getPointAlong(u, y);
            double[] w = getPointAlong(x, v);
            average = ArrayOps.normal(center, n, w);
         }
         else if (v > maxStartY) {
            double[] n = getPointAlong(u, y);
            double[] w = getPointAlong(x, v);
            average = ArrayOps.normal(center, n, w);
         }
         else {
            // Along an edge, two combinations are formed, one with each second-parameter
            // neighbour, and they are averaged below.
            double[] e  = getPointAlong(x, nv);
            double[] n  = getPointAlong(u, y);
            double[] w  = getPointAlong(x, v);
            average = ArrayOps.normal(center, e, n);
            miter1  = ArrayOps.normal(center, n, w);
         }
      }
      else if (u > maxStartX) {
         if (nv < 0.0) {
            double[] s  = getPointAlong(nu, y);
            double[] e  = getPointAlong(x, nv);
            average = ArrayOps.normal(center, s, e);
         }
         else if (v > maxStartY) {
            double[] w = getPointAlong(x, v);
            double[] s = getPointAlong(nu, y);
            average = ArrayOps.normal(center, w, s);
         }
         else {
            double[] s  = getPointAlong(nu, y);
            double[] w  = getPointAlong(x, v);
            double[] e  = getPointAlong(x, nv);
            average = ArrayOps.normal(center, s, e);
            miter1  = ArrayOps.normal(center, w, s);
         }
      }
      else if (nv < 0.0) {
         double[] s  = getPointAlong(nu, y);
         double[] w  = getPointAlong(x, v);
         double[] n  = getPointAlong(u, y);
         average = ArrayOps.normal(center, w, s);
         miter1  = ArrayOps.normal(center, n, w);
      }
      else if (v > maxStartY) {
         double[] n  = getPointAlong(u, y);
         double[] s  = getPointAlong(nu, y);
         double[] e  = getPointAlong(x, nv);
         average = ArrayOps.normal(center, s, e);
         miter1  = ArrayOps.normal(center, e, n);
      }
      else {
         // Interior points leave the centre out and use only the four neighbours, pairing the two
         // second-parameter neighbours first with the upper and then, in reverse order, with the
         // lower first-parameter neighbour.
         double[] w  = getPointAlong(x, v);
         double[] e  = getPointAlong(x, nv);
         double[] s  = getPointAlong(nu, y);
         double[] n  = getPointAlong(u, y);
         average = ArrayOps.normal(w, e, n);
         miter1  = ArrayOps.normal(e, w, s);
      }
      // when two results were computed, average them
      double[] steering = null;
      // miter1 stays null only in the four corner branches.
      if (null == miter1) {
         steering = average;
      }
      else {
         double[][] smooth = new double[][] {average, miter1};
         steering = ArrayOps.average(smooth);
      }
      return steering;
   }

   /**
    * Keeps the same edge and corner layout as getPointAt, but each branch passes different
    * neighbour pairs and argument orders to ArrayOps.normal; getPointAt delegates here when the
    * alternate flag is set.
    */
   public double[] computeAlternate(double x, double y) {
      double[] average = null;
      double[] miter1 = null;
      // neighbouring samples are only taken on sides that stay inside the grid
      double u = x + STEP_X;
      double nu = x - STEP_X;
      double v = y + STEP_Y;
      double nv = y - STEP_Y;
      double maxStartX = this.grid.getStartPoints()[this.grid.getStartCount() - 1];
      double maxStartY = this.grid.getPoints()[this.grid.getPointCount() - 1];
      double[] center = getPointAlong(x, y);
      if (nu < 0.0) {
         if (nv < 0.0) {
            double[] n = getPointAlong(x, v);
            double[] e = getPointAlong(u, y);
            average = ArrayOps.normal(center, n, e);
         }
         else if (v > maxStartY) {
            double[] w = getPointAlong(u, y);
            double[] s = getPointAlong(x, nv);
            average = ArrayOps.normal(center, w, s);
         }
         else {
            double[] n = getPointAlong(x, v);
            double[] e  = getPointAlong(u, y);
            double[] s  = getPointAlong(x, nv);
            average = ArrayOps.normal(center, n, e);
            miter1  = ArrayOps.normal(center, e, s);
         }
      }
      else if (u > maxStartX) {
         if (nv < 0.0) {
            double[] n  = getPointAlong(nu, y);
            double[] w = getPointAlong(x, v);
            average = ArrayOps.normal(center, n, w);
         }
         else if (v > maxStartY) {
            double[] s = getPointAlong(x, nv);
            double[] n  = getPointAlong(nu, y);
            average = ArrayOps.normal(center, s, n);
         }
         else {
            double[] n  = getPointAlong(nu, y);
            double[] w  = getPointAlong(x, v);
            double[] s  = getPointAlong(x, nv);
            average = ArrayOps.normal(center, n, w);
            miter1  = ArrayOps.normal(center, s, n);
         }
      }
      else if (nv < 0.0) {
         double[] w = getPointAlong(nu, y);
         double[] e = getPointAlong(x, v);
         double[] n = getPointAlong(u, y);
         average = ArrayOps.normal(center, w, e);
         miter1  = ArrayOps.normal(center, e, n);
      }
      else if (v > maxStartY) {
         double[] n  = getPointAlong(u, y);
         double[] w  = getPointAlong(nu, y);
         double[] s  = getPointAlong(x, nv);
         average = ArrayOps.normal(center, s, w);
         miter1  = ArrayOps.normal(center, n, s);
      }
      else {
         double[] w  = getPointAlong(x, v);
         double[] n  = getPointAlong(x, nv);
         double[] e  = getPointAlong(nu, y);
         double[] s  = getPointAlong(u, y);
         average = ArrayOps.normal(w, s, n);
         miter1  = ArrayOps.normal(n, e, w);
      }
      // when two results were computed, average them
      double[] steering = null;
      if (null == miter1) {
         steering = average;
      }
      else {
         double[][] smooth = new double[][] {average, miter1};
         steering = ArrayOps.average(smooth);
      }
      return steering;
   }

   @Override
   public int getStartCount() {
      return this.grid.getStartCount();
   }

   @Override
   public int getPointCount() {
      return this.grid.getPointCount();
   }

   @Override
   public double[] getOffset(double param1, double param2) {
      return null;
   }

   @Override
   public boolean isCuttable(double param) {
      return this.grid.isCuttable(param);
   }

   @Override
   public boolean isReachable(double param) {
      return this.grid.isReachable(param);
   }

   /**
    * Read only by getPointAt on its next call; getPointAlong ignores it.
    */
   public void setAlternate(boolean alternate) {
      this.alternate = alternate;
   }

   public boolean isAlternate() {
      return this.alternate;
   }

   public void setClampNonNegative(boolean clamp) {
      this.clampNonNegative = clamp;
   }
   
   public boolean isClampNonNegative() {
      return this.clampNonNegative;
   }

   /**
    * Switches applyDynamics between the gain-scale form and the gain-and-damping form; the
    * parameters of both forms stay as they were constructed.
    */
   public void setDirect(boolean b) {
      this.direct = b;
   }

   /**
    * Returns {@code {0, 0, base curve value at x}}.
    */
   public double[] computeControlInput(double x, double y) {
      // Only the third component is nonzero, so adding this vector in getPointAlong shifts the
      // third coordinate alone.
      double result = this.baseCurve.valueAt(x);
      return new double[] {0.0, 0.0, result};
   }

   /**
    * Returns the factors {@code {1, rate curve value, total curve value minus base curve value}} at x.
    */
   public double[] computeErrorTerm(double x, double y) {
      // A factor of 1 leaves the first coordinate unchanged through scaling, and y is not read;
      // together with computeControlInput the third coordinate becomes z * (total - base) + base.
      double capacity = 1.0;
      double rate = this.rateCurve.valueAt(x);
      double actual = this.totalCurve.valueAt(x) - this.baseCurve.valueAt(x);
      double[] terms = new double[] {capacity, rate, actual};
      return terms;
   }

   /**
    * Returns a copy of the point whose third element is adjusted by a linear term in the first
    * element and reduced by the offset.
    * @param terms the point to adjust
    */
   private double[] applyDynamics(double[] terms) {
      double[] result = terms.clone();
      double y = result[2];
      double u = result[0];
      double s = 0.0;
      // Direct mode adds gainScale times the first coordinate, measured from anchor when useAnchor
      // is set; otherwise gain and damping multiply the same difference from target, so together
      // they act as one factor, gain + damping.
      if (this.direct) {
         if (this.useAnchor) {
            s = y + this.gainScale * (u - this.anchor);
         }
         else {
            s = y + this.gainScale * u;
         }
      }
      else {
         s = y - this.gain * (u - this.target) - this.damping * (u - this.target);
      }
      // Example: third value 17 and first value 2, not direct, with target 1, gain 0.3, damping
      // 0.2 and offset 0.5, give 17 - 0.3 - 0.2 - 0.5 = 16.0; in direct mode with gainScale 0.1
      // and no anchor the result is 17 + 0.2 - 0.5 = 16.7.
      result[2] = s - this.offset;

      return result;
   }

}
