/*
 * Pairs a numeric text field with a UnitComboBox so that a form can read and set a value together
 * with its unit.
 */
package hui.surf.export3;

import hui.surf.export.Unit;
import hui.surf.forms.NumericField;

import java.awt.FlowLayout;

import javax.swing.JPanel;

public class ValueUnitPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final NumericField valueField;
	final UnitComboBox unitCombo;
	
	public float getValue() {
		// Parses the field text on each call; text that Float.parseFloat cannot read, such as
		// empty text, throws NumberFormatException.
		return Float.parseFloat(valueField.getText());
	}

	public void setValue(float value) {
		valueField.setText(Float.toString(value));
	}
	
	public Unit getUnit() {
		return unitCombo.getSelectedUnit();
	}

	public void setUnit(Unit unit) {
		unitCombo.setSelectedUnit(unit);
	}
	
	public ValueUnitPanel(float value, Unit unit) {
		this.valueField = new NumericField(true);
		this.unitCombo = new UnitComboBox(unit);
		valueField.setColumns(4);
		valueField.setText(Float.toString(value));
		setLayout(new FlowLayout());
		add(valueField);
		add(unitCombo);
	}
	
}
