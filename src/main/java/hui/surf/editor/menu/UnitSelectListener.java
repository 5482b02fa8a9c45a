/*
 * Switches the frame's length unit when a unit menu entry is chosen. It stores the chosen unit,
 * refreshes the views, and then shows a status message that depends on the current panel. On the
 * machine parameters panel, it warns that those values stay in millimeters. On the slice editor,
 * it shows the description of the current slice, which is now formatted in the new unit.
 */
package hui.surf.editor.menu;

import hui.surf.editor.EditorPanel;
import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;
import hui.surf.editor.SliceEditorPanel2;
import hui.surf.editor.UnitFormat;
import hui.surf.editor.EditorConstants.LengthUnit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class UnitSelectListener implements ActionListener {
	ShaperFrame2.Context frame;
	LengthUnit unit;

	public UnitSelectListener(ShaperFrame2.Context frame, LengthUnit unit) {
		this.unit = unit;
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The unit is set before updateViews so the refreshed views, and the slice description
		// below, use the new unit.
		frame.setLengthUnit(unit);
		frame.updateViews();
		SliceEditorPanel2 ep = frame.getSliceEditor();
		EditorPanel current = frame.getPanel(PanelId.CURRENT_PANEL);
		EditorPanel machineParams = frame.getPanel(PanelId.MACHINE_PARAMETERS_PANEL);
		UnitFormat uf = frame.getUnitFormat();
		// Both checks compare by reference; on any other panel, no message is shown.
		if (current == machineParams) {
			uf.showMessage("Machine parameters can only be set in millimeters.");
		}

		if (current == ep) {
			int index = ep.getSliceIndex();
			uf.showMessage(ep.describeSlice(index));
		}
	}

}
