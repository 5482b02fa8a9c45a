package hui.surf.editor;

import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.model.shape.SliceOverlay;
import hui.surf.curve.BezierNode;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.CubicSpline;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;
import hui.surf.app.ShaperApp;
import hui.surf.util.ImperialUnits;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Editor panel that shows the board's curves and lets the user drag their points.
 */
public class BoardEditor3 extends BasePanel {
    /**
     * Toggled by the B key; when false, paint skips the bottom curve.
     */
    private boolean showLowerCurve = true;
    
    /**
     * When true and a thickness curve exists, paint traces thickness plus bottom height across the
     * board.
     */
    private boolean showDifferenceCurve = false;

    /**
	 * Model x coordinate of the last mouse move.
	 */
	private double mouseX;
	
	/**
	 * Screen y coordinate of the last mouse move.
	 */
	private double mouseY;
	
	/**
	 * History stack for this editor.
	 */
	private UndoManager history;
	
	/**
	 * Curve that we are actively editing.
	 */
	private Outline board;
	
	private Outline spareBoard;
	
	/**
	 * Constructor for creating an <code>Editor</code>.
	 */
	public BoardEditor3 (ShaperFrame2 appFrame) {
		super(appFrame);
		// The board-change handlers registered next clear this history, so it has to exist first.
		history = new UndoManager(appFrame);
		addBoardListeners(appFrame);
		// Sets the first view and builds the edited curve from the slices; with no board the view
		// stays null.
		fitCurveToFrame(appFrame);
		addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				
				// Arrows act only with a board loaded, in priority order: move the ghost while G
				// is held, then move the selection, then scale rocker in the rocker modes, and
				// otherwise nudge the view.
				if (isArrowKey(keyCode) && getCurrentBoard() != null) {
					if (ghostKey && getFrame().isGhostShown()) {
						moveGhost(keyCode, getGhostOffset(), getView().getInverseTransform());
						repaint();
					} else if (selection != null) {
						// Only the first key move after the flag is cleared pushes a snapshot, so
						// a run of arrow presses undoes as one step; the flag is cleared by
						// mousePressed, resetDragState and a new board.
						if (! undoPushed) {
							undoPushed = true;
							undoSnapshot = (Outline) board.clone();
							history.pushState(undoSnapshot);
						}
						selection.moveByKey(keyCode, getView());
						getFrame().getUnitFormat().refreshLabels();
						repaint();
					} else if (frame.getEditMode() == EditorConstants.EditMode.NOSE_ROCKER || frame.getEditMode() == EditorConstants.EditMode.TAIL_ROCKER) {
						if (keyCode == KeyEvent.VK_UP    || keyCode == KeyEvent.VK_KP_UP
						 || keyCode == KeyEvent.VK_DOWN  || keyCode == KeyEvent.VK_KP_DOWN) {
							if (! undoPushed && (frame.getEditMode() == EditorConstants.EditMode.NOSE_ROCKER || frame.getEditMode() == EditorConstants.EditMode.TAIL_ROCKER)) {
								undoPushed = true;
								undoSnapshot = (Outline) board.clone();
								history.pushState(undoSnapshot);
							}
							// Up scales by 1.01 and down by 0.99, with true passed in nose mode
							// and false in tail mode; one up then one down gives 1.01 × 0.99 =
							// 0.9999, so the steps do not exactly cancel.
							if (frame.getEditMode() == EditorConstants.EditMode.NOSE_ROCKER) {
								if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
									getCurrentBoard().scaleRocker(1.01, true);
								} else {
									getCurrentBoard().scaleRocker(0.99, true);
								}
								frame.setModified(true);
								frame.updateViews();
								repaint();
							}
							if (frame.getEditMode() == EditorConstants.EditMode.TAIL_ROCKER) {
								if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
									getCurrentBoard().scaleRocker(1.01, false);
								} else {
									getCurrentBoard().scaleRocker(0.99, false);
								}
								frame.setModified(true);
								frame.updateViews();
								repaint();
							}
						}
					} else {
						// With nothing selected, left and right shift the visible range and up and
						// down shift the value offset.
						if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT) {
							getView().nudgeRange(false);
						} else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT) {
							getView().nudgeRange(true);
						} else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
					        getView().nudgeValue(true);
						} else if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
							getView().nudgeValue(false);
					    }
						repaint();
					} 
				} else if (keyCode == KeyEvent.VK_G) {
					ghostKey = true;
					repaint();
				} else if (keyCode == KeyEvent.VK_N) {
					noseKey = true;
				} else if (keyCode == KeyEvent.VK_T) {
					tailKey = true;
				} else if (keyCode == KeyEvent.VK_I) {
					imageKey = true;
				} else if (keyCode == KeyEvent.VK_0) {
					// Dropping the offset resets the ghost position, since getGhostOffset
					// recreates an identity transform.
					ghostOffset = null;
					repaint();
				}
			}  
			
			@Override
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();
				char keyChar = e.getKeyChar();
				
				// Z, P and U all toggle panning.
				if (keyCode == KeyEvent.VK_Z) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, BoardEditor3.this);
				} else if (keyChar == '+' || keyChar == '=') {
					// With zoom locked, zoomFactor is the fraction of the board length shown, so +
					// shrinks it by 0.025 with any modifier or by 0.005 otherwise; from 0.06 a
					// step of 0.025 gives 0.035, which is clamped to 0.05.
					if (zoomLocked) {
						if (e.getModifiersEx() > 0) {
							zoomFactor -= 0.025;
						} else {
							zoomFactor -= 0.005;
						}
						if (zoomFactor < 0.05) {
							zoomFactor = 0.05;
						}
						updateZoomCurve();
						repaint();
					} else {
						BoardToolBar.applyAction(BoardToolBar.BoardAction.IN, BoardEditor3.this);
						repaint();
					}
				} else if (keyChar == '-' || keyChar == '_') {
					// Minus widens the window by the same steps, with no upper limit.
					if (zoomLocked) {
						if (e.getModifiersEx() > 0) {
							zoomFactor += 0.025;
						} else {
							zoomFactor += 0.005;
						}
						updateZoomCurve();
						repaint();
					} else {
						BoardToolBar.applyAction(BoardToolBar.BoardAction.OUT, BoardEditor3.this);
						repaint();
					}
				} else if (keyCode == KeyEvent.VK_R) {
					if (e.isShiftDown() && e.isControlDown()) {
						// nothing to do for Ctrl+Shift+R
					} else {
						// With zoom locked, R anchors the window at the board's far end.
						if (zoomLocked) {
							alignRight = true;
					    	updateZoomCurve();
						} else {
							BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_RIGHT, BoardEditor3.this);
							repaint();
						}
					}
				} else if (keyCode == KeyEvent.VK_L) {
					if (zoomLocked) {
						alignRight = false;
						updateZoomCurve();
						repaint();
					} else {
						BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_LEFT, BoardEditor3.this);
						repaint();
					}
				} else if (keyCode == KeyEvent.VK_A) {
					selectAdjacent(true);
				} else if (keyCode == KeyEvent.VK_D) {
					selectAdjacent(false);
				} else if (keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_W) {
					if (selection != null) {
						cycleHandle();
						repaint();
					} 
				} else if (keyCode == KeyEvent.VK_G) {
					ghostKey = false;
					repaint();
				} else if (keyCode == KeyEvent.VK_N) {
					noseKey = false;
				} else if (keyCode == KeyEvent.VK_T) {
					tailKey = false;
				} else if (keyCode == KeyEvent.VK_I) {
					imageKey = false;
				} else if (keyCode == KeyEvent.VK_P) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, BoardEditor3.this);
				} else if (keyCode == KeyEvent.VK_U) {
					BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, BoardEditor3.this);
				} else if (keyCode == KeyEvent.VK_B) {
					showLowerCurve = ! showLowerCurve;
					repaint();
				}
				
				// The range VK_LEFT to VK_DOWN covers only the four main arrow keys; keypad arrow
				// codes fall outside it, so releasing them does not recalculate the board.
				if (selection != null && keyCode >= KeyEvent.VK_LEFT && keyCode <= KeyEvent.VK_DOWN) {
					getCurrentBoard().recalculate();
					getCurrentBoard().recalculate();
					// The slice panel refresh is bracketed by board recalculations, and the views
					// are updated after both.
					getFrame().getPanelTabs().getSlicePanel().refreshSlices();
					getCurrentBoard().recalculate();
					frame.updateViews();
					repaint();
				}
			}  
			
		});
	}
	
	@Override
	public int getEditorType() {
		return 1;
	}
	
	@Override
	public ViewTransform getHomeView() {
		return buildFullView(true);
	}

	@Override
	public ViewTransform getView() {
		return view;
	}
	
	@Override
	public void setView (ViewTransform c) {
		view = c;
	}
	
	@Override
	public ViewTransform getPanView() {
		return panView;
	}
	
	@Override
	public void setPanView (ViewTransform c) {
		panView = c;
	}
	
	/**
	 * Lets the next arrow-key move push a fresh undo snapshot.
	 */
	public void resetDragState() {
		undoPushed = false;
	}
	
	/**
	 * For length L and factor z, a left-aligned window spans [-0.02L, zL] and a right-aligned one
	 * spans [(1-z)L, 1.02L]; with L = 200 and z = 0.5 these are [-4, 100] and [100, 204].
	 */
	void updateZoomCurve() {
		Board currentBoard = getFrame().getBoard();
		if (currentBoard == null) {
			return;
		}
		double x0, x1;
		double length = currentBoard.getLength();
		
		if (alignRight) {
		    x0 = (1.0 - zoomFactor) * length;
		    x1 = length * 1.02;
		} else {
		    x0 = -0.02 * length;
		    x1 = length * zoomFactor;
		}
		setView(new ViewTransform(0, new double[] {x0, x1}, 0, true, frame.getNoseDirection()));
	}
	
	/**
	 * This method recalculates the current curve.
	 */
	public void refreshCurve() {
		fitCurveToFrame(getFrame());
	}

	void fitCurveToFrame (ShaperFrame2 frame) {
		if (frame.getBoard() == null) {
			setView((ViewTransform) null);
			return;
		}
		
		// A fixed scale centres the board in a window 300 units wide plus 15 on each side; with
		// length 180 the margin is (300 - 180) / 2 + 15 = 75, giving the range [-75, 255].
		if (frame.isFixedScale()) {
		    double length    = frame.getBoard().getLength();
		    double fullWidth = 300;
		    double margin    = (fullWidth - length) / 2.0 + 15.0;
		    
			setView(new ViewTransform(0, new double[] {-margin, margin + length}, 0, true, frame.getNoseDirection()));
		} else {
			setView(buildFullView(true));
		}
		// Replaces the board field with a new object, so clones taken earlier, such as the
		// baseline and undo snapshots, stay detached from it.
		rebuildBoardFromCurve();
		repaint();
	}
	
	private void addBoardListeners(final ShaperFrame2 frame) {
		// A new board clears selections and drag state, refits and rebuilds the curve, then takes
		// a fresh baseline; refreshCurve must run before the clone because it replaces the board
		// field.
		frame.getBoardModel().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				selection = null;
				pointSelection  = null;
				guideSelection   = null;
				
				undoPushed = false;
				undoSnapshot = null;
				refreshCurve();
				baseline = (Outline) board.clone();
				imageTransform = null;
				history.clearHistory();
			}
			
		});
		
		// A length change resets undo and the image transform but keeps the baseline and
		// selections.
		frame.getBoardModel().addPropertyChangeListener("boardLengthModified", new PropertyChangeListener() {
		
			@Override
			public void propertyChange(PropertyChangeEvent evt) {				
				undoPushed = false;
				undoSnapshot = null;
				
				imageTransform = null;
				history.clearHistory();
				refreshCurve();
			}

		});
		
		frame.getBoardModel().addPropertyChangeListener("ghostBoardChanged", new PropertyChangeListener() {
		
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				ghostOffset = null;
			}

		});		
		
		frame.getBoardModel().addPropertyChangeListener("imageBoardChanged", new PropertyChangeListener() {
		
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				imageTransform = null;
			}

		});
		
		frame.getBoardModel().addPropertyChangeListener("noseDirectionChanged", new PropertyChangeListener() {
		
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Tries to build a view; if there is still none because no board is loaded, there
				// is nothing to mirror.
				if (getView() == null) {
					refreshCurve();
				}
				if (getView() == null) {
					return;
				}
				getView().setMirrored(frame.getNoseDirection());
				repaint();
			}

		});

	}
	
	public void trimCurrentBoard() {
		// The frame must be a BoardEditor, otherwise this cast throws ClassCastException.
		trimBoard((BoardEditor) getFrame());
	}
	
	public void trimBoard(BoardEditor editor) {
		if (editor.getBoard() == null) {
			return;
		}
		Outline outline = board;
		
		int nPoints = outline.getPoints().size();
		// Refits the spline from the interior points only, leaving out the first and last; with 6
		// points it uses indices 1 to 4 and marks them as start and end, and with fewer than 2
		// points subList throws.
		outline.setSegment(CubicSpline.fromCurves(outline.getPoints().subList(1, nPoints - 1)));
		
		outline.setStartIndex(1);
		outline.setEndIndex(nPoints - 2);
		outline.setFixed(true);
		
		Iterator iterator = outline.getSegment().getSegments().iterator();
		while (iterator.hasNext()) {
			ShaperApp.logger.info("" + iterator.next());
		}
		
		getBoard().refresh();
	}
    
	/*
	 * The following methods give the GUI event handlers the API
	 * to access the dimensions of the current board.
	 */
	
	public Outline getBoard() {
		// Returns null whenever no board is loaded, even if the field still holds an earlier
		// curve.
		if (getCurrentBoard() == null) {
			return null;
		}
		return board;
	}

	public double getBoardLength() {
		// Throws NullPointerException when no board is loaded.
		return getBoard().getLength();
	}
	
	/**
	 * Created lazily as identity; arrow moves while G is held change it, and paint applies it to
	 * the ghost curves.
	 */
	private AffineTransform getGhostOffset() {
		if (ghostOffset == null) {
			ghostOffset = new AffineTransform();
		}
		return ghostOffset;
	}
	
	/**
	 * Paints the grid, the board image, the curves and their handles.
	 *
	 * @param g Graphics reference
	 */
	@Override
	public void paint (Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		frame.prepareGraphics(g2d);
		
		drawGrid(g2d);
		if (getFrame().isMouseLineShown()) {
			drawMouseLine(mouseY, g2d);
		}
		if (getFrame().isImageShown() && getFrame().getBoardImage() != null) {
			// This first image draw uses screen pixels at the panel origin and runs even without a
			// board; the second draw further down places the image with the board-fitted
			// transform.
			g2d.drawImage(getFrame().getBoardImage().getImage(), new AffineTransform(1f, 0f, 0f, 1f, 0f, 0f), null);
		}
			
		drawBackground(g2d);
		drawRulers(g2d, getView());
		drawTickMarks(g2d);
		
		if (getBoard() == null) {
			return;
		}
		
		// Any reported board error replaces the whole drawing with this message.
		if (getFrame().getErrorCount() > 0) {
			drawMessage(g2d, "The board has errors. Use the Slices menu (Bad Points Check) to fix them.");
			return;
		}
		
		if (getView() == null) {
			refreshCurve();
		}
		if (getFrame().isImageShown() && getFrame().getBoardImage() != null) {
			g2d.drawImage(getFrame().getBoardImage().getImage(), getImageTransform(), null);
		}

		// Drawn only when feature "6" is present and the areaLabels preference, which defaults to
		// true, is set.
		if (ShaperApp.hasFeature("6") && frame.getPreferences().getBoolean("areaLabels", true)) {
			drawBalancePoint(g2d, 1);
		}
		
		if (frame.isOutlineShapeShown()) {
			drawShape(getView().getTransformFor(getWidth(), getHeight()).createTransformedShape(getOutlineShape(getBoard())), g2d);
		}
		
		// -- draw the line at the mouse position
		
		drawCrossLine(mouseX, getCurrentBoard().getBottomAt(mouseX), g2d, getView().getTransformFor(getWidth(), getHeight()), 1);
		
		// The first paint after a reset takes the current curve as the baseline that is drawn for
		// comparison.
		if (baseline == null) {
			baseline = (Outline) getBoard().clone();
		}

		if (frame.isFixedScale()) {
			drawScale(g2d, getView().getTransformFor(getWidth(), getHeight()).getScaleX());
		}

		if (getFrame().isBaselineShown()) {
			drawCurve(baseline, getView().getTransformFor(getWidth(), getHeight()), g2d, false, baselineColor);
		}
		
		if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()) {
			AffineTransform transform = getView().getTransformFor(getWidth(), getHeight());
			// Concatenating applies the ghost offset in model coordinates before the view maps
			// them to the screen.
			transform.concatenate(getGhostOffset());
			
			drawCurve(getCurrentBoard().getGhostBoard().getDeck(), transform, g2d, ghostKey, ghostColor);
			drawCurve(getCurrentBoard().getGhostBoard().getBottom(), transform, g2d, ghostKey, ghostColor);	
		}
		
		AffineTransform transform = getView().getTransformFor(getWidth(), getHeight());
		new SliceOverlay(getCurrentBoard()).draw(g2d, transform);
		drawAxes(g2d);
		
		g2d.setColor(Color.GRAY);
		Board activeBoard = getCurrentBoard();
		// Gray reference line along y = 0, from the nose at x = 0 to the board length.
		g2d.draw(new Line2D.Double(transform.transform(new Point2D.Double(0, 0), null), transform.transform(new Point2D.Double(activeBoard.getLength(), 0), null)));
		Curve thickness = activeBoard.getThicknessCurve();

		if (showDifferenceCurve && thickness != null) {
		    Curve lower = activeBoard.getBottom();
		    double x = 0;
		    double[] location = new double[] {x, thickness.valueAt(x) + lower.valueAt(x)};
		    transform.transform(location, 0, location, 0, 1);
		    
		    // Samples every 0.2 units and joins consecutive samples with straight lines; the last
		    // segment ends at the final sample below the length.
		    for (double nextX = 0.2; nextX < activeBoard.getLength(); nextX += 0.2) {
		        double[] previousLocation = location;
		        location = new double[] {nextX, thickness.valueAt(nextX) + lower.valueAt(nextX)};
		        transform.transform(location, 0, location, 0, 1);
		        g2d.draw(new Line2D.Double(previousLocation[0], previousLocation[1], location[0], location[1]));
		    }
		}  

		drawCurve(getCurrentBoard().getDeck(), transform, g2d, false, Color.GRAY);
		if (showLowerCurve) {
		    drawCurve(getCurrentBoard().getBottom(), transform, g2d, false, Color.GRAY);
		}
		drawHandles(g2d);
		
		// Guide points use the view's stored transform rather than one sized to this panel.
		drawGuidePoints(getBoard().getProfile(), getView().getTransform(), g2d);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (frame.getBoard() == null) {
			return;
		}
		if (getView() == null) {
			refreshCurve();
		}
		AffineTransform transform;
		
		// A view that carries its own size uses that size; otherwise the panel's current size is
		// used.
		if (getView().getViewSize() != null) {
			transform = getView().getInverseTransform();
		} else {
			transform = getView().getInverseTransformFor(getWidth(), getHeight());
		}
		// mouseY stays in screen pixels for the mouse line, while mouseX is converted to model
		// units for the cross line.
		mouseY = e.getY();
		Point2D pt = transform.transform(e.getPoint(), null);
		mouseX = pt.getX();
		
		EditorConstants.LengthUnit unit = frame.getLengthUnit();
		// Feet-and-inch units split x into feet and an inch remainder, and show y as total inches.
		if (unit == EditorConstants.LengthUnit.FT_IN || unit == EditorConstants.LengthUnit.FT_IN_DEC) {
			readoutX = ImperialUnits.formatFeet(pt.getX());
			readoutXInches = ImperialUnits.formatInchRemainder(pt.getX());
			readoutY = ImperialUnits.formatTotalInches(pt.getY());
		} else {
			readoutX = UnitFormat.formatWithUnit(pt.getX(), unit);
			readoutY = UnitFormat.formatWithUnit(pt.getY(), unit);
		}
		
		readoutZ = "0";
		
		repaint();
	}
			
	@Override
	public void mousePressed (MouseEvent e) {
		switch (frame.getEditMode()) {
		case NORMAL:
			
			if (getView() == null) {
				refreshCurve();
			}
			// A press starts a new gesture, so the next arrow move pushes its own snapshot.
			undoPushed = false;
			guideSelection = null;
			// Control handles take priority, then curve points, and guide points only when neither
			// is hit.
			pickHandle(e, board, selection);
			
			// check control points first, then curve points, then 
			// guide points
			if (selection == null) {
				pickPoint(e, getBoard(), getView());
				if (pointSelection == null) {
				    pickGuidePoint(e, getBoard(), getView());
				}
			}
			repaint();
			break;
		case ZOOM:
			// The zoom rectangle runs from this press to the last drag position and is applied on
			// release.
			zoomStart = e.getPoint();
			break;
		case ADD_GUIDE_POINT:
			if (getView() == null) {
				refreshCurve();
			}
			addGuidePoint(e.getPoint(), getBoard(), getView());
			repaint();
			break;
		
		}
	}

	@Override
	public void mouseDragged (MouseEvent e) {
		switch (frame.getEditMode()) {
		case NORMAL:
			// Only drags with the left button held move anything.
			if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != InputEvent.BUTTON1_DOWN_MASK) {
				return;
			}
			
			if (guideSelection != null) {
				if (getView() == null) {
					refreshCurve();
				}
				guideSelection.getPoint().setLocation(getView().getInverseTransform().transform(e.getPoint(), null));
				getFrame().guidePointsChanged();
				repaint();
			} else if (selection != null) {
				if (getView() == null) {
					refreshCurve();
				}
				// The snapshot is taken on the first drag event only, so it holds the state from
				// before the whole drag.
				if (dragging == false) {
					dragging = true;
					undoSnapshot = (Outline) board.clone();
				}
				selection.dragTo(e.getPoint(), getView());
				double x = getView().getInverseTransform().transform(e.getPoint(), null).getX();
				
				EditorConstants.LengthUnit unit = frame.getLengthUnit();
				readoutX = UnitFormat.formatWithUnit(x, unit);
				readoutZ = UnitFormat.formatWithUnit(x, unit);
				readoutY = "0";
				getFrame().getUnitFormat().refreshLabels();
				repaint();
			} else if (pointSelection != null) {
				if (getView() == null) {
					refreshCurve();
				}
				if (dragging == false) {
					dragging = true;
					undoSnapshot = (Outline) board.clone();
				}
				pointSelection.dragTo(e.getPoint(), getView());
				Point2D pt = getView().getInverseTransform().transform(e.getPoint(), null);
				
				EditorConstants.LengthUnit unit = frame.getLengthUnit();
				// A point drag shows the model x as X and the model y as Z.
				readoutX = UnitFormat.formatWithUnit(pt.getX(), unit);
				readoutZ = UnitFormat.formatWithUnit(pt.getY(), unit);
				readoutY = "0";

				getFrame().getUnitFormat().refreshLabels();
				repaint();
			}
			break;
		case ZOOM:
			zoomEnd = e.getPoint();
			repaint();
			break;
		}
	}
	
	@Override
	public void mouseReleased (MouseEvent e) {
		// The image-calibration keys take precedence over the edit mode; the clicked screen point
		// is mapped back into image coordinates, and a non-invertible transform leaves the point
		// unchanged.
		if (noseKey && getFrame().getBoardImage() != null && getBoard() != null) {
			if (getView() == null) {
				refreshCurve();
			}
			try {
				getFrame().getBoardImage().setNosePoint(getImageTransform().inverseTransform(e.getPoint(), null));
			} catch (NoninvertibleTransformException ex) {
			}
			updateImageTransform();
			repaint();
			return;
		}
		if (tailKey && getFrame().getBoardImage() != null && getBoard() != null) {
			if (getView() == null) {
				refreshCurve();
			}
			try {
				getFrame().getBoardImage().setTailPoint(getImageTransform().inverseTransform(e.getPoint(), null));
			} catch (NoninvertibleTransformException ex) {
			}
			updateImageTransform();
			repaint();
			return;
		}
		if (imageKey && getFrame().getBoardImage() != null && getBoard() != null) {
			if (getView() == null) {
				refreshCurve();
			}
			try {
				if (e.getModifiersEx() > 0) {
					getFrame().getBoardImage().setNosePoint(getImageTransform().inverseTransform(e.getPoint(), null));
				} else {
					getFrame().getBoardImage().setTailPoint(getImageTransform().inverseTransform(e.getPoint(), null));
				}
			} catch (NoninvertibleTransformException ex) {
			}
			updateImageTransform();
			repaint();
			return;
		}
		switch (frame.getEditMode()) {
		
		case NORMAL:
				
			// Guide point drags are reported and mark the board modified only on release.
			if (guideSelection != null) {
				getFrame().guidePointsChanged();
				getFrame().setModified(true);
			}
			
			if (dragging) {
				dragging = false;
				boolean flag = true;
				
				if (selection != null) {
					// revert the drag if the curve became invalid or the mouse
					// was released on the border of the panel
					if (!((Curve) getBoard()).isValid()
							|| 1 >= e.getX() || e.getX() >= getWidth() - 1
							|| 1 >= e.getY() || e.getY() >= getHeight() - 1) {
						flag = false;
					}
					
					CubicBezier curve = selection.getBezier();
					// Accepted node drags are written back to their slice with the bottom height
					// removed.
					if (flag && curve != null && curve instanceof BezierNode) {
						alignPointToCurve ((BezierNode)curve);
					}
				}
				
				// An accepted drag pushes the pre-drag snapshot; a rejected one puts the
				// snapshot's points back and is not recorded.
				if (flag) {
					if (undoSnapshot != null) {
						history.pushState(undoSnapshot);
					}
					getCurrentBoard().recalculate();
					getFrame().getPanelTabs().getSlicePanel().refreshSlices();
					getCurrentBoard().recalculate();
					frame.updateViews();
				} else {
					if (undoSnapshot != null) {
						board.setPoints(undoSnapshot.getPoints());
					}
					resetHandles();
					repaint();
				}

			}
			break;
		
		case ZOOM:
			if (zoomEnd != null) {
				ViewTransform c = getView();
				
				if (c == null) {
					refreshCurve();
					c = getView();
				}
				if (c != null) {
					Rectangle2D zoomRectangle = zoomRect(zoomStart.getX(), zoomStart.getY(), zoomEnd.getX(), zoomEnd.getY(), getWidth(), getHeight());
					double[] rect = new double[] {zoomRectangle.getX(), zoomRectangle.getY(), zoomRectangle.getX() + zoomRectangle.getWidth(), zoomRectangle.getY() + zoomRectangle.getHeight()};
					// Converts both screen corners to model units; the new view takes their x
					// values as its range and the midpoint of their y values as its offset, so
					// corner y values 2 and 6 give offset 4.
					c.getInverseTransform().transform(rect, 0, rect, 0, 2);
					
					double offset = (rect[1] + rect[3]) / 2.0;
					setView(new ViewTransform(0, new double [] {rect[0], rect[2]}, offset, true, frame.getNoseDirection()));
				}
			}
			dragging = false;
			zoomEnd = null;
			frame.resetEditMode();
			repaint();
			break;
		
		case ADD_POINT:
			if (getBoard() != null) {
				// The snapshot is pushed before the point is added, so a single undo removes it.
				saveUndo();
				addPoint(e.getPoint(), getBoard(), getView(), false);
			}
			frame.resetEditMode();
			break;
		}
	}
	
	/**
	 * Rebuilt on every call, so it follows the current view and panel size.
	 */
	AffineTransform getImageTransform() {
		updateImageTransform();
		return imageTransform;
	}
	
	void updateImageTransform() {
		if (getFrame().getBoardImage() == null || getBoard() == null) {
			imageTransform = null;
			return;
		}
		if (getView() == null) {
			refreshCurve();
		}
		// Cloning keeps preConcatenate from changing the transform object returned by the image;
		// the result maps image coordinates to model units and then to the screen.
		AffineTransform xform = (AffineTransform) getFrame().getBoardImage().getTransform(getCurrentBoard(), 1).clone();
		xform.preConcatenate(getView().getTransformFor(getWidth(), getHeight()));
		imageTransform = xform;
	}
	

	@Override
	public void resetState() {
		// Unlocks zoom, reverts to left alignment and keeps the current view as the pan view
		// before refitting.
		zoomLocked = false;
		alignRight = false;
		setPanView(getView());
		refreshCurve();
		repaint();
	}
	
	/**
	 * Pushes a copy of the edited curve onto the history stack.
	 */
	@Override
	public void saveUndo() {
		if (board != null) {
			history.pushState((Outline) board.clone());
		}
	}

	@Override
	public void onUpdate() {
		// not used here
	}
	
	/**
	 * Restore the previous spline from the history stack.
	 */
	@Override
	public void undo() {
		// Takes the points of the earlier state into the current curve and drops any pending drag
		// snapshot, then recalculates the board and refreshes the slices as an accepted drag does.
		Outline curve = history.swapWithHistory(board);
		board.setPoints(curve.getPoints());
		resetHandles();
		undoSnapshot = null;

		getCurrentBoard().recalculate();
		getFrame().getPanelTabs().getSlicePanel().refreshSlices();
		getCurrentBoard().recalculate();
		frame.updateViews();
		repaint();
	}
	
	@Override
	public void redo() {
		// Mirrors undo, taking the points from the state returned by exchangeState.
		Outline curve = history.exchangeState(board);
		board.setPoints(curve.getPoints());
		resetHandles();
		undoSnapshot = null;

		getCurrentBoard().recalculate();
		getFrame().getPanelTabs().getSlicePanel().refreshSlices();
		getCurrentBoard().recalculate();
		frame.updateViews();
		repaint();
	}

	public void rebuildBoardFromCurve() {
		if (getCurrentBoard() == null || getCurrentBoard().getBottom() == null) {
			return;
		}

		Curve lower = getCurrentBoard().getBottom();
		Curve newCurve = new Curve(lower.getLength(), 3);
		
		List<Slice> slices = getCurrentBoard().getSlices();
		List<BezierNode> nodes = new ArrayList<BezierNode>(5);
		
		// Creates one node per interior slice, skipping the first and last, at the slice's x
		// position; the slice node's height is made absolute by adding the bottom height there, so
		// 1.0 over a bottom at 2.5 gives 3.5.
		for (int i = 1; i < slices.size() - 1; i++) {
			Slice slice = slices.get(i);
			double y0   = slice.getNode().getAnchor().getY();
			double x    = slice.getX2();
			double y    = y0 + lower.valueAt(slice.getX2());
			Point2D.Double newLocation = new Point2D.Double(x, y);
			nodes.add(new BezierNode(newLocation, slice));
		}
		newCurve.setPoints(nodes);
		board = newCurve;
	}
	
	/**
	 * Reverses the offset used by rebuildBoardFromCurve: a node at 3.5 over a bottom at 2.5 moves
	 * the slice node to height 1.0, keeping the slice node's own x.
	 */
	private void alignPointToCurve (BezierNode point) {
		Slice slice  = point.getHandle();
		double y = point.getAnchor().getY();
		double z = getCurrentBoard().getBottom().valueAt(slice.getX2());
		final CubicBezier c = (CubicBezier)slice.getNode().clone();
		Point2D newLocation = new Point2D.Double(c.getAnchor().getX(), y - z);
		slice.setNodeLocation(newLocation);
	}
	
}
