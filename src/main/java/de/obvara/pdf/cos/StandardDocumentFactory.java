package de.obvara.pdf.cos;

import de.obvara.pdf.parser.COSLoadException;
import de.obvara.tools.locator.ILocator;

import java.io.IOException;
import java.util.Map;

/**
 * Default factory; each load is passed to COSDocument.createFromLocator with the configuration
 * unchanged.
 */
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
