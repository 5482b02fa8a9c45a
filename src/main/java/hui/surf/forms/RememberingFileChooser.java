/*
 * A file chooser limited to files that pass a suffix filter, which reopens at the last directory a
 * user approved. The directory is kept in user preferences shared by every instance, so a choice
 * made in one chooser sets where the next one opens. The constructor restores that directory, and
 * the open and save dialog overrides store the parent folder of each approved selection.
 */
package hui.surf.forms;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;

import java.awt.Component;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** Subclass of FileChooser which remembers the last used directory,
 * so that the chooser opens at that choice next time it opens.
 */
public class RememberingFileChooser extends JFileChooser {
	private static final String LAST_DIR_KEY = "LAST_DIR";

	private String extension, altExtension;

	/**
	 * Static, so every chooser reads and writes the same stored directory.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(RememberingFileChooser.class);

	public RememberingFileChooser(String title, boolean includeAlt) {
		extension = BoardTypeLabels.primarySuffix(BoardType.AKUBRD);
		altExtension = BoardTypeLabels.primarySuffix(BoardType.AKUBRX);

		setDialogTitle(title);
		setFileSelectionMode(JFileChooser.FILES_ONLY);

		FileFilter defaultFilter = new FileFilter() {
			public boolean accept(File f) {
				// Directories are always accepted so the user can still browse into folders.
				return f.isDirectory() || f.getName().endsWith(extension);
			}

			public String getDescription() {
				return extension +
				" files";
			}
		};
		addChoosableFileFilter(defaultFilter);

		if (includeAlt) {
			addChoosableFileFilter(new FileFilter() {
				public boolean accept(File f) {
					return f.isDirectory() || f.getName().endsWith(altExtension);
				}

				public String getDescription() {
					return altExtension + " files";
				}
			});
		}

		// Set after both filters are added so the primary suffix filter is the active one when the
		// dialog opens.
		setFileFilter(defaultFilter);
		// On first use nothing is stored, and the chooser keeps its default starting directory.
		if (hasLastDir())
			setCurrentDirectory(lastDirectory());
	}

	/**
	 * Goes through the overridden showOpenDialog, so an approved pick also updates the remembered
	 * directory; returns null on cancel or error.
	 */
	public File chooseFile(Component parent) {
		if (showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			return getSelectedFile();
		else
			return null;
	}

	/**
	 * Multi-selection stays enabled on this instance afterwards, including for later chooseFile
	 * calls.
	 */
	public File[] chooseFiles(Component parent) {
		setMultiSelectionEnabled(true);
		if (showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			return getSelectedFiles();
		else
			return null;
	}

	public int showOpenDialog(Component parent) {
		int status = super.showOpenDialog(parent);

		// If anything's selected, remember the directory
		if (status == JFileChooser.APPROVE_OPTION) {
			// Only approval stores a directory; cancelling leaves the previous one in place.
			rememberDirectory(getSelectedFile().getParentFile());
		}
		return status;
	}

	public int showSaveDialog(Component parent) {
		int status = super.showSaveDialog(parent);

		// If anything's selected, remember the directory
		if (status == JFileChooser.APPROVE_OPTION) {
			rememberDirectory(getSelectedFile().getParentFile());
		}
		return status;
	}

	//---- Private utilities ----

	private boolean hasLastDir() {
		return prefs.get(LAST_DIR_KEY, null) != null;
	}

	private File lastDirectory() {
		String dir = prefs.get(LAST_DIR_KEY, null);
		if (dir == null)
			return null;
		else
			return new File(dir);
	}

	/**
	 * Stores the absolute path, overwriting any earlier value under the same key.
	 */
	private void rememberDirectory(File dir) {
		prefs.put(LAST_DIR_KEY, dir.getAbsolutePath());
	}
}
