/*
 * Checked exception whose four constructors forward an optional message and cause to Exception, so
 * callers must catch or declare it.
 */
package de.intarsys.pdf.crypt;

public class COSSecurityException extends Exception {

	public COSSecurityException() {
		super();
	}

	public COSSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public COSSecurityException(String message) {
		super(message);
	}

	public COSSecurityException(Throwable cause) {
		super(cause);
	}

}
