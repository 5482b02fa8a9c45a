package hui.surf.gcode;

import hui.surf.editor.UnitFormat;

/**
 * Holds the board being edited and tells the panels listening to it when the board is replaced
 * ({@link #NEW_BOARD_SET}) or modified ({@link #BOARD_MODIFIED}).
 */
public class BoardModel extends BoardChangeSupport {

	/** The board being edited, or null. */
	private Board board;

	/** True when the board has changes not yet saved. */
	private boolean modified;

	/** The panel that shows the board's dimensions in the chosen units. */
	private UnitFormat unitFormat;

	/**
	 * Constructs a BoardModel with no board.
	 *
	 * @param sourceBean The bean to be given as the source for any events.
	 */
	public BoardModel(Object sourceBean) {
		super(sourceBean);
	}

	/**
	 * @return the board being edited, or null
	 */
	public Board getBoard() {
		return board;
	}

	/**
	 * Replaces the board and tells the listeners; the new board starts unmodified.
	 *
	 * @param newBoard the board to edit, or null
	 */
	public void setBoard(Board newBoard) {
		Board old = board;
		// The old board is detached before the new one is attached, so only the current board
		// refers back to this model. Passing the same board detaches it and then attaches it
		// again.
		if (old != null)
			old.setModel(null);
		board = newBoard;
		if (board != null)
			board.setModel(this);
		// A replaced board always starts unmodified, and the flag is cleared before listeners hear
		// of the new board.
		modified = false;
		firePropertyChange(NEW_BOARD_SET, old, newBoard);
	}

	/**
	 * @return true when the board has changes not yet saved
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Sets the modified flag; setting it tells the listeners the board was modified.
	 *
	 * @param value true when the board has changes not yet saved
	 */
	public void setModified(boolean value) {
		modified = value;
		// Clearing the flag, as after a save, sends no event. Only true notifies listeners, with
		// null as the old value.
		if (value)
			firePropertyChange(BOARD_MODIFIED, null, board);
	}

	/**
	 * @return the panel that shows the board's dimensions in the chosen units
	 */
	public UnitFormat getUnitFormat() {
		return unitFormat;
	}

	/**
	 * @param format the panel that shows the board's dimensions in the chosen units
	 */
	public void setUnitFormat(UnitFormat format) {
		unitFormat = format;
	}
}
