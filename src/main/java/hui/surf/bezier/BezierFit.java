/*
 * Fits cubic Bezier curves to ordered 2D samples, treating x and y as separate cubics of one
 * parameter in [0, 1]. The static helpers copy point lists into a Spline, which sets sample
 * parameters, solves each coordinate by least squares and builds evaluators, or into a SplitCurve,
 * which splits at the extreme y and fits two Splines that share that sample. Spline refines by
 * alternating per-sample parameter search and refitting, while Optimizer does gradient descent on
 * the four inner control values, using finite differences of curveError. sampleCurve and resample
 * turn a function into samples spaced by arc length for splitAtExtreme.
 */
package hui.surf.bezier;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.util.ArrayFormatter;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class BezierFit {

  /**
   * Uses FitMode.NONE, so no inner control point is pinned in either coordinate.
   */
  public static Spline fitCurve(List<double[]> rawData) {
    return fitCurveWithMode(rawData, FitMode.NONE);
  }

  public static Spline fitCurveWithMode(List<double[]> rawData, FitMode fitMode) {
    // startPoint is 0, so every sample is copied: column 0 goes to t and column 1 to u.
    int startPoint = 0;
    int n = rawData.size();
    double[] t = new double[n - startPoint];
    double[] u = new double[n - startPoint];
    for (int i = startPoint; i < n; i++) {
      t[i - startPoint] = rawData.get(i)[0];
      u[i - startPoint] = rawData.get(i)[1];
    }
    // The Spline constructor fits at once, so the returned Spline already holds control values and
    // evaluators.
    return new Spline(t, u, fitMode);
  }

  /**
   * Copies samples from start inclusive to end exclusive; start 2 and end 9 give seven samples to
   * the SplitCurve.
   */
  public static SplitCurve splitRange(List<double[]> rawData, boolean upward, int start, int end) {
    double[] t = new double[end - start];
    double[] u = new double[end - start];
    for (int i = start; i < end; i++) {
      t[i - start] = rawData.get(i)[0];
      u[i - start] = rawData.get(i)[1];
    }
    SplitCurve splitCurve = new SplitCurve(t, u, upward);
    return splitCurve;
  }

  /**
   * Splits the samples from start to the end of the list.
   */
  public static SplitCurve splitFrom(List<double[]> rawData, boolean upward, int start) {
    return splitRange(rawData, upward, start, rawData.size());
  }

  /**
   * Splits the whole list.
   */
  public static SplitCurve split(List<double[]> rawData, boolean upward) {
    return splitRange(rawData, upward, 0, rawData.size());
  }

  /**
   * This splits the samples at the highest point (upward) or the lowest point, fits one cubic to
   * each side, and returns 7 points, {p0..p3, q1..q3}. The split sample (the extreme, moved inward
   * when needed so that each half keeps four samples) is the end of the first half and the start
   * of the second, so q0 equals p3 and is left out. The y fits pin the control
   * point next to the extreme, which gives both halves a flat tangent there. The comparison is
   * strict, so on a tie the first extreme wins.
   */
  public static double[][] splitAtExtreme(double[][] samples, boolean upward) {
    int n = samples.length;
    int split = 0;
    double[] extreme = samples[split];
    for (int i = 1; i < n; i++) {
      if (upward) {
        if (samples[i][1] > extreme[1]) {
          extreme = samples[i];
          split = i;
        }
      } else {
        if (samples[i][1] < extreme[1]) {
          extreme = samples[i];
          split = i;
        }
      }
    }
    // Example: with n = 10 and the extreme at index 9, split becomes 6, so the second half holds
    // samples 6 to 9.
    split = keepFourSamples(split, n);
    // The first half has split + 1 samples and the second n - split, one more than n in total
    // because the split sample sits in both.
    double[] firstTs = new double[split + 1];
    for (int i = 0; i <= split; i++) {
      firstTs[i] = samples[i][0];
    }
    // The x fit is free in both halves; only the y fits pin a control point.
    double[] firstXs = solveFull(firstTs);
    // The x values are already solved into a new array, so the buffer can now hold the y values.
    for (int i = 0; i <= split; i++) {
      firstTs[i] = samples[i][1];
    }
    double[] firstYs = solveReversed(firstTs, null);
    double[] secondTs = new double[n - split];
    for (int i = 0; i < secondTs.length; i++) {
      secondTs[i] = samples[i + split][0];
    }
    double[] secondXs = solveFull(secondTs);
    for (int i = 0; i < secondTs.length; i++) {
      secondTs[i] = samples[i + split][1];
    }
    // A null omega makes solveX1Fixed use uniform parameters i / (n + 1), as solveFull does.
    double[] secondYs = solveX1Fixed(secondTs, null);
    double[][] result = new double[7][];
    for (int i = 0; i < 4; i++) {
      result[i] = new double[] {firstXs[i], firstYs[i]};
    }
    // Indices 1 to 3 of the second fit fill slots 4 to 6 of the result.
    for (int i = 1; i < 4; i++) {
      result[i + 3] = new double[] {secondXs[i], secondYs[i]};
    }
    return result;
  }

  /**
   * Moves the split index of n samples inward, when there are enough samples, so that each half
   * keeps the four samples its solve needs: two ends and two inner samples.
   */
  static int keepFourSamples(int split, int n) {
    // Example: with n = 10, a split of 9 becomes 6 and a split of 1 becomes 3, while 5 stays 5.
    // Below seven samples both halves cannot get four, so the index is returned unchanged.
    return n >= 7 ? Math.max(3, Math.min(split, n - 4)) : split;
  }

  /**
   * fitBezLength is the scale given to sampleCurve: it sets both the sampling density (100 per
   * unit) and how many points resample keeps.
   */
  public static double[][] sampleBezierFit(Interpolant f, double w, int fitBezLength, boolean upward) {
    double[][] allData = sampleCurve(f, w, fitBezLength);
    double[][] fit = splitAtExtreme(allData, upward);
    return fit;
  }

  /**
   * Takes one step of 0.001 along the curve parameter when it lowers the squared distance from (x,
   * y), then hands off to refineStep to keep going. Upward is tried first; downward is tried only
   * when upward is not strictly better. With neither better, param is returned as is. The result
   * is not held to [0, 1].
   */
  private static double refineParam(double x, double y, double param, final Interpolant fx, final Interpolant fy) {
    final double step = 0.001;
    double base = power(x - fx.evaluate(param), 2) + power(y - fy.evaluate(param), 2);
    double up = param + step;
    double upV = power(x - fx.evaluate(up), 2) + power(y - fy.evaluate(up), 2);
    if (upV < base) {
      return refineStep(x, y, up, upV, fx, fy, true);
    }
    double down = param - step;
    double downV = power(x - fx.evaluate(down), 2) + power(y - fy.evaluate(down), 2);
    if (downV < base) {
      return refineStep(x, y, down, downV, fx, fy, false);
    }
    return param;
  }

  // keeps stepping the parameter in one direction while the squared distance decreases
  private static double refineStep(double x, double y, double param, double current, final Interpolant fx, final Interpolant fy, boolean upward) {
    final double step = 0.001;
    // Each call moves one step, so moving the parameter by 0.05 takes about 50 nested calls.
    double next = upward ? param + step : param - step;
    double nextValue = power(x - fx.evaluate(next), 2) + power(y - fy.evaluate(next), 2);
    if (nextValue < current) {
      return refineStep(x, y, next, nextValue, fx, fy, upward);
    } else {
      return param;
    }
  }

  // returns {squared distance, parameter} of the closest sampled curve point
  private static double[] nearestParam(double[] xy, final Interpolant fx, final Interpolant fy) {
    // Scans a grid of spacing step from 0 to about 1 and keeps the point with the smallest squared
    // distance.
    double x = xy[0];
    double y = xy[1];
    final double step = 0.001;
    double param = 0;
    double bestValue = power(fx.evaluate(param) - x, 2) + power(fy.evaluate(param) - y, 2);
    for (double i = 1; i <= 1.0 / step; i++) {
      double current = i / (1.0 / step);
      double currentValue = power(fx.evaluate(current) - x, 2) + power(fy.evaluate(current) - y, 2);
      // The comparison is strict, so on a tie the lowest parameter wins.
      if (currentValue < bestValue) {
        bestValue = currentValue;
        param = current;
      }
    }
    return new double[] {bestValue, param};
  }

  /**
   * Returns the square root of the summed squared nearest distances, which needs the data in order
   * along the curve. If nearest parameters 0.2 and 0.1 follow each other, the exception is thrown.
   */
  private static double curveError(List<double[]> data, final Interpolant fx, final Interpolant fy) {
    double start = 0.0;
    double sum = 0.0;
    for (double[] point : data) {
      double[] nearest = nearestParam(point, fx, fy);
      if (nearest[1] < start) {
        throw new IllegalArgumentException("Bad Curve");
      }
      start = nearest[1];
      sum += nearest[0];
    }
    return sqrt(sum);
  }

  public static double[][] adjustControls(double[][] pair, List<double[]> data, FitMode fitMode) {
    // Moves each inner control value against the gradient by 0.3 times its component; the end
    // values stay. pair[0] is passed to gradient as the x controls and pair[1] as the y controls.
    double[][] result = new double[2][4];
    double ratio = 0.3;
    double[] prevControls = pair[0];
    double[] nextControls = pair[1];
    double[] gradient = gradient(data, prevControls, nextControls, fitMode);
    result[0][0] = prevControls[0];
    result[0][1] = prevControls[1] - ratio * gradient[0];
    result[0][2] = prevControls[2] - ratio * gradient[1];
    result[0][3] = prevControls[3];
    result[1][0] = nextControls[0];
    result[1][1] = nextControls[1] - ratio * gradient[2];
    result[1][2] = nextControls[2] - ratio * gradient[3];
    result[1][3] = nextControls[3];
    return result;
  }

  public static double[] gradient(List<double[]> data, double[] xArray, double[] yArray, FitMode fitMode) {
    // thinDiff is the forward-difference step; thickDiff is the length of a diagonal step that
    // moves x and y by thinDiff each.
    double thinDiff = 0.001;
    double thickDiff = sqrt(2) * thinDiff;
    final Interpolant fx = toParamFunction(xArray);
    final Interpolant fy = toParamFunction(yArray);
    double baseError = curveError(data, fx, fy);
    // -1 marks a derivative that is still to be computed below.
    double df1dx = -1.0;
    double df1dy = -1.0;
    double df2dx = -1.0;
    double df2dy = -1.0;
    // Each coupled mode moves a control point along a diagonal and uses one derivative for both
    // coordinates, with the same or opposite sign. The pinned modes and NONE leave everything to
    // the forward differences below.
    switch (fitMode) {
      case X1_EQ_Y1:
        double[] x1Ps = new double[] { xArray[0], xArray[1] + thinDiff, xArray[2], xArray[3] };
        double[] y1Ps = new double[] { yArray[0], yArray[1] + thinDiff, yArray[2], yArray[3] };
        df1dx = (curveError(data, toParamFunction(x1Ps), toParamFunction(y1Ps)) - baseError) / thickDiff;
        df1dy = df1dx;
        break;
      case X1_EQ_NEG_Y1:
        double[] x1PsNeg = new double[] { xArray[0], xArray[1] + thinDiff, xArray[2], xArray[3] };
        double[] y1PsNeg = new double[] { yArray[0], yArray[1] - thinDiff, yArray[2], yArray[3] };
        df1dx = (curveError(data, toParamFunction(x1PsNeg), toParamFunction(y1PsNeg)) - baseError) / thickDiff;
        df1dy = -df1dx;
        break;
      case X2_EQ_Y2:
        double[] x2Ps = new double[] { xArray[0], xArray[1], xArray[2] + thinDiff, xArray[3] };
        double[] y2Ps = new double[] { yArray[0], yArray[1], yArray[2] + thinDiff, yArray[3] };
        df2dx = (curveError(data, toParamFunction(x2Ps), toParamFunction(y2Ps)) - baseError) / thickDiff;
        df2dy = df2dx;
        break;
      case X2_EQ_NEG_Y2:
        double[] x2PsNeg = new double[] { xArray[0], xArray[1], xArray[2] + thinDiff, xArray[3] };
        double[] y2PsNeg = new double[] { yArray[0], yArray[1], yArray[2] - thinDiff, yArray[3] };
        df2dx = (curveError(data, toParamFunction(x2PsNeg), toParamFunction(y2PsNeg)) - baseError) / thickDiff;
        df2dy = -df2dx;
        break;
      case Y1_FIXED:
      case Y2_FIXED:
      case X1_AND_Y2_FIXED:
      case X1_FIXED:
      case X2_FIXED:
      case NONE:
        break;
    }
    // A derivative still at -1 is 0 when its mode pins it, else a forward difference over
    // thinDiff. For X1_FIXED, df1dx is 0 and the other three are computed.
    if (df1dx == -1) {
      if (FitMode.X1_FIXED.equals(fitMode) || FitMode.X1_AND_Y2_FIXED.equals(fitMode)) {
        df1dx = 0;
      } else {
        double[] x1PsXY = new double[] { xArray[0], xArray[1] + thinDiff, xArray[2], xArray[3] };
        df1dx = (curveError(data, toParamFunction(x1PsXY), fy) - baseError) / thinDiff;
      }
    }
    if (df2dx == -1) {
      if (FitMode.X2_FIXED.equals(fitMode)) {
        df2dx = 0;
      } else {
        double[] x2PsXY = new double[] { xArray[0], xArray[1], xArray[2] + thinDiff, xArray[3] };
        df2dx = (curveError(data, toParamFunction(x2PsXY), fy) - baseError) / thinDiff;
      }
    }
    if (df1dy == -1) {
      if (FitMode.Y1_FIXED.equals(fitMode)) {
        df1dy = 0;
      } else {
        double[] y1PsXY = new double[] { yArray[0], yArray[1] + thinDiff, yArray[2], yArray[3] };
        df1dy = (curveError(data, fx, toParamFunction(y1PsXY)) - baseError) / thinDiff;
      }
    }
    if (df2dy == -1) {
      if (FitMode.Y2_FIXED.equals(fitMode) || FitMode.X1_AND_Y2_FIXED.equals(fitMode)) {
        df2dy = 0;
      } else {
        double[] y2PsXY = new double[] { yArray[0], yArray[1], yArray[2] + thinDiff, yArray[3] };
        df2dy = (curveError(data, fx, toParamFunction(y2PsXY)) - baseError) / thinDiff;
      }
    }
    // The order {x1, x2, y1, y2} is the one adjustControls and Optimizer.step read.
    return new double[] { df1dx, df2dx, df1dy, df2dy };
  }

  /**
   * The coefficients are computed once and captured, so changing controlPoints afterwards does not
   * change the returned function.
   */
  static Interpolant toParamFunction(double[] controlPoints) {
    final double[] coeficients = CubicBezier.cubicCoefficients(controlPoints[0], controlPoints[1], controlPoints[2], controlPoints[3]);
    return new Interpolant() {
      @Override
      public double evaluate(double time) {
        return CubicBezier.evaluatePolynomial(time, coeficients);
      }
    };
  }

  // least-squares fit of the two inner control points with uniform parameters
  public static double[] solveFull(double[] u) {
    // Least-squares fit of the two inner control points with the end points held at u[0] and
    // u[n+1]. It needs at least four samples: with n = 0 every sum stays 0, and with n = 1 A * B
    // equals C * C, so R is 0 and the division gives NaN. For four samples, n = 2 and the
    // parameters are 1/3 and 2/3.
    int n = u.length - 2;
    double a = 0, b = 0, c = 0;
    double r1 = 0;
    double r2 = 0;
    for (int i = 1; i <= n; i++) {
      double t = i / (1.0 + n);
      a += power(t, 2) * power(1.0 - t, 4);
      b += power(t, 4) * power(1.0 - t, 2);
      c += power(t, 3) * power(1.0 - t, 3);
      // tmp is the sample less the terms of the two end points, leaving what the inner points must
      // account for.
      double tmp = u[i] - power(1.0 - t, 3) * u[0] - power(t, 3) * u[n + 1];
      r1 += t * (1.0 - t) * (1.0 - t) * tmp;
      r2 += t * t * (1.0 - t) * tmp;
    }
    // With the factor 3 taken in, the normal equations read A * P1 + C * P2 = r1 and C * P1 + B *
    // P2 = r2; u2 and u3 come from Cramer's rule.
    double A = 3 * a, B = 3 * b, C = 3 * c;
    double R = A * B - C * C;
    double u2 = (B * r1 - C * r2) / R;
    double u3 = (A * r2 - C * r1) / R;
    return new double[] { u[0], u2, u3, u[n + 1] };
  }

  /**
   * Same solve as solveFull, but the inner sample i takes parameter omega[i]. omega[0] and omega[n
   * + 1] are not read; the end points are always u[0] and u[n + 1].
   */
  public static double[] solveWithParams(double[] u, double[] omega) {
    int n = u.length - 2;
    double a = 0, b = 0, c = 0;
    double r1 = 0;
    double r2 = 0;
    for (int i = 1; i <= n; i++) {
      double t = omega[i];
      a += power(t, 2) * power(1.0 - t, 4);
      b += power(t, 4) * power(1.0 - t, 2);
      c += power(t, 3) * power(1.0 - t, 3);
      double tmp = u[i] - power(1.0 - t, 3) * u[0] - power(t, 3) * u[n + 1];
      r1 += t * (1.0 - t) * (1.0 - t) * tmp;
      r2 += t * t * (1.0 - t) * tmp;
    }
    double A = 3 * a, B = 3 * b, C = 3 * c;
    double R = A * B - C * C;
    double u2 = (B * r1 - C * r2) / R;
    double u3 = (A * r2 - C * r1) / R;
    return new double[] { u[0], u2, u3, u[n + 1] };
  }

  // first inner control point is pinned to the start point; only the second one is fitted
  public static double[] solveX1Fixed(double[] u, double[] omega) {
    // n counts the inner samples, which sit between the two end points.
    int n = u.length - 2;
    double a = 0, b = 0;
    for (int i = 1; i <= n; i++) {
      double t;
      if (omega == null) {
        t = i / (1.0 + n);
      } else {
        t = omega[i];
      }
      a += power(t, 4) * power(1.0 - t, 2);
      // With P1 equal to P0, both terms of u[0] leave the residual r, and P2 = sum(B2 * r) /
      // sum(B2 * B2) with B2 = 3t^2(1 - t), which reduces to b / (3a). With two samples both sums
      // stay 0 and the result is NaN.
      b += t * t * (1.0 - t) * (u[i] - power(1.0 - t, 3) * u[0] - 3 * t * (1.0 - t) * (1.0 - t) * u[0] - power(t, 3) * u[n + 1]);
    }
    double u3 = b / (3.0 * a);
    // u[0] appears twice because the first inner point equals the start point.
    return new double[] { u[0], u[0], u3, u[n + 1] };
  }

  /**
   * This pins the second inner point to the end point instead. It reverses the samples and
   * parameters, pins the first inner point with solveX1Fixed, then reverses the four control
   * points back. The parameters are reversed and mapped to 1 - t.
   */
  public static double[] solveReversed(double[] u, double[] omega) {
    double[] uR = new double[u.length];
    double[] omegaR = null;
    int i;
    int n = u.length;
    for (i = 0; i < n; i++) {
      uR[i] = u[n - i - 1];
    }
    if (omega != null) {
      omegaR = new double[n];
      for (i = 0; i < n; i++) {
        omegaR[i] = 1.0 - omega[n - i - 1];
      }
    }
    double[] pointsR = solveX1Fixed(uR, omegaR);
    double[] points = new double[] { pointsR[3], pointsR[2], pointsR[1], pointsR[0] };
    return points;
  }

  /**
   * Example: w = 180 and scale = 3 give n = 300 steps of 0.6 and 301 raw samples, which resample
   * reduces to at most four points.
   */
  public static double[][] sampleCurve(Interpolant f, double w, int scale) {
    int sampleRatio = 100;
    int n = sampleRatio * scale;
    double increment = w / n;
    double[][] rawData = new double[n + 1][];
    // The end samples are evaluated at exactly 0 and w, so rounding in i * increment cannot move
    // them.
    rawData[0] = new double[] {0, f.evaluate(0)};
    for (int i = 1; i < n; i++) {
      double x = i * increment;
      rawData[i] = new double[] {x, f.evaluate(x)};
    }
    rawData[n] = new double[] {w, f.evaluate(w)};
    return resample(rawData, scale);
  }

  /**
   * Keeps the first and last raw points and picks raw points in between each time the arc length
   * gathered since the last pick reaches total / size. The result has size + 1 points, or fewer
   * when the picks run short.
   */
  public static double[][] resample(double[][] rawData, int size) {
    int n = rawData.length;
    double[][] resampled = new double[size + 1][];
    resampled[0] = rawData[0];
    resampled[size] = rawData[n - 1];
    double[] arcs = new double[n];
    double totalArcLength = 0;
    arcs[0] = 0;
    for (int i = 1; i < n; i++) {
      // arcs[i] is the chord from sample i - 1 to sample i; arcs[0] stays 0.
      double arc = sqrt(power(rawData[i][0] - rawData[i - 1][0], 2) + power(rawData[i][1] - rawData[i - 1][1], 2));
      totalArcLength += arc;
      arcs[i] = arc;
    }
    double arcLength = totalArcLength / size;
    double accumulate = 0;
    int k = 1;
    for (int i = 1; i < n; i++) {
      if (k > size) {
        break;
      }
      accumulate += arcs[i];
      if (accumulate >= arcLength) {
        // Resetting to 0 drops the overshoot past arcLength, so later picks drift toward the end
        // and the last slots may stay empty.
        accumulate = 0;
        resampled[k++] = rawData[i];
      }
    }
    ShaperApp.logger.info("k = " + k + ", size = " + size + ", last = " + ArrayFormatter.format(resampled[resampled.length - 1]));
    // k is the next free slot; when fewer than size - 1 inner points were picked, the array is cut
    // to k + 1 entries and ends with the last raw point.
    if (k < size) {
      double[][] resized = new double[k + 1][];
      for (int i = 0; i < k; i++) {
        resized[i] = resampled[i];
      }
      resized[k] = rawData[n - 1];
      return resized;
    } else {
      for (int i = 0; i < resampled.length; i++) {
        ShaperApp.logger.info("i = " + i + ": " + resampled[i][0] + ", " + resampled[i][1]);
      }
      ShaperApp.logger.info("rawData last: " + ArrayFormatter.format(rawData[rawData.length - 1]));
      ShaperApp.logger.info("size: " + size + ", arcLength: " + totalArcLength);
      return resampled;
    }
  }

  /**
   * Returns size + 1 evenly spaced values from 0 to 1; size 4 gives {0, 0.25, 0.5, 0.75, 1}.
   */
  private double[] uniformParams(int size) {
    double[] params = new double[size + 1];
    double div = size;
    for (int i = 0; i <= size; i++) {
      params[i] = i / div;
    }
    return params;
  }

  /**
   * Integer power by repeated multiplication; k of 0 or less gives 1.
   */
  private static double power(double n, int k) {
    double result = 1.0;
    for (int i = 0; i < k; i++) {
      result *= n;
    }
    return result;
  }

  /**
   * Euclidean length; Optimizer uses it as its stopping error.
   */
  public static final double norm(double[] gradient) {
    double result = 0.0;
    for (int i = 0; i < gradient.length; i++) {
      result += gradient[i] * gradient[i];
    }
    return sqrt(result);
  }

  /**
   * Logs the fitted control values of a free Spline and of two SplitCurves split at their lowest
   * value, before and after refinement.
   */
  public static void main(String[] args) {
    double[] continuousSample = new double[] { 0, 15, 30, 60, 90, 120, 150, 180.70 };
    double[] discreteSample = new double[] { 6, 12.7, 17.2, 22, 23, 21, 14.2, .5 };
    Spline spline = new Spline(continuousSample, discreteSample);
    ShaperApp.logger.info("orig times: " + ArrayFormatter.format(spline.params));
    spline.logCurves();
    spline.optimize();
    spline.logCurves();

    discreteSample = new double[] {6.4, 6.2, 5.9, 5.5, 5.2, 5.3, 6.1, 7.9, 11.9, 15.90};
    continuousSample = new double[] {0, 5, 15, 30, 60, 90, 120, 150, 170, 180.7};
    SplitCurve halves = new SplitCurve(continuousSample, discreteSample, false);
    halves.printHalves();
    halves.refineBoth();
    halves.printHalves();

    discreteSample = new double[] {5.3, 4.5, 3.10, 1.9, 0.3, 0.0, 1.3, 4.8, 10.10, 15.40};
    continuousSample = new double[] {0, 5, 15, 30, 60, 90, 120, 150, 170, 180.7};
    halves = new SplitCurve(continuousSample, discreteSample, false);
    halves.printHalves();
    halves.refineBoth();
    halves.printHalves();
  }

  /**
   * Two Splines that share the split sample; since every solve keeps the sample ends as end
   * points, both curves meet there.
   */
  public static class SplitCurve {
    Spline first;
    Spline second;
    
    /**
     * The first half uses Y2_FIXED, pinning its second y control to the split value, and the
     * second uses Y1_FIXED, pinning its first y control there, so both leave the split with flat
     * y.
     */
    SplitCurve(double[] continuousSample, double[] discreteSample, boolean upward) {
      int n = continuousSample.length;
      int split = 0;
      double extreme = discreteSample[0];
      for (int i = 1; i < n; i++) {
        if (upward) {
          if (discreteSample[i] > extreme) {
            extreme = discreteSample[i];
            split = i;
          }
        } else {
          if (discreteSample[i] < extreme) {
            extreme = discreteSample[i];
            split = i;
          }
        }
      }
      split = keepFourSamples(split, n);
      double [] firstContinuous = new double[split + 1];
      double [] firstDiscrete = new double[split + 1];
      for (int i = 0; i <= split; i++) {
        firstContinuous[i] = continuousSample[i];
        firstDiscrete[i] = discreteSample[i];
      }
      double [] secondContinuous = new double[n - split];
      double [] secondDiscrete = new double[n - split];
      for (int i = 0; i < secondContinuous.length; i++) {
        secondContinuous[i] = continuousSample[i + split];
        secondDiscrete[i] = discreteSample[i + split];
      }
      first = new Spline(firstContinuous, firstDiscrete, FitMode.Y2_FIXED);
      second = new Spline(secondContinuous, secondDiscrete, FitMode.Y1_FIXED);
    }

    public Spline getFirst() {
      return first;
    }

    public Spline getSecond() {
      return second;
    }

    /**
     * The halves are refined one after the other; each keeps its own parameters and may stop after
     * a different number of rounds.
     */
    public void refineBoth() {
      first.optimize();
      second.optimize();
    }

    /**
     * Runs exactly n alternating rounds with no convergence test.
     */
    public void iterate(int n) {
      for (int i = 0; i < n; i++) {
        first.step();
        second.step();
      }
    }

    public void printHalves() {
      ShaperApp.logger.info("first half:");
      first.logCurves();
      ShaperApp.logger.info("second half:");
      second.logCurves();
    }
  }

  /**
   * Holds the samples, one parameter per sample, the four control values per coordinate and the
   * evaluators built from them. step and optimize rewrite params, bezX, bezY, fx and fy in place.
   */
  public static class Spline {
    double[] xs;
    double[] ys;
    double[] params;
    double [] bezX;
    double [] bezY;
    FitMode mode;
    Interpolant fx;
    Interpolant fy;
    final int count;

    public Spline(double[] continuousSample, double[] discreteSample) {
      this(continuousSample, discreteSample, FitMode.NONE);
    }

    /**
     * The sample arrays are kept by reference, so changing them later changes what the next step
     * fits.
     */
    public Spline(double[] continuousSample, double[] discreteSample, FitMode mode) {
      xs = continuousSample;
      ys = discreteSample;
      this.mode = mode;
      count = xs.length;
      prepare();
    }

    /**
     * Each part is built only when missing, in this order, because fitBezier reads params and
     * buildFunctions reads bezX and bezY.
     */
    void prepare() {
      if (params == null) {
        computeParams();
      }
      if (bezX == null) {
        fitBezier();
      }
      if (fx == null) {
        buildFunctions();
      }
    }

    public double[] getXs() {
      return xs;
    }

    public double[] getYs() {
      return ys;
    }

    public List<double[]> toPointList() {
      List<double[]> result = new ArrayList<double[]>(count);
      for (int i = 0; i < count; i++) {
        result.add(new double[] {xs[i], ys[i]});
      }
      return result;
    }

    public double[] getBezX() {
      return bezX;
    }

    public double[] getBezY() {
      return bezY;
    }

    /**
     * Parameters are x normalized between the first and last x. With xs from 0 to 180.7, the
     * sample at 90 gets 90 / 180.7, about 0.498. The first and last x must differ, or the division
     * gives NaN or infinity.
     */
    void computeParams() {
      double min = xs[0];
      double max = xs[count - 1];
      double dim = max - min;
      params = new double[count];
      for (int i = 0; i < count; i++) {
        params[i] = (xs[i] - min) / dim;
      }
    }

    /**
     * The modes listed here choose which inner control point is pinned in each coordinate. The
     * coupled modes have no solve of their own and take the free fit, which the Optimizer's
     * gradient then moves in step.
     */
    public void fitBezier() {
      switch (mode) {
        case NONE:
        default:
          bezX = solveWithParams(xs, params);
          bezY = solveWithParams(ys, params);
          break;
        case X1_AND_Y2_FIXED:
          bezX = solveX1Fixed(xs, params);
          bezY = solveReversed(ys, params);
          break;
        case Y1_FIXED:
          bezY = solveX1Fixed(ys, params);
          bezX = solveWithParams(xs, params);
          break;
        case Y2_FIXED:
          bezY = solveReversed(ys, params);
          bezX = solveWithParams(xs, params);
          break;
        case X1_FIXED:
          bezX = solveX1Fixed(xs, params);
          bezY = solveWithParams(ys, params);
          break;
        case X2_FIXED:
          bezX = solveReversed(xs, params);
          bezY = solveWithParams(ys, params);
      }
    }

    /**
     * The evaluators capture coefficients rather than arrays, so they have to be rebuilt after
     * every fit.
     */
    void buildFunctions() {
      final double[] paraX = CubicBezier.cubicCoefficients(bezX[0], bezX[1], bezX[2], bezX[3]);
      fx = new Interpolant() {
        @Override
        public double evaluate(double time) {
          return CubicBezier.evaluatePolynomial(time, paraX);
        }
      };
      final double[] paraY = CubicBezier.cubicCoefficients(bezY[0], bezY[1], bezY[2], bezY[3]);
      fy = new Interpolant() {
        @Override
        public double evaluate(double time) {
          return CubicBezier.evaluatePolynomial(time, paraY);
        }
      };
    }

    /**
     * Counts the extra rounds optimize ran after its first step.
     */
    int iterations = 0;

    // repeats reparameterization and refitting until the inner control points settle
    public void optimize() {
      double pre1 = bezX[1];
      double pre2 = bezX[2];
      double pre3 = bezY[1];
      double pre4 = bezY[2];
      step();
      // The rounds stop when the four inner values moved less than 0.1 combined; moving each by
      // 0.04 sums to 0.0064 and stops.
      if (power(bezX[1] - pre1, 2) + power(bezX[2] - pre2, 2) + power(bezY[1] - pre3, 2) + power(bezY[2] - pre4, 2) < 0.01) {
        return;
      }
      iterations++;
      // Each round is a nested call, and nothing caps the count.
      optimize();
    }

    /**
     * The order matters: updateParams searches on the old evaluators, fitBezier solves with the
     * new parameters, and buildFunctions matches the evaluators to the new fit.
     */
    public void step() {
      updateParams();
      fitBezier();
      buildFunctions();
    }

    void updateParams() {
      params[0] = 0;
      // Every sample but the last starts from its current parameter and moves to a nearby one with
      // a smaller distance; the last is then set to 1.
      for (int i = 0; i < count - 1; i++) {
        params[i] = refineParam(xs[i], ys[i], params[i], fx, fy);
      }
      params[count - 1] = 1;
    }

    public void logCurves() {
      ShaperApp.logger.info("bezX: " + ArrayFormatter.format(bezX));
      ShaperApp.logger.info("bezY: " + ArrayFormatter.format(bezY));
    }
  }

  /**
   * Gradient descent on the four inner control values of one cubic, with a step scaled to the
   * chord between the end controls and a damping rule against oscillation.
   */
  public static class Optimizer {
    final List<double[]> points;
    final double[] x;
    final double[] y;
    final double length;
    /**
     * The clamped gradient of the last step; null until the first step.
     */
    double[] previous = null;
    int steps = 0;
    final FitMode mode;
    /**
     * Stays -1 until the first step.
     */
    double error = -1.0;

    /**
     * x and y are kept by reference, so each step writes into the caller's arrays.
     */
    public Optimizer(List<double[]> points, double[] x, double[] y, FitMode mode) {
      this.points = points;
      this.x = x;
      this.y = y;
      this.length = sqrt(power(x[0] - x[3], 2) + power(y[0] - y[3], 2));
      this.mode = mode;
    }

    public void step() {
      double[] gradient = gradient(points, x, y, mode);
      clampGradient(gradient);
      previous = gradient;
      error = norm(gradient);
      // Example: a chord of 100 gives a ratio of 0.5, so each control value moves by half its
      // gradient component.
      double gradientRatio = length * 0.005;
      x[1] -= gradient[0] * gradientRatio;
      x[2] -= gradient[1] * gradientRatio;
      y[1] -= gradient[2] * gradientRatio;
      y[2] -= gradient[3] * gradientRatio;
      steps++;
    }

    /**
     * Has no effect on the first step. After that, a component whose sign flipped is set to 0, and
     * a component whose last value was 0 comes back at a tenth of its size.
     */
    private void clampGradient(double[] gradient) {
      if (previous == null) {
        return;
      }
      for (int i = 0; i < 4; i++) {
        if (previous[i] == 0) {
          gradient[i] /= 10;
        } else {
          if (Math.signum(gradient[i]) != Math.signum(previous[i])) {
            gradient[i] = 0;
          }
        }
      }
    }

    /**
     * Stops after 201 steps, or sooner once the norm of the clamped gradient falls below 0.02.
     */
    public void run() {
      while (true) {
        step();
        if (steps > 200) {
          break;
        }
        if (abs(error) < 0.02) {
          break;
        }
      }
    }

    public double [] getX() {
      return x;
    }

    public double [] getY() {
      return y;
    }
  }

  /**
   * Picks which inner control values stay pinned or move together; 1 is the inner point next to
   * the start and 2 the one next to the end.
   */
  public static enum FitMode {
    NONE,
    X1_FIXED,
    Y1_FIXED,
    X2_FIXED,
    Y2_FIXED,
    X1_EQ_Y1,
    X1_EQ_NEG_Y1,
    X2_EQ_Y2,
    X2_EQ_NEG_Y2,
    X1_AND_Y2_FIXED;

    /**
     * Returns a new array the caller may change.
     */
    public static FitMode [] copyValues() {
      return FitMode.values().clone();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null.
     */
    public static FitMode fromName(String name) {
      return FitMode.valueOf(FitMode.class, name);
    }
  }

  public static enum EndStyle {
    PIN, ROUND, SQUARE;
    
    public static EndStyle [] copyValues() {
      return EndStyle.values().clone();
    }

    /**
     * Same lookup rules as FitMode.fromName.
     */
    public static EndStyle fromName(String name) {
      return EndStyle.valueOf(EndStyle.class, name);
    }
  }
}
