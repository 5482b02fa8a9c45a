package hui.surf.board;

import hui.surf.app.ShaperApp;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import platform.detect.os.Platform2;

/**
 * Validates file names against characters that are not allowed and full
 * paths against a maximum length.
 */
public class PathValidator {
	/**
	 * Used as the default maximum path length, in characters.
	 */
	private final int MAX_NAME_LENGTH = 1024;
	private Vector<String> invalidChars = new Vector<String>();
	private final String INVALID_NAME_MESSAGE = "The file name is not valid.";
	private final String INVALID_CHAR_PREFIX = "The file name may not contain a ";
	private final String QUOTE ="'";
	private final int DEFAULT_MAX_PATH = 1024;
	private int maxPathLength = MAX_NAME_LENGTH;

	/**
	 * Default constructor uses platform detection to determine
	 * valid path name length and invalid file name/path characters for the platform.
	 */
	public PathValidator() {
		// On a platform none of these checks detect, invalidChars stays empty, so every name
		// passes the character check.
		if (Platform2.isWindows()) {
			invalidChars = windowsInvalidChars();
		} else if (Platform2.isMac()) {
			invalidChars = macInvalidChars();
			maxPathLength = MAX_NAME_LENGTH;
		} else if (Platform2.isLinux()) {
			invalidChars = linuxInvalidChars();
		}
	}
	
	/**
	 * Uses platform detection for the invalid characters, but with the
	 * given maximum path length, in characters.
	 */
	public PathValidator(int theMaxPathLength) {
		// Any int is accepted. Paths whose length is at or above this value are rejected, so a
		// value of 0 or less rejects every path that resolves.
		maxPathLength = theMaxPathLength;
		if (Platform2.isWindows()) {
			invalidChars = windowsInvalidChars();
		} else if (Platform2.isMac()) {
			invalidChars = macInvalidChars();
		} else if (Platform2.isLinux()) {
			invalidChars = linuxInvalidChars();
		}
	}
	
	/**
	 * This constructor allows full override of invalid character set and max path length.
	 */
	public PathValidator(int theMaxPathLength, Vector<String> theInvalidChars) {
		// The vector is kept, not copied, and must not be null because describeNameError iterates
		// it.
		maxPathLength = theMaxPathLength;
		invalidChars = theInvalidChars;
	}

	/**
	 * Returns a message warning that the path of the saved file is long.
	 * @param thePathOfFile the path to the file in string form
	 * @param maxLength the maximum supported path length
	 * @return the message
	 */
	private StringBuilder buildLongNameWarning(String thePathOfFile, int maxLength) {
		String fileSep = File.separator;
		String br = "<br/>";
		String tab = "    ";
		// String.split takes a regular expression, so a backslash separator has to be escaped
		// before it can match.
		if (fileSep.equals("\\")) {
			fileSep = "\\\\";
		}

		// For example, "/a/b" on Unix splits into "", "a" and "b"; the leading empty entry still
		// gets a line of its own.
		String[] dirs = thePathOfFile.split(fileSep);

		StringBuilder strBuf = new StringBuilder();

		strBuf.append("<strong>Warning !</strong> Saved file name is too long !");
		strBuf.append(br);
		strBuf.append("<p>");
		strBuf.append("The path to file:");
		strBuf.append(br);
		strBuf.append(br);
		for (int index = 0; index < dirs.length; index++) {
			strBuf.append(tab + fileSep);
			strBuf.append(dirs[index]);
			strBuf.append(fileSep);
			strBuf.append(br);
		}
		strBuf.append(br);
		strBuf.append("is " + maxLength + " characters long. ");
		strBuf.append(br);
		strBuf
				.append("Some older Windows machines will change and shorten the name of the saved file.");
		strBuf.append(br);
		strBuf.append("</p>");
		strBuf.append(br);
		strBuf
				.append("Shorten by saving in another directory, change directory name(s) , change file name.");
		strBuf.append("</p>");
		strBuf.append(br);
		strBuf.append(br);
		strBuf
				.append("You may disable this warning via the Hide/Show menu's \"Check File Validity\" option");
		return strBuf;

	}

	/**
	 * Returns a message that describes the path length error encountered
	 * due to the full path+file name being longer than allowed.
	 * @param pathToFile full path to file name
	 * @param maxLength maximum path length supported.
	 * @return the message
	 */
	private StringBuilder buildPathTooLongMessage(String pathToFile, int maxLength) {

		StringBuilder strBuf = new StringBuilder();

		strBuf.append("<p>");
		strBuf.append("File path, including directories, is too long. Max length = " + maxLength);
		strBuf.append("</p>");

		return strBuf;

	}

	/**
	 * Returns true if the file name or the full path has an error.
	 * @param parent the directory of the file
	 * @param fileName the file name
	 */
	public boolean hasErrors(File parent, String fileName) {
		return describeErrors( parent, fileName) != null;
	}

	/**
	 * Checks whether the name contains none of the invalid characters.
	 * @param name name of the object to save.
	 * @return true if the name is valid.
	 */
	public boolean isValidName(String name) {
		return describeNameError( name) == null;
	}

	/**
	 * Checks whether the full path of the file is shorter than the maximum length.
	 * @param theSelectedFile the file to check
	 * @return true if the path length is supported.
	 */
	public boolean isValidPath(File theSelectedFile) {
		return describePathError( theSelectedFile) == null;
	}
	
    private Vector<String> linuxInvalidChars() {
        return defaultInvalidChars();
    }

    /**
	 * List of invalid Windows characters.
	 */
	private Vector<String> windowsInvalidChars()  {
		return defaultInvalidChars();
	}

	/**
	 * List of invalid Mac characters; the same as on Windows.
	 */
	private Vector<String> macInvalidChars()  {
		return defaultInvalidChars();
	}


	/**
	 * All three platforms share this list. Each entry is matched as a substring anywhere in the
	 * name.
	 */
	private Vector<String> defaultInvalidChars()  {
		Vector<String> invalChars = new Vector<String>();
		invalChars.add("<");
		invalChars.add(">");
		invalChars.add(":");
		invalChars.add("\"");
		// Separators are rejected, so a name must be a single path component.
		invalChars.add("/");
		invalChars.add("\\");
		invalChars.add("|");
		invalChars.add("?");
		invalChars.add("*");
		return invalChars;	
	}

	
	/**
	 * Returns HTML: the file name, then the name error, then the path error. Returns null when
	 * neither applies. The length check runs on parent joined with fileName.
	 */
	public String describeErrors(File parent, String fileName) {
		File theFile = new File(parent, fileName);
		StringBuilder errMessage = new StringBuilder();
		String nameError = describeNameError(fileName);
		if (nameError != null) {
			errMessage.append(nameError);
		}

		String pathError = describePathError(theFile);
		if (pathError != null) {
			errMessage.append(pathError);
		}
		
		StringBuilder strBuf = null;
		if (errMessage.length() > 0) {
			strBuf = new StringBuilder();
			strBuf.append("<html>");
			strBuf.append(fileName);
			strBuf.append("<br/>");
			strBuf.append(errMessage);
			strBuf.append("</html>");
		}
		return strBuf == null ? null : strBuf.toString();
	}

	
	
	/**
	 * Create a string message describing the error in the file name.
	 * 
	 * @param fileName a file name to check for invalid characters
	 * @return a string describing the error or null if no error exists
	 */
	public String describeNameError(String fileName) {
		// Stops at the first invalid character in list order, so only one is reported. For
		// example, "a:b?c" reports ':' because ':' comes before '?' in the list.
		StringBuilder strBuf = new StringBuilder();
		for (String invalidChar :  invalidChars) {
			if (!fileName.contains(invalidChar)) {
				continue;
			}
			strBuf.append("<br/>");
			strBuf
					.append(INVALID_NAME_MESSAGE)
					.append("<br/>")
					.append(
							INVALID_CHAR_PREFIX + QUOTE + invalidChar
									+ QUOTE).append("<br/>");
			strBuf.append("Mac users uncheck the \"Validate File Names\" option");
			strBuf.append("<br/>");
			strBuf.append("to permit filenames not allowed on Windows.");
			break;
		}
		return strBuf.length() > 0 ? strBuf.toString() : null;
	}

	
	/**
	 * Create a string message describing the error in the path length.
	 * @param theFile the file on the path to check for length error
	 * @return a string describing the error or null if no error exists
	 */
	public String describePathError(File theFile) {
		// Measures the canonical path, which resolves "." and "..". An IOException is only logged
		// and counts as no error.
		String fileName;
		StringBuilder strBuf = new StringBuilder();
		String can = null;
		try {
			fileName = theFile.getCanonicalPath();
		    int length = fileName.length();
			// A length equal to the maximum is already an error: with a maximum of 1024, a
			// 1024-character path fails.
			if (length >= maxPathLength) {
		          strBuf.append(buildPathTooLongMessage(fileName, maxPathLength));
			}
		} catch (IOException e) {
	        ShaperApp.logger.warning("Save path length error:" + e.getMessage());
		}
		return strBuf.length() > 0 ? strBuf.toString() : null;
	}

}
