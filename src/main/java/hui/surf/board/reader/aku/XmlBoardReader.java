package hui.surf.board.reader.aku;

import hui.surf.board.reader.BoardReader;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads an AKU Shaper XML board, as {@link hui.surf.board.settings.XmlSettings} writes it: an XML
 * document whose root element holds the board's plain .brd text.
 */
public class XmlBoardReader extends BoardReader {

	@Override
	public Board read(InputStream in) throws BadBoardException, IOException {
		String text = readContent(in);
		// getBytes uses the platform's default charset to turn the text back into bytes for
		// readBoard.
		return BoardFile.readBoard(new ByteArrayInputStream(text.getBytes()));
	}

	/**
	 * Parses an XML document and gives the text its root element holds.
	 * @param in the document
	 * @return the root element's text, surrounding white space removed
	 * @throws BadBoardException the content is not well-formed XML or holds no text
	 */
	public static String readContent(InputStream in) throws BadBoardException, IOException {
		String text;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A board file may come from anyone: do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// getTextContent joins the text of all nodes under the root, child elements included.
			// The trim drops the leading line break that XmlSettings writes.
			text = factory.newDocumentBuilder().parse(in)
					.getDocumentElement().getTextContent().trim();
		} catch (SAXException | ParserConfigurationException e) {
			// An IOException from the stream is not caught here and reaches the caller as it is.
			throw new BadBoardException("Not an XML board file: " + e.getMessage());
		}
		// A root holding only white space, such as the default <board/>, counts as no board.
		if (text.isEmpty()) {
			throw new BadBoardException("The XML board file holds no board");
		}
		return text;
	}
}
