/*
 * Contract for reading and changing, by id, whether menu items are enabled or selected. Four of
 * its five methods may throw UnknownItemException.
 */
package hui.surf.editor.menu;

public interface MenuItemStates {
	
	void setItemEnabled(MenuId itemId, boolean enabled) throws UnknownItemException;
	
	boolean hasItem(MenuId itemId) throws UnknownItemException;
	
	void setItemSelected(MenuId itemId, boolean selected);

	boolean isItemEnabled(MenuId itemId) throws UnknownItemException;
	
	boolean isItemSelected(MenuId itemId) throws UnknownItemException;

}
