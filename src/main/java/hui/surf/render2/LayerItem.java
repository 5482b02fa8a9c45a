package hui.surf.render2;

/**
 * Places a render layer among the items a Renderer draws
 */
public class LayerItem extends RenderItem {

	/**
	 * The item only fixes where the layer falls among the renderer's items.
	 */
	private final RenderLayer layer;

	/**
	 * @param layer the layer drawn at this item's place
	 */
	public LayerItem(RenderLayer layer) {
		this.layer = layer;
	}

	public RenderLayer getLayer() {
		return layer;
	}
}
