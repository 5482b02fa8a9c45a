package hui.surf.editor;

import hui.surf.app.ShaperApp;

/**
 * Switches for editor items that are not part of every build.
 */
public class EditorConfig {

	/**
	 * Whether the File menu offers "Make Scan File". Off unless the developer enabler file turns
	 * "ScanFile" on.
	 */
	public static boolean scanFileEnabled = ShaperApp.getFlag("ScanFile", false);
}
