package hui.surf.threed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.Button;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Where the JOGL panel cannot be made (here: its natives cannot be loaded), the Bay tab is the
 * JavaFX 3D panel, and it draws the board. Run in a JVM of its own, started with those settings.
 */
class BayFallbackTest {

	@Test
	void withoutGlTheBayTabIsTheJavaFxPanelDrawingTheBoard(@TempDir File home) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djogamp.gluegen.UseTempJarCache=false", "-Dprism.forceGPU=true", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), BayFallbackTest.class.getName());
		File log = new File(home, "output.txt");
		builder.redirectErrorStream(true).redirectOutput(log);
		Process child = builder.start();
		boolean ended = child.waitFor(120, TimeUnit.SECONDS);
		child.destroyForcibly();
		String output = new String(Files.readAllBytes(log.toPath()));
		assertTrue(ended, output);
		assertEquals(0, child.exitValue(), output);
		assertTrue(output.contains("Unable to instantiate JOGL ThreeDEditorPanel"), output);
	}

	/**
	 * In the child JVM: the main window's Bay tab is the JavaFX panel, its background takes the
	 * colour chosen for the Bay, and its picture with the new board differs from its picture after
	 * the Bay button cleared the board.
	 */
	public static void main(String[] args) throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		EditorPanel bay = frame.getBay();
		System.out.println("bay panel: " + bay.getClass().getName());
		int code = 1;
		if (bay instanceof hui.surf.bay.ThreeDEditorPanel) {
			hui.surf.bay.ThreeDEditorPanel panel = (hui.surf.bay.ThreeDEditorPanel) bay;
			FrameFixture.onEdt(() -> {
				((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, panel)).setSelectedComponent(panel);
				return null;
			});
			JFXPanel view = FrameFixture.onEdt(() -> FrameFixture.find(panel, JFXPanel.class, p -> true));
			// Show/Hide > Background Color of Bay
			java.awt.Color colour = new java.awt.Color(200, 30, 90);
			panel.setColor(colour);
			Thread.sleep(8000);
			BufferedImage withBoard = picture(view);
			Platform.runLater(() -> ((Button) view.getScene().lookup("#button")).fire());
			Thread.sleep(3000);
			BufferedImage cleared = picture(view);
			int differing = 0;
			int background = 0;
			for (int y = 0; y < withBoard.getHeight(); y++) {
				for (int x = 0; x < withBoard.getWidth(); x++) {
					differing += withBoard.getRGB(x, y) != cleared.getRGB(x, y) ? 1 : 0;
					background += (cleared.getRGB(x, y) & 0xffffff) == (colour.getRGB() & 0xffffff) ? 1 : 0;
				}
			}
			System.out.println("board pixels: " + differing + ", background pixels: " + background);
			code = differing > 2000 && background > withBoard.getWidth() * withBoard.getHeight() / 4 ? 0 : 1;
		}
		System.exit(code);
	}

	private static BufferedImage picture(JFXPanel view) throws Exception {
		return FrameFixture.onEdt(() -> {
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			view.paint(g);
			g.dispose();
			return image;
		});
	}
}
