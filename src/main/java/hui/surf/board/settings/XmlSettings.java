package hui.surf.board.settings;

import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Writes an AKU Shaper XML board: an XML document whose root element holds the board's plain .brd
 * text, as {@link hui.surf.board.reader.aku.XmlBoardReader} reads it.
 */
public class XmlSettings extends BoardSettings {

	/** The document a board is written into when no other source is given. */
	public static final String DEFAULT_SOURCE = "<board/>";

	/** The XML document the board text is put into: its root element and attributes are kept. */
	private String xmlSource;

	private XmlSettings(String xmlSource) {
		this.xmlSource = xmlSource;
	}

	/**
	 * Settings that write into the given XML document, or into {@link #DEFAULT_SOURCE} for null.
	 */
	public static XmlSettings fromSource(String xmlSource) {
		// A null source means the plain default root element.
		return new XmlSettings(xmlSource == null ? DEFAULT_SOURCE : xmlSource);
	}

	@Override
	public void write(Board board, OutputStream os) throws IOException {
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			BoardFile.writeBoard(board, text);
			// The source is parsed on every write, so a malformed source only fails here, as an
			// IOException.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xmlSource)));
			// setTextContent replaces everything under the root, so any text or child elements of
			// the source are lost; its attributes stay. The line break puts the board text on its
			// own line.
			doc.getDocumentElement().setTextContent("\n" + text.toString());
			Transformer out = TransformerFactory.newInstance().newTransformer();
			out.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			out.transform(new DOMSource(doc), new StreamResult(os));
		} catch (Exception e) {
			throw new IOException("Unable to write the XML board: " + e.getMessage(), e);
		} finally {
			// The stream is closed on failure as well, as BoardSettings requires.
			os.close();
		}
	}
}
