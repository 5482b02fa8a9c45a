package hui.surf.editor;

/**
 * Switches for editor items that are not part of every build.
 */
public class EditorConfig {

	/**
	 * Whether the File menu offers "Make Scan File".
	 */
	public static boolean scanFileEnabled = true;
}
