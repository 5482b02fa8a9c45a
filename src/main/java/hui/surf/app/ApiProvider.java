package hui.surf.app;

import hui.surf.gcode.Board;

/**
 * Gives access to a client object, typed here as Board.
 */
public interface ApiProvider
{
	public Board getApiClient();
}
