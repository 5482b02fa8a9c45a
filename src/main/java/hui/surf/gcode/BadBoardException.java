package hui.surf.gcode;

/**
 * This is thrown when something about the board prevents the program from
 * moving forward.
 */
public class BadBoardException extends Exception {
		/**
		 * The message goes unchanged to Exception and comes back from getMessage.
		 */
		public BadBoardException(String message) {
			super(message);
		}
		
}
