/*
 * Lets the user pick a licensed 3D export format, an output path and format options, then writes
 * the board obtained from an ApiProvider. populateFormats fills the combo items and the panels and
 * extensions lists together, so one combo index selects the matching options panel and suffix
 * list. Selecting a format swaps the options panel and rewrites the path's extension through
 * updateFileName. Export confirms any overwrite, hands the board and file to the selected
 * ExportPanel and hides the dialog, showing a message box on failure. The dialog is itself an
 * ApiProvider that passes through to its source, and StlOptionsPanel receives it so its size
 * estimate reads the same board.
 */
package hui.surf.export3;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import hui.surf.app.ApiProvider;
import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;
import hui.surf.forms.components.BaseDialog;
import hui.surf.forms.components.SectionLayout;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.print.IconResources;
import hui.surf.print.WindowLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.border.EmptyBorder;

/** Dialog supporting export to various 3D vector file formats.
 * 
 */
public class ExportDialog extends BaseDialog implements ApiProvider {
    private static final String OUTPUT_LABEL = "Output file:";
    private static final String OPTIONS_TITLE = "Options";
    private static final String FORMAT_LABEL = "Format:";

    private static final long serialVersionUID = 1L;

    private static final double DIALOG_SCALE = 0.4;

    private static final String EXPORT_TITLE = "Export";

    /**
     * Holds one options panel per offered format, in combo order; index i here matches item i of
     * formatBox and entry i of extensions.
     */
    private List<ExportPanel> panels = new ArrayList<ExportPanel>();

    /**
     * Holds one suffix array per offered format. The first suffix is appended to new file names,
     * and every suffix of every format is stripped from a path before it is renamed.
     */
    private List<String[]> extensions = new ArrayList<String[]>();

    private JComboBox formatBox;

    private final JTextField outputField = new JTextField();

    private final JButton browseButton = new JButton("Browse");

    private final JPanel optionsPanel = new JPanel(new BorderLayout());

    private final JButton exportButton = new JButton("Export");

    private final JButton cancelButton = new JButton("Cancel");

    /**
     * Path as last chosen or typed, before its extension is replaced; outputField holds the
     * renamed path that is actually exported.
     */
    private String outputPath = "";

    /**
     * Source of the board both for export and, through getBoard, for the STL size estimate.
     */
    private ApiProvider boardSource;

    /**
     * Sets the base path and immediately shows it in the field with the selected format's
     * extension.
     */
    public void setOutputPath(String path) {
        outputPath = path;
        updateFileName();
    }

    public ExportDialog(ApiProvider src) {
        boardSource = src;
        src.getBoard();

        setTitle(EXPORT_TITLE);
        buildFormLayout();
        addListeners();

        // The combo starts on index 0, so selecting the last item and then the first forces a
        // change event that installs the first format's options panel and extension. With a single
        // format both calls select index 0 and no change event fires.
        int n = formatBox.getItemCount();
        formatBox.setSelectedIndex(n - 1);
        formatBox.setSelectedIndex(0);

        // Sizing runs after the format selection, whose listener calls pack, so this size is the
        // one the dialog opens with.
        Dimension size = new Dimension(500, 450);
        size = WindowLayout.expandToScreenFraction(size, DIALOG_SCALE);
        this.setSize(size);
        WindowLayout.centerDialog(this);
    }

    /** Updates state of all options panels to reflect change in board and
     * settings.
     * 
     */
    public void refreshOptions() {
        // Each panel recomputes its own state; for the STL panel this re-estimates the file size
        // from the current board.
        for (ExportPanel p : panels) {
            p.refresh();
        }
    }

    private void updateFileName() {
        // get path in
        String pfn = outputPath;
        // Without a path there is nothing to rename, so changing formats leaves an empty field
        // empty.
        if ((pfn==null)||(pfn.isEmpty())) return;
        boolean found;
        // Repeats until no extension of any format ends the path, so "a.stl.obj" becomes "a" before
        // the new extension is added.
        do {
            found = false;
            for (int i = 0; i < extensions.size(); i++) {
                String[] exts = extensions.get(i);
                for (String ext : exts) {
                    // endsWith is case-sensitive, so a suffix written in different letter case
                    // stays part of the base name.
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

        // Appends the selected format's first suffix. For example, if ".obj" is among the offered
        // suffixes and the selected list starts with ".stl", "deck.obj" is stripped to "deck" and
        // shown as "deck.stl".
        String ext = extensions.get(formatBox.getSelectedIndex())[0];
        String outputFile = pfn + ext;
        // The tooltip repeats the full path, which may be wider than the field.
        outputField.setToolTipText(outputFile);
        outputField.setText(outputFile);
    }

    private void exportBoard() throws BadBoardException, ContourException, IOException {
        Board b = boardSource.getBoard();
        // A missing board is reported as a ContourException, which the Export listener shows in an
        // error dialog.
        if (b==null)
           throw new ContourException("Empty Board may not be exported.");
        // The exported file is whatever the field holds, including edits typed after the last
        // rename.
        File output = new File(outputField.getText());
        output.canWrite();
        // The combo index picks the panel matching the chosen format, and that panel decides the
        // file format and options.
        ExportPanel panel = panels.get(formatBox.getSelectedIndex());
        panel.write(b,output);

    }

    @Override
    public Board getBoard() {
        // Delegates each call to the source, so callers always get the source's current board.
        return boardSource.getBoard();
    }

    private void buildFormLayout() {
        List<String> formats = new ArrayList<String>();
        populateFormats(formats);
        formatBox = new JComboBox(formats.toArray());

        // Nine columns and nine rows. Column 2 holds labels, columns 4 to 6 the field and combo,
        // and column 8 the Browse and Cancel buttons. Row 4 holds the options panel, top-aligned,
        // and row 7 grows to take spare height.
        FormLayout layout = new FormLayout(
                "10dlu,pref, 8dlu,left:min(220;p), 8dlu:grow, 8dlu, 8dlu, 8dlu,10dlu",
                "20dlu, pref, pref, top:pref, 20dlu, pref, fill:8dlu:grow, pref, 20dlu");

        // Columns 2, 6 and 8 get equal width, so the label column and both button columns line up;
        // rows 2, 3, 5 and 7 get equal height.
        layout.setColumnGroups(new int[][] { { 2, 6, 8 } });
        layout.setRowGroups(new int[][] { { 2, 3, 5, 7 } });
        JPanel panel = new JPanel(layout);
        CellConstraints cons = new CellConstraints();

        int row = 2;
        panel.add(new JLabel(OUTPUT_LABEL), cons.xy(2, row));
        panel.add(outputField, cons.xyw(4, row, 3));
        panel.add(browseButton, cons.xy(8, row));
        row = 3;
        panel.add(new JLabel(FORMAT_LABEL), cons.xy(2, row));
        panel.add(formatBox, cons.xyw(4, row, 1));
        row = 4;

        panel.add(new JLabel(OPTIONS_TITLE), cons.xy(2, row));
        // The options panel spans columns 3 to 7, wider than the combo box above it.
        panel.add(optionsPanel, cons.xyw(3, row, 5));
        row = 8;

        // Export and Cancel share row 8 in the equal-width columns 6 and 8.
        panel.add(exportButton, cons.xy(6, row));
        panel.add(cancelButton, cons.xy(8, row));
        add(panel);
    }

    /**
     * Builds the same controls with nested SectionLayout panels and places the first format's
     * options panel directly, without relying on a combo change event.
     */
    private void buildPanelLayout() {
        List<String> formats = new ArrayList<String>();
        populateFormats(formats);

        formatBox = new JComboBox(formats.toArray());
        JPanel top = new JPanel();
        SectionLayout topLayout = new SectionLayout(top, 1);
        add(top);

        JPanel upper = new JPanel();
        SectionLayout upperLayout = new SectionLayout(upper, 2);
        topLayout.add(upper);

        upperLayout.add(new JLabel(OUTPUT_LABEL));
        JPanel outputBox = new JPanel(new BorderLayout());
        outputBox.add(outputField, BorderLayout.CENTER);
        outputBox.add(browseButton, BorderLayout.EAST);

        upperLayout.add(outputBox);

        upperLayout.add(new JLabel(FORMAT_LABEL));
        upperLayout.add(formatBox);

        upperLayout.add(new JLabel("Options:"));
        JPanel options = new JPanel(new BorderLayout());
        options.add(optionsPanel, BorderLayout.CENTER);
        topLayout.add(options);

        // The empty border indents the options 24 pixels from the left.
        optionsPanel.setBorder(new EmptyBorder(0, 24, 4, 4));
        optionsPanel.add(panels.get(0), BorderLayout.CENTER);

        JPanel buttonRow = new JPanel(new BorderLayout());
        JPanel p = new JPanel(new FlowLayout());
        buttonRow.add(p, BorderLayout.EAST);
        p.add(exportButton);
        p.add(cancelButton);
        topLayout.add(buttonRow);

    }

    /** Adds the licensed export formats together with their option panels
     * and file extensions.
     */
    private void populateFormats(List<String> formats) {
        // Each licensed branch adds one entry to formats, panels and extensions together, which
        // keeps the three lists index-aligned. An unlicensed format shifts later ones down; for
        // example, with only OBJ and STEP licensed, index 0 is OBJ.
        if (ShaperApp.isLicensed(FeatureFlag.STL_EXPORTS)) {
            formats.add(new String("STereoLithography (.stl)"));
            // The STL panel receives this dialog as its board source for size estimates.
            panels.add(new StlOptionsPanel(this));
            String[] exts = BoardTypeLabels.suffixes(BoardType.STL);
            extensions.add(exts);
        }
        if (ShaperApp.isLicensed(FeatureFlag.OBJ_EXPORTS)) {
            formats.add(new String("Wavefront OBJ (.obj)"));
            panels.add(new ObjOptionsPanel());
            String[] exts = BoardTypeLabels.suffixes(BoardType.WAVEFRONT_OBJ);
            extensions.add(exts);
        }
        if (ShaperApp.isLicensed(FeatureFlag.STEP_EXPORTS)) {
            formats.add(new String("STEP ISO 10303-21 (.stp)"));
            panels.add(new StepOptionsPanel());
            String[] exts = BoardTypeLabels.suffixes(BoardType.STEP);
            extensions.add(exts);
        }
    }

    private void browseOutput() {
        FileDialog popup = new FileDialog(this,
                "Choose Directory and File Name", FileDialog.SAVE);
        popup.setIconImage(IconResources.getImage2(IconResources.ICON_BIRD_64));
        popup.setVisible(true);
        // getFile returns null when the user cancels, which leaves the path and the field
        // unchanged.
        String f = popup.getFile();
        if (f != null) {
            String s = popup.getDirectory();
            // Joins directory and file name as returned; updateFileName then replaces any known
            // extension with the selected format's.
            outputPath = s + f;
            updateFileName();
        }
    }

    private void addListeners() {
        // Kept so the listeners can refer to the dialog, because this inside an anonymous class is
        // the listener.
        final ExportDialog window = this;
        exportButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // if file exists
                    File f = new File(outputField.getText());
                    // Any answer but Yes, including No, Cancel or closing the prompt, aborts
                    // without writing.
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
                     exportBoard();
                    // close the window.
                    setVisible(false);
                } catch (BadBoardException ex) {
                    // Each failure keeps the dialog open and shows the exception's message; for a
                    // missing board that is the text thrown in exportBoard.
                    JOptionPane.showMessageDialog(window, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                } catch (ContourException ex) {
                    JOptionPane.showMessageDialog(window, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(window, ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);

                }
            }
        });
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the chosen path and options remain if the dialog
                // is shown again.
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

                // The panel for the current selection replaces whatever the options area held.
                JPanel p = panels.get(formatBox.getSelectedIndex());
                optionsPanel.removeAll();
                optionsPanel.add(p);
                optionsPanel.revalidate();
                // pack resizes the dialog to the preferred size of the layout holding the new
                // options panel.
                window.pack();
                // A path typed into the field is kept and only its extension changes.
                outputPath = outputField.getText();
                updateFileName();
            }

        });

    }

}
