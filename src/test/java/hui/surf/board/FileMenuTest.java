/*
 * Drives the editor's File menu end to end on the main window that FrameFixture supplies,
 * answering each file chooser and message box the menu jobs open. Items that open modal dialogs
 * are started with clickLater or invokeLater so the test thread stays free to find the dialog and
 * approve it through choose, while onEdt runs reads and checks on the event thread. An empty onEdt
 * task after a job gives the job a turn before the checks that follow. Messages logged by the
 * application logger are gathered in warnings for each test, and each test ends by clearing the
 * frame's modified flag.
 */
package hui.surf.board;

import static hui.surf.editor.FrameFixture.click;
import static hui.surf.editor.FrameFixture.clickLater;
import static hui.surf.editor.FrameFixture.dialog;
import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.app.ShaperApp;
import hui.surf.board.reader.BoardReader;
import hui.surf.curve.ViewType;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.forms.components.LabeledTextField;
import hui.surf.gcode.Board;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The File menu's board jobs, clicked in the main window: save, open, reload, ghost and image
 * boards, the open dialog's preview, BRX files, import and export of parts, and the blank.
 */
class FileMenuTest {

	@TempDir
	File dir;

	/**
	 * The main window, taken from FrameFixture before each test.
	 */
	ShaperFrame2 frame;

	final List<String> warnings = new ArrayList<String>();

	/**
	 * Keeps the message of every record the application logger passes on; saveAsSaveAndOpen
	 * asserts that none of them mentions a file it could not identify.
	 */
	final Handler handler = new Handler() {
		public void publish(LogRecord r) {
			warnings.add(r.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@BeforeEach
	void newBoard() throws Exception {
		frame = FrameFixture.frame();
		// Added before and removed after each test, so warnings holds only this test's records.
		ShaperApp.logger.addHandler(handler);
	}

	@AfterEach
	void forget() throws Exception {
		ShaperApp.logger.removeHandler(handler);
		// Clears the modified flag on the event thread, so the board edits made here are not left
		// marked as unsaved.
		onEdt(() -> {
			frame.setModified(false);
			return null;
		});
	}

	/** Waits for the file dialog, chooses the file in it and waits for what follows. */
	static void choose(String title, File file) throws Exception {
		JDialog d = dialog(title);
		onEdt(() -> {
			// The first JFileChooser in the dialog; approveSelection acts as the user pressing its
			// approve button, which closes the dialog.
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// An empty task queued after the approval, giving the job it starts a turn before the
		// caller checks results.
		onEdt(() -> null);
	}

	/**
	 * Writes a board through Options straight into the temporary folder, for tests that only need
	 * a file to open.
	 */
	File saved(String name, Board b) throws Exception {
		File f = new File(dir, name);
		new Options(f).save(b);
		return f;
	}

	String status() throws Exception {
		// The status text lives in a private field named messageField of the unit format object,
		// so it is read by reflection, on the event thread.
		Field f = frame.getUnitFormat().getClass().getDeclaredField("messageField");
		f.setAccessible(true);
		return onEdt(() -> ((JTextField) f.get(frame.getUnitFormat())).getText());
	}

	@Test
	void saveAsSaveAndOpen() throws Exception {
		frame.getBoard().setName("Fish");
		// Save As on a board with no file opens the Save dialog; the name given has no extension,
		// and the assertion below expects .brd added to it.
		clickLater("File", "Save As");
		choose("Save", new File(dir, "fish"));
		File f = new File(dir, "fish.brd");
		assertEquals(f, frame.getCurrentFile());
		assertTrue(BoardFilesTest.head(f, 12).startsWith("%BRD-"));

		frame.getBoard().setName("Fish 2");
		// Save writes to the current file without a dialog, so the new name is in the file at
		// once.
		click("File", "Save");
		assertEquals("Fish 2", BoardReader.load(f).getName());

		// New replaces the board before Open, so the name checked afterwards can only come from
		// the file.
		click("File", "New");
		clickLater("File", "Open");
		choose("Open", f);
		assertEquals("Fish 2", frame.getBoard().getName());
		assertEquals(f, frame.getCurrentFile());
		// The whole list is the failure message, so a stray warning shows in the report.
		assertFalse(warnings.stream().anyMatch(w -> w.contains("Unable to identify")), warnings.toString());
	}

	@Test
	void saveAndReloadReadsTheSavedBoard() throws Exception {
		Board before = frame.getBoard();
		before.setName("Reloaded");
		clickLater("File", "Save and Reload");
		choose("Save", new File(dir, "reload.brd"));
		// Reload must hand the frame a new Board read from disk, not keep the edited object, and
		// leave it unmodified.
		assertNotSame(before, frame.getBoard());
		assertEquals("Reloaded", frame.getBoard().getName());
		assertFalse(frame.isModified());
	}

	@Test
	void openDialogPreviewsBoardsAndRefusesBrx() throws Exception {
		// A board, a file that is not a board, and a .brx; each selection below must change the
		// status text that the preview sets.
		File good = saved("good.brd", new Board());
		File bad = new File(dir, "bad.brd");
		java.nio.file.Files.write(bad.toPath(), "not a board".getBytes());
		File brx = saved("secure.brx", new Board());
		clickLater("File", "Open");
		JDialog d = dialog("Open");
		JFileChooser chooser = onEdt(() -> find(d, JFileChooser.class, c -> true));
		try {
			onEdt(() -> {
				// The preview is the chooser's accessory, so it sees each selection change while
				// the dialog is open.
				assertTrue(chooser.getAccessory() instanceof hui.surf.editor.BoardPreview);
				chooser.setSelectedFile(bad);
				return null;
			});
			assertEquals("Open Failed. Unable to read file.", status());
			onEdt(() -> {
				chooser.setSelectedFile(good);
				return null;
			});
			// A readable board clears the message left by the bad file to the empty string.
			assertEquals("", status());
			onEdt(() -> {
				chooser.setSelectedFile(brx);
				return null;
			});
			assertEquals("Cannot preview brx files", status());
		} finally {
			onEdt(() -> {
				chooser.cancelSelection();
				return null;
			});
		}
	}

	@Test
	void ghostAndImageBoards() throws Exception {
		Board ghost = new Board();
		ghost.setName("Ghost");
		File f = saved("ghost.brd", ghost);
		clickLater("File", "Ghost Board");
		choose("Open", f);
		// The chosen file becomes the ghost of the current board rather than replacing it.
		assertEquals("Ghost", frame.getBoard().getGhostBoard().getName());

		File png = new File(dir, "outline.png");
		// A blank 40 by 20 image; its width read back below shows that the chosen file was loaded.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		onEdt(() -> {
			// The Outline tab is made current before the Outline image item is used.
			frame.getPanelTabs().setSelectedComponent(frame.getPanelTabs().getOutlinePanel());
			return null;
		});
		clickLater("File", "Image Board", "Outline");
		choose("Open", png);
		assertNotNull(frame.getBoardImage());
		assertEquals(40, frame.getBoardImage().getImage().getWidth(null));
	}

	@Test
	void brxMenuRefusesWithoutLicenceAndTheHostWritesASecureFile() throws Exception {
		clickLater("File", "Make a BRX File");
		// Without a licence the menu item only shows the upgrade message, which is dismissed.
		FrameFixture.press(dialog("License Upgrade Required"), "OK");

		// a Board Info edit not yet applied
		onEdt(() -> {
			// A model name typed into Board Info but not applied; the file read back must still
			// carry it.
			find(frame.getPanelTabs().getBoardInfoPanel(), LabeledTextField.class,
					f -> "Model Name".equals(f.getLabel().getText())).setText("Secure");
			return null;
		});
		// The menu refused above, so the same job is reached through the frame's private host
		// field and its public createBrxFile method, started later because it opens a modal Save
		// dialog.
		Field host = ShaperFrame2.class.getDeclaredField("host");
		host.setAccessible(true);
		Method brx = ShaperFrame2.Host.class.getMethod("createBrxFile");
		Object h = host.get(frame);
		javax.swing.SwingUtilities.invokeLater(() -> {
			try {
				brx.invoke(h);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		choose("Save", new File(dir, "secure"));
		// The name given in the dialog has no extension; the file is expected under it with .brx
		// added.
		Board read = BoardReader.load(new File(dir, "secure.brx"));
		assertTrue(read.isBrx());
		assertEquals("Secure", read.getModelName());
	}

	@Test
	void exportedPartsImportIntoAnotherBoard() throws Exception {
		// Export is licensed and its item disabled, so exportLater calls exportView directly
		// instead.
		assertFalse(FrameFixture.item("File", "Export", "Outline").isEnabled(), "export is licensed");
		Board source = frame.getBoard();
		// Moves the second node of outline and deck so the exported parts differ from a new
		// default board; recalculate then updates the derived sizes.
		source.getOutline().getPoints().get(1).translateBy(0, 3);
		source.getDeck().getPoints().get(1).translateBy(0, 2);
		source.recalculate();
		// Each view is exported under the base name part; the imports below expect the extensions
		// .otl, .pro and .slc.
		for (ViewType type : new ViewType[] { ViewType.OUTLINE, ViewType.PROFILE, ViewType.SLICE }) {
			exportLater(type);
			choose("Export", new File(dir, "part"));
		}
		// the same name again: the file with the type's extension exists, so the user is asked
		File outline = new File(dir, "part.otl");
		// The bytes kept here prove that answering No below leaves the exported file as it was.
		byte[] exported = java.nio.file.Files.readAllBytes(outline.toPath());
		source.getOutline().getPoints().get(1).translateBy(0, 1);
		exportLater(ViewType.OUTLINE);
		choose("Export", new File(dir, "part"));
		FrameFixture.press(dialog("File Exists"), "No");
		onEdt(() -> null);
		assertArrayEquals(exported, java.nio.file.Files.readAllBytes(outline.toPath()));
		// Moves the node back, so source matches the outline that was exported and is imported
		// below.
		source.getOutline().getPoints().get(1).translateBy(0, -1);

		click("File", "New");
		Board target = frame.getBoard();
		// Counted before the slice import, which must add exactly one.
		int slices = target.getSlices().size();
		clickLater("File", "Import", "Outline");
		choose("Open", new File(dir, "part.otl"));
		clickLater("File", "Import", "Profile");
		choose("Open", new File(dir, "part.pro"));
		// Width comes from the imported outline and thickness from the imported profile, both
		// within 1e-6 of the source.
		assertEquals(source.getWidth(), target.getWidth(), 1e-6);
		assertEquals(source.getThickness(), target.getThickness(), 1e-6);

		LengthUnit unit = frame.getLengthUnit();
		onEdt(() -> {
			// Centimetres while the slice import asks for its place, so the 100 typed below is in
			// that unit; the earlier unit is restored afterwards.
			frame.setLengthUnit(LengthUnit.CM);
			return null;
		});
		clickLater("File", "Import", "Slice");
		choose("Open", new File(dir, "part.slc"));
		JDialog add = dialog("Import a Slice");
		onEdt(() -> {
			find(add, JTextField.class, t -> true).setText("100");
			return null;
		});
		FrameFixture.press(add, "Ok");
		onEdt(() -> null);
		onEdt(() -> {
			frame.setLengthUnit(unit);
			return null;
		});
		assertEquals(slices + 1, target.getSlices().size());
	}

	/** Starts the File > Export job for the view without waiting, as its file chooser is modal. */
	void exportLater(ViewType type) {
		// exportView declares IOException, which a Runnable cannot throw, so it is wrapped.
		javax.swing.SwingUtilities.invokeLater(() -> {
			try {
				frame.exportView(type);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void blankIsChosenInTheMachineParametersTab() throws Exception {
		Board blank = new Board();
		// A blank longer than the current board by 20 in the board's length units.
		blank.setLength(frame.getBoard().getLength() + 20, true);
		File f = saved("blank.brd", blank);
		// The board gets a place in a blank before a blank file is chosen.
		frame.getBoard().setBoardInBlank(new double[] { 5.0, 0.0, 0.0 });
		// The Select button of the Machine Parameters tab, clicked later because it opens a modal
		// Open dialog.
		JButton select = onEdt(() -> find(frame.getPanelTabs().getMachineParametersPanel(), JButton.class,
				b -> "Select".equals(b.getText())));
		javax.swing.SwingUtilities.invokeLater(() -> select.doClick(0));
		choose("Open", f);
		// The blank path is stored absolute, and the chosen file is loaded as the other board, so
		// its length matches the saved blank.
		assertEquals(f.getAbsolutePath(), frame.getBoard().getBlankFile());
		assertEquals(blank.getLength(), frame.getBoard().getOtherBoard().getLength(), 1e-6);
	}
}
