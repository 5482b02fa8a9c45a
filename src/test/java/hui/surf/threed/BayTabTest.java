/*
 * Drives the Bay tab of the main window that FrameFixture provides. Before each test the tab is
 * selected, the render mode set to solid and the bay room hidden; afterwards the first tab is
 * selected again. Pictures come from painting the GL panel into an image on the Swing thread and
 * are compared by counting pixels that differ from a background colour or from another picture.
 * Key, mouse and wheel events are handed straight to the listeners on the panel or canvas rather
 * than posted to the event queue. One test traces GL calls to match drawn cut lines against rows
 * of the generated cutting file.
 */
package hui.surf.threed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.gcode.Board;
import hui.surf.machine.MachineFactory;
import hui.surf.print.ErrorMessages;
import hui.surf.threed.PreviewSettings.PreviewMode;
import hui.surf.threed.PreviewSettings.RenderMode;
import hui.surf.util.Side;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.TraceGL2;
import com.jogamp.opengl.awt.GLJPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Bay tab as the main window shows it (JOGL on Mesa's software GL under Xvfb). Its pictures are
 * read back by painting the GL panel into an image.
 */
@Timeout(120)
class BayTabTest {

	/**
	 * These three are looked up again before each test.
	 */
	private ShaperFrame2 frame;
	private ThreeDEditorPanel bay;
	private GLJPanel canvas;

	/**
	 * Every test starts from the same picture: solid mode and no room drawn behind the board.
	 */
	@BeforeEach
	void openTheBayTab() throws Exception {
		frame = FrameFixture.frame();
		bay = (ThreeDEditorPanel) frame.getBay();
		canvas = bay.getController().getCanvas();
		FrameFixture.onEdt(() -> {
			JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, bay);
			tabs.setSelectedComponent(bay);
			combo(RenderMode.class).setSelectedItem(RenderMode.SOLID);
			return null;
		});
		// Called after the block, not inside it, because it waits on the Swing thread by itself.
		setBayShown(false);
	}

	/** The other tests of the window find it on its first tab, with the menus of that tab. */
	@AfterEach
	void backToTheFirstTab() throws Exception {
		FrameFixture.onEdt(() -> {
			((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, bay)).setSelectedIndex(0);
			return null;
		});
	}

	@Test
	void everyRenderModeDrawsTheBoardAndTheBayToggleTheRoom() throws Exception {
		// In hidden mode the whole picture is the clear colour, so its top-left pixel stands for
		// the background.
		setMode(RenderMode.HIDDEN);
		BufferedImage empty = picture();
		int background = empty.getRGB(0, 0);
		assertEquals(0, pixelsOtherThan(empty, background), "hidden draws nothing");
		int area = empty.getWidth() * empty.getHeight();
		List<Integer> counts = new ArrayList<>();
		for (RenderMode mode : Arrays.asList(RenderMode.SOLID, RenderMode.SLICED, RenderMode.WIREFRAME,
				RenderMode.CURVES)) {
			setMode(mode);
			int board = pixelsOtherThan(picture(), background);
			// Each mode must colour more than one hundredth of the view: in an 800 x 600 view,
			// over 4800 pixels.
			assertTrue(board > area / 100, mode + " draws the board: " + board + " pixels");
			// Equal counts are taken as the same picture, so two modes colouring exactly as many
			// pixels fail even if they draw differently.
			assertFalse(counts.contains(board), mode + " draws its own picture");
			counts.add(board);
		}
		// The room must cover more than half the view and be remembered in the preferences.
		setBayShown(true);
		assertTrue(pixelsOtherThan(picture(), background) > area / 2, "the room fills the view");
		assertTrue(ShaperApp.preferences.getBoolean(PreferenceStore.showBayKey, false));
	}

	@Test
	void keysReachTheViewThroughThePanel() throws Exception {
		BufferedImage solid = picture();
		// Starting from solid, v must switch the mode combo to sliced and change the picture.
		key(KeyEvent.VK_V, 'v');
		assertEquals(RenderMode.SLICED, FrameFixture.onEdt(() -> combo(RenderMode.class).getSelectedItem()));
		assertNotEquals(0, difference(solid, picture()));

		key(KeyEvent.VK_1, '1');
		assertEquals("Current Mode: Tail", statusField("Current Mode"));

		float distance = bay.getSettings().distance;
		// w must bring the camera nearer, lowering the distance setting.
		key(KeyEvent.VK_W, 'w');
		assertTrue(bay.getSettings().distance < distance, "w zooms in");

		// h opens the 3D Help frame and a second h closes it.
		key(KeyEvent.VK_H, 'h');
		assertTrue(helpShown(), "h shows the help");
		key(KeyEvent.VK_H, 'h');
		assertFalse(helpShown(), "h again hides it");
	}

	@Test
	void mouseDragTurnsTheCameraAndTheWheelZooms() throws Exception {
		BufferedImage before = picture();
		FrameFixture.onEdt(() -> {
			// A press at 100,100 and a drag to 180,140 with the first button held must turn the
			// view enough to change over 1000 pixels.
			MouseEvent press = new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false);
			for (MouseListener l : canvas.getMouseListeners()) {
				l.mousePressed(press);
			}
			MouseEvent drag = new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 180,
					140, 1, false);
			for (MouseMotionListener l : canvas.getMouseMotionListeners()) {
				l.mouseDragged(drag);
			}
			return null;
		});
		assertTrue(difference(before, picture()) > 1000, "the drag turned the view");

		float distance = bay.getSettings().distance;
		FrameFixture.onEdt(() -> {
			// One wheel notch away from the user, scroll amount 1 and rotation 1.
			MouseWheelEvent wheel = new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1);
			for (MouseWheelListener l : canvas.getMouseWheelListeners()) {
				l.mouseWheelMoved(wheel);
			}
			return null;
		});
		// A single notch adds exactly 0.05 to the camera distance.
		assertEquals(distance + 0.05f, bay.getSettings().distance, 1e-6f);
	}

	@Test
	void slidersMoveTheBoard() throws Exception {
		BufferedImage before = picture();
		FrameFixture.onEdt(() -> {
			// Sliders are told apart by their minimum: -200 is the distance slider, -150 the slide
			// slider. A value of -50 must give a distance of 0.5.
			slider(-200).setValue(-50);
			return null;
		});
		assertEquals(0.5f, bay.getSettings().distance, 1e-6f);
		BufferedImage nearer = picture();
		assertTrue(difference(before, nearer) > 1000, "the distance slider moved the camera");

		FrameFixture.onEdt(() -> {
			// A slide value of 50 must move the pivot to minus half the board length, so a
			// 180-long board pivots at -90.
			slider(-150).setValue(50);
			return null;
		});
		assertEquals(-0.5 * frame.getBoard().getLength(), bay.getSettings().getPivot()[0], 1e-6);
		assertTrue(difference(nearer, picture()) > 1000, "the slide slider moved the board");
		// Both sliders go back to slide 0 and distance value -100 so later tests see the usual
		// camera.
		FrameFixture.onEdt(() -> {
			slider(-150).setValue(0);
			slider(-200).setValue(-100);
			return null;
		});
	}

	@Test
	void bayBackgroundColorFromTheShowHideMenu() throws Exception {
		// Hidden mode leaves nothing but the cleared background in the picture.
		setMode(RenderMode.HIDDEN);
		try {
			chooseBayColor(Color.ORANGE);
			BufferedImage orange = picture();
			// Alpha is masked inside the count, so the full ARGB of the colour can be passed.
			assertEquals(0, pixelsOtherThan(orange, Color.ORANGE.getRGB()), "the view is cleared in orange");
			assertEquals(Color.ORANGE, PreferenceStore.getColor(PreferenceStore.bayBackgroundColorKey, null));
		} finally {
			// White is restored in the view and in the preferences even when a check fails.
			chooseBayColor(Color.WHITE);
		}
	}

	@Test
	void toolpathPreviewIsRefusedWithoutItsLicence() throws Exception {
		// Posted rather than run through onEdt, because the modal Upgrade dialog would block the
		// Swing thread until closed; dialog then waits for it to show.
		SwingUtilities.invokeLater(() -> combo(PreviewMode.class).setSelectedItem(PreviewMode.TOP));
		JDialog upgrade = FrameFixture.dialog("Upgrade");
		String text = FrameFixture.onEdt(() -> FrameFixture.find(upgrade, JTextComponent.class, t -> true).getText());
		assertEquals(ErrorMessages.getErrorMessage(ErrorMessages.PREVIEW_UPGRADE), text);
		// The refused choice must leave the settings at no preview.
		assertEquals(PreviewMode.NONE, bay.getSettings().previewMode);
		FrameFixture.press(upgrade, "Not Yet");
		FrameFixture.onEdt(() -> {
			combo(PreviewMode.class).setSelectedItem(PreviewMode.NONE);
			return null;
		});
	}

	/**
	 * Behind the licence check: the cut lines of the program's cutting-file generator become line
	 * strips through the surface points (fields 0, 3 and 4 of each row).
	 */
	@Test
	void cutLinesOfTheGeneratorAreDrawnThroughTheSurfacePoints() throws Exception {
		Board board = frame.getBoard();
		// Only rows with five fields are kept, as x, surface y and surface z, the points the
		// drawing should pass through.
		List<String> rows = Files.readAllLines(MachineFactory.getInstance().createCutJob(board, Side.TOP).getFile().toPath());
		List<double[]> expected = new ArrayList<>();
		for (String row : rows) {
			String[] f = row.split(",");
			if (f.length == 5) {
				expected.add(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[3]), Double.parseDouble(f[4]) });
			}
		}
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// The drawing method is private, so it is reached by reflection and given a TraceGL2 that
		// prints every GL call into the trace buffer.
		Method draw = BoardView3D.class.getDeclaredMethod("drawCutLines", GL2.class, Side.class);
		draw.setAccessible(true);
		List<Throwable> failures = new ArrayList<>();
		// Runs on the GL thread with its context current and waits; failures are collected so the
		// test thread, not the GL thread, reports them.
		canvas.invoke(true, drawable -> {
			try {
				draw.invoke(bay.getController(), new TraceGL2(drawable.getGL().getGL2(), new PrintStream(trace)), Side.TOP);
			} catch (ReflectiveOperationException e) {
				failures.add(e.getCause());
			}
			return true;
		});
		assertEquals(List.of(), failures);
		List<double[]> vertices = new ArrayList<>();
		int[] strips = new int[2];
		// Picks begin, end and vertex calls with their argument text out of the trace; 0x3 is
		// GL_LINE_STRIP.
		Matcher call = Pattern.compile("(glBegin|glEnd|glVertex3d)\\(([^)]*)\\)").matcher(trace.toString());
		while (call.find()) {
			if (call.group(1).equals("glBegin")) {
				assertEquals("<int> 0x3", call.group(2), "a line strip");
				strips[0]++;
			} else if (call.group(1).equals("glEnd")) {
				strips[1]++;
			} else {
				// Arguments read as typed values such as a double tag followed by the number, so
				// the tags are stripped before parsing.
				vertices.add(Arrays.stream(call.group(2).replace("<double> ", "").split(", ")).mapToDouble(Double::parseDouble).toArray());
			}
		}
		// Every strip begun must be ended, and the vertices must equal the file's points one for
		// one, in order and exactly, with no tolerance.
		assertEquals(strips[0], strips[1]);
		assertTrue(expected.size() > 100);
		assertEquals(expected.size(), vertices.size());
		for (int i = 0; i < vertices.size(); i++) {
			assertTrue(Arrays.equals(expected.get(i), vertices.get(i)), "vertex " + i);
		}
	}

	/** A board whose preview cannot be built gives one message, not one a frame. */
	@Test
	void badBoardGivesOneMessageNotOneAFrame() throws Exception {
		// A clone keeping only its first slice, so the window's own board is untouched and the
		// preview cannot be built.
		Board bad = (Board) frame.getBoard().clone();
		bad.getSlices().subList(1, bad.getSlices().size()).clear();
		try {
			// setBay draws at once, and the message waits for its OK on the Swing thread
			SwingUtilities.invokeLater(() -> bay.getController().setBay(bad));
			JDialog message = FrameFixture.dialog(ShaperApp.APP_NAME);
			String text = FrameFixture.onEdt(() -> FrameFixture.find(message, javax.swing.JLabel.class,
					l -> l.getText() != null && l.getText().contains("Unable to generate preview")).getText());
			assertTrue(text.contains("help"));
			FrameFixture.press(message, "OK");
			// Waits up to five seconds for the message to close.
			for (int i = 0; i < 50 && message.isShowing(); i++) {
				Thread.sleep(100);
			}
			// Five more frames are painted; if each frame reported the failure, a new message
			// titled with the application name would be showing after the wait.
			for (int frames = 0; frames < 5; frames++) {
				SwingUtilities.invokeLater(() -> canvas.paint(canvas.getGraphics()));
			}
			Thread.sleep(1000);
			assertFalse(FrameFixture.onEdt(() -> Arrays.stream(Window.getWindows())
					.anyMatch(w -> w.isShowing() && w instanceof JDialog && ShaperApp.APP_NAME.equals(((JDialog) w).getTitle()))));
		} finally {
			FrameFixture.onEdt(() -> {
				// The window's own board goes back into the bay whatever happened.
				bay.getController().setBay(frame.getBoard());
				return null;
			});
		}
	}

	/**
	 * Opens the colour chooser from the Show/Hide menu, sets the colour, presses OK and waits up
	 * to five seconds for the chooser to close.
	 */
	private void chooseBayColor(Color color) throws Exception {
		FrameFixture.clickLater("Show/Hide", "Background Color of Bay");
		JDialog chooser = FrameFixture.dialog("Bay Background Color");
		FrameFixture.onEdt(() -> {
			FrameFixture.find(chooser, JColorChooser.class, c -> true).setColor(color);
			return null;
		});
		FrameFixture.press(chooser, "OK");
		for (int i = 0; i < 50 && chooser.isShowing(); i++) {
			Thread.sleep(100);
		}
	}

	/** The GL panel's current picture, drawn into an image on the Swing thread. */
	private BufferedImage picture() throws Exception {
		return FrameFixture.onEdt(() -> {
			BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			canvas.paint(g);
			g.dispose();
			return image;
		});
	}

	/**
	 * Only red, green and blue are compared, so a colour with any alpha matches.
	 */
	private static int pixelsOtherThan(BufferedImage image, int rgb) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xffffff) != (rgb & 0xffffff)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Walks the size of the first picture and compares whole ARGB values, so both pictures must be
	 * the same size.
	 */
	private static int difference(BufferedImage a, BufferedImage b) {
		int count = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					count++;
				}
			}
		}
		return count;
	}

	private void setMode(RenderMode mode) throws Exception {
		FrameFixture.onEdt(() -> {
			combo(RenderMode.class).setSelectedItem(mode);
			return null;
		});
	}

	private void setBayShown(boolean shown) throws Exception {
		FrameFixture.onEdt(() -> {
			JToggleButton toggle = FrameFixture.find(bay, JToggleButton.class, b -> "Bay".equals(b.getText()));
			// Clicks only when the state differs, so asking for the current state does nothing;
			// the click fires the toggle's own actions.
			if (toggle.isSelected() != shown) {
				toggle.doClick(0);
			}
			return null;
		});
	}

	/** Presses and releases the key as the panel receives it. */
	private void key(int code, char c) throws Exception {
		FrameFixture.onEdt(() -> {
			for (KeyListener l : bay.getKeyListeners()) {
				// Each listener gets the press and then the release, as if the key were typed once
				// on the panel.
				l.keyPressed(new KeyEvent(bay, KeyEvent.KEY_PRESSED, 0, 0, code, c));
				l.keyReleased(new KeyEvent(bay, KeyEvent.KEY_RELEASED, 0, 0, code, c));
			}
			return null;
		});
	}

	private boolean helpShown() throws Exception {
		return FrameFixture.onEdt(() -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && w instanceof JFrame && "3D Help".equals(((JFrame) w).getTitle())));
	}

	private String statusField(String prefix) throws Exception {
		// The first text field whose text starts with the prefix, such as the mode readout.
		return FrameFixture.onEdt(() -> FrameFixture.find(bay, JTextField.class,
				f -> f.getText() != null && f.getText().startsWith(prefix)).getText());
	}

	@SuppressWarnings("unchecked")
	private JComboBox<Object> combo(Class<?> itemType) {
		// Combos are told apart by the type of their first item; an empty combo never matches.
		return FrameFixture.find(bay, JComboBox.class, c -> itemType.isInstance(c.getItemAt(0)));
	}

	private JSlider slider(int minimum) {
		return FrameFixture.find(bay, JSlider.class, s -> s.getMinimum() == minimum);
	}
}
