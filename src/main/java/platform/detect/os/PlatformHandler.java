package platform.detect.os;

/**
 * Receives the call for the platform found by {@link Platform2#dispatch(PlatformHandler)}.
 */
public interface PlatformHandler {

	/**
	 * Called when the OS and architecture match none of the other cases.
	 */
	void onUnsupported(String osName, String arch, String remainder);

	void onOsx(String remainder);

	void onWindows32(String remainder);

	void onWindows64(String remainder);

	void onLinux32(String remainder);

	void onLinux64(String remainder);
}
