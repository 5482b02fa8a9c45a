package hui.surf.board.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a source model in sorted order. A click on a column header sorts by that
 * column; a second click on the same column reverses the order. View rows are mapped back to
 * the source model's rows with {@link #toModelRow(int)}.
 * <p>
 * The header keeps one sorting listener: a new SortingTableModel on the same header replaces
 * the previous one's listener and takes over its sort column and direction, so the order stays
 * when the table is given a new model (as on every filter change).
 */
public class SortingTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private final TableModel source;
	/** view row -> source row */
	private Integer[] rows;
	/** Source column sorted by, or -1 for the source's own order. */
	private int sortColumn = -1;
	private boolean ascending = true;

	public SortingTableModel(TableModel source, JTableHeader header) {
		this.source = source;
		if (header != null) {
			for (MouseListener l : header.getMouseListeners()) {
				if (l instanceof HeaderListener) {
					SortingTableModel previous = ((HeaderListener) l).getModel();
					// The old sort column is kept only if the new source has it. The value -1, for
					// unsorted, always passes and is carried over too.
					if (previous.sortColumn < source.getColumnCount()) {
						sortColumn = previous.sortColumn;
						ascending = previous.ascending;
					}
					header.removeMouseListener(l);
				}
			}
			// The listener is added after the old ones are removed, so the header holds exactly
			// one sorting listener.
			header.addMouseListener(new HeaderListener(header));
		}
		// rows is built here and only rebuilt by sortByColumn. Rows that the source gains or loses
		// later are not seen until then.
		sort();
	}

	public TableModel getSourceModel() {
		return source;
	}

	/**
	 * @return the source model's row shown at the given view row
	 */
	public int toModelRow(int viewRow) {
		return rows[viewRow];
	}

	/**
	 * Sorts by the given source column; sorting again by the same column reverses the order.
	 */
	public void sortByColumn(int column) {
		if (column == sortColumn) {
			ascending = !ascending;
		}
		else {
			sortColumn = column;
			ascending = true;
		}
		sort();
		// Firing data changed rather than structure changed keeps the table's columns, so the
		// renderers set by configureColumns stay.
		fireTableDataChanged();
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return source.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return source.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return source.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return source.getValueAt(rows[row], column);
	}

	private void sort() {
		Integer[] r = new Integer[source.getRowCount()];
		for (int i = 0; i < r.length; i++) {
			r[i] = i;
		}
		if (sortColumn >= 0) {
			final int column = sortColumn;
			Comparator<Integer> byValue = new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return compareValues(source.getValueAt(a, column), source.getValueAt(b, column));
				}
			};
			// Arrays.sort on objects is stable, so equal values keep the source order.
			Arrays.sort(r, ascending ? byValue : byValue.reversed());
		}
		rows = r;
	}

	/**
	 * Empty cells sort first; text ignores case; other comparable values use their own order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			// Null sorts before any value and two nulls are equal. For example, (null, "a") gives
			// 0 - 1 = -1.
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		}
		if (a instanceof String && b instanceof String) {
			return String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
		}
		// The class check keeps, for example, a Double from being compared with a Date. Mixed
		// types fall back to comparing their text.
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Sorts this model by the clicked column. */
	private class HeaderListener extends MouseAdapter {
		private final JTableHeader header;

		HeaderListener(JTableHeader header) {
			this.header = header;
		}

		SortingTableModel getModel() {
			return SortingTableModel.this;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			int viewColumn = header.columnAtPoint(e.getPoint());
			// A double click fires once with count 1 and once with count 2. Taking only the first
			// keeps it from reversing the sort straight back.
			if (viewColumn >= 0 && e.getClickCount() == 1) {
				// The model index is used so that the source column is sorted even when columns
				// have been moved.
				sortByColumn(header.getColumnModel().getColumn(viewColumn).getModelIndex());
			}
		}
	}
}
