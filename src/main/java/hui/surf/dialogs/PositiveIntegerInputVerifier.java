/*
 * Accepts only text that parses as an int greater than zero, and shows an error box on every
 * rejection, with no option to silence it. The text is not trimmed, so " 5" or an empty field
 * fails to parse and is rejected.
 */
package hui.surf.dialogs;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class PositiveIntegerInputVerifier extends InputVerifier {

	private static final String QUOTE = "\"";

	private void showError(String message) {
		JOptionPane.showMessageDialog(null, message, "Invalid Input", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean verify(JComponent input) {

		JTextField field = (JTextField) input;
		String text = field.getText();
		boolean valid;
		try {
			valid = Integer.parseInt(text) > 0;
			if(!valid)
				showError(QUOTE + text + QUOTE + " is not an integer larger than zero.");
		} catch (NumberFormatException e) {
			showError(QUOTE + text + QUOTE + " is not a integer number.");
			return false;
		}
		return valid;
	}
}
