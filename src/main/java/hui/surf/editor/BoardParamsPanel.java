/*
 * Swing panel that edits a board's machine and cutting-file parameters and turns them into machine
 * output files. loadBoardFields and refreshFromBoard fill the text fields and check boxes from a
 * Board with updatingFields raised, so the shared document listener does not treat loading as an
 * edit. Real edits mark the frame modified and set applyingChanges. applyChangesForced then parses
 * each field, optionally range-checks it, and writes it to the frame's board, stopping at the
 * first rejected value, while validateParameters only gathers errors and warnings into one report.
 * The Make File and Rough Cut buttons validate, apply, and hand the board to a writer chosen by
 * toolPathFileType.
 */
package hui.surf.editor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import hui.surf.app.FeatureFlag;
import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;
import hui.surf.board.Options;
import hui.surf.board.reader.BoardReader;
import hui.surf.curve.Outline;
import hui.surf.cutting.Callback;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.editor.settings.MssIO;
import hui.surf.editor.settings.MssPanel;
import hui.surf.forms.components.GradientLabel;
import hui.surf.forms.components.LabeledTextField;
import hui.surf.forms.components.MetalBackgroundPanel;
import hui.surf.forms.components.PaintPanel;
import hui.surf.forms.components.StripLayout;
import hui.surf.forms.components.Theme;
import hui.surf.forms.components.TitledPanel;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardException;
import hui.surf.gcode.CodeSink;
import hui.surf.gcode.CutterCenterCsvWriter;
import hui.surf.gcode.DncHullWriter;
import hui.surf.gcode.ErrorCheck;
import hui.surf.gcode.Exporter;
import hui.surf.gcode.Machine;
import hui.surf.gcode.MaxSurfException;
import hui.surf.gcode.ShapeType;
import hui.surf.gcode.PathTarget;
import hui.surf.gcode.SageWriter;
import hui.surf.gcode.SimulationCsvWriter;
import hui.surf.gcode.Slicer;
import hui.surf.gcode.WriterFactory;
import hui.surf.gcode.bezier.BoardCoordException;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.gcode.bezier.StrutException;
import hui.surf.mss.MssPrefs;
import hui.surf.mss.MssSettings;
import hui.surf.dialogs.DoubleInputVerifier;
import hui.surf.dialogs.IntegerInputVerifier;
import hui.surf.dialogs.NonNegativeDoubleInputVerifier;
import hui.surf.dialogs.RangeInputVerifier;
import hui.surf.dialogs.RoughCutDialog;
import hui.surf.machine.CsvOptions;
import hui.surf.print.ErrorMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

//*******************************************************************
//***  BoardParamsPanel
//*******************************************************************
@SuppressWarnings("serial")
public class BoardParamsPanel extends BasePanel 
	implements EditorView
//---------------------------------------------------------------------
{
	/**
	 * Tooltip of the Apply Changes button that buildMachineFilePanel creates.
	 */
	private static final String DEFAULT_TOOLTIP = "Verify parameter values and update board display.";

	/**
	 * Used as the tooltip of the Machine Length row in buildMachineParams; the constructor also
	 * sets the same text directly on machineLengthField.
	 */
	public final String machineLengthHint = "3707 = 12' , 4010 = 13' , 4925 = 16'  ";

	/**
	 * Output kind chosen in the tool path combo box through ToolPathTypeAction. MakeFileAction
	 * dispatches on it, and it stays GCODE_FILE when the combo is not built.
	 */
	protected ToolPathFileType toolPathFileType = ToolPathFileType.GCODE_FILE;

	//-----------------------------------------------------------------
	//-- Constants
	//-----------------------------------------------------------------
	public final static String FIRST_ACTUATOR_KEY =  "firstActuatorX";

	public final static String MACH_LENGTH_KEY =  "MachLength";

	/**
	 * Upper bound for machineLength, which is the field text divided by ten. A field of 4000 gives
	 * 400.0, which passes the inclusive 300.0 to 900.0 check in applyChangesForced and
	 * validateParameters.
	 */
	public final static double MAX_MACHINE_LENGTH = 900.0;

	/**
	 * Inclusive integer limits for every speed field, compared with the parsed text: 0 and 500
	 * pass, while -1 and 501 fail.
	 */
	public final static int MAX_SPEED = 500;
	/**
	 * Compared after setStringerExtraZ divides the field by ten, so field values from -2 to 2 are
	 * accepted, ends included.
	 */
	public final static double EXTRA_Z_LIMIT = 0.2;

	/**
	 * Home Z limits, compared with the value toCentimeters returns for the cutter Z field in both
	 * applyChangesForced and validateParameters.
	 */
	public final static double MAX_HOME_Z = 120.0;
	public final static double MIN_MACHINE_LENGTH = 300.0;
	public final static int MIN_SPEED = 0;

	public final static double MIN_HOME_Z = 20.0;

	/**
	 * Preference key that setSecondActuator writes, holding the actuator value after its division
	 * by ten.
	 */
	public final static String SECOND_ACTUATOR_KEY =  "secondActuatorX";

	/**
	 * Preference key that setThirdActuator writes, holding the value after its division by ten.
	 */
	public final static String THIRD_ACTUATOR_KEY =  "thirdActuatorX";

	//-----------------------------------------------------------------
	//-- Machine Parameter name fields
	//-----------------------------------------------------------------
	private LabeledTextField 
	angelWingAngle 		= new LabeledTextField("A. Wing Angle", 90, "degs", 45);
	/**
	 * Last angel wing distance the board accepted, in board units. applyChangesForced puts it back
	 * into the field when setAngelWingDistance refuses a new value.
	 */
	private double lastAngelWingDistance = 100.0;

	private LabeledTextField 
	angelWingDistance 	= new LabeledTextField("A. Wing Dist", 90, "mm", 45);

	/**
	 * angelWingDistancePath reads this as the length of the wing path past the board's maximum X.
	 * A blank or non-positive value means no path.
	 */
	private LabeledTextField 
	maxWingX 	= new LabeledTextField("Max Wing X", 80, "mm", 45);

	/**
	 * Path of the blank file. applyChangesForced reloads the blank whenever this text differs from
	 * the board's blank file.
	 */
	private JTextField blankFileField = new JTextField();	
	/**
	 * Folder for machine files. It is copied to the board on apply and also read by the
	 * single-writer exporters and by checkOutputFolder.
	 */
	private JTextField machineFileFolderField = new JTextField();

	private LabeledTextField 
	botRailEnd   = new LabeledTextField("Bot Rail End", 100, "degs", 45);

	/**
	 * Board-unit copy of the bottom stringer extra Z last accepted or loaded. setStringerExtraZ,
	 * loadBoardExtras and refreshFromBoard keep it current.
	 */
	private double lastBotStringerExtraZ = 0.0;

	private String workingDirectory = System.getProperty("user.dir");

	/**
	 * Used instead of doubleCutStringerBox when the double cut feature is not licensed.
	 * buildDoubleCutRow wires either box to the same board flag.
	 */
	private JCheckBox doubleCutBotStringerBox = new JCheckBox("Dbl Cut Bot Stringer", false);

	//-- Doublecut Stringer
	private JDialog editDialog;

	/**
	 * Initial state of the nose and tail check boxes before any board is loaded.
	 */
	boolean defaultChecked = true;
	private JCheckBox doubleCutStringerBox = new JCheckBox("Dbl Cut Str    ", false);

	private JCheckBox noseBox = new JCheckBox("Nose  ", defaultChecked);

	private JCheckBox tailBox = new JCheckBox("Tail  ", defaultChecked);

	private JCheckBox angelWingsBox = new JCheckBox("Angel Wings  ", true);

	/**
	 * Starts from the stored flip assist preference. Every field load then overwrites it with the
	 * board's alignment cuts flag.
	 */
	private JCheckBox flipAssistBox = new JCheckBox("Flip Assist", PrefKey.FLIP_ASSIST
			.readBoolean(ShaperApp.preferences));

	/**
	 * Starts from the stored hard rail preference. When that feature is licensed, the board's flag
	 * replaces it on each load.
	 */
	private JCheckBox hardRailBox = new JCheckBox("Hard Rail at Nose",
			PrefKey.HARD_RAIL_SLICE.readBoolean(ShaperApp.preferences));

	/**
	 * Created by the cutting file layout builders with the shared document listener. It is null
	 * until buildLayout runs, which is why other methods check it before use.
	 */
	private FinCutsPanel finCutsPanel;

	JPanel finCutsComponent;

	//---------------------------------------------------------------------
	//-- Doc Listener used for many text fields.
	//---------------------------------------------------------------------
	private DocumentListener documentListener;

	//---------------------------------------------------------------------
	//-- Fields For Double Cut Y & Z
	//---------------------------------------------------------------------

	private JTextField 
	doubleCutTopY	= new JTextField(6);

	/**
	 * The four double cut fields hold millimetre text, ten times the board values. Every dialog
	 * that showDoubleCutDialog builds reuses them, and each apply round-trips them through the
	 * board.
	 */
	private JTextField 
	doubleCutTopZ	= new JTextField(6);

	private JTextField 
	doubleCutBotY = new JTextField(6);

	private JTextField 
	doubleCutBotZ = new JTextField(6);

	//---------------------------------------------------------------------
	private UnitFormat unitFormat;

	//---------------------------------------------------------------------
	private JButton editButton = new JButton("Edit");

	/**
	 * Actuator fields show millimetres. applyActuatorValues parses them, and the setters store a
	 * tenth of the value on the board and in preferences.
	 */
	private LabeledTextField firstActuator  = new LabeledTextField("First", 60, "mm", 35);

	private LabeledTextField secondActuator = new LabeledTextField("Second", 60, "mm", 35);

	private LabeledTextField thirdActuator  = new LabeledTextField("Third", 60, "mm", 35);

	/**
	 * Cached actuator values in board units, -1.0 until refreshFromBoard, loadActuatorDefaults or
	 * a setter fills them. They restore a field whose text does not parse.
	 */
	double firstActuatorValue   = -1.0;

	//-- Passed to the cutting options as the new blade flag
	private boolean useNewBlade = true;

	//-- Machine File Panel
	private UnitComboBox controllerBox;

	/**
	 * Slice view placed in the scrolling center of the panel, with fit-to-window turned off.
	 */
	private SliceEditorPanel machineView;

	/**
	 * Section containers. buildLayout creates each one just before its build method fills it, and
	 * angelWingsPanel exists only when that section's feature check passes.
	 */
	private TitledPanel
	machineParamsPanel, 
	cuttingFileParamsPanel, 
	machineFilePanel,   
	machineSpeedsPanel,
	bladePanel,
	actuatorsPanel,
	angelWingsPanel;

	/**
	 * The constructor reads this from preferences. loadBoardFields then replaces it with the
	 * board's value, and applyChangesForced replaces it with the field text divided by ten.
	 */
	private double machineLength = -1.0;   //-1.0 indicates not initialized from prefs yet
	/**
	 * Passed to CsvOptions.withSmoothing for every cutting file; nothing in this panel changes it.
	 */
	private boolean smoothing = true;

	private JCheckBox newBladeBox   = new JCheckBox("New Blade", true);
	/**
	 * Shown or hidden only through setNewBladeVisible. Selecting it clears useNewBlade through the
	 * listener that buildBladeRow adds.
	 */
	private JCheckBox usePltCodeBox = new JCheckBox("Use Plt Code", false);

	private LabeledTextField 
	railStartAngle = new LabeledTextField("Rail Start  ", 100, "degs", 45);

	private LabeledTextField 
	safetyAngle   = new LabeledTextField("Safety Angle", 90, "degs", 45);

	double secondActuatorValue  = -1.0;

	//---------------------------------------------------------------------------
	//-- When this is true, ignore changes to fields because we are just loading 
	//-- them from the Model.
	//---------------------------------------------------------------------------
	private boolean updatingFields = false;

	/**
	 * North part of the layout, holding the two rows of titled sections that buildLayout builds.
	 */
	private MetalBackgroundPanel scrollContent;

	/**
	 * X and Z field pairs: fieldA is the X column and fieldB the Z column, under the X: and Z:
	 * labels of the Machine Parameters title.
	 */
	private PositionRow tailStop     = new PositionRow("Tail Stop");
	private PositionRow firstStrut   = new PositionRow("First Strut");

	private PositionRow secondStrut  = new PositionRow("Second Strut");
	private PositionRow cutterZPosition  = new PositionRow("Cutter Z Position");
	/**
	 * For this row, fieldA carries the cutter thickness and fieldB the cutter diameter, as
	 * loadBoardFields fills them.
	 */
	private PositionRow cutterThickDiam = new PositionRow("Cutter Thick/Diam");

	double thirdActuatorValue  = -1.0;

	/**
	 * Top and bottom cut counts are shown doubled. loadBoardFields writes the board count times
	 * two, and applyChangesForced stores the text divided by two. A board value of 5 shows as 10,
	 * and a field of 11 stores 5.
	 */
	private LabeledTextField topCuts   = new LabeledTextField("Top Cuts", 120);
	private LabeledTextField topRailCuts   = new LabeledTextField("Top Rail Cuts", 120);
	private LabeledTextField bottomCuts = new LabeledTextField("Bottom Cuts", 120);
	private LabeledTextField botRailCuts = new LabeledTextField("Bot Rail Cuts", 120);

	private LabeledTextField topStringerExtraZ = new LabeledTextField("Top Strgr Extra Z", 120);
	private LabeledTextField botStringerExtraZ = new LabeledTextField("Bot Strgr Extra Z", 110, "mm", 45);

	private LabeledTextField extraThickness = new LabeledTextField("Extra Thickness", 110, "mm", 45);

	/**
	 * Flip assist strut offsets in millimetres. They are multiplied by 0.1 before going into the
	 * board settings, so 25 becomes 2.5.
	 */
	private LabeledTextField strut1Offset = new LabeledTextField("Strut 1 +/- mm.", 120, 12);
	private LabeledTextField strut2Offset = new LabeledTextField("Strut 2 +/- mm.", 120, 12);

	private LabeledTextField topRailEnd   = new LabeledTextField("Top Rail End", 100, "degs", 45);
	private JTextField machineLengthField = new JTextField();

	private double lastTopStringerExtraZ = 0.0;

	private LabeledTextField toTailSpeed = new LabeledTextField("To Tail", 115, "mm/sec", 55);
	private LabeledTextField stringerTopSpeed = new LabeledTextField("Stringer Top", 115, "mm/sec", 55);
	private LabeledTextField stringerBotSpeed = new LabeledTextField("Stringer Bot", 115, "mm/sec", 55);
	private LabeledTextField generalBoardSpeed = new LabeledTextField("General Board Sp", 115, "mm/sec", 55);
	private LabeledTextField railSpeed = new LabeledTextField("Rail Speed", 115, "mm/sec", 55);

	/**
	 * Unit for reading and formatting most length fields; loadBoardFields and applyChangesForced
	 * reset it to MM.
	 */
	private EditorConstants.LengthUnit displayUnit = EditorConstants.LengthUnit.MM;

	//---------------------------------------------------------------------
	// Whether field edits are pending to be applied to the board.
	//---------------------------------------------------------------------
	private boolean applyingChanges = false;

	//-- Allows one warning about a blank file that cannot be loaded
	private boolean warnedMissingBlank = true;

	/**
	 * Fixed width given to both layout rows in buildLayout.
	 */
	protected int scrollUnitIncrement = 800;

	/**
	 * Created by machineStandardSettingsRow only when the machine is enabled. While it is null,
	 * getStandardSettingsText returns fixed text.
	 */
	private MssPanel machineStandardSettings = null;

	//-----------------------------------------------------------------
	//-- Methods
	//-----------------------------------------------------------------

	@Override
	public void applyChanges(boolean reportErrors) {
		// Applies only when a board is open. Validation runs with the folder check and shows its
		// own report. applyChangesForced then runs with range checks but no dialogs, so a rejected
		// field is restored without a second message.
		if (getFrame().getBoard() != null)  {
			// Re-arms the single missing-blank warning that loadBlankSafely may show during this
			// apply.
			warnedMissingBlank = true;
			if (validateParameters(reportErrors, true, false)) {
				applyChangesForced(true, false);
			}
		} else if (reportErrors) {
			// A null message makes showMessage use its default text about needing an open board.
			showMessage(null);
		}
	}

	//
	//  createUnitBox
	//
	private UnitComboBox createUnitBox() {
		return new UnitComboBox();
	}

	//
	//  BoardParamsPanel
	//
	public BoardParamsPanel(ShaperFrame2 frame) {

		// Construction order matters here. The fields are all created by their initializers, and
		// the change listeners are registered before buildLayout, which passes them to the fin
		// cuts panel.
		super(frame);
		controllerBox = createUnitBox();
		setActive(false);
		machineView = new SliceEditorPanel(frame);
		machineView.setFitToWindow(false);
		machineView.setPreferredSize(new Dimension(800, 100));

		unitFormat = getFrame().getUnitFormat();

		// The shared listener must exist before buildLayout, which hands it to FinCutsPanel.
		// Registering the listeners also makes the derived X fields read-only.
		documentListener = createChangeListeners();    
		// Removes the panel itself from its own mouse and mouse-motion listener lists, so it does
		// not handle pointer events on itself.
		this.removeMouseListener(this);
		this.removeMouseMotionListener(this);

		setLayout(new BorderLayout());
		// Parameter sections sit at the top, and the slice view fills the remaining space inside a
		// scroll pane.
		add(scrollContent = new MetalBackgroundPanel(), BorderLayout.NORTH); 
		add(new JScrollPane(machineView,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
				BorderLayout.CENTER);

		scrollContent.setLayout(StripLayout.vertical());
		scrollContent.setBorder(BorderFactory.createEmptyBorder(16, 16, 0, 16));
		buildLayout();
		// Starting machine length taken from preferences. The loadBoardFields call at the end of
		// the constructor replaces it when the frame already has a board.
		machineLength           = PrefKey.MACH_LENGTH.readDouble(ShaperApp.preferences);

		// Each verifier instance is shared by several fields, so its variable name does not limit
		// where it is used. For example, the angle verifier also guards strut, cutter and length
		// fields.
		IntegerInputVerifier countVerifier = new IntegerInputVerifier();
		DoubleInputVerifier angleVerifier       = new DoubleInputVerifier();
		NonNegativeDoubleInputVerifier speedVerifier       = new NonNegativeDoubleInputVerifier();
		DoubleInputVerifier extraZVerifier  = new DoubleInputVerifier();
		topRailEnd.setInputVerifier(							angleVerifier);
		botRailEnd.setInputVerifier(							angleVerifier);
		tailStop.fieldA.setInputVerifier(         angleVerifier);
		tailStop.fieldB.setInputVerifier(         angleVerifier);
		firstStrut.fieldA.setInputVerifier(       angleVerifier);
		firstStrut.fieldB.setInputVerifier(       angleVerifier);
		secondStrut.fieldA.setInputVerifier(      angleVerifier);
		secondStrut.fieldB.setInputVerifier(      angleVerifier);
		cutterZPosition.fieldA.setInputVerifier(       angleVerifier);    
		cutterZPosition.fieldB.setInputVerifier(       angleVerifier);    

		cutterZPosition.fieldB.setInputVerifier(       angleVerifier);    
		cutterThickDiam.fieldA.setInputVerifier(       angleVerifier);    
		cutterThickDiam.fieldB.setInputVerifier(       angleVerifier);    

		topCuts.setInputVerifier(                 countVerifier);    
		bottomCuts.setInputVerifier(              countVerifier);    
		topRailCuts.setInputVerifier(             speedVerifier);
		botRailCuts.setInputVerifier(             speedVerifier);
		railStartAngle.setInputVerifier(          angleVerifier);
		topStringerExtraZ.setInputVerifier(       extraZVerifier); 
		botStringerExtraZ.setInputVerifier(       extraZVerifier);  
		machineLengthField.setInputVerifier(      angleVerifier);    
		stringerTopSpeed.setInputVerifier(        speedVerifier);
		stringerBotSpeed.setInputVerifier(        speedVerifier);
		generalBoardSpeed.setInputVerifier(       speedVerifier);
		railSpeed.setInputVerifier(               speedVerifier);

		machineLengthField.setToolTipText("3707 = 12' , 4010 = 13' , 4925 = 16'  ");
		TooltipHelper.setTooltip(topStringerExtraZ.getLabel(), 
				TooltipHelper.TooltipKey.MPP_TOP_STRINGER_EXTRA_Z);

		TooltipHelper.setTooltip(botStringerExtraZ.getLabel(), 
				TooltipHelper.TooltipKey.MPP_BOT_STRINGER_EXTRA_Z);

		extraThickness.setToolTipText("Extra thickness applied to board.");
		extraThickness.setInputVerifier(      angleVerifier);    
		// The strut offset verifiers take their limits from the flip assist preference keys, with
		// values in millimetres.
		RangeInputVerifier ov1 = new RangeInputVerifier(PrefKey.FLIP_ASSIST_STRUT_1_Y_OFFSET, 
				EditorConstants.LengthUnit.MM, true);
		strut1Offset.setInputVerifier(ov1);    

		RangeInputVerifier ov2 = new RangeInputVerifier(PrefKey.FLIP_ASSIST_STRUT_2_Y_OFFSET, 
				EditorConstants.LengthUnit.MM, true);
		strut2Offset.setInputVerifier(ov2);    

		String tooltip = ErrorMessages.getFormattedErrorMessage(ErrorMessages.ANGEL_WING_START_ANGLE, (int) PrefKey.ANGEL_WING_ANGLE.getMin(),
				(int) PrefKey.ANGEL_WING_ANGLE.getMax());
		angelWingAngle.getTextField().setToolTipText(tooltip);
		angelWingAngle.setToolTipText(tooltip);
		angelWingAngle.setInputVerifier(angleVerifier);

		// The distance limits are multiplied by ten so the tooltip reads in the field's
		// millimetres. applyChangesForced and validateParameters divide the field by ten before
		// comparing it with the same key.
		tooltip = ErrorMessages.getFormattedErrorMessage(ErrorMessages.ANGEL_WING_DISTANCE, (int) (10.0 * PrefKey.ANGEL_WING_DISTANCE.getMin()),
				(int) (10.0 * PrefKey.ANGEL_WING_DISTANCE.getMax()));
		angelWingDistance.getTextField().setToolTipText(tooltip);
		angelWingDistance.setToolTipText(tooltip);
		angelWingDistance.setInputVerifier(angleVerifier);

		tooltip = ErrorMessages.getFormattedErrorMessage(ErrorMessages.ANGEL_WING_END_ANGLE, (int) PrefKey.SAFETY_ANGLE.getMin(),
				(int) PrefKey.SAFETY_ANGLE.getMax());
		safetyAngle.getTextField().setToolTipText(tooltip);
		safetyAngle.setToolTipText(tooltip);
		safetyAngle.setInputVerifier(speedVerifier);

		// When the model announces a new board, the fields are reloaded and the cached values
		// refreshed. The blank file Select button fires this same event after it loads a blank.
		frame.getBoardModel()
		.addPropertyChangeListener("newBoardSet", 
				new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				loadBoardFields(getOtherBoard());
				refreshFromBoard();
			}
		});

		this.loadBoardFields();
	}

	public void showSaveError(String msg) {

		// applyChangesForced shows this for the one field that stopped the update.
		// validateParameters also shows it for unreadable angel wing distance or rail angle text.
		JOptionPane.showMessageDialog(this, 
				"MSS parameter errors" + "\n" + "\n" +
						msg
						, "Unable to save", JOptionPane.ERROR_MESSAGE);

		this.repaint();

	}

	//
	//  labelledRow
	//
	private PaintPanel labelledRow(String msg, JComponent val) {
		// Plain horizontal strip holding a label followed by the given component.
		PaintPanel row = new PaintPanel(StripLayout.horizontal());
		row.setOpaque(false);
		row.setBorder(null);
		row.add(new JLabel(msg));
		row.add(val);
		return row;
	}

	//
	//  checkScaledRange
	//
	private boolean checkScaledRange(double d, double factor, double lower,
			double upper, String msg, Vector<String> errors) {
		// The value is scaled before the comparison, so callers pass limits already in scaled
		// units. For example, a tail stop of 120.0 with factor 10 is tested as 1200.0 against
		// limits that were also multiplied by ten. A failure adds one message and returns false.
		boolean ok = true;
		try {
			ok = checkRange(d * factor, lower, upper, 
					"Value of field " + msg + " must be between "+ lower 
					+ " and " + upper , errors); 
		} catch (NumberFormatException nfe) {
			errors.add("Invalid Number in field :" + msg);
		}
		return ok;
	}

	//
	//  checkParsedRange
	//
	private boolean checkParsedRange(String str, double factor, double lower,
			double upper, String msg, Vector<String> errors) {

		// Parses the text, scales it and range-checks it like checkScaledRange. Text that does not
		// parse adds an invalid-number message while the returned flag stays true.
		boolean ok= true;
		try {
			double val = Double.parseDouble(str);
			ok = checkRange(val * factor, lower, upper, 
					"Value of field " + msg + " must be between "+ lower 
					+ " and " + upper , errors); 
		} catch (NumberFormatException nfe) {
			errors.add("Invalid Number in field :" + msg);
		}
		return ok;
	}

	//
	//  checkIntRange
	//
	private boolean checkIntRange(String str, int lower, int upper,
			String msg, Vector<String> errors) {
		// Unlike the double versions, an unparsable integer adds a message and also returns false.
		// Decimal text such as 12.5 counts as unparsable.
		boolean ok;
		try {
			int val = Integer.parseInt(str);
			ok = checkRange(val, lower,upper,  
					"Value of " + msg + " must be between "+ lower 
					+ " and " + upper, errors); 
		} catch (NumberFormatException nfe) {
			errors.add("Invalid Number in field :" + msg);
			ok = false;
		}
		return ok;
	}

	//
	//  checkRange
	//
	//  @return whether value was within range
	//	  
	private boolean checkRange(double value, double lower, 
			double upper, String msg, Vector<String>errors ) {
		// Bounds are inclusive: a value is rejected only when it is strictly below lower or above
		// upper, and only then is the message appended.
		boolean ok = true;
		if (value < lower || value > upper) {
			errors.add(msg); 
			ok = false;
		}
		return ok;
	}

	private TitledPanel machineStandardSettingsRow() {
		TitledPanel row = new TitledPanel("Machine Standard Settings",
				Theme.shadowColor, Theme.shadowClear);

		// The panel is kept in a field so that getStandardSettingsText can serialize it later.
		this.machineStandardSettings = new MssPanel(this);
		MssPanel mss = this.machineStandardSettings;
		new PaintPanel(StripLayout.vertical()).add(mss);
		row.add(mss);
		return row;
	}

	//
	//  buildBoardSettings
	//
	public CsvOptions buildBoardSettings() {
		// Requires a current board. The back machine takes the board and the front machine takes
		// its tail board, which can be null, as writeCuttingFiles allows.
		Board board = getOtherBoard();

		CsvOptions so = new CsvOptions();
		so.withBackMachine(board);
		so.setFrontMachine(board.getTailBoard()); 
		return so;
	}

	//
	//  logBoardSettings
	//
	public void logBoardSettings(String prefix, Board board) {
		String indent = "       ";

		// Logged at FINER, so nothing appears unless the logger level allows it. Each line pairs a
		// board value with the matching field text.
		ShaperApp.logger.finer(prefix);

		ShaperApp.logger.finer(indent + "AW DblCutBotStringer | "
				+ "Board " + board.isDoubleCutStringer()
				+ " " + "Fld:[" + doubleCutBotStringerBox.isSelected() + "]" );

		ShaperApp.logger.finer(indent + "DblCutStringer | "
				+ "Board " + board.isDoubleCutStringer()
				+ " " + "Fld:[" + doubleCutStringerBox.isSelected() + "]" );

		ShaperApp.logger.finer(indent + "BotStringerExtraZ | "
				+ "Board " + board.getBotStringerExtraZ()
				+ " " + "Fld=[" + botStringerExtraZ.getText() + "]" );

		ShaperApp.logger.finer(indent + "AWAngle | "
				+ "Board " + board.getAngelWingAngle()
				+ " " + "Fld:" + angelWingAngle.getText() );

		ShaperApp.logger.finer(indent + "AWDIst | "
				+ "Board " + board.getAngelWingDistance()
				+ " " + "Fld:" + angelWingDistance.getText() );

		ShaperApp.logger.finer(indent + "safetyAngle | "
				+ "Board " + board.getSafetyAngle()
				+ " " + "Fld:" + safetyAngle.getText() );

		ShaperApp.logger.finer(indent + "machineFilePath "
				+ board.getMachineFolder());

	}  

	public String getBlankFileName() {
		return blankFileField.getText().trim();
	}

	public void editDoubleCut() {
		// Opens the dialog only when a board is open and the double cut license is present;
		// otherwise it returns without a message.
		Board board = this.getOtherBoard();
		if (board == null) return;

		if (! ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT)) {
			return;
		}

		openDoubleCutDialog();

	}

	public Outline getBoardInfo() { return null;}

	//
	//  getMachineView
	//
	public SliceEditorPanel getMachineView() {
		return machineView;
	}

	//
	//  getStandardSettingsText
	//
	public String getStandardSettingsText() {
		String text = "MSS not enabled";
		// The JSON text comes from the MSS panel, which exists only when the machine is enabled.
		if (machineStandardSettings != null ) {
			MssIO mio = new MssIO(machineStandardSettings);
			text= mio.toJsonString();
		}
		return text;
	} 

	//
	//  buildCoordSettings
	//
	//  Machine Standard Settings that have to do with the board Coordinate System
	//
	public MssSettings buildCoordSettings() {
		MssSettings ms  = new MssSettings();
		try
		{
			// Fields are parsed in order, so a bad value leaves it and every later setting unset
			// by this method, while earlier ones stay set.
			ms.setTailStopX(Double.parseDouble(tailStop.fieldA.getText()));
			ms.setExtraThickness(Double.parseDouble(extraThickness.getText()));

			// Strut offsets are millimetre text; the 0.1 factor turns 25 into 2.5 for the
			// settings.
			double factor = 0.1;
			ms.setFlipAssistStrut1Offset(factor * Double.parseDouble(strut1Offset.getText()));
			ms.setFlipAssistStrut2Offset(factor * Double.parseDouble(strut2Offset.getText()));
			ms.setAlignmentCuts(flipAssistBox.isSelected());
		} 
		catch (NumberFormatException nfe) {
			//-- Unparsable fields leave the settings incomplete
		}

		return ms;
	}

	//
	//  extraZErrorMessage
	//
	private String extraZErrorMessage() {
		// Formats plus and minus EXTRA_Z_LIMIT with the MM unit, matching the limits that
		// setStringerExtraZ applies.
		return "The Extra Z must be between "
		+ UnitFormat.formatValue(-EXTRA_Z_LIMIT, EditorConstants.LengthUnit.MM)
		+ " and "
		+ UnitFormat.formatValue(+EXTRA_Z_LIMIT, EditorConstants.LengthUnit.MM)
		+ ".";
	}

	//
	//  isNewBladeVisible
	//
	public boolean isNewBladeVisible() {
		// Reports whether the Use Plt Code box is visible, which setNewBladeVisible controls.
		return usePltCodeBox.isVisible();
	}

	//
	//  isApplyingChanges 
	//
	public boolean isApplyingChanges() {
		return applyingChanges;
	}

	//
	//  comboRow
	//
	public PaintPanel comboRow(String msg, JComboBox<?> val, int labelWidth) {

		PaintPanel row = new PaintPanel(new BorderLayout());
		row.setOpaque(false);
		// The label's preferred width is pinned to labelWidth, so combo boxes in several rows
		// start at the same X.
		JLabel lbl =new JLabel(msg) {

			@Override
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				size.width = labelWidth;
				return size;
			}
		};

		row.add(lbl, BorderLayout.WEST);
		lbl.setForeground(Theme.textDark);
		row.add(val);
		return row;
	}	

	private void writeCuttingFileA(Board board, String fileName) {

		// Cuts the name at its first .brd, so fish.brd becomes fish. A name that starts with .brd,
		// at index 0, is left whole.
		int extPos = fileName.indexOf(".brd");
		if (extPos > 0 ) {
			fileName = fileName.substring(0, extPos);
		}
		String machineFolder = this.machineFileFolderField.getText();

		// Exports to the folder text as typed, without the checks that writeCuttingFiles makes.
		// The writer's message goes to the status bar and, when the frame shows dialogs, to a
		// message box.
		Exporter exporter = new SageWriter(board, fileName, machineFolder);
		exporter.export();
		String msg = exporter.getMessage();

		getFrame().setStatus(msg);
		if (getFrame().isShowingDialogs()) {
			JOptionPane.showMessageDialog(getFrame(), msg);
		}
	}

	private void writeCutterCentersFile(Board board, String fileName) {

		int extPos = fileName.indexOf(".brd");
		if (extPos > 0 ) {
			fileName = fileName.substring(0, extPos);
		}
		String machineFolder = this.machineFileFolderField.getText();

		new CutterCenterCsvWriter(board, fileName, machineFolder);
		// Writes the cutter centre file into the folder field's directory and reports the writer's
		// message like the other single-writer exports.
		Exporter exporter = new CutterCenterCsvWriter(board, fileName, machineFolder);
		exporter.export();
		String msg = exporter.getMessage();

		getFrame().setStatus(msg);
		if (getFrame().isShowingDialogs()) {
			JOptionPane.showMessageDialog(getFrame(), msg);
		}
	}

	//
	//  writeGcodeFromHullFile
	//
	private void writeGcodeFromHullFile(Board board, String fileName) {

		int extPos = fileName.indexOf(".brd");
		if (extPos > 0 ) {
			fileName = fileName.substring(0, extPos);
		}
		String machineFolder = this.machineFileFolderField.getText();

		// Same flow as the other single-writer exports, using the hull-based DNC writer.
		Exporter exporter = new DncHullWriter(board, fileName, machineFolder);
		exporter.export();
		String msg = exporter.getMessage();

		getFrame().setStatus(msg);
		if (getFrame().isShowingDialogs()) {
			JOptionPane.showMessageDialog(getFrame(), msg);
		}
	}

	//
	//  angelWingDistancePath
	//
	//  Single {start, end, speed} segment beyond the board's max X, or null.
	//
	private double[][] angelWingDistancePath(Board board) {
		// The speed comes from the preference default, not from any field.
		int speed = PrefKey.ANGEL_WING_SPEED.getDefaultInt();

		double[][] angelWingDistancePath = null;

		String maxWingText = this.maxWingX.getText().trim();

		// Returns null when the field is blank or holds a value that is not positive. Text that is
		// not a number throws NumberFormatException, which writeCuttingFiles catches as a
		// RuntimeException.
		if (maxWingText.length() > 0) {
			double max = Double.parseDouble(maxWingText);
			if (max > 0.0 ) {
				// The board's maximum X times ten puts it in the field's millimetres. With a
				// maximum X of 180.0 and a field of 50, maxX is 1800, start is 1800 and end is
				// 1850. Dividing by ten gives the segment {180.0, 185.0, speed}.
				double maxX = board.getBoardMax()[0] * 10.0;

				double end = 0.0;

				double start = 0.0;

				if (maxWingText.length() > 0) {

					double dist = max;
					start =  end + maxX;
					end = end + maxX + dist;

				}
				start /= 10.0;
				end /= 10.0;

				angelWingDistancePath = new double[1][];
				angelWingDistancePath[0] = new double[] {start, end, speed};
			}
		}

		return angelWingDistancePath;
	}

	//
	//  writeDncAndSimulation
	//
	private void writeDncAndSimulation(Board board, String fileName) {

		int extPos = fileName.indexOf(".brd");
		if (extPos > 0 ) {
			fileName = fileName.substring(0, extPos);
		}

		String msg = "Wrote DNC & Simulation File(s)" + SystemUtils.LINE_SEPARATOR;

		long t0 = System.currentTimeMillis();
		ShaperApp.logInfo(new Object[] {"Writing DNC Files..."});
		// Writes the DNC cutting files first, with the curvature check on and no summary dialog,
		// then the simulation files under the same name.
		writeCuttingFiles(board, fileName, true, false);
		long t1 = System.currentTimeMillis();

		String msgDnc = "Elapsed Time (DNC):"; 
		msgDnc += DurationFormatUtils.formatDurationHMS(t1 - t0);

		msg = msg + msgDnc;  

		String machineFolder = this.machineFileFolderField.getText();

		Exporter exporter = new PathTarget(board, fileName, machineFolder);
		ShaperApp.logInfo(new Object[] {"Writing Simulation Files..."});
		exporter.export();

		long t2 = System.currentTimeMillis();

		msg += SystemUtils.LINE_SEPARATOR;  
	
		String msgDncSimulation = "Elapsed Time (DNC & Simulation):"; 
		// This second duration is measured from t0, so it includes the DNC time: 5 s of DNC plus 3
		// s of simulation reports 8 s.
		msgDncSimulation += DurationFormatUtils.formatDurationHMS(t2 - t0);

		msg += msgDncSimulation;  

		getFrame().setStatus(msg);

		if (getFrame().isShowingDialogs()) {
			JOptionPane.showMessageDialog(getFrame(), msg);
		}
	}

	//
	//  writeCuttingSimulation
	//
	private void writeCuttingSimulation(Board board, String fileName) {

		int extPos = fileName.indexOf(".brd");
		if (extPos > 0 ) {
			fileName = fileName.substring(0, extPos);
		}
		String machineFolder = this.machineFileFolderField.getText();

		// Same flow as the other single-writer exports, using the simulation writer.
		Exporter exporter = new SimulationCsvWriter(board, fileName, machineFolder);
		exporter.export();
		String msg = exporter.getMessage();

		getFrame().setStatus(msg);
		if (getFrame().isShowingDialogs()) {
			JOptionPane.showMessageDialog(getFrame(), msg);
		}

	}

	//
	//  writeCuttingFiles
	//
	@SuppressWarnings("rawtypes")
	private void writeCuttingFiles(Board board, String filename, 
			boolean checkForCurvature,
			boolean showSummary) {

		// Field values are pushed into the frame's board first, with range checks and error
		// dialogs, so the files reflect what the panel shows. This happens before the null check
		// on the passed board.
		setApplyingChanges(true);
		applyChangesForced(true, true);

		if (board == null) return;

		// Actuator fields are parsed again and saved to the current board and to preferences.
		applyActuatorValues();

		// Without the machine registry flag, only .brx boards are accepted.
		if (!board.isBrx()) {
			if (!ShaperApp.registry.isMachineEnabled()){
				getFrame().showError("Error. Only .brx files can be processed.");
				return;
			}
		}

		// A cutter diameter below the preference minimum stops here, before any file is opened.
		if (board.getCutterDiameter() < PrefKey.CUTTER_DIAM.getMin()) {
			getFrame().showError("Error. Cutter Diameter must be a positive number. "
					+ "No files were made.");
			return;
		}

		// Any nonzero global error code blocks output, and the code is appended to the message.
		if (ErrorCheck.getErrorCode() != 0 ) {
			getFrame().showError("Error 4220"
					+ "-"+ ErrorCheck.getErrorCode()
					+ ": unable to make cutting files");
			return;
		}

		// ===============================================
		//
		//  Check board length
		//
		if ((board.getBoardMax()[0] - board.getBoardMin()[0] + board.getOffset()) > machineLength) {
			if (ShaperApp.isLicensed(FeatureFlag.OVERSIZE_CUTS)) {
				board.setMachineLength(machineLength);
				getFrame().showError("This board is too long for your machine. "
						+ "We will cut all but the nose.");

			} else {
				getFrame().showError("This board is too long for your machine. "
						+ "Contact us about special software for extra long boards.");
				return;

			}
		}
		List curvatureWarnings = null;

		if (checkForCurvature) {
			// The curvature check gets the cutter radius. Its result list, when not null, holds
			// the slice at index 0 and a {y, z} pair at index 1.
			curvatureWarnings = board.findCurvatureWarnings(board.getCutterDiameter()/2);
		}

		if (curvatureWarnings != null){
			double coord[] = (double[])curvatureWarnings.get(1);
			String y = UnitFormat.formatValue(coord[0], getFrame().getLengthUnit());
			String z = UnitFormat.formatValue(coord[1], getFrame().getLengthUnit());
			String msg = "Warning. Too much curvature on slice "
					+ curvatureWarnings.get(0)
					+ " near y = " + y
					+ ", z = " + z;
			getFrame().showError(msg);
			ShaperApp.logger.warning(msg);
		}

		// Drops the last extension and places the name in the board's machine folder, so fish.brd
		// becomes fish in that folder. _bf is appended when the frame's board is not top first.
		String fn = filename;
		int idx0 = fn.lastIndexOf('.');
		if (idx0 != -1 ) {
			fn= fn.substring(0,idx0);
		}
		String filepath = new File(board.getMachineFolder(), fn).getPath();

		if (!getFrame().getBoard().isTopFirst()) {
			filepath = filepath + "_bf";
		}

		// topFirst flips between the two writeSide calls. When the second side throws
		// BoardCoordException, the message therefore names the bottom.
		boolean topFirst = true;

		try {

			boolean nose=noseBox.isSelected();
			boolean tail=tailBox.isSelected();

			boolean flipAssist =  flipAssistBox.isSelected();

			// Fin cuts are written only when the fin cuts panel exists and is enabled.
			boolean finCuts = (this.finCutsPanel != null)
					&& finCutsPanel.isEnabled();

			boolean hardRail = hardRailBox.isSelected();

			String lineSep = System.getProperty("line.separator");

			//---------------------------------------------------------
			// Strut 1 & 2 Offsets: When Flip Assist is enabled
			//---------------------------------------------------------
			double strut1 = UnitFormat.toCentimeters(strut1Offset.getText(), 
					LengthUnit.MM);
			// Both strut offsets reach the writer in centimetres, whether or not flip assist is
			// selected.
			double strut2 = UnitFormat.toCentimeters(strut2Offset.getText(), 
					LengthUnit.MM);

			double[][] angelWingDistancePath = angelWingDistancePath(board);
			
			// Options are built fresh on every run; the filename already carries the folder and
			// any _bf suffix.
			CsvOptions options = new CsvOptions();
			options.setFileName(filepath).withBackMachine(board)
					.withNewBlade(useNewBlade).withNose(nose).withTail(tail)
					.withFlipAssist(flipAssist).withFinCuts(finCuts)
					.withStrut1Offset(strut1).withStrut2Offset(strut2)
					.withSmoothing(smoothing).withAngelWing(angelWingDistancePath)
					.withHardRail(hardRail);

			// The factory picks the writer from the options. Only a Slicer reports a concavity
			// start, and a positive one produces a warning while the files are still written.
			CodeSink ps = WriterFactory.create(options);
			if (ps instanceof Slicer) {
				double concavityStart = ((Slicer) ps).getConcavityStart();
				if (concavityStart > 0.0) {
					NumberFormat nf = NumberFormat.getNumberInstance();
					nf.setMaximumFractionDigits(3);

					ShaperApp.logger.severe("Too  much concavity on the bottom starting at " + concavityStart + ".");
					getFrame().showError("Too  much concavity on the bottom starting at " + nf.format(concavityStart) 
					+ " cm. " + "\n" 
					+ "Blade cannot accurately cut board between this point and the tail. " + "\n" 
					+ "Consider adding a slice near the tail to flatten out the concave.");
				}
			}
			ps.setDebugging(false);

			// Writes the top side first and then the other side with the same writer. The writer's
			// collected output is added to the summary below.
			ps.writeSide(topFirst);
			StringBuilder output = new StringBuilder();
			Machine machine = (Machine) ps;

			topFirst = !topFirst;
			ps.writeSide(topFirst);

			output.append(lineSep);
			output.append(machine.getOutput());

			String successMsg = "Files written to: " + lineSep + board.getMachineFolder() + lineSep + " at  " + getFrame().getTimestamp();

			// Blank details are reported only when the board sits in a blank, that is, when it has
			// a tail board. With a tail board offset of 250, a board offset of 10 and a board
			// length of 200, the nose distance is 250 - 10 - 200 = 40.
			if (board.getTailBoard() != null) {
				double boardLength = board.getBoardMax()[0] - board.getBoardMin()[0];
				double noseDistance = board.getTailBoard().getOffset() - board.getOffset() - boardLength;

				String sBoardLength = UnitFormat.formatValue(
						boardLength , getFrame().getLengthUnit()
						);

				String sNoseDistance = UnitFormat.formatValue(
						noseDistance, getFrame().getLengthUnit()
						);

				ShaperApp.logger.fine("Board in blank tailOffset: " + sBoardLength);

				successMsg = successMsg + 
						lineSep + "Board in blank x start: " + sBoardLength + 
						lineSep + "Nose Distance: " +  sNoseDistance;

				successMsg = successMsg + lineSep + output.toString();
			}

			ShaperApp.logger.info("Success writing cutting file to:" + filepath);
			getFrame().setStatus(successMsg);

			// The summary dialog needs both the frame's dialog setting and showSummary;
			// writeDncAndSimulation turns showSummary off.
			if (getFrame().isShowingDialogs() && showSummary) {
				JOptionPane.showMessageDialog(getFrame(), successMsg);
			}
		}

		catch (ContourException ce) {
			// Contour errors reach the frame's bad point display only when the board recorded
			// error slices or points; otherwise nothing is reported.
			List slices = getOtherBoard().getErrorSlices();
			List points = getOtherBoard().getErrorPoints();

			if (slices.size() > 0 || points.size() > 0) {
				getFrame().checkBadPoints(slices, points);
			}
		}

		catch (IOException fnf) {
			// Any I/O failure while writing gets one dialog and the same text in the status bar.
			String msg = "Error creating machine file." 
					+ " Diameter, Machine output folder or something else is wrong.";
			this.showErrorDialog("Unable to write machine file", msg); 
			getFrame().setStatus(msg);
		}

		catch (BoardCoordException bce) {
			String msg = "Unable to write machine file for "
					+ (topFirst ? "top" : "bottom")
					+ ". " +  "Ensure that both struts are under the board.";

			ShaperApp.logger.severe("BoardCoord Error writing cutting file: " + bce.getLocalizedMessage());

			this.showErrorDialog("Error writing machine file", msg); 
		}

		catch (RuntimeException ex) {
			// Any other runtime failure, such as an unparsable maximum wing X, is logged with a
			// formatted stack trace and shown in the status bar.
			String fullMessage = ex.getLocalizedMessage()
					+ ShaperApp.LINE_SEPARATOR
					+ ShaperApp.formatStackTrace(ex, 10, "     ");

			ShaperApp.logger.severe("Error writing cutting file: " 
					+ fullMessage);
			getFrame().setStatus("Runtime exception. One of your fields is messed up."
					+ fullMessage);
		}

	}

	private void makeCuttingFile(File file) {
		try {
			// Loads the board from disk and writes its files without the curvature check but with
			// a summary. Any exception is logged and shown, and the batch moves on to the next
			// file.
			Board board = BoardReader.load(file);
			writeCuttingFiles(board, file.getName(), false, true);
		} catch (Exception e){
			ShaperApp.logExceptionWithMessage(e, "Unable to make cutting files");
			JOptionPane.showMessageDialog(this, e.toString(), "Exception, skipping", 
					JOptionPane.ERROR_MESSAGE);
		}

	}

	//
	//  showDoubleCutDialog
	//
	private void showDoubleCutDialog() {

		// The dialog is modal, so the setVisible call in openDoubleCutDialog blocks until OK or
		// Cancel disposes it.
		editDialog = new JDialog(frame, true);
		editDialog.setTitle(
				"Set Double Cut Y and Z Parameters");

		editDialog.getContentPane().setLayout(new BorderLayout());
		editDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Fields are refreshed from the board, in millimetres, before the dialog is laid out.
		this.loadExtraThicknessFields();

		new JPanel();
		JPanel buttonPanel = new JPanel();
		JPanel topPanel = new JPanel();
		topPanel.add(new JLabel("Top:  \u0394Y " ));
		topPanel.add(doubleCutTopY);
		topPanel.add(new JLabel(" mm " +
				"      \u0394Z " ));
		topPanel.add(doubleCutTopZ);
		topPanel.add(new JLabel(" mm " ));

		JPanel botPanel = new JPanel();
		botPanel.add(new JLabel("Bot:  \u0394Y " ));
		botPanel.add(doubleCutBotY);
		botPanel.add(new JLabel(" mm " +
				"      \u0394Z " ));
		botPanel.add(doubleCutBotZ);
		botPanel.add(new JLabel(" mm " ));

		JButton cancelButton = new JButton("Cancel");

		cancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				editDialog.dispose();
			}
		});
		JButton okButton = new JButton("OK");

		okButton.addActionListener(new ActionListener()   
		{
			@Override
			public void actionPerformed(ActionEvent ae){

				boolean success=true;
				double topY = 0.0;
				double topZ = 0.0;

				double botY = 0.0;
				double botZ = 0.0;

				try {
					// Each value is converted from millimetre text; a single bad number skips all
					// four.
					topY = UnitFormat.toCentimeters(doubleCutTopY.getText(), LengthUnit.MM);
					topZ = UnitFormat.toCentimeters(doubleCutTopZ.getText(), LengthUnit.MM);

					botY = UnitFormat.toCentimeters(doubleCutBotY.getText(), LengthUnit.MM);
					botZ = UnitFormat.toCentimeters(doubleCutBotZ.getText(), LengthUnit.MM);
				}
				catch (NumberFormatException nfe){
					success=false;
				}

				if (success) {
					String lineSep = System.getProperty("line.separator");
					// Limits are in centimetres: Y from -2 to 2 and Z from -2 to 4, which the
					// message states in millimetres. A top Z of 45 mm gives 4.5 and rejects all
					// four values.
					if ((topY >  2) || (topY < -2) 
							|| (topZ > 4) || (topZ < -2)
							|| (botY > 2) || (botY < -2) 
							|| (botZ > 4) || (botZ < -2)
							) {
						getFrame().showError(
								"Error. " + lineSep 
								+ "Y values must be between " 
								+ -20.0
								+ " mm. and " 
								+ 20.0
								+ " mm." + ", " + lineSep + "Z values between "
								+ -20.0
								+ " mm. and "
								+ 40.0
								+ " mm.")
								;
					} else {
						// Values are written only when all four pass, and the dialog closes in
						// every case.
						getOtherBoard().setDblCutTopY(topY);
						getOtherBoard().setDblCutTopZ(topZ);

						getOtherBoard().setDblCutBotY(botY);
						getOtherBoard().setDblCutBotZ(botZ);
					}
				} else {
					getFrame().showError("Error. Bad number format.");
				}

				editDialog.dispose();
			}
		});

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		editDialog.getContentPane().add("North",topPanel);
		editDialog.getContentPane().add("Center",botPanel);
		editDialog.getContentPane().add("South",buttonPanel);

		Dimension screenSize =
				Toolkit.getDefaultToolkit().getScreenSize();
		// Places the dialog one fifteenth of the way across and two fifths of the way down the
		// screen.
		int x = screenSize.width * 1 / 15;
		int y = screenSize.height * 2 / 5;
		editDialog.setLocation(x,y);

		editDialog.pack();
		editDialog.validate();

	}

	//
	//  makeCuttingFiles
	//
	public void makeCuttingFiles(List<File> boardFiles) {
		// The status line shows the file count with singular or plural wording, then the files are
		// processed one at a time in list order.
		getFrame().setStatus("Making cutting files for " 
				+ boardFiles.size() 
				+ (boardFiles.size() == 1 ? " board" :" boards"));

		for (File file : boardFiles) {
			makeCuttingFile(file);
		}
	}

	//
	//  showErrorDialog
	//
	private void showErrorDialog(String title, String msg) {
		JOptionPane.showMessageDialog(this, msg, 
				title, JOptionPane.ERROR_MESSAGE);
	}	

	//-------------------------------------------------------------------------
	// showErrorList
	//-------------------------------------------------------------------------
	private void showErrorList(String title, Vector<String> list) {
		// Passing an array as the message makes the option pane show one line per entry.
		String[] data = list.toArray(new String[0]);
		JOptionPane.showMessageDialog(this, data, title, JOptionPane.ERROR_MESSAGE);
	}

	//-------------------------------------------------------------------------
	// showWarningList
	//-------------------------------------------------------------------------
	private void showWarningList(String title, Vector<String> list) {
		String[] data = list.toArray(new String[0]);
		JOptionPane.showMessageDialog(this, data, title, JOptionPane.WARNING_MESSAGE);
	}

	//---------------------------- PANEL LOGIC ----------------------------------
	//-------------------------------------------------------------------------
	// Refresh Parameters from Model.
	//-------------------------------------------------------------------------
	private void refreshFromBoard() {

		// Works on getOtherBoard and does nothing when there is no board.
		Board board = getOtherBoard();
		if (board == null) return;

		// Cached values are refreshed before the fields, so a later bad entry can be restored from
		// them.
		lastTopStringerExtraZ = board.getTopStringerExtraZ();
		lastBotStringerExtraZ = board.getBotStringerExtraZ();

		firstActuatorValue  = board.getFirstActuatorX();

		secondActuatorValue = board.getSecondActuatorX();

		thirdActuatorValue  = board.getThirdActuatorX();

		warnedMissingBlank = true;

		// Raised so the text changes below do not mark the frame modified; it is lowered again at
		// the end.
		updatingFields = true;

		// Machine length comes from the cached value here, not from the board.
		machineLengthField.setText(UnitFormat.formatValue(machineLength,      
				EditorConstants.LengthUnit.MM));

		firstActuator.setText (UnitFormat.formatValue(firstActuatorValue ,
				EditorConstants.LengthUnit.MM));

		secondActuator.setText(UnitFormat.formatValue(secondActuatorValue,
				EditorConstants.LengthUnit.MM));

		thirdActuator.setText(UnitFormat.formatValue(thirdActuatorValue,
				EditorConstants.LengthUnit.MM));

		// Double cut values and the stringer extra Z fields are reloaded only under the double cut
		// license; without it, the check box is cleared.
		if (ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT)) {
			doubleCutStringerBox.setSelected(board.isDoubleCutStringer());
			this.loadExtraThicknessFields();	
			loadBoardExtras(board);
		} else {
			doubleCutStringerBox.setSelected(false);
		}

		double extraThickness = board.getSettings().getExtraThickness();
		this.extraThickness.setText(UnitFormat.formatValue(extraThickness,
				EditorConstants.LengthUnit.MM));

		boolean flipAssist = board.getSettings().isAlignmentCuts();
		flipAssistBox.setSelected(flipAssist);

		boolean finCutsFlag = board.getSettings().isFinCuts();

		if (this.finCutsPanel != null) {
			this.finCutsPanel.setEnabled(finCutsFlag);
		}

		controllerBox.setSelectedItem(board.getControllerName());
		// A new listener is added on each refresh, so repeated board loads call setApplyingChanges
		// once per past refresh; only a flag is set, so duplicates are harmless.
		controllerBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				setApplyingChanges(true);
			} 
		});	

		if (ShaperApp.isLicensed(FeatureFlag.HARD_RAIL_NOSE_SLICE)) {
			board.isHardRailNose();
			hardRailBox.setSelected(board.isHardRailNose());
		}

		if (ShaperApp.isLicensed(FeatureFlag.SLOW_NEAR_TAIL_WINGS)) {
			board.getMaxWingX();
			maxWingX.setText(UnitFormat.formatValue(board.getMaxWingX(),this.displayUnit));
		}

		updatingFields = false;

	}

	//
	//  applyActuatorValues
	//
	public void applyActuatorValues(){

		// Each actuator is handled on its own. Bad text shows an error and restores the cached
		// value, while the other actuators still apply. A field of 1200 is stored as 120.0.
		double value   = -1.0;

		// FIRST
		boolean ok = true;

		try {
			value = UnitFormat.parseLength(firstActuator.getText());
		}
		catch (NumberFormatException nfe){
			ok=false;
			getFrame().showError("Invalid Number in First Actuator");
			firstActuator.setText(UnitFormat.formatValue(firstActuatorValue,
					EditorConstants.LengthUnit.MM));
			repaint();
		}
		if (ok){
			// The setters write to getOtherBoard, so a board must be open when this runs.
			setFirstActuator(value);
		}

		// SECOND
		value = -1.0;
		ok = true;

		try {
			value = UnitFormat.parseLength(secondActuator.getText());  
		}
		catch (NumberFormatException nfe){
			ok=false;
			getFrame().showError("Invalid Number in Second Actuator");
			secondActuator.setText(UnitFormat.formatValue(secondActuatorValue,
					EditorConstants.LengthUnit.MM));
			repaint();
		}
		if (ok){
			setSecondActuator(value);
		}

		// THIRD
		value = -1.0;
		ok = true;

		try {
			value = UnitFormat.parseLength(thirdActuator.getText());  
		}
		catch (NumberFormatException nfe){
			ok=false;
			getFrame().showError("Invalid Number in Third Actuator");
			thirdActuator.setText(UnitFormat.formatValue(thirdActuatorValue,
					EditorConstants.LengthUnit.MM));
			repaint();
		}
		if (ok){
			setThirdActuator(value);
		}
	}

	public void loadActuatorDefaults() {

		// Only the cached values change; the fields and the board keep their contents until a
		// refresh or load.
		firstActuatorValue   = MssPrefs.getFirstActuatorX();    

		secondActuatorValue = MssPrefs.getSecondActuatorX();

		thirdActuatorValue   = MssPrefs.getThirdActuatorX();    

	}

	//
	//  storeCheckboxes
	//
	public void storeCheckboxes(Board board) {
		// Copies the nose and tail check boxes to the board's enable flags.
		board.setNoseEnabled(noseBox.isSelected());
		board.setTailEnabled(tailBox.isSelected());
	}

	//
	//  saveMachineSettings
	//
	@Override
	public void saveMachineSettings() {
		// Uses getOtherBoard; when there is no board, nothing happens.
		saveMachineSettings(getOtherBoard());
	}

	//
	//  saveMachineSettings
	//
	public void saveMachineSettings(Board board) {
		if (board != null ) {
			// Applies every MssPrefs key to the board, the same call that setDefaultValues uses to
			// fill a new Board.
			MssPrefs.applyMssSettings(MssPrefs.allKeys(), board);
		}
	}	

	//
	//  loadMssSettings
	//
	@Override
	public void loadMssSettings() {

		// Without a board, a throwaway Board receives the settings so the fields can still be
		// filled.
		Board board = this.getOtherBoard();
		if (board == null) {
			board = new Board();
		}

		saveMachineSettings(board);
		loadBoardFields(board);

		// Marks the loaded values as pending so the next apply writes them to the board.
		setApplyingChanges(true);
	}

	/**
	  *  Double Cut Y Z feature.
	  */
	public void toggleDoubleCutStringer(ItemEvent e)  {
		if (getOtherBoard() == null) return;

		// Only SELECTED and DESELECTED events change the flag.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			getOtherBoard().setDoubleCutStringer(true); 
		} else if (e.getStateChange() == ItemEvent.DESELECTED) {
			getOtherBoard().setDoubleCutStringer(false); 
		}

	}

	//
	//  loadExtraThicknessFields
	//
	//  Double cut fields are shown in mm.
	//
	private void loadExtraThicknessFields() {

		Board board = this.getOtherBoard();
		if (board != null) {
			// Board values times ten: 0.5 is shown as 5.0.
			this.doubleCutTopY.setText(Double.toString(board.getDblCutTopY()*10.0));
			this.doubleCutTopZ.setText(Double.toString(board.getDblCutTopZ()*10.0));

			this.doubleCutBotY.setText(Double.toString(board.getDblCutBotY()*10.0));
			this.doubleCutBotZ.setText(Double.toString(board.getDblCutBotZ()*10.0));
		}

	}

	private void storeExtraThicknessFields() {

		Board board = this.getOtherBoard();
		if (board != null) {

			// Reverses the display scaling. Text that is not a number throws NumberFormatException
			// to the caller; inside applyChangesForced, that ends the update.
			board.setDblCutTopY(Double.parseDouble(this.doubleCutTopY.getText())  /  10.0);
			board.setDblCutTopZ(Double.parseDouble(this.doubleCutTopZ.getText())  /  10.0);

			board.setDblCutBotY(Double.parseDouble(this.doubleCutBotY.getText())  /  10.0);
			board.setDblCutBotZ(Double.parseDouble(this.doubleCutBotZ.getText())  /  10.0);
		}
	}

	//
	//  setDefaultValues
	//
	@Override
	public void setDefaultValues() {

		PrefKey[] keys = MssPrefs.allKeys();

		Board board = new Board();
		MssPrefs.applyMssSettings(keys, board);

		this.loadBoardFields(board);

	}

	//
	//  setNewBladeVisible
	//
	public void setNewBladeVisible(boolean tf) {
		usePltCodeBox.setVisible(tf);
	}

	public void setFirstActuator(double value) {

		// Divides the millimetre value by ten, then caches it, stores it on the board and saves it
		// under FIRST_ACTUATOR_KEY.
		value /= 10.0;
		firstActuatorValue = value;
		getOtherBoard().setFirstActuatorX(value);
		getFrame().getPreferences().putDouble(FIRST_ACTUATOR_KEY, value);

	}

	public void setSecondActuator(double value) {

		value /= 10.0;
		secondActuatorValue = value;
		getOtherBoard().setSecondActuatorX(value);
		getFrame().getPreferences().putDouble(SECOND_ACTUATOR_KEY, value);

	}

	//
	//  setStringerExtraZ 
	//
	//  Sets the top or bottom stringer extra Z (value in mm).
	//
	public boolean setStringerExtraZ (double value, boolean topFlag) {

		value /= 10.0;

		// The range is inclusive. A value of 2 mm becomes 0.2 and passes. A value of 2.5 becomes
		// 0.25 and returns false without touching the board or the cached value.
		if (!(value < -EXTRA_Z_LIMIT) && !(value > EXTRA_Z_LIMIT)) {
			if (topFlag) {
				lastTopStringerExtraZ = value;
				getOtherBoard().setTopStringerExtraZ(value);
			} else {
				lastBotStringerExtraZ = value;
				getOtherBoard().setBotStringerExtraZ(value);
			}
			return true;
		}

		return false;
	}

	//
	//  setFieldsEditable
	//
	public void setFieldsEditable(boolean flag) {

		// The derived or fixed fields (tail stop Z, first strut X and cutter Z position X) are
		// left out, so they stay read-only.
		tailStop.getFieldA().setEditable (flag);
		firstStrut.getFieldB().setEditable (flag);
		secondStrut.getFieldA().setEditable(flag);
		secondStrut.getFieldB().setEditable(flag);
		cutterZPosition.getFieldB().setEditable(flag);
		topCuts.setEditable(flag);
		bottomCuts.setEditable(flag);
		topRailCuts.setEditable(flag);
		botRailCuts.setEditable(flag);

		machineLengthField.setEditable(flag);
		topStringerExtraZ.setEditable(flag); 
		botStringerExtraZ.setEditable(flag); 

		topRailEnd.setEditable(flag);
		botRailEnd.setEditable(flag);
		safetyAngle.setEditable(flag);
		angelWingDistance.setEditable(flag);    
		angelWingAngle.setEditable(flag);    

		railStartAngle.setEditable(flag);
		cutterThickDiam.getFieldA().setEditable(flag);
		cutterThickDiam.getFieldB().setEditable(flag);
		blankFileField.setEditable(flag);
		machineFileFolderField.setEditable(flag);

		toTailSpeed.setEditable(flag);
		stringerTopSpeed.setEditable(flag);
		stringerBotSpeed.setEditable(flag);
		generalBoardSpeed.setEditable(flag);
		railSpeed.setEditable(flag);

		firstActuator.setEditable(flag);
		secondActuator.setEditable(flag);
		thirdActuator.setEditable(flag);

	}

	private void applyTailStopX(double value) {
		setTailStopText(UnitFormat.formatWithUnit(value, displayUnit));
	}

	//
	//  setTailStopText
	//
	private void setTailStopText(String msg) {
		this.tailStop.setFieldAText(msg);
		// Marks changes pending even during a load, so every loadBoardFields call leaves
		// applyingChanges set.
		setApplyingChanges(true);
	}

	//
	//  loadBoardFields
	//
	public void loadBoardFields(Board board) {

		if (board == null) {
			return;
		}
		updatingFields = true;

		// Clears the red Z marking that machineWarnings may have set on the strut rows.
		firstStrut.setTextFieldBColor((Color) null);
		secondStrut.setTextFieldBColor((Color) null);

		displayUnit = EditorConstants.LengthUnit.MM;
		double value;

		// Tail stop X is the board's minimum X and its Z is a fixed 40.0. The first strut X is
		// kept 50.0 past the tail stop, the same offset that the tail stop listener and
		// applyChangesForced use.
		this.applyTailStopX(board.getBoardMin()[0]);	

		this.tailStop.setFieldBText(
				UnitFormat.formatValue(40.0,
						displayUnit));

		firstStrut.setFieldAText(
				UnitFormat.formatWithUnit(board.getBoardMin()[0] + 50.0,
						displayUnit));

		firstStrut.setFieldBText(
				UnitFormat.formatWithUnit(board.getFirstStrut()[2],
						displayUnit));

		secondStrut.setFieldAText(
				UnitFormat.formatWithUnit(board.getSecondStrut()[0],
						displayUnit));

		secondStrut.setFieldBText(
				UnitFormat.formatWithUnit(board.getSecondStrut()[2],
						displayUnit));

		cutterZPosition.setFieldAText(
				UnitFormat.formatWithUnit(board.getHomePosition()[0],
						displayUnit));

		cutterZPosition.setFieldBText(
				UnitFormat.formatWithUnit(board.getHomePosition()[2],
						displayUnit));

		cutterThickDiam.setFieldAText(
				UnitFormat.formatWithUnit(board.getCutterThickness(),
						displayUnit));

		double extraThickness = board.getSettings().getExtraThickness();
		this.extraThickness.setText(UnitFormat.formatValue(extraThickness,
				EditorConstants.LengthUnit.MM));

		value=board.getCutterDiameter();

		cutterThickDiam.setFieldBText(UnitFormat.formatWithUnit(value,
				displayUnit));

		boolean flipAssist = board.getSettings().isAlignmentCuts();
		flipAssistBox.setSelected(flipAssist);

		boolean finCutsFlag = board.getSettings().isFinCuts();
		if (this.finCutsPanel != null) {
			this.finCutsPanel.setEnabled(finCutsFlag);
		}

		double strut1value = board.getSettings().getFlipAssistStrut1Offset();
		strut1Offset.setText(UnitFormat.formatPlain(strut1value,
				EditorConstants.LengthUnit.MM));

		double strut2value = board.getSettings().getFlipAssistStrut2Offset();
		strut2Offset.setText(UnitFormat.formatPlain(strut2value,
				EditorConstants.LengthUnit.MM));

		// Counts are doubled for display and halved again on apply.
		topCuts.setText(Integer.toString(board.getTopCuts()*2));

		bottomCuts.setText(Integer.toString(board.getBottomCuts()*2));

		topRailCuts.setText(Integer.toString(board.getTopShoulderCuts()));

		botRailCuts.setText(Integer.toString(board.getBotRailCuts()));

		topRailEnd.setText(UnitFormat.formatValue(board.getTopShoulderAngle(),
				EditorConstants.LengthUnit.CM));

		botRailEnd.setText(UnitFormat.formatValue(board.getBotRailAngle(), 
				EditorConstants.LengthUnit.CM));

		railStartAngle.setText(UnitFormat.formatValue(board.getRailStartAngle(),
				EditorConstants.LengthUnit.CM));

		safetyAngle.setText(UnitFormat.formatValue(board.getSafetyAngle(), 
				EditorConstants.LengthUnit.CM));

		angelWingAngle.setText(UnitFormat.formatValue(board.getAngelWingAngle(), 
				EditorConstants.LengthUnit.CM));

		angelWingDistance.setText(UnitFormat.formatValue
				(board.getAngelWingDistance(), displayUnit));

		toTailSpeed.setText(Integer.toString(board.getToTailSpeed()));
		stringerTopSpeed.setText(Integer.toString(board.getStringerSpeed()));

		stringerBotSpeed.setText(Integer.toString(board.getStringerSpeedBot()));
		generalBoardSpeed.setText(Integer.toString(board.getRegularSpeed()));
		railSpeed.setText(Integer.toString(board.getRailSpeed()));

		noseBox.setSelected(board.isNoseEnabled());
		tailBox.setSelected(board.isTailEnabled());

		firstActuator.setText (UnitFormat.formatValue
				(board.getFirstActuatorX(), displayUnit));
		secondActuator.setText (UnitFormat.formatValue
				(board.getSecondActuatorX(), displayUnit));
		thirdActuator.setText (UnitFormat.formatValue
				(board.getThirdActuatorX(), displayUnit));

		machineLength = board.getMachineLength();

		// The board's machine length times ten: 400.0 shows as 4000.0.
		machineLengthField.setText(String.valueOf(machineLength * 10.0));
		blankFileField.setText(board.getBlankFile());

		this.loadBoardExtras(board);
		String folder = board.getMachineFolder();
		// A board without a folder falls back to the machine standard settings folder.
		if (folder == null) {
			folder = MssPrefs.getMachOutputFolder();
			machineFileFolderField.setText(folder);
		}
		machineFileFolderField.setText(folder);

		controllerBox.setSelectedItem(board.getControllerName());

		if (ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT)) {
			doubleCutStringerBox.setSelected(board.isDoubleCutStringer());	
			this.loadExtraThicknessFields();	
		} else {
			doubleCutStringerBox.setSelected(false);
		}

		if (ShaperApp.isLicensed(FeatureFlag.FIN_CUTS) && this.finCutsPanel != null) {
			this.finCutsPanel.setCuts(board.getFins());
		}

		if (ShaperApp.isLicensed(FeatureFlag.HARD_RAIL_NOSE_SLICE)) {
			board.isHardRailNose();
			hardRailBox.setSelected(board.isHardRailNose());
		}
		if (ShaperApp.isLicensed(FeatureFlag.SLOW_NEAR_TAIL_WINGS)) {
			board.getMaxWingX();
			maxWingX.setText(UnitFormat.formatValue(board.getMaxWingX(),this.displayUnit));
		}

		updatingFields = false;

		this.repaint();
	}

	//
	//  loadBoardFields
	//
	@Override
	public void loadBoardFields() {
		// Uses the frame's board, unlike the other loaders, which use getOtherBoard.
		loadBoardFields(getFrame().getBoard());
	}

	//
	//  setThirdActuator
	//
	public void setThirdActuator(double value) {

		value /= 10.0;
		thirdActuatorValue = value;
		getOtherBoard().setThirdActuatorX(value);
		getFrame().getPreferences().putDouble(THIRD_ACTUATOR_KEY, value);

	}

	private void loadBoardExtras(Board board) {
		// Refreshes the cached stringer extra Z values together with their millimetre fields.
		lastTopStringerExtraZ = board.getTopStringerExtraZ();
		lastBotStringerExtraZ = board.getBotStringerExtraZ();
		topStringerExtraZ.setText(UnitFormat.formatValue(lastTopStringerExtraZ,
				EditorConstants.LengthUnit.MM));

		botStringerExtraZ.setText(UnitFormat.formatValue(lastBotStringerExtraZ,
				EditorConstants.LengthUnit.MM));

	}  

	public void noopCallback(Callback callback) {
	}

	public void noopUnitCallback(LengthUnit unit) {
	}

	//-------------------------------------------------------------------------
	// Builds Actuators Panel
	//-------------------------------------------------------------------------
	private void buildActuatorsPanel() {

		// Stacks the actuator fields in one column with an empty label as spacer; the second
		// column is added empty.
		PaintPanel parent  = actuatorsPanel.getBody();

		PaintPanel mainRow = new PaintPanel(StripLayout.horizontal());
		mainRow.setOpaque(false);

		PaintPanel col1    = new PaintPanel (StripLayout.vertical());
		col1.setOpaque(false);
		col1.add (firstActuator);
		col1.add (secondActuator);
		col1.add (thirdActuator);
		col1.add(new JLabel(), new Integer(18));
		mainRow.add(col1, new Integer(140));

		mainRow.add (new JLabel(), new Integer(16));
		PaintPanel col2 = new PaintPanel (StripLayout.vertical());
		col2.setOpaque(false);
		mainRow.add (col2, new Integer(170));

		parent.add(mainRow);
	}

	//-------------------------------------------------------------------------
	// Builds Angel Wings Row
	//-------------------------------------------------------------------------
	private void buildAngelWingsRow() {
		if (0 != 0) {
			buildAngelWingsPanel();
		} else {
			// Adds the FormLayout version of the angel wings controls to its section.
			angelWingsPanel.getBody().add(buildAngelWingsLayout(
					angelWingAngle, angelWingDistance, 
					safetyAngle,
					maxWingX,
					noseBox, tailBox));
		}
	}

	//-------------------------------------------------------------------------
	// Builds Angel Wings Panel
	//-------------------------------------------------------------------------  
	private void buildAngelWingsPanel() {
		// Strip layout version: a title row with the nose and tail boxes, then the angle, distance
		// and safety fields in one column.
		PaintPanel parent  = angelWingsPanel.getBody();

		PaintPanel mainRow = new PaintPanel(StripLayout.horizontal());
		mainRow.setOpaque(false);

		PaintPanel col1 = new PaintPanel (StripLayout.vertical());
		col1.setOpaque(false);

		PaintPanel row0 = new PaintPanel(StripLayout.horizontal());
		JLabel lbl = new JLabel("Angel Wings ");
		lbl.setBorder(BorderFactory.createEmptyBorder(0,0,8,8));
		row0.add(lbl);
		row0.setOpaque(false);
		row0.add(wrapCheckBox(noseBox));
		row0.add(wrapCheckBox(tailBox));
		noseBox.setToolTipText("Angel wings only on the Nose");
		tailBox.setToolTipText("Angel wings only on the Tail");
		col1.add(row0);
		col1.add (angelWingAngle);
		col1.add (angelWingDistance);
		col1.add (safetyAngle);
		col1.add(new JLabel(), new Integer(18));

		mainRow.add (col1, new Integer(200));

		mainRow.add (new JLabel(), new Integer(16));

		parent.add(mainRow);
	}

	private PaintPanel buildCuttingFileLayout(LabeledTextField topCuts,
			LabeledTextField topRailCuts,
			LabeledTextField bottomCuts,
			LabeledTextField botRailCuts,
			LabeledTextField topStringerExtraZ,
			JCheckBox flipAssistBox,
			LabeledTextField strut1off,
			JPanel finCutsComponent, 
			LabeledTextField topRailEnd,
			LabeledTextField botRailEnd,
			LabeledTextField railStartAngle,
			PaintPanel dblCutStringerRow,
			LabeledTextField botStringerExtraZ,
			LabeledTextField extraThickness,
			LabeledTextField strut2off,
			JCheckBox hardRailBox
			){

		// Three columns: left fields, a 5dlu gap and right fields. Row one is a 4dlu top margin,
		// so both columns start filling at row two.
		FormLayout layout = new FormLayout(
				"85dlu,  5dlu ,  100dlu", 
				"4dlu, pref,pref, pref, pref, pref, 15dlu, 15dlu, 14dlu, pref, ");

		TooltipHelper.setTooltip(topRailEnd.getLabel(), 
				TooltipHelper.TooltipKey.MPP_TOP_RAIL_ANGLE);
		TooltipHelper.setTooltip(botRailEnd.getLabel(), 
				TooltipHelper.TooltipKey.MPP_BOT_RAIL_ANGLE);
		TooltipHelper.setTooltip(railStartAngle.getLabel(), 
				TooltipHelper.TooltipKey.MPP_RAIL_START_ANGLE);

		PaintPanel panel0 = new PaintPanel(layout);
		panel0.setOpaque(false);

		CellConstraints cc = new CellConstraints();

		int r = 2;
		int c = 1;

		panel0.add(topCuts, cc.xy(c,r)); r++;
		panel0.add(topRailCuts, cc.xy(c,r)); r++;
		panel0.add(bottomCuts, cc.xy(c,r)); r++; 
		panel0.add(botRailCuts, cc.xy(c,r)); r++;
		panel0.add(topStringerExtraZ, cc.xy(c,r)); r++;
		// The flip assist box and both strut offsets take the next left rows only with the
		// alignment cuts license.
		if (ShaperApp.isLicensed(FeatureFlag.ALIGNMENT_CUTS)) {
			panel0.add(flipAssistBox, cc.xy(c,r)); r++;
			panel0.add(strut1off, cc.xy(c,r)); r++;
			panel0.add(strut2off, cc.xy(c,r)); r++;
		}

		panel0.add((new JLabel("  ")), cc.xy(2,2)) ;

		r = 2; c=3;
		panel0.add(this.topRailEnd, cc.xy(c,r));  r++;
		// Everything after the top rail end in the right column depends on this feature check.
		// Extra thickness, fin cuts and hard rail each also need their own license.
		if (ShaperApp.hasFeature("13")) {
			panel0.add(botRailEnd, cc.xy(c,r)); r++;
			panel0.add(railStartAngle, cc.xy(c, r)); r++;
			panel0.add(dblCutStringerRow, cc.xy(c, r)); r++;
			panel0.add(botStringerExtraZ, cc.xy(c,r)); r++;
			if (ShaperApp.isLicensed(FeatureFlag.EXTRA_THICKNESS)
					&& ShaperApp.registry.isMachineEnabled()) {
				panel0.add(extraThickness, cc.xy(c,r)); r++;
			}

			boolean useFinCuts = 
					(ShaperApp.isLicensed(FeatureFlag.FIN_CUTS)) ;
			if (useFinCuts) {
				panel0.add(finCutsComponent, cc.xy(c,r)); r++;
			}			

			if (ShaperApp.isLicensed(FeatureFlag.HARD_RAIL_NOSE_SLICE)) {
				// The hard rail box takes the next row and r is not advanced, since nothing
				// follows it.
				panel0.add(hardRailBox, cc.xy(c,r));
				TooltipHelper.setTooltip(hardRailBox, 
						TooltipHelper.TooltipKey.MPP_HARD_RAIL);
			}
		}
		return panel0;
	}

	//-------------------------------------------------------------------------
	// Builds Angel Wings Layout
	//-------------------------------------------------------------------------
	private PaintPanel buildAngelWingsLayout(LabeledTextField angelWingAngle,
			LabeledTextField angelWingDistance,
			LabeledTextField safetyAngle,
			LabeledTextField maxX,
			JCheckBox noseBox, JCheckBox tailBox 	
			) {

		TooltipHelper.setTooltip(noseBox, 
				TooltipHelper.TooltipKey.MPP_NOSE_ANGEL_WINGS);
		TooltipHelper.setTooltip(tailBox, 
				TooltipHelper.TooltipKey.MPP_TAIL_ANGEL_WINGS);

		// Maximum wing X gets its own verifier and tooltip. It appears beside the angle, in column
		// two, only with its license.
		DoubleInputVerifier angleVerifier = new DoubleInputVerifier();
		TooltipHelper.setTooltip(maxX.getLabel(), 
				TooltipHelper.TooltipKey.MPP_ANGEL_WING_MAX_X);    
		maxX.setInputVerifier(angleVerifier);

		JLabel lbl = new JLabel("Angel Wings ");
		lbl.setBorder(BorderFactory.createEmptyBorder(0,0,8,8));

		FormLayout layout = new FormLayout(
				"100dlu,90dlu",
				"pref, pref, pref, pref");

		PaintPanel panel0 = new PaintPanel(layout);
		panel0.setOpaque(false);

		PaintPanel row = new PaintPanel(StripLayout.horizontal());
		row.setOpaque(false);
		row.add(lbl);
		row.add(wrapCheckBox(noseBox));
		row.add(wrapCheckBox(tailBox));

		CellConstraints cc = new CellConstraints();

		int r = 1;
		int c = 1;

		panel0.add(row, cc.xy(c, r)); r++;

		panel0.add(angelWingAngle, cc.xy(c, r)); 
		if (ShaperApp.isLicensed(FeatureFlag.SLOW_NEAR_TAIL_WINGS)) {
			panel0.add(maxX, cc.xy(2, r));
		}
		r++;

		panel0.add(angelWingDistance, cc.xy(c, r)); r++;
		panel0.add(safetyAngle, cc.xy(c, r));
		return panel0;
	}

	//--------------------------------------------------------------------------
	// buildCuttingFileParams
	//--------------------------------------------------------------------------
	private void buildCuttingFileParams() {
		// Two-column strip version of the cutting file section. It creates the fin cuts panel with
		// the shared document listener even when the fin cuts license is missing.
		PaintPanel parent = cuttingFileParamsPanel.getBody();
		parent.setLayout(StripLayout.horizontal());

		PaintPanel col1 = new PaintPanel (StripLayout.vertical());
		col1.setOpaque(false);
		col1.add(topCuts);

		col1.add(topRailCuts);
		col1.add(bottomCuts);
		col1.add(botRailCuts);

		col1.add(topStringerExtraZ);
		if (ShaperApp.isLicensed(FeatureFlag.ALIGNMENT_CUTS)) {
			// Adds an empty label before the flip assist controls when the machine is enabled but
			// extra thickness is not licensed.
			if (!ShaperApp.isLicensed(FeatureFlag.EXTRA_THICKNESS)
					&& ShaperApp.registry.isMachineEnabled()) {
				col1.add(new JLabel());
			}
			col1.add(flipAssistBox);
			col1.add(strut1Offset);
		}

		finCutsPanel = new FinCutsPanel(this.documentListener, true, false, null);
		this.finCutsComponent = this.finCutsPanel.getPanel();

		if (ShaperApp.isLicensed(FeatureFlag.FIN_CUTS)) {
			col1.add(finCutsComponent);
		}

		parent.add(col1, new Integer(170));

		parent.add (new JLabel(), new Integer(16));

		PaintPanel col2 = new PaintPanel (StripLayout.vertical());
		col2.setOpaque(false);

		col2.add (topRailEnd);

		if (ShaperApp.hasFeature("13")) {
			col2.add (botRailEnd);
			col2.add (railStartAngle);
			col2.add (buildDoubleCutRow());
			col2.add(botStringerExtraZ);

			if (ShaperApp.isLicensed(FeatureFlag.EXTRA_THICKNESS)
					&& ShaperApp.registry.isMachineEnabled()) {   
				col2.add(extraThickness);
			}

			if (ShaperApp.isLicensed(FeatureFlag.ALIGNMENT_CUTS)) {
				col2.add(strut2Offset);
			}
		}
		parent.add (col2, new Integer(190));
	}

	//
	//  buildCuttingFileParamsAlt
	//
	private void buildCuttingFileParamsAlt() {
		PaintPanel parent = cuttingFileParamsPanel.getBody();
		parent.setLayout(StripLayout.horizontal());

		// The fin cuts panel must exist before the layout call, which places finCutsComponent.
		finCutsPanel = new FinCutsPanel(this.documentListener, true, false, null);
		this.finCutsComponent = this.finCutsPanel.getPanel();

		parent.add(buildCuttingFileLayout(topCuts,
				topRailCuts,
				bottomCuts,
				botRailCuts,
				topStringerExtraZ,
				flipAssistBox,
				strut1Offset,
				finCutsComponent, 
				topRailEnd,
				botRailEnd,
				railStartAngle,
				buildDoubleCutRow(),
				botStringerExtraZ,
				extraThickness, 
				strut2Offset, 
				hardRailBox
				));
	}

	//---------------------------------------------------------------------------
	//  setApplyingChanges 
	//---------------------------------------------------------------------------
	@Override
	public void setApplyingChanges(boolean isApplying) {
		this.applyingChanges = isApplying;
	}

	//---------------------------------------------------------------------------
	//  buildDoubleCutRow 
	//---------------------------------------------------------------------------
	private PaintPanel buildDoubleCutRow() {
		// When licensed, the row holds a check box plus an Edit button, whose listeners open the
		// dialog and toggle the board's double cut flag. When not licensed, it holds the bottom
		// stringer box alone, driving the same flag. A second call would add a second set of
		// listeners.
		if (ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT)) {
			TooltipHelper.setTooltip(editButton, TooltipHelper.TooltipKey.MPP_EDIT);
			TooltipHelper.setTooltip(doubleCutStringerBox, 
					TooltipHelper.TooltipKey.MPP_DOUBLE_CUT_STRINGER);

			PaintPanel retValue = new PaintPanel(StripLayout.horizontal());
			retValue.add(wrapCheckBox(doubleCutStringerBox));
			retValue.add(editButton);
			retValue.setOpaque(false);

			editButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					editDoubleCut();
				}
			});

			doubleCutStringerBox.addItemListener(new ItemListener()  {
				@Override
				public void itemStateChanged(ItemEvent e) {
					toggleDoubleCutStringer(e);
				}
			});   
			return retValue;
		}

		doubleCutBotStringerBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				toggleDoubleCutStringer(e);
			}
		});   

		return wrapCheckBox(doubleCutBotStringerBox);
	}

	//
	//  createChangeListeners
	//
	private DocumentListener createChangeListeners() {
		// Shared by most fields. Any insert, removal or attribute change outside a load marks the
		// frame modified and the panel's changes pending.
		DocumentListener retVal = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				if (!updatingFields) {
					getFrame().setModified(true);
					setApplyingChanges(true);
				}
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (!updatingFields) {
					getFrame().setModified(true);
					setApplyingChanges(true);
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (!updatingFields) {
					getFrame().setModified(true);
					setApplyingChanges(true);
				}
			}
		};
		//-- Keeps the first strut X at tail stop + 50
		DocumentListener tailStopListener = new DocumentListener() {
			// Tail stop edits also rewrite the first strut X as the tail stop's centimetre value
			// plus 50.0, so that read-only field follows what is typed.
			@Override
			public void changedUpdate(DocumentEvent e) {
				if (!updatingFields) {
					getFrame().setModified(true);
					setApplyingChanges(true);
					double tailStopValue = 
							UnitFormat.toCentimeters(tailStop.getFieldAText(), displayUnit);
					firstStrut.setFieldAText(UnitFormat.formatWithUnit
							(tailStopValue + 50.0,
									displayUnit));
				}
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (!updatingFields) {
					getFrame().setModified(true);
					setApplyingChanges(true);
					double tailStopValue = 
							UnitFormat.toCentimeters(tailStop.getFieldAText(), displayUnit);
					firstStrut.setFieldAText(UnitFormat.formatWithUnit
							(tailStopValue + 50.0,
									displayUnit));
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (!updatingFields) {
					getFrame().setModified(true);
					setApplyingChanges(true);
					double tailStopValue = 
							UnitFormat.toCentimeters(tailStop.getFieldAText(), displayUnit);
					firstStrut.setFieldAText(UnitFormat.formatWithUnit
							(tailStopValue + 50.0, displayUnit));
				}
			}
		};

		// These three fields are derived or fixed, so the user cannot type in them.
		tailStop.getFieldB().setEditable(false);
		firstStrut.getFieldA().setEditable(false);
		cutterZPosition.getFieldA().setEditable(false);

		// Only the tail stop X uses the deriving listener; every other editable field uses the
		// shared one.
		tailStop.getFieldA().getDocument().addDocumentListener(tailStopListener);
		firstStrut.getFieldB().getDocument().addDocumentListener(retVal);

		secondStrut.getFieldA().getDocument().addDocumentListener(retVal);
		secondStrut.getFieldB().getDocument().addDocumentListener(retVal);

		cutterZPosition.getFieldB().getDocument().addDocumentListener(retVal);
		topCuts.getDocument().addDocumentListener(retVal);
		topRailCuts.getDocument().addDocumentListener(retVal);

		bottomCuts.getDocument().addDocumentListener(retVal);
		botRailCuts.getDocument().addDocumentListener(retVal);
		topRailEnd.getDocument().addDocumentListener(retVal);

		botRailEnd.getDocument().addDocumentListener(retVal);
		railStartAngle.getDocument().addDocumentListener(retVal);    
		safetyAngle.getDocument().addDocumentListener(retVal);

		angelWingDistance.getDocument().addDocumentListener(retVal);
		angelWingAngle.getDocument().addDocumentListener(retVal);
		maxWingX.getDocument().addDocumentListener(retVal);

		railStartAngle.getDocument().addDocumentListener(retVal);
		machineLengthField.getDocument().addDocumentListener(retVal);

		topStringerExtraZ.getDocument().addDocumentListener(retVal);
		botStringerExtraZ.getDocument().addDocumentListener(retVal);
		blankFileField.getDocument().addDocumentListener(retVal);

		machineFileFolderField.getDocument().addDocumentListener(retVal);
		cutterThickDiam.getFieldA().getDocument().addDocumentListener(retVal);
		cutterThickDiam.getFieldB().getDocument().addDocumentListener(retVal);

		extraThickness.getDocument().addDocumentListener(retVal);

		toTailSpeed.getDocument().addDocumentListener(retVal);
		stringerTopSpeed.getDocument().addDocumentListener(retVal);
		stringerBotSpeed.getDocument().addDocumentListener(retVal);
		generalBoardSpeed.getDocument().addDocumentListener(retVal);
		railSpeed.getDocument().addDocumentListener(retVal);

		// Check boxes report through EditListener, which follows the same modified and pending
		// rules.
		EditListener ebox = new EditListener();
		noseBox.addActionListener(ebox);
		tailBox.addActionListener(ebox);
		flipAssistBox.addActionListener(ebox);
		this.hardRailBox.addActionListener(ebox);

		strut1Offset.getDocument().addDocumentListener(retVal);
		strut2Offset.getDocument().addDocumentListener(retVal);

		firstActuator.getDocument().addDocumentListener(retVal);
		secondActuator.getDocument().addDocumentListener(retVal);
		thirdActuator.getDocument().addDocumentListener(retVal);

		return retVal;
	}

	//--------------------------------------------------------------------------
	// buildMachineFilePanel
	//--------------------------------------------------------------------------
	private void buildMachineFilePanel() {
		PaintPanel parent = machineFilePanel.getBody();

		Color panelBg = new Color(230, 230, 230);

		JLabel choose = new JLabel("Choose Blank File");
		parent.add(choose, new Integer(18));

		PaintPanel blankFileLine = new PaintPanel(new BorderLayout());

		JButton selectBlank = new JButton("Select");

		// ------------ OPEN BLANK DIALOG ----------------------------
		selectBlank.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Choosing a blank needs a board; without one, the default message is shown.
				Board board = getOtherBoard();
				if (board == null) {
					showMessage(null);
				} else {
					try
					{
						//-- keeps the MaxSurfException catch legal
						if (false) {
							throw (MaxSurfException) null;
						}
						Preferences preferences =
								ShaperApp.preferences;
						PrefKey key0 = 
								PrefKey.LAST_BLANK_DIRECTORY;
						// The chooser starts from the last blank directory in preferences; a null
						// result leaves everything unchanged.
						Options options = ShaperApp.loadBoard(new File(key0.readString(preferences)));

						if (options != null) {
							// Saves the chosen file's path as the next starting point, then loads
							// the blank into the board using the frame's top-first setting.
							key0.save(preferences, 
									options.getFile().getAbsolutePath());

							blankFileField.setText(options.getPath());

							board.loadBlank(options.getPath(),
									getFrame().getBoard().isTopFirst());

							// Firing newBoardSet runs the listener registered in the constructor,
							// which reloads the fields and refreshes the cached values.
							getFrame().getBoardModel()
							.firePropertyChange(
									"newBoardSet", null, null);

							getFrame().setModified(true);
						}
					}  catch (IOException ioe){
						// Load failures are only logged. When loadBlank throws, the field already
						// holds the new path, so the next apply retries the load through
						// loadBlankSafely.
						ShaperApp.logger.warning(
								"IO error on file in setting the blank.");
					} catch (StrutException eee) {
						ShaperApp.logger.warning(
								"Strut error on file in setting the blank."
										+ " " + eee.getLocalizedMessage());         
					} catch (BoardException e) {
						ShaperApp.logger.warning(
								"S3D Bad board file in setting the blank.");         
					} catch (BadBoardException e) {
						ShaperApp.logger.warning(
								"Bad board file in setting the blank.");   
					} catch (MaxSurfException mse) {
						ShaperApp.logger.warning(
								"Bad Max Surf board file in setting the blank.");  	
					}

				}
			}
		});

		selectBlank.setBackground(panelBg);
		blankFileLine.add(blankFileField);   
		blankFileLine.add(selectBlank, BorderLayout.EAST);
		parent.add(blankFileLine , new Integer(18));

		parent.add(new JLabel(), new Integer(8));
		//-- ---------------- OUTPUT FOLDER ROW ------------------------
		JLabel outputLabel = new JLabel("Choose Output Folder for Machine File");
		parent.add(outputLabel, new Integer(18));

		PaintPanel outputLine = new PaintPanel(new BorderLayout());

		JButton selectMfcFile = new JButton("Select");

		// ------------ OPEN MACHINE FILE FOLDER DIALOG ----------------------------
		selectMfcFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {

				// Starts from the machine standard settings folder; cancelling returns null and
				// changes nothing.
				File machineOutputFolder=ShaperApp.chooseDirectory
						(new File(MssPrefs.getMachOutputFolder()));

				if (machineOutputFolder == null ) {
					return;
				}

				String folder= machineOutputFolder.getAbsolutePath();
				machineFileFolderField.setText(folder);
				// The folder goes directly to the frame's board as well as into the field.
				getFrame().getBoard().setMachineFolder(folder);

				getFrame().setModified(true);
			}
		});

		selectMfcFile.setBackground(panelBg);
		machineFileFolderField.setToolTipText("Set from current board, "
				+ "otherwise from Machine Standard Settings.");
		outputLine.add(machineFileFolderField);
		outputLine.add(selectMfcFile, BorderLayout.EAST);

		parent.add(outputLine, new Integer(18));

		//-- ---------------- APPLY CHANGES ROW ---------------------
		parent.add(new JLabel(), new Integer(32));

		Color shadowColor = new Color(30,30,30,70);
		Color clear = new Color(30,30,30,0);

		parent.add(new TitledPanel("", shadowColor, clear), new Integer(1));

		PaintPanel applyChangesRow = new PaintPanel(StripLayout.horizontal())
		{
			@Override
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				size.height = 24;
				return size;
			}
		};

		applyChangesRow.setOpaque(false);

		// ----------------- APPLY CHANGES BUTTON ---------------------------
		JButton buttonA = new JButton("Apply Changes");
		// This button applies with error dialogs shown.
		buttonA.addActionListener(new ApplyAction(true));

		buttonA.setToolTipText(DEFAULT_TOOLTIP);
		applyChangesRow.add(buttonA);

		// The file-making buttons and the output type combo exist only when the machine is
		// enabled.
		if (ShaperApp.registry.isMachineEnabled()) {

			applyChangesRow.add(new JLabel(), new Integer(2));

			JButton buttonB = new JButton("Make File");
			buttonB.setToolTipText("Create the Machine Cutting File in the above directory.");
			buttonB.addActionListener (new MakeFileAction());

			applyChangesRow.add(buttonB);

			JButton roughButton = new JButton("Rough Cut");
			roughButton.setToolTipText("Create a \"" + RoughCutAction.ROUGH_SUFFIX
					+ "\" Machine Cutting File with a thicker cutter and fewer cuts.");
			roughButton.addActionListener(new RoughCutAction());
			applyChangesRow.add(roughButton);

			// Without this license there is no combo, and toolPathFileType keeps GCODE_FILE.
			if (ShaperApp.isLicensed(FeatureFlag.SELECT_CUTTING_FILE_OUTPUT)) {

				ToolPathTypeAction listener = new ToolPathTypeAction();
				String[] types = ToolPathFileType.all();
				JComboBox<String> toolPathType = 
						new JComboBox<String>(types);
				toolPathType.addActionListener(listener);

				applyChangesRow.add(toolPathType);
			}

		}

		parent.add(applyChangesRow);
	}

	@Override
	public void showMessage(String msg) {

		// A null message is replaced with the standard no-board text.
		if (msg == null) {
			msg = "This action requires that a board be open.";
		}
		JOptionPane.showMessageDialog(this.frame, msg);

	}

	//--------------------------------------------------------------------------
	// buildMachineParams
	//--------------------------------------------------------------------------
	private void buildMachineParams() {

		// The title gets X: and Z: labels placed over the two PositionRow field columns.
		GradientLabel title = machineParamsPanel.getTitle();
		title.setLayout(StripLayout.horizontal());
		title.add(new JLabel(), new Integer(180));
		Border bb1 = BorderFactory.createEmptyBorder(3,0,0,0);
		JLabel l1 = new JLabel("X:") ;
		JLabel l2 = new JLabel("Z:") ;
		l1.setBorder(bb1);
		l2.setBorder(bb1);
		title.add(l1, new Integer(58));
		title.add(l2, new Integer(55));

		PaintPanel firstCol= machineParamsPanel.getBody();
		firstCol.setLayout(StripLayout.vertical());
		firstCol.add (tailStop);
		firstCol.add (firstStrut);
		firstCol.add (secondStrut);

		// Cutter rows, machine length and controller appear only when the machine is enabled.
		if (ShaperApp.registry.isMachineEnabled()) {
			firstCol.add (cutterZPosition);
			firstCol.add (cutterThickDiam);
			LabeledField lf = new LabeledField("Machine Length", machineLengthField,
					" mm");

			lf.setToolTipText(this.machineLengthHint);

			firstCol.add(lf);
			firstCol.add(new LabeledRow("Controller",controllerBox));
		} 
	}

	//--------------------------------------------------------------------------
	// buildMachineSpeeds
	//--------------------------------------------------------------------------
	private void buildMachineSpeeds() {
		PaintPanel parent  = machineSpeedsPanel.getBody();

		PaintPanel mainRow = new PaintPanel(StripLayout.horizontal());
		mainRow.setOpaque(false);
		PaintPanel col1    = new PaintPanel (StripLayout.vertical());
		col1.setOpaque(false);
		col1.add (stringerTopSpeed);
		col1.add (stringerBotSpeed);
		col1.add (generalBoardSpeed);

		// Without this feature, an empty 18-high label stands in for the rail speed row so the
		// column keeps its height.
		if (ShaperApp.hasFeature("17")) {
			col1.add (railSpeed);
		} else {
			col1.add(new JLabel(), new Integer(18));
		}

		mainRow.add (col1, new Integer(220));

		mainRow.add (new JLabel(), new Integer(16));

		PaintPanel col2 = new PaintPanel (StripLayout.vertical());
		col2.setOpaque(false);
		mainRow.add (col2, new Integer(170));

		parent.add(mainRow);
	}

	//
	//  buildLayout
	//
	private void buildLayout() {

		// First row: machine parameters, cutting file parameters and, when the machine is enabled,
		// machine standard settings.
		PaintPanel r0 = new PaintPanel (StripLayout.horizontal());
		r0.setOpaque(false);
		r0.setFixedWidth(this.scrollUnitIncrement);

		// Each TitledPanel is stored in its field before its build method runs, because the build
		// methods fill that field's body.
		r0.add(machineParamsPanel = new TitledPanel("Machine Parameters", 
				Theme.shadowColor, Theme.shadowClear), new Integer(396));
		buildMachineParams();

		r0.add(new JLabel(), new Integer(8));

		r0.add(cuttingFileParamsPanel = new TitledPanel("Cutting File Parameters", 
				Theme.shadowColor, Theme.shadowClear), new Integer(396));
		buildCuttingFileParamsAlt();

		if (ShaperApp.registry.isMachineEnabled()) {
			r0.add(machineStandardSettingsRow(), new Integer(396));
		}

		scrollContent.add(r0);

		scrollContent.add(new JLabel(), new Integer(8));

		PaintPanel row2 = new PaintPanel (StripLayout.horizontal());
		row2.setOpaque(false);

		//-- Wrapper to keep Width Constant Between PaintPanel rows
		row2.setFixedWidth(this.scrollUnitIncrement);

		row2.add (machineFilePanel = new TitledPanel("Machine File", Theme.shadowColor,
				Theme.shadowClear), new Integer(396));
		buildMachineFilePanel();

		row2.add(new JLabel(), new Integer(8));

		row2.add (machineSpeedsPanel = new TitledPanel("Machine Speeds", 
				Theme.shadowColor, Theme.shadowClear), new Integer(236));
		buildMachineSpeeds();

		row2.add(new JLabel(), new Integer(8));

		row2.add (actuatorsPanel = new TitledPanel("Actuators", 
				Theme.shadowColor, Theme.shadowClear), new Integer(160));
		buildActuatorsPanel();

		// The angel wings section and its build step depend on this feature check; without it,
		// angelWingsPanel stays null.
		if (ShaperApp.hasFeature("13")) 
		{
			row2.add(new JLabel(), new Integer(8));

			row2.add (angelWingsPanel = new TitledPanel("Angel Wings", 
					Theme.shadowColor, Theme.shadowClear), new Integer(380));
			buildAngelWingsRow();
		}

		scrollContent.add(row2);
	} 

	//-----------------------------------------------------------------
	//-- Handlers
	//-----------------------------------------------------------------
	//-----------------------------------------------------------------
	//  setupFocusOrder
	//-----------------------------------------------------------------
	private void setupFocusOrder() {

		// The Tab order cycles through the Z fields of the tail stop, first strut and second
		// strut.
		Component[] ca = {
				tailStop.getFieldB(),
				firstStrut.getFieldB(), 
				secondStrut.getFieldB()
		};

		this.setFocusTraversalPolicy(new ComponentOrderPolicy(ca));  	   
	}  

	//---------------------------------------------------------------------------
	//  onUpdate
	//---------------------------------------------------------------------------
	@Override
	public void onUpdate() {
	}

	private void buildBladeRow() {
		PaintPanel parent = this.bladePanel.getBody();

		// Runs only with the Plt registry flag. Checking Use Plt Code clears useNewBlade and
		// unchecking sets it; writeCuttingFiles passes the flag to the options.
		if (ShaperApp.registry.isPltEnabled()) {
			parent.add(wrapCheckBox(usePltCodeBox));

			usePltCodeBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (usePltCodeBox.isSelected()) {
						useNewBlade = false;
					} else {
						useNewBlade = true;
					}
				} 
			});	
		}
	}

	private void openDoubleCutDialog() {

		// A dialog left from an earlier open is disposed before a new one is built.
		if (editDialog != null ) {
			editDialog.dispose();
		}

		if (getOtherBoard() == null) {
			return;
		}

		showDoubleCutDialog();

		// Blocks until the modal dialog closes.
		editDialog.setVisible(true);
		editDialog.dispose();

	}

 	@Override
	public Board getCurrentBoard() {

		// Without a board, a fresh Board is returned. The apply call below acts on the frame's
		// board, without range checks.
		Board board = this.getOtherBoard();

		if (board == null) {
			board = new Board();
		}
		//-- Push Values from fields to the board
		this.applyChangesForced(false, true);

		return board;

	}

	public void applyChangesForced() {

		// No range checks, but error dialogs for the checks that still run.
		this.applyChangesForced(false, true);

	}

	/**
	  * Pushes the field values to the current board.
	  *
	  * @param checkRanges restore out-of-range fields and stop at the first one
	  * @param showErrors show a dialog for the field that stopped the update
	  */
	public void applyChangesForced(boolean checkRanges, 
		  boolean showErrors) {

		boolean updateFrameDisplay = true;

		Board board    = getFrame().getBoard();

		// Nothing happens unless a board is open and some edit or action has set applyingChanges.
		if ((board != null) && applyingChanges) {

			try {
				// Raised so the field restorations below do not trigger the listeners; the finally
				// block lowers it on every exit.
				this.updatingFields = true;

				//  tailStop
				//--------------------------------------------------------------------------
				double[] tailStop = new double[3];

				this.displayUnit = LengthUnit.MM;
				// X comes from the text; the Z slot comes from the read-only tail stop Z field.
				tailStop[0]    = 
						UnitFormat.toCentimeters(
								this.tailStop.getFieldAText(), this.displayUnit);

				tailStop[2]    = 
						UnitFormat.toCentimeters(
								this.tailStop.getFieldBText(), this.displayUnit);

				double[] range = PrefKey.X_TAIL_STOP.getRange();
				// On a bad tail stop X, the field is reset to the board's minimum X. The first
				// strut X is rewritten by hand, because updatingFields keeps the tail stop
				// listener from doing it.
				if (checkRanges && 
						((tailStop[0] > range[1]) || (tailStop[0] < range[0]) ) ) {
					setTailStopText(UnitFormat.formatWithUnit(board.getBoardMin()[0],
							EditorConstants.LengthUnit.MM));

					firstStrut.setFieldAText(UnitFormat.formatWithUnit
							(board.getBoardMin()[0] + 50.0,
									displayUnit));

					tailStop[0] = UnitFormat.toCentimeters(this.tailStop.getFieldAText(), this.displayUnit);
					if (showErrors) {
						showSaveError("The X Tail Stop must be between "
								+UnitFormat.formatWithUnit(range[0], EditorConstants.LengthUnit.MM)
								+" and "
								+UnitFormat.formatWithUnit(range[1], EditorConstants.LengthUnit.MM));
					}
					// Early returns skip the setApplyingChanges(false) at the end, so the changes
					// stay pending and the next apply tries again.
					return;
				}
				board.setTailStop(tailStop); 

				//-- maintain half foot distance from tailStop to first Strut
				//--------------------------------------------------------------------------
				double[] firstStrut = new double[3]; 

				// The first strut X is always the tail stop X plus 50.0, regardless of the
				// read-only field text.
				firstStrut[0]  = tailStop[0] + 50.0;
				firstStrut[2]  = 
						UnitFormat.toCentimeters(
								this.firstStrut.getFieldBText(),
								displayUnit);

				double upperRange  = PrefKey.Z_FIRST_STRUT.getMax();
				double lowerRange  = PrefKey.Z_FIRST_STRUT.getMin();

				if (checkRanges && ((firstStrut[2] > upperRange) 
						|| (firstStrut[2] < lowerRange) ) ) {
					this.firstStrut.setFieldBText
					(UnitFormat.formatWithUnit(board.getFirstStrut()[2],
							EditorConstants.LengthUnit.MM));

					if (showErrors) {
						showSaveError("The Z for the First Strut must be between "
								+UnitFormat.formatWithUnit(lowerRange, EditorConstants.LengthUnit.MM)
								+" and "
								+UnitFormat.formatWithUnit(upperRange, EditorConstants.LengthUnit.MM));
					}
					return;
				}

				board.setFirstStrut(firstStrut); 

				//  secondStrut
				//--------------------------------------------------------------------------
				double[] secondStrut = new double[3]; 
				secondStrut[0] = 
						UnitFormat.toCentimeters(this.secondStrut.getFieldAText(),
								displayUnit);

				secondStrut[2] = 
						UnitFormat.toCentimeters(this.secondStrut.getFieldBText(),
								displayUnit);
				range = PrefKey.X_SECOND_STRUT.getRange();

				boolean userEnteredNum = true;

				//-- Check X first
				if (checkRanges 
						&& ((secondStrut[0] > range[1]) 
								|| (secondStrut[0] < range[0]) ) ) {
					this.secondStrut.setFieldAText(UnitFormat.formatWithUnit
							(board.getSecondStrut()[0],
									EditorConstants.LengthUnit.MM));
					if (showErrors) {
						showSaveError("The X for the Second Strut must be between "
								+ UnitFormat.formatWithUnit(
										range[0], EditorConstants.LengthUnit.MM)
										+ " and " +
										UnitFormat.formatWithUnit
										(range[1], EditorConstants.LengthUnit.MM)
										+ " mm.");
					}
					return;
				}

				upperRange = PrefKey.Z_SECOND_STRUT.getMax();
				lowerRange = PrefKey.Z_SECOND_STRUT.getMin();
				if (checkRanges && ((secondStrut[2] > upperRange) 
						|| (secondStrut[2] < lowerRange) ) ) {
					this.secondStrut.setFieldBText
					(UnitFormat.formatWithUnit(board.getSecondStrut()[2],
							EditorConstants.LengthUnit.MM));

					if (showErrors) {
						showSaveError("The Z for the Second Strut must be between "
								+UnitFormat.formatWithUnit(lowerRange, EditorConstants.LengthUnit.MM)
								+" and "
								+UnitFormat.formatWithUnit(upperRange, EditorConstants.LengthUnit.MM));
					}
					return;
				}

				if (userEnteredNum) {
					board.setSecondStrut(secondStrut); 
				}

				//--------------------------------------------------------------------------
				boolean topFirst = getFrame().getBoard().isTopFirst();

				// The blank is reloaded only when the field text differs from the board's blank
				// file. A StrutException is reported and leaves changes pending, while the update
				// carries on.
				try {
					String newBlank = board.getBlankFile();
					String oldBlankField = this.blankFileField.getText();

					if ((newBlank != null) && (oldBlankField != null) && !newBlank.equals(oldBlankField)) {
						loadBlankSafely(checkRanges, board, topFirst);
					}
					board.setTopFirst(topFirst);
				}
				catch (StrutException se) {
					setApplyingChanges(true);
					ShaperApp.logger.warning(se.getLocalizedMessage());
					showSaveError(se.getLocalizedMessage()); 
				}

				//--------------------------------------------------------------------------
				//--Home Position
				//--------------------------------------------------------------------------
				double[] homePosition = new double[3]; 

				// Home X comes from the read-only field. Only Z is range-checked, against
				// MIN_HOME_Z and MAX_HOME_Z.
				homePosition[0] = 
						UnitFormat.toCentimeters(
								cutterZPosition.getFieldAText(),
								displayUnit);

				homePosition[2] = 
						UnitFormat.toCentimeters(
								cutterZPosition.getFieldBText(),
								displayUnit);

				if (checkRanges && ((homePosition[2] > MAX_HOME_Z) 
						|| (homePosition[2] < MIN_HOME_Z) ) ) {
					cutterZPosition.setFieldBText
					(UnitFormat.formatWithUnit(board.getHomePosition()[2],
							EditorConstants.LengthUnit.MM));

					if (showErrors) {
						showSaveError("The Z for the Home Position must be between "
								+UnitFormat.formatWithUnit(MIN_HOME_Z, EditorConstants.LengthUnit.MM)
								+" and "
								+UnitFormat.formatWithUnit(MAX_HOME_Z, EditorConstants.LengthUnit.MM));
					}
					return;

				}

				board.setHomePosition(homePosition); 

				//--------------------------------------------------------------------------
				// Cutter Diameter
				//--------------------------------------------------------------------------
				double cutterDiamValue=
						UnitFormat.toCentimeters(
								cutterThickDiam.getFieldBText(),
								displayUnit);

				double minDiam = PrefKey.CUTTER_DIAM.getMin();
				double maxDiam = PrefKey.CUTTER_DIAM.getMax();

				if (checkRanges && ((cutterDiamValue > maxDiam) 
						|| (cutterDiamValue < minDiam) ) ) {
					cutterThickDiam.setFieldBText
					(UnitFormat.formatWithUnit(board.getCutterDiameter(),
							EditorConstants.LengthUnit.MM));

					if (showErrors) {
						showSaveError("The Cutter Diameter must be between "
								+UnitFormat.formatWithUnit(minDiam, EditorConstants.LengthUnit.MM)
								+" and "
								+UnitFormat.formatWithUnit(maxDiam, EditorConstants.LengthUnit.MM));
					}
					return;
				}

				board.setCutterDiameter(cutterDiamValue); 

				//--------------------------------------------------------------------------
				// Extra Thickness
				//--------------------------------------------------------------------------
				double extraThicknessValue = 
						UnitFormat.toCentimeters(extraThickness.getText(), 
								displayUnit);

				// Unlike the other failed checks, an out-of-range extra thickness is not restored
				// in the field.
				if (checkRanges && !PrefKey.EXTRA_THICKNESS.isInRange(extraThicknessValue)) {
					if (showErrors) {
						showSaveError("The Extra Thickness must be between "
								+ UnitFormat.formatWithUnit(PrefKey.EXTRA_THICKNESS.getMin(), EditorConstants.LengthUnit.MM)
								+" and "
								+UnitFormat.formatWithUnit(PrefKey.EXTRA_THICKNESS.getMax(), EditorConstants.LengthUnit.MM));
					}
					return;
				}

				board.getSettings().setExtraThickness(extraThicknessValue); 

				// Cutter thickness has no range check.
				board.setCutterThickness(UnitFormat.toCentimeters(cutterThickDiam.getFieldAText(),
						displayUnit)); 

				int count = 0;

				// Counts are halved for the board and parsed as integers; a field of 10 stores 5.
				// Non-integer text throws NumberFormatException, which is caught at the end of the
				// method.
				count = Integer.parseInt(topCuts.getText()) / 2;
				board.setTopCuts(count);

				count = Integer.parseInt(bottomCuts.getText()) /2;
				board.setBottomCuts(count);

				// Rail cut counts are stored as typed.
				count = Integer.parseInt(topRailCuts.getText()); 
				board.setTopShoulderCuts(count);

				count = Integer.parseInt(botRailCuts.getText()); 
				board.setBotRailCuts(count);

				// The board decides whether the top rail end is legal. On success, the bottom rail
				// cut field is refreshed from the board's count.
				boolean railEndLegal = board.setTopShoulderAngle(UnitFormat.parseLength(topRailEnd.getText()));

				if (railEndLegal) {
					botRailCuts.setText(Integer.toString(board.getBotRailCuts()));
					this.repaint();
				}

				// A rejected angle is restored from the board and stops the update only when
				// ranges are checked; otherwise the update goes on.
				if (checkRanges && !railEndLegal) {
					topRailEnd.setText
					(UnitFormat.formatValue
							(board.getTopShoulderAngle(), 
									EditorConstants.LengthUnit.CM));
					if (showErrors) {
						showSaveError("The Top Rail End Angle must be between " + PrefKey.TOP_RAIL_ANGLE.getMin() + " and "
								+ PrefKey.TOP_RAIL_ANGLE.getMax()
								+ " and also needs to be 10 degrees greater than Rail Start.");
					}
					return;
				}

				railEndLegal = board.setBotRailAngle(UnitFormat.parseLength(botRailEnd.getText()));
				if (checkRanges && !railEndLegal) {
					botRailEnd.setText(UnitFormat.formatValue(board.getBotRailAngle(),
							EditorConstants.LengthUnit.CM));

					if (showErrors) {
						showSaveError("The Bot Rail Angle must be between "
								+   "0.0" + " and " 
								+   Board.MAX_RAIL_ANGLE);
					}   
					return;
				}

				//-- Every other value
				try {
					// checkAngle always throws IllegalArgumentException for unparsable text, and
					// for out-of-range values only when checking. Either case ends the update,
					// with a dialog only when showErrors is set.
					double safetyAngleValue = board.getSafetyAngle();
					board.setSafetyAngle(checkAngle(this.safetyAngle,
							safetyAngleValue,
							PrefKey.SAFETY_ANGLE,
							checkRanges, "Safety Angle"));
				}
				catch (IllegalArgumentException e0) {
					if (showErrors) {
						this.showSaveError(e0.getMessage());
					}
					return;
				}

				try {
					double angelWingAngleValue = board.getAngelWingAngle();
					board.setAngelWingAngle(checkAngle(angelWingAngle,
							angelWingAngleValue,
							PrefKey.ANGEL_WING_ANGLE,
							checkRanges, "Angel Wing Angle"));
				}
				catch (IllegalArgumentException e5) {
					if (showErrors) {
						this.showSaveError(e5.getMessage());
					}
					return;
				}

				double angelWingDistanceValue = -1.0;
				userEnteredNum = true;

				// An unreadable distance restores the board's value, but it ends the update only
				// under range checks.
				try {
					angelWingDistanceValue= 
							UnitFormat.parseLength(
									angelWingDistance.getText());
				}
				catch (NumberFormatException nfe){
					userEnteredNum=false;
					this.angelWingDistance.setText
					(UnitFormat.formatValue
							(board.getAngelWingDistance(), 		
									EditorConstants.LengthUnit.MM));
					if (checkRanges) {
						if (showErrors) {
							showSaveError("Invalid Angel Wing Distance");
						}
						return;
					}
				}           	  

				if (userEnteredNum) {
					// The field is in millimetres and the board value is a tenth of it, so 150 is
					// offered as 15.0. If the board refuses it, the last accepted value is put
					// back into the field.
					boolean setAngelWingSuccess = 
							board.setAngelWingDistance(angelWingDistanceValue / 10.0);

					if (setAngelWingSuccess) {
						lastAngelWingDistance = angelWingDistanceValue / 10.0;
					} else {
						angelWingDistance.setText
						(UnitFormat.formatValue(lastAngelWingDistance, EditorConstants.LengthUnit.MM));
					}
					if (checkRanges && !setAngelWingSuccess) {
						PrefKey angelWingDistPk = 
								PrefKey.ANGEL_WING_DISTANCE;
						double plimit = angelWingDistPk.getMin();
						double plimit2 = angelWingDistPk.getMax();
						if (showErrors) {
							showSaveError("The Angel Wing Distance must be between " 
									+ UnitFormat.formatValue(plimit, EditorConstants.LengthUnit.MM)
									+ " and "
									+ UnitFormat.formatValue(plimit2, EditorConstants.LengthUnit.MM)	
									+ ".");
						}
						return;
					}
				}

				try {
					board.getMaxWingX();
					// Maximum wing X is always parsed and stored as a tenth of the text; a failure
					// ends the update.
					board.setMaxWingX(UnitFormat.parseLength(maxWingX.getText()) / 10.0);
				}
				catch (IllegalArgumentException e11) {
					if (showErrors) {
						showSaveError(e11.getMessage());
					}
					return;
				}

				try {
					double railStartAngleValue = board.getRailStartAngle();
					board.setRailStartAngle(checkAngle(railStartAngle, 
							railStartAngleValue,
							PrefKey.RAIL_START_ANGLE,
							checkRanges, "Rail Start Angle")); 
				}
				catch (IllegalArgumentException ex) {
					if (showErrors) {
						showSaveError(ex.getMessage());
					}	
					return;
				}

				//--------------------------------------------------------------------------
				// Machine Length
				//--------------------------------------------------------------------------
				boolean machineLengthParsed = true;
				double machineLengthValue = -1.0;

				// An unparsable length restores the cached length and stops the update only under
				// range checks.
				try {
					machineLengthValue = UnitFormat.parseLength(machineLengthField.getText());
				}
				catch (NumberFormatException nfe){
					machineLengthParsed = false;
					machineLengthField.setText
					(UnitFormat.formatValue
							(machineLength,      
									EditorConstants.LengthUnit.MM));
					if (checkRanges) {
						if (showErrors) {
							showSaveError("Invalid Number Mach Length");
						}
						return;
					}
				}

				// The length is stored on the board and in machineLength before the range check
				// runs. A failing check then only rewrites the field with that stored value and
				// stops.
				if (machineLengthParsed && ShaperApp.registry.isMachineEnabled()) {
					machineLength = machineLengthValue/10.0;
					board.setMachineLength(machineLength);

					if (checkRanges 
						&& (machineLength < MIN_MACHINE_LENGTH || machineLength > MAX_MACHINE_LENGTH)) {  
						machineLengthField.setText
						(UnitFormat.formatValue
								(machineLength,      
										EditorConstants.LengthUnit.MM));
						if (showErrors) {
							showSaveError
							("The Machine Length must be between "
									+ UnitFormat.formatValue
									(MIN_MACHINE_LENGTH,    
											EditorConstants.LengthUnit.MM) 
									+ " and " 
									+ UnitFormat.formatValue
									(MAX_MACHINE_LENGTH,
											EditorConstants.LengthUnit.MM)
									+ "."); 
						}  
						return;
					}
				}

				//--------------------------------------------------------------------------
				// Stringer Extra Z
				//--------------------------------------------------------------------------
				boolean topExtraZOk;

				try {
					// setStringerExtraZ divides by 10 and accepts only values within plus or minus
					// EXTRA_Z_LIMIT cm; an unparsable field counts as failure and stops the update
					// even without range checks.
					topExtraZOk = setStringerExtraZ(UnitFormat.parseLength(this.topStringerExtraZ.getText()), true);
				}
				catch (NumberFormatException nfe){
					topExtraZOk = false;
				}

				if (!topExtraZOk) {        	
					if (showErrors) {
						showSaveError(extraZErrorMessage());
					}
					return;
				}

				boolean botExtraZOk;

				try {
					botExtraZOk = setStringerExtraZ(UnitFormat.parseLength(this.botStringerExtraZ.getText()), false);
				}
				catch (NumberFormatException nfe){
					botExtraZOk = false;
				}

				if (!botExtraZOk) {
					if (showErrors) {
						showSaveError(extraZErrorMessage());
					}
					return;
				}

				//--------------------------------------------------------------------------
				// Speeds
				//--------------------------------------------------------------------------
				count = Integer.parseInt(this.toTailSpeed.getText());

				// Each speed is an integer from 0 to 500. A value outside that range restores the
				// board's speed and stops, but only when ranges are checked.
				if(checkRanges && ((count > MAX_SPEED) || (count < MIN_SPEED))) {
					this.toTailSpeed.setText
					(Integer.toString(board.getToTailSpeed()));
					if (showErrors) {
						showSaveError("The To Tail speed must be between " +
								MIN_SPEED  + " and " + MAX_SPEED);
					}
					return;
				}
				board.setToTailSpeed(count);

				count = Integer.parseInt
						(this.stringerTopSpeed.getText());
				if(checkRanges && ((count > MAX_SPEED) || (count < MIN_SPEED))) {
					this.stringerTopSpeed.setText
					(Integer.toString(board.getStringerSpeed()));
					if (showErrors) {
						showSaveError("The Stringer Top Speed must be between " +
								MIN_SPEED + " and " + MAX_SPEED);
					}
					return;
				}

				board.setStringerSpeed(count);

				count = Integer.parseInt(this.stringerBotSpeed.getText());

				if(checkRanges && ((count > MAX_SPEED) || (count < MIN_SPEED))) {
					this.stringerBotSpeed.setText(
							Integer.toString(board.getStringerSpeedBot()));
					if (showErrors) {
						showSaveError("The Stringer Bot Speed must be between " +
								MIN_SPEED+ " and " + MAX_SPEED);
					}
					return;
				}
				board.setStringerSpeedBot(count);

				count = Integer.parseInt(this.generalBoardSpeed.getText());

				if(checkRanges && ((count > MAX_SPEED) || (count < MIN_SPEED))) {
					this.generalBoardSpeed.setText(
							Integer.toString(board.getRegularSpeed()));
					if (showErrors) {
						showSaveError("The General Board Speed must be between " +
								MIN_SPEED  + " and " + MAX_SPEED);
					}
					return;
				}

				board.setRegularSpeed(count);

				count = Integer.parseInt(this.railSpeed.getText());

				// Logged at INFO on every apply that gets this far.
				ShaperApp.logger.info("Rail speed parsed as " + count + " min " + MIN_SPEED + " / max " + MAX_SPEED);

				if(checkRanges && ((count > MAX_SPEED) || (count < MIN_SPEED))) {
					this.railSpeed.setText(
							Integer.toString(board.getRailSpeed()));
					if (showErrors) {
						showSaveError("The Rail Speed must be between " +
								MIN_SPEED + " and " + MAX_SPEED);
					}
					return;
				}

				board.setRailSpeed(count);

				boolean flipAssist = flipAssistBox.isSelected();
				board.getSettings().setAlignmentCuts(flipAssist);

				// Strut offsets are stored as a tenth of the millimetre text, with no range check
				// here.
				double factor = 0.1;
				double strut1Value = 
						factor * Double.parseDouble(strut1Offset.getText());

				board.getSettings().setFlipAssistStrut1Offset(strut1Value);

				double strut2Value = factor * Double.parseDouble(strut2Offset.getText());

				board.getSettings().setFlipAssistStrut2Offset(strut2Value);

				storeCheckboxes(board);

				// Actuators are parsed again here, each with its own error dialog, whatever
				// showErrors says.
				applyActuatorValues();

				board.setControllerName(controllerBox.getSelectedUnitName());

				// Double cut fields are first reloaded from the board and then written back, so
				// only the dialog's OK button changes these values.
				if (ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT)) {
					this.loadExtraThicknessFields();
					this.storeExtraThicknessFields();
				}

				board.setMachineFolder(machineFileFolderField.getText());

				// Clears every slice's curves once all parameters are stored.
				for (Slice slice : board.getSlices()) {
					slice.clearCurves();
				}

				this.repaint();

				if (updateFrameDisplay) {
					getFrame().setStatus("Changes Applied.");
				}

				// Fin cut values come from the fin cuts panel after it is refreshed.
				if (ShaperApp.isLicensed(FeatureFlag.FIN_CUTS)) {
					this.finCutsPanel.refresh();
					board.setFins(this.finCutsPanel.getCuts());
					board.getSettings().setFinCuts(this.finCutsPanel.isEnabled());
				}

				if (ShaperApp.isLicensed(FeatureFlag.HARD_RAIL_NOSE_SLICE)) {
					board.setHardRailNose(hardRailBox.isSelected());
				}

				if (ShaperApp.isLicensed(FeatureFlag.SLOW_NEAR_TAIL_WINGS)) {
					try {
						double maxWingXValue = board.getMaxWingX();
						board.setAngelWingAngle(checkAngle(angelWingAngle, maxWingXValue,
								PrefKey.ANGEL_WING_ANGLE, 
								checkRanges, "Angel Wing Angle"));
					}
					catch (IllegalArgumentException e5) {
						if (showErrors) {
							this.showSaveError(e5.getMessage());
						}
						return;
					}               
				}
			}
			catch (NumberFormatException nfe){
				getFrame().setStatus("Apply Changes Failed! One of your fields is messed up.");

				getFrame().getUnitFormat().setForeground(Color.RED);
				Toolkit.getDefaultToolkit().beep();
			}
			finally	{
				this.updatingFields = false;
			} 

			// Pending changes are cleared only after a range-checked pass reaches the end.
			if (checkRanges) {
				setApplyingChanges(false);
			}
		}
	}

	private void loadBlankSafely(boolean reportErrors, Board board, boolean topFirst) {
		// Coordinate errors are always shown. Other failures are shown only when reporting is on
		// and the one-shot warnedMissingBlank flag is still set, and showing one clears the flag.
		String path = blankFileField.getText();

		try {
			board.loadBlank(path, topFirst);
		} catch (BoardCoordException e) {
			this.getFrame().showError("Error: " + e.getLocalizedMessage());
		} catch (Exception ex) {
			if (warnedMissingBlank && reportErrors) {
				warnedMissingBlank = false;
				getFrame().showError("Error: Could not load blank file: "
						+ blankFileField.getText());
			}
		}

	}

	/**
	 * The checkRanges flag turns the range check on; a non-number always throws. On a range failure
	 * the field is restored to prev before throwing.
	 */
	public double checkAngle(LabeledTextField f, double prev, PrefKey prefKey, 
			boolean checkRanges, String label)
	{
		String fieldText= f.getText();
		double newValue;

		try {
			// On success the parsed value is returned unchanged, and the caller stores it.
			newValue  = UnitFormat.parseLength(fieldText);
		} catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException
			("Invalid number for " + label +  "\" " + fieldText + "\"");
		}

		if (checkRanges && !prefKey.isInRange(newValue))
		{
			// prev is formatted with the CM unit before the exception reports the key's range.
			f.setText(UnitFormat.formatValue(prev, EditorConstants.LengthUnit.CM));

			double[] range = prefKey.getRange();
			throw new IllegalArgumentException("Invalid value for "
					+ label 
					+ "\" " + prev + "\"" +
					" The "  + label 
					+ " must be between " + range[0] 
							+ " and " + range[1]);
		}

		return newValue;
	}

	//-----------------------------------------------------------------
	//-- Verifies ranges etc.
	//-----------------------------------------------------------------
	public boolean validateForRun(boolean reportErrors) {
		// Validation without the folder error check and without the board name check.
		boolean retValue = false;

		if (getFrame().getBoard() == null) {
			showMessage(null);
		} else {
			retValue = validateParameters(reportErrors, false, false);
		}
		return retValue;
	}

	//-------------------------------------------------------------------------
	// machineWarnings
	//-------------------------------------------------------------------------
	public Vector<String> machineWarnings(boolean checkFolder) {
		Vector<String> warnings = new Vector<String>();

		// The controller type is looked up by the combo box's selected name.
		ShapeType cType = ShapeType.byName((String)controllerBox.getSelectedItem());

		if (ShaperApp.registry.isMachineEnabled()) 
		{
			//-------------------------------------------------------------------------
			//--- Strut Z validation (AKU)
			//-------------------------------------------------------------------------
			if ((cType == ShapeType.AKU_C1) 
					|| (cType == ShapeType.AKU_C2))
			{

				Color red = Color.RED;
				boolean problem = false;

				double z = UnitFormat.toCentimeters(firstStrut.getFieldBText(), displayUnit);    

				if (!PrefKey.STRUT_HEIGHT_RANGE.isInRange(z)) {
					problem = true;
					firstStrut.setTextFieldBColor(red);
				} else {
					firstStrut.setTextFieldBColor((Color) null);
				}
				z = UnitFormat.toCentimeters(secondStrut.getFieldBText(), displayUnit);    

				// For the second strut, the warning depends on the WARN_IF_IRREGULAR_STRUT
				// preference, and that result replaces any flag from the first strut. With the
				// preference off, a first-strut problem is dropped when the second strut is also
				// out of range.
				if (!PrefKey.STRUT_HEIGHT_RANGE.isInRange(z)) {
					problem =  
							PrefKey.WARN_IF_IRREGULAR_STRUT
							.readBoolean(ShaperApp.preferences);

					secondStrut.setTextFieldBColor(red);
				} else {
					secondStrut.setTextFieldBColor((Color) null);
				}

				if (problem) {  

					double[] range = PrefKey.STRUT_HEIGHT_RANGE.getRange();

					// Limits are scaled by ten so the message shows them in millimetres.
					range[0] *= 10.0;
					range[1] *= 10.0;

					String lineSep = System.getProperty("line.separator");

					warnings.add("Please check the Z Values for your First and Second Strut. "
							+ lineSep 
							+ "For an AKU machine they should be between "
							+ range[0]
							+ " mm. and "
							+ range[1]
							+ " mm."
							+ lineSep 
							+ "Most AKU machines will use " 
							+ "280 mm."
							);
				}
			}

			//-------------------------------------------------------------------------
			//--- Must be even numbers
			//-------------------------------------------------------------------------
			int count;

			count = Integer.parseInt
					(topCuts.getText());

			// An odd cut count is lowered by one in the field and warned about, so 7 becomes 6.
			// Text that is not an integer throws NumberFormatException to the caller.
			if ((count  % 2) != 0) {
				String str = 
						"The number of Top cuts must be even. "
								+ "Changing your value of " + count + " to " + (count-1);	

				count--;
				topCuts.setText(Integer.toString(count));

				warnings.add(str);
			}

			count = Integer.parseInt(bottomCuts.getText());

			if ((count  % 2) != 0) {
				String str = 
						"The number of Bottom cuts must be even."
								+ " Changing your value of " + count + " to " + (count-1);  	
				count--;
				bottomCuts.setText(Integer.toString(count));
				warnings.add(str);	
			}    
			if (checkFolder) {
				this.checkOutputFolder(warnings);
			}
		} //--end if machineEnabled
		return warnings;
	}

	//-------------------------------------------------------------------------
	// validateParameters
	//-------------------------------------------------------------------------
	@Override
	public boolean validateParameters(boolean reportErrors, boolean checkFolder, boolean warnIfNoBoardName) {
		boolean retValue = true;
		String results = "\n";
		Vector<String> errors = new Vector<String>();

		// Warnings are gathered first. The folder is added to the warnings only when checkFolder
		// is false, since otherwise it is checked below as an error.
		Vector<String> warnings = this.machineWarnings(!checkFolder);

		LengthUnit units = LengthUnit.MM;
		double[] coord = new double[3]; 
		coord[0] = UnitFormat.toCentimeters(this.tailStop.getFieldAText(), units);
		coord[2] = UnitFormat.toCentimeters(this.tailStop.getFieldBText(), units);
		double[] range = PrefKey.X_TAIL_STOP.getRange();
		// Tail stop X and its limits are both scaled by ten before the inclusive check.
		double q = 10.0;
		range[0] *= q;
		range[1] *= q;
		// Checks written as retValue && check are skipped once retValue is false, and then add no
		// message. Checks that assign retValue directly, such as those for struts, home, diameter,
		// extra thickness and the angles, always run.
		retValue = retValue && checkScaledRange(coord[0], q, range[0], range[1],
				"Tail Stop X", errors);

		double[] firstStrutCoord = new double[3];
		// Only the first strut's Z is checked; its X follows the tail stop.
		firstStrutCoord[0] = coord[0] + 50.0;
		firstStrutCoord[2] = UnitFormat.toCentimeters(this.firstStrut.getFieldBText(), this.displayUnit);

		double upperRange   = PrefKey.Z_FIRST_STRUT.getMax();
		double lowerRange  = PrefKey.Z_FIRST_STRUT.getMin();

		if ((firstStrutCoord[2] > upperRange) || (firstStrutCoord[2] < lowerRange) ) {
			errors.add("The Z for the First Strut must be between "
					+UnitFormat.formatWithUnit(lowerRange, EditorConstants.LengthUnit.MM)
					+" and "
					+UnitFormat.formatWithUnit(upperRange, EditorConstants.LengthUnit.MM)
					+results);

			retValue=false;
		}

		double[] secondStrutCoord = new double[3];
		secondStrutCoord[0] = UnitFormat.toCentimeters(this.secondStrut.getFieldAText(),displayUnit);    
		secondStrutCoord[2] = UnitFormat.toCentimeters(this.secondStrut.getFieldBText(), this.displayUnit);

		range = PrefKey.X_SECOND_STRUT.getRange();  

		if (secondStrutCoord[0] > range[1] || secondStrutCoord[0] < range[0] ) 
		{
			errors.add("The X for the Second Strut must be between "
					+ UnitFormat.formatWithUnit(range[0], EditorConstants.LengthUnit.MM) 
					+ " and " 
					+ UnitFormat.formatWithUnit(range[1], EditorConstants.LengthUnit.MM) 
					+ results);

			retValue=false;
		}

		upperRange= PrefKey.Z_SECOND_STRUT.getMax();
		lowerRange= PrefKey.Z_SECOND_STRUT.getMin();

		if ((secondStrutCoord[2] > upperRange) || (secondStrutCoord[2] < lowerRange) ) 
		{
			errors.add("The Z for the Second Strut must be between "
					+UnitFormat.formatWithUnit(lowerRange, EditorConstants.LengthUnit.MM)
					+" and "
					+UnitFormat.formatWithUnit(upperRange, EditorConstants.LengthUnit.MM) 
					+ results);

			retValue=false;
		}

		double[] homePosition = new double[3];

		homePosition[0] = 
				UnitFormat.toCentimeters(cutterZPosition.getFieldAText(), displayUnit);
		homePosition[2] =        
				UnitFormat.toCentimeters(cutterZPosition.getFieldBText(), displayUnit);

		if ((homePosition[2] > MAX_HOME_Z) 
				|| (homePosition[2] < MIN_HOME_Z) ) {
			errors.add("The Z for the Home Position must be between "
					+UnitFormat.formatWithUnit(MIN_HOME_Z, EditorConstants.LengthUnit.MM)
					+" and "   
					+UnitFormat.formatWithUnit(MAX_HOME_Z, EditorConstants.LengthUnit.MM) 
					+ results);

			retValue=false;
		}

		double cutterDiamValue = UnitFormat.toCentimeters(cutterThickDiam.getFieldBText(), this.displayUnit);

		double minDiam = PrefKey.CUTTER_DIAM.getMin();
		double maxDiam = PrefKey.CUTTER_DIAM.getMax();    

		if ((cutterDiamValue > maxDiam) 
				|| (cutterDiamValue < minDiam) )
		{
			errors.add("The Cutter Diameter must be between "  	
					+UnitFormat.formatWithUnit(minDiam, EditorConstants.LengthUnit.MM)
					+" and " 	
					+UnitFormat.formatWithUnit(maxDiam, EditorConstants.LengthUnit.MM)
					+ results);

			retValue=false;
		}

		double extraThicknessValue = UnitFormat.toCentimeters(extraThickness.getText(), this.displayUnit);

		if (!PrefKey.EXTRA_THICKNESS.isInRange(extraThicknessValue))
		{
			errors.add("The Extra Thickness value must be between "  	
					+UnitFormat.formatWithUnit(PrefKey.EXTRA_THICKNESS.getMin(), EditorConstants.LengthUnit.MM)
					+" and " 	
					+UnitFormat.formatWithUnit(PrefKey.EXTRA_THICKNESS.getMax(), EditorConstants.LengthUnit.MM)
					+ results);

			retValue=false;
		}

		retValue = retValue && checkTopRailEnd(errors, results);

		//Bot Rail Angle
		double botRailAngle = UnitFormat.parseLength(this.botRailEnd.getText());
		retValue = retValue && checkRange(botRailAngle, 0.0, Board.MAX_RAIL_ANGLE,
				"The Bot Rail End Angle must be between 0.0 and " + Board.MAX_RAIL_ANGLE + results,
				errors);

		double safetyAngleValue = 0.0;

		try {
			double safetyMin = PrefKey.SAFETY_ANGLE.getMin();
			double safetyMax = PrefKey.SAFETY_ANGLE.getMax();

			safetyAngleValue = UnitFormat.parseLength(this.safetyAngle.getText());

			if ((safetyAngleValue < safetyMin) || (safetyAngleValue > safetyMax)) {
				errors.add("The Safety Angle must be between " 
						+ safetyMin + " and " + safetyMax + results);
				retValue = false;
			}
		} catch (NumberFormatException nfe) {
			errors.add("Invalid number for Safety Angle :" 
					+ "\"" + safetyAngleValue + "\"" + results);
			retValue=false;
		}

		String angleText = angelWingAngle.getText();
		try {
			double aa  = UnitFormat.parseLength(angleText);

			// The angel wing angle uses fixed limits of 25.0 and 90.0 rather than the preference
			// key.
			if ((aa <  25.0) || (aa > 90.0)) {
				errors.add("The Angel Wing Angle of " 
						+ aa 
						+ " must be between " + 25.0 + " and " + 90.0
						+ results);
				retValue = false;
			} 
		}
		catch (NumberFormatException nfe) {
			errors.add("Invalid number for Angel Wing Angle "
					+ "\"" + angleText + "\"" + results);
			retValue = false;
		}

		String distanceText = angelWingDistance.getText();
		try {
			// Distance text is divided by ten before the range check. Unreadable text opens a
			// dialog at once instead of joining the list, as does unreadable rail angle text
			// below.
			double aa  = UnitFormat.parseLength(distanceText) / 10.0;

			PrefKey awPk = PrefKey.ANGEL_WING_DISTANCE;
			double minLimit = awPk.getMin();
			double maxLimit = awPk.getMax();

			retValue = retValue && checkRange(aa, minLimit, maxLimit,  
					"The Angel Wing Distance must be between "
							+ UnitFormat.formatValue(minLimit, LengthUnit.MM)
							+ " and " 
							+ UnitFormat.formatValue(maxLimit, LengthUnit.MM) 
							+ "."
							, errors); 
		}
		catch (NumberFormatException nfe) {
			showSaveError("Invalid Angel Wing Distance " + "\"" + distanceText + "\"");
			retValue = false;
		}

		String railAngle = this.railStartAngle.getText();
		try {
			PrefKey railAnglePk = PrefKey.RAIL_START_ANGLE;

			double minLimit = railAnglePk.getMin();
			double maxLimit = railAnglePk.getMax();

			double aa = UnitFormat.parseLength(railAngle);

			retValue = retValue && checkRange(aa, minLimit,
					maxLimit,  
					"The Rail Start Angle must be between " 
							+ minLimit + " and " + maxLimit
							+ " and must be 10 degrees less than Top Rail End Angle"
							+ results, errors); 
		}
		catch (NumberFormatException nfe) {
			showSaveError("Invalid Number for Rail Angle " + "\"" + railAngle + "\"");
			retValue = false;
		}

		//---------------------------------------------------------------------------	  
		//  MACHINE LENGTH
		//---------------------------------------------------------------------------	
		String msg = "";

		// Machine length is checked only when the machine is enabled. A field of 4000 gives 400.0,
		// inside the 300.0 to 900.0 range.
		if (ShaperApp.registry.isMachineEnabled()) {
			try {    
				msg = machineLengthField.getText();
				double machopLength  = UnitFormat.parseLength(msg) / 10.0;

				retValue = retValue 
						&& checkRange(machopLength, MIN_MACHINE_LENGTH , 
								MAX_MACHINE_LENGTH,
								"The Machine Length must be between "  	
										+ UnitFormat.formatValue(MIN_MACHINE_LENGTH, EditorConstants.LengthUnit.MM)
										+" and "
										+ UnitFormat.formatValue(MAX_MACHINE_LENGTH, EditorConstants.LengthUnit.MM)
										+ "."
										, errors); 
			}
			catch (NumberFormatException nfe){
				errors.add("Invalid Number Mach Length \"" + msg + "\"");
				retValue = false;
			}
		}

		// Stringer extra Z limits come from their preference keys and are compared after the text
		// is divided by ten.
		msg=topStringerExtraZ.getText();

		try {
			double plimit = PrefKey.TOP_STRINGER_EXTRA_Z.getMin();
			double plimit2 = PrefKey.TOP_STRINGER_EXTRA_Z.getMax();

			double ll2 = UnitFormat.parseLength(msg) / 10.0;

			retValue = retValue && checkRange(ll2, plimit, plimit2,  
					"Top Stringer Extra Z must be between "
							+ UnitFormat.formatValue(plimit, EditorConstants.LengthUnit.MM)
							+ " and "
							+ UnitFormat.formatValue(plimit2, EditorConstants.LengthUnit.MM), errors);
		}   
		catch (NumberFormatException nfe){
			errors.add("Invalid Top Stringer Extra Z : \"" + msg + "\"");
			retValue = false;
		}

		msg=this.botStringerExtraZ.getText();

		try {
			double plimit = PrefKey.BOT_STRINGER_EXTRA_Z.getMin();
			double plimit2 = PrefKey.BOT_STRINGER_EXTRA_Z.getMax();

			double ll3 = UnitFormat.parseLength(msg) / 10.0;

			retValue = retValue && checkRange(ll3, plimit, plimit2,  
					"Bottom Stringer Extra Z must be between "
							+ UnitFormat.formatValue(plimit, EditorConstants.LengthUnit.MM)
							+ " and "
							+ UnitFormat.formatValue(plimit2, EditorConstants.LengthUnit.MM), errors);
		}   
		catch (NumberFormatException nfe){
			errors.add("Invalid Bottom Stringer Extra Z : \"" + msg + "\"");
			retValue = false;
		}

		//--- Speeds
		retValue = retValue
				&& checkIntRange(this.toTailSpeed.getText(), MIN_SPEED, MAX_SPEED,
						"To Tail Speed", errors)
				&& checkIntRange(this.stringerTopSpeed.getText(), MIN_SPEED, MAX_SPEED, 
						"Stringer Top Speed", errors)
				&& checkIntRange(this.stringerBotSpeed.getText(), MIN_SPEED, MAX_SPEED, 
						"Stringer Bot Speed", errors)
				&& checkIntRange(this.generalBoardSpeed.getText(), MIN_SPEED, MAX_SPEED, 
						"General Board Speed ", errors)
				&& checkIntRange(this.railSpeed.getText(), MIN_SPEED, MAX_SPEED,
						"Rail Speed ", errors);

		//-- Check machine folder
		if (checkFolder) {
			// The folder error check runs only while retValue is still true.
			retValue = retValue && this.checkOutputFolder(errors);
		}

		if (warnIfNoBoardName) {
			// A board that was never saved has no file name, and that blocks output when
			// warnIfNoBoardName is set.
			String fname = getFrame().getCurrentFileName();

			if (fname == null) {
				errors.add("Current Board has no file name. Save Board, and try again");
				retValue = retValue && (fname != null);
			}
		}

		if (1 != 0) {
			// Errors come first under a header, followed by two blank entries that separate them
			// from the warnings. The dialog is an error dialog when any error exists and a warning
			// dialog otherwise.
			Vector<String> v  = new Vector<String>();

			boolean haveErrors = false;

			if (errors.size() > 0) {
				haveErrors = true;

				v.add("-- Errors ---");

				v.addAll(errors);

				if (warnings.size() > 0) {
					v.add(results);
					v.add(results);
				}
			}

			if (warnings.size() > 0) {
				v.add("-- Warnings ---");
				v.addAll(warnings);
			}

			// Nothing is shown when reportErrors is false, but the returned result still reflects
			// the failures.
			if  ((v.size()  > 0) && reportErrors) {
				if (haveErrors) {
					this.showErrorList("Machine Parameter Warnings and Errors", v);
				} else {
					this.showWarningList("Machine Parameter Warnings", v);
				}
			}

		} else {
			if (warnings.size() > 0) {
				this.showWarningList("Machine Parameter Warning", warnings);
			}

			if (errors.size() > 0) {
				retValue = false;
				if (reportErrors) {
					this.showErrorList("Invalid Machine Parameters", errors);	
				}
				ShaperApp.logger.warning("Failed Machine Parameter validation: " 
						+ results
						+ errors.toString()
						);
			} else {
				retValue = true;
			}
		}

		return retValue;
	}

	//
	//  checkTopRailEnd
	//
	private boolean checkTopRailEnd(Vector<String> errors,  String results) {

		boolean retValue = true;

		double plimit = PrefKey.TOP_RAIL_ANGLE.getMin();   
		double plimit2 = PrefKey.TOP_RAIL_ANGLE.getMax();

		// The top rail end is checked only when there are top cuts. A non-integer top cut count
		// throws NumberFormatException out of validation.
		if (Integer.parseInt(topCuts.getText()) > 0 ) {
			retValue = checkRange(UnitFormat.parseLength(topRailEnd.getText()), plimit, plimit2,  
					"The Top Rail End Angle must be between " + plimit 
							+ " and " + plimit2 
							+ " and also needs to be 10 degrees greater than Rail Start."
							+ results, errors); 
		}
		return retValue;
	}

	//
	//	checkOutputFolder
	//
	private boolean checkOutputFolder(Vector<String> errors) {
		String lineSep = System.getProperty("line.separator");
		boolean retValue = true; 

		String folder = this.machineFileFolderField.getText();

		File file = new File(folder);

		// An existing path passes without further checks. A missing path passes only if its parent
		// can be written.
		if (!file.exists()) {
			File parent = file.getParentFile();

			if (parent == null || !parent.canWrite()) {
				// The line separator entry goes after the message when the list was empty and
				// before it otherwise, so it always separates the message from the other entries.
				if (errors.size() == 0 ) {
					errors.add("Invalid machine file output folder: \"" + folder + "\""); 
					errors.add(lineSep);
				} else {
					errors.add(lineSep);
					errors.add("Invalid machine file output folder: \"" + folder + "\""); 
				}
				retValue = false;
			}	
		}

		return retValue;
	}

	//
	//  wrapCheckBox
	//
	private PaintPanel wrapCheckBox(JCheckBox box) {
		box.setOpaque(false);
		box.setBorder(null);
		PaintPanel row = new PaintPanel(StripLayout.horizontal()) {
			@Override
			public Dimension getPreferredSize() {
				Dimension p = super.getPreferredSize();
				// The height is fixed at 18 plus the border insets, which is 26 with the 8-pixel
				// bottom border set below.
				Insets inset = getBorder().getBorderInsets(this);
				p.height = 18 + inset.top + inset.bottom;
				return p;
			}
		};
		row.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
		row.setOpaque(false);
		row.add(box);
		return row;
	}

	// ------------  SUPPORT CLASSES ---------------------------------

	private class LabeledRow extends PaintPanel {
		private static final long serialVersionUID = 1L;

		JLabel label;
		private final int fieldWidth = 118;

		//
		//  LabeledRow
		//
		public LabeledRow(String label, JComponent component) {

			super(StripLayout.horizontal());
			layoutRow(label, component, fieldWidth);
		}

		//
		//  layoutRow
		//
		private void layoutRow(String labelTxt,
				JComponent field, 
				int fieldWidth) {

			this.setOpaque(false);
			// The label takes 172 in the strip, then the component takes fieldWidth. The height is
			// pinned the same way as in wrapCheckBox rows.
			this.add(label = new JLabel(labelTxt), new Integer(172));    
			label.setForeground(Theme.textDark);
			label.setOpaque(false);

			this.add(field, new Integer(fieldWidth));
			this.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
		}

		//
		//  getPreferredSize
		//
		@Override
		public Dimension getPreferredSize() {

			Dimension p = super.getPreferredSize(); 
			Insets inset = this.getBorder().getBorderInsets(this);

			p.height = 18 + inset.top + inset.bottom;

			return p;
		}
	}  

	//-----------------------------------------------------------------
	//-----------------------------------------------------------------
	private class LabeledField extends PaintPanel {

		JLabel label;

		private final int rowWidth = 118;

		//
		//  LabeledField
		//
		public LabeledField(String label, 
				JComponent field, String suffix) {
			super(StripLayout.horizontal());
			// The suffix constructor always uses a field width of 58.
			layoutField(label, field, 58, suffix);
		}

		//
		//  LabeledField
		//
		public LabeledField(String label, JComponent field, int fieldWidth) {
			super(StripLayout.horizontal());
			layoutField(label, field, fieldWidth, null);
		}

		//
		//  layoutField
		//
		private void layoutField(String labelTxt,
				JComponent field, 
				int fieldWidth, String suffix)
		{
			this.setOpaque(false);
			this.add(label = new JLabel(labelTxt), new Integer(172));    
			label.setForeground(Theme.textDark);
			field.setBorder(Theme.matteBorder);
			this.add(field, new Integer(fieldWidth));
			// The spacer fills the row up to rowWidth: a 58-wide field gets a 60-wide spacer, so
			// suffixes line up across rows.
			this.add(new JLabel(), new Integer(rowWidth - fieldWidth));   

			if (suffix != null) {
				JLabel sc = new JLabel(suffix);
				this.add(sc);
				sc.setForeground(Theme.textDark);
			}
			this.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));  
		}

		//
		//  getPreferredSize
		//
		@Override
		public Dimension getPreferredSize() {
			Dimension p = super.getPreferredSize(); 
			Insets inset = this.getBorder().getBorderInsets(this);
			p.height = 18 + inset.top + inset.bottom;
			return p;
		}
	}  

	//-----------------------------------------------------------------
	//-- Label with X and Z fields
	//-----------------------------------------------------------------
	private class PositionRow extends PaintPanel
	{
		JTextField fieldA;
		JTextField fieldB;
		JLabel nameLabel; 
		JLabel unitLabel;

		//
		//  PositionRow
		//
		public PositionRow(String label)
		{
			// Uses the same 172 label width as the other rows, then X and Z fields of 58 with a
			// gap of 2, and a mm unit label.
			super(StripLayout.horizontal());
			this.setOpaque(false);
			this.add (nameLabel = new JLabel(label), new Integer(172));
			nameLabel.setForeground(Theme.textDark);
			fieldA = new JTextField();
			fieldA.setBorder(Theme.matteBorder);

			this.add (fieldA, new Integer(58));
			this.add (new JLabel(), new Integer(2));
			fieldB = new JTextField();
			fieldB.setBorder(Theme.matteBorder);

			this.add (fieldB, new Integer(58));

			this.add(unitLabel = new JLabel(" mm"));
			unitLabel.setForeground(Theme.textDark);
			this.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
		}

		public void setTextFieldAColor(Color c) {
			// null restores the theme's dark text color in place of a highlight.
			if (c == null) {
				fieldA.setForeground(Theme.textDark);
			} else {
				fieldA.setForeground(c);
			}
		}

		public void setTextFieldBColor(Color c) {
			if (c == null) {
				fieldB.setForeground(Theme.textDark);
			} else {
				fieldB.setForeground(c);
			}
		}

		//
		//  clearFields
		//
		public void clearFields() {
			fieldA.setText("");
			fieldB.setText("");
		}

		//
		//  getPreferredSize
		//
		@Override
		public Dimension getPreferredSize() {
			Dimension p = super.getPreferredSize(); 
			Insets inset = this.getBorder().getBorderInsets(this);
			p.height = 18 + inset.top + inset.bottom;
			return p;
		}

		//
		//  getFieldAText
		//
		public String getFieldAText() {
			return fieldA.getText();
		}

		//
		//  getFieldBText
		//
		public String getFieldBText() {
			return fieldB.getText();
		}

		//
		//  getFieldA
		//
		public JTextField getFieldA() {
			return fieldA;
		}

		//
		//  getFieldB
		//
		public JTextField getFieldB() {
			return fieldB;
		} 

		//
		//  setFieldAText
		//
		public void setFieldAText(String msg ) {
			fieldA.setText(msg);
		}

		//
		//  setFieldBText
		//
		public void setFieldBText(String msg ) {
			fieldB.setText(msg);
		}
	}  

	//-----------------------------------------------------------------
	//-- Change Actions
	//-----------------------------------------------------------------
	private class EditListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();

			if (source instanceof JCheckBox) {
				JCheckBox chkbox = (JCheckBox) source;
			}
			// Ignored while fields are being loaded; otherwise it marks the frame modified and the
			// changes pending.
			if (!updatingFields) {
				getFrame().setModified(true);
				setApplyingChanges(true);
			}
		}
	}

	/**
	  * Focus order for the listed components.
	 */
	private class ComponentOrderPolicy extends FocusTraversalPolicy {

		Vector<Component> components = new Vector<Component>();

		//
		//  ComponentOrderPolicy
		//
		public ComponentOrderPolicy(Component[] ca) {

			for (int i = 0; i <  ca.length; i++) {
				components.add(ca[i]);
			}

		}

		//
		//  getComponentAfter
		//
		@Override
		public Component getComponentAfter(Container aContainer,
				Component aComponent) {
			// A component outside the list is rejected with IllegalArgumentException.
			int i = components.indexOf(aComponent);

			if (i == -1) {
				throw new IllegalArgumentException
				("Unknown Component:  " +  aComponent);
			}

			// Wraps to the first component after the last: with three entries, index 0 follows
			// index 2.
			if (i < components.size() - 1) {
				i++;
			} else {
				i = 0;
			}

			return components.get(i);
		}

		//
		//  getComponentBefore
		//
		@Override
		public Component getComponentBefore(Container aContainer,
				Component aComponent) {

			int i = components.indexOf(aComponent);
			if (i == -1) {
				throw new IllegalArgumentException
				("Unknown Component:  " +  aComponent);
			} 
			return components.get(i);
		}

		//
		//  getDefaultComponent
		//
		@Override
		public Component getDefaultComponent(Container aContainer) {
			// An empty component list makes Vector.get throw here.
			return components.get(0);
		}

		//
		//  getFirstComponent
		//
		@Override
		public Component getFirstComponent(Container aContainer) {
			return components.get(0);
		}

		//
		//  getLastComponent
		//
		@Override
		public Component getLastComponent(Container aContainer) {
			int last = components.size() - 1;
			return components.get(last);
		}
	}

	//-----------------------------------------------------------------
	//-- Action Commands
	//-----------------------------------------------------------------

	//
	//  ApplyAction
	//
	private class ApplyAction implements ActionListener {

		private boolean showErrors = true; 

		private ApplyAction(boolean showErrors) { 
			this.showErrors = showErrors;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Forces the pending flag so the apply runs even when nothing was edited.
			setApplyingChanges(true);
			applyChanges(showErrors);
		}
	}

	/**
	  * Asks for rough cut parameters, writes a "_Rough" cutting file with them
	  * and restores the previous cutter and cut count fields.
	  */
	private class RoughCutAction implements ActionListener {

		/**
		 * MakeFileAction inserts this suffix before the extension of the current file name.
		 */
		public static final String ROUGH_SUFFIX = "_Rough";

		//---------------------------------------------------------------------------
		//  actionPerformed
		//---------------------------------------------------------------------------
		@Override
		public void actionPerformed(ActionEvent e) {

			if (getFrame().getBoard() == null) {
				showMessage(null);
			} else {

				RoughCutDialog dialog = new RoughCutDialog();

				dialog.setVisible(true);

				if (dialog.isConfirmed()) {
					double diamAdjust = dialog.getExtraThickness();

					int newTopCuts = dialog.getTopCuts();
					int newBottomCuts = dialog.getBottomCuts();

					int newTopRailCuts = dialog.getTopRailCuts();
					int newBottomRailCuts = dialog.getBottomRailCuts();

					// The current diameter and cut counts are saved before the rough values
					// replace them. The dialog's adjustment is added to the diameter, so 6.0 plus
					// 2.0 becomes 8.0.
					double oldCutterThick = Double.parseDouble(cutterThickDiam.fieldB.getText());

					int beforeTopCuts = Integer.parseInt(topCuts.getText());
					int beforeBottomCuts = Integer.parseInt(bottomCuts.getText());

					int beforeTopRailCuts = Integer.parseInt(topRailCuts.getText());
					int beforeBottomRailCuts = Integer.parseInt(botRailCuts.getText());

					cutterThickDiam.fieldB.setText(Double.toString(oldCutterThick + diamAdjust));  
					topCuts.setText(Integer.toString(newTopCuts));
					bottomCuts.setText(Integer.toString(newBottomCuts));
					topRailCuts.setText(Integer.toString(newTopRailCuts));
					botRailCuts.setText(Integer.toString(newBottomRailCuts));

					//-- ---------------------------------------------------------
					//-- Create Cutting File 
					//-- ---------------------------------------------------------
					new MakeFileAction(ROUGH_SUFFIX).actionPerformed(e);

					//-- ---------------------------------------------------------
					//-- Restore Finishing panel fields
					//-- ---------------------------------------------------------
					cutterThickDiam.fieldB.setText(Double.toString(oldCutterThick));
					// Restoring the texts fires the document listener, so the panel is left with
					// pending changes. When the file was made, the board keeps the rough values
					// until the next apply.
					topCuts.setText(Integer.toString(beforeTopCuts));
					bottomCuts.setText(Integer.toString(beforeBottomCuts));
					topRailCuts.setText(Integer.toString(beforeTopRailCuts));
					botRailCuts.setText(Integer.toString(beforeBottomRailCuts));
				}

				// The dialog is disposed whether or not it was confirmed.
				dialog.dispose();
			}
		}

	}

	/**
	  * Handles Make File Button.
	 */
	private class MakeFileAction implements ActionListener {

		/**
		 * null for the normal Make File button; the rough cut action passes its suffix.
		 */
		private String suffix = null;

		private MakeFileAction() { }

		private MakeFileAction(String suffix) { 
			this.suffix = suffix;
		}
		//---------------------------------------------------------------------------
		//  actionPerformed
		//---------------------------------------------------------------------------
		@Override
		public void actionPerformed(ActionEvent e) {

			Board board    = frame.getBoard();

			if (board == null) {
				showMessage(null);
			} else if (validateParameters(true, true, true)) {
				// Applies with range checks but no dialogs, since validation has already reported
				// any problems.
				applyChangesForced(true, false);

				// Under this license, only a log warning is added.
				if (ShaperApp.isLicensed(FeatureFlag.PRODUCTION_WINDOW)) {
					ShaperApp.logger.warning(
							"Creating cut record regardless of file creation");
				}

				String boardName = appendSuffix(getFrame().getCurrentFileName(), this.suffix);

				// Dispatches on the output type chosen in the combo box; an unknown type is only
				// logged.
				if (toolPathFileType.equals(ToolPathFileType.GCODE_FILE)) {
					writeCuttingFiles(board, boardName, true, true);
				} else if (toolPathFileType.equals(ToolPathFileType.GCODE_AND_CUTTING_SIMULATION)) { 
					writeDncAndSimulation(board, boardName);
				} else if (toolPathFileType.equals(ToolPathFileType.CUTTER_CENTERS)) { 
					writeCutterCentersFile(board, boardName);
				} else if (toolPathFileType.equals(ToolPathFileType.CUTTING_SIMULATION)) { 
					writeCuttingSimulation(board, boardName);
				} else if (toolPathFileType.equals(ToolPathFileType.GCODE_FROM_HULL_FILE)) { 
					writeGcodeFromHullFile(board, boardName);
				} else if (toolPathFileType.equals(ToolPathFileType.HULL_SAGE_FILE)) { 
					writeCuttingFileA(board, boardName);
				} else {
					ShaperApp.logger.warning("Unsupported ToolPathFileType :" + toolPathFileType.toString());
				}
			}
		}

		/**
		  * Inserts the suffix before the extension, or appends it when there is none.
		 */
		private String appendSuffix(String filename, String suffix) {

			// A null suffix returns a copy of the name. Otherwise the suffix goes before the first
			// dot: fish.brd with _Rough gives fish_Rough.brd, my.board.brd gives
			// my_Rough.board.brd, and a name without a dot gets the suffix at the end.
			String outPut = new String(filename);

			if (suffix != null) {
				int extPos = filename.indexOf(".");

				if (extPos > -1) {
					String pre = filename.substring(0, extPos);
					String post = filename.substring(extPos);
					outPut = pre + suffix + post;
				} else {
					outPut = filename + suffix;
				}
			}

			return outPut;
		}
	}

	/**
	 *  Select output file type. Default is cutting file for CNC controller. 
	 */
	private class ToolPathTypeAction implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent event) {

			Object source = event.getSource();
			if (source instanceof JComboBox) {
				// Maps the selected display name back to a ToolPathFileType.
				String newSelection = (String) ((JComboBox<?>) source).getSelectedItem();

				toolPathFileType = ToolPathFileType.byName(newSelection);   
			}
		}  
	}

}
