package hui.surf.print;

import static hui.surf.editor.FrameFixture.dialog;
import static hui.surf.editor.FrameFixture.find;
import static hui.surf.editor.FrameFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.editor.FrameFixture;
import hui.surf.editor.ShaperFrame2;
import hui.surf.gcode.Board;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import printing.fullsize.FullSizePrinter;

/**
 * File > Print: the pages the program's Printables draw (on a letter page into an image, as a
 * printer would get them), and the PDF shape sheet written through its menu item.
 */
class PrintPagesTest {

	@TempDir
	File dir;

	/**
	 * The default PageFormat is US letter portrait, 612 × 792 points, the size of the images in
	 * pages.
	 */
	final PageFormat letter = new PageFormat();

	@Test
	void infoSheetIsOnePageAndSlicesOnePageEach() throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		List<BufferedImage> sheet = pages(new ShapePrinter(frame));
		assertEquals(1, sheet.size());
		// The ink counts are lower bounds, so a drawing change does not break them while a blank
		// page still fails.
		assertTrue(inked(sheet.get(0)) > 2000);

		List<BufferedImage> slices = pages(new ShapePrinter(frame, true));
		// The two end slices get no page: three slices give one page.
		assertEquals(frame.getBoard().getSlices().size() - 2, slices.size());
		for (BufferedImage page : slices) {
			assertTrue(inked(page) > 200);
		}
	}

	@Test
	void pdfShapeSheetFromThePrintMenu() throws Exception {
		FrameFixture.frame();
		// The menu item opens a modal Save dialog, so it is clicked later and the dialog is looked
		// up afterwards.
		FrameFixture.clickLater("File", "Print", "Make a PDF file to send to friends/customers");
		JDialog d = dialog("Save");
		onEdt(() -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			// No extension is given, and the file is then read as sheet.pdf.
			chooser.setSelectedFile(new File(dir, "sheet"));
			chooser.approveSelection();
			return null;
		});
		// The empty EDT call returns only after the work queued before it, so the PDF is written
		// before it is read.
		onEdt(() -> null);
		PdfReader pdf = new PdfReader(new File(dir, "sheet.pdf").getPath());
		assertEquals(1, pdf.getNumberOfPages());
		// 595 points is A4 width, not the letter size used elsewhere.
		assertEquals(595, pdf.getPageSize(1).getWidth(), 1);
		// The page places the drawn sheet, a template, 36 points from the left and 72 from the bottom.
		PdfDictionary templates = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		PdfName sheet = (PdfName) templates.getKeys().iterator().next();
		// The sheet is the page's only template. More than 1000 bytes of stream shows it holds the
		// drawing.
		assertTrue(PdfReader.getStreamBytes((PRStream) templates.getAsStream(sheet)).length > 1000);
	}

	@Test
	void outlineAndProfileFullSizeAreTiledOverPages() throws Exception {
		Board board = new Board();
		FullSizePrinter outline = new FullSizePrinter(board);
		dismissPrintDialog(outline::printOutline);
		// True size, 72 points to the inch, with an 18 point border, over 468 x 648 point areas.
		int columns = (int) Math.ceil((board.getLength() * 72 / 2.54 + 36) / 468);
		int rows = (int) Math.ceil((board.getWidth() * 72 / 2.54 + 36) / 648);
		List<BufferedImage> tiles = pages(outline);
		assertEquals(columns * rows, tiles.size());
		// Some pages may be empty, but at least as many as there are columns must have black ink.
		assertTrue(tiles.stream().filter(p -> black(p) > 0).count() >= columns);

		FullSizePrinter profile = new FullSizePrinter(board);
		dismissPrintDialog(profile::printProfile);
		tiles = pages(profile);
		// The profile is tiled over the same columns, so its page count is a whole number of rows.
		assertEquals(0, tiles.size() % columns);
		assertTrue(tiles.stream().filter(p -> black(p) > 0).count() >= columns);
	}

	/** Prints every page into an image of the page until the Printable reports no such page. */
	List<BufferedImage> pages(Printable printable) throws Exception {
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		// The 100-page cap stops a Printable that never reports NO_SUCH_PAGE.
		for (int i = 0; i < 100; i++) {
			BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			// A white background means inked counts only what the Printable drew.
			g.setColor(Color.white);
			g.fillRect(0, 0, 612, 792);
			g.setColor(Color.black);
			int result = printable.print(g, letter, i);
			g.dispose();
			if (result == Printable.NO_SUCH_PAGE) {
				return pages;
			}
			pages.add(image);
		}
		throw new AssertionError("no end of pages");
	}

	static long inked(BufferedImage image) {
		return count(image, rgb -> rgb != 0xffffff);
	}

	static long black(BufferedImage image) {
		return count(image, rgb -> rgb == 0);
	}

	static long count(BufferedImage image, java.util.function.IntPredicate test) {
		long n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Alpha bits are masked off so pixels compare by colour only.
				if (test.test(image.getRGB(x, y) & 0xffffff)) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Runs the print, which asks for a printer first, and cancels the print dialog (or, on a
	 * machine with no printer, closes the message saying so).
	 */
	static void dismissPrintDialog(Runnable print) throws Exception {
		// The print blocks on its dialog, so it runs on its own thread.
		Thread t = new Thread(print);
		t.start();
		// This allows up to 100 joins of 100 ms, about 10 s, clicking Cancel or OK in any showing
		// dialog each round.
		for (int i = 0; i < 100 && t.isAlive(); i++) {
			AbstractButton button = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						AbstractButton b = find((JDialog) w, AbstractButton.class,
								c -> "Cancel".equals(c.getText()) || "OK".equals(c.getText()));
						if (b != null) {
							return b;
						}
					}
				}
				return null;
			});
			if (button != null) {
				onEdt(() -> {
					// doClick(0) clicks with no press delay.
					button.doClick(0);
					return null;
				});
			}
			t.join(100);
		}
		assertTrue(!t.isAlive(), "the print dialog stayed open");
	}
}
