/*
 * Maps grid parameters (u, v) to 3D points and surface normals using three component grids and
 * three profile curves, where the second coordinate is scaled by the lower curve and the third is
 * placed between the upper and middle curves. interpolateState interpolates the three grids,
 * scales them by stateVector, adds the upper curve, and optionally applies advanceState's linear
 * adjustment to the third coordinate. getPointAt differentiates that construction with the grid
 * gradients and curve slopes and returns the cross product of the u and v tangents. Interpolators
 * and gradients are locked while in use, so concurrent callers take turns on each object.
 */
package hui.surf.interp;

import flanagan.interpolation.BiCubicInterpolation;
import flanagan.math.Gradient;

import hui.surf.bezier.Curve;
import hui.surf.bezier.CurveOps;
import hui.surf.bezier.OffsetCurve;
import hui.surf.util.ArrayOps;
import org.apache.commons.math3.util.MathArrays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.analysis.interpolation.PiecewiseBicubicSplineInterpolatingFunction;
import org.apache.commons.math3.analysis.interpolation.PiecewiseBicubicSplineInterpolator;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class PiecewiseSurface implements PathSource
{
	private static final double MIN_STEP = 1E-3;
	private static final int INITIAL_CAPACITY = 1000;
	
	private Gradient firstGradient = null;
	private Gradient secondGradient = null;
	private Gradient thirdGradient = null;
	
	/**
	 * Read directly on each call through valueAt, getSlope and the helper methods below.
	 */
	private Curve upperCurve = null;
	private Curve lowerCurve = null;
	private Curve middleCurve = null;

	HashMap<Short,Double> valueCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	HashMap<Short,Double> slopeCache = new HashMap<Short,Double>(INITIAL_CAPACITY);
	
	
	private boolean offsetMode = false;
	private boolean directMode = true;
	private double offset = 0.0;
	private double pivot = 0.0;
	private double stiffness = 0.0;
	private double gain = 0.0;
	private double baseline = 0.0;
	private double damping = 0.0;
	
	
	private boolean clamped = false;
	
	private double[] xs = null;
	private double[] ys = null;	
	private double[][] firstComponents;
	private double[][] secondComponents;
	private double[][] thirdComponents;
	private BiCubicInterpolation firstInterp = null;
	private BiCubicInterpolation secondInterp = null;
	private BiCubicInterpolation thirdInterp = null;

	public PiecewiseSurface(double[] xs, double[] ys,
			double[][] firstComponents, double[][] secondComponents, double[][] thirdComponents,
			Curve lower, Curve upper, Curve middle,
			boolean directMode, boolean offsetMode,
			double offset, double pivot, double baseline,
			double gain, double stiffness, double damping)
	{
			this(xs, ys, firstComponents, secondComponents, thirdComponents,
				 lower, upper, middle,
				 directMode, offsetMode, offset, pivot,
				 baseline, gain, stiffness, damping,false );
	}

	
	/**
	 * Parameter order is lower, upper, middle; border wraps each curve in an OffsetCurve built
	 * from a partner curve.
	 */
	public PiecewiseSurface(double[] xs, double[] ys,
			double[][] firstComponents, double[][] secondComponents, double[][] thirdComponents,
			Curve lower, Curve upper, Curve middle,
			boolean directMode, boolean offsetMode,
			double offset, double pivot, double baseline,
			double gain, double stiffness, double damping,
			boolean border)
	{		
		// Mirror of lower in y (x scale 1, y scale -1), passed only in the border case.
		Curve lowerInv = CurveOps.scale(lower,1.0D,-1.0D);
		
		if (border)
		{
			this.lowerCurve = new OffsetCurve(OffsetCurve.ABOVE,lower,lowerInv,1000);
			this.middleCurve = new OffsetCurve(OffsetCurve.SAME_SIDE,middle,upper,1000);
			this.upperCurve = new OffsetCurve(OffsetCurve.SAME_SIDE,upper,middle,1000);			
		}
		else
		{
			this.lowerCurve = lower;
			this.middleCurve = middle;
			this.upperCurve = upper;	
		}
		
		this.directMode = directMode;
		this.offsetMode = offsetMode;
		this.offset = offset;
		this.gain = gain;
		this.pivot = pivot;
		this.stiffness = stiffness;
		this.baseline = baseline;
		this.damping = damping;
		
		this.xs = xs.clone();
		this.ys = ys.clone();
		
		// Rows are cloned one by one, so later changes to the caller's grids do not reach this
		// surface; every row takes the first row's length.
		this.firstComponents = new double[firstComponents.length][firstComponents[0].length];
		this.secondComponents = new double[secondComponents.length][secondComponents[0].length];
		this.thirdComponents = new double[thirdComponents.length][thirdComponents[0].length];
		for (int i = 0; i < firstComponents.length; i++)
			this.firstComponents[i] = firstComponents[i].clone();
		for (int i = 0; i < secondComponents.length; i++)
			this.secondComponents[i] = secondComponents[i].clone();
		for (int i = 0; i < thirdComponents.length; i++)
			this.thirdComponents[i] = thirdComponents[i].clone();
	
		// Built from the field copies, so toTriples and the interpolators see the same grids.
		firstInterp = new BiCubicInterpolation(this.xs,this.ys,this.firstComponents,0);
		secondInterp = new BiCubicInterpolation(this.xs,this.ys,this.secondComponents,0);
		thirdInterp = new BiCubicInterpolation(this.xs,this.ys,this.thirdComponents,0);
		
		firstGradient = new Gradient(this.xs, this.ys, this.firstComponents);
		secondGradient = new Gradient(this.xs, this.ys, this.secondComponents);
		thirdGradient = new Gradient(this.xs, this.ys, this.thirdComponents);
	}

	 private PiecewiseBicubicSplineInterpolatingFunction buildPiecewise(double[] xs,
					double[] ys, double[][] zVals) {
			return new PiecewiseBicubicSplineInterpolator().interpolate(xs, ys, firstComponents);
		}	
	
	 private double[][] enforceStrictMonotone(double[] xs, double[] ys, double minStep)
		{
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
					monoXs[i] = x + ( (i-start) * minStep );
					lastRun.add(i);
					continue;
				}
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
	 * Only index 2 changes; offset is subtracted in every mode, e.g. direct mode with offsetMode
	 * off, gain 2 and offset 1 turns {3, _, 10} into z = 10 + 6 - 1 = 15.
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
			y = z - (damping*(x-baseline)) - (stiffness*(x-baseline));
		}
		y = y - offset;
		newState[2] = y;
		return newState;		
	}
	
	 /**
	  * Both helpers read the upper curve, which getPointAt uses as U and dU.
	  */
	 private double derivativeAt(double xVal)
	 {
		 return upperCurve.getSlope(xVal);
	 }
	 private double valueAt(double xVal)
	 {
		 return upperCurve.valueAt(xVal);
	 }
	
	public boolean isClamped()
	{
		return clamped;
	}
	
	/**
	 * Cells are new {first, second, third} arrays over the [x][y] grid.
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
	
	@Override
	public double[] getStartPoints()
	{
		// Copies, so callers cannot alter the axes.
		return xs.clone();
	}
	@Override
	public double[] getPoints()
	{
		return ys.clone();
	}

	@Override
	public double[] getPoint(double u, double v)
	{
		return getPointAt(u,v);
	}
	@Override
	public double[] getPointAlong(double u, double v) {
		return interpolateState(u,v,true);
	}
	
	/**
	 * extrapolate chooses whether advanceState is applied; getPointAlong always passes true.
	 */
	public double[] interpolateState(double u, double v, boolean extrapolate)
	{
		double x,y,z;
		// Each interpolator is locked only for its own call, so the three reads are not taken as
		// one unit.
		synchronized(firstInterp)
		{
			if (v == 63.0)
			{
				// has no effect
				int marker = 1;
				marker++;
			}
			x = firstInterp.interpolate(u, v);
		}
		synchronized(secondInterp)
		{
			y = secondInterp.interpolate(u, v);
		}
		synchronized(thirdInterp)
		{
			z = thirdInterp.interpolate(u, v);
		}
		
		final double[] coords = { x,y,z };
		
		
		double diff = Math.abs(coords[0] - u);
		if (diff > 0.00001)
		{
			assert diff > 0.0000001 : "u/x unequal: u=" + u + " x=" + coords[0] + "difference=" + diff;
		}
		// Clamping happens before scaling by the lower curve.
		if (clamped)
		{
			if (coords[1] < 0.0)
				coords[1] = 0.0;			
		}
		
		// Coords (x, y, z) become (x, y * lower, z * (middle - upper) + upper): with y 0.5, z
		// 0.25, lower 4, middle 10 and upper 2 this gives (x, 2, 4).
		double[] unit = stateVector(u,v);
		double[] initialVector = MathArrays.ebeMultiply(coords, unit);
		double[] upperValueVector = upperValueVector(u,v);
		final double[] functionVector = ArrayOps.sum(new double[][] { initialVector, upperValueVector });		
		
		if (extrapolate)
			return advanceState(functionVector);
		else
			return functionVector;
	}

	/**
	 * Index 0 of numDerivAtPoint is used as the u derivative and index 1 as the v derivative.
	 */
	@Override
	public double[] getPointAt(double u, double v)
	{
		// normal as the cross product of the u and v tangent components
		double x1,sxyVal;
		synchronized(firstGradient)
		{
			final double[] firstGradient_uv = firstGradient.numDerivAtPoint(u,v);
			x1 = firstGradient_uv[0];
			sxyVal = firstGradient_uv[1];
		}
		
		final double dxdu;
		synchronized(secondInterp)
		{
			dxdu = secondInterp.interpolate(u, v);
		}
		final double[] secondGradient_uv;
		synchronized(secondGradient)
		{
			secondGradient_uv = secondGradient.numDerivAtPoint(u,v);
		}
		final double lowerSlope = lowerSlopeAt(u);
		// Product rule on second * lower for the u component; the v component scales only the
		// second grid's v derivative.
		final double dxdu2 = secondGradient_uv[0] * lowerValueAt(u) + lowerSlope * dxdu;
		final double dxdv2 = secondGradient_uv[1] * lowerValueAt(u);
		
		final double[] du = new double[] { dxdu2, dxdv2 };

		final double[] thirdGradient_uv;
		synchronized(thirdGradient)
		{
			thirdGradient_uv = thirdGradient.numDerivAtPoint(u, v);
		}
		final double zM = thirdGradient_uv[0];
		final double zN = thirdGradient_uv[1];
		final double M = middleValueAt(u);
		final double U = valueAt(u);
		final double dM = middleSlopeAt(u);
		final double dU = derivativeAt(u);
		double x3;
		synchronized(thirdInterp)
		{
			x3 = thirdInterp.interpolate(u, v);
		}
		// Product rule on third * (middle - upper) + upper: the differences below give third_u *
		// (M - U) + third * (dM - dU) and third_v * (M - U).
		final double dxdv3 = x3 * dM + zM * M;
		final double dxdv4 = zN * M;
		final double dxdu3 = x3 * dU + zM * U;
		final double dxdu4 = zN * U;
		
		double dz;
		// The upper slope dU of the added upper term plus the x derivative of advanceState's term:
		// gain in direct mode, -(damping + stiffness) otherwise.
		if (directMode)
			dz = derivativeAt(u) + gain;
		else
			dz = derivativeAt(u) - damping - stiffness;

		final double dxdv5 = dxdv3 - dxdu3 + dz;
		final double dxdu5 = dxdv4 - dxdu4 + 0;

		// Cross product of the u tangent and the v tangent; not normalised.
		double[] normal = new Vector3D(x1,du[0],dxdv5).
							crossProduct(
								 new Vector3D(sxyVal, du[1], dxdu5)).
							toArray();
		
		return normal;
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

	/**
	 * This surface supplies no offset.
	 */
	@Override
	public double[] getOffset(double u, double v) {
		return null;
	}
	public void setClamped(boolean clamped)
	{
		this.clamped = clamped;
	}	
	public void setDirectMode(boolean directMode)
	{
		this.directMode = directMode;
	}
	/**
	 * Returns the upper curve value in the z slot; the x and y slots are zero.
	 */
	public double[] upperValueVector(double u, double v)
	{
		final double[] upperValueVector = { 0,0, upperCurve.valueAt(u) };
		return upperValueVector;
	}
	/**
	 * Per-coordinate scale for interpolateState; v is not used.
	 */
	public double[] stateVector(double u, double v)
	{
		double lower = lowerCurve.valueAt(u);
		double middle = middleCurve.valueAt(u) - upperCurve.valueAt(u);
		final double[] initialVector = { 1.0, lower, middle };
		return initialVector;
	}
	private double[] unitVector(double u, double v)
	{
		return new double[] { 1.0, lowerCurve.valueAt(u) ,1.0 };
	}
	private double[] outerVector(double u, double v)
	{
		double outer = middleCurve.valueAt(u) - upperCurve.valueAt(u);
		return new double[] { 1.0,1.0, outer };
	}	

	private double middleSlopeAt(double xVal)
	{	 		
		return middleCurve.getSlope(xVal);
	}
	private double middleValueAt(double xVal)
	{
		return middleCurve.valueAt(xVal);	
	}
	private double lowerValueAt(double xVal)
	{
		return lowerCurve.valueAt(xVal);	
	}
	private double lowerSlopeAt(double xVal)
	{
		return lowerCurve.getSlope(xVal);	
	}
	/**
	 * Every start point is accepted.
	 */
	@Override
	public boolean isCuttable(double startPointX) {
		return true;
	}
	@Override
	public boolean isReachable(double x) {
		return true;
	}
}
