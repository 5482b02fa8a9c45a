/*
 * Collects OBJ export settings from Swing controls and hands them to an ObjWriter when write is
 * called. The getters read the live state of each control at call time, so write uses whatever the
 * user has set at that moment. buildLayout arranges the controls in a three-column grid and turns
 * quads and vertex normals on by default.
 */
package hui.surf.export3;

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

public class ObjOptionsPanel extends ExportPanel {

	private static final long serialVersionUID = 1L;
	
	private final JRadioButton trianglesButton = new JRadioButton("Triangles");
	private final JRadioButton quadsButton = new JRadioButton("Quads");
	private final JCheckBox vertexNormalsBox = new JCheckBox();
	/**
	 * Range 1 to 100, starting at 50; getPolygonFraction scales the value by 0.01.
	 */
	private final JSlider polygonSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 100, 50);
	private final JCheckBox yUpBox = new JCheckBox();
	private final UnitComboBox unitsCombo = new UnitComboBox(Unit.CM);

	public boolean isVertexNormals() {
		return vertexNormalsBox.isSelected();
	}
	
	public boolean isQuads() {
		return quadsButton.isSelected();
	}

	/**
	 * Maps the slider to 0.01 through 1.0; for example, the default of 50 gives 0.5.
	 */
	public double getPolygonFraction() {
		return 0.01 * polygonSlider.getValue();		
	}

	public boolean isYUp() {
		return yUpBox.isSelected();
	}

	/**
	 * Reads the combo's selected index directly rather than the unit the combo tracks itself.
	 */
	public Unit getUnit() {
		return Unit.fromIndex(unitsCombo.getSelectedIndex());
	}
	
	@Override
	public void refresh() {
	}

	@Override
	void write(Board board, File file) throws IOException {
		// The arguments follow the ObjWriter constructor order: normals, quads, Y-up, unit, then
		// fraction.
		hui.surf.step.ObjWriter writer = new hui.surf.step.ObjWriter(isVertexNormals(), isQuads(), isYUp(), getUnit(), getPolygonFraction());
		writer.write(board, file);
	}

	ObjOptionsPanel() {
		buildLayout();
	}
	
	private void buildLayout() {
		quadsButton.setSelected(true);
		vertexNormalsBox.setSelected(true);
		// The group makes quads and triangles mutually exclusive, so a false isQuads means
		// triangles.
		ButtonGroup formatGroup = new ButtonGroup();
		formatGroup.add(quadsButton);
		formatGroup.add(trianglesButton);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 4, 4, 4);
		c.gridx = 0;
		c.gridy = 0;
		add(new JLabel("Polygon count:"), c);

		// The slider spans columns 1 and 2, and gridwidth is reset to 1 right after so that later
		// cells take a single column.
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 0;
		add(polygonSlider, c);
		c.gridwidth = 1;
		
		c.gridx = 0;
		c.gridy = 1;
		add(new JLabel("Geometry:"), c);
		
		c.gridx = 1;
		c.gridy = 1;
		add(quadsButton, c);

		c.gridx = 2;
		c.gridy = 1;
		add(trianglesButton, c);
		
		c.gridx = 0;
		c.gridy = 2;
		add(new JLabel("Vertex Normals:"), c);

		c.gridx = 1;
		c.gridy = 2;
		add(vertexNormalsBox, c);

		c.gridx = 0;
		c.gridy = 3;
		add(new JLabel("Y is up:"), c);

		c.gridx = 1;
		c.gridy = 3;
		add(yUpBox, c);

		c.gridx = 0;
		c.gridy = 4;
		add(new JLabel("Units:"), c);
		
		c.gridx = 1;
		c.gridy = 4;
		add(unitsCombo, c);

		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = 5;
		add(new JLabel("Warning: OBJ file units are arbitrary!"), c);
	}
	
}
