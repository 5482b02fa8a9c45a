/*
 * Implements ICOSDocumentFactory by passing the locator and configuration map straight to
 * COSDocument.createFromLocator, so load and I/O failures reach the caller unchanged.
 */
package de.intarsys.pdf.cos;

import de.intarsys.pdf.parser.COSLoadException;
import de.intarsys.tools.locator.ILocator;

import java.io.IOException;
import java.util.Map;

public class StandardDocumentFactory implements ICOSDocumentFactory {

	public StandardDocumentFactory() {
		super();
	}

	@Override
	public COSDocument createDocument(ILocator locator, Map configuration)
			throws COSLoadException, IOException {
		return COSDocument.createFromLocator(locator, configuration);
	}

}
