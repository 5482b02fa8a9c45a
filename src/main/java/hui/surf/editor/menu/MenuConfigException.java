/*
 * Checked exception that carries only a message string.
 */
package hui.surf.editor.menu;

public class MenuConfigException extends Exception {

	public MenuConfigException(String msg) {
		super(msg);
	}

}
