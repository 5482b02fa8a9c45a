/*
 * Builds a menu of four check-box items that switch parts of the slice area display on and off.
 * Each item's starting state is read from the frame's preferences. Whenever an item is toggled,
 * its new state is written back to the preferences, and the current panel is repainted. The shared
 * listener finds the preference key by the item's visible text, so a label and its key must stay
 * paired in labelToKey.
 */
package hui.surf.editor.menu;

import hui.surf.app.ShaperApp;
import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;

public class SliceAreaProfileMenu extends ShaperMenu {
	
	
	private static final long serialVersionUID4 = 1L;

	public SliceAreaProfileMenu(ShaperFrame2.Context frame) throws UnknownItemException {
		super("Slice Area Profile", frame);
		// The whole menu is shown only when the application reports feature "6"; it is built
		// either way.
		setVisible(ShaperApp.hasFeature("6"));
		
		String showLabel100 = "Show Slice Area Profile";
		String showLabel103 = "Show Center Of Mass Line";
		String showLabel102 = "Show Max Area Line";
		String showLabel101 = "Show Labels";
		
		String showKey100 = "areaProf";
		String showKey103 = "areaCofMass";
		String showKey102 = "areaMax";
		String showKey101 = "areaLabels";    	
		
		// Keys are the exact menu texts, so changing a label string without changing the key it
		// maps to makes the listener's lookup return null.
		HashMap<String, String> labelToKey = new HashMap<String, String>();
		labelToKey.put(showLabel100, showKey100);
		labelToKey.put(showLabel103, showKey103);
		labelToKey.put(showLabel102, showKey102);
		labelToKey.put(showLabel101, showKey101);    		

		SliceAreaToggleListener sliceAreaToggleListener = new SliceAreaToggleListener(labelToKey);    		
		// Default differs by item: the profile itself starts off (false) when no preference is
		// stored, while the other three items default to true.
		JCheckBoxMenuItem sliceAreaProfileMenuItem = new JCheckBoxMenuItem(showLabel100, frame.getPreferences().getBoolean(showKey100, false));
		addItem(MenuId.SLICE_AREA_PROFILE, sliceAreaProfileMenuItem);    		

		JCheckBoxMenuItem sliceAreaCenterOfMassLineMenuItem = new JCheckBoxMenuItem(showLabel103, frame.getPreferences().getBoolean(showKey103, true));
		addItem(MenuId.SLICE_AREA_CENTER_OF_MASS_LINE, sliceAreaCenterOfMassLineMenuItem);
		
		JCheckBoxMenuItem sliceAreaMaxAreaLineMenuItem = new JCheckBoxMenuItem(showLabel102, frame.getPreferences().getBoolean(showKey102, true));
		addItem(MenuId.SLICE_AREA_MAX_AREA_LINE, sliceAreaMaxAreaLineMenuItem);

		JCheckBoxMenuItem sliceAreaLabelsMenuItem = new JCheckBoxMenuItem(showLabel101, frame.getPreferences().getBoolean(showKey101, true));
		addItem(MenuId.SLICE_AREA_LABELS, sliceAreaLabelsMenuItem);    		

		// Listeners are attached only after each item has its initial state, so building the menu
		// writes nothing to the preferences.
		sliceAreaProfileMenuItem.addItemListener(sliceAreaToggleListener);
		sliceAreaCenterOfMassLineMenuItem.addItemListener(sliceAreaToggleListener);
		sliceAreaMaxAreaLineMenuItem.addItemListener(sliceAreaToggleListener);
		sliceAreaLabelsMenuItem.addItemListener(sliceAreaToggleListener);		
	}
	
    /**
     * Stores the toggled item's state under the preference key mapped to its label.
     */
    public class SliceAreaToggleListener implements ItemListener {
    	private HashMap<String, String> labelToKey;
    	
    	public SliceAreaToggleListener(HashMap<String, String> labelToKey) {
    		this.labelToKey = labelToKey;
    	}
    	
    	@Override
		public void itemStateChanged(ItemEvent e) {
			// Reads the new state from the event rather than from the button, because the item
			// event fires after the state has changed.
			boolean isNowSelected = e.getStateChange() == ItemEvent.SELECTED;
			// Only items whose text is a key in labelToKey map to a preference; this listener is
			// attached only to the four items built above.
			String label = ((AbstractButton) e.getItem()).getText();
			String key = labelToKey.get(label);
			// Uses the enclosing menu's frame field, so the listener must be created by a
			// SliceAreaProfileMenu instance.
			frame.getPreferences().putBoolean(key, isNowSelected);
			// Repaints so the display follows the new preference right away.
			frame.getPanel(PanelId.CURRENT_PANEL).repaint();
		}

    }	
	
	

}
