package hui.surf.gcode;

import hui.surf.app.ShaperApp;

/** Utility class to hold speed override regions, the actual speed of motion
 *  at a stored position and the default speed.  x locations are used to
 *  choose regions.
 *  <br>
 *  The first region containing a position decides its speed.  No region
 *  speed may be bigger than the maximum speed.
 */
public class SpeedOverrides {
	/** Constant used when speed position is outside
	 *  of all regions.
	 */
	public static final int NONE = -1;
	private static final int PRIORITY_NONE = 0;
	private static final int PRIORITY_MID = 1;
	private static final int PRIORITY_LOW = 2;
	/** Separator put in front of each region in the text output
	 */
	private String separator = ";\t";
	/** Default speed */
	private int generalSpeed;
	/** Upper limit for any speed */
	private int maxSpeed; 
	/** Regions of speed overrides */
	double [][] regions = null;
	/** Current speed */
	private int currentSpeed = NONE;
	@SuppressWarnings("unused")
	private int unusedMin;
	@SuppressWarnings("unused")
	private int unusedMax;
	@SuppressWarnings("unused")
	private int unusedStep;

	public SpeedOverrides(int normalSpeed, int topSpeed, double [][] regionList) {
		generalSpeed = normalSpeed;
		// Must be set before validRegions, because isValidRegion checks each region's speed
		// against maxSpeed.
		maxSpeed = topSpeed;
		currentSpeed = normalSpeed;

		// The normal speed must lie in (0, topSpeed]; a speed equal to topSpeed is allowed.
		if (generalSpeed <= 0 || generalSpeed > topSpeed) {
			throw new IllegalArgumentException( 
				"Invalid general speed of " + normalSpeed + " must be less than "
				+ topSpeed);
		}

		if (validRegions(regionList) ) {
			regions = copyRegions( regionList );
		}  else {
			throw new IllegalArgumentException(
				"Invalid override regions");
		}
	}
	/** Simple check
	 */
	private boolean validRegions(double [][] values) {
		boolean ok = true;
		// A null list throws NullPointerException; validation stops at the first bad region.
		for (double[] element : values) {
			if ( isValidRegion( element ) ) {
				continue;
			} else {
				ok = false;
				break;
			}
		}
		return ok;
	}
	/** Deep copy of the regions, each of
	 *  form (lower, upper, speed) or (xlo, xhi, speed)
	 */
	private double[][] copyRegions(double[][] regions2) {
		int rows = regions2.length;
		// Row 0 sets the width of every copy, so a shorter later row throws and extra columns are
		// dropped; an empty list fails here.
		int cols = regions2[0].length;
		double [][] results = new double[rows][]; 
		for (int i = 0; i < rows; i++) {
			results[i] = new double[cols];
			System.arraycopy(regions2[i], 0, results[i], 0, cols);
		}
		return results;
	}
	/** returns separator string put in front of each region in the
	 *  text output.
	 */
	public String getSeparator() { return separator; }
	/**  Determines whether or not a point is on an inclusive range,
	 *   interval or span
	 */
	private boolean inRegion(double p, double[] region) {
		// Both ends are inclusive: for (2.0, 5.0, s), both 2.0 and 5.0 are inside.
		return ((p >= region[0]) && (p <= region[1]));
	}
	/** Returns true if point is in any region */
	public boolean isInRegion(double pt) {
		boolean rc = false;
		for (double[] element : regions) {
			if (inRegion(pt, element) ) {
				rc = true;
				break;
			}
		}
		return rc;
	}
	/** Returns number of regions */
	public int getRegionCount() { return regions.length; }
	/** find the region the point is in, check for speed and return.
	 *  If point not in region return NONE;
	 */
	public int getSpeedAt(double xOffset) {
		int result = NONE;
		// Regions may overlap, and the first one in list order wins; the speed is truncated, e.g.
		// 12.9 gives 12.
		for ( double[] reg : regions) {
			if ( inRegion( xOffset, reg) ) {
				result = (int) reg[2];
				break;
			}
		}
		return result;
	}
	/** simple setter */
	public void setSeparator(String newSep) {
		// A null separator throws NullPointerException.
		separator = new String(newSep);
	}
	/** With some base speed and a x offset, update using overrides.
	 */
	public int updateSpeed(int currSpeed, double posX) {
		/* record arg as current speed */
		this.currentSpeed = currSpeed;
		/* see if the point is in a region */
		int matchSpeed = getSpeedAt( posX );
		/* no matches so nothing changes */
		if ( matchSpeed == NONE ) {
			// Outside every region the caller's speed is returned, not generalSpeed.
			return currSpeed;
		} else {
			/* update */
			return matchSpeed;		
		}
	}
	/** returns the current speed */
	public int getCurrentSpeed() { 
		// Only reachable after updateSpeed was passed NONE, because the constructor stores a
		// positive speed.
		if ( currentSpeed == NONE ) {
			throw new IllegalStateException("curreent speed not set");
		}
		return currentSpeed;
	}
	/**  Display the regions for debugging */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (double [] element : regions) {
			sb.append(separator);
			sb.append("For x between: ");
			sb.append(ShaperApp.numberFormat.format(element[0]));
			sb.append(" and ");
			sb.append(ShaperApp.numberFormat.format(element[1]));
			sb.append(" Speed = ");
			sb.append(ShaperApp.numberFormat.format(element[2]));
			sb.append(ShaperApp.LINE_SEPARATOR);
		}
		return sb.toString();
	}
	/** Quick check on a region definition */
	private boolean isValidRegion(double[] elt) {
		boolean valid = true;
		// Each region needs at least three values, lower strictly below upper, and speed in (0,
		// maxSpeed].
		if (elt[0] >= elt[1]) {
			valid = false;
		} else  if (elt[2] <= 0 ||  elt[2] > maxSpeed) {
			valid = false;
		}
		return valid;
	}
}
