package hui.surf.board.writer;

/**
 * Thrown when a board cannot be written to the file the options name.
 */
public class BoardWriteException extends Exception {

	public BoardWriteException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure as the cause, as BoardWriter passes the IOException.
	 */
	public BoardWriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
