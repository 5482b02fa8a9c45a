package hui.surf.board.reader.aku;

import hui.surf.board.reader.BoardReader;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AKU Shaper .brd board, encrypted or plain.
 */
public class BrdBoardReader extends BoardReader {

	@Override
	public Board read(InputStream in) throws BadBoardException, IOException {
		// BoardFile takes both the encrypted and the plain body, so no header check is made here.
		return BoardFile.readBoard(in);
	}
}
