/*
 * Stand-in for the de.obvara.pdf library's CID to glyph index map, which no registry serves: a map is
 * based on a COS object, here the stream StreamBasedGIDMap reads its glyph indexes from.
 */
package de.obvara.pdf.font;

import de.obvara.pdf.cos.COSObject;
import de.obvara.pdf.cos.COSStream;

public abstract class CIDToGIDMap {
	public static class MetaClass extends de.obvara.pdf.cos.MetaClass {
		protected MetaClass(Class clazz) {
			super(clazz);
		}
	}

	private final COSObject object;

	protected CIDToGIDMap(COSObject object) {
		super();
		this.object = object;
	}

	/** The COS object this map is based on, as a stream. */
	public COSStream cosGetStream() {
		return (COSStream) object;
	}

	/** The glyph index of the character with the given CID. */
	public abstract int getGlyphIndex(CharacterSelector cid);

}
