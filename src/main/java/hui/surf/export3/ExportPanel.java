package hui.surf.export3;

import hui.surf.gcode.Board;

import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;

/** Abstract class for the selected panels in the export window.
 * 
 */
public abstract class ExportPanel extends JPanel {
    
    /** Writes the supplied board to the supplied file according to 
     * the output format and settings represented by the implementation
     * class. 
     * @param board Board to be written.
     * @param file File to which the board will be written.
     * @throws IOException
     */
    abstract void write(Board board, File file) throws IOException;
    
    /**Recomputes states for the panel's content resulting from update
     * to the board or board options. 
     */
    abstract void refresh();

}
