/*
 * Builds the Licensing menu from three fixed action items followed by items rebuilt from the
 * license manager's current license. The constructor adds the fixed items and their listeners,
 * then calls reload, and an observer on the license manager calls reload again whenever it
 * notifies. The menu itself is the one ActionListener, dispatching each event by comparing its
 * source with the stored item fields.
 */
package hui.surf.editor.menu;

import hui.surf.app.ShaperApp;
import hui.surf.editor.ShaperFrame2;
import hui.surf.dialogs.LicenseRefreshEvent;
import hui.surf.license.License;
import hui.surf.license.LicenseClient;
import hui.surf.license.activation.OfflineActivationDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Sets up the menu to show licensing information.
 *
 */
@SuppressWarnings("javadoc")
public class LicenseMenu extends JMenu implements ActionListener {

	private ShaperFrame2.Controller frame;

	private License license;

	private JMenuItem learnMoreItem;
	private JMenuItem activateItem;
	private JMenuItem activateOfflineItem;
	private JMenuItem refreshItem;
	private JMenuItem removeItem;
	private JMenuItem productItem;
	private JMenuItem ownerItem;


	/**
	 * @param frame to give to offline activation dialog
	 */
	public LicenseMenu( ShaperFrame2.Controller frame) {
		super();
		this.frame = frame;
		this.license = ShaperApp.getLicenseManager().getLicense();
		setText("Licensing");
		// The fixed items must be added first: reload keeps indices 0 to 2 and removes everything
		// after them.
		addFixedItems();
		registerListeners();
		reload();
		// The licence can be installed, refreshed or removed from other threads (the log-in
		// task); the items are rebuilt on the Swing thread each time.
		ShaperApp.getLicenseManager().addObserver(new Observer() {
			public void update(Observable observable, Object arg) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						reload();
					}
				});
			}
		});
	}


	private void addFixedItems() {
		this.add( learnMoreItem = new JMenuItem("Learn More"));
		this.add( activateItem = new JMenuItem("Activate"));
		this.add( activateOfflineItem = new JMenuItem("Activate Offline"));
	}


	public void reload() {
		this.license = ShaperApp.getLicenseManager().getLicense();
		// Removes from the end down to index 3, so the three fixed items stay; with eight items,
		// indices 7 down to 3 go.
		for ( int ix = this.getItemCount()-1; ix >= 3; --ix) {
			this.remove( ix);
		}
		addLicenseItems();
	}


	private void addLicenseItems() {
		if ( license != null) {
			// Plan text is the system name and a space before the plan, or the plan alone when no
			// system is set.
			String system = "";
			String licenseSystem = license.getSystem();
			if ( licenseSystem != null) {
				system = licenseSystem + " ";
			}
			String plan = system + license.getPlan();
			
			// Refresh and Remove are created anew on each rebuild with a license, and the fields
			// are overwritten so actionPerformed matches the items now shown.
			this.add( refreshItem = new JMenuItem("Refresh"));
			refreshItem.addActionListener(this);
			this.add( removeItem = new JMenuItem("Remove"));
			removeItem.addActionListener(this);

			this.add(new JSeparator());
			
			// The first disabled line shows the username, the second the plan text.
			productItem = createDisabledItem(license.getUsername());
			ownerItem = createDisabledItem(plan);
			
			this.add( productItem);
			this.add(ownerItem);

			
			//Expiry
			if ( ! license.isCurrent() ) {
				// Reached when the license is not current; a current but invalid license instead
				// gets a Refresh Required line, and otherwise no status line is added.
				this.add( createDisabledItem(license.describeExpiry()));
			}
			else if ( ! license.isValid()) {
				this.add( createDisabledItem("Refresh Required"));
			}
		}
		else {
			this.add( createNoLicenseItem());
		}
	}


	private JMenuItem createNoLicenseItem() {
		//disable and show "no license found"
		return createDisabledItem("No License Found");
	}


	private JMenuItem createDisabledItem(String infoText) {
		JMenuItem disabledItem = new JMenuItem(infoText);
		disabledItem.setEnabled(false);	//Info only, no link
		return disabledItem;
	}


	private void registerListeners() {
		this.learnMoreItem.addActionListener(this);
		this.activateItem.addActionListener(this);
		this.activateOfflineItem.addActionListener(this);
	}


	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if ( source == this.learnMoreItem) {
			ShaperApp.openLink( LicenseClient.rootPath);
		}
		else if ( source == this.activateItem) {
			openActivateDialog();
		}
		else if ( source == this.activateOfflineItem) {
			openOfflineActivation();
		}
		else if ( source == this.refreshItem) {
			refreshLicense();
		}
		else if ( source == this.removeItem) {
			confirmRemove();
		}
	}


	/**
	 * Activate and Refresh open the same dialog, centred by ShaperApp.
	 */
	private void openActivateDialog() {
		ShaperApp.centerDialog( new LicenseRefreshEvent());
	}


	/**
	 * The dialog is modal, so setVisible returns only after it closes.
	 */
	private void openOfflineActivation() {
		OfflineActivationDialog dialog = new OfflineActivationDialog();
		dialog.setModal(true);
		dialog.setLocationRelativeTo( frame.getFrame());
		dialog.setVisible(true);
	}


	private void refreshLicense() {
		ShaperApp.centerDialog( new LicenseRefreshEvent());
	}


	/**
	 * Only an explicit Yes removes the license; No or closing the dialog leaves it in place.
	 */
	private void confirmRemove() {
		int opt = JOptionPane.showConfirmDialog( frame.getFrame(),
				"Remove license from computer?",
				"Are you sure?",
				JOptionPane.YES_NO_OPTION);
		if ( opt == JOptionPane.YES_OPTION) {
			ShaperApp.getLicenseManager().removeLicense();
		}
	}
}
