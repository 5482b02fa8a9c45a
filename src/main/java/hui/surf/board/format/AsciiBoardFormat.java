/*
 * Describes the ASCII board type. Its extension and type name are read once in the constructor and
 * returned unchanged after that. Loading goes through an AsciiBoardReader, and createSettings
 * returns null, so this format supplies no settings object.
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.aku.AsciiBoardReader;
import hui.surf.board.settings.BoardSettings;

public class AsciiBoardFormat extends BoardFormat
{

    private String extension;
    private String typeName;


    public AsciiBoardFormat() {
        this.extension = BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRDASCII);
        this.typeName = BoardType.AKUBRDASCII.toString();
    }
    
    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    @Override
    public BoardReader createLoader() {
        return new AsciiBoardReader();
    }

    @Override
    public BoardSettings createSettings() {
        return null;
    }

}
