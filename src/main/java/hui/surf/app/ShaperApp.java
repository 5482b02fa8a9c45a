package hui.surf.app;

import hui.surf.board.BoardFileChooser;
import hui.surf.board.Options;
import hui.surf.editor.EditorColors;
import hui.surf.editor.ShaperFrame2;
import hui.surf.editor.VersionInfo;
import hui.surf.dialogs.AboutDialog;
import hui.surf.license.License;
import hui.surf.license.LicenseManager;
import hui.surf.license.Plan;
import hui.surf.license.activation.UpgradeDialog;
import hui.surf.platform.MacOsHooks;
import hui.surf.platform.NoOpHooks;
import hui.surf.platform.PlatformHooks;
import hui.surf.update.UpdateChecker;
import hui.surf.util.TimeUtils;
import hui.surf.print.BrowserLauncher;
import hui.surf.print.WindowLayout;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

import platform.detect.os.Platform2;

/**
 * Environment for AkuShaper. Static class provides open file objects; also loads initial properties.
 */

public class ShaperApp {

	/**
	 * These names are joined to homeDir: the log file by initLogging, the rest by their callers.
	 */
	public static final String APP_NAME = "AkuShaper";
	public static final String LOG_FILE_NAME = "akushaper.log";
	public static final String LOG_DIR_NAME = "akushaper";
	public static final String LICENSE_FILE_NAME = "akushaper.license";
	public static final String CONFIG_FILE_NAME = "env.config";

	public static final String VERSION_MAJOR = "13";
	public static final String VERSION_MINOR = "6";
	public static final String VERSION_PATCH = "2";
	public static final String BUILD_ID_1 = "21";
	public static final String BUILD_ID_2 = "3";
	public static final String BUILD_ID_3 = "20";
	public static final String BUILD_ID_4 = "5";
	public static final String BUILD_ID_5 = "17";

	public static Date buildDate;

	/** Chooser for loading and saving boards */
	public static BoardFileChooser boardChooser;
	public static JFileChooser fileChooser;

	/** Runtime environment type */
	public static Environment environment;

	/** Shaper main frame instance */
	public static ShaperFrame2 frame;

	/** Base directory for application files */
	public static File homeDir;

	/** Resource directory for application files */
	public static File libraryDir;

	/** License manager */
	private static LicenseManager licenseManager;

	/** Global app class loader */
	public static ClassLoader classLoader;

	/** Platform application logger */
	public static Logger logger;

	/** Platform log file */
	private static File logFile;

	/** Resources registry */
	public static hui.surf.resources.ResourceRegistry registry;

	/** Application preferences store */
	public static Preferences preferences;

	/** Server endpoint settings */
	public static ServerUrls settings;

	/** The platform's menu shortcut key mask: Ctrl, or Meta (Command) on OS X. */
	public static int menuShortcutMask;

	/** Hang onto a simple replacement log until the application logger is initialized. */
	public static SimpleLogger startupLog = SimpleLogger.defaultLogger;

	/** Current Ui state settings and colors */
	public static EditorColors editorState;

	/**
	 * Assigned in initServices; init() schedules its checks, so init() is only valid after static
	 * initialization.
	 */
	public static UpdateChecker updateChecker;

	/** Application version */
	public static String version = VersionInfo.getVersion();

	public static final String EMPTY = "";

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/** Menu accelerator modifier: Command on macOS, Control elsewhere (no Toolkit call, so it works headless) */
	public static final int MENU_SHORTCUT_MODIFIER = Platform2.isOsx() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

	// Set before the static block below, whose services log through them.
	private static HashMap<String, Boolean> featureFlags = null;

	/**
	 * Uses the default locale, so grouping and decimal marks follow the user's settings (1234.5
	 * may print as "1,234.5").
	 */
	public static NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Maximum fraction digits used by formatNumbers; with 4, 3.14159265 logs as "3.1416".
	 */
	private static int fractionDigits = 4;

	static {

		// Order matters: logFile is built from homeDir, loadEnvironment reports through logger,
		// and services come last.
		startupLog.log("******* Pre Logger Startup messages  ***********************");
		startupLog.log("   Initializing file system...");
		// File system resources
		initHomeDirectories();

		startupLog.log("   Initializing loggers...");
		// initialize logging
		initLogging();
		startupLog.log("   Logging subsytem initalized ...");

		logger.info(ShaperFrame2.getStartupMessage());

		loadEnvironment();

		initServices();

		NativeLibraryLoader.loadPlatformLibraries();


	}

	/**
	 * Returns a developer enabled flag value, or licensedValue when the enabler file does not set it.
	 */
	public static boolean getFlag(String name, boolean licensedValue) {
		boolean result = licensedValue;
		// The enabler file is read once per process; later edits to it are ignored until restart.
		if (featureFlags == null) {
			featureFlags = new HashMap<String, Boolean>();

			final String ON = "_ON_";
			final String OFF = "_OFF_";
			final String COMMENT = "#";
			Scanner scan = openEnablerFile();
			if (scan != null) {
				// A line such as "myFeature _ON_" sets one flag; a lone "#" token ends the line,
				// and the last key and last value on a line win.
				while (scan.hasNext()) {
					String line = scan.nextLine().trim();
					if (!line.startsWith(COMMENT)) {
						Scanner token = new Scanner(line);
						String key = null;
						Boolean value = null;
						while (token.hasNext()) {
							String field = token.next();
							if (field.equalsIgnoreCase(COMMENT)) {
								break;
							} else if (field.equalsIgnoreCase(ON)) {
								value = true;
							} else if (field.equalsIgnoreCase(OFF)) {
								value = false;
							} else {
								key = field;
							}
						}
						// Lines that lack a key or an _ON_/_OFF_ token are skipped.
						if (value != null && key != null) {
							featureFlags.put(key, value);
						}
						token.close();
					}
				}
				scan.close();
			}
		}
		// Flags from the file override licensedValue; with no file the map is empty and
		// licensedValue is returned.
		if (featureFlags.containsKey(name)) {
			result = featureFlags.get(name);
		}
		return result;
	}

	/**
	 * Parse a simple enabler file with a user plan to override the platform license manager. Sample content:
	 *  <pre>
	 *        	_PLAN_ pro
	 *  </pre>		
	 */

	public static Plan getLicensePlan() {
		Plan result = null;
		// Unlike getFlag, this re-reads the file on every call, and only the first _PLAN_ line
		// counts.
		Scanner scan = openEnablerFile();
		if (scan != null) {
			boolean found = false;
			final String ENTRY = "_PLAN_";
			final String COMMENT = "#";
			while (scan.hasNext() && !found) {
				String line = scan.nextLine().trim();
				if (!line.startsWith(COMMENT)) {
					int fieldIndex = line.indexOf(ENTRY);
					if (fieldIndex > -1) {
						// this assumes the plan name is the second field on the line
						String[] fields = line.split("\\s+");
						result = Plan.parseLabel(fields[1]);
						found = true;
					}
				}
			}
			scan.close();
		}
		return result;
	}

	/**
	 * Initialization method
	 */
	public static void init(ShaperFrame2 editorFrame) {
		frame = editorFrame;
		// Must run after static initialization, since updateChecker is created in initServices.
		boardChooser = new BoardFileChooser(frame);
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		PlatformHooks hooks = Platform2.isOsx() ? new MacOsHooks() : new NoOpHooks();
		hooks.installHandlers();
		// the background update check starts with the main window, not with the command-line tools
		updateChecker.scheduleChecks();
	}

	/**
	 * Display the shared directory chooser, starting at the last opened directory.
	 */
	public static File chooseOpenFile() {
		fileChooser.setCurrentDirectory(PreferenceStore.getLastOpenDir());
		if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		} else {
			return null;
		}
	}

	/**
	 * Display a choose directory dialog.
	 */
	public static File chooseDirectory(File currentDir) {
		// A missing start directory falls back to the user's home.
		if (currentDir.exists() == false) {
			currentDir = new File(System.getProperty("user.home"));
		}
		fileChooser.setCurrentDirectory(currentDir);
		if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		} else {
			return null;
		}
	}

	/**
	 * Display a directory chooser that asks before overwriting the named file in the chosen directory.
	 */
	public static File chooseSaveFile(File currentDir, final String fileName) {
		JFileChooser fc = new JFileChooser() {

			@Override
			public void approveSelection() {
				// The check is for fileName inside the chosen directory, not the directory itself.
				File f = new File(getSelectedFile(), fileName);
				if (f.exists()) {
					int result = JOptionPane.showConfirmDialog(this, "Overwrite existing file " + fileName + "?",
							"File exists", JOptionPane.YES_NO_CANCEL_OPTION);
					// Yes accepts, No leaves the chooser open for another choice, Cancel closes it
					// as cancelled, and closing the prompt also keeps the chooser open.
					switch (result) {
						case JOptionPane.YES_OPTION:
							super.approveSelection();
							return;
						case JOptionPane.NO_OPTION:
							return;
						case JOptionPane.CANCEL_OPTION:
							cancelSelection();
							return;
						default:
							return;
					}
				}
				super.approveSelection();
			}
		};
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (currentDir.exists() == false) {
			currentDir = new File(System.getProperty("user.home"));
		}
		fc.setCurrentDirectory(currentDir);
		if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			// Returns the chosen directory; callers append fileName themselves.
			return fc.getSelectedFile();
		} else {
			return null;
		}
	}

	public static Options loadBoard(File directory) {
		return boardChooser.chooseBoardInDirectory(directory);
	}

	public static Options chooseBoard() {
		return boardChooser.chooseBoard();
	}

	public static Options saveNewBoard() {
		return ShaperApp.saveBoard(null);
	}

	public static Options saveBoard(File boardFile) {
		return boardChooser.saveBoard(boardFile);
	}

	public static File makeBoardFile(File targetDir) {
		return boardChooser.chooseSaveFile(targetDir);
	}

	public static boolean isDisabled(FeatureFlag featureCode) {
		return !isLicensed(featureCode);
	}

	public static boolean isLicensed(FeatureFlag featureCode) {
		return ShaperApp.hasFeature(featureCode.getCode());
	}

	public static boolean hasFeature(String featureName) {
		// The enabler file can switch a feature on or off regardless of the license.
		boolean activeFlag = licenseManager.hasFeature(featureName);

		return getFlag(featureName, activeFlag);
	}

	public static boolean isLicensedFeature(final FeatureFlag featureCode) {
		return hasLicenseFeature(featureCode.getCode());
	}

	/**
	 * Consults only the license, ignoring enabler overrides; false when no license is loaded.
	 */
	public static boolean hasLicenseFeature(final String featureCode) {
		boolean result = false;
		License license = licenseManager.getLicense();
		if (license != null) {
			result = license.hasFeature(featureCode);
		}
		return result;
	}

	public static boolean hasExportLicense() {
		return isLicensed(FeatureFlag.STL_EXPORTS) || isLicensed(FeatureFlag.OBJ_EXPORTS)
				|| isLicensed(FeatureFlag.STEP_EXPORTS);
	}

	/**
	 * Returns the file path in the platform work directory
	 */
	public static File getHomeFile(final String fileName) {
		return new File(ShaperApp.homeDir, fileName);
	}

	/**
	 * Returns the application license manager
	 */
	public static LicenseManager getLicenseManager() {
		return licenseManager;
	}

	public static Plan getEffectivePlan() {
		// GUEST applies when no license is loaded; an enabler _PLAN_ entry overrides both.
		Plan result = Plan.GUEST;
		License license = licenseManager.getLicense();
		if (license != null) {
			result = Plan.parseLabel(license.getPlan());
		}
		Plan enablerPlan = getLicensePlan();
		if (enablerPlan != null) {
			result = enablerPlan;
		}
		return result;
	}

	public static File getLogFile() {
		return logFile;
	}

	/**
	 * Returns a path name to an external resource for read-only access.
	 * 
	 * @param resourceName
	 *            the name of the resource relative to the root of the jar
	 * @return a File object
	 */
	public static File getResourceFile(final String resourceName) {
		// Only usable when the resource is a plain file on disk.
		URL resourceUrl = ShaperApp.class.getClassLoader().getResource(resourceName);
		// this assumes the resource is actually a file
		return new File(resourceUrl.getFile());
	}

	/**
	 * Returns an Input stream for access to a text document template in the jar file.
	 * 
	 * @param resourceName
	 *            the name of the resource relative to the root of the jar
	 * 
	 * @return an open InputStream object to the document
	 */
	public static InputStream openResource(final String resourceName) {
		// Returns null when the resource is not found; the caller must close the stream.
		InputStream inputStream = ShaperApp.class.getClassLoader().getResourceAsStream(resourceName);
		return inputStream;
	}

	/**
	 * The enabler file allows a developer to toggle optional features and override the license plan.
	 * 
	 * @return a scanner over the file, or null if cannot be found.
	 */
	public static Scanner openEnablerFile() {
		String userId = System.getProperty("user.name");
		// For user name dev the file is .dev.enabler in homeDir. The caller must close the
		// returned scanner.
		File enablerFile = ShaperApp.getHomeFile("." + userId + ".enabler");
		Scanner scan = null;
		if (enablerFile.exists()) {
			try {
				scan = new Scanner(enablerFile);
			} catch (FileNotFoundException e) {
				// failure is an acceptable outcome
			}
		}
		return scan;
	}

	/**
	 * Loads the runtime environment name and build date from the bundled config.
	 */
	protected static void loadEnvironment() {
		ClassLoader loader = ShaperApp.class.getClassLoader();
		ShaperApp.classLoader = loader;
		String env = null;
		try {
			Properties prop = new Properties();
			InputStream resource = loader.getResourceAsStream(CONFIG_FILE_NAME);
			if (resource == null) {
				// Falls back to a resource named ".config" when env.config is absent.
				resource = loader.getResourceAsStream(".config");
			}
			prop.load(resource);
			resource.close();
			env = prop.getProperty("env");
			buildDate = TimeUtils.parseDate(prop.getProperty("build"));

			if (env.equals("development")) {
				ShaperApp.logger.info("Runtime environment: " + env);
			}

		} catch (Exception e) {
			ShaperApp.logger.severe("Unable to load environment");
			env = "production";
		}

		environment = new Environment(env);

	}

	/**
	 * Determines and creates all the storage directories for the application.
	 */
	private static void initHomeDirectories() {
		// Runs before logging is set up, so progress goes to System.out.
		SupportFolders folders = new SupportFolders();
		// get the default support locations
		FileList defaultFiles = folders.defaultLocations();
		int osCode = folders.detectOs();
		// get the preferred support folder based on the OS type
		FileList platformFiles = folders.locationsForOs(osCode);
		File defaultHome = folders.resolveSecondDir(defaultFiles);
		File platformHome = folders.resolveSecondDir(platformFiles);
		// When both resolve to the same folder no move is needed.
		if (platformHome.equals(defaultHome)) {
			homeDir = folders.resolveSecondDir(defaultFiles);
			libraryDir = folders.resolveThirdDir(defaultFiles);
			String prefix = "";
			if (libraryDir.exists() == false) {
				libraryDir.mkdirs();
				prefix = "Created ";
			}
			System.out.println(prefix + ShaperApp.APP_NAME + " home dir:" + homeDir);
			System.out.println(prefix + ShaperApp.APP_NAME + " library dir:" + libraryDir);

		} else {
			// move the entire support directory if a location has changed
			boolean successfulMove = folders.moveSupportDirectory(osCode);
			// If the move fails, the old default location stays in use.
			if (successfulMove) {
				defaultFiles = platformFiles;
			}
			homeDir = folders.resolveSecondDir(defaultFiles);
			libraryDir = folders.resolveThirdDir(defaultFiles);
			if (libraryDir.exists() == false) {
				libraryDir.mkdirs();
				System.out.println("Creating " + ShaperApp.APP_NAME + " home:" + homeDir);
				System.out.println("Creating " + ShaperApp.APP_NAME + " library:" + libraryDir);
			} else {
				System.out.println(ShaperApp.APP_NAME + " home:" + homeDir);
				System.out.println(ShaperApp.APP_NAME + " library:" + libraryDir);
			}
		}

	}

	/**
	 * Load the preferences services
	 */
	protected static void initServices() {

		preferences = Preferences.userNodeForPackage(ShaperFrame2.class);

		// load server access configuration
		settings = new ServerUrls();

		licenseManager = LicenseManager.getInstance();

		registry = hui.surf.resources.ResourceRegistry.getInstance();

		// load global ui settings
		editorState = new EditorColors();

		// establish current session parameters
		updateChecker = UpdateChecker.getInstance();

		// set global dismiss delay
		ToolTipManager.sharedInstance().setDismissDelay(PrefKey.TOOLTIP_DISMISS_DELAY.getDefaultInt());

	}

	/**
	 * Initialize the main logger action and link formatter
	 */
	protected static void initLogging() {

		// clear out any inherited logging configuration
		LogManager.getLogManager().reset();

		// Relies on homeDir, so initHomeDirectories must run first.
		logFile = new File(homeDir, LOG_FILE_NAME);
		logger = Logger.getLogger(LOG_DIR_NAME);
		logger.setLevel(Level.FINEST);
		try {
			final hui.surf.logging.LogFormatter timeFormatter = new hui.surf.logging.LogFormatter();
			String filePath = logFile.getAbsolutePath();

			String lockFilePath = filePath + ".lck";
			File lockFile = new File(lockFilePath);
			// A leftover lock file would make FileHandler write to a different, numbered file
			// instead of this one.
			if (lockFile.exists()) {
				lockFile.delete();
			}
			// One file of at most 49152 bytes (48 * 1024), appended to across runs; when full it
			// starts over.
			FileHandler fileHandler = new FileHandler(logFile.getAbsolutePath(), 48 * 1024, 1, true);
			fileHandler.setFormatter(timeFormatter);
			ConsoleHandler consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(timeFormatter);
			logger.addHandler(fileHandler);
			logger.addHandler(consoleHandler);
		} catch (java.io.IOException ex) {
			// On failure the logger has no handlers and the root's were removed by reset, so later
			// records are lost.
			startupLog.log("Error initializing the Logger: " + ex.getLocalizedMessage());
		}

	}

	/**
	 * Log a message with a formatted stack trace.
	 */
	public static void logException(Exception e) {
		// Logs every frame but not the exception message.
		final int MAX_TRACE = e.getStackTrace().length;
		final String MARGIN = "   ";
		String trace = formatStackTrace(e, MAX_TRACE, MARGIN);
		ShaperApp.logger.warning(trace);
	}

	/**
	 * Build a formatted list of stack trace lines.
	 */
	public static String formatStackTrace(Exception e, final int maxDepth, final String lineIndent) {
		StringBuilder b = new StringBuilder();
		StackTraceElement[] trace = e.getStackTrace();
		// The depth is clipped to the trace: maxDepth 5 on a 3-frame trace gives 3 lines.
		int traceMax = Integer.min(maxDepth, trace.length);
		for (int k = 0; k < traceMax; k++) {
			StackTraceElement elm = trace[k];
			b.append(lineIndent);
			b.append(elm);
			b.append(LINE_SEPARATOR);
		}
		return b.toString();
	}

	// *****************************************
	// * Standard logging methods
	// *****************************************

	public static void logFine(Object... args) {
		logAtLevel(Level.FINE, args);
	}

	public static void logWarning(Object... args) {
		logAtLevel(Level.WARNING, args);
	}

	public static void logInfo(Object... args) {
		logAtLevel(Level.INFO, args);
	}

	/**
	 * Applies to every later formatNumbers call.
	 */
	public static void setFractionDigits(int fraction) {
		fractionDigits = fraction;
	}

	public static void logSevere(Object... args) {
		logAtLevel(Level.SEVERE, args);
	}

	public static void logAtLevel(Level levelCode, Object... args) {
		ShaperApp.logger.log(levelCode, formatNumbers(args));
	}

	public static String formatNumbers(Object... args) {
		// Temporarily changes the shared numberFormat and restores its previous setting
		// afterwards.
		int origFractionDigits = numberFormat.getMaximumFractionDigits();
		numberFormat.setMaximumFractionDigits(fractionDigits);
		String result = formatObjects(numberFormat, args);
		numberFormat.setMaximumFractionDigits(origFractionDigits);
		return result;
	}

	public static String formatObjects(final NumberFormat format, final Object... args) {
		final String SPC = " ";
		final String ARRAY_TYPE = "[";
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < args.length; k++) {
			Object arg = args[k];
			// Null arguments are dropped, but the separator depends on position, so (null, "a")
			// yields " a".
			if (arg != null) {
				if (k > 0) {
					b.append(SPC);
				}
				String className = arg.getClass().getName();
				if (arg.getClass() == double.class || arg.getClass() == float.class || arg.getClass() == Double.class
						|| arg.getClass() == Float.class) {
					b.append(format.format(arg));
				} else {
					// Primitive arrays are recognised by their class name, such as "[D" for
					// double[]; object and nested arrays fall back to toString.
					if (className.startsWith(ARRAY_TYPE)) {
						String subClassName = className.substring(1, 2);
						String arrayString = null;
						if (subClassName.equals("B")) {
							arrayString = Arrays.toString((byte[]) arg);
						} else if (subClassName.equals("S")) {
							arrayString = Arrays.toString((short[]) arg);
						} else if (subClassName.equals("I")) {
							arrayString = Arrays.toString((int[]) arg);
						} else if (subClassName.equals("J")) {
							arrayString = Arrays.toString((long[]) arg);
						} else if (subClassName.equals("F")) {
							arrayString = Arrays.toString((float[]) arg);
						} else if (subClassName.equals("D")) {
							arrayString = Arrays.toString((double[]) arg);
						} else if (subClassName.equals("Z")) {
							arrayString = Arrays.toString((boolean[]) arg);
						} else if (subClassName.equals("C")) {
							arrayString = Arrays.toString((char[]) arg);
						} else {
							arrayString = arg.toString();
						}
						b.append(arrayString);
					} else {
						b.append(arg);
					}
				}
			}
		}
		return b.toString();
	}

	public static void logFrameState(JFrame f, final String header) {
		StringBuilder b = new StringBuilder();
		String NL = System.getProperty("line.separator");
		b.append(header + NL + "    *** ");
		final boolean isVisible = f.isVisible();
		b.append(" Visible: " + isVisible);
		Dimension d = f.getSize();
		b.append(" | W/H Cur=" + d.width + " x " + d.height);
		d = f.getMinimumSize();
		b.append(" | Min=" + d.width + " x " + d.height);
		ShaperApp.logger.fine(b.toString());
	}

	public static void showNoBoardMessage() {
		String title = "Export Board";
		JOptionPane.showMessageDialog(frame, "No board to export.", title, JOptionPane.ERROR_MESSAGE);
	}

	public static void centerDialog(JDialog dialog) {
		WindowLayout.centerDialog(dialog, frame);
	}

	public static void showAboutDialog() {
		centerDialog(new AboutDialog());
	}

	public static void openLink(String url) {
		BrowserLauncher.openInBrowser(url);
	}

	public static void printNumbers(NumberFormat showDigits, Object... args) {
		printTo(System.out, showDigits, args);
	}

	public static void printTo(PrintStream pw, NumberFormat showDigits, Object... args) {
		final String SPC = " ";
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < args.length; k++) {
			if (k > 0) {
				b.append(SPC);
			}
			Object arg = args[k];
			if (arg.getClass() == Float.class || arg.getClass() == float.class || arg.getClass() == Double.class
					|| arg.getClass() == double.class) {
				b.append(showDigits.format(arg));
			} else if (arg.getClass() == Integer.class || arg.getClass() == int.class || arg.getClass() == Long.class
					|| arg.getClass() == long.class) {
				b.append(arg);
			} else if (arg instanceof Point2D) {
				// Points print as "(x,y)" with each coordinate formatted.
				Point2D p = (Point2D) arg;
				b.append("(");
				b.append(showDigits.format(p.getX()));
				b.append(",");
				b.append(showDigits.format(p.getY()));
				b.append(")");
			} else {
				b.append(arg);
			}
		}
		pw.println(b.toString());
	}

	public static void showStatus(String message) {
		// Does nothing until init() has set the frame.
		if (ShaperApp.frame != null) {
			ShaperApp.frame.setStatus(message);
		}
	}

	/**
	 * Log an exception, using its message as the header.
	 */
	public static void logError(final Exception e) {
		final String prefix = e.getMessage();
		logExceptionWithMessage(e, prefix);
	}

	/**
	 * Log an exception with its stack trace under the given header.
	 */
	public static void logExceptionWithMessage(Exception e, final String header) {
		logger.log(Level.SEVERE, "----  Start Trace Log Entry ----------");
		// Passing the exception lets the handler print its stack trace between the start and end
		// markers.
		logger.log(Level.SEVERE, header, e);

		logger.log(Level.SEVERE, "----  End Trace Log Entry ----------");
	}

	/**
	 * Display an error panel in the main UI.
	 */
	public static void showErrorMessage(String message) {
		centerDialog(new UpgradeDialog(message));
	}

}
