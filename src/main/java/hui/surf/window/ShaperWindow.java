package hui.surf.window;

import hui.surf.editor.BasePanel;
import hui.surf.ui.views.MainView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * All panel behaviour comes from BasePanel; show brings a view's window to the front.
 */
public class ShaperWindow extends BasePanel {

	/**
	 * Shows the view's window and brings it to the front, on the event thread. Used after a license
	 * is installed, so the user lands back in the editor.
	 */
	public static void show(final MainView view) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame window = view.getFrame();
				if (window != null) {
					window.setVisible(true);
					window.toFront();
				}
			}
		});
	}
}
