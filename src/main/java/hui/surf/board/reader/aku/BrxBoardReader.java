package hui.surf.board.reader.aku;

import hui.surf.board.reader.BoardReader;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a secure .brx board: the .brd layout and encryption, at the security level that makes the
 * board a BRX board ({@link Board#isBrx()}), which can be cut but not changed.
 */
public class BrxBoardReader extends BoardReader {

	/** The security level of a BRX board, as {@link BoardFile#convertStream} sets it. */
	public static final int BRX_SECURITY_LEVEL = 4;

	@Override
	public Board read(InputStream in) throws BadBoardException, IOException {
		Board board = BoardFile.readBoard(in);
		// A board not already BRX is raised to the BRX level, so anything opened as .brx can be
		// cut but not changed.
		if (!board.isBrx()) {
			board.setSecurityLevel(BRX_SECURITY_LEVEL);
		}
		return board;
	}
}
