/*
 * Three size levels; parse throws IllegalArgumentException for any name that matches no constant
 * exactly.
 */
package hui.surf.util;

public enum Size {
	SMALL, MEDIUM, LARGE;

	public static Size[] copyValues() {
		return values().clone();
	}
	
	public static Size parse(String inName) {
		return valueOf(Size.class, inName);
	}	
}
