package hui.surf.editor.menu;

import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Refreshes and repaints only when the current panel is the edit panel
 * and a board is selected.
 * 
 * 
 */
public class ConditionalRefreshListener implements ItemListener {

	private ShaperFrame2.Controller frame;

	public ConditionalRefreshListener( ShaperFrame2.Controller frame) {
		this.frame = frame;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Both conditions must hold: with no selected board, or on another panel, the event does
		// nothing.
		if ( frame.getPanel(PanelId.CURRENT_PANEL) == frame.getPanel(PanelId.OUTLINE_PANEL) && frame.getBoard() != null) {
			frame.updateViews();
			frame.getPanel(PanelId.CURRENT_PANEL).repaint();
		}
	}
}
