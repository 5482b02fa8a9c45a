package hui.surf.render2;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * A mesh of the renderer, drawn with its own model matrix
 */
public class MeshItem extends RenderItem {

	private final int meshKey;
	private final RealMatrix matrix;

	/**
	 * @param meshKey key of the mesh, as Renderer.getMesh looks it up
	 * @param matrix model matrix handed to the mesh's shader program
	 */
	public MeshItem(int meshKey, RealMatrix matrix) {
		this.meshKey = meshKey;
		// The matrix is held by reference, so changes made to it later show in the item.
		this.matrix = matrix;
	}

	public int getMeshKey() {
		return meshKey;
	}

	public RealMatrix getMatrix() {
		return matrix;
	}
}
