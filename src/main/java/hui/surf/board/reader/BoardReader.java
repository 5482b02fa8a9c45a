package hui.surf.board.reader;

import hui.surf.board.Options;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a board in one file format. Each format ({@link hui.surf.board.format.BoardFormat}) makes
 * its own reader with createLoader().
 */
public abstract class BoardReader {

	/**
	 * Reads a board in this reader's format. The stream is left for the caller to close.
	 * @param in the file's content
	 * @return the board, never null
	 * @throws BadBoardException the content is not a board of this format
	 * @throws IOException the stream cannot be read
	 */
	public abstract Board read(InputStream in) throws BadBoardException, IOException;

	/**
	 * Reads a board from a file in the format its name, or else its first line, shows.
	 * @param f the board file
	 * @return the board, finished loading
	 */
	public static Board load(File f) throws BadBoardException, IOException {
		// Options picks the format and its reader from the file, so callers need not know which
		// BoardReader applies.
		return new Options(f).load();
	}
}
