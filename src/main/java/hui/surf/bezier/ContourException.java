package hui.surf.bezier;

/**
 * Thrown when a cutter contour cannot be built from a slice, for example when the slice is not
 * convex or has dead points.
 */
public class ContourException extends RuntimeException
{
	/**
	 * Unchecked, so callers are not forced to handle a slice that gives no contour.
	 */
	private static final long serialVersionUID = 1L;

	public ContourException(String message)
	{
		super(message);
	}

	public ContourException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
