package hui.surf.license;

import hui.surf.app.ShaperApp;
import hui.surf.editor.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Observable;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Holds the installed license ({@code <home>/akushaper.license}) and answers the feature checks.
 * Observers are told with the new license (or null) whenever it is installed, refreshed or removed.
 * Created during ShaperApp's start, so it logs through {@code ShaperApp.logger} only.
 */
public class LicenseManager extends Observable {

	/**
	 * Created lazily by getInstance under the class lock, so there is one manager per process.
	 */
	private static LicenseManager instance;

	private final File licenseFile;

	private final LicenseClient client = new LicenseClient();

	private License license;

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	private LicenseManager() {
		licenseFile = ShaperApp.getHomeFile(ShaperApp.LICENSE_FILE_NAME);
		// A missing, unreadable or unsigned file leaves license null, so building the manager
		// never fails on a bad license file.
		license = readVerified(licenseFile);
	}

	/**
	 * Reads a license file; one that cannot be read or whose signature does not verify gives null.
	 */
	private static License readVerified(File file) {
		License result = null;
		if (file.isFile()) {
			try {
				License read = License.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				// An unsigned license is never installed, even if it parses.
				if (read.isSigned()) {
					result = read;
				} else {
					ShaperApp.logger.warning("License file is not signed by the license server: " + file);
				}
			} catch (IOException | ParseException e) {
				ShaperApp.logger.warning("Unable to read license file " + file + ": " + e);
			}
		}
		return result;
	}

	/**
	 * The installed license, even if expired or due for refresh; null if there is none.
	 */
	public License getLicense() {
		return license;
	}

	/**
	 * The installed license while its subscription runs, else null.
	 */
	public License getCurrentLicense() {
		return (license != null && license.isCurrent()) ? license : null;
	}

	/**
	 * True only for a current, valid license that lists the feature.
	 */
	public boolean hasFeature(String code) {
		// Read into a local so all four checks apply to the same object, even if store or
		// removeLicense replaces the field meanwhile.
		License l = license;
		return l != null && l.isCurrent() && l.isValid() && l.hasFeature(code);
	}

	public boolean hasLicense() {
		return getLicense() != null;
	}

	/**
	 * True if a license is installed but no longer valid (refresh date passed, or another system).
	 */
	public boolean isLicenseStale() {
		return license != null && !license.isValid();
	}

	/**
	 * Logs in to the license server and installs the license it issues. Never null.
	 */
	public LicenseResponse login(String username, String password) {
		LicenseResponse response = client.login(username, password, SystemIdentifier.getFingerprint());
		// On failure nothing is stored, so the installed license stays as it was.
		if (response.success) {
			store(response.license);
		}
		return response;
	}

	/**
	 * Activates this system online and installs the license the server issues. Never null.
	 */
	public ActivationResult requestLicense(String username, String password) {
		LicenseResponse response = client.activate(username, password, SystemIdentifier.getFingerprint());
		if (response.success) {
			store(response.license);
		}
		return new ActivationResult(response.success, response.error);
	}

	private boolean store(License issued) {
		try {
			// The file is written first. The field and observers change only after the write
			// succeeds, so a failed write keeps the previous license in memory and on disk.
			Files.write(licenseFile.toPath(), issued.getText().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			ShaperApp.logExceptionWithMessage(e, "Unable to save license to " + licenseFile);
			return false;
		}
		license = issued;
		ShaperApp.logger.info("License installed for " + issued.getUsername());
		setChanged();
		notifyObservers(license);
		return true;
	}

	/**
	 * Writes the offline activation token: what the activation page needs to issue a license for
	 * this system.
	 */
	@SuppressWarnings("unchecked")
	public boolean saveLicenseRecord(File token) {
		JSONObject record = new JSONObject();
		record.put("fingerprint", SystemIdentifier.getFingerprint());
		record.put("hostname", SystemIdentifier.identifyHostname());
		// The username is added only when a license is installed, so a first activation writes the
		// token without one.
		if (license != null) {
			record.put("username", license.getUsername());
		}
		record.put("version", VersionInfo.getVersion());
		try {
			Files.write(token.toPath(), record.toJSONString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			ShaperApp.logExceptionWithMessage(e, "Unable to save license token to " + token);
			return false;
		}
	}

	/**
	 * Installs a license file brought from the activation page. A file that is not signed by the
	 * license server, or was issued for another system, is refused and nothing is copied.
	 */
	public boolean installLicenseFile(File file) {
		License offered = readVerified(file);
		if (offered == null) {
			return false;
		}
		// A valid signature is not enough: a license signed for another system's fingerprint is
		// refused.
		if (!offered.isOnThisSystem()) {
			ShaperApp.logger.warning("License file was issued for another system: " + file);
			return false;
		}
		return store(offered);
	}

	public boolean licenseFileExists() {
		return licenseFile.exists();
	}

	public void removeLicense() {
		// If the file cannot be deleted, the license stays installed and observers are not told,
		// so memory still matches the disk. A file that is already missing still clears the
		// license.
		if (licenseFile.exists() && !licenseFile.delete()) {
			ShaperApp.logger.warning("Unable to delete license file " + licenseFile);
			return;
		}
		license = null;
		setChanged();
		notifyObservers(null);
	}
}
