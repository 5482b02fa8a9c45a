/*
 * Converts between Date values and whole seconds since the epoch.
 */
package hui.surf.util;

import java.util.Date;

public class TimeUtils {

	public static Date secondsToDate(long epochSeconds) {
		return new Date(epochSeconds * 1000);
	}

	public static Date parseDate(String epochSeconds) {
		// Throws NumberFormatException when the text is not a whole number.
		return secondsToDate(Long.valueOf(epochSeconds));
	}

	public static long millisToSeconds(long millis) {
		// Integer division drops the remainder: 1999 ms gives 1 s, so a Date round trip loses its
		// milliseconds.
		return millis / 1000;
	}

	public static long dateToSeconds(Date date) {
		return millisToSeconds(date.getTime());
	}

	public static String formatEpochSeconds(Date date) {
		return String.valueOf(dateToSeconds(date));
	}

	public static long nowSeconds() {
		return millisToSeconds(System.currentTimeMillis());
	}

	public static void main(String[] argv) {
		System.out.println(nowSeconds());
	}

}
