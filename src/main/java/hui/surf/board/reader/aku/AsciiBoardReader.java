/*
 * Peeks at the first seven characters of the stream to reject a board with an encrypted body, then
 * rewinds so that BoardFile.readBoard parses the stream from its start.
 */
package hui.surf.board.reader.aku;

import hui.surf.board.reader.BoardReader;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AKU Shaper board written as plain text (no encrypted body).
 */
public class AsciiBoardReader extends BoardReader {

	@Override
	public Board read(InputStream in) throws BadBoardException, IOException {
		// The buffered stream supports mark and reset, which the stream passed in may not.
		BufferedInputStream bis = new BufferedInputStream(in);
		char[] header = new char[7];
		bis.mark(header.length);
		for (int i = 0; i < header.length; i++) {
			header[i] = (char) bis.read();
		}
		bis.reset();
		if (!BoardFile.isPlainHeader(header)) {
			throw new BadBoardException("Not an ASCII board file: its body is encrypted");
		}
		return BoardFile.readBoard(bis);
	}
}
