/*
 * Shows a board's designer, surfer, model name and comments, its read-only dimensions and volume,
 * and its center and side fin measurements in text fields on titled cards, and writes edits back
 * into the board. loadFields fills the fields from the board while the loading flag is set, so the
 * shared document listener ignores those changes. Any later edit fires that listener, which marks
 * the board model modified and sets the dirty flag. applyFields acts only when dirty, converting
 * fin lengths from the display unit to centimeters. A "newBoardSet" property listener enables the
 * fields, snapshots the fins and reloads, and refreshUnitLabels also reloads after changing unit
 * suffixes.
 */
package hui.surf.editor;

import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.gcode.Board;
import hui.surf.gcode.FinSet;
import hui.surf.forms.components.GradientLabel;
import hui.surf.forms.components.LabeledTextArea;
import hui.surf.forms.components.LabeledTextField;
import hui.surf.forms.components.MetalBackgroundPanel;
import hui.surf.forms.components.PaintPanel;
import hui.surf.forms.components.StripLayout;
import hui.surf.forms.components.Theme;
import hui.surf.forms.components.TitledPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BoardInfoPanel extends BasePanel {
	/**
	 * Shared by the comments area and every field built through createField, and handed out by
	 * getDirtyListener; all three callbacks do the same thing. An edit made while loading is false
	 * marks the board model modified and sets dirty, which is what lets applyFields proceed.
	 */
	private DocumentListener dirtyListener = new DocumentListener() {
		@Override
		public void changedUpdate(DocumentEvent e) {
			if (!loading) {
				frame.getBoardModel().setModified(true);
				setDirty(true);
			}
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			if (!loading) {
				frame.getBoardModel().setModified(true);
				setDirty(true);
			}
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			if (!loading) {
				frame.getBoardModel().setModified(true);
				setDirty(true);
			}
		}

	};

	private MetalBackgroundPanel backgroundPanel;
	private TitledPanel informationCard;
	private TitledPanel dimensionsCard;
	private TitledPanel finsCard;
	private TitledPanel centerFinCard;
	private TitledPanel sideFinCard;
	private TitledPanel finMountCard;
	private FinMount finMount = null;

	/**
	 * createField takes the label, the label width, a unit suffix (null for none) and the field
	 * width, and attaches the dirty listener to the new field.
	 */
	private LabeledTextField designerField = createField("Designer", 100, null, -1);
	private LabeledTextField surferField = createField("Surfer", 100, null, -1);
	private LabeledTextField modelNameField = createField("Model Name", 100, null, -1);
	private LabeledTextArea commentsArea = new LabeledTextArea("Comments", 100);

	private LabeledTextField lengthField = createField("Length", 100, "", 200);
	private LabeledTextField widthField = createField("Width", 100, "", 200);
	private LabeledTextField thicknessField = createField("Thickness", 100, "", 200);
	private LabeledTextField volumeField = createField("Volume", 100, "liters", 200);
	private LabeledTextField beersField = createField("", 100, "beers", 200);
	/**
	 * These fin fields start with a "cm" suffix, but refreshUnitLabels, run from the constructor,
	 * replaces it with the current display unit.
	 */
	private LabeledTextField centerFrontX = createField("X-Pos of Front", 100, "cm", 200);
	private LabeledTextField centerBackX = createField("X-Pos of Back", 100, "cm", 200);
	private LabeledTextField centerDepth = createField("Depth", 100, "cm", 200);
	private LabeledTextField finType = createField("Fin Type", 100, "", 150);

	private LabeledTextField sideFrontX = createField("X-Pos of Front", 100, "cm", 200);
	private LabeledTextField sideBackX = createField("X-Pos of Back", 100, "cm", 200);
	private LabeledTextField sideFrontY = createField("Y-Pos of Front", 100, "cm", 200);
	private LabeledTextField sideBackY = createField("Y-Pos of Back", 100, "cm", 200);
	private LabeledTextField splayAngle = createField("Splay Angle", 100, "degrees", 200);
	private LabeledTextField sideDepth = createField("Depth", 100, "cm", 200);

	/**
	 * Card heights, used as StripLayout constraints; buildLayout sums them to size both columns
	 * alike.
	 */
	private int informationHeight = 396;
	private int dimensionsHeight = 381;
	private int centerFinHeight = 388;
	private int sideFinHeight = 373;

	private int topGap = 0;
	private int gap = 8;
	private boolean dirty;
	/**
	 * True only while loadFields or clearFields set text from code, so those changes do not mark
	 * the board modified.
	 */
	private boolean loading = false;

	/**
	 * Copy of the fins taken when a board is set and again whenever applyFields finds the fins
	 * changed; applyFields compares the live fins against it.
	 */
	private FinSet savedFins;

	/**
	 * Constructs the panel.
	 */

	public BoardInfoPanel(ShaperFrame2 top) {
		super(top);
		// The comments area is not built by createField, so it needs the dirty listener attached
		// here.
		commentsArea.getTextArea().getDocument().addDocumentListener(dirtyListener);
		removeMouseListener(this);
		removeMouseMotionListener(this);
		setLayout(new BorderLayout());
		add(backgroundPanel = new MetalBackgroundPanel());

		backgroundPanel.setLayout(StripLayout.vertical());
		backgroundPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		addBoardListener(top);
		buildLayout();
		// Fills the fields from any board that is already loaded, in the current unit.
		refreshUnitLabels();
	}

	private LabeledTextField createField(String label, int labelWidth, String units, int fieldWidth) {
		LabeledTextField field = new LabeledTextField(label, labelWidth, units, fieldWidth);

		// mark the board dirty whenever someone makes a change.
		field.getTextField().getDocument().addDocumentListener(dirtyListener);
		return field;
	}

	private void buildLayout() {

		// Both columns get the same fixed size, the larger stacked total: 396+381+2*8 = 793
		// against 388+373+2*8 = 777, so 793.
		int heightInformationRow = informationHeight + dimensionsHeight + (2 * gap);
		int heightFinRow = centerFinHeight + sideFinHeight + (2 * gap);
		int height = Math.max(heightInformationRow, heightFinRow);

		PaintPanel infoCol = new PaintPanel(StripLayout.horizontal());
		infoCol.setOpaque(false);
		infoCol.setFixedWidth(height);

		infoCol.add(informationCard = new TitledPanel("Information", Theme.shadowColor, Theme.shadowClear),
				new Integer(informationHeight));
		buildInformation();

		// An empty label serves as an 8-unit spacer between the two cards.
		infoCol.add(new JLabel(), new Integer(gap));

		infoCol.add(dimensionsCard = new TitledPanel("Dimensions & Volume", Theme.shadowColor, Theme.shadowClear),
				new Integer(dimensionsHeight));
		buildDimensions();

		backgroundPanel.add(infoCol);

		backgroundPanel.add(new JLabel(), new Integer(gap));

		PaintPanel finCol = new PaintPanel(StripLayout.horizontal());
		finCol.setOpaque(false);
		finCol.setFixedWidth(height);

		// The fins card takes the full column size, 793, so it lines up with the two stacked
		// information cards.
		finCol.add(finsCard = new TitledPanel("Fins", Theme.shadowColor, Theme.shadowClear), new Integer(height));

		backgroundPanel.add(finCol);

		buildFins();

	}

	private void buildInformation() {
		PaintPanel body = informationCard.getBody();
		body.add(designerField);
		body.add(surferField);
		body.add(modelNameField);
		commentsArea.setTextHeight(125);
		body.add(commentsArea);
	}

	private void buildDimensions() {
		PaintPanel body = dimensionsCard.getBody();
		body.add(lengthField);
		// Dimension and volume fields are read-only: loadFields sets them from the board, and
		// applyFields never reads them back.
		lengthField.getTextField().setEditable(false);
		body.add(widthField);
		widthField.getTextField().setEditable(false);
		body.add(thicknessField);
		thicknessField.getTextField().setEditable(false);
		// Bottom padding of 16 separates the three lengths from the volume and beer values.
		thicknessField.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));
		body.add(volumeField);
		volumeField.getTextField().setEditable(false);
		body.add(beersField);
		beersField.getTextField().setEditable(false);
	}

	private void buildFins() {
		PaintPanel body = finsCard.getBody();
		body.setLayout(StripLayout.horizontal());

		body.add(centerFinCard = new TitledPanel("Center Fin", Theme.glowColor, Theme.glowClear),
				new Integer(centerFinHeight));
		GradientLabel label = centerFinCard.getTitle();
		label.setFont(Theme.subtitleFont);
		label.setForeground(Theme.textMid);
		buildCenterFin();

		body.add(new JLabel(), new Integer(gap));

		body.add(sideFinCard = new TitledPanel("Side Fin", Theme.glowColor, Theme.glowClear),
				new Integer(sideFinHeight));
		label = sideFinCard.getTitle();
		label.setFont(Theme.subtitleFont);
		label.setForeground(Theme.textMid);
		buildSideFin();
		body.add(new JLabel(), new Integer(gap));

	}

	/**
	 * Adds a Fin Mount card of the given height to parent and keeps it in finMountCard; the
	 * FinMount editor gets the shared dirty listener, so its edits mark the board modified like
	 * the other fields.
	 */
	private void addFinMount(PaintPanel parent, int height) {
		parent.add(finMountCard = new TitledPanel("Fin Mount", Theme.glowColor, Theme.glowClear),
				new Integer(height));
		GradientLabel label = finMountCard.getTitle();
		label.setFont(Theme.subtitleFont);
		label.setForeground(Theme.textMid);

		PaintPanel body = finMountCard.getBody();

		DocumentListener listener = getDirtyListener();

		finMount = new FinMount(listener, true, false, null);
		body.add(finMount.getPanel());
	}

	private void buildCenterFin() {
		PaintPanel body = centerFinCard.getBody();
		body.add(centerFrontX);
		body.add(centerBackX);
		body.add(centerDepth);
		body.add(finType);
	}

	private void buildSideFin() {
		PaintPanel body = sideFinCard.getBody();
		body.add(sideFrontX);
		body.add(sideBackX);
		body.add(sideFrontY);
		body.add(sideBackY);
		body.add(splayAngle);
		body.add(sideDepth);
	}

	/**
	 * CM maps to "cm", MM and FT_MM to "mm", and any other unit to "in". Only the fin length
	 * fields get the new suffix; the splay angle keeps "degrees".
	 */
	public void refreshUnitLabels() {
		String lengthUnit = "cm";

		if (currentUnit() == LengthUnit.CM) {
			lengthUnit = "cm";
		} else if (currentUnit() == LengthUnit.MM || currentUnit() == LengthUnit.FT_MM) {
			lengthUnit = "mm";
		} else {
			lengthUnit = "in";
		}

		centerFrontX.setSuffix(lengthUnit);
		centerBackX.setSuffix(lengthUnit);
		centerDepth.setSuffix(lengthUnit);

		sideFrontX.setSuffix(lengthUnit);
		sideBackX.setSuffix(lengthUnit);
		sideFrontY.setSuffix(lengthUnit);
		sideBackY.setSuffix(lengthUnit);
		sideDepth.setSuffix(lengthUnit);

		// Reloading reformats the values in the new unit. Without it, the fields would still hold
		// numbers in the old unit, and applyFields would convert them as if they were in the new
		// one.
		loadFields();
	}

	/**
	 * Returns at once if there is no board or no edit since the last load. Text fields are
	 * written, and the board marked modified, only when they differ from the board; comments are
	 * always written.
	 */
	public void applyFields() {
		Board board = frame.getBoardModel().getBoard();

		if (board == null)
			return;
		// nothing to apply if the fields haven't been edited since the last load.

		if (!dirty) {
			return;
		}
		// Dirty is cleared before writing, so a number-format error is reported once and nothing
		// is reapplied until the next edit.
		dirty = false;

		if (!designerField.getText().equals(board.getAuthor())) {
			board.setAuthor(designerField.getText());
			frame.getBoardModel().setModified(true);
		}
		if (!surferField.getText().equals(board.getRider())) {
			board.setRider(surferField.getText());
			frame.getBoardModel().setModified(true);
		}
		if (!modelNameField.getText().equals(board.getModelName())) {
			board.setModelName(modelNameField.getText());
			frame.getBoardModel().setModified(true);
		}
		board.setComments(commentsArea.getText());

		if (!finType.getText().equals(board.getFinType())) {
			board.setFinType(finType.getText());
			frame.getBoardModel().setModified(true);
		}

		LengthUnit currentUnit = frame.getBoardModel().getUnitFormat().getUnitType();

		// The setters run in order. A bad number in one box stops the rest, but values from
		// earlier boxes are already stored. The splay angle is parsed without any unit conversion.
		try {
			board.getFins().setAngle(UnitFormat.toCentimeters(centerFrontX.getText(), currentUnit));
			board.getFins().setWidth(UnitFormat.toCentimeters(centerBackX.getText(), currentUnit));
			board.getFins().setOffset(UnitFormat.toCentimeters(centerDepth.getText(), currentUnit));
			board.getFins().setTipXY(UnitFormat.toCentimeters(sideFrontX.getText(), currentUnit),
					UnitFormat.toCentimeters(sideFrontY.getText(), currentUnit));
			board.getFins().setCentreXY(UnitFormat.toCentimeters(sideBackX.getText(), currentUnit),
					UnitFormat.toCentimeters(sideBackY.getText(), currentUnit));
			board.getFins().setCutWidth(UnitFormat.toCentimeters(sideDepth.getText(), currentUnit));
			board.getFins().setTilt(UnitFormat.parseLength(splayAngle.getText()));
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(frame,
					"There is an error in the format of your numbers"
							+ " in the fin boxes. Numbers only please. Example: 3.2.",
					"Problem with entries in Fin measurement boxes.", JOptionPane.ERROR_MESSAGE);

		}
		// mark the board modified if the fins changed since they were last saved.
		if (!board.getFins().equals(savedFins)) {
			frame.getBoardModel().setModified(true);
			savedFins = (FinSet) board.getFins().clone();
		}
		repaint();
	}

	@Override
	public void onUpdate() {
	}

	/**
	 * Load UI contents from board info.
	 * 
	 */
	public void loadFields() {
		Board board = frame.getBoardModel().getBoard();
		// With no board, the fields keep whatever they held.
		if (board != null) {
			loading = true;
			volumeField.setText(board.getVolumeText());
			beersField.setText(board.getBeersText());
			designerField.setText(board.getAuthor());
			surferField.setText(board.getRider());
			modelNameField.setText(board.getModelName());
			commentsArea.setText(board.getComments());
			finType.setText(board.getFinType());

			LengthUnit currentUnit = null;
			UnitFormat unitFormat = frame.getBoardModel().getUnitFormat();
			// Same choice as currentUnit(), minus the centimeter fallback, since a board is known
			// to exist here.
			if (unitFormat != null) {
				// use the display unit that has been chosen.
				currentUnit = unitFormat.getUnitType();
			} else {
				// otherwise use the board's own unit.
				currentUnit = board.getCurrentUnits();
			}
			centerBackX.setText(UnitFormat.formatValue(board.getFins().getWidth(), currentUnit));
			centerDepth.setText(UnitFormat.formatValue(board.getFins().getOffset(), currentUnit));
			centerFrontX.setText(UnitFormat.formatValue(board.getFins().getAngle(), currentUnit));
			sideFrontX.setText(UnitFormat.formatValue(board.getFins().getTip().getX(), currentUnit));
			sideBackX.setText(UnitFormat.formatValue(board.getFins().getCentre().getX(), currentUnit));
			sideFrontY.setText(UnitFormat.formatValue(board.getFins().getTip().getY(), currentUnit));
			sideBackY.setText(UnitFormat.formatValue(board.getFins().getCentre().getY(), currentUnit));
			// The angle is shown as a raw double, matching applyFields, which reads it back
			// without conversion.
			splayAngle.setText(Double.toString(board.getFins().getTilt()));
			sideDepth.setText(UnitFormat.formatValue(board.getFins().getCutWidth(), currentUnit));
			double boardlengthInCM = board.getCurveLength();
			// For the two feet-and-inches units, splitFeetInches yields two parts joined by three
			// spaces; its boolean is true only for FT_IN_DEC.
			if (currentUnit == LengthUnit.FT_IN) {
				String[] lengthParts = UnitFormat.splitFeetInches(boardlengthInCM, false);
				lengthField.setText(lengthParts[0] + "   " + lengthParts[1]);
			} else if (currentUnit == LengthUnit.FT_IN_DEC) {
				String[] lengthParts = UnitFormat.splitFeetInches(boardlengthInCM, true);
				lengthField.setText(lengthParts[0] + "   " + lengthParts[1]);
			} else {
				lengthField.setText(UnitFormat.formatValue(board.getCurveLength(), currentUnit));
			}
			widthField.setText(UnitFormat.formatValue(board.getWidth(), currentUnit));
			thicknessField.setText(UnitFormat.formatValue(board.getThickness(), currentUnit));
			loading = false;
		}
	}

	/**
	 * Enables and reloads the fields whenever a new board is set.
	 */
	private void addBoardListener(ShaperFrame2 top) {
		top.getBoardModel().addPropertyChangeListener("newBoardSet", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				setEnabledState(true);
				// The fins are snapshotted before the fields load, so applyFields measures changes
				// against the board as it was set. This relies on the model having a board when
				// the event fires.
				savedFins = (FinSet) frame.getBoardModel().getBoard().getFins().clone();
				loadFields();
			}

		});
	}

	/**
	 * Enables or disables every field, for instance while no board is open.
	 */
	public void setEnabledState(boolean enabled) {
		// allFields covers the 18 labeled fields; the comments area is handled separately.
		for (LabeledTextField field : allFields()) {
			field.getTextField().setEnabled(enabled);
		}
		commentsArea.getTextArea().setEnabled(enabled);
	}

	/**
	 * Empties every field without marking the board modified.
	 */
	public void clearFields() {
		loading = true;
		for (LabeledTextField field : allFields()) {
			field.setText("");
		}
		commentsArea.setText("");
		loading = false;
	}

	/**
	 * Builds a new array on each call, listing every labeled text field, including the read-only
	 * ones.
	 */
	private LabeledTextField[] allFields() {
		return new LabeledTextField[] { designerField, surferField, modelNameField, lengthField, widthField,
				thicknessField, volumeField, beersField, centerFrontX, centerBackX, centerDepth, finType, sideFrontX,
				sideBackX, sideFrontY, sideBackY, splayAngle, sideDepth };
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Current display unit for conversions. Defaults to centimeters if we
	 * haven't got a board loaded yet.
	 * 
	 * @return the current length unit
	 */
	public LengthUnit currentUnit() {
		// use the chosen display unit if there is one
		UnitFormat u = frame.getBoardModel().getUnitFormat();
		if (u != null)
			return u.getUnitType();
		// otherwise the unit of the loaded board
		if (frame.getBoardModel().getBoard() != null)
			return frame.getBoardModel().getBoard().getCurrentUnits();
		// otherwise assume metric.
		return LengthUnit.CM;
	}

	/**
	 * Package-level accessor used by addFinMount to share the same dirty handling.
	 */
	DocumentListener getDirtyListener() {
		return dirtyListener;
	}
}
