/*
 * Shows a small dialog telling the user a feature needs an upgrade, with an icon above the given
 * message and two buttons below. Not Yet disposes the dialog. Upgrade passes the upgrade address
 * from the app settings to the app's link opener and leaves the dialog open.
 */
package hui.surf.license.activation;

import hui.surf.app.ShaperApp;
import hui.surf.print.IconResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

/**
 * Displays a dialog informing the user that they must upgrade if they
 * want to use the feature they just clicked on.
 */
public class UpgradeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final static String UPGRADE_LABEL = "Upgrade";
	private final static String NOT_YET_LABEL = "Not Yet";

	/**
	 * Holds the icon at the top and the message text in the centre.
	 */
	private final JPanel contentPanel = new JPanel();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Stand-alone launcher that shows the dialog with a sample message and disposes it on
		// close.
		try {
			UpgradeDialog dialog = new UpgradeDialog(
					"Please upgrade to use this feature");
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 * @param title Actual message embedded in dialog
	 */
	public UpgradeDialog(String title) {
		// Despite its name, title is the message placed in the text pane; the window title is
		// always the Upgrade label.
		buildUi(title);
	}

	private void buildUi(String title) {
		setTitle(UPGRADE_LABEL);
		setBounds(100, 100, 450, 234);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		
		ImageIcon imageicon = IconResources.getIcon(1002);
		JLabel lblNewLabel = new JLabel(imageicon);
		contentPanel.add(lblNewLabel, BorderLayout.NORTH);
		
		JTextPane textPane = new JTextPane();
		// Being non-opaque and read-only, the pane shows the message on the panel's background as
		// text the user cannot change.
		textPane.setOpaque(false);
		textPane.setText(title);
		textPane.setEditable(false);
		contentPanel.add(textPane);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton cancelButton = new JButton(NOT_YET_LABEL);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		cancelButton.setActionCommand(NOT_YET_LABEL);
		buttonPane.add(cancelButton);
		JButton okButton = new JButton(UPGRADE_LABEL);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog stays open after the link is handed off; among the buttons, only Not
				// Yet disposes it.
				ShaperApp.openLink(ShaperApp.settings.getUpgradeUrl());
			}
		});
		okButton.setActionCommand(UPGRADE_LABEL);
		buttonPane.add(okButton);
		// Making Upgrade the default button means pressing Enter opens the upgrade link rather
		// than dismissing the dialog.
		getRootPane().setDefaultButton(okButton);
	}

}
