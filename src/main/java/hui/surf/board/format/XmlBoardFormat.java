/*
 * Maps the AKUBRDXML board type to an XmlBoardReader. The optional xmlSource given at construction
 * is kept and passed to XmlSettings.fromSource each time settings are created. The no-argument
 * constructor leaves it null; BoardFormatDetector uses that constructor for files whose first line
 * contains "<?xml".
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.aku.XmlBoardReader;
import hui.surf.board.settings.BoardSettings;
import hui.surf.board.settings.XmlSettings;

public class XmlBoardFormat extends BoardFormat
{

    private String xmlSource; // optional

    public XmlBoardFormat() {
        xmlSource = null;
    }

    public XmlBoardFormat(String xmlSource) {
        this.xmlSource = xmlSource;
    }

    @Override
    public String getTypeName() {
        return BoardType.AKUBRDXML.toString();
    }

    @Override
    public String getExtension() {
        return BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRDXML);
    }

    @Override
    public BoardReader createLoader() {
        return new XmlBoardReader();
    }

    @Override
    public BoardSettings createSettings() {
        return XmlSettings.fromSource(xmlSource);
    }
}
