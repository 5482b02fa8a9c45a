/*
 * Signals a board problem as a BadBoardException subtype that carries only a message.
 */
package hui.surf.gcode;

public class BoardException extends BadBoardException {
    public BoardException(String message) {
        super(message);
    }
    
    public BoardException(String message, Throwable e) {
        super(message);
    }

}
