/*
 * A single call through which platform code registers its application event handlers.
 */
package hui.surf.platform;

public interface PlatformHooks {

	public void installHandlers();

}
