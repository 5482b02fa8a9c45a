package hui.surf.editor.menu;

import hui.surf.app.ShaperApp;
import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JMenuItem;

/**
 * For editor panel items that toggle a preference.
 * The renderer is refreshed and the new state is stored in the preferences. 
 * 
 *
 */
@SuppressWarnings("javadoc")
public class PreferenceToggleListener implements ItemListener {

	private ShaperFrame2.Controller frame;
	private JMenuItem toggleItem;
	private String preferenceKey = null;


	public PreferenceToggleListener( ShaperFrame2.Controller frame, String preferenceName, JMenuItem toggleItem) {
		this.frame = frame;
		this.toggleItem = toggleItem;
		this.preferenceKey = preferenceName;
	}

	/**
	 * The stored value is read from the item after the repaint, so it reflects the item's current
	 * selection, not the event's.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void itemStateChanged(ItemEvent e) {
		frame.updateViews();
		frame.getPanel(PanelId.CURRENT_PANEL).repaint();
		// The application-wide preferences, which are also the frame's preferences.
		ShaperApp.preferences.putBoolean( preferenceKey, toggleItem.isSelected());
	}
}
