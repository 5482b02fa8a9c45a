/*
 * Checks for a newer release in the background and shows the outcome by switching between the
 * cards of a CardLayout on the content pane. The pending card has an indeterminate progress bar,
 * the available card has a download button, and the current card reports an up-to-date install.
 * The constructor builds all three cards and then starts the check itself, so the check is already
 * running when the caller shows the dialog. The worker thread calls the shared update checker,
 * then hands the result back to the Swing event thread. That thread picks the card, or on any
 * exception shows an error message and disposes the dialog.
 */
package hui.surf.dialogs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import hui.surf.app.ShaperApp;
import hui.surf.release.UpdateInfo;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class UpdateDialog extends JDialog {
  private final JPanel progressPanel = new JPanel();
  private final Container container;
  /**
   * Zero gaps. The first card added, pending, stays shown until a show call switches it.
   */
  private final CardLayout cardLayout = new CardLayout(0, 0);
  private JLabel statusLabel;
  private JButton downloadButton;

  public static void main(String[] args) {
    try {
      UpdateDialog dialog = new UpdateDialog();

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
  public UpdateDialog() {
    container = this.getContentPane();

    setBounds(100, 100, 418, 154);
    getContentPane().setLayout(cardLayout);

    JPanel pendingUpdatePanel = new JPanel();
    // The card names pending, available and current are the keys later passed to cardLayout.show.
    getContentPane().add(pendingUpdatePanel, "pending");

    pendingUpdatePanel.setLayout(new BorderLayout(0, 0));
    {
      JPanel buttonPane = new JPanel();
      pendingUpdatePanel.add(buttonPane, BorderLayout.SOUTH);
      buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      {
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            close();
          }
        });
        cancelButton.setActionCommand("Cancel");
        buttonPane.add(cancelButton);
      }
    }
    pendingUpdatePanel.add(progressPanel, BorderLayout.CENTER);
    progressPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
    {
      JPanel checkingPanel = new JPanel();
      progressPanel.add(checkingPanel);
      checkingPanel.setLayout(new MigLayout("", "[][]", "[][]"));
      checkingPanel.add(new JLabel("Checking for updates..."), "cell 0 0");

      JProgressBar progressBar = new JProgressBar();
      checkingPanel.add(progressBar, "cell 0 1");
      // Indeterminate mode animates without needing a progress value.
      progressBar.setIndeterminate(true);
    }

    JPanel updateAvailablePanel = new JPanel();
    getContentPane().add(updateAvailablePanel, "available");
    updateAvailablePanel.setLayout(new BorderLayout(0, 0));

    JPanel panel = new JPanel();
    updateAvailablePanel.add(panel, BorderLayout.SOUTH);
    panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

    JButton cancelButton = new JButton("Close");
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        close();
      }
    });
    cancelButton.setActionCommand("Cancel");
    panel.add(cancelButton);

    JPanel availableContentPanel = new JPanel();
    updateAvailablePanel.add(availableContentPanel, BorderLayout.CENTER);
    availableContentPanel.setLayout(new MigLayout("", "[418px]", "[16px][49px]"));

    statusLabel = new JLabel("A new version of Wave Designer has been released!");
    statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    availableContentPanel.add(statusLabel, "cell 0 0,growx,aligny top");

    downloadButton = new JButton("Download Update");
    downloadButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The download page is opened first, and the dialog is then hidden and disposed.
        downloadUpdate();
        close();
      }
    });
    availableContentPanel.add(downloadButton, "cell 0 1,alignx center,growy");

    JPanel noUpdateAvailablePanel = new JPanel();
    getContentPane().add(noUpdateAvailablePanel, "current");
    noUpdateAvailablePanel.setLayout(new BorderLayout(0, 0));

    JPanel currentButtonPane = new JPanel();
    noUpdateAvailablePanel.add(currentButtonPane, BorderLayout.SOUTH);
    currentButtonPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

    JButton closeButton = new JButton("Close");
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    });
    currentButtonPane.add(closeButton);

    JPanel currentContentPanel = new JPanel();
    noUpdateAvailablePanel.add(currentContentPanel, BorderLayout.CENTER);
    currentContentPanel.setLayout(new MigLayout("", "[297px]", "[16px]"));

    JLabel lblYoureAlreadyRunning = new JLabel("You're already running the latest version of Wave Designer");
    currentContentPanel.add(lblYoureAlreadyRunning, "cell 0 0,alignx center,aligny top");

    checkForUpdates();
  }

  private void checkForUpdates() {
    // Runs the update check off the event thread, so the dialog stays responsive while it waits.
    new Thread(new Runnable() {
      public void run() {
        try {
          ShaperApp.updateChecker.checkForUpdate();

          // The result is read and the card switched on the event thread through invokeLater,
          // since Swing components are to be changed only there.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              if (ShaperApp.updateChecker.isUpdateAvailable()) {
                showUpdateAvailable();
              } else {
                showUpToDate();
              }
            }
          });
        } catch (Exception e) {
          // Any exception from the check is logged and turned into the server-error message.
          ShaperApp.logExceptionWithMessage(e, "Unable to check for updates");
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              showServerError();
            }
          });
        }
      }
    }).start();
  }

  private void downloadUpdate() {
    ShaperApp.updateChecker.openDownloadPage();
  }

  final void showUpdateAvailable() {
    UpdateInfo updateInfo = ShaperApp.updateChecker.getLatest();
    // For example, a latest version of 2.1 makes the button read Download v2.1.
    downloadButton.setText("Download v" + updateInfo.version);
    cardLayout.show(getContentPane(), "available");
  }

  final void showUpToDate() {
    cardLayout.show(getContentPane(), "current");
  }

  final void showServerError() {
    // The message dialog blocks until it is acknowledged, and then this dialog is disposed without
    // ever leaving the pending card.
    JOptionPane.showMessageDialog(this, "Unable to reach server.  Please check again later.");
    dispose();
  }

  private void close() {
    // Every close button and the download action end here, hiding the dialog before disposing it.
    setVisible(false);
    dispose();
  }
}
