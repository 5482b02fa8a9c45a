/*
 * Implements a modal login dialog for refreshing the user's license. Construction first creates
 * the shared buttons and fields, then lays them out in a two-column form whose status line depends
 * on whether a license exists and is stale, then prefills the username from any stored license.
 * Log In hands the credentials to a LoginTask on a new thread, which later disposes the dialog or
 * calls back into showSubscriptionExpired or showLoginFailed. Demo just closes the dialog, and
 * Offline, shown only when offline activation is a licensed feature, switches to the offline
 * activation dialog.
 */
package hui.surf.dialogs;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.license.License;
import hui.surf.license.activation.OfflineActivationDialog;
import hui.surf.print.IconResources;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class LicenseRefreshEvent extends JDialog {

	/**
	 * These three public messages are the possible status lines; statusText picks one during
	 * layout.
	 */
	public static final String MSG_LOGIN_REQUIRED = "You'll need to log in before you can save your designs!";

	public static final String MSG_REFRESH_LICENSE = "Refresh your license to pick up any new features.";

	public static final String MSG_LICENSE_STALE = "License is stale. Refresh to pick up new expiration.";

	private static final long serialVersionUID = 1L;
	private static final String NOTE_TITLE = "Note";
	private static final String YOUTUBE_ICON_PATH = "/images/youtube.png"; //$NON-NLS-1$
	private static final String FONT_NAME = "Lucida Grande";
	private static final int FONT_SIZE = 10;
	private static final String ACTION_OK = "OK";
	private static final String YOUTUBE_HANDLE = "youtube.com/boarddesignertutorials";
	private static final String LOGO_PATH = "/images/logo.png"; //$NON-NLS-1$
	private static final String PASSWORD_LABEL = "Password"; //$NON-NLS-1$
	private static final String USERNAME_LABEL = "Username";
	private static final String YOUTUBE_URL = "http://www.youtube.com/boarddesignertutorials";
	private static final String RESET_URL = "https://www.boarddesigner.example/resets/new";
	private static final String APP_TITLE = "Board Designer";
	private static final String RESET_PASSWORD_LABEL = "Reset Password";
	private static final String DEMO_LABEL = "Demo";
	private static final String CANCEL_ACTION = "Cancel";
	private static final String OFFLINE_LABEL = "Offline";
	private static final String LOGIN_LABEL = "Log In";
	private static Rectangle BOUNDS = new Rectangle(100, 100, 440, 330);
	private JPanel contentPanel;
	private JButton offlineButton;
	private JButton demoButton;
	private JTextField usernameField;
	private JPasswordField passwordField;
	/**
	 * This is set as a side effect of createStatusLabel, so it stays empty until buildLayout has
	 * run.
	 */
	private String message = ""; //$NON-NLS-1$

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			LicenseRefreshEvent dialog = new LicenseRefreshEvent();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Shows a login dialog based on License Status.
	 *
	 */
	public static void showLoginDialog(String[] args) {
		// The args parameter is not read. Staleness is asked for only when a license exists, so it
		// stays false for a user without one. Because the dialog is modal, setVisible blocks here
		// until the dialog is closed.
		try {
			boolean allowOffline = ShaperApp.isLicensedFeature(FeatureFlag.OFFLINE_ACTIVATION);
			boolean hasLicense = ShaperApp.getLicenseManager().hasLicense();
			boolean stale = false;
			if (hasLicense) {
				stale = ShaperApp.getLicenseManager().isLicenseStale();
			}
			LicenseRefreshEvent dialog = new LicenseRefreshEvent(allowOffline, hasLicense, stale);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public LicenseRefreshEvent() {
		// configureWindow must run first, because it creates the buttons, fields and content panel
		// that buildLayout places and that would otherwise still be null.
		configureWindow();
		refreshState();
		prefillCredentials();
	}

	/**
	 * Lets a caller supply the license state instead of the dialog querying the license manager;
	 * the same three steps run in the same order.
	 */
	public LicenseRefreshEvent(boolean allowOffline, boolean hasLicense, boolean licenseStale) {
		configureWindow();
		buildLayout(allowOffline, hasLicense, licenseStale);
		prefillCredentials();
	}

	/**
	 * This is true only when the dialog was built with offline activation allowed, since
	 * createComponents hides the button and buildLayout alone sets its visibility from that flag.
	 */
	public boolean isOfflineButtonVisible() {
		return offlineButton.isVisible();
	}

	/**
	 * Get a copy of the message for display to the user.
	 *
	 * @return the message
	 */
	public String getMessage() {
		// Returns a new String holding the status line chosen during layout.
		return new String(message);
	}

	private void configureWindow() {
		setIconImage(IconResources.getImage2(1001));
		setTitle(APP_TITLE);
		// Because the dialog is modal, setVisible(true) returns only once it is hidden or
		// disposed.
		setModal(true);
		setBounds(BOUNDS);
		setResizable(false);
		createComponents();
	}

	private void refreshState() {
		boolean offline = ShaperApp.isLicensedFeature(FeatureFlag.OFFLINE_ACTIVATION);
		boolean hasLicense = ShaperApp.getLicenseManager().hasLicense();
		boolean stale = false;
		if (hasLicense) {
			stale = ShaperApp.getLicenseManager().isLicenseStale();
		}
		buildLayout(offline, hasLicense, stale);
	}

	/**
	 * For example, an existing stale license gives the stale message, and an existing fresh one
	 * gives the refresh prompt. No license at all gives the login-required message whatever stale
	 * holds.
	 */
	private String statusText(boolean hasLicense, boolean stale) {
		final String text;
		if (hasLicense) {
			if (stale) {
				text = MSG_LICENSE_STALE;
			} else {
				text = MSG_REFRESH_LICENSE;
			}
		} else {
			text = MSG_LOGIN_REQUIRED;
		}
		return text;
	}

	private JLabel createNoteLabel() {
		JLabel nLabel = new JLabel(NOTE_TITLE);
		nLabel.setFont(new Font(FONT_NAME, Font.BOLD, 16));
		return nLabel;
	}

	private JLabel createStatusLabel(boolean hasLicense, boolean stale) {
		message = statusText(hasLicense, stale);
		JLabel sLabel = new JLabel(message);
		sLabel.setFont(new Font(FONT_NAME, Font.BOLD, FONT_SIZE + 1));
		return sLabel;
	}

	private void buildLayout(boolean allowOffline, boolean hasLicense, boolean stale) {
		// Two columns: labels on the left, fields and buttons on the right
		FormLayout layout = new FormLayout("left:d, right:max(130dlu;p)", "p,  p,  p,  p," //$NON-NLS-1$
				+ "p,  p," + "p,  p, p,  p,p,  p");
		final int COL_1 = 1;
		final int COL_2 = 2;
		final int DUAL_COL = 2;
		CellConstraints cc = new CellConstraints();

		JPanel panel = new JPanel(layout);
		// The layout declares twelve preferred-size rows. The code below fills rows 1 to 4, 6, 8,
		// 9, 11 and 12 and leaves 5, 7 and 10 as blank spacers, so adding a component means adding
		// a row to the layout spec too.
		int currentRow = 1;

		// Offline activation is offered only when the flag passed in is true; createComponents
		// starts the button hidden.
		offlineButton.setVisible(allowOffline);

		// Logo, centered
		JLabel label1 = new JLabel();
		label1.setHorizontalAlignment(SwingConstants.CENTER);
		label1.setIcon(new ImageIcon(ResourceAnchor.class.getResource(LOGO_PATH))); // $NON-NLS-1$

		// Username and password labels
		JLabel usernameLabel = new JLabel(USERNAME_LABEL);
		JLabel passwordLabel = new JLabel(PASSWORD_LABEL);

		JButton resetButton = createResetButton();

		JButton loginButton = createLoginButton();

		// YouTube tutorials link
		JPanel youtubePanel = createYoutubePanel();

		// Logo
		panel.add(label1, cc.xyw(COL_1, currentRow, DUAL_COL));
		++currentRow;

		// Note heading
		JLabel noteLabel = createNoteLabel();
		panel.add(noteLabel, cc.xyw(COL_1, currentRow, DUAL_COL));
		++currentRow;

		// Status message
		JLabel statusLabel = createStatusLabel(hasLicense, stale);
		panel.add(statusLabel, cc.xyw(COL_1, currentRow, DUAL_COL));
		++currentRow;

		// Username row
		panel.add(usernameLabel, cc.xy(COL_1, currentRow));
		panel.add(usernameField, cc.xy(COL_2, currentRow, CellConstraints.FILL, CellConstraints.DEFAULT));
		// The second increment skips row 5, leaving a blank gap before the password row.
		++currentRow;
		++currentRow;

		// Password row
		panel.add(passwordLabel, cc.xy(COL_1, currentRow));
		panel.add(passwordField, cc.xy(COL_2, currentRow, CellConstraints.FILL, CellConstraints.DEFAULT));
		++currentRow;
		++currentRow;

		// Reset password and log in buttons
		panel.add(resetButton, cc.xy(COL_1, currentRow));
		panel.add(loginButton, cc.xy(COL_2, currentRow));
		++currentRow;

		// Demo and offline buttons
		panel.add(demoButton, cc.xy(COL_1, currentRow));
		panel.add(offlineButton, cc.xy(COL_2, currentRow));
		// The second increment skips row 10, leaving space above the separator.
		++currentRow;
		++currentRow;

		// Separator
		panel.add(new JSeparator(), cc.xyw(COL_1, currentRow, DUAL_COL));
		++currentRow;

		// youtube link
		panel.add(youtubePanel, cc.xyw(COL_1, currentRow, DUAL_COL, CellConstraints.LEFT, CellConstraints.DEFAULT));
		++currentRow;

		// The form panel goes inside contentPanel, which fills the centre of the dialog with a 5
		// pixel empty margin.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.add(panel);
	}

	private JButton createLoginButton() {
		JButton loginButton = new JButton(LOGIN_LABEL);
		loginButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The username is trimmed, but the password is used exactly as typed, built from
				// the field's char array. The wait cursor set next is restored by LoginTask on the
				// event thread once the login call returns.
				String username = usernameField.getText().trim();
				String password = new String(passwordField.getPassword());
				LicenseRefreshEvent.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The login runs off the event thread, so this handler returns at once instead of
				// blocking the dialog's painting and input.
				attemptLogin(username, password);
			}
		});
		loginButton.setActionCommand(ACTION_OK);
		// As the default button, this button fires when the user presses Enter in the dialog.
		getRootPane().setDefaultButton(loginButton);
		return loginButton;
	}

	private JLabel createYoutubeIcon() {
		JLabel youtubeLabel = new JLabel();
		youtubeLabel.setIcon(new ImageIcon(LicenseRefreshEvent.class.getResource(YOUTUBE_ICON_PATH))); // $NON-NLS-1$
		youtubeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		return youtubeLabel;
	}

	private JPanel createYoutubePanel() {
		JPanel youTubePanel = new JPanel(new FlowLayout());
		youTubePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The whole panel, icon and handle text alike, is the click target for opening
		// YOUTUBE_URL.
		youTubePanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				ShaperApp.openLink(YOUTUBE_URL);
			}
		});
		JLabel youtubeIcon = createYoutubeIcon();
		JLabel youtubeLink = new JLabel(YOUTUBE_HANDLE);
		youTubePanel.add(youtubeIcon);
		youTubePanel.add(youtubeLink);
		return youTubePanel;
	}

	private JButton createResetButton() {
		JButton resetButton = new JButton(RESET_PASSWORD_LABEL);
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ShaperApp.openLink(RESET_URL);
			}
		});
		resetButton.setToolTipText("Click to reset a forgotten password.");
		return resetButton;
	}

	private void createComponents() {
		contentPanel = new JPanel();
		offlineButton = new JButton(OFFLINE_LABEL);
		offlineButton.setVisible(false);
		offlineButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This dialog is disposed before the offline activation dialog is created and
				// handed to ShaperApp.centerDialog.
				LicenseRefreshEvent.this.dispose();
				ShaperApp.centerDialog(new OfflineActivationDialog());
			}
		});
		demoButton = new JButton(DEMO_LABEL);
		demoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Demo only closes the dialog without logging in, leaving whatever license state
				// already exists.
				LicenseRefreshEvent.this.dispose();
			}
		});
		demoButton.setActionCommand(CANCEL_ACTION);
		usernameField = new JTextField();
		usernameField.setColumns(10);
		passwordField = new JPasswordField();
		passwordField.setColumns(10);
	}

	private void prefillCredentials() {
		// The fields are prefilled only from a stored license: its username is copied in and focus
		// is requested for the password field. With no license, both fields stay empty.
		License license = ShaperApp.getLicenseManager().getLicense();
		if (license != null) {
			usernameField.setText(license.getUsername());
			passwordField.requestFocus();
		}
	}

	private void attemptLogin(String username, String password) {
		// Each click starts a fresh thread running LoginTask, which reports back through the
		// package-private methods below.
		Runnable task = new LoginTask(this, username, password);
		new Thread(task).start();
	}

	/**
	 * LoginTask calls this on the event thread when the login succeeds but the returned license is
	 * not current; the dialog stays open afterwards.
	 */
	final void showSubscriptionExpired() {
		JOptionPane.showMessageDialog(LicenseRefreshEvent.this, "<html>" //$NON-NLS-1$
				+ "<p><strong>Subscription Expired</strong></p>" //$NON-NLS-1$
				+ "<p>Please renew your subscription at boarddesigner.example.</p>" //$NON-NLS-1$
				+ "</html>");
	}

	/**
	 * LoginTask calls this on the event thread when the login fails; the error text from the
	 * response is placed into the HTML body as given.
	 */
	void showLoginFailed(String message) {
		JOptionPane.showMessageDialog(LicenseRefreshEvent.this,
				"<html>" //$NON-NLS-1$
						+ "<p><strong>Login Failed</strong></p>" //$NON-NLS-1$
						+ "<p>" + message + "</p>" //$NON-NLS-1$ //$NON-NLS-2$
						+ "<br /><p>Please make sure your username and password are correct," //$NON-NLS-1$
						+ "<br />and that your computer's time is current.</p>" //$NON-NLS-1$
						+ "</html>");
	}

}
