package hui.surf.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Test helper: the main window as the program starts it (once per test JVM; the tests run under
 * xvfb-run), with menu items found by their labels and clicked as a user would, and the dialogs
 * they open found by title.
 */
public final class FrameFixture {

	/**
	 * Shared by every test in the JVM, so a change one test leaves in the window is seen by the
	 * next.
	 */
	private static ShaperFrame2 frame;

	private FrameFixture() {
	}

	/** The main window, built and shown on first use, with a new board in it. */
	public static synchronized ShaperFrame2 frame() throws Exception {
		if (frame == null) {
			// If main only queues the window's construction on the Swing thread, the search below
			// still finds it, because that thread handles events in the order they were queued.
			ShaperFrame2.main(new String[0]);
			frame = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof ShaperFrame2 && w.isShowing()) {
						return (ShaperFrame2) w;
					}
				}
				return null;
			});
		}
		// The last test's changes are dropped, so New asks nothing.
		onEdt(() -> {
			frame.setModified(false);
			return null;
		});
		click("File", "New");
		return frame;
	}

	/** Runs the call on the Swing thread and returns its result. */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Must be called from a test thread: invokeAndWait throws an Error when called on the
		// Swing thread itself.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				// Checked and runtime exceptions are carried back and rethrown on the calling
				// thread. Errors are not caught here, so invokeAndWait wraps them instead.
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** The menu item reached through the labels of the menu bar, e.g. ("File", "Print", "Print Outline"). */
	public static JMenuItem item(String... path) throws Exception {
		return onEdt(() -> {
			JMenuBar bar = frame.getJMenuBar();
			JMenuItem found = null;
			// The first top-level menu with the label wins.
			for (int i = 0; i < bar.getMenuCount() && found == null; i++) {
				if (path[0].equals(bar.getMenu(i).getText())) {
					found = bar.getMenu(i);
				}
			}
			for (int p = 1; p < path.length && found != null; p++) {
				// Every label but the last must name a submenu, or this cast throws.
				JMenu menu = (JMenu) found;
				found = null;
				for (Component c : menu.getMenuComponents()) {
					// No break, so with equal labels the last matching item is kept.
					if (c instanceof JMenuItem && path[p].equals(((JMenuItem) c).getText())) {
						found = (JMenuItem) c;
					}
				}
			}
			if (found == null) {
				throw new IllegalArgumentException("No menu item " + String.join(" > ", path));
			}
			return found;
		});
	}

	/** Clicks the menu item and waits until what it does on the Swing thread is done. */
	public static void click(String... path) throws Exception {
		JMenuItem item = item(path);
		onEdt(() -> {
			// doClick(0) runs the listeners at once on the Swing thread, so the action is done
			// when onEdt returns. An item that opens a modal dialog would block here; use
			// clickLater for those.
			item.doClick(0);
			return null;
		});
	}

	/** Clicks the menu item without waiting, for items that open a modal dialog. */
	public static void clickLater(String... path) throws Exception {
		JMenuItem item = item(path);
		SwingUtilities.invokeLater(() -> item.doClick(0));
	}

	/** Waits up to ten seconds for a showing dialog whose title contains the text. */
	public static JDialog dialog(String title) throws Exception {
		// 100 tries of 100 ms, about ten seconds.
		for (int i = 0; i < 100; i++) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					// Dialogs without a title are skipped, and a partial title matches.
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle() != null
							&& ((JDialog) w).getTitle().contains(title)) {
						return (JDialog) w;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog \"" + title + "\"");
	}

	/** Clicks the button with the given text inside the container (a dialog, a panel). */
	public static void press(Container in, String text) throws Exception {
		AbstractButton button = onEdt(() -> find(in, AbstractButton.class, b -> text.equals(b.getText())));
		if (button == null) {
			throw new AssertionError("No button \"" + text + "\"");
		}
		// Not waited for, so a button that opens a modal dialog does not block the test.
		SwingUtilities.invokeLater(() -> button.doClick(0));
	}

	/** The first component of the type inside the container that passes the test, or null. */
	public static <T extends Component> T find(Container in, Class<T> type, java.util.function.Predicate<T> test) {
		// Depth first over the children; the container passed in is never tested itself.
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
