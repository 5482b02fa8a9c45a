/*
 * Names the five per-point lists of a CuttingPaths and selects which one getComponent returns and
 * which paths a path set yields.
 */
package hui.surf.gcode;

public enum PathComponent {
	CUTTER_CENTER_CORRECTIONS,
	CUTTER_CENTER_POINTS,
	HULL_CUTTING_POINTS,
	HULL_POINTS,
	CUTTER_EDGE_CORRECTIONS;

	public static PathComponent[] all() {
		PathComponent[] comps = PathComponent.class.getEnumConstants();
		return comps.clone();
	}
	public static PathComponent fromName(String pNamed) {
		return Enum.valueOf(PathComponent.class, pNamed);
	}
}
