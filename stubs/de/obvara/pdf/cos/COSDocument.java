/*
 * Stand-in for the de.obvara.pdf library's COS document, which no registry serves: only the load from a
 * locator, which reads the locator's data and refuses any that does not start with a PDF header.
 */
package de.obvara.pdf.cos;

import de.obvara.pdf.parser.COSLoadException;
import de.obvara.tools.locator.ILocator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class COSDocument {

	private static final byte[] HEADER = "%PDF-".getBytes(StandardCharsets.US_ASCII);

	protected COSDocument() {
		super();
	}

	/**
	 * The document the locator points at. The stand-in reads no load options from the configuration.
	 * 
	 * @throws COSLoadException if the data does not start with "%PDF-"
	 */
	public static COSDocument createFromLocator(ILocator locator, Map configuration)
			throws COSLoadException, IOException {
		byte[] start;
		try (InputStream in = locator.getInputStream()) {
			start = in.readNBytes(HEADER.length);
		}
		if (!Arrays.equals(start, HEADER)) {
			throw new COSLoadException("not a PDF document: no %PDF- header");
		}
		return new COSDocument();
	}

}
