package hui.surf.board.format;

import hui.surf.board.BoardFileFilter;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.settings.BoardSettings;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Strategy for selecting particular board file format.
 * Responsible for:
 *  - providing the appropriate reader for the format type.
 */
public abstract class BoardFormat
{

    /**
     * Name of the board type of this format.
     */
    public abstract String getTypeName();

    /**
     * Label of the board type, used as the file name extension.
     */
    public abstract String getExtension();
    
    /**
     * BoardReader factory method.
     */
    public abstract BoardReader createLoader();
    
    /**
     * Factory method for board settings.
     */
    public abstract BoardSettings createSettings();

    /**
     * Gives "type name (extension)", built from the two abstract getters.
     */
    public String getDisplayName() {
        StringBuilder name = new StringBuilder(getTypeName());
        name.append(" (").append(getExtension()).append(")");
        
        return name.toString();
    }
    
    /**
     * File chooser filter for this board format.
     */
    public BoardFileFilter getFileFilter() {
        // A fresh filter is created on every call.
        return new BoardFileFilter(this);
    }
    
    /**
     * Modifies filepath name so that it ends with this format's extension,
     * replacing a known board extension if present.
     */
    public File withBoardExtension(File f) {
        StringBuilder name = new StringBuilder();
        
        // -- get the extension -------------------------------
        String ext = FilenameUtils.getExtension(f.getName());
        
        String separator = ".";
        // The match is case sensitive, so "Board.BRD" keeps ".BRD" and gains the new one, giving
        // "Board.BRD.<label>".
        if (ext.matches("^(brd|brx|xml|s3d|s3dx|srf)$")) {
            String translatedExt = getExtension();
            String name3 = FilenameUtils.removeExtension(f.getName());
            String name2 = name3 + separator + translatedExt;
            name.append(name2);
        } else {
            // Any other extension is kept, e.g. "board.txt" becomes "board.txt.<label>".
            name.append(f.getName()).append(separator).append(getExtension());
        }
        
        return new File(f.getParentFile(), name.toString());
    }
    
    public static BoardFormat formatFor(File file) {
        return BoardFormatFactory.fromFile(file);
    }
    
}
