package hui.surf.editor;

import hui.surf.gcode.Board;

/**
 * Interface to EditorView used by operations in toolbars and editor actions
 */
public interface EditorView {

	public void loadMssSettings();
	public void setDefaultValues();

	/**
	 * The flags choose whether problems are shown to the user, whether the machine output folder
	 * is checked, and whether a board without a file name counts as an error.
	 */
	public boolean validateParameters(boolean reportErrors, boolean checkFolder, boolean warnIfNoBoardName);
	public void showMessage(String string);

	public Board getCurrentBoard();
	public Board getOtherBoard();

	public void saveMachineSettings();
	public void loadBoardFields();
	public void setApplyingChanges(boolean applying);
	public void applyChanges(boolean reportErrors);

}
