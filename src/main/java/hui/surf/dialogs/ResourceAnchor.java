package hui.surf.dialogs;

/**
 * Anchor class for loading the dialogs' images by absolute resource path.
 */
public final class ResourceAnchor {

	/**
	 * The private constructor keeps other classes from creating instances.
	 */
	private ResourceAnchor() {
	}
}
