/*
 * Collects the grid drawing options for PDF export: an enabled checkbox, a grid color swatch
 * (light gray), a line weight (1 mm), a cell size (12 in) and an origin choice. These are laid out
 * as labeled rows on a bordered panel. The constructor lays out the fields before wiring the
 * toggle listener. The checkbox starts checked, so the fields and the box agree at start. Getters
 * read the widgets live.
 */
package hui.surf.export2;

import hui.surf.export.Unit;
import hui.surf.export3.ValueUnitPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class GridSettingsPanel {
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JPanel gridPanel = new JPanel(new GridBagLayout());
	private final JLabel gridEnabledLabel = new JLabel("Grid Enabled:");
	private final JCheckBox gridEnabledBox = new JCheckBox();
	private final ColorChooserButton gridColorButton = new ColorChooserButton("Grid Color", Color.lightGray);
	private final ValueUnitPanel gridWeight = new ValueUnitPanel(1f, Unit.MM);
	private final ValueUnitPanel gridSize = new ValueUnitPanel(12f, Unit.IN);
	/**
	 * The order matters: isTailOrigin treats index 1 as the tail origin, so reordering these
	 * strings flips its answer.
	 */
	final static private String [] originOptions = { "Center of page", "Tail of board"};
	private JComboBox originCombo =  new JComboBox(originOptions);
	
	public Color getGridColor(){
		return gridColorButton.getColor();
	}
	
	public ValueUnitPanel getGridWeight(){
		return gridWeight;
	}
	
	public float getGridSize(){
		return gridSize.getValue();
	}
		
	public Unit getGridSizeUnit(){
		return gridSize.getUnit();
	}
	
	public boolean isGridEnabled(){
		return gridEnabledBox.isSelected();
	}

	/**
	 * Any index other than 1, including the page-center index 0, gives false.
	 */
	public boolean isTailOrigin(){
		return originCombo.getSelectedIndex() == 1;
	}

	protected JPanel getPanel() {
		return panel;
	}

	GridSettingsPanel(){
		layoutGridFields();
		addGridToggleListener();
	}

	/**
	 * Lays out rows 0 to 4 as label/widget pairs in gridPanel, inside a FlowLayout holder placed
	 * west so the grid keeps its preferred size. The checkbox is checked before any listener
	 * exists, so no toggle runs here.
	 */
	private void layoutGridFields() {
		// The overall panel
		gridEnabledBox.setSelected(true);
		panel.add(new JLabel("Grid Settings"), BorderLayout.NORTH);
		JPanel gridFieldsHolderPanel = new JPanel(new BorderLayout());
		panel.add(gridFieldsHolderPanel, BorderLayout.SOUTH);
		gridFieldsHolderPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));

		JPanel gridFieldsPanelHolder = new JPanel();
		gridFieldsPanelHolder.add(gridPanel);
		gridPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		gridFieldsHolderPanel.add(gridFieldsPanelHolder, BorderLayout.WEST);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;

		c.gridx = 0;
		c.gridy = 0;
		gridPanel.add(gridEnabledLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		gridPanel.add(gridEnabledBox, c);
		c.gridx = 0;
		c.gridy = 1;
		gridPanel.add(new JLabel("Grid Color:"), c);
		c.gridx = 1;
		c.gridy = 1;
		gridPanel.add(gridColorButton, c);
		c.gridx = 0;
		c.gridy = 2;
		gridPanel.add(new JLabel("Grid Weight:"), c);
		c.gridx = 1;
		c.gridy = 2;
		gridPanel.add(gridWeight, c);
		c.gridx = 0;
		c.gridy = 3;
		gridPanel.add(new JLabel("Grid Size:"), c);
		c.gridx = 1;
		c.gridy = 3;
		gridPanel.add(gridSize, c);
		c.gridx = 0;
		c.gridy = 4;
		gridPanel.add(new JLabel("Grid Origin:"), c);
		c.gridx = 1;
		c.gridy = 4;
		gridPanel.add(originCombo, c);
	}

	/**
	 * Adds the internal listener so that pressing the "grid enabled" checkbox
	 * enables and disables all the fields in the grid panel. Note that it is
	 * important to exclude the checkbox and its associated label from this
	 * enabling and disabling, b/c the user could not otherwise re-enable the
	 * grid.
	 */
	private void addGridToggleListener() {
		gridEnabledBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				boolean enabled = gridEnabledBox.isSelected();
				// The recursive call also disables the checkbox and its label because they are
				// children of gridPanel, so the two re-enabling lines must come after it.
				PageSettingsPanel.setTreeEnabled(gridPanel, enabled);
				gridEnabledBox.setEnabled(true);
				gridEnabledLabel.setEnabled(true);			}});
		
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		// The color prints as decimal red, green, blue; the default light gray gives 192,192,192.
		sb.append("Grid: Color= " + getGridColor().getRed() + "," + 
									getGridColor().getGreen() + "," +
									getGridColor().getBlue());
		
		sb.append(" Weight: " + getGridWeight().getValue());
		sb.append("| Weight Units: " + getGridWeight().getUnit());
		
		sb.append("| Size: " + getGridSize());
		sb.append("| Size Units: " + getGridSizeUnit());
		
		sb.append("| Orgin/Tail: " + isTailOrigin());
		
		sb.append("| Enable:  " + gridEnabledBox.isSelected());
		return sb.toString();
	}
}
