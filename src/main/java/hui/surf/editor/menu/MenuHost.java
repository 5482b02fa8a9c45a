package hui.surf.editor.menu;

/**
 * Keeps the menus of a bar by id, so their items can be found and toggled by MenuId.
 */
public interface MenuHost {

	/**
	 * @throws UnknownItemException if a menu is already registered for the key
	 */
	void registerMenu(MenuId key, ShaperMenu menu) throws UnknownItemException;
}
