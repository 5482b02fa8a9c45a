package hui.surf.editor;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;
import hui.surf.util.ImperialUnits;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Editor panel that shows a board and, when it has one, its other board side by side. It draws the
 * gaps between them and lets the user nudge, drag and rotate the active board.
 */
public class SliceEditorPanel extends BasePanel {

	public static final double ZOOM_STEP = 0.25;

	/**
	 * Gaps at or below this value, measured between the two transformed outlines, are marked in
	 * pink and clear lowerClipped.
	 */
	private double slopeThreshold = 0.079375;
	// multiplier for line height y scale, from slope threshold
	private double lineScale = 100;

	public static final Point2D ORIGIN = new Point2D.Double(0, 0);
	public static final Color DEFAULT_HIGHLIGHT = Color.YELLOW;

	private AffineTransform topTransform = new AffineTransform();
	private AffineTransform bottomTransform = new AffineTransform();
	private AffineTransform viewTransform = new AffineTransform();

	private boolean fitToWindow = true;

	/**
	 * Both flags are reset to true at the start of each paintDifferences pass and cleared by any
	 * sample that qualifies, so they only reflect the latest pass.
	 */
	private boolean upperClipped = false; // stays true while no gap is zero or below
	private boolean lowerClipped = false; // stays true while no gap is within the slope threshold

	private double mouseX; // x coordinate of mouse on world coordinates

	private Point pressPoint; // where the mouse was pressed
	private Point dragPoint; // mouse position at the previous drag event

	/**
	 * Construct a SlicerEditor panel
	 *   
	 * @param frame2
	 */
	public SliceEditorPanel(ShaperFrame2 frame2) {
		super(frame2);
		addBoardListeners(frame2);
		if (frame2.getBoard()!=null) {
			// if board already present
			resetView();
		}
		
		// Keys act only when a board is loaded, so the handlers below can dereference it without a
		// null check.
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// nothing to edit if there is no model
				if (getFrame().getBoard() == null) {
					return;
				}
				
				int code = e.getKeyCode();

				// This relies on the arrow key codes being contiguous, running LEFT, UP, RIGHT,
				// DOWN.
				if (code >= KeyEvent.VK_LEFT && code <= KeyEvent.VK_DOWN) {
					// nudge with arrow keys, any modifier rotates instead
					nudgeByKey(code, e.getModifiers());

					repaint();
					
					return;
				}

			}

			@Override
			public void keyReleased(KeyEvent e) {
				// nothing to edit if there is no model
				if (getFrame().getBoard() == null) {
					return;
				}
				
				int code = e.getKeyCode();

				// Space copies the other board's reference x into this board's position. It only
				// does so when feature "21" is on.
				if (code == KeyEvent.VK_SPACE && ShaperApp.hasFeature("21") ) {
					syncBoardOffset();
					repaint();
					return;
				}

				if (code == KeyEvent.VK_EQUALS) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.IN, SliceEditorPanel.this);
					repaint();
					return;
				} else if (code == KeyEvent.VK_MINUS) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.OUT, SliceEditorPanel.this);
					repaint();
					return;
				} else if (code == KeyEvent.VK_R) {
					// Ctrl+Shift+R is left to fall through without aligning, and without a repaint
					// or return.
					if (e.isShiftDown() && e.isControlDown()) {
						
					} else {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_RIGHT, SliceEditorPanel.this);
					repaint();
					return;
					}
				} else if (code == KeyEvent.VK_L) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_LEFT, SliceEditorPanel.this);
					repaint();
					return;
				} else if (code == KeyEvent.VK_P) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, SliceEditorPanel.this);
					repaint();
					return;
				} else if (code == KeyEvent.VK_U) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, SliceEditorPanel.this);
					repaint();
					return;
				}

			}
		});

	}

	/**
	 * Does nothing to the position when there is no other board, but still marks the model
	 * modified.
	 */
	private void syncBoardOffset() {

		Board board = getFrame().getBoard();
		Board other = board.getOtherBoard();
		
		if (other != null) {
			board.getPosition()[0] = other.getReference()[0];
		}
		
		 getFrame().setModified(true);
		
	}

	/**
	 * The step is scaled to how much of the board length the visible x range covers. With no
	 * modifier it is 10% of that and moves x or z. With any modifier it is 0.1% and turns the
	 * rotation instead. For example, a visible range of 200 and a length of 100 give a nudge of
	 * 0.2 or a rotation step of 0.002.
	 */
	private void nudgeByKey(int code, int modifiers) {
		getFrame().setModified(true);
		Board board = getFrame()
				.getBoard();
		double length;
		// The other board's length wins when one is present, so both boards nudge at the same
		// scale.
		if (board.getOtherBoard() == null) {
			length = board.getLength();
		} else {
			length = board.getOtherBoard().getLength();
		}
		
		double[] xr = this.view.getRange();
				
		double xSize = xr[1] - xr[0];
		
		double step = (xSize /  length );
		if (modifiers == 0) {
			// no modifier
			step = 0.10 * step;

			// The position array is changed in place, so the edit reaches the board through the
			// returned array.
			double[] xyz = board.getPosition();

			if (code == KeyEvent.VK_LEFT) {

				xyz[0] -= step;
			} else if (code == KeyEvent.VK_UP) {
				xyz[2] += step;
			} else if (code == KeyEvent.VK_RIGHT) {

				xyz[0] += step;
			} else if (code == KeyEvent.VK_DOWN) {
				xyz[2] -= step;
			}
		} else {
			
			step = 0.001 * step;
			double ang = board.getRotation();

			// apply to board angle
			if (code == KeyEvent.VK_LEFT) {

				board.setRotation(ang - step);
			} else if (code == KeyEvent.VK_UP) {
				board.setRotation(ang - step);
			} else if (code == KeyEvent.VK_RIGHT) {

				board.setRotation(ang + step);
			} else if (code == KeyEvent.VK_DOWN) {
				board.setRotation(ang + step);
			}
		}
	}

	@Override
	public ViewTransform getHomeView() {
		return buildFullView(true);
	}

	@Override
	public ViewTransform getView() {
		return view;
	}

	public AffineTransform getViewTransform() {
		return this.view.getTransformFor(this.getWidth(), this.getHeight());
	}

	public AffineTransform getInverseViewTransform() throws NoninvertibleTransformException {
		AffineTransform  inverse = this.getViewTransform().createInverse();
		return inverse;
	}

	@Override
	public void setView(ViewTransform newView) {
		this.view = newView;
	}
	
	@Override
	public ViewTransform getPanView() {
		return this.panView;
	}
	
	@Override
	public void setPanView(ViewTransform base) {
		this.panView = base; ;
	}

	@Override
	public int getEditorType() {
		return 3;
	}
	
	/**
	 * When false, the painted profile is shifted by the height of the right end
	 * @param fit
	 */
	public void setFitToWindow(boolean fit) {
		fitToWindow  = fit;
	}

	/**
	 * Reset the view to the default view
	 */
	void resetView() {
		view =  buildFullView(true);
	}

	/**
	 * Reuses one shared transform instance. It places the board at its position relative to the
	 * reference x. It then rotates and translates back by (-sin r·h, (1-cos r)·h), so the pivot
	 * sits at the outline height at x=0. Outside 3D mode the y axis is flipped after that.
	 */
	private AffineTransform computeTopTransform() {
		Board board = getFrame().getBoard();
		double[] xyz = board.getPosition();
		double rotation = board.getRotation();
		double height = board.getOutline().valueAt(0);
		double refOffset = board.getReference()[0];
		if (getFrame().is3DMode()) {
			topTransform.setToTranslation(xyz[0]-refOffset,
					xyz[2]-height);
			topTransform.rotate(-rotation);
			// shift back
			
			topTransform.translate(-Math.sin(rotation) * height
					, (1.0 - Math.cos(rotation)) * height);
			
			
		} else {
			topTransform.setToTranslation(xyz[0]-refOffset,
					xyz[2]+height);
			topTransform.rotate(-rotation);
			// shift back
			topTransform.translate(-Math.sin(rotation) * height
					, (1.0 - Math.cos(rotation)) * height );
			topTransform.scale(1.0, -1.0);
			
			

			
		}
		
		return topTransform;
	}

	/**
	 * Needs a non-null other board. It mirrors computeTopTransform but uses the other board's
	 * position and height and this board's relative rotation.
	 */
	private AffineTransform computeBottomTransform() {
		Board board = getFrame().getBoard();
		Board other = board.getOtherBoard();
		double height = other.getOutline().valueAt(0);
		if (getFrame().is3DMode()) {
			bottomTransform.setToTranslation(other.getPosition()[0]-board.getReference()[0],
					other.getPosition()[2]-height);
			bottomTransform.rotate(-board.getRelativeRotation());
			
			// shift back
			bottomTransform.translate(-Math.sin(board.getRelativeRotation()) * height
					, (1.0 - Math.cos(board.getRelativeRotation())) * height );
			
			
		} else {
			bottomTransform.setToTranslation(other.getPosition()[0]-board.getReference()[0],
					other.getPosition()[2]+height);
			bottomTransform.rotate(-board.getRelativeRotation());
			
			// shift back
			bottomTransform.translate(-Math.sin(board.getRelativeRotation()) * height
					, (1.0 - Math.cos(board.getRelativeRotation())) * height );
			
			
			bottomTransform.scale(1.0, -1.0);
			
		}
		return bottomTransform;
	}

	@Override
	public void onUpdate() {
		
	}

	/**
	 * Update view to fit current board, invoked upon new board and length changes
	 * @param frame
	 */
	private void addBoardListeners(ShaperFrame2 frame) {
		frame.getBoardModel().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// maintain current 3d mode
				if (getFrame().getBoard() != null) {
					// A newly set board inherits the current 3D mode before the view is rebuilt.
					getFrame().getBoard().set3DMode(getFrame().is3DMode());
				}
				resetView();
			}
		});

		frame.getBoardModel().addPropertyChangeListener("boardLengthModified", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// just fit the current view again
				resetView();
			}
		});

	}

	public Outline getScaleModel() {
		if (getFrame().getBoard() == null) {
			return null;
		}
		return getFrame().getBoard().getOutline();
	}

	/**
	 * Get length of the board outline
	 * 
	 * @return
	 */
	public double getBoardLength() {
		return getScaleModel().getLength();
	}

	@Override
	public void paint(Graphics g1) {
		final Graphics2D g = (Graphics2D) g1;
		frame.prepareGraphics(g);

		drawBackground(g);
		
		drawGrid(g);
		drawTickMarks(g);
		
		// The background, grid and scale are painted even without a board. Only the board layers
		// are skipped.
		if (getScaleModel() == null) {
			// no model to paint
			return;
		}

		if (view == null) {
			// recompute with default parameters
			resetView();
		}

		Board board = getFrame().getBoard();

		AffineTransform profileTransform = view.getTransformFor(getWidth(), getHeight());

		// With fit-to-window off, the profile is shifted down by the right end's z, so the right
		// end sits on the baseline.
		if (!fitToWindow) {
			AffineTransform stripScroll = new AffineTransform();

			stripScroll.setToTranslation(0, -board.getRightEnd()[2]);
			profileTransform.concatenate(stripScroll);

		}

		Point2D baseline0 = profileTransform.transform(ORIGIN, null);

		// baseline as long as the outline
		Point2D.Double baseline1 = new Point2D.Double(getScaleModel().getLength(), 0);

		profileTransform.transform(baseline1, baseline1);

		g.setColor(Color.GRAY);
		g.draw(new Line2D.Double(baseline0, baseline1));
		g.setColor(Color.BLACK);

		// vertical lines at both ends and at the reference point
		double refOffset = board.getReference()[0];
		drawVerticalLine(g, board.getLeftEnd()[0] - refOffset, board.getLeftEnd()[2], profileTransform);
		drawVerticalLine(g, board.getRightEnd()[0] - refOffset, board.getRightEnd()[2], profileTransform);
		drawVerticalLine(g, 0, board.getReference()[2], profileTransform);

		// top facing display
		AffineTransform topTransform = computeTopTransform();

		viewTransform.setTransform(profileTransform);
		viewTransform.concatenate(topTransform);

		Board other = board.getOtherBoard();

		// if other, then draw differences
		if (other != null) {
			bottomTransform = computeBottomTransform();
			if (ShaperApp.hasFeature("20")) {
			paintDifferences(g1);
			}
		}

		drawCurve(board.getBottom(), viewTransform, g, false);
		drawCurve(board.getOutline(), viewTransform, g, false);

		if (getFrame().isSlicesShown()) {
			try {
			drawSlices(board.getSlices(),  viewTransform, g);
			} catch (ContourException ce) {
				getFrame().setSlicesShown(false);
				getFrame().updateViews();
				// refresh is called twice.
				getFrame().updateViews();
				getFrame().showMessage("Bad slices. Use the Slices menu (Bad Pints Check) to fix them");
			}
		}
		// other board top face
		if (other != null) {

			// find out distance between this.board and other board
			// at location of mouse

			// correct for local offset of right board
			double ux = mouseX - (board.getPosition()[0] - board.getReference()[0]);
			double yLower = 0;
			double yUpper = 0;

			double yOtherLower = 0;
			double yOtherUpper = 0;
			
			// Any IllegalArgumentException from sampling, such as x outside a board, skips the
			// crosshair for this frame.
			boolean ok = true;

			try {
				yLower = board.getBottomAt(ux);
				
				yOtherLower = other.getBottomAt(mouseX);
				
				yUpper = yLower + board.getThicknessAt(ux);
				yOtherUpper = yOtherLower + other.getThicknessAt(mouseX);

			} catch (IllegalArgumentException ie) {
				ok = false;
			}
						
			if (ok) {
				// draw crosshair and arrows showing distance
				Point2D pnt1 = new Point2D.Double(ux, yLower);
				Point2D pnt2 = new Point2D.Double(mouseX, yOtherLower);

				topTransform.transform(pnt1, pnt1);
				// bottomTransform was recomputed earlier in this paint, so it matches the current
				// positions and relative rotation.
				bottomTransform.transform(pnt2, pnt2);

				double yDelta1 = pnt1.getY() - pnt2.getY();
				// top
				pnt1.setLocation(ux, yUpper);
				pnt2.setLocation(mouseX, yOtherUpper);

				topTransform.transform(pnt1, pnt1);
				bottomTransform.transform(pnt2, pnt2);

				double yDelta2 = pnt2.getY() - pnt1.getY();
				
				double xDelta = other.getProjectedX(mouseX) - board.getProjectedX(ux);

				
				double cutAngle1 = 0;
				double cutAngle2 = 0;
				// A failure reading the cut angles is ignored, and both angles stay 0.
				try {
				cutAngle1 = Math.toDegrees(Math.atan(board.getBottom().getSlope(ux)));
				cutAngle2 = Math.toDegrees(Math.atan(board.getDeck().getSlope(ux)));
				} catch (Exception ex) {
					
				}
				
				// crosshair
				drawCrosshair(mouseX, true, refOffset, 0, yDelta2, yDelta1, xDelta, cutAngle1, cutAngle2, g, this.getView().getTransformFor(getWidth(), getHeight()), 3);

			}

			// Field reassignment: the same instance comes back, freshly recomputed.
			bottomTransform = computeBottomTransform();

			viewTransform.setTransform(profileTransform);
			viewTransform.concatenate(bottomTransform);

			Color altHighlight = null;
			// The clip colours depend on flags left by the paintDifferences call earlier in this
			// paint. Without feature "20" those flags are stale, so a fixed highlight is used.
			if (ShaperApp.hasFeature("20")) {
			if (lowerClipped) {
				altHighlight = ShaperApp.editorState.okColor;
			} else if (upperClipped) {
				altHighlight = ShaperApp.editorState.orange;
			} else {
				altHighlight =ShaperApp.editorState.alarmColor;
			}
				} else {
					altHighlight = DEFAULT_HIGHLIGHT;
				}

			drawCurve(other.getBottom(), viewTransform, g, false, altHighlight);

			drawCurve(other.getOutline(), viewTransform, g, false,altHighlight);

		}
		drawReadout(g);

	}

	/**
	 * Paints the board and marks in pink the places where the gap to the other
	 * board is within the slope threshold
	 * 
	 * @param g1
	 */
	public void paintDifferences(Graphics g1) {
		final Graphics2D g = (Graphics2D) g1;

		if (getScaleModel() == null) {
			return;
		}

		if (view == null) {
			// recompute with default parameters
			resetView();
		}

		Board board = getFrame().getBoard();

		AffineTransform profileTransform = view.getTransformFor(getWidth(), getHeight());

		if (!fitToWindow) {
			AffineTransform stripScroll = new AffineTransform();

			stripScroll.setToTranslation(0, -board.getRightEnd()[2]);
			profileTransform.concatenate(stripScroll);

		}

		Point2D baseline0 = profileTransform.transform(ORIGIN, null);

		// baseline as long as the outline
		Point2D.Double baseline1 = new Point2D.Double(getScaleModel().getLength(), 0);

		profileTransform.transform(baseline1, baseline1);

		g.setColor(Color.GRAY);
		g.draw(new Line2D.Double(baseline0, baseline1));
		g.setColor(Color.BLACK);

		// vertical lines at both ends and at the reference point
		double refOffset = board.getReference()[0];
		drawVerticalLine(g, board.getLeftEnd()[0] - refOffset, board.getLeftEnd()[2], profileTransform);
		drawVerticalLine(g, board.getRightEnd()[0] - refOffset, board.getRightEnd()[2], profileTransform);
		drawVerticalLine(g, 0, board.getReference()[2], profileTransform);

		// top facing display
		AffineTransform topTransform = computeTopTransform();

		viewTransform.setTransform(profileTransform);
		viewTransform.concatenate(topTransform);

		Board other = board.getOtherBoard();
		
		drawCurve(board.getBottom(), viewTransform, g, false);
		drawCurve(board.getOutline(), viewTransform, g, false);
		if (getFrame().isSlicesShown()) {
			try {
			drawSlices(board.getSlices(), viewTransform, g);
			} catch (ContourException ce) {
				getFrame().setSlicesShown(false);
				getFrame().updateViews();
				getFrame().updateViews();
				getFrame().showMessage("Bad slices. Use the Slices menu (Bad Pints Check) to fix them");
			}
		}
		
		if (other != null) {
			// differences
			lowerClipped = true;
			upperClipped = true;
			g.setColor(Color.PINK);
			double start = 0;
			// length of first board
			double length = board.getLength();
			// leftmost offset
			double xLeft = board.getPosition()[0];
			double refLeft = board.getReference()[0];
			boolean ok;

			// Samples this board every 0.1 units along its length. Each pink tick is drawn at the
			// sample point and is yDelta times lineScale pixels long, so a gap of 0.05 draws a
			// tick of 5 pixels.
			for (double l = start; l < length; l += 0.1) {
				ok = true;
				
				// correct for local offset of right board
				double ux = l + (xLeft - refLeft);
				double yLower = 0;
				double yUpper = 0;

				double yOtherLower = 0;
				double yOtherUpper = 0;

				try {
					yLower = board.getBottomAt(l);
					// other just at equivalent point
					yOtherLower = other.getBottomAt(ux);
					
					yUpper = yLower + board.getThicknessAt(l);
					// other just at equivalent point
					yOtherUpper = yOtherLower + other.getThicknessAt(ux);

				} catch (IllegalArgumentException ie) {
					ok = false;
				}
				if (ok) {
					Point2D pnt1 = new Point2D.Double(l, yLower);
					Point2D pnt2 = new Point2D.Double(ux, yOtherLower);

					topTransform.transform(pnt1, pnt1);
					bottomTransform.transform(pnt2, pnt2);

					double yDelta1 = pnt1.getY() - pnt2.getY();
					// top
					pnt1.setLocation(l, yUpper);
					pnt2.setLocation(ux, yOtherUpper);

					topTransform.transform(pnt1, pnt1);
					bottomTransform.transform(pnt2, pnt2);

					double yDelta2 = pnt2.getY() - pnt1.getY();

					// A gap at or below zero means the outlines touch or overlap. That clears
					// upperClipped as well.
					if (yDelta2 <= slopeThreshold) {
						lowerClipped = false;
						if (yDelta2<=0) {
						upperClipped = false;
						}
						
						Point2D pnt3 = new Point2D.Double(l, yUpper);

						viewTransform.transform(pnt3, pnt3);
						g.draw(new Line2D.Double(pnt3.getX(), pnt3.getY(), pnt3.getX(),
							pnt3.getY() + (yDelta2 * lineScale)));
					}
					if (yDelta1 <= slopeThreshold) {
						lowerClipped = false;
						if (yDelta1<=0) {
							upperClipped = false;
						}
						
						Point2D pnt3 = new Point2D.Double(l, yLower);

						viewTransform.transform(pnt3, pnt3);

						g.draw(new Line2D.Double(pnt3.getX(), pnt3.getY(), pnt3.getX(),
								pnt3.getY() - (yDelta1 * lineScale)));
					}
				}
			}
		}

	}

	/**
	 * Transforms p1 and p2 in place, so callers' points are overwritten.
	 */
	protected void drawLine(final Graphics2D g, Point2D.Double p1, Point2D.Double p2, AffineTransform profileTransform) {
		profileTransform.transform(p1, p1);
		profileTransform.transform(p2, p2);

		g.draw(new Line2D.Double(p1, p2));
	}

	protected void drawVerticalLine(final Graphics2D g, double x, double y, AffineTransform profileTransform) {
		Point2D.Double p1 = new Point2D.Double(x, 0);
		Point2D.Double p2 = new Point2D.Double(x, y);
		profileTransform.transform(p1, p1);
		profileTransform.transform(p2, p2);
		g.draw(new Line2D.Double(p1, p2));
	}

	/**
	 * Draws the crosshair at model x across the panel and, with showLabels, writes what separates
	 * this board from the other one there: the gap at the deck and at the bottom, the horizontal
	 * offset and the start and end cut angles. Lengths are in the display unit, the position is
	 * given from the reference point refX.
	 *
	 * @param y the model height the horizontal line of the crosshair passes through
	 * @param decimals decimals shown for the angles, in degrees
	 */
	private void drawCrosshair(double x, boolean showLabels, double refX, double y, double dyTop, double dyBottom,
			double dx, double angle1, double angle2, Graphics2D g, AffineTransform t, int decimals) {
		Point2D p = t.transform(new Point2D.Double(x, y), null);
		g.setColor(Color.GRAY);
		g.draw(new Line2D.Double(p.getX(), 0, p.getX(), getHeight()));
		g.draw(new Line2D.Double(p.getX() - 10, p.getY(), p.getX() + 10, p.getY()));
		if (!showLabels) {
			return;
		}
		EditorConstants.LengthUnit unit = getFrame().getLengthUnit();
		String angles = String.format("%." + decimals + "f / %." + decimals + "f deg", angle1, angle2);
		String[] lines = {
				"x: " + UnitFormat.formatWithUnit(x + refX, unit),
				"deck gap: " + UnitFormat.formatWithUnit(dyTop, unit),
				"bottom gap: " + UnitFormat.formatWithUnit(dyBottom, unit),
				"offset: " + UnitFormat.formatWithUnit(dx, unit),
				"cut angles: " + angles };
		int lineHeight = g.getFontMetrics().getHeight();
		g.setColor(Color.BLACK);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], (float) p.getX() + 6, 20 + i * lineHeight);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		pressPoint = e.getPoint();

	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Dragging moves or rotates the board only in NORMAL mode, after a previous drag event,
		// and when the DRAGGABLE_BNB licence is present.
		if (getFrame().getEditMode() == EditorConstants.EditMode.NORMAL && dragPoint != null && ShaperApp.isLicensed(FeatureFlag.DRAGGABLE_BNB)) {
			if (e.isShiftDown()) {
				// rotation by shift
				adjustRotation(e);
			} else {
				// dragged board location
				moveBoard(e);
			}
		}

		// This is stored after acting, so each drag step uses the delta since the last event.
		dragPoint = e.getPoint();
		if (getFrame().getEditMode() == EditorConstants.EditMode.ZOOM) {
			repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (getFrame().getEditMode() == EditorConstants.EditMode.ZOOM) {

			// in zoom edit mode set the view to zoomed selection and repaint
			if (dragPoint != null) {

				if (view == null) {
					// recompute with default parameters
					resetView();
				}

				Rectangle2D selected = zoomRect(pressPoint.getX(), pressPoint.getY(), dragPoint.getX(), dragPoint.getY(), getWidth(),
						getHeight());

				// reverse transform of selection from screen
				double[] pts = new double[] { selected.getX(), selected.getY(),
						selected.getX() + selected.getWidth(),
						selected.getY() + selected.getHeight() };

				// Maps the two selection corners back from screen to world coordinates. The new
				// view spans their x range and is centred on their mean y.
				view.getInverseTransform().transform(pts, 0, pts, 0, 2);

				view = new ViewTransform(0,
						new double[] { pts[0], pts[2] }, (pts[1] + pts[3]) / 2.0, true, true);
			}
			
			frame.resetEditMode();
			
			
			repaint();
		}

		dragging = false;
		dragPoint = null;

	}

	@Override
	public void mouseMoved(MouseEvent e) {

		// leave any mode other than normal or zoom
		if (getFrame().getEditMode() != EditorConstants.EditMode.NORMAL && getFrame().getEditMode() != EditorConstants.EditMode.ZOOM) {

			getFrame().resetEditMode();

		}

		if (frame.getBoard() == null) {

			// there is no model

			return;
		}

		if (view == null) {

			resetView();

		}

		// A cached transform is used when present. Otherwise it is computed for the current panel
		// size.
		AffineTransform atNew;
		if (view.getTransform() != null) {
			atNew = view.getInverseTransform();
		} else {
			atNew = view.getInverseTransformFor(getWidth(), getHeight());
		}

		Point2D mm = atNew.transform(e.getPoint(), null);
		
		mouseX = mm.getX();
		
		EditorConstants.LengthUnit unit = frame.getLengthUnit();
		if (unit == EditorConstants.LengthUnit.FT_IN || unit == EditorConstants.LengthUnit.FT_IN_DEC) {

			readoutX = ImperialUnits.formatFeet(mm.getX());
			readoutXInches = ImperialUnits.formatInchRemainder(mm.getX());
			readoutY = ImperialUnits.formatTotalInches(mm.getY());

		} else {

			readoutX = UnitFormat.formatWithUnit( mm.getX(), unit);
			readoutY = UnitFormat.formatWithUnit( mm.getY(), unit);
		}
		readoutZ = "0";

		// force repaint...
		repaint();
	}

	private void moveBoard(MouseEvent e) {

		Point newPnt = e.getPoint();
		
		Point2D endPoint = new Point2D.Double();
		Point2D startPoint = new Point2D.Double();

		try {
			AffineTransform i = getInverseViewTransform();
			i.transform(dragPoint, startPoint);
			i.transform(newPnt, endPoint);
			
			getFrame().setModified(true);
			double[] xyz = getCurrentBoard().getPosition();
			
			// The world-space drag delta is added to x and z of the position array in place.
			xyz[0] = xyz[0] + (endPoint.getX() - startPoint.getX()) ;
			xyz[2] = (xyz[2]	+ (endPoint.getY() - startPoint.getY()));
			repaint();
		} catch (NoninvertibleTransformException ex) {
			ShaperApp.logError(ex);
			ex.printStackTrace();
		}
	}

	private void adjustRotation(MouseEvent e) {

		Board model = getCurrentBoard();
		Point newPnt = e.getPoint();
		// The vertical drag distance is divided by 1000. For example, a drag of 50 pixels adds
		// 0.05 to the rotation.
		double rotDelta = (newPnt.getY() - dragPoint.getY()) / 1000.0;
		double rot = (model.getRotation() + rotDelta);

		model.setRotation(rot);
		getFrame().setModified(true);

		repaint();
	}

	/**
	 * Keep a user zoomed view as base view and reset to the default view
	 */
	@Override
	public void resetState() {

		// Only a view that differs from the default is saved as the base, so repeated reloads keep
		// the last user zoom.
		if (!getView().equals(getHomeView())) {
			setPanView(getView());
			resetView();
		}
		repaint();
	}

}
