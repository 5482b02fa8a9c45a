/*
 * Holds the points of one cutting path as parallel lists, where index i in each list describes the
 * same point. The lists hold the hull point, the hull cutting point, the center and edge
 * corrections, and the cutter center, which is computed as a sum when the point is added. The add
 * and insert methods keep those five lists in step, while auxiliary and widths grow only through
 * addPointFull. Single-point getters return copies, list getters return the live lists, and the
 * clear methods drop lists by setting them to null.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.util.ArrayOps;
import java.util.ArrayList;
import java.util.List;

/*
 * Contains related paths for a profile object. Hull and cutter paths
 * and corrections.
 */
public class CuttingPaths {
	public static final int DIMENSIONS = 3;
	/**
	 * Initial capacity of each of the seven lists when the no-argument constructor is used.
	 */
	private static final int DEFAULT_CAPACITY = 200;

	private List<double[]> centerCorrections;
	private List<double[]> cutterCenters;
	private List<double[]> hullCuttingPoints;
	private List<double[]> hullPoints;
	private List<double[]> edgeCorrections;
	private List<double[]> widths;
	private List<double[]> auxiliary;

	public CuttingPaths() {
		this(DEFAULT_CAPACITY);
	}

	public CuttingPaths(int initialCapacity) {
		cutterCenters = new ArrayList<double[]>(initialCapacity);
		hullCuttingPoints = new ArrayList<double[]>(initialCapacity);
		hullPoints = new ArrayList<double[]>(initialCapacity);
		centerCorrections = new ArrayList<double[]>(initialCapacity);
		edgeCorrections = new ArrayList<double[]>(initialCapacity);
		widths = new ArrayList<double[]>(initialCapacity);
		auxiliary = new ArrayList<double[]>(initialCapacity);
	}

	/**
	 * Every correction is zero, so the stored cutter center has the same values as the cutting
	 * point.
	 */
	public double[] addPoint(double[] hullCuttingPoint) {
		// one shared zero array serves as hull point, correction and edge correction
		double[] zero = {0,0,0};
		return addPointWithEdge(zero, hullCuttingPoint, zero, zero);
	}

	/**
	 * Inserting at index moves every later point down by one in all five core lists.
	 */
	public double[] addPointAt(int index, double[] hullCuttingPoint) {
		// one shared zero array serves as hull point, correction and edge correction
		double[] zero = {0,0,0};
		return insertPointWithEdge(index, zero, hullCuttingPoint, zero, zero);
	}

	/**
	 * Unlike the WithEdge variants, the center here sums only the cutting point and the
	 * correction, with no padding step, and the stored edge correction is a fresh zero array.
	 */
	public double[] insertPoint(int index, double[] hullPoint, double[] hCuttingPoint, double[] correction) {
		double[] cuttonCenter = ArrayOps.sum(new double[][] {hCuttingPoint, correction});
		hullCuttingPoints.add(index,hCuttingPoint);
		hullPoints.add(index, hullPoint);
		centerCorrections.add(index, correction);
		cutterCenters.add(index, cuttonCenter);
		double[] edge = {0,0,0};
		// The edge correction is inserted at index, so edgeCorrections stays
		// in step with the other lists.
		edgeCorrections.add(index, edge);
		return cuttonCenter;
	}

	public double[] addPointWithEdge(double[] hullPoint, double[] hCuttingPoint, double[] correction, double[] correctionEdge) {
		// The three arrays pass through pad with 0d and are summed element by element; for
		// example, cutting point {1,2,3}, correction {0.1,0,0} and edge {0,0.2,0} give center
		// {1.1,2.2,3}.
		double[][] triad = ArrayOps.pad(0d, new double[][] {hCuttingPoint, correction,correctionEdge});
		double[] cuttonCenter = ArrayOps.sum(new double[][] {triad[0],triad[1],triad[2]});
		hullCuttingPoints.add(hCuttingPoint);
		hullPoints.add(hullPoint);
		centerCorrections.add(correction);
		edgeCorrections.add(correctionEdge);
		cutterCenters.add(cuttonCenter);
		return cuttonCenter;
	}

	public double[] insertPointWithEdge(int index, double[] hullPoint, double[] hCuttingPoint, double[] correction,
			double[] correctionEdge) {
		double[][] tuple = ArrayOps.pad(0d, new double[][] {hCuttingPoint, correction,correctionEdge});
		double[] cuttonCenter = ArrayOps.sum(new double[][] {tuple[0],tuple[1],tuple[2]});
		hullCuttingPoints.add(index,hCuttingPoint);
		hullPoints.add(index, hullPoint);
		centerCorrections.add(index,correction);
		edgeCorrections.add(index,correctionEdge);
		cutterCenters.add(index,cuttonCenter);
		return cuttonCenter;
	}

	public double[] addPointFull(double[] hullPoint, double[] hCuttingPoint, double[] bPoint, double[] correction,
			double[] correctionEdge, double[] axuPoint, double width) {
		// Here the center is built from bPoint, not hCuttingPoint. The width is wrapped in a
		// one-element array. auxiliary and widths get entries only here, so they line up with the
		// other lists only when every point is added through this method.
		double[][] tuple = ArrayOps.pad(0d, new double[][] {bPoint, correction,correctionEdge});
		double[] cuttonCenter = ArrayOps.sum(new double[][] {tuple[0],tuple[1],tuple[2]});
		hullCuttingPoints.add(hCuttingPoint);
		hullPoints.add(hullPoint);
		centerCorrections.add(correction);
		edgeCorrections.add(correctionEdge);
		auxiliary.add(axuPoint);
		double[] w = {width};
		widths.add(w);
		cutterCenters.add(cuttonCenter);
		return cuttonCenter;
	}

	/**
	 * All five constants are matched, so the else branch is reached only with a null argument,
	 * which is logged and then throws NullPointerException at clone. The clone means changes to
	 * the returned array do not reach the stored one.
	 */
	public double[] getComponent(int index, PathComponent pathComponent) {
		double[] component = null;
		if (pathComponent == PathComponent.HULL_CUTTING_POINTS) {
			component = hullCuttingPoints.get(index);
		} else if (pathComponent == PathComponent.HULL_POINTS) {
			component = hullPoints.get(index);
		} else if (pathComponent == PathComponent.CUTTER_CENTER_CORRECTIONS) {
			component = centerCorrections.get(index);
		} else if (pathComponent == PathComponent.CUTTER_CENTER_POINTS) {
			component = cutterCenters.get(index);
		} else if (pathComponent == PathComponent.CUTTER_EDGE_CORRECTIONS) {
			component = edgeCorrections.get(index);
		} else {
			ShaperApp.logger.severe("Unrecognized cutting path component: " + pathComponent);
		}
		return component.clone();
	}

	public double[] getEdgeCorrection(int i) {
		return getComponent(i, PathComponent.CUTTER_EDGE_CORRECTIONS);
	}

	/**
	 * Returns the live list, so changes made through it change this object; after addPoint, one
	 * zero array can sit in three of these lists.
	 */
	public List<double[]> getEdgeCorrections() {
		return edgeCorrections;
	}

	public List<double[]> getAuxiliary() {
		return auxiliary;
	}

	public List<double[]> getWidths() {
		return widths;
	}

	public double[] getCenterCorrection(int i) {
		return getComponent(i, PathComponent.CUTTER_CENTER_CORRECTIONS);
	}

	public List<double[]> getCenterCorrections() {
		return centerCorrections;
	}

	public double[] getCutterCenter(int i) {
		return getComponent(i, PathComponent.CUTTER_CENTER_POINTS);
	}

	public List<double[]> getCutterCenters() {
		return cutterCenters;
	}


	public double[] getHullCuttingPoint(int i) {
		return getComponent(i, PathComponent.HULL_CUTTING_POINTS);
	}

	public List<double[]> getHullCuttingPoints() {
		return hullCuttingPoints;
	}

	public double[] getHullPoint(int i) {
		return getComponent(i, PathComponent.HULL_POINTS);
	}

	public List<double[]> getHullPoints() {
		return hullPoints;
	}

	/**
	 * After a list is set to null, add, insert and get calls on it throw NullPointerException;
	 * size() and toString() check for null.
	 */
	public CuttingPaths clearCenterCorrections() {
		centerCorrections = null;
		return this;
	}

	public CuttingPaths clearCutterCenters() {
		cutterCenters = null;
		return this;
	}

	public CuttingPaths clearHullCuttingPoints() {
		hullCuttingPoints = null;
		return this;
	}

	public CuttingPaths clearHullPoints() {
		hullPoints = null;
		return this;
	}

	/**
	 * Drops the center corrections, cutter centers and hull cutting points; hull points, edge
	 * corrections, widths and auxiliary stay.
	 */
	public CuttingPaths clearAll() {
		clearCenterCorrections();
		clearCutterCenters();
		clearHullCuttingPoints();
		return this;
	}

	/**
	 * Replaces this one list without touching the others, so its size may no longer match theirs.
	 */
	public void setCutterCenters(List<double[]> paths) {
		cutterCenters = paths;
	}

	/**
	 * Gives 0 once hull cutting points have been cleared.
	 */
	public int size() {
		return hullCuttingPoints == null ? 0 : hullCuttingPoints.size();
	}

	@Override
	public String toString() {
		StringBuilder bld = new StringBuilder();
		bld.append("Size : " + size() );
		if (hullPoints != null) {
			bld.append(" Hull Points Size : " + hullPoints.size() );
		}
		if (hullCuttingPoints != null) {
			bld.append(" Hull Cutting Points : " + hullCuttingPoints.size() );
		}
		if (centerCorrections != null) {
			bld.append(" Corrections Size : " + centerCorrections.size() );
		}
		if (cutterCenters != null) {
			bld.append(" Cutter Centers Size : " + cutterCenters.size() );
		}
		return bld.toString();
	}

}
