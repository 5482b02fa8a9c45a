/*
 * Converts centimeters to feet or inches and square centimeters to square inches. It also formats
 * a value as a whole number plus a reduced fraction on a grid of 1/dev steps.
 */
package hui.surf.util;

import hui.surf.app.ShaperApp;

public class UnitConverter {

	private static final double CM_PER_FOOT = 30.48;
	private static final double SQ_CM_PER_SQ_INCH = 6.4516;
	private static final double INCHES_PER_FOOT = 12.;

	public static double cmToFeet(double cms) {
		return cms / CM_PER_FOOT;
	}

	public static double cmToInches(double cms) {
		return cmToFeet(cms) * INCHES_PER_FOOT;
	}

	public static double sqCmToSqInches(double sqCM) {
		return sqCM / SQ_CM_PER_SQ_INCH;
	}

	public static String formatFraction(double value, int dev) {
		double f = value;
		int whole = (int) f;
		f -= whole;
		String s = "";
		String frac = "";

		int i = 0;
		for (; i < dev; i++) {
			if (f <= i / (double) dev) {
				break;
			}
		}

		// Picks the nearer of (i-1)/dev and i/dev, keeping the upper one on a tie. For 1.3 with
		// dev 4, f is about 0.3, the loop stops at i 2, and 0.05 against 0.2 steps back to 1,
		// giving "1 1/4".
		double delta0 = f - (i - 1) / (double) dev;
		double delta1 = i / (double) dev - f;
		if (delta0 < delta1) {
			i--;
		}
		// A fraction that rounds up to a whole unit carries into the whole part: 1.8 with dev 2
		// gives "2".
		if (i == dev) {
			whole++;
			i = 0;
		}

		// The whole part is printed only when positive: 0.25 with dev 4 gives "1/4", and 0 gives
		// an empty string.
		if (whole > 0) {
			s += whole;
		}
		if (i > 0) {
			// Reduces the fraction, so 2/4 becomes 1/2.
			int gcd = gcd(i, dev);
			i /= gcd;
			dev /= gcd;
			frac += i + "/" + dev;
		}

		if (s.length() == 0) {
			return frac;
		}
		if (frac.length() == 0) {
			return s;
		}
		return s + " " + frac;
	}

	private static int gcd(int p, int q) {
		if (q == 0)
			return p;
		return gcd(q, p % q);
	}

	public static void main(String[] args) {
		new Object() {
			int count = 1;

			public void runChecks() {
				checkFraction("1 1/2", 1.4, 2);
				checkFraction("1", 1.1, 2);
				checkFraction("2", 1.8, 2);
				checkFraction("1 1/4", 1.2, 4);
				checkFraction("1 1/4", 1.3, 4);
				checkFraction("1", 1.0, 32);
			}

			public void checkFraction(String expResult, double inValue,
					int inDev) {
				assertEquals(expResult, formatFraction(inValue, inDev));
			}

			public void assertEquals(String expResult, String value) {
				if (!expResult.equals(value)) {
					ShaperApp.logger.info("\nError: Test " + count + "\n\t"
							+ expResult + "\t" + value);
				}
				count++;
			}
		}.runChecks();
	}

}
