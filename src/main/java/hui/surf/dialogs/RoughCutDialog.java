/*
 * Collects rough cut settings in a modal dialog: extra thickness in millimetres and the number of
 * top, bottom, top rail and bottom rail cuts. Both constructors run configureWindow, which also
 * creates the text fields, then buildLayout, which attaches verifiers and places those fields,
 * then loadValues, which fills them. buildLayout and loadValues need the fields to exist first.
 * Because the dialog is modal, setVisible(true) returns only once Make or Cancel hides it, and
 * then the caller reads isConfirmed and the getters. Make parses the fields and subtracts
 * defaultThickness from the top and bottom counts, while Cancel only clears confirmed.
 */
package hui.surf.dialogs;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import hui.surf.print.IconResources;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * This class prompts for rough cut parameters, ie, extra thickness (mm.)
 * and number of top and bottom rough cuts.
 */
public class RoughCutDialog extends JDialog {
	/**
	 * Shared by every instance, so each dialog is placed at 100,100 with a size of 400 by 230.
	 */
	private static Rectangle bounds = new Rectangle(100, 100, 400, 230);
	private static final int disposeOnClose = WindowConstants.DISPOSE_ON_CLOSE;
	private int defaultThickness = 4;  //this is subtracted from top and bottom cuts
	private static final String fontName = "Lucida Grande";
	private static final String okText = "OK";
	private static final String cancelText = "Cancel";
	private static final String extraThicknessLabelText = "Extra Thickness (mm.)";
	private static final String topCutsLabelText = "Number of Top Cuts";
	private static final String bottomCutsLabelText = "Number of Bottom Cuts";
	private static final String topRailCutsLabelText = "Number of Top Rail Cuts";
	private static final String bottomRailCutsLabelText = "Number of Bottom Rail Cuts";
	private static final String makeButtonText = "Make Rough Cut File";
	private static final String titleText = "Rough Cut Parameters";
	private double extraThickness = 10.0;
	/**
	 * Until Make is pressed, the getters return these initial values, so getTopCuts and
	 * getBottomCuts give 12 and 12 whatever the fields show.
	 */
	private int topCuts = 12;
	private int bottomCuts = 12;
	private boolean confirmed = false;
	/**
	 * Raw counts shown in the top and bottom fields. The adjusted counts kept in topCuts and
	 * bottomCuts are these minus defaultThickness.
	 */
	private int topCutsInput = 16;
	private int bottomCutsInput = 12;
	/**
	 * Rail cuts are taken as entered; defaultThickness is not subtracted from them.
	 */
	private int topRailCuts = 6;
	private int bottomRailCuts = 0;
	/**
	 * Initialized from the field value of defaultThickness, 4, before any constructor body runs. A
	 * different value given to the four-argument constructor therefore reaches the offsets only
	 * when Make is pressed.
	 */
	private int topOffset = defaultThickness;
	private int bottomOffset = defaultThickness;
	private String fileName = "";
	private static final long serialVersionUID = 1L;
	private JTextField thicknessField;
	private JTextField topCutsField;
	private JTextField bottomCutsField;
	private JTextField topRailCutsField;
	private JTextField bottomRailCutsField;
	private JPanel contentPanel;
	
	
	
	/**
	 * use to test the dialog...
	 * @param args
	 */
	public static void main(String[] args) {
		// Shows the dialog, blocks until it is hidden, then prints the result and exits the JVM.
		RoughCutDialog dialog = new RoughCutDialog();
		dialog.setVisible(true);
		boolean confirmed = dialog.isConfirmed();
		double thickness = dialog.getExtraThickness();
		double topCuts = dialog.getTopCuts();
		double bottomCuts = dialog.getBottomCuts();
		dialog.dispose();
		// result is printed to screen
		System.out.println("RoughCutStatus:  MakeFile=" + confirmed +
		" Extra Thickness= " + thickness + " mm." +
		"  Top Cuts= " + topCuts + " Bottom Cuts = " + bottomCuts);
		System.exit(0);
	}

	
	public RoughCutDialog() {
		configureWindow();
		buildLayout();
		loadValues();
	}

	/**
	 * Seeds the displayed thickness and the raw top and bottom counts. The rail fields still start
	 * at 6 and 0.
	 */
	public RoughCutDialog(double extraThickness, int topCutsInput,
	int bottomCutsInput, int defaultThickness) {
		this.topCutsInput = topCutsInput;
		this.bottomCutsInput = bottomCutsInput;
		this.extraThickness = extraThickness;
		this.defaultThickness = defaultThickness;
		configureWindow();
		buildLayout();
		loadValues();
	}


	
	
	private void buildLayout() {
		PositiveIntegerInputVerifier intVerifier = new PositiveIntegerInputVerifier();
		PositiveDoubleInputVerifier doubleVerifier = new PositiveDoubleInputVerifier();
		
		// Cut counts, thickness and rail counts each get their own kind of verifier, and both
		// fields of a kind share one verifier instance.
		topCutsField.setInputVerifier(intVerifier);
		bottomCutsField.setInputVerifier(intVerifier);
		thicknessField.setInputVerifier(doubleVerifier);
		IntegerInputVerifier railVerifier = new IntegerInputVerifier();
		topRailCutsField.setInputVerifier(railVerifier);
		bottomRailCutsField.setInputVerifier(railVerifier);
		
		JLabel blankLabel = new JLabel();
		blankLabel.setHorizontalAlignment(SwingConstants.CENTER);


		JLabel thicknessLabel = new JLabel(extraThicknessLabelText);
		JLabel bottomCutsLabel = new JLabel(bottomCutsLabelText);
		JLabel topCutsLabel = new JLabel(topCutsLabelText);
		JLabel topRailCutsLabel = new JLabel(topRailCutsLabelText);
		JLabel bottomRailCutsLabel = new JLabel(bottomRailCutsLabelText);
		JButton cancelButton = createCancelButton();
		JButton makeButton = createMakeButton();
		// Two columns: labels left-aligned at default width, and fields right-aligned at 20 dialog
		// units wide or their preferred width if that is larger.
		FormLayout layout =
		new FormLayout("left:d, right:max(20dlu;p)", "p,  p,p,  p,p,  p,p,  p,");
		int rightCol = 2;
		int leftCol = 1;
		int columnSpan = 2;
		CellConstraints cc = new CellConstraints();
		JPanel dialogPanel = new JPanel(layout);

		int row = 1;
		dialogPanel.add(thicknessLabel, cc.xy(leftCol, row));
		// FILL stretches the field across the full width of the right column.
		dialogPanel.add(thicknessField, cc.xy(rightCol, row, CellConstraints.FILL, CellConstraints.DEFAULT));

		row++;
		dialogPanel.add(topCutsLabel, cc.xy(leftCol, row));
		dialogPanel.add(topCutsField, cc.xy(rightCol, row, CellConstraints.FILL, CellConstraints.DEFAULT));

		row++;
		dialogPanel.add(bottomCutsLabel, cc.xy(leftCol, row));
		dialogPanel.add(bottomCutsField, cc.xy(rightCol, row, CellConstraints.FILL, CellConstraints.DEFAULT));

		row++;
		dialogPanel.add(topRailCutsLabel, cc.xy(leftCol, row));
		dialogPanel.add(topRailCutsField, cc.xy(rightCol, row, CellConstraints.FILL, CellConstraints.DEFAULT));

		row++;
		dialogPanel.add(bottomRailCutsLabel, cc.xy(leftCol, row));
		dialogPanel.add(bottomRailCutsField, cc.xy(rightCol, row, CellConstraints.FILL, CellConstraints.DEFAULT));


		row++;
		JSeparator tempSeparator = new JSeparator();
		// xyw spans the separator over both columns of row 6, between the rail fields in row 5 and
		// the buttons in row 7.
		dialogPanel.add(tempSeparator, cc.xyw(leftCol, row, columnSpan));

		row++;
		dialogPanel.add(cancelButton, cc.xy(leftCol, row));
		dialogPanel.add(makeButton, cc.xy(rightCol, row));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// The default FlowLayout of contentPanel centres the form panel inside the bordered area.
		contentPanel.add(dialogPanel);

	}
	
	
	private JButton createCancelButton() {
		JButton cancelButton = new JButton(cancelText);
		cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		// Hiding rather than disposing ends the caller's modal setVisible call while leaving the
		// dialog's values readable.
		confirmed = false;
		setVisible(false);
		}
		});
		return cancelButton;
	}

	
	/**
	 * Called from configureWindow, so the fields exist before buildLayout and loadValues reference
	 * them.
	 */
	private void initComponents() {
		contentPanel = new JPanel();
		thicknessField = new JTextField();
		topCutsField = new JTextField();
		topCutsField.setColumns(2);
		bottomCutsField = new JTextField();
		bottomCutsField.setColumns(2);
		topRailCutsField = new JTextField();
		topRailCutsField.setColumns(2);
		bottomRailCutsField = new JTextField();
		bottomRailCutsField.setColumns(2);
	}

	private JButton createMakeButton() {
		JButton makeButton = new JButton(makeButtonText);
		makeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Fields are read in order. A NumberFormatException from a later field leaves the
				// earlier ones already updated, confirmed unchanged, and the dialog still shown.
				// Only the rail fields are trimmed before parsing.
				extraThickness = Double.parseDouble(thicknessField.getText());
				topCutsInput = Integer.parseInt(topCutsField.getText());
				bottomCutsInput = Integer.parseInt(bottomCutsField.getText());
				int topRailInput = Integer.parseInt(topRailCutsField.getText().trim());
				int bottomRailInput = Integer.parseInt(bottomRailCutsField.getText().trim());
				topOffset = defaultThickness;
				// Example with the default thickness of 4: a top entry of 16 gives 12 top cuts, a
				// bottom entry of 12 gives 8 bottom cuts, and both offsets become 4.
				topCuts = topCutsInput - defaultThickness;
				bottomOffset = defaultThickness;
				bottomCuts = bottomCutsInput -  defaultThickness;	
				topRailCuts = topRailInput;
				bottomRailCuts = bottomRailInput;
				
				confirmed = true;
				// Hiding returns control to the code waiting on setVisible(true), which then reads
				// confirmed and the counts.
				setVisible(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		});
		makeButton.setActionCommand(okText);
		// Pressing Enter triggers Make rather than Cancel.
		getRootPane().setDefaultButton(makeButton);
		return makeButton;
	}

	
	public int getBottomCuts() {
		return bottomCuts;
	}


	public int getTopRailCuts() {
		return topRailCuts;
	}

	public int getBottomRailCuts() {
		return bottomRailCuts;
	}

	public int getBottomOffset() {
		return bottomOffset;
	}
	
	public double getExtraThickness() {
		return this.extraThickness;
	}

	public int getTopCuts() {
		return topCuts;
	}

	public int getTopOffset() {
		return this.topOffset;
	}

	public String getFileName() {
		// Returns a new String, so callers never hold the field's own instance.
		return new String(this.fileName);
	}


  /**
   * Shows the raw top and bottom inputs, not topCuts and bottomCuts with defaultThickness removed.
   * The rail fields show the current rail counts.
   */
  private void loadValues() {
    this.thicknessField.setText(Double.toString(extraThickness));
    this.topCutsField.setText(Integer.toString(topCutsInput));
    this.bottomCutsField.setText(Integer.toString(bottomCutsInput));
    this.topRailCutsField.setText(Integer.toString(topRailCuts));
    this.bottomRailCutsField.setText(Integer.toString(bottomRailCuts));
  }

	public boolean isConfirmed() {
		return confirmed;
	}

	private void configureWindow() {
		this.setIconImage(IconResources.getImage2(IconResources.ICON_BIRD_64));
		this.setTitle(titleText);
		this.setModal(true);
		this.setBounds(bounds);
		this.setResizable(false);
		this.initComponents();
		// Closing from the title bar disposes the dialog without touching confirmed, so the caller
		// sees false unless Make was pressed.
		this.setDefaultCloseOperation(disposeOnClose);
	}


}
