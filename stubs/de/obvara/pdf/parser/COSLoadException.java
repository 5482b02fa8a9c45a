/*
 * Stand-in for the de.obvara.pdf library's load error, which no registry serves: a document could not be
 * read from its locator.
 */
package de.obvara.pdf.parser;

public class COSLoadException extends Exception {

	public COSLoadException(String message) {
		super(message);
	}
}
