/*
 * Checked exception whose four constructors forward an optional message and cause to Exception, so
 * callers must catch or declare it.
 */
package de.intarsys.pdf.font.outlet;

public class FontFactoryException extends Exception {

	public FontFactoryException() {
		super();
	}

	public FontFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public FontFactoryException(String message) {
		super(message);
	}

	public FontFactoryException(Throwable cause) {
		super(cause);
	}

}
