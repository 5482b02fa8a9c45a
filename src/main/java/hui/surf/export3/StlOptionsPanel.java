/*
 * Collects STL export options: binary or ASCII output, a 0 to 100 resolution slider, Y-up, and a
 * unit choice defaulting to CM; write and estimateSize read them to build a StlWriter. It also
 * shows an estimated file size, computed by counting the facets of the board from its ApiProvider
 * and multiplying by a per-format megabytes-per-facet factor. The estimate is refreshed on
 * construction, on refresh, when a format button is clicked and when the slider is released. Board
 * errors turn the size label into a short message instead of a number.
 */
package hui.surf.export3;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import hui.surf.app.ApiProvider;
import hui.surf.app.NullSettingsSource;
import hui.surf.bezier.ContourException;
import hui.surf.step.StlWriter;
import hui.surf.export.Unit;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.print.WindowLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Panel that contains UI for STL Options.
 * 
 */
public class StlOptionsPanel extends ExportPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Size factor applied to the estimated size for binary output.
     */
    public static final double BINARY_SIZE_FACTOR = 99.5E-6;

    /**
     * Size factor applied to the estimated size for ASCII output.
     */
    public static final double ASCII_SIZE_FACTOR = 459.3E-6;

    private JRadioButton binaryButton;

    private JRadioButton asciiButton;

    private JCheckBox yUpBox = new JCheckBox();

    private UnitComboBox unitsBox = new UnitComboBox(Unit.CM);

    private JSlider resolutionSlider;

    private JLabel sizeLabel = new JLabel("N/A");

    /**
     * Supplies the board whose facets are counted for the size estimate; write receives its board
     * separately.
     */
    ApiProvider boardSource;

    /**
     * Used both as button text and as action command.
     */
    public final String asciiLabel = "ASCII";

    public final String binaryLabel = "Binary";

    /* (non-Javadoc)
     * @see hui.surf.export3.ExportPanel#refresh()
     */
    @Override
    public void refresh() {
       updateSizeLabel();
    }

    /**
     * Updates the estimated file size label.
     */
    private void updateSizeLabel() {
        int r = resolutionSlider.getValue();
        String msg = "File Size N/A";
        // For example, 100000 facets in binary give 9.95 MB, truncated to 9 and shown as "    9
        // MB" because %5d pads to five characters.
        try {
            int size = computeFileSize(r);
            msg = String.format("%5d MB", size);
        } catch (ContourException ex) {
            // Geometry that cannot be contoured and a missing board each get their own message;
            // other exceptions propagate to the caller.
            msg =  "Bad Board Geometry: Size N/A";
        } catch (BadBoardException ex) {
            msg =  "No Board: Size N/A";
        }
        sizeLabel.setText(msg);
    }

    /**
     * Shows the panel alone in a frame, with a NullSettingsSource as board source; closing the
     * frame exits the JVM.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setTitle("STLExport Options");
        NullSettingsSource settings = new NullSettingsSource();
        StlOptionsPanel panel = new StlOptionsPanel(settings);
        frame.setSize(new Dimension(400, 300));
        WindowLayout.centerFrameAtMinSize(frame);
        frame.getContentPane().add(panel);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * @param source provider of the board whose file size is estimated
     */
    StlOptionsPanel(ApiProvider source) {
        boardSource = source;
        // Layout runs first because updateSizeLabel reads the slider and binary button that layout
        // creates.
        buildLayout();
        updateSizeLabel();
    }

    /** Provides STL output for board represented by this panel.
     * @throws IOException
     * @see hui.surf.export3.ExportPanel#write(hui.surf.gcode.Board, java.io.File)
     */
    @Override
    void write(Board board, File file) throws IOException {
        // Options are read from the current controls at write time.
        StlWriter writer = new StlWriter(
            isBinary(),getUnits(), isYUp(),getResolution());
        writer.write(board, file);
    }
  
    /** Computes file size using format and options currently in setting.
     * @see hui.surf.step.MeshExporter#countFacets(hui.surf.gcode.Board)
     */
    int estimateSize(Board b) throws ContourException {
        // Builds the same writer as write, so the facet count reflects the current units, Y-up and
        // resolution settings.
        StlWriter writer = new StlWriter(
            isBinary(),getUnits(), isYUp(),getResolution());
        return writer.countFacets(b);
    }

    /**
     * @return true if binary format selected.
     */
    public boolean isBinary() {
        return binaryButton.isSelected();
    }
    
    /** Resolution derived from the slider value (0 is treated as 1),
     * scaled by 0.01.
     * @return resolution for the STL file
     */
    public double getResolution() {
        double value = resolutionSlider.getValue();
        // Slider value 0 is raised to 1, so the result ranges from 0.01 to 1.0; the default 50
        // gives 0.5.
        if (value==0) value=1;
        return value * 0.01;
    }

    public Unit getUnits() {
        return unitsBox.getSelectedUnit();
    }

    /**
     * @return true if yUp geometry transformation selected.
     */
    public boolean isYUp() {
        return yUpBox.isSelected();
    }

    /** Estimates the export file size for the board of the board source.
     * @throws ContourException
     * @throws BadBoardException if there is no board
     */
    private int computeFileSize(int resolution)
            throws ContourException, BadBoardException {
        Board b = boardSource.getBoard();
        // A missing board is signalled as BadBoardException, which the label shows as "No Board".
        if (b==null) throw new BadBoardException("Empty Board");
        int size = estimateSize(b);
        double megabytes = 1.0;
        if (isBinary()) {
            // The ASCII factor is about 4.6 times the binary one; for example, 100000 facets give
            // 45.93 MB in ASCII, returned as 45.
            megabytes = size * BINARY_SIZE_FACTOR;
        } else {
            megabytes = size * ASCII_SIZE_FACTOR;
        }
        String name = isBinary() ? binaryLabel : "Ascii";
        // The cast truncates, so estimates under 1 MB show as 0.
        return (int)megabytes;
    }

    private void buildLayout() {
        buildButtons();

        // Controls occupy odd rows 1 to 11 with 4dlu gaps; column 1 holds labels and column 3 the
        // main control.
        FormLayout layout = new FormLayout(
                "left:pref, 10dlu, MAX(60dlu;pref), 10dlu,     pref,   10dlu, right:2dlu",
                "pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu,pref");
        // The slider runs from 0 to 100 and starts at 50; it is created after buildButtons and
        // before the panel is assembled.
        resolutionSlider = createSlider(sizeLabel, JSlider.HORIZONTAL, 0, 100,
                50);
        JPanel panel = new JPanel(layout);
        CellConstraints cons = new CellConstraints();
        int row = 1;
        panel.add(new JLabel("STL Format:"), cons.xy(1, row));
        panel.add(binaryButton, cons.xy(3, row));
        panel.add(asciiButton, cons.xy(5, row));
        row=3;
        panel.add(new JLabel("STL Resolution:"), cons.xy(1, row));
        panel.add(resolutionSlider, cons.xyw(3, row,5));
        row = 5;
        panel.add(new JLabel("Est. File Size:"), cons.xy(1, row));
        panel.add(sizeLabel, cons.xyw(3, row,2));
        row=7;
        panel.add(new JLabel("Y is up:"), cons.xy(1, row));
        panel.add(yUpBox, cons.xy(3, row));
        row=9;
        panel.add(new JLabel("Units:"), cons.xy(1, row));
        panel.add(unitsBox, cons.xy(3, row));
        // The warning spans columns 1 to 6 in the last row.
        panel.add(new JLabel("Warning: STL file units are arbitrary!"), 
               cons.xyw(1, 11,6));
        panel.revalidate();
        add(panel);
    }

    private void buildButtons() {
        asciiButton = new JRadioButton(asciiLabel);
        asciiButton.setActionCommand(asciiLabel);
        binaryButton = new JRadioButton(binaryLabel);
        binaryButton.setActionCommand(binaryLabel);
    
        FormatListener fml = new FormatListener();
        asciiButton.addActionListener(fml);
        binaryButton.addActionListener(fml);
    
        // The group makes the two buttons mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(binaryButton);
        group.add(asciiButton);
    
        // setSelected raises no action event, so the label is not updated here; the constructor
        // computes it after layout.
        binaryButton.setSelected(true);
    }

    public JSlider createSlider(JLabel label, int orientation, int min, int max,
            int init) {
        JSlider slider = new JSlider(orientation, min, max, init);
        ResolutionListener rl = new ResolutionListener();
        slider.addChangeListener(rl);
        // Major ticks every 25 also set where the painted labels fall: 0, 25, 50, 75 and 100.
        slider.setMajorTickSpacing(25);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        return slider;
    }

    private class FormatListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Both branches recompute the estimate, which applies the factor of the newly selected
            // format.
            if (e.getActionCommand() == asciiLabel) {
                updateSizeLabel();
            } else {
                updateSizeLabel();
            }
        }
    }

    private class ResolutionListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            JSlider src = (JSlider) e.getSource();
            // Only the final value after a drag triggers a new estimate, so facets are counted
            // once per release rather than for each intermediate value.
            if (!src.getValueIsAdjusting()) {
                updateSizeLabel();
            }
        }
    }
}
