/*
 * Stand-in for the de.obvara.pdf library's PostScript error, which no registry serves: thrown by an
 * operator whose operands it cannot work on.
 */
package de.obvara.pdf.postscript;

public class ParseException extends Exception {

	public ParseException() {
		super();
	}
}
