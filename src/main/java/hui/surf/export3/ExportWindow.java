/*
 * Export dialog that receives its board through setBoard instead of an ApiProvider and draws
 * raised bevel borders around its nested panels. buildLayout fills the combo items, options panels
 * and suffix lists in the same index order and installs the first panel directly. Choosing another
 * format swaps the panel and rewrites the path's extension. Export confirms an overwrite, asks the
 * selected panel to write the stored board to the path in the text field, and hides the window;
 * any exception is logged and the window stays open.
 */
package hui.surf.export3;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.forms.components.BaseDialog;
import hui.surf.forms.components.SectionLayout;
import hui.surf.gcode.Board;
import hui.surf.print.IconResources;
import hui.surf.print.WindowLayout;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/** Dialog supporting export to various 3D vector file formats.
 * 
 */
public class ExportWindow extends BaseDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Raised bevel drawn around each panel passed to applyBorder; if this field were null,
     * applyBorder would leave borders unchanged.
     */
    private BevelBorder border = new BevelBorder(BevelBorder.RAISED);
    /**
     * Screen fraction passed to WindowLayout.getScreenFractionSize to size the window.
     */
    private static final double WINDOW_SCALE = 0.6;

    private static final String EXPORT_TITLE = "Export";

    private List<ExportPanel> panels = new ArrayList<ExportPanel>();

    private List<String[]> extensions = new ArrayList<String[]>();

    /**
     * Board written on export; it stays null until setBoard is called.
     */
    private Board board;

    private JComboBox formatBox;

    private final JTextField outputField = new JTextField();

    private final JButton browseButton = new JButton("Browse");

    /** Panel where format-dependent options are shown.
     */
    private final JPanel optionsPanel = new JPanel(new BorderLayout());

    private final JButton exportButton = new JButton("Export");

    private final JButton cancelButton = new JButton("Cancel");

    private String outputPath = "";

    public void setBoard(Board board) {
        this.board = board;
    }

    public void setOutputPath(String path) {
        outputPath = path;
        updateFileName();
    }

    public ExportWindow() {
        setTitle(EXPORT_TITLE);
        // This bevel is later replaced by the empty indent border set in buildLayout.
        applyBorder(optionsPanel);
        buildLayout();
        addListeners();

        // The screen-fraction size set next replaces the packed size.
        pack();
        this.setSize(WindowLayout.getScreenFractionSize(WINDOW_SCALE));
        WindowLayout.centerDialog(this);
    }


    private void applyBorder(JPanel panel) {
        if (border!=null) {
            panel.setBorder(border);
        }
    }


    private void updateFileName() {
        // get path in
        String pfn = outputPath;
        // Without a path there is nothing to rename, so a format change leaves an empty field
        // empty.
        if ((pfn==null)||(pfn.isEmpty())) return;
        boolean found;
        // Repeats until no extension of any format matches at the end of the path.
        do {
            found = false;
            for (int i = 0; i < extensions.size(); i++) {
                String[] exts = extensions.get(i);
                for (String ext : exts) {
                    // For example, "hull.obj.stl" loses ".stl" on the first pass and ".obj" on the
                    // second, leaving "hull".
                    if (pfn.endsWith(ext)) {
                        found = true;
                        pfn = pfn.substring(0, pfn.length() - ext.length());
                        break;
                    }
                }
                if (found)
                    break;
            }
        } while (found);

        // Appends the first suffix of the selected format. For STEP, "hull.step" is stripped by
        // ".step" to "hull" and shown as "hull.stp".
        String ext = extensions.get(formatBox.getSelectedIndex())[0];
        String outputFile = pfn + ext;
        outputField.setToolTipText(outputFile);
        outputField.setText(outputFile);
    }

    private void exportBoard() throws IOException {
        ExportPanel panel = panels.get(formatBox.getSelectedIndex());
        // The panel at the combo index matches the chosen format; the file is whatever the field
        // holds, including later edits.
        panel.write(board,new File(outputField.getText()));

    }

    private void buildLayout() {
        List<String> formats = new ArrayList<String>();
        // Each licensed branch adds one entry to formats, panels and extensions together, so one
        // combo index addresses all three; unlicensed formats are left out and shift later indexes
        // down.
        if (ShaperApp.isLicensed(FeatureFlag.STL_EXPORTS)) {
            formats.add(new String("STereoLithography (.stl)"));
            panels.add(new StlOptionsPanel2());
            String[] exts = {".stl"};
            extensions.add(exts);
        }
        if (ShaperApp.isLicensed(FeatureFlag.OBJ_EXPORTS)) {
            formats.add(new String("Wavefront OBJ (.obj)"));
            panels.add(new ObjOptionsPanel());
            String[] exts = {".obj"};
            extensions.add(exts);
        }
        if (ShaperApp.isLicensed(FeatureFlag.STEP_EXPORTS)) {
            formats.add(new String("STEP ISO 10303-21 (.stp)"));
            panels.add(new StepOptionsPanel());
            // STEP accepts two suffixes and both are stripped when renaming, but only ".stp" is
            // appended.
            String[] exts = {".stp",".step"};
            extensions.add(exts);
        }
        formatBox = new JComboBox(formats.toArray());
        JPanel top = new JPanel();
        applyBorder(top);
        SectionLayout topLayout = new SectionLayout(top, 1);
        add(top);

        JPanel upper = new JPanel();
        applyBorder(upper);
        SectionLayout upperLayout = new SectionLayout(upper, 2);
        topLayout.add(upper);

        upperLayout.add(new JLabel("Output file:"));
        JPanel outputBox = new JPanel(new BorderLayout());
        applyBorder(outputBox);
        outputBox.add(outputField, BorderLayout.CENTER);
        outputBox.add(browseButton, BorderLayout.EAST);

        upperLayout.add(outputBox);

        upperLayout.add(new JLabel("Format:"));
        upperLayout.add(formatBox);

        upperLayout.add(new JLabel("Options:"));
        JPanel options = new JPanel(new BorderLayout());
        applyBorder(options);
        options.add(optionsPanel, BorderLayout.CENTER);
        topLayout.add(options);

        // Replaces the bevel given to optionsPanel in the constructor with a 24-pixel left indent.
        optionsPanel.setBorder(new EmptyBorder(0, 24, 4, 4));
        // Places the first format's panel directly, since the combo's item listener is added only
        // later and the initial selection raises no event for it.
        optionsPanel.add(panels.get(0), BorderLayout.CENTER);

        JPanel buttonRow = new JPanel(new BorderLayout());
        applyBorder(buttonRow);
        JPanel p = new JPanel(new FlowLayout());
        applyBorder(p);
        buttonRow.add(p, BorderLayout.EAST);
        p.add(exportButton);
        p.add(cancelButton);
        topLayout.add(buttonRow);

    }

    private void browseOutput() {
        FileDialog popup = new FileDialog(this,
                "Choose Directory and File Name", FileDialog.SAVE);
        popup.setIconImage(IconResources.getImage2(IconResources.ICON_BIRD_64));
        popup.setVisible(true);
        // getFile returns null when the user cancels, leaving the path and the field unchanged.
        String f = popup.getFile();
        if (f != null) {
            String s = popup.getDirectory();
            outputPath = s + f;
            updateFileName();
        }
    }

    private void addListeners() {
        // Kept so the listeners can refer to the window, because this inside an anonymous class is
        // the listener.
        final ExportWindow window = this;
        exportButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // if file exists
                    File f = new File(outputField.getText());
                    // Any answer but Yes aborts without writing.
                    if (f.exists()) {
                        // popup
                        int option = JOptionPane.showConfirmDialog(window,
                                "File '" + f.getPath()
                                        + "' exists, overwrite?");
                        // if not okay return
                        if (option != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    // write
                    window.exportBoard();
                    // close the window.
                    window.setVisible(false);
                } catch (Exception ex) {
                    // Errors are logged and printed, not shown to the user; the hide step is
                    // skipped, so the window stays open.
                    ShaperApp.logError(ex);
                    ex.printStackTrace();
                }
            }
        });
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                browseOutput();
            }

        });
        formatBox.addItemListener(new ItemListener() {

            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
             */
            @Override
            public void itemStateChanged(ItemEvent arg0) {

                // The panel for the newly selected index replaces the options area's content, and
                // pack then resizes the window to fit it.
                JPanel p = panels.get(formatBox.getSelectedIndex());
                optionsPanel.removeAll();
                optionsPanel.add(p);
                optionsPanel.revalidate();
                window.pack();
                // A path typed into the field is kept and only its extension changes.
                outputPath = outputField.getText();
                updateFileName();
            }

        });

    }

    public static void main(String[] args) {
        // Runs the window on its own with no board set.
        ExportWindow cw = new ExportWindow();
        cw.setVisible(true);
    }

}
