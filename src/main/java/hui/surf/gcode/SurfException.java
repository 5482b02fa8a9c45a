package hui.surf.gcode;

/**
 * Catch-all exception for Surf-specific issues.
 */
public class SurfException extends Exception {
	
	/**
	 * The message goes unchanged to Exception and comes back from getMessage.
	 */
	public SurfException(String message) {
		super(message);
	}
	
	public SurfException(String message, Throwable e) {
		super(message);
	}
}
