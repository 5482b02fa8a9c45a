/*
 * Holds the outline and slice colors and line weights for the export: two swatch buttons (red and
 * blue by default) and two value-with-unit fields (2 mm and 1 mm). These sit as labeled rows on a
 * bordered panel that the export dialog embeds. The getters read the widgets on each call, so they
 * return whatever the user last set, and toString joins both groups into one line of text.
 */
package hui.surf.export2;

import hui.surf.export.Unit;
import hui.surf.export3.ValueUnitPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ColorSettingsPanel {
	final JPanel panel = new JPanel(new BorderLayout());
	final ColorChooserButton outlineColorButton = new ColorChooserButton("Outline Color", Color.red);
	final ColorChooserButton slicesColorButton = new ColorChooserButton("Slices Color", Color.blue);
	final ValueUnitPanel outlineWeight = new ValueUnitPanel(2f, Unit.MM);
	final ValueUnitPanel slicesWeight = new ValueUnitPanel(1f, Unit.MM);

	public Color getOutlineColor(){
		return outlineColorButton.getColor();
	}
	
	public Color getSlicesColor(){
		return slicesColorButton.getColor();
	}
	
	public ValueUnitPanel getOutlineWeight(){
		return outlineWeight;
	}
	
	public ValueUnitPanel getSlicesWeight(){
		return slicesWeight;
	}

	protected JPanel getPanel() {
		return panel;
	}

	ColorSettingsPanel(){
		// The overall panel
		panel.add(new JLabel("Color Settings"), BorderLayout.NORTH);
		// The title sits north and the bordered field block south in the outer BorderLayout.
		JPanel outlineFieldsPanel = new JPanel(new BorderLayout());
		panel.add(outlineFieldsPanel, BorderLayout.SOUTH);
		outlineFieldsPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));

		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		// The grid is wrapped in a default FlowLayout holder placed WEST, so it keeps its
		// preferred size and sits at the left instead of stretching across the border.
		JPanel fieldsPanelHolder = new JPanel();
		fieldsPanelHolder.add(fieldsPanel);
		fieldsPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		outlineFieldsPanel.add(fieldsPanelHolder, BorderLayout.WEST);
		// One constraints object is reused, and GridBagLayout copies it on each add, so only gridx
		// and gridy change per cell. Column 0 holds the labels and column 1 the matching widget,
		// one row per setting.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;

		c.gridx = 0;
		c.gridy = 0;
		fieldsPanel.add(new JLabel("Outline Color:"), c);
		c.gridx = 1;
		c.gridy = 0;
		fieldsPanel.add(outlineColorButton, c);
		c.gridx = 0;
		c.gridy = 1;
		fieldsPanel.add(new JLabel("Slices Color:"), c);
		c.gridx = 1;
		c.gridy = 1;
		fieldsPanel.add(slicesColorButton, c);
		c.gridx = 0;
		c.gridy = 2;
		fieldsPanel.add(new JLabel("Outline Weight:"), c);
		c.gridx = 1;
		c.gridy = 2;
		fieldsPanel.add(outlineWeight, c);
		c.gridx = 0;
		c.gridy = 3;
		fieldsPanel.add(new JLabel("Slices Weight:"), c);
		c.gridx = 1;
		c.gridy = 3;
		fieldsPanel.add(slicesWeight, c);
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		Color color = getOutlineColor();
		Color slicesColor = getSlicesColor();
		float weight = getOutlineWeight().getValue();
		Unit unit = getOutlineWeight().getUnit();
		// The outline and slices parts are appended with no separator, so "Slices:" follows the
		// outline unit directly.
		sb.append("Outline: color=" + color + " wt="+ weight + " unit=" + unit);
		
		weight = getSlicesWeight().getValue();
		unit = getSlicesWeight().getUnit();
		sb.append("Slices: color=" + slicesColor + " wt="+ weight + " unit=" + unit);
		return sb.toString();
	}
}
