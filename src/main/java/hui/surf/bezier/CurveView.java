package hui.surf.bezier;

/**
 * A view of a curve: it shares the length, type, nodes and grid points of the curve it is made
 * from and evaluates exactly as that curve does. Nodes inserted or moved through the view are
 * those of the viewed curve.
 */
public class CurveView extends Curve
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param c the curve to view
	 */
	public CurveView(Curve c)
	{
		// Shares nodes and grid with c; its undo history starts empty and separate.
		super(c);
	}
}
