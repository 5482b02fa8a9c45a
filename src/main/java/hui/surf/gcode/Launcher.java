package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import java.io.File;

/**
 *  Converts the board file named by the first argument.
 */
public class Launcher {
	/**
	 * args[0] is required. A missing argument throws inside the try and is logged like any other
	 * failure.
	 */
	public static void main(String args[]) {
		try {
			BoardFile.convertToBrdName(new File(args[0]));
		} catch (Exception ex) {
			ShaperApp.logError(ex);
			ex.printStackTrace();
		}
	}

}
