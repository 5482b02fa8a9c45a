/*
 * Accepts trimmed text that parses as an int of zero or more, a whole-valued decimal such as "3.0"
 * through a float fallback, or an empty field. Rejections show error boxes when errors are
 * enabled.
 */
package hui.surf.dialogs;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class IntegerInputVerifier extends InputVerifier {

	private static final String QUOTE = "\"";
	private static final String NOT_INTEGER_MESSAGE = " is not an integer number.";
	private boolean showErrors = true;

	public IntegerInputVerifier() {}

	public IntegerInputVerifier(boolean showErrors) {
		this.showErrors = showErrors;
	}

	private void showError(String message) {
		if (showErrors) {
			JOptionPane.showMessageDialog(null, message, "Invalid Input", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public boolean verify(JComponent input) {
		JTextField field = (JTextField) input;
		String text = field.getText().trim();
		boolean valid = false;
		try {
			valid = Integer.parseInt(text) >= 0;
			if (!valid) {
				showError(QUOTE + text + QUOTE + " is not a number larger than or equal to zero.");
			}
		} catch (NumberFormatException e) {
			valid = false;
			try {
				// The fallback checks only that the float has no fractional part. So "7.0" is
				// accepted here, while "7.5" shows the not-an-integer message.
				double value = Float.parseFloat(text);
				if ((value - Math.floor(value)) == 0) {
					valid = true;
				} else {
					showError(QUOTE + text + QUOTE + NOT_INTEGER_MESSAGE);
				}
			} catch (NumberFormatException e1) {}
		}
		// Empty text fails both parses, then is accepted here.
		if (text.length() == 0)
			valid = true;
		if (!valid) {
			showError(QUOTE + text + QUOTE + NOT_INTEGER_MESSAGE);
		}
		return valid;
	}
}
