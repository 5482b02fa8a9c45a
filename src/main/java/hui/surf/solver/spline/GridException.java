package hui.surf.solver.spline;

/**
 * A GridException indicates that grid solving may not have been successful
 * <p>
 * 
 */
public class GridException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with a message
	 * 
	 * @param string
	 *            message
	 */
	public GridException(String string) {
		super(string);
	}

	/**
	 * Constructor that accepts a Throwable; the throwable is not retained
	 * 
	 * @param string
	 *            message
	 * @param throwable
	 *            internal exception
	 */
	public GridException(String string, Throwable throwable) {
		// getCause() stays null for exceptions built here; only the message carries the detail.
		super(string);
	}

}
