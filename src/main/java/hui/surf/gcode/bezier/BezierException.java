package hui.surf.gcode.bezier;

/**
 * Thrown when a Bezier path for a cut cannot be built.
 */
public class BezierException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so path-building code need not declare or catch it.
	 */
	public BezierException(String message)
	{
		super(message);
	}
}
