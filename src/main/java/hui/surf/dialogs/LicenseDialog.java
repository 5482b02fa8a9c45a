/*
 * Shows a fixed-size dialog with a picture on the left, a thank-you message with contact links on
 * the right, and an OK button that closes it. The constructor builds everything, and main only
 * creates and shows the dialog so it can be viewed on its own.
 */
package hui.surf.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import hui.surf.app.ShaperApp;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class LicenseDialog extends JDialog {

  private final JPanel  contentPanel  = new JPanel();

  /**
   * Standalone launcher. Any exception thrown while building or showing the dialog is logged
   * through ShaperApp and also printed to standard error.
   */
  public static void main(String[] args) {
    try {
      LicenseDialog dialog = new LicenseDialog();
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.setVisible(true);
    } catch (Exception e) {
      ShaperApp.logError(e);
      e.printStackTrace();
    }
  }

  /**
   * Create the dialog.
   */
  public LicenseDialog() {
    setTitle("License Installed");
    setBounds(100, 100, 463, 321);
    this.getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    this.getContentPane().add(contentPanel, BorderLayout.CENTER);
    // With a null layout, the child bounds below are absolute pixels. The image spans x 6 to 263,
    // so the message starts at x 275 to sit beside it.
    contentPanel.setLayout(null);
    {
      JLabel messageLabel = new JLabel("<html>\nThanks for the support! If you need anything just ask.<br><br>\n\n<a href=\"mailto:alex@vendor.example\">alex@vendor.example</a><br>\n<a href=\"mailto:sam@vendor.example\">sam@vendor.example</a>\n</html>\n");
      messageLabel.setBounds(275, 38, 182, 154);
      contentPanel.add(messageLabel);
    }
    {
      JLabel imageLabel = new JLabel("New label");
      // The leading slash makes the path resolve from the classpath root rather than from this
      // class's package.
      imageLabel.setIcon(new ImageIcon(LicenseDialog.class.getResource("/images/TheBird256.png")));
      imageLabel.setBounds(6, 6, 257, 254);
      contentPanel.add(imageLabel);
    }
    {
      JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
      {
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dispose();
          }
        });
        okButton.setActionCommand("OK");
        buttonPane.add(okButton);
        // Pressing Enter anywhere in the dialog fires OK, which disposes the window.
        this.getRootPane().setDefaultButton(okButton);
      }
    }
  }

}
