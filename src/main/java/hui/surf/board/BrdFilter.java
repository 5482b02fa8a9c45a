/*
 * Limits a file chooser to names ending in ".brd", plus directories so the user can still move
 * between folders. It replaces the parent's FileConstants check.
 */
package hui.surf.board;

import java.io.File;

/** Filter used to display only *.brd files. */
public class BrdFilter extends BoardFileFilter {

    private String description = "AKUshaper (*.brd)";
    private String extension = ".brd";

    public BrdFilter (){

    }
    
    @Override
    public String getDescription () {
        return new String (description);
    }

    @Override
    public boolean accept (File f) {
        return f.getName().endsWith(extension) || f.isDirectory();
    }
	@Override
	public boolean accept(File dir, String name) {
		// Joins dir and name into a File and defers to the File check, so directories also pass
		// here.
		return accept(new File(dir, name));
	}
}
