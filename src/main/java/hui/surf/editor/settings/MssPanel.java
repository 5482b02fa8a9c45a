/*
 * Builds the panel that picks, uses, saves and deletes named MSS settings sets kept by MssPrefs.
 * When licensed, it also imports and exports these sets and the whole preferences store. Every
 * button and the editable combo box report to actionPerformed, which routes first by event source
 * and then by action command. The combo box text is the working name: useSelected loads that set
 * into the editor and applies it, while the save paths write the current board's machine
 * parameters under it. lastSelected holds the last set used successfully, so combo events that
 * name it again do nothing.
 */
package hui.surf.editor.settings;

import hui.surf.app.FeatureFlag;
import hui.surf.app.PreferenceTransfer;
import hui.surf.app.ShaperApp;
import hui.surf.editor.EditorView;
import hui.surf.editor.TooltipHelper;
import hui.surf.editor.TooltipHelper.TooltipKey;
import hui.surf.gcode.Board;
import hui.surf.mss.MssPrefs;
import hui.surf.mss.MssSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class MssPanel extends SettingsSink implements ActionListener {

	public static final String exportMssText = "Export MSS";
	public static final String importMssText = "Import MSS";
	public static final String comboBoxName = "ComboBox";
	public static final String useMssText = "Use MSS";
	public static final String saveMssText = "Save MSS";
	public static final String deleteMssText = "Delete MSS";
	private static final String comboBoxChangedCommand = "comboBoxChanged";
	private static final String comboBoxEditedCommand = "comboBoxEdited";
	private static final String setDefaultValuesCommand = "setDefaultValues";
	private static final String saveMssTitle = "Save MSS";
	public static final String exportMssCommand = "EXPORT_MSS";
	public static final String importMssCommand = "IMPORT_MSS";
	public static final String exportPrefsText = "Export Prefs";
	public static final String importPrefsText = "Import Prefs";
	public static final String clearPrefsText = "Clear Prefs";
	public static final String clearPrefsCommand = "Clear Preferences";
	public static final String exportPrefsCommand = "Export Preferences";
	public static final String importPrefsCommand = "Import Preferences";

	/**
	 * Set only while applyComboSelection is saving; while it is true, saveSelected returns true
	 * without saving. It is static, so every MssPanel shares it.
	 */
	private static boolean saving = false;

	/**
	 * Name of the MSS last applied by useSelected. It starts empty and is not changed by saving or
	 * deleting.
	 */
	private String lastSelected = "";

	private EditorView editor;

	private JComboBox<String> mssComboBox;

	private JButton useButton;

	private JButton saveButton;

	private JButton deleteButton;

	/**
	 * Invisible, and added only with the import/export buttons, where its bottom edge anchors the
	 * Clear Prefs button one row below Delete.
	 */
	private JButton spacerButton = new JButton("      ");

	/** Shows the import/export buttons regardless of the licensed features. */
	private boolean showAllOptions = false;

	public MssPanel(EditorView editor) {
		this.editor = editor;
		setOpaque(false);
		buildLayout();
	}

	/**
	 * Puts the combo box across the top with 16 px insets, and the Use, Save and Delete buttons on
	 * one row 6 px below it. Delete lines up with the combo's left edge, Save with its right edge,
	 * and Use sits 6 px left of Save. Without the multiple-MSS license, the combo box and Delete
	 * are disabled.
	 */
	private void buildLayout() {
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		mssComboBox = new JComboBox<>(createModel());
		mssComboBox.setName(comboBoxName);
		mssComboBox.setToolTipText("Choose MSS to use");
		mssComboBox.setEditable(true);
		mssComboBox.addActionListener(this);
		layout.putConstraint(SpringLayout.NORTH, mssComboBox, 16,
				SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, mssComboBox, 16,
				SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, mssComboBox, -10,
				SpringLayout.EAST, this);
		add(mssComboBox);

		useButton = new JButton(useMssText);
		useButton.setName(useMssText);
		useButton.setToolTipText("Use selected MSS");
		useButton.addActionListener(this);
		layout.putConstraint(SpringLayout.NORTH, useButton, 6,
				SpringLayout.SOUTH, mssComboBox);
		add(useButton);

		saveButton = new JButton(saveMssText);
		saveButton.setName(saveMssText);
		saveButton.setToolTipText("Save to selected MSS");
		saveButton.addActionListener(this);
		layout.putConstraint(SpringLayout.EAST, useButton, -6,
				SpringLayout.WEST, saveButton);
		layout.putConstraint(SpringLayout.NORTH, saveButton, 6,
				SpringLayout.SOUTH, mssComboBox);
		layout.putConstraint(SpringLayout.EAST, saveButton, 0,
				SpringLayout.EAST, mssComboBox);
		add(saveButton);

		deleteButton = new JButton(deleteMssText);
		deleteButton.setName(deleteMssText);
		deleteButton.setToolTipText("Delete selected MSS");
		deleteButton.addActionListener(this);
		deleteButton.setForeground(Color.RED);
		deleteButton.setBackground(Color.LIGHT_GRAY);
		layout.putConstraint(SpringLayout.NORTH, deleteButton, 6,
				SpringLayout.SOUTH, mssComboBox);
		layout.putConstraint(SpringLayout.WEST, deleteButton, 0,
				SpringLayout.WEST, mssComboBox);
		add(deleteButton);

		if (!ShaperApp.isLicensed(FeatureFlag.MULTIPLE_MSS)) {
			String multipleMssMessage = "Multiple MSS available through Premium Factory plan";
			mssComboBox.setToolTipText(multipleMssMessage);
			mssComboBox.setEnabled(false);
			deleteButton.setToolTipText(multipleMssMessage);
			deleteButton.setEnabled(false);
		}

		if (ShaperApp.isLicensed(FeatureFlag.MSS_IMPORT_EXPORT)
				|| showAllOptions) {
			addImportExportButtons(layout);
		}

	}

	/**
	 * Adds Import MSS and Export MSS in the row under Delete and Save, with Export at the panel's
	 * right edge. With the preferences license or showAllOptions, it also adds a row of Clear,
	 * Import and Export Prefs below them. actionPerformed tells these buttons apart by action
	 * command, not by source.
	 */
	private void addImportExportButtons(SpringLayout layout) {
		JButton exportButton = new JButton(exportMssText);
		exportButton.setActionCommand(exportMssCommand);
		exportButton.setName(exportMssText);
		exportButton.addActionListener(this);
		exportButton
		.setToolTipText("Write saved values of selected MSS to a text file.");

		JButton importButton = new JButton(importMssText);
		importButton.setActionCommand(importMssCommand);
		importButton.addActionListener(this);
		importButton.setName(importMssText);
		String tooltip = "Replace or Add MSS settings with values read from a text file. 'Apply Changes' to use these."
				+ "'Save MSS' to save MSS settings.";
		importButton.setToolTipText(tooltip);

		layout.putConstraint(SpringLayout.NORTH, spacerButton, 6,
				SpringLayout.SOUTH, deleteButton);
		layout.putConstraint(SpringLayout.WEST, spacerButton, 6,
				SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, spacerButton, 6,
				SpringLayout.WEST, importButton);

		layout.putConstraint(SpringLayout.NORTH, importButton, 6,
				SpringLayout.SOUTH, deleteButton);
		layout.putConstraint(SpringLayout.EAST, importButton, -6,
				SpringLayout.WEST, exportButton);

		layout.putConstraint(SpringLayout.NORTH, exportButton, 6,
				SpringLayout.SOUTH, saveButton);
		layout.putConstraint(SpringLayout.EAST, exportButton, -6,
				SpringLayout.EAST, this);

		spacerButton.setVisible(false);
		add(spacerButton);

		add(exportButton);
		add(importButton);
		if (ShaperApp.isLicensed(FeatureFlag.PREFERENCES_IMPORT_EXPORT)
				|| showAllOptions) {

			JButton clearPrefsButton = new JButton(clearPrefsText);
			clearPrefsButton.setActionCommand(clearPrefsCommand);
			clearPrefsButton.setName(clearPrefsText);
			clearPrefsButton.addActionListener(this);
			TooltipHelper.setTooltip(clearPrefsButton,
					TooltipKey.MSS_CLEAR_PREFERENCES);
			clearPrefsButton.setForeground(Color.RED);

			JButton importPrefsButton = new JButton(importPrefsText);
			importPrefsButton.setActionCommand(importPrefsCommand);
			importPrefsButton.setName(importPrefsText);
			importPrefsButton.addActionListener(this);
			TooltipHelper.setTooltip(importPrefsButton,
					TooltipKey.MSS_IMPORT_PREFERENCES);

			JButton exportPrefsButton = new JButton(exportPrefsText);
			exportPrefsButton.setActionCommand(exportPrefsCommand);
			exportPrefsButton.setName(exportPrefsText);
			exportPrefsButton.addActionListener(this);
			TooltipHelper.setTooltip(exportPrefsButton,
					TooltipKey.MSS_EXPORT_PREFERENCES);

			layout.putConstraint(SpringLayout.NORTH, exportPrefsButton, 6,
					SpringLayout.SOUTH, exportButton);
			layout.putConstraint(SpringLayout.EAST, exportPrefsButton, -6,
					SpringLayout.EAST, this);

			layout.putConstraint(SpringLayout.NORTH, importPrefsButton, 6,
					SpringLayout.SOUTH, importButton);
			layout.putConstraint(SpringLayout.EAST, importPrefsButton, 0,
					SpringLayout.WEST, exportPrefsButton);
			layout.putConstraint(SpringLayout.WEST, importPrefsButton, 6,
					SpringLayout.EAST, clearPrefsButton);

			layout.putConstraint(SpringLayout.NORTH, clearPrefsButton, 6,
					SpringLayout.SOUTH, spacerButton);
			layout.putConstraint(SpringLayout.WEST, clearPrefsButton, 6,
					SpringLayout.WEST, this);

			add(exportPrefsButton);
			add(importPrefsButton);
			add(clearPrefsButton);
		}
	}

	/**
	 * Lists the saved names sorted in natural String order, then selects the current name.
	 * DefaultComboBoxModel accepts a selection that is not among its items, so a current name
	 * missing from the list is still selected.
	 */
	private ComboBoxModel<String> createModel() {
		List list = MssPrefs.listAvailableNames();
		Collections.sort(list);
		String[] names = (String[]) list.toArray(new String[list.size()]);
		ComboBoxModel model = new DefaultComboBoxModel(names);
		model.setSelectedItem(MssPrefs.getCurrentName());
		return model;
	}

	/**
	 * Combo box events count only when the name differs from lastSelected, so choosing the set
	 * already in use does not reload it. A list choice (comboBoxChanged) and an edit committed in
	 * the text field (comboBoxEdited) both go to applyComboSelection.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		String actionCommand = e.getActionCommand();
		((Component) source).getName();
		if (source == mssComboBox) {
			if (!getSelectedName().equals(lastSelected)) {
				if (actionCommand.equals(MssPanel.comboBoxChangedCommand)) {
					applyComboSelection();
				} else if (actionCommand.equals(MssPanel.comboBoxEditedCommand)) {
					applyComboSelection();
				}
			}
		} else if (source == useButton) {
			this.useSelected();
		} else if (source == saveButton) {
			this.saveSelected();
		} else if (source == deleteButton) {
			this.deleteSelected();
		} else if (actionCommand.equals(setDefaultValuesCommand)) {
			editor.setDefaultValues();
		} else if (actionCommand.equals(exportMssCommand)) {
			new MssIO(this).exportFile();
		} else if (actionCommand.equals(importMssCommand)) {
			new MssIO(this).importFile();
		} else if (actionCommand.equals(importPrefsCommand)) {
			// Importing preferences can change the saved MSS names, so the list is rebuilt; export
			// and clear leave the combo box as it is.
			new PreferenceTransfer(ShaperApp.preferences).importPreferences();
			refreshComboBox();
		} else if (actionCommand.equals(exportPrefsCommand)) {
			new PreferenceTransfer(ShaperApp.preferences).exportPreferences();
		} else if (actionCommand.equals(clearPrefsCommand)) {
			new PreferenceTransfer(ShaperApp.preferences).clearPreferences();
		}

	}

	/**
	 * Returns true only when Save, the option at index 0, is chosen; Cancel or closing the dialog
	 * (CLOSED_OPTION, -1) gives false.
	 */
	public synchronized boolean confirmOverwrite(String name) {
		boolean result = false;
		Object options[] = { "Save", "Cancel" };
		int showOptionDialog = JOptionPane.showOptionDialog(null, "Overwrite "
				+ "MSS \"" + name + "\"" + " with current values ?",

				"Save these values?", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (showOptionDialog == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Works like confirmOverwrite, worded for a set that does not exist yet.
	 */
	public synchronized boolean confirmSave(String name) {
		boolean result = false;
		Object options[] = { "Save", "Cancel" };
		int showOptionDialog = JOptionPane.showOptionDialog(null,
				"Save current values to " + name + " MSS?",

				"Save these values?", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (showOptionDialog == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * @param name MSS name to save to
	 * @param confirmOverwrite whether to ask the user before saving
	 * @return whether the values were saved
	 */
	public boolean saveSettings(String name, boolean confirmOverwrite) {
		// Nothing is saved without the editor's other board; the method then calls
		// editor.showMessage(null) and returns false.
		Board brd = editor.getOtherBoard();
		boolean result = false;
		if (brd != null) {
			editor.validateParameters(true, false, false);
			if (confirmOverwrite) {
				if (MssPrefs.isAvailable(name)) {
					result = confirmOverwrite(name);
				} else {
					result = confirmSave(name);
				}
			} else {
				result = true;
			}
			// On confirmation, the name becomes current, the current board's machine parameters
			// are written, and storeAndSelect shows the name in the combo box.
			if (result) {
				MssPrefs.setCurrentName(name);
				Board cb = editor.getCurrentBoard();
				MssPrefs.saveMachineParams(cb);
				storeAndSelect(cb, name); // this updates the UI
			}
		} else {
			editor.showMessage(null);
		}
		return result;
	}

	/**
	 * Uses the combo box entry, saving it first as a new MSS if it is not
	 * available yet.
	 */
	private void applyComboSelection() {
		// Example: typing " Shop 2 " trims to "Shop 2". If no such set exists, the current values
		// are saved under orDefaultName("Shop 2") after confirmation, and only then is "Shop 2"
		// added to the available names and made current; declining changes nothing. An existing
		// name is made current and loaded with useSelected. The list is rebuilt in either case.
		String entry = getSelectedName();
		if (entry != null) {
			entry = entry.trim();
			if (!MssPrefs.isAvailable(entry)) {
				saving = true;
				String name = MssPrefs.orDefaultName(entry);
				if (saveSettings(name, true)) {
					MssPrefs.addAvailable(entry);
					// saveSettings made the default-resolved name current; the trimmed entry
					// replaces it here.
					MssPrefs.setCurrentName(entry);
					String current = MssPrefs.getCurrentName();
					storeAndSelect(editor.getCurrentBoard(), current);
				}
				saving = false;
			} else {
				MssPrefs.setCurrentName(entry);
				useSelected();
			}
		}
		refreshComboBox();
	}

	private boolean saveSelected() {
		String name = getSelectedName();
		boolean result = true;
		if (!saving) {
			result = saveSettings(name, true);
		}
		return result;
	}

	/**
	 * For a new name, this checks the parameters itself and asks only confirmSave, writing the
	 * machine parameters directly rather than through saveSettings. An existing name is made
	 * current and used.
	 */
	@Override
	public void saveCurrent() {
		String entry = getSelectedName();
		if (entry != null) {
			entry = entry.trim();
			if (!MssPrefs.isAvailable(entry)) {
				// If the parameters fail validation, the combo goes back to the current name and
				// nothing is saved or refreshed.
				if (!editor.validateParameters(true, false, false)) {
					String current = MssPrefs.getCurrentName();
					MssPrefs.setCurrentName(current);
					mssComboBox.setSelectedItem(current);
					return;
				}
				String name = MssPrefs.orDefaultName(entry);
				if (confirmSave(name)) {
					MssPrefs.addAvailable(entry);
					MssPrefs.setCurrentName(entry);
					String current = MssPrefs.getCurrentName();
					// Checked only when assertions are enabled with -ea.
					assert (current.equals(entry));
					MssPrefs.saveMachineParams(editor.getCurrentBoard());
				}
			} else {
				MssPrefs.setCurrentName(entry);
				useSelected();
			}
		}
		refreshComboBox();
	}

	private void refreshComboBox() {
		ComboBoxModel model = createModel();
		// Items are cleared before the model is replaced. The rebuilt model comes from
		// preferences, so it holds only saved names. The emptied combo box is no choice of the
		// user's, so this panel does not hear of it.
		mssComboBox.removeActionListener(this);
		mssComboBox.removeAllItems();
		mssComboBox.setModel(model);
		mssComboBox.addActionListener(this);
	}

	/**
	 * Writes the board's machine parameters under the current MssPrefs name, then shows the name
	 * in the combo box.
	 */
	private void storeAndSelect(Board cb, String name) {
		MssPrefs.saveMachineParams(cb);
		mssComboBox.setSelectedItem(name);
	}

	/**
	 * Stores the read settings under the name and makes them active. The list is rebuilt before
	 * the name is selected, because refreshComboBox installs a model selected on the current name,
	 * which would replace a choice made earlier.
	 */
	@Override
	public void importSettings(String name, MssSettings readMssSettings) {
		MssPrefs.storeSettings(name, readMssSettings);
		refreshComboBox();
		mssComboBox.setSelectedItem(name);
		useSelected();
	}

	/**
	 * Reads the name from the combo editor, so the set applied is whatever text the editor holds.
	 * A known name becomes current, is loaded and applied, and is remembered in lastSelected. An
	 * unknown name is logged at FINE and reported in an error dialog, and the current set stays as
	 * it was.
	 */
	private void useSelected() {
		String name = getSelectedName();
		boolean valid = MssPrefs.isAvailable(name);
		if (valid) {
			MssPrefs.setCurrentName(name);
			editor.loadMssSettings();
			editor.applyChanges(true);
			lastSelected = name;
		} else {
			ShaperApp.logger.fine("Ignoring Invalid MSS \"" + name + "\"");
			showNotFound("MSS Settings Error", name);
		}
	}

	/**
	 * Reads the editor's item rather than the list selection, so text that is typed but not yet
	 * committed counts. It returns "" instead of null.
	 */
	public String getSelectedName() {
		String name = (String) mssComboBox.getEditor().getItem();
		if (name == null) {
			name = "";
		}
		return name;
	}

	private void showNotFound(String title, String mssName) {
		String text = "No MSS settings found under name: \"" + mssName + "\"";
		JOptionPane.showMessageDialog(null, new String[] { text,
				"Did you save them ?", }, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * After confirmation, removes the set named in the combo editor through
	 * MssPrefs.removeAndReset and rebuilds the list. Cancel or closing the dialog leaves
	 * everything as it was.
	 */
	private void deleteSelected() {
		MssPrefs.getActiveName();
		String name = getSelectedName();
		String DELETE_MSS_TEXT = "Are you sure you want to delete \"%s\" MSS ?";
		String text = String.format(DELETE_MSS_TEXT, name);
		Object options[] = { "Delete", "Cancel" };
		int result = JOptionPane.showOptionDialog(null, text, "Delete MSS ?",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[0]);
		if (result == 0) {
			MssPrefs.removeAndReset(name);
			refreshComboBox();
		}
	}
}
