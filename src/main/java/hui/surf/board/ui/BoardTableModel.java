package hui.surf.board.ui;

import hui.surf.boards.manager.BoardEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The managed boards as table rows, one BoardEntry a row. The text columns hold the entry's
 * strings; length, width and thickness hold the numbers (cm) and the date column the file's
 * modified time, so that sorting orders them by value. BoardTable renders them formatted.
 */
public class BoardTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public static final int FILE_COLUMN = 0;
	public static final int SHAPER_COLUMN = 1;
	public static final int RIDER_COLUMN = 2;
	public static final int MODEL_COLUMN = 3;
	public static final int LENGTH_COLUMN = 4;
	public static final int WIDTH_COLUMN = 5;
	public static final int THICKNESS_COLUMN = 6;
	/**
	 * These indices must match the order of COLUMN_NAMES and the cases of getValueAt.
	 */
	public static final int DATE_COLUMN = 7;

	private static final String[] COLUMN_NAMES = new String[] {
		"File", "Shaper", "Rider", "Model", "Length", "Width", "Thickness", "Date"
	};

	private final List<BoardEntry> boards;

	/**
	 * The rows are a copy of the given list, so later changes to it do not reach the table.
	 */
	public BoardTableModel(List<BoardEntry> boards) {
		// This copy is what keeps later changes to the caller's list out of the table.
		this.boards = new ArrayList<BoardEntry>(boards);
	}

	/**
	 * @param row a row of this model (not a view row of a sorted table)
	 */
	public BoardEntry getBoard(int row) {
		return boards.get(row);
	}

	public int getRowCount() {
		return boards.size();
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		// A column outside 0 to 7 throws ArrayIndexOutOfBoundsException.
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The declared class must match what getValueAt returns. DimensionRenderer formats Double
		// values only.
		switch (column) {
		case LENGTH_COLUMN:
		case WIDTH_COLUMN:
		case THICKNESS_COLUMN:
			return Double.class;
		case DATE_COLUMN:
			return Date.class;
		default:
			return String.class;
		}
	}

	public Object getValueAt(int row, int column) {
		BoardEntry b = boards.get(row);
		switch (column) {
		case FILE_COLUMN:
			return b.getFileName();
		case SHAPER_COLUMN:
			return b.getShaper();
		case RIDER_COLUMN:
			return b.getRider();
		case MODEL_COLUMN:
			return b.getModelName();
		case LENGTH_COLUMN:
			return b.getLength();
		case WIDTH_COLUMN:
			return b.getWidth();
		case THICKNESS_COLUMN:
			return b.getThickness();
		case DATE_COLUMN:
			return b.getLastModified();
		default:
			// Column counts and names come from COLUMN_NAMES, so a column past DATE_COLUMN is
			// never asked for by the table.
			throw new IndexOutOfBoundsException("No column " + column);
		}
	}
}
