/*
 * Maps the AKUBRD board type to a BrdBoardReader and a new BrdSettings, taking its type name and
 * extension from that type on every call. BoardFormatDetector falls back to this format when a
 * file is missing, unreadable or not XML.
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.aku.BrdBoardReader;
import hui.surf.board.settings.BoardSettings;
import hui.surf.board.settings.BrdSettings;

public class BrdBoardFormat extends BoardFormat
{

    public BrdBoardFormat() {
    }

    @Override
    public String getTypeName() {
        return BoardType.AKUBRD.toString();
    }

    @Override
    public String getExtension() {
        return BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRD);
    }

    @Override
    public BoardReader createLoader() {
        return new BrdBoardReader();
    }
    
    @Override
    public BoardSettings createSettings() {
        return new BrdSettings();
    }
}
