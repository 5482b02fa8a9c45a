package hui.surf.gcode;

/**
 * Thrown when a Maxsurf hull file cannot be read as a board.
 */
public class MaxSurfException extends SurfException {

	/**
	 * The message goes unchanged to Exception and comes back from getMessage.
	 */
	public MaxSurfException(String message) {
		// SurfException receives the message exactly as given; nothing is added here.
		super(message);
	}
}
