/*
 * Accepts trimmed text that parses as a double of zero or more, or an empty field; "-0.5" or "abc"
 * show an error when errors are enabled. Every acceptance, the empty case included, calls
 * insertUpdate on the optional listener with an EmptyDocumentEvent.
 */
package hui.surf.dialogs;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class NonNegativeDoubleInputVerifier extends BaseInputVerifier {

	public NonNegativeDoubleInputVerifier() {
		super();
	}

	public NonNegativeDoubleInputVerifier(DocumentListener listener) {
		super(listener);
	}

	public NonNegativeDoubleInputVerifier(boolean showErrors) {
		super(showErrors);
	}

	@Override
	public boolean verify(JComponent input) {

		JTextField field = (JTextField) input;
		String text = field.getText().trim();
		boolean valid = false;

		try {
			valid = Double.parseDouble(text) >= 0;
		} catch (NumberFormatException e) {
		}

		if (!valid && text.length() == 0) {
			valid = true;
		}

		if (!valid) {
			showError(QUOTE + text + QUOTE + " is not an number larger than or equal to zero.");
		} else if (listener != null) {
			listener.insertUpdate(new EmptyDocumentEvent());
		}

		return valid;
	}
}
