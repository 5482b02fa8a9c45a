package platform.detect.os;

/**
 * Receives the call for the operating system found by {@link Platform2#detect(SettingsSink)}.
 */
public interface SettingsSink {

	/**
	 * Linux, Windows and macOS each have their own callback here.
	 */
	void onLinux(String os);

	void onWindows(String os);

	void onMacOs(String os);
}
