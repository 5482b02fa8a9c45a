package hui.surf.editor;

import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;
import hui.surf.gcode.FinSet;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.util.ImperialUnits;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Outline view panel.
 * The outline is edited with the keyboard and the mouse.
 */
public class ShaperEditor extends BasePanel {
    private double mouseX, mouseY; 
    
    /**
     * Build this object.
     * @param frame the application frame
     */
    public ShaperEditor(final ShaperFrame2 frame) {
        super(frame);
        addBoardListeners(frame);
        fitViewport(frame);
        undoManager = new UndoManager(frame);
        
        //
        // Keyboard actions for editor.
        //
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                int keyCode = e.getKeyCode();
                char c = e.getKeyChar();

                if (keyCode == KeyEvent.VK_Z) {
                    BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, ShaperEditor.this);
                    return;
                }

                if (c == '+' || c == '=') {
                    if (zoomLocked) {
                        // Any modifier held gives a coarse step of 0.025 instead of 0.005.
                        // Lowering zoomFactor narrows the visible length, which zooms in, and 0.05
                        // is the floor. For example, 0.06 minus 0.025 gives 0.035, which is raised
                        // to 0.05.
                        if (e.getModifiersEx() > 0) {
                            zoomFactor -= 0.025;
                        }
                        else {
                            zoomFactor -= 0.005;
                        }
                        if (zoomFactor < 0.05) {
                            zoomFactor = 0.05;
                        }
                        updateViewport();
                        repaint();
                    }
                    else {
                        BoardToolBar.applyAction(BoardToolBar.BoardAction.IN, ShaperEditor.this);
                        repaint();
                    }
                    return;
                }

                if (c == '-' || c == '_') {
                    if (zoomLocked) {
                        // Zoom out has no upper bound on zoomFactor.
                        if (e.getModifiersEx() > 0) {
                            zoomFactor += 0.025;
                        }
                        else {
                            zoomFactor += 0.005;
                        }
                        updateViewport();
                        repaint();
                    }
                    else {
                        BoardToolBar.applyAction(BoardToolBar.BoardAction.OUT, ShaperEditor.this);
                        repaint();
                    }
                    return;
                }

                if (keyCode == KeyEvent.VK_R) {
                    if (zoomLocked) {
                        alignRight = true;
                        updateViewport();
                        repaint();
                     }
                    else {
                        BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_RIGHT, ShaperEditor.this);
                        repaint();
                    }
                    return;
                }

                if (keyCode == KeyEvent.VK_A)
                    selectAdjacent(true);
                if (keyCode == KeyEvent.VK_D) 
                    selectAdjacent(false);
                
                if ((keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_W) &&
                    selection != null) {
                    cycleHandle();
                    repaint();
                    return;
                }
                        
                if (keyCode == KeyEvent.VK_L) {
                    if (zoomLocked) {
                        alignRight = false;
                        updateViewport();
                        repaint();
                    }
                    else {
                        BoardToolBar.applyAction(BoardToolBar.BoardAction.ALIGN_LEFT, ShaperEditor.this);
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
                	BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, ShaperEditor.this);
                	return;
                }
                if (keyCode == KeyEvent.VK_U) {
                	BoardToolBar.applyAction(BoardToolBar.BoardAction.PAN_ON_OFF, ShaperEditor.this);
                	return;
                }

                // Key codes 37 to 40 are the arrow keys. Releasing one after moving a selection
                // recomputes the board and the dependent views once, rather than on every repeated
                // press.
                if (selection != null && keyCode > 36 && keyCode < 41) {
                    getCurrentBoard().recalculate();
                    getFrame().updateViews();
                    ShaperEditor.this.frame.getSliceEditor().refreshSlices();
                }
            }
            
            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                
                // Move points with navigation keys.
                if (isArrowKey(keyCode) && getCurrentBoard() != null) {
                    if (ghostKey && getFrame().isGhostShown()) {
                        moveGhost(keyCode, getGhostOffset(), getView().getInverseTransform());
                        repaint();
                        return;
                    }
                    
                    // move the selected point
                    if (selection != null) {
                        // Only the first key move after a press or board change pushes an undo
                        // snapshot, so a run of arrow presses undoes as one step. mousePressed and
                        // the board listeners clear the flag.
                        if (!undoPushed) {
                            undoPushed = true;
                            undoSnapshot = (Outline) getBoard().clone();
                            undoManager.pushState(undoSnapshot);
                        }
                        selection.moveByKey(keyCode, view);
                        getFrame().getUnitFormat().refreshLabels();
                        repaint();
                        return;
                    }

                    // otherwise scroll the view with navigation keys
                    if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT) {
                        view.nudgeRange(false);
                    }
                    else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT) {
                        view.nudgeRange(true);
                    }
                    else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
                    	view.nudgeValue(true);
                    }
                    else if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
                    	view.nudgeValue(false);
                    }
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
                
                if (keyCode == KeyEvent.VK_G && !ghostKey) {
                    ghostKey = true;
                    repaint();
                    return;
                }
                
                if (keyCode == KeyEvent.VK_0) {
                    ghostOffset = null;
                    repaint();
                    return;
                }
            }
        });
            
    }    

    /**
     * Update view to zoom or mirror, based upon 
     * toggled editor state. 
     */
    void updateViewport() {
        Board board = getFrame().getBoard();
        if (board == null) {
            return;
        }
        
        double length = board.getLength();
        // zoomFactor is the fraction of board length shown, with a 2% margin at the fixed end. When
        // alignRight, the view is anchored at the tail: a 200 length at zoom 0.5 shows 100 to 204.
        // Otherwise it is anchored at the nose and shows -4 to 100.
        if (alignRight) {
            view = new ViewTransform(
                0, 
                new double[] { length * (1.0 - zoomFactor), length * 1.02  }, 
                0.0, 
                false, 
                frame.getNoseDirection()
            );
        }
        else {
            view = new ViewTransform(
                0, 
                new double[] { -length * 0.02, length * zoomFactor }, 
                0.0, 
                false,  
                frame.getNoseDirection() 
            );  
        }
    }
    
    @Override
    public ViewTransform getHomeView() {
        return buildFullView(false);
    }

    /**
     * Reposition the view for the presently loaded 
     * board.
     */
    void initViewport() {
        fitViewport(getFrame());
    }
    
    /**
     * Configure view so the board fits in the panel.
     */
    void fitViewport(ShaperFrame2 frame) {
        if (frame.getBoard() == null) {
            view = null;
            return;
        }

        // Fixed scale centres the board in a 300-unit span with an extra margin of 15 on each
        // side. For example, length 200 gives left = 50 and a range of -65 to 265. A board longer
        // than 300 makes left negative and narrows the margin.
        if (frame.isFixedScale()) {
            double length = frame.getBoard().getLength();
            double width = 300;
            double left = (width - length) / 2.0;
            final double MARGIN = 15.0;
            view = new ViewTransform(
                0, 
                new double[] { -(left + MARGIN), length + (left + MARGIN)}, 
                0.0, 
                false, 
                this.frame.getNoseDirection()
            );
            return;
        }

        // Otherwise the whole board plus 5% on each side is shown.
        double length = frame.getBoard().getLength();
        view = new ViewTransform(
            0, 
            new double[] { -length * 0.05, length * 1.05}, 
            0.0, 
            false, 
            this.frame.getNoseDirection()
        );
    }
    
    /**
     * Add board update listeners to this editor, so the
     * editor responds when the board is changed.
     */
    private void addBoardListeners(final ShaperFrame2 frame) {
        frame.getBoardModel().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // A new board invalidates every cached selection, snapshot and transform, so all
                // of them are cleared before the base copy and view are rebuilt.
                selection = null;
                pointSelection = null;
                guideSelection = null;
                undoPushed = false;
                undoSnapshot = null;
                ghostOffset = null;
                imageTransform = null;
                
                Outline outline = getBoard();
                if (outline != null) {
                    // baseline holds a copy of the outline as loaded, which is drawn for
                    // comparison when the base board is shown.
                    baseline = (Outline) outline.clone();
                }
                undoManager.clearHistory();
                initViewport();
            }
        });

        frame.getBoardModel().addPropertyChangeListener("boardLengthModified", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                undoPushed = false;
                undoSnapshot = null;
                imageTransform = null;
                undoManager.clearHistory();
                initViewport();
            }
        });
        
        frame.getBoardModel().addPropertyChangeListener("ghostBoardChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                ghostOffset = null;
            }
        });

        frame.getBoardModel().addPropertyChangeListener("imageBoardChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                imageTransform = null;
            }
        });
        
        frame.getBoardModel().addPropertyChangeListener("noseDirectionChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // initViewport leaves view null when no board is loaded; the nose direction is
                // then applied when a board is set.
                if (view == null) {
                    initViewport();
                }
                if (view != null) {
                    view.setMirrored(frame.getNoseDirection());
                }
                repaint();
            }
        });
    }
    
    /**
     * Get panel index of this editor.
     */
    @Override
    public int getEditorType() {
        return 0;
    }
    
    /**
     * Get the board being edited. 
     * @return the board being edited
     */
    public Outline getBoard() {
        if (getCurrentBoard() == null) {
            return null;
        }
        return getCurrentBoard().getOutline();
    }
    
    /**
     * Get board length.
     * @return board length
     */
    public double getBoardLength() {
        return getBoard().getLength();
    }
    
    /**
     * Get transform to position the ghost board.
     * @return transform to apply before painting the ghost board
     */
    private AffineTransform getGhostOffset() {
        if (ghostOffset == null) {
            ghostOffset = new AffineTransform();
        }
        return ghostOffset;
    }

    /**
     * Paint this view.
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        frame.prepareGraphics(g2);
        frame.paintBackground(g2);
        drawGrid(g2);
        drawTickMarks(g2);
        if (getFrame().isMouseLineShown()) {
            drawMouseLine(mouseY, g2);
        }
        
        //
        // Draw editor guide lines.
        //
        drawRulers(g2, view);
        
        drawLegend(g2);

        //
        // Return now if no board loaded.
        //
        if (getBoard() == null) {
            return;
        }
        
        //
        // In step mode, paint the steps instead.
        //
        if (getFrame().getPendingCount() > 0) {
            paintWithSteps(g);
            return;
        }
        
        //
        // Initialize view if necessary.
        //
        if (view == null) {
            initViewport();
        }
        
        // Draw image bitmap.
        if (getFrame().isImageShown() && getFrame().getBoardImage() != null) {
        	g2.drawImage(getFrame().getBoardImage().getImage(), getImageTransform(), null);
        }

        // 
        // Define transform that maps view to address points.
        //
        AffineTransform transform = view.getTransformFor(getWidth(), getHeight());
          
        //
        // Draw outline shape, if enabled.
        //
        if (frame.isOutlineShapeShown()) {
            Shape shape = transform.createTransformedShape(getOutlineShape(getBoard()));
            shape.getBounds();
            drawShape(shape, g2);
        }
        
        if (ShaperApp.hasFeature("6") && frame.isBalancePointShown()) {
            drawBalancePoint(g2, 0);
        }
        
        drawCrossLine(mouseX, 
            getCurrentBoard().getSpanAt(mouseX), g2, transform, 0);
        
        // A base copy is taken lazily if no board-set event produced one.
        if (baseline == null) {
            baseline = (Outline) getBoard().clone();
        }
        
        //
        // Draw ruler, if enabled.
        //
        if (frame.isFixedScale()) {
            drawScale(g2, transform.getScaleX());
        }
          
        //
        // Draw baseline board if enabled.
        //
        if (getFrame().isBaselineShown()) {
            drawCurve(baseline, transform, g2, false, baselineColor);
        }
        
        //
        // Draw ghost board if enabled.
        //
        if (getCurrentBoard().getGhostBoard() != null && getFrame().isGhostShown()) {
        	// The ghost offset is concatenated onto the shared transform only for ghost drawing.
        	// The transform is then recomputed so later drawing is not shifted.
        	transform.concatenate(getGhostOffset());
        	drawCurve(getCurrentBoard().getGhostBoard().getOutline(), transform, g2, ghostKey, ghostColor);
            transform = getView().getTransformFor(getWidth(), getHeight());
        }
        
        // 
        // Draw board outline curve.
        //
        boolean drawOutline = getFrame().isPointsShown();
        // Control points are hidden while the ghost is being moved with the G key.
        drawCurve(getBoard(), transform, g2, !ghostKey && drawOutline);

        if (getFrame().isSlicesShown()) {
        	drawBoardLines(g2, transform, getBoard(), false, false);
        }
        if (getFrame().isStringerShown()) {
        	drawBoardLines(g2, transform, getBoard(), false, true);
        }
        
        //
        // Draw slice positions in color if enabled.
        //
        if (getFrame().isSlicesShown()) {
        	drawBoardSlicesFor(g2);
        }
        
        //
        // Draw centerline in color if enabled.
        //
        if (getFrame().isStringerShown()) {
        	drawStringersFor(g2);
        }
      
        // 
        // Draw fin positions, if enabled.
        //
        if (frame.isFinsShown()) {
            drawFins(g2, getCurrentBoard().getFins(), transform);
        }
          
        if (!ghostKey) {
            drawCursorLines(g2);
        }

        //
        // Draw constraint curves, if present.
        //
        drawGuidePoints(getBoard().getProfile(), view.getTransform(), g2);
        
        //
        // Draw guide points.
        //
        drawHandles(g2);
        
        drawReadout(g2);
    }

    /**
     * Draws lines over the outline in the slice line color: with stringer false a line across
     * the board at each inner slice, with stringer true the centre line from tail to nose.
     * @param dashed true to draw the lines dashed
     */
    private void drawBoardLines(Graphics2D g2, AffineTransform transform, Outline outline,
            boolean dashed, boolean stringer) {
        Stroke oldStroke = g2.getStroke();
        g2.setColor(ShaperApp.editorState.sliceLineColor);
        if (dashed) {
            g2.setStroke(ShaperApp.editorState.dashedStroke);
        }
        if (stringer) {
            g2.draw(transform.createTransformedShape(new Line2D.Double(0, 0, outline.getLength(), 0)));
        }
        else {
            List<Slice> slices = getCurrentBoard().getSlices();
            for (int i = 1; i < slices.size() - 1; i++) {
                double x = slices.get(i).getX2();
                double y = ((Curve) outline).valueAt(x);
                g2.draw(transform.createTransformedShape(new Line2D.Double(x, y, x, -y)));
            }
        }
        g2.setStroke(oldStroke);
    }

    /**
     * Step mode: draws the outline as a staircase of as many equal steps along the board as the
     * frame's step mode gives, each step as wide as the outline at its start, on both sides of
     * the centre line.
     * @param g graphics context
     */
    private void paintWithSteps(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        if (view == null) {
            initViewport();
        }
        AffineTransform transform = view.getTransformFor(getWidth(), getHeight());
        Curve outline = (Curve) getBoard();
        int steps = getFrame().getBoard().getCurveSteps();
        double length = outline.getLength();
        Path2D.Double upper = new Path2D.Double();
        upper.moveTo(0, 0);
        for (int i = 0; i < steps; i++) {
            double x0 = length * i / steps;
            double x1 = length * (i + 1) / steps;
            double y = outline.valueAt(x0);
            upper.lineTo(x0, y);
            upper.lineTo(x1, y);
        }
        upper.lineTo(length, 0);
        g2.setColor(ShaperApp.editorState.outlineColor);
        g2.draw(transform.createTransformedShape(upper));
        AffineTransform mirror = new AffineTransform(transform);
        mirror.scale(1, -1);
        g2.draw(mirror.createTransformedShape(upper));
        drawReadout(g2);
    }

    /**
     * For the specified graphics 2D context, draw board slice positions.
     * @param g2 graphics 2D context
     */
    private void drawBoardSlicesFor(Graphics2D g2) {
    	drawBoardSlices(g2, getCurrentBoard(), view.getTransformFor(getWidth(), getHeight()));
	}

    /**
     * Draw vertical lines indicating slice positions for the current board. 
     * @param g2 graphics 2D context
     */
    public static void drawBoardSlices(Graphics2D g2, Board board, AffineTransform transform) {
        g2.setColor(PrefKey.BOARD_SLICE_COLOR.readColor(ShaperApp.preferences));
    	Curve curve = board.getOutline();
        List slices = board.getSlices();
        int sliceCount = slices.size();

        // The first and last slices are skipped; each drawn slice is a vertical line from +y to -y
        // at its outline half-width.
        for (int i = 1; i < sliceCount - 1; i++) {
            Slice slice = (Slice) slices.get(i);
            double x = slice.getX2();
            double y = curve.valueAt(x);
            
            Point2D.Double p1 = new Point2D.Double(x, y);
            Point2D.Double p2 = new Point2D.Double(x, -y);
            transform.transform(p1, p1);
            transform.transform(p2, p2);
            
            g2.draw(new Line2D.Double(p1, p2));
        }
    }

    /**
     * For the specified graphics 2D context, draw stringers position.
     * @param g2 graphics 2D context
     */
    private void drawStringersFor(Graphics2D g2) {
		drawStringers(g2, getCurrentBoard(), view.getTransformFor(getWidth(), getHeight()));
	}

    /**
     * Draw the stringer line along the board centerline.
     * @param g2 graphics 2D context
     */
    public static void drawStringers(Graphics2D g2, Board board, AffineTransform transform) {
        g2.setColor(PrefKey.BOARD_STRINGER_COLOR.readColor(ShaperApp.preferences));
        Point2D.Double p1 = new Point2D.Double(0, 0);
        double len = board.getLength();
        Point2D.Double p2 = new Point2D.Double(len, 0);

        transform.transform(p1, p1);
        transform.transform(p2, p2);

        g2.draw(new Line2D.Double(p1, p2));
    }

    /**
     * Draw fin positions.
     * @param g2 graphics 2D context
     * @param finSet the board fin position
     * @param transform view transform
     */
    public static void drawFins(
    	Graphics2D g2, 
    	FinSet finSet,
    	AffineTransform transform) 
    {
    	g2.getColor();
        g2.setColor(Color.RED);
        
        double x1 = finSet.getWidth();
        double x2 = finSet.getAngle();
        Point2D.Double p1 = new Point2D.Double();
        Point2D.Double p2 = new Point2D.Double(); 
        // The fin line is drawn only when start lies before end, and the alignRight pair only when
        // the front and rear points differ. The second pair is reflected about the centerline.
        if (x1 < x2) {
            transform.transform(new Point2D.Double(x1, 0), p1);
            transform.transform(new Point2D.Double(x2, 0), p2);
            g2.draw(new Line2D.Double(p1, p2));
        } 
        if (!finSet.getTip().equals(finSet.getCentre())) {
            Point2D q1 = new Point2D.Double();
            Point2D q2 = new Point2D.Double();
            q1.setLocation(finSet.getTip());
            q2.setLocation(finSet.getCentre());
            transform.transform(q1, p1);
            transform.transform(q2, p2);
            g2.draw(new Line2D.Double(p1, p2));
            
            q1.setLocation(q1.getX(), -q1.getY());
            q2.setLocation(q2.getX(), -q2.getY());
            transform.transform(q1, p1);
            transform.transform(q2, p2);
            g2.draw(new Line2D.Double(p1, p2));
        }
    }

    /**
     * Respond to a mouse move event.
     */
    @Override
    public void mouseMoved(MouseEvent e) {           
        if (frame.getBoard() == null) {
            return;
        }
        if (view == null) {
            initViewport();
        }
        AffineTransform transform;
        // The cached inverse is used when the view already has a current transform; otherwise
        // one is computed for the present panel size.
        if (view.getTransform() != null) {
            transform = view.getInverseTransform();
        }
        else {
          transform = view.getInverseTransformFor(
              getWidth(), 
              getHeight());
        }
        
        // mouseY stays in screen pixels for the mouse line, while mouseX is converted to board
        // units.
        mouseY = e.getY();
        Point2D point = transform.transform( 
            e.getPoint(), 
            null);
        mouseX = point.getX();
        
        EditorConstants.LengthUnit lengthUnit = 
            frame.getLengthUnit();
        
        switch (lengthUnit) {
        default:
            readoutX = UnitFormat.formatWithUnit(
                point.getX(), 
                lengthUnit);
            readoutY = UnitFormat.formatWithUnit(
                point.getY(), 
                lengthUnit);
            break;
        case FT_IN:
        case FT_IN_DEC:
            readoutX = ImperialUnits.formatFeet(point.getX());
            readoutXInches = ImperialUnits.formatInchRemainder(point.getX());
            readoutY = ImperialUnits.formatTotalInches(point.getY());
            break;
        }

        readoutZ = "0";
        	
        repaint();
    }
        
    /**
     * Respond to a mouse press event.
     */
    @Override
    public void mousePressed(MouseEvent e) {        
        switch (frame.getEditMode()) {
        case ZOOM:
            zoomStart = e.getPoint();
            break;
        case NORMAL:
            if (view == null) {
                initViewport();
            }
            
            //
            // Prepare for possible selection or drag.
            //
            undoPushed = false;
            guideSelection = null;
            
            // Check for control point selection.
            pickHandle(e, getBoard(), selection);
                        
            if (selection == null) {
                // Check for outline point selection.
                pickPoint(e, getBoard(), view);
                
                if (guideSelection == null) {
                    pickGuidePoint(e, getBoard(), view);
                } 
            }

            repaint();
            break;
        case ADD_GUIDE_POINT:
            if (view == null) {
                initViewport();
            }
            addGuidePoint(e.getPoint(), getBoard(), view);
            repaint();
            break;
        default:
            break;
        }
    }
    
    /**
     * Respond to a mouse drag event.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        
        switch (frame.getEditMode()) {
        case ZOOM:
            zoomEnd = e.getPoint();
            repaint();
            break;
        case NORMAL:
            // Only left-button drags edit; other buttons are ignored.
            if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) 
                    != MouseEvent.BUTTON1_DOWN_MASK) {
                return;
            }           
             
            if (guideSelection != null) {
                if (view == null) {
                    initViewport();
                }
                Point2D p = guideSelection.getPoint();
                
                AffineTransform transform = view.getInverseTransform();
                // The handle's location object is updated in place, so the drag moves the handle's
                // own point.
                p.setLocation(transform.transform(e.getPoint(), null));
                
                getFrame().setModified(true);
                
                EditorConstants.LengthUnit unit = frame.getLengthUnit();
                
                switch (unit) {
                case FT_IN:
                case FT_IN_DEC:
                    readoutX = ImperialUnits.formatFeet(p.getX());
                    readoutXInches = ImperialUnits.formatInchRemainder(p.getX());
                    readoutY = ImperialUnits.formatTotalInches(p.getY());
                    break;
                default:
                    readoutX = UnitFormat.formatWithUnit(p.getX(), unit);
                    readoutY = UnitFormat.formatWithUnit(p.getY(), unit);
                    break;
                }
                
                readoutZ = "0";
                
                repaint();
            }
            else if (selection != null) {
                if (view == null) {
                    initViewport();
                }
                dragging = true;
                selection.dragTo(e.getPoint(), view);
                // The selection's snapshot is kept so that the release can restore it or push it
                // onto the undo stack.
                undoSnapshot = selection.getSnapshot();
                
                Point2D position = view.getInverseTransform().transform(e.getPoint(), null);
                
                EditorConstants.LengthUnit unit = frame.getLengthUnit();

                switch (unit) {
                case FT_IN:
                case FT_IN_DEC:
                    readoutX = ImperialUnits.formatFeet(position.getX());
                    readoutXInches = ImperialUnits.formatInchRemainder(position.getX());
                    readoutY = ImperialUnits.formatTotalInches(position.getY());
                    break;
                default:
                    readoutX = UnitFormat.formatWithUnit(position.getX(), unit);
                    readoutY = UnitFormat.formatWithUnit(position.getY(), unit);
                    break;
                }

                readoutZ = "0";
                
                getFrame().getUnitFormat().refreshLabels();
                
                repaint();
            }
            
            break;
        default:
            break;
        }       
    }

    /**
     * Respond to a mouse release event.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (noseKey && getFrame().getBoardImage() != null && getBoard() != null) {
            if (view == null) {
                initViewport();
            }
            try {
                // With N held, a mouse release sets the image nose point instead of editing the
                // outline. The screen point is mapped back through the image transform into image
                // coordinates, and the transform is rebuilt afterwards so the bitmap moves at
                // once.
                getFrame().getBoardImage().setNosePoint(
                        getImageTransform().inverseTransform( 
                            e.getPoint(), 
                            null));
            } catch (NoninvertibleTransformException ex) {
                // Ignore, leaving current state...
            }
            updateImageTransform();
            repaint();
            return;
        }
        else if (tailKey && getFrame().getBoardImage() != null && getBoard() != null) {
            if (view == null) {
                initViewport();
            }
            try {
                getFrame().getBoardImage().setTailPoint(
                        getImageTransform().inverseTransform( 
                            e.getPoint(), 
                            null));
            } catch (NoninvertibleTransformException ex) {
                // Ignore, leaving current state...
            }
            updateImageTransform();
            repaint();
            return;
        }
        else if (imageKey && getFrame().getBoardImage() != null && getBoard() != null) {
            if (view == null) {
                initViewport();
            }
            try {
                if (e.getModifiersEx() > 0) {
                    getFrame().getBoardImage().setNosePoint(
                            getImageTransform().inverseTransform( 
                                    e.getPoint(), 
                                    null));
                }
                else {
                    getFrame().getBoardImage().setTailPoint(
                            getImageTransform().inverseTransform( 
                                    e.getPoint(), 
                                    null));
                }
            } catch (NoninvertibleTransformException ex) {
                // Ignore, leaving current state...
            }
            updateImageTransform();
            repaint();
            return;
        }
        
        switch (frame.getEditMode()) {
        case NORMAL:
            if (guideSelection != null) {
                getFrame().setModified(true);
            }
            
            // Check for drag completed.
            if (dragging) {   
                dragging = false;
                
                // Execute a point move action.
                boolean repaintNeeded = false;
                boolean enableUndo = true;
                
                if (selection != null) {
                    // A drag is kept only when the outline curve is still valid and the release
                    // lies at least two pixels inside the panel edges. Otherwise the control
                    // points are restored from the snapshot and no undo entry is pushed.
                    if (((Curve) getBoard()).isValid() &&
                        1 < e.getX() && e.getX() < getWidth() - 1 &&
                        1 < e.getY() && e.getY() < getHeight() -1) {
                        // Accept the drag.
                        getFrame().setModified(true);
                    }
                    else {
                        // Reject the drag and restore the outline.
                        enableUndo = false;
                        repaintNeeded = true;
                        if (undoSnapshot != null) {
                            getBoard().setPoints(undoSnapshot.getPoints());
                        }
                        resetHandles();
                    }
                }
                
                if (repaintNeeded) {
                    repaint();
                }
                // Undo entries are pushed only for accepted drags, so a rejected drag leaves the
                // undo stack unchanged.
                if (enableUndo && undoSnapshot != null) {
                    undoManager.pushState(undoSnapshot);
                }
                // Outline, derived measurements, profile view and slice graph are refreshed after
                // every drag release, whether it was accepted or rejected.
                getCurrentBoard().recalculate();
                getFrame().updateViews();
                
                frame.getSliceEditor().refreshSlices();
            } 
            break;
        case ADD_POINT:
            if (getBoard() != null) {
                saveUndo();
                addPoint(e.getPoint(), getBoard(), view, false);
            }
            frame.resetEditMode();
            break;
        case ZOOM:
            if (zoomEnd != null) {
                if (view == null) {
                    initViewport();
                }
                if (view != null) {
                    // Compute zoom scale and make new view.
                    Rectangle2D currentBounds = null;
                    
                    Rectangle2D zoomRectangle = 
                        zoomRect(
                            zoomStart.getX(), 
                            zoomStart.getY(), 
                            zoomEnd.getX(), 
                            zoomEnd.getY(), 
                            getWidth(), 
                            getHeight());
                    
                    // Compute new display range.
                    double [] storage = new double [4];
                    storage[0] = zoomRectangle.getX();
                    storage[1] = zoomRectangle.getY();
                    storage[2] = zoomRectangle.getX() + zoomRectangle.getWidth();
                    storage[3] = zoomRectangle.getY() + zoomRectangle.getHeight();
                    // Both rectangle corners are mapped from screen to board coordinates in a
                    // single call: two points, four doubles, written back in place. The new view
                    // spans the two x values and is centered on the mean y.
                    view.getInverseTransform().transform(storage, 0, storage, 0, 2);
                    view = new ViewTransform(
                        0, 
                        new double [] { storage[0], storage[2] }, 
                        (storage[1] + storage[3]) / 2.0, 
                        false, 
                        frame.getNoseDirection()
                    );
                }
            }
            dragging = false;
            zoomEnd = null;
            frame.resetEditMode();
            repaint();
            break;
        default:
            break;
        }
    }
    
    /**
     * Get the transform that maps the background image into the view.
     * @return background image transform
     */
    AffineTransform getImageTransform() {
        updateImageTransform();
        return imageTransform;
    }
    
    /**
     * Update the background image transform, which positions
     * the bitmap image over the drawn outline.
     */
    void updateImageTransform() {
        if (getFrame().getBoardImage() == null || getBoard() == null) {
            imageTransform = null;
            return;
        }
        
        if (view == null) {
            initViewport();
        }
        
        // The image's own transform is cloned before preConcatenate so the view mapping is
        // applied to a copy and the image's stored transform is never altered; the view mapping is
        // applied after the image-to-board mapping.
        AffineTransform transform = (AffineTransform)
            getFrame().getBoardImage().getTransform(getCurrentBoard(), -1).clone();
        transform.preConcatenate(view.getTransformFor(getWidth(), getHeight()));
        imageTransform = transform;
    }
    
    @Override
    public ViewTransform getView() {
        // Background image transform is rebuilt on every call because it depends on the current
        // view and panel size; caching it would leave the image misplaced after a zoom, pan or
        // resize.
        return view;
    }

    @Override
    public void setView(ViewTransform view) {
        this.view = view;
    }

    @Override
    public void onUpdate() { }

    @Override
    public ViewTransform getPanView() {
        return panView;
    }

    @Override
    public void setPanView(ViewTransform panView) {
        this.panView = panView;
    }

    /**
     * Reset editor to initial state.
     */
    @Override
    public void resetState() {
        zoomLocked = false;
        alignRight = false;
        // The current view is kept as the copy before the default view is rebuilt.
        setPanView(getView());
        initViewport();
        repaint();
    }
    
    /**
     * Enable or disable undo/redo.
     * @param undoRedoEnabled true to enable undo and redo, false to
     * disable them.
     */
    private void setUndoRedoEnabled(boolean undoRedoEnabled) {
        frame.getUndoAction().setEnabled(undoRedoEnabled);
        frame.getRedoAction().setEnabled(undoRedoEnabled);
    }
    
    /**
     * Enable or disable zoom toolbar buttons.
     * @param enabled true to enable zoom buttons,
     * false to disable zoom buttons
     */
    private void setZoomEnabled(boolean enabled) {  
        frame.getZoomInAction().setEnabled(enabled);
        frame.getZoomOutAction().setEnabled(enabled);
    }
    
    @Override
    public UndoManager getUndoManager() {
        return undoManager;
    }

    @Override
    public void undo()
    {
        // Undo and redo copy only the control points into the live outline, keeping the same
        // outline object that other views refer to.
        Outline outline = undoManager.swapWithHistory(getBoard());
        getBoard().setPoints(outline.getPoints());
        resetHandles();
        
        undoSnapshot = null;
        
        getCurrentBoard().recalculate();
        getFrame().updateViews();
        
        getCurrentBoard().recalculate();
        
        frame.getSliceEditor().refreshSlices();

        repaint();
    }

    @Override
    public void redo() {
        Outline outline = undoManager.exchangeState(getBoard());
        getBoard().setPoints(outline.getPoints());
        resetHandles();
        
        undoSnapshot = null;
        getCurrentBoard().recalculate();
        getFrame().updateViews();
        getCurrentBoard().recalculate();
        
        frame.getSliceEditor().refreshSlices();
        repaint();
    }

    @Override
    public void saveUndo() {
        // A clone is pushed so that later edits do not change the saved state.
        undoManager.pushState((Outline) getBoard().clone());
    }
}
