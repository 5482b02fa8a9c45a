package hui.surf.license;

import hui.surf.app.ShaperApp;
import platform.detect.os.Platform2;
import platform.detect.os.SettingsSink;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Scanner;

/**
 * Determines system/user/machine ids.
 */
public class SystemIdentifier {
	/**
	 * Used only when the local host lookup throws, so the fingerprint still has a hostname to fall
	 * back on.
	 */
	private static final String FALLBACK_HOSTNAME = "localhost.domain_not_set.invalid";
	private static String motherboardSerial = null;
	private static String macAddresses = null;
	private static String hostname = null;
	private static String username = null;
	private static boolean hostnameWarned = false;
	
	/**
	 * Initialize each of the identifiers.
	 */
	public static void refreshIdentifiers() {
		identifyMotherboard();
		identifyMacAddresses();
		identifyHostname();
		identifyUsername();
	}
	
	/**
	 * Returns a string that can generally uniquely identifies the current system/user.
	 * Motherboard is preferred, mac address is fallback, 
	 * hostname is last. If all else fails, return username.
	 */
	public static String getFingerprint() {
		// Every call re-runs all probes, so a fingerprint reflects the current hardware and
		// network state, not a cached one.
		refreshIdentifiers();
		String fingerprint = null;
		if (motherboardSerial != null) {
			fingerprint = motherboardSerial;
		} else if (macAddresses != null){
			// The hostname is joined with the MAC list, so changing either changes the
			// fingerprint. macAddresses is reset to "" rather than null, so after a refresh this
			// branch is taken even when no adapter was found.
			fingerprint = hostname + "-" + macAddresses;
		} else if (hostname != null) {
			fingerprint = hostname;
		} else { // none of the rest worked...
			fingerprint = username; 
		}
		return fingerprint;
	}
	
	/**
	 * Identifies the serial number of the motherboard.
	 */
	public static String identifyMotherboard() {
		// Reset first so a failed probe, or a Linux host where nothing is probed, leaves null and
		// the fingerprint falls through to the next source.
		motherboardSerial = null; // reset value
		Platform2.detect(new SettingsSink(){
			@Override
			public void onLinux(String os) { 
			}
			
			@Override
			public void onWindows(String os) {
				// wmic BIOS get serialnumber | grep -v "SerialNumber" 
				try {
					// output looks like's "\nSerialNumber\nPC123456"
					String[] cmd = new String[] {"wmic", "bios", "get", "serialnumber"};
					Process proc = Runtime.getRuntime().exec(cmd);
					// Closing stdin lets wmic finish, since it waits on input otherwise.
					proc.getOutputStream().close();
					Scanner in = new Scanner(proc.getInputStream());	
					// Skips the header token; the second whitespace-separated token is taken as
					// the serial.
					in.next(); // "SerialNumber"
					motherboardSerial = in.next().trim();
				} catch (Exception e) {
					ShaperApp.logExceptionWithMessage(e, "Unable to identify motherboard");
				}
			}
	
			@Override
			public void onMacOs(String os) {
				// ioreg -l | awk '/IOPlatformSerialNumber/ { print $4;}' | sed  's/\"//g'
				
				ProcessBuilder pb = new ProcessBuilder("bash", "-c", "ioreg -l | awk '/IOPlatformSerialNumber/ { print $4;}'");
				pb.redirectErrorStream(true);
				try {
					Process p = pb.start();
					BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
					// readLine returns null when ioreg prints nothing, and the resulting exception
					// is caught below, leaving the serial null.
					motherboardSerial = rd.readLine().trim().replace("\"", "");
					p.getInputStream().close();
					p.getOutputStream().close();
					p.getErrorStream().close();
				} catch (Exception e) {
					ShaperApp.logger.info("Unable to identify motherboard: " + e.getMessage());
				}
			}
		});
		return motherboardSerial;
	}
	
	
	/**
	 * Returns the system's hostname via a Java API call.
	 */
	public static String identifyHostname() {
		hostname = null; // reset value
		try {
			// A lookup failure falls back to the constant, so after this call the hostname is
			// never null.
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostname = FALLBACK_HOSTNAME;
			// The hostname is refreshed on every fingerprint call, so the flag keeps the warning
			// to the first failure per run.
			if (!hostnameWarned) {
				// just show the warning once 
				ShaperApp.logExceptionWithMessage(e, "Unable to identify hostname. Substituting: " + hostname);
				ShaperApp.logger.fine("SystemIdentifier.getHostname()="+hostname);
				hostnameWarned = true;
			}
		}
		return hostname;
	}
	
	/**
	 * Gets the current logged in username
	 */
	public static String identifyUsername() {
		username = System.getProperty("user.name");
		return username;
	}
	
	/**
	 * Loops through each HARDWARE/physical network adapter's mac address to
	 * generate a concatenated string uniquely identifying the current machine.
	 */
	public static String identifyMacAddresses() 	{
		// Starts empty, not null, so an empty result still counts as present in getFingerprint.
		macAddresses = "";
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			int i = 0;
			NetworkInterface nic = null;
			while (nics.hasMoreElements()) {
				nic = nics.nextElement();
				
				// HARDWARE ADDRESS
				byte[] raw = nic.getHardwareAddress();
				// Loopback and virtual interfaces may have no hardware address and are skipped.
				if (raw != null) {	
					// display as hex
					String mac = MacFormatter.format(raw);
					
					// filter out alias addresses
					// ex. 00-00-00-00-00-00-00-E0
					if (mac.compareTo("00-00-00-00-00-00-00-E0") == 0) {
						continue;
					}
					
					// Comma-separated in enumeration order, e.g. "AA-..-01,BB-..-02". Reordered
					// adapters give a different string.
					if (i > 0) {
						macAddresses += ",";
					}
					macAddresses += mac;
					i++;
				}
			}
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
		return macAddresses;
	}
	
	/**
	 * Returns true if the incoming string matches the fingerprint.
	 * @param key
	 */
	public static boolean isFingerprint(String key) {
		// Blank keys never match, even when the fingerprint itself is empty or blank.
		return (key != null && 
				!key.trim().isEmpty() &&
				key.equals(getFingerprint()));
	}
	
	
	
	public static void main(String[] args) {
		System.err.println("motherboard is " + identifyMotherboard());
		System.err.println("hostname is " + identifyHostname());
		System.err.println("mac is " + identifyMacAddresses());
		
		String mykey = SystemIdentifier.getFingerprint();
		System.err.println("fingerprint is " + mykey);
		// test it
		System.err.println("target? " + SystemIdentifier.isFingerprint(mykey));
		}
}
