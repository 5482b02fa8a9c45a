/*
 * Stand-in for the de.obvara.pdf library's character selector, which no registry serves: it selects a
 * character by its code value (a CID for CIDToGIDMap).
 */
package de.obvara.pdf.font;

public class CharacterSelector {

	private final int value;

	public CharacterSelector(int value) {
		super();
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
