/*
 * Tests the Outline tab of the shared main window by sending mouse and key events to its panel and
 * reading the board's outline curve back. Positions are compared in screen pixels, with model
 * points mapped through the view's current transform by PanelDriver.screen. Undo, Redo and the
 * edit mode are checked after each edit. Tests that change a window setting, such as the nudge
 * step or the 1:1 view, put it back in finally.
 */
package hui.surf.editor;

import static hui.surf.editor.FrameFixture.onEdt;
import static hui.surf.editor.PanelDriver.drag;
import static hui.surf.editor.PanelDriver.key;
import static hui.surf.editor.PanelDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Curve;
import hui.surf.board.Options;

/**
 * The Outline tab: the plan shape drawn in its place and changed with the mouse and the keys.
 */
class OutlineEditorTest {

	/**
	 * Set by outline() at the start of each test; curve() reads the board through frame, so
	 * outline() must run first.
	 */
	private ShaperFrame2 frame;
	private ShaperEditor panel;

	private ShaperEditor outline() throws Exception {
		panel = PanelDriver.show(PanelTabs.OUTLINE_TAB, ShaperEditor.class);
		frame = panel.getFrame();
		return panel;
	}

	private Curve curve() {
		return frame.getBoard().getOutline();
	}

	/**
	 * A copy of the anchor, so a position taken before an edit keeps its old value for later
	 * comparison.
	 */
	private Point2D.Double anchor(int i) {
		return (Point2D.Double) curve().getPoint(i).getAnchor().clone();
	}

	@Test
	void drawsTheOutlineWithItsPointsWhereTheViewPutsThem() throws Exception {
		outline();
		BufferedImage image = PanelDriver.paint(panel);
		// PanelDriver.paint fills the image with magenta first, so no magenta left means the panel
		// painted its whole area.
		assertFalse(PanelDriver.hasColour(image, Color.MAGENTA), "the background is painted");
		Point2D middle = screen(panel, anchor(1));
		assertTrue(PanelDriver.colourNear(image, middle, 1, ShaperApp.editorState.accentColor));
		assertTrue(middle.getX() > 0 && middle.getX() < panel.getWidth() && middle.getY() > 0
				&& middle.getY() < panel.getHeight());
		Point2D tail = screen(panel, anchor(0));
		Point2D nose = screen(panel, anchor(curve().getPoints().size() - 1));
		// The midpoint of the first and last points' screen x must lie within 2 pixels of the
		// panel centre.
		assertEquals(panel.getWidth() / 2.0, (tail.getX() + nose.getX()) / 2, 2, "the board is centred");
	}

	@Test
	void draggingAnAnchorMovesItAndReleasingAtTheEdgePutsItBack() throws Exception {
		outline();
		// The toolbar Undo button, found by its text; other tests use the Edit menu's Undo.
		javax.swing.JButton undo = FrameFixture.find(frame.getContentPane(), javax.swing.JButton.class,
				b -> "Undo".equals(b.getText()));
		assertFalse(undo.isEnabled(), "nothing to undo on a new board");
		Point2D.Double before = anchor(1);
		Point2D at = screen(panel, before);
		double width = frame.getBoard().getWidth();
		Point2D to = new Point2D.Double(at.getX() + 10, at.getY() + 30);
		// Moves point 1 by (10, 30) pixels through a point halfway along; the anchor is then
		// expected within a pixel of the release point.
		drag(panel, at, new Point2D.Double(at.getX() + 5, at.getY() + 15), to);
		assertEquals(to.getX(), screen(panel, anchor(1)).getX(), 1);
		assertEquals(to.getY(), screen(panel, anchor(1)).getY(), 1);
		assertTrue(frame.getBoard().getWidth() > width + 1, "the board got wider");
		assertTrue(frame.isModified(), "an accepted drag marks the board modified");

		Point2D.Double moved = anchor(1);
		// Releasing at y 0, the panel's top edge, must leave the point where the first drag put
		// it.
		drag(panel, to, new Point2D.Double(to.getX(), 0));
		assertEquals(moved, anchor(1), "a release on the panel edge restores the point");

		// One undo returns the point to its start and disables the button, so the edge release
		// added no undo step.
		onEdt(() -> {
			undo.doClick(0);
			return null;
		});
		assertEquals(before.getX(), anchor(1).getX(), 1e-9);
		assertEquals(before.getY(), anchor(1).getY(), 1e-9);
		assertFalse(undo.isEnabled());
		// Redo must bring back the first drag's position.
		FrameFixture.click("Edit", "Redo");
		assertEquals(moved.getY(), anchor(1).getY(), 1e-9);
	}

	@Test
	void nudgesOfOneMillimetreMoveAPointByATenthCentimetreAndUndoAsOneStep() throws Exception {
		outline();
		// Selects the 1 mm nudge step; the finally block restores 1 pixel so later tests start
		// from the pixel step.
		PanelDriver.press(frame, "1 mm");
		try {
			Point2D.Double before = anchor(1);
			// A press and release with no drag points picks point 1, so the arrow keys move it.
			drag(panel, screen(panel, before));
			for (int i = 0; i < 3; i++) {
				key(panel, KeyEvent.VK_DOWN);
			}
			// Three 1 mm nudges give 0.3 in model units (centimetres); only the size of the move
			// is checked, not its sign.
			assertEquals(0.3, Math.abs(anchor(1).getY() - before.getY()), 1e-9);
			assertEquals(before.getX(), anchor(1).getX(), 1e-9);
			assertTrue(frame.getUndoItem().isEnabled());
			FrameFixture.click("Edit", "Undo");
			assertEquals(before.getY(), anchor(1).getY(), 1e-9);
			// Undo stays enabled after the first undo unless the three presses were merged into
			// one step.
			assertFalse(frame.getUndoItem().isEnabled(), "the three presses were one undo step");
		} finally {
			PanelDriver.press(frame, "1 pixel");
		}
	}

	@Test
	void aZoomRectangleBecomesTheView() throws Exception {
		outline();
		// In Zoom mode, the drag from (200, 100) to (500, 300) becomes the view. The model points
		// under its corners are taken first; afterwards they must map to x 0 and to the panel
		// width, and the mode must be back to NORMAL.
		PanelDriver.press(frame, "Zoom");
		Point2D left = PanelDriver.model(panel, 200, 100);
		Point2D right = PanelDriver.model(panel, 500, 300);
		drag(panel, new Point2D.Double(200, 100), new Point2D.Double(350, 200), new Point2D.Double(500, 300));
		assertEquals(EditorConstants.EditMode.NORMAL, frame.getEditMode());
		assertEquals(0, screen(panel, left).getX(), 1);
		assertEquals(panel.getWidth(), screen(panel, right).getX(), 1);
	}

	@Test
	void zoomKeysAndAlignKeysPutABoardEndAtThePanelEdge() throws Exception {
		outline();
		// The width of the view's range, getRange()[1] minus getRange()[0].
		double span = onEdt(() -> panel.getView().getRange()[1] - panel.getView().getRange()[0]);
		for (int i = 0; i < 10; i++) {
			key(panel, KeyEvent.VK_EQUALS);
		}
		// Ten presses of = must shrink the range below 90% of its starting width.
		assertTrue(onEdt(() -> panel.getView().getRange()[1] - panel.getView().getRange()[0]) < span * 0.9);
		// L puts the board's left end at 2% of the panel width, within 2 pixels. Which end that is
		// depends on the nose direction: the first point when the nose points right, else the
		// last.
		key(panel, KeyEvent.VK_L);
		boolean noseRight = frame.getNoseDirection();
		Point2D start = screen(panel, anchor(0));
		Point2D end = screen(panel, anchor(curve().getPoints().size() - 1));
		Point2D left = noseRight ? start : end;
		assertEquals(0.02 * panel.getWidth(), left.getX(), 2);
		// R puts the right-hand end at 98% of the width.
		key(panel, KeyEvent.VK_R);
		Point2D right = noseRight ? screen(panel, anchor(curve().getPoints().size() - 1)) : screen(panel, anchor(0));
		assertEquals(0.98 * panel.getWidth(), right.getX(), 2);
	}

	@Test
	void oneToOneShowsThreeMetresAndPanGoesBackToTheViewBefore() throws Exception {
		outline();
		double length = frame.getBoard().getLength();
		// 1:1 is pressed again in finally, which returns the view to its earlier range.
		PanelDriver.press(frame, "1:1");
		try {
			double[] range = onEdt(() -> panel.getView().getRange().clone());
			// 300 + 15 + 15 = 330 wide, centred on the middle of the board's length.
			assertEquals(330, range[1] - range[0], 1e-9, "300 cm and 15 at each side");
			assertEquals(length / 2, (range[0] + range[1]) / 2, 1e-9);
		} finally {
			PanelDriver.press(frame, "1:1");
		}
		double[] home = onEdt(() -> panel.getView().getRange().clone());
		// Back in the normal view, the range starts 5% of the length before 0; for example, a
		// length of 180 gives -9.
		assertEquals(-0.05 * length, home[0], 1e-9);
		// P is expected to return to the 330-wide range shown before.
		key(panel, KeyEvent.VK_P);
		assertEquals(330, onEdt(() -> panel.getView().getRange()[1] - panel.getView().getRange()[0]), 1e-9);
	}

	@Test
	void addPointSplitsTheCurveWithoutChangingItsShape() throws Exception {
		outline();
		int count = curve().getPoints().size();
		// Curve heights at these x values are recorded before the point is added and compared
		// after.
		double[] xs = { 20, 50, 80, 120, 160 };
		double[] ys = new double[xs.length];
		for (int i = 0; i < xs.length; i++) {
			ys[i] = curve().valueAt(xs[i]);
		}
		// The new point goes on the curve at half of point 1's x, so it is expected to become the
		// new point 1.
		double x = curve().getPoint(1).getAnchor().getX() / 2;
		PanelDriver.press(frame, "Add Point");
		PanelDriver.click(panel, screen(panel, new Point2D.Double(x, curve().valueAt(x))));
		assertEquals(count + 1, curve().getPoints().size());
		assertEquals(x, curve().getPoint(1).getAnchor().getX(), 1);
		for (int i = 0; i < xs.length; i++) {
			// Every sampled height is unchanged to 1e-6, so inserting the point split the curve
			// without changing its shape.
			assertEquals(ys[i], curve().valueAt(xs[i]), 1e-6);
		}
		assertEquals(EditorConstants.EditMode.NORMAL, frame.getEditMode());
		FrameFixture.click("Edit", "Undo");
		assertEquals(count, curve().getPoints().size());
	}

	@Test
	void guidePointsAreAddedPickedAndDragged() throws Exception {
		outline();
		PanelDriver.press(frame, "Add Guide Point");
		Point2D at = new Point2D.Double(300, 200);
		PanelDriver.click(panel, at);
		// After the second press the mode must be NORMAL with one guide point added at the click.
		PanelDriver.press(frame, "Add Guide Point");
		assertEquals(EditorConstants.EditMode.NORMAL, frame.getEditMode());
		assertEquals(1, curve().getProfile().getPoints().size());
		// The later checks read this same object after the drag, so the drag is expected to move
		// the guide point in place.
		Point2D guide = curve().getProfile().getPoints().get(0).getPoint();
		assertEquals(300, screen(panel, guide).getX(), 1);
		drag(panel, at, new Point2D.Double(340, 230));
		assertEquals(340, screen(panel, guide).getX(), 1);
		assertEquals(230, screen(panel, guide).getY(), 1);
	}

	/** Picks the file in the open dialog the last menu click showed. */
	static void choose(File file) throws Exception {
		// Waits for the dialog, then selects and approves the file on the Swing thread. It polls
		// up to 50 × 100 ms, 5 s, for the dialog to close, so the caller sees what the load did.
		JDialog dialog = FrameFixture.dialog("Open");
		onEdt(() -> {
			JFileChooser chooser = FrameFixture.find(dialog, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		for (int i = 0; i < 50 && onEdt(dialog::isShowing); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void theGhostBoardMovesWithGAndTheArrowsAndZeroPutsItBack() throws Exception {
		outline();
		File ghost = File.createTempFile("ghost", ".brd");
		// The ghost file holds a copy of the current board.
		new Options(ghost).save(frame.getBoard());
		FrameFixture.clickLater("File", "Ghost Board");
		choose(ghost);
		assertTrue(frame.getBoard().getGhostBoard() != null);
		// G is held while Right is pressed twice; the check below expects a 2-pixel shift, one
		// pixel per press.
		PanelDriver.hold(panel, KeyEvent.VK_G);
		key(panel, KeyEvent.VK_RIGHT);
		key(panel, KeyEvent.VK_RIGHT);
		PanelDriver.release(panel, KeyEvent.VK_G);
		Point2D start = screen(panel, new Point2D.Double(0, 0));
		Point2D moved = onEdt(() -> {
			// The view transform followed by ghostOffset maps the model origin; its difference
			// from the view alone is the ghost's shift in pixels.
			AffineTransform t = panel.getView().getTransformFor(panel.getWidth(), panel.getHeight());
			t.concatenate(panel.ghostOffset);
			return t.transform(new Point2D.Double(0, 0), null);
		});
		assertEquals(start.getX() + 2, moved.getX(), 1e-6, "two pixels to the right");
		assertEquals(start.getY(), moved.getY(), 1e-6);
		key(panel, KeyEvent.VK_0);
		// After 0, either a null or an identity offset counts as reset.
		assertTrue(panel.ghostOffset == null || panel.ghostOffset.isIdentity());
	}

	@Test
	void aClickWithNHeldPutsTheImagesNoseThere() throws Exception {
		outline();
		File png = File.createTempFile("outline", ".png");
		ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		FrameFixture.clickLater("File", "Image Board", "Outline");
		choose(png);
		Point2D at = new Point2D.Double(500, 150);
		// The image pixel under (500, 150) before the click; after the N-click it must show at the
		// nose point's screen position, within 1e-3.
		Point2D pixel = onEdt(() -> panel.getImageTransform().inverseTransform(at, null));
		PanelDriver.hold(panel, KeyEvent.VK_N);
		PanelDriver.click(panel, at);
		PanelDriver.release(panel, KeyEvent.VK_N);
		Point2D shown = onEdt(() -> panel.getImageTransform().transform(pixel, null));
		Point2D nose = screen(panel, anchor(curve().getPoints().size() - 1));
		assertEquals(nose.getX(), shown.getX(), 1e-3);
		assertEquals(nose.getY(), shown.getY(), 1e-3);
	}

	@Test
	void printsTheEditorOnOnePage() throws Exception {
		outline();
		PageFormat page = new PageFormat();
		BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Page index 0 exists and index 1 does not, so the editor prints on one page.
		int first = onEdt(() -> panel.print(image.createGraphics(), page, 0));
		int second = onEdt(() -> panel.print(image.createGraphics(), page, 1));
		assertEquals(Printable.PAGE_EXISTS, first);
		assertEquals(Printable.NO_SUCH_PAGE, second);
		Point2D middle = screen(panel, anchor(1));
		// The panel is expected to be fitted into the imageable area by the smaller of the two
		// ratios; for example, 468 imageable points across an 800-pixel panel gives 0.585.
		double scale = Math.min(page.getImageableWidth() / panel.getWidth(), page.getImageableHeight() / panel.getHeight());
		Point2D printed = new Point2D.Double(page.getImageableX() + middle.getX() * scale,
				page.getImageableY() + middle.getY() * scale);
		assertTrue(PanelDriver.colourNear(image, printed, 2, ShaperApp.editorState.accentColor));
	}

	@Test
	void theViewHandsOutCopiesOfItsTransform() {
		// Translating the transform returned by getTransformFor must leave getTransform unchanged,
		// so the origin still maps to x 0.
		ViewTransform view = new ViewTransform(ViewTransform.HORIZONTAL, new double[] { 0, 100 }, 0);
		AffineTransform t = view.getTransformFor(500, 300);
		t.translate(50, 50);
		assertNotSame(t, view.getTransform());
		assertEquals(0, view.getTransform().transform(new Point2D.Double(0, 0), null).getX(), 1e-9);
	}
}
