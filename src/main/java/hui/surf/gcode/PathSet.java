package hui.surf.gcode;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of every cutting pass of a board, in pass order: the top passes first, then the
 * bottom passes. Each pass is a list of points running from tail to nose.
 */
public class PathSet {

	private List<List<double[]>> paths;
	private List<List<double[]>> auxiliary;
	private List<List<double[]>> widths;

	/**
	 * Copies the chosen component out of each pass, so changes to the lists (callers reverse them)
	 * leave the passes as they are.
	 */
	public PathSet(List<CuttingPaths> passes, PathComponent component) {
		paths = new ArrayList<List<double[]>>(passes.size());
		widths = new ArrayList<List<double[]>>(passes.size());
		List<List<double[]>> aux = new ArrayList<List<double[]>>(passes.size());
		boolean hasAuxiliary = false;
		for (CuttingPaths pass : passes) {
			int n = pass.size();
			List<double[]> points = new ArrayList<double[]>(n);
			for (int i = 0; i < n; i++) {
				points.add(pass.getComponent(i, component));
			}
			paths.add(points);
			// Each point array is cloned, so callers can change these lists and arrays without
			// touching the passes.
			aux.add(copyOf(pass.getAuxiliary()));
			widths.add(copyOf(pass.getWidths()));
			hasAuxiliary |= !pass.getAuxiliary().isEmpty();
		}
		// Null, not a list of empty lists, when no pass has auxiliary points; callers test for
		// null.
		auxiliary = hasAuxiliary ? aux : null;
	}

	private static List<double[]> copyOf(List<double[]> points) {
		List<double[]> copy = new ArrayList<double[]>(points.size());
		for (double[] p : points) {
			copy.add(p.clone());
		}
		return copy;
	}

	/**
	 * @return one list of points per pass
	 */
	public List<List<double[]>> getPaths() {
		return paths;
	}

	/**
	 * @return the auxiliary points of each pass, or null when no pass has any
	 */
	public List<List<double[]>> getAuxiliary() {
		return auxiliary;
	}

	/**
	 * @return the widths of each pass, one single-value array per point
	 */
	public List<List<double[]>> getWidths() {
		return widths;
	}

	/**
	 * Cuts across all passes at one X: for each pass, the point where it reaches x, interpolated
	 * between its two neighbouring points. A pass that does not reach x gives its end point
	 * nearest to x.
	 * 
	 * @param x the station
	 * @return one point per pass, in pass order (top passes first)
	 */
	public double[][] partitionAt(double x) {
		double[][] partition = new double[paths.size()][];
		int k = 0;
		for (List<double[]> path : paths) {
			partition[k++] = pointAt(path, x);
		}
		return partition;
	}

	private static double[] pointAt(List<double[]> path, double x) {
		int n = path.size();
		for (int i = 1; i < n; i++) {
			double[] a = path.get(i - 1);
			double[] b = path.get(i);
			// Either direction matches, so a reversed path still works. The first segment that
			// spans x wins, so a path crossing x twice gives its tail-side crossing.
			if ((a[0] <= x && x <= b[0]) || (b[0] <= x && x <= a[0])) {
				// Both points at the same x give t = 0 and the first point, which avoids dividing
				// by zero. Example: a at x 10, b at x 20, x 12.5 gives t = 0.25.
				double t = (b[0] == a[0]) ? 0.0 : (x - a[0]) / (b[0] - a[0]);
				// Only the components both points have are interpolated.
				double[] p = new double[Math.min(a.length, b.length)];
				for (int j = 0; j < p.length; j++) {
					p[j] = a[j] + t * (b[j] - a[j]);
				}
				return p;
			}
		}
		// A pass with one point skips the loop and returns a copy of it. An empty pass throws
		// IndexOutOfBoundsException here.
		double[] first = path.get(0);
		double[] last = path.get(n - 1);
		// On a tie the first point is returned. It is a copy, so callers may change it.
		return (Math.abs(first[0] - x) <= Math.abs(last[0] - x) ? first : last).clone();
	}
}
