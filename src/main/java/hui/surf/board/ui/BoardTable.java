package hui.surf.board.ui;

import hui.surf.export.FeetInches;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The table of managed boards. Its model is a SortingTableModel over a BoardTableModel; the row
 * of the board open in the editor is highlighted.
 */
public class BoardTable extends JTable {
	private static final long serialVersionUID = 1L;

	/** Background of the current board's row when it is not selected. */
	private static final Color CURRENT_BOARD_COLOR = new Color(255, 250, 205);

	/**
	 * Null means no row is highlighted.
	 */
	private File currentBoard = null;

	public BoardTable() {
		super();
	}

	/**
	 * Marks the board in the given file as the one open in the editor; null marks none.
	 */
	public void setCurrentBoard(File file) {
		currentBoard = file;
		// Repainting at once moves the highlight without waiting for another table event.
		repaint();
	}

	public void clearCurrentBoard() {
		setCurrentBoard(null);
	}

	/**
	 * Sets the renderers and widths of the board columns. Called after every setModel, which
	 * rebuilds the columns.
	 */
	public void configureColumns() {
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			TableColumn column = getColumnModel().getColumn(i);
			// The switch is on the model index, so the right columns get their renderers even
			// after the user moves columns.
			switch (column.getModelIndex()) {
			case BoardTableModel.FILE_COLUMN:
				column.setPreferredWidth(200);
				break;
			case BoardTableModel.LENGTH_COLUMN:
			case BoardTableModel.WIDTH_COLUMN:
			case BoardTableModel.THICKNESS_COLUMN:
				column.setCellRenderer(new DimensionRenderer(column.getModelIndex()));
				column.setPreferredWidth(80);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (isCurrentBoard(row)) {
			c.setFont(c.getFont().deriveFont(Font.BOLD));
			// A selected row keeps the selection colour, and only the bold font marks it as the
			// current board.
			if (!isRowSelected(row)) {
				c.setBackground(CURRENT_BOARD_COLOR);
			}
		}
		else if (!isRowSelected(row)) {
			// Every other unselected row gets the table's own background.
			c.setBackground(getBackground());
		}
		return c;
	}

	/**
	 * @return whether the view row shows the board open in the editor
	 */
	boolean isCurrentBoard(int viewRow) {
		if (currentBoard == null) {
			return false;
		}
		TableModel m = getModel();
		// The view row is mapped back through the sorting model, so the highlight follows the
		// board and not its position after a sort.
		int row = viewRow;
		if (m instanceof SortingTableModel) {
			row = ((SortingTableModel) m).toModelRow(viewRow);
			m = ((SortingTableModel) m).getSourceModel();
		}
		// Under any other model, no row is ever marked as the current board.
		return m instanceof BoardTableModel
			&& ((BoardTableModel) m).getBoard(row).matchesFile(currentBoard);
	}

	/**
	 * Shows a length in cm in feet and inches: the length to the inch, the width in eighths and
	 * the thickness in sixteenths, as the board entries format them.
	 */
	private static class DimensionRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private final int column;

		DimensionRenderer(int column) {
			this.column = column;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void setValue(Object value) {
			// Values that are not Double, null included, are rendered as the default renderer
			// does.
			if (!(value instanceof Double)) {
				super.setValue(value);
				return;
			}
			double cm = (Double) value;
			switch (column) {
			case BoardTableModel.LENGTH_COLUMN:
				setText(FeetInches.format(cm));
				break;
			case BoardTableModel.WIDTH_COLUMN:
				setText(FeetInches.formatEighths(cm));
				break;
			// This branch is the thickness column. Only the three dimension columns get this
			// renderer.
			default:
				setText(FeetInches.formatSixteenths(cm));
				break;
			}
		}
	}
}
