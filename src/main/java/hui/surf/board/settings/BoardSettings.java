package hui.surf.board.settings;

import hui.surf.gcode.Board;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a board in one file format. A format that can be written makes its settings with
 * {@link hui.surf.board.format.BoardFormat#createSettings()}; a read-only format makes none.
 */
public abstract class BoardSettings {

	/**
	 * Writes the board to the stream, which is closed when done.
	 * @param board the board
	 * @param os where the file's content goes
	 * @throws IOException the stream cannot be written
	 */
	public abstract void write(Board board, OutputStream os) throws IOException;
}
