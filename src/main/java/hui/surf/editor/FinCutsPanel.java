package hui.surf.editor;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import hui.surf.gcode.FinSet;
import hui.surf.mount.MountType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Form for the fin box cuts: whether they are made, the mount type and the depth, height and width
 * of the cut. The fields edit the FinSet given to setCuts; refresh copies them into it.
 */
public class FinCutsPanel {

    public static final String finCutsLabel = "Fin Cuts";
    public static final String mountTypeLabel = "Mount Type";
    public static final String depthLabel = "Depth (mm.)";
    public static final String heightLabel = "Height (mm.)";
    public static final String widthLabel = "Width (mm.)";

    private JCheckBox finCutsBox = new JCheckBox(finCutsLabel);
    private JComboBox<String> mountTypeBox = new JComboBox<String>(MountType.getEnabledNames());
    private JTextField depthField = new JTextField();
    private JTextField heightField = new JTextField();
    private JTextField widthField = new JTextField();

    private NumberFormat numberFormat;
    private JPanel panel;
    private FinSet cuts;

    /**
     * @param listener  told of every edit, e.g. to mark the board dirty; may be null
     * @param editable  whether the values can be typed in
     * @param showTitle whether the panel gets its own titled border
     * @param cuts      the fin cuts shown first; null starts from a new FinSet
     */
    public FinCutsPanel(final DocumentListener listener, boolean editable, boolean showTitle, FinSet cuts) {
        // At most two fraction digits and no grouping, so 1234.567 shows as "1234.57"; the decimal
        // sign follows the default locale.
        numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        panel = buildPanel();
        if (showTitle) {
            panel.setBorder(BorderFactory.createTitledBorder(finCutsLabel));
        }
        depthField.setEditable(editable);
        heightField.setEditable(editable);
        widthField.setEditable(editable);

        if (listener != null) {
            depthField.getDocument().addDocumentListener(listener);
            heightField.getDocument().addDocumentListener(listener);
            widthField.getDocument().addDocumentListener(listener);
            // A combo box or check box has no document; the listener only hears that something
            // changed.
            ActionListener changed = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The event passed is null, so the listener must not read it.
                    listener.changedUpdate(null);
                }
            };
            mountTypeBox.addActionListener(changed);
            finCutsBox.addActionListener(changed);
        }
        finCutsBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableFields(finCutsBox.isSelected());
            }
        });
        setCuts(cuts == null ? new FinSet() : cuts);
        // Fin cuts start off with the fields disabled; callers turn them on with setEnabled.
        setEnabled(false);
    }

    private JPanel buildPanel() {
        // Label column, gap, then 35 dialog units of field. Five rows with line gaps between them,
        // so row goes up by 2: 1, 3, 5, 7, 9.
        FormLayout layout = new FormLayout("pref, $lcgap, 35dlu",
                "pref, $lg, pref, $lg, pref, $lg, pref, $lg, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        int row = 1;
        // The check box spans all three columns.
        builder.add(finCutsBox, CC.xyw(1, row, 3));
        row += 2;
        builder.addLabel(mountTypeLabel, CC.xy(1, row));
        builder.add(mountTypeBox, CC.xy(3, row));
        row += 2;
        builder.addLabel(depthLabel, CC.xy(1, row));
        builder.add(depthField, CC.xy(3, row));
        row += 2;
        builder.addLabel(heightLabel, CC.xy(1, row));
        builder.add(heightField, CC.xy(3, row));
        row += 2;
        builder.addLabel(widthLabel, CC.xy(1, row));
        builder.add(widthField, CC.xy(3, row));
        JPanel result = builder.getPanel();
        // Not opaque, so the background of the panel holding it shows through.
        result.setOpaque(false);
        return result;
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * Shows the given fin cuts; later edits go into this same FinSet when refresh is called.
     */
    public void setCuts(FinSet cuts) {
        this.cuts = cuts;
        String type = cuts.getMountType();
        if (type == null || "".equals(type)) {
            type = MountType.NONE.getName();
        }
        // On a combo box that is not editable, an item missing from the list is ignored, so a
        // mount type that is not enabled leaves the previous selection in place.
        mountTypeBox.setSelectedItem(type);
        depthField.setText(numberFormat.format(cuts.getCutDepth()));
        heightField.setText(numberFormat.format(cuts.getCutHeight()));
        widthField.setText(numberFormat.format(cuts.getCutWidth()));
    }

    /**
     * @return the FinSet last given to setCuts, holding the values of the last refresh
     */
    public FinSet getCuts() {
        return cuts;
    }

    /**
     * Copies the field values into the fin cuts.
     * @throws NumberFormatException naming the field whose text is not a number
     */
    public void refresh() {
        // Values are written one at a time; a bad height throws after the mount type and depth are
        // already in the FinSet.
        cuts.setMountType((String) mountTypeBox.getSelectedItem());
        cuts.setCutDepth(parseValue(depthField.getText(), depthLabel));
        cuts.setCutHeight(parseValue(heightField.getText(), heightLabel));
        cuts.setCutWidth(parseValue(widthField.getText(), widthLabel));
    }

    private double parseValue(String numStr, String label) {
        try {
            return UnitFormat.parseLength(numStr);
        } catch (NumberFormatException e) {
            // E.g. Unrecognizable value for Depth (mm.) : "abc".
            throw new NumberFormatException("Unrecognizable value for " + label
                    + " : \"" + numStr + "\"");
        }
    }

    /**
     * Turns the fin cuts on or off; the value fields follow.
     */
    public void setEnabled(boolean enabled) {
        // setSelected fires no action event, so the check box's own listener does not run here;
        // enableFields is called directly to bring the fields along.
        finCutsBox.setSelected(enabled);
        enableFields(enabled);
    }

    /**
     * @return whether fin cuts are to be made
     */
    public boolean isEnabled() {
        return finCutsBox.isSelected();
    }

    private void enableFields(boolean enabled) {
        // The mount type also follows the editable flag, since a combo box has no read-only state
        // of its own; depthField's editable flag stands for the constructor's argument.
        mountTypeBox.setEnabled(enabled && depthField.isEditable());
        depthField.setEnabled(enabled);
        heightField.setEnabled(enabled);
        widthField.setEnabled(enabled);
    }
}
