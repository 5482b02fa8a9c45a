/*
 * Signals a failed board import; the second constructor also records the cause.
 */
package hui.surf.gcode;

public class ImportException extends BadBoardException {

  public ImportException(String message) {
    super(message);
  }

  public ImportException(String message, Throwable cause) {
    super(message);
    initCause(cause);
  }

}
