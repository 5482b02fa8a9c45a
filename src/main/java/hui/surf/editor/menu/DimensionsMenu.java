/*
 * Builds a menu of five radio items, one per length unit, kept in one ButtonGroup so only one unit
 * is checked at a time. Each item is registered under its own MenuId and gets a
 * DimensionActionListener holding its unit and the MenuId of the matching toolbar button. Choosing
 * an item sets the frame's length unit, marks that toolbar button selected, and refreshes any
 * unit-related message for the current panel.
 */
package hui.surf.editor.menu;

import hui.surf.app.ShaperApp;
import hui.surf.editor.EditorConstants;
import hui.surf.editor.EditorPanel;
import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;
import hui.surf.editor.SliceEditorPanel2;
import hui.surf.editor.UnitFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * This menu selects the units used to show dimensions.
 *
 */
public class DimensionsMenu extends ShaperMenu {

	private static final long serialVersionUID3 = 1L;

	public DimensionsMenu( ShaperFrame2.Controller frame, MenuHost menuHost) throws UnknownItemException {
		super( "Dimensions", frame, menuHost);

		this.frame = frame;

		// Grouping makes selecting one unit item deselect the others; the group holds no unit
		// state of its own.
		ButtonGroup bg = new ButtonGroup();

		JRadioButtonMenuItem ftIn = new JRadioButtonMenuItem("Feet and Inches");
		ftIn.setMnemonic( KeyEvent.VK_F);
		// The accelerator modifier is the platform's menu shortcut key plus Shift.
		ftIn.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F, ShaperApp.menuShortcutMask+KeyEvent.SHIFT_MASK));
		ftIn.addActionListener( new DimensionActionListener( frame, EditorConstants.LengthUnit.FT_IN, MenuId.FEET_INCHES_TOOLBAR_BUTTON));
		addItem(MenuId.FEET_INCHES, ftIn);
		bg.add(ftIn);
		
		JRadioButtonMenuItem cm= new JRadioButtonMenuItem("Centimeters");
		cm.setMnemonic( KeyEvent.VK_P);
		cm.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C, ShaperApp.menuShortcutMask+KeyEvent.SHIFT_MASK));
		cm.addActionListener( new DimensionActionListener( frame, EditorConstants.LengthUnit.CM, MenuId.CENTIMETERS_TOOLBAR_BUTTON));
		bg.add( cm);
		addItem( MenuId.CENTIMETERS, cm);

		JRadioButtonMenuItem mm
			= new JRadioButtonMenuItem("Millimeters");
		mm.setMnemonic( KeyEvent.VK_S);
		mm.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_M, ShaperApp.menuShortcutMask+KeyEvent.SHIFT_MASK));
		mm.addActionListener( new DimensionActionListener( frame, EditorConstants.LengthUnit.MM, MenuId.MILIMETERS_TOOLBAR_BUTTON));
		bg.add( mm);
		addItem( MenuId.MILLIMETERS, mm);

		JRadioButtonMenuItem ftDec
			= new JRadioButtonMenuItem("Feet in Decimal Style");
		bg.add( ftDec);
		addItem( MenuId.FEET_DECIMAL, ftDec);

		ftDec.addActionListener( new DimensionActionListener( frame, EditorConstants.LengthUnit.FT_IN_DEC, MenuId.FEET_IN_DECIMAL_TOOLBAR_BUTTON));
		
		JRadioButtonMenuItem ftInMm
			= new JRadioButtonMenuItem("Feet, Inches and Millimeters");
		bg.add(ftInMm);
		addItem( MenuId.FEET_INCHES_MILIMETERS, ftInMm);

		ftInMm.addActionListener( new DimensionActionListener( frame, EditorConstants.LengthUnit.FT_MM, MenuId.FEET_IN_MM_TOOLBAR_BUTTON));
	}
	
	public class DimensionActionListener implements ActionListener {
		ShaperFrame2.Controller frame;
		MenuId itemKey;
		EditorConstants.LengthUnit unit;
		
		public DimensionActionListener( ShaperFrame2.Controller frame, EditorConstants.LengthUnit unit, MenuId itemKey) {
			this.frame = frame;
			this.unit = unit;
			this.itemKey = itemKey;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void actionPerformed(ActionEvent e) {
			// Selects the toolbar button for the same unit, so the toolbar and the menu show the
			// same choice.
			frame.setItemSelected( itemKey, true);
			// The unit changes before the slice description is built below, so that text is
			// produced after the switch.
			frame.setLengthUnit(unit);
			DimensionsMenu.this.validate();
			SliceEditorPanel2 sliceEditor = frame.getSliceEditor();
			EditorPanel currentPanel = frame.getPanel( PanelId.CURRENT_PANEL);
			EditorPanel machinePanel = frame.getPanel( PanelId.MACHINE_PARAMETERS_PANEL);
			UnitFormat unitFormat = frame.getUnitFormat();
			// The machine parameters panel only takes millimetres, so a notice is shown there; the
			// unit has still been changed above.
			if ( currentPanel == machinePanel) {
				frame.showMessage( "Machine parameters can only be set in millimeters.");
			}
			// On the slice editor, the current slice's description is built again and passed to
			// the unit format's showMessage.
			if ( currentPanel == sliceEditor) {
				unitFormat.showMessage( sliceEditor.describeSlice( sliceEditor.getSliceIndex()));
			}
		}
	}
}
