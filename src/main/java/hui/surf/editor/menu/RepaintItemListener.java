/*
 * Repaints whichever panel the frame reports as current on every item change, without refreshing
 * the views first.
 */
package hui.surf.editor.menu;

import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * 
 * Repaints the current panel. 
 */
public class RepaintItemListener implements ItemListener {

	private ShaperFrame2.Controller frame;

	public RepaintItemListener( ShaperFrame2.Controller frame) {
		this.frame = frame;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		frame.getPanel(PanelId.CURRENT_PANEL).repaint();
	}

}
