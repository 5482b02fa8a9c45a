/*
 * Positions a dialog relative to the main application frame, then shows it.
 */
package hui.surf.dialog;

import hui.surf.app.ShaperApp;

import javax.swing.JDialog;

public class DialogUtils {
    public static void show(JDialog dialog){
        dialog.setLocationRelativeTo(ShaperApp.frame);
        dialog.setVisible(true);
    }
}
