package hui.surf.forms;

import javax.swing.JPasswordField;

/** A password field whose maximum size is held to its preferred size.
 *
 */
public class PasswordField extends JPasswordField {

	public PasswordField() {
		// Caps the maximum at the initial preferred size, so layouts do not stretch the field.
		setMaximumSize(getPreferredSize());
	}

	public PasswordField(String value) {
		this();
		setText(value);
	}
}
