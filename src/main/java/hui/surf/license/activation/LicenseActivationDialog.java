/*
 * Shows the activation form in a small fixed-size dialog and sends the entered credentials to the
 * license manager's requestLicense call. On success the dialog hides itself and opens the main
 * view. On failure it shows the returned error text in a warning box.
 */
package hui.surf.license.activation;

import hui.surf.window.ShaperWindow;
import hui.surf.ui.views.MainView;
import hui.surf.app.ShaperApp;
import hui.surf.license.ActivationResult;
import hui.surf.print.IconResources;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Licensing activation dialog.
 */
public class LicenseActivationDialog extends JDialog {
	 
	/**
	 * Constructor for the license activation dialog.
	 * @param owner
	 */
	public LicenseActivationDialog(JFrame owner) {

		super(owner, "License Activation");
		buildLayout();
		pack();
		setResizable(false);
		setIconImage(IconResources.getImage2(1001));
		// This fixed size replaces the size that pack computed just above.
		setSize(300,120);
	}

	/**
	 * Attempt to authorize the suite via online activation.
	 * @param username
	 * @param password
	 */
	public void activate(String username, String password) {
		// The wait cursor is put back in the finally block, so it is restored even if the license
		// request throws.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			ActivationResult authorizer;

			authorizer = ShaperApp.getLicenseManager().requestLicense(username,password);

			if(authorizer.success)	{
				onActivationSucceeded();			
			} else {
				showActivationError(authorizer.error);
			}

		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void onActivationSucceeded() {
		// The dialog is hidden rather than disposed, as close also does.
		setVisible(false);
		ShaperWindow.show(new MainView());
	}

	private void showActivationError(String errorMessage) {
		JOptionPane.showMessageDialog(this, 
				"Unable to activate license: " + errorMessage, 
				"Activation Failed", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Closes the dialog.
	 */
	public void close() {
		setVisible(false);
	}

	private void buildLayout() {
		this.setLayout(new BorderLayout());
		add(new ActivationPanel(this));
	}
}
