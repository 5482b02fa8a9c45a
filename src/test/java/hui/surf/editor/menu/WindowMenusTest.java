/*
 * Clicks the main window's menus on the shared frame from FrameFixture and checks that each item
 * reaches the window, the board, a preference or a dialog. Before each test the tab at index 0 is
 * selected again. Tests that change the unit or open a window restore the unit or dispose the
 * window in finally.
 */
package hui.surf.editor.menu;

import static hui.surf.editor.FrameFixture.click;
import static hui.surf.editor.FrameFixture.clickLater;
import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static hui.surf.editor.menu.DialogSteps.choose;
import static hui.surf.editor.menu.DialogSteps.message;
import static hui.surf.editor.menu.DialogSteps.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.app.PreferenceStore;
import hui.surf.board.Options;
import hui.surf.app.ShaperApp;
import hui.surf.editor.BoardToolBar;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.editor.SplashScreen;
import hui.surf.gcode.BoardFile;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's menus, each item reaching what it does, with a new board open.
 */
class WindowMenusTest {

	private ShaperFrame2 frame;

	@BeforeEach
	void newBoardOnTheOutlineTab() throws Exception {
		// The frame is shared, so the tab is reset here rather than left wherever an earlier test
		// put it.
		frame = FrameFixture.frame();
		onEdt(() -> {
			frame.getPanelTabs().setSelectedIndex(0);
			return null;
		});
	}

	@Test
	void dimensionsSetTheUnitOfTheWindowTheToolBarAndTheNextStart() throws Exception {
		LengthUnit before = frame.getLengthUnit();
		try {
			// Centimeters sets the window's unit, the saved preference and the toolbar's cm toggle
			// together.
			click("Dimensions", "Centimeters");
			assertEquals(LengthUnit.CM, frame.getLengthUnit());
			assertEquals(LengthUnit.CM, PreferenceStore.getEnum(PreferenceStore.unitsKey, LengthUnit.FT_IN));
			assertTrue(onEdt(() -> find(frame, JToggleButton.class, b -> "cm".equals(b.getText())).isSelected()));
		} finally {
			// Restores the unit on the Swing thread even when a check fails.
			onEdt(() -> {
				frame.setLengthUnit(before);
				return null;
			});
		}
	}

	@Test
	void guidePointsOpenOnTheCurveTabsAndAreRefusedOnTheMachineTabs() throws Exception {
		click("GuidePoints", "Edit Guide Points");
		// The editor's dialog title begins with "Guide Points (".
		JDialog editor = FrameFixture.dialog("Guide Points (");
		onEdt(() -> {
			editor.dispose();
			// Index 6 is a tab where the item is refused, and clickLater is used because the
			// refusal comes as a message box.
			frame.getPanelTabs().setSelectedIndex(6);
			return null;
		});
		clickLater("GuidePoints", "Edit Guide Points");
		assertEquals("Guide Points can't be opened in this tab.", message(ShaperApp.APP_NAME));
	}

	@Test
	void showHideItemsShowAndHideTheDimensionsAndTheToolBar() throws Exception {
		BoardToolBar toolBar = onEdt(() -> find(frame, BoardToolBar.class, b -> true));
		// Each Show/Hide item toggles. Two clicks hide the dimensions panel and the toolbar, two
		// more show them again, and Show Points behaves the same way.
		click("Show/Hide", "Show Dimensions Panel");
		click("Show/Hide", "Show Pan ToolBar");
		assertFalse(onEdt(() -> frame.getUnitFormat().isVisible() || toolBar.isVisible()));
		click("Show/Hide", "Show Dimensions Panel");
		click("Show/Hide", "Show Pan ToolBar");
		assertTrue(onEdt(() -> frame.getUnitFormat().isVisible() && toolBar.isVisible()));
		click("Show/Hide", "Show Points");
		assertFalse(frame.isPointsShown());
		click("Show/Hide", "Show Points");
		assertTrue(frame.isPointsShown());
	}

	@Test
	void slicesItemsWorkOnTheSlicesTabOnly() throws Exception {
		// On tab 0 the item shows an error, while on tab 1 it opens a dialog, which is cancelled
		// here.
		clickLater("Slices", "Add a New Slice");
		assertEquals("You must be looking at a slice or have a board open.", message("Error"));
		onEdt(() -> {
			frame.getPanelTabs().setSelectedIndex(1);
			return null;
		});
		clickLater("Slices", "Add a New Slice");
		FrameFixture.press(FrameFixture.dialog("Add a Slice ?"), "Cancel");
		// a new board has the two end slices and one between: none can go
		clickLater("Slices", "Delete Current Slice");
		assertEquals("You cannot remove the last slice.", message("Error"));
		// The refusal leaves all three slices in place.
		assertEquals(3, frame.getBoard().getSlices().size());
	}

	@Test
	void importAndImageBoardReadTheirFilesIntoTheBoard(@TempDir Path dir) throws Exception {
		File outline = dir.resolve("board.otl").toFile();
		// Writes the current outline to an .otl file and imports it back. A new outline object and
		// the modified flag show that the file was read.
		BoardFile.writeOutline(frame.getBoard().getOutline(), outline);
		Object before = frame.getBoard().getOutline();
		clickLater("File", "Import", "Outline");
		choose("Open", outline);
		waitFor("the imported outline", () -> frame.getBoard().getOutline() != before && frame.isModified());

		File image = dir.resolve("board.png").toFile();
		// A blank 40 by 10 PNG is enough for Image Board > Outline to set the board image.
		ImageIO.write(new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		clickLater("File", "Image Board", "Outline");
		choose("Open", image);
		waitFor("the traced image", () -> frame.getBoardImage() != null);
		clickLater("File", "Image Board", "Profile");
		// Giving Profile the .otl file, which is not an image, produces Error 187.
		choose("Open", outline);
		assertTrue(message("Error").startsWith("Error 187. Image Not Loaded."));
	}

	@Test
	void gatedFileItemsStayBehindTheLicence() throws Exception {
		// Both lookups must throw IllegalArgumentException, so neither item is in the File menu.
		// Make a BRX File is there but answers with the upgrade message.
		assertThrows(IllegalArgumentException.class, () -> FrameFixture.item("File", "Board Manager"));
		assertThrows(IllegalArgumentException.class, () -> FrameFixture.item("File", "Production Window"));
		clickLater("File", "Make a BRX File");
		assertTrue(message("License Upgrade Required").contains("BRX are secure files"));
	}

	@Test
	void saveAndReloadReadsTheSavedBoardBackOnTheSameSlice(@TempDir Path dir) throws Exception {
		File file = dir.resolve("reload.brd").toFile();
		onEdt(() -> {
			// Saves and loads the board so it has a file, then moves to slice 1 on tab 1 and marks
			// the board modified.
			new Options(file).save(frame.getBoard());
			frame.loadBoard(file);
			frame.getPanelTabs().setSelectedIndex(1);
			frame.getSliceEditor().setSliceIndex(1, false);
			frame.setModified(true);
			return null;
		});
		Object before = frame.getBoard();
		click("File", "Save and Reload");
		// Save and Reload gives a new board object that is not marked modified and keeps the slice
		// index.
		assertTrue(frame.getBoard() != before && !frame.isModified());
		assertEquals(1, frame.getSliceEditor().getSliceIndex());
	}

	@Test
	void productionWindowShowsTheOpenBoard(@TempDir Path dir) throws Exception {
		// behind the licence check: the window the File menu's item shows
		Field host = ShaperFrame2.class.getDeclaredField("host");
		host.setAccessible(true);
		Window production = onEdt(() -> ((ShaperFrame2.Host) host.get(frame)).getProductionWindow());
		LengthUnit before = frame.getLengthUnit();
		onEdt(() -> {
			production.setVisible(true);
			return null;
		});
		try {
			String length = frame.formatLength(frame.getBoard().getLength(), true);
			// The window shows the length formatted the way the frame formats it.
			assertTrue(onEdt(() -> find(production, JTextArea.class, t -> true).getText()).contains("Length: " + length));
			click("File", "New");
			JTextArea text = onEdt(() -> find(production, JTextArea.class, t -> true));
			assertTrue(onEdt(text::getText).startsWith("Untitled"));
			clickLater("File", "Save As");
			choose("Save", dir.resolve("shown").toFile());
			// Save As with "shown" gives a name starting shown.brd, which the window shows once
			// the save has run.
			waitFor("the saved name", () -> text.getText().startsWith("shown.brd"));
			onEdt(() -> {
				// Switches to whichever of CM and MM differs from the current unit, so the shown
				// length has to be formatted again.
				frame.setLengthUnit(before == LengthUnit.CM ? LengthUnit.MM : LengthUnit.CM);
				return null;
			});
			String shown = onEdt(text::getText);
			assertTrue(shown.contains("Length: " + frame.formatLength(frame.getBoard().getLength(), true)), shown);
			// The volume is shown in liters.
			assertTrue(shown.contains("Volume: " + frame.getBoard().getVolumeText() + " liters"), shown);
		} finally {
			onEdt(() -> {
				// Restores the unit and closes the window even after a failure.
				frame.setLengthUnit(before);
				production.dispose();
				return null;
			});
		}
	}

	@Test
	void splashShowsOverTheWindowAndClearsItself() throws Exception {
		onEdt(() -> {
			new SplashScreen().showSplash(frame);
			return null;
		});
		// The splash shows on the glass pane and must hide itself within the fifteen seconds that
		// waitFor allows.
		assertTrue(onEdt(() -> frame.getGlassPane().isVisible()));
		waitFor("the splash to clear", () -> !frame.getGlassPane().isVisible());
	}
}
