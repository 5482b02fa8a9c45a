/*
 * Maps the AKUBRX board type to a BrxBoardReader and a new BrxSettings, taking its type name and
 * extension from that type on every call. BoardFormatFactory picks this format when a file name
 * ends with the AKUBRX export suffix.
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.aku.BrxBoardReader;
import hui.surf.board.settings.BoardSettings;
import hui.surf.board.settings.BrxSettings;

public class BrxBoardFormat extends BoardFormat
{

    public BrxBoardFormat() {
    }

    @Override
    public String getTypeName() {
        return BoardType.AKUBRX.toString();
    }

    @Override
    public String getExtension() {
        return BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRX);
    }

    @Override
    public BoardReader createLoader() {
        return new BrxBoardReader();
    }
    
    @Override
    public BoardSettings createSettings() {
        return new BrxSettings();
    }
}
