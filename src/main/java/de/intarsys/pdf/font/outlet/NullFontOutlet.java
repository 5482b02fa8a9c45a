package de.intarsys.pdf.font.outlet;

import de.intarsys.pdf.pd.PDDocument;

/**
 * An {@link IFontOutlet} that always supplies a {@link NullFontFactory}.
 * 
 */
public class NullFontOutlet	implements IFontOutlet {

	public NullFontOutlet() {
		super();
	}

	@Override
	public IFontFactory lookupFontFactory(PDDocument document) {
		// A new factory on every call; the document is not used.
		return new NullFontFactory();
	}

}
