/*
 * A RenderLayer bound to the given Renderer whose init, render and dispose methods all leave the
 * GL3 context untouched.
 */
package hui.surf.render2;

import com.jogamp.opengl.GL3;

public class RenderNodeImpl extends RenderLayer {

    public RenderNodeImpl(Renderer renderer) {
        super(renderer);
    }

    @Override
    public void dispose(GL3 gl) {

    }

    @Override
    public void init(GL3 gl) {

    }

    @Override
    public void render(GL3 gl) {

    }

}
