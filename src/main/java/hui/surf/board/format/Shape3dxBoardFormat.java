/*
 * Maps the SHAPE3DX board type to a Shape3dxBoardReader, taking its name and extension from that
 * type on each call. createSettings returns null, so callers get no settings object.
 * BoardFormatFactory selects this format by the SHAPE3DX export suffix.
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.Shape3dxBoardReader;
import hui.surf.board.settings.BoardSettings;

public class Shape3dxBoardFormat extends BoardFormat
{

    public Shape3dxBoardFormat() {
    }

    @Override
    public String getTypeName() {
        return BoardType.SHAPE3DX.toString();
    }

    @Override
    public String getExtension() {
        return BoardTypeLabels.primaryExportSuffix(BoardType.SHAPE3DX);
    }

    @Override
    public BoardReader createLoader() {
        return new Shape3dxBoardReader();
    }
    
    @Override
    public BoardSettings createSettings() {
        return null;
    }

}
