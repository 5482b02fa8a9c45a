/*
 * Four numeric text fields for the top, right, bottom and left margins, each defaulting to 1.0 and
 * four columns wide, stacked as label/field rows in a grid panel. The getters parse the text on
 * every call and carry no unit. PageSettingsPanel pairs them with its own margin-unit selector.
 */
package hui.surf.export2;

import hui.surf.forms.NumericField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MarginsPanel {
	private final JPanel panel = new JPanel(new GridBagLayout());
	
	private final NumericField topField = new NumericField(true, "1.0");
	private final NumericField rightField = new NumericField(true, "1.0");
	private final NumericField bottomField = new NumericField(true, "1.0");
	private final NumericField leftField = new NumericField(true, "1.0");
	
	
	/**
	 * Float.parseFloat throws NumberFormatException on empty or non-numeric text, so a bad entry
	 * fails the caller instead of giving a default.
	 */
	public float getTop(){
		return Float.parseFloat(topField.getText());
	}

	public float getRight() {
		return Float.parseFloat(rightField.getText());
	}

	public float getBottom() {
		return Float.parseFloat(bottomField.getText());
	}

	public float getLeft() {
		return Float.parseFloat(leftField.getText());
	}

	protected JPanel getPanel() {
		return panel;
	}
	
	MarginsPanel(){
		topField.setColumns(4);
		rightField.setColumns(4);
		bottomField.setColumns(4);
		leftField.setColumns(4);
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		// Internal padding adds 4 pixels to each label and field, which spaces the rows apart.
		c.ipady = 4;
		c.ipadx = 4;
		c.gridx = 0; c.gridy = 0;
		panel.add(new JLabel("Top:"), c);
		c.gridx = 1; c.gridy = 0;
		panel.add(topField, c);
		c.gridx = 0; c.gridy = 1;
		panel.add(new JLabel("Right:"), c);
		c.gridx = 1; c.gridy = 1;
		panel.add(rightField, c);
		c.gridx = 0; c.gridy = 2;
		panel.add(new JLabel("Bottom:"), c);
		c.gridx = 1; c.gridy = 2;
		panel.add(bottomField, c);
		c.gridx = 0; c.gridy = 3;
		panel.add(new JLabel("Left:"), c);
		c.gridx = 1; c.gridy = 3;
		panel.add(leftField, c);
	}
}
