/*
 * Shows a scaled preview of the board file selected in a file chooser, driven by the chooser's
 * property events. When the selection changes, propertyChange reads data into the shared fields
 * and repaints. In file mode it loads a whole board. Otherwise, depending on the preview mode, it
 * reads an outline, both profile curves or a cross-section slice. paint draws those curves through
 * the view transform that updateScale builds, and in file mode adds a deck and bottom side view
 * and the text from drawBoardInfo.
 */
package hui.surf.editor;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.curve.Outline;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardException;
import hui.surf.gcode.BoardFile;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.FileConstants;
import hui.surf.util.ImperialUnits;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * A preview image of a board file before it actually gets opened.
 */
public class BoardPreview extends EditorPanel implements PropertyChangeListener {

	/**
	 * Mode 0 is the outline, 1 the two profile curves, and any other value the cross-section
	 * slice; both updateScale and propertyChange branch on it.
	 */
	private final int previewMode;
	/**
	 * Primary curve to draw; null means paint shows only the background, and a directory change or
	 * a read error resets it.
	 */
	private Outline board;
	/**
	 * Set only in mode 1, from the second of the two profile curves.
	 */
	private Outline secondBoard;
	private double length;
	private double halfWidth;
	private double thickness;
	/**
	 * Whole board read in file mode; paint uses it for the side view and drawBoardInfo for the
	 * text lines.
	 */
	private Board loadedBoard;
	private final ShaperFrame2 frame;
	/**
	 * True loads each file as a full board and takes its length from that file; false reads parts
	 * scaled to the frame's current board.
	 */
	private final boolean fileMode;
	
	/**
	 * Delegates with fileMode false, so dimensions come from the frame's board.
	 */
	public BoardPreview(ShaperFrame2 frame, JFileChooser fc, int mode) {
		this(frame, fc, mode, false);
	}

	/**
	 * File mode always uses preview mode 0; the length comes from each file that is loaded.
	 */
	public BoardPreview(ShaperFrame2 frm, JFileChooser fc) {
		this(frm, fc, 0, true);
	}
	public BoardPreview(ShaperFrame2 frame, JFileChooser fc, int mode, boolean fileMode) {
		super(frame);
		this.fileMode = fileMode;
		this.frame = frame;
		this.previewMode = mode;
		
		// Outside file mode the reads in propertyChange scale against these dimensions of the
		// board open in the frame.
		if (fileMode == false) {
			this.length = frame.getBoard().getLength();
			this.halfWidth = frame.getBoard().getWidth() / 2.0;
			this.thickness = frame.getBoard().getThickness();
			
		}
		
		// Registering here lets selection and directory changes in the chooser drive loading and
		// repainting.
		fc.addPropertyChangeListener(this);
		setPreferredSize(new Dimension(250, 100));
		
		// In file mode with nothing loaded yet this returns at once and leaves view
		// unset; paint retries it once a board exists.
		updateScale(frame);
	}

	/** 
	 * Compute the view transform for the current preview mode.
	 * @param parent the editor.
	 */
	void updateScale(BoardEditor parent) {
		// In file mode the length is unknown until a board is loaded, so no view can be built yet.
		if (fileMode && board == null) return;
		
		if (previewMode == 0) {
			// The span is the length plus a 5% margin at each end, e.g. length 72 gives -3.6 to
			// 75.6.
			view = new ViewTransform(0, new double[] { -0.05 * length, 1.05 * length }, 0.0);
		}
		else if (previewMode == 1) {
			view = new ViewTransform(0, new double[] { -0.05 * length, 1.05 * length }, 0.0, true, true);
		}
		else {
			// The span is the half-width plus 20% on each side, e.g. halfWidth 11 gives -13.2 to
			// 13.2.
			view = new ViewTransform(0, new double[] { -1.2 * halfWidth, 1.2 * halfWidth }, 0, true, true);
		}
	}

	/**
	 * Respond to a change in preview info
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		// Clearing the board stops a file from the previous folder being drawn; the repaint at the
		// end then shows a blank panel.
		if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propName)) {
			board = null;
		} 
		else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propName)) {
			File f = (File) evt.getNewValue();
			if (f != null) {
				// Returning here skips the repaint, so the previous preview stays on screen.
				if (f.isDirectory()) {
					return;
				}
				else {
					// brx files can't be drawn yet!!
					if (FileConstants.AKU_BRX.equals(FileConstants.extensionOf(f))) {
						// Only the status changes; the old preview is neither cleared nor
						// repainted.
						frame.setStatus("Cannot preview brx files");
						return;
					}
					
					try {
						if (fileMode) {
							try {
								// Any exception from the load goes to the inner catch. updateScale
								// runs before onPreviewLoaded so the view matches the new length.
								loadedBoard = BoardReader.load(f);
								length = loadedBoard.getLength();
								board = loadedBoard.getOutline();
								updateScale(frame);
								frame.onPreviewLoaded();

							} catch (Exception ex) {
								frame.setStatus("Open Failed. Unable to read file.");
								frame.onPreviewFailed();
								if (ex instanceof BoardException) {
									// Board format errors get an extra report on top of the
									// generic status.
									frame.reportBoardError();
								}
							}
						}
						else {
						if (previewMode == 0) {
							// The outline is read against the frame board's length, not a length
							// taken from the file.
							board = BoardFile.readOutline(f, length);
						} 
						// both curves
						else if (previewMode == 1) {
							Curve[] bothCurves = BoardFile.readProfiles(f, length);
							board = bothCurves[0];
							secondBoard = bothCurves[1];
						}
						// cross section
						else {
							board = BoardFile.readSlice(f);
							// A null slice is left unscaled; paint then draws nothing.
							if (board != null)
								((Slice)board).scale(thickness, halfWidth);
						}
						}
					} catch (IOException e) {
						// Can't find file?!?  It exists!!!!
						board = null;
						// A read failure clears the preview, logs it and shows the file name in
						// red in the status.
						ShaperApp.logger.warning("IO error on file " + f);
						ShaperApp.logError(e);
						e.printStackTrace();
						frame.onPreviewFailed();
						frame.setStatus("Can't find the file: " + f);
						frame.getUnitFormat().setMessageColor(Color.RED);
					} catch (BadBoardException e) {
						board = null;
						ShaperApp.logger.warning("Bad board file: " + f);
						frame.onPreviewFailed();
						// A "Bad checksum" message gets its own status text; any other message
						// gets the generic bad-file text.
						if (e.getMessage().equals("Bad checksum"))
							frame.setStatus("Error 7852, bad board file: " + f);
						else
							frame.setStatus("Bad board file: " + f);
						frame.getUnitFormat().setMessageColor(Color.RED);
					}
				}
			}
		}
		// Reached after a directory change and after every attempt to read a file, whether it
		// worked or failed.
		repaint();
	}

	/**
	 * Paint the board, in the appropriate "view". This will be sized to fit the panel we are in.
	 */
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		// clean background
		drawBackground(g2);

		// Without a board only the cleared background is shown.
		if (board == null) return;

		// Don't delete - safety for now!!!
		// Now we have a concept of "current view", which doesn't match
		// the length of the current board, 
		// We need a "current preview view" which matches the current file.
		// For now, this actually sort of works ...
		if (view == null) updateScale(frame);

		// The transform is rebuilt from the current panel size on every paint, so the preview
		// refits when the panel is resized.
		drawCurve(board, view.getTransformFor(getWidth(), getHeight()), g2, false);
		if (secondBoard != null)
			drawCurve(secondBoard, view.getTransformFor(getWidth(), getHeight()), g2, false);
		
		// In file mode, draw the full board view.
		if (fileMode) {
			// Text is drawn before the side view.
			drawBoardInfo(g2);

			// Get transform for side view.  It will be same scale as
			// the top view.
			AffineTransform xform = new ViewTransform(0, new double[] { -0.05 * length, 1.05 * length }, 0.0, true, true)
					.getTransformFor(getWidth(), getHeight());
			// translate is concatenated ahead of the scaling, so this shift is in curve units.
			// With a panel height of 100 it is -25, using integer division.
			xform.translate(0, -getHeight()/4);
			drawCurve(loadedBoard.getDeck(), xform, g2, false);
			drawCurve(loadedBoard.getBottom(), xform, g2, false);
		}
	}

	/**
	 * Draw some info about the board
	 */
	void drawBoardInfo(Graphics2D g2) {
		
		String s;
		
		if (loadedBoard == null) return;
		
		EditorConstants.LengthUnit units = frame.getLengthUnit();
		FontMetrics fm = g2.getFontMetrics();
		float height = fm.getHeight();
		// Each text line is centred on half the panel width; the first baseline is one line height
		// plus 2 pixels from the top.
		float xAnchor = getWidth()/2;
		float y = 2 + height;
		
		if ((units == EditorConstants.LengthUnit.FT_IN) || (units == EditorConstants.LengthUnit.FT_IN_DEC)) {
			// Feet-and-inch units split the curve length into feet and inches, and give width and
			// thickness as sixteenths fractions.
			String[] fnl = UnitFormat.splitFeetInches(loadedBoard.getCurveLength(), false);
			s = "Length (oc): " + fnl[0] + "' " + fnl[1];
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			y += height;
			
			s = "Width: " + ImperialUnits.formatSixteenthsFraction(loadedBoard.getWidth())
				+ "   " + "Thickness: " + ImperialUnits.formatSixteenthsFraction(loadedBoard.getThickness());
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			y += height;
		}
		else {
			// Every other unit formats each value with its unit suffix.
			s = "Length (oc): " + UnitFormat.formatWithUnit(loadedBoard.getCurveLength(), units);
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			y += height;

			s = "Width: " + UnitFormat.formatWithUnit(loadedBoard.getWidth(), units) + "   "
				+ "Thickness: " + UnitFormat.formatWithUnit(loadedBoard.getThickness(), units);
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			y += height;
		}
		
		s = "";
		
		// additional info ....
		if (loadedBoard.getVolume() != null) {
			// Each optional field gets a line only when it is non-null; the colour is reset to
			// black afterwards so later lines aren't tinted.
			s += "Volume: " + loadedBoard.getVolume();
			g2.setColor(Color.BLUE);
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			g2.setColor(Color.BLACK);
			y += height;
		}
		
		s = "";
		if (loadedBoard.getAuthor() != null) {
			// The three leading spaces count in the width used for centring.
			s += "   " + "Designer: " + loadedBoard.getAuthor();
			g2.setColor(Color.RED);
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			g2.setColor(Color.BLACK);
			y += height;
		}
		
		s = "";
		if (loadedBoard.getRider() != null) {
			s += "Rider: " + loadedBoard.getRider();
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			y += height;
		}
		
		s = "";
		if (loadedBoard.getModelName() != null) {
			s += "Model Name: " + loadedBoard.getModelName();
			g2.setColor(Color.BLUE);
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			g2.setColor(Color.BLACK);
			y += height;
		}
		
		s = "";
		if (loadedBoard.getFinType() != null) {
			s += "Fin Type: " + loadedBoard.getFinType();
			g2.setColor(Color.RED);
			g2.drawString(s, xAnchor - fm.stringWidth(s)/2, y);
			g2.setColor(Color.BLACK);
			y += height;
		}
		
		String note = loadedBoard.getComments();
		if (note != null && note.length() > 0) {
			// Only the first three comment lines are drawn. A line as wide as the panel or wider
			// is drawn from x = 7 instead of centred.
			final String[] strings = note.split("\n");
			for (int i = 0; i < 3 && i < strings.length; i++) {
				s = strings[i];
				float w = fm.stringWidth(s);
				if (w < getWidth())
					g2.drawString(s, xAnchor - w/2, y);
				else
					g2.drawString(s, 7, y);
				y += height;
			}
		}
	}

	@Override
	public void refresh() { }
}
