package hui.surf.gcode;

import hui.surf.bezier.ContourException;
import hui.surf.bezier.Contours;
import hui.surf.bezier.Interpolant;
import hui.surf.bezier.PolySpline;
import hui.surf.bezier.Slice;
import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.util.ArrayFormatter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes contact point data to the text ploter format.
 */
public class ToolpathWriter implements CodeSink {
	// constants
	private static final boolean DEBUG_FLAG = false;
	
	/** The default filename extension (".plt"). */
	String fileExtension = ".plt";

	public static final String TOP_SUFFIX = "_top";
	public static final String BOTTOM_SUFFIX = "_bot";
	public static final String BELOW_SUFFIX = "_below";
	public static final String EMPTY_SUFFIX = "";
	public static final String SEPARATOR = " ";
	
	/** The text ploter command for pen up motion. */
	public String penUpCode = "PU0,0;";
	/** The code for setting feed rate. */
	public String velocityCode = "VS";
	
	/** The text ploter command for setting z mode. */
	public String zModeCode = "ZM";
	/** The text ploter line terminator. */
	public String lineEnd = ";";

	/** 
	 * The x coordinate of the rotation axis.
	 * This is set by the Board argument when it gives one.
	 */
	public static double xOrigin = -0.800;

	/** The x coordinate of the rotation axis when the Board gives none. */
	private static final double DEFAULT_X_ORIGIN = -0.800;

	// Default Constants
	/** The default file path. */
	public static final String DEFAULT_PATH = "/home/shaper/Surf/sample/step1.s3d";


	/** The default feed rate written in the header. */
	public static final int DEFAULT_FEED_A = 100;

	/** The default feed rate for the top passes. */
	public static final int DEFAULT_FEED_B = 10;
	
	/** The default feed rate for the bottom passes. */
	public static final int DEFAULT_FEED_C = 10;
	
	/* The default plunge feed rate. */
	public static final int DEFAULT_PLUNGE_FEED = 300;

	/** The z coordinate of the bottom of the cut. */
	public static final double ZERO_DEPTH = 0.0;

	/** The default ramp length. */
	public static final double DEFAULT_RAMP_LENGTH = 20.0;
	
	/** Default step size for a half-inch starter cone. */
	public static final double HALF_STEP = 0.5;
	
	/** Default step size in the middle of the path. */
	public static final double UNIT_STEP = 1.000;
	
	/** Default step size near the end of the path. */
	public static final double SIDE_STEP = 0.5;

	/** Default step size for depth leveling. */
	public static final double DEPTH_STEP = 0.02;
	
	/** Finer increment for moving out from a gouge. */
	public static final double FINE_STEP = 0.01;

	/** The desired tilt angle in radians. */
	public static final double TILT_ANGLE = 0.08726638888888888;


	/** Default tolerance. */
	public static final double TOLERANCE = 0.005;

	/** The height of the tool axis in inches. */
	public static final double DEFAULT_TOOL_HEIGHT = 39.45;


	/** The default number of rows in the top pass. */
	public static final int DEFAULT_ROWS_TOP = 30;

	/** The default number of columns in the top pass. */
	public static final int DEFAULT_COLS_TOP = 6;

	/** The default number of rows in the bottom pass. */
	public static final int DEFAULT_ROWS_BOTTOM = 30;

	/** The default number of columns in the bottom pass. */
	public static final int DEFAULT_COLS_BOTTOM = 6;

	/** The default number of rows in the side trim pass. */
	public static final int DEFAULT_ROWS_SIDE = 10;

	/** A maximum number of steps for use in looping. */
	public static final int MAX_STEPS = 2000;


	// private fields
	/** The source path of the *.s3d file. */
	private String sourcePath = DEFAULT_PATH;
		
	/** Feed rate written in the header. */
	private int topFeed = DEFAULT_FEED_A;
		
	/** Feed rate for the top passes. */
	private int sideFeed = DEFAULT_FEED_B;
		
	/** Feed rate for the bottom passes. */
	private int bottomFeed = DEFAULT_FEED_C;
		
	/** Plunge feed rate for the rows. */
	private int plungeFeed = DEFAULT_PLUNGE_FEED;
	
	/** Special feed for the transition rows, two thirds of the plunge feed. */
	private int transitionFeed;

	/** Distance (along x) of the start of the offset ramp. */
	private double startDistance = 0.0;

	/** Length of the ramp (x parameter). */
	private double rampLength = 20.0;

	/** Step size to use before the start distance. */
	private double rampStepShort = HALF_STEP;

	/** Step size to use in the middle of the path. */
	private double rampStep = UNIT_STEP;

	/** Step size to use along the ramp at the end. */
	private double rampStepAfter = SIDE_STEP;

	/** Depth step size. */
	private double depthIncrement = DEPTH_STEP;

	/** A fine depth increment for leveling part. */
	private double fineIncrement = FINE_STEP;

	/** Tolerance param. */
	private double tolerance2 = TOLERANCE;

	/** Desired tilt angle in radians. */
	private double tiltAngle = TILT_ANGLE;

	/** The cosine of the tilt angle. */
	private double tiltCosine = Math.cos(TILT_ANGLE);

	/** Length scale factor. */
	private double lengthScale = 1.0;

	/** Number of rows in the top pass. */
	private int topRows = DEFAULT_ROWS_TOP;

	/** Number of columns in the top cone phase. */
	private int topCols = DEFAULT_COLS_TOP;  

	/** Number of rows in the bottom pass. */
	private int bottomRows = DEFAULT_ROWS_BOTTOM;

	/** Number of columns in the bottom cone phase. */
	private int bottomCols = DEFAULT_COLS_BOTTOM;
	
	/** Number of rows in the side pass. */
	private int sideRows = DEFAULT_ROWS_SIDE;
	
	/** Total rows in raw image. */
	private int totalRows =
		bottomCols + bottomRows + topCols + topRows + sideRows;

	/** Maximum number of points. */
	private int maxSteps = MAX_STEPS;

	/** True if a flat bottom. */
	private boolean flatBottom;

	/** True to omit a ramp. */
	private boolean noRamp = false;

	/** True to set side mode. */
	private boolean sideMode = false;
	
	/** True if a g-code file. */
	private boolean gcodeMode = false;

	/** Offset of top pass into the side from x=0. */
	private double topOffset = 0.0;

	/** Length of the lead-in entry path into the top pass. */
	private double leadIn = HALF_STEP;

	/** First point of the last computed path. */
	private double entryTopX, entryTopY, entryTopZ;

	/** Last point of the last computed path. */
	private double exitTopX, exitTopY, exitTopZ;
	
	/** True if in a short-cut move near a corner. */
	private boolean inShortCut = false;

	/** Height of the tool axis. */
	private double toolHeight = DEFAULT_TOOL_HEIGHT;
	
	/** Scale factor for tool radius. */
	public static final double RADIUS_SCALE = 1.5;

	/** Radius of the cutting tool. */
	public final double radius;

	/** Machining mode (1 or 3). */
	private int mode;

	/** Maximum trimming angle allowed. */
	private double maxAngle = 90.0;
	
	private static final double LOW_ANGLE = 25.0;
	private static final double HIGH_ANGLE = 95.0;
	private static final double MID_ANGLE = 85.0;

	private int index45deg, index60deg, index90deg, index120deg;

	private double offsetSmall, offsetMedium, offsetLarge, offsetXLarge;

	/** Flag for extra debug log messages. */
	private static final boolean DEBUG_FLAG2 = false;

	/** Output filename prefix. */
	private String outputBase;

	/** The board to process. */
	private Board model;

	/** The x offset of the board origin. */
	private double startX;

	/** The start x shifted by the rotation axis. */
	private double endX;
	
	/** Half the length of the block. */
	private double halfLength;

	/** The z of the board origin above the rocker at x=0. */
	private double baseZ;

	/** The z retract level, tool height minus the base z. */
	private double retractZ;

	/** The z reference for the bottom passes. */
	private double topZ;	

	/** Sine of the slope of the line joining the first two points. */
	private double sinSlope;
	
	/** X of the first point. */
	private double firstX;
	
	/** First x relative to endX. */
	private double firstOffset;

	/** Sine of the slope of the bottom profile. */
	private double slopeSin;

	/** Sine of the negated board tilt. */
	private double sinAngle;

	/** The current points pointer. */
	private double[][][] currentPoints;

	/** The top points array. */
	private double[][][] topPoints;

	/** The bottom points array. */
	private double[][][] sidePoints;
	
	/** True to write debugging trace files. */
	public boolean writeDebugFiles = false;
	
	/** Trace writer for debugging output. */
	private TraceWriter debugWriter;
	
	/** True to make debugging data files. */
	private static final boolean DEBUG_FLAG3 = false;

	private boolean dumpData;
	private List debugU, debugV, debugW;
	private List lastList;
	
	/**
	 * Constructor.
	 *
	 * @param outputBase The output filename base.
	 * @param model The board to process.
	 */
	public ToolpathWriter(String outputBase, Board model)
		throws ContourException {
		this(outputBase, model, true);
	}

	/**
	 * Constructor.
	 *
	 * @param outputBase The output filename base.
	 * @param model The board to process.
	 * @param gcodeMode True for g-code format.
	 */
	public ToolpathWriter(String outputBase, Board model, boolean gcodeMode)
		throws ContourException {

		// call the real constructor
		this(model);
		this.outputBase = outputBase;

		// setup g-code options
		this.gcodeMode = gcodeMode;
		if (gcodeMode) {
			// In g-code mode the plotter codes are replaced, the feed is scaled by 60 in
			// printFeed, and coordinates are written in a different scale by formatPoint.
			penUpCode = "G0 Z0.\nG0 X0. Y0. Z0.";
			velocityCode = "F";
			zModeCode = "";
			lineEnd = "";
			fileExtension = ".dnc";
		}

		// compute min max angles
		int index120 = 1000000;
		int index90 = 1000000;
		int index60 = 1000000;
		int index45 = 1000000;
		topPoints = new double[model.getSlices().size()][][];
		sidePoints = new double[model.getSlices().size()][][];
		int index = 0;
		// The contours are built with half the tool diameter as the offset.
		Contours contours = new Contours(model, model.getCutterDiameter()/2.0);
		for (Slice slice : model.getSlices()) {
			// build arrays to handle curves
			topPoints[index] = contours.makeContourFromAngles(slice).getPoints();
			sidePoints[index] = contours.makeBotContour(slice).getPoints();
			// Empty slices are skipped, so they never lower the angle indices. The indices stay
			// 1000000 if every slice is empty.
			if (!slice.isEmpty()) {
				index120 = Math.min(index120, findAngleIndex(topPoints[index], 120));
				index90 = Math.min(index90, findAngleIndex(topPoints[index], 90));
				index60 = Math.min(index60, findAngleIndex(topPoints[index], 60));
				index45 = Math.min(index45, findAngleIndex(topPoints[index], 45));
			}
			index++;
		}
		index120deg = index120;
		index90deg = index90;
		index60deg = index60;
		index45deg = index45;
		ShaperApp.logger.info("index120deg = " + index120deg);
		ShaperApp.logger.info("index90deg = " + index90deg);
		ShaperApp.logger.info("index60deg = " + index60deg);
		ShaperApp.logger.info("index45deg = " + index45deg);
		// Each offset is rounded to a whole number and then halved, so it lands on a 0.5 step. For
		// example, a length of 100 gives offsetSmall = 6/2 = 3.0.
		offsetSmall = Math.round(0.060*model.getLength()) / 2.0;
		offsetMedium = Math.round(0.130*model.getLength()) / 2.0;
		offsetLarge = Math.round(0.200*model.getLength()) / 2.0;
		offsetXLarge = Math.round(0.260*model.getLength()) / 2.0;
	}

	/**
	 * Constructor.
	 *
	 * @param model The surface to operate on.
	 * @param truncation Unused.
	 */
	public ToolpathWriter(Board model, boolean truncation) {

		// clean up model
		model.recalculate();

		// set defaults
		this.model = model;
		if (model.getCutterDiameter() > 0.0) {
			radius = model.getCutterDiameter()/2.0;
		} else {
			radius = 10.0;
		}
	}

	/**
	 * Constructor.
	 *
	 * @param model The surface to operate on.
	 */
	public ToolpathWriter(Board model) {

		// clean up model
		model.recalculate();
		this.model = model;

		// read config
		xOrigin = (model.getAxisOffset() > 0) ? -model.getAxisOffset() : DEFAULT_X_ORIGIN;

		// get geometry info
		if (model.toolPosition != null) toolHeight = model.toolPosition[2];
		sinAngle = Math.sin(-model.getRotation());
		startX = model.getPosition()[0];
		ShaperApp.logger.info("xOffset = " + startX);
		endX = startX - xOrigin;

		// set defaults
		radius = model.getCutterDiameter()/2.0;
		mode = 3;
		
		// now handle embedded values
		halfLength = model.blockLength/2.0;
		if (model.getTopRows() != 0) topRows = model.getTopRows();
		if (model.getBottomRows() != 0) bottomRows = model.getBottomRows();
		if (model.getBottomCols() == 0) flatBottom = true;
		// bottomCols and sideRows are both always taken from the board, even when that value is 0,
		// which also marks the bottom as flat.
		bottomCols = sideRows = model.getBottomCols();
		if (model.getTopCols() != 0) topCols = model.getTopCols();
		if (model.getRampAngle() > 90.0) noRamp = true;
		totalRows = sideRows + bottomCols + topCols + topRows + bottomRows;
		if (model.getTopFeed() != 0) topFeed = model.getTopFeed();
		if (model.getSideFeed() != 0) sideFeed = model.getSideFeed();
		if (model.getBottomFeed() != 0) bottomFeed = model.getBottomFeed();
		if (model.getPlungeFeed() != 0) plungeFeed = model.getPlungeFeed();

		// set up split feeder for drop
		transitionFeed = 2*plungeFeed/3;
		
		// set up base references
		baseZ = model.getPosition()[2] - model.getBottom().valueAt(0.0); 
		retractZ = toolHeight - baseZ;

		// set up first slice
		double[] point1 = model.getFirstStrut();
		double[] point2 = model.getSecondStrut();
		firstX = point1[0];
		firstOffset = firstX - endX;		
		// The bottom pass uses this sine of the slope between the first two points to project
		// heights off the first point's line.
		sinSlope = Math.sin(Math.atan2(point2[2] - point1[2], point2[0] - point1[0]));
		slopeSin = Math.sin(
				Math.atan2(model.getBottomAt(point2[0] - endX) - model.getBottomAt(firstOffset),
				point2[0] - firstX));

		// top z on original translated board before tilt conversion
		topZ = toolHeight - (point1[2] + model.getBottom().valueAt(firstOffset) + model.getThicknessAt(firstOffset));
	}

	/**
	 * Safe acos function from calculus.
	 *
	 * @param x The cos value in range [-1, 1].
	 * @return The arc cosine value as an angle in the range [0, PI].
	 */
	public static double safeAcos(double x) {
		// Arguments just outside [-1, 1], which rounding can produce, are clamped instead of
		// returning NaN from Math.acos.
		if (x > 1.0) {
			return 0.0;
		} else if (x < -1.0) {
			return Math.PI;
		} else {
			return Math.acos(x);
		}
	}

	/**
	 * Removes duplicate array values.
	 *
	 * <ul>
	 *
	 * <li>Removes consecutive equal values in an array.
	 *
	 * </ul>
	 *
	 * @param array Input array
	 * @return An array with duplicated values removed
	 */
	public static double[] removeDuplicates(double[] array) {
		int count = array.length;
		if (count == 0) {
			return array;
		}
		// This counts the runs of equal neighbours, which is the output length. For example,
		// {1,1,2,2,3} gives 3.
		int nDups = 1;
		for (int i=1; i<count; i++) {
			if (array[i] != array[i-1]) {
				nDups ++;
			}
		}
		// If there are no duplicates, the same array instance is returned rather than a copy.
		if (nDups == count) {
			return array;
		}
		double[] newArray = new double[nDups];
		int index = 0;
		newArray[index++] = array[0];
		for (int i=1; i<count; i++) {
			if (array[i] != array[i-1]) {
				newArray[index++] = array[i];
			}
		}
		return newArray;
	}

	/** Return top height based on part, top-only. */
	public double topHeight(double x) {
		return baseZ + model.getBottom().valueAt(x) + model.getThicknessAt(x) + (x - halfLength)*sinAngle;
	}

	/** Return bottom height based on part. */
	public double bottomHeight(double x) {
		return baseZ + model.getBottom().valueAt(x) + (x - halfLength)*sinAngle;
	}
	
	// ###################################### Output routines
	/**
	 * Makes a line entry for the text file.
	 *
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 * @param z The z coordinate.
	 * @return A string representation of the arguments in line entry format.
	 */
	private String formatPoint(double x, double y, double z) {
		String s;
		if (gcodeMode) {
			// G-code coordinates become round(v*1000)/100, which is ten times v at 0.01
			// resolution. For example, 1.2345 is written as 12.35. Plotter output is an integer of
			// v*1000.
			s = "X" + Math.round(x*1000.0)/100.0 + SEPARATOR + "Y"
				+ Math.round(y*1000.0)/100.0 + SEPARATOR + "Z"
				+ Math.round(z*1000.0)/100.0;
		} else {
			s = zModeCode
				+ Math.round(x*1000.0) + ","
				+ Math.round(y*1000.0) + ","
				+ Math.round(z*1000.0) + lineEnd;
		}
		return s;
	}

	/** Prints a triple of doubles. */
	private void printPoint(PrintWriter fo, double x, double y, double z) {
		fo.println(formatPoint(x, y, z));
	}
	
	/** Prints a triple of doubles. */
	private void printPointArray(PrintWriter fo, double[] p) {
		fo.println(formatPoint(p[0], p[1], p[2]));
	}

	private void printFeed(PrintWriter fo, int feed) {
		if (gcodeMode) {
			// Feeds are scaled by 60 for g-code. For example, 10 becomes 600.
			feed = 60*feed;
		}
		fo.println(velocityCode + feed + lineEnd);
	}
	// ############################################

	public void applyMode(boolean top) {
	}

	/**
	 * With debugging on, every pass also writes its samples to .dat files beside the output.
	 */
	@Override
	public void setDebugging(boolean on) {
		dumpData = on;
		debugU = new ArrayList();
		debugV = new ArrayList();
		debugW = new ArrayList();
	}

	/**
	 * Top-level body of formatter.
	 */
	public void writeAll() throws IOException {
		writePath(true, false);
	}

	@Override
	public void writeSide(boolean side) throws IOException {
		writePath(side, false);
	}
	
	/**
	 * Write path passes for one or more sides.
	 *
	 * @param top True for top pass (positive sense), bottom (negative sense)
	 * @param below True for below pass
	 */
	public void writePath(boolean top, boolean below) throws IOException {

		// set path array
		if (top) {
			currentPoints = topPoints; // top or bottom
		} else {
			currentPoints = sidePoints;
		}

		// output top and bottom
		PrintWriter fo = null;
		try {
			if (top) {
				fo = new PrintWriter(new BufferedWriter(
					new FileWriter(outputBase + TOP_SUFFIX + fileExtension)));
				if (writeDebugFiles) {
					debugWriter = new TraceWriter(outputBase);
					debugWriter.beginPolyline();
				}
			} else {
				if (below) {
					fo = new PrintWriter(new BufferedWriter(
						new FileWriter(outputBase + BELOW_SUFFIX + fileExtension)));
				} else {
					fo = new PrintWriter(new BufferedWriter(
						new FileWriter(outputBase + BOTTOM_SUFFIX + fileExtension)));
				}
			}

			// write header
			fo.println(penUpCode);
			printFeed(fo, topFeed);
			if (gcodeMode) {
				fo.println("G1 G21");
			}
			if (gcodeMode) {
				fo.println("M3");
			}
			
			// write start point
			if (top) {
				printPoint(fo, startX + leadIn, 0.0, 0.0);
			} else {
				printPoint(fo, startX, 0.0, 0.0);
			}

			// write start point
			if (top) {
				double zz = model.getBottom().valueAt(leadIn) + model.getThicknessAt(leadIn);
				printPoint(fo, startX + leadIn, 0.0, retractZ - (zz + radius) - 3.0);
				printFeed(fo, sideFeed/2);
				printPoint(fo, startX + leadIn, 0.0, retractZ - (zz + radius));
			} else if (below) {
				printPoint(fo, endX, 0.0, toolHeight - bottomHeight(0.0) + radius);
			} else {
	    	
				// initial motion, base
				printPoint(fo, startX, 0.0, topZ - radius + model.getBottom().valueAt(0)
					+ slopeSin*firstOffset + sinSlope*firstOffset);
				printFeed(fo, bottomFeed/2);
				printPoint(fo, startX, 0.0, topZ - radius + 3
					+ model.getBottom().valueAt(0) + slopeSin*firstOffset + sinSlope*firstOffset);
				printPoint(fo, startX, 0.0, topZ - radius + model.getBottom().valueAt(0)
					+ slopeSin*firstOffset + sinSlope*firstOffset);
				printPoint(fo, startX + rampStepShort, 0.0, topZ - radius + model.getBottom().valueAt(0)
				+ slopeSin*firstOffset + sinSlope*firstOffset);
			}

			// write loop paths
			int nn = currentPoints[1].length;

			printFeed(fo, top?sideFeed/2:bottomFeed/2);
			
			boolean forward = true;
			// writePass sets exitTopX and exitTopZ, which the top pass's retract reads next.
			writePass(fo, top);
			
			forward = false;
			
			printFeed(fo, plungeFeed);
			// write rows in u, in both directions
			for (int k = 1; k < nn; k++) {
				writeRow(k, fo, top, forward, true);
	
				fo.println();
				forward = !forward;
				
				// special case improve gouging at side foot
				if (top && k == topRows - 2) {
					printFeed(fo, transitionFeed);
				}
			}
			
			printFeed(fo, plungeFeed);

			// write narrow-long bottom square profile
			if (top && mode == 1) {
				for (int i = 1; i < 4; i++) {
					writeRow(nn - 1, fo, top, forward, true, 0.0, 0.7*i);
					fo.println();
					forward = !forward;
				}
			}

			// write one square cut for bottom side
			if (!top && mode == 1) {
				writeRow(nn - 1, fo, top, forward, true, 1.5, 0.0);
				fo.println();
				forward = !forward;
			}
			
			if (!noRamp) {

			// write ramp path
			if (!top && mode == 3) {
				if (flatBottom) {
					writeRow(nn - 1, fo, top, forward, true, 0.5, 0.0);
					fo.println();
					forward = !forward;
			
					// two odd passes
					writeRow(nn - 1, fo, top, forward, true, 0.0, 0.0,
						false, true);
					fo.println();
					forward = !forward;
				
				} else {
				
					writeRow(nn - 1, fo, top, forward, true, 0.0, 0.01);
					fo.println();
					forward = !forward;
					
					writeRow(nn - 1, fo, top, forward, true, 0.0, -1.0);
					fo.println();
					forward = !forward;
				}
			}
			
			// write short-cut ramp path
			if (top && mode == 3 && flatBottom) {
				double p = model.getLayerDepth()/10.0;
				inShortCut = true;
				writeRow(nn - 1, fo, top, forward, true, 0.0, p);
				fo.println();
				forward = !forward;
					
				writeRow(nn - 1, fo, top, forward, true, 0.0, 2.0*p);
				fo.println();
				forward = !forward;
				
				writeRow(nn - 1, fo, top, forward, true, 0.0, 0.0,
					true, false);
				fo.println();
				forward = !forward;
				
				inShortCut = false;
			}
			
			}

			// retract to above top
			fo.println();

			double xx, yy, zz;
			if (top) {
				xx = startX;
			} else {
				xx = endX;
			}
			// sideWidth keeps -1.0 unless the top pass has no ramp. The final retract reuses it as
			// the lateral clearance.
			double sideWidth = -1.0;
			if (forward) {
				if (noRamp && top) {
					sideWidth = model.getWidthAt(entryTopX - xx);
					printPoint(fo, entryTopX, -(sideWidth + radius + 3), entryTopZ);
					printPoint(fo, entryTopX, -(sideWidth + radius + 3), 0.0);
					printPoint(fo, xx + leadIn, -(sideWidth + radius), 0.0);
				} else {
					printPoint(fo, xx + leadIn, entryTopY, 0.0);
				}
			} else {
				if (noRamp && top) {
					sideWidth = model.getWidthAt(exitTopX - xx);
					printPoint(fo, exitTopX, -(sideWidth + radius + 3), exitTopZ);
					printPoint(fo, exitTopX, -(sideWidth + radius + 3), 0.0);
					printPoint(fo, exitTopX, 0.0, 0.0);
				} else {
					printPoint(fo, exitTopX, exitTopY, 0.0);
				}
			}
			fo.println();

			printPoint(fo, xx + leadIn, 0.0, 0.0);

			// write y cross
			boolean sense = true;
			for (int k = 0; k < nn; k++) {
				writeRow(k, fo, top, sense, false);
				fo.println();
				sense = !sense;
			    
				// special case improve gouging at side foot
				if (top && k == topRows - 2) {
					printFeed(fo, transitionFeed);
				}
				
			}
			
			printFeed(fo, plungeFeed);

			// write narrow-long bottom square profile
			if (top && mode == 1) {
				for (int i = 1; i < 4; i++) {
					writeRow(nn - 1, fo, top, sense, false, 0.0, 0.7*i);
					fo.println();
					sense = !sense;
				}
			}

			// write one square cut for bottom side
			if (!top && mode == 1) {
				writeRow(nn - 1, fo, top, sense, false, 1.5, 0.0);
				fo.println();
				sense = !sense;
			}

			if (!noRamp) {

			// write ramp path
			if (!top && mode == 3) {
				if (flatBottom) {
					writeRow(nn - 1, fo, top, sense, false, 0.5, 0.0);
					fo.println();
					sense = !sense;
					
					// two odd passes
					writeRow(nn - 1, fo, top, sense, false, 0.0, 0.0,
						false, true);
					fo.println();
					sense = !sense;
				
				} else {
				
					// first pass to free mold
					writeRow(nn - 1, fo, top, sense, false, 0.0, 0.01);
					fo.println();
					sense = !sense;
					
					// other part of ramp
					writeRow(nn - 1, fo, top, sense, false, 0.0, -1.0);
					fo.println();
					sense = !sense;
				}
			}
			
			// write short-cut ramp path
			if (top && mode == 3 && flatBottom) {
				double p = model.getLayerDepth()/10.0;
				inShortCut = true;
				writeRow(nn - 1, fo, top, sense, false, 0.0, p);
				fo.println();
				sense = !sense;
					
				writeRow(nn - 1, fo, top, sense, false, 0.0, 2.0*p);
				fo.println();
				sense = !sense;

				// last leveller flat pass every time
				writeRow(nn - 1, fo, top, sense, false, 0.0, 0.0,
				true, false);
				fo.println();
				sense = !sense;

				inShortCut = false;
			}
			
			}

			// end rot and trans commands
			if (sense) {
				xx = entryTopX;
				yy = entryTopY;
			} else {
				xx = exitTopX;
				yy = exitTopY;
			}
			zz = 0.0;
			if (noRamp && top) {
				yy = sideWidth + radius + 3.0;
				if (sense) {
					zz = entryTopZ;
				} else {
					zz = exitTopZ;
				}
			}
			printPoint(fo, xx, yy, zz);
			if (noRamp && top) {
				printPoint(fo, xx, yy, 0.0);
			}
			if (gcodeMode) {
				fo.println("M5");
			}
			printPoint(fo, xx, 0.0, 0.0);
			printPoint(fo, 0.0, 0.0, 0.0); // homing

			// write footer
			if (gcodeMode) {
				fo.println("M2");
			}

		} finally {
			if (fo != null) {
				fo.close();
			}
			if (debugWriter != null) {
				debugWriter.finish();
			}
		}
	}

	/**
	 * Write a row (width-wise) for either positive or negative angle.
	 *
	 * @param i Row number.
	 * @param fo Output PrintWriter.
	 * @param top True for the top pass.
	 * @param sense True for forward or positive direction along z.
	 * @param turn True to cut on the negative y side.
	 */
	private void writeRow(int i, PrintWriter fo, boolean top,
		boolean sense, boolean turn) {
		writeRow(i, fo, top, sense, turn, 0.0, 0.0, false, false);
	}
	
	/** With extra offset parameters. */
	private void writeRow(int i, PrintWriter fo, boolean top,
		boolean sense, boolean turn, double A, double B) {
		writeRow(i, fo, top, sense, turn, A, B, false, false);
	}
	
	/** Finally with ramp and unit radius parameters. */
	private void writeRow(int i, PrintWriter fo, boolean top,
		boolean sense, boolean turn, double A, double B, boolean useRamp,
		boolean unitRadius) {
		
		boolean a45 = false;
		boolean f45 = false;
		boolean a60 = false;
		boolean f60 = false;
		boolean a90 = false;
		boolean f90 = false;
		boolean nd45 = false;
		boolean nf45 = false;
		
		boolean tail = false;
		boolean extra = false;
		if (!top && !flatBottom) {
			int mark = bottomRows + bottomCols;
			if (i == mark - 3) tail = true;   // extra zone boundary
			if (i >= mark - 3) extra = true;
		}
			
		if (top) {
			if (i == index45deg) a45 = true;
			if (i >= index45deg) f45 = true;
			if (i == index60deg) a60 = true;
			if (i >= index60deg) f60 = true;
			if (i == index90deg) a90 = true;
			if (i >= index90deg) f90 = true;
		}
		
		double foot0 = 0.0;
		double foot1 = 0.0;
		// Bottom rows within three of bottomRows + bottomCols use a foot of 3% of the board
		// length. The first of these, the tail, clears the foot on its leading end.
		if (extra) {
			foot0 = 0.03*model.getLength();
			foot1 = foot0;
			if (tail) {
				if (sense) {
					foot0 = 0.0;
				} else {
					foot1 = 0.0;
				}
			}
		}
		
		// The feet grow with the steepness band: past 45 degrees they use offsetSmall, past 60
		// offsetMedium, and past 90 offsetLarge. nf45 and nd45 are never set true in this method.
		if (f45) {
			if (f60) {
				if (f90) {
					if (nf45) {
						foot0 = offsetLarge;
						foot1 = offsetXLarge;
					} else {
						foot0 = offsetLarge;
						foot1 = foot0;
					}
		    	} else {
		    		foot0 = offsetMedium;
		    		foot1 = foot0;
		    	}
		    } else {
		    	foot0 = offsetSmall;
		    	foot1 = foot0;
		    }

			if (nd45) {
				if (sense) {
					foot0 = offsetLarge;
				} else {
					foot1 = offsetLarge;
				}
			}
			
			// reduce as needed for the pass at 90
			if (a90) {
				if (sense) {
					foot0 = offsetMedium;
				} else {
					foot1 = offsetMedium;
				}
			}
			
			// reduce as needed for the pass at 60
			if (a60) {
				if (sense) {
					foot0 = offsetSmall;
				} else {
					foot1 = offsetSmall;
				}
			}

			// reduce as needed for the pass at 45
			if (a45) {
				if (sense) {
					foot0 = 0.0;
				} else {
					foot1 = 0.0;
				}
			}
			
		}

		// choose a path to write
		List u;
		double[] p = null;
		if (useRamp) {
			u = computeRamp(i, top, turn, foot0, foot1);			
		} else if (unitRadius) {
			u = computePath(i, top, turn, foot0, foot1);
		} else {
			u = computePath(i, top, turn, A, B, foot0, foot1);
		}

		// add corner point
		if (inShortCut) {
			addCornerPoint(u, sense);
		
		} else if (extra && !tail) {
			adjustShortCut(u, fo, sense);
		} else if (f45 && !a45) {
			adjustShortCut(u, fo, sense);
		}
		// The row is kept as lastList so that the next row's corner or bridge can join onto its
		// endpoints.
		lastList = u;  // save for next reference
		int n = u.size();

		if (dumpData) {
			PrintWriter g = null;
			try {
				int idData = i;
				g = new PrintWriter(new BufferedWriter(
					new FileWriter(outputBase + "_y" + idData + ".dat")));
				for (double[] p1 : (List<double[]>) debugU) {
					g.println("" + p1[0] + ", " + p1[1]);
				}
				g.close();
				g = new PrintWriter(new BufferedWriter(
					new FileWriter(outputBase + "_z" + idData + ".dat")));
				for (double[] p1 : (List<double[]>) debugV) {
					g.println("" + p1[0] + ", " + p1[1]);
				}
				g.close();
				g = new PrintWriter(new BufferedWriter(
					new FileWriter(outputBase + "_th" + idData + ".dat")));
				for (double[] p1 : (List<double[]>) debugW) {
					g.println("" + p1[0] + ", " + p1[1]);
				}
				g.close();

			} catch (IOException e) {
				e.printStackTrace();
				ShaperApp.logError(e);
			} finally {
				if (g != null) {
					g.close();
					g = null;
				}
			}
		}

		// write rows in v, in chosen direction
		if (sense) {
			for (int j = 0; j < n; j++) {
				p = (double[]) u.get(j);
				printPointArray(fo, p);
			}
		} else {
			for (int j = n - 1; j >= 0; j--) {
				p = (double[]) u.get(j);
				printPointArray(fo, p);
			}
		}
	}

	/** Add extra point for straight cut.
	 */
	private void addCornerPoint(List newList, boolean sense) {
		double[] old, n0, n1;
		if (sense) {
			old = (double[]) lastList.get(0);
			n0 = (double[]) newList.get(0);
			n1 = (double[]) newList.get(1);
		} else {
			old = (double[]) lastList.get(lastList.size() - 1);
			n0 = (double[]) newList.get(newList.size() - 1);
			n1 = (double[]) newList.get(newList.size() - 2);
		}		
		// The new row's first point is moved onto the previous row's y and z before the corner {x,
		// n1 y, old z} is inserted after it. This mutates arrays that belong to the list.
		n0[1] = old[1];
		n0[2] = old[2];
		double[] n = new double[]{n0[0], n1[1], n0[2]};
		if (sense) {		
			newList.add(1, n);
		} else {
			newList.add(newList.size() - 1, n);
		}
	}

	/** Substitute for straight cut.
	 */
	private void adjustShortCut(List newList, PrintWriter fo, boolean sense) {
		double[] n0, v0;
		if (sense) {
			n0 = (double[]) lastList.get(0);
			v0 = (double[]) newList.get(0);
		} else {
			n0 = (double[]) lastList.get(lastList.size() - 1);
			v0 = (double[]) newList.get(newList.size() - 1);
		}
		if (v0[0] != n0[0]) {
			ShaperApp.logger.warning("adjustShortCut: error1");
			ShaperApp.logger.warning("forward is " + sense);
			ShaperApp.logger.warning("now[0] is " + v0[0]);
			ShaperApp.logger.warning("prev[0] is " + n0[0]);
		}
		// The bridge moves first along whichever axis avoids cutting into the stock. If the new
		// point is not higher than the old one, it logs a warning and takes the other leg.
		if (Math.abs(n0[1]) <= Math.abs(v0[1])) {
			if (v0[2] > n0[2]) {
				printPoint(fo, v0[0], v0[1], n0[2]);
			} else {
				ShaperApp.logger.warning("adjustShortCut: error2");
				printPoint(fo, v0[0], n0[1], v0[2]);
			}
		} else {
			if (v0[2] > n0[2]) {
				printPoint(fo, v0[0], n0[1], v0[2]);
			} else {
				ShaperApp.logger.warning("adjustShortCut: error2");
				printPoint(fo, v0[0], v0[1], n0[2]);
			}
		}
	}
					
	/**
	 * Write a pass (either top or bottom) with feed rate change.
	 *
	 * @param fo Output PrintWriter.
	 * @param top True for the top pass.
	 */
	private void writePass(PrintWriter fo, boolean top) {
		
		double old = topOffset;
		double boardLength = model.getLength();
		if (top) topOffset = 0.0;
		// topOffset is forced to 0 only for this first path, so the pass reaches the full length.
		// It is then restored.
		List u = computePath(0, top, true); // try positive direction
		topOffset = old;
		
		// write rows in v, in chosen direction
		int offset = 0;
		double[] p;
		int n = u.size();
		// The feed changes at fixed point counts. For example, a 100-long board gives in = 6, so
		// the feed drops to 3/4 after point 6, returns to normal at point 12, and halves at n - 6.
		int in = (int) (2*(boardLength)*0.03);
		int out = n - in - offset;
		int normalFeed = top?sideFeed:bottomFeed;
		for (int j = 0; j < n; j++) {
			p = (double[]) u.get(j);
			printPointArray(fo, p);
			if (j == in - offset) {
				printFeed(fo, 3*normalFeed/4);
			}
			if (j == 2*in - offset) {
				printFeed(fo, normalFeed);
			}
			if (j == out) {
				printFeed(fo, normalFeed/2);
			}		
		}
		
		// extra retraction
		if (top) {
			writeRetract(fo);
		}
	}

	/**
	 * Write a retract move at the end of the top pass.
	 *
	 * @param fo Output PrintWriter.
	 */
	private void writeRetract(PrintWriter fo) {
		
		// This is a small up-and-down bump at the end of the top pass.
		double xx = exitTopX;	
		printPoint(fo, xx, 0.0, exitTopZ);
		printPoint(fo, xx, 0.0, exitTopZ + 3.0);
		printPoint(fo, xx, 0.0, exitTopZ);
	}

	/**
	 * Compute list of x, u pairs for one row.
	 *
	 * @param i Row number.
	 * @param top True for the top pass.
	 */
	private ArrayList computePath(int i, boolean top,
		boolean sense, double foot0, double foot1) {
		return computePathFull(i, top, sense,
			true, true, 0.0, 0.0, foot0, foot1, false, true);
	}
	
	/**
	 * Compute a ramp list of x, u pairs for one row.
	 *
	 * @param i Row number.
	 * @param top True for the top pass.
	 */
	private ArrayList computeRamp(int i, boolean top,
		boolean sense, double foot0, double foot1) {
		return computePathFull(i, top, sense,
			true, true, 0.0, 0.0, foot0, foot1, true, false);
	}

	/**
	 * Compute a list of x, u pairs for one row.
	 *
	 * @param i Row number.
	 * @param top True for the top pass.
	 */
	private ArrayList computePath(int i, boolean top, boolean sense,
		double A, double B, double foot0, double foot1) {
		return computePathFull(i, top, sense, true, true, A, B,
			foot0, foot1, false, false);
	}

	private ArrayList computePath(int i, boolean top, boolean sense) {
		return computePathFull(i, top, sense, true, true, 0.0, 0.0, 0.0, 0.0, false, false);
	}

	private ArrayList computePath(int i, boolean top,
		boolean sense, boolean fill, boolean exit) {
		return computePathFull(i, top, sense, fill, exit, 0.0, 0.0, 0.0, 0.0, false, false);
	}
	
	/**
	 * Compute an interpolated list of x, u pairs for one row.
	 *
	 * @param i Row number.
	 * @param top True for the top pass.
	 * @param sense True for the negative y side.
	 * @param A Extra lateral offset.
	 * @param B Extra depth offset.
	 * @param foot0 Offset of the start of the path.
	 * @param foot1 Offset of the end of the path.
	 * @return ArrayList containing x, u pairs for one row.
	 */
	private ArrayList computePathFull(int i, boolean top,
		boolean sense, boolean fill, boolean exit, double A, double B,
		double foot0, double foot1, boolean noLeading, boolean noSlider) {

		// With sense true the row lies on the negative y side; both the cut y and exitTopY are
		// multiplied by this sign.
		int sign = sense?-1:1;

		// set flags
		boolean fillLead = fill;
		boolean doExit = exit;
		
		double boardLength = model.getLength();

		// initialize array
		ArrayList used = new ArrayList(200);
		
		// get knots for parameterization 
		int nu = model.getSlices().size();
		double[] u = new double[nu];
		double[] v = new double[nu];
		double[] w = new double[nu];
		double[] th = new double[nu];
		for (int j = 1; j < nu; j++) {
			u[j] = model.getSlices().get(j).getX2();
		
			double uu = model.getOutline().valueAt(u[j]);
			double vv = model.getThicknessAt(u[j]);
			// A zero outline width or zero thickness would make the ratio below divide by zero, so
			// the previous slice's ratio is carried forward instead. This relies on index j-1
			// being filled already, which is why the loop runs upward from 1.
			if (uu == 0.0 || vv == 0.0) {
				v[j] = v[j - 1];
				w[j] = w[j - 1];
				th[j] = th[j - 1];
			} else {
				// v and w are normalised by the local width and thickness, so that the
				// interpolators can rescale them at any x. For example, a contour offset of 6.0
				// where the outline is 12.0 gives v = 0.5.
				v[j] = currentPoints[j][i][2]/uu;
				w[j] = currentPoints[j][i][3]/vv;
				th[j] = Math.atan2(currentPoints[j][i][1], currentPoints[j][i][0]);
			}
		}
		
		// Slice 0 is handled after the loop because its fallback reads from slice 1. Whatever it
		// computes is overwritten just below.
		double uu = model.getOutline().valueAt(u[0]);
		double vv = model.getThicknessAt(u[0]);
		if (uu == 0.0 || vv == 0.0) {
			v[0] = v[1];
			w[0] = w[1];
			th[0] = th[1];
		} else {
			v[0] = currentPoints[0][i][2]/uu;
			w[0] = currentPoints[0][i][3]/vv;
			th[0] = Math.atan2(currentPoints[0][i][1], currentPoints[0][i][0]);
		}
			
		// copy end values from their neighbours
		v[0] = v[1];
		w[0] = w[1];
		th[0] = th[1];
		v[nu - 1] = v[nu - 2];
		w[nu - 1] = w[nu - 2];
		th[nu - 1] = th[nu - 2];

		// interpolate a path
		Interpolant f1;
		// With noSlider set, the width factor is fixed at 1.0, so the path follows the full
		// outline.
		if (noSlider) {
			f1 = new Interpolant() {
				@Override
				public double evaluate(double u) {
					return 1.0;
				}
			};
		} else {
			f1 = new PolySpline(u, v);
		}		
		
		Interpolant f2;
		// With noLeading set, the thickness factor is 0.0, so the height is the rocker alone.
		if (noLeading) {
			f2 = new Interpolant() {
				@Override
				public double evaluate(double u) {
					return 0.0;
				}
			};
		} else {
			f2 = new PolySpline(u, w);
		}
		
		// angle interpolation
		Interpolant f3 = new PolySpline(u, th);

		double xx = u[0] + leadIn + foot0;

		boolean initial = true;
		
		do {

			// surface height under the cutter
			double z2 = model.getBottom().valueAt(xx) + f2.evaluate(xx)*model.getThicknessAt(xx);

			double width, theta0;
			// check for side foot or first point
			if (B == 0.0 && !noLeading) {
				width = f1.evaluate(xx)*model.getOutline().valueAt(xx);
				theta0 = f3.evaluate(xx);
			} else {
				width = model.getOutline().valueAt(xx);
				theta0 = 0.0;
			}

			if (dumpData) {
				debugU.add(new double[]{xx, width});
				debugV.add(new double[]{xx, z2});
				debugW.add(new double[]{xx, theta0});
			}
			
			// The cutter centre is offset by the radius along the interpolated contour angle. At
			// theta 0 this gives y1 = radius and z3 = 0.
			double y1 = Math.cos(theta0)*radius;
			double z3 = Math.sin(theta0)*radius;
			double z;

			if (!top) {
				// The bottom pass removes both slope terms measured from the first point, so that
				// z is taken relative to the line through the first two points.
				z = z2 - sinSlope*(xx-firstOffset) // project from top line over bottom
					- slopeSin*(xx-firstOffset);
			} else {
				if (sideMode) {
					z = z2 + sinAngle*(xx - halfLength);
				} else {
					z = z2 + sinAngle*(xx);
				}
			}

			// B is subtracted after the tilt correction, so a positive B lowers the whole row by
			// that amount.
			z = z - B;
			String note = "";

			// exitTopY is overwritten on every step, so after the loop it holds the lateral
			// position of the last point.
			exitTopY = width*sign + sign*y1;
			
			// remember the first point
			if (initial) {

				if (top) {
					entryTopX = startX + xx;
				} else {
					entryTopX = endX + xx;
				}
				entryTopY = exitTopY;
				entryTopZ = retractZ - (z + z3);
				
				initial = false;
			}

			if (top) {
				exitTopX = startX + xx;
				exitTopZ = retractZ - (z + z3);
				double yyCut = sign*(width + y1 + A);
				used.add(new double[]{startX + xx, yyCut, retractZ - (z + z3)});
				
				if (writeDebugFiles && sense && top) {
					try {
						debugWriter.writeVertex(Math.round(xx*1000.0)/1000.0,
							Math.round((width*sign + sign*y1)*1000.0)/1000.0,
							Math.round(1000.0*(retractZ - (z + z3)))/1000.0);
					} catch (IOException e) {
						ShaperApp.logError(e);
						e.printStackTrace();
					}
				}
			
			} else {
	
				exitTopX = endX + xx;
				used.add(new double[]{endX + xx, sign*(width + y1 + A), topZ + z + z3});
			}

			// step size depends on the position along the board
			double step;
			// The step is HALF_STEP before startDistance, SIDE_STEP within rampLength of the end,
			// and UNIT_STEP elsewhere. With the defaults, startDistance is 0, so the short step is
			// never used.
			if (xx < startDistance) {
				step = rampStepShort;
			} else if (xx > boardLength - rampLength) {
				step = rampStepAfter;
			} else {
				step = rampStep;
			}
			xx = xx + step;
		} while (!(xx > boardLength - topOffset - foot1));
		
		return used;
	}

	// ###############################################################
	// data is u/v/w tuples for simplicity
	private double[][] buildArc(Slice slice, int n) {

		// get angle increment	
		double dAngle = Math.PI/n;
		double angle = -Math.PI/2;
		double[][] curve = new double[n+1][];
		for (int i = 0; i <= n; i++) {
			curve[i] = new double[] {Math.cos(angle)*radius,
				Math.sin(angle)*radius,
				0.0, 0.0};
			angle += dAngle;
		}
		return curve;
	}
	
	/** Find a half-slice mapped to maximum angle. */
	private int findAngleIndex(double[][] points, int angle) {
		double c = angle;
		int i = 0;
		// This is the cotangent of the angle. At 90 degrees it is near zero, so the test reduces
		// to y <= 0.
		double tanThreshold = 1.0/Math.tan(Math.PI*c/180.0);	
		for (i = 0; i < points.length; i++) {
			double x = points[i][0];
			double y = points[i][1];
			if (y <= x*tanThreshold) break;
		}
		return i;
	}
	
	/**
	 * This cost mixes raw displacement with the scaled parameter change, weighted 0.3 to 0.7. A
	 * lastT or t of zero divides by zero.
	 */
	private double segmentCost(double[] lastPoint,
		double[] currentPoint, double lastT, double t) {

		// scaled differences of the second and third components
		double dz = (currentPoint[2] - lastPoint[2])/lastT*0.5*model.getSpanFactor();
		double dw = (currentPoint[3] - lastPoint[3])/t*model.getLayerDepth();

		double dx = dz + currentPoint[0] - lastPoint[0];
		double dy = dw + currentPoint[1] - lastPoint[1];
		return 0.3*Math.sqrt(dx*dx + dy*dy) + 0.7*Math.sqrt(dz*dz + dw*dw);
	}

	/**
	 * Length of last segment in point list.
	 *
	 * @param points List of x,u,v pairs.
	 * @return The last length or at least from last point to prev point.
	 */
	private double lastSegmentLength(List points) {
		int n = points.size();
		if (n < 2) return 0.0;
		double[] prevPoint = (double[]) points.get(n - 2);
		double[] lastPoint = (double[]) points.get(n - 1);
		return Math.sqrt((lastPoint[0]-prevPoint[0])*(lastPoint[0]-prevPoint[0])
			+ (lastPoint[1]-prevPoint[1])*(lastPoint[1]-prevPoint[1]));
	}
		
	/**
	 * Checks for a large jump in point list.
	 *
	 * @param points List of x,u,v pairs.
	 * @return true if a large jump was detected.
	 */
	private boolean hasLargeJump(List points) {
		int n = points.size();
		if (n > 1) {
			double[] last = (double[]) points.get(n - 1);
			double[] nextToLast = (double[]) points.get(n - 2);
			// The jump is measured on the sums of components 0+2 and 1+3. Any point with fewer
			// than four entries would throw here.
			double mag = Math.sqrt((last[2] + last[0] - (nextToLast[2] + nextToLast[0]))*(last[2] + last[0] - (nextToLast[2] + nextToLast[0]))
				+ (last[3] + last[1] - (nextToLast[3] + nextToLast[1]))*(last[3] + last[1] - (nextToLast[3] + nextToLast[1])));
			double TOLERANCE_MOVE = 0.2;
			if (mag > TOLERANCE_MOVE) {
				ShaperApp.logger.warning("u is " + ArrayFormatter.format(last));
				ShaperApp.logger.warning("v is " + ArrayFormatter.format(nextToLast));
				return true;
			}
		}
		return false;
	}
				
	/**
	 * Find tangent at a point.
	 *
	 * @param t The parameter to evaluate at.
	 * @param ksi The x centers.
	 * @param eta The y centers.
	 * @return The p,q tangent components in an array.
	 */
	private double[] tangentAt(double t, double[] ksi, double[] eta) {

		// calculate polynomial components
		double du = CubicBezier.evaluatePolynomial(t, ksi);
		double dv = CubicBezier.evaluatePolynomial(t, eta);

		// check for zero vector
		double vectorLength = Math.sqrt(du*du + dv*dv);
		// A zero first derivative, such as at a cusp or a collapsed control point, falls back to
		// the next derivative. This recursion only terminates if some derivative is nonzero.
		if (vectorLength != 0.0) {
			return new double[] {du/vectorLength, dv/vectorLength};
		} else {
			ShaperApp.logger.warning("Warning using second derivative in tangent!");
			return tangentAt(t, CubicBezier.derivative(ksi), CubicBezier.derivative(eta));
		}
	}

	/**
	 * Find normal at a point by rotating the derivative vector by 90 degrees.
	 *
	 * @param t The parameter to evaluate at.
	 * @param ksi The x centers.
	 * @param eta The y centers.
	 * @return The p,q normal components in an array.
	 */
	private double[] normalAt(double t, double[] ksi, double[] eta) {

		// calculate polynomial components
		double du = CubicBezier.evaluatePolynomial(t, ksi);
		double dv = CubicBezier.evaluatePolynomial(t, eta);

		// check for zero vector
		double vectorLength = Math.sqrt(du*du + dv*dv);
		if (vectorLength != 0.0) {
			// Rotating the unit tangent (du, dv) by -90 degrees gives (dv, -du).
			return new double[] {dv/vectorLength, -du/vectorLength};
		} else {
			ShaperApp.logger.warning("Warning using second derivative in normal!");
			return normalAt(t, CubicBezier.derivative(ksi), CubicBezier.derivative(eta));
		}
	}

}
