/*
 * Builds the "GuidePoints" menu with one item, "Edit Guide Points", whose listener opens the
 * guide-point editor for the frame's current panel. The menu registers the item under
 * MenuId.EDIT_GUIDE_POINTS through ShaperMenu.addItem, so it can later be enabled or disabled by
 * id. When the item is clicked, the listener asks the frame which panel is current. If that panel
 * is the machine parameters, machine, or board info panel, it shows a message instead. Otherwise
 * it prepares guide points and then opens either the standard or the alternate editor.
 */
package hui.surf.editor.menu;

import hui.surf.editor.EditorPanel;
import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public class GuidePointsMenu extends ShaperMenu {

	private static final long serialVersionUID5 = 1L;

	public GuidePointsMenu(ShaperFrame2.Context frame, MenuHost menuHost) throws UnknownItemException {
		super("GuidePoints", frame, menuHost);
		// The icon is loaded through the frame's class loader, so images/Edit16.gif must be on
		// that loader's resource path.
		ImageIcon icon = new ImageIcon(frame.getClassLoader().getResource("images/Edit16.gif"));
		JMenuItem editGuidePointsMenuItem = new JMenuItem("Edit Guide Points", icon);
		// addItem throws UnknownItemException if this id is already registered in this menu, and
		// that exception is passed on to the caller of this constructor.
		addItem(MenuId.EDIT_GUIDE_POINTS, editGuidePointsMenuItem);
		editGuidePointsMenuItem.addActionListener(new EditGuidePointsListener(frame));
	}

	public class EditGuidePointsListener implements ActionListener {

		ShaperFrame2.Context frame;
		boolean alternate;

		public EditGuidePointsListener(ShaperFrame2.Context frame) {
			this.alternate = false;
			this.frame = frame;
		}

		/**
		 * Lets a caller choose the alternate guide-point editor; the one-argument constructor
		 * always opens the standard one.
		 */
		public EditGuidePointsListener(ShaperFrame2.Context frame, boolean alternate) {
			this.alternate = false;
			this.frame = frame;
			this.alternate = alternate;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			EditorPanel current = frame.getPanel(PanelId.CURRENT_PANEL);
			EditorPanel machineParams = frame.getPanel(PanelId.MACHINE_PARAMETERS_PANEL);
			EditorPanel machineBoard = frame.getPanel(PanelId.MACHINE_PANEL);
			EditorPanel boardInformation = frame.getPanel(PanelId.BOARD_INFO_PANEL);
			// Panels are compared by reference, so this works only because getPanel returns the
			// same instances that CURRENT_PANEL can refer to.
			if (current == machineParams || current == machineBoard || current == boardInformation) {
				frame.showMessage("Guide Points can't be opened in this tab.");
			} else {
				// prepareGuidePoints runs before either edit call, so both editors start from
				// prepared guide-point state.
				frame.prepareGuidePoints();
				if (alternate)
					frame.editAlternateGuidePoints();
				else
					frame.editGuidePoints();
			}
		}
	}
}
