/*
 * Stand-in for the de.obvara.pdf library's COS document factory type, which no registry serves.
 */
package de.obvara.pdf.cos;

import de.obvara.pdf.parser.COSLoadException;
import de.obvara.tools.locator.ILocator;

import java.io.IOException;
import java.util.Map;

public interface ICOSDocumentFactory {

	/** Loads the document the locator points at; the configuration holds the load options. */
	COSDocument createDocument(ILocator locator, Map configuration)
			throws COSLoadException, IOException;
}
