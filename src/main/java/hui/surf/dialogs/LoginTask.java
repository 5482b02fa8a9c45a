/*
 * Performs a license login on a background thread and then posts the outcome to the Swing event
 * thread. There it restores the dialog's cursor and then either disposes the dialog, reports an
 * expired subscription, or shows the failure text.
 */
package hui.surf.dialogs;

import hui.surf.app.ShaperApp;
import hui.surf.license.License;
import hui.surf.license.LicenseResponse;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

class LoginTask implements Runnable {

	final String username;
	final String password;
	final LicenseRefreshEvent dialog;

	LoginTask(LicenseRefreshEvent dialog, String username, String password) {
		this.dialog = dialog;
		this.username = username;
		this.password = password;
	}

	@Override
	public void run() {

		// This call blocks the worker thread, not the event thread.
		final LicenseResponse result = ShaperApp.getLicenseManager().login(username, password);

		Runnable task = new Runnable() {

			final LicenseResponse response = result;

			@Override
			public void run() {
				// The cursor is restored before any message box opens, so the wait cursor is never
				// left showing behind one.
				dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				if (response.success) {
					License license = response.license;
					if (license.isCurrent()) {
						dialog.dispose();
					} else {
						dialog.showSubscriptionExpired();
					}
				} else {
					dialog.showLoginFailed(response.error);
				}
			}
		};
		SwingUtilities.invokeLater(task);
	}
}
