/*
 * Holds shaper, rider and model name for an edit. A null field leaves that property unchanged when
 * passed to BoardManager.updateBoard.
 */
package hui.surf.boards.manager;

public class BoardFields {
	public String shaper = null;
	public String rider = null;
	public String modelName = null;

	public BoardFields () {
	}

	public BoardFields (BoardEntry board) {
		this (board.getShaper(), board.getRider(), board.getModelName());
	}

	public BoardFields (String shaper, String rider, String modelName) {
		this.shaper = shaper;
		this.rider = rider;
		this.modelName = modelName;
	}
}
