/*
 * Reads glyph indexes from the object's decoded stream as big-endian two-byte entries; META is
 * built from the nested MetaClass's declaring class, StreamBasedGIDMap.
 */
package de.intarsys.pdf.font;

import de.intarsys.pdf.cos.COSObject;

public class StreamBasedGIDMap extends CIDToGIDMap {
	public static class MetaClass extends CIDToGIDMap.MetaClass {
		protected MetaClass(Class clazz) {
			super(clazz);
		}
	}

	public static final MetaClass META = new MetaClass(MetaClass.class
			.getDeclaringClass());

	protected StreamBasedGIDMap(COSObject obj) {
		super(obj);
	}

	@Override
	public int getGlyphIndex(CharacterSelector cid) {
		byte[] data = cosGetStream().getDecodedBytes();
		// Selector 3 reads bytes 6 and 7, so 0x01 0x2C gives glyph 300; selectors outside the data
		// give 0.
		int byteIndex = cid.getValue() << 1;
		if (byteIndex < 0 || byteIndex + 1 >= data.length) {
			return 0;
		}
		return ((data[byteIndex] & 0xFF) << 8) + (data[byteIndex + 1] & 0xFF);
	}

}
