/*
 * Stand-in for the de.obvara.pdf library's font factory type, which no registry serves: NullFontOutlet
 * hands one out and calls none of its members.
 */
package de.obvara.pdf.font.outlet;

public interface IFontFactory {
}
