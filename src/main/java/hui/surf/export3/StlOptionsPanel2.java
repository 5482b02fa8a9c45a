/*
 * Collects STL export settings from Swing controls and passes them to a StlWriter on write. Each
 * getter reads its control at call time. buildLayout groups the binary and ASCII buttons so that
 * exactly one is chosen, with binary as the default.
 */
package hui.surf.export3;

import hui.surf.step.StlWriter;
import hui.surf.export.Unit;
import hui.surf.gcode.Board;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public class StlOptionsPanel2 extends ExportPanel {

	private static final long serialVersionUID = 1L;

	private final JRadioButton binaryButton = new JRadioButton("Binary");
	private final JRadioButton asciiButton = new JRadioButton("ASCII");
	/**
	 * Range 1 to 100, starting at 50; getResolution scales the value to 0.01 through 1.0.
	 */
	private final JSlider resolutionSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 100, 50);
	private final JCheckBox yUpBox = new JCheckBox();
	private final UnitComboBox unitsCombo = new UnitComboBox(Unit.CM);

	public boolean isBinary() {
		return binaryButton.isSelected();
	}

	public Unit getUnit() {
		// Returns the unit that the combo recorded on its last action event.
		return unitsCombo.getSelectedUnit();
	}

	/**
	 * For example, a slider value of 25 gives a resolution of 0.25.
	 */
	public double getResolution() {
		return 0.01 * resolutionSlider.getValue();
	}

	public boolean isYUp() {
		return yUpBox.isSelected();
	}

	@Override
	void write(Board board, File file) throws IOException {
		// StlWriter takes the unit before the Y-up flag, unlike the ObjWriter argument order.
		StlWriter writer = new StlWriter(isBinary(), getUnit(), isYUp(), getResolution());		
		writer.write(board, file);
	}
	
	@Override
	public void refresh() {
	}
	
	StlOptionsPanel2() {
		buildLayout();
	}

	private void buildLayout() {
		ButtonGroup formatGroup = new ButtonGroup();
		formatGroup.add(binaryButton);
		formatGroup.add(asciiButton);
		binaryButton.setSelected(true);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 4, 4, 4);
		c.gridx = 0;
		c.gridy = 0;
		this.add(new JLabel("Format:"), c);

		c.gridx = 1;
		c.gridy = 0;
		this.add(binaryButton, c);

		c.gridx = 2;
		c.gridy = 0;
		this.add(asciiButton, c);
		
		c.gridx = 0;
		c.gridy = 1;
		this.add(new JLabel("Resolution:"), c);
		
		// The slider spans columns 1 and 2, and gridwidth goes back to 1 for the later cells.
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 1;
		this.add(resolutionSlider, c);
		c.gridwidth = 1;

		c.gridx = 0;
		c.gridy = 2;
		this.add(new JLabel("Y is up:"), c);

		c.gridx = 1;
		c.gridy = 2;
		this.add(yUpBox, c);

		c.gridx = 0;
		c.gridy = 3;
		add(new JLabel("Units:"), c);
		
		c.gridx = 1;
		c.gridy = 3;
		add(unitsCombo, c);

		// The warning spans all three columns of the last row.
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = 4;
		add(new JLabel("Warning: STL file units are arbitrary!"), c);
	}
}
