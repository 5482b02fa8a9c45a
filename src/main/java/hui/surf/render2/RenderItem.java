package hui.surf.render2;

/**
 * Base class of the items a Renderer draws
 */
public abstract class RenderItem {
}
