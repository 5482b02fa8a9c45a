package hui.surf.export2;

import hui.surf.export.Unit;
import hui.surf.export3.UnitComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A panel that contains all the layout infrastructure for doing each of the 5
 * sections of a PDF instance file.
 *
 */
public class PageSettingsPanel {
	/**
	 * Sections of the PDF; the export dialog builds panels for all of them except SAMPLER.
	 */
	public enum Section {
		OUTLINE, PROFILE, SLICES, INDV_SLICES, SAMPLER;
	    /**
	     * Returns a copy so callers cannot change the shared values() array.
	     */
	    public static Section[] all() { return values().clone(); }
	    /**
	     * Takes the constant name, such as "INDV_SLICES", not the toString text; unknown names
	     * throw IllegalArgumentException.
	     */
	    public static Section parse(String s){ return Enum.valueOf(Section.class, s); }
	    /**
	     * Display names differ from the constant names and from the panel headings, e.g. SLICES
	     * shows "Slices" here but "Combined Slices" above its panel.
	     */
	    public String toString(){
	    	switch( this){
	    	case OUTLINE: return "Outline";
	    	case PROFILE: return "Profile";
	    	case SLICES:  return "Slices";
	    	case INDV_SLICES: return "IndividualSlices";
				case SAMPLER: return "Sampler";
	    	default: return "<null>";
	    	}
	    }	}
	private final Section section;
	private final JLabel enabledLabel = new JLabel("Enabled:");
	private final JCheckBox enabledBox = new JCheckBox();
	private final PageSizePanel pageSize = new PageSizePanel();
	private final MarginsPanel margins = new MarginsPanel();
	private final JCheckBox fitToPageBox = new JCheckBox();
	private final UnitComboBox marginUnit = new UnitComboBox(Unit.IN);
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JPanel fieldsPanel = new JPanel(new GridBagLayout());
	
	public Section getSection() { return section; }
	public PageSizePanel getPageSize(){ return pageSize; }
	public MarginsPanel getMargins(){ return margins; }
	public Unit getMarginUnit(){ return marginUnit.getSelectedUnit(); }
	public boolean isFitToPage(){ return fitToPageBox.isSelected(); }
	public boolean isIncluded(){ return enabledBox.isSelected(); }

	protected JPanel getPanel() {
		return panel;
	}

	/**
	 * Layout must come before the listeners, since the listener acts on fieldsPanel filled by
	 * layoutPanel.
	 */
	PageSettingsPanel( Section section){
		this.section = section;
		layoutPanel();
		addListeners();
	}
	private void layoutPanel() {
		JPanel fieldsPanelHolder = new JPanel();
		fieldsPanelHolder.add(fieldsPanel);
		fieldsPanel.setBorder(new EmptyBorder(4,4,4,4));
		JPanel fieldsHolderPanel = new JPanel(new BorderLayout());
		fieldsHolderPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		fieldsHolderPanel.add(fieldsPanelHolder, BorderLayout.WEST);
		// Every section starts included and fitted to the page.
		enabledBox.setSelected(true);
		fitToPageBox.setSelected(true);

		String label = "<null>";
		switch( section){
		case OUTLINE: label = "Outline"; break;
		case PROFILE: label = "Profile"; break;
		case SLICES: label =  "Combined Slices"; break;
		case INDV_SLICES: label =  "Individual Slices"; break;
		case SAMPLER:  label =  "Sampler"; break;
		}
		panel.add(new JLabel(label), BorderLayout.NORTH);
		panel.add(fieldsHolderPanel, BorderLayout.SOUTH);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		
		c.gridx = 0; c.gridy = 0; fieldsPanel.add( enabledLabel, c);
		c.gridx = 1; c.gridy = 0; fieldsPanel.add( enabledBox, c);
		c.gridx = 0; c.gridy = 1; fieldsPanel.add( new JLabel("Page Size:"), c);
		// Reads pageSize's package-private panel field directly; it has no getter.
		c.gridx = 1; c.gridy = 1; fieldsPanel.add( pageSize.panel, c);
		c.gridx = 0; c.gridy = 2; fieldsPanel.add( new JLabel("Margins:"), c);	
		c.gridx = 1; c.gridy = 2; fieldsPanel.add( margins.getPanel(), c);
		c.gridx = 0; c.gridy = 3; fieldsPanel.add( new JLabel("Margin Units: "), c);	
		c.gridx = 1; c.gridy = 3; fieldsPanel.add( marginUnit, c);
		c.gridx = 0; c.gridy = 4; fieldsPanel.add( new JLabel("Fit to Page:"), c);		
		c.gridx = 1; c.gridy = 4; fieldsPanel.add( fitToPageBox, c);
	}
/**
 * Utility to recursively enable or disable a whole tree so that all of its
 * children have the same state.
 * @param comp  top component
 * @param enabled  true if enable, else disable
 */
	public static void setTreeEnabled(Component comp, boolean enabled) {
		// Sets the parent first, then recurses depth first through every child, so the whole tree
		// ends in the same state.
		comp.setEnabled( enabled);
		if ( comp instanceof Container){
			Container cont = (Container) comp;
			Component[] children = cont.getComponents();
			for (Component child : children) {
				setTreeEnabled(child, enabled);
			}
		}
	}

	
	/**
	 * Adds the internal listeners so that pressing the "section enabled" checkbox
	 * enables and disables all the fields in the section panel. Note that it is
	 * important to exclude the checkbox and its associated label from this
	 * enabling and disabling, so that the user can re-enable the section.
	 */
	private void addListeners() {
		enabledBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				boolean enabled = enabledBox.isSelected();
				// Also disables the checkbox and label in fieldsPanel; both are re-enabled below.
				setTreeEnabled(fieldsPanel, enabled);
				enabledBox.setEnabled(true);
				enabledLabel.setEnabled(true);
			}});
	}
}
