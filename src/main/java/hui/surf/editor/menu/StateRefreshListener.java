package hui.surf.editor.menu;

import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Refreshes the renderer, shows or hides the dimensions panel as its item says and repaints the
 * current panel.
 *
 */
public class StateRefreshListener  implements ItemListener {

	private ShaperFrame2.Controller frame;

	
	public StateRefreshListener( ShaperFrame2.Controller frame) {
		this.frame = frame;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Order matters: refresh the renderer, show or hide the dimensions panel, then repaint.
		frame.updateViews();
		frame.setDimensionsPanelShown( frame.isDimensionsPanelShown());
		frame.getPanel(PanelId.CURRENT_PANEL).repaint();
	}
}
