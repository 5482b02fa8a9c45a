/*
 * Maps integer message ids to user-facing text. getErrorMessage covers ids that need no extra
 * data. getErrorMessageFor and getLicenseCleanupMessage fill in caller-supplied names or paths.
 * getFormattedErrorMessage fills the %1 and %2 placeholders of a getErrorMessage template with two
 * integers. Each lookup falls back to "Unknown Error" for an id it does not handle, so an id
 * passed to the wrong method yields that text.
 */
package hui.surf.print;

public class ErrorMessages {

	/**
	 * Ids must stay distinct because each is a case label in the lookups; the two positive ids are
	 * also the numbers quoted in their own messages.
	 */
	public static final int BOARD_NOT_OPEN_ERROR = 96734;
	public static final int FILE_NOT_SAVED_ERROR = 187;
	public static final int STL_UNITS_WARNING = -1;
	public static final int IO_SAVE_ERROR = -2;
	public static final int UNSUPPORTED_CURVE_ERROR = -3;
	public static final int FILE_SAVED = -4;
	public static final int LICENSE_CLEANUP = -5;
	public static final int UPGRADE_REQUIRED = -6;
	public static final int FILE_EXISTS = -7;
	public static final int UNSUPPORTED_FORMAT = -8;
	public static final int PREVIEW_UPGRADE = -9;
	public static final int CAMERA_MODE_WARNING = -10;
	public static final int ANGEL_WING_START_ANGLE = -11;
	public static final int ANGEL_WING_DISTANCE = -12;
	public static final int ANGEL_WING_END_ANGLE = -13;
	/**
	 * Plain-text messages break lines with the platform line separator, while the HTML messages
	 * use <br> tags.
	 */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");
	public static final String INDENT = "       ";

	/**
	 * Returns the message for the given id, or "Unknown Error".
	 */
	public static String getErrorMessage(int errId) {
		// Ids handled by the other lookups, such as IO_SAVE_ERROR or LICENSE_CLEANUP, fall to the
		// default and keep this text.
		String msg = "Unknown Error";
		String br = "<br>";
		String htmlS = "<html>";
		String htmlE = "</html>";
		switch (errId) {
		case BOARD_NOT_OPEN_ERROR:
			msg = "Error 96734. You need have a board open.";
			break;
		case FILE_NOT_SAVED_ERROR:
			msg = "Error 187. File Not Saved. There is something wrong with your file.";
			break;
		case STL_UNITS_WARNING:
			msg = "Warning: STL file units are arbitrary!";
			break;
		case FILE_SAVED:
			msg = "File Saved";
			break;
		case FILE_EXISTS:
			msg = "File already exists. Overwrite?";
			break;
		case UNSUPPORTED_FORMAT:
			msg = "Unsupported Board File Format. " + LINE_SEPARATOR
					+ LINE_SEPARATOR + " Please pick another file.";
			break;
		case PREVIEW_UPGRADE:
			msg = "Sorry, previews are only available for Heavyweights and Factories. "
					+ LINE_SEPARATOR
					+ "Please upgrade if you'd like to preview cutting paths in the bay.";
			break;
		case CAMERA_MODE_WARNING:
			msg = "Move board along it's long axis when in Camera mode";
			break;
		// Wrapped in <html> tags, which Swing renders as HTML, so the <br> tags break lines; %1
		// and %2 are left for getFormattedErrorMessage.
		case ANGEL_WING_START_ANGLE:
			msg = htmlS
					+ "The angle in degrees in which the Angel Wing will start. "
					+ br
					+ "Only applies when the check boxes are checked. "
					+ br
					+ "The lower the number the higher the wing is on the board or more foam on the wing. "
					+ br
					+ "Lower numbers are safer. The range is between %1 and %2 degrees. "
					+ br
					+ "Recommended value to start is 70 degrees." + htmlE;
			break;
		case ANGEL_WING_DISTANCE:
			msg = htmlS
					+ "This is the distance from nose and tail to the end of the Angel Wing."
					+ br
					+ " Only applies when the check boxes are checked. "
					+ br
					+ "Range is between %1 and %2 mm. Recommended value to start is 110 mm."
					+ htmlE;
			break;
		case ANGEL_WING_END_ANGLE:
			msg = htmlS
					+ "Only applies when the check box(s) is not checked above or in "
					+ br
					+ "other words there won't be any angel wings on the board. "
					+ br
					+ "This is the angle in which the cutter stops at the bottom of the bottom rail. "
					+ br
					+ "Range is between %1 and %2 degrees."
					+ htmlE;
			break;
		default:
			break;
		}
		return msg;
	}

	/**
	 * Appends the given cause name to a fixed text for the three ids in its switch; any other id
	 * gives "Unknown Error" and ignores the name.
	 */
	public static String getErrorMessageFor(int errId, String inCauseName) {
		String msg = "Unknown Error";
		switch (errId) {
		case IO_SAVE_ERROR:
			msg = "IO error in saving: " + inCauseName;
			break;
		case UNSUPPORTED_CURVE_ERROR:
			msg = "Unsupported export curve type:" + inCauseName;
			break;
		case UPGRADE_REQUIRED:
			msg = "Please upgrade to use " + inCauseName;
			break;
		}
		return msg;
	}

	/**
	 * Builds the multi-line prompt for LICENSE_CLEANUP, with each path indented on its own line;
	 * any other id gives "Unknown Error".
	 */
	public static String getLicenseCleanupMessage(int errorId,
			String inOriginPath, String inDestPath) {
		String msg = "Unknown Error";
		switch (errorId) {
		case LICENSE_CLEANUP:
			StringBuilder sb = new StringBuilder();
			sb.append("This version of FoamCutter requires a cleanup of the license directory."
					+ LINE_SEPARATOR);
			sb.append(LINE_SEPARATOR + LINE_SEPARATOR);
			sb.append("We HIGHLY RECOMMEND you confirm the move. None of your design files will be affected."
					+ LINE_SEPARATOR);
			sb.append(LINE_SEPARATOR);
			sb.append("Moving your FoamCutter directory:" + LINE_SEPARATOR);
			sb.append(INDENT + inOriginPath + LINE_SEPARATOR);
			sb.append("to " + LINE_SEPARATOR);
			sb.append(INDENT + inDestPath);
			msg = sb.toString();
			break;
		}
		return msg;
	}

    /**
     * Replaces every "%1" and then every "%2" with the decimal integers; ANGEL_WING_DISTANCE with
     * 50 and 200 reads "Range is between 50 and 200 mm". Templates without placeholders come back
     * unchanged.
     */
    public static String getFormattedErrorMessage(int inErrorID, int inParam1, int inParam2) {
		String msgTemplate = getErrorMessage(inErrorID);
		String msg = msgTemplate.replace("%1", Integer.toString(inParam1)).replace("%2", Integer.toString(inParam2));
		return msg;
    }

}
