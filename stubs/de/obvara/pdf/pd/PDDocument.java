/*
 * Stand-in for the de.obvara.pdf library's PDF document, which no registry serves: NullFontOutlet takes
 * one as argument and calls none of its members.
 */
package de.obvara.pdf.pd;

public class PDDocument {
}
