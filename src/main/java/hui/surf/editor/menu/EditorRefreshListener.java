package hui.surf.editor.menu;

import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 *  This listener should be added to editor panel menu items that change
 *  {@link BoardRenderer} data.
 *  
 *
 */
public class EditorRefreshListener implements ItemListener {

	private ShaperFrame2.Controller frame;

	
	public EditorRefreshListener( ShaperFrame2.Controller frame) {
		this.frame = frame;
	}

	/**
	 * The renderer is refreshed before the repaint so the panel draws the new data.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		frame.updateViews();
		frame.getPanel(PanelId.CURRENT_PANEL).repaint();

	}

}
