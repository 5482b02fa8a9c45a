package hui.surf.editor.settings;

import hui.surf.mss.MssSettings;

import javax.swing.JPanel;

/**
 * A panel that holds named MSS settings groups. MssIO stores pending edits through it before an
 * export, adds imported groups to it, and places its dialogs over it.
 */
@SuppressWarnings("serial")
public abstract class SettingsSink extends JPanel {

	/**
	 * Stores the edits not yet saved under the selected name.
	 */
	public abstract void saveCurrent();

	/**
	 * Stores the settings under the name and makes them the ones in use.
	 */
	public abstract void importSettings(String name, MssSettings settings);
}
