/*
 * Accepts trimmed text that parses as a double strictly above zero, so "0" is rejected while
 * "0.01" passes; an empty field is also accepted. On acceptance it prints a line to standard
 * output and then calls insertUpdate on the optional listener.
 */
package hui.surf.dialogs;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class PositiveDoubleInputVerifier extends BaseInputVerifier {
	public PositiveDoubleInputVerifier() {
		super();
	}

	public PositiveDoubleInputVerifier(DocumentListener listener) {
		super(listener);
	}

	public PositiveDoubleInputVerifier(boolean showErrors) {
		super(showErrors);
	}

	@Override
	public boolean verify(JComponent input) {

		JTextField field = (JTextField) input;
		String text = field.getText().trim();
		boolean valid = false;

			try {
				valid = Double.parseDouble(text) > 0;
			} catch (NumberFormatException e) {
			}

		if (text.length() == 0)
			valid = true;

		if (!valid) {
			showError(QUOTE + text + QUOTE + " is not a number larger than zero.");
		}else if(listener != null) {
			System.out.println("calling  listener.update");
			listener.insertUpdate(new EmptyDocumentEvent());
		}

		return valid;
	}


}
