/*
 * Edits an offset-cut setup: X and Y offsets and cutter diameter in text fields, plus check boxes
 * for outline and profile cuts. The numeric setters multiply by unitScale and format the result,
 * and the getters parse the text and divide by unitScale. So a value of 1.25 shows as "12.5" and
 * reads back as 1.25. The components live in the panel that getPanel returns, built once in
 * initFields, and callers add that panel rather than this object.
 */
package hui.surf.editor.settings;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import hui.surf.forms.components.BaseDialog;
import hui.surf.print.WindowLayout;

import java.awt.EventQueue;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class OffsetCutsPanel extends JPanel {

    public static final String cutterDiameterLabel = "Cutter Diameter (mm.)";
    public static final String cutterDiameterName = "cutterDiameter";

    public static final String offsetLabel = "Offset";
    public static final String outlineCutsLabel = "Outline Cuts";
    public static final String profileCutsLabel = "Profile Cuts";
    private static final long serialVersionUID = 1L;
    public static final String tailStopLabel = "TailStop";
    public static final String tailStopXName = "TailStop_X";
    public static final String tailStopZName = "TailStop_Z";

    public static final String xOffsetLabel = "X Offset (mm.)";

    /**
     * Factor between accessor values and the shown text: shown = value × 10.
     */
    public static final double unitScale = 10.0;
    private static final String offsetCutsTitle = "Offset Cuts";
    public static final String xOffsetCaption = "X Offset (mm.)";
    public static final String xOffsetFieldName = "xOffsetField";
    public static final String yOffsetLabel = "Y Offset (mm.)";
    public static final String yOffsetFieldName = "yOffsetField";

    private JTextField cutterDiameterField = new JTextField();
    /**
     * Uses the root locale, no grouping and at most two decimals, so its text uses '.' and parses
     * back with Double.parseDouble.
     */
    private NumberFormat numberFormat;
    private JCheckBox outlineCheckBox = new JCheckBox(outlineCutsLabel);

    private JPanel panel;
    private JCheckBox profileCheckBox = new JCheckBox(profileCutsLabel);

    private JTextField xOffsetField = new JTextField();

    private JTextField yOffsetField = new JTextField();
    private JTextField tailStopXField = new JTextField();
    private JTextField tailStopZField = new JTextField();

    /**
     * Runs on the Swing event thread through invokeLater, showing the panel with empty fields.
     * Closing the dialog exits the JVM (EXIT_ON_CLOSE), and any exception while building is
     * printed rather than thrown.
     */
    public static void showInFrame(final String[] args) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseDialog frame = new BaseDialog(offsetCutsTitle);
                    frame.add(new OffsetCutsPanel().getPanel());
                    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                    frame.setSize(225, 175);
                    WindowLayout.centerFrameAtMinSize(frame);
                    frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public OffsetCutsPanel() {
        initFields();
    }

    /**
     * @param xOffset    double (will be scaled)
     * @param yOffset    double (will be scaled)
     * @param outlineCut boolean
     * @param profileCut boolean
     */
    public OffsetCutsPanel(Double xOffset, Double yOffset, Boolean outlineCut, Boolean profileCut) {
        initFields();
        setXOffset(xOffset);
        setYOffset(yOffset);
        setOutlineCuts(outlineCut);
        setProfileCuts(profileCut);
    }

    /**
     * @param xOffset    double (will be scaled)
     * @param yOffset    double (will be scaled)
     * @param outlineCut boolean
     * @param profileCut boolean
     */
    public OffsetCutsPanel(double xOffset, double yOffset, boolean outlineCut, boolean profileCut) {
        initFields();
        setXOffset(xOffset);
        setYOffset(yOffset);
        setOutlineCuts(outlineCut);
        setProfileCuts(profileCut);
    }

    /**
     * Also sets the cutter diameter; null arguments fail the same way as in the four-argument
     * boxed form.
     */
    public OffsetCutsPanel(Double xOffset, Double yOffset,
                           Double cutterDiameter, Boolean outlineCut, Boolean profileCut) {
        initFields();
        setXOffset(xOffset);
        setYOffset(yOffset);
        setCutterDiameter(cutterDiameter);
        setOutlineCuts(outlineCut);
        setProfileCuts(profileCut);
    }

    /**
     * @param xOffset    double (will be scaled)
     * @param yOffset    double (will be scaled)
     * @param outlineCut boolean
     * @param profileCut boolean
     */
    public OffsetCutsPanel(double xOffset, double yOffset,
                           double cutterDiameter, boolean outlineCut, boolean profileCut) {
        initFields();
        setXOffset(xOffset);
        setYOffset(yOffset);
        setCutterDiameter(cutterDiameter);
        setOutlineCuts(outlineCut);
        setProfileCuts(profileCut);
    }

    /**
     * Must run before any setter, because the setters format with numberFormat.
     */
    private void initFields() {
        numberFormat = NumberFormat.getNumberInstance(Locale.ROOT);
        numberFormat.setGroupingUsed(false);
        // Rounds with NumberFormat's default HALF_EVEN mode: setXOffset(0.12345) shows "1.23", so
        // getXOffset then returns 0.123.
        numberFormat.setMaximumFractionDigits(2);
        panel = buildFullPanel();
    }

    /**
     * Five columns (label, gap, 35dlu field, gap, default) and nine rows. Even rows are line gaps,
     * so row advances by two between entries: X offset at 1, Y offset at 3, cutter diameter at 5,
     * outline at 7 and profile at 9.
     */
    private JPanel buildFullPanel() {
        FormLayout layout = new FormLayout("pref, $lcgap, 35dlu, $rgap, default",
                "pref, $lg, pref, $lg, pref, $lg, pref, $lg, pref");
        outlineCheckBox.setName(outlineCutsLabel);
        profileCheckBox.setName(profileCutsLabel);
        xOffsetField.setName(xOffsetFieldName);
        yOffsetField.setName(yOffsetFieldName);
        cutterDiameterField.setName(cutterDiameterName);
        tailStopZField.setName(tailStopZName);
        tailStopXField.setName(tailStopXName);


        PanelBuilder builder = new PanelBuilder(layout);
        int row = 1;
        builder.addLabel(xOffsetLabel, CC.xy(1, row));
        builder.add(xOffsetField, CC.xy(3, row));

        row++;
        row++;
        builder.addLabel(yOffsetLabel, CC.xy(1, row));
        builder.add(yOffsetField, CC.xy(3, row));

        row++;
        row++;
        builder.addLabel(cutterDiameterLabel, CC.xy(1, row));
        builder.add(cutterDiameterField, CC.xy(3, row));

        row++;
        row++;
        builder.add(outlineCheckBox, CC.xy(1, row));
        row++;
        row++;
        builder.add(profileCheckBox, CC.xy(1, row));
        JPanel result = builder.getPanel();
        result.setOpaque(false);
        return result;
    }

    /**
     * Same grid as buildFullPanel without the X offset row: seven rows, with Y offset at 1, cutter
     * diameter at 3, outline at 5 and profile at 7.
     */
    private JPanel buildPartialPanel() {
        FormLayout layout = new FormLayout("pref, $lcgap, 35dlu, $rgap, default",
                "pref, $lg, pref, $lg, pref, $lg, pref");
        outlineCheckBox.setName(outlineCutsLabel);
        profileCheckBox.setName(profileCutsLabel);
        xOffsetField.setName(xOffsetFieldName);
        yOffsetField.setName(yOffsetFieldName);
        cutterDiameterField.setName(cutterDiameterName);

        PanelBuilder builder = new PanelBuilder(layout);
        int row = 1;
        builder.addLabel(yOffsetLabel, CC.xy(1, row));
        builder.add(yOffsetField, CC.xy(3, row));

        row++;
        row++;
        builder.addLabel(cutterDiameterLabel, CC.xy(1, row));
        builder.add(cutterDiameterField, CC.xy(3, row));
        row++;
        row++;
        builder.add(outlineCheckBox, CC.xy(1, row));
        row++;
        row++;
        builder.add(profileCheckBox, CC.xy(1, row));
        JPanel result = builder.getPanel();
        result.setOpaque(false);
        return result;
    }

    /**
     * @return double divided by unitScale
     */
    public double getCutterDiameter() {
        return parseValue(cutterDiameterField.getText(),
                "Cutter Diameter") / unitScale;
    }

    public boolean isOutlineCuts() {
        return outlineCheckBox.isSelected();
    }


    /**
     * This class never adds children to OffsetCutsPanel itself, so this returned panel is what
     * must go into a container.
     */
    public JPanel getPanel() {
        return panel;
    }

    public boolean isProfileCuts() {
        return profileCheckBox.isSelected();
    }

    /**
     * @param numStr text to be parsed as a double
     * @param label  for the value (used in the exception message)
     * @return double for the String
     */
    private double parseValue(String numStr, String label) {
        double result;
        // Double.parseDouble does not use the locale, so the text must use '.' as the decimal
        // mark. numberFormat writes with the root locale and no grouping, so its text parses back.
        try {
            result = Double.parseDouble(numStr);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unrecognizable value for " + label
                    + " : \"" + numStr + "\"");
        }
        return result;
    }

    /**
     * @return double divided by unitScale
     */
    public double getXOffset() {
        // Same parse and scale as getCutterDiameter: "-2.5" gives -0.25.
        return parseValue(xOffsetField.getText(), "X Offset") / unitScale;
    }

    /**
     * @return double divided by unitScale
     */
    public double getYOffset() {
        return parseValue(yOffsetField.getText(), "Y Offset") / unitScale;
    }

    /**
     * @param size double (will be scaled)
     */
    public void setCutterDiameter(double size) {
        // A size of 0.6 is written as the text "6".
        String sizeText = numberFormat.format(size * unitScale);
        cutterDiameterField.setText(sizeText);
    }

    /**
     * @param isSelected boolean
     */
    public void setOutlineCuts(boolean isSelected) {
        outlineCheckBox.setSelected(isSelected);
    }

    /**
     * @param isSelected boolean
     */
    public void setProfileCuts(boolean isSelected) {
        profileCheckBox.setSelected(isSelected);
    }

    /**
     * @param offset double ( will be scaled)
     */
    public void setXOffset(double offset) {
        // Negative offsets keep their sign: -0.25 shows as "-2.5".
        String offsetText = numberFormat.format(offset * unitScale);
        xOffsetField.setText(offsetText);
    }

    /**
     * @param offset double ( will be scaled)
     */
    public void setYOffset(double offset) {
        String offsetText = numberFormat.format(offset * unitScale);
        yOffsetField.setText(offsetText);
    }
}
