package hui.surf.editor;

import hui.surf.gcode.Board;
import hui.surf.gcode.BoardModel;

import java.io.File;
import java.util.List;

/**
 * The board editing window as the Board Manager, the board printer and the editor panels see
 * it: the open board and its file, the change events, the editor tabs, and saving, clearing and
 * printing boards. The main window implements it.
 */
public interface BoardEditor {

	/** The open board, or null when none is open. */
	Board getBoard();

	/** Source of the board change events ("newBoardSet", "boardModified", ...). */
	BoardModel getBoardModel();

	/** The editor tabs, which also hold the machine parameters panel that makes cutting files. */
	PanelTabs getPanelTabs();

	/** The file the open board was read from or last saved to, or null. */
	File getCurrentFile();

	/** Whether the open board has changes not yet saved. */
	boolean isModified();

	/**
	 * Opens the board file in the editor under the given name, asking first to save unsaved
	 * changes.
	 *
	 * @return false when the user cancelled or the file could not be read
	 */
	boolean openBoardAs(File file, String name);

	/** Writes the PDF information pages of a board, read from the given board file. */
	void saveShaper(Board board, File file);

	/** Resets the editor's undo history, selection and modified flag for the board just opened. */
	void clearBoard();

	/** Prints the information page of each board file. */
	void printBoards(List<File> files);

	/** The window title, which names the open board file. */
	String getTitle();
}
