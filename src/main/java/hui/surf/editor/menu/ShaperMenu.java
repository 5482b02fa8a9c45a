/*
 * Swing menu that keeps a map from MenuId to each item added through addItem, so other code can
 * enable, select or query items by id rather than by reference. addItem both records the item in
 * the map and adds it to the menu, and rejects an id already used in this menu. Submenus are not
 * stored in the map; addSubMenu hands them to the optional MenuHost and then adds them to the
 * menu.
 */
package hui.surf.editor.menu;

import hui.surf.editor.ShaperFrame2;

import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ShaperMenu extends JMenu {
	
	private static final long serialVersionUID3 = 1L;

	/**
	 * Holds only items added through addItem; ids are unique within one menu but may repeat across
	 * menus.
	 */
	private  HashMap<MenuId, JMenuItem> itemsById;
	protected ShaperFrame2.Context frame;
	protected MenuHost menuHost;
	
	public ShaperMenu(String menuText, ShaperFrame2.Context frame, MenuHost menuHost) {
		super(menuText);
		itemsById = new HashMap<MenuId, JMenuItem>();
		this.frame = frame;
		this.menuHost = menuHost;
	}
	
	/**
	 * Leaves menuHost null, so addSubMenu on such a menu only adds the submenu to the Swing menu
	 * and registers nothing.
	 */
	public ShaperMenu(String menuText, ShaperFrame2.Context frame) {
		super(menuText);
		itemsById = new HashMap<MenuId, JMenuItem>();
		this.frame = frame;
	}
	
	
	/**
	 * returns the menu text
	 */
	@Override
	public String toString() {
		return getText(); 
	}
	
	
	/**
	 * 
	 * @param menuId
	 * @return true if menu registers the passed id
	 */
	public boolean hasItem(MenuId menuId) {
		return itemsById.containsKey(menuId);
	}
	
	/**
	 * @param menuId
	 * @param enable
	 */
	public void setItemEnabled(MenuId menuId, boolean enable) {
		// An unknown id is ignored silently rather than reported.
		if (itemsById.containsKey(menuId)){
			JComponent comp = itemsById.get(menuId);
			comp.setEnabled(enable);
		}
	}
		
	/**
	 * @param menuId
	 * @param item
	 */
	protected void addItem(MenuId menuId, JMenuItem item) throws UnknownItemException {
		if (!itemsById.containsKey(menuId)) {
			itemsById.put(menuId, item);
			add(item);
		} else {
			// The exception name says "unknown", but here it signals a duplicate id; the map and
			// the Swing menu stay unchanged.
			throw new UnknownItemException("Duplicate menu item:" + menuId);
		}
	}
	
	/**
	 * @param menuId
	 * @param subMenu
	 * @throws UnknownItemException
	 */
	protected void addSubMenu(MenuId menuId, ShaperMenu subMenu) throws UnknownItemException {
		// Registration happens before the submenu is attached, and only when a host was supplied.
		if (menuHost != null) {
			menuHost.registerMenu(menuId, subMenu);
		}
		add(subMenu);
	}
	
	public boolean isItemEnabled(MenuId menuId) {
		// An unknown id reports false, the same as a disabled item.
		boolean enabled = false;
		if (itemsById.containsKey(menuId)) {
			enabled = itemsById.get(menuId).isEnabled();
		}
		return enabled;
	}
	
	public boolean isItemSelected(MenuId menuId) {
		JMenuItem item = null;
		if (itemsById.containsKey(menuId)) {
			item = itemsById.get(menuId);
		}
		return item.isSelected();
	}
	
	public void setItemSelected(MenuId menuId, boolean selected) {
		JMenuItem item = null;
		if (itemsById.containsKey(menuId)) {
			item = itemsById.get(menuId);
			item.setSelected(selected);
		}
	}	

}
