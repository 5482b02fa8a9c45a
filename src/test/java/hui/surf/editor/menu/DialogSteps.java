package hui.surf.editor.menu;

import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.editor.FrameFixture;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Steps the window and services tests share: windows found by type, message boxes read and
 * answered, file choosers answered, links the program opens.
 */
final class DialogSteps {

	private DialogSteps() {
	}

	/** Waits up to fifteen seconds for the condition, checked on the Swing thread. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls 150 times at 100 ms, which is fifteen seconds. The condition is evaluated on the
		// Swing thread.
		for (int i = 0; i < 150; i++) {
			if (Boolean.TRUE.equals(onEdt(condition))) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** A showing window of the type (dialogs without a title). */
	static <T extends Window> T window(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					// If several windows match, the last one in the list is kept.
					found[0] = w;
				}
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** The text of the message box whose title contains the text; it is answered with the option. */
	static String answer(String title, int option) throws Exception {
		JDialog dialog = FrameFixture.dialog(title);
		JOptionPane pane = onEdt(() -> find(dialog, JOptionPane.class, p -> true));
		String text = String.valueOf(pane.getMessage());
		// Setting the value closes the box. It is done later on the Swing thread and then waited
		// for.
		SwingUtilities.invokeLater(() -> pane.setValue(option));
		waitFor("the message box to close", () -> !dialog.isShowing());
		return text;
	}

	/** The text of the message box whose title contains the text; it is closed. */
	static String message(String title) throws Exception {
		return answer(title, JOptionPane.OK_OPTION);
	}

	/** Picks the file in the file chooser dialog whose title contains the text. */
	static void choose(String title, File file) throws Exception {
		JDialog dialog = FrameFixture.dialog(title);
		JFileChooser chooser = onEdt(() -> find(dialog, JFileChooser.class, c -> true));
		SwingUtilities.invokeLater(() -> {
			// approveSelection closes the chooser. choose returns without waiting for that.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/**
	 * The program tried to open the link: where no browser can be started (as under Xvfb here),
	 * it says so in a message box naming the link.
	 */
	static void linkOpened(String url) throws Exception {
		// Where browsing is supported, no box appears and nothing is checked.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			String text = message("Message");
			assertTrue(text.contains(url), text);
		}
	}
}
