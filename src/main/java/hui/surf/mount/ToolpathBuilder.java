/*
 * Contract for objects that produce a Toolpath for a cutter position and hold a 3D mount
 * transform.
 */
package hui.surf.mount;

import hui.surf.curve.AffineTransform3D;

public interface ToolpathBuilder {
	public static final int KIND_FIRST = 0;

	public static final int KIND_SECOND = 1;

	public static final int KIND_THIRD = 2;

	abstract public Toolpath buildToolpath(CutterPosition position);

	abstract public void setMount(AffineTransform3D transform);
	
	abstract public AffineTransform3D getMount();
}
