package hui.surf.editor.menu;

import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Refreshes the renderer, shows or hides the pan tool bar as its item says and repaints the
 * current panel whenever the item changes.
 */
public class ValueRefreshListener implements ItemListener {

	private ShaperFrame2.Controller frame;

	
	public ValueRefreshListener( ShaperFrame2.Controller frame) {
		this.frame = frame;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void itemStateChanged(ItemEvent e) {
		frame.updateViews();
		frame.setPanToolBarShown( frame.isPanToolBarShown());
		frame.getPanel(PanelId.CURRENT_PANEL).repaint();
	}
}
