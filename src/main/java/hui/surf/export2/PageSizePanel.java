/*
 * Builds a page-size row from width and height numeric fields (8.5 by 11 by default) and a unit
 * selector starting at inches, placed left to right in a flow panel. PageSettingsPanel embeds that
 * panel through the package-visible field. The getters parse the text on each call.
 */
package hui.surf.export2;

import hui.surf.export.Unit;
import hui.surf.export3.UnitComboBox;
import hui.surf.forms.NumericField;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PageSizePanel{
	final NumericField width = new NumericField(true, "8.5");
	final NumericField height = new NumericField(true, "11");
	final UnitComboBox unit = new UnitComboBox(Unit.IN);
	final JPanel panel = new JPanel(new FlowLayout());
	public float getWidth(){
		return Float.parseFloat(width.getText());
	}
	public float getHeight(){
		return Float.parseFloat(height.getText());
	}
	public Unit getUnit() {
		return unit.getSelectedUnit();
	}

	public PageSizePanel() {
		width.setColumns(4);
		height.setColumns(4);
		panel.add(width);
		panel.add( new JLabel("x"));
		panel.add(height);
		panel.add(unit);
	}
}
