package hui.surf.bezier;

import hui.surf.curve.CubicBezier;
import hui.surf.curve.GridPoint;

import java.awt.geom.Point2D;

/**
 * Operations that make new curves from curves.
 */
public final class CurveOps
{
	private CurveOps()
	{
	}

	/**
	 * Returns a deep copy of the curve with its nodes and grid points scaled.
	 * @param c the curve
	 * @param sx the x scale
	 * @param sy the y scale
	 * @return the scaled copy
	 */
	public static Curve scale(Curve c, double sx, double sy)
	{
		// The clone is deep, so scaling never moves the nodes or grid points of c.
		Curve scaled = (Curve) c.clone();
		for (CubicBezier p : scaled.getPoints())
			p.scale(sx, sy);
		// A curve without a grid gets an empty one here.
		for (GridPoint g : scaled.getProfile().getPoints())
			g.setPoint(new Point2D.Double(g.getPoint().getX() * sx, g.getPoint().getY() * sy));
		return scaled;
	}
}
