/*
 * Runs PDF export from the editor. The constructor builds, once, a scrolling settings panel with
 * four section panels, colors, grid and a pages-versus-files choice. showExportDialog attaches
 * that panel as the accessory of a save chooser and stores the board. Approving first runs
 * PdfFileChooser.approveSelection, which appends the extension and confirms overwrites. Only then
 * does the listener call exportTo, which hands the board, file and settings to PdfExporter, adds
 * each enabled section and writes.
 */
package hui.surf.export2;

import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.export.PdfExporter;
import hui.surf.export2.PageSettingsPanel.Section;
import hui.surf.editor.ShaperFrame2;
import hui.surf.gcode.Board;
import hui.surf.print.ErrorMessages;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PdfExportDialog {
	private static final String exportTitle = "Export PDF";
	private Board board;
	/**
	 * Appended directly after the file name, both for the suggested name and in approveSelection.
	 */
	private static String extension = BoardTypeLabels.primarySuffix(BoardType.PDF);
	private final PageSettingsPanel outlineSettings = new PageSettingsPanel(Section.OUTLINE);
	private final PageSettingsPanel profileSettings = new PageSettingsPanel(Section.PROFILE);
	private final PageSettingsPanel slicesSettings = new PageSettingsPanel(Section.SLICES);
	private final PageSettingsPanel individualSlicesSettings = new PageSettingsPanel(Section.INDV_SLICES);
	private final ColorSettingsPanel colorSettings = new ColorSettingsPanel();
	private final GridSettingsPanel gridSettings = new GridSettingsPanel();
	private final JRadioButton asPagesButton = new JRadioButton("As Pages");
	private final JRadioButton individualFilesButton = new JRadioButton("As Individual Files");
	private JScrollPane scrollPane;
	public PdfExportDialog(){
		buildPanel();
	}
	
	/**
	 * Brings up the file chooser dialog. If the user enters a file name without the
	 * ".pdf" extension, it gets appended.
	 */
	public void showExportDialog(Board board, ShaperFrame2 frame){
		// The suggested name comes from the current file, so an unsaved board is saved first. On
		// OK it saves and calls itself again, which opens the chooser if a file now exists or asks
		// again if not; Cancel just returns.
		if (frame.getCurrentFile() == null){
			int ret = JOptionPane.showConfirmDialog(frame,
					"Board file must be saved before a PDF can be exported",
					"PDF Export", JOptionPane.OK_CANCEL_OPTION );
			if (ret == JOptionPane.OK_OPTION ) frame.saveBoard();
			if (ret == JOptionPane.OK_OPTION ) showExportDialog(board, frame);
			return;
		}
		PdfFileChooser chooser = new PdfFileChooser();
		this.board = board;
		DateFormat df = new SimpleDateFormat("yyMMdd");
		Date today = new Date();
		
		chooser.setPreferredSize(new Dimension(990,745));
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setAcceptAllFileFilterUsed(false);
		String exportExtension = BoardTypeLabels.primaryExportSuffix(BoardType.PDF);  // no period
		String desc = "Adobe PDF";
		chooser.setFileFilter( new FileNameExtensionFilter(desc, exportExtension));
		chooser.setAccessory(scrollPane);

		chooser.setCurrentDirectory(PreferenceStore.getLastOpenDir());
		chooser.setDialogTitle(exportTitle);
		// The regex strips only the last extension, so "a.b.c" becomes "a.b" and a name with no
		// period stays whole. The date as two-digit year, month and day and then the extension are
		// added after an underscore.
		String filename = frame.getCurrentFileName().replaceFirst("[.][^.]+$", ""); 
		String selectedFilename = filename + "_" + df.format(today) + extension;
		chooser.setSelectedFile(new File(selectedFilename));
		
		// Cancel also fires this listener, but only APPROVE_SELECTION exports. Export failures are
		// logged and shown in a message rather than thrown, and the chooser is hidden either way.
		chooser.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if (arg0.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)){
					try {
						 exportTo(chooser.getSelectedFile());
					} catch (Exception e){
						ShaperApp.logError(e);
						e.printStackTrace();
						JOptionPane.showMessageDialog(chooser,
								"The PDF could not be written: " + e,
								exportTitle, JOptionPane.ERROR_MESSAGE);
					}
				}
				chooser.setVisible(false);
			}});
		chooser.showSaveDialog(frame);
	}
	
	/**
	 * The sections are stacked vertically with 16-pixel gaps in a 400x400 scroll pane that always
	 * shows a vertical bar and never a horizontal one. "As Pages" starts selected in the
	 * two-button group.
	 */
	private void buildPanel(){
		// Stick all the panels in one panel
		JPanel overallPanel = new JPanel();
		overallPanel.setLayout(new BoxLayout(overallPanel, BoxLayout.Y_AXIS));
		overallPanel.setBorder(new EmptyBorder(8,8,8,8));
		
		scrollPane = new JScrollPane(overallPanel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setPreferredSize(new Dimension(400, 400));
		overallPanel.add(outlineSettings.getPanel());
		overallPanel.add(Box.createRigidArea(new Dimension(1, 16)));
		overallPanel.add(profileSettings.getPanel());
		overallPanel.add(Box.createRigidArea(new Dimension(1, 16)));
		overallPanel.add(slicesSettings.getPanel());
		overallPanel.add(Box.createRigidArea(new Dimension(1, 16)));
		overallPanel.add(individualSlicesSettings.getPanel());
		overallPanel.add(Box.createRigidArea(new Dimension(1, 16)));
		overallPanel.add(colorSettings.getPanel());
		overallPanel.add(Box.createRigidArea(new Dimension(1, 16)));
		overallPanel.add(gridSettings.getPanel());
		overallPanel.add(Box.createRigidArea(new Dimension(1, 16)));
		
		ButtonGroup withinFileGroup = new ButtonGroup();
		withinFileGroup.add(asPagesButton);
		withinFileGroup.add(individualFilesButton);
		asPagesButton.setSelected(true);
		JPanel fileButtonPanel = new JPanel(new GridLayout(1,2));
		fileButtonPanel.add(asPagesButton);
		fileButtonPanel.add(individualFilesButton);
		overallPanel.add(fileButtonPanel);
		overallPanel.add(Box.createRigidArea(new Dimension(1, 16)));
	}
	
	/**
	 * Sections are added in this order: outline, profile, combined slices, then individual slices.
	 * An unchecked section is skipped. Only the individual-files radio is read, since "As Pages"
	 * is its complement in the group.
	 */
	private void exportTo(File file) throws IOException {
		PdfExporter pdfWriter = new PdfExporter(board,file,individualFilesButton.isSelected(),
																	colorSettings,gridSettings);
		if ( outlineSettings.isIncluded()) pdfWriter.addSection(outlineSettings);
		if ( profileSettings.isIncluded()) pdfWriter.addSection(profileSettings);
		if ( slicesSettings.isIncluded()) pdfWriter.addSection(slicesSettings);
		if ( individualSlicesSettings.isIncluded()) pdfWriter.addSection(individualSlicesSettings);
		pdfWriter.write();
	}

	/**
	 * The extension is appended before the overwrite check, so typing "plan" is checked as "plan"
	 * plus the extension. Only a Yes answer or a new file reaches super.approveSelection, which
	 * fires the approve action. No, or closing the prompt, leaves the chooser open with nothing
	 * exported.
	 */
	static class PdfFileChooser extends JFileChooser {
		private static final long serialVersionUID = 1L;

		@Override
		public void approveSelection(){
			File  selectedFile = getSelectedFile();
			if ( selectedFile == null) return;

			if (!selectedFile.getAbsolutePath().endsWith(extension)) {
				selectedFile = new File(selectedFile.getAbsolutePath() + extension);
				setSelectedFile(selectedFile);
			}

			if (selectedFile.exists() && getDialogType() == SAVE_DIALOG) {
				int result = JOptionPane.showConfirmDialog(this,
						ErrorMessages.getErrorMessage(ErrorMessages.FILE_EXISTS),
						"Existing file",
						JOptionPane.YES_NO_OPTION);

				switch (result) {
				case JOptionPane.YES_OPTION:
					super.approveSelection();
					return;
				case JOptionPane.NO_OPTION:
					return;
				case JOptionPane.CLOSED_OPTION:
					return;
				}
			}
			super.approveSelection();
		}
	}
}
