package app.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CompletionTextFieldTest {

	/** Types one key as a user would: press, the field's own edit, release. */
	private static void type(CompletionTextField f, char c, int keyCode) {
		for (KeyListener l : f.getKeyListeners())
			l.keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, keyCode, c));
		if (c != '\b')
			f.replaceSelection(String.valueOf(c));
		else if (f.getSelectionStart() != f.getSelectionEnd())
			f.replaceSelection("");
		else
			f.setText(f.getText().substring(0, f.getText().length() - 1));
		for (KeyListener l : f.getKeyListeners())
			l.keyReleased(new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, keyCode, c));
	}

	private static String typed(CompletionTextField f) {
		return f.getText().substring(0, f.getSelectionStart());
	}

	@Test
	void typedShaperNamesCompleteFromTheManagersIndex() throws Exception {
		// On the event thread, as typing is: the caret follows the text only there.
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				completeShaperNames();
			}
			catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	private void completeShaperNames() {
		// As BoardManager fills its shaper index and the edit dialog builds the Shaper field.
		SortedWordSet index = new SortedWordSet();
		index.addWord("Allan Byrne");
		index.addWord("Al Merrick");
		index.addWord("");
		index.addWord("Bob");
		CompletionTextField field = new CompletionTextField("", 30, index);

		type(field, 'A', KeyEvent.VK_A);
		assertEquals("Al Merrick", field.getText());
		assertEquals("A", typed(field));
		assertEquals("l Merrick", field.getSelectedText());

		type(field, 'l', KeyEvent.VK_L);
		type(field, 'l', KeyEvent.VK_L);
		assertEquals("Allan Byrne", field.getText());
		assertEquals("All", typed(field));

		// Backspace drops the suggested tail and leaves what was typed.
		type(field, '\b', KeyEvent.VK_BACK_SPACE);
		assertEquals("All", field.getText());
		assertEquals(null, field.getSelectedText());

		type(field, 'x', KeyEvent.VK_X);
		assertEquals("Allx", field.getText());
		assertEquals(null, index.complete("   "));

		// A shortcut such as copy leaves a selection as it is.
		field.selectAll();
		for (KeyListener l : field.getKeyListeners())
			l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, '\u0003'));
		assertEquals("Allx", field.getText());
	}
}
