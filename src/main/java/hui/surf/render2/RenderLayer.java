package hui.surf.render2;

import com.jogamp.opengl.GL3;

/**
 * Encapsulates a layer of renderables that share resources which must be
 * prepared before the layer can be rendered.
 */
public abstract class RenderLayer extends Renderable {
	/**
	 * Construct and set the renderable back reference to the renderer.
	 * @param renderer back reference to main renderer.
	 */
	protected RenderLayer(Renderer renderer) {
		// This protected constructor is the only way to build a layer, so every subclass must pass
		// in the renderer it belongs to.
		super(renderer);
	}

	/**
	 * Prepares the state the layer needs. The layer is ready for the
	 * render method after this call.
	 */
	public abstract void init(GL3 gl);


	/**
	 * Renders the layer.
	 * 
	 * @param gl OpenGL context to render into.
	 */
	public abstract void render(GL3 gl);

	
}
