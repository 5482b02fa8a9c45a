package gfx.scene;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.FPSAnimator;

/**
 * The one animator that drives the display of every GL drawable of the program, at a capped
 * frame rate so that an idle view does not keep a software renderer busy.
 */
public class Animator {

	/** Frames per second at most. */
	private static final int FRAME_RATE = 30;

	private static Animator instance = null;

	/**
	 * True selects fixed-rate scheduling in FPSAnimator.
	 */
	private final FPSAnimator animator = new FPSAnimator(FRAME_RATE, true);

	private Animator() {
	}

	/**
	 * @return the shared animator
	 */
	public static synchronized Animator getInstance() {
		// Synchronized so that two threads asking first still share one animator.
		if (instance == null) {
			instance = new Animator();
		}
		return instance;
	}

	/**
	 * Adds a drawable to the animation and starts it on the first one. A drawable already animated
	 * here (its init runs again when its context is recreated) is not added twice.
	 *
	 * @param drawable the drawable to display on every frame
	 */
	public synchronized void add(GLAutoDrawable drawable) {
		if (drawable.getAnimator() == animator) {
			return;
		}
		animator.add(drawable);
		// An animator that was stopped is started again by a later add.
		if (!animator.isStarted()) {
			animator.start();
		}
	}
}
