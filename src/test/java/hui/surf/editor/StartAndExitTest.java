/*
 * Starts the program's "AKUshaper" JavaFX entry class in a child JVM through Probe, which prints
 * the length unit and background it restored and then clicks File > Exit. The test first writes
 * known preferences and flushes them, then reads the child's output on a thread of its own. It
 * requires the child to end by itself with status 0 after printing those values, and puts the old
 * preferences back afterwards.
 */
package hui.surf.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.editor.EditorConstants.LengthUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import javafx.application.Application;

import org.junit.jupiter.api.Test;

/**
 * The program as "java AKUshaper" starts it, in a JVM of its own: the window comes back with the
 * preferences the user left, and File &gt; Exit ends the program.
 */
class StartAndExitTest {

	/**
	 * Starts the program, prints the unit and background it restored, then chooses File &gt; Exit.
	 */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			Class<? extends Application> start = Class.forName("AKUshaper").asSubclass(Application.class);
			// Application.launch blocks until the program ends, so it runs on its own thread while
			// main looks for the window.
			new Thread(() -> Application.launch(start, args)).start();
			ShaperFrame2[] frame = new ShaperFrame2[1];
			// Checks every 100 ms, up to 600 times (about a minute), for a showing ShaperFrame2,
			// reading the window list on the Swing thread.
			for (int i = 0; i < 600 && frame[0] == null; i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof ShaperFrame2 && w.isShowing()) {
							frame[0] = (ShaperFrame2) w;
						}
					}
				});
			}
			SwingUtilities.invokeAndWait(() -> {
				System.out.println("restored " + frame[0].getLengthUnit() + " "
						+ Integer.toHexString(frame[0].getPanelTabs().getBackground().getRGB()));
				JMenu file = frame[0].getJMenuBar().getMenu(0);
				for (Component c : file.getMenuComponents()) {
					if (c instanceof JMenuItem && "Exit".equals(((JMenuItem) c).getText())) {
						// The click is queued rather than run inside invokeAndWait, so this block
						// and its print finish first.
						SwingUtilities.invokeLater(() -> ((JMenuItem) c).doClick(0));
					}
				}
			});
		}
	}

	@Test
	void startRestoresThePreferencesAndExitEndsTheProgram() throws Exception {
		Preferences prefs = ShaperApp.preferences;
		LengthUnit units = PreferenceStore.getEnum(PreferenceStore.unitsKey, LengthUnit.FT_IN);
		Color background = PreferenceStore.getColor(PreferenceStore.backgroundColorKey, Color.WHITE);
		PreferenceStore.setEnum(PreferenceStore.unitsKey, LengthUnit.MM);
		PreferenceStore.setColor(PreferenceStore.backgroundColorKey, new Color(0x123456));
		// Flushing writes the values to the store that the child JVM reads when it starts.
		prefs.flush();
		Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				Probe.class.getName()).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Draining the output alongside the child keeps it from blocking on a full pipe.
		Thread reader = new Thread(() -> {
			try {
				program.getInputStream().transferTo(output);
			} catch (java.io.IOException e) {
				// the stream closes with the program
			}
		});
		reader.start();
		try {
			// The whole start and exit get two minutes, and waitFor returns false if they run out.
			assertTrue(program.waitFor(120, TimeUnit.SECONDS), "File > Exit did not end the program");
			reader.join(5000);
			String printed = output.toString(StandardCharsets.UTF_8);
			assertEquals(0, program.exitValue(), printed);
			assertTrue(printed.contains("restored " + LengthUnit.MM + " ff123456"), printed);
		} finally {
			// Kills the child if it is still running after a failure, then restores the user's
			// unit and background.
			program.destroyForcibly();
			PreferenceStore.setEnum(PreferenceStore.unitsKey, units);
			PreferenceStore.setColor(PreferenceStore.backgroundColorKey, background);
			prefs.flush();
		}
	}
}
