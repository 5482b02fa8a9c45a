/*
 * Opens a URL in the system's default browser through the AWT desktop; on any failure it shows a
 * dialog asking the user to go there by hand.
 */
package hui.surf.print;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

public class BrowserLauncher {

	public static void openInBrowser(String inUrl) {
		try {
			Desktop.getDesktop().browse(new URI(inUrl));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Unable to open " + inUrl
					+ "\n" + "Please open your browser and navigate there yourself.");
		}
	}

	public static void main(String[] argv) {
		String url = "http://foamcutter.example";
		openInBrowser(url);
	}

}
