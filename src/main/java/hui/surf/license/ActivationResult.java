package hui.surf.license;

/**
 * Outcome of an online activation.
 */
public class ActivationResult {

	public final boolean success;

	public final String error;

	/**
	 * Neither field is checked, so error may be null.
	 */
	public ActivationResult(boolean success, String error) {
		this.success = success;
		this.error = error;
	}
}
