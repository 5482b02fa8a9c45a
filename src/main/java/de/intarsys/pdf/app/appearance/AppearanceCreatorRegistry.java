/*
 * Holds one process-wide IAppearanceCreatorRegistry, a StandardAppearanceCreatorRegistry until set
 * replaces it for every later get caller.
 */
package de.intarsys.pdf.app.appearance;

public class AppearanceCreatorRegistry {
	private static IAppearanceCreatorRegistry ACTIVE = new StandardAppearanceCreatorRegistry();

	public static IAppearanceCreatorRegistry get() {
		return ACTIVE;
	}

	public static void set(IAppearanceCreatorRegistry ACTIVE) {
		AppearanceCreatorRegistry.ACTIVE = ACTIVE;
	}

}
