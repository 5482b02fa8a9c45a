package hui.surf.boards.manager;

import hui.surf.board.BoardFileFilter;
import hui.surf.board.DirectoryFilter;

import java.io.File;
import java.util.Collection;

/**
 * Gathers board files under a base directory into a caller-supplied collection, optionally
 * descending into subfolders first.
 */
public class FileCollector {
	public void collectFiles (final Collection<File> boards, final File base,
		String prefix, final boolean collectRecursive)
	{
		collectFiles (boards, base, prefix, collectRecursive, 0);
	}

	/**
	 * Only files whose last-modified time is strictly greater than timeStamp are added; 0 keeps
	 * every file with a positive time.
	 */
	public void collectFiles (final Collection<File> boards, final File base,
		String prefix, final boolean collectRecursive, final long timeStamp)
	{
		final String nada = "", oneSpace = " ";

		if (boards == null) {
			throw new IllegalArgumentException ("Boards Collection may not be null.");
		}

		if (prefix == null) {
			prefix = nada;
		}

		// Get any subfolders within the specified base directory and recurse.
		if (collectRecursive) {
			final File[] subDirectories = base.listFiles(new DirectoryFilter());
			// If the base cannot be listed, nothing is collected, not even files directly in the
			// base.
			if (subDirectories == null) { return; }

			for (int n = 0; n < subDirectories.length; n++) {
				String newPrefix = nada;
				final File folderFile = subDirectories[n];
				if (folderFile == null || ! folderFile.exists()) {
				    // Stops at the first missing subfolder, so later siblings in the listing are
				    // skipped too.
				    break;
			    }
				final String folder = folderFile.getName();

				if (! prefix.equals(nada)) {
					newPrefix = prefix + oneSpace;
				}
				// A folder name already inside the prefix is not appended again, e.g. prefix "a b"
				// with folder "b" stays "a b".
				if (! newPrefix.contains(folder)) {
					newPrefix += folder;
				}

				// The recursive call passes the same timeStamp, so subfolder files are filtered
				// the same way.
				collectFiles (boards, folderFile, newPrefix, collectRecursive, timeStamp);
			}
		}

		final File[] entries = base.listFiles (new BoardFileFilter());
		if (entries == null) { return; }

		// The board filter passes folders too (for choosers); only files are boards.
		for (final File file : entries) {
			if (file.isFile() && file.lastModified() > timeStamp)
				boards.add(file);
		}
	}

}
