package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.util.ArrayOps;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * writes generic DNC tool paths
 */
public class DncWriter	implements GCodeWriter {
	/** The number of lines written, starts at zero */
	protected int lineCount = 0;
	/** The connection to the underlying output */
	protected PrintWriter writer;
	/**
	 * Only set by the stream constructor; it stays null for writers created from a file.
	 */
	protected OutputStream stream;
	protected String EXTENSION_DNC = ".dnc";
	protected String zeroSuffix = "0.";

	/**
	 * Create a writer on the specified stream, flushing on each line.
	 */	
	public DncWriter( OutputStream s) {
		this.stream = s;
		// Autoflush is on, so every println pushes buffered output through to the stream.
		this.writer = new PrintWriter( new BufferedOutputStream( stream), true);
	}

	/**
	 * Create the new writer and ready to write to the specified file. The
	 * DNC extension is appended to the file name if it is missing.
	 */
	public DncWriter( File file)
		throws IOException
	{
		String fileName = file.getAbsolutePath();
		File toolF = file;
		// For example, out becomes out.dnc, while out.dnc is kept as it is.
		if (!fileName.endsWith(EXTENSION_DNC)) {
			toolF = new File(fileName + EXTENSION_DNC);
		}
		// No autoflush here; text reaches the file only on flush or close.
		this.writer = new PrintWriter( 
			new BufferedWriter(
				new FileWriter( toolF)));
	}

	/**
	 * Create the instance to write to the specified file. The embedded and
	 * appending flags are ignored.
	 */
	public DncWriter( File file, boolean isEmbedded, boolean isAppending)
		throws IOException
	{
		this( file);
	}

	@Override
	public void close() {
		flush();
		writer.close();
	}

	@Override
	public void flush() {
		writer.flush();
	}

	@Override
	public String getOutput() {
		// Returns the extension, not the written text.
		return EXTENSION_DNC;
	}

	/*
	 * Moves Z to zero, then all axes to zero.
	 */
	@Override
	public void endProgram() {
		StringBuilder sb =  new StringBuilder();
		sb.append("G0 ");
		sb.append("X"); sb.append( zeroSuffix);
		sb.append(" ");
		sb.append("Y"); sb.append( zeroSuffix);
		sb.append(" ");
		sb.append("Z"); sb.append( zeroSuffix);
		// Z goes to zero on its own line first, then all three axes: "G0 Z0." followed by "G0 X0.
		// Y0. Z0.".
		String msg = "G0 Z" + zeroSuffix + "\n" +  sb.toString();
		writer.println(msg);
	}

	/**
	 * Positions are kept in centimetres and written in millimetres (G21), to 0.01 mm: 1.23456
	 * becomes 12.35.
	 */
	protected static double toMillimetres(double cm) {
		return Math.round(cm * 1000.0) / 100.0;
	}

	@Override
	public String formatPosition(double p1, double p2, double p3) {
		StringBuilder sb =new StringBuilder();
		sb.append("X"); sb.append(ArrayOps.formatValue(toMillimetres(p1)));
		sb.append(" ");
		sb.append("Y"); sb.append(ArrayOps.formatValue(toMillimetres(p2)));
		sb.append(" ");
		sb.append("Z"); sb.append(ArrayOps.formatValue(toMillimetres(p3)));
		return sb.toString();
	}
	
	@Override
	public String formatPoint( double [] point) {
		double p1 = point[0];
		double p2 = point[1];
		double p3 = point[2];
		StringBuilder sb =new StringBuilder();
		sb.append("X"); sb.append(ArrayOps.formatValue(toMillimetres(p1)));
		sb.append(" ");
		sb.append("Y"); sb.append(ArrayOps.formatValue(toMillimetres(p2)));
		sb.append(" ");
		sb.append("Z"); sb.append(ArrayOps.formatValue(toMillimetres(p3)));
		String result = sb.toString();
		// At least three entries are needed; entries past the third follow a ';' comment marker.
		if ( point.length < 4) {
			return result;
		} else {
			/* append the extra values as a comment */
			result = result + " ;";
			for( int i = 3; i < point.length; i++) {
				result = result + " " + (Math.round( point[i] * 1000.0) / 100.0);
			}
			return result;
		}
	}
	
	@Override
	public void startProgram() {
		writer.println();
		// Only startProgram counts lines; every other write leaves lineCount unchanged.
		lineCount++;
	}

	@Override
	public int getLineCount() {
		return lineCount;
	}

	@Override
	public void writeComment(String msg) {
		writer.println(msg);	
	}

	@Override
	public void moveTo(double xPos, double yPos, double zPos) {
		String pointPart = formatPosition(xPos, yPos, zPos);
		String msg  = "M10 " + pointPart;
		writer.println(msg);
	}

	@Override
	public void writeLine( String msg) {
		writer.println(msg);
	}

	@Override
	public void writeRaw( String msg) {
		writer.print(msg);
	}

	@Override
	public void writeHeader( String message) {
		// split treats the separator as a regular expression.
		String [] lines = message.split(ShaperApp.LINE_SEPARATOR);
		for(String line : lines) {
			// Lines of 256 characters or more are cut to their first 255.
			if ( line.length() >= 256) {
				/* make it fit */
				line = line.substring(0, 255);
			}
			writer.print("; ");           // Comment is first thing on output line
			writer.println(line);
		}
	}

	@Override
	public void setFeedRate(int rate) {
		writer.println("M" + rate);
	}

	@Override
	public void cutTo(double x, double y, double z) {
		String pointPart = formatPosition(x, y, z);
		// Only the coordinates are written, with no motion word before them.
		writer.println(pointPart);
	}

	@Override
	public void rapidTo( double [] point) {
		String forData = formatPoint( point);
		writer.println(forData);
	}

	@Override
	public void setSpeed( int speed) {
		// The speed is multiplied by 60, e.g. 25 becomes F1500.
		writer.println( "F" + (speed * 60));
	}

}
