/*
 * Drives the Slices tab of the editor end to end: each test shows the panel through PanelDriver,
 * adds, moves or deletes slices through the Slices menu and its dialogs, then sends keys and mouse
 * events and checks the board's slice list, the current slice index or the painted pixels. The
 * panel field is the state the helpers share: slices() must run before list() or any event is
 * sent. Dialog answers go through answer(), which fills text fields by their order on screen and
 * then waits for the dialog to close.
 */
package hui.surf.editor;

import static hui.surf.editor.FrameFixture.onEdt;
import static hui.surf.editor.PanelDriver.drag;
import static hui.surf.editor.PanelDriver.key;
import static hui.surf.editor.PanelDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;

/**
 * The Slices tab and the Slices menu.
 */
class SliceEditorTest {

	/**
	 * Set by slices() at the start of every test.
	 */
	private SliceEditorPanel2 panel;

	private SliceEditorPanel2 slices() throws Exception {
		panel = PanelDriver.show(PanelTabs.SLICE_TAB, SliceEditorPanel2.class);
		return panel;
	}

	/**
	 * Reads the live list of the panel's current board, so the slices added or deleted by the menu
	 * show up in later calls.
	 */
	private List<Slice> list() {
		return panel.getCurrentBoard().getSlices();
	}

	/** Types the text into the n-th text field of the dialog and presses the button. */
	private static void answer(String title, String button, String... texts) throws Exception {
		// The dialog must already be open, so callers open it with clickLater before calling this.
		JDialog dialog = FrameFixture.dialog(title);
		onEdt(() -> {
			for (int i = 0; i < texts.length; i++) {
				int n = i;
				// A one-element array lets the lambda count matches. Because of the short-circuit,
				// only showing fields advance the count, so the predicate matches the n-th visible
				// field: with texts "3", "4", the first pass fills field 0 and the second fills
				// field 1.
				int[] seen = { 0 };
				FrameFixture.find(dialog, JTextField.class, f -> f.isShowing() && seen[0]++ == n).setText(texts[i]);
			}
			return null;
		});
		PanelDriver.press(dialog, button);
		// Polls at most 50 times, 100 ms apart, so a dialog that stays open lets the test go on
		// after about 5 seconds.
		for (int i = 0; i < 50 && onEdt(dialog::isShowing); i++) {
			Thread.sleep(100);
		}
	}

	private void addSliceAt(String... texts) throws Exception {
		FrameFixture.clickLater("Slices", "Add a New Slice");
		answer("Add a Slice", "Ok", texts);
	}

	@Test
	void drawsTheCurrentSliceAndStepsThroughTheInnerSlicesByKey() throws Exception {
		slices();
		PanelDriver.press(panel.getFrame(), "cm");
		addSliceAt("120");
		addSliceAt("60");
		// The new board already holds three slices, so the two added ones give five. The inner
		// ones the keys step through are indices 1 to 3.
		assertEquals(5, list().size());
		key(panel, KeyEvent.VK_1);
		assertEquals(1, panel.getSliceIndex());
		key(panel, KeyEvent.VK_SPACE);
		assertEquals(2, panel.getSliceIndex());
		key(panel, KeyEvent.VK_TAB);
		key(panel, KeyEvent.VK_SPACE);
		// From index 2, the space after Tab lands back on 1 and not on 3.
		assertEquals(1, panel.getSliceIndex(), "the steps wrap round the inner slices");
		// Shift+Space steps backwards, so from 1 it wraps to the last inner slice, 3.
		key(panel, KeyEvent.VK_SPACE, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(3, panel.getSliceIndex());
		Slice current = list().get(3);
		Point2D rail = screen(panel, current.getPoint(1).getAnchor());
		// The current slice's rail point must be painted in the accent colour within one pixel of
		// its screen position.
		assertTrue(PanelDriver.colourNear(PanelDriver.paint(panel), rail, 1, ShaperApp.editorState.accentColor));
	}

	@Test
	void aSlicePointDraggedUpMovesAndUndoes() throws Exception {
		slices();
		key(panel, KeyEvent.VK_1);
		Slice slice = list().get(1);
		int i = 0;
		// Skips points whose handles sit within 8 pixels of the anchor on screen, so a press on
		// the anchor lands clear of both handles.
		while (screen(panel, slice.getPoint(i).getFirstHandle()).distance(screen(panel, slice.getPoint(i).getAnchor())) < 8
				|| screen(panel, slice.getPoint(i).getSecondHandle()).distance(screen(panel, slice.getPoint(i).getAnchor())) < 8) {
			i++;
		}
		// Cloned, because the drag moves the anchor object in place.
		Point2D.Double before = (Point2D.Double) slice.getPoint(i).getAnchor().clone();
		Point2D at = screen(panel, before);
		Point2D to = new Point2D.Double(at.getX(), at.getY() - 20);
		// The midway point at -10 pixels gives the panel a drag event before the final one at -20.
		drag(panel, at, new Point2D.Double(at.getX(), at.getY() - 10), to);
		assertEquals(to.getY(), screen(panel, slice.getPoint(i).getAnchor()).getY(), 1);
		FrameFixture.click("Edit", "Undo");
		// Undo must restore the model y exactly, not just to the pixel.
		assertEquals(before.getY(), slice.getPoint(i).getAnchor().getY(), 1e-9);
	}

	@Test
	void theRailDividerHandleDragsAlongTheSlice() throws Exception {
		slices();
		key(panel, KeyEvent.VK_1);
		Slice slice = list().get(1);
		double limit = slice.getXLimit();
		// The divider handle is found at the slice's x limit in model space and then shifted 30
		// pixels down on screen.
		Point2D handle = screen(panel, new Point2D.Double(limit, slice.getMinDerivative()));
		handle.setLocation(handle.getX(), handle.getY() + 30);
		Point2D to = new Point2D.Double(handle.getX() - 60, handle.getY());
		// A hover comes first so the panel sees the pointer over the handle before the press.
		PanelDriver.mouse(panel, MouseEvent.MOUSE_MOVED, handle, 0);
		drag(panel, handle, new Point2D.Double(handle.getX() - 30, handle.getY()), to);
		// The new limit must match the model x of the drop point to within 0.05.
		assertEquals(PanelDriver.model(panel, to.getX(), to.getY()).getX(), slice.getXLimit(), 0.05);
		assertTrue(slice.getXLimit() < limit);
	}

	@Test
	void afterARailPressTheArrowKeysPanTheViewAndMoveNoCurve() throws Exception {
		slices();
		key(panel, KeyEvent.VK_1);
		Slice slice = list().get(1);
		// Halfway between the x limit and the scale, and halfway between top and bottom there, is
		// a point on the rail region and off the curve points.
		double x = (slice.getXLimit() + slice.getScale()) / 2;
		Point2D at = screen(panel, new Point2D.Double(x, (slice.getTop(x) + slice.getBottom(x)) / 2));
		PanelDriver.mouse(panel, MouseEvent.MOUSE_MOVED, at, 0);
		PanelDriver.mouse(panel, MouseEvent.MOUSE_PRESSED, at, InputEvent.BUTTON1_DOWN_MASK);
		PanelDriver.mouse(panel, MouseEvent.MOUSE_RELEASED, at, 0);
		Point2D.Double anchor = ((CubicBezier) slice.pointsBeyondLimit().get(0)).getAnchor();
		double y = anchor.getY();
		Point2D shown = screen(panel, anchor);
		key(panel, KeyEvent.VK_UP);
		// The anchor keeps its model y, while its screen position changes, so the arrow key panned
		// the view.
		assertEquals(y, anchor.getY(), 1e-12);
		assertTrue(screen(panel, anchor).distance(shown) > 0);
	}

	@Test
	void aShiftDragOverTheOutlineShowsAnInterpolatedSlice() throws Exception {
		slices();
		key(panel, KeyEvent.VK_1);
		// Before the drag no pixel may have the pending colour.
		assertTrue(!PanelDriver.hasColour(PanelDriver.paint(panel), SliceEditorPanel2.PENDING_COLOR));
		double x = list().get(1).getX2() / 2;
		double length = panel.getCurrentBoard().getLength();
		// For a board of length 180 this transform spans -72 to 252 along x. The point (x, 0) at
		// half of slice 1's x is mapped to panel pixels through it.
		ViewTransform outline = new ViewTransform(0, new double[] { -0.4 * length, 1.4 * length }, 0, false, -0.30);
		Point2D at = outline.getTransformFor(panel.getWidth(), panel.getHeight()).transform(new Point2D.Double(x, 0), null);
		PanelDriver.mouse(panel, MouseEvent.MOUSE_PRESSED, at, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		PanelDriver.mouse(panel, MouseEvent.MOUSE_DRAGGED, at, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertTrue(PanelDriver.hasColour(PanelDriver.paint(panel), SliceEditorPanel2.PENDING_COLOR));
		PanelDriver.mouse(panel, MouseEvent.MOUSE_RELEASED, at, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(3, list().size(), "a preview adds no slice");
	}

	@Test
	void theSlicesMenuAddsMovesAndDeletesWithinItsLimits() throws Exception {
		slices();
		PanelDriver.press(panel.getFrame(), "cm");
		addSliceAt("100");
		assertEquals(4, list().size());
		// After adding, the current index points at the new slice.
		Slice added = list().get(panel.getSliceIndex());
		assertEquals(100, added.getX2(), 1e-9);

		FrameFixture.clickLater("Slices", "Move Current Slice");
		answer("Move Current Slice", "OK", "110");
		assertEquals(110, added.getX2(), 1e-9);
		// The last slice's x is the end of the board, so end + 10 lies outside the neighbours of
		// the current slice.
		double end = list().get(list().size() - 1).getX2();
		FrameFixture.clickLater("Slices", "Move Current Slice");
		answer("Move Current Slice", "OK", Double.toString(end + 10));
		// The refused move raises an Error dialog that must be dismissed before the test goes on.
		answer("Error", "OK");
		assertEquals(110, added.getX2(), 1e-9, "a slice stays between its neighbours");

		FrameFixture.click("Slices", "Delete Current Slice");
		assertEquals(3, list().size());
		assertTrue(!list().contains(added));
		// With three slices only one inner slice remains, so deleting it brings up an Error dialog
		// instead.
		FrameFixture.clickLater("Slices", "Delete Current Slice");
		answer("Error", "OK");
		assertEquals(3, list().size(), "the last inner slice stays");
	}

	@Test
	void theAddSliceDialogReadsFeetAndInches() throws Exception {
		slices();
		PanelDriver.press(panel.getFrame(), "ft in");
		addSliceAt("3", "4");
		// 3 ft 4 in is 91.44 + 10.16 = 101.6, so x is stored in centimetres.
		assertEquals(3 * 30.48 + 4 * 2.54, list().get(panel.getSliceIndex()).getX2(), 1e-9);
		PanelDriver.press(panel.getFrame(), "mm");
		addSliceAt("500");
		// 500 mm is read as 50 cm.
		assertEquals(50, list().get(panel.getSliceIndex()).getX2(), 1e-9);
	}

	@Test
	void aSliceAnywhereBetweenTheEndsDrawsAndItsRailPointDrags() throws Exception {
		slices();
		PanelDriver.press(panel.getFrame(), "ft in");
		// 2 ft 6 in puts the slice at 76.2 cm, between the two ends.
		addSliceAt("2", "6");
		PanelDriver.paint(panel);
		// The points-shown setting is saved here and restored in the finally block, so later tests
		// see it unchanged.
		boolean shown = onEdt(() -> panel.getFrame().isPointsShown());
		onEdt(() -> {
			panel.getFrame().setPointsShown(true);
			return null;
		});
		try {
			// the ticks (from half an inch in) are drawn while the rail point is dragged 2 cm in,
			// before the release rescales the slice
			Point2D.Double anchor = list().get(panel.getSliceIndex()).getPoint(1).getAnchor();
			Point2D rail = screen(panel, anchor);
			Point2D to = screen(panel, new Point2D.Double(anchor.getX() - 2, anchor.getY()));
			PanelDriver.mouse(panel, MouseEvent.MOUSE_PRESSED, rail, InputEvent.BUTTON1_DOWN_MASK);
			PanelDriver.mouse(panel, MouseEvent.MOUSE_DRAGGED, to, InputEvent.BUTTON1_DOWN_MASK);
			// Paints mid-drag. The test has no assertion, so it passes as long as painting,
			// dragging and releasing throw nothing.
			PanelDriver.paint(panel);
			PanelDriver.mouse(panel, MouseEvent.MOUSE_RELEASED, to, 0);
		} finally {
			onEdt(() -> {
				panel.getFrame().setPointsShown(shown);
				return null;
			});
		}
	}
}
