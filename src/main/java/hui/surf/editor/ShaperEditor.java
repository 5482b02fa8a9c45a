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
import java.util.List;

/**
 * Outline view panel.
 * The outline is edited with the keyboard and the mouse.
 */
public class ShaperEditor extends EditorPanel {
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
                    if (zoomEnabled) {
                        // Any modifier held gives a coarse step of 0.025 instead of 0.005.
                        // Lowering zoomLevel narrows the visible length, which zooms in, and 0.05
                        // is the floor. For example, 0.06 minus 0.025 gives 0.035, which is raised
                        // to 0.05.
                        if (e.getModifiersEx() > 0) {
                            zoomLevel -= 0.025;
                        }
                        else {
                            zoomLevel -= 0.005;
                        }
                        if (zoomLevel < 0.05) {
                            zoomLevel = 0.05;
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
                    if (zoomEnabled) {
                        // Zoom out has no upper bound on zoomLevel.
                        if (e.getModifiersEx() > 0) {
                            zoomLevel += 0.025;
                        }
                        else {
                            zoomLevel += 0.005;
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
                    if (zoomEnabled) {
                        mirrored = true;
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
                    pan(true);
                if (keyCode == KeyEvent.VK_D) 
                    pan(false);
                
                if ((keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_W) &&
                    selection != null) {
                    cycleSelection();
                    repaint();
                    return;
                }
                        
                if (keyCode == KeyEvent.VK_L) {
                    if (zoomEnabled) {
                        mirrored = false;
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
                    ghostVisible = false;
                    repaint();
                    return;
                }
                if (keyCode == KeyEvent.VK_N) {
                    keyHeldN = false;
                }
                if (keyCode == KeyEvent.VK_T) {
                    keyHeldT = false;
                    return;
                }
                if (keyCode == KeyEvent.VK_I) {
                    keyHeldI = false;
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
                    getActiveBoard().refreshOutline();
                    getActiveBoard().recalculate();
                    getSettings().getViews().getProfileView().update();
                    ShaperEditor.this.frame.getSliceGraph().refresh();
                }
            }
            
            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                
                // Move points with navigation keys.
                if (isNavigationKey(keyCode) && getActiveBoard() != null) {
                    if (ghostVisible && getSettings().isGhostBoardShown()) {
                        moveGhost(keyCode, getScratchTransform(), getViewport().getCurrentInverse());
                        repaint();
                        return;
                    }
                    
                    // move the selected point
                    if (selection != null) {
                        // Only the first key move after a press or board change pushes an undo
                        // snapshot, so a run of arrow presses undoes as one step. mousePressed and
                        // the board listeners clear the flag.
                        if (!snapshotTaken) {
                            snapshotTaken = true;
                            undoSnapshot = (Outline) getBoard().clone();
                            undoManager.push(undoSnapshot);
                        }
                        selection.moveByKey(keyCode, viewport);
                        getSettings().getStatusPanel().refresh();
                        repaint();
                        return;
                    }

                    // otherwise scroll the view with navigation keys
                    if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT) {
                        viewport.scrollHorizontal(false);
                    }
                    else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT) {
                        viewport.scrollHorizontal(true);
                    }
                    else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
                    	viewport.scrollVertical(true);
                    }
                    else if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
                    	viewport.scrollVertical(false);
                    }
                    repaint();
                    return;
                }    
                
                if (keyCode == KeyEvent.VK_N) {
                    keyHeldN = true;
                    return;
                }
                
                if (keyCode == KeyEvent.VK_T) {
                    keyHeldT = true;
                    return;
                }

                if (keyCode == KeyEvent.VK_I) {
                    keyHeldI = true;
                    return;
                }
                
                if (keyCode == KeyEvent.VK_G && !ghostVisible) {
                    ghostVisible = true;
                    repaint();
                    return;
                }
                
                if (keyCode == KeyEvent.VK_0) {
                    scratchTransform = null;
                    repaint();
                    return;
                }
            }
        });
            
    }    

    /**
     * Update viewport to zoom or mirror, based upon 
     * toggled editor state. 
     */
    void updateViewport() {
        Board board = getSettings().getCurrentBoard();
        if (board == null) {
            return;
        }
        
        double length = board.getLength();
        // zoomLevel is the fraction of board length shown, with a 2% margin at the fixed end. When
        // mirrored, the view is anchored at the tail: a 200 length at zoom 0.5 shows 100 to 204.
        // Otherwise it is anchored at the nose and shows -4 to 100.
        if (mirrored) {
            viewport = new ViewTransform(
                0, 
                new double[] { length * (1.0 - zoomLevel), length * 1.02  }, 
                0.0, 
                false, 
                frame.getNoseDirection()
            );
        }
        else {
            viewport = new ViewTransform(
                0, 
                new double[] { -length * 0.02, length * zoomLevel }, 
                0.0, 
                false,  
                frame.getNoseDirection() 
            );  
        }
    }
    
    @Override
    public ViewTransform defaultViewport() {
        return buildViewport(false);
    }

    /**
     * Reposition the view for the presently loaded 
     * board.
     */
    void initViewport() {
        fitViewport(getSettings());
    }
    
    /**
     * Configure viewport so the board fits in the panel.
     */
    void fitViewport(ShaperFrame2 frame) {
        if (frame.getCurrentBoard() == null) {
            viewport = null;
            return;
        }

        // Fixed scale centres the board in a 300-unit span with an extra margin of 15 on each
        // side. For example, length 200 gives left = 50 and a range of -65 to 265. A board longer
        // than 300 makes left negative and narrows the margin.
        if (frame.isFixedScale()) {
            double length = frame.getCurrentBoard().getLength();
            double width = 300;
            double left = (width - length) / 2.0;
            final double MARGIN = 15.0;
            viewport = new ViewTransform(
                0, 
                new double[] { -(left + MARGIN), length + (left + MARGIN)}, 
                0.0, 
                false, 
                this.frame.getNoseDirection()
            );
            return;
        }

        // Otherwise the whole board plus 5% on each side is shown.
        double length = frame.getCurrentBoard().getLength();
        viewport = new ViewTransform(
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
        frame.getChangeSupport().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // A new board invalidates every cached selection, snapshot and transform, so all
                // of them are cleared before the base copy and viewport are rebuilt.
                selection = null;
                pendingSelection = null;
                dragHandle = null;
                snapshotTaken = false;
                undoSnapshot = null;
                scratchTransform = null;
                inverseTransform = null;
                
                Outline outline = getBoard();
                if (outline != null) {
                    // baseBoard holds a copy of the outline as loaded, which is drawn for
                    // comparison when the base board is shown.
                    baseBoard = (Outline) outline.clone();
                }
                undoManager.clear();
                initViewport();
            }
        });

        frame.getChangeSupport().addPropertyChangeListener("boardLengthModified", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                snapshotTaken = false;
                undoSnapshot = null;
                inverseTransform = null;
                undoManager.clear();
                initViewport();
            }
        });
        
        frame.getChangeSupport().addPropertyChangeListener("ghostBoardChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                scratchTransform = null;
            }
        });

        frame.getChangeSupport().addPropertyChangeListener("imageBoardChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                inverseTransform = null;
            }
        });
        
        frame.getChangeSupport().addPropertyChangeListener("noseDirectionChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // initViewport leaves viewport null when no board is loaded, and setNoseDirection
                // would then throw.
                if (viewport == null) {
                    initViewport();
                }
                viewport.setNoseDirection(frame.getNoseDirection());
                repaint();
            }
        });
    }
    
    /**
     * Get panel index of this editor.
     */
    @Override
    public int getPanelIndex() {
        return 0;
    }
    
    /**
     * Get the board being edited. 
     * @return the board being edited
     */
    public Outline getBoard() {
        if (getActiveBoard() == null) {
            return null;
        }
        return getActiveBoard().getOutline();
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
    private AffineTransform getScratchTransform() {
        if (scratchTransform == null) {
            scratchTransform = new AffineTransform();
        }
        return scratchTransform;
    }

    /**
     * Paint this view.
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        frame.prepareGraphics(g2);

        setToolsEnabledI(g2);
        setToolsEnabledN(g2);
        if (getSettings().isMouseLineShown()) {
            setToolsEnabledT(mouseY, g2);
        }
        
        //
        // Draw editor guide lines.
        //
        drawGuides(g2, 0);
        
        drawBoardMarks(g2);

        //
        // Return now if no board loaded.
        //
        if (getBoard() == null) {
            return;
        }
        
        //
        // In step mode, paint the steps instead.
        //
        if (getSettings().getStepMode() > 0) {
            paintWithSteps(g);
            return;
        }
        
        //
        // Initialize viewport if necessary.
        //
        if (viewport == null) {
            initViewport();
        }
        
        // Draw image bitmap.
        if (getSettings().isImageShown() && getSettings().getBackgroundImage() != null) {
        	g2.drawImage(getSettings().getBackgroundImage().getImage(), getInverseTransform(), null);
        }

        // 
        // Define transform that maps view to address points.
        //
        AffineTransform transform = viewport.computeTransform(getWidth(), getHeight());
          
        //
        // Draw outline shape, if enabled.
        //
        if (frame.isOutlineShapeShown()) {
            Shape shape = transform.createTransformedShape(getOutlineShape());
            shape.getBounds();
            drawShape(shape, g2);
        }
        
        if (ShaperApp.hasFeature("6") && frame.isFeatureOverlayShown()) {
            drawGrid(g2, 0);
        }
        
        drawPoints(mouseX, 
            getActiveBoard().widthAt(mouseX), g2, transform, 0);
        
        // A base copy is taken lazily if no board-set event produced one.
        if (baseBoard == null) {
            baseBoard = (Outline) getBoard().clone();
        }
        
        //
        // Draw ruler, if enabled.
        //
        if (frame.isFixedScale()) {
            drawRuler(g2, transform.getScaleX());
        }
          
        //
        // Draw baseline board if enabled.
        //
        if (getSettings().isBaseBoardShown()) {
            drawBaseBoard(baseBoard, transform, g2, false, baseBoardStyle);
        }
        
        //
        // Draw ghost board if enabled.
        //
        if (getActiveBoard().getGhostBoard() != null && getSettings().isGhostBoardShown()) {
        	// The ghost offset is concatenated onto the shared transform only for ghost drawing.
        	// The transform is then recomputed so later drawing is not shifted.
        	transform.concatenate(getScratchTransform());
        	drawBaseBoard(getActiveBoard().getGhostBoard().getOutline(), transform, g2, ghostVisible, ghostBoardStyle);
            transform = getViewport().computeTransform(getWidth(), getHeight());
        }
        
        // 
        // Draw board outline curve.
        //
        boolean drawOutline = getSettings().isPointsShown();
        // Control points are hidden while the ghost is being moved with the G key.
        drawBoardOutline(getBoard(), transform, g2, !ghostVisible && drawOutline);

        if (isShowingSlices()) {
        	drawBoardLines(g2, transform, getBoard(), false, false);
        }
        if (isShowingStringers()) {
        	drawBoardLines(g2, transform, getBoard(), false, true);
        }
        
        //
        // Draw slice positions in color if enabled.
        //
        if (getSettings().isSlicePositionsShown()) {
        	drawBoardSlicesFor(g2);
        }
        
        //
        // Draw centerline in color if enabled.
        //
        if (getSettings().isStringerShown()) {
        	drawStringersFor(g2);
        }
      
        // 
        // Draw fin positions, if enabled.
        //
        if (frame.isFinsShown()) {
            drawFins(g2, getActiveBoard().getFinSet(), transform);
        }
          
        if (!ghostVisible) {
            drawCursor(g2);
        }

        //
        // Draw constraint curves, if present.
        //
        drawConstraints(getBoard().getConstraints(), viewport.getCurrentTransform(), g2);
        
        //
        // Draw guide points.
        //
        drawGuidePoints(g2, viewport.getCurrentTransform());
        
        drawLabels(g2);
    }

    /**
     * For the specified graphics 2D context, draw board slice positions.
     * @param g2 graphics 2D context
     */
    private void drawBoardSlicesFor(Graphics2D g2) {
    	drawBoardSlices(g2, getActiveBoard(), viewport.computeTransform(getWidth(), getHeight()));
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
            double x = slice.getPosition();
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
		drawStringers(g2, getActiveBoard(), viewport.computeTransform(getWidth(), getHeight()));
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
     * @param transform viewport transform
     */
    public static void drawFins(
    	Graphics2D g2, 
    	FinSet finSet,
    	AffineTransform transform) 
    {
    	g2.getColor();
        g2.setColor(Color.RED);
        
        double x1 = finSet.getStart();
        double x2 = finSet.getEnd();
        Point2D.Double p1 = new Point2D.Double();
        Point2D.Double p2 = new Point2D.Double(); 
        // The fin line is drawn only when start lies before end, and the mirrored pair only when
        // the front and rear points differ. The second pair is reflected about the centerline.
        if (x1 < x2) {
            transform.transform(new Point2D.Double(x1, 0), p1);
            transform.transform(new Point2D.Double(x2, 0), p2);
            g2.draw(new Line2D.Double(p1, p2));
        } 
        if (!finSet.getFrontPoint().equals(finSet.getRearPoint())) {
            Point2D q1 = new Point2D.Double();
            Point2D q2 = new Point2D.Double();
            q1.setLocation(finSet.getFrontPoint());
            q2.setLocation(finSet.getRearPoint());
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
        if (frame.getCurrentBoard() == null) {
            return;
        }
        if (viewport == null) {
            initViewport();
        }
        AffineTransform transform;
        // The cached inverse is used when the viewport already has a current transform; otherwise
        // one is computed for the present panel size.
        if (viewport.getCurrentTransform() != null) {
            transform = viewport.getCurrentInverse();
        }
        else {
          transform = viewport.computeInverse(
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
            xLabel = UnitFormat.format(
                point.getX(), 
                lengthUnit);
            yLabel = UnitFormat.format(
                point.getY(), 
                lengthUnit);
            break;
        case FT_IN:
        case FT_IN_DEC:
            xLabel = ImperialUnits.formatFeet(point.getX());
            xInchLabel = ImperialUnits.formatInchRemainder(point.getX());
            yLabel = ImperialUnits.formatTotalInches(point.getY());
            break;
        }

        zLabel = "0";
        	
        repaint();
    }
        
    /**
     * Respond to a mouse press event.
     */
    @Override
    public void mousePressed(MouseEvent e) {        
        switch (frame.getMouseMode()) {
        case ZOOM:
            zoomStart = e.getPoint();
            break;
        case NORMAL:
            if (viewport == null) {
                initViewport();
            }
            
            //
            // Prepare for possible selection or drag.
            //
            snapshotTaken = false;
            dragHandle = null;
            
            // Check for control point selection.
            pickSelection(e, getBoard(), selection);
                        
            if (selection == null) {
                // Check for outline point selection.
                pickOutlinePoint(e, getBoard(), viewport);
                
                if (dragHandle == null) {
                } 
            }

            repaint();
            break;
        case ADD_GUIDE_POINT:
            if (viewport == null) {
                initViewport();
            }
            addGuidePoint(e.getPoint(), getBoard(), viewport);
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
        
        switch (frame.getMouseMode()) {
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
             
            if (dragHandle != null) {
                if (viewport == null) {
                    initViewport();
                }
                Point2D p = dragHandle.getLocation();
                
                AffineTransform transform = viewport.getCurrentInverse();
                // The handle's location object is updated in place, so the drag moves the handle's
                // own point.
                p.setLocation(transform.transform(e.getPoint(), null));
                
                getSettings().markBoardChanged();
                
                EditorConstants.LengthUnit unit = frame.getLengthUnit();
                
                switch (unit) {
                case FT_IN:
                case FT_IN_DEC:
                    xLabel = ImperialUnits.formatFeet(p.getX());
                    xInchLabel = ImperialUnits.formatInchRemainder(p.getX());
                    yLabel = ImperialUnits.formatTotalInches(p.getY());
                    break;
                default:
                    xLabel = UnitFormat.format(p.getX(), unit);
                    yLabel = UnitFormat.format(p.getY(), unit);
                    break;
                }
                
                zLabel = "0";
                
                repaint();
            }
            else if (selection != null) {
                if (viewport == null) {
                    initViewport();
                }
                dragging = true;
                selection.dragTo(e.getPoint(), viewport);
                // The selection's snapshot is kept so that the release can restore it or push it
                // onto the undo stack.
                undoSnapshot = selection.getSnapshot();
                
                Point2D position = viewport.getCurrentInverse().transform(e.getPoint(), null);
                
                EditorConstants.LengthUnit unit = frame.getLengthUnit();

                switch (unit) {
                case FT_IN:
                case FT_IN_DEC:
                    xLabel = ImperialUnits.formatFeet(position.getX());
                    xInchLabel = ImperialUnits.formatInchRemainder(position.getX());
                    yLabel = ImperialUnits.formatTotalInches(position.getY());
                    break;
                default:
                    xLabel = UnitFormat.format(position.getX(), unit);
                    yLabel = UnitFormat.format(position.getY(), unit);
                    break;
                }

                zLabel = "0";
                
                getSettings().getStatusPanel().refresh();
                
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
        if (keyHeldN && getSettings().getBackgroundImage() != null && getBoard() != null) {
            if (viewport == null) {
                initViewport();
            }
            try {
                // With N held, a mouse release sets the image nose point instead of editing the
                // outline. The screen point is mapped back through the image transform into image
                // coordinates, and the transform is rebuilt afterwards so the bitmap moves at
                // once.
                getSettings().getBackgroundImage().setNosePoint(
                        getInverseTransform().inverseTransform( 
                            e.getPoint(), 
                            null));
            } catch (NoninvertibleTransformException ex) {
                // Ignore, leaving current state...
            }
            updateInverseTransform();
            repaint();
            return;
        }
        else if (keyHeldT && getSettings().getBackgroundImage() != null && getBoard() != null) {
            if (viewport == null) {
                initViewport();
            }
            try {
                getSettings().getBackgroundImage().setTailPoint(
                        getInverseTransform().inverseTransform( 
                            e.getPoint(), 
                            null));
            } catch (NoninvertibleTransformException ex) {
                // Ignore, leaving current state...
            }
            updateInverseTransform();
            repaint();
            return;
        }
        else if (keyHeldI && getSettings().getBackgroundImage() != null && getBoard() != null) {
            if (viewport == null) {
                initViewport();
            }
            try {
                if (e.getModifiersEx() > 0) {
                    getSettings().getBackgroundImage().setNosePoint(
                            getInverseTransform().inverseTransform( 
                                    e.getPoint(), 
                                    null));
                }
                else {
                    getSettings().getBackgroundImage().setTailPoint(
                            getInverseTransform().inverseTransform( 
                                    e.getPoint(), 
                                    null));
                }
            } catch (NoninvertibleTransformException ex) {
                // Ignore, leaving current state...
            }
            updateInverseTransform();
            repaint();
            return;
        }
        
        switch (frame.getMouseMode()) {
        case NORMAL:
            if (dragHandle != null) {
                getSettings().markBoardChanged();
                getSettings().setModified(true);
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
                    }
                    else {
                        // Reject the drag and restore the outline.
                        enableUndo = false;
                        repaintNeeded = true;
                        if (undoSnapshot != null) {
                            getBoard().setControlPoints(undoSnapshot.getControlPoints());
                        }
                        updateViewportCopy();
                    }
                }
                
                if (repaintNeeded) {
                    repaint();
                }
                // Undo entries are pushed only for accepted drags, so a rejected drag leaves the
                // undo stack unchanged.
                if (enableUndo && undoSnapshot != null) {
                    undoManager.push(undoSnapshot);
                }
                // Outline, derived measurements, profile view and slice graph are refreshed after
                // every drag release, whether it was accepted or rejected.
                getActiveBoard().refreshOutline();
                getActiveBoard().recalculate();
                getSettings().getViews().getProfileView().update();
                
                frame.getSliceGraph().refresh();
            } 
            break;
        case ADD_POINT:
            if (getBoard() != null) {
                saveUndoState();
                addPoint(e.getPoint(), getBoard(), viewport, false);
            }
            frame.resetMouseMode();
            break;
        case ZOOM:
            if (zoomEnd != null) {
                if (viewport == null) {
                    initViewport();
                }
                if (viewport != null) {
                    // Compute zoom scale and make new viewport.
                    Rectangle2D currentBounds = null;
                    
                    Rectangle2D zoomRectangle = 
                        getZoomRect(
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
                    viewport.getCurrentInverse().transform(storage, 0, storage, 0, 2);
                    viewport = new ViewTransform(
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
            frame.resetMouseMode();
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
    AffineTransform getInverseTransform() {
        updateInverseTransform();
        return inverseTransform;
    }
    
    /**
     * Update the background image transform, which positions
     * the bitmap image over the drawn outline.
     */
    void updateInverseTransform() {
        if (getSettings().getBackgroundImage() == null || getBoard() == null) {
            inverseTransform = null;
            return;
        }
        
        if (viewport == null) {
            initViewport();
        }
        
        // The image's own transform is cloned before preConcatenate so the viewport mapping is
        // applied to a copy and the image's stored transform is never altered; the view mapping is
        // applied after the image-to-board mapping.
        AffineTransform transform = (AffineTransform)
            getSettings().getBackgroundImage().getTransform(getActiveBoard(), 0).clone();
        transform.preConcatenate(viewport.computeTransform(getWidth(), getHeight()));
        inverseTransform = transform;
    }
    
    @Override
    public ViewTransform getViewport() {
        // Background image transform is rebuilt on every call because it depends on the current
        // viewport and panel size; caching it would leave the image misplaced after a zoom, pan or
        // resize.
        return viewport;
    }

    @Override
    public void setViewport(ViewTransform viewport) {
        this.viewport = viewport;
    }

    @Override
    public void release() { }

    @Override
    public ViewTransform getViewportCopy() {
        return viewportCopy;
    }

    @Override
    public void setViewportCopy(ViewTransform viewportCopy) {
        this.viewportCopy = viewportCopy;
    }

    /**
     * Reset editor to initial state.
     */
    @Override
    public void resetState() {
        zoomEnabled = false;
        mirrored = false;
        // The current viewport is kept as the copy before the default view is rebuilt.
        setViewportCopy(getViewport());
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
     * @param zoomEnabled true to enable zoom buttons,
     * false to disable zoom buttons
     */
    private void setZoomEnabled(boolean zoomEnabled) {  
        frame.getZoomInAction().setEnabled(zoomEnabled);
        frame.getZoomOutAction().setEnabled(zoomEnabled);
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
        Outline outline = undoManager.undo(getBoard());
        getBoard().setControlPoints(outline.getControlPoints());
        updateViewportCopy();
        
        undoSnapshot = null;
        
        getActiveBoard().refreshOutline();
        getActiveBoard().recalculate();
        getSettings().getViews().getProfileView().update();
        
        getActiveBoard().refreshSlices();
        
        frame.getSliceGraph().refresh();

        repaint();
    }

    @Override
    public void redo() {
        Outline outline = undoManager.redo(getBoard());
        getBoard().setControlPoints(outline.getControlPoints());
        updateViewportCopy();
        
        undoSnapshot = null;
        getActiveBoard().refreshOutline();
        getActiveBoard().recalculate();
        getSettings().getViews().getProfileView().update();
        getActiveBoard().refreshSlices();
        
        frame.getSliceGraph().refresh();
        repaint();
    }

    @Override
    public void saveUndoState() {
        // A clone is pushed so that later edits do not change the saved state.
        undoManager.push((Outline) getBoard().clone());
    }
}
