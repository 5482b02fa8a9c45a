/*
 * Platform hooks whose install step does nothing, leaving default behaviour.
 */
package hui.surf.platform;

public class NoOpHooks implements PlatformHooks {

	@Override
	public void installHandlers() {
		// No op
	}

}
