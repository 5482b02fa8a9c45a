/*
 * Maps the DSD board type to a DsdBoardReader. createSettings returns null, so this format has no
 * settings object. BoardFormatFactory returns this format for names ending in the SRF suffix, not
 * the DSD one.
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.DsdBoardReader;
import hui.surf.board.settings.BoardSettings;

public class DsdBoardFormat extends BoardFormat
{

    public DsdBoardFormat() {
    }

    @Override
    public String getTypeName() {
        return BoardType.DSD.toString();
    }

    @Override
    public String getExtension() {
        return BoardTypeLabels.primaryExportSuffix(BoardType.DSD);
    }

    @Override
    public BoardReader createLoader() {
        return new DsdBoardReader();
    }
    
    @Override
    public BoardSettings createSettings() {
        return null;
    }

}
