/*
 * Shows a board's measurements as text labels in the chosen length unit: straight and over-curve
 * length, width, thickness, rockers, readings one and two feet from each end, and volume. It also
 * offers modal dialogs to change length, width and thickness. refreshLabels reads the frame's
 * board, formats each value (treated as centimetres) with the static formatValue helpers, and
 * writes the text into static labels that buildMeasureLabels places on a grid. The unitType field
 * drives every layout, format and parse choice, and setUnitType rebuilds the panel when it
 * changes. While G is held, a second set of labels shows the ghost board beside the main one.
 */
package hui.surf.editor;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.gcode.Board;
import hui.surf.util.ImperialUnits;
import hui.surf.util.UnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

import info.clearthought.layout.TableLayout;

/**
 * A JPanel with a BorderLayout: the measurement grid sits in NORTH, and the message field and
 * volume readouts sit in SOUTH. Most labels are static, so every instance shares the same
 * components. Because a Swing component has only one parent, those labels show in whichever panel
 * was built most recently.
 */
public class UnitFormat extends JPanel {

    public static final String CM_UNIT = "cm";
    public static final String MM_UNIT = "mm";
    public static final String IN_UNIT = "in";
    public static final String FT_UNIT = "ft";
    public static final String FT_MM_UNIT = "ft/mm";

    public static final JLabel ftUnitLabel = new JLabel("ft");
    public static final JLabel ftUnitLabel2 = new JLabel("ft");
    /**
     * Placed in the top panel of every layout branch, where it opens the change dialog. Being
     * static, it appears only in the panel built last.
     */
    public static final JButton changeButton = new JButton();

    /**
     * Remembers which radio button the change dialog had selected last. The next dialog opens on
     * the same choice and fills its length field with the straight or over-curve length to match.
     */
    private boolean straightLineSelected = true;

    /**
     * Unit for every display, parse and dialog field in this instance. It starts at centimetres,
     * and only setUnitType changes it, which also rebuilds the grid.
     */
    private EditorConstants.LengthUnit unitType = EditorConstants.LengthUnit.CM;

    // "Value" labels show the selected unit, "Feet" labels the ft/in values shown next to them in ft/mm mode.
    public static final JLabel lengthFeet = new JLabel();
    public static final JLabel lengthInches = new JLabel();
    public static final JLabel subLengthFeet = new JLabel();
    public static final JLabel subLengthInches = new JLabel();
    public static final JLabel lengthMm = new JLabel();
    public static final JLabel widthValue = new JLabel();
    public static final JLabel widthFeet = new JLabel();
    public static final JLabel thicknessValue = new JLabel();
    public static final JLabel thicknessFeet = new JLabel();
    public static final JLabel noseRockerValue = new JLabel();
    public static final JLabel noseRockerFeet = new JLabel();
    public static final JLabel tailRockerValue = new JLabel();
    public static final JLabel tailRockerFeet = new JLabel();
    public static final JLabel subLengthMm = new JLabel();
    public static final JLabel subWidthValue = new JLabel();
    public static final JLabel subWidthFeet = new JLabel();
    public static final JLabel subThicknessValue = new JLabel();
    public static final JLabel subThicknessFeet = new JLabel();
    public static final JLabel subNoseRockerValue = new JLabel();
    public static final JLabel subNoseRockerFeet = new JLabel();
    public static final JLabel subTailRockerValue = new JLabel();
    public static final JLabel subTailRockerFeet = new JLabel();
    public static final JLabel curveLengthFeet = new JLabel();
    public static final JLabel curveLengthInches = new JLabel();
    public static final JLabel subCurveLengthFeet = new JLabel();
    public static final JLabel subCurveLengthInches = new JLabel();
    public static final JLabel curveLengthMm = new JLabel();
    public static final JLabel noseWidthValue = new JLabel();
    public static final JLabel noseWidthFeet = new JLabel();
    public static final JLabel noseThicknessValue = new JLabel();
    public static final JLabel noseThicknessFeet = new JLabel();
    public static final JLabel noseRockerFt1Value = new JLabel();
    public static final JLabel noseRockerFt1Feet = new JLabel();
    public static final JLabel tailRockerFt1Value = new JLabel();
    public static final JLabel tailRockerFt1Feet = new JLabel();
    public static final JLabel subCurveLengthMm = new JLabel();
    public static final JLabel subNoseWidthValue = new JLabel();
    public static final JLabel subNoseWidthFeet = new JLabel();
    public static final JLabel subNoseThicknessValue = new JLabel();
    public static final JLabel subNoseThicknessFeet = new JLabel();
    public static final JLabel subNoseRockerFt1Value = new JLabel();
    public static final JLabel subNoseRockerFt1Feet = new JLabel();
    public static final JLabel subTailRockerFt1Value = new JLabel();
    public static final JLabel subTailRockerFt1Feet = new JLabel();
    public static final JLabel tailWidthValue = new JLabel();
    public static final JLabel tailWidthFeet = new JLabel();
    public static final JLabel tailThicknessValue = new JLabel();
    public static final JLabel tailThicknessFeet = new JLabel();
    public static final JLabel noseRockerFt2Value = new JLabel();
    public static final JLabel noseRockerFt2Feet = new JLabel();
    public static final JLabel tailRockerFt2Value = new JLabel();
    public static final JLabel tailRockerFt2Feet = new JLabel();
    public static final JLabel subTailWidthValue = new JLabel();
    public static final JLabel subTailWidthFeet = new JLabel();
    public static final JLabel subTailThicknessValue = new JLabel();
    public static final JLabel subTailThicknessFeet = new JLabel();
    public static final JLabel subNoseRockerFt2Value = new JLabel();
    public static final JLabel subNoseRockerFt2Feet = new JLabel();
    public static final JLabel subTailRockerFt2Value = new JLabel();
    public static final JLabel subTailRockerFt2Feet = new JLabel();
    public static final JLabel litersLabel = new JLabel();
    public static final JLabel beersLabel = new JLabel();
    public static final JLabel subLitersLabel = new JLabel();
    public static final JLabel subBeersLabel = new JLabel();

    private static final String ghostKeyName = "VK_G";

    /**
     * Returned by the volume text getters when the frame has no board, so the volume labels hold
     * four spaces instead of text read from a missing board.
     */
    private static final String blankText = "    ";

    /**
     * The static block below uses these as follows: main ft/in readouts in bold dark green, main
     * per-unit values in small alertColor, and ghost-board values in small navy infoColor.
     */
    private static Color valueColor = new Color(0, 100, 0);
    /**
     * Both fonts derive from lengthFeet's default font, so these fields must stay below the label
     * declarations. Java runs static initialisers in textual order and rejects a forward
     * reference.
     */
    private static Font boldFont = lengthFeet.getFont().deriveFont(Font.BOLD, 10);
    private static Color alertColor = Color.RED;
    private static Color infoColor = new Color(0, 0, 128);
    private static Font smallFont = lengthFeet.getFont().deriveFont(Font.PLAIN, 9);


    static {
        // Styles the shared labels once, when the class loads. Main Feet and Inches labels start
        // bold green, main Value labels small red, and the sub labels for the ghost board small
        // navy. setUnitType later restyles the four length labels for the chosen unit.
        lengthFeet.setFont(boldFont);
        lengthFeet.setForeground(valueColor);
        subLengthFeet.setFont(smallFont);
        subLengthFeet.setForeground(infoColor);
        lengthInches.setFont(boldFont);
        lengthInches.setForeground(valueColor);
        subLengthInches.setFont(smallFont);
        subLengthInches.setForeground(infoColor);

        widthFeet.setFont(boldFont);
        widthFeet.setForeground(valueColor);
        thicknessFeet.setFont(boldFont);
        thicknessFeet.setForeground(valueColor);
        noseRockerFeet.setFont(boldFont);
        noseRockerFeet.setForeground(valueColor);
        tailRockerFeet.setFont(boldFont);
        tailRockerFeet.setForeground(valueColor);

        curveLengthFeet.setFont(boldFont);
        curveLengthFeet.setForeground(valueColor);
        subCurveLengthFeet.setFont(smallFont);
        subCurveLengthFeet.setForeground(infoColor);
        curveLengthInches.setFont(boldFont);
        curveLengthInches.setForeground(valueColor);
        subCurveLengthInches.setFont(smallFont);
        subCurveLengthInches.setForeground(infoColor);

        noseWidthFeet.setFont(boldFont);
        noseWidthFeet.setForeground(valueColor);
        noseThicknessFeet.setFont(boldFont);
        noseThicknessFeet.setForeground(valueColor);
        noseRockerFt1Feet.setFont(boldFont);
        noseRockerFt1Feet.setForeground(valueColor);
        tailRockerFt1Feet.setFont(boldFont);
        tailRockerFt1Feet.setForeground(valueColor);
        noseRockerFt2Feet.setFont(boldFont);
        noseRockerFt2Feet.setForeground(valueColor);
        tailRockerFt2Feet.setFont(boldFont);
        tailRockerFt2Feet.setForeground(valueColor);
        tailWidthFeet.setFont(boldFont);
        tailWidthFeet.setForeground(valueColor);
        tailThicknessFeet.setFont(boldFont);
        tailThicknessFeet.setForeground(valueColor);

        widthValue.setFont(smallFont);
        widthValue.setForeground(alertColor);
        thicknessValue.setFont(smallFont);
        thicknessValue.setForeground(alertColor);
        noseRockerValue.setFont(smallFont);
        noseRockerValue.setForeground(alertColor);
        tailRockerValue.setFont(smallFont);
        tailRockerValue.setForeground(alertColor);

        subWidthValue.setFont(smallFont);
        subWidthValue.setForeground(infoColor);
        subThicknessValue.setFont(smallFont);
        subThicknessValue.setForeground(infoColor);
        subNoseRockerValue.setFont(smallFont);
        subNoseRockerValue.setForeground(infoColor);
        subTailRockerValue.setFont(smallFont);
        subTailRockerValue.setForeground(infoColor);

        noseWidthValue.setFont(smallFont);
        noseWidthValue.setForeground(alertColor);
        noseThicknessValue.setFont(smallFont);
        noseThicknessValue.setForeground(alertColor);
        noseRockerFt1Value.setFont(smallFont);
        noseRockerFt1Value.setForeground(alertColor);
        tailRockerFt1Value.setFont(smallFont);
        tailRockerFt1Value.setForeground(alertColor);
        noseRockerFt2Value.setFont(smallFont);
        noseRockerFt2Value.setForeground(alertColor);
        tailRockerFt2Value.setFont(smallFont);
        tailRockerFt2Value.setForeground(alertColor);

        subNoseWidthValue.setFont(smallFont);
        subNoseWidthValue.setForeground(infoColor);
        subNoseThicknessValue.setFont(smallFont);
        subNoseThicknessValue.setForeground(infoColor);
        subNoseRockerFt1Value.setFont(smallFont);
        subNoseRockerFt1Value.setForeground(infoColor);
        subTailRockerFt1Value.setFont(smallFont);
        subTailRockerFt1Value.setForeground(infoColor);
        subNoseRockerFt2Value.setFont(smallFont);
        subNoseRockerFt2Value.setForeground(infoColor);
        subTailRockerFt2Value.setFont(smallFont);
        subTailRockerFt2Value.setForeground(infoColor);

        tailWidthValue.setFont(smallFont);
        tailWidthValue.setForeground(alertColor);
        tailThicknessValue.setFont(smallFont);
        tailThicknessValue.setForeground(alertColor);

        lengthMm.setFont(smallFont);
        lengthMm.setForeground(alertColor);
        curveLengthMm.setFont(smallFont);
        curveLengthMm.setForeground(alertColor);
        // This second call replaces the colour set just above, so the over-curve mm label ends up
        // green; its ghost twin below gets the same treatment.
        curveLengthMm.setForeground(Color.GREEN);
        litersLabel.setFont(smallFont);
        litersLabel.setForeground(alertColor);
        beersLabel.setFont(smallFont);
        beersLabel.setForeground(alertColor);

        subTailWidthValue.setFont(smallFont);
        subTailWidthValue.setForeground(infoColor);
        subTailThicknessValue.setFont(smallFont);
        subTailThicknessValue.setForeground(infoColor);
        subLengthMm.setFont(smallFont);
        subLengthMm.setForeground(infoColor);
        subCurveLengthMm.setFont(smallFont);
        subCurveLengthMm.setForeground(infoColor);
        subCurveLengthMm.setForeground(Color.GREEN);
        subLitersLabel.setFont(smallFont);
        subLitersLabel.setForeground(infoColor);
        subBeersLabel.setFont(smallFont);
        subBeersLabel.setForeground(infoColor);
    }

    /**
     * Owning frame. Every board read, status message, error dialog, preference and view refresh
     * goes through it, so it must be non-null before any instance method here runs.
     */
    private ShaperFrame2 shaperFrame;

    /**
     * Static captions placed by buildMeasureLabels. Several repeat the same text, such as three
     * Nose (1') and three Tail (1') labels, because each grid cell needs its own component and a
     * Swing component can have only one parent.
     */
    public static final JLabel lengthCaption = new JLabel("Length:");
    public static final JLabel widthCaption = new JLabel("Width:");
    public static final JLabel thicknessCaption = new JLabel("Thickness:");
    public static final JLabel noseRockerCaption = new JLabel("Nose Rocker:");
    public static final JLabel tailRockerCaption = new JLabel("Tail Rocker:");
    public static final JLabel straightLineCaption = new JLabel("Straight Line:");
    public static final JLabel centerCaption = new JLabel("Center:");
    public static final JLabel centerCaption2 = new JLabel("Center:");
    public static final JLabel noseCaption = new JLabel("Nose:");
    public static final JLabel tailCaption = new JLabel("Tail:");
    public static final JLabel overCurveCaption = new JLabel("Over Curve:");
    public static final JLabel noseFt1Caption = new JLabel("Nose (1'):");
    public static final JLabel noseFt1Caption2 = new JLabel("Nose (1'):");
    public static final JLabel noseFt1Caption3 = new JLabel("Nose (1'):");
    public static final JLabel tailFt1Caption = new JLabel("Tail (1'):");
    public static final JLabel noseFt2Caption = new JLabel("Nose (2'):");
    public static final JLabel tailFt2Caption = new JLabel("Tail (2'):");
    public static final JLabel tailFt1Caption2 = new JLabel("Tail (1'):");
    public static final JLabel tailFt1Caption3 = new JLabel("Tail (1'):");
    public static final JLabel volumeCaption = new JLabel("Volume:");
    public static final JLabel litersCaption = new JLabel("liters");
    public static final JLabel beersCaption = new JLabel("beers");

    /**
     * Plain 10-point font for the captions, derived from ftUnitLabel's default font. Like the
     * fonts above, it must follow the label it reads.
     */
    private static Font unitFont = ftUnitLabel.getFont().deriveFont(Font.PLAIN, 10);
    static {
        ftUnitLabel.setFont(unitFont);
        ftUnitLabel2.setFont(unitFont);

        lengthCaption.setFont(unitFont);
        widthCaption.setFont(unitFont);
        thicknessCaption.setFont(unitFont);
        noseRockerCaption.setFont(unitFont);
        tailRockerCaption.setFont(unitFont);

        straightLineCaption.setFont(unitFont);

        centerCaption.setFont(unitFont);
        centerCaption2.setFont(unitFont);
        noseCaption.setFont(unitFont);
        tailCaption.setFont(unitFont);
        overCurveCaption.setFont(unitFont);
        noseFt1Caption.setFont(unitFont);
        noseFt1Caption2.setFont(unitFont);
        noseFt1Caption3.setFont(unitFont);
        tailFt1Caption.setFont(unitFont);
        noseFt2Caption.setFont(unitFont);
        tailFt2Caption.setFont(unitFont);
        tailFt1Caption2.setFont(unitFont);
        tailFt1Caption3.setFont(unitFont);
        volumeCaption.setFont(unitFont);
        litersCaption.setFont(unitFont);
        beersCaption.setFont(unitFont);
        // Only the Tail (1') caption in the third grid row gets this tooltip; in every layout it
        // sits in front of the tail width reading.
        tailFt1Caption2.setToolTipText("one foot in, measured over curve");
    }


    JPanel topPanel;        // panel that lays out the measurement labels.
    JPanel bottomPanel;     // panel that holds the message field and the liters and beers labels.
    JComponent content;

    /**
     * Read-only status line in the bottom panel. buildBottomPanel replaces it with a new field on
     * every rebuild, so text written before a rebuild is not carried over.
     */
    JTextField messageField;

    /**
     * The open length/width/thickness dialog, or null. showChangeDialog disposes any previous one
     * before building another, and setUnitType disposes it so no dialog keeps fields in the old
     * unit.
     */
    private JDialog changeDialog;

    /**
     * User pressed G: show the ghost board values.
     */
    private Action gPressedAction = new AbstractAction() {
        // Rebuilds both panels with the ghost-board labels included; nothing happens unless the
        // frame has a board that has a ghost board. buildMeasureLabels calls refreshLabels, which
        // fills the ghost labels because a ghost board exists.
        public void actionPerformed(ActionEvent e) {
            if (shaperFrame.getBoard() != null && shaperFrame.getBoard().getGhostBoard() != null) {
                buildMeasureLabels(true);
                buildBottomPanel(true);
                validate();
                repaint();
            }
        }
    };

    /**
     * User released G: hide the ghost board values.
     */
    private Action gReleasedAction = new AbstractAction() {
        // Restores the single-board layout by rebuilding both panels with isMulti false, under the
        // same board and ghost-board guard as the pressed action.
        public void actionPerformed(ActionEvent e) {
            if (shaperFrame.getBoard() != null && shaperFrame.getBoard().getGhostBoard() != null) {
                buildMeasureLabels(false);
                buildBottomPanel(false);
                validate();
                repaint();
            }
        }
    };

    /**
     * Builds the panel for one frame: sets up the shared edit button, binds the G key, then builds
     * the measurement grid and the bottom panel. The frame's board may still be null here. In that
     * case refreshLabels returns early, so the grid holds no values and the bottom panel shows
     * blank volume text.
     */
    public UnitFormat(ShaperFrame2 theShaperFrame) {

        shaperFrame = theShaperFrame;

        this.setLayout(new BorderLayout());
        this.setBackground(Color.WHITE);

        this.setBorder(new EtchedBorder());

        // The icon is looked up through the class loader, so the image path is resolved from the
        // classpath root rather than from this class's package.
        ClassLoader classLoader = getClass().getClassLoader();

        changeButton.setIcon(new ImageIcon(classLoader.getResource("images/glyphicons_030_pencil.png")));
        changeButton.setToolTipText("Change the Length and Width.");

        // The button is static, so drop listeners added by earlier instances.
        for (ActionListener actL : changeButton.getActionListeners())
            changeButton.removeActionListener(actL);

        // Opens the change dialog only when a board is loaded. The dialog is modal, so
        // showChangeDialog returns only after it closes, and updateViews then shows whatever the
        // dialog applied.
        changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e1) {
                if (shaperFrame.getBoard() != null) {
                    showChangeDialog();
                    shaperFrame.updateViews();
                }
            }
        });

        // WHEN_IN_FOCUSED_WINDOW lets the G bindings fire whichever component in the window has
        // focus, not only this panel.
        int kind = JComponent.WHEN_IN_FOCUSED_WINDOW;
        int padding = 6;

        ActionMap am = this.getActionMap();
        InputMap im = this.getInputMap(kind);

        // Holding G shows the ghost board, releasing it hides it again.
        im.put(KeyStroke.getKeyStroke("G"), "gPressed");
        // The third argument true makes this the key-release stroke, so pressing and releasing G
        // map to separate action names.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, 0, true), "gReleased");

        // The key strokes are always registered, but their names resolve to actions only under
        // this license flag. Without them Swing finds no action, and the G key does nothing here.
        if (ShaperApp.isLicensed(FeatureFlag.GHOST_BOARD_DIMENSIONS)) {
            am.put("gPressed", gPressedAction);
            am.put("gReleased", gReleasedAction);
        }

        // Initial build without ghost labels. Each builder removes its previous panel before
        // adding a new one, so both can be called again at any time.
        buildMeasureLabels(false);
        buildBottomPanel(false);

        this.add(topPanel, BorderLayout.NORTH);
        this.add(bottomPanel, BorderLayout.SOUTH);

        this.setVisible(true);
    }

    /**
     * @return the length unit currently displayed.
     */
    public EditorConstants.LengthUnit getUnitType() {
        return unitType;
    }

    /**
     * Update this object if the LengthUnit to be used has changed.
     */
    public void setUnitType(EditorConstants.LengthUnit newUnitType) {
        // Nothing happens when the unit is unchanged, so repeated calls with the same unit neither
        // rebuild the grid nor close dialogs.
        if (unitType != newUnitType) {
            unitType = newUnitType;

            // The four listed units give the length labels the small red style. FT_MM, or any unit
            // not listed, gets bold green; in that layout these labels carry the ft/in length
            // beside the mm figure.
            if ((newUnitType == EditorConstants.LengthUnit.CM) || (newUnitType == EditorConstants.LengthUnit.MM) ||
                (newUnitType == EditorConstants.LengthUnit.FT_IN) || (newUnitType == EditorConstants.LengthUnit.FT_IN_DEC)) {
                lengthFeet.setFont(smallFont);
                lengthFeet.setForeground(alertColor);
                lengthInches.setFont(smallFont);
                lengthInches.setForeground(alertColor);
                curveLengthFeet.setFont(smallFont);
                curveLengthFeet.setForeground(alertColor);
                curveLengthInches.setFont(smallFont);
                curveLengthInches.setForeground(alertColor);
            } else {
                lengthFeet.setFont(boldFont);
                lengthFeet.setForeground(valueColor);
                lengthInches.setFont(boldFont);
                lengthInches.setForeground(valueColor);
                curveLengthFeet.setFont(boldFont);
                curveLengthFeet.setForeground(valueColor);
                curveLengthInches.setFont(boldFont);
                curveLengthInches.setForeground(valueColor);
            }

            // The grid is rebuilt without ghost labels even if G is held, because each unit uses
            // its own layout. updateViews then redraws the frame's views in the new unit.
            buildMeasureLabels(false);
            shaperFrame.updateViews();
            shaperFrame.updateViews();
            shaperFrame.updateViews();

            // Open dialogs hold text fields formatted in the old unit, so they are closed rather
            // than left to parse that text as the new unit.
            if (shaperFrame.measureDialog != null) {
                shaperFrame.measureDialog.dispose();
                shaperFrame.measureDialog = null;
            }

            if (changeDialog != null) {
                changeDialog.dispose();
                changeDialog = null;
            }
        }
    }

    /**
     * Builds the top panel display for the dimension and length labels.
     */
    private void buildMeasureLabels(Boolean isMulti) {

        // Replaces the whole grid rather than editing it, because each unit has its own layout and
        // the ghost labels come and go. Adding the static labels to the new panel takes them out
        // of the old one.
        if (topPanel != null)
            remove(topPanel);

        topPanel = new JPanel();
        topPanel.setBackground(ShaperApp.editorState.defaultBackground);

        // 750 columns of 2 pixels each.
        int columns = 750;
        int columnWidth = 2;

        // Rows share the 750-long array, so only the first 17 rows get 8 pixels and the rest stay
        // 0. Constraints below read as col1,row1,col2,row2. For example, "35,1, 55,3" spans
        // columns 35 to 55 (21 columns, 42 px, starting 70 px in) over rows 1 to 3 (24 px).
        double[][] size = new double[2][columns];
        for (int i = 0; i < columns; i++)
            size[0][i] = columnWidth;

        // 17 rows of 8 pixels each.
        for (int i = 0; i < 17; i++)
            size[1][i] = 8;

        topPanel.setLayout(new TableLayout(size));

        // Feet-and-inches layout: each length takes a feet label and an inches label, and every
        // other value takes a single label. With isMulti, the ghost labels sit just right of their
        // main values in the same rows.
        if (unitType == EditorConstants.LengthUnit.FT_IN || unitType == EditorConstants.LengthUnit.FT_IN_DEC) {

            topPanel.add(lengthCaption, "35,1, 55,3 ");
            topPanel.add(changeButton, "62,1, 88,4 ");
            topPanel.add(widthCaption, "125,1, 150, 3 ");
            topPanel.add(thicknessCaption, "193,1, 235, 3, ");
            topPanel.add(noseRockerCaption, "263,1, 300,3, ");
            topPanel.add(tailRockerCaption, "340,1, 390,3, ");

            // Row 6
            topPanel.add(straightLineCaption, "5,6, 40,7 ");
            topPanel.add(lengthFeet, "38,6, 45,7, ");
            topPanel.add(lengthInches, "46,6, 67,7, ");
            topPanel.add(centerCaption, "105,6, 135,7,");
            topPanel.add(widthValue, "129,6, 160,7, ");
            topPanel.add(centerCaption2, "180,6, 200,7 ");
            topPanel.add(thicknessValue, "202,6 230,7, ");
            topPanel.add(noseCaption, "260,6, 290,7, ");
            topPanel.add(noseRockerValue, "281,6, 325,7, ");
            topPanel.add(tailCaption, "340,6, 400,7, ");
            topPanel.add(tailRockerValue, "360,6, 410,7, ");

            // Row 10
            topPanel.add(overCurveCaption, "5,10, 40,11, ");
            topPanel.add(curveLengthFeet, "38,10, 45,11");
            topPanel.add(curveLengthInches, "46,10, 67,11");
            topPanel.add(noseFt1Caption, "104,10,235,11 ");
            topPanel.add(noseWidthValue, "129,10,160,11");
            topPanel.add(noseFt1Caption2, "178,10,200,11");
            topPanel.add(noseThicknessValue, "202,10,230,11");
            topPanel.add(noseFt1Caption3, "255,10,285,11");
            topPanel.add(noseRockerFt1Value, "281,10,325,11");
            topPanel.add(tailFt1Caption, "335,10,400,11");
            topPanel.add(tailRockerFt1Value, "360,10,410,11");

            // Row 14
            topPanel.add(tailFt1Caption2, "105,14,235,15");
            topPanel.add(tailWidthValue, "129,14,160,15");
            topPanel.add(tailFt1Caption3, "180,14,200,15");
            topPanel.add(tailThicknessValue, "202,14,230,15");
            topPanel.add(noseFt2Caption, "255,14,285,15");
            topPanel.add(noseRockerFt2Value, "281,14,325,15");
            topPanel.add(tailFt2Caption, "335,14,400,15");
            topPanel.add(tailRockerFt2Value, "360,14,410,15");

            topPanel.add(volumeCaption, "265,16,320,16");

            if (isMulti) {
                topPanel.add(subLengthFeet, "70,6, 120,7, ");
                topPanel.add(subLengthInches, "78,6, 120,7, ");
                topPanel.add(subWidthValue, "155,6,185,7");
                topPanel.add(subThicknessValue, "225,6 245,7, ");
                topPanel.add(subNoseRockerValue, "310,6, 340,7, ");
                topPanel.add(subTailRockerValue, "383,6, 425,7, ");

                topPanel.add(subCurveLengthFeet, "70,10, 120,11");
                topPanel.add(subCurveLengthInches, "78,10, 120,11");
                topPanel.add(subNoseWidthValue, "155,10,185,11");
                topPanel.add(subNoseThicknessValue, "225,10,245,11");
                topPanel.add(subNoseRockerFt1Value, "310,10,340,11");
                topPanel.add(subTailRockerFt1Value, "383,10,425,11");

                topPanel.add(subTailWidthValue, "155,14,185,15");
                topPanel.add(subTailThicknessValue, "225,14,245,15");
                topPanel.add(subNoseRockerFt2Value, "310,14,340,15");
                topPanel.add(subTailRockerFt2Value, "383,14,425,15");
            }

        } else if ((unitType == EditorConstants.LengthUnit.CM) || (unitType == EditorConstants.LengthUnit.MM)) {

            topPanel.add(lengthCaption, "35,1, 55,3 ");
            topPanel.add(changeButton, "62,1, 88,4 ");
            topPanel.add(widthCaption, "105,1, 130, 3 ");
            topPanel.add(thicknessCaption, "163,1, 205, 3, ");
            topPanel.add(noseRockerCaption, "218,1, 255,3, ");
            topPanel.add(tailRockerCaption, "280,1, 330,3, ");

            // Row 6
            topPanel.add(straightLineCaption, "5,6, 40,7 ");
            topPanel.add(lengthFeet, "42,6, 70,7, ");
            topPanel.add(centerCaption, "85,6, 115,7,");
            topPanel.add(widthValue, "109,6, 140,7, ");
            topPanel.add(centerCaption2, "150,6, 170,7 ");
            topPanel.add(thicknessValue, "172,6 200,7, ");
            topPanel.add(noseCaption, "215,6, 245,7, ");
            topPanel.add(noseRockerValue, "236,6, 280,7, ");
            topPanel.add(tailCaption, "280,6, 340,7, ");
            topPanel.add(tailRockerValue, "300,6, 350,7, ");

            // Row 10
            topPanel.add(overCurveCaption, "5,10, 40,11, ");
            topPanel.add(curveLengthFeet, "42,10, 70,11");
            topPanel.add(noseFt1Caption, "84,10,115,11 ");
            topPanel.add(noseWidthValue, "109,10,140,11");
            topPanel.add(noseFt1Caption2, "148,10,170,11");
            topPanel.add(noseThicknessValue, "172,10,200,11");
            topPanel.add(noseFt1Caption3, "210,10,240,11");
            topPanel.add(noseRockerFt1Value, "236,10,280,11");
            topPanel.add(tailFt1Caption, "275,10,340,11");
            topPanel.add(tailRockerFt1Value, "300,10,350,11");

            // Row 14
            topPanel.add(tailFt1Caption2, "85,14,115,15");
            topPanel.add(tailWidthValue, "109,14,140,15");
            topPanel.add(tailFt1Caption3, "150,14,170,15");
            topPanel.add(tailThicknessValue, "172,14,200,15");
            topPanel.add(noseFt2Caption, "210,14,240,15");
            topPanel.add(noseRockerFt2Value, "236,14,280,15");
            topPanel.add(tailFt2Caption, "275,14,340,15");
            topPanel.add(tailRockerFt2Value, "300,14,350,15");

            topPanel.add(volumeCaption, "265,16,320,16");

            if (isMulti) {
                topPanel.add(subLengthFeet, "65,6, 93,7, ");
                topPanel.add(subWidthValue, "132,6,160,7");
                topPanel.add(subThicknessValue, "197,6 225,7, ");
                topPanel.add(subNoseRockerValue, "259,6, 287,7, ");
                topPanel.add(subTailRockerValue, "323,6, 351,7, ");

                topPanel.add(subCurveLengthFeet, "65,10, 93,11");
                topPanel.add(subNoseWidthValue, "132,10,160,11");
                topPanel.add(subNoseThicknessValue, "197,10,225,11");
                topPanel.add(subNoseRockerFt1Value, "259,10,287,11");
                topPanel.add(subTailRockerFt1Value, "323,10,351,11");

                topPanel.add(subTailWidthValue, "132,14,160,15");
                topPanel.add(subTailThicknessValue, "197,14,225,15");
                topPanel.add(subNoseRockerFt2Value, "259,14,287,15");
                topPanel.add(subTailRockerFt2Value, "323,14,351,15");
            }

        } else {
            // Values in the selected unit with the ft/in values beside them.
            topPanel.add(lengthCaption, "35,1, 55,3 ");
            topPanel.add(changeButton, "62,1, 88,4 ");
            topPanel.add(widthCaption, "125,1, 140, 3 ");
            topPanel.add(thicknessCaption, "182,1, 245, 3, ");
            topPanel.add(noseRockerCaption, "240,1, 295,3, ");
            topPanel.add(tailRockerCaption, "300,1, 330,3, ");

            // Row 6
            topPanel.add(straightLineCaption, "5,6, 40,7 ");
            // This branch places the mm length plus the ft and in labels, and every other reading
            // as a Value and Feet pair. It does not read isMulti, so no ghost labels are laid out
            // for these units.
            topPanel.add(lengthMm, "40,6, 110,7, ");
            topPanel.add(lengthFeet, "59,6, 110,7, ");
            topPanel.add(lengthInches, "69,6, 95,7, ");
            topPanel.add(centerCaption, "93,6, 140,7,");
            topPanel.add(widthValue, "115,6, 163,7, ");
            topPanel.add(widthFeet, "128,6, 165,7, ");
            topPanel.add(centerCaption2, "158,6, 210,7 ");
            topPanel.add(thicknessValue, "182,6, 250,7, ");
            topPanel.add(thicknessFeet, "195,6 250,7, ");
            topPanel.add(noseCaption, "226,6, 340,7, ");
            topPanel.add(noseRockerValue, "245,6, 350,7, ");
            topPanel.add(noseRockerFeet, "258,6, 350,7, ");
            topPanel.add(tailCaption, "288,6, 350,7, ");
            topPanel.add(tailRockerValue, "305,6, 350,7, ");
            topPanel.add(tailRockerFeet, "318,6, 390,7, ");

            // Row 10
            topPanel.add(overCurveCaption, "5,10, 40,11, ");
            topPanel.add(curveLengthMm, "40,10, 110,11, ");
            topPanel.add(curveLengthFeet, "59,10, 110,11");
            topPanel.add(curveLengthInches, "69,10, 110,11");
            topPanel.add(noseFt1Caption, "91,10,125,11 ");
            topPanel.add(noseWidthValue, "115,10, 163,11, ");
            topPanel.add(noseWidthFeet, "128,10, 163,11, ");
            topPanel.add(noseFt1Caption2, "156,10,210,11");
            topPanel.add(noseThicknessValue, "182,10,250,11");
            topPanel.add(noseThicknessFeet, "195,10,250,11");
            topPanel.add(noseFt1Caption3, "221,10,260,11");
            topPanel.add(noseRockerFt1Value, "245,10,290,11");
            topPanel.add(noseRockerFt1Feet, "258,10,290,11");
            topPanel.add(tailFt1Caption, "283,10,340,11");
            topPanel.add(tailRockerFt1Value, "305,10,350,11");
            topPanel.add(tailRockerFt1Feet, "318,10,350,11");

            // Row 14
            topPanel.add(tailFt1Caption2, "91,14,115,15");
            topPanel.add(tailWidthValue, "116,14,145,15");
            topPanel.add(tailWidthFeet, "129,14,160,15");
            topPanel.add(tailFt1Caption3, "158,14,190,15");
            topPanel.add(tailThicknessValue, "183,14,210,15");
            topPanel.add(tailThicknessFeet, "196,14,230,15");
            topPanel.add(noseFt2Caption, "221,14,260,15");
            topPanel.add(noseRockerFt2Value, "245,14,290,15");
            topPanel.add(noseRockerFt2Feet, "258,14,290,15");
            topPanel.add(tailFt2Caption, "283,14,340,15");
            topPanel.add(tailRockerFt2Value, "305,14,350,15");
            topPanel.add(tailRockerFt2Feet, "318,14,350,15");

            topPanel.add(volumeCaption, "265,16,320,16");
        }

        // Values are filled only after every label is placed. With no board, refreshLabels returns
        // early and the labels keep whatever text they held before.
        refreshLabels();

        // BorderLayout keeps one component per region, so adding the new panel to NORTH takes the
        // place of the one removed above; validate then lays out the swapped child.
        this.add(topPanel, BorderLayout.NORTH);

        this.validate();
        this.repaint();
    }

    /**
     * Applies the values in the top panel labels to the board.
     */
    private void applyChanges() {

        // Writes the texts in the top-panel labels back into the board. It sets the length first,
        // then the width, then recomputes the volume labels from the changed board. Without a
        // board nothing is read.
        if (shaperFrame.getBoard() == null) {
            return;
        }

        applyLengthWidthThickness();

        applyWidth();

        reserved();

        updateVolumeLabels();
    }

    /**
     * Parses the length readout and sets it as the straight-line length. For ft/in units the texts
     * of lengthFeet and lengthInches are combined, e.g. "6" and "2" give 182.88 + 5.08 = 187.96
     * cm; otherwise lengthMm is parsed in the current unit. Parse failures are logged and skipped,
     * and updateViews runs in every case.
     */
    private void applyLengthWidthThickness() {
        try {

            Board b = shaperFrame.getBoard();
            double length;

            if (unitType == EditorConstants.LengthUnit.FT_IN || unitType == EditorConstants.LengthUnit.FT_IN_DEC) {
                String lengthStringMainFt = lengthFeet.getText();
                String lengthStringMainIn = lengthInches.getText();
                length = toCentimetersFtIn(lengthStringMainFt, lengthStringMainIn);

            } else {
                length = toCentimeters(lengthMm.getText(), unitType);
            }

            // A false result is reported with the too-small error, and the frame is then not
            // marked modified.
            if (b.setLength(length, false)) {
                shaperFrame.setStatus("Length/Width/Thickness Updated.");
                shaperFrame.setModified(true);  // true indicates changes made.
            } else {
                shaperFrame.showError("Length is too small.You might have to delete a slice near the nose.");
            }
        } catch (NumberFormatException nfe) {
            ShaperApp.logError(nfe);
            nfe.printStackTrace();
        } catch (IndexOutOfBoundsException ioob) {
            ShaperApp.logError(ioob);
            ioob.printStackTrace();
        }

        shaperFrame.updateViews();
    }

    private void applyWidth() {
        try {
            // The width is parsed from widthValue in the current unit. A parse failure throws
            // before setWidth, so the width and the modified flag stay unchanged.
            shaperFrame.getBoard().setWidth(UnitFormat.toCentimeters(widthValue.getText(), unitType));
            shaperFrame.setModified(true);
            shaperFrame.setStatus("Length/Width Updated.");
        } catch (NumberFormatException nfe) {
            ShaperApp.logError(nfe);
            nfe.printStackTrace();
        }
    }

    private void reserved() {
    }

    private void updateVolumeLabels() {
        // Recomputes both volume labels from the board. Unlike refreshLabels, this does not blank
        // them while slices are being rebuilt.
        litersLabel.setText(getLitersText());
        beersLabel.setText(getBeersText());
    }

    public void clearLabels() {

        // Empties readouts before new values arrive. For ft/in units only the straight and
        // over-curve length labels are cleared. For other units the main Value labels and the two
        // length labels are cleared, while lengthInches, the Mm labels and the Feet labels keep
        // their text.
        if ((unitType == EditorConstants.LengthUnit.FT_IN) || (unitType == EditorConstants.LengthUnit.FT_IN_DEC)) {
            lengthFeet.setText("");
            lengthInches.setText("");
            lengthMm.setText("");
            curveLengthFeet.setText("");
            curveLengthInches.setText("");
            curveLengthMm.setText("");
        } else {
            lengthFeet.setText("");
            widthValue.setText("");
            thicknessValue.setText("");
            noseRockerValue.setText("");
            tailRockerValue.setText("");
            curveLengthFeet.setText("");
            noseWidthValue.setText("");
            noseThicknessValue.setText("");
            noseRockerFt1Value.setText("");
            tailRockerFt1Value.setText("");
            noseRockerFt2Value.setText("");
            tailRockerFt2Value.setText("");
            tailWidthValue.setText("");
            tailThicknessValue.setText("");
        }
    }

    /**
     * Hide readouts while the board's slices are being rebuilt.
     * @param defaultText to return when board is null or no slice rebuild is running
     * @return defaultText when board is null or no slice rebuild is running, else an empty string.
     */
    private String blankIfSliced(String defaultText) {
        // Only the frame's main board is checked, whichever board the text came from, so ghost
        // readouts blank and return together with the main ones.
        Board board = shaperFrame.getBoard();

        if (board != null && board.getBusyCount() > 0)
            return "";
        else
            return defaultText;
    }

    /**
     * Refresh the labels that display in the top panel.
     */
    void refreshLabels() {
        // Fills every top-panel label from the current board: first the length readouts for the
        // unit, then the values common to all units, then the ghost labels when a ghost board
        // exists. With no board it returns before touching any label. A unit outside FT_IN,
        // FT_IN_DEC, FT_MM, CM and MM throws IllegalArgumentException, after the volume labels are
        // already set.
        Board b = shaperFrame.getBoard();

        if (b == null) {
            return;
        }

        // The over-curve length is read once and used both as a readout and as the reference for
        // the one- and two-foot positions below.
        double curveLength = b.getCurveLength();

        litersLabel.setText(blankIfSliced(getLitersText()));
        beersLabel.setText(blankIfSliced(getBeersText()));

        if (unitType == EditorConstants.LengthUnit.FT_IN) {
            // FT_IN splits into whole feet and fractional inches, and FT_IN_DEC into feet and
            // decimal inches. splitFeetInches carries an inches part of 12 into the feet.
            String[] feetAndInches = splitFeetInches(b.getLength(), false);
            lengthFeet.setText(feetAndInches[0]);
            lengthInches.setText(feetAndInches[1]);

            String[] curveFeetAndInches = splitFeetInches(curveLength, false);
            curveLengthFeet.setText(curveFeetAndInches[0]);
            curveLengthInches.setText(curveFeetAndInches[1]);

        } else if (unitType == EditorConstants.LengthUnit.FT_IN_DEC) {
            String[] feetAndInches = splitFeetInches(b.getLength(), true);
            lengthFeet.setText(feetAndInches[0]);
            lengthInches.setText(feetAndInches[1]);

            String[] curveFeetAndInches = splitFeetInches(curveLength, true);
            curveLengthFeet.setText(curveFeetAndInches[0]);
            curveLengthInches.setText(curveFeetAndInches[1]);

        } else if (unitType == EditorConstants.LengthUnit.FT_MM) {

            // FT_MM shows the ft/in split and the lengths in millimetres with one decimal, e.g.
            // 182.88 cm reads "1828.8". Width, thickness, rockers and the one- and two-foot
            // readings also get a Feet label in FT_IN format, beside the Value labels set after
            // this chain.
            String[] feetAndInches = splitFeetInches(b.getLength(), false);
            lengthFeet.setText(feetAndInches[0]);
            lengthInches.setText(feetAndInches[1]);

            String[] curveFeetAndInches = splitFeetInches(curveLength, false);
            curveLengthFeet.setText(curveFeetAndInches[0]);
            curveLengthInches.setText(curveFeetAndInches[1]);

            lengthMm.setText(formatValue(b.getLength(), EditorConstants.LengthUnit.MM));
            curveLengthMm.setText(formatValue(curveLength, EditorConstants.LengthUnit.MM));
            widthFeet.setText(formatValue(b.getWidth(), EditorConstants.LengthUnit.FT_IN));
            thicknessFeet.setText(formatValue(b.getThickness(), EditorConstants.LengthUnit.FT_IN));
            noseRockerFeet.setText(formatValue(b.getNoseRocker(), EditorConstants.LengthUnit.FT_IN));
            tailRockerFeet.setText(formatValue(b.getTailRocker(), EditorConstants.LengthUnit.FT_IN));

            // 30.48 cm = 1 ft
            double cutRock = b.getXAtCurveLength(curveLength - 30.48);
            noseWidthFeet.setText(blankIfSliced(formatValue(b.getWidthAt(cutRock), EditorConstants.LengthUnit.FT_IN)));
            noseThicknessFeet.setText(blankIfSliced(formatValue(b.getThicknessAt(cutRock), EditorConstants.LengthUnit.FT_IN)));
            noseRockerFt1Feet.setText(blankIfSliced(formatValue(b.getBottomAt(cutRock), EditorConstants.LengthUnit.FT_IN)));

            // Tail readings use 30.48 from the start of the curve. The outline value there is
            // doubled to give the width shown.
            double cutBoard1 = b.getXAtCurveLength(30.48);
            double value = b.getBottom().valueAt(cutBoard1);
            tailRockerFt1Feet.setText(blankIfSliced(formatValue(value, EditorConstants.LengthUnit.FT_IN)));

            cutBoard1 = b.getXAtCurveLength(30.48);
            value = b.getOutline().valueAt(cutBoard1);
            tailWidthFeet.setText(blankIfSliced(formatValue(2 * value, EditorConstants.LengthUnit.FT_IN)));

            cutBoard1 = b.getXAtCurveLength(30.48);
            value = b.getThicknessAt(cutBoard1);
            tailThicknessFeet.setText(blankIfSliced(formatValue(value, EditorConstants.LengthUnit.FT_IN)));

            // 60.96 cm is two feet, so these two readings sit two feet from each end of the curve,
            // matching the one-foot pair above.
            double x = 60.96;
            double cutRock1 = b.getXAtCurveLength(curveLength - x);
            noseRockerFt2Feet.setText(blankIfSliced(formatValue(b.getBottomAt(cutRock1), EditorConstants.LengthUnit.FT_IN)));
            double cutBoard2 = b.getXAtCurveLength(x);
            value = b.getBottom().valueAt(cutBoard2);
            tailRockerFt2Feet.setText(blankIfSliced(formatValue(value, EditorConstants.LengthUnit.FT_IN)));

        } else if ((unitType == EditorConstants.LengthUnit.CM) || (unitType == EditorConstants.LengthUnit.MM)) {

            // In the metric units the length is written both to lengthFeet and curveLengthFeet,
            // which this layout shows, and to the Mm labels.
            lengthFeet.setText(formatValue(b.getLength(), unitType));
            curveLengthFeet.setText(formatValue(curveLength, unitType));

            formatValue(b.getLength(), unitType);
            lengthMm.setText(formatValue(b.getLength(), unitType));
            curveLengthMm.setText(formatValue(curveLength, unitType));

        } else {
            throw new IllegalArgumentException("Unsupported UnitType :" + unitType);
        }

        // Shared by every unit. formatValue with unitType gives ImperialUnits text for the two
        // ft/in units, whole millimetres for FT_MM, one-decimal millimetres for MM and two-decimal
        // centimetres for CM; for example, a 55.88 cm width reads "559" in FT_MM and "55.88" in
        // CM.
        widthValue.setText(formatValue(b.getWidth(), unitType));
        thicknessValue.setText(formatValue(b.getThickness(), unitType));
        noseRockerValue.setText(formatValue(b.getNoseRocker(), unitType));
        tailRockerValue.setText(formatValue(b.getTailRocker(), unitType));

        // 30.48 cm = 1 ft
        double cutRock = b.getXAtCurveLength(curveLength - 30.48);
        // Only readings taken at a position along the curve pass through blankIfSliced. The
        // overall width, thickness and rockers above are shown even while slices are rebuilt.
        noseWidthValue.setText(blankIfSliced(formatValue(b.getWidthAt(cutRock), unitType)));
        noseThicknessValue.setText(blankIfSliced(formatValue(b.getThicknessAt(cutRock), unitType)));
        noseRockerFt1Value.setText(blankIfSliced(formatValue(b.getBottomAt(cutRock), unitType)));

        double cutBoard1 = b.getXAtCurveLength(30.48);
        double value = b.getBottom().valueAt(cutBoard1);
        tailRockerFt1Value.setText(blankIfSliced(formatValue(value, unitType)));

        cutBoard1 = b.getXAtCurveLength(30.48);
        value = b.getOutline().valueAt(cutBoard1);
        tailWidthValue.setText(blankIfSliced(formatValue(2 * value, unitType)));

        cutBoard1 = b.getXAtCurveLength(30.48);
        value = b.getThicknessAt(cutBoard1);
        tailThicknessValue.setText(blankIfSliced(formatValue(value, unitType)));

        double x = 60.96;
        double cutRock1 = b.getXAtCurveLength(curveLength - x);
        noseRockerFt2Value.setText(blankIfSliced(formatValue(b.getBottomAt(cutRock1), unitType)));
        double cutBoard2 = b.getXAtCurveLength(x);
        value = b.getBottom().valueAt(cutBoard2);
        tailRockerFt2Value.setText(blankIfSliced(formatValue(value, unitType)));

        // Ghost labels are refreshed whenever a ghost board exists, even while the grid is not
        // showing them.
        if (b.getGhostBoard() != null) {
            refreshSubBoardLabels(b);
        }
        repaint();
    }


    /**
     * Mirrors refreshLabels for the ghost board, writing into the sub labels; the caller makes
     * sure the ghost board is non-null. Units outside the five handled ones throw
     * IllegalArgumentException, as in the main refresh.
     */
    private void refreshSubBoardLabels(Board b) {
        Board sb = b.getGhostBoard();
        double subCurveLength = sb.getCurveLength();

        // blankIfSliced checks the main board's slice rebuilds, so the ghost readouts blank together
        // with the main board's.
        subLitersLabel.setText(blankIfSliced(litersText(sb)));
        subBeersLabel.setText(blankIfSliced(beersText(sb)));

        if (unitType == EditorConstants.LengthUnit.FT_IN) {

            String[] feetAndInches = splitFeetInches(sb.getLength(), false);
            subLengthFeet.setText(feetAndInches[0]);
            subLengthInches.setText(feetAndInches[1]);

            String[] curveFeetAndInches = splitFeetInches(subCurveLength, false);
            subCurveLengthFeet.setText(curveFeetAndInches[0]);
            subCurveLengthInches.setText(curveFeetAndInches[1]);

        } else if (unitType == EditorConstants.LengthUnit.FT_IN_DEC) {
            String[] feetAndInches = splitFeetInches(b.getGhostBoard().getLength(), true);
            subLengthFeet.setText(feetAndInches[0]);
            subLengthInches.setText(feetAndInches[1]);

            String[] curveFeetAndInches = splitFeetInches(subCurveLength, true);
            subCurveLengthFeet.setText(curveFeetAndInches[0]);
            subCurveLengthInches.setText(curveFeetAndInches[1]);

        } else if (unitType == EditorConstants.LengthUnit.FT_MM) {

            String[] feetAndInches = splitFeetInches(sb.getLength(), false);
            subLengthFeet.setText(feetAndInches[0]);
            subLengthInches.setText(feetAndInches[1]);

            String[] curveFeetAndInches = splitFeetInches(subCurveLength, false);
            subCurveLengthFeet.setText(curveFeetAndInches[0]);
            subCurveLengthInches.setText(curveFeetAndInches[1]);

            subLengthMm.setText(formatValue(sb.getLength(), EditorConstants.LengthUnit.MM));
            subCurveLengthMm.setText(formatValue(subCurveLength, EditorConstants.LengthUnit.MM));
            subWidthFeet.setText(formatValue(sb.getWidth(), EditorConstants.LengthUnit.FT_IN));
            subThicknessFeet.setText(formatValue(sb.getThickness(), EditorConstants.LengthUnit.FT_IN));
            subNoseRockerFeet.setText(formatValue(sb.getNoseRocker(), EditorConstants.LengthUnit.FT_IN));
            subTailRockerFeet.setText(formatValue(sb.getTailRocker(), EditorConstants.LengthUnit.FT_IN));

            // 30.48 cm = 1 ft
            double cutRockSub = sb.getXAtCurveLength(subCurveLength - 30.48);
            subNoseWidthFeet.setText(blankIfSliced(formatValue(sb.getWidthAt(cutRockSub), EditorConstants.LengthUnit.FT_IN)));
            subNoseThicknessFeet.setText(blankIfSliced(formatValue(sb.getThicknessAt(cutRockSub), EditorConstants.LengthUnit.FT_IN)));
            subNoseRockerFt1Feet.setText(blankIfSliced(formatValue(sb.getBottomAt(cutRockSub), EditorConstants.LengthUnit.FT_IN)));

            double cutBoard1 = sb.getXAtCurveLength(30.48);
            double value = sb.getBottom().valueAt(cutBoard1);
            subTailRockerFt1Feet.setText(blankIfSliced(formatValue(value, EditorConstants.LengthUnit.FT_IN)));

            cutBoard1 = sb.getXAtCurveLength(30.48);
            value = sb.getOutline().valueAt(cutBoard1);
            subTailWidthFeet.setText(blankIfSliced(formatValue(2 * value, EditorConstants.LengthUnit.FT_IN)));

            cutBoard1 = sb.getXAtCurveLength(30.48);
            value = sb.getThicknessAt(cutBoard1);
            subTailThicknessFeet.setText(blankIfSliced(formatValue(value, EditorConstants.LengthUnit.FT_IN)));

            double cutRock1 = sb.getXAtCurveLength(subCurveLength - 60.96);
            subNoseRockerFt2Feet.setText(blankIfSliced(formatValue(sb.getBottomAt(cutRock1), EditorConstants.LengthUnit.FT_IN)));

            double cutBoard2 = b.getGhostBoard().getXAtCurveLength(60.96);
            value = sb.getBottom().valueAt(cutBoard2);
            subTailRockerFt2Feet.setText(blankIfSliced(formatValue(value, EditorConstants.LengthUnit.FT_IN)));

        } else if (unitType == EditorConstants.LengthUnit.CM || unitType == EditorConstants.LengthUnit.MM) {

            // Metric units write the ghost length into both the Feet and Mm sub labels, matching
            // the main layout.
            subLengthFeet.setText(formatValue(sb.getLength(), unitType));
            subCurveLengthFeet.setText(formatValue(subCurveLength, unitType));
            formatValue(sb.getLength(), unitType);
            subLengthMm.setText(formatValue(b.getGhostBoard().getLength(), unitType));
            subCurveLengthMm.setText(formatValue(subCurveLength, unitType));

        } else {
            throw new IllegalArgumentException("Unsupported UnitType :" + unitType);
        }

        // Common ghost values are formatted in the current unit, the same way as the main values,
        // so both columns read in one unit.
        subWidthValue.setText(formatValue(sb.getWidth(), unitType));
        subThicknessValue.setText(formatValue(sb.getThickness(), unitType));
        subNoseRockerValue.setText(formatValue(sb.getNoseRocker(), unitType));
        subTailRockerValue.setText(formatValue(sb.getTailRocker(), unitType));

        // Positions are measured from the ghost board's length over curve.
        double cutRockSub = sb.getXAtCurveLength(subCurveLength - 30.48);
        subNoseWidthValue.setText(blankIfSliced(formatValue(sb.getWidthAt(cutRockSub), unitType)));
        subNoseThicknessValue.setText(blankIfSliced(formatValue(sb.getThicknessAt(cutRockSub), unitType)));
        subNoseRockerFt1Value.setText(blankIfSliced(formatValue(sb.getBottomAt(cutRockSub), unitType)));

        double cutBoard1S = sb.getXAtCurveLength(30.48);
        double valueS = sb.getBottom().valueAt(cutBoard1S);
        subTailRockerFt1Value.setText(blankIfSliced(formatValue(valueS, unitType)));

        cutBoard1S = sb.getXAtCurveLength(30.48);
        valueS = sb.getOutline().valueAt(cutBoard1S);
        subTailWidthValue.setText(blankIfSliced(formatValue(2 * valueS, unitType)));

        cutBoard1S = sb.getXAtCurveLength(30.48);
        valueS = sb.getThicknessAt(cutBoard1S);
        subTailThicknessValue.setText(blankIfSliced(formatValue(valueS, unitType)));

        double cutRock1S = sb.getXAtCurveLength(subCurveLength - 60.96);
        subNoseRockerFt2Value.setText(blankIfSliced(formatValue(sb.getBottomAt(cutRock1S), unitType)));
        double cutBoard2S = sb.getXAtCurveLength(60.96);
        valueS = sb.getBottom().valueAt(cutBoard2S);
        subTailRockerFt2Value.setText(blankIfSliced(formatValue(valueS, unitType)));
    }

    /**
     * Build the bottom panel which holds the message field and the
     * liters and beers values.
     */
    private void buildBottomPanel(Boolean isMulti) {

        // Rebuilds the bottom row from left to right: message field, liters value, ghost liters
        // when isMulti, liters caption, beers value, ghost beers when isMulti, and beers caption.
        if (bottomPanel != null)
            remove(bottomPanel);

        bottomPanel = new JPanel();
        bottomPanel.setBackground(ShaperApp.editorState.defaultBackground);
        bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        // A new field is built on every rebuild, 42 columns wide and read-only. showMessage writes
        // to whichever field was built last.
        messageField = new JTextField(42);

        // The two captions are local labels styled in plain 10-point at each rebuild, separate
        // from the static caption labels.
        JLabel litersCaptions = new JLabel(" liters  ");
        litersCaptions.setFont(litersCaptions.getFont().deriveFont(Font.PLAIN, 10));

        // Main volume texts are set from the frame's board without the rebuild blanking that
        // refreshLabels applies.
        litersLabel.setText(getLitersText());
        beersLabel.setText(getBeersText());

        // The ghost board is reached through shaperFrame.getBoard(), so this branch needs a board
        // whenever isMulti is true, which the G-pressed action checks.
        if (isMulti && shaperFrame.getBoard().getGhostBoard() != null) {
            subBeersLabel.setText(beersText(shaperFrame.getBoard().getGhostBoard()));
            subLitersLabel.setText(litersText(shaperFrame.getBoard().getGhostBoard()));
        }

        JLabel beersLabelCaption = new JLabel(" beers");
        beersLabelCaption.setFont(beersLabelCaption.getFont().deriveFont(Font.PLAIN, 10));

        messageField.setEditable(false);
        bottomPanel.add(messageField);
        bottomPanel.add(litersLabel);

        // With isMulti, each ghost value follows its main value, ahead of the shared caption.
        if (isMulti)
            bottomPanel.add(subLitersLabel);

        bottomPanel.add(litersCaptions);
        bottomPanel.add(beersLabel);
        if (isMulti)
            bottomPanel.add(subBeersLabel);
        bottomPanel.add(beersLabelCaption);

        this.add(bottomPanel, BorderLayout.SOUTH);

        this.validate();
        this.repaint();
    }


    public String getLitersText() {
        // Volume text for the frame's board, or four spaces when there is none.
        if (shaperFrame.getBoard() == null)
            return blankText;

        return shaperFrame.getBoard().getVolumeText();
    }

    public String litersText(Board b) {
        // Checks the frame's board for null, not b. When the frame has a board, b's volume text is
        // returned, so b itself must be non-null.
        if (shaperFrame.getBoard() == null)
            return blankText;

        return b.getVolumeText();
    }

    public String getBeersText() {
        if (shaperFrame.getBoard() == null)
            return blankText;

        return shaperFrame.getBoard().getBeersText();
    }

    public String beersText(Board b) {
        if (shaperFrame.getBoard() == null)
            return blankText;

        return b.getBeersText();
    }

    public void showMessage(String msg) {
        // Resets the colour to black each time, so a caller wanting another colour calls
        // setMessageColor after this.
        messageField.setText(msg);
        setMessageColor(Color.BLACK);
    }

    public void setMessageColor(Color c) {
        messageField.setForeground(c);
    }

    /**
     * Handles fractional input as typed into the 'feet' and 'inches' fields.
     * Examples '5'  '2/32' '12 3/4'.
     *
     * @param lengthDimension character representation to be transformed into a double.
     * @return double value of the input string.
     * @throws NumberFormatException if the string is neither numeric nor fractional
     */
    public static double parseLength(String lengthDimension) {
        // Parses in stages: blank text is 0, text without "/" goes to Double.parseDouble, and
        // otherwise the space-separated parts are read as a fraction or a whole number plus a
        // fraction. For example, "3/8" gives 0.375, "12 3/4" gives 12.75 and "-1 3/8" gives
        // -1.375, the fraction taking the whole part's sign. A NumberFormatException from any
        // step, including three or more parts, falls to the locale parse below.
        try {
            // A null argument throws NullPointerException here, which the catch below does not
            // handle.
            lengthDimension = lengthDimension.trim();
            // watch for blank strings.
            if ("".equals(lengthDimension)) {
                return 0;
            }
            // If there is no divide "/", should be handled by Double.parseDouble.
            if (lengthDimension.indexOf('/') == -1) {
                return Double.parseDouble(lengthDimension);
            }
            // Allow white space around operands.
            String splits[] = lengthDimension.split("[ ]+");
            switch (splits.length) {
                case 1:
                    return parseFraction(splits[0]);
                case 2: {
                    // Ex: Subtract:  "-1 3/8"   Add: "1 1/8"
                    double wholeNumber = Double.parseDouble(splits[0]);
                    if (wholeNumber < 0)
                        return wholeNumber - parseFraction(splits[1]);
                    else
                        return wholeNumber + parseFraction(splits[1]);
                }
                default:
                    // Too many input arguments.
                    throw new NumberFormatException();
            }
        } catch (NumberFormatException nfe) {
            // Retry with the locale's number format, e.g. "3,5"
            try {
                // NumberFormat reads the longest leading number using the default locale's
                // separators, so trailing text such as "12in" yields 12. Only text with no leading
                // number raises the ParseException, which is rethrown as NumberFormatException.
                return NumberFormat.getNumberInstance().parse(lengthDimension).doubleValue();
            } catch (ParseException pe) {
                throw new NumberFormatException(pe.getLocalizedMessage());
            }
        }
    }

    /**
     * Takes a string in the form "a/b"
     */
    public static double parseFraction(String s) {
        // Exactly one "/" is required. "3/" splits into one part, because String.split drops
        // trailing empty strings, so it throws as well. A zero denominator gives infinity or NaN
        // under double division, not an exception.
        String[] splits = s.split("/");
        if (splits.length != 2) {
            throw new NumberFormatException();
        }
        return Double.parseDouble(splits[0]) / Double.parseDouble(splits[1]);
    }

    /**
     * Convert a string into a double in cm. The string is expected to
     * be consistent with the lengthUnits. I.e., A mm value will be
     * divided by 10.
     * @param s the string version of the length.
     * @return the length in cm
     */
    public static double toCentimeters(String s, EditorConstants.LengthUnit lengthUnits) {
        // Parses first, then scales by unit: MM and FT_MM divide by 10, CM stays as is, IN, FT_IN
        // and FT_IN_DEC multiply by 2.54, and FT multiplies by 30.48. For example, "250" in MM is
        // 25.0 cm and "6" in FT is 182.88 cm. Units not listed, such as IN_DEC, throw
        // IllegalArgumentException, and parse errors pass through as NumberFormatException.
        double val = parseLength(s);
        double res = 0.0;
        if (lengthUnits == EditorConstants.LengthUnit.MM) {
            res = val / 10;
        } else if (lengthUnits == EditorConstants.LengthUnit.CM) {
            res = val;
        } else if (lengthUnits == EditorConstants.LengthUnit.FT_MM) {
            res = val / 10;
        } else if (lengthUnits == EditorConstants.LengthUnit.IN) {
            res = val * 2.54;
        } else if (lengthUnits == EditorConstants.LengthUnit.FT_IN) {
            res = val * 2.54;
        } else if (lengthUnits == EditorConstants.LengthUnit.FT_IN_DEC) {
            res = val * 2.54;
        } else if (lengthUnits == EditorConstants.LengthUnit.FT) {
            res = val * 2.54 * 12;
        } else {
            throw new IllegalArgumentException("Unrecognized Units in stringToCm:" + lengthUnits);
        }
        return res;
    }

    /**
     * Convert feet and inches strings to cm. Each may be a whole, decimal
     * or fractional number such as "2 7/16".
     *
     * @param feetStr the feet in string form.
     * @param inchStr the inches in string form.
     * @return the length in cm
     */
    public static double toCentimetersFtIn(String feetStr, String inchStr) {

        // A null feet part gives inches only, and a null inches part gives feet only. Otherwise
        // both parts are converted and summed, e.g. "6" and "2 1/2" give 182.88 + 6.35 = 189.23
        // cm. Empty text in either part contributes 0 through parseLength.
        if (feetStr == null || feetStr == "") {
            return toCentimeters(inchStr, EditorConstants.LengthUnit.IN);

        } else {
            if (inchStr == null || inchStr == "") {
                return toCentimeters(feetStr, EditorConstants.LengthUnit.FT);

            } else { // both inches and feet present.
                return toCentimeters(feetStr, EditorConstants.LengthUnit.FT) +
                       toCentimeters(inchStr, EditorConstants.LengthUnit.IN);
            }
        }
    }

    /**
     * Convert feet and inches to cm. The fractional inches parsing rules are applied here.
     * @param feet  the feet in string form.  20
     * @param inches the string version of the inches fraction.  "1 8/16"
     * @return the length in cm
     */
    public static double parseFeetInches(String feet, String inches, EditorConstants.LengthUnit lengthUnits) {
        // Only the two ft/in units are accepted. The inches part is converted with that unit (2.54
        // per inch for both) and the feet part as FT, so "20" and "1 8/16" give 609.6 + 3.81 =
        // 613.41 cm.
        if ((lengthUnits != EditorConstants.LengthUnit.FT_IN_DEC) && (lengthUnits != EditorConstants.LengthUnit.FT_IN)) {
            throw new IllegalArgumentException("Unsupported Units: " + lengthUnits.toString());
        }
        if (feet == null || feet == "") {
            return toCentimeters(inches, lengthUnits);

        } else {
            if (inches == null || inches == "") {
                return toCentimeters(feet, EditorConstants.LengthUnit.FT);

            } else { // both inches and feet present.
                return toCentimeters(feet, EditorConstants.LengthUnit.FT) +
                       toCentimeters(inches, lengthUnits);
            }
        }
    }

    /**
     * Split a length into a feet part and an inches part. An inches part
     * that rounds to 12 is carried over to the feet.
     *
     * @param length the length to split.
     * @param useDecimalInches whether the inches are shown as decimals.
     * @return index [0] the feet, index [1] the inches.
     */
    public static String[] splitFeetInches(double length, boolean useDecimalInches) {
        // Both parts are formatted by ImperialUnits from the same full length. When the inches
        // text comes out as "12", the pair would read like "5" and "12", so it is rewritten as "6"
        // and "0"; with decimal inches, "12.0" becomes "0.0" the same way.
        String[] lengthStrings = new String[2];
        lengthStrings[0] = formatValue(length, EditorConstants.LengthUnit.FT);
        if (useDecimalInches) {
            lengthStrings[1] = formatValue(length, EditorConstants.LengthUnit.IN_DEC);
        } else {
            lengthStrings[1] = formatValue(length, EditorConstants.LengthUnit.IN);
        }

        if ("12".equals(lengthStrings[1])) {
            lengthStrings[1] = "0";
            lengthStrings[0] = incrementFeet(lengthStrings[0]);
        } else if ("12.0".equals(lengthStrings[1])) {
            lengthStrings[1] = "0.0";
            lengthStrings[0] = incrementFeet(lengthStrings[0]);
        }

        return lengthStrings;
    }

    private static String incrementFeet(String feetStr) {
        // Adds one to a whole-feet string, e.g. "5" becomes "6". Text that is not an integer is
        // logged.
        int feetValue = -3;
        try {
            feetValue = Integer.parseInt(feetStr);
        } catch (NumberFormatException nfe) {
            // Should never get here.
            ShaperApp.logger.warning("This shouldn't happen: " + nfe);
            ShaperApp.logError(nfe);
            nfe.printStackTrace();
        }
        return Integer.toString(feetValue + 1);
    }


    /**
     * Format a double value appropriately for the given unitType.
     * Special handling for Metric style boards labeled in mm.
     * @param value to be labeled.
     * @param unitType  defines the unit type the value will be transformed into
     * @return formatted value as a string.
     */
    public static String formatValue(double value, EditorConstants.LengthUnit unitType) {
        // FT_MM gets whole millimetres from the cm value, e.g. 55.88 cm gives round(558.8) =
        // "559". Every other unit goes to formatWithUnit, where FT_MM would instead keep one
        // decimal.
        if (unitType == EditorConstants.LengthUnit.FT_MM) {
            return Long.toString(Math.round(value * 10));
        } else {
            return formatWithUnit(value, unitType);
        }
    }

    /**
     * Produce a value in the format indicated by unitType.
     *
     * @param value to be labeled.
     * @param unitType  defines the unit type the value will be transformed into
     * @return rounded representation of value using unitType as guide.
     */
    public static String formatWithUnit(double value, EditorConstants.LengthUnit unitType) {
        // Dispatches on the unit, sending the imperial units to ImperialUnits formatters. MM and
        // FT_MM round the cm value to a tenth of a millimetre, so 5.678 cm gives round(567.8)/10 =
        // "56.8". Any other unit, CM included, rounds to hundredths of a centimetre, giving "5.68"
        // for the same value.
        if (unitType == EditorConstants.LengthUnit.FT) {
            return ImperialUnits.formatFeet(value);
        } else if (unitType == EditorConstants.LengthUnit.IN) {
            return ImperialUnits.formatInchesFraction(value);
        } else if (unitType == EditorConstants.LengthUnit.FT_IN) {
            return ImperialUnits.formatSixteenthsFraction(value);
        } else if (unitType == EditorConstants.LengthUnit.FT_IN_DEC) {
            return ImperialUnits.formatTotalInches(value);
        } else if (unitType == EditorConstants.LengthUnit.IN_DEC) {
            return ImperialUnits.formatInchRemainder(value);
        } else if ((unitType == EditorConstants.LengthUnit.MM) || (unitType == EditorConstants.LengthUnit.FT_MM)) {
            // The value is stored in cm and displayed in mm.
            return Double.toString(Math.round(value * 100) / 10.0);
        } else {
            return Double.toString(Math.round(value * 100) / 100.0);
        }
    }

    /**
     * Produce a value in the format for the given unit.
     * @param value to be formatted.
     * @param lengthUnits  the LengthUnit type to indicate how the value should be transformed
     * @return the transformed String
     */
    public static String formatPlain(double value, EditorConstants.LengthUnit lengthUnits) {

        // Same unit choice as formatWithUnit, but the metric text comes from
        // ImperialUnits.TWO_DECIMALS rather than Double.toString. IN_DEC has no branch here and
        // falls to the cm case.
        String valstring = "";
        if (lengthUnits == EditorConstants.LengthUnit.FT) {
            valstring = ImperialUnits.formatFeet(value);
        } else if (lengthUnits == EditorConstants.LengthUnit.IN) {
            valstring = ImperialUnits.formatInchesFraction(value);
        } else if (lengthUnits == EditorConstants.LengthUnit.FT_IN) {
            valstring = ImperialUnits.formatSixteenthsFraction(value);
        } else if (lengthUnits == EditorConstants.LengthUnit.FT_IN_DEC) {
            valstring = ImperialUnits.formatTotalInches(value);
        } else if ((lengthUnits == EditorConstants.LengthUnit.MM) || (lengthUnits == EditorConstants.LengthUnit.FT_MM)) {
            // Metrical display in mm.  The cm value is passed off to mm not truncated.
            valstring = ImperialUnits.TWO_DECIMALS.format(value * 10);
        } else {
            // default to cm.
            valstring = ImperialUnits.TWO_DECIMALS.format(value);
        }
        return valstring;
    }

    /**
     * Produce an area value in square cm, square mm or square inches for a given unit.
     * @param value to be formatted, in square cm.
     * @param lengthUnits  the LengthUnit type to indicate how the value
     * should be transformed
     * @return the transformed String
     */
    public static String formatArea(double value, EditorConstants.LengthUnit lengthUnits) {
        // Uses two decimal places.
        return formatAreaDigits(value, lengthUnits, 2);
    }

    /**
     * Builds the String.format pattern from places, e.g. 1 gives "%.1f %s^2". MM multiplies by
     * 100, since 1 cm² is 100 mm², so 12.5 cm² reads "1250.0 mm^2". CM is left as is, and every
     * other unit, FT_MM included, is converted to square inches. The decimal separator follows the
     * default locale.
     */
    public static String formatAreaDigits(double value, EditorConstants.LengthUnit lengthUnits, int places) {
        String valstring = "";
        // default to cm.
        String units = "cm";
        String suffix = "%." + places + "f %s^2";
        if (lengthUnits == EditorConstants.LengthUnit.MM) {
            units = "mm";
            value = value * 100;
        } else if (lengthUnits == EditorConstants.LengthUnit.CM) {
            // do nothing.
            ;
        } else {
            // default to inches
            units = "in";
            value = UnitConverter.sqCmToSqInches(value);
        }
        valstring = String.format(suffix,
                value,
                units);
        return valstring;
    }

    private void showChangeDialog() {

        // A fresh dialog is built every time, so its fields show the board as it is now; any
        // earlier dialog is disposed first. The dialog is modal, so setVisible returns only after
        // it closes.
        if (changeDialog != null) {
            changeDialog.dispose();
        }
        buildChangeDialog();

        changeDialog.setVisible(true);
    }

    /**
     * Builds the modal dialog in the current unit, pre-filled from the board, and wires OK to
     * parse every field and resize the board. Licensed users also get slice-position and
     * auto-adjust options, whose states are read from and saved back to the frame's preferences.
     */
    private void buildChangeDialog() {

        final boolean isLicensed = ShaperApp.hasFeature("2");

        // Owned by the frame and modal. DISPOSE_ON_CLOSE releases it when the window is closed,
        // but changeDialog keeps referring to it until the next showChangeDialog or setUnitType.
        changeDialog = new JDialog(shaperFrame, true);
        changeDialog.setTitle("Change Length Width Thickness");
        changeDialog.getContentPane().setLayout(new BorderLayout());
        changeDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Title above the straight line / over curve radio buttons.
        JPanel upper = new JPanel();
        JPanel radio = new JPanel();
        JPanel titlePanel = new JPanel();
        // Length, width and thickness fields.
        JPanel dimensions = new JPanel();
        // Auto adjust options above the OK / Cancel buttons.
        JPanel autoAdjustPanel = new JPanel();
        JPanel button = new JPanel();
        JPanel asc = new JPanel();
        JPanel rockerPanel = new JPanel();
        JPanel radioPRockerPanel = new JPanel();
        JPanel lengthPanel = new JPanel();
        JPanel widthPanel = new JPanel();
        JPanel thicknessPanel = new JPanel();

        JRadioButton over_curve = new JRadioButton("Over Curve");

        JRadioButton straight_line = new JRadioButton("Straight Line");

        ButtonGroup typeOfGroup = new ButtonGroup();
        typeOfGroup.add(over_curve);
        typeOfGroup.add(straight_line);
        // The last choice made in this dialog picks the starting button, and the listeners below
        // update that choice on every click.
        if (straightLineSelected) {
            straight_line.setSelected(true);
        } else {
            over_curve.setSelected(true);
        }

        final JRadioButton r1 = new JRadioButton("Both");
        final JRadioButton r2 = new JRadioButton("Rocker");
        final JRadioButton r3 = new JRadioButton("Thickness");
        final ButtonGroup typeOfRockerThick = new ButtonGroup();

        typeOfRockerThick.add(r1);
        typeOfRockerThick.add(r2);
        typeOfRockerThick.add(r3);
        // r1 is the default, but a stored true preference for r2 or r3 then selects that button,
        // and the ButtonGroup clears the others. If both preferences are true, r3 ends up selected
        // because it is set last.
        r1.setSelected(true);

        final JCheckBox autoAdjust = new JCheckBox("Auto Adjust Rockers/Thickness");

        autoAdjust.setSelected(
                shaperFrame.getPreferences().getBoolean("AutoAdjustRockAndThick", false));
        r2.setSelected(
                shaperFrame.getPreferences().getBoolean("AutoAdjustRocker", false));
        r3.setSelected(
                shaperFrame.getPreferences().getBoolean("AutoAdjustThickness", false));

        final JCheckBox slicePos = new JCheckBox("Auto Adjust Slice Positions");
        slicePos.setSelected(
                shaperFrame.getPreferences().getBoolean("AutoAdjustSlicePos", false));

        // The three rocker/thickness choices are enabled only while auto adjust is ticked. The
        // same rule is applied here at build time and by the listener on each toggle.
        boolean autoAdjustPref = autoAdjust.isSelected();
        r1.setEnabled(autoAdjustPref);
        r3.setEnabled(autoAdjustPref);
        r2.setEnabled(autoAdjustPref);

        autoAdjust.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean autoAdjustPref = autoAdjust.isSelected();
                r1.setEnabled(autoAdjustPref);
                r3.setEnabled(autoAdjustPref);
                r2.setEnabled(autoAdjustPref);
            }
        });

        // Unlicensed dialogs omit the slice-position and auto-adjust controls. autoAdjustPanel
        // then keeps its default FlowLayout, which ignores the SOUTH constraint and simply shows
        // the buttons.
        if (isLicensed) {
            asc.add(slicePos);
            rockerPanel.setLayout(new BorderLayout());
            JPanel autoAdjustBoxPanel = new JPanel();
            autoAdjustBoxPanel.add(autoAdjust);
            rockerPanel.add(autoAdjustBoxPanel, BorderLayout.CENTER);
            radioPRockerPanel.add(r2);
            radioPRockerPanel.add(r3);
            radioPRockerPanel.add(r1);
            rockerPanel.add(radioPRockerPanel, BorderLayout.SOUTH);

            autoAdjustPanel.setLayout(new BorderLayout());
            autoAdjustPanel.add(asc, BorderLayout.NORTH);
            autoAdjustPanel.add(rockerPanel, BorderLayout.CENTER);
        }
        autoAdjustPanel.add(button, BorderLayout.SOUTH);

        radio.setLayout(new FlowLayout());
        radio.add(straight_line);
        radio.add(over_curve);

        upper.setLayout(new BorderLayout());
        upper.add(titlePanel, BorderLayout.NORTH);
        upper.add(radio, BorderLayout.SOUTH);

        titlePanel.setLayout(new FlowLayout());
        button.setLayout(new FlowLayout());

        dimensions.add(lengthPanel);
        dimensions.add(widthPanel);
        dimensions.add(thicknessPanel);

        titlePanel.add(new JLabel("Set Length, Width or Thickness", SwingConstants.CENTER));

        final JTextField feetUnitTypeFt = new JTextField(2);
        final JTextField feetUnitTypeIn = new JTextField(4);

        final JTextField widthFtInUnitTypeFt = new JTextField(6);
        final JTextField thicknessFtInUnitTypeFt = new JTextField(6);

        final JTextField cmUnitTypeField = new JTextField(6);
        final JTextField cmUnitTypeFieldWidth = new JTextField(6);
        final JTextField cmUnitTypeFieldThickness = new JTextField(6);

        cmUnitTypeField.setBackground(Color.ORANGE);
        cmUnitTypeFieldWidth.setBackground(Color.ORANGE);
        cmUnitTypeFieldThickness.setBackground(Color.ORANGE);

        Board b = shaperFrame.getBoard();

        // The fields depend on the unit: ft/in units get feet and inches for length and inches for
        // width and thickness, MM and FT_MM get mm fields, and any other unit gets cm fields.
        // Width and thickness are filled here; the length field is filled by the radio listener
        // run further down.
        if ((getUnitType() == EditorConstants.LengthUnit.FT_IN) || (unitType == EditorConstants.LengthUnit.FT_IN_DEC)) {
            if (getUnitType() == EditorConstants.LengthUnit.FT_IN) {
                widthFtInUnitTypeFt.setText(formatValue(b.getWidth(), EditorConstants.LengthUnit.FT_IN));
                thicknessFtInUnitTypeFt.setText(formatValue(b.getThickness(), EditorConstants.LengthUnit.FT_IN));
            } else {
                widthFtInUnitTypeFt.setText(formatValue(b.getWidth(), EditorConstants.LengthUnit.FT_IN_DEC));
                thicknessFtInUnitTypeFt.setText(formatValue(b.getThickness(), EditorConstants.LengthUnit.FT_IN_DEC));
            }

            String unitsFt = "ft";
            String unitsIn = "in";

            // Length
            lengthPanel.add(new JLabel("Length:"));
            lengthPanel.add(feetUnitTypeFt);
            lengthPanel.add(new JLabel(unitsFt));
            lengthPanel.add(feetUnitTypeIn);
            lengthPanel.add(new JLabel(unitsIn));

            // Width
            widthPanel.add(new JLabel("Width:"));
            widthPanel.add(widthFtInUnitTypeFt);
            widthPanel.add(new JLabel(unitsIn));

            // Thickness
            thicknessPanel.add(new JLabel("Thickness:"));
            thicknessPanel.add(thicknessFtInUnitTypeFt);
            thicknessPanel.add(new JLabel(unitsIn));

        } else if ((getUnitType() == EditorConstants.LengthUnit.MM) || (getUnitType() == EditorConstants.LengthUnit.FT_MM)) {
            // For FT_MM, formatValue gives whole millimetres, while MM keeps one decimal.
            cmUnitTypeFieldWidth.setText(formatValue(b.getWidth(), unitType));
            cmUnitTypeFieldThickness.setText(formatValue(b.getThickness(), unitType));

            String units = "mm";

            // Length
            lengthPanel.add(new JLabel("Length:"));
            lengthPanel.add(cmUnitTypeField);
            lengthPanel.add(new JLabel(units));

            // Width
            widthPanel.add(new JLabel("Width:"));
            widthPanel.add(cmUnitTypeFieldWidth);
            widthPanel.add(new JLabel(units));

            // Thickness
            thicknessPanel.add(new JLabel("Thickness:"));
            thicknessPanel.add(cmUnitTypeFieldThickness);
            thicknessPanel.add(new JLabel(units));

        } else {
            cmUnitTypeFieldWidth.setText(formatValue(b.getWidth(), unitType));
            cmUnitTypeFieldThickness.setText(formatValue(b.getThickness(), unitType));
            String units = "cm";

            // Length
            lengthPanel.add(new JLabel("Length:"));
            lengthPanel.add(cmUnitTypeField);
            lengthPanel.add(new JLabel(units));

            // Width
            widthPanel.add(new JLabel("Width:"));
            widthPanel.add(cmUnitTypeFieldWidth);
            widthPanel.add(new JLabel(units));

            // Thickness
            thicknessPanel.add(new JLabel("Thickness:"));
            thicknessPanel.add(cmUnitTypeFieldThickness);
            thicknessPanel.add(new JLabel(units));
        }

        // over curve item
        over_curve.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Fills the length fields with the board's over-curve length, in the layout chosen
                // above. FT_MM falls to the last branch, which formats with the current unit and
                // so gives whole millimetres.
                straightLineSelected = false;

                Board shapeBoard = shaperFrame.getBoard();
                double lengthToConvert = shapeBoard.getCurveLength();
                if (getUnitType() == EditorConstants.LengthUnit.FT_IN) {
                    feetUnitTypeFt.setText(formatValue(lengthToConvert, EditorConstants.LengthUnit.FT));
                    feetUnitTypeIn.setText(formatValue(lengthToConvert, EditorConstants.LengthUnit.IN));
                } else if (getUnitType() == EditorConstants.LengthUnit.FT_IN_DEC) {
                    feetUnitTypeFt.setText(formatValue(lengthToConvert, EditorConstants.LengthUnit.FT));
                    feetUnitTypeIn.setText(formatValue(lengthToConvert, EditorConstants.LengthUnit.IN_DEC));
                } else if (getUnitType() == EditorConstants.LengthUnit.MM) {
                    cmUnitTypeField.setText(formatValue(lengthToConvert, unitType));
                } else {
                    // cm
                    cmUnitTypeField.setText(formatValue(lengthToConvert, unitType));
                }
            }
        });


        // straight line item
        straight_line.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Same as the over-curve listener, but uses the straight-line length.
                straightLineSelected = true;

                Board b = shaperFrame.getBoard();

                if (getUnitType() == EditorConstants.LengthUnit.FT_IN) {
                    feetUnitTypeFt.setText(formatValue(b.getLength(), EditorConstants.LengthUnit.FT));
                    feetUnitTypeIn.setText(formatValue(b.getLength(), EditorConstants.LengthUnit.IN));
                } else if (getUnitType() == EditorConstants.LengthUnit.FT_IN_DEC) {
                    feetUnitTypeFt.setText(formatValue(b.getLength(), EditorConstants.LengthUnit.FT));
                    feetUnitTypeIn.setText(formatValue(b.getLength(), EditorConstants.LengthUnit.IN_DEC));
                } else if (getUnitType() == EditorConstants.LengthUnit.MM) {
                    cmUnitTypeField.setText(formatValue(b.getLength(), unitType));
                } else {
                    // cm
                    cmUnitTypeField.setText(formatValue(b.getLength(), unitType));
                }
            }
        });


        // The selected button's listener is run directly with a null event, which neither listener
        // reads, to fill the length field for the starting choice.
        if (straightLineSelected) {
            straight_line.getActionListeners()[0].actionPerformed(null);
        } else {
            over_curve.getActionListeners()[0].actionPerformed(null);
        }

        // OK Button
        JButton okButton = new JButton("Ok");

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e1) {

                // Every field is parsed before the board changes. A NumberFormatException from bad
                // input therefore ends this listener with the board untouched and the dialog still
                // open.
                boolean shapeByCurve = over_curve.isSelected();
                boolean okRatio;

                // Obtain all of the information from the form
                EditorConstants.LengthUnit currentUnits = getUnitType();
                String stringValThickness = cmUnitTypeFieldThickness.getText();
                String stringValThicknessFt = thicknessFtInUnitTypeFt.getText();
                String stringValLength = cmUnitTypeField.getText();
                String stringValLengthFt = feetUnitTypeFt.getText();
                String stringValLengthIn = feetUnitTypeIn.getText();
                String widthFtIn = widthFtInUnitTypeFt.getText();
                String stringValWidth = cmUnitTypeFieldWidth.getText();
                Board b = shaperFrame.getBoard();
                double oldThickness = b.getThickness();
                boolean shapeByCut = isLicensed ? slicePos.isSelected() : false;
                double originalBoardLength = b.getLength();
                double ratio;
                double newLength;
                double newWidth;
                String statusText;

                // The thickness ratio, length and width depend on the current unit type.
                if ((currentUnits != EditorConstants.LengthUnit.FT_IN) && (currentUnits != EditorConstants.LengthUnit.FT_IN_DEC)) {
                    // The thickness ratio is checked first: new over old must lie between 0.5 and
                    // 2.0, so going from 6.0 cm to 13 cm (2.17) is refused. A refused ratio closes
                    // the dialog through showThicknessError without changing the board.
                    ratio = toCentimeters(stringValThickness, unitType) / oldThickness;
                    okRatio = isRatioOk(ratio);
                    if (!okRatio) {
                        return;
                    }
                    newLength = toCentimeters(stringValLength, unitType);
                    newWidth = toCentimeters(stringValWidth, unitType);
                    statusText = "Length/Width Updated.";
                } else {
                    // For ft/in units the thickness and width fields hold inches, since
                    // toCentimeters multiplies by 2.54 for both ft/in units, and the length is
                    // feet plus inches.
                    ratio = toCentimeters(stringValThicknessFt, unitType) / oldThickness;
                    okRatio = isRatioOk(ratio);
                    if (!okRatio) {
                        return;
                    }
                    newLength = toCentimetersFtIn(stringValLengthFt, stringValLengthIn);
                    newWidth = toCentimeters(widthFtIn, unitType);
                    statusText = "Length/Width/Thickness Updated.";
                }

                // Update the shape
                boolean done;
                // shapeByCut goes to whichever length setter runs, and it is false when
                // unlicensed. Width and thickness are applied even when the length setter returns
                // false.
                if (shapeByCurve) {
                    done = b.setLengthOverCurve(newLength, shapeByCut);
                } else {
                    done = b.setLength(newLength, shapeByCut);
                }

                b.setWidth(newWidth);
                b.scaleThickness(ratio);

                if (done) {
                    shaperFrame.setStatus(statusText);
                } else {
                    shaperFrame.showError("Length is too small. You might have to delete a slice near the nose.");
                }
                refreshLabels();

                changeDialog.dispose();
                changeDialog = null;
                assert changeDialog == null;
                // Preferences are saved only for licensed users. Auto adjust scales by the new
                // length over the length before the change, e.g. 180 cm to 189 cm gives 1.05. r2
                // applies two scaleRocker calls, with true and then false, r3 scales thickness
                // only, and r1 calls scaleRockerAndThickness.
                if (isLicensed) {

                    shaperFrame.getPreferences().putBoolean("AutoAdjustRocker", r2.isSelected());
                    shaperFrame.getPreferences().putBoolean("AutoAdjustThickness", r3.isSelected());
                    shaperFrame.getPreferences().putBoolean("AutoAdjustRockAndThick", autoAdjust.isSelected());
                    shaperFrame.getPreferences().putBoolean("AutoAdjustSlicePos", slicePos.isSelected());
                    if (autoAdjust.isSelected()) {
                        double lengthRatio = shaperFrame.getBoard().getLength() / originalBoardLength;
                        if (r2.isSelected()) {
                            shaperFrame.getBoard().scaleRocker(lengthRatio, true);
                            shaperFrame.getBoard().scaleRocker(lengthRatio, false);
                        } else if (r3.isSelected()) {
                            shaperFrame.getBoard().scaleThickness(lengthRatio);
                        } else {
                            shaperFrame.getBoard().scaleRockerAndThickness(lengthRatio);
                        }
                    }
                }

                shaperFrame.updateViews();
                shaperFrame.updateViews();
                shaperFrame.updateViews();
                shaperFrame.updateViews();
                shaperFrame.updateViews();
                shaperFrame.updateViews();
                // Marks the frame modified whether or not the length setter succeeded, since width
                // and thickness were applied in either case, then rebuilds the grid without ghost
                // labels.
                shaperFrame.setModified(true);
                shaperFrame.getUnitFormat().refreshLabels();

                buildMeasureLabels(false);
                shaperFrame.repaint();
            }

            // The bounds are inclusive, so ratios of exactly 0.5 or 2.0 pass.
            private boolean isRatioOk(double ratio) {
                boolean ratioOk = true;

                if ((ratio > 2.0) || (ratio < 0.5)) {
                    showThicknessError(ratio);
                    ratioOk = false;
                }
                return ratioOk;
            }
        });


        JButton cancelButton = new JButton("Cancel");

        ActionListener[] al = cancelButton.getActionListeners();
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeDialog.dispose();
                assert (changeDialog == null);
            }
        });

        button.add(okButton);
        button.add(cancelButton);


        changeDialog.getContentPane().add(BorderLayout.NORTH, upper);
        changeDialog.getContentPane().add(BorderLayout.CENTER, dimensions);
        changeDialog.getContentPane().add(BorderLayout.SOUTH, autoAdjustPanel);

        // Locate the dialog below the top and left of the screen.
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Places the dialog one fifteenth of the screen width from the left and two fifths of the
        // height from the top, e.g. (128, 432) on a 1920x1080 screen.
        int xLocChangeDialog = 1 * scrSize.width / 15;
        int yLocChangeDialog = 2 * scrSize.height / 5;
        changeDialog.setLocation(xLocChangeDialog, yLocChangeDialog);

        // pack sizes the dialog to its panels; making it visible is left to showChangeDialog.
        changeDialog.pack();

        changeDialog.validate();
    }

    private void showThicknessError(double ratio) {
        // A ratio above 2 is reported as too large an increase, and anything else passed here
        // (below 0.5) as too large a decrease. The readouts are refreshed, and the dialog is
        // closed and cleared, so the user must reopen it to try again.
        if (ratio > 2) {
            shaperFrame.showError("You can't increase the thickness this much.");
        } else {
            shaperFrame.showError("You can't decrease the thickness this much.");
        }
        refreshLabels();
        changeDialog.dispose();
        changeDialog = null;
    }

    /**
     * Asks for a length and a width and returns them in centimetres through the caller's array:
     * dim[0] for length, dim[1] for width, so dim needs at least two slots. The dialog is modal
     * and setVisible is the last call, so the method returns only once it closes. Cancel or
     * closing the window leaves dim untouched. The fields start empty, unlike the change dialog's.
     */
    public void showLengthWidthDialog(final double[] dim) {
        final JDialog dialog = new JDialog(shaperFrame, true);
        dialog.setTitle("Change Length and Width");
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The first row has the title label.
        JPanel upper = new JPanel();
        JPanel titlePanel = new JPanel();
        // The second row has the length and width fields.
        JPanel middle = new JPanel();
        // The third row has the OK / Cancel buttons
        JPanel button = new JPanel();
        JPanel lengthPanel = new JPanel();
        JPanel widthPanel = new JPanel();

        upper.setLayout(new BorderLayout());
        upper.add(titlePanel, BorderLayout.NORTH);
        titlePanel.setLayout(new FlowLayout());
        button.setLayout(new FlowLayout());

        middle.add(lengthPanel);
        middle.add(widthPanel);

        titlePanel.add(new JLabel("Length or Width", SwingConstants.CENTER));

        final JTextField feetUnitTypeFt = new JTextField(2);
        final JTextField feetUnitTypeIn = new JTextField(4);

        final JTextField widthFtInUnitTypeFt = new JTextField(6);
        final JTextField cmUnitTypeField = new JTextField(6);
        final JTextField cmUnitTypeFieldWidth = new JTextField(6);

        cmUnitTypeField.setBackground(Color.ORANGE);
        cmUnitTypeFieldWidth.setBackground(Color.ORANGE);

        // The field layout follows the current unit as in the change dialog: feet plus inches for
        // length and inches for width, or one mm or cm field each.
        if ((getUnitType() == EditorConstants.LengthUnit.FT_IN) || (unitType == EditorConstants.LengthUnit.FT_IN_DEC)) {
            String unitsFt = "ft";
            String unitsIn = "in";
            lengthPanel.add(new JLabel("Length:"));
            lengthPanel.add(feetUnitTypeFt);
            lengthPanel.add(new JLabel(unitsFt));
            lengthPanel.add(feetUnitTypeIn);
            lengthPanel.add(new JLabel(unitsIn));
            widthPanel.add(new JLabel("Width:"));
            widthPanel.add(widthFtInUnitTypeFt);
            widthPanel.add(new JLabel(unitsIn));

        } else if ((getUnitType() == EditorConstants.LengthUnit.MM) || (getUnitType() == EditorConstants.LengthUnit.FT_MM)) {
            String units = "mm";
            lengthPanel.add(new JLabel("Length:"));
            lengthPanel.add(cmUnitTypeField);
            lengthPanel.add(new JLabel(units));
            widthPanel.add(new JLabel("Width:"));
            widthPanel.add(cmUnitTypeFieldWidth);
            widthPanel.add(new JLabel(units));

        } else {
            String units = "cm";
            lengthPanel.add(new JLabel("Length:"));
            lengthPanel.add(cmUnitTypeField);
            lengthPanel.add(new JLabel(units));
            widthPanel.add(new JLabel("Width:"));
            widthPanel.add(cmUnitTypeFieldWidth);
            widthPanel.add(new JLabel(units));
        }

        JButton okButton = new JButton("Ok");

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e1) {

                // Update the length and width based on the edit fields
                if ((getUnitType() == EditorConstants.LengthUnit.FT_IN) || (unitType == EditorConstants.LengthUnit.FT_IN_DEC)) {
                    // Both fields are parsed into centimetres, e.g. "6" ft, "2" in and a width of
                    // "22" give dim[0] = 187.96 and dim[1] = 55.88. A parse error is not caught
                    // here and keeps the dialog open; if only the width fails, dim[0] has already
                    // been written.
                    dim[0] = toCentimetersFtIn(feetUnitTypeFt.getText(), feetUnitTypeIn.getText());
                    dim[1] = UnitFormat.toCentimeters(widthFtInUnitTypeFt.getText(), unitType);
                } else {
                    dim[0] = UnitFormat.toCentimeters(cmUnitTypeField.getText(), unitType);
                    dim[1] = UnitFormat.toCentimeters(cmUnitTypeFieldWidth.getText(), unitType);
                }
                dialog.dispose();
            }
        });

        JButton cancelButton = new JButton("Cancel");

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        button.add(okButton);
        button.add(cancelButton);


        dialog.getContentPane().add(BorderLayout.NORTH, upper);
        dialog.getContentPane().add(BorderLayout.CENTER, middle);
        dialog.getContentPane().add(BorderLayout.SOUTH, button);

        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Two fifths across and two fifths down the screen, e.g. (768, 432) on a 1920x1080 screen.
        int xLocChangeDialog = 2 * scrSize.width / 5;
        int yLocChangeDialog = 2 * scrSize.height / 5;

        dialog.setLocation(xLocChangeDialog, yLocChangeDialog);
        dialog.pack();
        dialog.validate();
        dialog.setVisible(true);
    }
}
