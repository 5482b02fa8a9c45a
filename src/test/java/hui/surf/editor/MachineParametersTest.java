/*
 * Drives the Machine Parameters tab of a live editor frame from the test thread, as a user would.
 * Every Swing read or write goes through onEdt, while actions that open modal dialogs or file
 * choosers are queued with invokeLater, which leaves the test thread free to answer them. Waiting
 * is done by polling a condition on the event thread with await, and dialogs are found among the
 * open windows by title or by the file chooser they contain. Each test starts with the tab
 * selected and two fields set, and ends with the frame unmodified and the earlier tab reselected.
 */
package hui.surf.editor;

import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.board.Options;
import hui.surf.editor.settings.MssIO;
import hui.surf.editor.settings.MssPanel;
import hui.surf.forms.components.LabeledTextField;
import hui.surf.gcode.Board;
import hui.surf.log.CutLog;
import hui.surf.log.CutQueue;
import hui.surf.log.QueueItem;
import hui.surf.mss.MssPrefs;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Machine Parameters tab: its fields, Apply Changes, the file choosers, Make File and what
 * stands behind the licence checks (called directly, as the gated buttons call it).
 */
class MachineParametersTest {

	/**
	 * Editor window obtained in openTab; its board is what the tab's fields show and what Apply
	 * Changes writes to.
	 */
	private ShaperFrame2 frame;
	private BoardParamsPanel tab;
	/**
	 * Index of the tab that was selected before openTab switched tabs, put back by
	 * leaveUnmodified.
	 */
	private int shownTab;

	@BeforeEach
	void openTab() throws Exception {
		frame = FrameFixture.frame();
		// One event-thread call records the prior selection, sets the ShowFileMadePopup preference
		// to false, selects the Machine Parameters panel and returns it.
		tab = onEdt(() -> {
			shownTab = frame.getPanelTabs().getSelectedIndex();
			frame.getPreferences().putBoolean("ShowFileMadePopup", false);
			frame.getPanelTabs().setSelectedComponent(frame.getPanelTabs().getMachineParametersPanel());
			return frame.getPanelTabs().getMachineParametersPanel();
		});
		// The default second strut is nearer than the machine allows, and the default output
		// folder is a Windows one: both set as a user would.
		AbstractButton outputSelect = selectButtons().get(1);
		onEdt(() -> {
			// The strut field is found as the text field that shares a parent with its label, and
			// the output folder field likewise shares a parent with the second Select button.
			JLabel label = find(tab, JLabel.class, l -> "Second Strut".equals(l.getText()));
			find(label.getParent(), JTextField.class, f -> true).setText("1500.0");
			find(outputSelect.getParent(), JTextField.class, f -> true).setText(System.getProperty("java.io.tmpdir"));
			return null;
		});
	}

	@AfterEach
	void leaveUnmodified() throws Exception {
		onEdt(() -> {
			// Edits made by a test can leave the frame marked modified; this clears the flag and
			// reselects the tab that was shown before the test.
			frame.setModified(false);
			frame.getPanelTabs().setSelectedIndex(shownTab);
			return null;
		});
	}

	@Test
	void fieldsShowTheBoardAndApplyChangesWritesThemBack(@TempDir File dir) throws Exception {
		Board board = frame.getBoard();
		// The Top Cuts field shows twice the board's top cuts, so the 40 typed below is stored as
		// 20.
		assertEquals(Integer.toString(board.getTopCuts() * 2), text("Top Cuts"));
		assertEquals(Integer.toString(board.getStringerSpeed()), text("Stringer Top"));

		// Output folder > Select
		click(selectButtons().get(1));
		// Index 1 of selectButtons is the output folder Select; the folder reaches the board only
		// after the chooser is approved, hence the await.
		choose(dir);
		await(() -> dir.getPath().equals(board.getMachineFolder()));

		type("Top Cuts", "40");
		type("Stringer Top", "123");
		FrameFixture.press(tab, "Apply Changes");
		await(() -> board.getTopCuts() == 20);
		assertEquals(123, board.getStringerSpeed());
	}

	@Test
	void applyChangesRefusesAValueOutOfRange() throws Exception {
		Board board = frame.getBoard();
		int speed = board.getStringerSpeed();
		// 900 lies above the 0 to 500 range, so Apply Changes reports it in a warning dialog and
		// leaves the board's speed as it was.
		type("Stringer Top", "900");
		FrameFixture.press(tab, "Apply Changes");
		String message = closeMessage("Machine Parameter Warnings and Errors");
		assertTrue(message.contains("Stringer Top Speed must be between 0 and 500"), message);
		assertEquals(speed, board.getStringerSpeed());
	}

	@Test
	void licensedControlsAreHiddenWithoutALicence() throws Exception {
		// Without a licence none of these buttons is present in the tab, so find gives null for
		// each.
		for (String button : new String[] { "Make File", "Rough Cut", "Edit", MssPanel.useMssText }) {
			assertNull(onEdt(() -> find(tab, AbstractButton.class, b -> button.equals(b.getText()))), button);
		}
		// The output type combo is recognised by holding as many items as there are tool path file
		// types.
		assertNull(onEdt(() -> find(tab, JComboBox.class, c -> c.getItemCount() == ToolPathFileType.all().length)));
	}

	@Test
	void theTailStopIsShownWhenTheBoardIsOpenedAgainAndKeptByApply(@TempDir File dir) throws Exception {
		Board saved = new Board();
		saved.setTailStop(new double[] { 12.0, 0.0, 4.0 });
		saved.setSecondStrut(new double[] { 150.0, 0.0, 40.0 });
		saved.setMachineFolder(dir.getPath());
		File file = new File(dir, "stop.brd");
		new Options(file).save(saved);
		onEdt(() -> {
			frame.setModified(false);
			frame.loadBoard(file);
			return null;
		});
		JTextField tailStop = onEdt(() -> find(find(tab, JLabel.class, l -> "Tail Stop".equals(l.getText())).getParent(),
				JTextField.class, f -> true));
		// Read as millimetres by UnitFormat.toCentimeters, the field's text must give back the
		// saved 12.0.
		assertEquals(12.0, UnitFormat.toCentimeters(onEdt(tailStop::getText), EditorConstants.LengthUnit.MM), 1e-9);
		// Apply Changes reads the field back, so the value must survive the round trip through its
		// text.
		FrameFixture.press(tab, "Apply Changes");
		assertEquals(12.0, onEdt(() -> frame.getBoard().getTailStop()[0]), 1e-9);
	}

	@Test
	void blankFileSelectLoadsTheBlankUnderTheBoard(@TempDir File dir) throws Exception {
		Board blank = new Board();
		blank.setLength(240.0, true);
		File file = new File(dir, "blank.brd");
		new Options(file).save(blank);

		click(selectButtons().get(0));
		choose(file);
		Board board = frame.getBoard();
		// Index 0 of selectButtons is the blank file Select; the blank is loaded as the board's
		// other board, so its length is the 240 that was saved.
		await(() -> file.getAbsolutePath().equals(board.getBlankFile()));
		assertEquals(240.0, board.getOtherBoard().getLength(), 1e-6);
		assertEquals(file.getAbsolutePath(), onEdt(() -> tab.getBlankFileName()));
	}

	@Test
	void makeFileWritesEveryOutputTypeFromTheBoard(@TempDir File dir) throws Exception {
		open(brx(dir, "fish", 183.0));
		// Each row lists the file endings that one output type writes and is looked up by ordinal,
		// so rows must follow ToolPathFileType's declaration order; 91.5 is half of the 183 long
		// board.
		String[][] written = { { "_top.dnc", "_bot.dnc" }, { "-all-hulls-top.csv", "-all-hulls-bottom.csv" },
				{ "-x=91.5.csv" }, { "-all-hulls-top.csv" }, { "_hull_top.dnc", "_hull_bot.dnc" }, { ".sage" } };
		for (ToolPathFileType type : ToolPathFileType.values()) {
			// Everything but the .brx files is deleted first, so each ending must match exactly
			// one freshly written file.
			for (File f : dir.listFiles()) {
				if (!f.getName().endsWith(".brx")) {
					f.delete();
				}
			}
			// makeFile only queues the work on the event thread, so the files are awaited rather
			// than checked at once.
			makeFile(type);
			for (String end : written[type.ordinal()]) {
				await(() -> dir.list((d, n) -> n.startsWith("fish") && n.endsWith(end)).length == 1);
			}
		}
		makeFile(ToolPathFileType.GCODE_FILE);
		// the status names the folder once both sides are written
		await(() -> find(frame.getUnitFormat(), JTextField.class,
				f -> f.getText().startsWith("Files written to:") && f.getText().contains(dir.getPath())) != null);
		// The 183 long board gives a largest X of about 1830 and the 240 long gun board below
		// gives about 2400, ten times the board length.
		assertEquals(1830.0, maxX(new File(dir, "fish_top.dnc")), 10.0);

		// a longer board gives longer passes
		open(brx(dir, "gun", 240.0));
		makeFile(ToolPathFileType.GCODE_FILE);
		File gun = new File(dir, "gun_bot.dnc");
		await(() -> gun.length() > 0);
		assertEquals(2400.0, maxX(new File(dir, "gun_top.dnc")), 10.0);
	}

	@Test
	void cuttingFilesForAListSkipBoardsThatAreNotBrxOrTooLong(@TempDir File dir) throws Exception {
		Board board = new Board();
		board.setMachineFolder(dir.getPath());
		File brd = new File(dir, "open.brd");
		new Options(brd).save(board);
		File brx = brx(dir, "secure", 183.0);
		// Ten more than the machine length makes this board too long for the machine.
		File tooLong = brx(dir, "long", board.getMachineLength() + 10.0);

		// Queued so that the test thread can close each error dialog it raises; the messages
		// follow list order, the .brd first and the overlong board second.
		SwingUtilities.invokeLater(() -> tab.makeCuttingFiles(Arrays.asList(brd, tooLong, brx)));
		assertEquals("Error. Only .brx files can be processed.", closeMessage("Error"));
		assertTrue(closeMessage("Error").startsWith("This board is too long for your machine. Contact us"));
		File bottom = new File(dir, "secure_bot.dnc");
		await(() -> bottom.length() > 0);
		// The sorted listing shows that cutting files were written only for secure.brx.
		assertEquals(Arrays.asList("long.brx", "open.brd", "secure.brx", "secure_bot.dnc", "secure_top.dnc"),
				Arrays.asList(dir.list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
	}

	@Test
	void cutLogAndQueueAreWrittenIntoTheLogFolder(@TempDir File dir) throws Exception {
		String logDir = CutLog.getLogDir();
		// The log folder points at the temporary folder and is restored in finally, so the usual
		// log folder is left as it was.
		CutLog.setLogDir(dir.getPath());
		try {
			File brx = brx(dir, "fish", 183.0);
			Board board = new Options(brx).load();
			// Board Manager > Add to log
			CutLog.buildEntry(brx, board);
			// buildEntry writes a single file ending in _cuts.csv whose text holds the board's
			// path and its top cuts doubled, between commas.
			File[] logs = dir.listFiles((d, n) -> n.endsWith("_cuts.csv"));
			assertEquals(1, logs.length);
			String log = new String(Files.readAllBytes(logs[0].toPath()));
			assertTrue(log.contains(brx.getAbsolutePath()), log);
			assertTrue(log.contains("," + board.getTopCuts() * 2 + ","), log);

			// Adding to the queue writes cut_queue.csv in the same folder, with the new item on
			// its last line.
			CutQueue.getQueue().add(new QueueItem(brx.getAbsolutePath()));
			List<String> queue = Files.readAllLines(new File(dir, "cut_queue.csv").toPath());
			assertTrue(queue.get(queue.size() - 1).contains(brx.getAbsolutePath()), queue.toString());
		} finally {
			CutLog.setLogDir(logDir);
		}
	}

	@Test
	void makeScanFileWritesOneStrokeACentimetreAlongTheBoard(@TempDir File dir) throws Exception {
		Board board = frame.getBoard();
		FrameFixture.clickLater("File", "Make Scan File");
		choose(new File(dir, "fish"));
		File scan = new File(dir, "fish.dnc");
		await(() -> scan.length() > 0);
		List<String> lines = Files.readAllLines(scan.toPath());
		// One M8 line per whole unit of length plus one, so a board 183.x long gives 184, with one
		// either way allowed.
		assertEquals(Math.floor(board.getLength()) + 1, lines.stream().filter(l -> l.equals("M8")).count(), 1.0);
		// The line after the origin move is the feed, the regular speed times 60, and the line
		// after that moves to the tail stop's x times 10.
		assertEquals("F" + board.getRegularSpeed() * 60, lines.get(lines.indexOf("G0 X0. Y0. Z0.") + 1));
		assertEquals("X" + board.getTailStop()[0] * 10 + " Y0.0 Z0.0", lines.get(lines.indexOf("G0 X0. Y0. Z0.") + 2));
		// The Y word on the line after the first M8 must be half the width times 10, for example
		// Y254.0 for a width of 50.8.
		double y = Double.parseDouble(lines.get(lines.indexOf("M8") + 1).split(" ")[1].substring(1));
		assertEquals(board.getWidth() / 2 * 10, y, 0.01);
	}

	@Test
	void mssGroupsAreSavedUsedExportedAndImported(@TempDir File dir) throws Exception {
		for (String name : new String[] { "Shop", "Other" }) {
			// Both names are removed first, so a group left by an earlier run cannot make the save
			// or the import look done already.
			MssPrefs.removeAndReset(name);
		}
		MssPanel mss = onEdt(() -> new MssPanel(tab));
		onEdt(() -> {
			find(mss, JComboBox.class, c -> true).getEditor().setItem("Shop");
			return null;
		});
		Board board = frame.getBoard();
		int cuts = board.getTopCuts();
		FrameFixture.press(mss, MssPanel.saveMssText);
		// a new name is confirmed once more when the combo box selects it
		for (int i = 0; i < 100 && !MssPrefs.isAvailable("Shop"); i++) {
			// Up to 100 rounds of 100 ms: whenever the confirmation is showing it is answered with
			// Save, until the group named Shop is available.
			JDialog confirm = onEdt(() -> showing("Save these values?"));
			if (confirm != null) {
				FrameFixture.press(confirm, "Save");
			}
			Thread.sleep(100);
		}

		// Top Cuts is shown doubled, so cuts * 2 + 10 stores cuts + 5, and Use MSS then brings
		// back the saved cuts.
		type("Top Cuts", Integer.toString(cuts * 2 + 10));
		FrameFixture.press(tab, "Apply Changes");
		await(() -> board.getTopCuts() == cuts + 5);
		FrameFixture.press(mss, MssPanel.useMssText);
		await(() -> board.getTopCuts() == cuts);

		// Export MSS
		File file = new File(dir, "shop.mss");
		// Queued so that the export's file chooser can be answered; choosing shop yields shop.mss.
		SwingUtilities.invokeLater(() -> new MssIO(mss).exportFile());
		choose(new File(dir, "shop"));
		await(() -> file.length() > 0);
		String json = new String(Files.readAllBytes(file.toPath()));
		assertTrue(json.contains("\"MssExportFileFormatVersion\":1"), json);
		assertTrue(json.contains("\"Name\":\"Shop\""), json);
		assertTrue(json.contains("\"Top-Cuts\":" + cuts * 2), json);

		// Import MSS: only version 1 is read
		File other = new File(dir, "other.mss");
		// The copy renamed Other carries cuts * 2 + 4, which the import must store on the board as
		// cuts + 2.
		Files.write(other.toPath(), json.replace("\"Name\":\"Shop\"", "\"Name\":\"Other\"")
				.replace("\"Top-Cuts\":" + cuts * 2, "\"Top-Cuts\":" + (cuts * 2 + 4)).getBytes());
		File v2 = new File(dir, "v2.mss");
		Files.write(v2.toPath(), json.replace("Version\":1", "Version\":2").getBytes());
		SwingUtilities.invokeLater(() -> new MssIO(mss).importFile());
		choose(v2);
		assertEquals("Unsupported MSS import file format version 2", closeMessage("MSS Import Error"));
		SwingUtilities.invokeLater(() -> new MssIO(mss).importFile());
		choose(other);
		await(() -> board.getTopCuts() == cuts + 2);
		assertEquals("Other", MssPrefs.getCurrentName());

		// Delete MSS
		onEdt(() -> {
			find(mss, JComboBox.class, c -> true).getEditor().setItem("Shop");
			return null;
		});
		AbstractButton delete = onEdt(() -> find(mss, AbstractButton.class, b -> MssPanel.deleteMssText.equals(b.getText())));
		assertFalse(delete.isEnabled());
		// The delete button is disabled, so its action is fired straight into the panel with the
		// button as source, queued because the confirmation that follows is modal.
		SwingUtilities.invokeLater(() -> mss.actionPerformed(new java.awt.event.ActionEvent(delete, 0, "")));
		FrameFixture.press(FrameFixture.dialog("Delete MSS ?"), "Delete");
		await(() -> !MssPrefs.isAvailable("Shop"));
	}

	@Test
	void doubleCutEditSetsTheOffsetsWithinTheirLimits() throws Exception {
		Board board = frame.getBoard();
		// openDoubleCutDialog is private, so it is reached by reflection and run on the event
		// thread, since its dialog is modal.
		java.lang.reflect.Method edit = BoardParamsPanel.class.getDeclaredMethod("openDoubleCutDialog");
		edit.setAccessible(true);
		for (String topZ : new String[] { "10", "50" }) {
			SwingUtilities.invokeLater(() -> {
				try {
					edit.invoke(tab);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			JDialog dialog = FrameFixture.dialog("Set Double Cut Y and Z Parameters");
			onEdt(() -> {
				List<JTextField> fields = all(dialog, JTextField.class);
				// Millimetre entries in field order top Y, top Z, bottom Y, bottom Z; the first
				// round's Z of 10 is accepted and the second round's 50 is above the 40 limit.
				String[] mm = { "5", topZ, "-5", "0" };
				for (int i = 0; i < mm.length; i++) {
					fields.get(i).setText(mm[i]);
				}
				return null;
			});
			FrameFixture.press(dialog, "OK");
		}
		// Z above 40 mm is refused
		assertTrue(closeMessage("Error").contains("Z values between -20.0 mm. and 40.0 mm."));
		// The board keeps the first round in centimetres: 5 mm as 0.5, 10 mm as 1.0 and -5 mm as
		// -0.5.
		assertEquals(0.5, board.getDblCutTopY(), 1e-9);
		assertEquals(1.0, board.getDblCutTopZ(), 1e-9);
		assertEquals(-0.5, board.getDblCutBotY(), 1e-9);
	}

	// -- helpers ------------------------------------------------------------------------------

	/** Saves a default board of the length, with its machine folder, as a .brx file. */
	private static File brx(File dir, String name, double length) throws Exception {
		Board board = new Board();
		board.setLength(length, true);
		board.setMachineFolder(dir.getPath());
		// A second strut of 150 replaces the default one, which the machine does not allow.
		board.setSecondStrut(new double[] { 150.0, 0.0, 40.0 });
		File file = new File(dir, name + ".brx");
		new Options(file).save(board);
		return file;
	}

	private void open(File file) throws Exception {
		onEdt(() -> {
			frame.setModified(false);
			frame.loadBoard(file);
			return null;
		});
		// The cutting-file test shows that only .brx boards are processed, so the load is checked
		// to give one.
		assertTrue(frame.getBoard().isBrx());
	}

	/** What the Make File button does, after the (licensed) output type combo chose the type. */
	private void makeFile(ToolPathFileType type) throws Exception {
		// Both actions are private inner classes of BoardParamsPanel, built by reflection with the
		// panel as their outer instance.
		java.lang.reflect.Constructor<?> make = Class.forName(BoardParamsPanel.class.getName() + "$MakeFileAction")
				.getDeclaredConstructor(BoardParamsPanel.class);
		make.setAccessible(true);
		java.awt.event.ActionListener action = (java.awt.event.ActionListener) make.newInstance(tab);
		java.lang.reflect.Constructor<?> choose = Class.forName(BoardParamsPanel.class.getName() + "$ToolPathTypeAction")
				.getDeclaredConstructor(BoardParamsPanel.class);
		choose.setAccessible(true);
		java.awt.event.ActionListener choice = (java.awt.event.ActionListener) choose.newInstance(tab);
		// One queued task runs both steps in order: a throwaway combo holding every type, set to
		// the wanted one, is the source of a comboBoxChanged event, and Make File runs after that.
		SwingUtilities.invokeLater(() -> {
			JComboBox<String> combo = new JComboBox<>(ToolPathFileType.all());
			combo.setSelectedItem(type.toString());
			choice.actionPerformed(new java.awt.event.ActionEvent(combo, 0, "comboBoxChanged"));
			action.actionPerformed(null);
		});
	}

	private static double maxX(File dnc) throws Exception {
		double max = 0;
		// Keeps the largest number after a leading X in a line's first word; gives 0 if no line
		// starts with X.
		for (String line : Files.readAllLines(dnc.toPath())) {
			if (line.startsWith("X")) {
				max = Math.max(max, Double.parseDouble(line.split(" ")[0].substring(1)));
			}
		}
		return max;
	}

	private LabeledTextField field(String label) throws Exception {
		return onEdt(() -> find(tab, LabeledTextField.class, f -> label.equals(f.getLabel().getText())));
	}

	private String text(String label) throws Exception {
		LabeledTextField f = field(label);
		return onEdt(() -> f.getText());
	}

	private void type(String label, String text) throws Exception {
		LabeledTextField f = field(label);
		onEdt(() -> {
			f.setText(text);
			return null;
		});
	}

	private List<AbstractButton> selectButtons() throws Exception {
		// In the tab's component order, index 0 is the blank file Select and index 1 the output
		// folder Select.
		return onEdt(() -> all(tab, AbstractButton.class).stream().filter(b -> "Select".equals(b.getText()))
				.collect(java.util.stream.Collectors.toList()));
	}

	private static <T extends java.awt.Component> List<T> all(java.awt.Container in, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The predicate adds each candidate and always answers false, since List.add returns true,
		// so the search never stops early and the list ends up holding every component of the type
		// that find visits.
		find(in, type, c -> !found.add(c));
		return found;
	}

	private static void click(AbstractButton button) {
		// Queued rather than run here, since the click may open a modal chooser that would block
		// the test thread.
		SwingUtilities.invokeLater(() -> button.doClick(0));
	}

	/** Picks the file in the file chooser that is about to show, as the user would. */
	private static void choose(File file) throws Exception {
		await(() -> chooser() != null);
		onEdt(() -> {
			JFileChooser chooser = chooser();
			chooser.setSelectedFile(file);
			// approveSelection closes the chooser with the selected file, as its approve button
			// would.
			chooser.approveSelection();
			return null;
		});
	}

	private static JFileChooser chooser() {
		JDialog dialog = showing(null);
		return dialog == null ? null : find(dialog, JFileChooser.class, x -> true);
	}

	/** The showing dialog with the title (with a file chooser, for none) or null. */
	private static JDialog showing(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && (title == null
					? find((JDialog) w, JFileChooser.class, x -> true) != null : title.equals(((JDialog) w).getTitle()))) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/** The message of the option pane dialog with the title, which is then closed. */
	private static String closeMessage(String title) throws Exception {
		JDialog dialog = FrameFixture.dialog(title);
		return onEdt(() -> {
			Object message = find(dialog, JOptionPane.class, p -> true).getMessage();
			dialog.dispose();
			// The dialog is disposed on the event thread after its message is read; a message
			// array is joined with Arrays.toString.
			return message instanceof Object[] ? Arrays.toString((Object[]) message) : String.valueOf(message);
		});
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls 600 times at 100 ms apart, giving a condition about 60 seconds, and each check
		// runs on the event thread.
		for (int i = 0; i < 600; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(100);
		}
		// On timeout the error lists each showing option pane with its title and message, so a
		// dialog that blocked the run appears in the failure.
		throw new AssertionError("Timed out; showing: " + onEdt(() -> {
			List<String> shown = new ArrayList<>();
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class, p -> true) : null;
				if (pane != null) {
					shown.add(((JDialog) w).getTitle() + ": " + Arrays.deepToString(new Object[] { pane.getMessage() }));
				}
			}
			return shown;
		}));
	}
}
