/*
 * Starts the GL3 renderer's own test window through its main method and finds that frame among the
 * showing frames by its title. Its Renderer component is painted into an image on the Swing
 * thread. Every tenth pixel across and down must then be the clear colour, and the window is
 * disposed even when a check fails.
 */
package hui.surf.render2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hui.surf.editor.FrameFixture;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class RendererTest {

	/** The test window of the GL3 renderer shows its clear colour over the whole panel. */
	@Test
	void testWindowClearsToItsColour() throws Exception {
		Renderer.main(new String[0]);
		JFrame window = FrameFixture.onEdt(() -> (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> f.isShowing() && "Renderer Test".equals(f.getTitle())).findFirst().get());
		try {
			BufferedImage image = FrameFixture.onEdt(() -> {
				Renderer renderer = FrameFixture.find(window, Renderer.class, r -> true);
				BufferedImage picture = new BufferedImage(renderer.getWidth(), renderer.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = picture.createGraphics();
				renderer.paint(g);
				g.dispose();
				return picture;
			});
			// The renderer must lay out 800 pixels wide.
			assertEquals(800, image.getWidth());
			for (int y = 0; y < image.getHeight(); y += 10) {
				for (int x = 0; x < image.getWidth(); x += 10) {
					// Alpha is masked off so only red, green and blue are compared against the
					// clear colour.
					assertEquals(0x404080, image.getRGB(x, y) & 0xffffff, x + "," + y);
				}
			}
		} finally {
			FrameFixture.onEdt(() -> {
				window.dispose();
				return null;
			});
		}
	}
}
