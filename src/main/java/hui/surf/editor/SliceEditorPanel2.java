/*
 * Edits one cross-section (slice) of the current board at a time. It draws the slice in a zoomable
 * slice view (`view`) and the board outline with its slice markers in a second view
 * (`sliceViewport`). Key presses and releases, and mouse press, drag and release, select slices,
 * move control points or guide points, drag the two rail limits, or shift the curves beyond a
 * limit. Per-slice undo managers in `sliceViews` and baseline copies in `sliceStates` are kept at
 * the same indices as the board's slice list, so each insertion or removal of a slice updates all
 * three lists at one index. Both views are built lazily during paint and set back to null when the
 * board or its length changes, which forces a rebuild.
 */
package hui.surf.editor;

import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;
import hui.surf.bezier.Contour;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.util.ImperialUnits;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Fields such as selection, view, zoomLocked, ghostKey, undoPushed and undoSnapshot are used here
 * without being declared in this class, so they come from BasePanel; this class and its base share
 * that state.
 */
public class SliceEditorPanel2 extends BasePanel {

    /**
     * The side the view was last aligned to with the R or L keys. clearAlignment resets it to
     * NEITHER, and applyAlignment reapplies it after zooming and after a slice change.
     */
    Alignment alignment = Alignment.NEITHER;

    /**
     * Used, negated, as the vertical offset of the fixed-scale outline viewport in
     * updateSliceViewport.
     */
    public static final double DEFAULT_OFFSET = 0.25;

    public static final Color CYAN_HIGHLIGHT = new Color(0, 255, 204);
    /**
     * Being a static final, this colour is read from the editor state once, when the class is
     * loaded. Later changes to highlightAccent do not reach it.
     */
    public static final Color PENDING_COLOR = ShaperApp.editorState.highlightAccent;
    public static final Color GHOST_COLOR = Color.WHITE;

    /**
     * Transform for the outline view, where slice markers, the pending slice line and the rulers
     * are drawn. It is built by updateSliceViewport on first use and nulled when a new board is
     * set or the board length changes.
     */
    private ViewTransform sliceViewport;
    /**
     * Index into the board's slice list of the slice being edited. It also indexes sliceViews and
     * sliceStates, so it must stay below the size of all three lists.
     */
    private int sliceIndex;

    /**
     * Selected slice of the ghost board. Like sliceIndex it cycles over the interior indices 1 to
     * size-2, and it is reset to 1 when the board or the ghost board changes.
     */
    private int otherSliceIndex = 1;
    /**
     * One affine offset per ghost slice, created as identities by ghostSliceTransform. Setting
     * this to null, as the 0 key and a ghost board change do, discards every ghost offset.
     */
    private AffineTransform[] sliceTransforms;

    private Slice.Interpolation pendingSlice; // slice under cursor
    private int pendingIndex; // bottom slice in interpolation
    private Slice.Interpolation ghostSlice; // inserted interpolated slice
    /**
     * Stays -1 until insertSliceBetween runs. paint draws ghostSlice only while sliceIndex equals
     * this value.
     */
    private int ghostIndex = -1; // where the inserted slice is located

    /**
     * Outline-view x of a shift-drag. While positive, paint draws the slice line here instead of
     * at the current slice. Setting it to -1 turns the mark off.
     */
    private double pressX;
    /**
     * Model x of the pointer in the slice view. drawSliceInfo draws its thickness mark only when
     * this lies strictly between 0 and the slice scale, so setting it to -1 or -10000 hides the
     * mark.
     */
    private double cursorX;
    /**
     * Raw screen y of the pointer in pixels, used for the optional mouse line.
     */
    private double cursorY;
    /**
     * Toggled by the A key. When true, drawHitPoints draws an arc at each contour point.
     */
    private boolean showArcs = false;
    private boolean showConvexity = false;
    private boolean showMarkers = false;

    /**
     * Clones of each slice, made once by ensureSliceStates and drawn as the baseline. Slices
     * inserted later get a null entry here, so currentSliceState can return null.
     */
    private ArrayList sliceStates;

    private List sliceViews; // undo managers parallel to the slices
    private RailHitTester railHitTester; // tests if mouse is hitting a draggable point
    /**
     * Rail chosen on mouse press, or null when a point or handle was picked instead. mouseDragged
     * uses it to pick which limit or curves to move, and mouseReleased clears it.
     */
    private DragTarget hitTarget;

    private List<CubicBezier> dragSlices; // curves moved while the rail is dragged
    private Point2D pressPoint; // coordinate where the mouse was pressed
    /**
     * Screen-pixel movement since the previous drag event, not since the press.
     */
    private Point2D dragDelta;
    /**
     * Pointer position at the previous press or drag event. dragDelta is measured from it.
     */
    private Point2D lastPoint;
    /**
     * When true, drawHitPoints also draws the extended normal of each contour point in magenta.
     */
    private boolean debugMode = false;

    /**
     * Heading text drawn by drawSliceInfo. describeSlice builds the same words from a literal.
     */
    static final String SLICE_LABEL_PREFIX = "Looking at slice number ";

    // ------------------------------------------------------------------------

    public SliceEditorPanel2(ShaperFrame2 f) {
        // Opens on slice 0.
        this(f, 0);
    }

    /**
     * The order matters. The undo managers need the frame's board and are skipped when there is
     * none; getUndoManager retries later. Focus traversal is turned off so that Tab and Shift+Tab
     * reach the key listener and change the slice.
     */
    public SliceEditorPanel2(ShaperFrame2 f, int index) {
        super(f);
        sliceIndex = index;
        addBoardListeners(f);
        initSliceViews(f);
        railHitTester = new RailHitTester(this); // To know where we are clicking
        disableFocusTraversal(); // Tab changes the slice
        // Presses handle the arrow keys and the display toggles. Releases handle zooming,
        // alignment and slice switching, so a held key repeats only the press actions.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                // Arrow keys do one thing, chosen by priority: move the ghost slice while G is
                // held, nudge the selected point, shift the dragged rail curves, or else pan the
                // view.
                if (isArrowKey(code) && getCurrentBoard() != null) {
                    if (ghostKey && getFrame().isGhostShown()) {
                        // The offset goes into the ghost slice's own transform, so each ghost
                        // slice keeps its own offset until sliceTransforms is cleared.
                        moveGhost(code, ghostSliceTransform(), view.getInverseTransform());
                        repaint();
                    } else if (selection != null) {
                        // Only the first key nudge of an edit pushes an undo state. undoPushed
                        // is reset on slice change, on mouse press and when a new board is set.
                        if (! undoPushed) {
                            undoPushed = true;
                            undoSnapshot = (Outline) activeSlice().clone();
                            getUndoManager().pushState(undoSnapshot);
                        }
                        // Moves the selection by one step in the direction of the key, using the
                        // current view for scale.
                        selection.moveByKey(code, view);
                        getFrame().setModified(true);
                        // Listeners are notified, then the slice's area is invalidated. The curve
                        // rebuild is left to the key release.
                        getCurrentBoard().notifyChanged();
                        activeSlice().invalidateArea();
                        repaint();
                    } else if (dragSlices != null) {
                        // Rail curves are being dragged
                        double delta = 0;
                        // The step size chooses the model distance of one key press, for example
                        // ONE_MM gives 0.1 and ONE_TENTH_MM gives 0.01.
                        if (SliceEditorPanel2.this.getFrame().getStepSize() == BoardToolBar.MoveStep.ONE_MM) {
                            delta = 0.1; // 1mm in cm.
                        } else if (SliceEditorPanel2.this.getFrame().getStepSize() == BoardToolBar.MoveStep.ONE_TENTH_MM) {
                            delta = 0.01; // 1/10 mm in cm.
                        } else {
                            // Without a fixed step, one key press moves one screen pixel,
                            // converted to model units by the view scale.
                            delta = 1.0 / view.getScale();
                        }
                        // Only up and down move the rail curves: up adds delta and down subtracts
                        // it. Left and right leave dx at zero, so nothing happens.
                        double dx = 0;
                        if (code == KeyEvent.VK_UP|| code == KeyEvent.VK_KP_UP) {
                            dx = delta;
                        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_KP_DOWN) {
                            dx = -delta;
                        }
                        if (dx != 0) {
                            // Unlike selection nudges, every rail key press pushes its own undo
                            // state before the shift.
                            saveUndo();
                            // Shifts every curve collected at the press by dx in the second
                            // coordinate, with no first-coordinate offset.
                            applyDrag(0.0, dx);
                            repaint();
                        }
                    } else {
                        // With nothing selected or dragged, the arrows pan the view. Horizontal
                        // pans always clear the alignment; vertical pans clear it only when the
                        // view equals the home view, as clearAlignment checks.
                        if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_KP_LEFT) {
                            clearAlignment(false);
                            view.nudgeRange(false);
                        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_KP_RIGHT) {
                            clearAlignment(false);
                            view.nudgeRange(true);
                        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_KP_UP) {
                            clearAlignment(true);
                            view.nudgeValue(true);
                        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_KP_DOWN) {
                            clearAlignment(true);
                            view.nudgeValue(false);
                        }
                        repaint();
                    }
                } else if (code == KeyEvent.VK_G) {
                    ghostKey = true;
                    repaint();
                } else if (code == KeyEvent.VK_0) {
                    // Drops all ghost slice offsets; ghostSliceTransform rebuilds them as
                    // identities on next use.
                    sliceTransforms = null;
                    repaint();
                } else if (code == KeyEvent.VK_A) {
                    // The A press toggles the arcs, and the A release also calls
                    // selectAdjacent(true), so one tap of A does both.
                    showArcs = !showArcs;
                    repaint();
                } else if (code == KeyEvent.VK_B) {
                    setShowConvexity(! isShowConvexity());
                    repaint();
                } else if (code == KeyEvent.VK_T) {
                    setShowMarkers(! isShowMarkers());
                    repaint();
                } else if (code == KeyEvent.VK_P) {
                    // P and U both toggle panning through the toolbar action.
                    BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, SliceEditorPanel2.this);
                } else if (code == KeyEvent.VK_U) {
                    BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, SliceEditorPanel2.this);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (getCurrentBoard() != null) {
                    int code = e.getKeyCode();
                    if (code == KeyEvent.VK_Z) {
                        // Z toggles panning on release, like P and U on press.
                        BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, SliceEditorPanel2.this);
                        return;
                    } else if (code == KeyEvent.VK_EQUALS) {
                        // In locked zoom, = lowers zoomFactor, which narrows the range built by
                        // applyZoomView. Any modifier makes the step 0.025, otherwise 0.005.
                        // Example: factor 0.52 with Shift becomes 0.495 and is clamped to 0.5.
                        if (zoomLocked) {
                            if (e.getModifiersEx() > 0) {
                                zoomFactor -= 0.025;
                            } else {
                                zoomFactor -= 0.005;
                            }
                            if (zoomFactor < 0.5) {
                                zoomFactor = 0.5; // Minimum
                            }
                            applyZoomView();
                            repaint();
                            return;
                        } else {
                            // Unlocked zoom goes through the toolbar. The alignment is cleared
                            // first, which only happens at the home view, and reapplied after, so
                            // an aligned view stays on its side.
                            clearAlignment(true);
                            BoardToolBar.applyAction(BoardToolBar.BoardAction.IN, SliceEditorPanel2.this);
                            applyAlignment();
                            repaint();
                            return;
                        }
                    } else if (code == KeyEvent.VK_MINUS) {
                        if (zoomLocked) {
                            // Same steps as =, but in the other direction, widening the locked
                            // zoom range.
                            if (e.getModifiersEx() > 0) {
                                zoomFactor += 0.025;
                            } else {
                                zoomFactor += 0.005;
                            }
                            applyZoomView();
                            repaint();
                            return;
                        } else {
                            clearAlignment(true);
                            BoardToolBar.applyAction(BoardToolBar.BoardAction.OUT, SliceEditorPanel2.this);
                            applyAlignment();
                            repaint();
                            return;
                        }
                    } else if (code == KeyEvent.VK_R) {
                        // In locked zoom, R and L only choose which branch applyZoomView builds.
                        // Otherwise the chosen side is recorded so applyAlignment can repeat it
                        // after later zooms.
                        if (zoomLocked) {
                            alignRight = true;
                            applyZoomView();
                            repaint();
                            return;
                        } else {
                            alignment = Alignment.RIGHT;
                            BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_RIGHT, SliceEditorPanel2.this);
                            repaint();
                            return;
                        }
                    } else if (code == KeyEvent.VK_L) {
                        if (zoomLocked) {
                            alignRight = false;
                            applyZoomView();
                            repaint();
                            return;
                        } else {
                            alignment = Alignment.LEFT;
                            BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_LEFT, SliceEditorPanel2.this);
                            repaint();
                            return;
                        }
                    } else if (code == KeyEvent.VK_G) {
                        // Releasing G ends ghost mode, so the arrows and Space or Tab act on the
                        // board's own slice again.
                        ghostKey = false;
                        repaint();
                    }
                    if (code == KeyEvent.VK_A) {
                        // A and D select the adjacent item in opposite directions; A with true and
                        // D with false.
                        selectAdjacent(true);
                    }
                    if (code == KeyEvent.VK_D) {
                        selectAdjacent(false);
                    }

                    // S or W cycles the selected point's handle and returns at once.
                    if ((code == KeyEvent.VK_S || code == KeyEvent.VK_W) && selection != null) {
                        cycleHandle();
                        repaint();
                        return;
                    }

                    // The open-closed range after VK_HOME covers the four plain arrow codes, left,
                    // up, right and down; keypad arrow codes fall outside it. After nudging, the
                    // curves, the slice and the pending slice are rebuilt once on release.
                    if (selection != null && code > KeyEvent.VK_HOME && code <= KeyEvent.VK_DOWN) {
                        getCurrentBoard().invalidateCurves();
                        currentSlice().refresh();
                        refreshPendingSlice();
                        frame.setModified(true);
                        repaint();

                    } else if (code == KeyEvent.VK_SPACE || code == KeyEvent.VK_TAB) {
                        // Changing slice starts a new undo step and hides the press line and the
                        // cursor mark, which belong to the old slice.
                        undoPushed = false;
                        pressX = -1;
                        cursorX = -10000;
                        // Any modifier, such as Shift+Tab, steps back instead of forward.
                        if (e.getModifiers() > 0) {
                            previousSlice();
                            getFrame().setStatus(describeSlice(getSliceIndex()));
                            resetHandles();
                            repaint();
                        } else {
                            nextSlice();
                            getFrame().setStatus(describeSlice(getSliceIndex()));
                            resetHandles();
                            repaint();
                        }
                    } else {
                        int size = getCurrentBoard().getSlices().size();
                        // The digit keys 1 to 9 jump straight to that slice. A digit above size-2
                        // is ignored so the last end slice cannot be chosen; with 6 slices only 1
                        // to 4 work.
                        if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_9) {
                            // VK_1 to VK_9 follow VK_0 in order, so the subtraction gives the
                            // digit value.
                            int i = code - KeyEvent.VK_0;
                            if (i <= size - 2) {
                                selectSlice(i);
                                getFrame().setStatus(describeSlice(getSliceIndex()));
                                resetHandles();
                                repaint();
                            }
                        }
                    }
                }
            }
        });
    } //constructor

    @Override
    public void clearAlignment(boolean vertical) {
        if (vertical == true) {
            if (! getView().equals(getHomeView())) {
                return;
            }
        }
        alignment = Alignment.NEITHER;
    }

    /**
     * Does nothing at the home view; otherwise asks the toolbar to align again to the recorded
     * side. NEITHER leaves the view as it is.
     */
    private void applyAlignment() {
        if (getView().equals(getHomeView())) {
            return;
        }
        if (alignment == Alignment.RIGHT) {
            BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_RIGHT, this);
        } else if (alignment == Alignment.LEFT) {
            BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_LEFT, this);
        }
    }

    // ------------------------------------------------------------------------

    /**
     * Adds listeners for events generated when model events occur.
     *
     * @param f the frame containing the model being listened to
     */
    private void addBoardListeners(ShaperFrame2 f) {

        f.getBoardModel().addPropertyChangeListener("newBoardSet",
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        // A new board makes every selection, undo snapshot, baseline copy and view
                        // invalid. The views are nulled so paint rebuilds them for the new size.
                        selection = null;
                        pointSelection = null;
                        guideSelection = null;
                        undoPushed = false;
                        undoSnapshot = null;
                        sliceStates = null;
                        // The old board's slice index may be past the new board's slices.
                        sliceIndex = 1;
                        // Rebuilds the undo managers to match the new board's slice count before
                        // anything indexes them.
                        refreshView();
                        sliceViewport = null;
                        view = null;
                        ghostSlice = null;
                        pendingSlice = null;
                        zoomLocked = false;
                        alignRight = false;
                        otherSliceIndex = 1;
                        sliceTransforms = null;
                    }
                });

        f.getBoardModel().addPropertyChangeListener("boardLengthModified",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        // The views are nulled because both are sized from the board length and
                        // width.
                        undoPushed = false;
                        refreshView();
                        sliceViewport = null;
                        view = null;
                    }
                });

        f.getBoardModel().addPropertyChangeListener("ghostBoardChanged",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        // The ghost board may have a different slice count, so its index goes back
                        // to 1 and its offset array is rebuilt on next use.
                        otherSliceIndex = 1;
                        sliceTransforms = null;
                    }
                });

        f.getBoardModel().addPropertyChangeListener("noseDirectionChanged",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        ShaperApp.logger.info("Not implemented");
                    }
                });
    }

    // === VIEW ===============================================================

    /* (non-Javadoc)
     * @see hui.surf.editor.EditorPanel#getHomeView()
     */
    @Override
    public ViewTransform getHomeView() {
        // The full view with vertical up. applyAlignment and clearAlignment compare the current
        // view against it with equals.
        return buildFullView(true);
    }

    /* (non-Javadoc)
     * @see hui.surf.editor.EditorPanel#getView()
     */
    @Override
    public ViewTransform getView() {
        return view;
    }

    /**
     * The slice view fits the slice width, half the board width, with 5% to spare at each side,
     * a quarter of the panel height above the axis.
     */
    @Override
    public ViewTransform buildFullView(boolean verticalUp) {
        // Without a board there is no width to fit, so the caller gets null.
        if (getCurrentBoard() == null) {
            return null;
        }
        double width = getCurrentBoard().getWidth() / 2;
        // Example: a board 60 wide gives a half width of 30, and the horizontal range -1.5 to
        // 31.5.
        return new ViewTransform(0, new double[] { -0.05 * width, 1.05 * width }, 0.0, verticalUp, 0.25);
    }

    /**
     * The current slice's extent, which the toolbar aligns the view on.
     */
    @Override
    public Rectangle2D getBoardBounds() {
        // Null while there is no board, because currentSlice is then null.
        Slice s = currentSlice();
        if (s == null) {
            return null;
        }
        // The path is built with an identity transform, so the bounds are in model coordinates.
        return Outline.PathBuilder.toPath(s, new AffineTransform(), false).getBounds2D();
    }

    /**
     * Refits the slice view to the current slice and repaints.
     */
    public void refreshSliceView() {
        // Rebuilds the slice view from the current settings through resetViewport, then repaints.
        resetViewport();
        repaint();
    }

    /**
     * Rebuilds the per slice undo histories after the slices changed and repaints.
     */
    public void refreshSlices() {
        // Drops all per-slice undo histories, since refreshView makes new managers.
        refreshView();
        repaint();
    }

    /* (non-Javadoc)
     * @see hui.surf.editor.EditorPanel#getEditorType()
     */
    @Override
    public int getEditorType() {
        return 2;
    }

    /**
     * Recreates the undo managers kept for each slice.
     */
    private void refreshView() {
        // Replaces every undo manager, so all slice histories are discarded.
        initSliceViews(getFrame());
    }

    /**
     * Initializes a history of all changes to a list that is parallel with the
     * slices.
     *
     * @param f the current view frame
     */
    private void initSliceViews(ShaperFrame2 f) {
        // With no board, sliceViews is left as it was and getUndoManager may return null.
        if (f.getBoard() == null) {
            return;
        }
        // One fresh manager per slice, in slice order, so the list index matches the slice index.
        int size = f.getBoard().getSlices().size();
        sliceViews = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            sliceViews.add(new UndoManager(f));
        }
    }

    // this slice is transform for ghost, not the current slice
    private AffineTransform ghostSliceTransform() {
        // The array is sized to the ghost board's slice count on first use and kept until it is
        // nulled by the 0 key or a ghost board change.
        if (sliceTransforms == null) {
            int size = getCurrentBoard().getGhostBoard().getSlices().size();
            sliceTransforms = new AffineTransform[size];
            for (int i = 0; i < size; i++) {
                sliceTransforms[i] = new AffineTransform();
            }
        }
        // otherSliceIndex must be a valid ghost slice index; nextSlice and previousSlice keep it
        // within 1 to size-2.
        return sliceTransforms[otherSliceIndex()];
    }

    // ------------------------------------------------------------------------

    /**
     * Main drawing entry point.
     */
    @Override
    public void paint(Graphics g) {

        // Drawing order matters because later shapes cover earlier ones: background and grid
        // first, then slice content, then the outline view, then the overlays.
        Graphics2D g2 = (Graphics2D) g;
        frame.prepareGraphics(g2);
        drawBackground(g2);
        drawGrid(g2);

        if (getFrame().isMouseLineShown()) {
            drawMouseLine(cursorY, g2);
        }

        EditorConstants.LengthUnit units = frame.getLengthUnit();
        // With no board only the border is drawn. A non-zero pending count shows a message instead
        // of slices.
        if (currentSlice() == null) {
            drawFrame(g2);
            return;
        }

        if (getFrame().getPendingCount() > 0) {
            drawMessage(g2, "The slices are not shown in this view mode.");
            return;
        }

        // The slice position readout is refreshed each paint, in feet and inches or in metric form
        // as the frame's unit asks.
        if (units == EditorConstants.LengthUnit.FT_IN || units == EditorConstants.LengthUnit.FT_IN_DEC) {
            readoutX = ImperialUnits.formatFeet(currentSlice().getX2());
            readoutXInches = ImperialUnits.formatInchRemainder(currentSlice().getX2());
        } else {
            readoutX = UnitFormat.formatWithUnit(currentSlice().getX2(), units);
        }

        drawFrame(g2);
        // Both views are built here on first paint, before anything below uses them.
        if (sliceViewport == null) {
            updateSliceViewport();
        }
        if (view == null) {
            resetViewport();
        }

        if (frame.isShowDebug()) {
            drawShape(view.getTransformFor(getWidth(), getHeight()).createTransformedShape(getOutlineShape(currentSlice())), g2);
            drawShape(sliceViewport.getTransformFor(getWidth(), getHeight()).createTransformedShape(getOutlineShape(getCurrentBoard().getOutline())), g2);
        }

        drawAxes(g2);
        
        // During a shift-drag the line follows pressX. Otherwise only an interior slice gets a
        // line, because index 0 and the last index fail the range test.
        if (pressX > 0) {
            drawSliceLine(pressX, g2, sliceViewport.getTransformFor(getWidth(), getHeight()), 2);
        } else if (0 < sliceIndex && sliceIndex < getCurrentBoard().getSlices().size()) {
            drawSliceLine(currentSlice().getX2(), g2, sliceViewport.getTransformFor(getWidth(), getHeight()), 2);
        }

        if (frame.isPointsShown()) {
            // The transform returned here is not used; the ticks use transformCoords.
            view.getTransformFor(getWidth(), getHeight());
            drawTicks(g2);
        }

        // A failure while drawing the slice info is logged and painting goes on.
        try {
            drawSliceInfo(cursorX, currentSlice(), g2, view.getTransformFor(getWidth(), getHeight()));
        } catch (Exception e) {
            ShaperApp.logger.warning("Error printing slice info at y=" + cursorX);
            ShaperApp.logError(e);
            e.printStackTrace();
        }

        drawRailDivider(g2);
        drawRailLine(g2);

        drawPlaceholder(g2);
        // The baseline copies must exist before currentSliceState reads them.
        ensureSliceStates();

        if (frame.isFixedScale()) {
            drawScale(g2, view.getTransformFor(getWidth(), getHeight()).getScaleX());
        }

        // The baseline is the slice as copied on first use, so it shows how far the slice has been
        // edited since.
        if (getFrame().isBaselineShown()) {
            Outline state = currentSliceState();
            if (state != null) {
                drawCurve(state, view.getTransformFor(getWidth(), getHeight()),
                        g2, false, baselineColor);
            }
        }

        if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()) {
            // Concatenating applies the ghost slice's own offset first, in slice model
            // coordinates, and then the view transform.
            AffineTransform ghostView = view.getTransformFor(getWidth(), getHeight());
            ghostView.concatenate(ghostSliceTransform());
            drawCurve(getOtherSlice(), ghostView, g2, ghostKey, ghostColor);
        }

        drawInterpolation(g2);
        // Point handles are hidden while G is held, since the arrows then move the ghost.
        drawCurve(currentSlice(),
                view.getTransformFor(getWidth(), getHeight()),
                g2,
                (ghostKey == true) ? false : getFrame().isPointsShown());
        
        if (ghostKey == false) {
            drawCursorLines(g2);
        }
        // The guide points use the view's stored transform rather than one computed for the panel
        // size.
        drawGuidePoints(activeSlice().getProfile(), view.getTransform(), g2);

        drawBoardEdges(g2);

        // Without a board outline, the outline view and everything after it are skipped.
        if (getCurrentBoard().getOutline() == null) {
            return;
        }

        Curve boardCurve = getCurrentBoard().getOutline();

        if (sliceViewport == null) {
            updateSliceViewport();
        }

        // The board outline is drawn in the outline view, and the ghost outline on top of it when
        // shown.
        drawCurve(boardCurve, sliceViewport.getTransformFor(getWidth(), getHeight()), g2, false);

        if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()) {
            drawCurve(getCurrentBoard().getGhostBoard().getOutline(),
                    sliceViewport.getTransformFor(getWidth(), getHeight()), g2, false, ghostColor);
        }

        drawGuides(g2);
        drawRulers(g2, sliceViewport);

        if (pendingSlice != null) {

            // The pending interpolated slice, from a Shift or Ctrl click on the outline, is drawn
            // over the current slice.
            drawSliceOutline(pendingSlice,
                    g2,
                    view.getTransformFor(getWidth(), getHeight()),
                    PENDING_COLOR);
        }

        // The inserted interpolation shows only on the slice it created, and only with the
        // baseline on.
        if (ghostSlice != null && sliceIndex == ghostIndex && getFrame().isBaselineShown()) {
            drawSliceOutline(ghostSlice,
                    g2,
                    view.getTransformFor(getWidth(), getHeight()),
                    GHOST_COLOR);
        }

        // Any of the three overlay toggles calls drawConvexityIssues; it checks the toggles
        // itself.
        if (showArcs || isShowMarkers() || isShowConvexity()) {
            drawConvexityIssues(g2, view.getTransformFor(getWidth(), getHeight()));
        }
    }

    /**
     * Draws the border of the panel.
     */
    private void drawFrame(Graphics2D g2) {
        // One pixel in from the right and bottom edges so the whole rectangle is visible.
        g2.setColor(ShaperApp.editorState.borderColor);
        g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

    /**
     * Draws the position of a slice across the board outline, in the slice highlight color.
     *
     * @param x the slice position along the board
     * @param xform the transform of the outline view
     * @param width the line width in pixels
     */
    private void drawSliceLine(double x, Graphics2D g2, AffineTransform xform, int width) {
        // valueAt gives the outline's half width at x, so the line runs from +y to -y across the
        // board.
        double y = getCurrentBoard().getOutline().valueAt(x);
        Point2D.Double top = new Point2D.Double(x, y);
        Point2D.Double bot = new Point2D.Double(x, -y);
        xform.transform(top, top);
        xform.transform(bot, bot);
        Stroke old = g2.getStroke();
        g2.setStroke(new BasicStroke(width));
        g2.setColor(PrefKey.BOARD_SLICE_HIGHLIGHT_COLOR.readColor(ShaperApp.preferences));
        g2.draw(new Line2D.Double(top, bot));
        g2.setStroke(old);
    }

    /**
     * Writes which slice is shown and where, and marks the slice at the cursor: a line from its
     * bottom to its top with the thickness there.
     *
     * @param x the cursor position across the slice
     * @param xform the transform of the slice view
     */
    private void drawSliceInfo(double x, Slice s, Graphics2D g2, AffineTransform xform) {
        // Text rows are spaced by the font height, with the first row 4 px below one line height.
        int line = g2.getFontMetrics().getHeight();
        g2.setColor(Color.BLACK);
        // Feet and inches are joined only when both readouts exist and the unit is imperial. For
        // example "5" and "6" give 5' 6".
        String at = (readoutXInches != null && readoutX != null
                && (getFrame().getLengthUnit() == EditorConstants.LengthUnit.FT_IN
                    || getFrame().getLengthUnit() == EditorConstants.LengthUnit.FT_IN_DEC))
                ? readoutX + "' " + readoutXInches + "\""
                : readoutX;
        g2.drawString(SLICE_LABEL_PREFIX + sliceIndex + " at x = " + at, 25, line + 4);
        if (readoutY != null && readoutZ != null) {
            g2.drawString("y: " + readoutY + "   z: " + readoutZ, 25, 2 * line + 4);
        }
        // Outside the slice, strictly between 0 and its scale, only the text is drawn.
        if (x <= 0 || x >= s.getScale()) {
            return;
        }
        // The thickness at x is top minus bottom. It is drawn 4 px right of and above the top end
        // of the line.
        double top = s.getTop(x);
        double bottom = s.getBottom(x);
        Point2D p1 = xform.transform(new Point2D.Double(x, bottom), null);
        Point2D p2 = xform.transform(new Point2D.Double(x, top), null);
        g2.setColor(Color.GRAY);
        g2.draw(new Line2D.Double(p1, p2));
        g2.drawString(frame.formatLength(top - bottom, true), (float) p2.getX() + 4, (float) p2.getY() - 4);
    }

    /**
     * Draws the edges of the current slice's box: its half width and its height, dashed.
     */
    private void drawBoardEdges(Graphics2D g2) {
        Slice s = currentSlice();
        // The stored transform can be null before the view has one, and then the dashed edges are
        // skipped.
        AffineTransform xform = view.getTransform();
        if (s == null || xform == null) {
            return;
        }
        Stroke old = g2.getStroke();
        g2.setStroke(ShaperApp.editorState.dashedStroke);
        g2.setColor(Color.LIGHT_GRAY);
        // Both dashed lines end at the corner (scale, true max y): one rises from (scale, 0), the
        // other runs across from (0, true max y).
        Point2D corner = xform.transform(new Point2D.Double(s.getScale(), s.getTrueMaxY()), null);
        Point2D base = xform.transform(new Point2D.Double(s.getScale(), 0), null);
        Point2D axis = xform.transform(new Point2D.Double(0, s.getTrueMaxY()), null);
        g2.draw(new Line2D.Double(base, corner));
        g2.draw(new Line2D.Double(axis, corner));
        g2.setStroke(old);
    }

    private void drawInterpolation(Graphics2D g2) {
        // No null check is needed here because paint returns earlier when there is no slice.
        Slice s = currentSlice();
        if (s.interpolation != null) {
            drawSliceOutline(s.interpolation,
                    g2,
                    view.getTransformFor(getWidth(), getHeight()),
                    ShaperApp.editorState.orange);
        }
    }

    // Drawing hook that currently draws nothing.
    private void drawPlaceholder(Graphics2D g2) {
    }

    private void drawRailDivider(Graphics2D g2) {
        // The divider sits at the slice's x limit and, with both set, is also drawn up to the top
        // edge.
        drawRail(g2, DragTarget.RAIL_DIVIDER, currentSlice().getXLimit(), true);
    }

    private void drawRailLine(Graphics2D g2) {
        // The rail line sits at the slice's y limit and runs from its handle to the bottom only.
        drawRail(g2, DragTarget.RAIL_LINE, currentSlice().getYLimit(), false);
    }

    /**
     * Draws one of the two rail lines.
     *
     * @param g2 the graphics object to use for drawing
     * @param r which rail is being drawn
     * @param pos the x position of the rail
     * @param both true to also draw the line up to the top edge
     */
    private void drawRail(Graphics2D g2, DragTarget r, double pos, boolean both) {

        // The handle sits RAIL_OFFSET pixels below the slice's min derivative level, and its
        // circle radius equals the hit radius, so what is drawn is also what the hit test takes.
        final int rail = RailHitTester.RAIL_OFFSET;
        final int hit = RailHitTester.HIT_RADIUS;

        Slice s = currentSlice();
        // Lower end of the rail: the bottom of the slice at pos, in screen coordinates.
        Point2D bot = view.transformCoords(pos, s.getBottom(pos));

        // Must make vertical offset compatible with screen coordinates.
        Point2D top = view.transformCoords(pos, s.getMinDerivative());
        // Adding to screen y moves the handle down the panel, because AWT screen y grows downward.
        top.setLocation(top.getX(), top.getY() + rail);

        GeneralPath p = new GeneralPath();
        p.moveTo(top.getX(), top.getY());
        p.lineTo(bot.getX(), bot.getY());

        if (both == true) {
            Point2D upperP = view.transformCoords(pos, s.getTop(pos));
            p.lineTo(upperP.getX(), upperP.getY());
        }

        // The rail under the pointer, as found by mouseMoved, is drawn black; the others are light
        // gray.
        g2.setColor((railHitTester.getHitRail() == r) ? Color.BLACK : Color.LIGHT_GRAY);
        g2.draw(p);
        // A filled circle of diameter 2*hit centred on the handle point.
        g2.fillOval((int) top.getX() - hit, (int) top.getY() - hit, 2 * hit, 2 * hit);
    }

    /**
     * Draw measurement ticks on the current slice.
     */
    private void drawTicks(Graphics2D g2) {
        Slice s = currentSlice();
        double[] offsets = {1.27, 2.54, 5.08}; // half inch, 1 inch, 2 inches
        // Each label is measured at top minus the offset. Example: with a true max y of 4, the
        // labels are at 2.73 and 1.46, and the 5.08 one would be at -1.08, so it is skipped.
        double top = s.getTrueMaxY();
        for (int i = 0; i < offsets.length; i++) {
            double off = offsets[i];
            double y = top - off;
            if (y >= 0) {
                drawDimensionLabel(g2, off, y, s.getTop(y), s.getBottom(y), i);
            }
        }
    }

    /**
     * Draws a dimension label showing the thickness at a position and the
     * offset at which it was measured.
     *
     * @param g the drawing context
     * @param off the offset from the top of the current slice
     * @param y the position at which the thickness is measured
     * @param top the distance of the top edge at this location
     * @param bot distance of the bottom edge at this location
     * @param level nesting counter controls the spacing between labels
     */
    private void drawDimensionLabel(Graphics2D g, double off, double y,
            double top, double bot, int level) {

        final double LENGTH = 10.0; // width of line
        final double HEIGHT = 20; // height spacing for labels on multiple lines

        // Each level lifts its label 20 px further so the three hooks do not overlap. For example,
        // level 2 gives 60 px.
        double height = HEIGHT * (level + 1);
        // The measured position is the first coordinate here, so the mark is vertical across the
        // slice at y.
        Point2D p1 = view.transformCoords(y, top);
        Point2D p2 = view.transformCoords(y, bot);

        String diff = frame.formatLength(top - bot, true);
        String len = "@ " + frame.formatLength(off, true);

        GeneralPath p = new GeneralPath();
        p.moveTo(p2.getX(), p2.getY());
        p.lineTo(p1.getX(), p1.getY());

        // The hook rises height pixels from the top point, then runs LENGTH pixels right. The
        // labels are placed at its end.
        GeneralPath hook = new GeneralPath();
        hook.moveTo(p1.getX(), p1.getY());
        hook.lineTo(p1.getX(), p1.getY() - height);
        hook.lineTo(p1.getX() + LENGTH, p1.getY() - height);

        g.setColor(Color.BLACK);
        g.draw(hook);

        g.setColor(Color.RED);
        g.drawString(diff,
                (int) hook.getCurrentPoint().getX() + 5,
                (int) hook.getCurrentPoint().getY() + 5);

        // Draw secondary label under the measured text.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.BLACK);
        g2.setFont(g.getFont().deriveFont(9f));
        g2.drawString(len,
                (int) hook.getCurrentPoint().getX() + 5,
                (int) hook.getCurrentPoint().getY() + 16);
        g2.dispose();
    }

    /**
     * Draw ovals at increments measured along slice.
     *
     * @param g2 the 2D graphics context
     */
    private void drawDimensionMarks(Graphics2D g2) {
        final int SIZE = 5;
        // Integer cast of 2.5, so each 5 px oval is offset by 2 px.
        final int HALF = (int) (SIZE / 2.0);
        final double INCREMENT = 1.0;

        Slice s = currentSlice();
        // One mark per model unit from 0 up to, but not including, the true max y.
        for (double off = 0; off < s.getTrueMaxY(); off += INCREMENT) {
            s.getBottomAndNormal(off);
            double height = s.getBottom(off);
            Point2D top = view.transformCoords(off, height);
            g2.drawOval((int) (top.getX() - HALF), (int) (top.getY() - HALF), SIZE, SIZE);
        }
    }

    /**
     * Draws the slice position markers on the outline view.
     */
    private void drawGuides(Graphics2D g1) {
        Curve c = getCurrentBoard().getOutline();
        AffineTransform xform = sliceViewport.getTransform();

        // While G is held, the current board's markers are drawn red and gray with the ghost's
        // cyan on top. Otherwise the ghost markers go first so the board's own markers cover them.
        if (ghostKey == true) {
            drawSliceMarkers(g1, getCurrentBoard().getSlices(), c, getSliceIndex(),
                    Color.RED, Color.GRAY);
            if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()) {
                drawSliceMarkers(g1, getCurrentBoard().getGhostBoard().getSlices(),
                        getCurrentBoard().getGhostBoard().getOutline(),
                        otherSliceIndex(),
                        CYAN_HIGHLIGHT,
                        ghostColor);
            }
        } else {
            // draw ghost slice markers if the ghost board is visible
            if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()) {
                    drawSliceMarkers(g1, getCurrentBoard().getGhostBoard().getSlices(),
                            getCurrentBoard().getGhostBoard().getOutline(),
                            otherSliceIndex(),
                            CYAN_HIGHLIGHT, ghostColor);
            }
            Color sliceColor = PrefKey.BOARD_SLICE_COLOR.readColor(ShaperApp.preferences);
            Color highlightColor = PrefKey.BOARD_SLICE_HIGHLIGHT_COLOR.readColor(ShaperApp.preferences);
            drawSliceMarkers(g1, getCurrentBoard().getSlices(), c, getSliceIndex(),
                    highlightColor,
                    sliceColor);
        }

        // The pending slice's position is also drawn as a line across the outline, in the pending
        // colour.
        if (pendingSlice != null) {
            g1.setColor(PENDING_COLOR);
            double y = c.valueAt(pendingSlice.getX3());
            Point2D.Double top = new Point2D.Double(pendingSlice.getX3(), y);
            Point2D.Double bot = new Point2D.Double(pendingSlice.getX3(), -y);
            xform.transform(top, top);
            xform.transform(bot, bot);
            g1.draw(new Line2D.Double(top, bot));
        }
    }

    /**
     * Draws a line across the outline at each interior slice, highlighting
     * the selected one.
     */
    private void drawSliceMarkers(Graphics2D g1, List slices, Curve c,
            int selectedIndex, Color hiColor, Color color) {
        // Uses the viewport's stored transform, not one computed for the panel size.
        AffineTransform xform = sliceViewport.getTransform();
        int size = slices.size();
        // The two end slices, index 0 and size-1, get no marker.
        for (int i = 1; i < size - 1; i++) {
            if (i == selectedIndex) {
                g1.setColor(hiColor);
            } else {
                g1.setColor(color);
            }
            Slice s = (Slice) slices.get(i);
            double slx = s.getX2();
            double sly = c.valueAt(slx);
            Point2D.Double top = new Point2D.Double(slx, sly);
            Point2D.Double bot = new Point2D.Double(slx, -sly);
            xform.transform(top, top);
            xform.transform(bot, bot);
            g1.draw(new Line2D.Double(top, bot));
        }
    }

    /**
     * Draws a vertical line across the board at the given position.
     */
    public static void drawSliceEdge(Graphics2D g1, double pos, Board b,
            AffineTransform viewTransform) {

        // Half the board width at pos is used on either side of the centreline.
        double height = b.getWidthAt(pos) / 2.0;
        Point2D.Double top = new Point2D.Double(pos, height);
        Point2D.Double bot = new Point2D.Double(pos, -height);
        viewTransform.transform(top, top);
        viewTransform.transform(bot, bot);
        g1.draw(new Line2D.Double(top, bot));
    }

    /**
     * Draws a line from the origin to the base height at a slice.
     */
    public static void drawSliceBaseline(Graphics2D g1, Board b, Slice s,
            AffineTransform viewTransform) {

        g1.setColor(Color.GRAY);
        Point2D.Double p1 = new Point2D.Double(0, 0);
        // A vertical line at x = 0 from the origin up to the board thickness at the slice's
        // position.
        Point2D.Double p2 = new Point2D.Double(0, b.getThicknessAt(s.getX2()));
        viewTransform.transform(p1, p1);
        viewTransform.transform(p2, p2);
        g1.draw(new Line2D.Double(p1, p2));
    }

    /**
     * Draws a line for each polyline segment on top and mirrored bottom
     * profile.
     *
     * @param interp the computed Interpolation holding polyline data
     * @param g1 the Graphics2D context for drawing
     * @param xform the transform for converting model to view coordinates
     * @param color the color of the profile
     */
    public static void drawSliceOutline(Slice.Interpolation interp,
            Graphics2D g1, AffineTransform xform, Color color) {

        g1.setColor(color);
        // Each row holds an (x, y) pair. The profile is drawn as given and mirrored by negating x,
        // so there must be at least one row.
        double[][] values = interp.getValues();
        int size = values.length;
        Line2D line = new Line2D.Double();

        Point2D p1 = new Point2D.Double(values[0][0], values[0][1]);
        Point2D p2 = new Point2D.Double(-values[0][0], values[0][1]);
        xform.transform(p1, p1);
        xform.transform(p2, p2);
        Point2D p3 = new Point2D.Double(0, 0);
        Point2D p4 = new Point2D.Double(0, 0);

        // Each step draws the segment to the next point on both sides, then moves the start points
        // on.
        for (int i = 1; i < size; i++) {

            p3.setLocation(values[i][0], values[i][1]);
            p4.setLocation(-values[i][0], values[i][1]);
            xform.transform(p3, p3);
            xform.transform(p4, p4);

            line.setLine(p1.getX(), p1.getY(), p3.getX(), p3.getY());
            g1.draw(line);

            line.setLine(p2.getX(), p2.getY(), p4.getX(), p4.getY());
            g1.draw(line);

            p1.setLocation(p3.getX(), p3.getY());
            p2.setLocation(p4.getX(), p4.getY());
        }

        int crossSize = 3;

        // The crossing point is marked with a red X, 3 px to each side, and the caller's colour is
        // set back.
        Point2D midPoint = interp.getCrossing();
        xform.transform(midPoint, midPoint);
        int px = (int) midPoint.getX();
        int py = (int) midPoint.getY();
        g1.setColor(Color.RED);
        g1.drawLine(px - crossSize, py - crossSize, px + crossSize, py + crossSize);
        g1.drawLine(px + crossSize, py - crossSize, px - crossSize, py + crossSize);
        g1.setColor(color);
    }

    // === MOUSE AND KEYBOARD CONTROL =========================================
    @Override
    public void mouseMoved(MouseEvent e) {
        // Mouse moves are ignored until there is a board and a slice view.
        if (frame.getBoard() == null) {
            return;
        }
        if (view == null) {
            return;
        }
        updateCoordinates(e);
        // Hit testing here sets the hovered rail that drawRail highlights and that mousePressed
        // reads.
        railHitTester.hitTest(e);
        repaint();
    }

    private void updateCoordinates(MouseEvent e) {
        AffineTransform  xform;
        // The stored inverse is used when the view has a transform; otherwise the inverse is
        // computed for the panel size.
        if (view.getTransform() != null) {
            xform = view.getInverseTransform();
        } else {
            xform = view.getInverseTransformFor(getWidth(), getHeight());
        }

        cursorY = e.getY();
        Point2D p = xform.transform(e.getPoint(), null);
        // cursorX is in model units across the slice, while cursorY stays in pixels.
        cursorX = p.getX();

        EditorConstants.LengthUnit units = frame.getLengthUnit();
        // The X readout is the slice's position along the board. Y and Z are the pointer's model
        // coordinates in the slice.
        if (units == EditorConstants.LengthUnit.FT_IN || units == EditorConstants.LengthUnit.FT_IN_DEC) {
            readoutX = ImperialUnits.formatFeet(currentSlice().getX2());
            readoutXInches = ImperialUnits.formatInchRemainder(currentSlice().getX2());
            readoutY = ImperialUnits.formatTotalInches(p.getX());
            readoutZ = ImperialUnits.formatTotalInches(p.getY());
        } else {
            readoutX = UnitFormat.formatWithUnit(currentSlice().getX2(), units);
            readoutY = UnitFormat.formatWithUnit(p.getX(), units);
            readoutZ = UnitFormat.formatWithUnit(p.getY(), units);
        }
    }

    /**
     * Maps a screen point to slice model coordinates with the view's inverse transform.
     */
    private Point2D toViewPoint(Point2D viewPoint) {
        Point2D dbPoint = new Point2D.Double();
        view.getInverseTransform().transform(viewPoint, dbPoint);
        return dbPoint;
    }

    /**
     * Subtracting the mapped origin removes the translation, leaving the model distance for a
     * pixel offset. For example, at 10 px per unit a 5 px move gives 0.5 units.
     */
    private Point2D viewDelta(Point2D viewPoint) {
        Point2D p1 = toViewPoint(new Point2D.Double(0.0, 0.0));
        Point2D p2 = toViewPoint(viewPoint);
        return new Point2D.Double(p2.getX() - p1.getX(), p2.getY() - p1.getY());
    }

    /**
     * Maps a model point to screen coordinates with the view's forward transform.
     */
    private Point2D toAltViewPoint(Point2D viewPoint) {
        Point2D dbPoint = new Point2D.Double();
        view.getTransform().transform(viewPoint, dbPoint);
        return dbPoint;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Presses are ignored while there is no board or the board is busy.
        if (getCurrentBoard() != null) {
            if (getCurrentBoard().getBusyCount() > 0) {
                return;
            }
        } else {
            return;
        }

        // Resetting lastPoint makes the first drag delta count from the press.
        pressPoint = e.getPoint();
        lastPoint = e.getPoint();

        switch (frame.getEditMode()) {
        case NORMAL :

            if (view == null) {
                resetViewport();
            }

            // Ctrl with the middle button counts as a modifier click but not as copying. Shift or
            // Ctrl alone means copying, which builds a pending slice instead of selecting a
            // marker.
            boolean middle = 
                ((e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == InputEvent.BUTTON2_DOWN_MASK)
                && e.isControlDown() == true;
            boolean shift = e.isShiftDown() || e.isControlDown();
            boolean copying = shift && !middle;

            // A plain click within 6 px of a marker selects that slice. A copying click between
            // markers creates the pending interpolated slice.
            boolean hit = findSliceAt(e.getPoint(), copying);
            if (hit == true) {
                // A plain slice selection hides the press line and the cursor mark and drops the
                // old handles.
                if (shift == false) {
                    pressX = -1;
                    cursorX = -1;
                    getFrame().setStatus(describeSlice(getSliceIndex()));
                    resetHandles();
                }
                repaint();
                return;
            } else { // try to select point handle near point clicked
                // On a miss, a handle of the current selection is tried first, then any point, and
                // only then a rail.
                undoPushed = false;
                guideSelection = null;
                pickHandle(e, activeSlice(), selection);
                if (selection == null) {
                    pickPoint(e, activeSlice(), view);
                }

                // if a point is not selected now, see if the rail has been hit
                if (selection == null) {
                    hitTarget = railHitTester.getHitRail();
                    // Pressing the rail body keeps a snapshot of the slice for undo and collects
                    // the curves beyond the limit, which drags and up or down keys then shift.
                    if (hitTarget == DragTarget.RAIL) {
                        undoSnapshot = (Outline) activeSlice().clone();
                        dragSlices = currentSlice().pointsBeyondLimit();
                    } else {
                        dragSlices = null;
                    }
                } else {
                    hitTarget = null;
                    dragSlices = null;
                }

                repaint();
                return;
            }

        case ZOOM :
            // Zoom mode only records the corner here; the release builds the view.
            zoomStart = e.getPoint();
            return;

        case ADD_GUIDE_POINT :
            // Adds a guide point at the press, but only once a slice view exists.
            if (view != null) {
                addGuidePoint(e.getPoint(), activeSlice(), view);
                repaint();
            }
            return;

        default :
            return;
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (getCurrentBoard() == null) {
            return;
        }
        if (getCurrentBoard().getBusyCount() > 0) {
            return;
        }

        updateCoordinates(e);

        Point2D cur = e.getPoint();
        // The delta is from the previous event, so each drag step shifts by the movement since the
        // last one.
        dragDelta = new Point2D.Double(cur.getX() - lastPoint.getX(), cur.getY() - lastPoint.getY());
        lastPoint = cur;

        switch (frame.getEditMode()) {
        case NORMAL :
            // Drags act only while button 1 is down.
            if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) 
                    != InputEvent.BUTTON1_DOWN_MASK) { // no drag action unless button 1 is down
                break;
            }
            // A shift-drag keeps recomputing the pending slice under the pointer, and pressX
            // follows the pointer along the outline.
            if (e.isShiftDown()) {
                findSliceAt(e.getPoint(), true);
                pressX = sliceViewport.getInverseTransform().transform(e.getPoint(), null).getX();
                repaint();
                break;
            }
            // A picked guide point follows the pointer in model coordinates, and the other views
            // update.
            if (guideSelection != null) {
                if (view == null) {
                    resetViewport();
                }
                guideSelection.getPoint().setLocation(
                        view.getInverseTransform().transform(e.getPoint(), null));
                getFrame().updateViews();
                repaint();
                break;
            }
            // Dragging a point updates the readouts to the pointer's model position, with z shown
            // as 0.
            if (selection != null) {
                dragging = true;
                selection.dragTo(e.getPoint(), view);
                undoSnapshot = selection.getSnapshot();

                // update status
                Point2D p2 = view.getInverseTransform().transform(e.getPoint(), null);
                EditorConstants.LengthUnit units = frame.getLengthUnit();
                readoutX = UnitFormat.formatWithUnit(p2.getX(), units);
                readoutY = UnitFormat.formatWithUnit(p2.getY(), units);
                readoutZ = "0";
                getFrame().setModified(true);
                repaint();
            }
            if (hitTarget != null) {
                dragging = true;
                Slice s = currentSlice();
                // The pointer's model x is clamped to the slice, 0 to scale. For example, with
                // scale 30 a pointer at 34 sets the limit to 30.
                double x = Math.max(0, Math.min(toViewPoint(e.getPoint()).getX(), s.getScale()));
                if (hitTarget == DragTarget.RAIL_DIVIDER) {
                    s.setXLimit(x);
                } else if (hitTarget == DragTarget.RAIL_LINE) {
                    s.setYLimit(x);
                } else if (hitTarget == DragTarget.RAIL) {
                    // The rail body moves by the vertical model distance of this drag step, not of
                    // the whole drag.
                    applyDrag(0.0, viewDelta(dragDelta).getY());
                }
                
                repaint();
            }
            break;

        case ZOOM :
            // The rectangle between zoomStart and zoomEnd is drawn while dragging and applied on
            // release.
            zoomEnd = e.getPoint();
            repaint();
            break;

        default :
            break;
        }
    }

    /**
     * Passes the target's x as the offset and its y as the shift of every dragged curve.
     */
    private void dragTo(Point2D target) {
        applyDrag(target.getX(), target.getY());
    }

    /**
     * dragSlices must be non-null; each caller checks it or sets it on the rail press first.
     */
    private void applyDrag(double offset, double delta) {
        for (CubicBezier c : dragSlices) {
            c.shift(offset, delta);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (getCurrentBoard() == null) {
            return;
        }
        if (getCurrentBoard().getBusyCount() > 0) {
            return;
        }

        switch (frame.getEditMode()) {
        case NORMAL :

            // Moving a rail or a guide point changes what the other views show, so they are
            // updated.
            if (hitTarget != null || guideSelection != null) {
                getFrame().updateViews();
                getFrame().setModified(true);
            }
            // Clearing the target ends the rail drag, so later moves do not change the limits.
            hitTarget = null;

            if (dragging == true) {
                dragging = false;
                boolean adjust = true; // push the saved outline onto the undo history if true

                Slice s = activeSlice();
                
                if (dragSlices != null) {
                    adjust = true; 
                }

                if (selection != null) {
                    // If the point drag ends within 1 px of the panel edge, the saved outline is
                    // restored and no undo state is pushed.
                    if (1 >= e.getX() || e.getX() >= getWidth() - 1
                            || 1 >= e.getY() || e.getY() >= getHeight() - 1) {
                        adjust = false; // drag ended at the window edge: restore the saved outline
                        if (undoSnapshot != null) {
                            activeSlice().setPoints(undoSnapshot.getPoints());
                        }
                        resetHandles();
                    }
                    refreshPendingSlice();
                }
                
                // The snapshot from the press or drag becomes the undo state for the whole drag.
                if (adjust == true && undoSnapshot != null) {
                    getUndoManager().pushState(undoSnapshot);
                }
                
                // The rebuild order: board curves, then the slice, then the pending slice from the
                // new shape, then the area and the listeners.
                getCurrentBoard().invalidateCurves();
                s.refresh();
                refreshPendingSlice();

                s.invalidateArea();
                getCurrentBoard().notifyChanged();
                frame.setModified(true);

                repaint();
            }
            // The rail drag ends with the release, so the arrow keys pan the view again.
            dragSlices = null;
            break;

        case ZOOM :
            if (zoomEnd != null) {
                if (view == null) {
                    resetViewport();
                }
                if (view != null) {
                    // The rectangle is normalised from the two corners before it is mapped.
                    Rectangle2D r = zoomRect(zoomStart.getX(),
                            zoomStart.getY(), zoomEnd.getX(), zoomEnd.getY(),
                            getWidth(), getHeight());
                    double[] values = new double[] { r.getX(), r.getY(),
                        r.getX() + r.getWidth(), r.getY() + r.getHeight() };
                    // The two corners of the selection are mapped to model coordinates. The new
                    // view spans their x values and is centred on their mean y.
                    view.getInverseTransform().transform(values, 0, values, 0, 2);
                    // The new view uses a vertical offset of 0.0, unlike the 0.25 of the full and
                    // zoom views.
                    view = new ViewTransform(0, new double[] { values[0],
                            values[2] }, (values[1] + values[3]) / 2, true,
                            0.0);
                }
            }

            // Zoom mode ends after one rectangle and returns to the normal edit mode.
            dragging = false;
            zoomEnd = null;
            frame.resetEditMode();
            repaint();

            break;

        // Includes adding point to Bezier curve
        case ADD_POINT :
            if (activeSlice() != null) {
                // The undo state is pushed before the point is added, so undo removes it.
                saveUndo();
                addPoint(e.getPoint(), activeSlice(), view, true);
            }
            frame.resetEditMode();
            break;

        default :
            break;
        }
    }

    protected void logKeyEvent(KeyEvent e, String header) {
        char c = e.getKeyChar();
        int keyCode = e.getKeyCode();
        int modifiers = e.getModifiers();
        String keyString;
        // Control characters are described in words rather than printed.
        if (Character.isISOControl(c)) {
            keyString = "key character = (an unprintable control character)";
        } else {
            keyString = "key character = '" + c + "'";
        }
        String codeString =
                 "key code = "
                + keyCode
                + " ("
                + KeyEvent.getKeyText(keyCode)
                + ")";

        String modString = "modifiers = " + modifiers;
        String mods = KeyEvent.getKeyModifiersText(modifiers);
        if (mods.length() > 0) {
            modString = modString + " (" + mods + ")";
        } else {
            modString = modString + " (no modifiers)";
        }

        ShaperApp.logger.info(header + "\n    " + keyString + "\n    " + codeString
                + "\n    " + modString + "\n");
    }

    // === STATE MANAGEMENT ===================================================

    @Override
    public UndoManager getUndoManager() {
        // The managers are rebuilt on demand. The result is null only when there is still no
        // board.
        if (sliceViews == null) {
            refreshView();
        }
        if (sliceViews == null) {
            return null;
        }
        // Relies on sliceViews having an entry for every slice, which every slice insert or
        // removal keeps.
        return (UndoManager) sliceViews.get(sliceIndex);
    }

    public Outline currentSliceState() {
        // Null for slices inserted after the copies were made, so callers must check.
        ensureSliceStates();
        return (Outline) sliceStates.get(sliceIndex);
    }

    public void ensureSliceStates() {
        // The copies are made once and not refreshed, so they keep the slices as they were at
        // first use.
        if (sliceStates == null) {
            Board b = getCurrentBoard();
            sliceStates = new ArrayList(b.getSlices().size());
            for (Iterator i = b.getSlices().iterator(); i.hasNext();) {
                sliceStates.add((Outline) ((Outline) i.next()).clone());
            }
        }
    }

    // === SLICE MANAGEMENT ===================================================

    /**
     * Gets the current slice in the other model.
     *
     * @return the ghost slice at otherSliceIndex
     */
    public Slice getOtherSlice() {
        // Needs a ghost board; the index is the one cycled by nextSlice and previousSlice.
        return getCurrentBoard().getGhostBoard().getSlices().get(otherSliceIndex());
    }

    /**
     * Gets the index for the slice selected in the other model.
     *
     * @return the other model's slice index
     */
    public int otherSliceIndex() {
        return otherSliceIndex;
    }

    /**
     * Sets the selected slice index for the ghost board.
     *
     * @param index the new index of the other slice
     */
    public void setOtherSliceIndex(int index) {
        otherSliceIndex = index;
    }

    public Slice activeSlice() {
        // The slice being edited is always the current slice.
        return currentSlice();
    }

    public Slice currentSlice() {
        Board b = getCurrentBoard();
        if (b == null) {
            return null;
        }
        // Null without a board; otherwise sliceIndex must be a valid slice index.
        return b.getSlices().get(sliceIndex);
    }

    public List getSlices() {
        return getCurrentBoard().getSlices();
    }

    public int getSliceIndex() {
        return sliceIndex;
    }

    public void selectSlice(int i) {
        setSliceIndex(i, true);
    }

    public void setSliceIndex(int i, boolean reset) {
        // With reset, the view is rebuilt for the new slice. The undo snapshot is dropped so it
        // cannot be pushed onto the new slice's history.
        sliceIndex = i;
        if (reset == true) {
            resetState();
        }
        undoSnapshot = null;
        getUndoManager().updateButtons();
        getFrame().updateViews();
    }

    public boolean hitsSlice(Point2D pt) {
        // A plain hit test: it selects the slice whose marker is near pt.
        return findSliceAt(pt, false);
    }

    public boolean findSliceAt(Point2D pt, boolean copying) {
        if (getCurrentBoard() == null) {
            return false;
        }
        // No slice is picked while the board is busy.
        if (getCurrentBoard().getBusyCount() > 0) {
            return false;
        }

        double x1 = pt.getX();
        double y = pt.getY();

        if (sliceViewport == null) {
            updateSliceViewport();
        }
        AffineTransform trans = sliceViewport.getTransform();
        List slices = getCurrentBoard().getSlices();
        double blen = getCurrentBoard().getWidth();
        // The point at 0.6 board widths along the second axis is mapped to the screen; clicks
        // lower on the screen than it are rejected as outside the outline area.
        Point2D ZERO = new Point2D.Double(0, 0.6 * blen);
        trans.transform(ZERO, ZERO);
        if (y > ZERO.getY()) {
            return false;
        }

        int size = slices.size();
        int jbase = -1;

        // The last slice is never tested, and slice 0 is tested only when copying.
        for (int i = 0; i < size - 1; i++) {
            if (i == 0 && !copying) {
                continue;
            }
            double sliceX = ((Slice) slices.get(i)).getX2();
            ZERO = new Point2D.Double(sliceX, 0);
            trans.transform(ZERO, ZERO);
            if (false == copying) {
                // A plain click must land within 6 px either side of a marker; the first such
                // marker is selected.
                if ((ZERO.getX() - 6.0 < x1) && (x1 < ZERO.getX() + 6.0)) {
                    setSliceIndex(i, true);
                    return true;
                }
            } else {
                // When copying, jbase becomes the last marker at or left of the pointer. Example:
                // markers at 100, 150, 200 px and the pointer at 170 give jbase 1, so slices 1 and
                // 2 bracket it.
                if (ZERO.getX() <= x1) {
                    jbase = i;
                    continue;
                }
                break;
            }
        }

        // A copying click left of every tested marker clears the pending slice.
        if (copying && jbase == -1) {
            pendingSlice = null;
        }

        if (copying && jbase > -1) {
            pendingIndex = jbase;
            // The pointer is mapped back to a board position and clamped to 0 to length before
            // interpolating.
            trans = sliceViewport.getInverseTransform();
            trans.transform(pt, ZERO);
            double x = ZERO.getX();
            if (x < 0) {
                x = 0;
            }
            double length = getCurrentBoard().getLength();
            if (x > length) {
                x = length;
            }
            try {
                // The pending slice lies between the bracketing slices at x. If the contour cannot
                // be built, the board's bad slices and points are reported and false is returned.
                pendingSlice =
                        Slice.createInterpolation(((Slice) slices.get(jbase)),
                        ((Slice) slices.get(jbase + 1)),
                        getCurrentBoard(),
                        x);
                return true;
            } catch (ContourException e) {
                List deadPoints = getCurrentBoard().getErrorSlices();
                List convexityIssues = getCurrentBoard().getErrorPoints();
                if (deadPoints.size() > 0 || convexityIssues.size() > 0) {
                    getFrame().checkBadPoints(deadPoints, convexityIssues);
                }
                return false;
            }
        }
        return false;
    }

    private void reapplyPendingSlice() {
        // Inserts the pending slice at its own position after the bottom slice recorded in
        // pendingIndex.
        insertSliceBetween(pendingSlice.getX3(), pendingIndex, pendingSlice);
    }

    /**
     * Adds clone of nearest non-interpolated slice.
     */
    public void addNearestSliceClone(double _x) {
        // Positions within 0.5 of either end of the board are refused with a message.
        if (_x <= 0.5) {
            getFrame().showMessage("Could not make new Slice. X-coordinate may not be within the board length.");
            return;
        }
        if ((_x >= getCurrentBoard().getLength() - 0.5)) {
            getFrame().showMessage("Could not make new Slice. X-coordinate may not be within the board length.");
            return;
        }
        int index = -1;
        List slices = getCurrentBoard().getSlices();
        // index ends at the last slice left of _x. Example: positions 0, 50, 100, 150, 200 and _x
        // = 120 give index 2.
        for (Iterator i = slices.iterator(); i.hasNext();) {
            Slice s = (Slice) i.next();
            ShaperApp.logger.info("Slice x: " + s.getX2());
            if (s.getX2() < _x) {
                index++;
            } else {
                break;
            }
        }

        int size = slices.size();
        int jbase = (index == 0) ? 1 : index;

        Slice closest = (Slice) slices.get(index);
        // The template is the nearer neighbour, except that an end slice is never cloned. Example:
        // _x = 120 lies 20 from 100 and 30 from 150, so slice 2 is kept.
        if (index == 0) {
            closest = (Slice) slices.get(1);
        } else if (index == size - 2) {
            closest = (Slice) slices.get(size - 2);
        } else {
            Slice sMax = (Slice) slices.get(index + 1);
            if (sMax.getX2() - _x < _x - closest.getX2()) {
                closest = sMax;
                jbase++;
            }
        }

        double saveX = closest.getX2();

        // The clone is moved to _x, given the board's thickness and span there, and rescaled, so
        // the source slice is unchanged.
        closest = (Slice) closest.clone();
        closest.setX(_x);
        closest.setTrueMaxBounds(getCurrentBoard().getThicknessAt(_x), getCurrentBoard().getSpanAt(_x));
        closest.rescale();

        try {
            // If the interpolation template cannot be made, the error is only logged and the slice
            // is still added.
            closest.interpolation = Slice.makeIntermediateSlice(getCurrentBoard(), _x, -1);
        } catch (Exception e) {
            ShaperApp.logExceptionWithMessage(e, "Unable to create slice template");
        }

        // The new slice goes right after index and becomes current. The undo and baseline lists
        // get an entry at the same index.
        sliceIndex = index + 1;
        slices.add(index + 1, closest);
        sliceViews.add(index + 1, new UndoManager(getFrame()));
        ensureSliceStates();
        sliceStates.add(index + 1, null);
        getFrame().setModified(true);

        ShaperApp.logInfo("Added slice at x = " + _x + " which is a clone of slice at " + saveX);
        // Every slice's cached curves are cleared, since the neighbours of the new slice have
        // changed.
        for (Slice s : getCurrentBoard().getSlices()) {
            s.clearCurves();
        }
                
    }

    /**
     * Adds a copy of the slice at x.
     */
    public void addSliceClone(double _x, Slice clone) {
        // Same position checks and insertion point as addNearestSliceClone, but the given slice is
        // cloned.
        if (_x <= 0.5) {
            getFrame().showMessage("Could not make new Slice. X-coordinate may not be within the board length.");
            return;
        }
        if ((_x >= getCurrentBoard().getLength() - 0.5)) {
            getFrame().showMessage("Could not make new Slice. X-coordinate may not be within the board length.");
            return;
        }
        int index = -1;
        List slices = getCurrentBoard().getSlices();
        for (Iterator i = slices.iterator(); i.hasNext();) {
            Slice s = (Slice) i.next();
            if (s.getX2() < _x) {
                index++;
            } else {
                break;
            }
        }

        // Cloning keeps the caller's slice unchanged; only the copy is moved and rescaled.
        clone = (Slice) clone.clone();
        clone.setX(_x);
        clone.setTrueMaxBounds(getCurrentBoard().getThicknessAt(_x), getCurrentBoard().getSpanAt(_x));
        clone.rescale();

        sliceIndex = index + 1;
        slices.add(index + 1, clone);
        sliceViews.add(index + 1, new UndoManager(getFrame()));
        ensureSliceStates();
        sliceStates.add(index + 1, null);
        getFrame().setModified(true);

        ShaperApp.logInfo("Added slice at x = " + _x);
        repaint();
    }

    public void insertSliceBetween(double value, int index,
            Slice.Interpolation ipol) {
        List slices = getCurrentBoard().getSlices();
        // The new slice is interpolated between index and index+1 at value, using ipol.
        Slice slice =
                Slice.interpolate(((Slice) slices.get(index)),
                ((Slice) slices.get(index + 1)),
                ipol,
                getCurrentBoard(),
                value);
        // A null result is only logged, and no slice is inserted.
        if (slice == null) {
            ShaperApp.logger.warning("Could not make new Slice.");
            return;
        }
        // The interpolation is kept as ghostSlice so paint can show it on the new slice at
        // ghostIndex.
        ghostSlice = ipol;
        pendingSlice = null;
        sliceIndex = index + 1;
        ghostIndex = sliceIndex;

        // The three lists get their new entries at the same index.
        slices.add(sliceIndex, slice);
        sliceViews.add(sliceIndex, new UndoManager(getFrame()));
        ensureSliceStates();
        sliceStates.add(sliceIndex, null);
        getFrame().setModified(true);
    }

    /**
     * Removes the current slice.
     *
     * @return false, removing nothing, when only the two end slices and one inner slice are left
     *         or the current slice is an end slice
     */
    public boolean removeSlice() {
        // At least three slices are kept: the two end slices plus one interior one.
        int size = getCurrentBoard().getSlices().size();
        if (size < 4 || sliceIndex <= 0 || sliceIndex >= size - 1) {
            return false;
        }
        getCurrentBoard().getSlices().remove(sliceIndex);
        sliceViews.remove(sliceIndex);
        ensureSliceStates();
        sliceStates.remove(sliceIndex);
        ghostSlice = null;
        pendingSlice = null;
        // After a removal, slice 0 becomes current and the pending and inserted interpolations are
        // dropped.
        sliceIndex = 0;
        getFrame().setModified(true);
        repaint();
        return true;
    }

    public boolean moveSlice(double _x) {
        int index = getSliceIndex();
        Slice s = currentSlice();
        Board b = getCurrentBoard();
        List slices = b.getSlices();
        // Only slices with a neighbour on each side can move.
        if (index <= 0 || index >= slices.size()) {
            return false;
        }

        Slice prev = (Slice) slices.get(index - 1);
        Slice next = (Slice) slices.get(index + 1);
        // The new position must lie strictly between the neighbours, so the slice order is kept.
        if (_x <= prev.getX2() || _x >= next.getX2()) {
            return false;
        }
        // The undo state is pushed before the move. The slice takes the board's thickness and
        // outline half width at its new position.
        getUndoManager().pushState((Outline) s.clone());
        s.setPosition(_x, b.getThicknessAt(_x), b.getOutline().valueAt(_x));
        s.rescale();
        getFrame().setModified(true);
        repaint();
        return true;
    }

    public void nextSlice() {
        // In ghost mode only the ghost index moves. Both indices wrap within the interior slices.
        // Example: 6 slices cycle 1, 2, 3, 4, 1.
        if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()
                && ghostKey) {
            int size = getCurrentBoard().getGhostBoard().getSlices().size();
            if (otherSliceIndex >= size - 2) {
                otherSliceIndex = 1;
            } else {
                otherSliceIndex++;
            }
        } else {
            if (sliceIndex >= getSlices().size() - 2) {
                sliceIndex = 1;
            } else {
                sliceIndex++;
            }
            // After a slice change the alignment is reapplied, the undo snapshot is dropped, and
            // the undo buttons reflect the new slice's history.
            applyAlignment();
            undoSnapshot = null;
            getUndoManager().updateButtons();
            getFrame().updateViews();
        }
    }

    public void previousSlice() {
        if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()
                && ghostKey) {
            int size = getCurrentBoard().getGhostBoard().getSlices().size();
            // Stepping back wraps from 1 to size-2, so the end slices are skipped.
            if (otherSliceIndex <= 1) {
                otherSliceIndex = size - 2;
            } else {
                otherSliceIndex--;
            }
        } else {
            if (sliceIndex <= 1) {
                sliceIndex = getSlices().size() - 2;
            } else {
                sliceIndex--;
            }
            applyAlignment();
            undoSnapshot = null;
            getUndoManager().updateButtons();
            getFrame().updateViews();
        }
    }

    public void refreshPendingSlice() {
        // Rebuilds the pending slice at the same position from the same bracketing slices after an
        // edit. On failure the old one stays and the bad points are reported.
        if (pendingSlice == null) {
            return;
        }
        List slices = getCurrentBoard().getSlices();
        try {
            pendingSlice =
                    Slice.createInterpolation(((Slice) slices.get(pendingIndex)),
                    ((Slice) slices.get(pendingIndex + 1)),
                    getCurrentBoard(),
                    pendingSlice.getX3());
        } catch (ContourException e) {
            List deadPoints = getCurrentBoard().getErrorSlices();
            List convexityIssues = getCurrentBoard().getErrorPoints();
            if (deadPoints.size() > 0 || convexityIssues.size() > 0) {
                getFrame().checkBadPoints(deadPoints, convexityIssues);
            }
        }
    }

    void updateSliceViewport() {
        // No board means no length to size the outline view from.
        if (getCurrentBoard() == null) {
            return;
        }
        double length = getCurrentBoard().getLength();
        if (getFrame().isFixedScale()) {
            // In fixed view the slice view spans 300 units centred on the board plus 15 on
            // each side. Example: length 200 gives pad 65, range -65..265.
            double pad = (300 - length) / 2 + 15;
            sliceViewport =
                    new ViewTransform(0,
                    new double[] { -pad, length + pad }, 0.0,
                    false,
                    -DEFAULT_OFFSET);
        } else {
            // Otherwise the range is -0.4 to 1.4 board lengths. Example: length 200 gives -80 to
            // 280.
            sliceViewport =
                    new ViewTransform(0,
                    new double[] { -0.4 * length, length * 1.4 },
                    0.0,
                    false,
                    -0.30);
        }
    }

    /**
     * Resets the slice view for the current view settings.
     */
    public void resetViewport() {
        // Nothing is built while there is no slice.
        if (currentSlice() == null) {
            return;
        }
        double width = getCurrentBoard().getWidth() / 2;
        if (getFrame().isFixedScale()) {
            // Fixed scale uses a range of -165 to 165 whatever the board size.
            view =
                    new ViewTransform(0,
                    new double[] { -165.0, 165.0 },
                    0.0,
                    true,
                    0.25);
        } else {
            // A locked zoom is rebuilt from zoomFactor and alignRight; otherwise the full view is
            // used.
            if (zoomLocked) {
                applyZoomView();
            } else {
                view = buildFullView(true);
            }
        }
    }

    // Zooms in on the current slice.
    private void applyZoomView() {
        // The range width is zoomFactor times the half board width w, so a smaller factor zooms
        // in.
        Slice s = currentSlice();
        if (s == null) {
            return;
        }
        double width = getCurrentBoard().getWidth() / 2;
        // Left aligned, the range starts just left of the axis, at -0.02w. Example: w = 30 and
        // factor 0.8 give -0.6 to 24.
        if (alignRight == false) {
            view =
                    new ViewTransform(0,
                    new double[] { -0.02 * width, width * zoomFactor },
                    0.0,
                    true,
                    0.25);
        } else {
            // Right aligned, the range ends 0.02w past the slice height h and is zoomFactor*w
            // wide. Example: w = 30, h = 28, factor 0.8 give 4 to 28.6.
            double fullSliceHeight = s.getHeight();
            double align = 1 - fullSliceHeight / width;
            view =
                    new ViewTransform(0,
                    new double[] {
                        (1 - zoomFactor - align) * width,
                        (1.02 - align) * width
                    },
                    0.0,
                    true,
                    0.25);
        }
    }

    /**
     * Disables focus traversal. Enhances mapping of Tab key to change slice
     * number.
     */
    @Override
    public void disableFocusTraversal() {
        // Empty key sets mean Tab and Shift+Tab are delivered as key events, which change the
        // slice.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                Collections.emptySet());
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                Collections.emptySet());
        setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,
                Collections.emptySet());
    }

    /**
     * Restores state modified during some operations.
     */
    @Override
    public void resetState() {
        // Clears the locked zoom and right alignment and keeps the old view as the pan view before
        // rebuilding.
        zoomLocked = false;
        alignRight = false;
        panView = view;
        resetViewport();
        repaint();
    }

    @Override
    public void undo() {
        // The current slice is swapped with the history state and its points are replaced. The
        // pending slice is dropped, since it was built from the old shape.
        Outline historical = getUndoManager().swapWithHistory(activeSlice());
        activeSlice().setPoints(historical.getPoints());
        resetHandles();
        undoSnapshot = null;
        getCurrentBoard().invalidateCurves();
        currentSlice().refresh();
        getCurrentBoard().notifyChanged();
        activeSlice().invalidateArea();
        frame.setModified(true);
        pendingSlice = null;
        repaint();
    }

    @Override
    public void redo() {
        // Same rebuild as undo, but the state comes from exchangeState.
        Outline old = getUndoManager().exchangeState(activeSlice());
        activeSlice().setPoints(old.getPoints());
        resetHandles();
        undoSnapshot = null;
        getCurrentBoard().invalidateCurves();
        currentSlice().refresh();
        getCurrentBoard().notifyChanged();
        activeSlice().invalidateArea();
        frame.setModified(true);
        pendingSlice = null;
        repaint();
    }

    // ------------------------------------------------------------------------
    public void drawConvexityIssues(Graphics2D g2, AffineTransform xform) {
        // The arc radius is the screen distance from the axis to the half span, so the arcs scale
        // with the view.
        double halfspan = getCurrentBoard().getWidth() / 2.0;
        Point2D.Double A = new Point2D.Double(halfspan, 0);
        Point2D.Double B = new Point2D.Double(0, 0);
        Point2D a0 = xform.transform(A, A);
        Point2D b0 = xform.transform(B, B);

        double arcRadius = a0.getX() - b0.getX();
        getCurrentBoard();
        if (isShowMarkers()) {
            Contour contour = null;
            try {
                // The left contour goes with the markers toggle. A contour failure only sets a
                // status message and draws nothing.
                contour = currentSlice().getCurveLeft(getCurrentBoard());
            } catch (ContourException err) {
                getFrame().setStatus("Check slices for convexity and dead points");
            }
            if (contour != null) {
                drawHitPoints(g2, xform, contour, 0, contour.getCount(), arcRadius, true);
            }
        }

        if (isShowConvexity()) {
            Contour contour = null;
            try {
                // The right contour goes with the convexity toggle, with the same failure
                // handling.
                contour = currentSlice().getCurveRight(getCurrentBoard());
            } catch (ContourException err) {
                getFrame().setStatus("Check slices for convexity and dead points");
            }
            if (contour != null) {
                drawHitPoints(g2, xform, contour, 0, contour.getCount(), arcRadius, false);
            }
        }

    }

    public void drawHitPoints(Graphics2D g2, AffineTransform xform,
            Contour contour, int start, int count, double radius, boolean left) {

        // Lines are drawn only for the side whose toggle is on; arcs only need showArcs.
        boolean debug = (left && isShowMarkers()) || !left && isShowConvexity();

        for (int i = start; i < count + start; i++) {
            Point2D pt1 = contour.getPointA(i);
            Point2D pt2 = contour.getPointB(i);

            double distance = pt2.distance(pt1);
            // pt1Scaled lies beyond pt2 on the line from pt1, 0.4 slice thicknesses past it.
            // Example: thickness 5 and distance 1 put it 2 units past pt2.
            double len1 = 0.4 * getCurrentBoard().getThicknessAt(currentSlice().getX2()) / distance;
            Point2D.Double pt1Scaled = new Point2D.Double(
                    pt2.getX() + len1 * (pt2.getX() - pt1.getX()),
                    pt2.getY() + len1 * (pt2.getY() - pt1.getY()));

            xform.transform(pt1, pt1);
            xform.transform(pt2, pt2);
            xform.transform(pt1Scaled, pt1Scaled);

            g2.setColor(Color.RED);

            // Arcs are drawn even when no lines follow.
            if (showArcs) {
                g2.draw(makeArc(pt1, pt2, radius));
            }
            
            if (debug == false) { // then there are no lines to draw
                continue; 
            }
            
            int[] low;
            if (left == true) {
                low = contour.getIndexSet().getLeftIndices();
            } else {
                low = contour.getIndexSet().getRightIndices();
            }

            // The first and last segments are yellow and red, swapped between sides. The first
            // left or right index is cyan and the rest are blue.
            if (i == start) {
                g2.setColor((left == true) ? Color.YELLOW : Color.RED);
            } else if (i == low[0]) {
                g2.setColor(Color.CYAN);
            } else if (i == count + start - 1) {
                g2.setColor((left == true) ? Color.RED : Color.YELLOW);
            } else {
                g2.setColor(Color.BLUE);
            }
            g2.draw(new Line2D.Double(pt1, pt2));
            if (debugMode == true) {
                g2.setColor(Color.MAGENTA);
                g2.draw(new Line2D.Double(pt1Scaled, pt2));
            }
        }
    }

    public Arc2D makeArc(Point2D base, Point2D normalCrossing, double radius) {
        double dx = normalCrossing.getX() - base.getX();
        double dy = normalCrossing.getY() - base.getY();
        // dy is negated because screen y grows downward, giving a counterclockwise angle in
        // degrees. Example: dx 10 and dy -10 give 45, so the arc spans 25 to 65 degrees.
        double theta = Math.atan2(-dy, dx);
        theta = theta / Math.PI * 180;
        int gap = 20;

        // The arc is centred on base, with radius radius, and spans gap degrees either side of the
        // direction to normalCrossing.
        return new Arc2D.Double(
                base.getX() - radius,
                base.getY() - radius,
                2 * radius,
                2 * radius,
                theta - gap,
                2 * gap,
                Arc2D.OPEN);

    }
    // ------------------------------------------------------------------------

    @Override
    public void saveUndo() {
        // Pushes a copy of the current slice onto its own undo history.
        getUndoManager().pushState((Outline) activeSlice().clone());
    }

    /**
     * Describes the specified slice for display in the status bar.
     *
     * @param i the index of the slice to describe
     * @return slice description
     */
    public String describeSlice(int i) {
        Slice slice = getCurrentBoard().getSlices().get(i);
        String s;
        EditorConstants.LengthUnit units = getFrame().getLengthUnit();
        // Feet and inches for imperial units; MM adds " mm" and every other unit adds " cm".
        if (units == EditorConstants.LengthUnit.FT_IN || units == EditorConstants.LengthUnit.FT_IN_DEC) {
            s = ImperialUnits.formatFeet(slice.getX2())
                    + "' "
                    + ImperialUnits.formatInchRemainder(slice.getX2());
        } else if (units == EditorConstants.LengthUnit.MM) {

            s = UnitFormat.formatWithUnit(slice.getX2(), units) + " mm";
        } else { // CM

            s = UnitFormat.formatWithUnit(slice.getX2(), units) + " cm";
        }
        return "Looking at slice number " + i + " at x = " + s;
    }

    public void setShowMarkers(boolean showMarkers) {
        this.showMarkers = showMarkers;
    }

    public boolean isShowMarkers() {
        return showMarkers;
    }

    public void setShowConvexity(boolean showConvexity) {
        this.showConvexity = showConvexity;
    }

    public boolean isShowConvexity() {
        return showConvexity;
    }

    /**
     * Kinds of draggable target. valuesCopy returns a fresh array each call; fromName throws
     * IllegalArgumentException for an unknown name.
     */
    public enum DragTarget { POINT, RAIL, RAIL_DIVIDER, RAIL_LINE;
        public static DragTarget[] valuesCopy() {
            return values().clone();
        }
        public static DragTarget fromName(String name) {
            return Enum.valueOf(DragTarget.class, name);
        }
    }

    /**
     * Side of the slice view to align to; NEITHER means no side is recorded.
     */
    public enum Alignment { LEFT, RIGHT, NEITHER;
        public static Alignment[] valuesCopy() {
            return values().clone();
        }
        public static Alignment fromName(String name) {
            return Enum.valueOf(Alignment.class, name);
        }
    }

    // helper class to find position of 3 handles
    private class RailHitTester {

        // panel that owns this tester
        private SliceEditorPanel2 owner;

        private DragTarget hitRail = null; // whether hit is on boundary, top rail, or bottom rail

        // object under the mouse, if any
        private Object hitObject = null;

        /**
         * Pixels below the min derivative level at which the rail handles sit, for both drawing
         * and hit testing.
         */
        public static final int RAIL_OFFSET = 30;

        public static final int HIT_RADIUS = 4; // hit targeting

        public RailHitTester(SliceEditorPanel2 panel) {
            owner = panel;
        }

        /**
         * Tests to see if mouse is over one of the draggable rails.
         *
         * @param e the current mouse event
         * @return true if a draggable rail was hit
         */
        public boolean hitTest(MouseEvent e) {
            // The pointer is mapped to model coordinates. Only points strictly inside the slice's
            // scale can hit.
            Slice slice = currentSlice();
            Point2D zEdge = slice.getXLimitPoint();
            Point2D p = e.getPoint();
            Point2D pt = toViewPoint(p);
            double ptx = pt.getX();
            double pty = pt.getY();
            double length = slice.getScale();

            // The old hit is cleared first so that an early return leaves no rail highlighted.
            clearHit();
            // First see if hit is within slice
            if (ptx <= 0 || ptx >= length) {
                return false;
            }
            double topHeight = slice.getTop(ptx);
            double botHeight = slice.getBottom(ptx);

            // At or below the bottom, only the two handles can be hit, within HIT_RADIUS pixels;
            // the divider is tested first.
            if (pty <= botHeight) {
                Point2D dividerPoint = railPoint(DragTarget.RAIL_DIVIDER);
                Point2D linePoint = railPoint(DragTarget.RAIL_LINE);
                if (p.distance(dividerPoint) <= HIT_RADIUS) {
                    hitRail = DragTarget.RAIL_DIVIDER;
                } else if (p.distance(linePoint) <= HIT_RADIUS) {
                    hitRail = DragTarget.RAIL_LINE;
                }
            } else if (ptx > zEdge.getX()) {
                if (botHeight < pty && pty < topHeight) {
                    hitRail = DragTarget.RAIL;
                }
            }
            return hitRail != null;
        }

        /**
         * Used for rails that attach vertically to the base.
         * @param r one of the draggable rails
         * @return the view coordinates of the draggable rail end
         */
        private Point2D railPoint(DragTarget r) {
            // The handle is at the rail's limit position on the min derivative level, moved
            // RAIL_OFFSET pixels down, as drawRail draws it.
            Slice slice = currentSlice();
            double base = slice.getMinDerivative();
            Point2D dbPt = null;
            if (r == DragTarget.RAIL_DIVIDER) {
                dbPt = new Point2D.Double(slice.getXLimit(), base);
            } else {
                dbPt = new Point2D.Double(slice.getYLimit(), base);
            }
            Point2D viewPt = toAltViewPoint(dbPt);
            viewPt.setLocation(viewPt.getX(), viewPt.getY() + RAIL_OFFSET);
            return viewPt;
        }

        /**
         * Returns an enumerated value indicating which rail was hit.
         */
        public DragTarget getHitRail() {
            return hitRail;
        }

        /**
         * Returns the hit object, or null if nothing is hit.
         */
        public Object getHitObject() {
            return hitObject;
        }

        /**
         * Resets both results before each test.
         */
        private void clearHit() {
            hitRail = null;
            hitObject = null;
        }

    }

}
