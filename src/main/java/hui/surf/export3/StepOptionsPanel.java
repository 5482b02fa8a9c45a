/*
 * Offers STEP export options: three checkboxes choosing Outline, Profile and Slices content, a
 * Y-up checkbox and a free-text comment. write reads all of them on demand to build a StepWriter.
 * The hidden flag is fixed at false, and refresh does nothing because no option depends on the
 * board.
 */
package hui.surf.export3;

import hui.surf.step.StepWriter;
import hui.surf.gcode.Board;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class StepOptionsPanel extends ExportPanel {

    private static final long serialVersionUID = 1L;

    private final JCheckBox outlineBox = new JCheckBox("Outline", true);

    private final JCheckBox profileBox = new JCheckBox("Profile", true);

    private final JCheckBox slicesBox = new JCheckBox("Slices", true);

    private final JCheckBox yUpBox = new JCheckBox("Y is up", true);

    private final JTextField commentField = new JTextField("");

    public boolean isOutline() {
        return outlineBox.isSelected();
    }

    public boolean isProfile() {
        return profileBox.isSelected();
    }

    public boolean isSlices() {
        return slicesBox.isSelected();
    }

    /**
     * Fixed at false; no control sets it.
     */
    public boolean isHidden() {
        return false;
    }

    public boolean isYUp() {
        return yUpBox.isSelected();
    }

    public String getComment() {
        return commentField.getText();
    }

    @Override
    void write(Board board, File file) throws IOException {
        // Options are read at write time, so any change made before Export takes effect.
        StepWriter writer = new StepWriter(isOutline(), isProfile(), isSlices(),
                isHidden(), isYUp(), getComment());
        writer.write(board, file);

    }

    /* (non-Javadoc)
     * @see hui.surf.export3.ExportPanel#refresh()
     */
    @Override
    public void refresh() {
        // no dependancy
    }

   StepOptionsPanel() {
        buildLayout();
    }

    private void buildLayout() {
        setLayout(new GridBagLayout());
        // With rows fixed at 1, GridLayout derives the column count from the component count, so
        // the three boxes share three equal cells.
        JPanel typesPanel = new JPanel(new GridLayout(1, 4));
        typesPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                Color.lightGray));
        typesPanel.add(outlineBox);
        typesPanel.add(profileBox);
        typesPanel.add(slicesBox);
        
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every component, so the west anchor and 4-pixel
        // insets apply throughout and any changed field must be reset explicitly.
        gbc.anchor=GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridwidth = 3;
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Extra internal height applies only to the checkbox row and is reset to 0 next.
        gbc.ipady = 8;
        add(typesPanel,gbc);
        gbc.ipady = 0;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 1;
        add(yUpBox,gbc);
        gbc.gridx = 0;
        gbc.gridy = 2;
        add(new JLabel("Comment:"),gbc);
        // The comment field spans columns 1 to 3 beside the label in column 0 and stretches
        // horizontally.
        gbc.gridwidth = 3;
        gbc.fill=GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.gridy = 2;
        add(commentField,gbc);

    }


}
