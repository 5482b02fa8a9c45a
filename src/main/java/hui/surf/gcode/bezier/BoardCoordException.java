package hui.surf.gcode.bezier;

/**
 * Thrown when board coordinates fall outside the blank or machine, for example when the
 * struts are not under the board.
 */
public class BoardCoordException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked; callers get only the message, with no coordinates attached.
	 */
	public BoardCoordException(String message)
	{
		super(message);
	}
}
