/*
 * Draws a board's plan outline, rocker profile, cross-sections, fin positions, measurements and
 * comments onto a Graphics2D, for AWT printing through print and for a PDF through writePdf.
 * paintShapeSheet builds the main one-page sheet by carrying a running y coordinate down the page,
 * so each block starts from where the one above it ended. print chooses the path from
 * perSliceMode: one page per interior slice through paintSlicePage, or a single page through
 * paintPage. paintInfoPage gives an info sheet as page 0 and a slice overview as page 1.
 * drawTable, drawMeasurement, alignX and drawStationMarker place the text and markers, and the
 * format methods build the unit strings through UnitFormat.
 */
package hui.surf.print;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.editor.BoardEditor;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.editor.EditorPanel;
import hui.surf.editor.ShaperEditor;
import hui.surf.editor.SliceEditorPanel2;
import hui.surf.editor.UnitFormat;
import hui.surf.editor.ViewTransform;
import hui.surf.gcode.Board;
import hui.surf.gcode.FinSet;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Printable that draws shape diagrams and measurements
 */
public class ShapePrinter implements Printable {

	/**
	 * Dot plus the primary suffix of the board file type; used to drop the extension from the
	 * printed file and blank names.
	 */
	private static String fileExtension = "." + BoardTypeLabels.primarySuffix(BoardType.AKUBRD);

	/**
	 * newlinePattern splits the comments into lines, and whitespacePattern splits a long line into
	 * words for wrapText.
	 */
	public static final Pattern newlinePattern = Pattern.compile("[\n]");
	public static final Pattern whitespacePattern = Pattern.compile("[\\s]");
	/**
	 * Board lengths are handled in centimetres, so this is the one-foot offset used for the
	 * stations "1' in" from the tail and "1' back" from the nose.
	 */
	public static final double CM_PER_FOOT = 30.48;
	/**
	 * lineSpacing steps the info page and the rocker labels; smallLineSpacing steps the shape
	 * sheet's header, fin and comment blocks.
	 */
	public static final float lineSpacing = 18;
	public static final float smallLineSpacing = 14;
	/**
	 * Both values are in points. The shape sheet mostly uses fractions of margin, such as margin *
	 * 0.3 or margin * 0.5.
	 */
	public static final float margin = 10f;
	public static final float labelIndent = 10f;
	/**
	 * Alignment codes read by drawTable, drawMeasurement and alignX. In alignX any other value
	 * leaves the x anchor unchanged.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_CENTER = 2;
	/**
	 * Page size in points used when no PageFormat is given, as on the PDF path. 504 x 720 points
	 * is 7 x 10 inches at 72 points per inch, the same size as the template writePdf creates.
	 */
	static final double DEFAULT_WIDTH = 504;
	static final double DEFAULT_HEIGHT = 720;


	/**
	 * When true, print sends every page index to paintSlicePage instead of producing the single
	 * shape sheet.
	 */
	boolean perSliceMode;
	/**
	 * The only read of the editor after construction is paintInfoPage's isModified check, which
	 * decides whether the logo is drawn.
	 */
	BoardEditor project;
	/**
	 * Board that print renders. The paint methods draw whatever Board they are passed.
	 */
	Board shape;
	/**
	 * Read as the "File:" entry. paintShapeSheet overwrites it, replacing null with "" and cutting
	 * the extension, so the change carries over to later pages from the same printer.
	 */
	String fileName;


	public ShapePrinter(BoardEditor boardEditor) {
		this(boardEditor, false);
	}

	/**
	 * Takes the board and the window title from the editor, so the printed file name is the
	 * editor's title.
	 */
	public ShapePrinter(BoardEditor boardEditor, boolean perSlice) {
		perSliceMode = perSlice;
		project = boardEditor;
		shape = boardEditor.getBoard();
		fileName = boardEditor.getTitle();
	}


	/**
	 * Prints a board other than the editor's own under a given name. perSliceMode keeps its
	 * default of false here.
	 */
	public ShapePrinter(BoardEditor boardEditor, Board shape, String fileName) {
		this.project = boardEditor;
		this.shape = shape;
		this.fileName = fileName;
	}

	/**
	 * Returns s unchanged only when it is strictly shorter than maxLength; otherwise it keeps the
	 * first maxLength characters and appends "...". With maxLength 13, a 20-character name becomes
	 * 13 characters plus "...". s must not be null, so callers replace null with "" first.
	 */
	public static String abbreviate(String s, int maxLength) {
		if (s.length() < maxLength) {
			return s;
		} else {
			return s.substring(0, maxLength) + "...";
		}
	}

	/**
	 * The standard shape sheet with no picture. The sheet always returns PAGE_EXISTS.
	 */
	public int paintPage(Graphics g, PageFormat pf, Board board) {
		return paintPageWithImage(g, pf, board, null);
	}

	/**
	 * Draws the standard (non-bird) shape sheet, with image as a thumbnail at the top left.
	 */
	public int paintPageWithImage(Graphics g, PageFormat pf, Board board, Image image) {
		return paintShapeSheet(g, pf, board, image, false);
	}


	/**
	 * Draws the whole sheet top-down. The header table fixes yCoord, the plan view is placed below
	 * yCoord, the profile below the plan, the cross-sections below the rocker labels, and the fin
	 * and comment blocks below the last section drawn. birdStyle drops the metric values, tail
	 * stop, file/blank/designer lines and every station marker and measurement, and titles the
	 * sheet "BIRD".
	 */
	public int paintShapeSheet(Graphics g, PageFormat pf, Board board, Image image, boolean birdStyle) {
		// Boards with slices skip the computed stations (one foot in, one foot back and
		// mid-length) and the three cross-section drawings; they keep only the outline, profile,
		// end rockers, fins and comments.
		boolean hasSlices = false;
		if (board.getSlices().size() > 0) {
			hasSlices = true;
		}

		Graphics2D g2 = (Graphics2D) g;

		// shapeLength is the length printed on the sheet. The two stations are the x positions
		// reached 30.48 cm along the curve from each end, which is what the sheet's note "over
		// curve" refers to.
		final double shapeLength = board.getCurveLength();

		double shapeXTailIn = board.getXAtCurveLength(CM_PER_FOOT);
		double shapeXNoseIn = board.getXAtCurveLength(shapeLength - CM_PER_FOOT);

		// Without a PageFormat the drawing starts at the Graphics origin on the 504 x 720 default.
		// With one, the origin moves to the imageable corner so every later coordinate is
		// page-relative.
		double pageWidth = DEFAULT_WIDTH;
		double pageHeight = DEFAULT_HEIGHT;
		if (pf != null) {
			pageWidth = pf.getImageableWidth();
			pageHeight = pf.getImageableHeight();
			g2.translate(pf.getImageableX(), pf.getImageableY());
		}

		// The logo is loaded from the classpath on every call.
		ClassLoader mclass = getClass().getClassLoader();
		ImageIcon logoIcon = new ImageIcon(mclass.getResource(
			"images/noio_white72.gif"));
		Font titleFont = new Font("SansSerif", Font.BOLD, 30);


		Font smallTitleFont = new Font("SansSerif", Font.BOLD, 24);
		g2.setFont(titleFont);
		FontMetrics metrics = g2.getFontMetrics();
		Image logo = logoIcon.getImage();

		String label = "AKU";
		// The title is centred on the page and then shifted 20 points left. The second title line
		// sits 18 points lower, at baseline 48.
		g2.drawString(label, (int) ((pageWidth - metrics.stringWidth(label)) / 2.0 - 20), 30);
		g2.setFont(smallTitleFont);
		metrics = g2.getFontMetrics();
		label = "SHAPER";
		if (birdStyle) {
			label = "BIRD";
		}
		g2.drawString(label, (int) ((pageWidth - metrics.stringWidth(label)) / 2.0 - 20), 30 + 18);


		// The translation places the half-scale logo at x = 135 and is undone right away, so later
		// drawing is not offset.
		g2.translate(135, 0);
		g2.drawImage(logo, new AffineTransform(0.5f, 0f, 0f, 0.5f, 0, 0), null);
		g2.translate(-135, 0);


		// The thumbnail is drawn at the origin and made to fit a 120 x 80 box. Images that already
		// fit are drawn at full size.
		if (image != null) {
			int imHeight = image.getHeight(null);
			int imWidth = image.getWidth(null);
			AffineTransform resizeTrans;
			if ((imHeight <= 80) && (imWidth <= 120)) {
				resizeTrans = new AffineTransform(1, 0, 0, 1, 0, 0);
			} else {
				float scaleFactor;
				// 3h > 2w means the image is taller than the 3:2 box. A 300 wide, 400 high image
				// gives 1200 > 600, so it is scaled by 80/400 = 0.2 to 60 x 80. A 600 x 200 image
				// fails the test and is scaled by 120/600 = 0.2 to 120 x 40.
				if ((3 * imHeight) > (imWidth * 2)) {
					// image is tall
					scaleFactor = 80f / (float) imHeight;
				} else {
					scaleFactor = 120f / (float) imWidth;
				}
				resizeTrans = new AffineTransform(scaleFactor, 0, 0, scaleFactor, 0, 0);
			}
			g2.drawImage(image, resizeTrans, null);

		}

		g2.setColor(Color.BLACK);
		Font standardText = new Font("SansSerif", Font.PLAIN, 12);
		Font mediumText = new Font("SansSerif", Font.PLAIN, 13);
		Font smallText = new Font("SansSerif", Font.PLAIN, 10);
		Font smallBoldText = new Font("SansSerif", Font.BOLD, 10);
		Font smallItalicText = new Font("SansSerif", Font.ITALIC, 10);
		g2.setFont(mediumText);

		LengthUnit lengthUnit = LengthUnit.FT_IN;
		// A null name becomes "" so the later table and string work never sees null. A matching
		// extension is removed by cutting a fixed four characters.
		if (fileName == null) {
			fileName = "";
		} else if (fileName.endsWith(fileExtension)) {
			fileName = fileName.substring(0, fileName.length() - 4);
		}

		// The rider name fills the "Customer:" cell and is shortened by abbreviate so the
		// right-aligned header stays narrow.
		String customer = board.getRider();
		if (customer == null) {
			customer = "";
		}
		customer = abbreviate(customer, 13);

		String blankName;
		// Only the last path component of the blank file is shown, without the board extension.
		String blankPath = board.getBlankFile();
		if (blankPath == null) {
			blankName = "";
		} else {
			blankName = (new File(blankPath)).getName();
		}
		if (blankName.endsWith(fileExtension)) {
			blankName = blankName.substring(0, blankName.length() - 4);
		}


		// drawTable starts at baseline 14 with 16-point rows and returns the baseline below its
		// last row. The bird table's five rows end at yCoord = 94; the standard table's six rows
		// end at 110.
		float yCoord;
		if (birdStyle) {
			String[][] bstringtab = {
				{"Customer:", customer},
				{"Date:", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())},
				{"Length:", formatLengthDetailed(shapeLength, true, false)},
				{"Width:", formatLengthDetailed(board.getWidth(), false, false)},
				{"Thickness:", formatLengthDetailed(board.getThickness(), false, false)}
			};
			yCoord = drawTable(g2, bstringtab, ALIGN_RIGHT, 0f, margin * 0.5f, smallLineSpacing, 16f, pageWidth);
		} else {
			String[][] stringtab = {
				{"Customer:", customer},
				{"Date:", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())},
				{"Length:", formatLengthDetailed(shapeLength, true, true)},
				{"Width:", formatLengthDetailed(board.getWidth(), false, true)},
				{"Thickness:", formatLengthDetailed(board.getThickness(), false, true)},
				{"Tail Stop:", formatLengthDetailed(board.getTailStop()[0], false, true)}};
			// The standard table adds metric values in parentheses and the tail stop, read from
			// the first element of getTailStop().
			yCoord = drawTable(g2, stringtab, ALIGN_RIGHT, 0f, margin * 0.5f, smallLineSpacing, 16f, pageWidth);
		}
		if (!birdStyle) {
			String[][] filestringtab = {{"File:", fileName}, {"Blank:", blankName}};
			// The two-row File/Blank table starts at one third of the page width, on the y where
			// the first table ended (110), and moves yCoord to 142.
			yCoord = drawTable(g2, filestringtab, ALIGN_LEFT, (float) (pageWidth / 3), margin * 0.5f, yCoord, 16f, pageWidth);
		}

		if (!birdStyle) {
			String designer = board.getAuthor();
			if (designer == null) {
				designer = "";
			}
			designer = abbreviate(designer, 13);
			// yCoord - 16 is the baseline of the table's last row, so "Designed by" shares the
			// "Blank:" line (126 in the standard layout) but starts at the left edge.
			g2.drawString("Designed by: " + designer, margin * .0f, yCoord - 16f);
		}

		double bDrawLength = board.getLength();
		// The plan-view transform fits the board's x range 0 to getLength() across the page width
		// minus 3 points.
		ViewTransform vt = new ViewTransform(0, new double[]{0, bDrawLength}, 0, false, 0.0);
		AffineTransform tf = vt.getTransformFor(pageWidth - margin * 0.3, pageHeight);


		// The first transform only supplies its vertical scale. fillHeight is the board width in
		// page units, and the transform is then rebuilt for a band just that tall.
		double fillHeight = board.getWidth() * tf.getScaleY();
		tf = vt.getTransformFor(pageWidth - margin * 0.3, fillHeight + margin * 0.3);
		AffineTransform tfShift = new AffineTransform();
		tfShift.setToTranslation(0, yCoord);
		// preConcatenate applies the shift after the view mapping, moving the whole plan view down
		// by yCoord so it sits under the header. tfShift is reused below for each later block.
		tf.preConcatenate(tfShift);
		EditorPanel.drawCurve(board.getOutline(), tf, g2, false);
		// Blue lines mark the two one-foot stations and the x midpoint getLength()/2. The midpoint
		// is measured in x, not along the curve.
		if (!birdStyle) {
			if (!hasSlices) {
				g2.setColor(Color.BLUE);
				SliceEditorPanel2.drawSliceEdge(g2, shapeXTailIn, board, tf);
				SliceEditorPanel2.drawSliceEdge(g2, shapeXNoseIn, board, tf);
				SliceEditorPanel2.drawSliceEdge(g2, board.getLength() / 2, board, tf);
			}
		}
		g2.setColor(Color.BLACK);
		// Stringers and fins use the same transform as the outline so they line up with it.
		ShaperEditor.drawStringers(g2, board, tf);
		if (board.getFins() != null) {
			ShaperEditor.drawFins(g2, board.getFins(), tf);
		}
		// Mapping the point (0, 0) gives the page y of the centreline. The dimensions label is
		// drawn 5 points above it, inside the outline.
		Point2D pStringer = new Point2D.Double(0, 0);
		tf.transform(pStringer, pStringer);
		double astringer = pStringer.getY();

		float finTextY = (float) astringer - margin * .5f;
		FontMetrics fsm = g2.getFontMetrics();

		float yOffset;

		float xPage = (float) pageWidth / 2;

		// The length string is built from splitFeetInches; width and thickness are in FT_IN units.
		// fsm still holds the medium-font metrics, so the centring width matches the font the text
		// is drawn in.
		String[] splitLength = UnitFormat.splitFeetInches(shapeLength, false);
		String[] labelString = {
			splitLength[0] + "'  " + splitLength[1] + "\"   "
				+ UnitFormat.formatValue(board.getWidth(), LengthUnit.FT_IN) + "\"   "
				+ UnitFormat.formatValue(board.getThickness(), LengthUnit.FT_IN) + "\""
		};

		g2.setColor(Color.BLACK);
		int strwd = fsm.stringWidth(labelString[0]);
		g2.drawString(labelString[0], xPage - strwd / 2, (float) astringer - margin *.5f);

		// After the font change the metrics are fetched again; every later stringWidth uses the
		// small font.
		g2.setFont(smallText);
		fsm = g2.getFontMetrics();

		yOffset = finTextY + lineSpacing;
		if (!birdStyle) {
			labelString = new String[]{"(" + UnitFormat.formatValue(shapeLength, LengthUnit.MM)
				+ " mm   " + UnitFormat.formatValue(board.getWidth(), LengthUnit.MM) + " mm   "
				+ UnitFormat.formatValue(board.getThickness(), LengthUnit.MM) + " mm)"};
			strwd = fsm.stringWidth(labelString[0]);
			g2.drawString(labelString[0], xPage - strwd / 2, yOffset);
		}

		// The volume line appears only for a positive volume, so a board whose volume comes out as
		// zero gets no volume line.
		double volume = board.getVolume();
		if (volume > 0) {
			float yVolume = (float) (yOffset + 27.0);
			String volumeLabel = "Volume: " + board.getVolumeText()
				+ " liters (" + board.getBeersText() + " beers)";
			g2.drawString(volumeLabel, xPage - fsm.stringWidth(volumeLabel) / 2, yVolume);
		}

		g2.setColor(Color.BLUE);
		// bN gives the page x of the tail station, and its y is the mapped half-width point. Width
		// labels go about 14 points (9 + 5) below that y.
		Point2D bN = new Point2D.Double(shapeXTailIn, (board.getWidth() / 2));
		tf.transform(bN, bN);
		float xN = (float) bN.getX();
		float yN = (float) bN.getY();

		Point2D bT = new Point2D.Double(shapeXNoseIn, 0);
		tf.transform(bT, bT);
		float xT = (float) bT.getX();
		float textT = yN + lineSpacing * .5f + margin * .5f;
		if (!birdStyle) {
			if (!hasSlices) {
				// The midpoint width is centred on the page centre xPage, not on the mapped
				// midpoint, and each value gets a metric line under it.
				drawMeasurement(board.getWidthAt(shapeXTailIn), false, xN, textT, ALIGN_CENTER, g2, fsm, true, 0, 0, pageWidth);
				drawMeasurement(board.getWidthAt(shapeXNoseIn), false, xT, textT, ALIGN_CENTER, g2, fsm, true, 0, 0, pageWidth);
				drawMeasurement(board.getWidthAt(bDrawLength / 2), false, xPage, textT, ALIGN_CENTER, g2, fsm, true, 0, 0, pageWidth);
			}
		}

		// Rockerline

		ViewTransform vtpr = new ViewTransform(0, new double[]{0, bDrawLength}, 0, true, 0.0);
		// The profile uses the same x range as the plan view but a different ViewTransform flag.
		// The first transform again only supplies a scale.
		AffineTransform tfpr = vtpr.getTransformFor(pageWidth - margin * 0.3, pageHeight);

		double fillHeightP = -board.getTopAt(bDrawLength - 0.1) * tfpr.getScaleY();
		// thickHeight is the board thickness in page units at the full-page scale, with its sign
		// flipped relative to that scale.
		double thickHeight = -board.getThickness() * tfpr.getScaleY();
		// The profile is rebuilt for a 16-point band and shifted below the plan view by yCoord +
		// fillHeight + 2 × thickHeight + 30 + 14. With yCoord 142, fillHeight 60 and thickHeight
		// 10, that is a y shift of 266.
		tfpr = vtpr.getTransformFor(pageWidth - margin * 0.3, margin * 1.6);
		tfShift.setToTranslation(0, (float) yCoord + (float) fillHeight + (float) thickHeight * 2f + 30f + smallLineSpacing);
		tfpr.preConcatenate(tfShift);

		EditorPanel.drawCurve(board.getDeck(), tfpr, g2, false);
		EditorPanel.drawCurve(board.getBottom(), tfpr, g2, false);
		// Draw rocker line
		Point2D p0 = new Point2D.Double(0, 0);
		Point2D p1 = new Point2D.Double(board.getLength(), 0);
		tfpr.transform(p0, p0);
		tfpr.transform(p1, p1);
		Line2D rockerLine = new Line2D.Double(p0, p1);

		g2.draw(rockerLine);

		// The end markers are always drawn. For the nose-in marker the return value, the page y of
		// the bottom curve there, replaces textT, so the thickness labels below sit one line above
		// that point.
		drawStationMarker(0, g2, tfpr, board);
		drawStationMarker(board.getLength(), g2, tfpr, board);
		if (!birdStyle) {
			if (!hasSlices) {
				textT = (float) drawStationMarker(shapeXNoseIn, g2, tfpr, board);
				drawStationMarker(shapeXTailIn, g2, tfpr, board);
				drawStationMarker(bDrawLength / 2, g2, tfpr, board);
			}
		}

		g2.setColor(Color.RED);
		double tailThickness = board.getThicknessAt(shapeXTailIn);
		if (!birdStyle) {
			if (!hasSlices) {
				drawMeasurement(board.getThicknessAt(shapeXTailIn), false, xN, textT - lineSpacing, ALIGN_CENTER, g2, fsm, true, 0, 0, pageWidth);
				drawMeasurement(board.getThicknessAt(shapeXNoseIn), false, xT, textT - lineSpacing, ALIGN_CENTER, g2, fsm, true, 0, 0, pageWidth);
				drawMeasurement(board.getThicknessAt(bDrawLength / 2), false, xPage, textT - lineSpacing, ALIGN_CENTER, g2, fsm, true, 0, 0, pageWidth);
			}
		}
		g2.setColor(Color.BLACK);
		// Rocker labels start one lineSpacing below the mapped tail point (0, 0).
		Point2D bTail = new Point2D.Double(0, 0);
		tfpr.transform(bTail, bTail);
		float yRocker = (float) bTail.getY() + lineSpacing;

		g2.setColor(Color.BLUE);
		double lRock = board.getTailRocker();
		// Tail rocker is flush with the left edge and nose rocker flush with the right. Their
		// widths, roomL and roomR, are then passed on so the one-foot rocker values keep 7 points
		// clear of them.
		float roomL = drawMeasurement(lRock, false, 0, yRocker, ALIGN_LEFT, g2, fsm, !birdStyle, 0, 0, pageWidth);

		lRock = board.getNoseRocker();
		float roomR = drawMeasurement(lRock, false, (float) pageWidth, yRocker, ALIGN_RIGHT, g2, fsm, !birdStyle, 0, 0, pageWidth);

		if (!birdStyle) {
			if (!hasSlices) {
				lRock = board.getTailRockerOneFoot();
				// Both alignment choices test xN. Past 68 points both one-foot values are centred
				// on their stations; otherwise the tail value is left-aligned and the nose value
				// right-aligned, with the same clearances applied.
				drawMeasurement(lRock, false, xN, yRocker, xN > 68 ? ALIGN_CENTER : ALIGN_LEFT, g2, fsm, true, roomL, roomR, pageWidth);

				lRock = board.getNoseRockerOneFoot();
				drawMeasurement(lRock, false, xT, yRocker, xN > 68 ? ALIGN_CENTER : ALIGN_RIGHT, g2, fsm, true, roomL, roomR, pageWidth);
			}
		}

		g2.setColor(Color.BLACK);

		// Three lines below the rocker labels leave room for their metric second line before the
		// cross-sections start.
		yRocker = yRocker + lineSpacing + lineSpacing + lineSpacing;

		if (!hasSlices) {

			double slWidth = board.getWidth() / 2;
			// All three sections share one view range of ±1.2 times the larger of the two one-foot
			// widths, so they are drawn at the same scale.
			double fScale = 1.2 * Math.max(board.getWidthAt(shapeXTailIn), board.getWidthAt(shapeXNoseIn));
			ViewTransform viewSlT = new ViewTransform(0, new double[]{-fScale, fScale}, 0, true, 0.0);

			// The section transform is fitted to a band 2 points high and then shifted down to
			// yRocker.
			AffineTransform centerSliceT = viewSlT.getTransformFor(pageWidth - margin * 0.3, 2);
			tfShift.setToTranslation(0, yRocker);
			centerSliceT.preConcatenate(tfShift);
			Slice.Interpolation slice0 = Slice.makeIntermediateSlice(board, bDrawLength / 2, -1);
			SliceEditorPanel2.drawSliceOutline(slice0, g2, centerSliceT, Color.BLACK);

			// Label slice

			Point2D plabel = new Point2D.Double(0, board.getThicknessAt(bDrawLength / 2) / 2);
			// "Center" is centred on the mapped point halfway up the mid-length thickness, 5
			// points lower.
			centerSliceT.transform(plabel, plabel);
			g2.setFont(standardText);
			String svalue = "Center";
			float sthk = (float) plabel.getY();
			g2.drawString(svalue, (float) plabel.getX() - fsm.stringWidth(svalue) / 2,
				sthk + margin * .5f);

			Point2D pStart = new Point2D.Double(0, 0);
			centerSliceT.transform(pStart, pStart);
			// The tail and nose sections go two lines below the mapped origin of the centre
			// section.
			float sliceL = (float) pStart.getY() + lineSpacing + lineSpacing;

			// The transform is rebuilt instead of reused so the centre section's shift is not
			// added again. The new shift moves the tail section a quarter page left and down to
			// sliceL.
			centerSliceT = viewSlT.getTransformFor(pageWidth - margin * 0.3, 2);
			tfShift.setToTranslation(-pageWidth / 4, sliceL);
			centerSliceT.preConcatenate(tfShift);
			Slice.Interpolation slice1 = Slice.makeIntermediateSlice(board, shapeXTailIn, -1);
			SliceEditorPanel2.drawSliceOutline(slice1, g2, centerSliceT, Color.BLACK);
			pStart = new Point2D.Double(0, 0);
			centerSliceT.transform(pStart, pStart);
			strwd = fsm.stringWidth("1' Off Tail");
			g2.drawString("1' Off Tail", (float) pStart.getX() - strwd / 2,
				(float) pStart.getY() - 4f);

			// nose slice

			tfShift.setToTranslation(pageWidth / 2, 0);
			// The half-page shift is added on top of the tail transform, so the nose section lands
			// at +pageWidth/4 from centre (-1/4 + 1/2), on the same baseline.
			centerSliceT.preConcatenate(tfShift);
			Slice.Interpolation slice2 = Slice.makeIntermediateSlice(board, shapeXNoseIn, -1);
			SliceEditorPanel2.drawSliceOutline(slice2, g2, centerSliceT, Color.BLACK);

			// bTail now holds the nose section's origin, and the measurement block below starts
			// from its y. On boards with slices bTail still holds the mapped tail point of the
			// profile, so 50 points are added instead.
			bTail = new Point2D.Double(0, 0);
			centerSliceT.transform(bTail, bTail);
			strwd = fsm.stringWidth("1' Off Nose");
			g2.drawString("1' Off Nose", (float) bTail.getX() - strwd / 2,
				(float) bTail.getY() - 4f);
		}

		// Measurement block

		float yMeasure = (float) bTail.getY();
		if (hasSlices) {
			yMeasure += 50f;
		}
		if (!birdStyle) {
			if (!hasSlices) {

				// The note about measurement stations appears only when those stations were drawn.
				yMeasure = yMeasure + smallLineSpacing + smallLineSpacing;
				g2.setFont(smallBoldText);
				g2.drawString("Measurements are center, one foot in and one foot back, over curve.", margin, yMeasure);
			}
		}
		// The side-fin block uses two columns, at a third and at two thirds of the page plus
		// margin: 178 and 346 on a 504-point page.
		float LC = (float) pageWidth / 3 + margin;
		float lC = 2f * (float) pageWidth / 3 + margin;
		yMeasure = yMeasure + smallLineSpacing + smallLineSpacing;
		FinSet fins = board.getFins();
		// getFins() is dereferenced here without the null check used for drawing the fins above.
		if (fins.hasFins()) {
			String finLabel = "Fins:";
			if (board.getFinType() != null && !"".equals(board.getFinType())) {
				finLabel = "Fins: (" + board.getFinType() + ")";
			}
			g2.setFont(smallBoldText);
			g2.drawString(finLabel, margin, yMeasure);
			g2.setFont(smallText);
			float yFins = yMeasure;
			float yTail = yMeasure;
			// The centre-fin block appears only when the value shown as "x-pos front" (getAngle)
			// is greater than the one shown as "x-pos back" (getWidth).
			if (fins.getAngle() > fins.getWidth()) {
				yTail += smallLineSpacing;
				g2.setFont(smallItalicText);
				g2.drawString("Center Fin:", 40, yTail);
				g2.setFont(smallText);
				yTail += smallLineSpacing;

				// The value column starts after the widest label plus three spaces, so every value
				// lines up.
				float CC = labelIndent + 10 + fsm.stringWidth("x-pos front:   ");

				double fLength = fins.getAngle();
				g2.drawString("x-pos front: ", labelIndent + 10, yTail);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), CC, yTail);
				yTail += smallLineSpacing;
				fLength = fins.getWidth();
				g2.drawString("x-pos back: ", labelIndent + 10, yTail);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), CC, yTail);
				// yMeasure follows the depth row so the comments go below the fin block.
				yMeasure = yTail + smallLineSpacing;
				fLength = fins.getOffset();
				g2.drawString("depth: ", labelIndent + 10, yMeasure);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), CC, yMeasure);
			}

			// The side-fin block starts again from yFins, so it sits beside the centre-fin block
			// rather than under it. Both blocks end four 14-point steps below yFins, so whichever
			// sets yMeasure last gives the same value.
			if (fins.getTip().getX() > 0) {
				Point2D pFinFront = fins.getTip();
				Point2D pFinBack = fins.getCentre();
				yTail = yFins;
				yTail += smallLineSpacing;
				g2.setFont(smallItalicText);
				g2.drawString("Side Fins:", xPage + 30, yTail);
				g2.setFont(smallText);
				yTail += smallLineSpacing;
				// Each side-fin column's values start after the width of its longest label, "splay
				// angle:", plus spacing.
				float valueL = LC + fsm.stringWidth("splay angle:   ");
				float valueR = lC + fsm.stringWidth("splay angle:   ");
				double fLength = pFinFront.getX();
				g2.drawString("x-pos front: ", LC, yTail);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), valueL, yTail);
				fLength = pFinBack.getX();
				g2.drawString("x-pos back: ", lC, yTail);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), valueR, yTail);
				yTail += smallLineSpacing;
				fLength = pFinFront.getY();
				g2.drawString("y-pos front: ", LC, yTail);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), valueL, yTail);
				fLength = pFinBack.getY();
				g2.drawString("y-pos back: ", lC, yTail);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), valueR, yTail);
				yMeasure = yTail + smallLineSpacing;
				fLength = fins.getTilt();
				g2.drawString("splay angle: ", LC, yMeasure);
				// The splay angle is truncated to whole degrees, not rounded.
				g2.drawString("" + (int) fLength + " degrees", valueL, yMeasure);
				fLength = fins.getCutWidth();
				g2.drawString("depth: ", lC, yMeasure);
				g2.drawString(formatLengthDetailed(fLength, false, !birdStyle), valueR, yMeasure);
			}
		}

		// The "Comments:" heading is always printed, even when the board has no comments.
		yMeasure = yMeasure + smallLineSpacing + smallLineSpacing;
		g2.setFont(smallBoldText);

		g2.drawString("Comments:", margin, yMeasure);
		if (board.getComments() != null) {
			// Draw comments text
			String[] spr = newlinePattern.split(board.getComments());
			// fsm was fetched for the small font above, so the wrap test measures widths in the
			// font the lines are drawn in.
			g2.setFont(smallText);

			for (int i = 0; i < spr.length; i++) {

				yMeasure += smallLineSpacing;
				// A line wider than 432 points is split by wrapText at about 72 characters;
				// narrower lines are drawn as they are.
				if (fsm.stringWidth(spr[i]) > 432) {
					Iterator<String> itr = wrapText(spr[i]).iterator();
					while (itr.hasNext()) {
						String line = itr.next();
						g2.drawString(line, (float) labelIndent * 2, yMeasure);
						yMeasure += smallLineSpacing;
					}
				} else {
					g2.drawString(spr[i], (float) labelIndent * 2, yMeasure);
				}
			}
		}
		return Printable.PAGE_EXISTS;
	}


	// ----------------------------------------------------------------------
	/**
	 * Paints panel to a Graphics device
	 *
	 * @param g:          The <code>Graphics</code> object to paint to.
	 * @param pf:         The page format.
	 * @param pageIndex:  The index to the page.
	 * @return int: <code>Printable.PAGE_EXISTS</code> if it is
	 * a legal page, <code>NO_SUCH_PAGE</code> if it isn't
	 * @see Printable#print
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {

		Graphics2D g2 = (Graphics2D) g;

		// In per-slice mode the slice count decides how many pages there are, so pageIndex goes
		// through unchanged.
		if (perSliceMode) {
			return paintSlicePage(g2, pf, pageIndex, shape);
		}

		// The shape sheet is a single page; any later index ends the print job.
		if (pageIndex > 0) {
			return NO_SUCH_PAGE;
		}
		try {
			return paintPage(g2, pf, shape);

		} catch (ContourException e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
		// A ContourException raised while drawing is logged and the page is reported as missing
		// instead of half drawn.
		return NO_SUCH_PAGE;
	}


	/**
	 * Page 0 is the detailed info sheet, page 1 is the slice overview from paintSlicesPage, and
	 * later indexes do not exist. In per-slice mode all pages go to paintSlicePage instead.
	 */
	public int paintInfoPage(Graphics g, PageFormat pf, int pageIndex, Board board) {

		Graphics2D g2 = (Graphics2D) g;

		if (perSliceMode) {
			return paintSlicePage(g2, pf, pageIndex, board);
		}

		if (pageIndex == 1) {
			return paintSlicesPage(g2, pf, board);
		}
		if (pageIndex > 1) {
			return NO_SUCH_PAGE;
		}

		// The defaults of 468 x 648 points (6.5 x 9 inches) differ from the shape sheet's 504 x
		// 720.
		double pageWidth = 468;
		double pageHeight = 648;
		if (pf != null) {
			pageWidth = pf.getImageableWidth();
			pageHeight = pf.getImageableHeight();
			g2.translate(pf.getImageableX(), pf.getImageableY());
		}

		final double shapeLength = board.getLength();

		// The plan view spans 5% beyond each end of the board so the nose and tail keep a margin.
		ViewTransform vt = new ViewTransform(0, new double[]{-0.05 * shapeLength, shapeLength * 1.05}, 0, false, -0.3);
		AffineTransform tf = vt.getTransformFor(pageWidth, pageHeight);

		ClassLoader mclass = getClass().getClassLoader();
		ImageIcon logoIcon = new ImageIcon(mclass.getResource(
			"images/noio_white72.gif"));
		int yPos = 36;
		g2.setFont(new Font("Lucida Bright", Font.BOLD, 30));
		FontMetrics metrics = g2.getFontMetrics();
		Image logo = logoIcon.getImage();
		String label = "APS3000";
		double labelWidth = metrics.stringWidth(label);
		double xLabel = (pageWidth - labelWidth) / 2.0;
		g2.drawString(label, (int) xLabel, yPos);
		// draw logo
		if (!project.isModified()) {
			// The logo is placed 36 points past the end of the centred title, and only while the
			// editor reports no unsaved changes.
			g2.drawImage(logo, new AffineTransform(1.0, 0.0, 0.0, 1.0, xLabel + 36 + labelWidth, 0.0), null);
		}


		EditorPanel.drawCurve(board.getOutline(), tf, g2, false);

		ShaperEditor.drawStringers(g2, board, tf);
		if (board.getFins() != null) {
			ShaperEditor.drawFins(g2, board.getFins(), tf);
		}
		double xStringer = 0;
		Point2D pStringer = new Point2D.Double(xStringer, 0);
		tf.transform(pStringer, pStringer);
		double astringer = pStringer.getY();

		float finTextY = (float) astringer - margin * .5f;

		g2.setColor(Color.BLACK);

		Font standardText = new Font("Lucida Bright", Font.PLAIN, 12);
		Font smallText = new Font("Lucida Bright", Font.PLAIN, 10);
		Font smallBoldText = new Font("Lucida Bright", Font.BOLD, 10);
		Font smallItalicText = new Font("Lucida Bright", Font.ITALIC, 10);
		g2.setFont(standardText);
		FontMetrics fsm = g2.getFontMetrics();

		float xPage = (float) pageWidth / 2;
		float xPageRight = xPage + margin;
		float xOffset;

		LengthUnit lengthUnit = LengthUnit.FT_IN;
		// Length is the curve length, shown as separate FT and IN values, with a cm line below it
		// in the small font.
		double overallLength = board.getCurveLength();
		String[] labelString = {
			UnitFormat.formatValue(overallLength, LengthUnit.FT) + "'  "
				+ UnitFormat.formatValue(overallLength, LengthUnit.IN) + "\"   "
				+ UnitFormat.formatValue(board.getWidth(), lengthUnit) + "\"   "
				+ UnitFormat.formatValue(board.getThickness(), lengthUnit) + "\""};

		int strwd = fsm.stringWidth(labelString[0]);
		g2.drawString(labelString[0], xPage - strwd / 2, finTextY);

		labelString = new String[]{"(" + UnitFormat.formatValue(overallLength, LengthUnit.CM)
			+ " cm  " + UnitFormat.formatValue(board.getWidth(), LengthUnit.CM) + " cm  "
			+ UnitFormat.formatValue(board.getThickness(), LengthUnit.CM) + " cm)"};

		g2.setFont(smallText);
		fsm = g2.getFontMetrics();
		strwd = fsm.stringWidth(labelString[0]);
		g2.drawString(labelString[0], xPage - strwd / 2, finTextY + lineSpacing);

		// Draw rocker line

		float yTop = (float) tf.transform(new Point2D.Double(0, board.getWidth() / 2), null).getY();
		ViewTransform vtpr = new ViewTransform(0, new double[]{-0.05 * shapeLength, shapeLength * 1.05}, 0, true, -0.17);
		AffineTransform tfpr = vtpr.getTransformFor(pageWidth, pageHeight);

		EditorPanel.drawCurve(board.getDeck(), tfpr, g2, false);
		EditorPanel.drawCurve(board.getBottom(), tfpr, g2, false);

		// The info block starts three lines below yTop, the mapped half-width point at the tail.
		float yStringer = yTop + lineSpacing + lineSpacing + lineSpacing;
		String lbl = "Info:";
		g2.setFont(smallBoldText);
		g2.drawString(lbl, margin, yStringer);

		g2.setFont(smallText);

		// xOffset is the value column for the left labels, set after "Volume:" plus three spaces
		// in the small font.
		xOffset = margin + labelIndent + fsm.stringWidth("Volume:   ");

		// The right-hand column starts at xPageRight, 10 points past the page centre; xHalf is its
		// value column after "Blank:".
		float xHalf = xPageRight + fsm.stringWidth("Blank:   ");
		yStringer += lineSpacing;
		if (fileName != null) {
			g2.drawString("File: ", labelIndent * 2, yStringer);
			String namey = fileName;
			int delta = fsm.stringWidth(namey);
			float lineJustify = 0;
			// A file name wider than the space to the right column pushes the Blank entry right by
			// the excess. On a 468-point page with xOffset 65 the space is 244 − 65 − 4 = 175, so
			// a 200-point name shifts it by 25.
			if (delta > (xPageRight - xOffset - 4f)) {
				lineJustify = delta - (xPageRight - xOffset - 4f);
			}
			g2.drawString(namey, xOffset, yStringer);

			// The blank entry depends on fileName being set as well as on the board having a blank
			// file.
			if (board.getBlankFile() != null) {
				g2.drawString("Blank: ", xPageRight + lineJustify, yStringer);
				g2.drawString((new File(board.getBlankFile())).getName(), xHalf + lineJustify, yStringer);
			}
		}
		if (board.getAuthor() != null) {
			yStringer += lineSpacing;
			g2.drawString("Shaper: ", labelIndent * 2, yStringer);
			g2.drawString(board.getAuthor(), xOffset, yStringer);
			// The rider is printed only when an author exists, because it shares the author's row.
			if (board.getRider() != null) {
				g2.drawString("Rider: ", xPageRight, yStringer);
				g2.drawString(board.getRider(), xHalf, yStringer);
			}
		}

		double volume = board.getVolume();
		if (volume > 0) {
			yStringer += lineSpacing;
			g2.drawString("Volume: ", labelIndent * 2, yStringer);
			g2.drawString(board.getVolumeText() + " liters (" + board.getBeersText() + " beers)", xOffset, yStringer);
		}

		// Rocker info

		yStringer += lineSpacing;
		labelString = new String[]{"Rocker:"};
		g2.setFont(smallBoldText);
		g2.drawString(labelString[0], margin, yStringer);
		g2.setFont(smallText);

		// LR is the inch column for the left labels and lR the cm column after the widest nose
		// inch value; LL and lL do the same for the tail side, so the cm values line up.
		int strBack = Math.max(fsm.stringWidth(UnitFormat.formatValue(board.getNoseRocker(), LengthUnit.IN)),
			fsm.stringWidth(UnitFormat.formatValue(board.getNoseRockerOneFoot(), LengthUnit.IN)));

		float LR = labelIndent * 2 + fsm.stringWidth("Nose (1' back):   ");
		float lR = (float) LR + strBack;

		float LL = xPageRight + fsm.stringWidth("Tail (1' in):   ");
		float lL = (float) LL + Math.max(fsm.stringWidth(UnitFormat.formatValue(board.getTailRocker(), LengthUnit.IN)),
			fsm.stringWidth(UnitFormat.formatValue(board.getTailRockerOneFoot(), LengthUnit.IN)));

		yStringer += lineSpacing;
		double lRock = board.getNoseRocker();
		g2.drawString("Nose: ", labelIndent * 2, yStringer);
		g2.drawString(UnitFormat.formatValue(lRock, LengthUnit.IN), LR, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(lRock, LengthUnit.CM) + " cm)", lR, yStringer);

		lRock = board.getTailRocker();
		g2.drawString("Tail: ", xPageRight, yStringer);
		g2.drawString(UnitFormat.formatValue(lRock, LengthUnit.IN), LL, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(lRock, LengthUnit.CM) + " cm)", lL, yStringer);

		yStringer += lineSpacing;
		lRock = board.getNoseRockerOneFoot();
		g2.drawString("Nose (1' back): ", labelIndent * 2, yStringer);
		g2.drawString(UnitFormat.formatValue(lRock, LengthUnit.IN), LR, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(lRock, LengthUnit.CM) + " cm)", lR, yStringer);

		lRock = board.getTailRockerOneFoot();
		g2.drawString("Tail (1' in): ", xPageRight, yStringer);
		g2.drawString(UnitFormat.formatValue(lRock, LengthUnit.IN), LL, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(lRock, LengthUnit.CM) + " cm)", lL, yStringer);

		// Draw width info
		yStringer += lineSpacing;
		labelString = new String[]{"Width:"};
		g2.setFont(smallBoldText);
		g2.drawString(labelString[0], margin, yStringer);
		g2.setFont(smallText);

		yStringer += lineSpacing;

		// These stations are one foot in x from each end, not along the curve as on the shape
		// sheet.
		double wrPos = board.getWidthAt(board.getLength() - CM_PER_FOOT);
		g2.drawString("Nose (1' back): ", labelIndent * 2, yStringer);
		g2.drawString(UnitFormat.formatValue(wrPos, LengthUnit.IN), LR, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(wrPos, LengthUnit.CM) + " cm)", lR, yStringer);

		wrPos = board.getWidthAt(CM_PER_FOOT);
		g2.drawString("Tail (1' in): ", xPageRight, yStringer);
		g2.drawString(UnitFormat.formatValue(wrPos, LengthUnit.IN), LL, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(wrPos, LengthUnit.CM) + " cm)", lL, yStringer);

		yStringer += lineSpacing;
		labelString = new String[]{"Thickness:"};
		g2.setFont(smallBoldText);
		g2.drawString(labelString[0], margin, yStringer);
		g2.setFont(smallText);

		yStringer += lineSpacing;

		wrPos = board.getThicknessAt(board.getLength() - CM_PER_FOOT);
		g2.drawString("Nose (1' back): ", labelIndent * 2, yStringer);
		g2.drawString(UnitFormat.formatValue(wrPos, LengthUnit.IN), LR, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(wrPos, LengthUnit.CM) + " cm)", lR, yStringer);

		wrPos = board.getThicknessAt(CM_PER_FOOT);
		g2.drawString("Tail (1' in): ", xPageRight, yStringer);
		g2.drawString(UnitFormat.formatValue(wrPos, LengthUnit.IN), LL, yStringer);
		g2.drawString("  (" + UnitFormat.formatValue(wrPos, LengthUnit.CM) + " cm)", lL, yStringer);


		// Fin info and Comments

		yStringer += lineSpacing;
		FinSet fins = board.getFins();
		if (fins.hasFins()) {
			lbl = "Fins:";
			labelString = new String[]{lbl};
			g2.drawString(labelString[0], margin, yStringer);
			if (board.getFinType() != null && !"".equals(board.getFinType())) {
				lbl = "Fins: (" + board.getFinType() + ")";
			}
			g2.setFont(smallBoldText);
			g2.drawString(lbl, margin, yStringer);
			g2.setFont(smallText);
			float yFins = yStringer;
			float yTail = yStringer;
			if (fins.getAngle() > fins.getWidth()) {
				yTail += lineSpacing;
				g2.setFont(smallItalicText);
				g2.drawString("Center Fin:", 40, yTail);
				g2.setFont(smallText);
				yTail += lineSpacing;

				float CC = labelIndent + 10 + fsm.stringWidth("x-pos front:   ");
				// CR puts the cm column 6 points past the widest of the three centre-fin FT_IN
				// values.
				float CR = CC + Math.max(Math.max(fsm.stringWidth(UnitFormat.formatValue(fins.getAngle(), LengthUnit.FT_IN)),
					fsm.stringWidth(UnitFormat.formatValue(fins.getWidth(), LengthUnit.FT_IN))),
					fsm.stringWidth(UnitFormat.formatValue(fins.getOffset(), LengthUnit.FT_IN))) + 6;

				double fLength = fins.getAngle();
				g2.drawString("x-pos front: ", labelIndent + 10, yTail);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CC, yTail);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", CR, yTail);
				yTail += lineSpacing;
				fLength = fins.getWidth();
				g2.drawString("x-pos back: ", labelIndent + 10, yTail);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CC, yTail);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", CR, yTail);
				yStringer = yTail + lineSpacing;
				fLength = fins.getOffset();
				g2.drawString("depth: ", labelIndent + 10, yStringer);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CC, yStringer);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", CR, yStringer);
			}
			// The side-fin rows go in the right half, starting at yFins, beside any centre-fin
			// rows.
			if (fins.getTip().getX() > 0) {
				Point2D pFinFront = fins.getTip();
				Point2D pFinBack = fins.getCentre();
				yTail = yFins;
				yTail += lineSpacing;
				g2.setFont(smallItalicText);
				g2.drawString("Side Fins:", xPage + 30, yTail);
				g2.setFont(smallText);
				yTail += lineSpacing;
				float CS = xPageRight + fsm.stringWidth("splay angle:   ");
				// SS is the cm column for side fins, 6 points past the widest of the five FT_IN
				// values in the block.
				float SS = CS + Math.max(Math.max(Math.max(Math.max(fsm.stringWidth(UnitFormat.formatValue(pFinFront.getX(), LengthUnit.FT_IN)),
					fsm.stringWidth(UnitFormat.formatValue(pFinFront.getY(), LengthUnit.FT_IN))),
					fsm.stringWidth(UnitFormat.formatValue(pFinBack.getX(), LengthUnit.FT_IN))),
					fsm.stringWidth(UnitFormat.formatValue(pFinBack.getY(), LengthUnit.FT_IN))),
					fsm.stringWidth(UnitFormat.formatValue(fins.getCutWidth(), LengthUnit.FT_IN))) + 6;

				double fLength = pFinFront.getX();
				g2.drawString("x-pos front: ", xPageRight, yTail);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CS, yTail);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", SS, yTail);
				yTail += lineSpacing;
				fLength = pFinFront.getY();
				g2.drawString("y-pos front: ", xPageRight, yTail);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CS, yTail);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", SS, yTail);
				yTail += lineSpacing;
				fLength = pFinBack.getX();
				g2.drawString("x-pos back: ", xPageRight, yTail);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CS, yTail);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", SS, yTail);
				yTail += lineSpacing;
				fLength = pFinBack.getY();
				g2.drawString("y-pos back: ", xPageRight, yTail);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CS, yTail);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", SS, yTail);
				yTail += lineSpacing;
				fLength = fins.getCutWidth();
				g2.drawString("depth: ", xPageRight, yTail);
				g2.drawString(UnitFormat.formatValue(fLength, LengthUnit.FT_IN), CS, yTail);
				g2.drawString(" (" + UnitFormat.formatValue(fLength, LengthUnit.CM) + " cm)", SS, yTail);
				yStringer = yTail + lineSpacing;
				fLength = fins.getTilt();
				g2.drawString("splay angle: ", xPageRight, yStringer);
				g2.drawString("" + (int) fLength + " degrees", CS, yStringer);
			}
		}

		// Unlike the shape sheet, the heading here is printed only when comments exist, and lines
		// are wrapped above 360 points.
		if (board.getComments() != null) {
			// Draw comments text
			String[] spr = newlinePattern.split(board.getComments());
			yStringer += lineSpacing;
			g2.setFont(smallBoldText);
			g2.drawString("Comments:", margin, yStringer);
			g2.setFont(smallText);

			for (int i = 0; i < spr.length; i++) {

				yStringer += lineSpacing;
				if (fsm.stringWidth(spr[i]) > 360) {

					Iterator<String> itr = wrapText(spr[i]).iterator();
					while (itr.hasNext()) {
						String line = itr.next();
						g2.drawString(line, (float) labelIndent * 2, yStringer);
						yStringer += lineSpacing;
					}
				} else {
					g2.drawString(spr[i], (float) labelIndent * 2, yStringer);
				}
			}
		}

		return Printable.PAGE_EXISTS;
	}


	/**
	 * Needs a non-null PageFormat, since the page size and origin come straight from pf.
	 */
	public int paintSlicesPage(Graphics2D g2, PageFormat pf, Board board) {

		double pageWidth = pf.getImageableWidth();
		double pageHeight = pf.getImageableHeight();

		float xPage = (float) pageWidth / 2;
		final double shapeLength = board.getLength();

		g2.translate(pf.getImageableX(), pf.getImageableY());

		Font standardText = new Font("Lucida Bright", Font.BOLD, 15);
		g2.setFont(standardText);
		FontMetrics fsm = g2.getFontMetrics();

		// The outline and slice positions are drawn in one view spanning 5% beyond each end of the
		// board.
		ViewTransform vt = new ViewTransform(0, new double[]{-0.05 * shapeLength, shapeLength * 1.05}, 0, true, -0.36);
		AffineTransform tf = vt.getTransformFor(pageWidth, pageHeight);

		String label = "Slices";
		float cY = 18;

		g2.drawString(label, xPage - fsm.stringWidth(label) / 2.0f, cY);

		EditorPanel.drawCurve(board.getOutline(), tf, g2, false);
		ShaperEditor.drawBoardSlices(g2, board, tf);

		standardText = new Font("Lucida Bright", Font.PLAIN, 10);
		g2.setFont(standardText);
		fsm = g2.getFontMetrics();

		double slWidth = board.getWidth() / 2;
		List lstSlice = board.getSlices();
		// The first and last slices are skipped. Each interior slice gets its own view, whose last
		// ViewTransform argument rises by 0.15 per index, so successive sections are offset from
		// one another.
		for (int i = 1; i < lstSlice.size() - 1; i++) {

			Slice slice = (Slice) lstSlice.get(i);
			ViewTransform viewSlice = new ViewTransform(0, new double[]{-1.2 * slWidth, slWidth * 1.2}, 0, true, -0.32999999999999996 + i * 0.15);
			AffineTransform sliceTfm = viewSlice.getTransformFor(pageWidth, pageHeight);
			EditorPanel.drawCurve(slice, sliceTfm, g2, false);

			double x = slice.getX2();


			// Each slice label is centred one lineSpacing below its section's mapped origin and
			// gives x in FT_IN and cm.
			float cTy = (float) sliceTfm.transform(new Point2D.Double(0, 0), null).getY() + lineSpacing;

			String sx = "slice at x = " + UnitFormat.formatValue(x, LengthUnit.FT_IN) + "  (" + UnitFormat.formatValue(x, LengthUnit.CM) + " cm)";

			g2.drawString(sx, xPage - fsm.stringWidth(sx) / 2.0f, cTy);
		}

		return Printable.PAGE_EXISTS;
	}

	/**
	 * Page n shows slice n + 1, so the first and last slices never get a page. With 5 slices,
	 * pages 0 to 2 show slices 1 to 3 and page 3 returns NO_SUCH_PAGE; an empty list gives no
	 * pages at all.
	 */
	public int paintSlicePage(Graphics2D g2, PageFormat pf, int pageIndex, Board board) {

		double pageWidth = pf.getImageableWidth();
		double pageHeight = pf.getImageableHeight();

		List list = board.getSlices();
		int sliceNo = pageIndex;
		if (sliceNo >= list.size() - 2) {
			return NO_SUCH_PAGE;
		}
		Slice slice = (Slice) list.get(sliceNo + 1);
		double x = slice.getX2();


		// Works in centimetres, so the section is fitted to the page width converted to cm.
		double halfSliceWidth = board.getWidth() / 2;
		double cmPerInch = 2.54;
		double pointsPerInch = 72.0;
		// scaleFactor × halfSliceWidth equals pageWidth × 2.54 / 72, the page width in cm, so the
		// range below is exactly one page width of board. A 468-point page spans 16.51 cm.
		double scaleFactor = (pageWidth * cmPerInch) / (pointsPerInch * halfSliceWidth);
		// With this shift the range's upper end works out to (1 − yShiftFactor) × halfSliceWidth =
		// slice.getHeight(), and its lower end is that height minus the page width in cm.
		double yShiftFactor = 1.0 - slice.getHeight() / halfSliceWidth;
		ViewTransform viewSliceCm = new ViewTransform(0,
			new double[]{(1.0 - scaleFactor - yShiftFactor) * halfSliceWidth, (1.0 - yShiftFactor) * halfSliceWidth}, 0, true, true);
		AffineTransform sliceTfmCm = viewSliceCm.getTransformFor(pageWidth, pageHeight);
		// The translation comes after the transform is built, so it moves the drawing without
		// changing the computed scale.
		g2.translate(pf.getImageableX(), pf.getImageableY());


		EditorPanel.drawCurve(slice, sliceTfmCm, g2, false);

		// Draw the slice baseline and a vertical line through the center

		SliceEditorPanel2.drawSliceBaseline(g2, board, slice, sliceTfmCm);

		// The vertical centre line runs from height 0 up to the board thickness at the slice's x.
		Point2D.Double ptTop = new Point2D.Double(0, 0);
		Point2D.Double pbTop = new Point2D.Double(0, board.getThicknessAt(slice.getX2()));
		sliceTfmCm.transform(ptTop, ptTop);
		sliceTfmCm.transform(pbTop, pbTop);
		g2.draw(new Line2D.Double(ptTop, pbTop));

		Font titleFont = new Font("Lucida Bright", Font.PLAIN, 12);
		g2.setFont(titleFont);
		FontMetrics metrics = g2.getFontMetrics();
		String label = "Slice at x = " + UnitFormat.formatValue(x, LengthUnit.FT)
			+ "'  " + UnitFormat.formatValue(x, LengthUnit.IN) + "\"  ";
		int cY = 36;
		g2.drawString(label, (int) ((pageWidth - metrics.stringWidth(label)) / 2), cY);

		// The file line goes 15 points under the title, with the same centring.
		if (fileName != null) {
			label = "File: " + fileName;
			cY += 15;
			g2.drawString(label, (int) ((pageWidth - metrics.stringWidth(label)) / 2), cY);
		}

		return Printable.PAGE_EXISTS;
	}


	/**
	 * The first index of stringtab is the table row and the second is the cell. nCols is taken
	 * from the first row, so every row must hold at least that many cells, and an empty table
	 * throws.
	 */
	public float[][] measureColumns(final String[][] stringtab, final FontMetrics fsm) {

		int nRows = stringtab.length;
		// Only the first row's length sets the column count, so longer rows have their extra cells
		// ignored.
		int nCols = stringtab[0].length;

		float[][] atab = new float[nRows][nCols];

		for (int iZ = 0; iZ < nRows; iZ++) {
			for (int jZ = 0; jZ < nCols; jZ++) {
				// Each cell holds the pixel width of its string in the given font's metrics.
				atab[iZ][jZ] = fsm.stringWidth(stringtab[iZ][jZ]);
			}
		}
		return atab;
	}


	/**
	 * Draws a two-column label/value table and returns the baseline one lineSize below the last
	 * row. Only columns 0 and 1 are read, so every row needs at least two cells.
	 */
	private float drawTable(final Graphics2D g2, final String[][] stringtab,
													final int alignFlag, final float x, final float rightMargin, final float yStringer, final float lineSize,
													final double pageWidth) {

		float yOut = yStringer;
		float[][] atab = measureColumns(stringtab, g2.getFontMetrics());

		float maxS = 0;
		float maxV = 0;
		for (int iZ = 0; iZ < atab.length; iZ++) {
			maxS = Math.max(maxS, atab[iZ][0]);
			maxV = Math.max(maxV, atab[iZ][1]);
		}

		// The value column starts 15 points past the widest label.
		float delta = maxS + 15;

		float lJust = 0;
		// If flush right, the table ends rightMargin points from the right edge
		if (alignFlag != ALIGN_RIGHT) {
			if (alignFlag == ALIGN_LEFT) {
				lJust = x;
			} else {
				// Centring uses DEFAULT_WIDTH rather than pageWidth, offset by x.
				lJust = ((float) DEFAULT_WIDTH - (delta + maxV)) / 2f + x;
			}
		} else {
			// With pageWidth 504, rightMargin 5, widest label 60 and widest value 100, delta is 75
			// and lJust is 504 − 5 − 75 − 100 = 324; the values start at 399.
			lJust = (float) pageWidth - (rightMargin + delta + maxV);
		}

		for (int iZ = 0; iZ < stringtab.length; iZ++) {
			g2.drawString(stringtab[iZ][0], lJust, yOut);
			g2.drawString(stringtab[iZ][1], lJust + delta, yOut);
			yOut += lineSize;
		}
		return yOut;
	}


	/**
	 * Draws a station marker on the profile and returns the page y of the bottom curve at x.
	 * Callers use that y to place labels near the marker.
	 */
	private double drawStationMarker(final double x, final Graphics2D g2,
																	 final AffineTransform tf, final Board board) {

		Color lineColor = Color.BLUE;
		Color thicknessColor = Color.RED;

		// pS is the station on the rocker reference line; pN and pT are the top and bottom curves
		// at the same x.
		Point2D pS = new Point2D.Double(x, 0);
		Point2D pN = new Point2D.Double(x, board.getTopAt(x));
		Point2D pT = new Point2D.Double(x, board.getBottomAt(x));
		tf.transform(pS, pS);
		tf.transform(pN, pN);
		tf.transform(pT, pT);
		// A red line spans the thickness from top to bottom, and a blue line joins the reference
		// line to the top.
		g2.setColor(thicknessColor);
		g2.draw(new Line2D.Double(pN, pT));
		g2.setColor(lineColor);
		g2.draw(new Line2D.Double(pS, pN));
		g2.setColor(Color.BLACK);

		// The colour is reset to black above so callers do not inherit red or blue.
		return pT.getY();
	}


	/**
	 * Draws a value in inches and, when showMetric is set, its mm value one font height lower,
	 * with both lines aligned the same way. Returns the wider of the two string widths so callers
	 * can reserve that space.
	 */
	private float drawMeasurement(final double value, final boolean showFeet, final float x,
																final float y, final int alignFlag, final Graphics2D g2, final FontMetrics fsm, final boolean showMetric,
																final float compareL, final float compareR, final double pageWidth) {

		String sx;
		float delta = 0;
		sx = formatLength(value, showFeet);
		float strLength = fsm.stringWidth(sx);

		// compareR and compareL are widths already used at the right and left edges. A positive
		// value moves the usable limit inward by that width plus 7 points; 0 means the edge
		// itself.
		float xFull = (float) pageWidth;
		if (compareR > 0) {
			xFull = (float) pageWidth - compareR - 7;
		}

		float xShort = 0;
		if (compareL > 0) {
			xShort = compareL + 7;
		}
		float xJ1 = alignX(x, xFull, xShort, strLength, alignFlag);
		delta = strLength;
		// Left overflow is clamped to the page edge after alignment, so neither string starts at
		// negative x.
		if (xJ1 < 0) {
			xJ1 = 0;
		}

		g2.drawString(sx, xJ1, y);
		if (showMetric) {
			sx = formatMetric(value);
			strLength = fsm.stringWidth(sx);
			delta = Math.max(strLength, delta);

			xJ1 = alignX(x, xFull, xShort, strLength, alignFlag);
			if (xJ1 < 0) {
				xJ1 = 0;
			}
			g2.drawString(sx, xJ1, y + fsm.getHeight());
		}

		return delta;
	}


	/**
	 * Turns an anchor x into a string start. Centre clamps to both limits, left only to xShort,
	 * and right only pulls back past xFull. An unknown flag returns x unchanged.
	 */
	private float alignX(float x, float xFull, float xShort, final float strLength, final int alignFlag) {


		float xJ1 = x;
		switch (alignFlag) {
			// A centred string of width 60 at x = 20 with xShort 47 would start at −10, so it is
			// moved to 47; if it then runs past xFull it is pulled back to xFull − 60.
			case ALIGN_CENTER:
				xJ1 = x - strLength / 2;
				if (xJ1 < xShort) {
					xJ1 = xShort;
				}
				if (xJ1 + strLength > xFull) {
					xJ1 = xFull - strLength;
				}
				break;
			case ALIGN_LEFT:
				xJ1 = x;
				if (xJ1 < xShort) {
					xJ1 = xShort;
				}
				break;
			case ALIGN_RIGHT:
				xJ1 = x - strLength;
				// Only the amount the anchor passes xFull is subtracted, so with x 504 and xFull
				// 447 the string ends at 447.
				if (x > xFull) {
					xJ1 -= (x - xFull);
				}
				break;
		}
		return xJ1;
	}

	/**
	 * Builds a length string from separate FT and IN parts when showFeet is set, otherwise from
	 * one FT_IN value. showMetric adds the MM value in parentheses, with no unit.
	 */
	public String formatLengthDetailed(double x, boolean showFeet, boolean showMetric) {
		StringBuilder sb = new StringBuilder();
		if (showFeet) {
			if (showMetric) {
				sb.append(UnitFormat.formatValue(x, LengthUnit.FT)).append("'  ");
				sb.append(UnitFormat.formatValue(x, LengthUnit.IN)).append("\" ");
				sb.append("(").append(UnitFormat.formatValue(x, LengthUnit.MM)).append(")");
			} else {
				sb.append(UnitFormat.formatValue(x, LengthUnit.FT)).append("'  ");
				sb.append(UnitFormat.formatValue(x, LengthUnit.IN)).append("\"");
			}
		} else {
			if (showMetric) {
				sb.append(UnitFormat.formatValue(x, LengthUnit.FT_IN)).append("\" ");
				sb.append("(").append(UnitFormat.formatValue(x, LengthUnit.MM)).append(")");
			} else {
				sb.append(UnitFormat.formatValue(x, LengthUnit.FT_IN)).append("\"");
			}
		}
		return sb.toString();
	}


	/**
	 * Same as formatLengthDetailed without the metric part; drawMeasurement puts the metric value
	 * on its own line.
	 */
	public String formatLength(final double x,
														 final boolean showFeet) {

		StringBuilder sb = new StringBuilder();

		if (showFeet) {
			sb.append(UnitFormat.formatValue(x, LengthUnit.FT)).append("'  ");
			sb.append(UnitFormat.formatValue(x, LengthUnit.IN)).append("\"");
		} else {
			sb.append(UnitFormat.formatValue(x, LengthUnit.FT_IN)).append("\"");
		}
		return sb.toString();
	}


	/**
	 * Millimetre form used for the second line under a drawn measurement.
	 */
	public String formatMetric(final double x) {
		return UnitFormat.formatValue(x, LengthUnit.MM) + " mm";
	}

	/**
	 * Greedy word wrap by character count, not pixel width. Each word is appended with a trailing
	 * space, and the buffer is flushed once it passes 72 characters, so every line but the last
	 * holds more than 72 characters, counting its trailing space.
	 */
	private static List wrapText(final String text) {
		List<String> alines = new ArrayList<>();

		String[] spr = whitespacePattern.split(text);
		StringBuffer sb = new StringBuffer();
		int nChars = 72;

		for (int i = 0; i < spr.length; i++) {
			sb.append(spr[i]).append(" ");
			// The word that crosses the limit stays on its line, so one long word can make a line
			// much longer than nChars.
			if (sb.length() > nChars) {
				alines.add(sb.toString());
				sb.setLength(0);
			}
		}
		// The remainder is always added, even when it is empty right after a flush.
		alines.add(sb.toString());

		return alines;
	}

	/**
	 * Writes the sheet with no thumbnail image.
	 */
	public void writePdf(Board board, File fileOut) {
		writePdf(board, fileOut, null);

	}


	/**
	 * Renders the shape sheet into a 504 x 720 template and places it at (36, 72) on the
	 * document's first page. paintPageWithImage gets a null PageFormat, so it uses its own
	 * matching 504 x 720 defaults.
	 */
	public void writePdf(Board board, File fileOut, Image image) {
		Document document = new Document();
		try {

			// PdfWriter must be bound to the document before open, and drawing needs the open
			// document's content byte.
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(fileOut));
			document.open();

			int pageWidth = 504;
			int pageHeight = 720;
			PdfContentByte cb = writer.getDirectContent();
			PdfTemplate tp = cb.createTemplate(pageWidth, pageHeight);
			Graphics2D g2 = tp.createGraphics(pageWidth, pageHeight);
			tp.setWidth(pageWidth);
			tp.setHeight(pageHeight);
			// g2 must be disposed after painting so the drawn content is written into the template
			// before it is placed.
			paintPageWithImage(g2, null, board, image);
			g2.dispose();
			cb.addTemplate(tp, 36, 72);
		} catch (DocumentException de) {
			ShaperApp.logger.warning(de.getMessage());
		} catch (IOException ioe) {
			ShaperApp.logger.warning(ioe.getMessage());
		}
		document.close();
	}

}
