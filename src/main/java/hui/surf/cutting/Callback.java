package hui.surf.cutting;

/**
 * Called back when a cutting step has finished.
 */
@FunctionalInterface
public interface Callback {

	/**
	 * Runs once the step is done.
	 */
	void done();
}
