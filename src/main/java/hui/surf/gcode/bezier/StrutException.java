package hui.surf.gcode.bezier;

/**
 * Thrown when the struts that hold the blank are not under the board.
 */
public class StrutException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked; the message is the only detail it carries.
	 */
	public StrutException(String message)
	{
		super(message);
	}
}
