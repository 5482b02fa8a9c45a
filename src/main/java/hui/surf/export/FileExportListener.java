package hui.surf.export;

import hui.surf.app.ShaperApp;
import hui.surf.editor.ShaperFrame2;
import hui.surf.export3.ExportDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Opens the 3D file export dialog for the frame's current board, with an output name taken from
 * the board file.
 */
public class FileExportListener implements ActionListener
   {
   private final ShaperFrame2 frame;
   private final ExportDialog dialog;

   public FileExportListener (ShaperFrame2 frame, ExportDialog dialog)
      {
      this.frame = frame;
      this.dialog = dialog;
      }

   /**
    * Shows the no-board message when there is no board; otherwise names the output after the
    * board file, brings the options up to date and shows the dialog.
    */
   @Override
   public void actionPerformed (ActionEvent e)
      {
      // Without a board the dialog is never opened and the output name is left as it was.
      if (frame.getBoard () == null)
         {
         ShaperApp.showNoBoardMessage ();
         return;
         }
      // Only the last extension is cut off the path: /boards/fish.v2.brd becomes /boards/fish.v2.
      File boardFile = frame.getCurrentFile ();
      // An unsaved board keeps the last output name; the dialog then appends the format's
      // extension to it.
      if (boardFile != null)
         dialog.setOutputPath (boardFile.getPath ().replaceFirst ("[.][^.]+$", ""));
      // The options are refreshed each time, before the dialog shows, so they match the board as
      // it is now.
      dialog.refreshOptions ();
      dialog.setVisible (true);
      }
   }
