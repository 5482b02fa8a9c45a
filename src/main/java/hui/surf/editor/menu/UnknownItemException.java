/*
 * Checked exception for a MenuId lookup that finds no registered entry.
 */
package hui.surf.editor.menu;

public class UnknownItemException extends Exception {
	public UnknownItemException( String message) {
		super( message);
	}
}
