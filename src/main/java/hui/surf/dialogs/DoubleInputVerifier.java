/*
 * Accepts any trimmed text that Double.parseDouble reads, such as "-2.5" or "1e3", and also an
 * empty field; other text shows an error. On every acceptance, the empty case included, it calls
 * insertUpdate on the optional listener with an EmptyDocumentEvent.
 */
package hui.surf.dialogs;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class DoubleInputVerifier extends BaseInputVerifier {
	public DoubleInputVerifier() {
		super();
	}

	public DoubleInputVerifier(DocumentListener listener) {
		super(listener);
	}

	public DoubleInputVerifier(boolean showErrors) {
		super(showErrors);
	}

	@Override
	public boolean verify(JComponent input) {

		JTextField field = (JTextField) input;
		String text = field.getText().trim();
		boolean valid = false;

		try {
			@SuppressWarnings("unused")
			double d = Double.parseDouble(text);
			valid = true;
		} catch (NumberFormatException e) {
		}

		if (!valid && text.length() == 0)
			valid = true;
		
		if(!valid){
			showError(QUOTE + text + QUOTE + " is not a number.");
		}else if(listener != null) {
			listener.insertUpdate(new EmptyDocumentEvent());
		}

		return valid;
	}


}
