package hui.surf.editor;

import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.GridPoint;
import hui.surf.curve.GridPointList;
import hui.surf.curve.Outline;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.gcode.Board;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Base of the 2D views that show a board curve and let the user change it with the mouse and
 * the keys. It keeps the view (the mapping of model centimetres onto the panel), the saved pan
 * view, the picked point, handle or guide point, the undo snapshot and the key states shared by
 * the editors, and it draws the parts every editor shows: grid, rulers, curves, handles and the
 * cursor readout.
 */
public abstract class EditorPanel extends JPanel implements MouseListener, MouseMotionListener, Printable {

	private static final long serialVersionUID = 1L;

	/** Pixel distance within which a press picks a point, a handle or a guide point. */
	public static final int HIT_RADIUS = 5;

	/** Half the size in pixels of the marks drawn for anchors, handles and guide points. */
	public static final int MARK_SIZE = 3;

	/** The smallest distance in pixels between two labelled ruler marks. */
	static final int RULER_SPACING = 50;

	/** Height in pixels of the rulers along the panel edges. */
	static final int RULER_SIZE = 16;

	/** The main window, or null for a panel built without one. */
	protected ShaperFrame2 frame;

	/** The view shown now; null until a board has been fitted. */
	protected ViewTransform view;

	/** The view saved by resetState, which the toolbar's pan action returns to. */
	protected ViewTransform panView;

	/** Undo history of the curve this panel edits, or null when the panel keeps none. */
	protected UndoManager undoManager;

	/** True while a point or handle is being dragged. */
	protected boolean dragging;

	/** True once a run of arrow key nudges has pushed its one undo step. */
	protected boolean undoPushed;

	/** Copy of the edited curve taken before a drag or nudge, pushed to the undo history. */
	protected Outline undoSnapshot;

	/** Copy of the curve as it was when the board was set, drawn for comparison. */
	protected Outline baseline;

	protected Color baselineColor = PrefKey.COLOR_SILVER;

	protected Color ghostColor = PrefKey.COLOR_TEAL;

	/** True while G is held: the arrow keys then move the ghost board. */
	protected boolean ghostKey;

	/** True while N, T or I is held: a click then sets the image's nose or tail point. */
	protected boolean noseKey, tailKey, imageKey;

	/** Offset of the ghost board in model units; null stands for none. */
	protected AffineTransform ghostOffset;

	/** Maps the board image onto the panel; rebuilt when the view or the image changes. */
	protected AffineTransform imageTransform;

	/** When true, + and - change zoomFactor and R and L anchor the view at one end. */
	protected boolean zoomLocked;

	/** Fraction of the board length shown while the zoom is locked. */
	protected double zoomFactor = 1.0;

	/** With the zoom locked, true anchors the view at the tail end instead of the nose. */
	protected boolean alignRight;

	/** Cursor position texts shown by drawReadout, in the display unit. */
	protected String readoutX, readoutXInches, readoutY, readoutZ;

	/** The picked anchor or handle, which drags and arrow keys move. */
	protected SelectedPoint selection;

	/** The anchor picked by pickPoint. */
	protected SelectedPoint pointSelection;

	/** The picked guide point. */
	protected GuidePoint guideSelection;

	/** Corners of the zoom rectangle dragged in ZOOM mode, in pixels. */
	protected Point zoomStart, zoomEnd;

	/** True when the last toolbar move was up or down, false for left or right. */
	protected boolean verticalMove;

	/** The curve the last saveUndo was taken from, which undo and redo restore. */
	private Outline undoOutline;

	/**
	 * Builds a panel for the given main window. The panel listens to its own mouse events and
	 * takes the keyboard focus.
	 */
	public EditorPanel(ShaperFrame2 frame) {
		this.frame = frame;
		addMouseListener(this);
		addMouseMotionListener(this);
		setFocusable(true);
	}

	public EditorPanel() {
		// Without a frame, getCurrentBoard is null, lengths show in centimetres and arrow steps
		// are one pixel.
		this(null);
	}

	public ShaperFrame2 getFrame() {
		return frame;
	}

	/**
	 * The board of the main window, or null when no board is open.
	 */
	public Board getCurrentBoard() {
		return frame == null ? null : frame.getBoard();
	}

	/**
	 * The board of the main window as it stands, for panels whose getCurrentBoard first applies
	 * their own fields to it (the Machine Parameters tab); null when no board is open.
	 */
	public Board getOtherBoard() {
		// Subclasses that override getCurrentBoard leave this method alone, so it still returns
		// the frame's own board.
		return frame == null ? null : frame.getBoard();
	}

	// === VIEW ===============================================================

	public ViewTransform getView() {
		return view;
	}

	public void setView(ViewTransform view) {
		this.view = view;
	}

	public ViewTransform getPanView() {
		return panView;
	}

	public void setPanView(ViewTransform panView) {
		this.panView = panView;
	}

	/**
	 * The view that fits the whole board, which the editors start from.
	 */
	public ViewTransform getHomeView() {
		return buildFullView(true);
	}

	/**
	 * Builds a horizontal view over the board length with 5% to spare at each end: a board of
	 * 200 shows -10 to 210. Null when no board is open.
	 *
	 * @param verticalUp true when model y grows upward on the screen
	 */
	public ViewTransform buildFullView(boolean verticalUp) {
		Board board = getCurrentBoard();
		if (board == null) {
			return null;
		}
		double length = board.getLength();
		// frame is non-null here, because getCurrentBoard returns null without a frame.
		return new ViewTransform(ViewTransform.HORIZONTAL, new double[] { -0.05 * length, 1.05 * length }, 0.0,
				verticalUp, frame.getNoseDirection());
	}

	/**
	 * Locks or frees the zoom: while locked, + and - change the shown fraction of the board and
	 * R and L anchor the view at the tail or the nose.
	 */
	public void setZoomLocked(boolean locked) {
		zoomLocked = locked;
	}

	/**
	 * Returns a view of the same scale moved so that the board's end on the chosen screen side
	 * sits 2% of the view width inside the panel edge. A flipped view (nose direction) shows the
	 * model's start on the right.
	 *
	 * @param right true to align on the right screen edge, false for the left one
	 * @param v the view to move
	 * @param bounds the board's extent in model units
	 */
	public ViewTransform alignView(boolean right, ViewTransform v, Rectangle2D bounds) {
		if (v == null || bounds == null) {
			return v;
		}
		// The width is kept, so the aligned view has the same scale.
		double width = v.range[1] - v.range[0];
		double margin = 0.02 * width;
		double[] range;
		// Example: width 100 gives a margin of 2. With bounds 0..200 the range is 102..202 in this
		// branch, or -2..98 in the other.
		if (right == v.isMirrored()) {
			range = new double[] { bounds.getMaxX() + margin - width, bounds.getMaxX() + margin };
		} else {
			range = new double[] { bounds.getMinX() - margin, bounds.getMinX() - margin + width };
		}
		ViewTransform aligned = new ViewTransform(v.orientation, range, v.value, v.verticalUp, v.offset, v.mirrored);
		// The constructor above does not take extraTransform, so it is copied across by hand.
		aligned.extraTransform = v.extraTransform;
		return aligned;
	}

	/**
	 * The board's extent in model units: its length along x and its width around the centre
	 * line along y. Null when no board is open.
	 */
	public Rectangle2D getBoardBounds() {
		Board board = getCurrentBoard();
		if (board == null) {
			return null;
		}
		// y starts at -width/2, which puts the board's centre line at y = 0.
		return new Rectangle2D.Double(0, -board.getWidth() / 2.0, board.getLength(), board.getWidth());
	}

	/**
	 * Called by the toolbar before it moves the view: true for up and down, false for left and
	 * right. A move across the view drops the panel's left or right alignment.
	 */
	public void setVerticalMove(boolean vertical) {
		verticalMove = vertical;
		clearAlignment(vertical);
	}

	/**
	 * Drops a left or right alignment after a move. Panels that keep no alignment have nothing
	 * to drop.
	 */
	public void clearAlignment(boolean vertical) {
	}

	/**
	 * The kind of drawing this panel shows: 0 plan outline, 1 profile, 2 slice, 3 machine, and
	 * -1 for panels that show no editable curve.
	 */
	public int getEditorType() {
		return -1;
	}

	/**
	 * Saves the current view as the pan view and refits the home view.
	 */
	public void resetState() {
		// The current view must be saved before it is replaced by the home view.
		setPanView(getView());
		setView(getHomeView());
		repaint();
	}

	/**
	 * Brings the panel up to date with the board and repaints it.
	 */
	public void refresh() {
		onUpdate();
		repaint();
	}

	/**
	 * Hook run by refresh before the repaint, for panels that keep state derived from the board.
	 */
	public void onUpdate() {
	}

	/**
	 * Makes Tab and Shift+Tab reach the panel's key listeners instead of moving the focus.
	 */
	public void disableFocusTraversal() {
		setFocusTraversalKeysEnabled(false);
	}

	// === UNDO ===============================================================

	public UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Pushes a copy of the curve of the picked point onto the undo history, so that a change
	 * made from outside the panel (the Bezier point panel) can be undone.
	 */
	public void saveUndo() {
		if (selection == null || getUndoManager() == null) {
			return;
		}
		undoOutline = selection.outline;
		// undoOutline stays the live curve that undo and redo write into. The pushed state is a
		// clone taken before the change.
		getUndoManager().pushState((Outline) undoOutline.clone());
	}

	/**
	 * Restores the curve saved by the last saveUndo.
	 */
	public void undo() {
		// A null undo state means there is nothing to undo.
		if (undoOutline == null || getUndoManager() == null || getUndoManager().getUndoState() == null) {
			return;
		}
		Outline previous = getUndoManager().swapWithHistory(undoOutline);
		// The points are copied into the same live curve object rather than swapping objects, so
		// every holder of that curve sees the restored shape.
		undoOutline.setPoints(previous.getPoints());
		// After setPoints, the picked point may no longer belong to the curve.
		resetHandles();
	}

	/**
	 * Brings back the curve replaced by the last undo.
	 */
	public void redo() {
		if (undoOutline == null || getUndoManager() == null) {
			return;
		}
		Outline next = getUndoManager().exchangeState(undoOutline);
		if (next != null) {
			undoOutline.setPoints(next.getPoints());
		}
		resetHandles();
	}

	// === SELECTION ==========================================================

	public SelectedPoint getSelectedPoint() {
		return selection;
	}

	public void clearSelection() {
		selection = null;
		pointSelection = null;
		guideSelection = null;
		repaint();
	}

	/**
	 * Forgets the picked point, handle and guide point, whose curve may just have been replaced.
	 */
	protected void resetHandles() {
		clearSelection();
	}

	/**
	 * True for the arrow keys, on the main block or the keypad.
	 */
	protected boolean isArrowKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_KP_LEFT:
		case KeyEvent.VK_KP_RIGHT:
		case KeyEvent.VK_KP_UP:
		case KeyEvent.VK_KP_DOWN:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Moves the ghost board one toolbar step in the arrow's screen direction.
	 *
	 * @param keyCode the arrow key
	 * @param offset the ghost offset, changed in place
	 * @param inverseView maps the panel back to model units
	 */
	protected void moveGhost(int keyCode, AffineTransform offset, AffineTransform inverseView) {
		if (inverseView == null) {
			return;
		}
		Point2D step = modelStep(frame, keyCode, inverseView);
		// preConcatenate applies the step after the existing offset, in model units.
		offset.preConcatenate(AffineTransform.getTranslateInstance(step.getX(), step.getY()));
	}

	/**
	 * Moves the pick to the anchor before (A) or after (D) the picked one.
	 */
	protected void selectAdjacent(boolean previous) {
		if (selection == null) {
			return;
		}
		Outline outline = selection.outline;
		int index = outline.indexOfPoint(selection.getBezier()) + (previous ? -1 : 1);
		// There is no wrap-around: at the first or last anchor the pick stays where it is.
		if (index < 0 || index >= outline.getPoints().size()) {
			return;
		}
		selection = new SelectedPoint(frame, outline, outline.getPoint(index), SelectedPoint.ANCHOR);
		pointSelection = selection;
		repaint();
	}

	/**
	 * Steps the pick from the anchor to its first handle, its second handle and back, skipping a
	 * handle the curve does not show.
	 */
	protected void cycleHandle() {
		if (selection == null) {
			return;
		}
		do {
			// part cycles 0, 1, 2, 0. ANCHOR is never skipped, so the loop always ends.
			selection.part = (selection.part + 1) % 3;
		} while ((selection.part == SelectedPoint.FIRST_HANDLE && selection.hidesFirstHandle())
				|| (selection.part == SelectedPoint.SECOND_HANDLE && selection.hidesSecondHandle()));
	}

	/**
	 * Picks a handle of the curve under the mouse, preferring one of the point already picked. A
	 * handle lying on its anchor is left to pickPoint. Sets selection, or clears it on a miss.
	 */
	protected void pickHandle(MouseEvent e, Outline outline, SelectedPoint current) {
		// Cleared first, so a miss also drops an anchor pick left in selection.
		selection = null;
		ViewTransform v = getView();
		if (outline == null || v == null || v.getTransform() == null) {
			return;
		}
		AffineTransform t = v.getTransform();
		List<CubicBezier> points = new ArrayList<CubicBezier>();
		if (current != null && current.outline == outline) {
			// The picked point is tried first, so its handles win over overlapping handles of
			// neighbouring points. It also appears again in the full list, which is harmless.
			points.add(current.getBezier());
		}
		points.addAll(outline.getPoints());
		int last = outline.getPoints().size() - 1;
		for (CubicBezier b : points) {
			int index = outline.indexOfPoint(b);
			// Skips the picked point when it is no longer part of this curve.
			if (index < 0) {
				continue;
			}
			// The first point has no incoming handle and the last has no outgoing one. A handle
			// lying exactly on its anchor is left to pickPoint.
			if (index > 0 && b.getFirstHandle().distance(b.getAnchor()) > 0 && hits(e, b.getFirstHandle(), t)) {
				selection = new SelectedPoint(frame, outline, b, SelectedPoint.FIRST_HANDLE);
				return;
			}
			if (index < last && b.getSecondHandle().distance(b.getAnchor()) > 0 && hits(e, b.getSecondHandle(), t)) {
				selection = new SelectedPoint(frame, outline, b, SelectedPoint.SECOND_HANDLE);
				return;
			}
		}
	}

	/**
	 * Picks the anchor nearest the mouse within HIT_RADIUS. A hit becomes both pointSelection and
	 * selection; a miss clears pointSelection.
	 */
	protected void pickPoint(MouseEvent e, Outline outline, ViewTransform v) {
		pointSelection = null;
		if (outline == null || v == null || v.getTransform() == null) {
			return;
		}
		AffineTransform t = v.getTransform();
		CubicBezier nearest = null;
		// Only anchors within HIT_RADIUS count. With <=, the later of two equally near anchors
		// wins.
		double best = HIT_RADIUS;
		for (CubicBezier b : outline.getPoints()) {
			double d = t.transform(b.getAnchor(), null).distance(e.getPoint());
			if (d <= best) {
				best = d;
				nearest = b;
			}
		}
		if (nearest != null) {
			pointSelection = new SelectedPoint(frame, outline, nearest, SelectedPoint.ANCHOR);
			selection = pointSelection;
		}
	}

	/**
	 * Picks the guide point of the curve nearest the mouse, or clears guideSelection on a miss.
	 */
	protected void pickGuidePoint(MouseEvent e, Outline outline, ViewTransform v) {
		guideSelection = null;
		if (outline == null || outline.getProfile() == null || v == null || v.getTransform() == null) {
			return;
		}
		AffineTransform t = v.getTransform();
		double best = HIT_RADIUS;
		for (GridPoint p : outline.getProfile().getPoints()) {
			double d = t.transform(p.getPoint(), null).distance(e.getPoint());
			if (d <= best) {
				best = d;
				// Reassigned at every nearer point, so the loop ends on the nearest one.
				guideSelection = new GuidePoint(p);
			}
		}
	}

	/**
	 * Adds a guide point to the curve at the clicked place and picks it.
	 */
	protected void addGuidePoint(Point screen, Outline outline, ViewTransform v) {
		if (outline == null || v == null || v.getInverseTransform() == null) {
			return;
		}
		Point2D p = v.getInverseTransform().transform(screen, null);
		outline.addSmoothPoint(p.getX(), p.getY());
		List<GridPoint> points = outline.getProfile().getPoints();
		// The point just added is taken to be the last one in the profile list.
		guideSelection = new GuidePoint(points.get(points.size() - 1));
		frame.guidePointsChanged();
		frame.setModified(true);
	}

	/**
	 * Splits the curve segment nearest the clicked place with a new anchor. The split keeps the
	 * curve's shape (de Casteljau): the neighbours' handles are shortened and the new anchor gets
	 * the handles of the two halves.
	 *
	 * @param collinear whether the new point keeps its handles in line when one is moved
	 */
	protected void addPoint(Point screen, Outline outline, ViewTransform v, boolean collinear) {
		if (outline == null || v == null || v.getInverseTransform() == null) {
			return;
		}
		Point2D p = v.getInverseTransform().transform(screen, null);
		List<CubicBezier> points = outline.getPoints();
		int segment = -1;
		double bestT = 0.5;
		double best = Double.MAX_VALUE;
		// Each segment is sampled at t = 1/64 through 63/64. The ends are left out, so the new
		// point never lands on an existing anchor. A curve with fewer than two points keeps
		// segment at -1 and adds nothing.
		for (int i = 0; i < points.size() - 1; i++) {
			Point2D[] c = controlPolygon(points.get(i), points.get(i + 1));
			for (int k = 1; k < 64; k++) {
				double t = k / 64.0;
				double d = split(c, t)[3].distance(p);
				if (d < best) {
					best = d;
					bestT = t;
					segment = i;
				}
			}
		}
		if (segment < 0) {
			return;
		}
		CubicBezier before = points.get(segment);
		CubicBezier after = points.get(segment + 1);
		Point2D.Double[] parts = split(controlPolygon(before, after), bestT);
		// The neighbours' handles shrink to the halves' outer handles. Without this step, the
		// inserted anchor would change the curve's shape.
		before.getSecondHandle().setLocation(parts[0]);
		after.getFirstHandle().setLocation(parts[5]);
		outline.insertPoint(segment + 1, new CubicBezier(parts[3], parts[2], parts[4], collinear));
		outline.refresh();
		frame.setModified(true);
		repaint();
	}

	private static Point2D[] controlPolygon(CubicBezier from, CubicBezier to) {
		return new Point2D[] { from.getAnchor(), from.getSecondHandle(), to.getFirstHandle(), to.getAnchor() };
	}

	/**
	 * De Casteljau split of the cubic with control points c at t. Returns, in order: the first
	 * anchor's new outgoing handle, the middle construction point, the split point's incoming
	 * handle, the split point, its outgoing handle and the second anchor's new incoming handle.
	 */
	private static Point2D.Double[] split(Point2D[] c, double t) {
		// Example: with c = (0,0), (0,1), (1,1), (1,0) and t = 0.5, q0 = (0,0.5), q1 = (0.5,1), q2
		// = (1,0.5), r0 = (0.25,0.75), r1 = (0.75,0.75) and s = (0.5,0.75).
		Point2D.Double q0 = lerp(c[0], c[1], t);
		Point2D.Double q1 = lerp(c[1], c[2], t);
		Point2D.Double q2 = lerp(c[2], c[3], t);
		Point2D.Double r0 = lerp(q0, q1, t);
		Point2D.Double r1 = lerp(q1, q2, t);
		Point2D.Double s = lerp(r0, r1, t);
		return new Point2D.Double[] { q0, q1, r0, s, r1, q2 };
	}

	private static Point2D.Double lerp(Point2D a, Point2D b, double t) {
		return new Point2D.Double(a.getX() + t * (b.getX() - a.getX()), a.getY() + t * (b.getY() - a.getY()));
	}

	/**
	 * The rectangle spanned by two dragged corners, limited to the panel.
	 */
	protected Rectangle2D zoomRect(double x1, double y1, double x2, double y2, int width, int height) {
		// Example: a drag from (300,50) to (100,-20) on a 400 by 300 panel gives x 100, y 0, width
		// 200, height 50. The max(0, ...) keeps a drag wholly outside the panel from giving a
		// negative size.
		double left = Math.max(0, Math.min(x1, x2));
		double top = Math.max(0, Math.min(y1, y2));
		double right = Math.min(width, Math.max(x1, x2));
		double bottom = Math.min(height, Math.max(y1, y2));
		return new Rectangle2D.Double(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}

	private static boolean hits(MouseEvent e, Point2D model, AffineTransform t) {
		return t.transform(model, null).distance(e.getPoint()) <= HIT_RADIUS;
	}

	/**
	 * One toolbar step (1 mm, 0.1 mm or one pixel) in model units, pointing the way the arrow
	 * key points on the screen.
	 */
	static Point2D modelStep(ShaperFrame2 frame, int keyCode, AffineTransform inverseView) {
		double dx = 0, dy = 0;
		if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT) {
			dx = -1;
		} else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT) {
			dx = 1;
		} else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
			// Up is -1 because screen y grows downward.
			dy = -1;
		} else if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
			dy = 1;
		}
		// deltaTransform ignores the view's translation, so this is one pixel's length in the
		// arrow's direction, in model units.
		Point2D pixel = inverseView.deltaTransform(new Point2D.Double(dx, dy), null);
		BoardToolBar.MoveStep step = frame == null ? BoardToolBar.MoveStep.ONE_PIXEL : frame.getStepSize();
		// A missing step size is treated as one pixel.
		if (step == BoardToolBar.MoveStep.ONE_PIXEL || step == null) {
			return pixel;
		}
		// In centimetre model units, 0.1 is 1 mm and 0.01 is 0.1 mm.
		double size = (step == BoardToolBar.MoveStep.ONE_MM) ? 0.1 : 0.01;
		// signum keeps only the direction, so a mirrored or upward view still moves the way the
		// arrow points on the screen.
		return new Point2D.Double(Math.signum(pixel.getX()) * size, Math.signum(pixel.getY()) * size);
	}

	// === DRAWING ============================================================

	private static EditorColors colors() {
		return ShaperApp.editorState;
	}

	/**
	 * Fills the panel with its background color.
	 */
	protected void drawBackground(Graphics2D g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Draws light grid lines at the ruler spacing across the whole panel.
	 */
	protected void drawGrid(Graphics2D g) {
		ViewTransform v = getView();
		if (v == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		AffineTransform t = v.getTransformFor(getWidth(), getHeight());
		AffineTransform inverse = v.getInverseTransform();
		// The step comes from the x scale, and the horizontal lines use the same step.
		double step = rulerStep(Math.abs(t.getScaleX()));
		Rectangle2D shown = inverse.createTransformedShape(new Rectangle2D.Double(0, 0, getWidth(), getHeight()))
				.getBounds2D();
		g.setColor(colors().gridColor);
		Stroke old = g.getStroke();
		g.setStroke(colors().thinStroke);
		// Starts at the first multiple of step inside the view: with min -10.3 and step 5, at -10.
		for (double x = Math.ceil(shown.getMinX() / step) * step; x <= shown.getMaxX(); x += step) {
			g.draw(t.createTransformedShape(new Line2D.Double(x, shown.getMinY(), x, shown.getMaxY())));
		}
		for (double y = Math.ceil(shown.getMinY() / step) * step; y <= shown.getMaxY(); y += step) {
			g.draw(t.createTransformedShape(new Line2D.Double(shown.getMinX(), y, shown.getMaxX(), y)));
		}
		g.setStroke(old);
	}

	/**
	 * Draws a horizontal line across the panel at the mouse height.
	 */
	protected void drawMouseLine(double y, Graphics2D g) {
		g.setColor(colors().lightGray);
		g.draw(new Line2D.Double(0, y, getWidth(), y));
	}

	/**
	 * Draws a ruler along the bottom edge and one along the left edge, marked and labelled in the
	 * display unit.
	 */
	protected void drawRulers(Graphics2D g, ViewTransform v) {
		if (v == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		AffineTransform t = v.getTransformFor(getWidth(), getHeight());
		AffineTransform inverse = v.getInverseTransform();
		double step = rulerStep(Math.abs(t.getScaleX()));
		Rectangle2D shown = inverse.createTransformedShape(new Rectangle2D.Double(0, 0, getWidth(), getHeight()))
				.getBounds2D();
		int w = getWidth();
		int h = getHeight();
		g.setColor(colors().paleGray);
		g.fillRect(0, h - RULER_SIZE, w, RULER_SIZE);
		g.fillRect(0, 0, RULER_SIZE, h - RULER_SIZE);
		g.setColor(colors().rulerColor);
		g.drawLine(0, h - RULER_SIZE, w, h - RULER_SIZE);
		g.drawLine(RULER_SIZE, 0, RULER_SIZE, h - RULER_SIZE);
		FontMetrics fm = g.getFontMetrics();
		LengthUnit unit = displayUnit();
		for (double x = Math.ceil(shown.getMinX() / step) * step; x <= shown.getMaxX(); x += step) {
			double sx = t.transform(new Point2D.Double(x, 0), null).getX();
			g.draw(new Line2D.Double(sx, h - RULER_SIZE, sx, h - RULER_SIZE / 2));
			g.drawString(UnitFormat.formatWithUnit(x, unit), (float) sx + 2, h - 3);
		}
		for (double y = Math.ceil(shown.getMinY() / step) * step; y <= shown.getMaxY(); y += step) {
			double sy = t.transform(new Point2D.Double(0, y), null).getY();
			// Skips marks that would fall on the bottom ruler.
			if (sy > h - RULER_SIZE) {
				continue;
			}
			g.draw(new Line2D.Double(RULER_SIZE / 2, sy, RULER_SIZE, sy));
			g.drawString(UnitFormat.formatWithUnit(y, unit), RULER_SIZE + 2, (float) sy + fm.getAscent() / 2);
		}
	}

	/**
	 * Draws small ticks along the model x axis at the ruler spacing, with a longer tick every
	 * fifth.
	 */
	protected void drawTickMarks(Graphics2D g) {
		ViewTransform v = getView();
		if (v == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		AffineTransform t = v.getTransformFor(getWidth(), getHeight());
		double step = rulerStep(Math.abs(t.getScaleX())) / 5;
		Rectangle2D shown = v.getInverseTransform()
				.createTransformedShape(new Rectangle2D.Double(0, 0, getWidth(), getHeight())).getBounds2D();
		g.setColor(colors().tickColor);
		// Counting with a long index instead of adding doubles keeps i % 5 exact. Every fifth
		// tick, including negative ones such as -5, lands on a ruler step.
		long first = (long) Math.ceil(shown.getMinX() / step);
		for (long i = first; i * step <= shown.getMaxX(); i++) {
			Point2D p = t.transform(new Point2D.Double(i * step, 0), null);
			int size = (i % 5 == 0) ? 6 : 3;
			g.draw(new Line2D.Double(p.getX(), p.getY() - size, p.getX(), p.getY() + size));
		}
	}

	/**
	 * Writes the display unit and the nose direction in the top left corner.
	 */
	protected void drawLegend(Graphics2D g) {
		FontMetrics fm = g.getFontMetrics();
		boolean noseRight = frame != null && frame.getNoseDirection();
		String text = "Units: " + displayUnit().getLabel() + "    " + (noseRight ? "Nose \u2192" : "\u2190 Nose");
		g.setColor(colors().labelColor);
		g.drawString(text, RULER_SIZE + 6, fm.getAscent() + 4);
	}

	/**
	 * Draws a scale bar of one ruler step in the bottom right corner, above the ruler.
	 *
	 * @param pixelsPerUnit the view's scale, pixels per centimetre (the sign is ignored)
	 */
	protected void drawScale(Graphics2D g, double pixelsPerUnit) {
		double scale = Math.abs(pixelsPerUnit);
		// With a zero, infinite or NaN scale the bar's length has no meaning, so nothing is drawn.
		if (scale == 0 || Double.isInfinite(scale) || Double.isNaN(scale)) {
			return;
		}
		double step = rulerStep(scale);
		// Normally at least RULER_SPACING pixels long. It can be shorter only when rulerStep falls
		// back to its largest step.
		int length = (int) Math.round(step * scale);
		int x1 = getWidth() - 20;
		int x0 = x1 - length;
		int y = getHeight() - RULER_SIZE - 12;
		g.setColor(colors().dimensionColor);
		g.drawLine(x0, y, x1, y);
		g.drawLine(x0, y - 4, x0, y + 4);
		g.drawLine(x1, y - 4, x1, y + 4);
		String label = UnitFormat.formatWithUnit(step, displayUnit()) + " " + displayUnit().getLabel();
		g.drawString(label, x0, y - 6);
	}

	/**
	 * Draws a message centred on the panel over a pale box.
	 */
	protected void drawMessage(Graphics2D g, String message) {
		FontMetrics fm = g.getFontMetrics();
		int w = fm.stringWidth(message) + 20;
		int h = fm.getHeight() + 12;
		int x = (getWidth() - w) / 2;
		int y = (getHeight() - h) / 2;
		g.setColor(colors().paleGray);
		g.fillRect(x, y, w, h);
		g.setColor(colors().borderColor);
		g.drawRect(x, y, w, h);
		g.setColor(colors().errorColor);
		g.drawString(message, x + 10, y + 6 + fm.getAscent());
	}

	/**
	 * Draws the slice area overlay: the area of each slice along the board, the balance point
	 * (the area weighted centre of the slices) and the slice of largest area, each with a label.
	 * The preferences "areaProf", "areaCofMass", "areaMax" and "areaLabels" choose the parts, as
	 * the Slice Area Profile menu sets them.
	 *
	 * @param editorType 0 draws the area profile on both sides of the centre line (plan view),
	 *        otherwise above it (profile views)
	 */
	protected void drawBalancePoint(Graphics2D g, int editorType) {
		Board board = getCurrentBoard();
		ViewTransform v = getView();
		// At least two slices are needed to form one interval to integrate over.
		if (board == null || v == null || v.getTransform() == null || board.getSlices().size() < 2) {
			return;
		}
		AffineTransform t = v.getTransform();
		List<Slice> slices = board.getSlices();
		double[] xs = new double[slices.size()];
		double[] areas = new double[slices.size()];
		double maxArea = 0;
		int maxIndex = 0;
		for (int i = 0; i < slices.size(); i++) {
			xs[i] = slices.get(i).getX2();
			areas[i] = slices.get(i).getArea();
			if (areas[i] > maxArea) {
				maxArea = areas[i];
				maxIndex = i;
			}
		}
		double total = 0;
		double moment = 0;
		// Trapezoid rule over the slice positions. Example: x = 0, 100, 200 with areas 0, 100, 0
		// gives total 10000 and moment 1000000, so balance = 100.
		for (int i = 0; i < xs.length - 1; i++) {
			double dx = xs[i + 1] - xs[i];
			double a = (areas[i] + areas[i + 1]) / 2.0;
			total += a * dx;
			moment += a * dx * (xs[i] + xs[i + 1]) / 2.0;
		}
		// Also guards the division below: all-zero areas, or positions that never increase, leave
		// total at or below 0.
		if (total <= 0 || maxArea <= 0) {
			return;
		}
		double balance = moment / total;
		java.util.prefs.Preferences prefs = ShaperApp.preferences;
		// Without a preferences store the profile stays off and the other parts stay on. The same
		// holds for keys that are not set.
		boolean showProfile = prefs != null && prefs.getBoolean("areaProf", false);
		boolean showBalance = prefs == null || prefs.getBoolean("areaCofMass", true);
		boolean showMax = prefs == null || prefs.getBoolean("areaMax", true);
		boolean showLabels = prefs == null || prefs.getBoolean("areaLabels", true);
		Point2D axis = t.transform(new Point2D.Double(0, 0), null);
		// The largest area reaches a quarter of the panel height.
		double height = getHeight() * 0.25;
		if (showProfile) {
			Path2D.Double upper = new Path2D.Double();
			Path2D.Double lower = new Path2D.Double();
			for (int i = 0; i < xs.length; i++) {
				double sx = t.transform(new Point2D.Double(xs[i], 0), null).getX();
				double dy = areas[i] / maxArea * height;
				if (i == 0) {
					upper.moveTo(sx, axis.getY() - dy);
					lower.moveTo(sx, axis.getY() + dy);
				} else {
					upper.lineTo(sx, axis.getY() - dy);
					lower.lineTo(sx, axis.getY() + dy);
				}
			}
			g.setColor(colors().accentColor);
			g.draw(upper);
			if (editorType == 0) {
				g.draw(lower);
			}
		}
		LengthUnit unit = displayUnit();
		if (showBalance) {
			double sx = t.transform(new Point2D.Double(balance, 0), null).getX();
			g.setColor(colors().dimensionColor);
			g.draw(new Line2D.Double(sx, 0, sx, getHeight()));
			if (showLabels) {
				g.drawString("Balance point " + UnitFormat.formatWithUnit(balance, unit), (float) sx + 4, 30);
			}
		}
		if (showMax) {
			double sx = t.transform(new Point2D.Double(xs[maxIndex], 0), null).getX();
			g.setColor(colors().machineColor);
			g.draw(new Line2D.Double(sx, 0, sx, getHeight()));
			if (showLabels) {
				g.drawString("Max area " + UnitFormat.formatArea(maxArea, unit), (float) sx + 4, 46);
			}
		}
	}

	/**
	 * Fills a shape faintly and outlines it.
	 */
	protected void drawShape(Shape shape, Graphics2D g) {
		Composite old = g.getComposite();
		// The 15% fill composite is put back before the outline is stroked, so the outline is
		// drawn opaque.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f));
		g.setColor(colors().outlineColor);
		g.fill(shape);
		g.setComposite(old);
		g.setColor(colors().lightGray);
		g.draw(shape);
	}

	/**
	 * The area enclosed by a curve in model units: a plan outline with its mirror across the
	 * centre line, a slice with its mirror across x = 0, any other curve closed along the axis.
	 */
	protected Shape getOutlineShape(Outline outline) {
		if (outline == null || outline.getPoints().isEmpty()) {
			return new Path2D.Double();
		}
		AffineTransform identity = new AffineTransform();
		Path2D path = Outline.PathBuilder.toPath(outline, identity, outline.isSlice());
		path.closePath();
		Area area = new Area(path);
		if (outline.isPlan()) {
			// The plan outline holds one half. Its union with its mirror across y = 0 gives the
			// whole plan.
			area.add(new Area(AffineTransform.getScaleInstance(1, -1).createTransformedShape(path)));
		}
		return area;
	}

	/**
	 * Draws the line under the mouse across the board at model x: from -height to height in the
	 * plan view (type 0), from the axis to height otherwise.
	 */
	protected void drawCrossLine(double x, double height, Graphics2D g, AffineTransform t, int type) {
		Point2D top = t.transform(new Point2D.Double(x, height), null);
		Point2D bottom = t.transform(new Point2D.Double(x, type == 0 ? -height : 0), null);
		g.setColor(colors().mediumGray);
		g.draw(new Line2D.Double(top, bottom));
	}

	/**
	 * Draws a curve in the outline color.
	 *
	 * @see #drawCurve(Outline, AffineTransform, Graphics2D, boolean, Color)
	 */
	public static void drawCurve(Outline outline, AffineTransform t, Graphics2D g, boolean showPoints) {
		drawCurve(outline, t, g, showPoints, ShaperApp.editorState.outlineColor);
	}

	/**
	 * Strokes the Bezier path of a curve; a plan outline is drawn with its mirror half and a
	 * slice with its mirror across x = 0. With showPoints the anchors are marked and each handle
	 * is drawn joined to its anchor: the first handle in the first side color (yellow), the
	 * second in the second side color (red).
	 */
	public static void drawCurve(Outline outline, AffineTransform t, Graphics2D g, boolean showPoints, Color color) {
		if (outline == null || outline.getPoints() == null || outline.getPoints().isEmpty()) {
			return;
		}
		g.setColor(color);
		g.draw(Outline.PathBuilder.toPath(outline, t, outline.isSlice()));
		if (outline.isPlan()) {
			// Copied so the caller's transform is left unchanged. scale(1, -1) after t mirrors the
			// model's y before t applies.
			AffineTransform mirror = new AffineTransform(t);
			mirror.scale(1, -1);
			g.draw(Outline.PathBuilder.toPath(outline, mirror, false));
		}
		if (!showPoints) {
			return;
		}
		EditorColors c = ShaperApp.editorState;
		List<CubicBezier> points = outline.getPoints();
		for (int i = 0; i < points.size(); i++) {
			CubicBezier b = points.get(i);
			Point2D anchor = t.transform(b.getAnchor(), null);
			// The first point gets no incoming handle and the last no outgoing one, as in
			// hidesFirstHandle and hidesSecondHandle.
			if (i > 0) {
				drawHandle(g, anchor, t.transform(b.getFirstHandle(), null), c.firstSideColor);
			}
			if (i < points.size() - 1) {
				drawHandle(g, anchor, t.transform(b.getSecondHandle(), null), c.secondSideColor);
			}
			g.setColor(c.accentColor);
			g.fill(new Rectangle2D.Double(anchor.getX() - MARK_SIZE, anchor.getY() - MARK_SIZE, 2 * MARK_SIZE,
					2 * MARK_SIZE));
		}
	}

	private static void drawHandle(Graphics2D g, Point2D anchor, Point2D handle, Color color) {
		g.setColor(ShaperApp.editorState.lightGray);
		g.draw(new Line2D.Double(anchor, handle));
		g.setColor(color);
		g.fillOval((int) handle.getX() - MARK_SIZE, (int) handle.getY() - MARK_SIZE, 2 * MARK_SIZE, 2 * MARK_SIZE);
	}

	/**
	 * Marks the picked point: its anchor and both handles enlarged, the picked part outlined in
	 * the selection color.
	 */
	protected void drawHandles(Graphics2D g) {
		ViewTransform v = getView();
		if (selection == null || v == null || v.getTransform() == null) {
			return;
		}
		AffineTransform t = v.getTransform();
		CubicBezier b = selection.getBezier();
		Point2D anchor = t.transform(b.getAnchor(), null);
		int big = MARK_SIZE + 2;
		if (!selection.hidesFirstHandle()) {
			drawHandle(g, anchor, t.transform(b.getFirstHandle(), null), colors().firstSideColor);
		}
		if (!selection.hidesSecondHandle()) {
			drawHandle(g, anchor, t.transform(b.getSecondHandle(), null), colors().secondSideColor);
		}
		g.setColor(colors().accentColor);
		g.fill(new Rectangle2D.Double(anchor.getX() - big, anchor.getY() - big, 2 * big, 2 * big));
		Point2D picked = t.transform(selection.getLocation(), null);
		g.setColor(colors().selectionColor);
		g.draw(new Rectangle2D.Double(picked.getX() - big - 2, picked.getY() - big - 2, 2 * big + 4, 2 * big + 4));
	}

	/**
	 * Draws the guide points of a curve as small crosses, the picked one in the selection color.
	 */
	protected void drawGuidePoints(GridPointList points, AffineTransform t, Graphics2D g) {
		if (points == null || t == null) {
			return;
		}
		for (GridPoint p : points.getPoints()) {
			Point2D s = t.transform(p.getPoint(), null);
			boolean picked = guideSelection != null && guideSelection.gridPoint == p;
			g.setColor(picked ? colors().selectionColor : colors().dimensionColor);
			int r = picked ? MARK_SIZE + 2 : MARK_SIZE + 1;
			g.draw(new Line2D.Double(s.getX() - r, s.getY() - r, s.getX() + r, s.getY() + r));
			g.draw(new Line2D.Double(s.getX() - r, s.getY() + r, s.getX() + r, s.getY() - r));
		}
	}

	/**
	 * Draws each inner slice of the board in a side view: a line at the slice position from the
	 * bottom of the board to its deck.
	 */
	protected void drawSlices(List<Slice> slices, AffineTransform t, Graphics2D g) {
		Board board = getCurrentBoard();
		if (board == null || slices == null) {
			return;
		}
		// The first and last slices are skipped, so only inner slices are drawn.
		for (int i = 1; i < slices.size() - 1; i++) {
			double x = slices.get(i).getX2();
			Point2D bottom = t.transform(new Point2D.Double(x, board.getBottomAt(x)), null);
			Point2D top = t.transform(new Point2D.Double(x, board.getTopAt(x)), null);
			g.draw(new Line2D.Double(bottom, top));
		}
	}

	/**
	 * Writes the cursor position readouts in the bottom left corner, above the ruler.
	 */
	protected void drawReadout(Graphics2D g) {
		if (readoutX == null) {
			return;
		}
		StringBuilder text = new StringBuilder("x: ").append(readoutX);
		// The inches part is only shown for the feet-and-inches units.
		if (readoutXInches != null && (displayUnit() == LengthUnit.FT_IN || displayUnit() == LengthUnit.FT_IN_DEC)) {
			text.append("' ").append(readoutXInches).append('"');
		}
		if (readoutY != null) {
			text.append("   y: ").append(readoutY);
		}
		if (readoutZ != null) {
			text.append("   z: ").append(readoutZ);
		}
		g.setColor(colors().textColor);
		g.drawString(text.toString(), RULER_SIZE + 6, getHeight() - RULER_SIZE - 6);
	}

	/**
	 * Draws dotted lines through the mouse position and, while a zoom is dragged, its rectangle.
	 */
	protected void drawCursorLines(Graphics2D g) {
		Point mouse = getMousePosition();
		if (mouse != null) {
			Stroke old = g.getStroke();
			g.setStroke(colors().dashedStroke);
			g.setColor(colors().lightGray);
			g.drawLine(mouse.x, 0, mouse.x, getHeight());
			g.drawLine(0, mouse.y, getWidth(), mouse.y);
			g.setStroke(old);
		}
		drawZoomRectangle(g);
	}

	/**
	 * Draws the rectangle dragged in ZOOM mode.
	 */
	protected void drawZoomRectangle(Graphics2D g) {
		if (zoomStart == null || zoomEnd == null) {
			return;
		}
		g.setColor(colors().selectionColor);
		g.draw(zoomRect(zoomStart.getX(), zoomStart.getY(), zoomEnd.getX(), zoomEnd.getY(), getWidth(), getHeight()));
	}

	/**
	 * Draws the model axes through the origin.
	 */
	protected void drawAxes(Graphics2D g) {
		ViewTransform v = getView();
		if (v == null || v.getTransform() == null) {
			return;
		}
		Point2D origin = v.getTransform().transform(new Point2D.Double(0, 0), null);
		g.setColor(colors().rulerColor);
		g.draw(new Line2D.Double(0, origin.getY(), getWidth(), origin.getY()));
		g.draw(new Line2D.Double(origin.getX(), 0, origin.getX(), getHeight()));
	}

	/**
	 * The unit lengths are shown in: the main window's choice, centimetres without one.
	 */
	LengthUnit displayUnit() {
		LengthUnit unit = frame == null ? null : frame.getLengthUnit();
		return unit == null ? LengthUnit.CM : unit;
	}

	/**
	 * The smallest round length (in centimetres) whose ruler marks are at least RULER_SPACING
	 * pixels apart: 1, 2, 5, 10, 20, 50 or 100 cm for metric units, 1/4 in to 10 ft otherwise.
	 */
	double rulerStep(double pixelsPerCm) {
		// The imperial steps are in centimetres: 1/4, 1/2, 1, 2 and 6 inches, then 1, 2, 5 and 10
		// feet. Example: at 10 px/cm a metric unit gets 5, since 5 × 10 = 50.
		double[] steps = displayUnit().isMetric() ? new double[] { 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50, 100, 200 }
				: new double[] { 0.635, 1.27, 2.54, 5.08, 15.24, 30.48, 60.96, 152.4, 304.8 };
		for (double step : steps) {
			if (step * pixelsPerCm >= RULER_SPACING) {
				return step;
			}
		}
		// Used when even the largest step is under RULER_SPACING pixels.
		return steps[steps.length - 1];
	}

	// === MOUSE ==============================================================

	/** A click gives the panel the keyboard focus, so its keys work. */
	@Override
	public void mouseClicked(MouseEvent e) {
		requestFocusInWindow();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		requestFocusInWindow();
		// zoomEnd is only set by a drag, so a plain click draws no zoom rectangle.
		zoomStart = e.getPoint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Clearing both corners removes the zoom rectangle once the button is released.
		zoomStart = null;
		zoomEnd = null;
		repaint();
	}

	/** The editors take the focus when the mouse comes over them. */
	@Override
	public void mouseEntered(MouseEvent e) {
		requestFocusInWindow();
	}

	/** Repaints so the cursor lines leave with the mouse. */
	@Override
	public void mouseExited(MouseEvent e) {
		repaint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		zoomEnd = e.getPoint();
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		repaint();
	}

	// === PRINTING ===========================================================

	/**
	 * Prints the panel as drawn on the screen, scaled to fit the printable area of one page.
	 */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// Everything fits on page 0. An unsized panel prints nothing.
		if (pageIndex > 0 || getWidth() == 0 || getHeight() == 0) {
			return NO_SUCH_PAGE;
		}
		// Drawing goes through a copy, so the translate, scale and clip do not reach the caller's
		// graphics.
		Graphics2D g = (Graphics2D) graphics.create();
		g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		// The smaller ratio keeps the aspect. Example: a 500 by 400 panel on a 468 by 648 area
		// scales by 0.936.
		double scale = Math.min(pageFormat.getImageableWidth() / getWidth(),
				pageFormat.getImageableHeight() / getHeight());
		g.scale(scale, scale);
		g.setClip(0, 0, getWidth(), getHeight());
		paint(g);
		g.dispose();
		return PAGE_EXISTS;
	}

	// === NESTED TYPES =======================================================

	/**
	 * A picked point of a curve: its anchor or one of its handles. It keeps a copy of the curve
	 * taken when it was picked, for the undo history.
	 */
	public static class SelectedPoint {

		public static final int ANCHOR = 0;
		public static final int FIRST_HANDLE = 1;
		public static final int SECOND_HANDLE = 2;

		private final ShaperFrame2 frame;
		final Outline outline;
		private final CubicBezier bezier;
		int part;
		private final Outline snapshot;

		SelectedPoint(ShaperFrame2 frame, Outline outline, CubicBezier bezier, int part) {
			this.frame = frame;
			this.outline = outline;
			this.bezier = bezier;
			this.part = part;
			// The snapshot is taken at pick time, so it still holds the shape from before any drag
			// or nudge.
			this.snapshot = (Outline) outline.clone();
		}

		public CubicBezier getBezier() {
			return bezier;
		}

		/** The copy of the curve taken when the point was picked. */
		public Outline getSnapshot() {
			return snapshot;
		}

		/** The first point of a curve has no first (incoming) handle to show. */
		public boolean hidesFirstHandle() {
			return outline.indexOfPoint(bezier) == 0;
		}

		/** The last point of a curve has no second (outgoing) handle to show. */
		public boolean hidesSecondHandle() {
			return outline.indexOfPoint(bezier) == outline.getPoints().size() - 1;
		}

		/** The end points of a curve, and every point of a locked curve, cannot be removed. */
		public boolean isFixed() {
			int index = outline.indexOfPoint(bezier);
			return index <= 0 || index >= outline.getPoints().size() - 1 || outline.isLocked();
		}

		/** The model position of the picked part. */
		Point2D getLocation() {
			if (part == FIRST_HANDLE) {
				return bezier.getFirstHandle();
			} else if (part == SECOND_HANDLE) {
				return bezier.getSecondHandle();
			}
			return bezier.getAnchor();
		}

		/**
		 * Moves the picked part one toolbar step (1 mm, 0.1 mm or one pixel) the way the arrow
		 * key points. An anchor takes its handles along; a handle of a collinear point keeps the
		 * other handle in line.
		 */
		public void moveByKey(int keyCode, ViewTransform v) {
			if (v == null || v.getInverseTransform() == null) {
				return;
			}
			Point2D step = modelStep(frame, keyCode, v.getInverseTransform());
			Point2D at = getLocation();
			moveTo(new Point2D.Double(at.getX() + step.getX(), at.getY() + step.getY()));
		}

		/**
		 * Moves the picked part to the model position under the given panel point.
		 */
		public void dragTo(Point2D screen, ViewTransform v) {
			if (v == null || v.getInverseTransform() == null) {
				return;
			}
			Point2D p = v.getInverseTransform().transform(screen, null);
			moveTo(new Point2D.Double(p.getX(), p.getY()));
		}

		private void moveTo(Point2D.Double p) {
			if (part == FIRST_HANDLE) {
				bezier.setFirstHandle(p);
			} else if (part == SECOND_HANDLE) {
				bezier.setSecondHandle(p);
			} else {
				bezier.translateTo(p);
			}
		}
	}

	/**
	 * A picked guide point: one of the reference points a curve keeps in its guide point list.
	 */
	public static class GuidePoint {

		final GridPoint gridPoint;

		GuidePoint(GridPoint gridPoint) {
			this.gridPoint = gridPoint;
		}

		/** The live model position, which a drag moves in place. */
		public Point2D getPoint() {
			return gridPoint.getPoint();
		}
	}
}
