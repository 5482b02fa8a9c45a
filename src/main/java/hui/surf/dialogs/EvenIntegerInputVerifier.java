/*
 * Accepts trimmed text naming an even whole number of zero or more, or an empty field. Any other
 * text brings up an error box, unless errors were turned off at construction.
 */
package hui.surf.dialogs;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class EvenIntegerInputVerifier extends InputVerifier {

	private static final String EVEN_INTEGER_MESSAGE = " is not an even valued integer larger than or equal to zero.";
	private static final String QUOTE = "\"";
	private boolean showErrors = true;

	public EvenIntegerInputVerifier() {}

	public EvenIntegerInputVerifier(boolean showErrors) {
		this.showErrors = showErrors;
	}

	private void showError(String message) {
		if (showErrors) {
			JOptionPane.showMessageDialog(null, message, "Invalid Input", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Zero counts as even, and negatives fail before the remainder test is reached.
	 */
	private boolean isEvenNonNegative(int value) {
		boolean valid = value >= 0;
		if (valid) {
			int r = value % 2;
			valid = valid && r == 0;
		}
		return valid;
	}

	@Override
	public boolean verify(JComponent input) {
		JTextField field = (JTextField) input;
		String text = field.getText().trim();
		boolean valid = false;
		try {
			valid = isEvenNonNegative(Integer.parseInt(text));
		} catch (NumberFormatException e) {
			valid = false;
			// Text such as "4.0" fails Integer.parseInt but parses as a float with no fractional
			// part, so it is truncated to 4 and checked; "4.5" stays invalid.
			try {
				double value = Float.parseFloat(text);
				if ((value - Math.floor(value)) == 0) {
					valid = true;
				}
				if (valid) {
					valid = isEvenNonNegative((int) value);
				}
			} catch (NumberFormatException e1) {}
		}
		// An empty field is accepted even though both parse attempts failed on it.
		if (text.length() == 0)
			valid = true;
		if (!valid) {
			showError(QUOTE + text + QUOTE + EVEN_INTEGER_MESSAGE);
		}
		return valid;
	}
}
