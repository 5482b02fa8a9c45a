package hui.surf.forms.components;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Lays the components added to a panel out in rows of a fixed number of columns. With one column
 * each component is a full-width row; with two, the first column holds labels at their preferred
 * width and the last column's fields fill the rest of the row.
 */
public class SectionLayout {

	private final JPanel panel;
	private final int columns;
	private int count;

	/**
	 * Installs a GridBagLayout on the panel.
	 *
	 * @param panel the panel to fill
	 * @param columns the number of components in each row
	 */
	public SectionLayout(JPanel panel, int columns) {
		this.panel = panel;
		// columns must be at least 1, because add divides by it.
		this.columns = columns;
		panel.setLayout(new GridBagLayout());
	}

	/**
	 * Adds the component to the next cell, starting a new row after every last column.
	 */
	public void add(Component comp) {
		GridBagConstraints c = new GridBagConstraints();
		// Cells fill row by row. With 2 columns the fifth component (count 4) goes to column 0 of
		// row 2.
		c.gridx = count % columns;
		c.gridy = count / columns;
		c.insets = new Insets(2, 4, 2, 4);
		// Only the last column stretches with the panel; earlier columns keep their preferred
		// size, aligned left. With one column every component is the last.
		boolean last = c.gridx == columns - 1;
		c.anchor = last ? GridBagConstraints.CENTER : GridBagConstraints.WEST;
		c.fill = last ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		c.weightx = last ? 1.0 : 0.0;
		panel.add(comp, c);
		count++;
	}
}
