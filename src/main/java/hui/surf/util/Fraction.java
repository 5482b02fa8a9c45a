package hui.surf.util;

import java.util.StringTokenizer;

import hui.surf.app.ShaperApp;

public class Fraction {

	private Fraction() {
	}

	/**
	 * Parses a fraction in the format x/y to a double value.
	 * 
	 * @param inString
	 *            the fraction to parse
	 * @return a double value representing the fraction
	 */
	public static double parseFraction(String inString) {

		// Splits on "/" only, so "1 1/2" yields "1 1" as the numerator and Double.parseDouble
		// throws on it.
		StringTokenizer tok = new StringTokenizer(inString, "/");
		// A wrong token count is only logged; parsing carries on, and a lone token gives the number itself.
		if (tok.countTokens() != 2) {
			ShaperApp.logger.warning("Screwd up");
		}

		double num = -1;
		double denom = 1;
		boolean first = true;
		while (tok.hasMoreTokens()) {
			String piece = tok.nextToken();
			double value = Double.parseDouble(piece);
			if (first) {
				first = false;
				num = value;
			} else {
				denom = value;
			}
		}

		// A zero denominator gives infinity or NaN, not an exception.
		return num / denom;

	}

	public static void main(String[] args) {
		String fraction = args[0];
		double value = parseFraction(fraction);
		ShaperApp.logger.info(value + "");
	}

}
