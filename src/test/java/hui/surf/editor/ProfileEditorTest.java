/*
 * Drives the Top, Bottom and Machine tabs through PanelDriver. Each test shows a tab, reads its
 * board, then sends keys or a drag to the panel and checks the board or the painted pixels.
 * screen() maps a board point through the panel's current view, so drags and colour probes follow
 * any change to that view. Edits are checked again after Edit > Undo, and a mode that a test
 * switches on is switched off before the test ends.
 */
package hui.surf.editor;

import static hui.surf.editor.FrameFixture.onEdt;
import static hui.surf.editor.PanelDriver.drag;
import static hui.surf.editor.PanelDriver.key;
import static hui.surf.editor.PanelDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import hui.surf.app.ShaperApp;
import hui.surf.gcode.Board;

/**
 * The Top and Bottom tabs (the nose and tail halves of the rocker) and the Machine tab.
 */
class ProfileEditorTest {

	@Test
	void topAndBottomDrawTheirHalvesInOneSharedView() throws Exception {
		BoardEditor2 bottom = PanelDriver.show(PanelTabs.BOTTOM_TAB, BoardEditor2.class);
		Board board = bottom.getCurrentBoard();
		BufferedImage image = PanelDriver.paint(bottom);
		// No magenta pixel may appear anywhere in the painted Bottom tab.
		assertFalse(PanelDriver.hasColour(image, Color.MAGENTA));
		Point2D tailEnd = screen(bottom, board.getTail().getPoint(0).getAnchor());
		// The tail half starts at its first point, which must be drawn in the accent colour within
		// one pixel of where the view maps it.
		assertTrue(PanelDriver.colourNear(image, tailEnd, 1, ShaperApp.editorState.accentColor));

		// Two keys change the view on the Bottom tab before the Top tab is shown, so the nose
		// check below runs on a view that the Top tab did not set itself.
		key(bottom, KeyEvent.VK_EQUALS);
		key(bottom, KeyEvent.VK_LEFT);
		BoardEditor2 top = PanelDriver.show(PanelTabs.TOP_TAB, BoardEditor2.class);
		assertSame(bottom.getView(), top.getView(), "the tabs show one view");
		// Because both tabs hold the same view object, the nose's last point is mapped through the
		// view as the Bottom tab left it.
		Point2D noseEnd = screen(top, board.getNose().getPoint(board.getNose().getPoints().size() - 1).getAnchor());
		assertTrue(PanelDriver.colourNear(PanelDriver.paint(top), noseEnd, 1, ShaperApp.editorState.accentColor));
	}

	@Test
	void aDraggedPointOfTheTailHalfStaysAndUndoes() throws Exception {
		BoardEditor2 bottom = PanelDriver.show(PanelTabs.BOTTOM_TAB, BoardEditor2.class);
		Board board = bottom.getCurrentBoard();
		double rocker = board.getTailRocker();
		Point2D at = screen(bottom, board.getTail().getPoint(0).getAnchor());
		// The target is 40 pixels up, and the drag passes a midpoint 20 pixels up so the panel
		// sees motion before the release.
		Point2D to = new Point2D.Double(at.getX(), at.getY() - 40);
		drag(bottom, at, new Point2D.Double(at.getX(), at.getY() - 20), to);
		assertEquals(to.getY(), screen(bottom, board.getTail().getPoint(0).getAnchor()).getY(), 1);
		// Moving the point up on screen must raise the tail rocker by more than 0.5.
		assertTrue(board.getTailRocker() > rocker + 0.5, "the board's rocker follows");
		FrameFixture.click("Edit", "Undo");
		assertEquals(rocker, board.getTailRocker(), 1e-6);
	}

	@Test
	void inNoseRockerModeTheArrowsScaleTheNoseRocker() throws Exception {
		BoardEditor2 top = PanelDriver.show(PanelTabs.TOP_TAB, BoardEditor2.class);
		Board board = top.getCurrentBoard();
		double nose = board.getNoseRocker();
		double tail = board.getTailRocker();
		ShaperFrame2 frame = top.getFrame();
		// Nose Rocker toggles, so the second press in finally switches the mode off even when a
		// key fails, and later tests start outside it.
		PanelDriver.press(frame, "Nose Rocker");
		try {
			key(top, KeyEvent.VK_UP);
			key(top, KeyEvent.VK_UP);
		} finally {
			PanelDriver.press(frame, "Nose Rocker");
		}
		// Each Up key scales the nose rocker by 1.01, so two give 1.0201 times: a nose rocker of
		// 3.0 becomes 3.0603. The tolerance is 0.1 percent of the starting value.
		assertEquals(nose * 1.01 * 1.01, board.getNoseRocker(), nose * 1e-3);
		assertEquals(tail, board.getTailRocker(), 1e-9);
		FrameFixture.click("Edit", "Undo");
		assertEquals(nose, board.getNoseRocker(), 1e-6);
	}

	@Test
	void theMachineArrowsMoveTheBoardAndWithAModifierTurnIt() throws Exception {
		SliceEditorPanel machine = PanelDriver.show(PanelTabs.MACHINE_TAB, SliceEditorPanel.class);
		Board board = machine.getCurrentBoard();
		double x = board.getPosition()[0];
		double angle = board.getRotation();
		key(machine, KeyEvent.VK_RIGHT);
		double[] range = onEdt(() -> machine.getView().getRange());
		// One Right key moves the board by a tenth of the view's range divided by the board
		// length: a range of 0 to 200 with a length of 100 moves it by 0.2. The range is read on
		// the Swing thread.
		assertEquals(0.1 * (range[1] - range[0]) / board.getLength(), board.getPosition()[0] - x, 1e-9);
		assertEquals(angle, board.getRotation(), 1e-12);
		// With Shift held, the same key turns the board instead of moving it.
		key(machine, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		assertNotEquals(angle, board.getRotation());
	}
}
