/*
 * Scans a managed directory for board files, reads them concurrently into BoardEntry objects, and
 * keeps them in a list plus a by-file map. Each entry's shaper, rider and model name are fed into
 * completion indexes. setManagedDirectory must succeed before reload or reloadChanged do anything:
 * reload rebuilds everything, while reloadChanged reads only files modified after the last load.
 * Field edits rewrite the board file but restore its modification time. The managed directory, the
 * filter and the subfolder flag persist in user preferences.
 */
package hui.surf.boards.manager;

import app.completion.CompletionDictionary;
import app.completion.SortedWordSet;

import hui.surf.board.BoardFileFilter;
import hui.surf.board.DirectoryFilter;
import hui.surf.boards.ui.StatusBar;
import hui.surf.editor.BoardEditor;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;
import hui.surf.gcode.ConcurrentBoardReader;
import hui.surf.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Keeps the list of board entries for one managed directory, a by-file lookup and completion
 * indexes for shaper, rider and model name.
 */
public class BoardManager {
	/**
	 * Display order of entries; registerBoard keeps it in step with boardsByFile so each file
	 * appears at most once.
	 */
	private Vector<BoardEntry> boards;
	private HashMap<File, BoardEntry> boardsByFile;

	private BoardEditor browser = null;

	private String filter = "";

	private boolean includeSubfolders = true;

	/**
	 * Null whenever the last setManagedDirectory call failed, which makes reload and reloadChanged
	 * return without loading.
	 */
	private File managedDirectory = null;

	private CompletionDictionary shaperIndex;
	private CompletionDictionary riderIndex;
	private CompletionDictionary modelIndex;

	private Logger log = null;

	/**
	 * Cutoff used by reloadChanged: files whose modification time is not later than this are
	 * skipped. Zero means every file counts.
	 */
	private long lastLoadTime = 0;

	private static final String MANAGED_DIR_KEY = "MANAGED_DIR";

	private static final String FILTER_KEY = "FILTER";

	private static final String INCLUDE_SUBFOLDERS_KEY = "INCLUDE_SUBFOLDERS";

	// Persisted between sessions.
	private static final Preferences prefs =
		Preferences.userNodeForPackage (BoardManager.class);

	StatusBar status = null;

	/**
	 * Uses the directory saved in preferences, or an empty path when none was saved, which
	 * setManagedDirectory rejects.
	 */
	public BoardManager (final BoardEditor browser, final StatusBar status, final Logger log) {
		this (browser, status,
				prefs.get(MANAGED_DIR_KEY, ""), log);
	}

	/**
	 * Editor-less setup with no browser or status bar; unlike the other constructors it reloads
	 * the directory at once, using the given filter and subfolder flag rather than stored ones.
	 */
	public BoardManager (String managedDirectoryPath, final String filter,
		final boolean includeSubfolders, final Logger log)
	{
		this.log = log;
		this.includeSubfolders = includeSubfolders;

		boards = new Vector<BoardEntry>();
		boardsByFile = new HashMap<File, BoardEntry>();
		this.filter = filter;
		initIndexes();

		setManagedDirectory(managedDirectoryPath, true, false);
	}

	/**
	 * Filter and subfolder flag come from preferences; the directory is only validated here, so
	 * boards appear after a later reload call.
	 */
	public BoardManager (final BoardEditor browser, final StatusBar status,
			String managedDirectoryPath, final Logger log)
	{
		this.browser = browser;
		filter = prefs.get (FILTER_KEY, "");
		this.status = status;
		this.log = log;
		this.includeSubfolders = prefs.getBoolean (INCLUDE_SUBFOLDERS_KEY, true);

		boards = new Vector<BoardEntry>();
		boardsByFile = new HashMap<File, BoardEntry>();

		initIndexes();

		setManagedDirectory(managedDirectoryPath, false, false);
	}

	public BoardEditor getBrowser() {
		return browser;
	}

	public int getBoardCount() {
		return boards.size();
	}

	/**
	 * Called again on each full reload, so the indexes drop words from boards no longer present.
	 */
	private void initIndexes() {
		shaperIndex = new SortedWordSet();
		riderIndex = new SortedWordSet();
		modelIndex = new SortedWordSet();
	}

	public void copyBoard (final File destination, final BoardEntry board) {
		FileUtils.copyFileAndReport (board.getFile(), destination, true);
	}

	/**
	 * Re-reads the board from its file and saves it through the editor.
	 */
	public void saveBoard (final BoardEntry md) {
		// Reads the board fresh from disk, not from the entry's cached values, and hands it to the
		// editor's saveShaper with the same file. Read failures are only logged.
		try {
			final Board b = BoardFile.readBoardFile (md.getFile());
			browser.saveShaper (b, md.getFile());
		} catch (final IOException e) {
			log.severe (e.getLocalizedMessage());
		} catch (final BadBoardException e) {
			log.severe (e.getLocalizedMessage());
		}
	}
	
	public void deleteBoard (final BoardEntry wrapper) {
		wrapper.delete();
	}

	public boolean updateBoard (final BoardEntry entry, final BoardFields fields) {
		return updateBoardFields (entry, fields.shaper, fields.rider, fields.modelName);
	}

	/**
	 * A null argument leaves that property as stored. The entry's cached values are not re-read
	 * here; refreshBoardFile does that.
	 */
	public boolean updateBoardFields (final BoardEntry md,
		String shaper, String rider, String modelName)
	{
		// Read the board from its file and update the given properties.
		final File toBeUpdated = md.getFile();
		
		final Board toBeUpdatedBoard = BoardFile.readBoardQuietly (toBeUpdated);
		// The file could not be read as a board, so nothing is written.
		if (toBeUpdatedBoard == null) return false;

		// Captured before saving so the write does not change the date the list shows or make
		// reloadChanged pick the file up by time.
		final long timeStamp = toBeUpdated.lastModified();

		// The shaper is the board's designer, kept as its author.
		if (shaper != null) toBeUpdatedBoard.setAuthor (shaper); 
		if (rider != null) toBeUpdatedBoard.setRider (rider); 
		if (modelName != null) toBeUpdatedBoard.setModelName (modelName); 

		try {
			md.getBoard().save (toBeUpdatedBoard);
		}
		catch (final Exception e) {
			// A failed write is logged and reported as false.
			log.info ("Couldn't write to file " + toBeUpdated.getAbsolutePath());
			return false;
		}

		// Reset modified date to original time.
		toBeUpdated.setLastModified (timeStamp);
		return true;
	}

	public boolean setBoardShaper (
		final BoardEntry entryToUpdate,
		final String shaper)
	{
		// Passes null for rider and model so only the author changes.
		return updateBoardFields (entryToUpdate, shaper, null, null);
	}

	public boolean setBoardRider (
		final BoardEntry entryToUpdate,
		final String rider)
	{
		return updateBoardFields (entryToUpdate, null, rider, null);
	}

	public boolean setBoardModelName (
		final BoardEntry entryToUpdate,
		final String modelName)
	{
		return updateBoardFields (entryToUpdate, null, null, modelName);
	}

	/**
	 * Load the specified board into the designer.
	 */
	public boolean openBoard (final BoardEntry md) {
		final File file = md.getFile();
		final String originalFileName = md.getFileName();
		// The editor is cleared and focused only when openBoardAs reports success.
		if (browser.openBoardAs (file, originalFileName)) {
			browser.clearBoard();
			browser.getPanelTabs().getSelectedPanel().requestFocus();
			return true;
		}
		return false;
	}

	public boolean setManagedDirectory (String path, final boolean doReload,
		final boolean reloadSubFolders)
	{
		return setManagedDirectory (path, false, doReload, reloadSubFolders);
	}

	/**
	 * @param path Absolute path to place from which to gather board files.
	 * @return Whether the specified path was able to set be the active
	 *  managed directory. Will be false if path is null or empty, does
	 *  not exist as a file system entry or is not a directory.
	 */
	public boolean setManagedDirectory (String path,
		final boolean showWarning, final boolean doReload,
		final boolean reloadSubFolders)
	{
		// On any failure the managed directory becomes null, so a previously valid directory is
		// dropped too.
		if (path == "" || path == null || ! new File(path).exists()){
			managedDirectory = null;
			if (showWarning) {
				JOptionPane.showMessageDialog(null, "Managed directory not set");
			}
			return false;
		}

		// Existence alone is not enough: a plain file path is rejected next.
		managedDirectory = new File(path);
		if (! managedDirectory.isDirectory()) {
			managedDirectory = null;
			if (showWarning) {
				JOptionPane.showMessageDialog(null, "Managed directory is not a directory");
			}
			return false;
		}

		if (! managedDirectory.exists()) {
			return false;
		}
		// Only a validated directory path is stored for the next session.
		prefs.put (MANAGED_DIR_KEY, path);

		// Reset so that we can reload.
		this.lastLoadTime = 0;

		if (doReload) {
			// reloadSubFolders is handed through to the concurrent reader; which folders are
			// scanned depends on the includeSubfolders field.
			reload (reloadSubFolders);
		}

		return true;
	}

	public String getManagedDirectoryPath() {
		// Null when no valid directory is set.
		return managedDirectory == null ? null : managedDirectory.getAbsolutePath();
	}	

	public boolean isIncludeSubfolders() {
		return includeSubfolders;
	}

	public void setIncludeSubfolders(boolean includeSubfolders) {
		this.includeSubfolders = includeSubfolders;

		// Stored so the next session's constructor reads the same setting.
		prefs.putBoolean(INCLUDE_SUBFOLDERS_KEY, includeSubfolders);
	}

	public File getManagedDirectory () {
		return managedDirectory;
	}


	public void setFilter (final String text) {
		// Stored trimmed and lowercased; filterBoards splits this stored form into terms and
		// compares it against lowercased fields.
		filter = text.trim().toLowerCase();
		prefs.put (FILTER_KEY, filter);
	}

	public String getFilter () {
		return filter;
	}

	/**
	 * @return A List of BoardEntries that match the filter.
	 */
	public ArrayList<BoardEntry> filterBoards (final String filter) {
		// Also records the given text as the current filter through setFilter.
		final ArrayList<BoardEntry> filtered = new ArrayList<BoardEntry>();

		final Iterator<BoardEntry> iterator = boards.iterator();
		setFilter (filter);

		while (iterator.hasNext()) {
			boolean includeBoard = true;
			final BoardEntry board = iterator.next();

			if (filter == null || filter.trim().length() < 0) {
				filtered.add(board);
				continue;
			}

			boolean match = true;
			// Searchable text of one entry: shaper, rider, model, formatted length, width and
			// thickness, and the file date, all lowercased.
			final ArrayList<String> normalized = new ArrayList<String>();

			if (board.getShaper() == null) {
				normalized.add("");
			}
			else {
				normalized.add(board.getShaper().toLowerCase());
			}

			if (board.getRider() == null) {
				normalized.add("");
			}
			else {
				normalized.add(board.getRider().toLowerCase());
			}

			if (board.getModelName() == null) {
				normalized.add("");
			}
			else {
				normalized.add(board.getModelName().toLowerCase());
			}

			if (board.getFormattedLength() == null) {
				normalized.add("");
			}
			else {
				normalized.add(board.getFormattedLength().toLowerCase());
			}

			if (board.getFormattedWidth() == null) {
				normalized.add("");
			}
			else {
				normalized.add(board.getFormattedWidth().toLowerCase());
			}

			if (board.getFormattedThickness() == null) {
				normalized.add("");
			}
			else {
				normalized.add(board.getFormattedThickness().toLowerCase());
			}

			if (board.getFormattedDate() == null) {
				normalized.add("");
			}
			else {
				normalized.add(board.getFormattedDate().toLowerCase());
			}

			// Terms come from the normalized filter stored by setFilter.
			final String[] filterTerms = this.filter.split(" ");
			// AND boolean search.
			if (filter.length() > 0) {
				// Every term must be found as a substring of at least one field. With filter
				// "smith fish", a board with shaper "Smith" and model "Fish" is kept, while one
				// with only shaper "Smith" is dropped because no field contains "fish".
				for (int n = 0; match && n < filterTerms.length; n++) {
					match = false;
					final Iterator<String> remiterator = normalized.iterator();
					while (remiterator.hasNext() && ! match) {
						final String text = remiterator.next();
						match = text.contains(filterTerms[n]);
					}
				}
			}

			// An empty filter leaves match true, so every board is kept.
			includeBoard = match;

			if (includeBoard) {
				filtered.add(board);
			}
		}

		return filtered;
	}

	/**
	 * Reloads the cached properties of the entry for the given file,
	 * if one is managed.
	 *
	 * @return The given file.
	 */
	public File refreshBoardFile (final File file) {
		// Unknown files are ignored; the file is returned either way.
		BoardEntry board = findBoard (file);
		if (board != null) {
			board.load();
		}
		return file;
	}

	private BoardEntry findBoard (final File fileReference) {
		int current = 0;
		BoardEntry boardEntry = null;

		// Linear scan using BoardEntry.matchesFile, stopping at the first equal File.
		while (boardEntry == null && current < boards.size()) {
			if (boards.get(current).matchesFile (fileReference)) {
				boardEntry = boards.get (current);
			}
			current++;
		}
		// Might be null.
		return boardEntry;
	}

	/**
	 * Reloads all boards found within the managed directory.
	 */
	public void reload (final boolean reloadSubFolders) {
		// Indexes, list and map are emptied before loading. Cutoff 0 reads every collected file
		// with a positive modification time.
		if (managedDirectory == null || ! managedDirectory.exists()) {
			return;
		}
		initIndexes();
		boards.clear();
		boardsByFile.clear();
		loadBoards (managedDirectory, "", 0, reloadSubFolders);
	}

	/**
	 * Specifically load boards saved since last load time.
	 */
	public void reloadChanged (final boolean reloadSubFolders) {
		if (managedDirectory == null || ! managedDirectory.exists()) {
			return;
		}
		// Keeps existing entries; changed files replace their old entries through registerBoard.
		loadBoards (managedDirectory, "", lastLoadTime, reloadSubFolders);
	}

	/**
	 * @param directory Root folder from which to continue loading.
	 * @param modifiedAfter Only load files modified since specified time.
	 */
	private void loadBoards (final File directory,
		String prefix, final long modifiedAfter, final boolean reloadSubFolders)
	{
		if (status != null) {
			status.showMessage ("Searching for boards ...");
		}

		final FileCollector pm = new FileCollector();
		
		final ArrayList<File> directoryFilesCollector = new ArrayList<File>();
		// Scanning depth follows the includeSubfolders field, not reloadSubFolders.
		pm.collectFiles (directoryFilesCollector, directory, prefix, includeSubfolders);

		// Only keep the files modified after the given time.
		final ArrayList<File> filesToRead = new ArrayList<File>();
		for (final File f : directoryFilesCollector)
			if (f.lastModified() > modifiedAfter)
				filesToRead.add(f);
		final File[] changedFiles = filesToRead.toArray (new File[filesToRead.size()]);
		int count = changedFiles.length;
		log.info ("Found " + count + " boards that have changed since last reload.");
		// Set after the file list is built and before the files are read, so the next
		// reloadChanged compares against this moment.
		lastLoadTime = System.currentTimeMillis();
		final long startTime = System.currentTimeMillis();

		if (status != null) {
			status.showMessage ("Loading " + changedFiles.length + " board files ...");
		}
		log.fine ("Design Manager concurrently reading " + changedFiles.length + " files" +
				" in directory: " + directory.getAbsolutePath());
		loadFiles (changedFiles, reloadSubFolders);

		final long elapsed = System.currentTimeMillis() - startTime;
		log.fine ("DesignManager load complete. Elaspsed time = " + elapsed + " milliseconds.");
	}

	private void loadDirectory (final File directory,
		String prefix, final boolean reloadSubFolders)
	{
		// Get any subfolders within the specified directory and load them.
		if (includeSubfolders) {
			// A null result from listFiles, for example when the directory cannot be read, skips
			// both the subfolders and this folder's own files.
			final File[] subDirectories = directory.listFiles(new DirectoryFilter());
			if (subDirectories == null) {
				return;
			}

			for (int n = 0; n < subDirectories.length; n++) {
				String newPrefix = "";
				final File folderFile = subDirectories[n];
				if (folderFile == null || ! folderFile.exists()) {
					// Ends the loop, so any later subfolders in the array are not loaded.
					break;
				}
				final String folder = folderFile.getName();

				if (! prefix.equals("")) {
					newPrefix = prefix + " ";
				}
				// Builds a space-separated folder path. For example prefix "fish" and folder
				// "retro" give "fish retro"; a folder name already contained in the prefix is not
				// added again.
				if (! newPrefix.contains(folder)) {
					newPrefix += folder;
				}

				// Each subfolder is loaded with cutoff 0, ignoring any earlier load time.
				loadBoards (folderFile, newPrefix, 0, reloadSubFolders);
			}
		}

		final File[] boardFiles = directory.listFiles (new BoardFileFilter ());
		log.fine ("Design Manager concurrently loading " + boardFiles.length +
			" boards in directory: " + directory.getAbsolutePath());
		loadFiles (boardFiles, reloadSubFolders);
	}

	/**
	 * Load the specified array of files as BoardEntry instances.
	 */
	private void loadFiles (final File[] files,
		final boolean reloadSubFolders)
	{
		final ConcurrentBoardReader cbr = new ConcurrentBoardReader();
		final int total = files.length;
		// Only boards the reader parsed come back, so used can be smaller than total and
		// unreadable files are left out.
		final Vector<BoardEntry> parsedEntries = cbr.readBoards (files, reloadSubFolders);
		final int used = parsedEntries.size();
		log.info ("DesignManager used concurrent load to read " + used + " of " + total + " board files.");

		// Register each parsed entry.
		for (final BoardEntry dm : parsedEntries) {
			registerBoard (dm);
		}
	}

	private void addBoard (final File f) {
		registerBoard (new BoardEntry (f));
	}

	/**
	 * Replaces any existing entry for the same file in both the list and the map. Its words stay
	 * in the indexes until the next full reload. The getters return an empty string for missing
	 * values, so that is what gets indexed.
	 */
	private void registerBoard (final BoardEntry board) {
		final File boardFile = board.getFile();
		if (boardsByFile.containsKey (boardFile)) {
			// Replace
			BoardEntry old = boardsByFile.get (boardFile);
			boards.remove (old);
			boardsByFile.remove (boardFile);
		}

		boardsByFile.put (boardFile, board);
		boards.add		 (board);
		shaperIndex.addWord	(board.getShaper());
		riderIndex.addWord	(board.getRider());
		modelIndex.addWord (board.getModelName());
	}

	/**
	 * Returns the live index; a full reload replaces it with a new object, so callers holding the
	 * old one do not see later words.
	 */
	public CompletionDictionary getShaperIndex() {
		return shaperIndex;
	}

	public CompletionDictionary getRiderIndex() {
		return riderIndex;
	}

	public CompletionDictionary getModelIndex() {
		return modelIndex;
	}

}
