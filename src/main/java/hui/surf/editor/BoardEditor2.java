package hui.surf.editor;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicSpline;
import hui.surf.curve.Outline;
import hui.surf.editor.EditorSettings.EditMode;
import hui.surf.editor.EditorSettings.LengthUnit;
import hui.surf.gcode.Board;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Curve;
import hui.surf.util.ImperialUnits;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
 * This class draws or shows an editable outline of the surf board.
 */

public class BoardEditor2 extends BasePanel {

	/** Side value for editing the tail outline. */
	public static final int SIDE_TAIL = 0;

	/** Side value for editing the nose outline. */
	public static final int SIDE_NOSE = 1;

	private int side = 0;

	/**
	 * When showOffsetGuide is true, the offset guide line is drawn.
	 */
	private boolean showOffsetGuide = false;


	private double mouseBoardX;

	private double mouseY;

	private UndoManager noseHistory;

	private UndoManager tailHistory;

	Outline noseBackup;

	Outline tailBackup;

	/**
	 * Constructor creates a BoardEditor2 on the side of the given surf board.
	 * NOTE: The frame may not have been fully initialized. If a method in this
	 * class expects certain services from the frame, then that method must deal
	 * with the fact that the services may be missing!
	 * @param frame The main application frame.
	 * @param side Either SIDE_TAIL or SIDE_NOSE.
	 * @param noseHistory Undo history of the nose outline.
	 * @param tailHistory Undo history of the tail outline.
	 */
	public BoardEditor2(ShaperFrame2 frame, int side, UndoManager noseHistory, UndoManager tailHistory) {
		super(frame);
		this.side = side;
		this.noseHistory = noseHistory;
		this.tailHistory = tailHistory;
		this.registerListeners(frame);
		this.initView(frame);

		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent event) {

				int keyCode = event.getKeyCode();
				if (isArrowKey(keyCode) && getBoard() != null) {

					// While G is held and the ghost is shown, arrow keys move the ghost offset
					// instead of editing the board or panning.
					if (gKeyDown && getUser().isGhostShown() == true) {
						moveGhost(keyCode, getExtraTransform(), getLeftView().getInverseTransform());
						repaint();
					}
					else if (noseHandle != null) {
						// Only the first nudge of a key sequence pushes an undo snapshot;
						// backupTaken stays set until a mouse press, resetPending or a board
						// change clears it, so holding an arrow key makes one undo step, not one
						// per repeat.
						if (backupTaken == false) {
							backupTaken = true;
							noseBackup = (Outline) getNoseBoard().clone();
							tailBackup = (Outline) getTailBoard().clone();
							noseHistory.push(noseBackup);
							tailHistory.push(tailBackup);
						}
						noseHandle.nudge(keyCode, getLeftView());
						updateBoards();

						getUser().getLengthWidget().update();
						repaint();
					}
					else if (BoardEditor2.this.frame.getEditMode() == EditMode.NOSE_ROCKER
							|| BoardEditor2.this.frame.getEditMode() == EditMode.TAIL_ROCKER) {
						if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP
								|| keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
							// Same rule as the nudge branch: one snapshot for a run of rocker
							// scaling steps, taken before the first scale so undo restores the
							// shape as it was before scaling.
							if (!backupTaken
								&& (BoardEditor2.this.frame.getEditMode() == EditMode.NOSE_ROCKER
									|| BoardEditor2.this.frame.getEditMode() == EditMode.TAIL_ROCKER)) {
								backupTaken = true;
								noseBackup = (Outline) getNoseBoard().clone();
								tailBackup = (Outline) getTailBoard().clone();
								noseHistory.push(noseBackup);
								tailHistory.push(tailBackup);
							}
							if (BoardEditor2.this.frame.getEditMode() == EditMode.NOSE_ROCKER) {
								if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
									// Each press scales the nose rocker by 1% up or down. Steps
									// compound, so ten UP presses give 1.01^10, about 1.105, and
									// an UP then a DOWN gives 0.9999, not exactly 1.
									getBoard().scaleRocker(1.01, true);
								}
								else {
									getBoard().scaleRocker(.99, true);
								}
								BoardEditor2.this.frame.setModified(true);
								BoardEditor2.this.frame.getDimensionsPanel().update();
								repaint();
							}
							if (BoardEditor2.this.frame.getEditMode() == EditMode.TAIL_ROCKER) {
								if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
									getBoard().scaleRocker(1.01, false);
								}
								else {
									getBoard().scaleRocker(.99, false);
								}
								BoardEditor2.this.frame.setModified(true);
								BoardEditor2.this.frame.getDimensionsPanel().update();
								repaint();
							}
						}
					}
					else {
						if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT) {
							getLeftView().panHorizontal(true);
						}
						else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT) {
							getLeftView().panHorizontal(false);
						}
						else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
							getLeftView().panVertical(true);
						}
						else if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
							getLeftView().panVertical(false);
						}
						repaint();
					}
				}
				else {
					if (keyCode == KeyEvent.VK_G) {
						gKeyDown = true;
						repaint();
						return;
					}
					if (keyCode == KeyEvent.VK_N) {
						nKey = true;
						return;
					}
					if (keyCode == KeyEvent.VK_T) {
						tKey = true;
						return;
					}
					if (keyCode == KeyEvent.VK_I) {
						iKey = true;
						return;
					}
					// Clearing extraTransform drops the ghost offset; getExtraTransform rebuilds
					// it as the identity on next use.
					if (keyCode == KeyEvent.VK_0) {
						extraTransform = null;
						repaint();
						return;
					}
				}
			}

			// User released a key over the surface of this panel.
			@Override
			public void keyReleased(KeyEvent event) {
				int keyCode = event.getKeyCode();
				char keyChar = event.getKeyChar();

				if (keyCode == KeyEvent.VK_Z) {
					BoardToolBar.applyAction(BoardToolBar.Action.PAN_ON_OFF, BoardEditor2.this);
					return;
				}

				// editor zoom in
				if (keyChar == '+' || keyChar == '=') {

					// With a locked scale, scaleFactor is the fraction of the board length kept in
					// view, so zooming in lowers it. A modifier key gives a step of 0.025 instead
					// of 0.005. It is clamped at 0.05 so the window never shrinks below 5% of the
					// length. Zooming out has no upper clamp.
					if (scaleLocked) {
						if (event.getModifiersEx() > 0) {
							scaleFactor -= .025;
						}
						else {
							scaleFactor -= 0.005;
						}
						if (scaleFactor < 0.05) {
							scaleFactor = 0.05;
						}
						applyZoom();
						repaint();
					}
					else {
						BoardToolBar.applyAction(BoardToolBar.Action.IN, BoardEditor2.this);
						repaint();
					}
					return;
				}

				// editor zoom out
				if (keyChar == '-' || keyChar == '_') {

					if (scaleLocked) {
						if (event.getModifiersEx() > 0) {
							scaleFactor += .025;
						}
						else {
							scaleFactor += 0.005;
						}
						applyZoom();
						repaint();
					}
					else {
						BoardToolBar.applyAction(BoardToolBar.Action.OUT, BoardEditor2.this);
						repaint();
					}
					return;
				}

				// align right, or scale from the tail when the scale is locked
				if (keyCode == KeyEvent.VK_R) {
					// Shift+Ctrl+R is ignored here.
					if (event.isShiftDown() && event.isControlDown())
						return;

					if (scaleLocked == false) {
						BoardToolBar.applyAction(BoardToolBar.Action.ALIGN_RIGHT, BoardEditor2.this);
						repaint();
					}
					else {
						// Sets the anchor end before applyZoom rebuilds the view around it.
						scaleFromTail = true;
						applyZoom();
					}
					return;
				}

				// align left, or scale from the nose when the scale is locked
				if (keyCode == KeyEvent.VK_L) {
					if (scaleLocked == false) {
						BoardToolBar.applyAction(BoardToolBar.Action.ALIGN_LEFT, BoardEditor2.this);
						repaint();
					}
					else {
						scaleFromTail = false;
						applyZoom();
						repaint();
					}
					return;
				}

				// A and D fall through without returning, so the checks that follow still run for
				// them.
				if (keyCode == KeyEvent.VK_A)
					moveSelection(true);
				if (keyCode == KeyEvent.VK_D)
					moveSelection(false);
				if (keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_W) {
					if (noseHandle != null) {
						switchHandle();
						repaint();
					}
					return;
				}
				if (keyCode == KeyEvent.VK_G) {
					gKeyDown = false;
					repaint();
					return;
				}
				if (keyCode == KeyEvent.VK_N) {
					nKey = false;
					return;
				}
				if (keyCode == KeyEvent.VK_T) {
					tKey = false;
					return;
				}
				if (keyCode == KeyEvent.VK_I) {
					iKey = false;
					return;
				}
				if (keyCode == KeyEvent.VK_P) {
					BoardToolBar.applyAction(BoardToolBar.Action.PAN_ON_OFF, BoardEditor2.this);
					return;
				}
				if (keyCode == KeyEvent.VK_U) {
					BoardToolBar.applyAction(BoardToolBar.Action.PAN_ON_OFF, BoardEditor2.this);
					return;
				}

				if (noseHandle != null) {
					// arrow keys
					if (keyCode > KeyEvent.VK_HOME && keyCode <= KeyEvent.VK_DOWN) {
						getBoard().updateOutline();
						getBoard().updateLength();
						getBoard().updateRocker();
						getUser().getModel().getBoardData().recompute();
						getBoard().fireChanged();
						BoardEditor2.this.frame.getDimensionsPanel().update();
						repaint();
					}
				}
			}
		});
	}

	@Override
	public int getEditorType() {
		return 1;
	}

	/**
	 * Return the default view.
	 * @return The default view.
	 * @see ViewTransform
	 */
	@Override
	public ViewTransform getDefaultView() {
		return getFullView(true);
	}

	/**
	 * Only the nose editor holds the views; the tail editor reads and writes the nose editor's
	 * fields, so both panels share one view. A tail editor whose nose editor is missing throws
	 * here, though setLeftView checks for null.
	 */
	@Override
	public ViewTransform getLeftView() {
		ViewTransform v;
		if (side == SIDE_NOSE) {
			v = leftView;
		}
		else {
			v = getNoseBoard2().getEditor().leftView;
		}
		return v;
	}

	@Override
	public void setLeftView(ViewTransform view) {
		if (side == SIDE_NOSE) {
			this.leftView = view;
		}
		else {
			if (getNoseBoard2() != null) {
				getNoseBoard2().getEditor().leftView = view;
			}
		}
	}

	@Override
	public ViewTransform getRightView() {
		ViewTransform v;
		if (side == SIDE_NOSE) {
			v = rightView;
		}
		else {
			v = getNoseBoard2().getEditor().rightView;
		}
		return v;
	}

	@Override
	public void setRightView(ViewTransform v) {
		if (side == SIDE_NOSE) {
			rightView = v;
		}
		else {
			getNoseBoard2().getEditor().rightView = v;
		}
	}

	public void resetPending() {
		backupTaken = false;
	}

	/**
	 * Builds a view showing scaleFactor of the board length with a 2% margin at the anchored end.
	 * For a length of 200 and scaleFactor 0.3: from the tail the span is 140..204; from the nose
	 * it is -4..60.
	 */
	void applyZoom() {
		Board b = getUser().getBoard();
		if (b == null)
			return;
		double board_length = b.getLength();
		// Does nothing when no board is loaded.
		if (scaleFromTail == true) {
			ViewTransform v = new ViewTransform(0, new double[] {
				board_length * (1.0 - scaleFactor),
				board_length * (1.02)
			}, 0.0, true, frame.getNoseDirection());
			setLeftView(v);
		}
		else {
			ViewTransform v = new ViewTransform(0, new double[] {
				-board_length * .02,
				board_length * scaleFactor
			}, 0.0, true, frame.getNoseDirection());
			setLeftView(v);
		}
	}

	/**
	 * Fit the view to the active board.
	 */
	void resetView() {
		fitView(getUser());
	}

	void initView(ShaperFrame2 frame) {

		// Frame may not have been fully initialized. e.g. no board has been
		// created by the time THIS constructor is called.

		if (frame.getBoard() == null) {
			setLeftView(null);
			return;
		}
		// Centres the board in a 300-unit window with 15 extra units on each side. For a length of
		// 240 the margin is 45, giving -45..285.
		if (frame.isZoomTemplateMode()) {
			double len = frame.getBoard().getLength();
			// buffer zone left of board
			double leftMargin = (300.0 - len) / 2.0 + 15.0;

			ViewTransform v = new ViewTransform(0, new double[] {
				-leftMargin,
				len + leftMargin
			}, 0.0, true, frame.getNoseDirection());

			setLeftView(v);
		}
		else {
			setLeftView(getFullView(true));
		}
	}

	private void registerListeners(final ShaperFrame2 frame) {
		frame.getChangeSupport().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {

			/*
			 * Occurs whenever a new board has been set. The undo history is removed.
			 */
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A new board invalidates handles, backups, cached transforms and undo history,
				// because snapshots of the old board must not be restored onto the new one. The
				// baseline is retaken from the new active outline.
				noseHandle = null;
				tailHandle = null;
				hoverHandle = null;
				backupTaken = false;
				noseBackup = null;

				baseline = (Outline) getActiveBoard().clone();
				tailBackup = null;
				boardToScreen = null;
				noseHistory.clearHistory();
				tailHistory.clearHistory();

				resetView();
			}
		});
		frame.getChangeSupport().addPropertyChangeListener("boardLengthModified", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				backupTaken = false;
				noseBackup = null;
				tailBackup = null;
				boardToScreen = null;
				noseHistory.clearHistory();
				tailHistory.clearHistory();

				resetView();
			}
		});

		frame.getChangeSupport().addPropertyChangeListener("ghostBoardChanged", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Reset the ghost board offset
				extraTransform = null;
			}
		});
		frame.getChangeSupport().addPropertyChangeListener("imageBoardChanged", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Reset BoardToScreen transformation
				boardToScreen = null;
			}
		});
		frame.getChangeSupport().addPropertyChangeListener("noseDirectionChanged", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				// resetView fits the view before the nose direction is applied, so there is a view
				// to update.
				if (getLeftView() == null) {
					resetView();
				}
				getLeftView().setNoseDirection(frame.getNoseDirection());
				repaint();
			}
		});
	}

	public void refreshBoard() {
		rebuildSpline(getUser(), side);
	}

	/**
	 * The nose rebuild leaves out the first and last curves and indexes the kept ones 1..size-2,
	 * while the tail rebuild uses every curve, indexed 0..size-1. A nose with fewer than two
	 * curves makes subList throw.
	 */
	public void rebuildSpline(User user, int side) {
		if (user.getBoard() == null)
			return;

		if (side == SIDE_NOSE) {
			Outline nose = user.getBoard().getNose();
			int size = nose.getCurves().size();
			nose.setCurves(CubicSpline.fromCurves(nose.getCurves().subList(1, size - 1)));
			nose.setFirstIndex(1);
			nose.setLastIndex(size - 2);
			nose.setChanged(true);

			for (Object segment : nose.getContour().getSegments()) {
				ShaperApp.logger.info("" + segment);
			}
		}
		else {
			Outline tail = user.getBoard().getTail();
			tail.setCurves(CubicSpline.fromCurves(tail.getCurves()));
			tail.setFirstIndex(0);
			tail.setLastIndex(tail.getCurves().size() - 1);
			tail.setChanged(true);

			for (Object segment : tail.getContour().getSegments()) {
				ShaperApp.logger.info("" + segment);
			}
		}
		// Rebuilds this editor's active outline, which can differ from the side argument.
		getActiveBoard().rebuild();
	}

	public Outline getActiveBoard() {
		if (getBoard() == null)
			return null;
		if (side == SIDE_NOSE)
			return getBoard().getNose();
		else
			return getBoard().getTail();
	}

	public Outline getInactiveBoard() {
		if (getBoard() == null)
			return null;
		if (side == SIDE_TAIL)
			return getBoard().getNose();
		else
			return getBoard().getTail();
	}

	/**
	 * Return the length of the active outline.
	 * @return The length of the active outline.
	 */
	public double getBoardLength() {
		return getActiveBoard().getLength();
	}

	private AffineTransform getExtraTransform() {
		if (extraTransform == null) {
			extraTransform = new AffineTransform();
		}
		return extraTransform;
	}

	/**
	 * Draw the outline of a surfboard to the specified graphics device.
	 * @param g The specified graphics output device.
	 */
	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (getLeftView() == null)
			return;
		// The transform is created before the null-view recovery below runs, so the early return
		// above is what keeps this call off a null view.
		AffineTransform xform = getLeftView().createTransform(getWidth(), getHeight());
		frame.paintBackground(g2);
		paintGrid(g2);

		if (getUser().isMouseLineShown()) {
			paintMouseLine(mouseY, g2);
		}

		// start drawing base image
		if (getUser().isImageShown()) {
			if (getUser().getBoardImage() != null) {
				g2.drawImage(getUser().getBoardImage().getImage(), new AffineTransform(1f, 0f, 0f, 1f, 0, 0), null);
			}
		}

		paintRuler(g2);
		paintScale(g2, 1);
		paintLegend(g2);

		if (getActiveBoard() == null)
			return;

		// While edits are pending, only the busy indicator is drawn over the background.
		if (getUser().getPendingCount() > 0) {
			paintBusy(g2);
			return;
		}

		if (getLeftView() == null)
			resetView();

		// start real drawing
		if (getUser().isImageShown()) {
			if (getUser().getBoardImage() != null) {
				g2.drawImage(getUser().getBoardImage().getImage(), getBoardToScreen(), null);
			}
		}
		if (ShaperApp.hasFeature("6") && frame.isBalancePointShown()) {
			// Draw a line at the balance point before the board curve is drawn.
			paintBalancePoint(g2, 1);
		}

		if (frame.isFaceTemplateShown()) {

			// Draw face scale template.
			paintTemplate(xform.createTransformedShape(getFaceTemplate()), g2);
		}

		// Draw mouse indicator line which runs across the board.
		paintCrossLine(mouseBoardX, getBoard().getHeightAt(mouseBoardX), g2, xform, 1);

		// The baseline is captured lazily on first paint and after a board change, so it shows the
		// outline as it was before editing.
		if (baseline == null) {
			baseline = (Outline) getActiveBoard().clone();
		}

		if (frame.isZoomTemplateMode()) {
			// Draw zoom template.
			paintZoomTemplate(g2, xform.getScaleX());
		}

		if (getUser().isBaselineShown()) {
			paintOutline(baseline, xform, g2, false, baselineColor);
		}
		/*
		 * If a ghost board has been created
		 */
		if (getBoard().getGhostBoard() != null && getUser().isGhostShown()) {
			// Cloned so the ghost offset does not change the main transform used after this block.
			AffineTransform ghost_xform = (AffineTransform) xform.clone();
			ghost_xform.concatenate(getExtraTransform());
			paintOutline(getBoard().getGhostBoard().getNose(), ghost_xform, g2, gKeyDown, ghostColor);
			paintOutline(getBoard().getGhostBoard().getTail(), ghost_xform, g2, gKeyDown, ghostColor);
		}
		paintBoard(getActiveBoard(), xform, g2, (gKeyDown == false && getUser().isControlPointsShown()));

		paintHandles(g2);
		paintMarkers(getActiveBoard().getMarkers(), xform, g2);

		/* Draw a line along y = 0 x = [0...L] */
		g2.setColor(Color.GRAY);
		Board model = getBoard();
		g2.draw(new Line2D.Double(xform.transform(new Point2D.Double(0, 0), null),
				xform.transform(new Point2D.Double(model.getLength(), 0), null)));

		Curve top = model.getOffsetCurve();
		if (showOffsetGuide) {
			if (top != null) {
				Curve bottom = model.getTail();
				// Samples offset plus tail height every 0.2 units from 0 to the board length,
				// joining the screen points into a polyline.
				double t = 0.0;
				double p0[] = new double[2];
				double p1[] = new double[] {
					t,
					top.valueAt(t) + bottom.valueAt(t)
				};

				xform.transform(p1, 0, p1, 0, 1);
				for (t = 0.2; t < model.getLength(); t += 0.2) {
					p0 = p1;
					p1 = new double[] {
						t,
						top.valueAt(t) + bottom.valueAt(t)
					};
					xform.transform(p1, 0, p1, 0, 1);
					g2.draw(new Line2D.Double(p0[0], p0[1], p1[0], p1[1]));
				}
			}
		}
		paintBoard(getInactiveBoard(), xform, g2, false);

		if (isTailShown()) {
			paintCurve(g2, xform, getTailBoard(), true);
		}

		if (isNoseShown()) {
			paintCurve(g2, xform, getNoseBoard(), false);
		}

		if (getUser().isSlicesShown()) {
			try {
				g2.setColor(ShaperApp.editorState.sliceColor);
				paintSlices(model.getSlices(), xform, g2);
			} catch (ContourException ex) {
				// Slices that cannot be contoured turn slice display off, so the error does not
				// come back on every repaint.
				getUser().setSlicesShown(false);
				getUser().refresh();
				getUser().refresh();
				getUser().showMessage("Bad slices. Use the Slices menu (Bad Pints Check) to fix them");
			}
		}
		paintReadout(g2);
		paintViewport(g2, getLeftView().getScreenSize());
	}

	public void updateBoards() {
		getBoard().setOutlines(getActiveBoard(), getInactiveBoard());
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		if (frame.getBoard() == null)
			return;
		if (getLeftView() == null)
			resetView();

		AffineTransform uxform;
		// The cached inverse is used once the view has a screen size; before that, one is built
		// from the current panel size.
		if (getLeftView().getScreenSize() != null) {
			uxform = getLeftView().getInverseTransform();
		}
		else {
			uxform = getLeftView().createInverseTransform(getWidth(), getHeight());
		}
		mouseY = event.getY();
		// reverse transform the cursor....
		Point2D p = uxform.transform(event.getPoint(), null);
		mouseBoardX = p.getX();
		LengthUnit unit = frame.getLengthUnit();
		if (unit == LengthUnit.FT_IN || unit == LengthUnit.FT_IN_DEC) {
			readoutX = ImperialUnits.formatFeet(p.getX());
			readoutXInches = ImperialUnits.formatInchRemainder(p.getX());
			readoutYB = ImperialUnits.formatTotalInches(p.getY());
		}
		else {
			readoutX = UnitFormat.format(p.getX(), unit);
			readoutYB = UnitFormat.format(p.getY(), unit);
		}
		readoutYA = "0";
		repaint();
	}

	/**
	 * Handle mouse press event.
	 * @param event The mouse press event.
	 */
	@Override
	public void mousePressed(MouseEvent event) {
		switch (frame.getEditMode()) {
			case NORMAL: {
				if (getLeftView() == null)
					resetView();
				// Reset mouse drag variables:
				backupTaken = false;
				hoverHandle = null;
				selectHandle(event, getActiveBoard(), noseHandle, true);

				if (noseHandle == null) {
					selectControlPoint(event, getActiveBoard(), getLeftView(), false);
					if (tailHandle == null) {
						selectHoverPoint(event, getActiveBoard(), getLeftView());

					}
				}

				repaint();
				break;
			}
			case ZOOM: {
				zoomStart = event.getPoint();
				break;
			}
			case ADD_GUIDE_POINT: {
				if (getLeftView() == null)
					resetView();
				addGuidePoint(event.getPoint(), getActiveBoard(), getLeftView());
				repaint();
				break;
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {

		switch (frame.getEditMode()) {
			case NORMAL: {
				// BUTTON1_DOWN_MASK has the value 1024, so this returns unless the left button is
				// held during the drag; other buttons never move handles or guide points.
				if ((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 1024) {
					return;
				}

				if (hoverHandle != null) {
					if (getLeftView() == null)
						resetView();
					hoverHandle.getPoint().setLocation(getLeftView().getInverseTransform().transform(event.getPoint(), null));
					getUser().guidePointsChanged();
					repaint();
					break;
				}

				if (noseHandle != null) {

					if (getLeftView() == null)
						resetView();

					// Backups are taken once per drag, before the first move, so they hold the
					// shape from before the drag. They are pushed to history only on release, if
					// the drop is accepted.
					if (dragged == false) {
						dragged = true;
						noseBackup = (Outline) getNoseBoard().clone();
						tailBackup = (Outline) getTailBoard().clone();
					}

					noseHandle.moveTo(event.getPoint(), getLeftView());

					// Update both model boards:
					updateBoards();

					Point2D l = getLeftView().getInverseTransform().transform(event.getPoint(), null);
					LengthUnit unit = frame.getLengthUnit();
					readoutX = UnitFormat.format(l.getX(), unit);
					readoutYA = UnitFormat.format(l.getY(), unit);
					readoutYB = "0";
					getUser().getLengthWidget().update();
					repaint();
					break;
				}
				if (tailHandle != null) {
					if (getLeftView() == null)
						resetView();

					if (dragged == false) {
						dragged = true;
						noseBackup = (Outline) getNoseBoard().clone();
						tailBackup = (Outline) getTailBoard().clone();
					}

					tailHandle.moveTo(event.getPoint(), getLeftView());

					// Update both model boards:
					updateBoards();

					Point2D l = getLeftView().getInverseTransform().transform(event.getPoint(), null);
					LengthUnit unit = frame.getLengthUnit();
					readoutX = UnitFormat.format(l.getX(), unit);
					readoutYA = UnitFormat.format(l.getY(), unit);
					readoutYB = "0";
					getUser().getLengthWidget().update();
					repaint();
					break;

				}
				break;
			}
			case ZOOM: {
				zoomEnd = event.getPoint();
				repaint();
				break;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {

		if (nKey == true && getUser().getBoardImage() != null) {
			if (getActiveBoard() != null) {
				if (getLeftView() == null)
					resetView();
				Point2D trans;
				try {
					trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
					getUser().getBoardImage().setNosePoint(trans);
				} catch (NoninvertibleTransformException e) {
				}
				updateBoardToScreen();
				repaint();
				return;
			}
		}

		if (tKey == true && getUser().getBoardImage() != null) {
			if (getActiveBoard() != null) {
				if (getLeftView() == null)
					resetView();
				Point2D trans;
				try {
					trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
					getUser().getBoardImage().setTailPoint(trans);
				} catch (NoninvertibleTransformException e) {
				}
				updateBoardToScreen();
				repaint();
				return;
			}
		}

		if (iKey == true && getUser().getBoardImage() != null) {
			if (getActiveBoard() != null) {
				if (getLeftView() == null) {
					resetView();
				}
				// reverse transform the cursor....
				Point2D trans;
				try {
					if (event.getModifiersEx() > 0) {
						trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
						getUser().getBoardImage().setNosePoint(trans);
					}
					else {
						trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
						getUser().getBoardImage().setTailPoint(trans);

					}
				} catch (NoninvertibleTransformException e) {
				}
				updateBoardToScreen();
				repaint();
				return;
			}
		}

		switch (frame.getEditMode()) {
			case NORMAL: {
				if (hoverHandle != null) {
					getUser().guidePointsChanged();
					getUser().setModified(true);
				}
				if (dragged) {
					dragged = false;

					// A nose-side handle dropped within one pixel of the panel edge, or any
					// noseHandle drag on a non-nose outline, is rejected. Both outlines are
					// restored from the backups taken at drag start, and nothing is pushed to
					// history.
					boolean boundaryCheck = true;
					if (noseHandle != null) {
						if (((Curve) getActiveBoard()).isNoseSide()) {
							if (1 >= event.getX() || event.getX() >= getWidth() - 1
									|| 1 >= event.getY() || event.getY() >= getHeight() - 1) {
								boundaryCheck = false;
							}
						}
						else {
							boundaryCheck = false;
						}
					}

					if (boundaryCheck == false) {
						if (noseBackup != null) {
							getNoseBoard().setCurves(noseBackup.getCurves());
							getTailBoard().setCurves(tailBackup.getCurves());
						}
						resetHandles(); // Reset handles
						repaint();
						break;
					}

					if (boundaryCheck == true && noseBackup != null) {
						noseHistory.push(noseBackup);
						tailHistory.push(tailBackup);
					}

					// update both boards
					getBoard().updateOutline();
					getBoard().updateLength();
					getBoard().updateRocker();
					getUser().getModel().getBoardData().recompute();
					updateBoards();
					getBoard().fireChanged();
					frame.getDimensionsPanel().update();
				}

				break;
			}
			case ZOOM: {
				if (zoomEnd != null) {
					if (getLeftView() == null)
						resetView();
					if (getLeftView() != null) {
						Rectangle2D rect = null;
						// The dragged screen rectangle is mapped to board coordinates. Its x range
						// becomes the new view span, and the view is centred vertically on its
						// middle.
						rect = zoomRectangle(zoomStart.getX(), zoomStart.getY(), zoomEnd.getX(), zoomEnd.getY(), getWidth(), getHeight());
						double pts[] = new double[] {
								rect.getX(), rect.getY(),
								rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()
						};
						getLeftView().getInverseTransform().transform(pts, 0, pts, 0, 2);
						setLeftView(new ViewTransform(0, new double[] {
								pts[0], pts[2]
						}, (pts[1] + pts[3]) / 2.0, true, frame.getNoseDirection()));
					}
				}

				dragged = false;
				zoomEnd = null;
				frame.resetEditMode();
				repaint();
				break;
			}
			case ADD_POINT: {
				if (getActiveBoard() != null) {
					saveSnapshot();
					addPoint(event.getPoint(), getActiveBoard(), getLeftView(), false);
				}
				frame.resetEditMode();
				break;
			}
		} // end switch on cursor mode
	} // end mouseReleased

	/**
	 * Recomputed on each call from the image and the current view, so the cached boardToScreen is
	 * refreshed before use. It is null when there is no image or no board.
	 */
	AffineTransform getBoardToScreen() {
		updateBoardToScreen();
		return boardToScreen;
	}

	void updateBoardToScreen() {
		if (getUser().getBoardImage() != null && getActiveBoard() != null) {
			if (getLeftView() == null)
				resetView();

			// compute forward transform...............
			AffineTransform boardToImage = (AffineTransform) getUser().getBoardImage().getBoardToImage(getBoard(), 1).clone();
			// preConcatenate applies the view after board-to-image, so board coordinates go to
			// image space, then to the screen.
			boardToImage.preConcatenate(getLeftView().createTransform(getWidth(), getHeight()));
			boardToScreen = boardToImage;
		}
		else {
			boardToScreen = null;
		}
	}

	@Override
	public void resetEditor() {
		scaleLocked = false;
		scaleFromTail = false;
		// The right view is set from the left view as it was before resetView refits the left one.
		setRightView(getLeftView());
		resetView();
		repaint();
	}

	@Override
	public void saveSnapshot() {
		if (getNoseBoard() != null) {
			Outline nose = (Outline) getNoseBoard().clone();
			Outline tail = (Outline) getTailBoard().clone();
			noseHistory.push(nose);
			tailHistory.push(tail);
		}
	}

	@Override
	public void clearState() {
	}

	public UndoManager getNoseHistory() {
		return noseHistory;
	}

	public UndoManager getTailHistory() {
		return tailHistory;
	}

	public final Curve getNoseBoard() {
		return getBoard().getNose();
	}

	public final Curve getTailBoard() {
		return getBoard().getTail();
	}

	/**
	 * Nose and tail histories are always pushed together, so undoing and redoing them in step
	 * keeps the two outlines matched. Backups are cleared so a stale pre-drag state cannot be
	 * restored later.
	 */
	@Override
	public void undo() {
		Outline nbh = noseHistory.undo(getNoseBoard());
		Outline tbh = tailHistory.undo(getTailBoard());
		getNoseBoard().setCurves(nbh.getCurves());
		getTailBoard().setCurves(tbh.getCurves());

		resetHandles();
		noseBackup = null;
		tailBackup = null;

		getBoard().updateOutline();
		getBoard().updateRocker();
		getUser().getModel().getBoardData().recompute();
		getBoard().updateLength();
		getBoard().historyChanged();
		frame.getDimensionsPanel().update();
		repaint();
	}

	@Override
	public void redo() {
		Outline nbh = noseHistory.redo(getNoseBoard());
		Outline tbh = tailHistory.redo(getTailBoard());
		getNoseBoard().setCurves(nbh.getCurves());
		getTailBoard().setCurves(tbh.getCurves());

		resetHandles();
		noseBackup = null;
		tailBackup = null;

		getBoard().updateOutline();
		getBoard().updateRocker();
		getUser().getModel().getBoardData().recompute();
		getBoard().updateLength();
		getBoard().historyChanged();
		frame.getDimensionsPanel().update();
		repaint();
	}
}
