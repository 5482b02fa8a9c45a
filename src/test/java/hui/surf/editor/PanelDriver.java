package hui.surf.editor;

import static hui.surf.editor.FrameFixture.onEdt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;

/**
 * Test helper for the 2D editor tabs: selects a tab of the main window and drives its panel with
 * mouse and key events dispatched to it, as the user's mouse and keyboard would.
 */
final class PanelDriver {

	private PanelDriver() {
	}

	/**
	 * Selects the tab of the main window (a new board in it) and returns its panel, drawn once as
	 * the screen shows it before the user can point at it.
	 */
	static <T extends BasePanel> T show(int tab, Class<T> type) throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		T panel = onEdt(() -> {
			frame.getPanelTabs().setSelectedIndex(tab);
			frame.validate();
			return type.cast(frame.getPanelTabs().getSelectedPanel());
		});
		// Drawn once, as the screen would draw it, before any event reaches the panel.
		paint(panel);
		return panel;
	}

	/** Where a model point shows on the panel now. */
	static Point2D screen(EditorPanel panel, Point2D model) throws Exception {
		// The transform depends on the panel's current size, so it is read on the Swing thread
		// after layout.
		return onEdt(() -> panel.getView().getTransformFor(panel.getWidth(), panel.getHeight()).transform(model, null));
	}

	/** The model point under a panel point. */
	static Point2D model(EditorPanel panel, double x, double y) throws Exception {
		return onEdt(() -> panel.getView().getInverseTransformFor(panel.getWidth(), panel.getHeight())
				.transform(new Point2D.Double(x, y), null));
	}

	/** Presses the first button at p, drags it through the given points and releases it at the last. */
	static void drag(Component c, Point2D p, Point2D... to) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK);
		for (Point2D q : to) {
			mouse(c, MouseEvent.MOUSE_DRAGGED, q, InputEvent.BUTTON1_DOWN_MASK);
		}
		// With no points to drag through, the release falls at p, so drag(c, p) is a click. The
		// release carries no button mask because the button is up by then.
		mouse(c, MouseEvent.MOUSE_RELEASED, to.length == 0 ? p : to[to.length - 1], 0);
	}

	/** Presses and releases the first button at p. */
	static void click(Component c, Point2D p) throws Exception {
		drag(c, p);
	}

	static void mouse(Component c, int id, Point2D p, int modifiers) throws Exception {
		// Coordinates round to the nearest pixel. Every event is a single click of the first
		// button.
		dispatch(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, (int) Math.round(p.getX()),
				(int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
	}

	/** Presses and releases a key, with the given modifiers held. */
	static void key(Component c, int code, int modifiers) throws Exception {
		// Key codes VK_0 to VK_Z equal their upper-case ASCII characters, so the code itself
		// serves as the char. Keys with no text carry CHAR_UNDEFINED. Only press and release are
		// sent, never KEY_TYPED.
		char ch = (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_Z) || code == KeyEvent.VK_SPACE ? (char) code
				: code == KeyEvent.VK_EQUALS ? '=' : code == KeyEvent.VK_MINUS ? '-' : KeyEvent.CHAR_UNDEFINED;
		dispatch(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, ch));
		dispatch(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, ch));
	}

	static void key(Component c, int code) throws Exception {
		key(c, code, 0);
	}

	/** Sends a key press only (a key held down). */
	static void hold(Component c, int code) throws Exception {
		dispatch(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Sends a key release only. */
	static void release(Component c, int code) throws Exception {
		dispatch(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * Dispatched on the Swing thread and handled before this returns, so a test can check the
	 * result on its next line.
	 */
	private static void dispatch(AWTEvent e) throws Exception {
		onEdt(() -> {
			((Component) e.getSource()).dispatchEvent(e);
			return null;
		});
	}

	/** Clicks the button with the text inside the container and waits until it is handled. */
	static void press(Container in, String text) throws Exception {
		onEdt(() -> {
			AbstractButton b = FrameFixture.find(in, AbstractButton.class, x -> text.equals(x.getText()));
			if (b == null) {
				throw new AssertionError("No button \"" + text + "\"");
			}
			// A press time of zero clicks at once.
			b.doClick(0);
			return null;
		});
	}

	/** Paints the component onto an image first filled with a colour no editor uses. */
	static BufferedImage paint(Component c) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			// Magenta marks every pixel the component leaves unpainted, which hasColour then
			// finds.
			g.setColor(Color.MAGENTA);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			// createGraphics starts with no clip; painting code that reads the clip bounds gets
			// the whole image instead.
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			c.paint(g);
			g.dispose();
			return image;
		});
	}

	/** Whether a pixel within r of p has the colour. */
	static boolean colourNear(BufferedImage image, Point2D p, int r, Color colour) {
		// Searches a square of side 2r + 1 around p, truncated to whole pixels; r = 1 checks 3 by
		// 3 pixels. Pixels off the image are skipped.
		for (int x = (int) p.getX() - r; x <= (int) p.getX() + r; x++) {
			for (int y = (int) p.getY() - r; y <= (int) p.getY() + r; y++) {
				if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
						&& (image.getRGB(x, y) & 0xffffff) == (colour.getRGB() & 0xffffff)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the colour is left anywhere on the image. */
	static boolean hasColour(BufferedImage image, Color colour) {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if ((image.getRGB(x, y) & 0xffffff) == (colour.getRGB() & 0xffffff)) {
					return true;
				}
			}
		}
		return false;
	}
}
