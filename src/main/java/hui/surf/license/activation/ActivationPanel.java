/*
 * Builds the username and password form, with Cancel and Activate buttons, inside the license
 * activation dialog, and hands the results back to that dialog. Cancel calls the dialog's close.
 * Activate reads both trimmed fields and either shows an error box when one is empty or passes
 * both to the dialog's activate method. The panel also makes Activate the dialog's default button,
 * so the dialog must already have its root pane when the panel is built.
 */
package hui.surf.license.activation;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Holds the controls (fields and buttons) for the ActivationDialog.
 */
public class ActivationPanel extends JPanel {
	private LicenseActivationDialog dialog;	
	private JTextField usernameField;
	private JPasswordField passwordField;
	private JButton activateButton, cancelButton;

	public ActivationPanel(
			LicenseActivationDialog dialog) {
		super();

		// This must be set before initLayout, because building the buttons reaches the dialog's
		// root pane through this field.
		this.dialog = dialog;	
		initLayout();
		setEnabled(false);
	}
	
	public String getUsername() { 
		return usernameField.getText().trim(); 
	}
	
	public String getPassword() { 
		// Trimming means a password made only of spaces becomes empty and is turned away by the
		// Activate check.
		return new String(passwordField.getPassword()).trim(); 
	}

	private void initLayout() {
		this.setLayout(new BorderLayout());	
		addSections();
	}

	private void addSections() {
		this.add(createFormPanel(),BorderLayout.NORTH);
		this.add(createButtonPanel(),BorderLayout.SOUTH);
	}

	private JPanel createFormPanel() {
		JPanel formPanel = new JPanel();
		// Zero rows with two columns lets the grid grow by one row for each label and field pair
		// added; here there are two pairs.
		formPanel.setLayout(new GridLayout(0,2));
		usernameField = new JTextField();
		passwordField = new JPasswordField();
		formPanel.add(new JLabel("  Username:"));
		formPanel.add(usernameField);
		formPanel.add(new JLabel("  Password:"));
		formPanel.add(passwordField);
		return formPanel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();	
		buttonPanel.setLayout(new FlowLayout());	
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()	{
			@Override
			public void actionPerformed(ActionEvent event) {
				dialog.close();
			}
		});
		activateButton = new JButton("Activate");
		activateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String username = getUsername();
				String password = getPassword();
				if(username.equals("") || password.equals(""))	{
					JOptionPane.showMessageDialog(dialog, "Please enter your username and password", "Error", JOptionPane.ERROR_MESSAGE);
				} else {
					dialog.activate(username,password);
				}
			}
		});
		
		// add the buttons and set default
		buttonPanel.add(cancelButton);
		buttonPanel.add(activateButton);
		
		// allow us to click enter instead of pushing button
		this.dialog.getRootPane().setDefaultButton(activateButton);
		
		return buttonPanel;
	}	
}
