package hui.surf.board.settings;

import hui.surf.board.reader.aku.BrxBoardReader;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a secure .brx board: the encrypted .brd layout at the BRX security level, as
 * {@link BoardFile#convertStream} does. The board being edited keeps its own level.
 */
public class BrxSettings extends BoardSettings {

	@Override
	public void write(Board board, OutputStream os) throws IOException {
		// The copy gets the BRX level, so the board being edited stays editable after the save.
		Board secure = (Board) board.clone();
		secure.setSecurityLevel(BrxBoardReader.BRX_SECURITY_LEVEL);
		BoardFile.writeBoard2(secure, os);
	}
}
