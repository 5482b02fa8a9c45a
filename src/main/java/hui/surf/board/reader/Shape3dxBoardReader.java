package hui.surf.board.reader;

import hui.surf.board.reader.aku.XmlBoardReader;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Reads a Shape3D X board (.s3dx): an XML document whose root element holds the Shape3D text that
 * {@link Shape3dBoardReader} reads.
 */
public class Shape3dxBoardReader extends BoardReader {

	@Override
	public Board read(InputStream in) throws BadBoardException, IOException {
		String text = XmlBoardReader.readContent(in);
		// Once the XML wrapper is removed, the text is parsed exactly as an .s3d file is, with the
		// same errors.
		return Shape3dBoardReader.parse(new BufferedReader(new StringReader(text)));
	}
}
