package hui.surf.dialogs;

import hui.surf.app.ShaperApp;
import hui.surf.editor.VersionInfo;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog {
	/**
	 * The credit text is split across two constants because each is shown in its own single-line
	 * label of fixed width, and such a label does not wrap.
	 */
	private static final String developedBy = "Developed by Alex Morgan, Sam Morgan,";
	private static final String developersContinued = "Chris Taylor, Pat Lee, Robin Clark and Jamie Fox.";
	private static final String copyrightNotice = "Copyright \u00A9 Board Designer 2001 - 2018, All Rights Reserved";

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Creating the dialog inside invokeLater keeps Swing construction on the event dispatch
		// thread; any exception is logged through ShaperApp and printed rather than escaping the
		// runnable.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					AboutDialog dialog = new AboutDialog();
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setVisible(true);
				} catch (Exception e) {
					ShaperApp.logError(e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the dialog.
	 */
	public AboutDialog() {
		setBounds(100, 100, 440, 300);
		setBounds(100, 100, 440, 330);
		// With a null layout, every component added below needs explicit bounds, because without
		// them it has zero size and does not appear.
		getContentPane().setLayout(null);

		// This is the running top edge for each row. It goes 16, 116, 132, 160, 237 and 267 as the
		// increments below are applied, which keeps every row inside the 330 pixel window height.
		int ypos = 16;

		JLabel label = new JLabel();
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
				// The link target is read from the settings on each click, not when the dialog is
				// built.
				ShaperApp.openLink(ShaperApp.settings.getBaseUrl());
			}
		});
		label.setIcon(new ImageIcon(ResourceAnchor.class.getResource("/images/logo.png"))); //$NON-NLS-1$
		label.setBounds(93, 20, 410, 70);

		// The logo label is wrapped in a panel whose default flow layout centres it within the 410
		// pixel wide strip.
		JPanel panel = new JPanel();
		panel.setBounds(6, ypos, 410, 70);
		panel.add(label);
		getContentPane().add(panel);

		JLabel developedByLabel = new JLabel(developedBy);
		developedByLabel.setFont(new Font("Lucida Grande", Font.BOLD, 12));
		developedByLabel.setHorizontalAlignment(SwingConstants.CENTER);
		ypos += 100;
		developedByLabel.setBounds(6, ypos, 438, 16);
		getContentPane().add(developedByLabel);

		JLabel developersContinuedLabel = new JLabel(developersContinued);
		developersContinuedLabel.setFont(new Font("Lucida Grande", Font.BOLD, 12));
		developersContinuedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		ypos += 16;
		developersContinuedLabel.setBounds(6, ypos, 438, 16);
		getContentPane().add(developersContinuedLabel);

		JTextArea textArea = new JTextArea();
		textArea.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		// A non-opaque, non-editable text area serves as a multi-line label; word wrap keeps words
		// whole within its 359 pixel width.
		textArea.setOpaque(false);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setText(
				"With significant contributions by Dana White, Lee Brooks, Max Hill, Kim and Terry Stone, Jordan (Sunny) Reed, and many many others.\nAloha guys and thank you for your support!\n\nIcons courtesy of www.glyphicons.com");
		ypos += 28;
		textArea.setBounds(50, ypos, 359, 88);
		getContentPane().add(textArea);

		// The version text is fetched once, when the dialog is built.
		final String fullVersion = VersionInfo.getFullVersion();
		String versionDisplay = "Version: " + fullVersion;
		JLabel versionLabel = new JLabel(versionDisplay);
		versionLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		ypos += 77;
		versionLabel.setBounds(50, ypos, 289, 16);
		getContentPane().add(versionLabel);

		JTextArea copyrightLabel = new JTextArea();
		copyrightLabel.setAlignmentX(0.5f);
		copyrightLabel.setWrapStyleWord(true);
		copyrightLabel.setText(copyrightNotice);
		copyrightLabel.setOpaque(false);
		copyrightLabel.setLineWrap(true);
		copyrightLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		copyrightLabel.setEditable(false);
		ypos += 30;
		copyrightLabel.setBounds(50, ypos, 289, 16);
		getContentPane().add(copyrightLabel);

	}
}
