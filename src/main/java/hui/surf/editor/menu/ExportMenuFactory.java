/*
 * Builds the Export menu: three view-export items (outline, profile, slice), an item for 3D file
 * export and a PDF item, each placed into a numbered slot of an ItemGroupMenu. License feature
 * flags read from ShaperApp decide, per item, whether it is enabled and whether its action runs
 * the export or a plan listener from LicenseActionFactory. View exports go through the frame's
 * exportView, file export through FileExportListener with the file export dialog, and PDF through
 * the PDF dialog with the frame's current board.
 */
package hui.surf.editor.menu;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.curve.ViewType;
import hui.surf.editor.ShaperFrame2;
import hui.surf.export.FileExportListener;
import hui.surf.export3.ExportDialog;
import hui.surf.export2.PdfExportDialog;
import hui.surf.gcode.Board;
import hui.surf.license.LicenseActionFactory;
import hui.surf.license.Plan;
import hui.surf.print.ErrorMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public class ExportMenuFactory {

		public final static String EXPORT_LABEL = "Export";

		public final static String OUTLINE_LABEL = "Outline";

		public static final String PROFILE_LABEL = "Profile";
		public static final String SLICE_LABEL = "Slice";

	private static final String PDF_LABEL = "Export PDF";


	private ShaperFrame2 frame;
	private PdfExportDialog pdfExporter;
	private ExportDialog fileExporter;


	public ExportMenuFactory( ShaperFrame2 frame, PdfExportDialog pdfExporter, ExportDialog fileExporter) {
		this.frame = frame;
		this.pdfExporter = pdfExporter;
		this.fileExporter = fileExporter;
	}

	
	/**
	 * Items are added in menu order outline, profile, slice, file export, PDF, while the group
	 * slots are first file export, second profile, third slice, fourth outline, fifth PDF. The
	 * icon is shared by the three view items.
	 */
	@SuppressWarnings("synthetic-access")
	public ItemGroupMenu createExportMenu( ImageIcon icon, boolean ok, Plan plan) {

		ItemGroupMenu exportMenu = new ItemGroupMenu(EXPORT_LABEL);		

		JMenuItem exportOutline = exportMenu.add( new JMenuItem( OUTLINE_LABEL, icon));
		JMenuItem exportProfile = exportMenu.add( new JMenuItem(PROFILE_LABEL, icon));
		JMenuItem exportSlice = exportMenu.add(new JMenuItem( SLICE_LABEL, icon));
		
		exportMenu.setSecondItem(exportProfile);
		exportMenu.setThirdItem(exportSlice);
		exportMenu.setFourthItem(exportOutline);
		
		exportProfile.addActionListener( new ExportActionListener( ViewType.PROFILE));
		exportSlice.addActionListener( new ExportActionListener( ViewType.SLICE));
		exportOutline.addActionListener( new ExportActionListener( ViewType.OUTLINE));

		JMenuItem fileExportMenuItem = createFileExportItem( plan, exportMenu); 
		exportMenu.add(fileExportMenuItem);

		JMenuItem pdfExportMenuItem = new JMenuItem(PDF_LABEL);
		
		boolean hasPdf = ShaperApp.isLicensed( FeatureFlag.PDF_EXPORTS);
		exportMenu.setFifthItem( pdfExportMenuItem);
		// A licensed PDF item opens the dialog only when a board is loaded, otherwise the no-board
		// message shows; an unlicensed one gets the plan listener instead.
		if ( hasPdf) {
			pdfExportMenuItem.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e) {
					Board board = frame.getBoard();
					if ( board == null) {
						ShaperApp.showNoBoardMessage();
					}
					else {
						pdfExporter.showExportDialog( board, frame);
					}
				}
			});
		} else {
			pdfExportMenuItem.addActionListener( LicenseActionFactory.createPlanListener(plan, "Export to a PDF File" ));
		}
		exportMenu.add(pdfExportMenuItem);



		// Enabled state is set from the same flags after the listeners are chosen; the three view
		// items share one flag.
		if ( ShaperApp.isLicensed( FeatureFlag.EXPORT_PROFILE_OUTLINE_SLICE)) {
			exportProfile.setEnabled(true);
			exportSlice.setEnabled(true);
			exportOutline.setEnabled(true);
		}
		else {
			exportProfile.setEnabled(false);
			exportSlice.setEnabled(false);
			exportOutline.setEnabled(false);
		}

		if ( ShaperApp.isLicensed( FeatureFlag.PDF_EXPORTS)) {
			pdfExportMenuItem.setEnabled(true);
		}
		else {
			pdfExportMenuItem.setEnabled(false);
		}
		// File export is enabled when any one of the OBJ, STEP or STL flags is licensed.
		if ( ! ( ShaperApp.isLicensed( FeatureFlag.OBJ_EXPORTS) 
				|| ShaperApp.isLicensed( FeatureFlag.STEP_EXPORTS)
				|| ShaperApp.isLicensed( FeatureFlag.STL_EXPORTS))) {
			fileExportMenuItem.setEnabled(false);
		}
		else {
			fileExportMenuItem.setEnabled(true);
		}

		return exportMenu;
	}


	/**
	 * Creates the file export item, titled by buildExportTitle, and puts it in the group's first
	 * slot; with none of the three 3D flags licensed its action is the plan listener.
	 */
	private JMenuItem createFileExportItem(Plan plan, ItemGroupMenu exportMenu) {
		String itemText = buildExportTitle();

  		JMenuItem fileExportMenuItem = new JMenuItem(itemText);
  		exportMenu.setFirstItem(fileExportMenuItem);

		boolean isOk = ShaperApp.isLicensed( FeatureFlag.STEP_EXPORTS)
				|| ShaperApp.isLicensed( FeatureFlag.OBJ_EXPORTS)
				|| ShaperApp.isLicensed( FeatureFlag.STL_EXPORTS);

		if ( ! isOk) {
			fileExportMenuItem.addActionListener( LicenseActionFactory.createPlanListener(plan, "3D File Export" ));
		}
		else {
			fileExportMenuItem.addActionListener( new FileExportListener( frame, fileExporter));
		}

		return fileExportMenuItem;
	}

	/**
	 * Lists the licensed formats in the fixed order STL, OBJ, STP after the prefix, separated by a
	 * comma and space. Example: STL and STEP licensed gives "Export STL, STP"; none licensed
	 * leaves only the prefix with its trailing space.
	 */
	private String buildExportTitle() {
		final String EXPORT_PREFIX = "Export ";

		StringBuilder sb = new StringBuilder(EXPORT_PREFIX);
		Vector<String> hasFeatures = new Vector<String>();

		if ( ShaperApp.isLicensed( FeatureFlag.STL_EXPORTS)) {
			hasFeatures.add( "STL");
		}
		if ( ShaperApp.isLicensed( FeatureFlag.OBJ_EXPORTS)) {
			hasFeatures.add( "OBJ");
		}
		if ( ShaperApp.isLicensed( FeatureFlag.STEP_EXPORTS)) {
			hasFeatures.add( "STP");
		}

		for ( int ix=0; ix < hasFeatures.size(); ++ix) {
			if ( ix == 0) {
				sb.append( hasFeatures.get(ix));
			}
			else {
				sb.append( ", " + hasFeatures.get(ix));
			}
		}

		return sb.toString();
	}

	/**
	 * Exports one view type through the frame; an IOException is logged with its detail and the
	 * user sees a generic file-not-saved error.
	 */
	private class ExportActionListener implements ActionListener {
		ViewType exportType;
		private ExportActionListener(ViewType t) {
			this.exportType= t;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				frame.exportView( exportType);
			} catch (IOException e1) {
				ShaperApp.logger.warning( ErrorMessages.getErrorMessageFor( ErrorMessages.IO_SAVE_ERROR, e1.getMessage()));
				frame.showError( ErrorMessages.getErrorMessage(ErrorMessages.FILE_NOT_SAVED_ERROR));
			}
		}
	}

}
