package hui.surf.license;

/**
 * Outcome of a login: the verified license on success, else the reason it failed.
 */
public class LicenseResponse {

	/**
	 * The failure constructor always leaves license null, so check success before reading it.
	 */
	public final boolean success;

	public final String error;

	public final License license;

	/**
	 * A successful login with the license the server issued.
	 */
	public LicenseResponse(License license) {
		this.success = true;
		this.error = null;
		this.license = license;
	}

	/**
	 * A failed login.
	 */
	public LicenseResponse(String error) {
		this.success = false;
		this.error = error;
		this.license = null;
	}
}
