package hui.surf.gcode;

/**
 * The CNC controllers the cutting files can be written for. The display name is the name a board
 * stores as its controller name.
 */
public enum ShapeType {
	AKU_C1 ( "AKU C1", 3, true),
	AKU_C2 ( "AKU C2", 3, true),
	/**
	 * Mode 1 adds the finishing passes. This controller takes no comment lines.
	 */
	APS3000 ( "APS3000", 1, false);

	/**
	 * All values for this enum type, in declaration order.
	 * @return a copy of values()
	 */
	public static ShapeType[] copyValues() {
		// Changing the returned array leaves the enum and later calls unaffected.
		return values().clone();
	}

	/**
	 * Find a controller by its display name.
	 * @param name display name, as a board stores it
	 * @return the matching controller; AKU_C1, the default controller of the preferences, for a
	 *         name no controller has (a new board has an empty name)
	 */
	public static ShapeType byName( String name) {
		for ( ShapeType type : values()) {
			// The match is exact and case sensitive. A null name matches nothing and falls through
			// to AKU_C1.
			if ( type.label.equals( name)) {
				return type;
			}
		}
		return AKU_C1;
	}

	/**
	 * GUI label, also stored in board files.
	 */
	private String label;
	/**
	 * Controller mode: 3 cuts the rails, 1 adds the finishing passes along the last cut.
	 */
	private int code;
	/**
	 * Whether the controller accepts ";" comment lines.
	 */
	private boolean comments;

	ShapeType( String labelOfType, int mode, boolean acceptsComments) {
		label = labelOfType;
		code = mode;
		comments = acceptsComments;
	}

	/**
	 * @return controller mode of this controller
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return true when comment lines may be written for this controller
	 */
	public boolean supportsComments() {
		return comments;
	}

	/**
	 * @return label
	 */
	public String toString() {
		return label;
	}
}
