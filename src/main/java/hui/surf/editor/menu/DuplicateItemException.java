package hui.surf.editor.menu;

/**
 * When a menu item alias is registered and it has already been registered.
 *
 */
public class DuplicateItemException extends Exception {

	/**
	 * Thrown when an id is registered a second time, carrying the id in the message.
	 */
	public DuplicateItemException(String message) {
		super(message);
	}

}
