package hui.surf.editor.menu;

/**
 * Used for keys in menu layouts to determine which items are set to true/false for a given
 * panel. 
 * 
 * @see PanelLayout for menu layout collection.
 * @see MenuId for menu item constants.
 *
 */
public enum PanelKind {

	OUTLINE_PANEL,
	SLICE_PANEL,
	TOP_PANEL,
	BOTTOM_PANEL,
	BAY_PANEL,
	MACHINE_PANEL,
	PARAMETERS_PANEL,
	BOARDINFO_PANEL,
	;
	
	/**
	 * Returns a fresh array, so callers may modify it without affecting other callers.
	 */
	public static PanelKind[] copyValues() {
		return values().clone();
	}

	/**
	 * Needs the exact constant name, such as "SLICE_PANEL"; any other name throws
	 * IllegalArgumentException.
	 */
	public static PanelKind byName(String name) {
		return Enum.valueOf( PanelKind.class, name);
	}
}
