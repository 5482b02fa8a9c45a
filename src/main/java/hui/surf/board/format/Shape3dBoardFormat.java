/*
 * Maps the SHAPE3D board type to a Shape3dBoardReader, taking its name and extension from that
 * type on each call. createSettings returns null, so callers get no settings object.
 * BoardFormatFactory selects this format by the SHAPE3D export suffix.
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.Shape3dBoardReader;
import hui.surf.board.settings.BoardSettings;

public class Shape3dBoardFormat extends BoardFormat
{

    public Shape3dBoardFormat() {
    }

    @Override
    public String getTypeName() {
        return BoardType.SHAPE3D.toString();
    }

    @Override
    public String getExtension() {
        return BoardTypeLabels.primaryExportSuffix(BoardType.SHAPE3D);
    }

    @Override
    public BoardReader createLoader() {
        return new Shape3dBoardReader();
    }
    
    @Override
    public BoardSettings createSettings() {
        return null;
    }

}
