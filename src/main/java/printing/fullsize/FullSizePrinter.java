package printing.fullsize;

import hui.surf.app.ShaperApp;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the board's outline, or its deck and bottom profiles, at true size. The drawing is tiled
 * over as many pages as it needs, in rows and columns of the printer's imageable area; each page
 * carries a frame on its edge, corner marks and its row and column, so the sheets can be trimmed
 * and taped together.
 */
public class FullSizePrinter implements Printable {

	/** Points per board centimetre: 72 points to the inch. */
	private static final double POINTS_PER_CM = 72.0 / 2.54;

	/** The white border, in points, around the drawing. */
	private static final double BORDER = 18;

	/** The length of the corner marks, in points. */
	private static final double MARK = 12;

	/**
	 * Curves are read from the board at each print call, so a print shows the board as it is at
	 * that moment.
	 */
	private final Board board;

	/** The curves to print, in points, with y up turned to y down. */
	private final List<Shape> shapes = new ArrayList<Shape>();

	/**
	 * Set before print() runs; it names the job and labels every page.
	 */
	private String title;

	public FullSizePrinter(Board board) {
		this.board = board;
	}

	/**
	 * Prints the whole outline, the half outline and its mirror image, at true size.
	 */
	public void printOutline() {
		// Cleared first so the curves of an earlier print are not printed again.
		shapes.clear();
		Outline outline = board.getOutline();
		shapes.add(Outline.PathBuilder.toPath(outline, toPoints(1), false));
		// The mirror of -1 draws the other half, so the two paths together make the whole outline.
		shapes.add(Outline.PathBuilder.toPath(outline, toPoints(-1), false));
		title = "Outline";
		print();
	}

	/**
	 * Prints the deck and bottom profiles at true size.
	 */
	public void printProfile() {
		shapes.clear();
		shapes.add(Outline.PathBuilder.toPath(board.getDeck(), toPoints(1), false));
		shapes.add(Outline.PathBuilder.toPath(board.getBottom(), toPoints(1), false));
		title = "Profile";
		print();
	}

	/**
	 * The transform from board centimetres to points, with board y turned down the page; a mirror
	 * of -1 reflects it across the centre line.
	 */
	private static AffineTransform toPoints(double mirror) {
		// The negative y scale turns board y up into page y down; 1 cm becomes 72 / 2.54, about
		// 28.35 points. A mirror of -1 makes the y scale +28.35, which reflects the half outline.
		return AffineTransform.getScaleInstance(POINTS_PER_CM, -POINTS_PER_CM * mirror);
	}

	/**
	 * Shows the print dialog and prints the pages when the user accepts it.
	 */
	private void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("Full size " + title);
		job.setPrintable(this);
		// printDialog returns false when the user cancels, and then nothing is printed.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				// A failed print is logged only; the caller never sees the exception.
				ShaperApp.logger.warning("Full size print failed: " + e.getMessage());
			}
		}
	}

	/**
	 * @return the drawing's bounds in points, with the border around it.
	 */
	Rectangle2D getDrawingBounds() {
		Rectangle2D bounds = new Rectangle2D.Double();
		for (int i = 0; i < shapes.size(); i++) {
			Rectangle2D b = shapes.get(i).getBounds2D();
			// The first shape sets the rectangle so the empty default at (0, 0) is not merged into
			// the union. With no shapes the bounds stay 0 by 0 at the origin, and 36 by 36 once
			// the border is added.
			if (i == 0) {
				bounds.setRect(b);
			} else {
				bounds.add(b);
			}
		}
		// The border goes on all four sides, so width and height each grow by 2 * 18 = 36 points.
		bounds.setRect(bounds.getX() - BORDER, bounds.getY() - BORDER,
				bounds.getWidth() + 2 * BORDER, bounds.getHeight() + 2 * BORDER);
		return bounds;
	}

	/**
	 * @return the number of columns of pages the drawing needs on the given page format.
	 */
	int getColumns(PageFormat pf) {
		// Rounded up so a partial strip gets its own column. For example, 800 points over a
		// 540-point imageable width needs 2 columns.
		return (int) Math.ceil(getDrawingBounds().getWidth() / pf.getImageableWidth());
	}

	/**
	 * @return the number of rows of pages the drawing needs on the given page format.
	 */
	int getRows(PageFormat pf) {
		return (int) Math.ceil(getDrawingBounds().getHeight() / pf.getImageableHeight());
	}

	/**
	 * Draws one tile: pages run along the board first, row by row.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		int columns = getColumns(pf);
		int rows = getRows(pf);
		// The printing system asks for pages until NO_SUCH_PAGE, so this is what ends the job.
		if (pageIndex >= columns * rows) {
			return NO_SUCH_PAGE;
		}
		// For example, with 3 columns page 4 is column 1 of row 1, both counted from 0.
		int column = pageIndex % columns;
		int row = pageIndex / columns;
		double w = pf.getImageableWidth();
		double h = pf.getImageableHeight();
		Rectangle2D bounds = getDrawingBounds();

		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		// Everything below, corner marks included, is cut to the imageable area, so only the inner
		// quarter of each mark shows.
		g2.setClip(new Rectangle2D.Double(0, 0, w, h));

		// Page edge frame and corner marks, for trimming and aligning the sheets.
		g2.setColor(Color.gray);
		g2.setStroke(new BasicStroke(0.25f));
		g2.draw(new Rectangle2D.Double(0, 0, w, h));
		double[][] corners = { { 0, 0 }, { w, 0 }, { 0, h }, { w, h } };
		for (double[] c : corners) {
			g2.draw(new Line2D.Double(c[0] - MARK, c[1], c[0] + MARK, c[1]));
			g2.draw(new Line2D.Double(c[0], c[1] - MARK, c[0], c[1] + MARK));
		}
		g2.setFont(new Font("SansSerif", Font.PLAIN, 8));
		// Row and column are shown counted from 1.
		g2.drawString(title + " full size: row " + (row + 1) + " of " + rows + ", column "
				+ (column + 1) + " of " + columns, 4, (float) h - 4);

		// Moves the drawing so this tile's part lands at the origin. For column 1 on a 540-point
		// width, drawing x = bounds.x + 540 maps to 0.
		AffineTransform tile = AffineTransform.getTranslateInstance(
				-bounds.getX() - column * w, -bounds.getY() - row * h);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (Shape shape : shapes) {
			g2.draw(tile.createTransformedShape(shape));
		}
		return PAGE_EXISTS;
	}
}
