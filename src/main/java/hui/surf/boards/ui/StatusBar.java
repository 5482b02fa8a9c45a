package hui.surf.boards.ui;

/**
 * The status line that the board manager reports its progress to, such as
 * "Searching for boards ..." while a managed directory is loaded.
 */
public interface StatusBar {
	/**
	 * Shows the message in the status line, replacing the one shown before.
	 */
	public void showMessage(String message);
}
