package platform.detect.os;

/**
 * Detects the operating system and architecture the program runs on, and calls the matching
 * handler for code that differs per platform.
 */
public class Platform2 {

	private static String osName() {
		// The empty default keeps this non-null when the property is unset, and lower-casing makes
		// the prefix checks ignore case.
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isLinux() {
		return osName().startsWith("linux");
	}

	public static boolean isOsx() {
		String os = osName();
		return os.startsWith("mac") || os.startsWith("darwin");
	}

	public static boolean isMac() {
		return isOsx();
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	/**
	 * True when the Java runtime is 64-bit.
	 */
	public static boolean is64Bit() {
		// The os.arch test also covers names such as "amd64", "x86_64" and "aarch64" when
		// sun.arch.data.model is not set.
		return "64".equals(System.getProperty("sun.arch.data.model"))
				|| System.getProperty("os.arch", "").contains("64");
	}

	/**
	 * A one-line description of the platform, for logs and problem reports.
	 */
	public static String describe() {
		// Unset properties appear as "null" in the text.
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
				+ System.getProperty("os.arch") + " (" + (is64Bit() ? "64" : "32") + "-bit), Java "
				+ System.getProperty("java.version");
	}

	/**
	 * Calls the handler method that matches this OS and architecture; the remainder passed on is the OS version.
	 */
	public static void dispatch(PlatformHandler handler) {
		String version = System.getProperty("os.version");
		if (isOsx()) {
			handler.onOsx(version);
		} else if (isWindows()) {
			if (is64Bit()) handler.onWindows64(version); else handler.onWindows32(version);
		} else if (isLinux()) {
			if (is64Bit()) handler.onLinux64(version); else handler.onLinux32(version);
		} else {
			// Any other OS gets its raw name and architecture, and either may be null.
			handler.onUnsupported(System.getProperty("os.name"), System.getProperty("os.arch"), version);
		}
	}

	/**
	 * Calls the sink method that matches this OS with the OS name; other systems call nothing.
	 */
	public static void detect(SettingsSink sink) {
		String os = System.getProperty("os.name");
		// Unlike dispatch, an unrecognised OS calls nothing here, and the raw os.name is passed as
		// it is.
		if (isLinux()) {
			sink.onLinux(os);
		} else if (isWindows()) {
			sink.onWindows(os);
		} else if (isOsx()) {
			sink.onMacOs(os);
		}
	}
}
