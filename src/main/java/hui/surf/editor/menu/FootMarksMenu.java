/*
 * Offers three radio items for the foot-marks mode, visible only when ShaperApp reports the
 * feature for the given key, and stores the chosen mode as an int under the FootMarks preference
 * before refreshing the views. The initial selection comes from that stored value.
 */
package hui.surf.editor.menu;

import hui.surf.app.ShaperApp;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;

/**
 * 
 * Lets the user choose the foot marks mode, which is kept as a preference.
 *
 */
public class FootMarksMenu extends ShaperMenu {

	public FootMarksMenu( ShaperFrame2.Controller frame) throws UnknownItemException {
		super( "Foot Marks Info", frame);

		this.setVisible( ShaperApp.hasFeature( "3"));

		ButtonGroup bg= new ButtonGroup();
		// 0 = off, 1 = straight line, 2 = over curve
		int mode = frame.getPreferences().getInt("FootMarks", 1);

		// Each item starts selected only if its mode matches the stored one; a stored value
		// outside 0 to 2 leaves none selected.
		JRadioButtonMenuItem offItem = new JRadioButtonMenuItem("Off", mode == 0);
		addItem(MenuId.FOOT_MARKS_OFF, offItem);

		JRadioButtonMenuItem itemSL = new JRadioButtonMenuItem("Straight Line", mode == 1);
		addItem(MenuId.FOOT_MARKS_SL, itemSL);

		JRadioButtonMenuItem itemOC = new JRadioButtonMenuItem("Over Curve", mode == 2);
		addItem(MenuId.FOOT_MARKS_OC, itemOC);

		bg.add(offItem);
		bg.add(itemSL);
		bg.add(itemOC);

		// One listener serves all three items and tells them apart by the event's item.
		FootMarksItemListener l = new FootMarksItemListener( frame, offItem, itemSL, itemOC);
		offItem.addItemListener( l);
		itemSL.addItemListener(l);
		itemOC.addItemListener(l);
	}

	private class FootMarksItemListener implements ItemListener {
		ShaperFrame2.Controller frame;
		JComponent offItem;
		JComponent straightItem;
		JComponent overCurveItem;

		private FootMarksItemListener( ShaperFrame2.Controller frame, JComponent offItem, JComponent straightItem, JComponent overCurveItem) {
			this.frame = frame;
			this.offItem = offItem;
			this.straightItem = straightItem;
			this.overCurveItem = overCurveItem;
		}
		@SuppressWarnings("synthetic-access")
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Events arrive for the item losing selection as well as the one gaining it;
			// ButtonGroup deselects the old item first, so the preference ends with the newly
			// selected item's mode.
			Object source = e.getItem(); 
			if ( source.equals( offItem)) {
				frame.getPreferences().putInt("FootMarks", 0);
				frame.updateViews();
			}
			else if ( source.equals( straightItem)) {
				frame.getPreferences().putInt("FootMarks", 1);
				frame.updateViews();
			}
			else if ( source.equals( overCurveItem)) {
				frame.getPreferences().putInt("FootMarks", 2);
				frame.updateViews();
			}
			else {
				ShaperApp.logger.warning( "Unrecognized FootMarks MenuITem: " + source);
			}
		}
		

	}
	

}
