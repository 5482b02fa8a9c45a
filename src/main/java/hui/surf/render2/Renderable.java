package hui.surf.render2;

import com.jogamp.opengl.GL3;

/**
 * A Renderable represents a visible item that has accompanying OpenGl resources, whose
 * disposal must be explicitly managed.
 */
public abstract class Renderable {
    
    /**
     * Get the renderer that renders this item
     * @return the renderer
     */
    public Renderer getRenderer() {return renderer;}
    private final Renderer renderer;
    
    /**
     * Store the renderer and register with it
     */
    protected Renderable(Renderer renderer) {
        this.renderer = renderer;
        
        // Registering here publishes this object before subclass constructors finish, so the
        // renderer may see unset subclass fields. A null renderer throws here.
        renderer.addRenderable(this);
    }

    /**
     * Called when GLContext is about to be destroyed; use this to destroy
     *   all openGl resources that are associated with this Renderable
     * @param gl
     */
    public abstract void dispose(GL3 gl);
}
