/*
 * Stand-in for the de.obvara.pdf library's appearance creator registry type, which no registry serves:
 * AppearanceCreatorRegistry only holds and hands out an instance, and calls none of its members.
 */
package de.obvara.pdf.app.appearance;

public interface IAppearanceCreatorRegistry {
}
