/*
 * Modal dialog that asks for an X-coordinate in the editor's current length unit, converts the
 * entry to centimeters through UnitFormat and passes it to the slice editor. In add mode
 * addNearestSliceClone receives the position; in import mode addSliceClone receives it together
 * with the supplied slice. The constructor stores the mode, unit and slice, then buildLayout picks
 * which input fields to show and wires listeners to them. Pressing Enter in a field and clicking
 * Ok both convert the text and dispose the dialog; Cancel only disposes it.
 */
package hui.surf.editor;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Slice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddSliceDialog extends JDialog {

  private static final long serialVersionUID = 1L;
  Frame owner;
  SliceEditorPanel2 editor;
  Slice slice;
  EditorConstants.LengthUnit units;
  /**
   * Every listener branches on this, calling addSliceClone with the stored slice when true and
   * addNearestSliceClone when false; it is fixed at construction.
   */
  final boolean importing;
  public AddSliceDialog(Frame owner, SliceEditorPanel2 editor, Slice slice, EditorConstants.LengthUnit units, boolean importing) {
    // Passing true makes the dialog modal to its owner frame, so showing it blocks input to the
    // owner until a listener disposes it.
    super(owner, true);
    this.editor = editor;
    this.owner = owner;
    this.slice = slice;
    this.units = units;
    this.importing = importing;
    // Checked before any layout is built, so an import without a slice fails at construction,
    // before a field is ever shown.
    if(importing && slice == null) {
      throw new IllegalStateException("Imported Slice may not be null");
    }
    buildLayout();
  }
  private void buildLayout() {
    if(importing) {
      setTitle("Import a Slice ?");
    } else {
      setTitle("Add a Slice ?");
    }
    getContentPane().setLayout(new BorderLayout());
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    JPanel centerPanel = new JPanel();
    JPanel buttonPanel = new JPanel();

    centerPanel.setLayout(new FlowLayout());
    buttonPanel.setLayout(new FlowLayout());

    JLabel typePrompt = new JLabel("Type X-coordinate?", JLabel.CENTER);
    // All three fields are created whatever the unit, because OkListener takes all three; only
    // those matching the unit are added to the panel.
    final JTextField feet = new JTextField(2);
    final JTextField inches = new JTextField(4);
    final JTextField metric = new JTextField(6);
    metric.setBackground(Color.ORANGE);
    ShaperApp.logger.fine("Add Slice Dialog Units = " + units);
    // FT_IN and FT_IN_DEC share the two-field feet and inches layout; they differ only in how Ok
    // converts the text.
    if (units == EditorConstants.LengthUnit.FT_IN || units == EditorConstants.LengthUnit.FT_IN_DEC) {
      JLabel labelOne = new JLabel("ft");
      JLabel labelTwo = new JLabel("in");
      centerPanel.add(feet);
      centerPanel.add(labelOne);
      centerPanel.add(inches);
      centerPanel.add(labelTwo);
      FeetInchesListener listener = new FeetInchesListener(feet, inches);
      feet.addActionListener(listener);
      inches.addActionListener(listener);
    } else if (units == EditorConstants.LengthUnit.MM) {
      JLabel label = new JLabel(units.getLabel());
      centerPanel.add(metric);
      centerPanel.add(label);
      metric.addActionListener(new MillimetersListener(metric));
    } else if (units == EditorConstants.LengthUnit.FT_MM) {
      JLabel label = new JLabel("mm");
      centerPanel.add(metric);
      centerPanel.add(label);
      metric.addActionListener(new MillimetersListener(metric));
    } else if (units == EditorConstants.LengthUnit.CM)  {
      JLabel label = new JLabel("cm");
      centerPanel.add(metric);
      centerPanel.add(label);
      metric.addActionListener(new CentimetersListener(metric));
    }
    // A unit outside these branches leaves the center panel empty, so only Ok and Cancel appear
    // and Ok just logs an error before closing.
    JButton okButton = new JButton("Ok");
    okButton.addActionListener(new OkListener(feet, inches, metric));
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new CancelListener());

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    // The string constraints are BorderLayout region names, the same as BorderLayout.NORTH, CENTER
    // and SOUTH.
    getContentPane().add("North", typePrompt);
    getContentPane().add("Center", centerPanel);
    getContentPane().add("South", buttonPanel);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Puts the top-left corner a fifteenth of the screen width from the left and two fifths down;
    // on a 1500 by 1000 screen that is (100, 400).
    setLocation(1 * d.width / 15, 2 * d.height / 5);
    // pack sizes the dialog to its components' preferred sizes; the location set above is kept and
    // only the size changes.
    pack();
    validate();
  }
  /**
   * Handles Enter in the feet or the inches field; one instance is shared by both fields, so Enter
   * in either reads both texts.
   */
  private final class FeetInchesListener implements ActionListener {
    private final JTextField inches;
    private final JTextField feet;

    private FeetInchesListener(JTextField feet, JTextField inches) {
      this.inches = inches;
      this.feet = feet;
    }

    public void actionPerformed(ActionEvent e) {
      if(importing) {
        // Enter uses toCentimetersFtIn even in FT_IN_DEC mode, where Ok uses parseFeetInches with
        // the unit; both read the inches field at 2.54 cm an inch.
        editor.addSliceClone(UnitFormat.toCentimetersFtIn(feet.getText(), inches.getText()), slice);
        AddSliceDialog.this.dispose();
      } else {
        editor.addNearestSliceClone(UnitFormat.toCentimetersFtIn(feet.getText(), inches.getText()));
        AddSliceDialog.this.dispose();
      }
    }
  }
  /**
   * Handles Enter in the metric field for MM and FT_MM, converting its text as millimeters.
   */
  private final class MillimetersListener implements ActionListener {
    private final JTextField metric;

    private MillimetersListener(JTextField metric) {
      this.metric = metric;
    }

    public void actionPerformed(ActionEvent e) {
      if(importing) {
        editor.addSliceClone(UnitFormat.toCentimeters(metric.getText(), EditorConstants.LengthUnit.MM), slice);
        AddSliceDialog.this.dispose();
      } else {
        editor.addNearestSliceClone(UnitFormat.toCentimeters(metric.getText(), EditorConstants.LengthUnit.MM));
        AddSliceDialog.this.dispose();
      }
    }
  }
  /**
   * Handles Enter in the metric field when the unit is CM.
   */
  private final class CentimetersListener implements ActionListener {
    private final JTextField metric;

    private CentimetersListener(JTextField metric) {
      this.metric = metric;
    }

    public void actionPerformed(ActionEvent e) {
      if(importing) {
        editor.addSliceClone(UnitFormat.toCentimeters(metric.getText(), EditorConstants.LengthUnit.CM), slice);
        AddSliceDialog.this.dispose();
      } else {
        editor.addNearestSliceClone(UnitFormat.toCentimeters(metric.getText(), EditorConstants.LengthUnit.CM));
        AddSliceDialog.this.dispose();
      }
    }
  }
  /**
   * Converts whichever fields match the current unit; unlike the Enter listeners, it reads
   * FT_IN_DEC through parseFeetInches with the unit.
   */
  private final class OkListener implements ActionListener {
    private final JTextField feet;
    private final JTextField inches;
    private final JTextField metric;

    private OkListener(JTextField feet, JTextField inches, JTextField metric) {
      this.feet = feet;
      this.inches = inches;
      this.metric = metric;
    }

    public void actionPerformed(ActionEvent e) {
      if (units == EditorConstants.LengthUnit.FT_IN) {
        String labelOneText = feet.getText();
        String labelTwoText = inches.getText();
        if(importing) {
          editor.addSliceClone(UnitFormat.toCentimetersFtIn(labelOneText, labelTwoText), slice);
        } else {
          editor.addNearestSliceClone(UnitFormat.toCentimetersFtIn(labelOneText, labelTwoText));
        }
      } else if (units == EditorConstants.LengthUnit.FT_IN_DEC) {
        String labelOneText = feet.getText();
        String labelTwoText = inches.getText();
        if(importing) {
          editor.addSliceClone(UnitFormat.parseFeetInches(labelOneText, labelTwoText, units), slice);
        } else {
          editor.addNearestSliceClone(UnitFormat.parseFeetInches(labelOneText, labelTwoText, units));
        }
      } else if (units == EditorConstants.LengthUnit.CM)  {
        String metricText = metric.getText();
        if(importing) {
          editor.addSliceClone(UnitFormat.toCentimeters(metricText, EditorConstants.LengthUnit.CM), slice);
        } else {
          editor.addNearestSliceClone(UnitFormat.toCentimeters(metricText, EditorConstants.LengthUnit.CM));
        }
      } else if (units == EditorConstants.LengthUnit.MM) {
        String metricText = metric.getText();
        if(importing) {
          editor.addSliceClone(UnitFormat.toCentimeters(metricText, EditorConstants.LengthUnit.MM), slice);
        } else {
          editor.addNearestSliceClone(UnitFormat.toCentimeters(metricText, EditorConstants.LengthUnit.MM));
        }
      } else if (units == EditorConstants.LengthUnit.FT_MM) {
        String metricText = metric.getText();
        //FT_MM input is read as millimeters
        if(importing) {
          editor.addSliceClone(UnitFormat.toCentimeters(metricText, EditorConstants.LengthUnit.MM), slice);
        } else {
          editor.addNearestSliceClone(UnitFormat.toCentimeters(metricText, EditorConstants.LengthUnit.MM));
        }
      } else {
        ShaperApp.logger.severe("Unsupported Type in AddSliceDialog: " + units.toString());
      }
      // Reached from every branch, including the unsupported one, so Ok always closes the modal
      // dialog.
      AddSliceDialog.this.dispose();
    }
  }
  private final class CancelListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      AddSliceDialog.this.dispose();
    }
  }
}
