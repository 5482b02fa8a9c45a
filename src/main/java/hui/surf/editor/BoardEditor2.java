package hui.surf.editor;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicSpline;
import hui.surf.curve.Outline;
import hui.surf.editor.EditorConstants.EditMode;
import hui.surf.editor.EditorConstants.LengthUnit;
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
				if (isArrowKey(keyCode) && getCurrentBoard() != null) {

					// While G is held and the ghost is shown, arrow keys move the ghost offset
					// instead of editing the board or panning.
					if (ghostKey && getFrame().isGhostShown() == true) {
						moveGhost(keyCode, getGhostOffset(), getView().getInverseTransform());
						repaint();
					}
					else if (selection != null) {
						// Only the first nudge of a key sequence pushes an undo snapshot;
						// undoPushed stays set until a mouse press, resetPending or a board
						// change clears it, so holding an arrow key makes one undo step, not one
						// per repeat.
						if (undoPushed == false) {
							undoPushed = true;
							noseBackup = (Outline) getNoseBoard().clone();
							tailBackup = (Outline) getTailBoard().clone();
							noseHistory.pushState(noseBackup);
							tailHistory.pushState(tailBackup);
						}
						selection.moveByKey(keyCode, getView());
						updateBoards();

						getFrame().getUnitFormat().refreshLabels();
						repaint();
					}
					else if (BoardEditor2.this.frame.getEditMode() == EditMode.NOSE_ROCKER
							|| BoardEditor2.this.frame.getEditMode() == EditMode.TAIL_ROCKER) {
						if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP
								|| keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
							// Same rule as the nudge branch: one snapshot for a run of rocker
							// scaling steps, taken before the first scale so undo restores the
							// shape as it was before scaling.
							if (!undoPushed
								&& (BoardEditor2.this.frame.getEditMode() == EditMode.NOSE_ROCKER
									|| BoardEditor2.this.frame.getEditMode() == EditMode.TAIL_ROCKER)) {
								undoPushed = true;
								noseBackup = (Outline) getNoseBoard().clone();
								tailBackup = (Outline) getTailBoard().clone();
								noseHistory.pushState(noseBackup);
								tailHistory.pushState(tailBackup);
							}
							if (BoardEditor2.this.frame.getEditMode() == EditMode.NOSE_ROCKER) {
								if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
									// Each press scales the nose rocker by 1% up or down. Steps
									// compound, so ten UP presses give 1.01^10, about 1.105, and
									// an UP then a DOWN gives 0.9999, not exactly 1.
									getCurrentBoard().scaleRocker(1.01, true);
								}
								else {
									getCurrentBoard().scaleRocker(.99, true);
								}
								BoardEditor2.this.frame.setModified(true);
								BoardEditor2.this.frame.getUnitFormat().refreshLabels();
								repaint();
							}
							if (BoardEditor2.this.frame.getEditMode() == EditMode.TAIL_ROCKER) {
								if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
									getCurrentBoard().scaleRocker(1.01, false);
								}
								else {
									getCurrentBoard().scaleRocker(.99, false);
								}
								BoardEditor2.this.frame.setModified(true);
								BoardEditor2.this.frame.getUnitFormat().refreshLabels();
								repaint();
							}
						}
					}
					else {
						if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT) {
							getView().nudgeRange(true);
						}
						else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT) {
							getView().nudgeRange(false);
						}
						else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
							getView().nudgeValue(true);
						}
						else if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
							getView().nudgeValue(false);
						}
						repaint();
					}
				}
				else {
					if (keyCode == KeyEvent.VK_G) {
						ghostKey = true;
						repaint();
						return;
					}
					if (keyCode == KeyEvent.VK_N) {
						noseKey = true;
						return;
					}
					if (keyCode == KeyEvent.VK_T) {
						tailKey = true;
						return;
					}
					if (keyCode == KeyEvent.VK_I) {
						imageKey = true;
						return;
					}
					// Clearing ghostOffset drops the ghost offset; getGhostOffset rebuilds
					// it as the identity on next use.
					if (keyCode == KeyEvent.VK_0) {
						ghostOffset = null;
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
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, BoardEditor2.this);
					return;
				}

				// editor zoom in
				if (keyChar == '+' || keyChar == '=') {

					// With a locked scale, zoomFactor is the fraction of the board length kept in
					// view, so zooming in lowers it. A modifier key gives a step of 0.025 instead
					// of 0.005. It is clamped at 0.05 so the window never shrinks below 5% of the
					// length. Zooming out has no upper clamp.
					if (zoomLocked) {
						if (event.getModifiersEx() > 0) {
							zoomFactor -= .025;
						}
						else {
							zoomFactor -= 0.005;
						}
						if (zoomFactor < 0.05) {
							zoomFactor = 0.05;
						}
						applyZoom();
						repaint();
					}
					else {
						BoardToolBar.applyAction(BoardToolBar.BoardAction.IN, BoardEditor2.this);
						repaint();
					}
					return;
				}

				// editor zoom out
				if (keyChar == '-' || keyChar == '_') {

					if (zoomLocked) {
						if (event.getModifiersEx() > 0) {
							zoomFactor += .025;
						}
						else {
							zoomFactor += 0.005;
						}
						applyZoom();
						repaint();
					}
					else {
						BoardToolBar.applyAction(BoardToolBar.BoardAction.OUT, BoardEditor2.this);
						repaint();
					}
					return;
				}

				// align right, or scale from the tail when the scale is locked
				if (keyCode == KeyEvent.VK_R) {
					// Shift+Ctrl+R is ignored here.
					if (event.isShiftDown() && event.isControlDown())
						return;

					if (zoomLocked == false) {
						BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_RIGHT, BoardEditor2.this);
						repaint();
					}
					else {
						// Sets the anchor end before applyZoom rebuilds the view around it.
						alignRight = true;
						applyZoom();
					}
					return;
				}

				// align left, or scale from the nose when the scale is locked
				if (keyCode == KeyEvent.VK_L) {
					if (zoomLocked == false) {
						BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_LEFT, BoardEditor2.this);
						repaint();
					}
					else {
						alignRight = false;
						applyZoom();
						repaint();
					}
					return;
				}

				// A and D fall through without returning, so the checks that follow still run for
				// them.
				if (keyCode == KeyEvent.VK_A)
					selectAdjacent(true);
				if (keyCode == KeyEvent.VK_D)
					selectAdjacent(false);
				if (keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_W) {
					if (selection != null) {
						cycleHandle();
						repaint();
					}
					return;
				}
				if (keyCode == KeyEvent.VK_G) {
					ghostKey = false;
					repaint();
					return;
				}
				if (keyCode == KeyEvent.VK_N) {
					noseKey = false;
					return;
				}
				if (keyCode == KeyEvent.VK_T) {
					tailKey = false;
					return;
				}
				if (keyCode == KeyEvent.VK_I) {
					imageKey = false;
					return;
				}
				if (keyCode == KeyEvent.VK_P) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, BoardEditor2.this);
					return;
				}
				if (keyCode == KeyEvent.VK_U) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, BoardEditor2.this);
					return;
				}

				if (selection != null) {
					// arrow keys
					if (keyCode > KeyEvent.VK_HOME && keyCode <= KeyEvent.VK_DOWN) {
						getCurrentBoard().recalculate();
						getCurrentBoard().notifyChanged();
						BoardEditor2.this.frame.getUnitFormat().refreshLabels();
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
	public ViewTransform getHomeView() {
		return buildFullView(true);
	}

	/**
	 * Only the nose editor holds the views; the tail editor reads and writes the nose editor's
	 * fields, so both panels share one view. A tail editor whose nose editor is missing throws
	 * here, though setView checks for null.
	 */
	@Override
	public ViewTransform getView() {
		ViewTransform v;
		if (side == SIDE_NOSE) {
			v = view;
		}
		else {
			v = getNoseEditor().view;
		}
		return v;
	}

	@Override
	public void setView(ViewTransform view) {
		if (side == SIDE_NOSE) {
			this.view = view;
		}
		else {
			if (getNoseEditor() != null) {
				getNoseEditor().view = view;
			}
		}
	}

	@Override
	public ViewTransform getPanView() {
		ViewTransform v;
		if (side == SIDE_NOSE) {
			v = panView;
		}
		else {
			v = getNoseEditor().panView;
		}
		return v;
	}

	@Override
	public void setPanView(ViewTransform v) {
		if (side == SIDE_NOSE) {
			panView = v;
		}
		else {
			getNoseEditor().panView = v;
		}
	}

	/**
	 * The nose (Top) editor, which holds the views both editors show; null while the editor tabs
	 * are still being built.
	 */
	private BoardEditor2 getNoseEditor() {
		PanelTabs tabs = getFrame().getPanelTabs();
		return tabs == null ? null : tabs.getTopPanel();
	}

	public void resetPending() {
		undoPushed = false;
	}

	/**
	 * Builds a view showing zoomFactor of the board length with a 2% margin at the anchored end.
	 * For a length of 200 and zoomFactor 0.3: from the tail the span is 140..204; from the nose
	 * it is -4..60.
	 */
	void applyZoom() {
		Board b = getFrame().getBoard();
		if (b == null)
			return;
		double board_length = b.getLength();
		// Does nothing when no board is loaded.
		if (alignRight == true) {
			ViewTransform v = new ViewTransform(0, new double[] {
				board_length * (1.0 - zoomFactor),
				board_length * (1.02)
			}, 0.0, true, frame.getNoseDirection());
			setView(v);
		}
		else {
			ViewTransform v = new ViewTransform(0, new double[] {
				-board_length * .02,
				board_length * zoomFactor
			}, 0.0, true, frame.getNoseDirection());
			setView(v);
		}
	}

	/**
	 * Fit the view to the active board.
	 */
	void resetView() {
		initView(getFrame());
	}

	void initView(ShaperFrame2 frame) {

		// Frame may not have been fully initialized. e.g. no board has been
		// created by the time THIS constructor is called.

		if (frame.getBoard() == null) {
			setView(null);
			return;
		}
		// Centres the board in a 300-unit window with 15 extra units on each side. For a length of
		// 240 the margin is 45, giving -45..285.
		if (frame.isFixedScale()) {
			double len = frame.getBoard().getLength();
			// buffer zone left of board
			double leftMargin = (300.0 - len) / 2.0 + 15.0;

			ViewTransform v = new ViewTransform(0, new double[] {
				-leftMargin,
				len + leftMargin
			}, 0.0, true, frame.getNoseDirection());

			setView(v);
		}
		else {
			setView(buildFullView(true));
		}
	}

	private void registerListeners(final ShaperFrame2 frame) {
		frame.getBoardModel().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {

			/*
			 * Occurs whenever a new board has been set. The undo history is removed.
			 */
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A new board invalidates handles, backups, cached transforms and undo history,
				// because snapshots of the old board must not be restored onto the new one. The
				// baseline is retaken from the new active outline.
				selection = null;
				pointSelection = null;
				guideSelection = null;
				undoPushed = false;
				noseBackup = null;

				baseline = (Outline) getActiveBoard().clone();
				tailBackup = null;
				imageTransform = null;
				noseHistory.clearHistory();
				tailHistory.clearHistory();

				resetView();
			}
		});
		frame.getBoardModel().addPropertyChangeListener("boardLengthModified", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				undoPushed = false;
				noseBackup = null;
				tailBackup = null;
				imageTransform = null;
				noseHistory.clearHistory();
				tailHistory.clearHistory();

				resetView();
			}
		});

		frame.getBoardModel().addPropertyChangeListener("ghostBoardChanged", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Reset the ghost board offset
				ghostOffset = null;
			}
		});
		frame.getBoardModel().addPropertyChangeListener("imageBoardChanged", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Reset BoardToScreen transformation
				imageTransform = null;
			}
		});
		frame.getBoardModel().addPropertyChangeListener("noseDirectionChanged", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				// resetView fits the view before the nose direction is applied, so there is a view
				// to update when a board is loaded.
				if (getView() == null) {
					resetView();
				}
				if (getView() != null) {
					getView().setMirrored(frame.getNoseDirection());
				}
				repaint();
			}
		});
	}

	public void refreshBoard() {
		rebuildSpline(getFrame(), side);
	}

	/**
	 * The nose rebuild leaves out the first and last curves and indexes the kept ones 1..size-2,
	 * while the tail rebuild uses every curve, indexed 0..size-1. A nose with fewer than two
	 * curves makes subList throw.
	 */
	public void rebuildSpline(ShaperFrame2 frame, int side) {
		if (frame.getBoard() == null)
			return;

		if (side == SIDE_NOSE) {
			Outline nose = frame.getBoard().getNose();
			int size = nose.getPoints().size();
			nose.setSegment(CubicSpline.fromCurves(nose.getPoints().subList(1, size - 1)));
			nose.setStartIndex(1);
			nose.setEndIndex(size - 2);
			nose.setFixed(true);

			for (Object segment : nose.getSegment().getSegments()) {
				ShaperApp.logger.info("" + segment);
			}
		}
		else {
			Outline tail = frame.getBoard().getTail();
			tail.setSegment(CubicSpline.fromCurves(tail.getPoints()));
			tail.setStartIndex(0);
			tail.setEndIndex(tail.getPoints().size() - 1);
			tail.setFixed(true);

			for (Object segment : tail.getSegment().getSegments()) {
				ShaperApp.logger.info("" + segment);
			}
		}
		// Rebuilds this editor's active outline, which can differ from the side argument.
		getActiveBoard().refresh();
	}

	public Outline getActiveBoard() {
		if (getCurrentBoard() == null)
			return null;
		if (side == SIDE_NOSE)
			return getCurrentBoard().getNose();
		else
			return getCurrentBoard().getTail();
	}

	public Outline getInactiveBoard() {
		if (getCurrentBoard() == null)
			return null;
		if (side == SIDE_TAIL)
			return getCurrentBoard().getNose();
		else
			return getCurrentBoard().getTail();
	}

	/**
	 * Return the length of the active outline.
	 * @return The length of the active outline.
	 */
	public double getBoardLength() {
		return getActiveBoard().getLength();
	}

	private AffineTransform getGhostOffset() {
		if (ghostOffset == null) {
			ghostOffset = new AffineTransform();
		}
		return ghostOffset;
	}

	/**
	 * Draw the outline of a surfboard to the specified graphics device.
	 * @param g The specified graphics output device.
	 */
	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (getView() == null)
			return;
		// The transform is created before the null-view recovery below runs, so the early return
		// above is what keeps this call off a null view.
		AffineTransform xform = getView().getTransformFor(getWidth(), getHeight());
		frame.paintBackground(g2);
		drawGrid(g2);

		if (getFrame().isMouseLineShown()) {
			drawMouseLine(mouseY, g2);
		}

		// start drawing base image
		if (getFrame().isImageShown()) {
			if (getFrame().getBoardImage() != null) {
				g2.drawImage(getFrame().getBoardImage().getImage(), new AffineTransform(1f, 0f, 0f, 1f, 0, 0), null);
			}
		}

		drawRulers(g2, getView());
		drawTickMarks(g2);
		drawLegend(g2);

		if (getActiveBoard() == null)
			return;

		// While edits are pending, only the busy indicator is drawn over the background.
		if (getFrame().getPendingCount() > 0) {
			drawMessage(g2, "Updating the board, please wait...");
			return;
		}

		if (getView() == null)
			resetView();

		// start real drawing
		if (getFrame().isImageShown()) {
			if (getFrame().getBoardImage() != null) {
				g2.drawImage(getFrame().getBoardImage().getImage(), getBoardToScreen(), null);
			}
		}
		if (ShaperApp.hasFeature("6") && frame.isBalancePointShown()) {
			// Draw a line at the balance point before the board curve is drawn.
			drawBalancePoint(g2, 1);
		}

		if (frame.isFixedScale()) {

			// Draw face scale template.
			drawShape(xform.createTransformedShape(getOutlineShape(getActiveBoard())), g2);
		}

		// Draw mouse indicator line which runs across the board.
		drawCrossLine(mouseBoardX, getCurrentBoard().getBottomAt(mouseBoardX), g2, xform, 1);

		// The baseline is captured lazily on first paint and after a board change, so it shows the
		// outline as it was before editing.
		if (baseline == null) {
			baseline = (Outline) getActiveBoard().clone();
		}

		if (frame.isFixedScale()) {
			// Draw zoom template.
			drawScale(g2, xform.getScaleX());
		}

		if (getFrame().isBaselineShown()) {
			drawCurve(baseline, xform, g2, false, baselineColor);
		}
		/*
		 * If a ghost board has been created
		 */
		if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()) {
			// Cloned so the ghost offset does not change the main transform used after this block.
			AffineTransform ghost_xform = (AffineTransform) xform.clone();
			ghost_xform.concatenate(getGhostOffset());
			drawCurve(getCurrentBoard().getGhostBoard().getNose(), ghost_xform, g2, ghostKey, ghostColor);
			drawCurve(getCurrentBoard().getGhostBoard().getTail(), ghost_xform, g2, ghostKey, ghostColor);
		}
		drawCurve(getActiveBoard(), xform, g2, (ghostKey == false && getFrame().isPointsShown()));

		drawHandles(g2);
		drawGuidePoints(getActiveBoard().getProfile(), xform, g2);

		/* Draw a line along y = 0 x = [0...L] */
		g2.setColor(Color.GRAY);
		Board model = getCurrentBoard();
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
		drawCurve(getInactiveBoard(), xform, g2, false);

		if (side == SIDE_TAIL) {
			drawCurve(getTailBoard(), xform, g2, false, ShaperApp.editorState.bottomColor);
		}

		if (side == SIDE_NOSE) {
			drawCurve(getNoseBoard(), xform, g2, false, ShaperApp.editorState.topColor);
		}

		if (getFrame().isSlicesShown()) {
			try {
				g2.setColor(ShaperApp.editorState.sliceLineColor);
				drawSlices(model.getSlices(), xform, g2);
			} catch (ContourException ex) {
				// Slices that cannot be contoured turn slice display off, so the error does not
				// come back on every repaint.
				getFrame().setSlicesShown(false);
				getFrame().updateViews();
				getFrame().updateViews();
				getFrame().showMessage("Bad slices. Use the Slices menu (Bad Pints Check) to fix them");
			}
		}
		drawReadout(g2);
		drawZoomRectangle(g2);
	}

	public void updateBoards() {
		getCurrentBoard().setOutlines(getActiveBoard(), getInactiveBoard());
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		if (frame.getBoard() == null)
			return;
		if (getView() == null)
			resetView();

		AffineTransform uxform;
		// The cached inverse is used once the view has a screen size; before that, one is built
		// from the current panel size.
		if (getView().getViewSize() != null) {
			uxform = getView().getInverseTransform();
		}
		else {
			uxform = getView().getInverseTransformFor(getWidth(), getHeight());
		}
		mouseY = event.getY();
		// reverse transform the cursor....
		Point2D p = uxform.transform(event.getPoint(), null);
		mouseBoardX = p.getX();
		LengthUnit unit = frame.getLengthUnit();
		if (unit == LengthUnit.FT_IN || unit == LengthUnit.FT_IN_DEC) {
			readoutX = ImperialUnits.formatFeet(p.getX());
			readoutXInches = ImperialUnits.formatInchRemainder(p.getX());
			readoutY = ImperialUnits.formatTotalInches(p.getY());
		}
		else {
			readoutX = UnitFormat.formatWithUnit(p.getX(), unit);
			readoutY = UnitFormat.formatWithUnit(p.getY(), unit);
		}
		readoutZ = "0";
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
				if (getView() == null)
					resetView();
				// Reset mouse drag variables:
				undoPushed = false;
				guideSelection = null;
				pickHandle(event, getActiveBoard(), selection);

				if (selection == null) {
					pickPoint(event, getActiveBoard(), getView());
					if (pointSelection == null) {
						pickGuidePoint(event, getActiveBoard(), getView());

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
				if (getView() == null)
					resetView();
				addGuidePoint(event.getPoint(), getActiveBoard(), getView());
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
				if ((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != MouseEvent.BUTTON1_DOWN_MASK) {
					return;
				}

				if (guideSelection != null) {
					if (getView() == null)
						resetView();
					guideSelection.getPoint().setLocation(getView().getInverseTransform().transform(event.getPoint(), null));
					getFrame().guidePointsChanged();
					repaint();
					break;
				}

				if (selection != null) {

					if (getView() == null)
						resetView();

					// Backups are taken once per drag, before the first move, so they hold the
					// shape from before the drag. They are pushed to history only on release, if
					// the drop is accepted.
					if (dragging == false) {
						dragging = true;
						noseBackup = (Outline) getNoseBoard().clone();
						tailBackup = (Outline) getTailBoard().clone();
					}

					selection.dragTo(event.getPoint(), getView());

					// Update both model boards:
					updateBoards();

					Point2D l = getView().getInverseTransform().transform(event.getPoint(), null);
					LengthUnit unit = frame.getLengthUnit();
					readoutX = UnitFormat.formatWithUnit(l.getX(), unit);
					readoutZ = UnitFormat.formatWithUnit(l.getY(), unit);
					readoutY = "0";
					getFrame().getUnitFormat().refreshLabels();
					repaint();
					break;
				}
				if (pointSelection != null) {
					if (getView() == null)
						resetView();

					if (dragging == false) {
						dragging = true;
						noseBackup = (Outline) getNoseBoard().clone();
						tailBackup = (Outline) getTailBoard().clone();
					}

					pointSelection.dragTo(event.getPoint(), getView());

					// Update both model boards:
					updateBoards();

					Point2D l = getView().getInverseTransform().transform(event.getPoint(), null);
					LengthUnit unit = frame.getLengthUnit();
					readoutX = UnitFormat.formatWithUnit(l.getX(), unit);
					readoutZ = UnitFormat.formatWithUnit(l.getY(), unit);
					readoutY = "0";
					getFrame().getUnitFormat().refreshLabels();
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

		if (noseKey == true && getFrame().getBoardImage() != null) {
			if (getActiveBoard() != null) {
				if (getView() == null)
					resetView();
				Point2D trans;
				try {
					trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
					getFrame().getBoardImage().setNosePoint(trans);
				} catch (NoninvertibleTransformException e) {
				}
				updateBoardToScreen();
				repaint();
				return;
			}
		}

		if (tailKey == true && getFrame().getBoardImage() != null) {
			if (getActiveBoard() != null) {
				if (getView() == null)
					resetView();
				Point2D trans;
				try {
					trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
					getFrame().getBoardImage().setTailPoint(trans);
				} catch (NoninvertibleTransformException e) {
				}
				updateBoardToScreen();
				repaint();
				return;
			}
		}

		if (imageKey == true && getFrame().getBoardImage() != null) {
			if (getActiveBoard() != null) {
				if (getView() == null) {
					resetView();
				}
				// reverse transform the cursor....
				Point2D trans;
				try {
					if (event.getModifiersEx() > 0) {
						trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
						getFrame().getBoardImage().setNosePoint(trans);
					}
					else {
						trans = getBoardToScreen().inverseTransform(event.getPoint(), null);
						getFrame().getBoardImage().setTailPoint(trans);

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
				if (guideSelection != null) {
					getFrame().guidePointsChanged();
					getFrame().setModified(true);
				}
				if (dragging) {
					dragging = false;

					// A handle dropped within one pixel of the panel edge, or a drag that leaves
					// the outline invalid, is rejected. Both outlines are restored from the
					// backups taken at drag start, and nothing is pushed to history.
					boolean boundaryCheck = true;
					if (selection != null) {
						if (((Curve) getActiveBoard()).isValid()) {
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
							getNoseBoard().setPoints(noseBackup.getPoints());
							getTailBoard().setPoints(tailBackup.getPoints());
							updateBoards();
						}
						resetHandles(); // Reset handles
						repaint();
						break;
					}

					if (boundaryCheck == true && noseBackup != null) {
						noseHistory.pushState(noseBackup);
						tailHistory.pushState(tailBackup);
					}

					// update both boards
					getCurrentBoard().recalculate();
					updateBoards();
					getCurrentBoard().notifyChanged();
					frame.getUnitFormat().refreshLabels();
				}

				break;
			}
			case ZOOM: {
				if (zoomEnd != null) {
					if (getView() == null)
						resetView();
					if (getView() != null) {
						// The dragging screen rectangle is mapped to board coordinates. Its x range
						// becomes the new view span, and the view is centred vertically on its
						// middle.
						Rectangle2D rect = zoomRect(zoomStart.getX(), zoomStart.getY(), zoomEnd.getX(), zoomEnd.getY(), getWidth(), getHeight());
						double pts[] = new double[] {
								rect.getX(), rect.getY(),
								rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()
						};
						getView().getInverseTransform().transform(pts, 0, pts, 0, 2);
						setView(new ViewTransform(0, new double[] {
								pts[0], pts[2]
						}, (pts[1] + pts[3]) / 2.0, true, frame.getNoseDirection()));
					}
				}

				dragging = false;
				zoomEnd = null;
				frame.resetEditMode();
				repaint();
				break;
			}
			case ADD_POINT: {
				if (getActiveBoard() != null) {
					saveUndo();
					addPoint(event.getPoint(), getActiveBoard(), getView(), false);
				}
				frame.resetEditMode();
				break;
			}
		} // end switch on cursor mode
	} // end mouseReleased

	/**
	 * Recomputed on each call from the image and the current view, so the cached imageTransform is
	 * refreshed before use. It is null when there is no image or no board.
	 */
	AffineTransform getBoardToScreen() {
		updateBoardToScreen();
		return imageTransform;
	}

	void updateBoardToScreen() {
		if (getFrame().getBoardImage() != null && getActiveBoard() != null) {
			if (getView() == null)
				resetView();

			// compute forward transform...............
			AffineTransform boardToImage = (AffineTransform) getFrame().getBoardImage().getTransform(getCurrentBoard(), 1).clone();
			// preConcatenate applies the view after board-to-image, so board coordinates go to
			// image space, then to the screen.
			boardToImage.preConcatenate(getView().getTransformFor(getWidth(), getHeight()));
			imageTransform = boardToImage;
		}
		else {
			imageTransform = null;
		}
	}

	@Override
	public void resetState() {
		zoomLocked = false;
		alignRight = false;
		// The right view is set from the left view as it was before resetView refits the left one.
		setPanView(getView());
		resetView();
		repaint();
	}

	@Override
	public void saveUndo() {
		if (getNoseBoard() != null) {
			Outline nose = (Outline) getNoseBoard().clone();
			Outline tail = (Outline) getTailBoard().clone();
			noseHistory.pushState(nose);
			tailHistory.pushState(tail);
		}
	}

	@Override
	public void onUpdate() {
	}

	public UndoManager getNoseHistory() {
		return noseHistory;
	}

	public UndoManager getTailHistory() {
		return tailHistory;
	}

	public final Curve getNoseBoard() {
		return getCurrentBoard().getNose();
	}

	public final Curve getTailBoard() {
		return getCurrentBoard().getTail();
	}

	/**
	 * Nose and tail histories are always pushed together, so undoing and redoing them in step
	 * keeps the two outlines matched. Backups are cleared so a stale pre-drag state cannot be
	 * restored later.
	 */
	@Override
	public void undo() {
		Outline nbh = noseHistory.swapWithHistory(getNoseBoard());
		Outline tbh = tailHistory.swapWithHistory(getTailBoard());
		getNoseBoard().setPoints(nbh.getPoints());
		getTailBoard().setPoints(tbh.getPoints());
		updateBoards();

		resetHandles();
		noseBackup = null;
		tailBackup = null;

		getCurrentBoard().recalculate();
		getCurrentBoard().notifyChanged();
		frame.getUnitFormat().refreshLabels();
		repaint();
	}

	@Override
	public void redo() {
		Outline nbh = noseHistory.exchangeState(getNoseBoard());
		Outline tbh = tailHistory.exchangeState(getTailBoard());
		getNoseBoard().setPoints(nbh.getPoints());
		getTailBoard().setPoints(tbh.getPoints());
		updateBoards();

		resetHandles();
		noseBackup = null;
		tailBackup = null;

		getCurrentBoard().recalculate();
		getCurrentBoard().notifyChanged();
		frame.getUnitFormat().refreshLabels();
		repaint();
	}
}
