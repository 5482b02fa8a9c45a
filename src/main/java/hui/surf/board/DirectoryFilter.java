package hui.surf.board;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists only the sub-directories of a directory, with File.listFiles.
 */
public class DirectoryFilter implements FileFilter {

	@Override
	public boolean accept(File f) {
		// Plain files fail this test, so listFiles with this filter returns directories only.
		return f.isDirectory();
	}
}
