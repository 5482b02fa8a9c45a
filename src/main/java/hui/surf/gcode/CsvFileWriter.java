package hui.surf.gcode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Class for writing points as comma-separated lines into a file.
 */
public class CsvFileWriter implements GCodeWriter {
	
	private static final String SEPARATOR = ",";
	
	/**
	 * Only startProgram increments this; cutTo, rapidTo and writeComment lines are not counted.
	 */
	private int lineCount = 0; // Running line count.
	
	/** Where output goes. */
	private PrintWriter writer;
	
	private String suffix = ".tmp"; // extension for temporary machine files.
	
	private File file; // where the output gets written.

	/**
	 * Create a new writer for the given file. 
	 * If the file does not end
	 * in .tmp, the suffix is appended.
	 */
	public CsvFileWriter(File file) throws IOException {
		String name = file.getAbsolutePath();
		// The absolute path is tested and, when needed, suffixed, so "board.csv" becomes
		// "<absolute path>/board.csv.tmp".
		if (!name.endsWith(suffix)) {
			name += suffix;
			this.file = new File(name);
		} else {
			this.file = file;
		}
	    // FileWriter truncates an existing file of the same name.
	    writer = new PrintWriter(
	    		new BufferedWriter(new java.io.FileWriter(this.file)));
	    System.out.println("bay file = "  + this.file);
	}

	@Override
	public void close() { 
		// Buffered lines are flushed before the stream is closed.
		flush();
		writer.close();		
	}
	

	/**
	 * Flush data out to the backing store.
	 */
	@Override
	public void flush()  {
		writer.flush();
	}
	
	/**
	 * Returns the suffix used for the output file.
	 */
	@Override
	public String getOutput() {
		// This returns the suffix, not the path of the written file.
		return suffix;
	}

	/**
	 * Instruct the output that the current program is done.
	 */
	@Override
	public void endProgram() {
	   // ignore
	}

	/**
	 * Format three values, usually the x, y, z location.
	 */
	@Override
	public String formatPosition(double x, double y, double z) {
		return formatPoint(new double[] { x, y, z}); // comma-delimited
	}

	/**
	 * Format an array of values, usually this is the x, y, z values, but 
	 * it can also be a place for additional position requests, like the 
	 * turntable.
	 */
	@Override
	public String formatPoint(double[] values) {
		// values[0] is read unconditionally, so an empty array throws
		// ArrayIndexOutOfBoundsException.
		String answer = formatNumber(values[0]);
		for (int i = 1; i < values.length; i++) {
			answer += SEPARATOR + formatNumber(values[i]);
		}
		return answer;
		
	}

	
	/**
	 * Start a new program.
	 */
	@Override
	public void startProgram() {
		// One line of blank space to divide from what was before.
		writer.println();
		lineCount++;
	}

	/**
	 * @see hui.surf.gcode.GCodeWriter#getLineCount()
	 */
	@Override
	public int getLineCount() {
		return lineCount;
	}
	
	/**
	 * Write out a comment line.
	 * @param text the line text.
	 */
	@Override
	public void writeComment(String text) {
		writer.println(text);
	}
	

	
	/**
	 * Format a number into a string. 
	 * @param arg the number to be printed.
	 * @return a number 
	 */
	private String formatNumber(double arg) {
		// 3 decimal places.
		double rounded = (double) Math.round(arg*1000)/1000;
		// Rounds to 3 places, so 1.23456 becomes "1.235" and 2 becomes "2.0". Double's string form
		// switches to exponent notation at 1e7 and above.
		return rounded + "";
	}

	@Override
	public void moveTo(double x, double y, double z) {
		// not applicable to this subclass
	}

	@Override
	public void writeLine(String commandLine) {
		// not applicable to this subclass
	}

	@Override
	public void writeRaw(String line) {
		// not applicable to this subclass	
	}

	@Override
	public void writeHeader(String line) {
		// not applicable to this subclass	
	}

	/**
	 * Instruct the milling machine to move to a point with the cutter spinning and lowered.
	 */
	@Override
	public void cutTo(double x, double y, double z) {
		String line = this.formatPosition(x, y, z);
        writer.println(line);
	}

	/**
	 * Instruct the milling machine to move to a point with the cutter spinning but
	 * raised.
	 * @param point double[] the x,y,z values.
	 */
	@Override
	public void rapidTo(double[] point) {
		String line = this.formatPoint(point);
		writer.println(line);
	}

	@Override
	public void setSpeed(int rpm) {
		// not applicable.
	}

	@Override
	public void setFeedRate(int feedRate) {
		// not applicable.
	}


}
