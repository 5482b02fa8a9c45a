package hui.surf.app;

import hui.surf.gcode.Board;

/**
 * Gives access to the current board.
 */
public interface ApiProvider
{
	public Board getBoard();
}
