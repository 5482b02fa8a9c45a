package hui.surf.board.reader;

import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a Shape3D text board (.s3d) with the Shape3D parser {@link hui.surf.gcode.BoardReader}.
 */
public class Shape3dBoardReader extends BoardReader {

	@Override
	public Board read(InputStream in) throws BadBoardException, IOException {
		return parse(new BufferedReader(new InputStreamReader(in)));
	}

	/**
	 * Parses Shape3D text; a line the parser cannot take makes the whole file a bad board.
	 */
	static Board parse(BufferedReader br) throws BadBoardException, IOException {
		try {
			return hui.surf.gcode.BoardReader.parse(br);
		} catch (RuntimeException e) {
			throw new BadBoardException("Not a readable Shape3D board: " + e);
		}
	}
}
