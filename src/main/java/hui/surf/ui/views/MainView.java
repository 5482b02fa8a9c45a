package hui.surf.ui.views;

import hui.surf.app.ShaperApp;

import javax.swing.JFrame;

/**
 * The main editor view: the application's main window as it is when the view is made.
 */
public class MainView {

	private final JFrame frame;

	public MainView() {
		// The frame is read once. A view made before the window exists keeps null after the window
		// is built.
		frame = ShaperApp.frame;
	}

	/**
	 * The main window, or null before it has been built.
	 */
	public JFrame getFrame() {
		return frame;
	}
}
