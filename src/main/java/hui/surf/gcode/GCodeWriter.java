package hui.surf.gcode;

/**
 * Receives the G-Code instructions and comments of a cutting program.
 */
public interface GCodeWriter {
	/**
	 *  Finish the program.
	 */
	public void endProgram();

	/**
	 * @return the result
	 */
	public String getOutput();
	
	/**
	 * Close the writer.
	 */
	public void close();
	
	/**
	 * @return count of lines of output
	 */
	public int getLineCount();

	/**
	 * Convert to pretty string.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @return formatted position
	 */
	public String formatPosition( double x, double y, double z);

	/**
	 * Convert to pretty string.
	 * 
	 * @param coordinates
	 * @return formatted position
	 */
	public String formatPoint( double[] coordinates);

	/**
	 * Move to target.
	 * 
	 * @param x
	 *            axis coordinate
	 * @param y
	 *            axis coordinate
	 * @param z
	 *            axis coordinate
	 */
	public void moveTo( double x, double y, double z);

	/**
	 * Set program feedrate.
	 * 
	 * @param feed
	 *            value
	 */
	public void setFeedRate( int feed);

	/**
	 * Move to position as fast as the machine will go.
	 * 
	 * @param coordinates
	 *            target position
	 */
	public void rapidTo( double[] coordinates);

	/**
	 * Spindle speed.
	 * 
	 * @param rpm
	 */
	public void setSpeed( int rpm);

	/**
	 * Cut to new position, honoring the existing feedrate.
	 */
	public void cutTo( double x, double y, double z);

	/**
	 * Write a comment.
	 * 
	 * @param text
	 *            of comment
	 */
	public void writeComment( String text);

	/**
	 * Write a line.
	 * 
	 * @param text
	 *            of line
	 */
	public void writeLine( String text);

	/**
	 * Write text as is.
	 * 
	 * @param text
	 */
	public void writeRaw( String text);

	/**
	 * Write header text.
	 * 
	 * @param text
	 */
	public void writeHeader( String text);

	/**
	 * Sends any buffered output on.
	 */
	public void flush();

	/**
	 * Start the program.
	 */
	public void startProgram();

}
