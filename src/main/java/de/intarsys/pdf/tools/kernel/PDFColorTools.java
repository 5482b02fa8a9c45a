/*
 * Clamps the values in place and returns the same array, so callers see the change through either
 * reference; null is returned as null.
 */
package de.intarsys.pdf.tools.kernel;

public class PDFColorTools {
	public static float[] fixColorValues(float[] values) {
		if (values == null) {
			return null;
		}
		for (int i = 0; i < values.length; i++) {
			// clamp each component to the range [0, 1]
			values[i] = Math.max(Math.min(values[i], 1f), 0f);
		}
		return values;
	}

}
