/*
 * Six named sides; copyValues returns a fresh array, and parse needs the exact constant name.
 */
package hui.surf.util;

public enum Side {
	LEFT, RIGHT, TOP, BOTTOM, FRONT, BACK;

	public static Side[] copyValues() {
		return values().clone();
	}
	
	public static Side parse(String inName) {
		return valueOf(Side.class, inName);
	}
}
