package hui.surf.gcode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * This is an alternative output stream for all of the toolpaths for
 * a given board.  It outputs a comma separated value (CSV) format 
 * suitable for import to Excel or other spreadsheet software.
 * 
 * Header comments are written first, one per line.  Then follows a row
 * of path titles with the comments of each path below it, then the points,
 * with X, Y and Z columns for each path.  Remaining comment lines come last.
 */
public class CsvBoardWriter implements GCodeWriter {

	private static final int VALUES_PER_POINT = 3;  // X,Y,Z

	public static final String COMMA = ",";

	public static final String EMPTY = "";

	public static String COMMENT_MARK = ";";

	private static final int MAX_COMMENT_LENGTH = 256;

	private static final String NEWLINE = System.getProperty("line.separator");

	private static final String COMMENT_PREFIX = "; ";

	public static final String SPACE = " ";


	private static final int SECTION_FIRST = 0;

	private static final int SECTION_SECOND = 1;
	private static final int SECTION_THIRD = 2;
	
	Path currentPath;
	private String delimiter = COMMA;
	// the base of the output file, with extensions added as needed
	private File file;
	
	private String blankValue = EMPTY;
	
	private ArrayList<String> commentLines = new ArrayList<String>();
	private ArrayList<String> headerComments = new ArrayList<String>();
	
	private long lineCount = 0L;
	private String extension = ".csv";
	
	// each path fills three columns in the final output
	ArrayList<Path> paths = new ArrayList<Path>();

	/**
	 * Appends .csv when the path lacks it. Nothing is written until close.
	 */
	public CsvBoardWriter(File file) {
		// append the extension if it is missing
		if(!file.getAbsolutePath().endsWith(extension)){
			file = new File(file.getAbsolutePath() + extension);
		}
		this.file = new File(file.getAbsolutePath());
	}

	/**
	 * The whole file is written in one pass: header comments, then path columns, then trailing
	 * comments. An IOException is only printed.
	 */
	public void close() {
		try {
			PrintWriter fwout = new PrintWriter(
					new BufferedWriter(new FileWriter(file)));
			writeHeader(fwout);
			writePaths(fwout);
			writeComments(fwout);
			fwout.close();
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}
	}
	/**
	 * Gets the maximum number of points in any path or 0 if no path is found
	 * 
	 * @return the maximum number of points
	 */
	public int getMaxPointCount() {
		int lines = getLineCount();
		int maxValue = 0;
		for (int i = 0; i < lines; i++) {
			Path path = paths.get(i);
			int pcount = path.getPointCount();
			if (pcount > maxValue) {
				maxValue = pcount;
			}
		}
		return maxValue;
	}

	/**
	 * Answers the number of columns in the CSV data.  Each path generates x, y, & z
	 * columns.
	 * 
	 * @return columns in the CSV
	 */
	public int getColumnCount() {
		return VALUES_PER_POINT * getLineCount();
	}

	public void flush() {
	}

	public String getOutput() {
		return extension;
	}

	public void endProgram() {
	}

	/**
	 * Gets the maximum number of comment in any path or 0 if no comments are
	 * found
	 * 
	 * @return the maximum number of comments
	 */
	public int getMaxCommentCount() {
		int lines = getLineCount();
		int maxValue = 0;
		for (int i = 0; i < lines; i++) {
			Path path = paths.get(i);
			int ccount = path.getCommentCount();
			if (ccount > maxValue) {
				maxValue = ccount;
			}
		}
		return maxValue;
	}

	/**
	 * Formats a position X-Pos Y-Pos Z-Pos.
	 * 
	 * @param x
	 *            the X position
	 * @param y
	 *            the Y position
	 * @param z
	 *            the Z position
	 */
	public String formatPosition(double x, double y, double z) {
		// Scales by ten and rounds to two decimals. For example, 1.2345 becomes 12345/1000
		// rounded, which is 1235, shown as 12.35.
		return "X" + Math.round((x * 1000.0)) / 100.0 + SPACE + "Y"
				+ Math.round((y * 1000.0)) / 100.0 + SPACE + "Z"
				+ Math.round((z * 1000.0)) / 100.0;
	}

	public String formatPoint(double[] point) {
    	double x = point[0];
    	double y = point[1];
    	double z = point[2];
		String positionText = "X" + Math.round(x * 1000) / 100.0 + SPACE + "Y"
				+ Math.round(y * 1000) / 100.0 + SPACE + "Z"
				+ Math.round(z * 1000) / 100.0;
		if (point.length < 4) {
			return positionText;
		} else {
			String text = positionText + " ;";
			for (int i = 3; i < point.length; i++) {
				// Values after the third are scaled the same way and follow the " ;" marker.
				text += (SPACE + Math.round((point[i] * 1000.0)) / 100.0);
			}
			return text;
		}
	}

	/**
	 * Generates the Coordinate object for a given board position, each value
	 * scaled by ten and rounded to two decimals
	 * @param x The x position
	 * @param y The y position
	 * @param z The z position
	 * @return A filled out Coordinate
	 */
	public Coordinate toCoordinate(double x, double y, double z) {
		double adjX = Math.round(x * 1000) / 100.0;
		double adjY = Math.round(y * 1000) / 100.0;
		double adjZ = Math.round(z * 1000) / 100.0;
		
		String sx = Double.toString(adjX);
		String sy = Double.toString(adjY);
		String sz = Double.toString(adjZ);
		
		return new Coordinate(sx,sy,sz);
	}

	/*
	 * Starts a new path and adds it to the list
	 */
	public void startProgram() {
		currentPath = new Path();
		paths.add(currentPath);
	}

	/**
	 * 
	 * @return the number of Paths added
	 */
	public int getLineCount() {
		int n = paths.size();
		return n;
	}

	public int getCommentCount() {
		return headerComments.size();
	}

	public int getPointCount(int pathIndex) {
		return paths.get(pathIndex).getPointCount();
	}

	private void writeComments(PrintWriter fwout) {
		int startRow = 0;
		for (int iRow = startRow; iRow < commentLines.size(); iRow++) {
			String line = commentLines.get(iRow);
			fwout.println(line);
			lineCount++;
		}
	}

	private void writeHeader(PrintWriter fwout) {
		int startRow = 0;
		for (int iRow = startRow; iRow < getCommentCount(); iRow++) {
			fwout.println(headerComments.get(iRow));
			lineCount++;
		}

	}

	public void writeComment(String comment) {
	}

	private void writeCell(String cell, PrintWriter writer) {
		String value = (cell == null ? EMPTY : cell);
		writer.print(value);
	}

	private void writePaths(PrintWriter writer) {
		int lineCount = getLineCount();
		int colCount = getColumnCount();
		// Row 0 holds each path's title, and the rows below hold its comments. Shorter comment
		// lists leave null cells, which are written empty.
		int rowCount = 1 + getMaxCommentCount();
		
		String headerLines[][] = new String[rowCount][colCount];
		
		int startCol = 0;
		for (int col = 0; col < lineCount; col++) {
			Path path = paths.get(col);
			int pointCount = path.getPointCount();
			String path1stComment = "Path Index:" + col + " has " + pointCount
					+ " points.";
			headerLines[0][startCol] = path1stComment;

			int commentCount = path.getCommentCount();
			for (int iRow = 1; iRow < commentCount + 1; iRow++) {
				String comment = path.getComment(iRow - 1);
				headerLines[iRow][startCol] = comment;
			}
			startCol += VALUES_PER_POINT;
		}

		int rows = getMaxPointCount();

		// Rows run to the longest path. Cells beyond a shorter path's points stay null and print
		// as empty.
		String[][] points = new String[rows][colCount];
		startCol = 0;
		for (int col = 0; col < lineCount; col++) { // for each path
			Path path = paths.get(col);
			int pointCount = path.getPointCount();
			for (int iRow = 0; iRow < pointCount; iRow++) {
				String[] xyz = path.getPoint(iRow);
				System.arraycopy(xyz, 0, points[iRow], startCol,
						VALUES_PER_POINT);
			}
			startCol += VALUES_PER_POINT;
		}
		// write the header
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < colCount; x++) {
				writeCell(headerLines[y][x], writer);
				if (x < colCount - 1) {
					writer.print(delimiter);
				}
			}
			writer.print(NEWLINE);
		}
		// write the points
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < colCount; x++) {
				writeCell(points[y][x], writer);
				if (x < colCount - 1) {
					writer.print(delimiter);
				}
			}
			writer.print(NEWLINE);
		}
	}

	public void moveTo(double x, double y, double z) {
	}

	public void writeLine(String line) {
	}

	public void writeRaw(String rawLine) {
	}

	/**
	 * Comments are cut to 255 characters before the prefix is added. Comments given before any
	 * path exists become header lines; later ones attach to the current path.
	 */
	public void writeHeader(String comment) {
		if (comment.length() >= MAX_COMMENT_LENGTH) {
			comment = comment.substring(0, MAX_COMMENT_LENGTH - 1);
		}
		comment = COMMENT_PREFIX + comment;
		if (getLineCount() == 0) {
			headerComments.add(comment);
		} else {
			currentPath.addComment(comment);
		}
	}

	public void cutTo(double x, double y, double z) {
		Coordinate coordinate = toCoordinate(x, y, z);
		// The first point starts a path if startProgram was never called.
		if(currentPath == null){
			startProgram();
		}
		currentPath.addPoint(coordinate);
	}

	@Override
	public void rapidTo(double[] point) {
		cutTo(point[0], point[1], point[2]);
	}

	@Override
	public void setSpeed(int value) {
	}

	@Override
	public void setFeedRate(int value) {
	}
	
	private class Path {
		
		ArrayList<String> comments = new ArrayList<String>();
		ArrayList<Coordinate> points = new ArrayList<Coordinate>();
		
		public Path() {
			
		}
		
		public void addPoint(String x,String y,String z) {
			Coordinate coordinate = new Coordinate(x,y,z); 
			points.add(coordinate);
		}
		public void addPoint(Coordinate coordinate) {
			points.add(coordinate);
		}
		public void addComment(String comment) {
			comments.add(comment);
		}
		public String getComment(int i) {
			return comments.get(i);
		}
		public String[] getPoint(int i) {
			return points.get(i).getValues();
		}
		public int getCommentCount() {
			return comments.size();
		}
		public int getPointCount() {
			return points.size();
		}
	}
	
	private class Coordinate {
		
		public static final int VALUE_COUNT = 3;
		private String[] values = new String[VALUE_COUNT];
		
		private Coordinate(String x, String y, String z) {
			values[0] = x;
			values[1] = y;
			values[2] = z;
		}
		/**
		 * Returns the internal array itself, and writePaths copies from it.
		 */
		public String[] getValues() {
			return values;
		}
		@Override
		public String toString() {
			return "" + values[0] + "," + values[1] + "," + values[2];
		}
	}
	

}
