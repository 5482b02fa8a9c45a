/*
 * Extends the Metal file chooser UI with a "Sort by Date" checkbox that turns newest-first
 * ordering on and off in its DateSortingDirectoryModel. createModel makes that model and getModel
 * hands it to the base UI. installListeners connects the model to the chooser's property changes,
 * and adds focus and Escape handling.
 */
package hui.surf.print;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicDirectoryModel;
import javax.swing.plaf.metal.MetalFileChooserUI;

public class SortByDateFileChooserUI extends MetalFileChooserUI {


    /**
     * This chooser's own model, made by createModel.
     */
    private DateSortingDirectoryModel directoryModel;
    /**
     * Static, so it holds the chooser of the most recently built instance and is shared by all
     * instances; getFileChooser falls back to it when the superclass has no chooser.
     */
    static JFileChooser fileChooser;
    private PropertyChangeListener propertyChangeListener = null;
    private AncestorListener ancestorListener = null;


    public SortByDateFileChooserUI(JFileChooser c) {
        super(c);
        fileChooser = c;
    }

    public static ComponentUI createChooserUI(JComponent c) {
        return new SortByDateFileChooserUI((JFileChooser) c);
    }

    @Override
    public void createModel() {
        // Replaces the base model; getModel returns this one once it exists and the superclass's
        // model before that.
        directoryModel = new DateSortingDirectoryModel(getFileChooser());
    }

    @Override
    public JFileChooser getFileChooser() {
    	JFileChooser chooser = (super.getFileChooser() == null) ? fileChooser : super.getFileChooser();
        return chooser;
    }
    

    @Override
    public BasicDirectoryModel getModel() {
    	return (directoryModel == null) ? super.getModel() : directoryModel;
    }

    @Override
    public void installComponents(JFileChooser filechooser) {	
        super.installComponents(filechooser);

        // Add a checkbox to the bottom panel
        JPanel bottomPanel = getBottomPanel();
        // Starts unchecked, matching the model's sortByDate default of false.
        final JCheckBox checkBox = new JCheckBox("Sort by Date", false);
        bottomPanel.add(checkBox);
        
        checkBox.addItemListener(new ItemListener() {
        	
        	@Override
        	public void itemStateChanged(ItemEvent inEvent) {
            	// The directory is rescanned after the flag changes, so the listing reloads under
            	// the new setting.
            	directoryModel.setSortByDate(checkBox.isSelected());
            	rescanCurrentDirectory(filechooser);
        	}
        });
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        int prefWidth = 600;
        int prefHeight = 500;
        Dimension prefSize = null;
        Dimension d = c.getLayout().preferredLayoutSize(c);
        if (d != null) {
            // Each side is at least 600 by 500 and grows to the layout's preference; a 520x610
            // preference gives 600x610.
            prefSize = new Dimension(d.width < prefWidth ? prefWidth : d.width,
                                     d.height < prefHeight ? prefHeight : d.height);
        } else {
            prefSize = new Dimension(prefWidth, prefHeight);
        }
        return prefSize;
    }
    
    @Override
    protected void installListeners(final JFileChooser inChooser) {
		// Replaces the superclass's listener setup, so every listener the chooser relies on is
		// added in this method.
		propertyChangeListener = createPropertyChangeListener(inChooser);
		if (propertyChangeListener != null) {
			inChooser.addPropertyChangeListener(propertyChangeListener);
		}

		// The model listens to the chooser's property changes so it can respond to changes such as
		// a new current directory.
		inChooser.addPropertyChangeListener(getModel());

		ancestorListener = new AncestorListener() {

			@Override
			public void ancestorAdded(AncestorEvent inArg0) {
				// Each time the chooser joins a displayed hierarchy, focus moves to the approve
				// button when one exists.
				JButton b = getApproveButton(getFileChooser());
				if (b != null) {
					b.requestFocus();
				}
			}

			@Override
			public void ancestorMoved(AncestorEvent inArg0) {
			}

			@Override
			public void ancestorRemoved(AncestorEvent inArg0) {
			}

		};
		inChooser.addAncestorListener(ancestorListener);

		// Escape cancels the selection from anywhere inside the chooser, but only while the
		// chooser is enabled.
		inChooser.registerKeyboardAction(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent inArg0) {
				getFileChooser().cancelSelection();
			}

			@Override
			public boolean isEnabled() {
				return getFileChooser().isEnabled();
			}

		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	}
}
