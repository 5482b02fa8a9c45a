package hui.surf.editor.menu;

import hui.surf.app.ShaperApp;
import hui.surf.dialogs.LicenseRefreshEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * The main window's menu bar. Besides the menus kept by id it tracks the File menu items that
 * need an open board, and holds the File menu's log-in item.
 */
@SuppressWarnings("serial")
public class ShaperMenuBar extends MainMenuBar {

	/**
	 * Only the version of the serialised form; the class keeps no state worth saving.
	 */
	private static final long serialVersionUID = 1L;

	private static final String LOG_IN_TEXT = "Log In...";
	private static final String REFRESH_TEXT = "Refresh License...";

	/** Items and sub menus that are enabled only while a board is open. */
	private List<JMenuItem> boardItems = new ArrayList<JMenuItem>();

	/** The File menu's log-in item, once created. */
	private JMenuItem licenseItem;

	/**
	 * Tracks an item or sub menu that needs an open board. A sub menu is enabled or disabled as
	 * a whole, so the licence states of its own items are kept.
	 */
	public void trackBoardItem(JMenuItem item) {
		// Items are kept for the bar's lifetime; nothing removes them, and an item added twice is
		// simply set twice.
		boardItems.add(item);
	}

	/**
	 * Enables the tracked items when a board is open and disables them otherwise.
	 */
	public void setBoardItemsEnabled(boolean hasBoard) {
		// With no tracked items this does nothing.
		for (JMenuItem item : boardItems) {
			item.setEnabled(hasBoard);
		}
	}

	/**
	 * The item opens the log-in dialog, which also refreshes an existing licence.
	 */
	public JMenuItem createLicenseItem() {
		licenseItem = new JMenuItem(LOG_IN_TEXT);
		licenseItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// A new event is made each time the item is chosen.
				ShaperApp.centerDialog(new LicenseRefreshEvent());
			}
		});
		// Names the item at once, so it reflects the licence state from the start instead of
		// always reading Log In.
		refreshLicenseItem();
		return licenseItem;
	}

	/**
	 * Names the log-in item after the licence state: log in without a licence, refresh with one.
	 */
	public void refreshLicenseItem() {
		// Before createLicenseItem has run there is no item, and a call here changes nothing.
		if (licenseItem != null) {
			boolean hasLicense = ShaperApp.getLicenseManager().hasLicense();
			licenseItem.setText(hasLicense ? REFRESH_TEXT : LOG_IN_TEXT);
		}
	}
}
