/*
 * A drop-down of Unit labels that keeps selectedUnit in step with the chosen index through an
 * action listener.
 */
package hui.surf.export3;

import hui.surf.export.Unit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class UnitComboBox extends JComboBox {

	private static final long serialVersionUID = 1L;

	Unit selectedUnit;
	
	public Unit getSelectedUnit() {
		return selectedUnit;

	}
	public void setSelectedUnit(Unit unit) {
		setSelectedIndex(unit.getIndex());
	}

	public UnitComboBox(Unit unit) {
		super(Unit.LABELS);

		this.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				selectedUnit = Unit.fromIndex(getSelectedIndex());
			}
		});
		
		// Runs after the listener is added, so the action event from the initial selection sets
		// selectedUnit.
		setSelectedIndex(unit.getIndex());
	}

}
