package hui.surf.editor.menu;

import hui.surf.editor.ShaperFrame2;

import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/**
 * To activate and inactivate components, you must specify the MenuId of the component.
 * That component could be a menu item or a toolbar button.
 * 
 *
 */
public class ButtonToolBar extends JToolBar implements MenuItemStates {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by MenuId, so each id maps to at most one button; addItem refuses a second
	 * registration.
	 */
	private HashMap<MenuId,AbstractButton> buttons = new HashMap<MenuId,AbstractButton>();

	protected ShaperFrame2.Controller frame;


	public ButtonToolBar( ShaperFrame2.Controller frame) {
		this.frame = frame;
	}


	@Override
	public boolean hasItem(MenuId m) {
		return buttons.containsKey(m);
	}

	/**
	 * An unknown id is silently ignored here, unlike the isItem* queries which throw.
	 */
	@Override
	public void setItemEnabled(MenuId m, boolean b) {
		if ( buttons.containsKey(m)) {
			buttons.get(m).setEnabled(b);
		}
	}

	/**
	 * Adds a button to our set of buttons. We also keep a list here for menu tracking.
	 * @param m
	 * @param btn
	 * @throws DuplicateItemException
	 */
	public void addItem(MenuId m, AbstractButton btn) throws DuplicateItemException  {
		// The map is checked first so a duplicate is never added to the toolbar as a second
		// visible button.
		if ( ! buttons.containsKey(m)) {
			this.buttons.put(m, btn);
			add(btn);
		}
		else {
			throw new DuplicateItemException("Duplicate toolbar item:" + m);
		}
	}

	/**
	 * Like setItemEnabled, an id with no button is ignored rather than reported.
	 */
	@Override
	public void setItemSelected( MenuId m, boolean b) {
		if ( buttons.containsKey(m)) {
			buttons.get(m).setSelected(b);
		}
	}
	/**
	 * Queries throw for an id not registered here, because returning false would be
	 * indistinguishable from a real unselected state.
	 */
	@Override
	public boolean isItemSelected(MenuId m) throws UnknownItemException {
		if ( buttons.containsKey(m)) {
			return buttons.get(m).isSelected();
		}
		else {
			throw new UnknownItemException("Unknown GUI component: " + m);
		}
	}
	@Override
	public boolean isItemEnabled(MenuId m) throws UnknownItemException {
		if ( buttons.containsKey(m)) {
			return buttons.get(m).isEnabled();
		}
		else {
			throw new UnknownItemException("Unknown GUI component: " + m);
		}
	}

}
