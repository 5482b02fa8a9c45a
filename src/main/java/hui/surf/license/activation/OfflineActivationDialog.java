/*
 * Walks the user through licensing a machine without a network connection, in three steps. First
 * they save a token file to a chosen folder. Next they take it to a connected computer and visit
 * the activation page. Then they pick the returned license file to install it. Both file choosers
 * start from a folder kept in the app's preferences under one key, and each approved choice stores
 * the folder back. Installing closes the dialog and opens the main view only when the manager both
 * installs the file and then reports a license file present.
 */
package hui.surf.license.activation;

import hui.surf.license.LicenseManager;
import hui.surf.window.ShaperWindow;
import hui.surf.ui.views.MainView;
import hui.surf.app.ShaperApp;
import hui.surf.print.IconResources;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Special dialog shown when no internet is available for automated
 * touchless activation.
 */
@SuppressWarnings("serial")
public class OfflineActivationDialog extends JDialog {

	/**
	 * Both choosers use this preference key to store the last-used folder.
	 */
	private final String activationDirKey = "offline-activation-dir";

	private JLabel tokenPathLabel = new JLabel("");
	
	/**
	 * Returns a folder that we persist so the user doesn't have to 
	 * navigate around their filesystem each time.
	 */
	private File getActivationDir() {
		// Falls back to the user's home directory when no folder has been stored yet.
		return new File(ShaperApp.preferences.get(
				activationDirKey, System.getProperty("user.home")));
	}
	
	private void saveActivationDir(File dir) {
		ShaperApp.preferences.put(activationDirKey, dir.getAbsolutePath());
	}
	
	private void saveToken() {
		File baseDir = getActivationDir();
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Select a directory to save the token to");
		// Preselecting the remembered folder makes the directory-only chooser open on it.
		chooser.setSelectedFile(baseDir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}

			@Override
			public String getDescription() {
				return "Any Folder";
			}
		});

		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
			File dir = chooser.getSelectedFile();
			// The token name is fixed, so saving twice into the same folder targets the same file.
			File tokenFile = new File(dir, "akushaper.token");
			// The folder is remembered before the save is tried, so it is kept even when the save
			// fails.
			saveActivationDir(dir);
			// save the token file
			if (LicenseManager.getInstance().saveLicenseRecord(tokenFile)) {
				// The label under the Save Token button shows the path only after a successful
				// save; otherwise it stays blank or keeps the previous path.
				tokenPathLabel.setText(tokenFile.getAbsolutePath());
				JOptionPane.showMessageDialog(this,
						"Token saved to " + tokenFile.getAbsolutePath(),
						"Token Saved", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this,
						"Unable to save token to " + tokenFile.getAbsolutePath(),
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void installLicense() {
		FileFilter filter = new FileFilter() {

			@Override
			public String getDescription() {
				return "Aku Shaper License (*.license)";
			}

			@Override
			public boolean accept(File pathname) {
				// Directories pass so the user can browse into them; files pass only when the name
				// ends in .license, matched case-sensitively.
				return pathname.isDirectory() || pathname.getName().matches(".*\\.license");
			}
		};

		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(getActivationDir());
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setFileFilter(filter);

		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
			File licenseFile = chooser.getSelectedFile();
			// The parent folder is stored, not the file, so the next chooser opens beside the
			// license.
			saveActivationDir(licenseFile.getParentFile());
			// A file that does not verify is refused and leaves any earlier license file alone.
			if(ShaperApp.getLicenseManager().installLicenseFile(licenseFile)
					&& ShaperApp.getLicenseManager().licenseFileExists()) {
				dispose();
				ShaperWindow.show(new MainView());
			} else {
				JOptionPane.showMessageDialog(this,
						"Unable to install license.",
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	public static void main(String[] args) {
		try {
			OfflineActivationDialog dialog = new OfflineActivationDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
	}
	public OfflineActivationDialog() {
		setIconImage(IconResources.getImage2(1001));
		setTitle("Offline License Activation");
		// Because the dialog is modal, showing it blocks the caller until the dialog is closed or
		// disposed.
		setModal(true);
		setBounds(100, 100, 449, 278);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		// Eight rows are declared, but rows 3 and 5 receive no component, so they only leave gaps
		// between the steps.
		panel.setLayout(new MigLayout("", "[]", "[16px][29px][][16px][29px][][][]"));

		JLabel lblNewLabel = new JLabel("<html>\n<b>Step 1)</b> Choose a directory to save the token to (preferrably to a removable drive so it's easy to transfer).\n</html>");
		panel.add(lblNewLabel, "cell 0 0,alignx left,aligny top");
		lblNewLabel.setVerticalAlignment(SwingConstants.TOP);

		final JButton saveTokenButton = new JButton("Save Token");
		panel.add(saveTokenButton, "cell 0 1,alignx center,aligny top");
		saveTokenButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveToken();
			}
		});
		panel.add(tokenPathLabel, "cell 0 2,alignx center");

		// The page address comes from the app settings, so the Step 2 text shows whatever base
		// address is configured.
		String activationUrl = ShaperApp.settings.buildUrl("/activate");
		String activationLink = String.format("<a href=\"%s\">%s</a>", activationUrl, activationUrl);
		JLabel lblNewLabel_1 = new JLabel("<html>\n<b>Step 2)</b> Transfer the token to a computer with access to the internet.  Go to " + activationLink + " to generate your license.</html>");
		panel.add(lblNewLabel_1, "cell 0 4,alignx left,aligny top");
		lblNewLabel_1.setVerticalAlignment(SwingConstants.TOP);

		JLabel lblNewLabel_2 = new JLabel("<html>\n<b>Step 3)</b> Transfer the <b>akushaper-YYYY-MM-DD.license</b> file back to this computer to install it.\n</html>");
		lblNewLabel_2.setVerticalAlignment(SwingConstants.TOP);
		panel.add(lblNewLabel_2, "cell 0 6");

		JButton installLicenseButton = new JButton("Install License");
		installLicenseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				installLicense();
			}
		});
		panel.add(installLicenseButton, "cell 0 7,alignx center,aligny top");
	}
}
