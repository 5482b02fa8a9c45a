/*
 * Stand-in for the de.obvara.pdf library's font outlet type, which no registry serves: it supplies the
 * font factory for a document.
 */
package de.obvara.pdf.font.outlet;

import de.obvara.pdf.pd.PDDocument;

public interface IFontOutlet {

	/** The font factory to use for the given document. */
	IFontFactory lookupFontFactory(PDDocument document);
}
