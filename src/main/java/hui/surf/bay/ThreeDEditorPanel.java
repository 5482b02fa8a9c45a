/*
 * Shows the current board as a JavaFX 3D model inside a Swing panel, beside a control column
 * holding a render-mode combo box, a button and five sliders. Construction creates the JFXPanel,
 * registers board-model listeners and queues scene building on the FX thread. A board event or a
 * combo-box change calls refreshBoard, which queues a RebuildTask that removes the old group and
 * builds a new one according to viewType. Solid and sliced modes sample cross-sections along the
 * board at steps that are small near the ends and grow toward the middle. The board group and the
 * SceneManager are shared state, and they are only touched from tasks run on the FX thread.
 */
package hui.surf.bay;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.curve.Outline;
import hui.surf.editor.BasePanel;
import hui.surf.editor.ShaperFrame2;
import hui.surf.gcode.Board;
import hui.surf.machine.ToolpathReader;
import hui.surf.threed.BoardView3D;
import hui.surf.threed.EditorPanel;
import hui.surf.threed.PreviewSettings;
import hui.surf.util.Side;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Swing-side panel that hosts the JavaFX content; each change to a JavaFX node is sent through
 * Platform.runLater so that it runs on the FX application thread.
 */
public class ThreeDEditorPanel extends BasePanel implements EditorPanel
{
    /**
     * Gap in pixels between stacked sections of the control column; LABEL_SPACING and ROW_SPACING
     * play the same role inside the slider stack and within one labelled row.
     */
    private static final int SPACING = 15;
    private static final int LABEL_SPACING = 15;
    private static final int ROW_SPACING = 20;
    private static final String ANGLE_SLIDER_ID = "angle_slider";
    private static final String ANGLE_LABEL = "Angle    ";
    private static final String BOARD_LABEL = "Board   ";
    private static final String LIGHTS_LABEL = "Lights";
    private static final String BUTTON_ID = "button";
    private static final String BAY_LABEL = "Bay";
    private static final String DISTANCE_SLIDER_ID = "distance_slider";
    private static final String DISTANCE_LABEL = "Distance";
    private static final String HEIGHT_SLIDER_ID = "height_slider";
    private static final String HEIGHT_LABEL = "Height   ";
    private static final String ROTATION_SLIDER_ID = "rotation_slider";
    private static final String ROTATION_LABEL = "Rotation";
    private static final long VERSION = 1L;
    private static final String TOOLPATH_PREVIEW_TITLE = "Toolpath Preview";
    private static final String VIEW_TYPE_ID = "view_type";
    private static final String X_SLIDER_ID = "x_slider";
    private static final String SLIDE_LABEL = "Slide     ";
    /**
     * Multipliers that map a slider value in -1..1 onto scene units; with 10, a slider at 0.5
     * gives 5. applyTransforms uses SCALE_1 for slide, SCALE_2 for rotation and SCALE_4 for
     * height.
     */
    private static final double SCALE_1 = 10;
    private static final double SCALE_2 = 10;
    private static final double SCALE_3 = 10d;
    private static final double SCALE_4 = 10;
    
    private Slider angleSlider;

    /**
     * Group of mesh views for the board now in the scene, or null when none is built; rebuildBoard
     * sets it and clearBoard nulls it, both on the FX thread.
     */
    private Group board = null;
    private Font boldFont = new Font("Lucida Grande Bold", 15);
    private Font font = new Font("Lucida Grande", 15);
    private Slider distanceSlider;
    private JFXPanel fxPanel = null;
    private Slider heightSlider;
    private Slider spareSlider1;
    private Slider spareSlider2;
    private Slider rotationSlider;
    private Scene scene = null;
    private ShaperFrame2 frame;
    /**
     * Owns the 3D SubScene; it is created in createScene on the FX thread, so it stays null until
     * the queued attachScene task has run.
     */
    private SceneManager viewer = null;    
    /**
     * Render mode chosen in the combo box and read by rebuildBoard to pick how the board is built;
     * it also sets the combo box's starting value.
     */
    private PreviewSettings.RenderMode viewType = PreviewSettings.RenderMode.SOLID;
    private Slider slideSlider;
    /**
     * setStatus writes into this Text and does nothing while it is null.
     */
    private Text statusText;

    /**
     * The JFXPanel is made here, which starts JavaFX when the program was not started through
     * AKUshaper; the scene is then set up on the FX thread.
     */
    public ThreeDEditorPanel (ShaperFrame2 frame)
    {
        super (frame);
        this.frame = frame;
        setActive (false);
        initialize ();
    }

    /**
     * Gives a step length that changes linearly from a at the ends to b at the middle, where y1 is
     * the distance from x to length as a fraction of length. Callers pass length = halfWay, so x =
     * 0 gives y1 = 1 and a step of 0.1, and x = halfWay gives y1 = 0 and a step of 3. Past the
     * middle the fraction rises again: with halfWay 100 and x 150, y1 is 0.5 and the step is 0.1 +
     * 0.5*2.9 = 1.55; at x 200 it is back to 0.1.
     */
    private double stepFactor (double x, double length)
    {
        double a = 0.1;
        double b = 3;
        double y1 = Math.abs (length - x)/length;
        return a + (1 - y1)*(b - a);
    }

    private void clearBoard ()
    {
        // The scene graph may only change on the FX thread. The group is removed before the field
        // is nulled, so removeNode receives the current group.
        Platform.runLater (new Runnable ()
        {
            @Override public void run ()
            {
                viewer.removeNode (board);
                board = null;
            }
        });
    }

    /**
     * Builds the five board sliders, each ranging -1 to 1 and starting at 0, and keeps them in
     * fields for applyTransforms to read. Each slider's id decides how BayEventHandler routes its
     * drag events.
     */
    private Pane createSliderPanel (EventHandler handler)
    {
        Pane panel = new Pane ();
        VBox vbox = new VBox (LABEL_SPACING);
        Label label = new Label(BOARD_LABEL);
        label.setFont (boldFont);

        distanceSlider = createSlider (DISTANCE_SLIDER_ID, handler, -1, 1, 0);
        Pane row1 = createLabeledRow (DISTANCE_LABEL, distanceSlider);
        heightSlider = createSlider (HEIGHT_SLIDER_ID, handler, -1, 1, 0);
        Pane row2 = createLabeledRow (HEIGHT_LABEL, heightSlider);
        rotationSlider = createSlider (ROTATION_SLIDER_ID, handler, -1, 1, 0);
        Pane row3 = createLabeledRow (ROTATION_LABEL, rotationSlider);
        angleSlider = createSlider (ANGLE_SLIDER_ID, handler, -1, 1, 0);
        Pane row4 = createLabeledRow (ANGLE_LABEL, angleSlider);
        slideSlider = createSlider (X_SLIDER_ID, handler, -1, 1, 0);
        Pane row5 = createLabeledRow (SLIDE_LABEL, slideSlider);
        
        vbox.getChildren ().addAll (label, row1, row2, row3, row4, row5);
        panel.getChildren ().add (vbox);
        return panel;
    }

    /**
     * One BayEventHandler is shared by every control in the column, and it tells them apart by
     * node id, so each control that should react needs a distinct id.
     */
    private Pane createControlPanel ()
    {
        Pane panel = new Pane ();
        VBox vbox = new VBox (SPACING);
        BayEventHandler handler = new BayEventHandler ();
        Pane viewTypeRow = createViewTypeRow (handler);
        Pane statusPanel = createStatusPanel (handler);
        Pane sliderPanel = createSliderPanel (handler);
        Pane infoPanel = createInfoPanel (handler);
        vbox.getChildren ().addAll (viewTypeRow, statusPanel, sliderPanel, infoPanel);
        panel.getChildren ().add (vbox);
        return panel;
    }

    private Pane createLabeledRow (String labelText, Control control)
    {
        Pane panel = new Pane ();
        HBox hbox = new HBox (ROW_SPACING);
        Label label = new Label (labelText);
        // setLabelFor ties the label to its control, so a mnemonic on the label moves focus to the
        // control.
        label.setLabelFor (control);
        label.setFont (font);
        hbox.getChildren ().addAll (label, control);
        panel.getChildren ().add (hbox);
        return panel;
    }

    private Pane createStatusPanel (EventHandler handler)
    {
        Pane panel = new Pane ();
        VBox vbox = new VBox (SPACING);
        Label label1 = new Label ();
        Label label2 = new Label ();
        label1.setFont (boldFont);
        vbox.getChildren ().addAll (label1, label2);
        panel.getChildren ().add (vbox);

        return panel;
    }

    private Pane createInfoPanel (EventHandler handler)
    {
        Pane panel = new Pane ();
        VBox vbox = new VBox (SPACING);

        Label label1 = new Label ();
        label1.setFont(boldFont);

        Label label2 = new Label ();
        label2.setFont(boldFont);

        vbox.getChildren ().addAll (label1, label2);
        panel.getChildren ().add (vbox);
        return panel;
    }

    private Pane createStatusTextPanel ()
    {
        Pane pane = new Pane ();
        statusText = new Text ();
        pane.getChildren ().add (statusText);
        return pane;
    }

    /**
     * The two lines are placed at absolute coordinates: the first baseline is at y 15 and the
     * second is 20 below it, at y 35.
     */
    private Pane createErrorPanel ()
    {
        Pane errorPanel = new Pane ();
        int initialScanX = 0;
        int initialScanY = 15;
        int spacing = 20;
        int fontHeight = 15;
        Text errorText = new Text ();
        errorText.setX (initialScanX);
        errorText.setY (initialScanY);
        errorText.setFont (new Font (fontHeight));
        errorText.setText ("Sorry, but the Bay has a problem with your computer graphics.");
        int initialScanY2 = initialScanY + spacing;
        Text errorText2 = new Text ();
        errorText2.setX (initialScanX);
        errorText2.setY (initialScanY2);
        errorText2.setFont (new Font (fontHeight));
        errorText2.setText ("Choose Help Menu/Report Problem to help us fix it.");

        errorPanel.getChildren ().addAll (errorText, errorText2);
        return errorPanel;
    }

    /**
     * Must run on the FX thread. It places the controls on the left, a status line at the bottom
     * and a new SceneManager's SubScene in the centre, and it assigns the viewer field that later
     * tasks use.
     */
    private Scene createScene ()
    {
        Paint fillColor = Color.ALICEBLUE;
        BorderPane mainPanel = new BorderPane ();
        // ALICEBLUE is the scene fill; setColor later paints the root pane's background over it.
        Scene scene = new Scene (mainPanel, fillColor);

        mainPanel.setPadding (new Insets (5, 5, 5, 5));
        mainPanel.setBorder (new Border (new BorderStroke (Color.RED, BorderStrokeStyle.SOLID,
            CornerRadii.EMPTY, new BorderWidths (1))));

        Pane controlPanel = createControlPanel ();
        controlPanel.setBorder (new Border (new BorderStroke (Color.ORANGE, BorderStrokeStyle.SOLID,
            CornerRadii.EMPTY, new BorderWidths (1))));

        mainPanel.setLeft (controlPanel);

        Pane rawBottomPanel = createBottomPanel ();
        mainPanel.setBottom (rawBottomPanel);

        mainPanel.setBorder (new Border (new BorderStroke (Color.RED, BorderStrokeStyle.SOLID,
            CornerRadii.EMPTY, new BorderWidths (1))));

        // A new SceneManager is made on every call, replacing any earlier viewer along with the
        // nodes it held.
        viewer = new SceneManager ();
        SubScene subScene = viewer.getSubScene ();
        if (subScene == null)
        {
            ShaperApp.logSevere ("Unable to create Bay SubScene");
        }

        Pane viewPanel = new Pane ();
        viewPanel.setBorder (new Border (new BorderStroke (Color.GREEN, BorderStrokeStyle.SOLID,
            CornerRadii.EMPTY, new BorderWidths (1))));
        viewPanel.getChildren ().add (subScene);
        mainPanel.setCenter (viewPanel);

        return scene;
    }

    /**
     * Only mouse drags are wired to the handler. The block increment of 0.1 is the keyboard step,
     * a twentieth of the -1..1 range used here.
     */
    private Slider createSlider (String id, EventHandler handler, double min, double max, double initValue)
    {
        Slider slider = new Slider (min, max, initValue);
        slider.setId (id);
        slider.setBlockIncrement (0.1f);
        slider.setOnMouseDragged (handler);
        return slider;
    }

    private Pane createBottomPanel ()
    {
        Pane pane = new Pane ();
        int initialScanX = 0;
        int initialScanY = 15;
        int spacing = 25;
        int fontHeight = 15;

        // A local Text, separate from the statusText field, so setStatus does not change this
        // line.
        Text statusText = new Text ();
        statusText.setX (initialScanX);
        statusText.setY (initialScanY);
        statusText.setFont (new Font (fontHeight));
        statusText.setText ("Bay Status messages here....");

        pane.getChildren ().addAll (statusText);
        return pane;
    }

    /**
     * Receives events from every control and re-posts the work with Platform.runLater, so the
     * dispatch runs after the current event has finished; routing is by the source node's id.
     */
    private class BayEventHandler implements EventHandler
    {
        public void handle (Event event)
        {
            Platform.runLater(new Runnable ()
            {
                // The five slider ids all lead to applyTransforms, which reads every slider at
                // once, so a drag on any one of them reapplies the whole placement. For the view
                // type, the selected string is matched against each RenderMode's toString before
                // the board is rebuilt, and a value that matches no mode keeps the previous
                // viewType.
                public void dispatch (String id, Event event)
                {
                    if (id.equals (BUTTON_ID))
                    {
                        clearBoard ();
                    }
                    else if (id.equals (X_SLIDER_ID))
                    {
                        applyTransforms ();
                    }
                    else if (id.equals (DISTANCE_SLIDER_ID))
                    {
                        applyTransforms ();
                    }
                    else if (id.equals (ROTATION_SLIDER_ID))
                    {
                        applyTransforms ();
                    }
                    else if (id.equals (ANGLE_SLIDER_ID))
                    {
                        applyTransforms ();
                    }
                    else if (id.equals (HEIGHT_SLIDER_ID))
                    {
                        applyTransforms ();
                    }
                    else if (id.equals (VIEW_TYPE_ID))
                    {
                        // The value is compared with equals against strings, which matches because
                        // createViewTypeRow filled the combo box with the modes' toString values.
                        Object value = ((ComboBox<?>) event.getSource ()).getValue ();
                        for (PreviewSettings.RenderMode mode : PreviewSettings.RenderMode.allValues ())
                        {
                            if (mode.toString ().equals (value)) viewType = mode;
                        }
                        refreshBoard ();
                    }
                    else
                    {
                        ShaperApp.logWarning ("Unknown Bay Event source: " + event);
                    }
                }

                @Override public void run ()
                {
                    // Dispatch by id, to route actions to the specific event handlers.
                    Object source = event.getSource ();
                    // Only Node sources carry an id to dispatch on; any other source throws on the
                    // FX thread.
                    if (source instanceof Node)
                    {
                        String id = ((Node)source).getId ();
                        dispatch (id, event);
                        return;
                    }

                    throw new RuntimeException ("Unidentified FX Bay Event source: " + source);
                }
            });
        }
    }

    /**
     * The combo box lists each RenderMode by toString and starts at the current viewType; both it
     * and the button send their actions to the shared handler.
     */
    private Pane createViewTypeRow (EventHandler handler)
    {
        Pane pane = new Pane ();
        HBox hbox = new HBox (ROW_SPACING);
        Button button = new Button (BAY_LABEL);
        button.setId (BUTTON_ID);
        button.setOnAction (handler);
        ObservableList<String> items = FXCollections.observableArrayList ();
        PreviewSettings.RenderMode[] allModes = PreviewSettings.RenderMode.allValues ();
        for (PreviewSettings.RenderMode mode : allModes)
        {
            items.add (mode.toString ());
        }
        // This local viewType shadows the field, so the next lines use this.viewType to read the
        // field's starting value.
        ComboBox<String> viewType = new ComboBox (items);
        viewType.setId (VIEW_TYPE_ID);
        viewType.setValue (this.viewType.toString ());
        viewType.setOnAction (handler);
        hbox.getChildren ().addAll (viewType, button);
        pane.getChildren ().add (hbox);
        return pane;
    }

    /**
     * Reads the board reference on the calling thread and hands it to a RebuildTask, so the
     * rebuild uses the board that was current when the call was made; it can be called from Swing
     * listeners or from the FX thread.
     */
    private void refreshBoard ()
    {
        Board board = frame.getBoard ();
        Platform.runLater (new RebuildTask (board));
    }

    private Group buildSliceGroup (double x, double yBot, double[][] ring)
    {
        Group sliceGroup = new Group ();
        for (int idx = 0; idx < ring.length; idx++)
        {
            // Right side
            double y = ring[idx][0];
            double z = yBot + ring[idx][1];
        }
        for (int idx = ring.length - 1; idx >= 0; idx--)
        {
            // Left side
            double y = -ring[idx][0];
            double z = yBot + ring[idx][1];
        }

        return sliceGroup;
    }

    private void loadToolpath (Board board, Side side)
        throws ContourException, IOException
    {
        ToolpathReader reader = ShaperApp.registry.getToolpath (board, side);
        Scanner sc = new Scanner (reader.getFile ());
    }


    //===================================================================================================================
    // Interface EditorPanel
    //===================================================================================================================

    @Override public Outline getSelectedContour ()
    {
        return null;
    }

    @Override public BoardView3D getController ()
    {
        return null;
    }

    @Override
    public PreviewSettings getSettings ()
    {
        return null;
    }

    /**
     * Must run on the FX thread because it builds the scene; it sets the scene field that setColor
     * later reads.
     */
    private void attachScene (JFXPanel fxPanel)
    {
        scene = createScene ();
        fxPanel.setScene (scene);
        setStatus ("Setting Bay ");
    }

    /**
     * The panel's own mouse listeners are removed because JavaFX handles input inside the embedded
     * JFXPanel. Runs on the Swing side; only the scene is built on the FX thread.
     */
    private void initialize ()
    {
        /////////////////////////////////////////////////////////////////////////
        // Remove default Mouse Listeners
        removeMouseListener (this);
        // Called after removeMouseListener, so the panel itself no longer receives its own mouse
        // events, and the board listeners go on the frame's model before any scene exists.
        removeMouseMotionListener (this);
        registerListeners (frame);
        try
        {
            // Creating a JFXPanel starts the JavaFX runtime when it is not already running; a
            // failure is logged and leaves fxPanel null.
            fxPanel = new JFXPanel ();
        }
        catch (IllegalStateException iae)
        {
            ShaperApp.logger.severe ("Unable to create JFXPanel: " + iae.getLocalizedMessage ());
        }
        // With BorderLayout, a single add with no constraint goes to the centre, so the JFXPanel
        // fills this panel.
        setLayout (new java.awt.BorderLayout ());
        add (fxPanel);
        // Queued after registerListeners, so a board event fired after this call has its
        // RebuildTask run after the scene and viewer exist, because runLater keeps submission
        // order.
        Platform.runLater (new Runnable ()
        {
            @Override public void run ()
            {
                attachScene (fxPanel);
            }
        });
    }

    /**
     * Holds the board captured by refreshBoard; a null board, as when the frame has none, makes
     * the task do nothing.
     */
    private class RebuildTask implements Runnable
    {
        Board board;

        private RebuildTask (Board board)
        {
            this.board = board;
        }

        @Override
        public void run ()
        {
            // Already on the FX thread: the old group is removed now, before the new one is added.
            if (board != null)
            {
                // ThreeDEditorPanel.this.board is the outer Group field, while the bare board on
                // the next line is this task's Board.
                viewer.removeNode (ThreeDEditorPanel.this.board);
                rebuildBoard (board);
            }
        }
    }

    /**
     * Carries one node's placement, x, y, z and an angle, so it can be applied on the FX thread
     * through the SceneManager given at construction.
     */
    private class NodeTransformTask implements Runnable
    {
        private Node node;
        private double x;
        private double y;
        private double z;
        private double angle;
        private SceneManager viewer = null;

        private NodeTransformTask (SceneManager viewer, Node node, double x, double y, double z, double angle)
        {
            this.node = node;
            this.viewer = viewer;
            this.x = x;
            this.y = y;
            this.z = z;
            this.angle = angle;
        }

        @Override
        public void run ()
        {
            viewer.placeNode (node, x, y, z, angle);
        }
    }

    /**
     * Does nothing until a board group exists. The slide, height and rotation sliders are each
     * scaled by 10, so a slider at -0.3 gives -3.
     */
    private void applyTransforms ()
    {
        if (board != null)
        {
            double slidePos = SCALE_1*slideSlider.getValue ();
            double height = SCALE_4*heightSlider.getValue ();
            double angle = SCALE_2*rotationSlider.getValue ();
            // The transform task is built but not scheduled
            NodeTransformTask task = new NodeTransformTask (viewer, board, slidePos, height, 0.0, angle);
            System.out.println ("skipping NodeTransformations");
        }
    }

    @Override
    public void reloadBoard ()
    {
        // Works only on the existing group; no new board is built here.
        applyTransforms ();
    }

    @Override
    public void onShow ()
    {
    }

    /**
     * Runs on the FX thread through RebuildTask. The field is cleared first, so a mode that builds
     * no group, or a build that throws ContourException, leaves no stale group to add below.
     */
    private void rebuildBoard (Board board)
    {
        this.board = null;
        try
        {
            if (viewType == PreviewSettings.RenderMode.SOLID)
            {
                this.board = buildSolidBoard (board);
            }
            else if (viewType == PreviewSettings.RenderMode.SLICED)
            {
                this.board = buildSlicedBoard (board);
            }
            else if (viewType == PreviewSettings.RenderMode.WIREFRAME)
            {
            }
            else if (viewType == PreviewSettings.RenderMode.CURVES)
            {
                // Radius 50 sphere added straight to the viewer rather than stored in the board
                // field.
                Sphere testSphere = new Sphere (50);
                viewer.addNode (testSphere);
            }
            else if (ShaperApp.isLicensed (FeatureFlag.TOOLPATH_PREVIEWS))
            {
                // Toolpath failures are caught here, so they never reach the ContourException
                // handler below.
                try
                {
                    // top toolpath
                    loadToolpath (board, Side.TOP);
                }
                catch (Exception exc)
                {
                    // Non-critical failure
                }
            }
        }
        catch (ContourException exc)
        {
            ShaperApp.logSevere ("Bad Contour Exception in ThreeDEditorPanelJavaFX");
        }
        // Also reached after a ContourException, when this.board is still null. A new group is
        // added, centred, measured for its bounds and given a zoom distance of 300.
        if (this.board != null)
        {
            viewer.addNode (this.board);
            viewer.centerNode (this.board);
            viewer.readBounds (this.board);
            viewer.setZoomDistance (300);
        }
    }

    /**
     * Walks from just past the nose toward the tail, making an interpolated cross-section at each
     * position and turning it into mesh views around that slice's centre. Steps use the same
     * linear rule as stepFactor but run from 0.1 at the ends to 20 at the middle.
     */
    private Group buildSlicedBoard (Board board)
    {
        double minStep = 0.1;
        double maxStep = 20;
        double position = 0.0001;
        double boardLength = board.getLength ();
        double halfWay = boardLength/2;
        Group boardGroup = new Group ();
        boolean done = false;
        do
        {
            Slice.Interpolation slice = Slice.makeIntermediateSlice (board, position, -1);
            double ply[][] = slice.getValues ();
            // ctr sits at mid-thickness above the bottom; for example, bottom 2 and thickness 6
            // give a centre z of 5.
            double lzt0 = board.getBottomAt (position);
            double lzt1 = lzt0 + board.getThicknessAt (position)/2;  // center of slice
            Point3D ctr = new Point3D (position, 0, lzt1);
            ContourMesh builder = new ContourMesh (ctr);
            // Column 0 of each ring point is the sideways offset and column 1 the height above the
            // bottom. The right side is walked forward and then mirrored by negation for the left
            // side walked backward, so the outline comes out as one loop.
            for (int idx = 0; idx < ply.length; idx++)
            {
                // Right side
                Point3D pt3 = new Point3D (position, ply[idx][0], lzt0 + ply[idx][1]);
                builder.addPoint (pt3);

            }
            for (int idx = ply.length - 1; idx >= 0; idx--)
            {
                // Left side
                Point3D pt3 = new Point3D (position, -ply[idx][0], lzt0 + ply[idx][1]);
                builder.addPoint (pt3);
            }
            TriangleMesh mesh = builder.getMesh ();
            MeshView slitch = new MeshView (mesh);
            boardGroup.getChildren ().add (slitch);

            ArrayList<Point3D> points = new ArrayList<Point3D> ();
            for (int idx = 0; idx < ply.length; idx++)
            {
                // Right side
                Point3D pt3 = new Point3D (position, ply[idx][0], lzt0 + ply[idx][1]);
                points.add (pt3);
            }
            for (int idx = ply.length - 1; idx >= 0; idx--)
            {
                // Left side
                Point3D pt3 = new Point3D (position, ply[idx][0], lzt0 + ply[idx][1]);
                points.add (pt3);
            }

            int thickness = 1;
            Color color = Color.AQUAMARINE;
            Polyline3D cpth = new Polyline3D (points, thickness, color);

            TriangleMesh mesh1 = builder.getMesh ();
            MeshView slitch1 = new MeshView (mesh1);
            boardGroup.getChildren ().add (slitch1);

            if (position == boardLength - 0.0001)
            {
                done = true;
            }
            else if (position > boardLength)
            {
                position = boardLength - 0.0001;
            }
            else
            {
                // Steps grow towards the middle of the board
                double y1 = Math.abs (halfWay - position)/halfWay;
                position += minStep + (1 - y1)*(maxStep - minStep);
            }
        }
        while (position <= boardLength && !done);

        return boardGroup;
    }

    /**
     * Builds the board skin as triangle strips, each joining a front slice to the next slice back.
     * The back slice becomes the next strip's front, so each interpolated slice is computed once
     * and reused.
     */
    private Group buildSolidBoard (Board board)
    {
        boolean done = false;
        double boardLength = board.getLength ();
        double halfWay = boardLength/2;
        double position = 0.01;
        // backPosition is the back slice of the current strip and nextPosition the slice after
        // it; nextPosition lets the loop see the tail coming one strip ahead.
        double backPosition = stepFactor (position, halfWay);
        // backPosition starts at the step value itself: with halfWay 100 and position 0.01,
        // stepFactor gives about 0.1003, and the following step of about 0.1029 puts nextPosition
        // near 0.2032.
        double nextPosition = backPosition + stepFactor (backPosition, halfWay);
        Slice.Interpolation frontSlice = null;
        Slice.Interpolation backSlice = null;
        Group boardGroup = new Group ();
        /////////////////////////////////////////////////////////////////////////
        //  Just to prime the pump with the initial slice
        frontSlice = Slice.makeIntermediateSlice (board, position, -1);
        double[][] frontRing = frontSlice.getValues ();
        double frontZ = board.getBottomAt (position);
        int sliceNo = 0;

        Group planarGroup = buildSliceGroup (position, frontZ, frontRing);
        boardGroup.getChildren ().add (planarGroup);
        while (!done)
        {
            backSlice = Slice.makeIntermediateSlice (board, backPosition, -1);
            Slice.Interpolation nextSlice;
            // nextPosition is set to -1 once backPosition has been clamped to the tail, so no
            // slice is made beyond the board.
            if (nextPosition >= 0) nextSlice = Slice.makeIntermediateSlice (board, nextPosition, -1);
            else nextSlice = null;
            double[][] backRing = backSlice.getValues ();
            double backZ = board.getBottomAt (backPosition);
            // Strip of triangles between the front and the back slice
            SurfaceMesh builder = new SurfaceMesh ();
            // Points are added as front/back pairs, right side forward and then left side backward
            // with negated y, so consecutive pairs form the quads of one band. backRing is read at
            // the front ring's indices, so both slices must give the same number of points.
            for (int idx = 0; idx < frontRing.length; idx++)
            {
                // Right side
                double frontY = frontRing[idx][0];
                double backY = backRing[idx][0];
                double frontPointZ = frontZ + frontRing[idx][1];
                double backPointZ = backZ + backRing[idx][1];
                builder.addPoint (new Point3D (position, frontY, frontPointZ));
                builder.addPoint (new Point3D (backPosition, backY, backPointZ));
            }
            for (int idx = frontRing.length - 1; idx >= 0; idx--)
            {
                // Left side
                double frontY = -frontRing[idx][0];
                double backY = -backRing[idx][0];
                double frontPointZ = frontZ + frontRing[idx][1];
                double backPointZ = backZ + backRing[idx][1];
                builder.addPoint (new Point3D (position, frontY, frontPointZ));
                builder.addPoint (new Point3D (backPosition, backY, backPointZ));
            }
            MeshView slitch = new MeshView (builder.getMesh ());
            boardGroup.getChildren ().add (slitch);

            // Shift forward one strip: the back slice and its bottom z become the front for the
            // next pass.
            position = backPosition;
            backPosition += stepFactor (position, halfWay);
            nextPosition = backPosition + stepFactor (backPosition, halfWay);
            frontRing = backRing;
            frontZ = backZ;
            frontSlice = backSlice;
            // Exact double comparison: this only holds once backPosition has been clamped to
            // boardLength - 0.001 and then moved into position.
            if (position == boardLength - 0.001)
            {
                done = true;
            }
            else if (nextPosition > boardLength)
            {
                if (backPosition > boardLength)
                {
                    backPosition = boardLength - 0.001;
                    nextPosition = -1;
                }
                else
                {
                    nextPosition = boardLength - 0.001;
                }
            }
            sliceNo++;
        }
        return boardGroup;
    }

    /**
     * Sizes the JFXPanel to the frame's full height and width, not to this panel's own size.
     */
    private void resizePanel ()
    {
        int height = frame.getHeight ();
        int width = frame.getWidth ();
        fxPanel.setSize (width, height);
    }

    @Override
    public void setColor (java.awt.Color color)
    {
        // AWT components in 0..255 become JavaFX values in 0..1; for example, red 255 gives 1.0
        // and alpha 128 gives about 0.502.
        double slr = color.getRed ()/255d;
        double slg = color.getGreen ()/255d;
        double slb = color.getBlue ()/255d;
        double sla = color.getAlpha ()/255d;
        Paint nclr = new Color (slr, slg, slb, sla);
        // Queued after the task that attaches the scene, so a call before then finds it set.
        Platform.runLater (new Runnable ()
        {
            @Override public void run ()
            {
                // The root pane's own background covers the scene's fill, so the colour goes there.
                ((Region) scene.getRoot ()).setBackground (new Background (new BackgroundFill (nclr, CornerRadii.EMPTY, Insets.EMPTY)));
            }
        });
    }

    @Override
    public void setRotation (float[] angles)
    {
    }

    /**
     * Both a new board and a length change trigger a full rebuild, since the slice positions are
     * derived from the length.
     */
    private void registerListeners (ShaperFrame2 frame)
    {
        // The listeners run on whatever thread changes the model, and refreshBoard moves the
        // rebuild onto the FX thread.
        frame.getBoardModel ().addPropertyChangeListener ("newBoardSet", new PropertyChangeListener ()
        {
            @Override
            public void propertyChange (PropertyChangeEvent evt)
            {
                // BoardModel.setBoard has attached the new board to the model before it fires
                // this event, so the rebuild reads an attached board from the frame.
                refreshBoard ();
            }
        });

        frame.getBoardModel ().addPropertyChangeListener ("boardLengthModified", new PropertyChangeListener ()
        {
            @Override
            public void propertyChange (PropertyChangeEvent evt)
            {
                refreshBoard ();
            }
        });
    }

    @Override public void onSettingsChanged () {}

    @Override public void setMode (String mode)
    {
    }

    @Override public void setSlide (double slide)
    {
    }

    @Override public void setStatus (String status)
    {
        if (statusText != null) statusText.setText (status);
    }

}   // end ThreeDEditorPanel class
