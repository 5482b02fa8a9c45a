package hui.surf.model.shape;

import hui.surf.bezier.Slice;
import hui.surf.gcode.Board;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Marks the slice stations of a board in a profile view: one vertical line per slice, from the
 * bottom up to the deck.
 */
public class SliceOverlay {

	private static final Color SLICE_COLOR = Color.LIGHT_GRAY;

	private final Board board;

	public SliceOverlay(Board board) {
		this.board = board;
	}

	/**
	 * Draws the station lines.
	 *
	 * @param g2d graphics to draw into
	 * @param transform model to view transform of the profile
	 */
	public void draw(Graphics2D g2d, AffineTransform transform) {
		// The caller's colour is put back afterwards, so its later drawing is unaffected.
		Color oldColor = g2d.getColor();
		g2d.setColor(SLICE_COLOR);
		List<Slice> slices = board.getSlices();
		for (Slice slice : slices) {
			// The line stands at the slice's x and runs between the board's bottom and top heights
			// at that x.
			double x = slice.getX2();
			// With a null destination, transform allocates a new point for each end. An empty
			// slice list draws nothing.
			Point2D bottom = transform.transform(new Point2D.Double(x, board.getBottomAt(x)), null);
			Point2D deck = transform.transform(new Point2D.Double(x, board.getTopAt(x)), null);
			g2d.draw(new Line2D.Double(bottom, deck));
		}
		g2d.setColor(oldColor);
	}
}
