/*
 * Exports machine settings to JSON text files and imports them back, through Swing file dialogs.
 * Export first asks the SettingsSink to store pending edits. It then collects the current group's
 * values from MssPrefs into a group object, wraps that with the names of all groups and a format
 * version, adds line breaks after commas and prints the result. Import parses the chosen file,
 * accepts only format version 1, maps the first group's JSON labels to settings keys through
 * MssField and passes the result to the sink's importSettings.
 */
package hui.surf.editor.settings;

import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;
import hui.surf.mss.MssPrefs;
import hui.surf.mss.MssSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * IO of MSS group settings.  Settings can be exported to
 * or imported from a .mss file.
 */
public class MssIO {
	
	private final static String SPACE = " ";
	/**
	 * Static, so every instance's open and save dialogs start in the folder approved most recently
	 * in either one.
	 */
	private static File lastDirectory;
	
	public static final String EXTENSION = ".mss";
	/**
	 * Written on export; applyImport accepts only the value 1.
	 */
	public static int formatVersion = 1;
	
	/**
	 * Platform line separator, inserted by addNewlines after each structural comma.
	 */
	private final static String NEWLINE = System.getProperty("line.separator");
	private static final String QUOTE = "\"";
	
	public static final int MODE_NONE = 0;
	public static final int MODE_OPEN = 1;
	public static final int MODE_SAVE = 2;
	
	public String defaultName = "name";
	
	/**
	 * The extension is passed without its leading dot, as the filter expects.
	 */
	private FileNameExtensionFilter mssFilter = new FileNameExtensionFilter("MSS File", EXTENSION.substring(1));
	
	/**
	 * Receives saveCurrent before export and importSettings on import. Export tolerates null;
	 * import does not check it.
	 */
	SettingsSink target;
	
	/**
	 * Constructor for general-purpose MSS access.
	 */
	public MssIO (SettingsSink target) {
		this.target = target;
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject buildSettingsObject(String name, StringBuilder buf) {
		
		JSONObject mssvalues = new JSONObject();
		
		// write out mss "hardware" prefs
		double[] v;
		
		// Only the x and z entries of each point (indexes 0 and 2) are exported; the middle entry
		// is not written.
		v = MssPrefs.getTailStopPoint();
		mssvalues.put(MssField.TailStopX, v[0]);
		mssvalues.put(MssField.TailStopZ, v[2]);
		
		v = MssPrefs.getFirstStrutPoint();
		mssvalues.put(MssField.Strut1X, v[0]);
		mssvalues.put(MssField.Strut1Z, v[2]);
		
		v = MssPrefs.getSecondStrutPoint();
		mssvalues.put(MssField.Strut2X, v[0]);
		mssvalues.put(MssField.Strut2Z, v[2]);
		
		mssvalues.put(MssField.AngelWingAngle, MssPrefs.getAngleWingAngle());
		mssvalues.put(MssField.AngelWingDistance, MssPrefs.getAngleWingDist());
		mssvalues.put(MssField.SafetyAngle, MssPrefs.getSafetyAngle());
		mssvalues.put(MssField.MachineFileDirectory, MssPrefs.getMachOutputFolder());
		mssvalues.put(MssField.MachineLength, MssPrefs.getMachLength());
		
		mssvalues.put(MssField.CutterDiameter, MssPrefs.getCutterDiam());
		mssvalues.put(MssField.CutterThickness, MssPrefs.getCutterThickness());
		mssvalues.put(MssField.ExtraThickness, MssPrefs.getExtraThickness());	
		mssvalues.put(MssField.ZHome, MssPrefs.getHomePoint()[2]);

		mssvalues.put(MssField.TopCuts, MssPrefs.getTopCuts());
		mssvalues.put(MssField.BotCuts, MssPrefs.getBotCuts());
		
		mssvalues.put(MssField.TopRailCuts, MssPrefs.getShoulderCuts());
		mssvalues.put(MssField.BottomRailCuts, MssPrefs.getBotRailCuts());
		mssvalues.put(MssField.TopRailAngle, MssPrefs.getTopShAngle());
		mssvalues.put(MssField.BottomRailAngle, MssPrefs.getBotRailAngle());
		// This one comes through the generic double getter keyed by PrefKey rather than a
		// dedicated getter.
		mssvalues.put(MssField.RailStartAngle, MssPrefs.getDoubleSetting(PrefKey.RAIL_START_ANGLE));

		mssvalues.put(MssField.GeneralSpeed, MssPrefs.getGeneralSpeed());
		mssvalues.put(MssField.ToTailSpeed, MssPrefs.getToTailSpeed());
		mssvalues.put(MssField.StringerTopSpeed, MssPrefs.getStringerTopSpeed());
		mssvalues.put(MssField.StringerBottomSpeed, MssPrefs.getStringerBotSpeed());
		mssvalues.put(MssField.RailSpeed, MssPrefs.getRailSpeed());
		
		mssvalues.put(MssField.NoseAngelWings, MssPrefs.isNoseAngelWings());
		mssvalues.put(MssField.TailAngelWings, MssPrefs.isTailAngelWings());
		mssvalues.put(MssField.DoubleCutStringer, MssPrefs.isDoubleCutStringer());
		
		//Extra Hidden prefs stored as MSS Values
		mssvalues.put(MssField.FirstActuatorX, MssPrefs.getFirstActuatorX());
		mssvalues.put(MssField.SecondAcutatorX, MssPrefs.getSecondActuatorX());
		mssvalues.put(MssField.ThirdActuatorX, MssPrefs.getThirdActuatorX());
		mssvalues.put(MssField.MaxAngelWingX, MssPrefs.getAngleWingMaxX());
		mssvalues.put(MssField.HardRail, MssPrefs.isHardRailSlice());
		
		return mssvalues;
	}
	
	/**
	 * Check to see whether it's OK to overwrite an existing file.
	 * @param f file to be written
	 * @return whether it's OK to proceed with writing
	 */
	private boolean confirmOverwrite(File f) {
		// Starting at 0, which equals OK_OPTION, lets a new file pass without a prompt. For an
		// existing file only a Yes answer (also 0) proceeds; No, Cancel or closing the dialog
		// returns false.
		int answer = 0;
		if (f.exists()) {
			answer = JOptionPane.showConfirmDialog(null, "Overwrite file \"" + f.getName() + "\" ?");
		}
		return answer == JOptionPane.OK_OPTION;
	}
	
	/**
	 * Show an import error dialog.
	 * @param diagnostic diagnostic message 
	 */
	private void showImportError(String diagnostic) {
		JOptionPane.showMessageDialog(null, diagnostic, "Import Error ", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Export the current mss settings to the selected file.
	 * Start in standard location.
	 */
	public void exportFile() {
		
		File f = chooseSaveFile();
		// A null file means the dialog was cancelled.
		if (f != null && !confirmOverwrite(f)) return;
		
		if (f != null) {
			try {
				// PrintStream creates or truncates the file. If it can't be opened, the error is
				// only logged and no dialog is shown.
				PrintStream out = new PrintStream(f);
				writeJson(out);
				out.close();
				
			} catch (FileNotFoundException e) {
				ShaperApp.logger.warning("Cannot find export MSS file: " + f);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public String toJsonString() {
		
		// The target's saveCurrent must run before the prefs are read, or unsaved edits would be
		// missing from the export.
		StringBuilder buf = new StringBuilder();
		// Store any tweaks, before saving
		if (target != null)
			target.saveCurrent();
		
		// after storage, for convenience ...
		final String targetName = MssPrefs.getCurrentName();
		
		// names of all groups
		List<String> names = MssPrefs.listAvailableNames();
		// The names of all groups are exported, but the groups array holds values for the current
		// group only.
		JSONArray mssNames = new JSONArray();
		mssNames.addAll(names);
		
		// Initial format 
		JSONObject mss = new JSONObject();
		mss.put(MssField.MssFileFormatVersion, formatVersion);
		mss.put(MssField.MssNames, mssNames);
		
		JSONArray mssGroups = new JSONArray();
		
		JSONObject mssvalues = buildSettingsObject(targetName, buf);
		
		// notice that this dictionary is nested inside
		JSONObject mssGroup = new JSONObject();
		mssGroup.put(MssField.Name, targetName);
		// This group object nests the values object under its own label, which is how
		// readMssValues later finds it.
		mssGroup.put(MssField.MssValues.getLabel(), mssvalues);
		
		mssGroups.add(mssGroup);
		
		mss.put(MssField.MssGroups, mssGroups);
		
		// newlines - not very efficient
		String result = addNewlines(mss.toJSONString());
		return result;
	}
	
	/**
	 * Inserts a newline after each comma outside string literals. For example {"a":1,"b":"x,y"}
	 * breaks after 1, but not inside "x,y". The character after a backslash is copied without
	 * changing state, so an escaped quote doesn't end the string.
	 */
	private static String addNewlines(String json) {
		StringBuilder sb = new StringBuilder();
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			sb.append(c);
			if (inString) {
				if (c == '\\' && i + 1 < json.length()) {
					sb.append(json.charAt(++i));
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == ',') {
				sb.append(NEWLINE);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Write the current MSS settings to the current PrintStream.
	 * @param out
	 */
	public void writeJson( PrintStream out ) {
		
		// The stream is flushed but not closed; exportFile closes it.
		out.print( toJsonString() );
		out.flush();
	}
	
	/**
	 * Process the contents of the mss settings.
	 * @param jsonObject the parsed import file.
	 */
	private void applyImport(final JSONObject jsonObject) {
		
		String labeltxt = MssField.MssFileFormatVersion.getLabel();
		// With no version key the error is shown and logged, and nothing is applied.
		if (!jsonObject.containsKey(labeltxt)) {
			String diagnostic = "Cannot find MSS import file format version.";
			JOptionPane.showMessageDialog(target, diagnostic, "MSS Import Error", JOptionPane.ERROR_MESSAGE);
			ShaperApp.logger.severe(diagnostic);
		} else {
			Object o = jsonObject.get(labeltxt);
			// json-simple parses whole numbers as Long, so a version written as an integer matches
			// this cast.
			Long version = (Long) jsonObject.get(labeltxt);

			MssImporter imp = null;
			if (version == 1) {
				imp = new V1Importer();
			} else {
				String diagnostic = "Unsupported MSS import file format version " + version;
				JOptionPane.showMessageDialog(target, diagnostic, "MSS Import Error", JOptionPane.ERROR_MESSAGE);
				ShaperApp.logger.severe(diagnostic);
			}
			if (imp != null)
				imp.apply(jsonObject);
		}
	}
	
	/**
	 * Start in standard location.
	 */
	public void importFile() {
		
		File f = chooseOpenFile();
		JSONObject imp = null;
		if (f != null) {
			try {
				// The whole file is parsed in one call. A top level that isn't a JSON object is
				// only logged, and nothing is applied.
				BufferedReader br = new BufferedReader(new FileReader(f));
				JSONParser parser = new JSONParser();
				Object siObject = parser.parse(br);
				if (siObject instanceof JSONObject) {
					imp = (JSONObject) siObject;
				} else {
					ShaperApp.logger.severe("Parse of import file \"" + f + "\" failed to create JSONObject");
				}
				br.close();
				
				// Import is applied only after the reader has been closed.
				if (imp != null)
					applyImport(imp);

			} catch (FileNotFoundException e) {
				ShaperApp.logger.warning("Cannot find import MSS file: " + f);

			} catch (IOException e) {
				ShaperApp.logger.warning("Cannot read from  import MSS file: " + f);

			} catch (ParseException e) {
				String diagnostic = "Cannot parse MSS file: " + f;
				// Only parse errors reach the user in a dialog; the two IO errors above are only
				// logged.
				JOptionPane.showMessageDialog(target, diagnostic, "MSS Import Error", JOptionPane.ERROR_MESSAGE);
				ShaperApp.logger.severe(diagnostic);
			}
		}
	}
	
	private File chooseSaveFile() {
		
		File f = null;
		JFileChooser fc = lastDirectory == null ? new JFileChooser() : new JFileChooser(lastDirectory);
		fc.setFileFilter(mssFilter);
		int val = fc.showSaveDialog(null);
		if (val == JFileChooser.APPROVE_OPTION) {
			f = fc.getSelectedFile();
			String name = f.getName();
			// The extension is appended when missing, e.g. "board" becomes "board.mss". The check
			// is case-sensitive, so "board.MSS" becomes "board.MSS.mss".
			if (!name.endsWith(MssIO.EXTENSION))
				name += MssIO.EXTENSION;
			f = new File(f.getParentFile(), name);
			// Remembered only when the dialog is approved, so a cancel keeps the previous folder.
			lastDirectory = f.getParentFile();
		}
		return f;
	}
	
	/**
	 * Choose a file, using standard search path
	 * @return the chosen file, or null if none was chosen
	 */
	private File chooseOpenFile() {
		
		File f = null;
		JFileChooser fc = lastDirectory == null ? new JFileChooser() : new JFileChooser(lastDirectory);
		fc.setFileFilter(mssFilter);
		int val = fc.showOpenDialog(null);
		if (val == JFileChooser.APPROVE_OPTION) {
			f = fc.getSelectedFile();
			// The chosen file isn't checked for existence here; opening it in importFile reports a
			// missing file.
			lastDirectory = f.getParentFile();
		}
		return f;
	}
	
// ===============================================================
// Import of settings for versions of the JSON MSS format.
// ===============================================================
	
	/**
	 *  Describe how to import a settings JSON object
	 */
	private interface MssImporter {
		/**
		 * One implementation per file format version; applyImport picks one from the version
		 * number.
		 */
		void apply(JSONObject jobj);
	}
	
	/** 
	 * Import MSS settings in V1 format.
	 */
	private class V1Importer implements MssImporter {
		
		@Override
		public void apply(JSONObject jsonObject) {
			String versionLabel = MssField.MssFileFormatVersion.getLabel();
			Object o;
			// First, import named groups,..
			o = jsonObject.get(MssField.MssGroups.getLabel());
			if (o instanceof JSONArray) {
				JSONArray mssGroups = (JSONArray) o;
				o = mssGroups.get(0);
				if (o instanceof JSONObject) {
					importGroup((JSONObject)o);
				}
			} else {
				showImportError("Can't understand format of MSS import file.");
			}
		}

		private void importGroup(final JSONObject group) {
			String nameLabel = MssField.Name.getLabel();
			String mssName = null;
			
			if (group.containsKey(nameLabel)) {
				// The group must carry a name, which becomes the name of the imported settings
				// group in the sink.
				mssName = (String) group.get(nameLabel);
				ShaperApp.logger.info("Importing MSS settings group \"" + mssName + "\"");

				MssSettings mss = readMssValues(group);
				// The sink gets whatever readMssValues built, which may be empty when the values
				// element is missing.
				target.importSettings(mssName, mss);		// Put import into Mss tree
				
			} else {
				String diagnostic = "JSON namespace lacks a \"" + nameLabel + "\" element.";
				showImportError(diagnostic);
			}

		}	
	}

	/**
	 * Read a JSON group object into a settings object.
	 * @param group the JSON group object
	 * @return the settings read from the group
	 */
	private MssSettings readMssValues(JSONObject group) {
		MssSettings settings = new MssSettings();
		
		final String mssvaluesLabel = MssField.MssValues.getLabel();
		if (group.containsKey(mssvaluesLabel)) {
			Object o = group.get(mssvaluesLabel);
			if (o instanceof JSONObject) {
				JSONObject mssvalues = (JSONObject) o;
				// Each label is mapped through MssField.fromLabel. Unknown labels are logged and
				// skipped, and known labels without a settings key are dropped without a message.
				Set<String> keys = mssvalues.keySet();
				for (String k : keys) {
					o = mssvalues.get(k);
					
					// The JSON repository value names act as the keys to the settings.
					MssField n = MssField.fromLabel(k);
					if (n != null) {
						String sKey = n.getKey();		// Map to settings key
						if (sKey != null)
							settings.put(sKey, o);		
					}
					else {
						ShaperApp.logger.warning("Can't find MSSValueNames with key matching \"" + k + "\"");
					}
				}
			}
		} else {
			// The error is shown, but an empty settings object is still returned and passed on to
			// the sink.
			String diagnostic = "JSON MSS values group lacks a \"" + mssvaluesLabel + "\" element.";
			showImportError(diagnostic);
		}
		return settings;
	}

}
