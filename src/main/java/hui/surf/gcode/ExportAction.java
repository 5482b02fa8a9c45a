package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Slice;
import hui.surf.board.FileConstants;
import hui.surf.curve.ViewType;
import hui.surf.editor.ShaperFrame2;
import hui.surf.print.ErrorMessages;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Controller for exporting outline, profile or slice files.
 */
public class ExportAction {
	
	/** Board being exported. */
	Board model = null;
	/** Most recent save directory. */
	String lastDir;
	/** Default save directory. */
	String defaultDir;
	/** Where to save the last used directory. */
	Preferences prefs;
	
	Slice curve;
	/** Window that requests the save. */
	ShaperFrame2 frame;

	/**
	 * Create a new saver.
	 * @param model model being saved.
	 * @param defaultDir default value for window.
	 */
	public ExportAction(Board model, Slice curve, String defaultDir,
			Preferences prefs, ShaperFrame2 frame) {
		this.model = model;
		// "partsDir" is the same key that export writes after a file is chosen.
		lastDir = prefs.get("partsDir", null);
		this.defaultDir = defaultDir;
		this.prefs = prefs;
		this.frame = frame;
		this.curve = curve;
	}

	/**
	 * Real save.
	 */
	public boolean export(ViewType type) throws IOException {
		if (model == null) {
			ShaperApp.showNoBoardMessage();
			// With no board this returns true after the message, the same value as a completed
			// export.
			return true;
		}
		if (lastDir == null) {
			lastDir = defaultDir;
		}

		File file = null;
		JFileChooser fc = null;
	
		if (lastDir != null) {
			fc = new JFileChooser(lastDir);
		} else {
			fc = new JFileChooser();
		}
		String fType = null;
		String description = null;
		
		if (type == ViewType.OUTLINE) {
			description = "Outline Files (*.otl)";
			fType = FileConstants.OTL;

		} else if (type == ViewType.PROFILE) {
			description = "Profile Files (*.pro)";
			fType = FileConstants.PROFILE;

		} else if (type == ViewType.SLICE) {
			description = "Slice Files (*.slc)";
			fType = FileConstants.SLICE;

		} else {
			// Any other view type throws before a dialog is shown.
			throw new IllegalArgumentException(
					ErrorMessages.getErrorMessageFor(
							-3, type.toString()));
		}
	

		
		fc.addChoosableFileFilter(new FileConstants(description, fType));
		
		int returnVal = fc.showDialog(frame, "Export");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = fc.getSelectedFile();
			// The directory is stored before the overwrite question, so it is kept even when the
			// user answers No.
			defaultDir = file.getParent();
			prefs.put("partsDir", defaultDir);
			if (!fType.equals(FileConstants.extensionOf(file))) {
				// The type extension is appended, for example "fin" becomes "fin.<fType>". The
				// appended name is the one checked for an existing file.
				file = new File(file.getCanonicalPath() +
					"." + fType);
			}
			if (file.exists()) {
				Object[] options = { "Yes", "No" };
				int n = JOptionPane.showOptionDialog(frame,
						"The file already exists. Overwrite?",
						"File Exists", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[0]);
				// Closing the dialog gives neither option and is treated as No.
				if (n == JOptionPane.YES_OPTION) {
					// Fall through to save the file
					frame.setStatus("You choose yes");
				} else {
	
					frame.setStatus("You choose no");
					return false;
				}
				
			}
			// New file or overwriting
			// Here's where to export each type of file
		   if (type == ViewType.OUTLINE) {
			   BoardFile.writeOutline(model.getOutline(), file);
		   } else if (type == ViewType.PROFILE) {
			   BoardFile.writeProfiles(model.getDeck(), model.getBottom(), file);
		   } else {
			   // Only SLICE can reach here, because other types threw earlier.
			   BoardFile.writeSliceFile(curve, file);
		   }
			frame.setStatus(ErrorMessages.getErrorMessage(ErrorMessages.FILE_SAVED));
			return true;
		}
		// Cancelling the chooser returns false without writing.
		return false;
	}
}
