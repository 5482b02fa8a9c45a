package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import java.io.IOException;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the MAC Address from the output of ipconfig.
 */
public class MacAddressReader extends ShellCommand{
	public static final String COMMAND_MAC = "ipconfig /all";

	/**
	 * [Windows specific] Read the MAC address from the command console output.
	 * 
	 * @return hardware address
	 * @throws ParseException
	 *             the command failed, or no address was found in its output
	 */
	@Override
	public String getMacAddress() throws ParseException {
		String macAddress = null;
		String result = null;
		try {
			// The output is only available after run returns. An I/O failure is turned into a
			// ParseException at offset 0.
			result = run( COMMAND_MAC);
		}catch ( IOException e) {
			ShaperApp.logError(e);
			e.printStackTrace();
			throw new ParseException( e.getMessage(), 0);
		}
		finish();
		StringTokenizer tok = new StringTokenizer( result, "\n");
		// Only the first line whose text after the colon matches wins. The colon must not be the
		// first character.
		while ( macAddress == null && tok.hasMoreTokens()) {
			String trimmed = tok.nextToken().trim();
			int colon = trimmed.indexOf( ":");
			if ( colon > 0) {
				String possible = trimmed.substring( colon + 1).trim();
				if ( isMacAddress( possible)) {
					macAddress = possible;
				}
			}
		}
		if ( macAddress == null ) {
			throw new ParseException( "Cannot read MAC address from [" + result + "]", 0);
		}

		return macAddress;
	}

	private static boolean isMacAddress( String candidate) {
		// Only the dash-separated format is accepted, as six hex pairs with the whole text
		// matching. Colon-separated addresses do not match.
		Pattern p = Pattern.compile("[0-9a-fA-F]{2}-[0-9a-fA-F]{2}-[0-9a-fA-F]{2}-[0-9a-fA-F]{2}-[0-9a-fA-F]{2}-[0-9a-fA-F]{2}");
	    Matcher m = p.matcher( candidate);
	    return m.matches();
	}
}
