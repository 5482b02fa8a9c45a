/*
 * Checked exception type for path errors, carrying a text message.
 */
package hui.surf.interp;

public class PathException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	public PathException(String message) {
		super(message);
	}

	public PathException(String message, Throwable cause) {
		super(message);
	}
	
}
