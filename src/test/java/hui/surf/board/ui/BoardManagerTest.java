/*
 * Opens the Board Manager window over a temporary folder of three saved boards, one in a
 * subfolder, and drives its table, popup menu, buttons and dialogs. Listings load while a private
 * reloading flag is set; awaitReload polls that flag so that names reads the table rows only after
 * a load ends. popup selects rows by file name and clicks a popup item later on the event thread,
 * leaving the test thread free to answer the dialogs it opens with answer, press or through. Each
 * saved file gets one fixed modification time, so tests can check which jobs keep it.
 */
package hui.surf.board.ui;

import static hui.surf.editor.FrameFixture.dialog;
import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static hui.surf.editor.FrameFixture.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.app.ShaperApp;
import hui.surf.board.Options;
import hui.surf.board.reader.BoardReader;
import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.gcode.Board;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Board Manager window over a folder of boards the program saved, opened as the main window's
 * host opens it for a licensed user (the File menu item itself stays behind its licence).
 */
class BoardManagerTest {

	@TempDir
	File dir;

	/**
	 * The main window the manager opens boards into.
	 */
	ShaperFrame2 editor;
	BoardManagerFrame manager;
	BoardTable table;

	/**
	 * Parent folders are made first so paths such as old/egg.brd work; the fixed modification time
	 * is what the edit test compares against.
	 */
	File save(String path, String shaper, String rider) throws Exception {
		Board b = new Board();
		b.setAuthor(shaper);
		b.setRider(rider);
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		new Options(f).save(b);
		f.setLastModified(1500000000000L);
		return f;
	}

	@BeforeEach
	void open() throws Exception {
		editor = FrameFixture.frame();
		save("fish.brd", "Al", "Kai");
		save("gun.brd", "Bo", "Lani");
		save("old/egg.brd", "Al", "Moana");
		// Built on the event thread and pointed at the temporary folder.
		manager = onEdt(() -> new BoardManagerFrame(editor, ShaperApp.logger, true, true, true, dir.getPath()));
		table = find(manager.getContentPane(), BoardTable.class, t -> true);
		onEdt(() -> {
			// Subfolders are included and the filter emptied before display, so the first listing
			// holds all three boards, egg.brd from old included.
			manager.getManager().setIncludeSubfolders(true);
			manager.setFilterText("");
			manager.display();
			return null;
		});
		awaitReload();
	}

	@AfterEach
	void close() throws Exception {
		onEdt(() -> {
			// Closes any popup a failing popup call left open before the window is disposed.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			manager.dispose();
			editor.setModified(false);
			return null;
		});
	}

	void awaitReload() throws Exception {
		// Read by reflection; polling every 50 ms for at most 200 tries lets a load run about ten
		// seconds before the test goes on regardless.
		Field reloading = BoardManagerFrame.class.getDeclaredField("reloading");
		reloading.setAccessible(true);
		// An empty event-thread task first, so work the caller queued there has run before the
		// flag is first read; another after, so updates queued by the finished load run before
		// rows are read.
		onEdt(() -> null);
		for (int i = 0; i < 200 && reloading.getBoolean(manager); i++) {
			Thread.sleep(50);
		}
		onEdt(() -> null);
	}

	List<String> names() throws Exception {
		return onEdt(() -> {
			List<String> names = new ArrayList<String>();
			for (int r = 0; r < table.getRowCount(); r++) {
				names.add(String.valueOf(table.getValueAt(r, 0)));
			}
			// Sorted so the assertions do not depend on row order.
			names.sort(null);
			return names;
		});
	}

	/** Selects the rows of the named files and clicks the item of the table's popup menu. */
	void popup(String item, String... files) throws Exception {
		onEdt(() -> {
			// Every row whose name contains any of the given fragments is selected, so fish
			// matches fish.brd.
			table.clearSelection();
			for (int r = 0; r < table.getRowCount(); r++) {
				for (String f : files) {
					if (String.valueOf(table.getValueAt(r, 0)).contains(f)) {
						table.addRowSelectionInterval(r, r);
					}
				}
			}
			// A right-button press at the first selected row, with the popup trigger argument
			// true, is what opens the table's popup.
			Rectangle c = table.getCellRect(table.getSelectedRow(), 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, c.x + 2, c.y + 2, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		JMenuItem found = onEdt(() -> {
			// The open popup is the first element of the menu selection path; the item is looked
			// up in it and its submenus, and the path is cleared to close the popup before the
			// click.
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			JMenuItem hit = menuItem(((JPopupMenu) path[0]).getComponents(), item);
			MenuSelectionManager.defaultManager().clearSelectedPath();
			return hit;
		});
		assertTrue(found != null, "no popup item " + item);
		// Clicked later, as the item's job may open a modal dialog that would hold the event
		// thread.
		SwingUtilities.invokeLater(() -> found.doClick(0));
	}

	/**
	 * Searches submenus first, depth-first, and returns the first item whose text matches exactly,
	 * or null.
	 */
	static JMenuItem menuItem(Component[] items, String text) {
		for (Component c : items) {
			if (c instanceof JMenu) {
				JMenuItem inner = menuItem(((JMenu) c).getMenuComponents(), text);
				if (inner != null) {
					return inner;
				}
			}
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		return null;
	}

	static void answer(String title, String text) throws Exception {
		JDialog d = dialog(title);
		onEdt(() -> {
			// Fills the first text field of the titled input dialog, then presses OK.
			find(d, JTextField.class, t -> true).setText(text);
			return null;
		});
		press(d, "OK");
	}

	@Test
	void menuItemStaysBehindItsLicence() throws Exception {
		// Without a licence the item is not in the menu, so looking it up throws.
		assertThrows(IllegalArgumentException.class, () -> FrameFixture.item("File", "Board Manager"));
	}

	@Test
	void browseWithAndWithoutSubfoldersFilterAndRefresh() throws Exception {
		assertEquals(List.of("egg.brd", "fish.brd", "gun.brd"), names());

		// The first check box in the window, the subfolder switch; clicking it turns subfolders
		// off and reloads.
		JCheckBox sub = find(manager.getContentPane(), JCheckBox.class, b -> true);
		onEdt(() -> {
			sub.doClick(0);
			return null;
		});
		awaitReload();
		assertEquals(List.of("fish.brd", "gun.brd"), names());

		File other = new File(dir, "old");
		// browseDirectory opens a modal chooser, so it runs later; choosing old makes it the
		// managed folder.
		SwingUtilities.invokeLater(() -> manager.browseDirectory());
		JDialog d = dialog("Select the directory to search");
		onEdt(() -> {
			JFileChooser c = find(d, JFileChooser.class, x -> true);
			c.setSelectedFile(other);
			c.approveSelection();
			return null;
		});
		awaitReload();
		assertEquals(List.of("egg.brd"), names());
		assertEquals(other.getAbsolutePath(), manager.getManager().getManagedDirectoryPath());

		// A board saved after the listing appears only after Refresh.
		save("old/bonzer.brd", "Cy", "Kai");
		press(manager, "Refresh");
		onEdt(() -> null);
		awaitReload();
		assertEquals(List.of("bonzer.brd", "egg.brd"), names());

		JTextField filter = find(manager.getContentPane(), JTextField.class, t -> true);
		onEdt(() -> {
			// The filter reacts to typed keys through its key listeners, so a KEY_TYPED event for
			// c is handed straight to each of them; only bonzer.brd is expected to pass.
			KeyEvent typed = new KeyEvent(filter, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, 'c');
			for (java.awt.event.KeyListener l : filter.getKeyListeners()) {
				l.keyTyped(typed);
			}
			return null;
		});
		assertEquals(List.of("bonzer.brd"), names());
	}

	@Test
	void doubleClickOpensTheBoardInTheEditor() throws Exception {
		File gun = new File(dir, "gun.brd");
		onEdt(() -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				if ("gun.brd".equals(table.getValueAt(r, 0))) {
					table.setRowSelectionInterval(r, r);
					Rectangle c = table.getCellRect(r, 0, true);
					// A left-button press with click count 2 on the gun.brd row; the editor must
					// then hold that file and the manager window be hidden.
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							InputEvent.BUTTON1_DOWN_MASK, c.x + 2, c.y + 2, 2, false, MouseEvent.BUTTON1));
				}
			}
			return null;
		});
		assertEquals(gun, editor.getCurrentFile());
		assertEquals("Bo", editor.getBoard().getAuthor());
		assertFalse(manager.isVisible());
	}

	@Test
	void editInfoSetShaperAndSetRiderKeepTheFileTime() throws Exception {
		File fish = new File(dir, "fish.brd");
		popup("Edit board info", "fish");
		JDialog d = dialog("Edit board info");
		onEdt(() -> {
			List<JTextField> fields = new ArrayList<JTextField>();
			// The predicate adds each text field and returns false, so find visits them all and
			// fields holds them in search order; field 0 becomes the shaper and field 2 the model
			// name.
			find(d, JTextField.class, t -> fields.add(t) && false);
			fields.get(0).setText("Cal");
			fields.get(2).setText("Twin");
			return null;
		});
		press(d, "Edit board info");
		onEdt(() -> null);
		awaitReload();
		Board b = BoardReader.load(fish);
		assertEquals("Cal", b.getAuthor());
		assertEquals("Kai", b.getRider());
		assertEquals("Twin", b.getModelName());
		// The edit rewrote the board but put back its fixed modification time.
		assertEquals(1500000000000L, fish.lastModified());

		// Both rows are selected, so one answer sets the shaper in both files.
		popup("Set shaper", "fish", "gun");
		answer("Input", "Dee");
		awaitReload();
		popup("Set rider", "fish", "gun");
		answer("Input", "Ema");
		awaitReload();
		for (String name : new String[] { "fish.brd", "gun.brd" }) {
			b = BoardReader.load(new File(dir, name));
			assertEquals("Dee", b.getAuthor());
			assertEquals("Ema", b.getRider());
			assertEquals(1500000000000L, new File(dir, name).lastModified());
		}
		// Setting shaper and rider keeps the model name from the earlier edit.
		assertEquals("Twin", BoardReader.load(fish).getModelName());
	}

	@Test
	void pdfLogSendableCopyAndDelete() throws Exception {
		popup("Create PDF file", "fish");
		onEdt(() -> null);
		// The PDF is written beside the board and named after it.
		assertTrue(new File(dir, "fish.pdf").length() > 0);

		// The log queue is static, so its size is taken before and compared after instead of
		// assuming it starts empty.
		int logged = hui.surf.log.CutLog.getLogQueue().size();
		popup("Add to log", "gun");
		onEdt(() -> null);
		assertEquals(logged + 1, hui.surf.log.CutLog.getLogQueue().size());

		File copy = new File(dir, "copy.brd");
		popup("Create sendable .brd file", "gun");
		JDialog d = dialog("Save sendable board");
		onEdt(() -> {
			JFileChooser c = find(d, JFileChooser.class, x -> true);
			c.setSelectedFile(copy);
			c.approveSelection();
			return null;
		});
		onEdt(() -> null);
		// The sendable copy is written where the chooser points and keeps the board's rider.
		assertEquals("Lani", BoardReader.load(copy).getRider());

		popup("Delete", "fish");
		// Delete asks for confirmation and then shows a message; the row goes only after the
		// reload.
		press(dialog("Confirm delete"), "Yes");
		press(dialog("Message"), "OK");
		onEdt(() -> null);
		awaitReload();
		assertFalse(new File(dir, "fish.brd").exists());
		assertFalse(names().contains("fish.brd"));
	}

	/** Presses OK on the message boxes shown on the way (such as the parameter warnings) until the titled one. */
	static JDialog through(String title) throws Exception {
		// Up to 100 rounds 100 ms apart; each round presses OK on every other showing dialog that
		// has one and ends when the titled dialog is showing.
		for (int i = 0; i < 100; i++) {
			JDialog found = onEdt(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					if (w.isShowing() && w instanceof JDialog) {
						JDialog d = (JDialog) w;
						if (title.equals(d.getTitle())) {
							return d;
						}
						JButton ok = find(d, JButton.class, b -> "OK".equals(b.getText()));
						if (ok != null) {
							ok.doClick(0);
						}
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog " + title);
	}

	@Test
	void cuttingFilesAndPrintedBoards() throws Exception {
		File out = new File(dir, "out");
		out.mkdirs();
		Board b = new Board();
		// Cutting files go into the board's machine folder, here out.
		b.setMachineFolder(out.getPath());
		// Saved as .brx in the managed folder, so it is listed after Refresh.
		new Options(new File(dir, "secure.brx")).save(b);
		press(manager, "Refresh");
		awaitReload();
		// the summary box that ends the job, which a user may have turned off
		editor.getPreferences().putBoolean("ShowFileMadePopup", true);
		popup("Make cutting files", "secure");
		press(through("Message"), "OK");
		// Exactly two files, named after the board with _bot and _top, and nothing else in out.
		assertEquals(List.of("secure_bot.dnc", "secure_top.dnc"), List.of(out.list()).stream().sorted().toList());

		File ps = new File(dir, "boards.ps");
		popup("Print boards", "fish", "gun");
		// With no print service installed, the job ends at a message box.
		if (javax.print.PrintServiceLookup.lookupPrintServices(null, null).length == 0) {
			// no printer here: the print dialog is a message saying so, and nothing prints
			JDialog none = dialog("");
			press(none, "OK");
			return;
		}
		JDialog d = dialog("Print");
		onEdt(() -> {
			// Print To File makes printing write a file, whose PostScript start is checked below.
			find(d, JCheckBox.class, c -> "Print To File".equals(c.getText())).doClick(0);
			return null;
		});
		press(d, "Print");
		JDialog toFile = dialog("Print To File");
		onEdt(() -> {
			JFileChooser c = find(toFile, JFileChooser.class, x -> true);
			c.setSelectedFile(ps);
			c.approveSelection();
			return null;
		});
		onEdt(() -> null);
		assertTrue(new String(java.nio.file.Files.readAllBytes(ps.toPath()), "ISO-8859-1").startsWith("%!PS"));
	}
}
