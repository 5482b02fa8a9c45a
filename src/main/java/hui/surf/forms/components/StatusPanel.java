/*
 * Shows a status message that is cleared after a delay. Each call to showStatus starts a
 * background thread that sleeps for the delay and then empties the label unless a newer message
 * has replaced it.
 */
package hui.surf.forms.components;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A status panel that displays for a bit, than erases itself.
 */
public class StatusPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private String message;
	/**
	 * Read by each timer thread only when it starts sleeping.
	 */
	private int delaySeconds = 10;
	private JLabel statusLabel;

	private Thread clearThread;

	public StatusPanel() {
		initialize();
	}

	public void initialize() {
		statusLabel = new JLabel();
		setStatus("Status");
		statusLabel.setFont(new Font("Serif", Font.ITALIC, 14));
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(statusLabel);
		setBorder(BorderFactory.createEtchedBorder());
	}

	public int setDelaySeconds(int seconds) {
		return delaySeconds = seconds;
	}

	public String setStatus(String status) {
		statusLabel.setText(status);
		return message = status;
	}

	public String getStatus() { return message; }

	public String showStatus(final String status) {
		setStatus(status);

		// Interrupting the older timer ends it early, so it cannot clear the message being shown
		// now.
		if (clearThread != null)
			clearThread.interrupt();

		clearThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Converts seconds to milliseconds: the default 10 gives 10000.
					Thread.sleep(1000 * delaySeconds);
					// Compares by reference, so only the same String object passed in is cleared,
					// never a later message.
					if (getStatus() == status)
						setStatus("");
				} catch (InterruptedException ie) {}
			}
		});
		clearThread.start();
		return status;
	}
}
