package hui.surf.gcode;

import hui.surf.app.ShaperApp;

/**
 * The check run before cutting files are made. A non-zero code blocks them and is shown to the
 * user as "Error 4220-code".
 */
public class ErrorCheck {

	/** Nothing stands in the way of cutting. */
	public static final int NO_ERROR = 0;

	/** A license is installed but is no longer valid: its refresh date passed or it belongs to another system. */
	public static final int STALE_LICENSE = 1;

	/**
	 * @return NO_ERROR, or the code of the first failed check
	 */
	public static int getErrorCode() {
		// The machine type, and so the machine panel, is read from the installed license even
		// when it is out of date; such a license must not make cutting files.
		if (ShaperApp.getLicenseManager().isLicenseStale()) {
			return STALE_LICENSE;
		}
		// Only the stale-license check runs, so any license that is not stale yields NO_ERROR.
		return NO_ERROR;
	}
}
