package hui.surf.board.reader;

import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.SurfaceReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a binary surface file (.srf) with {@link SurfaceReader}.
 */
public class DsdBoardReader extends BoardReader {

	@Override
	public Board read(InputStream in) throws BadBoardException, IOException {
		Board board = SurfaceReader.readSurface(in);
		// SurfaceReader logs a failed read and returns the board partly filled; the view point
		// is only set once every block of the file was read.
		if (board.viewPoint == null) {
			// Turns a partly filled board into an error, so callers never get a half-read surface.
			throw new BadBoardException("Not a readable surface file");
		}
		return board;
	}
}
