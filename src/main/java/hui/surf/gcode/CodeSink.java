package hui.surf.gcode;

import java.io.IOException;

/**
 * Implemented by every cut generator: it writes the cutting program of one side of a board.
 */
public interface CodeSink {

	/**
	 * Writes the cutting file of one side.
	 * 
	 * @param top true for the top (deck) side, false for the bottom
	 * @throws IOException if the file cannot be written
	 */
	public void writeSide(boolean top) throws IOException;

	/**
	 * Turns the writing of debug data beside the cutting files on or off.
	 * 
	 * @param on true to write debug data
	 */
	public void setDebugging(boolean on);

}
