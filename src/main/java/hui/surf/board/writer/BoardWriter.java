package hui.surf.board.writer;

import hui.surf.board.Options;
import hui.surf.gcode.Board;

import java.io.IOException;

/**
 * Writes a board to the file and in the format its options give.
 */
public class BoardWriter {

	/**
	 * @param board the board
	 * @param options the file and format
	 * @throws BoardWriteException the format cannot be written or the file fails; a format that
	 *         cannot be written leaves the file untouched
	 */
	public static void write(Board board, Options options) throws BoardWriteException {
		try {
			options.save(board);
		} catch (IOException e) {
			// The IOException's message is reused as this one, so it may be null. The cause keeps
			// the full detail.
			throw new BoardWriteException(e.getMessage(), e);
		}
	}
}
