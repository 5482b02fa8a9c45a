package hui.surf.forms;

import javax.swing.JTextField;

/** A text field whose maximum size is held to its preferred size.
 *
 */
public class FormTextField extends JTextField {

	public FormTextField() {
		// Caps the maximum at the initial preferred size, so layouts do not stretch the field.
		setMaximumSize(getPreferredSize());
	}

	public FormTextField(String value) {
		this();
		setText(value);
	}
}
