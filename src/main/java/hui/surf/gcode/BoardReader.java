/*
 * Reads a Board either from a Java-serialized binary file, where only classes passing a
 * package-prefix check may be resolved, or from a line-based text format whose lines are split
 * into fields on colons and spaces. The text parser dispatches on each line's first field. Curve,
 * slice and machine keywords pull further lines from the same reader, so the reader's position is
 * state shared between parse and readPoints. A "Pivot pain" line must come before a "Position"
 * line for the position to be taken. Once every line has been read, the board is recalculated
 * before it is returned.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class BoardReader {
	
	/**
	 * A run of colons and spaces counts as one separator, so "Length: 182.5" splits into "Length"
	 * and "182.5".
	 */
	public static final Pattern delimiter = Pattern.compile("[: ]+");
	
	/**
	 * Load the board from a binary file.
	 */
	public static Board loadBinary(String path) throws IOException {
		//open input stream
		File boardFile = new File(path);
		FileInputStream fis = new FileInputStream(boardFile);
		// Each class descriptor is checked before it is resolved, so a stream naming a class
		// outside the allowed prefixes fails with InvalidClassException before that class is
		// loaded.
		ObjectInputStream inobj = new ObjectInputStream(fis) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isBoardClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in board file");
				}
				return super.resolveClass(desc);
			}
		};
		Board b = null;
		
		//read and instantiate
		try {
			// The cast throws ClassCastException if the top-level object is not a Board. A missing
			// class is only logged, which leaves b null.
			b = (Board)inobj.readObject();
		} catch (ClassNotFoundException e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		} finally {
			if (fis != null) fis.close();
		}
		
		return b;
	}
	
	/**
	 * Whether a class named in a binary board file may be part of a board.
	 */
	private static boolean isBoardClass(String name) {
		boolean array = false;
		// Strips every array dimension and records that an array was seen, so "[[D" becomes "D".
		while (name.startsWith("[")) {
			name = name.substring(1);
			array = true;
		}
		if (array) {
			// A single remaining character is a primitive component type and is accepted outright.
			if (name.length() == 1) return true;
			// Object arrays name their element as "L<name>;", so "[Ljava.lang.String;" is reduced
			// to "java.lang.String" and checked against the prefixes below.
			if (name.startsWith("L") && name.endsWith(";")) name = name.substring(1, name.length() - 1);
		}
		return name.startsWith("hui.surf.") || name.startsWith("java.lang.")
				|| name.startsWith("java.util.") || name.startsWith("java.awt.geom.");
	}
	
	
	/**
	 * Populate board dimensions from a text file.
	 */
	public static Board parseFile(String boardFile) throws IOException {
		//open the file
		BufferedReader br = new BufferedReader(new FileReader(boardFile));
		try {
			return parse(br);
		} finally {
			br.close();
		}
	}
	
	
	/**
	 * Populate board dimensions from the lines of a text board; the reader is left open.
	 */
	public static Board parse(BufferedReader br) throws IOException {
		/** Local board reference. */
		Board board = new Board();
		
		//loop over lines
		String line = br.readLine();
		boolean machineFound = false;
		while (line != null) {
			// Trimming first keeps leading spaces from producing an empty first field. An empty
			// line yields a single empty field, which matches no keyword.
			String[] ss = splitFields(line);

			//Surf
			if (ss[0].equals("Shape_3d")) {
				board.shapeName = ss[1];
			} else if (ss[0].equals("Nom") || ss[0].equals("Name")) {
				board.setName(ss[1]);
			} else if (ss[0].equals("Auteur") || ss[0].equals("Author")) {
				board.setAuthor(ss[1]);
			} else if (ss[0].equals("Longueur") || ss[0].equals("Length")) {
				board.setLength(Double.parseDouble(ss[1]), true);
				// On a longer line the odd fields 3 and 5 are taken as sideA and sideB, and the
				// even fields between them are skipped.
				if (ss.length > 2) {
					board.sideA = Double.parseDouble(ss[3]);
					board.sideB = Double.parseDouble(ss[5]);
					// the nose and tail rocker at 7 and 9 follow from the profiles
				}
			} 
			
			
			//Planche
			else if (ss[0].equals("Profile")) {
				//field 1 is "dessous" for underside curve; curve type 1 is a profile
				if (ss[1].equals("dessous")) {
					// The underside points are used as read. The deck points below are scaled by
					// the board length on the first axis, so the Length line must come earlier in
					// the file for that scaling to use it.
					board.setBottom(new Curve(board.getLength(),readPoints(br,Integer.parseInt(ss[2])),1));
				} else {
					ArrayList points = readPoints(br,Integer.parseInt(ss[2]));
					//scale the points by the board length
					for (Iterator i = points.iterator(); i.hasNext();) {
						CubicBezier cp = (CubicBezier)i.next();
						cp.scale(board.getLength(), 1);
					}
					board.setDeck(new Curve(board.getLength(), points,1));
				}
			} else if (ss[0].equals("Outline")) {
				//curve type 0 is an outline
				board.setOutline(new Curve(board.getLength(), readPoints(br,Integer.parseInt(ss[1])),0));
			} else if (ss[0].equals("Nombre") && ss[2].equals("couples")){
				// Field 3 is the slice count. Each slice then skips ahead to its own "Couples"
				// line, taking field 2 as the point count and field 6 as the location.
				int nSlices = Integer.parseInt(ss[3]);
				//read each slice
				ArrayList slices = new ArrayList(nSlices);
				for (int i=0;i<nSlices;i++) {
					//advance to "couples"
					ss = splitFields(br.readLine());
					// If the file ends before a "Couples" line appears, readLine returns null and
					// splitFields throws NullPointerException.
					while (!ss[0].equals("Couples")) {
						ss = splitFields(br.readLine());
					}
					int nPoints = Integer.parseInt(ss[2]);
					double location = Double.parseDouble(ss[6]);
					slices.add(new Slice(location, readPoints(br,nPoints)));
				}
				board.setSlices(slices);
			} else if (ss[0].equals("Grille")) {
				board.grid = Double.parseDouble(ss[1]);
			} else if (ss[0].startsWith("Diam")) {
				board.setCutterDiameter(Double.parseDouble(ss[1]));
			} else if (ss[0].equals("Pain")) {
				// A value containing a colon is split by the delimiter, so the first two fields
				// are rejoined. For example, "Pain C:\b\x" gives "C" and "\b\x", which become
				// "C:\b\x".
				if (ss.length > 2)  board.setBlankFile(ss[1] + ":" + ss[2]);
				else if (ss.length > 1)  board.setBlankFile(ss[1]);
			} else if (ss[0].startsWith("Machine")) {
				// The four lines after this one each hold a label and three numbers: origin, size,
				// minimum and maximum, in that order.
				board.machineName = ss[0];
				//read the four machine vectors
				double[] val = new double[3];
				double[] size = new double[3];
				board.machineMin = new double[3];
				board.machineMax = new double[3];
				//machine origin
				ss = splitFields(br.readLine());
				val[0] = Double.parseDouble(ss[1]);
				val[1] = Double.parseDouble(ss[2]);
				val[2] = Double.parseDouble(ss[3]);
				board.machineOrigin = val;
				//machine size
				ss = splitFields(br.readLine());
				size[0] = Double.parseDouble(ss[1]);
				size[1] = Double.parseDouble(ss[2]);
				size[2] = Double.parseDouble(ss[3]);
				board.machineSize = size;
				//machine minimum
				ss = splitFields(br.readLine());
				board.machineMin[0] = Double.parseDouble(ss[1]);
				board.machineMin[1] = Double.parseDouble(ss[2]);
				board.machineMin[2] = Double.parseDouble(ss[3]);
				ss = splitFields(br.readLine());
				board.machineMax[0] = Double.parseDouble(ss[1]);
				board.machineMax[1] = Double.parseDouble(ss[2]);
				board.machineMax[2] = Double.parseDouble(ss[3]);
			} else if (ss[0].startsWith("Pivot")) {
				if (ss[1].equals("pain")) {
					board.setBlankPivot(Double.parseDouble(ss[2]));
					// Only this line enables the Position branch below, so any earlier Position
					// lines are ignored.
					machineFound = true;
				} else if (ss[1].equals("surf")) {
					board.setBoardPivot(Double.parseDouble(ss[2]));
				}
			} else if (machineFound && ss[0].equals("Position")) {
				// Installs a fresh zeroed array with the current rotation, then fills the array
				// that getPosition returns.
				board.setPosition(new double[3], board.getRotation());
				board.getPosition()[0] = Double.parseDouble(ss[1]);
				board.getPosition()[1] = Double.parseDouble(ss[2]);
				board.getPosition()[2] = Double.parseDouble(ss[3]);
			} else if (ss[0].equals("Marge")) {
				board.setTailMargin(Double.parseDouble(ss[1]));
			}


			
			//next line, please
			line = br.readLine();
		}
		
		//update derived fields
		board.recalculate();

		return board;
	}
	
	
	/**
	 * Reads exactly seven lines: x, y, four handle coordinates and a marker row. Coordinate rows
	 * carry a label in field 0, hence the index i+1. The marker row is indexed by i, so for num=3
	 * it uses fields 0 to 2 while the coordinate rows use fields 1 to 3.
	 */
	private static ArrayList readPoints(BufferedReader br, int num) throws IOException {
		//read x,y,a1,a2,b1,b2,marker
		String[][] ss = new String[7][];
		for (int i = 0; i < 7; i++) {
			ss[i] = splitFields(br.readLine());
		}
		//loop over num points
		ArrayList points = new ArrayList(num);
		for (int i = 0; i < num; i++) {
			int j = i+1;  //adjust for given surfboard labels
			boolean mHard = false;
			boolean pHard = false;
			// A marker of 0 sets the first hardness flag, 2 sets the second, and any other value
			// sets neither.
			int cHard = Integer.parseInt(ss[6][i]);
			if (cHard == 0) {
				mHard = true;
			}
			if (cHard == 2) {
				pHard = true;
			}
			CubicBezier cp = new CubicBezier( Double.parseDouble(ss[0][j]),Double.parseDouble(ss[1][j]),
											  Double.parseDouble(ss[2][j]),Double.parseDouble(ss[3][j]),
											  Double.parseDouble(ss[4][j]),Double.parseDouble(ss[5][j]),
											  mHard,pHard);
			points.add(cp);
		}
		return points;
	}
	
	
	public static String[] splitFields(String line) {
		line = line.trim();
		return delimiter.split(line);
	}
	
	
	public static void printSummary(String[] args) throws IOException {
		// Parses a fixed path and sets the outline offset to 82 before computing the zero, so the
		// logged zero depends on that offset.
		Board b = parseFile("/home/user/Surf/fish4.txt");		
		ShaperApp.logger.info("board nose rocker is "+b.getNoseRocker());
		ShaperApp.logger.info("board has "+b.getSlices().size()+" slices");
		List points = b.getOutline().getPoints();
		ShaperApp.logger.info("board outline: "+points.size()+" points");
		for (Iterator i = points.iterator(); i.hasNext();) {
			ShaperApp.logger.info(""+(CubicBezier)i.next());
		}
		b.getOutline().setOffset(82);
		double zero = b.computeZero();
		ShaperApp.logger.info("zero is "+zero);
	}
}
