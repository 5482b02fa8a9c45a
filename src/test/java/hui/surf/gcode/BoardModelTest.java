/*
 * Tests the board model: the defaults of a new Board and the measures derived from its curves and
 * slices, deep clones, the finishLoading hooks and the checksum. It also tests that blank and
 * strut errors throw without changing the board, and that the frame's BoardModel fires
 * NEW_BOARD_SET and BOARD_MODIFIED events. Measures such as width and volume follow edits to the
 * curves, and volume needs recalculate after a slice changes.
 */
package hui.surf.gcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;
import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.gcode.bezier.BoardCoordException;
import hui.surf.gcode.bezier.StrutException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The board model: a new board, the values derived from its curves and slices, its copies, the
 * loading hooks and checks, the blank and strut errors, and the events the panels listen to.
 */
class BoardModelTest {

	@Test
	void newBoardIsCompleteAndItsMeasuresComeFromItsCurvesAndSlices() {
		Board b = new Board();
		assertTrue(b.isValid());
		assertNotNull(b.getFins());
		assertNotNull(b.getSettings());
		assertNotNull(b.getNotch());
		assertNotNull(b.getCurrentUnits());
		assertEquals("", b.getName());
		assertEquals(3, b.getPosition().length);
		assertEquals(3, b.getSlices().size());
		// A new board is 183 long with three slices.
		assertEquals(183.0, b.getLength());
		// Width is twice the outline value at 45 percent of the length, here at 82.35.
		assertEquals(2 * b.getOutline().valueAt(0.45 * 183.0), b.getWidth(), 1e-9);
		assertEquals(b.getDeck().valueAt(91.5) - b.getBottom().valueAt(91.5), b.getThicknessAt(91.5), 1e-12);

		b.getOutline().getPoint(1).scale(1.0, 1.2);
		// Scaling the width point by 1.2 takes the default width of 50 to 60.
		assertEquals(60.0, b.getWidth(), 1e-9);
		b.setWidth(50.0);
		assertEquals(50.0, b.getWidth(), 1e-9);
		// a fuller middle slice holds more foam
		double volume = b.getVolume();
		Slice middle = b.getSlices().get(1);
		middle.getPoints().get(2).getFirstHandle().x *= 1.4;
		// Volume is updated only by recalculate after a slice handle moves.
		b.recalculate();
		assertTrue(b.getVolume() > volume + 0.5);
	}

	@Test
	void cloneIsDeepAndLeavesTheModelBehind() {
		Board b = new Board();
		// The model holds b, so changes fired on the clone must not reach it.
		BoardModel model = new BoardModel(this);
		model.setBoard(b);
		Board c = (Board) b.clone();
		c.getOutline().getPoint(1).shift(0, 5);
		c.getSlices().get(1).getPoints().get(1).shift(1, 1);
		c.getSlices().clear();
		c.getFins().setWidth(9.0);
		c.getPosition()[0] = 40;
		c.getFirstStrut()[0] = 30;
		assertEquals(50.0, b.getWidth(), 1e-9);
		assertEquals(3, b.getSlices().size());
		// The original keeps default fins after the clone's fins change.
		assertEquals(new FinSet(), b.getFins());
		assertEquals(0.0, b.getPosition()[0]);
		assertEquals(0.0, b.getFirstStrut()[0]);
		c.notifyChanged();
		assertFalse(model.isModified());
	}

	@Test
	void loadingHooksAndChecksum() {
		Board b = new Board();
		b.setFins(null);
		b.setTailStop(null);
		double width = b.getWidth(), volume = b.getVolume();
		b.finishLoading();
		// Called twice to show the hook can be repeated: it fills missing fins and a zero tail
		// stop without changing width, volume or slices.
		b.finishLoading();
		assertNotNull(b.getFins());
		assertArrayEquals(new double[3], b.getTailStop());
		assertEquals(width, b.getWidth(), 1e-12);
		assertEquals(volume, b.getVolume(), 1e-12);
		assertEquals(3, b.getSlices().size());

		assertTrue(b.isChecksumValid());
		b.setChecksum(BoardFile.makeChecksum(b));
		assertTrue(b.isChecksumValid());
		// Changing the twelfth character of the checksum makes it invalid.
		b.setChecksum(b.getChecksum().substring(0, 11) + "7" + b.getChecksum().substring(12));
		assertFalse(b.isChecksumValid());
	}

	@Test
	void strutAndBlankErrorsLeaveTheBoardAsItWas(@TempDir File dir) throws Exception {
		Board shortBlank = new Board();
		shortBlank.setLength(150.0, true);
		File shortFile = new File(dir, "short.brd");
		BoardFile.writeBoard2(shortBlank, shortFile);
		Board longBlank = new Board();
		longBlank.setLength(200.0, true);
		File longFile = new File(dir, "long.brd");
		BoardFile.writeBoard2(longBlank, longFile);

		Board b = new Board();
		// A 150-long blank cannot hold the 183-long board.
		assertThrows(BoardCoordException.class, () -> b.loadBlank(shortFile.getPath(), false));
		b.setFirstStrut(new double[] { 70, 0, 40 });
		// With the first strut at 70, both the face flip and the blank load throw StrutException,
		// and the asserts after show no partial change.
		assertThrows(StrutException.class, () -> b.setTopFirst(false));
		assertThrows(StrutException.class, () -> b.loadBlank(longFile.getPath(), false));
		assertNull(b.getOtherBoard());
		assertArrayEquals(new double[3], b.getPosition());
		assertTrue(b.isTopFirst());

		b.setFirstStrut(new double[] { 0, 0, 40 });
		b.setBoardInBlank(new double[] { 5, 0, 1 });
		// With the strut at 0 the load succeeds; the board-in-blank offset {5,0,1} gives a
		// position of {15,0,1}, and the top-first flag turns false.
		b.loadBlank(longFile.getPath(), false);
		assertEquals(200.0, b.getBlankLength(), 1e-9);
		assertArrayEquals(new double[] { 15, 0, 1 }, b.getPosition());
		assertFalse(b.isTopFirst());
	}

	@Test
	void panelsHearOfNewAndModifiedBoards() throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		// Copy-on-write, because events are added on the Swing thread while the test thread reads
		// them.
		List<PropertyChangeEvent> events = new CopyOnWriteArrayList<PropertyChangeEvent>();
		PropertyChangeListener listener = events::add;
		frame.getBoardModel().addPropertyChangeListener(listener);
		try {
			FrameFixture.click("File", "New");
			Board board = FrameFixture.onEdt(frame::getBoard);
			// File > New fires NEW_BOARD_SET with the frame's new board and leaves it unmodified.
			assertSame(board, named(events, BoardChangeSupport.NEW_BOARD_SET).getNewValue());
			assertFalse(FrameFixture.onEdt(frame::isModified));
			events.clear();

			FrameFixture.onEdt(() -> {
				CubicBezier wide = board.getOutline().getPoint(1);
				wide.shift(0, 1);
				// Editing a point does not fire an event by itself; notifyChanged fires
				// BOARD_MODIFIED and marks the frame modified.
				board.notifyChanged();
				return null;
			});
			assertSame(board, named(events, BoardChangeSupport.BOARD_MODIFIED).getNewValue());
			assertTrue(FrameFixture.onEdt(frame::isModified));
		} finally {
			// Removed in finally so the listener does not outlive the test.
			frame.getBoardModel().removePropertyChangeListener(listener);
		}
	}

	static PropertyChangeEvent named(List<PropertyChangeEvent> events, String name) {
		// Returns the first event with that name, or throws NoSuchElementException if there is
		// none.
		return events.stream().filter(e -> name.equals(e.getPropertyName())).findFirst().orElseThrow();
	}
}
