/*
 * Turns grid parameters (u, v) into 3D points and surface normals. Three component grids over the
 * xs and ys axes feed bicubic interpolators and two-dimensional gradients, and three profile
 * curves (upper, lower, outer) scale those components: the second coordinate is multiplied by the
 * upper curve and the third is placed between the lower and outer curves. getPointAlong builds a
 * point this way and passes it through advanceState, which adds a linear term in the first
 * coordinate to the third. getPointAt differentiates the same construction to return a normal,
 * reading curve values and slopes through per-curve maps keyed by u.
 */
package hui.surf.interp;

import flanagan.interpolation.BiCubicInterpolation;
import flanagan.math.Gradient;

import hui.surf.bezier.Curve;
import hui.surf.bezier.CurveView;

import hui.surf.curve.CubicBezier;
import hui.surf.util.ArrayOps;
import org.apache.commons.math3.util.MathArrays;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class BiCubicSurface2 implements PathSource
{
	/**
	 * When true, getPointAlong raises a negative interpolated second component to zero before it
	 * is scaled by the upper curve.
	 */
	private boolean clamped = false;

	private double[] xs = null;
	private double[] ys = null;	
	/**
	 * Indexed [i][j] for xs[i] and ys[j], the layout toTriples walks.
	 */
	private double[][] firstComponents;
	private double[][] secondComponents;
	private double[][] thirdComponents;
	private BiCubicInterpolation firstInterp = null;
	private BiCubicInterpolation secondInterp = null;
	private BiCubicInterpolation thirdInterp = null;
	private Gradient firstGradient = null;
	private Gradient secondGradient = null;
	private Gradient thirdGradient = null;
	
	/**
	 * Profile curves, each paired with a one-dimensional gradient built from its anchor points in
	 * the constructor.
	 */
	private Curve upperCurve = null;
	private Gradient upperGradient = null;
	private Curve lowerCurve = null;
	private Gradient lowerGradient = null;
	private Curve outerCurve = null;
	private Gradient outerGradient = null;
	
	private static final int INITIAL_CAPACITY = 1000;
	/**
	 * Each map belongs to one curve and holds either values or slopes; this class never clears
	 * them, so an entry stays fixed once computed.
	 */
	HashMap<Short,Double> upperValueCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	HashMap<Short,Double> upperSlopeCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	HashMap<Short,Double> lowerValueCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	HashMap<Short,Double> lowerSlopeCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	HashMap<Short,Double> outerValueCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	HashMap<Short,Double> outerSlopeCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	
	/**
	 * Settings of advanceState: directMode and offsetMode choose the formula, and the other fields
	 * are its coefficients.
	 */
	private boolean offsetMode = false;
	private boolean directMode = true;
	private double shift = 0.0;
	private double pivot = 0.0;
	private double stiffness = 0.0;
	private double gain = 0.0;
	private double baseline = 0.0;
	private double damping = 0.0;
	
	/**
	 * @return the grid values along u (x)
	 */
	public double[] getUValues()
	{
		return xs;
	}

	/**
	 * @return the grid values along v (y)
	 */
	public double[] getVValues()
	{
		return ys;
	}

	/**
	 * Regroups the three grids into one [x][y] array whose cells are new {first, second, third}
	 * arrays.
	 */
	public double[][][] toTriples()
	{
		int xCount = xs.length;
		int yCount = ys.length;
		double[][][] components = new double[xCount][yCount][];
		for (int i = 0; i < xCount; i++)
		{
			for (int j = 0; j < yCount; j++)
			{
				double[] vector = new double[] { firstComponents[i][j], secondComponents[i][j], thirdComponents[i][j] };
				components[i][j] = vector;
			}
		}
		return components;
	}	
	
	/**
	 * Only index 2 changes, and the input is cloned so the caller's array is left alone; for
	 * example, in direct offset mode with gain 2, pivot 1 and shift 0.5, the vector {3, _, 10}
	 * becomes z = 10 + 2*(3-1) - 0.5 = 13.5.
	 */
	public double[] advanceState(double[] vector)
	{
		double y = 0;
		double[] newState = vector.clone();
		double z = newState[2];
		double x = newState[0];
		if (directMode)
		{
			if (offsetMode)
				y = z + gain * (x - pivot);				
			else
				y = z + gain * x;				
		}
		else
		{
			// damping and stiffness both multiply (x - baseline): with damping 0.1, stiffness 0.2,
			// baseline 1, x 3 and z 10 this gives 10 - 0.2 - 0.4 = 9.4 before the shift.
			y = z - (damping*(x-baseline)) - (stiffness*(x-baseline));
		}
		y = y - shift;
		newState[2] = y;
		return newState;		
	}
	
	private static final double MIN_STEP = 1E-3;
	@Deprecated
	private Gradient buildGradient(Curve basisCurve)
	{
		// Anchor points, made strictly increasing in x, become the samples of a one-dimensional
		// Gradient used for slopes.
		double[][] sample = sampleCurve(basisCurve);
		double[] xs = sample[0];
		double[] ys = sample[1];
		double[][] monoSample = enforceStrictMonotone(xs, ys);
		return new Gradient(monoSample[0],monoSample[1]);
	}
	
	private double[][] sampleCurve(Curve basisCurve)
	{
		List<CubicBezier> cubics = basisCurve.getPoints();
		int knotCount = cubics.size();
		// Pads short curves to three knots, which needs at least two to exist; anchors (0,0) and
		// (4,2) gain a knot at (2,1) between them.
		if (knotCount < 3)
		{
			// insert a knot halfway between the first two anchors
			CubicBezier c0 = cubics.get(0);
			CubicBezier c1 = cubics.get(1);
			double xc = (c1.getAnchor().getX() - c0.getAnchor().getX())/2.0 + c0.getAnchor().getX();
			double yc = (c1.getAnchor().getY() - c0.getAnchor().getY())/2.0 + c0.getAnchor().getY();
			Point2D.Double centPt = new Point2D.Double(xc,yc);
			// The midpoint is passed for all three constructor arguments.
			cubics.add(1,new CubicBezier(centPt,centPt,centPt));
			knotCount = cubics.size();
		}
			
		double[] xs = new double[knotCount];
		double[] ys = new double[knotCount];
		for (int i = 0; i < knotCount; i++)
		{
			CubicBezier curve = cubics.get(i);
			xs[i] = curve.getAnchor().getX();
			ys[i] = curve.getAnchor().getY();
		}
		return new double[][] { xs, ys };
	}
	
	/**
	 * Repeated x values get small increasing offsets, and the ys over each repeated run are
	 * reordered to follow the neighbouring slope; xs {0,1,1,1,2} with ys {5,3,4,2,6} become xs
	 * {0,1,1.001,1.002,2} and ys {5,4,3,2,6}, because 3 is below the preceding 5, so the run sorts
	 * descending.
	 */
	private double[][] enforceStrictMonotone(double[] xs, double[] ys)
	{
		double minStep = MIN_STEP;
		double[] monoXs = xs.clone();
		double[] monoYs = ys.clone();
		boolean dup = false;
		double val = Double.MIN_VALUE;
		double start = -1.0;
		List<List<Integer>> runList = new ArrayList<List<Integer>>();
		List<Integer> lastRun = null;
		for (int i = 1; i < monoXs.length; i++)
		{
			double x = monoXs[i];
			if (dup && x == val)
			{
				// The k-th position after the run start moves by k * minStep, so the run keeps
				// rising.
				monoXs[i] = x + ( (i-start) * minStep );
				lastRun.add(i);
				continue;
			}
			// The previous x is read after any shift already applied to it.
			if ( x == monoXs[i-1])
			{
				//duplicate start
				dup = true;
				val = monoXs[i-1];
				start = i-1;
				monoXs[i] = x + minStep;
				lastRun = new ArrayList<Integer>();
				lastRun.add(i-1);
				lastRun.add(i);
			}
			else
			{
				dup = false;
				if (lastRun != null && lastRun.size() > 0)
				{
					// A run is recorded only when a differing x closes it.
					runList.add(lastRun);
					lastRun = null;
				}
			}
		}
		for (List<Integer> run : runList)
		{
			//get run of ys (preserve index)
			List<Double> runItems = new ArrayList<Double>();
			for (Integer idx : run)
			{
				runItems.add(monoYs[idx]);
			}
			//get direction of preceding/following slope
			int upwards = 1;
			int first = run.get(0);
			int end = run.get(run.size()-1);
			// Direction comes from the step into the run when one exists, else from the step out
			// of it; 1 means ascending.
			if (first > 0)
			{
				upwards = (monoYs[first] > monoYs[first-1]) ? 1 : 0;
			}
			else if (end < monoYs.length-1)
			{
				upwards = (monoYs[end] < monoYs[end+1]) ? 1 : 0;
			}
			//sort accordingly
			Collections.sort(runItems);
			if (upwards == 0)
				Collections.reverse(runItems);
			//reapply items
			int i = 0;
			for (Integer idx : run)
			{
				monoYs[idx] = runItems.get(i);
				i++;
			}			
		}
		return new double[][] { monoXs,monoYs };
	}
	
	/**
	 * When smooth is true, one extra sample is added at each end. The new first x subtracts the
	 * first step from monoXs[0], and the new last x adds the final step again. The end ys are negated neighbours:
	 * for ys 0,1,3 this gives -1,0,1,3,-1. This needs at least two samples, which sampleCurve
	 * guarantees.
	 */
	private Gradient buildSmoothGradient(Curve basisCurve, boolean smooth)
	{
		double[][] sample = sampleCurve(basisCurve);
		double[] xs = sample[0];
		double[] ys = sample[1];
		double[][] monoSample = enforceStrictMonotone(xs, ys);
		double[] monoXs = null;
		double[] monoYs = null;
		if (smooth)
		{
			//add a control point off either end
			monoXs = monoSample[0];
			double[] newMonoXs = new double[monoXs.length+2];
			System.arraycopy(monoXs, 0, newMonoXs, 1, monoXs.length);
			// The padded ends repeat the outermost x spacing, keeping the padded xs increasing.
			newMonoXs[0] = monoXs[0] - (monoXs[1] - monoXs[0]);
			double lastStep = monoXs[monoXs.length-1] -  monoXs[monoXs.length-2];
			newMonoXs[newMonoXs.length-1] = monoXs[monoXs.length-1] + lastStep;
			
			monoYs = monoSample[1];
			double[] newMonoYs = new double[monoYs.length+2];
			System.arraycopy(monoYs, 0, newMonoYs, 1, monoYs.length);
			newMonoYs[0] = -1.0 * monoYs[1];
			newMonoYs[newMonoYs.length-1] = -1.0 * monoYs[monoYs.length-2];
			monoXs = newMonoXs;
			monoYs = newMonoYs;
		}
		else
		{
			monoXs = monoSample[0];
			monoYs = monoSample[1];
		}
		return new Gradient(monoXs, monoYs);
	}
	
	
	public BiCubicSurface2(double[] xs, double[] ys,
			double[][] firstComponents, double[][] secondComponents, double[][] thirdComponents,
			Curve upper, Curve lower, Curve outer,
			boolean directMode, boolean offsetMode,
			double shift, double pivot, double baseline,
			double gain, double stiffness, double damping)
	{
			this(xs, ys, firstComponents, secondComponents, thirdComponents,
				 upper, lower, outer,
				 directMode, offsetMode, shift, pivot,
				 baseline, gain, stiffness, damping,false );
	}

	
	public BiCubicSurface2(double[] xs, double[] ys,
			double[][] firstComponents, double[][] secondComponents, double[][] thirdComponents,
			Curve upper, Curve lower, Curve outer,
			boolean directMode, boolean offsetMode,
			double shift, double pivot, double baseline,
			double gain, double stiffness, double damping,
			boolean smooth)
	{		
		// Each curve is cloned and wrapped before its gradient is built; smooth affects only the
		// upper gradient, while lower and outer always use buildGradient.
		this.upperCurve = new CurveView((Curve)upper.clone());
		this.upperGradient = buildSmoothGradient(upperCurve,smooth);
		this.lowerCurve = new CurveView((Curve)lower.clone());
		this.lowerGradient = buildGradient(lowerCurve);
		this.outerCurve = new CurveView((Curve)outer.clone());
		this.outerGradient = buildGradient(outerCurve);
		
		this.directMode = directMode;
		this.offsetMode = offsetMode;
		this.shift = shift;
		this.gain = gain;
		this.pivot = pivot;
		this.stiffness = stiffness;
		this.baseline = baseline;
		this.damping = damping;
		
		this.xs = xs.clone();
		this.ys = ys.clone();
		
		// clone copies only the outer arrays, so rows are shared with the caller's grids.
		this.firstComponents = firstComponents.clone();
		this.secondComponents = secondComponents.clone();
		this.thirdComponents = thirdComponents.clone();
	
		// The interpolators and gradients receive the caller's arrays, not the field copies.
		firstInterp = new BiCubicInterpolation(xs,ys,firstComponents,0);
		secondInterp = new BiCubicInterpolation(xs,ys,secondComponents,0);
		thirdInterp = new BiCubicInterpolation(xs,ys,thirdComponents,0);
		
		this.firstGradient = new Gradient(xs,ys,firstComponents);
		this.secondGradient = new Gradient(xs,ys,secondComponents);
		this.thirdGradient = new Gradient(xs,ys,thirdComponents);
	}
	 
	public boolean isClamped()
	{
		return clamped;
	}
	
	public void setClamped (boolean clamped)
	{
		this.clamped = clamped;
	}
	
	public void setDirectMode(boolean directMode)
	{
		this.directMode = directMode;
	}
	
	/**
	 * Per-coordinate scale for getPointAlong: first unchanged, second times the upper curve, third
	 * times the span from lower to outer; y is not used.
	 */
	public double[] stateVector(double x, double y)
	{
		double upper = upperCurve.valueAt(x);
		double midLine = outerCurve.valueAt(x) - lowerCurve.valueAt(x);
		final double[] initialVector = { 1.0, upper,  midLine };
		return initialVector;
	}
	
	public double[] lowerValueVector(double x, double y)
	{
		final double[] lowerVector = { 0,0, lowerCurve.valueAt(x) };
		return lowerVector;
	}

	private double stepDerivative(double[] u)
	{
		double h = 0.0001;
		double[] u1 = u.clone();
		double[] u2 = u.clone();
		u1[0] -= h;
		u2[0] = u1[0] + h;
		double[] val1 = advanceState(u1);
		double[] val = advanceState(u);
		double[] val2 = advanceState(u2);
		double deriv = val1[2] + val[2] + val2[2] / 3.0;
		return deriv;
	}
	
	@Override
	public double[] getPoint(double u, double v)
	{
		return getPointAt(u,v);
	}

	@Override
	public boolean isReachable(double x) {
		return true;
	}

	@Override
	public boolean isCuttable(double startPointX) {
		return true;
	}
	
	/**
	 * Returns the internal array, so writes by a caller change this surface's axis values.
	 */
	@Override
	public double[] getStartPoints()
	{
		return xs;
	}
	@Override
	public double[] getPoints()
	{
		return ys;
	}

	
	@Override
	public double[] getPointAlong(double u, double v)
	{
		// Component values at (u, v) before any curve scaling.
		final double x_01_u = firstInterp.interpolate(u, v);
		final double x_01_v = secondInterp.interpolate(u, v);
		final double x_02_u = thirdInterp.interpolate(u, v);
		
		final double[] coords = { x_01_u, x_01_v, x_02_u };
		
		double diff = Math.abs(coords[0] - u);
		if (diff > 0.0000001)
		{
			assert diff > 0.0000001 : "u/x unequal: u=" + u + " x=" + coords[0] + "difference=" + diff;
		}
		// Applied before scaling, so a clamped point never has a negative second coordinate when
		// the upper curve is positive.
		if (clamped)
		{
			if (coords[1] < 0.0)
				coords[1] = 0.0;			
		}
		
		double[] unit = stateVector(u,v);
		// With coords (2, 0.5, 0.25), upper 4, outer 10 and lower 2, scaling and adding the lower
		// vector gives (2, 2, 0.25*8 + 2 = 4): a third component of 0 lands on the lower curve and
		// 1 on the outer.
		double[] initialVector = MathArrays.ebeMultiply(coords, unit);
		double[] lowerValueVector = lowerValueVector(u,v);
		final double[] functionVector = ArrayOps.sum(new double[][] { initialVector, lowerValueVector });		
		
		double[] newState = advanceState(functionVector);
		
		return newState;
	}
	@Override
	public double[] getPointAt(double u, double v)
	{
		// normal as the cross product of the u and v tangent components
		final double[] gradient_01_uv = firstGradient.splineDerivAtPoint(u,v);
		final double x_01_v = secondInterp.interpolate(u, v);
		final double[] gradient_02_uv = secondGradient.splineDerivAtPoint(u,v);
		
		final double upperSlope = upperSlopeAt(u);
		// Product rule on second * upper: d/du = second_u * upper + second * upper'.
		double dxdu = gradient_02_uv[0] * upperValueAt(u) + upperSlope * x_01_v;
		double dydu = gradient_02_uv[1] * upperValueAt(u);
		
		final double[] du = new double[] { dxdu, dydu };

		
		final double[] gradient_99_uv = thirdGradient.splineDerivAtPoint(u,v);
		final double x_99_u = gradient_99_uv[0];
		final double x_99_v = gradient_99_uv[1];
		final double H = outerValueAt(u);
		final double L = lowerValueAt(u);
		final double dH = outerSlopeAt(u);
		final double dL = lowerSlopeAt(u);
		final double x_03_v = thirdInterp.interpolate(u,v);
		// Product rule on third * (outer - lower) + lower, split into an outer part here and a
		// lower part below, so their difference is the u and v derivatives.
		double dxdv = x_03_v * dH + x_99_u * H;
		double dydv = x_99_v * H;
		
		double dxdv2 = x_03_v * dL + x_99_u * L;
		double dydv2 = x_99_v * L;
		double dzdvdy = 0.0;
		// Adds the u derivative of the lower term plus the derivative of advanceState's term in x:
		// gain in direct mode, -(damping + stiffness) otherwise; pivot, baseline and shift drop
		// out.
		if (directMode)
		{
			dzdvdy = lowerSlopeAt(u) + gain;
		}
		else
		{
			dzdvdy = lowerSlopeAt(u) - damping - (stiffness );
		}
		double dzdv1 = (dxdv - dxdv2 + dzdvdy);
		double dzdv2 = (dydv - dydv2 + 0);

		// Cross product of the u tangent (first_u, second-scaled_u, z_u) and the v tangent; the
		// result is not normalised.
		double[] normal = new Vector3D(gradient_01_uv[0],du[0],dzdv1).crossProduct(
							  new Vector3D(gradient_01_uv[1],du[1],dzdv2)).toArray();
		return normal;
	}
	/**
	 * Truncates u*10 to a short, so u = 1.23 and u = 1.27 both map to key 12 and share one cached
	 * entry.
	 */
	private Short toCacheKey(double u)
	{
		return new Short( (short)(u * 10.0) );
	}
	
	/**
	 * Computes the slope on a miss and stores it, so later calls whose u falls in the same key
	 * return the stored value.
	 */
	private double cachedSlope(double u, Gradient curve, HashMap<Short,Double> cache)
	{
		Double val;
		val = cache.get(toCacheKey(u));
		if (val == null)
		{
			val = curve.splineDerivAtPoint(u);
			cache.put(toCacheKey(u),val);
		}			
		return val.doubleValue();
	}
	private double cachedValue(double u, Curve curve, HashMap<Short,Double> cache)
	{
		Double val;
		val = cache.get(toCacheKey(u));
		if (val == null)
		{
			val = curve.valueAt(u);
			cache.put(toCacheKey(u),val);
		}			
		return val.doubleValue();
	}


	private double outerSlopeAt(double xVal)
	{
		return cachedSlope(xVal,outerGradient,outerSlopeCache);
	}
	private double outerValueAt(double xVal)
	{
		return cachedValue(xVal, outerCurve, outerValueCache);	
	}	
	private double lowerSlopeAt(double xVal)
	{
		return cachedSlope(xVal,lowerGradient,lowerSlopeCache);
	}
	private double lowerValueAt(double xVal)
	{
		return cachedValue(xVal, lowerCurve, lowerValueCache);	
	}
	private double upperSlopeAt(double xVal)
	{
		return cachedSlope(xVal,upperGradient,upperSlopeCache);
	}
	private double upperValueAt(double xVal)
	{
		return cachedValue(xVal, upperCurve, upperValueCache);
	}

	/**
	 * This surface supplies no offset.
	 */
	@Override
	public double[] getOffset(double u, double v) {
		return null;
	}
	@Override
	public int getStartCount()
	{
		return xs.length;
	}
	@Override
	public int getPointCount()
	{
		return ys.length;
	}

	
}
