/*
 * Stand-in for the de.obvara.pdf library's COS stream, which no registry serves: a COS object holding the
 * data of a PDF stream, kept here with its filters already applied.
 */
package de.obvara.pdf.cos;

public class COSStream extends COSObject {

	private final byte[] decodedBytes;

	public COSStream(byte[] decodedBytes) {
		super();
		this.decodedBytes = decodedBytes;
	}

	/** The stream's data with its filters applied. */
	public byte[] getDecodedBytes() {
		return decodedBytes;
	}

}
