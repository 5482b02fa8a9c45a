/*
 * Provides a PathSource that carries no path. Both point arrays are null and both counts are zero.
 * Every point, offset and along-path query returns the same zero triple, and every height counts
 * as cuttable and reachable.
 */
package hui.surf.interp;

/**
 * A degenerate path that does nothing. Only a placeholder
 * 
 *
 */
public class EmptyPathSource implements PathSource {
	

	private double[] origin = {0.,0.,0.};
	/**
	 * This one array is returned by every query, so a caller that writes into a result changes
	 * what later calls return.
	 */
	private double[] zeroOffset = {0.,0.,0.};
	private double[] unitScale = {1.,1.,1.};
	
	@Override
	public double[] getStartPoints() {
		return null;
	}

	@Override
	public double[] getPoints() {
		return null;
	}

	@Override
	public double[] getPoint(double b, double t) {
		return zeroOffset;
	}

	@Override
	public double[] getPointAlong(double b, double t) {
		return zeroOffset;
	}

	@Override
	public double[] getPointAt(double b, double t) {
		return zeroOffset;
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
	public double[] getOffset(double b, double t) {
		return zeroOffset;
	}

	@Override
	public boolean isCuttable(double t) {
		return true;
	}

	@Override
	public boolean isReachable(double v) {
		return true;
	}



}
