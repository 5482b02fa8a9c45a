/*
 * A render layer whose init, render and dispose steps all do nothing, so it draws nothing.
 */
package hui.surf.render2;

import com.jogamp.opengl.GL3;

public class BlankLayer extends RenderLayer {

	public BlankLayer(Renderer renderer) {
		super(renderer);
	}

	@Override
	public void init(GL3 gl) {
		//noop
	}

	@Override
	public void render(GL3 gl) {
		//noop
		
	}

	@Override
	public void dispose(GL3 gl) {
		//noop
		
	}


	


}
