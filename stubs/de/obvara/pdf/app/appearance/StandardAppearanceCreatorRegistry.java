/*
 * Stand-in for the de.obvara.pdf library's default appearance creator registry, which no registry serves:
 * the instance AppearanceCreatorRegistry starts with.
 */
package de.obvara.pdf.app.appearance;

public class StandardAppearanceCreatorRegistry implements IAppearanceCreatorRegistry {
}
