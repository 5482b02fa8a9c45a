package hui.surf.board.settings;

import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an AKU Shaper .brd board, encrypted.
 */
public class BrdSettings extends BoardSettings {

	@Override
	public void write(Board board, OutputStream os) throws IOException {
		// writeBoard2 writes the encrypted form. XmlSettings uses BoardFile.writeBoard for the
		// plain text.
		BoardFile.writeBoard2(board, os);
	}
}
