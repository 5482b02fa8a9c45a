/*
 * Stand-in for the de.obvara.pdf library's font factory that creates no fonts, which no registry serves:
 * the factory NullFontOutlet supplies.
 */
package de.obvara.pdf.font.outlet;

public class NullFontFactory implements IFontFactory {
}
