package hui.surf.forms.components;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * A top-level window for the program's tool windows and dialogs. It is a JFrame, so it gets its
 * own task bar entry and may exit the program on close; it carries the program's icon.
 */
@SuppressWarnings("serial")
public class BaseDialog extends JFrame {

	/** The window icon, loaded through the class loader like the other images. */
	private static final String ICON_PATH = "images/TheBird64.png";

	public BaseDialog() {
		// The window starts with an empty title.
		this("");
	}

	public BaseDialog(String title) {
		super(title);
		// The class loader resolves the path from the class path root, not relative to this
		// class's package.
		URL icon = BaseDialog.class.getClassLoader().getResource(ICON_PATH);
		// A missing icon leaves the platform's default one.
		if (icon != null) {
			setIconImage(new ImageIcon(icon).getImage());
		}
	}
}
