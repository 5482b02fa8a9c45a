/*
 * Tests the Help and Licensing menus, the update check, the problem report, licence activation,
 * preference transfer and the news ticker against a ServiceStandIn HTTP server on this machine.
 * The tests share one frame, the temporary folder and the server. startStandIn restarts the
 * server, optionally announcing a version or build, and points ShaperApp.settings at it; any test
 * that stops the server starts it again before it ends. Items that open dialogs are clicked with
 * clickLater, then the dialog is found, filled and answered through DialogSteps.
 */
package hui.surf.editor.menu;

import static hui.surf.editor.FrameFixture.clickLater;
import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static hui.surf.editor.FrameFixture.press;
import static hui.surf.editor.menu.DialogSteps.answer;
import static hui.surf.editor.menu.DialogSteps.choose;
import static hui.surf.editor.menu.DialogSteps.linkOpened;
import static hui.surf.editor.menu.DialogSteps.message;
import static hui.surf.editor.menu.DialogSteps.waitFor;
import static hui.surf.editor.menu.DialogSteps.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.app.PreferenceTransfer;
import hui.surf.app.ServerUrls;
import hui.surf.app.ShaperApp;
import hui.surf.board.Options;
import hui.surf.dialogs.AboutDialog;
import hui.surf.dialogs.UpdateDialog;
import hui.surf.editor.FrameFixture;
import hui.surf.editor.ProblemReportDialog;
import hui.surf.editor.ShaperFrame2;
import hui.surf.editor.VersionInfo;
import hui.surf.license.LicenseActionFactory;
import hui.surf.license.Plan;
import hui.surf.license.SystemIdentifier;
import hui.surf.logging.LogViewerDialog;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.stream.Stream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ServiceStandIn;

/**
 * The Help and Licensing menus and the services behind them, against the stand-in server that
 * env.config points the program at on this machine.
 */
class ServiceMenusTest {

	/**
	 * Static, so one folder serves the whole class: it holds the news file, the uploaded reports
	 * and the files the tests save.
	 */
	@TempDir
	static Path dir;

	/**
	 * The settings the program started with, put back when the class ends.
	 */
	private static ServerUrls shipped;
	private static ServiceStandIn standIn;
	private static ShaperFrame2 frame;

	@BeforeAll
	static void start() throws Exception {
		frame = FrameFixture.frame();
		shipped = ShaperApp.settings;
		// The news file must exist before the server starts, because its path is passed to the
		// server.
		Files.write(dir.resolve("news.txt"), "7 Waves & wind\n".getBytes(StandardCharsets.UTF_8));
		startStandIn(null, null);
	}

	@AfterAll
	static void stop() {
		standIn.stop();
		// Restores the program's own settings, so later test classes use the shipped address.
		ShaperApp.settings = shipped;
	}

	/**
	 * (Re)starts the stand-in on its default port, the address env.config gives; if another
	 * program holds that port, on a free one that the program's settings are pointed at.
	 */
	private static void startStandIn(String version, String build) throws IOException {
		// The old server is stopped first so that its port is free again.
		if (standIn != null) {
			standIn.stop();
		}
		// Settings are reset before binding, so a fallback address left by an earlier start is
		// dropped when the default port binds.
		ShaperApp.settings = shipped;
		try {
			standIn = new ServiceStandIn(ServiceStandIn.DEFAULT_PORT, dir.resolve("reports"), version, build, dir.resolve("news.txt"));
		} catch (BindException e) {
			// Port 0 takes any free port, and only getBaseUrl is overridden to point at it.
			standIn = new ServiceStandIn(0, dir.resolve("reports"), version, build, dir.resolve("news.txt"));
			String base = "http://127.0.0.1:" + standIn.getPort();
			ShaperApp.settings = new ServerUrls() {
				public String getBaseUrl() {
					return base;
				}
			};
		}
	}

	private static JButton button(Container in, String text) {
		// Matches the exact button text; callers check for null when a button appears later.
		return find(in, JButton.class, b -> text.equals(b.getText()));
	}

	private static boolean showing(Container in, String labelText) {
		JLabel label = find(in, JLabel.class, l -> labelText.equals(l.getText()));
		// False when no label has the text or when the label is not on screen.
		return label != null && label.isShowing();
	}

	@Test
	void servicesStartWithTheirFoldersLogEnvironmentAndPreferences() throws Exception {
		File home = ShaperApp.getHomeFile("");
		// The home folder must lie under user.home.
		assertTrue(home.isDirectory() && home.getPath().startsWith(System.getProperty("user.home")), home.getPath());
		assertTrue(ShaperApp.libraryDir.isDirectory());
		ShaperApp.logger.info("services check " + home);
		// A logged line must reach the log file.
		assertTrue(Files.readString(ShaperApp.getLogFile().toPath()).contains("services check " + home));
		assertTrue(ShaperApp.environment.isDevelopment());
		// The shipped settings point at the server's default port on 127.0.0.1.
		assertEquals("http://127.0.0.1:" + ServiceStandIn.DEFAULT_PORT, shipped.getBaseUrl());
		assertEquals("/hui/surf/editor", ShaperApp.preferences.absolutePath());
	}

	@Test
	void viewLogShowsTheLog() throws Exception {
		ShaperApp.logger.info("view log check");
		// clickLater leaves this thread free to wait for the dialog.
		clickLater("Help", "View Log");
		LogViewerDialog viewer = window(LogViewerDialog.class);
		String text = onEdt(() -> find(viewer, JTextArea.class, t -> true).getText());
		onEdt(() -> {
			// The dialog is closed before the assertion, so a failure does not leave it open.
			viewer.dispose();
			return null;
		});
		assertTrue(text.contains("view log check"), text);
	}

	private static ProblemReportDialog openReport(String name) throws Exception {
		clickLater("Help", "Report a Problem or Ask a Question");
		ProblemReportDialog report = window(ProblemReportDialog.class);
		onEdt(() -> {
			// The first text field found is taken as the name field and any other as the email
			// field. Ticking Board attaches the open board.
			JTextField nameField = find(report, JTextField.class, f -> true);
			nameField.setText(name);
			find(report, JTextField.class, f -> f != nameField).setText("shaper@example.com");
			find(report, JTextArea.class, t -> true).setText("The rocker jumps.");
			find(report, JCheckBox.class, c -> "Board".equals(c.getText())).setSelected(true);
			return null;
		});
		return report;
	}

	@Test
	void problemReportIsUploadedWithTheLogAndTheBoard() throws Exception {
		File board = dir.resolve("report.brd").toFile();
		onEdt(() -> {
			// Saving and then loading the board gives it a file named report.brd, which the
			// report's environment part names.
			new Options(board).save(frame.getBoard());
			frame.setModified(false);
			frame.loadBoard(board);
			return null;
		});
		ProblemReportDialog report = openReport("Sender");
		press(report, "Send");
		waitFor("the thanks", () -> showing(report, "Thanks! We'll be in touch shortly."));
		press(report, "Goodbye");
		Path sent;
		try (Stream<Path> reports = Files.list(dir.resolve("reports"))) {
			// Takes the report folder whose name sorts last.
			sent = reports.sorted(Collections.reverseOrder()).findFirst().get();
		}
		// Each part of the upload is a file in that folder. The name has a report id added, and
		// the attached board has the same size as the saved file.
		assertTrue(Files.readString(sent.resolve("name")).startsWith("Sender report id: "));
		assertEquals("shaper@example.com", Files.readString(sent.resolve("email")));
		assertTrue(Files.readString(sent.resolve("log-akushaper.log")).contains("Posting Problem Report"));
		assertEquals(Files.size(board.toPath()), Files.size(sent.resolve("board-report.brd")));
		assertTrue(Files.readString(sent.resolve("environment")).contains("Board file :  report.brd"));
	}

	@Test
	void problemReportThatCannotBeSentIsSavedAsAZip() throws Exception {
		// With the server stopped the send fails, so the report takes the zip path.
		standIn.stop();
		try {
			ProblemReportDialog report = openReport("Offline");
			press(report, "Send");
			waitFor("the apology", () -> showing(report, "Sorry, we weren't able to send your problem report at this time."));
			press(report, "Create .zip file");
			press(report, "Choose location");
			// The chooser is given the temporary folder, which then appears in the dialog's text
			// area.
			choose("Open", dir.toFile());
			waitFor("the chosen folder", () -> find(report, JTextArea.class, a -> dir.toString().equals(a.getText())) != null);
			press(report, "Save");
			waitFor("the saved zip", () -> showing(report, "Zip file successfully saved to:"));
			onEdt(() -> {
				report.dispose();
				return null;
			});
		} finally {
			// The server is restarted even if a step fails, so later tests can reach it.
			startStandIn(null, null);
		}
		File zip;
		try (Stream<Path> files = Files.list(dir)) {
			// The zip is the first .zip file found in the folder.
			zip = files.filter(p -> p.toString().endsWith(".zip")).findFirst().get().toFile();
		}
		try (ZipFile entries = new ZipFile(zip)) {
			assertTrue(entries.getEntry("akushaper.log") != null && entries.getEntry("mss") != null);
			// The problem-report entry starts with the name and the email, one per line.
			assertTrue(new String(entries.getInputStream(entries.getEntry("problem-report")).readAllBytes(),
					StandardCharsets.UTF_8).startsWith("Offline\nshaper@example.com\n"));
		}
	}

	@Test
	void updatesAreCheckedInTheHelpMenuAndInTheBackground() throws Exception {
		// Found before the checks, so the same button can be read after the background check.
		JButton updateButton = button(frame.getJMenuBar(), "Update Available");
		clickLater("Help", "Check for Updates");
		UpdateDialog upToDate = window(UpdateDialog.class);
		// With the server started without a version or build, the program reports that it is up to
		// date.
		waitFor("up to date", () -> showing(upToDate, "You're already running the latest version of Wave Designer"));
		press(upToDate, "Close");

		// The same version with build 999 must count as an available update.
		startStandIn(ShaperApp.version, "999");
		assertTrue(ShaperApp.updateChecker.checkForUpdate() != null && ShaperApp.updateChecker.isUpdateAvailable());

		startStandIn("9.9.9", null);
		onEdt(() -> {
			// The button is hidden first, so its showing again proves that the scheduled check
			// found 9.9.9.
			updateButton.setVisible(false);
			return null;
		});
		ShaperApp.updateChecker.scheduleChecks();
		waitFor("the Update Available button", updateButton::isVisible);
		// No browser starts here: the program logs the page it could not open (read from the logger,
		// as the size-limited log file may roll over while the suite runs).
		StringBuilder logged = new StringBuilder();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				// Log records may be published from any thread, hence the lock around the buffer.
				synchronized (logged) {
					logged.append(r.getMessage()).append('\n');
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		ShaperApp.logger.addHandler(handler);
		press(frame.getJMenuBar(), "Update Available");
		try {
			waitFor("the download page", () -> {
				synchronized (logged) {
					return logged.indexOf("/downloads#9.9.9") >= 0;
				}
			});
		} finally {
			// Removed in finally so that the handler does not stay on the logger.
			ShaperApp.logger.removeHandler(handler);
		}
		clickLater("Help", "Check for Updates");
		UpdateDialog available = window(UpdateDialog.class);
		// The dialog adds its download button after it appears, so the test waits for it.
		waitFor("the download", () -> button(available, "Download v9.9.9") != null);
		assertTrue(button(available, "Download v9.9.9").isShowing());
		press(available, "Close");

		// With no server running, Check for Updates shows a message box instead of the dialog.
		standIn.stop();
		clickLater("Help", "Check for Updates");
		assertEquals("Unable to reach server.  Please check again later.", message("Message"));
		startStandIn(null, null);
	}

	@Test
	void helpTutorialsAndAboutOpenTheirPages() throws Exception {
		clickLater("Help", "Help");
		// Help opens the server's /help page, and Tutorials opens a youtube.com link.
		linkOpened(ShaperApp.settings.getBaseUrl() + "/help");
		clickLater("Help", "Tutorials");
		linkOpened("youtube.com");
		clickLater("Help", "About BoardCraft");
		AboutDialog about = window(AboutDialog.class);
		// The About dialog shows the full version text from VersionInfo.
		assertTrue(showing(about, "Version: " + VersionInfo.getFullVersion()));
		onEdt(() -> {
			about.dispose();
			return null;
		});
	}

	@Test
	void logInIsRefusedByTheLicenceServer() throws Exception {
		clickLater("Licensing", "Activate");
		JDialog login = FrameFixture.dialog("Board Designer");
		// The Offline button exists in this dialog but is hidden.
		assertFalse(button(login, "Offline").isVisible());
		onEdt(() -> {
			// The user name field is the text field that is not the password field, since
			// JPasswordField extends JTextField.
			find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("shaper");
			find(login, JPasswordField.class, f -> true).setText("secret");
			return null;
		});
		press(login, "Log In");
		String refusal = message("Message");
		// The server refuses the log-in, and afterwards no licence is held and no licence file has
		// been written.
		assertTrue(refusal.contains("Login Failed") && refusal.contains("Invalid username or password"), refusal);
		assertFalse(ShaperApp.getLicenseManager().hasLicense());
		assertFalse(ShaperApp.getLicenseManager().licenseFileExists());
		press(login, "Reset Password");
		// Reset Password opens a link ending in /resets/new, and Demo closes the dialog.
		linkOpened("/resets/new");
		press(login, "Demo");
		waitFor("the log-in dialog to close", () -> !login.isShowing());
	}

	@Test
	void offlineActivationSavesTheTokenAndRefusesALicenceItCannotVerify() throws Exception {
		clickLater("Licensing", "Activate Offline");
		JDialog offline = FrameFixture.dialog("Offline License Activation");
		press(offline, "Save Token");
		choose("Select a directory to save the token to", dir.toFile());
		// The token is saved into the chosen folder as akushaper.token and holds this machine's
		// fingerprint.
		assertTrue(message("Token Saved").contains("akushaper.token"));
		assertTrue(Files.readString(dir.resolve("akushaper.token")).contains(SystemIdentifier.getFingerprint()));

		// Builds a licence for this machine's fingerprint whose signature does not verify. The
		// body and the signature are each Base64-encoded inside one JSON object.
		String body = "{\"username\":\"shaper\",\"plan\":\"Premium Factory\",\"features\":[\"5\",\"14\"],"
				+ "\"expires\":4102444800,\"refresh_by\":4102444800,\"fingerprint\":\"" + SystemIdentifier.getFingerprint() + "\"}";
		File forged = dir.resolve("akushaper-2099-12-31.license").toFile();
		Files.writeString(forged.toPath(), "{\"license\":\"" + Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8))
				+ "\",\"signature\":\"" + Base64.getEncoder().encodeToString("forged".getBytes(StandardCharsets.UTF_8)) + "\"}");
		// an earlier licence file, one that does not verify either, is no proof of an install
		File earlier = ShaperApp.getHomeFile(ShaperApp.LICENSE_FILE_NAME);
		Files.writeString(earlier.toPath(), "{}");
		try {
			// Installing that file must fail, leave the earlier file as it was and grant no
			// feature.
			press(offline, "Install License");
			choose("Open", forged);
			assertEquals("Unable to install license.", message("Error"));
			assertEquals("{}", Files.readString(earlier.toPath()));
			assertFalse(ShaperApp.hasFeature("5"));
		} finally {
			// The licence file in the home folder is removed and the dialog is closed whatever the
			// outcome.
			Files.delete(earlier.toPath());
			onEdt(() -> {
				offline.dispose();
				return null;
			});
		}
	}

	@Test
	void licensingShowsNoLicenceAndLearnMoreOpensTheLicenceSite() throws Exception {
		// With no licence, the Licensing menu shows a disabled No License Found item.
		assertFalse(FrameFixture.item("Licensing", "No License Found").isEnabled());
		clickLater("Licensing", "Learn More");
		// Learn More opens a link on the local server.
		linkOpened("http://127.0.0.1:");
	}

	@Test
	void gatedFeatureOffersTheUpgrade() throws Exception {
		// Calls the plan listener directly, as a gated item would, for a Guest plan and the 3D
		// File Export feature. The call is queued so this thread is free to answer the prompt.
		SwingUtilities.invokeLater(() -> LicenseActionFactory.createPlanListener(Plan.GUEST, "3D File Export").actionPerformed(null));
		JDialog upgrade = FrameFixture.dialog("Upgrade");
		String text = onEdt(() -> find(upgrade, javax.swing.JTextPane.class, t -> true).getText());
		// The prompt names the feature and ends with the user's plan.
		assertTrue(text.contains("3D File Export") && text.endsWith("(your plan: Guest)"), text);
		press(upgrade, "Upgrade");
		linkOpened(ShaperApp.settings.getBaseUrl() + "/upgrade");
		press(upgrade, "Not Yet");
		waitFor("the upgrade prompt to close", () -> !upgrade.isShowing());
	}

	@Test
	void preferencesAreExportedClearedAndImported() throws Exception {
		// A separate test node keeps the user's own preferences untouched, and it is removed at
		// the end.
		Preferences node = Preferences.userRoot().node("/hui/surf/test/transfer");
		node.put("units", "CM");
		node.putInt(ShaperFrame2.TAB_INDEX_KEY, 3);
		PreferenceTransfer transfer = new PreferenceTransfer(node);
		File saved = dir.resolve("preferences.jsn").toFile();
		// Each transfer action runs on the Swing thread while this thread answers its dialog.
		SwingUtilities.invokeLater(transfer::exportPreferences);
		choose("Export Preferences", saved);
		waitFor("the export", saved::isFile);
		SwingUtilities.invokeLater(transfer::clearPreferences);
		answer("Confirm", JOptionPane.YES_OPTION);
		// Clearing is confirmed with Yes and empties the node.
		waitFor("the preferences cleared", () -> node.keys().length == 0);
		SwingUtilities.invokeLater(transfer::importPreferences);
		choose("Open", saved);
		waitFor("the import", () -> "CM".equals(node.get("units", null)));
		// The import brings back both the string value and the int value.
		assertEquals(3, node.getInt(ShaperFrame2.TAB_INDEX_KEY, 0));

		File notJson = dir.resolve("preferences.txt").toFile();
		// A file that is not JSON is refused with an error, and the node keeps its values.
		Files.writeString(notJson.toPath(), "units = MM");
		SwingUtilities.invokeLater(transfer::importPreferences);
		choose("Open", notJson);
		assertTrue(message("Preferences Import Error").startsWith("Cannot parse"));
		assertEquals("CM", node.get("units", null));
		node.removeNode();
	}

	@Test
	void newsTickerShowsTheNewsOfTheServer() throws Exception {
		// A fresh menu bar is built on the Swing thread, so setupNews runs on a bar of its own.
		ShaperMenuBar bar = onEdt(ShaperMenuBar::new);
		onEdt(() -> {
			bar.setupNews();
			return null;
		});
		// The news line "7 Waves & wind" becomes the button text "Latest News: Waves & wind", and
		// pressing the button opens /news_items/7 on the server.
		waitFor("the news", () -> find(bar, JButton.class, b -> b.getText().equals("Latest News: Waves & wind")) != null);
		press(bar, "Latest News: Waves & wind");
		linkOpened(ShaperApp.settings.getBaseUrl() + "/news_items/7");
	}
}
