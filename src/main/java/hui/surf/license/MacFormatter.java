package hui.surf.license;

/**
 * Formats hardware addresses the way the network settings show them.
 */
public class MacFormatter {

	/**
	 * Upper-case hex pairs joined by dashes, e.g. "00-1A-2B-3C-4D-5E"; any address length.
	 */
	public static String format(byte[] mac) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < mac.length; k++) {
			if (k > 0) {
				b.append('-');
			}
			// %02X formats a byte by its unsigned value, so (byte) 0xFF gives "FF", not "-1". An
			// empty array gives "".
			b.append(String.format("%02X", mac[k]));
		}
		return b.toString();
	}
}
