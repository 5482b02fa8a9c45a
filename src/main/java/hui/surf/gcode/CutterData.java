package hui.surf.gcode;

import java.util.ArrayList;
import java.util.List;

/**
 * Cutter center positions and the comments that go with them.
 */
public class CutterData {
	private static final int DEFAULT_CAPACITY = 200;

	/**
	 * G code cutting line, i.e., X,Y,Z
	 */
	protected List<double[]> cutterCenters;

	/**
	 * Text comments.
	 */
	protected List<String> comments;

	/**
	 * Initial capacity (later will resize to accommodate)
	 * 
	 * @param estimatedSize
	 *             initial cut list size
	 */
	public CutterData( int estimatedSize) {
		// The capacity is only a starting size. Both lists start empty, so set() throws until
		// items are added by other means.
		cutterCenters = new ArrayList<double[]>( estimatedSize);
		comments = new ArrayList<String>( estimatedSize);
	}

	/**
	 * Initial capacity
	 */
	public CutterData() {
		this( DEFAULT_CAPACITY);
	}

	/**
	 * Creates an instance without lists; the argument is not used.
	 * 
	 * @param cutterCenters
	 */
	public CutterData( List<double[]> cutterCenters) {
	}

	/**
	 * @param index
	 *             cutter position
	 * @return text at this point
	 */
	public String getComment( int index) {
		// This throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
		return comments.get( index);
	}

	/**
	 * @param index
	 *             cutter position
	 * @return text at this point
	 */
	public String getCommentText( int index) {
		return getComment( index);
	}

	/**
	 * @return comments
	 */
	public List<String> getComments() {
		// This returns the live list, so changes made by the caller change this object.
		return comments;
	}

	/**
	 * Replace one center point.
	 * 
	 * @param index
	 *             cut location
	 * @param value
	 *             coordinate
	 */
	public void setCutterCenter( int index, double[] value) {
		cutterCenters.set( index, value);
	}

	/**
	 * @param index
	 * @param text
	 *             comment text
	 */
	public void setComment( int index, String text) {
		comments.set( index, text);
	}

	/**
	 * @return number of lines that represent cutter motion.
	 */
	public int getCutterCount() {
		return cutterCenters.size();
	}

	/**
	 * For debugging only - not for production.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append( "Size : " + getCutterCount());

		if ( cutterCenters != null) {
			sb.append( " Cutter Centers Size : " + cutterCenters.size());
		}

		// This checks cutterCenters but reads comments; getCutterCount above already throws if
		// cutterCenters is null.
		if ( cutterCenters != null) {
			sb.append( " Comments Size : " + comments.size());
		}

		return sb.toString();
	}
}
