/*
 * Detects the operating system from JVM system properties and sizes top-level frames to the
 * screen. In fitFrameToScreen, the requested size is first shrunk to fit the screen. Two Mac OS
 * versions then get a slightly smaller frame, and the frame is maximized if the user preference
 * asks for it. Last, the frame's current size becomes its minimum and the frame is centered.
 */
package hui.surf.print;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JFrame;

import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;

public class PlatformUtils {

	public static String OS_X_10_5 = "10.5";
	public static String OS_X_10_6 = "10.6";
	public static String OS_X_10_7 = "10.7";
	public static String OS_X_10_8 = "10.8";
	public static String OS_X_10_9 = "10.9";

	public static String OS_X_NAME = "OS X";

	/**
	 * Takes the frame's current size as its minimum, so it belongs after the size is set; it also
	 * centers the frame on screen.
	 */
	public static void freezeMinimumSize(JFrame inFrame) {
		inFrame.setMinimumSize(new Dimension(inFrame.getWidth(), inFrame
				.getHeight()));
		inFrame.setLocationRelativeTo(null);
	}

	public static void fillScreen(JFrame inFrame) {
		Dimension m = Toolkit.getDefaultToolkit().getScreenSize();
		inFrame.setSize(m.width, m.height);
	}

	public static String getOsArch() {
		return System.getProperty("os.arch", "");
	}

	public static String getOsName() {
		return System.getProperty("os.name", "");
	}

	public static String getOsVersion() {
		return System.getProperty("os.version", "");
	}

	public static boolean isMacOs() {
		return getOsName().contains(OS_X_NAME);
	}

	public static boolean isMacOs10_7() {
		return isMacOsVersion(OS_X_10_7);
	}

	public static boolean isMacOs10_9() {
		return isMacOsVersion(OS_X_10_9);
	}

	public static boolean isMacOs10_8() {
		return isMacOsVersion(OS_X_10_8);
	}

	public static boolean isMacOsVersion(String inVersion) {
		boolean isMac = false;
		if (isMacOs()) {
			// Matches by prefix, so an os.version of "10.8.5" counts as "10.8".
			isMac = getOsVersion().startsWith(inVersion);
		}

		return isMac;
	}

	private static int scaleInt(int inValue, double inScale) {
		// Truncates toward zero: 999 scaled by 0.8 is 799.2 and gives 799.
		Double result = inValue * inScale;
		return result.intValue();
	}

	/**
	 * Takes in a frame and size and fits it (scaling if necessary) to the screen.
	 * 
	 * @param inFrame
	 *            the frame to fit
	 * @param inWidth
	 *            the frame width
	 * @param inHeight
	 *            the frame height
	 */
	public static void fitFrameToScreen(JFrame inFrame, int inWidth,
			int inHeight, int inBorderWidth, int inBorderHeight) {

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		double screenWidth = screen.getWidth();
		double screenHeight = screen.getHeight();

		double widthScalar = screenWidth / inWidth;
		double heightScalar = screenHeight / inHeight;
		// The smaller ratio keeps both sides on screen. On a 1280x800 screen, a 1600x900 request
		// gives ratios 0.8 and about 0.89, so the frame becomes 1280x720. Requests that already
		// fit keep their size, since only a ratio below 1 is applied.
		double scalar = (widthScalar < heightScalar) ? widthScalar
				: heightScalar;

		int scaledWidth = inWidth;
		int scaledHeight = inHeight;

		if (scalar < 1) {
			scaledWidth = scaleInt(inWidth, scalar);
			scaledHeight = scaleInt(inHeight, scalar);
		}

		// fit inside the monitor resolution
		inFrame.setSize(scaledWidth, scaledHeight);

		if (isMacOs10_7()) {
			shrinkFrameForMac(inFrame, scaledWidth, scaledHeight);
		} else if (isMacOs10_8()) {
			shrinkFrameForMac(inFrame, scaledWidth, scaledHeight);
		} else if (isMacOs10_9()) {
		}

		// start maximized
		boolean maximize = PrefKey.START_MAXIMIZED
				.readBoolean(ShaperApp.preferences);
		if (maximize) {
			inFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}


		// Runs last, so the minimum becomes the frame's size at this point and replaces the 80%
		// minimum set for Mac.
		freezeMinimumSize(inFrame);
		JFrame.isDefaultLookAndFeelDecorated();

	}

	private static void shrinkFrameForMac(JFrame inFrame, int inWidth,
			int inHeight) {

		// minimum size is 80% of the given size
		int macWidth = scaleInt(inWidth, .8);
		int macHeight = scaleInt(inHeight, .8);

		inFrame.setMinimumSize(new Dimension(macWidth, macHeight));

		// and shrink the actual frame by a small amount to make the empty surrounding space as small as possible
		int framePadding = 15;
		// Example: a 1280x720 frame gets a 1024x576 minimum and a 1265x705 size.
		int frameWidth = inWidth - framePadding;
		int frameHeight = inHeight - framePadding;
		inFrame.setSize(frameWidth, frameHeight);
	}
}
