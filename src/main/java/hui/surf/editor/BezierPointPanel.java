/*
 * Mirrors the Bezier point picked in the editor of the selected tab. It shows the anchor and both
 * handles as unit-formatted text, with buttons that snap either handle onto the anchor or delete
 * the point, and a checkbox for collinear handles. refresh() is the hub: it reads the pick back
 * from the selected editor panel, enables or disables the controls, and fills or clears the six
 * fields through showPoint or clearFields. It runs after a new board is set, on tab changes, on
 * mouse and key releases in each tab's component, and after every edit this panel makes. Edits
 * share one order: record undo on the selected editor and mark the frame modified, change the
 * CubicBezier, update boards for a BoardEditor2, then repaint and refresh.
 */
package hui.surf.editor;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.Outline;
import hui.surf.editor.EditorConstants.LengthUnit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the selected Bezier point and its handles, with buttons
 * to collapse a handle, remove the point and toggle continuity.
 *
 */
public class BezierPointPanel extends JPanel {

    /**
     * Source of the board model, panel tabs, length unit and modified flag used by every handler
     * below.
     */
    final ShaperFrame2 frame;
    private JLabel xLabel, yLabel;

    /**
     * Cached copy of the selected editor's pick, overwritten by each refresh; null means nothing
     * is picked, and every listener returns early on null.
     */
    EditorPanel.SelectedPoint selectedPoint;

    final JCheckBox continuousCheckBox;
    final JButton removeButton;
    final JButton collapseYellowButton;
    final JButton collapseRedButton;

    JTextField pointXField;
    JTextField controlOneXField;
    JTextField controlTwoXField;

    JTextField pointYField;
    JTextField controlOneYField;
    JTextField controlTwoYField;

    /**
     * These statics are read once when the class loads, so ShaperApp.editorState must already be
     * set by then.
     */
    static final Color backgroundColor = ShaperApp.editorState.defaultBackground;

    /**
     * Being static, each swatch is one component shared by all instances; Swing's add moves a
     * component out of its previous parent, so it can appear in only one panel at a time.
     */
    static final ColorSwatch firstSwatch =
            new ColorSwatch(ShaperApp.editorState.accentColor);
    static final ColorSwatch secondSwatch =
            new ColorSwatch(ShaperApp.editorState.firstSideColor);
    static final ColorSwatch thirdSwatch =
            new ColorSwatch(ShaperApp.editorState.secondSideColor);

    public BezierPointPanel(ShaperFrame2 frame) {
        super();
        xLabel = new JLabel("X");
        yLabel = new JLabel("Y");
        this.frame = frame;
        // After a new board is set, refresh re-reads the pick from the editor so the fields
        // describe the new board.
        this.frame.getBoardModel().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refresh();
            }
        });
        ClassLoader classLoader = this.getClass().getClassLoader();

        // creating the remove button
        ImageIcon removeIcon = new ImageIcon(classLoader.getResource("images/glyphicons_207_remove_2.png"));
        removeButton = new JButton(removeIcon);
        removeButton.setBorder(null);
        removeButton.setPreferredSize(new Dimension(20,20));
        removeButton.setToolTipText("Remove this point");
        removeButton.setEnabled(false);

        // creating the collapse yellow point button
        ImageIcon collapseYellowIcon = new ImageIcon(classLoader.getResource("images/glyphicons_223_thin_right_arrow.png"));
        collapseYellowButton = new JButton(collapseYellowIcon);
        collapseYellowButton.setBorder(null);
        collapseYellowButton.setPreferredSize(new Dimension(20,20));
        collapseYellowButton.setToolTipText("Collapse the yellow point to the blue");

        // creating the collapse red point button
        ImageIcon collapseRedIcon = new ImageIcon(classLoader.getResource("images/glyphicons_224_thin_arrow_left.png"));
        collapseRedButton = new JButton(collapseRedIcon);
        collapseRedButton.setBorder(null);
        collapseRedButton.setPreferredSize(new Dimension(20,20));
        collapseRedButton.setToolTipText("Collapse the red point to the blue");

        // creating checkbox to determine point continuity
        // continuous = collinear
        continuousCheckBox = new JCheckBox();
        continuousCheckBox.setToolTipText("Makes the point continuous");
        // Stays disabled until refresh finds a selected point.
        continuousCheckBox.setEnabled(false);  // until we know
        // Item events also fire when refresh or setSelectedPoint call setSelected and the state
        // differs, so this handler must tell real edits from resyncs. Checking a box for a point
        // that is already collinear (angle within 1e-12 of zero) records no undo and no modified
        // flag. The setCollinear(true) call is then a no-op.
        continuousCheckBox.addItemListener( new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (selectedPoint==null) {
                    return;
                }
                EditorPanel ep = frame.getPanelTabs().getSelectedPanel();
                if (continuousCheckBox.isSelected()) {
                    if (Math.abs(selectedPoint.getBezier().getAngle())>1e-12) {
                        ep.saveUndo();
                        getFrame().setModified(true);
                    }
                    selectedPoint.getBezier().setCollinear(true);
                } else {
                    // Unchecking changes the curve and the modified flag only when it is currently
                    // collinear, so a resync to false on a non-collinear point does nothing.
                    if (selectedPoint.getBezier().isCollinear()) {
                        getFrame().setModified(true);
                        selectedPoint.getBezier().setCollinear(false);
                    }
                }
                // Only a BoardEditor2 gets updateBoards; other editors are just repainted below.
                if (ep instanceof BoardEditor2) {
                    ((BoardEditor2)ep).updateBoards();
                }
                // After this refresh the checkbox already matches isCollinear, so its setSelected
                // raises no second item event and the handler does not recurse.
                refresh();
                getFrame().getPanelTabs().getSelectedPanel().repaint();
            }
        });

        Font miniFont = new Font("Helvetica",Font.PLAIN,12);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout( gridbag );
        // Column plan, traced from the cl counter: swatches sit at columns 1, 3 and 5 above the
        // first-handle, anchor and second-handle fields, and the collapse buttons fill columns 2
        // and 4 between them.
        int rw=0;
        int cl=0;
        c.insets = new Insets(3,2,3,2);
        c.gridx = cl++;
        c.gridy = rw++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        cl=1;
        c.gridwidth = 1;

        // first row
        c.gridx = cl++;
        c.gridy = rw;
        gridbag.setConstraints(firstSwatch,c);
        add(firstSwatch);
        c.gridx = cl++;
        c.gridy = rw;
        gridbag.setConstraints(collapseYellowButton,c);
        add(collapseYellowButton);
        c.gridx = cl++;
        c.gridy = rw;
        gridbag.setConstraints(secondSwatch,c);
        add(secondSwatch);
        c.gridx = cl++;
        c.gridy = rw;
        gridbag.setConstraints(collapseRedButton,c);
        add(collapseRedButton);
        c.gridx = cl++;
        c.gridy = rw;
        gridbag.setConstraints(thirdSwatch,c);
        add(thirdSwatch);
        cl = 0;
        rw++;
        // second row
        c.gridx = cl++;
        c.gridy = rw;
        // EAST pushes the axis label against its field; the anchor is reset to CENTER for the
        // fields that follow.
        c.anchor = GridBagConstraints.EAST;
        xLabel.setFont(miniFont);
        yLabel.setFont(miniFont);
        gridbag.setConstraints(xLabel,c);
        add(xLabel);
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = cl++;
        c.gridy = rw;
        controlOneXField = new JTextField(6);
        controlOneXField.setBackground(Color.WHITE);
        gridbag.setConstraints(controlOneXField,c);
        add(controlOneXField);
        cl++;
        c.gridx = cl++;
        c.gridy = rw;
        pointXField = new JTextField(6);
        pointXField.setBackground(Color.WHITE);
        gridbag.setConstraints(pointXField,c);
        add(pointXField);
        cl++;
        c.gridx = cl++;
        c.gridy = rw;
        controlTwoXField = new JTextField(6);
        controlTwoXField.setBackground(Color.WHITE);
        gridbag.setConstraints(controlTwoXField,c);
        add(controlTwoXField);
        c.gridx = cl++;
        c.gridy = rw;
        gridbag.setConstraints(removeButton,c);
        add(removeButton);
        cl = 0;
        rw++;
        // third row
        c.gridx = cl++;
        c.gridy = rw;
        c.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(yLabel,c);
        add(yLabel);
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = cl++;
        c.gridy = rw;
        controlOneYField = new JTextField(6);
        controlOneYField.setBackground(Color.WHITE);
        gridbag.setConstraints(controlOneYField,c);
        add(controlOneYField);
        cl++;
        c.gridx = cl++;
        c.gridy = rw;
        pointYField = new JTextField(6);
        pointYField.setBackground(Color.WHITE);
        gridbag.setConstraints(pointYField,c);
        add(pointYField);
        cl++;
        c.gridx = cl++;
        c.gridy = rw;
        controlTwoYField = new JTextField(6);
        controlTwoYField.setBackground(Color.WHITE);
        gridbag.setConstraints(controlTwoYField,c);
        add(controlTwoYField);
        c.gridx = cl++;
        c.gridy = rw;
        c.anchor = GridBagConstraints.WEST;
        continuousCheckBox.setBackground(Color.WHITE);
        gridbag.setConstraints(continuousCheckBox,c);
        add(continuousCheckBox);
        c.gridx = cl++;
        c.gridy = rw;
        JLabel continuousLabel = new JLabel("Cont");
        continuousLabel.setToolTipText("Makes the point continuous");
        continuousLabel.setFont(miniFont);
        gridbag.setConstraints(continuousLabel,c);
        add(continuousLabel);

        // Snaps the first handle onto the anchor.
        collapseYellowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedPoint==null) {
                    return;
                }
                // This local c shadows the constructor's layout constraints c.
                CubicBezier c = selectedPoint.getBezier();
                // A handle already within 1e-12 of the anchor on both axes counts as collapsed, so
                // the click makes no undo entry or modified flag. For example, anchor (10, 5) with
                // handle (10, 5) returns with no change.
                if (    (Math.abs(c.getAnchor().getX() - c.getFirstHandle().getX())>1e-12) ||
                        (Math.abs(c.getAnchor().getY() - c.getFirstHandle().getY())>1e-12) ) {
                    EditorPanel ep = frame.getPanelTabs().getSelectedPanel();
                    ep.saveUndo();
                    frame.setModified(true);
                    // The handle gets its own cloned Point2D.Double rather than the anchor
                    // instance itself, so the two points stay separate objects after the snap.
                    c.setFirstHandle((Point2D.Double)c.getAnchor().clone());
                    if (ep instanceof BoardEditor2) {
                        ((BoardEditor2)ep).updateBoards();
                    }
                    ep.repaint();
                    refresh();
                }
            }
        });

        // Same as the yellow button, applied to the second handle.
        collapseRedButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedPoint==null) {
                    return;
                }
                CubicBezier c = selectedPoint.getBezier();
                if (    (Math.abs(c.getAnchor().getX() - c.getSecondHandle().getX())>1e-12) ||
                        (Math.abs(c.getAnchor().getY() - c.getSecondHandle().getY())>1e-12) ) {
                    EditorPanel ep = frame.getPanelTabs().getSelectedPanel();
                    ep.saveUndo();
                    frame.setModified(true);
                    c.setSecondHandle((Point2D.Double)c.getAnchor().clone());
                    if (ep instanceof BoardEditor2) {
                        ((BoardEditor2)ep).updateBoards();
                    }
                    ep.repaint();
                    refresh();
                }
            }
        });

        // Deletes the selected point from the current outline.
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedPoint == null) {
                    return;
                }
                CubicBezier c = selectedPoint.getBezier();
                Outline o = frame.getPanelTabs().getCurrentShaper();
                int i = o.indexOfPoint(c);
                // the end points of an outline cannot be removed
                if (0<i && i<o.getPoints().size()-1) {
                    frame.setModified(true);
                    EditorPanel ep = frame.getPanelTabs().getSelectedPanel();
                    // The undo snapshot is taken before removePoint so undo can restore the point.
                    ep.saveUndo();
                    o.removePoint(i);
                    if (ep instanceof BoardEditor2) {
                        ((BoardEditor2) ep).updateBoards();
                    }
                    // A slice editor updates only its current slice; every other editor
                    // recalculates the whole board.
                    if (ep instanceof SliceEditorPanel2) {
                        ((SliceEditorPanel2) ep).currentSlice().update();
                    } else {
                        frame.getBoard().recalculate();
                    }
                    // The editor's selection is cleared before refresh, because refresh reads the
                    // pick back from that panel.
                    frame.getPanelTabs().getSelectedPanel().clearSelection();
                    selectedPoint = null;
                    ep.repaint();
                    refresh();
                } else {
                    getFrame().signalInvalidAction();
                }
            }
        });

        setBackground(backgroundColor);
        setSize(getPreferredSize());
        setAlignmentX(LEFT_ALIGNMENT);

        // The panel follows the point picked in the editor of the selected tab: a tab change
        // relabels the axes, and every click or key in an editor reads the pick back.
        final PanelTabs tabs = frame.getPanelTabs();
        // A tab change relabels the axes for the new tab index; updateAxisLabels then refreshes.
        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateAxisLabels(tabs.getSelectedIndex());
            }
        });
        // One shared adapter for mouse releases and one for key releases; both just call refresh
        // so the fields follow picks and moves made in the editor.
        MouseAdapter clicks = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                refresh();
            }
        };
        KeyAdapter keys = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                refresh();
            }
        };
        // Only components present in the tabs at construction get these listeners.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getComponentAt(i).addMouseListener(clicks);
            tabs.getComponentAt(i).addKeyListener(keys);
        }
    }

    /**
     * Maps a tab index to the axes its editor plots. For example, the slice tab shows Y and Z, and
     * the top and bottom tabs show X and Z. Any other index keeps the current labels but still
     * refreshes.
     */
    public void updateAxisLabels(int tab) {
        if (tab==PanelTabs.OUTLINE_TAB) {
            xLabel.setText("X");
            yLabel.setText("Y");
        } else if (tab==PanelTabs.SLICE_TAB) {
            xLabel.setText("Y");
            yLabel.setText("Z");
        } else if (tab==PanelTabs.TOP_TAB ||
                   tab==PanelTabs.BOTTOM_TAB) {
            xLabel.setText("X");
            yLabel.setText("Z");
        }
        refresh();
    }

    /**
     * Empties and disables all six coordinate fields; used when nothing is selected.
     */
    private void clearFields() {
        pointXField.setText(null);
        pointXField.setEnabled(false);
        controlOneXField.setText(null);
        controlOneXField.setEnabled(false);
        controlTwoXField.setText(null);
        controlTwoXField.setEnabled(false);

        pointYField.setText(null);
        pointYField.setEnabled(false);
        controlOneYField.setText(null);
        controlOneYField.setEnabled(false);
        controlTwoYField.setText(null);
        controlTwoYField.setEnabled(false);
    }

    /**
     * Enables the six fields and writes the anchor and handles in the frame's current length unit.
     * Precondition: selectedPoint is non-null, since its hidesFirstHandle and hidesSecondHandle
     * decide which handle fields stay blank. A hidden handle's fields are left empty but enabled.
     */
    private void showPoint(CubicBezier cubicBezier) {
        pointXField.setEnabled(true);
        controlOneXField.setEnabled(true);
        controlTwoXField.setEnabled(true);

        pointYField.setEnabled(true);
        controlOneYField.setEnabled(true);
        controlTwoYField.setEnabled(true);

        LengthUnit units = getFrame().getLengthUnit();

        pointXField.setText(UnitFormat.formatWithUnit(cubicBezier.getAnchor().getX(),units));
        pointYField.setText(UnitFormat.formatWithUnit(cubicBezier.getAnchor().getY(),units));

        if (selectedPoint.hidesFirstHandle()) {
            controlOneXField.setText(null);
            controlOneYField.setText(null);
        } else {
            controlOneXField.setText(UnitFormat.formatWithUnit(cubicBezier.getFirstHandle().getX(),units));
            controlOneYField.setText(UnitFormat.formatWithUnit(cubicBezier.getFirstHandle().getY(),units));
        }
        if (selectedPoint.hidesSecondHandle()) {
            controlTwoXField.setText(null);
            controlTwoYField.setText(null);
        } else {
            controlTwoXField.setText(UnitFormat.formatWithUnit(cubicBezier.getSecondHandle().getX(),units));
            controlTwoYField.setText(UnitFormat.formatWithUnit(cubicBezier.getSecondHandle().getY(),units));
        }
    }


    public ShaperFrame2 getFrame() {
        return frame;
    }

    public EditorPanel.SelectedPoint getSelectedPoint() {
        return selectedPoint;
    }
    /**
     * Assigns sp before setSelected so that an item event fired by the checkbox already sees the
     * new point. sp must be non-null.
     */
    public void setSelectedPoint(EditorPanel.SelectedPoint sp) {
        this.selectedPoint = sp;
        continuousCheckBox.setSelected(sp.getBezier().isCollinear());
    }

    /**
     * Pulls the pick from the selected editor and resyncs every control. The remove button is
     * enabled only for points that are not fixed.
     */
    public void refresh() {
        selectedPoint = frame.getPanelTabs().getSelectedPanel().getSelectedPoint();
        if (selectedPoint!=null) {
            continuousCheckBox.setEnabled(true);
            removeButton.setEnabled(!selectedPoint.isFixed());
            CubicBezier c = selectedPoint.getBezier();
            // This may fire the item listener. Since selectedPoint is already updated, that
            // listener only resyncs (see its comment).
            continuousCheckBox.setSelected(c.isCollinear());
            showPoint(c);
        } else {    // selectedPoint == null
            // setSelected(false) may also fire the item listener, which returns at once because
            // selectedPoint is null.
            continuousCheckBox.setSelected(false);
            continuousCheckBox.setEnabled(false);
            removeButton.setEnabled(false);
            clearFields();
        }
        repaint();
    }

    /**
     * Small colored square used as a legend above each column of fields.
     */
    static class ColorSwatch extends JPanel {
        Color color;

        ColorSwatch(Color color) {
            this.color = color;
            setBackground(backgroundColor);
            setPreferredSize(new Dimension(20,20));
        }

        @Override
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            // The center comes from the actual size, so the square stays centered if the layout
            // gives more than 20 by 20.
            double x = getWidth()/2.0;
            double y = getHeight()/2.0;
            // A 12-pixel black square under an 8-pixel color square leaves a 2-pixel black frame.
            // For example, on 20 by 20 the black square spans 4 to 16 and the color square spans 6
            // to 14.
            Rectangle2D.Double r = new Rectangle2D.Double(x-4,y-4,2*4,2*4);
            Rectangle2D.Double bigger = new Rectangle2D.Double(x-6,y-6,2*6,2*6);
            g2.setColor(Color.BLACK);
            g2.fill(bigger);
            g2.setColor(color);
            g2.fill(r);
        }
    }
}
