package hui.surf.editor;

import hui.surf.gcode.Board;

/**
 * Interface to EditorView used by operations in toolbars and editor actions
 */
public interface EditorView {

	public void zoomIn();
	public void zoomOut();

	/**
	 * The flags select which movement is being asked about: left board, right board or rotation.
	 */
	public boolean canMove(boolean left, boolean right, boolean rotate);
	public void showMessage(String string);

	public Board getCurrentBoard();
	public Board getOtherBoard();

	public void refreshDisplay();
	public void fitView();
	public void setSliceMode(boolean yes);
	public void setDifferenceMode(boolean yes);

}
