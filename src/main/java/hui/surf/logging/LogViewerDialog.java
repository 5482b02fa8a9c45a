/*
 * Shows the application's log file in a scrollable text area. The dialog opens with a placeholder,
 * which loadLog replaces with the file's text or an error note.
 */
package hui.surf.logging;

import hui.surf.app.ShaperApp;

import java.io.FileNotFoundException;
import java.util.Scanner;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogViewerDialog extends JDialog {
	private JTextArea textArea;
	
	public LogViewerDialog() {
		textArea = new JTextArea("Loading...");
		add(new JScrollPane(textArea));
		setSize(940, 600);
	}
	
	public void loadLog() {
		String log;
		try {
			// With the \Z delimiter, next() returns everything up to the end of input as one
			// token.
			log = new Scanner(ShaperApp.getLogFile()).useDelimiter("\\Z").next();
		} catch (FileNotFoundException e) {
			ShaperApp.logger.log(Level.SEVERE, e.getMessage(), e);
			log = "Unable to read log.\n\n" + e.getMessage();
		}
		textArea.setText(log);
	}
}
