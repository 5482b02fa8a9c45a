/*
 * Gives the current cutter position as a coordinate array.
 */
package hui.surf.mount;

public interface CutterPosition {

	public double[] getPosition();

}
