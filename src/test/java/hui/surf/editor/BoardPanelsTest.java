/*
 * Drives the panels around the editors in the one shared main window, using FrameFixture and
 * PanelDriver. Every change is made on the Swing thread, and the board is read afterwards. Buttons
 * that open modal dialogs are clicked with invokeLater. The test then polls for the dialog by
 * title and works inside it. Some tests change window-wide settings such as units or an open
 * chooser, and they put these back so later tests start from a usable window.
 */
package hui.surf.editor;

import static hui.surf.editor.FrameFixture.onEdt;
import static hui.surf.editor.PanelDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Curve;
import hui.surf.board.Options;
import hui.surf.forms.components.LabeledTextField;
import hui.surf.gcode.Board;
import hui.surf.gcode.FinSet;

/**
 * The panels around the editors: Board Info, the dimensions bar with its change dialog, the
 * Bezier point panel and the open dialog's preview.
 */
class BoardPanelsTest {

	@Test
	void boardInfoEditsReachTheBoardWhenTheTabIsLeftAndLeaveTheFinsAsTheyWere() throws Exception {
		BoardInfoPanel info = PanelDriver.show(PanelTabs.BOARD_INFO_TAB, BoardInfoPanel.class);
		Board board = info.getCurrentBoard();
		// A clone taken before the edit; comparing it afterwards shows that committing the Board
		// Info fields left the fins equal to what they were.
		FinSet fins = (FinSet) board.getFins().clone();
		LabeledTextField designer = FrameFixture.find(info, LabeledTextField.class,
				f -> "Designer".equals(f.getLabel().getText()));
		assertTrue(designer.getTextField().isEnabled(), "the fields take typing once a board is set");
		// The text is set and the tab changed in a single Swing-thread call; the author is
		// expected on the board as soon as the Board Info tab is left.
		onEdt(() -> {
			designer.setText("Tester");
			info.getFrame().getPanelTabs().setSelectedIndex(PanelTabs.OUTLINE_TAB);
			return null;
		});
		assertEquals("Tester", board.getAuthor());
		assertEquals(fins, board.getFins());
	}

	@Test
	void theDimensionsBarShowsTheBoardAndItsDialogChangesLengthAndWidth() throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		// Switches to centimetres so the expected width text can be formatted with the CM unit.
		PanelDriver.press(frame, "cm");
		Board board = frame.getBoard();
		assertEquals(UnitFormat.formatValue(board.getWidth(), EditorConstants.LengthUnit.CM), UnitFormat.widthValue.getText());
		assertEquals(board.getVolumeText(), UnitFormat.litersLabel.getText());
		double thickness = board.getThickness();

		// invokeLater rather than a waiting call, because the button opens a modal dialog that
		// would hold the Swing thread until closed.
		SwingUtilities.invokeLater(UnitFormat.changeButton::doClick);
		JDialog dialog = FrameFixture.dialog("Change Length Width Thickness");
		PanelDriver.press(dialog, "Straight Line");
		onEdt(() -> {
			List<JTextField> fields = new ArrayList<>();
			// The predicate adds each field and returns false, so find never stops and the list
			// gathers every text field in component order; the first two are taken as length and
			// width.
			FrameFixture.find(dialog, JTextField.class, f -> !fields.add(f));
			fields.get(0).setText("200");
			fields.get(1).setText("60");
			return null;
		});
		PanelDriver.press(dialog, "Ok");
		assertEquals(200, board.getLength(), 1e-6);
		assertEquals(60, board.getWidth(), 1e-6);
		// The thickness is expected to equal what the dialog showed: the original formatted in CM
		// and parsed back, hence the looser 1e-3 tolerance.
		double shown = UnitFormat.toCentimeters(UnitFormat.formatValue(thickness, EditorConstants.LengthUnit.CM),
				EditorConstants.LengthUnit.CM);
		assertEquals(shown, board.getThickness(), 1e-3, "the thickness as the dialog showed it");
		assertEquals(UnitFormat.formatValue(60, EditorConstants.LengthUnit.CM), UnitFormat.widthValue.getText());
		// Switching to millimetres must reformat the width label from the same 60 cm value.
		PanelDriver.press(frame, "mm");
		assertEquals(UnitFormat.formatValue(60, EditorConstants.LengthUnit.MM), UnitFormat.widthValue.getText());
	}

	@Test
	void theBezierPointPanelFollowsThePickAndCollapsesAndRemovesPoints() throws Exception {
		ShaperEditor panel = PanelDriver.show(PanelTabs.OUTLINE_TAB, ShaperEditor.class);
		Curve outline = panel.getCurrentBoard().getOutline();
		// An always-true predicate makes find return the first BezierPointPanel in the window's
		// component tree.
		BezierPointPanel points = onEdt(() -> FrameFixture.find(panel.getFrame().getContentPane(), BezierPointPanel.class, p -> true));
		assertNotNull(points, "the main window shows the point panel");

		// Point 0 is an end of the outline; once it is picked, the remove button must be disabled.
		PanelDriver.click(panel, screen(panel, outline.getPoint(0).getAnchor()));
		assertFalse(points.removeButton.isEnabled(), "an end point cannot be removed");
		PanelDriver.click(panel, screen(panel, outline.getPoint(1).getAnchor()));
		assertEquals(UnitFormat.formatWithUnit(outline.getPoint(1).getAnchor().getX(), panel.getFrame().getLengthUnit()),
				points.pointXField.getText());
		onEdt(() -> {
			// Clearing the flag first makes the later isModified check prove that the collapse
			// itself set it.
			panel.getFrame().setModified(false);
			points.collapseYellowButton.doClick(0);
			return null;
		});
		// After the collapse, the first handle sits exactly on the anchor.
		assertEquals(outline.getPoint(1).getAnchor(), outline.getPoint(1).getFirstHandle());
		assertTrue(panel.getFrame().isModified(), "a collapsed handle is an edit to save");
		int count = outline.getPoints().size();
		onEdt(() -> {
			points.removeButton.doClick(0);
			return null;
		});
		assertEquals(count - 1, outline.getPoints().size());
		assertFalse(points.removeButton.isEnabled());
		// A single Undo must restore the removed point.
		FrameFixture.click("Edit", "Undo");
		assertEquals(count, outline.getPoints().size());
	}

	@Test
	void theOpenDialogPreviewsBoardFilesButNotBrxFiles() throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		File dir = Files.createTempDirectory("preview").toFile();
		File brd = new File(dir, "board.brd");
		File brx = new File(dir, "board.brx");
		// The same board is saved under both extensions, so the two previews differ only by file
		// type.
		new Options(brd).save(frame.getBoard());
		new Options(brx).save(frame.getBoard());

		// Open shows a modal file chooser, so the click must not wait; the chooser is then found
		// inside the dialog.
		FrameFixture.clickLater("File", "Open");
		JDialog dialog = FrameFixture.dialog("Open");
		JFileChooser chooser = onEdt(() -> FrameFixture.find(dialog, JFileChooser.class, c -> true));
		try {
			// The preview is the chooser's accessory component, painted directly to look for the
			// outline colour.
			BoardPreview preview = (BoardPreview) chooser.getAccessory();
			onEdt(() -> {
				chooser.setSelectedFile(brx);
				return null;
			});
			assertEquals("Cannot preview brx files", frame.getUnitFormat().messageField.getText());
			assertFalse(PanelDriver.hasColour(PanelDriver.paint(preview), ShaperApp.editorState.outlineColor));
			onEdt(() -> {
				chooser.setSelectedFile(brd);
				return null;
			});
			assertTrue(PanelDriver.hasColour(PanelDriver.paint(preview), ShaperApp.editorState.outlineColor));
		} finally {
			onEdt(() -> {
				chooser.cancelSelection();
				return null;
			});
		}
	}
}
