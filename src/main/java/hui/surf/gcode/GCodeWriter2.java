/*
 * Turns a board's slice contours into a cutting program for one side of the board, or, through the
 * static writeProgram, into a separate scan program. The main constructor loads the board
 * settings, builds a top and a bottom contour for every slice, and records per angle the smallest
 * cut index at which a contour crosses that angle. writeSide and writeFile then emit header
 * comments, approach moves and the double-cut pass of cut 0, followed by two zig-zag sweeps of cut
 * lines, the first on the negative Y side and the second on the positive Y side. Each cut line
 * comes from buildPathFull, which walks along X and reads width, thickness and angle ratios from
 * PolySplines fitted across the slices. buildPathFull stores the first and last head positions in
 * the start and end fields, and writeFile reads them for the moves between and after the sweeps.
 * previousPath carries each written line forward so the next one can be joined to it.
 */
package hui.surf.gcode;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Contours;
import hui.surf.bezier.Interpolant;
import hui.surf.bezier.PolySpline;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;
import hui.surf.machine.CsvOptions;
import hui.surf.util.ArrayFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Writes the cutting program (G-code, plotter code or CSV points) for the top
 * or the bottom of a board.
 */
public class GCodeWriter2 implements CodeSink {

	/**
	 * Name written into the first header comment of every program that writeFile produces.
	 */
	public static final String MACHINE_NAME = "MachineWriter8";
	/**
	 * writeFile resets this from the controller type on every call; when it is false, writeComment
	 * prints nothing.
	 */
	private boolean commentsEnabled = true;
	/**
	 * When set, writeSide writes to this file for both sides instead of building a name from
	 * basePath, the side suffix and fileExtension.
	 */
	public File outputFile;

	private static final boolean ALWAYS_TRUE = true;
	private static final boolean ALWAYS_FALSE = false;

	/**
	 * Plotter extension; the constructor switches it to ".dnc" when DNC output is requested.
	 */
	String fileExtension = ".plt";

	public static final String TOP_SUFFIX = "_top";
	public static final String BOTTOM_SUFFIX = "_bot";
	public static final String EMPTY_STRING = "";
	public static final String SPACE = " ";
	public static final String SEPARATOR = "; ";
	/**
	 * The pen-up code, feed prefix, coordinate prefix and terminator hold plotter-style defaults;
	 * the DNC constructor path replaces all four with their G-code forms.
	 */
	public String penUpCode = "PU0,0;";
	public String feedPrefix = "VS";
	public String coordPrefix = "ZM";
	public String lineTerminator = ";";

	/**
	 * Serves two purposes: the fallback cutter thickness for non-outline boards in loadBoard, and
	 * the outline width that computeTailMargin searches for.
	 */
	public static final double MIN_RATIO = 0.8;

	/**
	 * Fallback cutter thickness that loadBoard uses in outline mode when the board reports a
	 * thickness of zero.
	 */
	public static final double DEFAULT_WIDTH = 1.2;
	public static final String DEFAULT_PATH = "/home/user/Surf/sample/step1.s3d";

	public static final int DEFAULT_CURRENT_SPEED = 300;
	public static final int DEFAULT_SLOW_SPEED = 10;
	public static final int DEFAULT_FAST_SPEED = 10;
	public static final int DEFAULT_PLUNGE_SPEED = 300;
	public static final int DEFAULT_RAPID_SPEED = 20;

	public static final double DEFAULT_BOARD_WIDTH = 0.0;
	public static final double DEFAULT_EDGE_DISTANCE = 20.0;
	public static final double DEFAULT_TAIL_STEP = 0.5;
	public static final double DEFAULT_MIDDLE_STEP = 1.0;
	public static final double DEFAULT_NOSE_STEP = 0.5;

	public static final double DEFAULT_TOLERANCE = 0.02;
	public static final double DEFAULT_TOLERANCE_FINE = 0.01;
	public static final double DEFAULT_ANGLE_RAD = 0.08726638888888888;
	public static final double DEFAULT_TOLERANCE_FINER = 0.005;
	public static final double DEFAULT_DEVICE_HEIGHT = 39.45;

	public static final int DEFAULT_FEED_DEPTH = 30;
	public static final int DEFAULT_FEED_SPEED = 6;
	public static final int DEFAULT_CUT_PASSES = 30;
	public static final int DEFAULT_FINE_STEP = 6;
	public static final int DEFAULT_STEP_TOTAL = 10;
	public static final int DEFAULT_MAX_POINTS = 2000;

	/**
	 * Read by countBelowRate and extendSlopes as ascending X positions for extra samples near the
	 * tail; only the values below the second slice's X are used.
	 */
	public static final double[] CUT_DEPTHS = new double[] { 0.1, 0.2, 0.5, 1.0, 2.0, 4.0 };

	private String defaultPath = DEFAULT_PATH;
	private int currentSpeed = DEFAULT_CURRENT_SPEED;
	private int slowSpeed = DEFAULT_SLOW_SPEED;
	private int fastSpeed = DEFAULT_FAST_SPEED;

	private int rapidSpeed = DEFAULT_RAPID_SPEED;
	private int plungeSpeed = DEFAULT_PLUNGE_SPEED;
	/**
	 * Set in loadBoard to two thirds of plungeSpeed and used as the feed before each line of the
	 * reversed sweep.
	 */
	private int halfPlunge;
	/**
	 * This initial value is replaced in loadBoard, either by the board's lead speed or by
	 * halfPlunge.
	 */
	private int leadIn = plungeSpeed / 2;
	private int leadOut;

	/**
	 * In buildPathFull, X positions below this value are sampled with tailStep; the licensed
	 * feature widens that tail region and makes all three steps finer.
	 */
	private double boardWidth = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 10.0 : DEFAULT_BOARD_WIDTH;
	private double edgeDistance = DEFAULT_EDGE_DISTANCE;
	private double tailStep = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.1 : DEFAULT_TAIL_STEP;
	private double middleStep = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.2 : DEFAULT_MIDDLE_STEP;
	private double noseStep = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.2 : DEFAULT_NOSE_STEP;
	/**
	 * applyController copies these base steps into the active steps for two controller types only.
	 */
	private double tailStepBase = 0.2;
	private double middleStepBase = 0.4;
	private double noseStepBase = 0.2;

	private double tolerance = DEFAULT_TOLERANCE;
	private double toleranceFine = DEFAULT_TOLERANCE_FINE;
	private double toleranceFiner = DEFAULT_TOLERANCE_FINER;
	private double angleRad = DEFAULT_ANGLE_RAD;
	private double cosAngle = Math.cos(DEFAULT_ANGLE_RAD);
	private double scaleFactor = 1.0;
	private int feedDepth = DEFAULT_FEED_DEPTH;
	private int feedSpeed = DEFAULT_FEED_SPEED;
	private int cutPassLimit = DEFAULT_CUT_PASSES;
	private int fineStep = DEFAULT_FINE_STEP;
	private int stepTotal = DEFAULT_STEP_TOTAL;
	/**
	 * Recomputed in loadBoard once the board's own feed and pass values are known.
	 */
	private int totalSteps = feedDepth + feedSpeed + cutPassLimit + fineStep
			+ stepTotal;
	private int MAX_POINTS = DEFAULT_MAX_POINTS;
	private final double MAX_RATIO = 0.8;

	private boolean noAngleCut;
	private boolean topAngleHigh = false;
	private boolean bottomAngleHigh = false;
	private boolean curveFlag = false;

	private boolean dncMode = false;
	private boolean hasSideCut = true;
	private boolean cutLeft = true;
	private boolean cutRight = true;
	private boolean skipFlag = false;
	private boolean preferBottom = true;
	private boolean reverseOrder = false;
	private boolean overhangCut = false;
	private boolean optionFlag = true;
	private double extraOffset = 0.0;

	/**
	 * Length of the entry segment that buildPathFull extrapolates before a path's first point;
	 * writeFile also backs the top start move off the tail margin by this amount.
	 */
	private static final double ARC_RADIUS_CONST = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.1 : 0.5;

	/**
	 * X distance from the tail at which each path walk begins; writeFile sets it to 0.05 for the
	 * bottom and, under the licence, to computeTailMargin for the top.
	 */
	private double tailMargin = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.1 : 0.5;

	/**
	 * These fields are overwritten by buildPathFull as it builds each path: start holds the first
	 * point and end the last point of the most recently built path. writeFile reads them to place
	 * the moves between the sweeps and the exit moves.
	 */
	private double startX;
	private double startY;
	private double startZ;
	private double endX;
	private double endXExt;
	private double endY;
	private double endZ;
	private boolean forceSingleCut = false;
	/**
	 * loadBoard replaces this with machineBase[2] when the board provides a machine base.
	 */
	private double deviceHeight = DEFAULT_DEVICE_HEIGHT;

	public static final double MIN_OVERRUN = 1.5;

	private double bladeRadius;
	private double bladeOffset;
	private int cutPasses;
	private double ANGLE_LIMIT = 90.0;
	private static final double ANGLE_25 = 25.0;
	private static final double ANGLE_95 = 95.0;
	private static final double ANGLE_85 = 85.0;
	/**
	 * For each angle, the smallest cut index over all non-empty slices at which the contour
	 * crosses that angle; writeCutLineFull compares the current cut index with these values to
	 * choose its end trims.
	 */
	private int index45deg;
	private int index60deg;
	private int index90deg;
	private int index120deg;

	private int indexSafety;
	private int indexAW;
	private int index45degBot;
	private int index60degBot;
	private int index90degBot;
	private int index120degBot;
	private int indexSafetyBot;
	private int indexAWBot;
	/**
	 * Set in the constructor to half of a rounded fraction of the board length; for a length of
	 * 200, stepBase is round(12)/2 = 6.0 and stepB is round(26)/2 = 13.0.
	 */
	private double stepBase;
	private double stepB;
	private double stepC;
	private double stepD;
	/**
	 * The board's safety gap, which writeCutLineFull uses as the trim at one or both ends of a cut
	 * line.
	 */
	private double safetyGap;
	private String basePath;
	private Board board;
	/**
	 * Board position X. Every top output X equals xOffset plus the walk position.
	 */
	private double xOffset;
	/**
	 * X origin for bottom output: xOffset plus bladeOffset, or in outline mode xOffset plus half
	 * of bladeOffset plus xBias.
	 */
	private double xBladeStart;
	private double xBias = -0.1;
	private double noseBias = 0.3;
	/**
	 * Pivot about which sinAngle tilts the top heights in topHeightAt and bottomHeightAt.
	 */
	private double halfBlankLength;
	private double zBase;
	/**
	 * Equals deviceHeight minus zBase; top output Z is clearanceZ minus the cut height, so top Z
	 * is measured downward from the device.
	 */
	private double clearanceZ;
	private double zCorrection;
	private double sinSlope;
	private double firstX;
	private double noseX;
	private double slopeFactor;
	private double sinAngle;
	private double overrunDistance = 0.0;

	/**
	 * Indexed as [slice][cut][component]. Components 0 and 1 give a direction whose atan2 is the
	 * cut angle, component 2 is divided by the outline width and component 3 by the thickness.
	 */
	private double[][][] activeCuts;
	private double[][][] topCuts;
	private double[][][] bottomCuts;

	/**
	 * When set, writeFile opens a TraceWriter for top output and buildPathFull writes each vertex
	 * of the first sweep to it.
	 */
	public boolean saveTrace = false;
	private TraceWriter monitor;
	private static final boolean BUILD_FLAG = false;
	/**
	 * setDebugging creates these lists, buildPathFull appends every sample to them, and
	 * writeCutLineFull writes them out once per cut.
	 */
	private boolean dumpData;
	private List<double[]> dumpY;
	private List<double[]> dumpZ;
	private List<double[]> dumpTheta;
	private boolean quiet = false;
	public static final int MAX_BUFFER = 256;
	/**
	 * The line written just before the current one, or the double-cut path; extendCutEnds,
	 * adjustShortCut and the bottom branch of buildPathFull compare against it.
	 */
	private List<double[]> previousPath;
	/**
	 * Recorded only when traceHere is on, and used only in the log output of extendSlopes.
	 */
	private int lastCutIndex = -1;

	static {
		// All debug output stays off from class load until DebugFlags.enableAll is called.
		DebugFlags.disableAll();
	}

	/**
	 * Defaults to DNC output, cutting both sides, no outline mode.
	 */
	public GCodeWriter2(String outputBasePath, Board shaperBoard) throws ContourException {
		this(outputBasePath, shaperBoard, true);
	}

	public GCodeWriter2(String outputBasePath, Board shaperBoard, boolean dnc) throws ContourException {
		this(outputBasePath, shaperBoard, dnc, true, true);
	}

	public GCodeWriter2(String outputBasePath, Board shaperBoard, boolean dnc, boolean doCutLeft,
			boolean doCutRight) throws ContourException {
		this(outputBasePath, shaperBoard, dnc, doCutLeft, doCutRight, false);
	}

	public GCodeWriter2(String outputBasePath, Board shaperBoard, boolean dnc, boolean doCutLeft,
			boolean doCutRight,
			boolean outlineMode) throws ContourException {
		// loadBoard has to run first, because the outline adjustment below reads xOffset and
		// bladeOffset, which loadBoard sets.
		loadBoard(shaperBoard, outlineMode);

		if (outlineMode) {
			// In outline mode, bottom X positions start half a blade offset plus xBias past
			// xOffset, rather than one full blade offset.
			xBladeStart = xOffset + bladeOffset / 2.0 + xBias;
		}

		basePath = outputBasePath;
		dncMode = dnc;
		cutLeft = doCutLeft;
		cutRight = doCutRight;
		hasSideCut = doCutLeft || doCutRight;
		overhangCut = outlineMode;

		// In DNC mode, feeds become "F" values with no terminator and points become X/Y/Z words;
		// with minimal output, the pen-up code skips the separate Z-only retract.
		if (dnc) {
			penUpCode = "G0 Z0.\nG0 X0. Y0. Z0.";
			if (ShaperApp.registry.isMinimalOutput()) {
				penUpCode = "G0 X0. Y0. Z0.";
			}
			feedPrefix = "F";
			coordPrefix = EMPTY_STRING;
			lineTerminator = EMPTY_STRING;
			fileExtension = ".dnc";
		}

		// Both angles are rounded to whole degrees because findEdgeIndex takes an int angle.
		int safetyAngle = Math.round((float) shaperBoard.getSafetyAngle());

				int awAngle = Math.round((float) shaperBoard.getAngelWingAngle());
		// Each minimum starts at a large sentinel and becomes the smallest edge index over all
		// non-empty slices; if every slice is empty the sentinel stays and no cut index ever
		// reaches it.
		int minSafetyTop = 1_000_000;
		int minAWTop = 1_000_000;
		int min120Top = 1_000_000;
		int min90Top = 1_000_000;
		int min60Top = 1_000_000;
		int min45Top = 1_000_000;
		int minSafetyBot = 1_000_000;
		int minAWBot = 1_000_000;
		int min120Bot = 1_000_000;
		int min90Bot = 1_000_000;
		int min60Bot = 1_000_000;
		int min45Bot = 1_000_000;

		// One contour per slice for each side, with each cut stored as a point array.
		topCuts = new double[shaperBoard.getSlices().size()][][];
		bottomCuts = new double[shaperBoard.getSlices().size()][][];

		int sliceIndex = 0;
		// The contour builder offsets by the cutter radius, which is half the cutter diameter.
		Contours contourBuilder = new Contours(shaperBoard, shaperBoard.getCutterDiameter() / 2.0);

		for (Slice currentSlice : shaperBoard.getSlices()) {
			topCuts[sliceIndex] = contourBuilder.makeContourFromAngles(currentSlice).getPoints();
			bottomCuts[sliceIndex] = contourBuilder.makeBotContour(currentSlice).getPoints();

			// Empty slices still get contours but do not contribute to the minimum indices.
			if (!currentSlice.isEmpty()) {
				minSafetyTop = Math.min(minSafetyTop, findEdgeIndex(topCuts[sliceIndex], safetyAngle, true));
				minAWTop = Math.min(minAWTop, findEdgeIndex(topCuts[sliceIndex], awAngle, true));
				min120Top = Math.min(min120Top, findEdgeIndex(topCuts[sliceIndex], 120, true));
				min90Top = Math.min(min90Top, findEdgeIndex(topCuts[sliceIndex], 90, true));
				min60Top = Math.min(min60Top, findEdgeIndex(topCuts[sliceIndex], 60, true));
				min45Top = Math.min(min45Top, findEdgeIndex(topCuts[sliceIndex], 45, true));
				minSafetyBot = Math.min(minSafetyBot, findEdgeIndex(bottomCuts[sliceIndex], safetyAngle, false));
				minAWBot = Math.min(minAWBot, findEdgeIndex(bottomCuts[sliceIndex], awAngle, false));
				min120Bot = Math.min(min120Bot, findEdgeIndex(bottomCuts[sliceIndex], 120, false));
				min90Bot = Math.min(min90Bot, findEdgeIndex(bottomCuts[sliceIndex], 90, false));
				min60Bot = Math.min(min60Bot, findEdgeIndex(bottomCuts[sliceIndex], 60, false));
				min45Bot = Math.min(min45Bot, findEdgeIndex(bottomCuts[sliceIndex], 45, false));
			}
			sliceIndex++;
		}

		indexSafety = minSafetyTop;
		indexAW = minAWTop;
		// This value is overwritten a few lines below by minSafetyBot.
		indexSafetyBot = minSafetyTop;
		index120deg = min120Top;
		index90deg = min90Top;
		// These two values always go to standard output, whether or not verbose logging is on.
		System.out.println("indexAWAngle = " + indexAW);
		System.out.println("indexSafetyAngle = " + indexSafety);
		index60deg = min60Top;
		index45deg = min45Top;
		indexSafetyBot = minSafetyBot;
		indexAWBot = minAWBot;
		index120degBot = min120Bot;
		index90degBot = min90Bot;
		index60degBot = min60Bot;
		index45degBot = min45Bot;

		if (DebugFlags.verbose) {
			ShaperApp.logger.info("indexSafetyAngleBot = " + indexSafetyBot);
			ShaperApp.logger.info("indexAWAngleBot = " + indexAWBot);
			ShaperApp.logger.info("index120degBot = " + index120degBot);
			ShaperApp.logger.info("index90degBot = " + index90degBot);
			ShaperApp.logger.info("index60degBot = " + index60degBot);
			ShaperApp.logger.info("index45degBot = " + index45degBot);
		}

		// Math.round returns a whole number, so each step is a multiple of 0.5.
		stepBase = Math.round(0.06 * shaperBoard.getLength()) / 2.0;
		stepB = Math.round(0.13 * shaperBoard.getLength()) / 2.0;
		stepC = Math.round(0.2 * shaperBoard.getLength()) / 2.0;
		stepD = Math.round(0.26 * shaperBoard.getLength()) / 2.0;

		// preferBottom is true by default, so stepBase normally ends up equal to stepB.
		if (preferBottom) {
			stepBase = stepB;
		}

		safetyGap = shaperBoard.getSafetyGap();
	}

	/**
	 * Builds the writer from the options' back-machine board and then points output at the given
	 * file; with CSV generation on, quiet mode turns path points into CSV rows.
	 */
	public GCodeWriter2(File outputFile, CsvOptions optionSet) throws ContourException {
		this(outputFile.getAbsolutePath(), optionSet.getBackMachine());
		this.outputFile = outputFile;
		quiet = optionSet.isGenerateCsv();
	}

	/**
	 * Sets only the board and the blade radius, using 10.0 when the cutter diameter is not
	 * positive; no contours, angle indices or output settings are prepared.
	 */
	public GCodeWriter2(Board design, boolean unusedFlag) {
		design.recalculate();
		board = design;
		if (design.getCutterDiameter() > 0.0) {
			bladeRadius = design.getCutterDiameter() / 2.0;
		} else {
			bladeRadius = 10.0;
		}
	}

	/**
	 * For the two listed controller types, the active X steps are replaced by the base steps, for
	 * example a tail step of 0.2 instead of 0.5. For any other type, the base values are reset and
	 * the active steps stay as initialised.
	 */
	private void applyController(Board design) {
		String cncType = design.getControllerName();
		ShapeType controller = ShapeType.byName(cncType);
		if (controller == ShapeType.AKU_C1 || controller == ShapeType.APS3000) {
			tailStep = tailStepBase;
			middleStep = middleStepBase;
			noseStep = noseStepBase;
		} else {
			tailStepBase = 0.2;
			middleStepBase = 0.4;
			noseStepBase = 0.2;
		}
		ShaperApp.logger.info("Using " + cncType + " controller parameters:  DeltaX tail =" + tailStep + " middle ="
				+ middleStep + " nose =" + noseStep);
	}

	/**
	 * Copies board settings into the writer. Any speed, feed or pass value that the board reports
	 * as zero keeps its default. The board is recalculated first, so every later getter sees
	 * current geometry.
	 */
	public void loadBoard(Board shaperBoard, boolean outlineCut) {
		shaperBoard.recalculate();
		board = shaperBoard;
		applyController(shaperBoard);
		bladeOffset = shaperBoard.getCutterThickness();
		// A zero cutter thickness falls back to 1.2 in outline mode and to 0.8 otherwise.
		if (bladeOffset == 0.0) {
			if (outlineCut) {
				bladeOffset = DEFAULT_WIDTH;
			} else {
				bladeOffset = MIN_RATIO;
			}
		}
		if (shaperBoard.machineBase != null) {
			deviceHeight = shaperBoard.machineBase[2];
		}
		// The board rotation is negated before the sine is taken, so the tilt term in the height
		// methods runs opposite to the rotation.
		sinAngle = Math.sin(-shaperBoard.getRotation());
		xOffset = shaperBoard.getPosition()[0];
		double leftMargin = xOffset - shaperBoard.getBlankOrigin()[0];
		// Overrun is how far the blank reaches past the machine length; for example, a blank
		// length of 200 with a left margin of 10 on a 205 machine gives an overrun of 5. A machine
		// length of zero turns the check off.
		if (shaperBoard.getMachineLength() > 0.0 && shaperBoard.getBlankLength() + leftMargin > shaperBoard.getMachineLength()) {
			overrunDistance = shaperBoard.getBlankLength() + leftMargin - shaperBoard.getMachineLength();
		}
		if (DebugFlags.verbose) {
			ShaperApp.logger.info("xOffset = " + xOffset);
		}
		xBladeStart = xOffset + bladeOffset;
		bladeRadius = shaperBoard.getCutterDiameter() / 2.0;
		if (DebugFlags.verbose) {
			ShaperApp.logger.info("bladeRadius = " + bladeRadius);
		}
		cutPasses = 3;
		halfBlankLength = shaperBoard.getBlankLength() / 2.0;
		if (shaperBoard.getFeedDepth() != 0) {
			feedDepth = shaperBoard.getFeedDepth();
		}
		if (shaperBoard.getCutPassLimit() != 0) {
			cutPassLimit = shaperBoard.getCutPassLimit();
		}
		// A fine step of zero sets noAngleCut, which stops writeCutLineFull from applying any
		// angle or taper trims to bottom lines.
		if (shaperBoard.getFineStep() == 0) {
			noAngleCut = true;
		}
		fineStep = shaperBoard.getFineStep();
		stepTotal = fineStep;
		if (shaperBoard.getFeedSpeed() != 0) {
			feedSpeed = shaperBoard.getFeedSpeed();
		}
		if (shaperBoard.getTopAngle() > 90.0) {
			topAngleHigh = true;
		}
		if (shaperBoard.getBottomAngle() > 90.0) {
			bottomAngleHigh = true;
		}
		totalSteps = stepTotal + fineStep + feedSpeed + feedDepth + cutPassLimit;
		if (shaperBoard.getSlowSpeed() != 0) {
			slowSpeed = shaperBoard.getSlowSpeed();
		}
		if (shaperBoard.getFastSpeed() != 0) {
			fastSpeed = shaperBoard.getFastSpeed();
		}
		if (shaperBoard.getPlungeSpeed() != 0) {
			plungeSpeed = shaperBoard.getPlungeSpeed();
		}
		// Integer arithmetic: a plunge speed of 300 gives 200, and a plunge speed of 100 gives 66.
		halfPlunge = 2 * plungeSpeed / 3;
		// A positive board lead speed sets both lead-in and lead-out; otherwise both use
		// halfPlunge.
		if (shaperBoard.getLeadSpeed() > 0) {
			leadIn = shaperBoard.getLeadSpeed();
			leadOut = shaperBoard.getLeadSpeed();
		} else {
			leadIn = halfPlunge;
			leadOut = halfPlunge;
		}
		currentSpeed = plungeSpeed;
		// The board position Z minus the bottom rocker height at the tail, which is x = 0.
		zBase = shaperBoard.getPosition()[2] - shaperBoard.getBottom().valueAt(0.0);
		clearanceZ = deviceHeight - zBase;
		double[] firstStrut = shaperBoard.getFirstStrut();
		double[] secondStrut = shaperBoard.getSecondStrut();
		firstX = firstStrut[0];
		noseX = firstX - xBladeStart;
		// Sine of the angle of the line through the two struts in X and Z; for struts at (0,_,10)
		// and (100,_,20), this is sin(atan2(10, 100)), about 0.0995.
		sinSlope = Math.sin(Math.atan2(secondStrut[2] - firstStrut[2], secondStrut[0] - firstX));
		// Sine of the rise of the board bottom between the struts, measured in board X from noseX;
		// buildPathFull subtracts both slopes from bottom heights.
		slopeFactor = Math.sin(Math.atan2(
				shaperBoard.getBottomAt(secondStrut[0] - xBladeStart) - shaperBoard.getBottomAt(noseX),
				secondStrut[0] - firstX));
		// Brings the first strut's top surface height at noseX up to the device height; bottom
		// output Z values are offset by this.
		zCorrection = deviceHeight
				- (firstStrut[2] + shaperBoard.getBottom().valueAt(noseX) + shaperBoard.getThicknessAt(noseX));
	}

	/**
	 * Clamps out-of-range input instead of returning NaN: 1.0000001 gives 0 and -1.2 gives PI.
	 */
	public static double acosSafe(double value) {
		if (value > 1.0) {
			return 0.0;
		}
		if (value < -1.0) {
			return Math.PI;
		}
		return Math.acos(value);
	}

	/**
	 * Removes only adjacent repeats, so [1, 1, 2, 1] becomes [1, 2, 1]. When nothing is removed,
	 * or the input is empty, the same array is returned.
	 */
	public static double[] removeDuplicates(double[] src) {
		int len = src.length;
		if (len == 0) {
			return src;
		}
		int uniqueCount = 1;
		for (int idx = 1; idx < len; idx++) {
			if (src[idx] != src[idx - 1]) {
				uniqueCount++;
			}
		}
		if (uniqueCount == len) {
			return src;
		}
		double[] filtered = new double[uniqueCount];
		filtered[0] = src[0];
		int fill = 1;
		for (int idx = 1; idx < len; idx++) {
			if (src[idx] != src[idx - 1]) {
				filtered[fill++] = src[idx];
			}
		}
		return filtered;
	}

	public double topHeightAt(double xPos) {
		// The tilt term is zero at halfBlankLength, so the tilt rotates heights about the middle of the
		// blank.
		return zBase + board.getBottom().valueAt(xPos) + board.getThicknessAt(xPos) + (xPos - halfBlankLength) * sinAngle;
	}

	/**
	 * Same tilted height as topHeightAt but without the thickness, so it gives the bottom surface.
	 */
	public double bottomHeightAt(double xPos) {
		return zBase + board.getBottom().valueAt(xPos) + (xPos - halfBlankLength) * sinAngle;
	}

	/**
	 * DNC values are scaled by ten with two decimals: 1.2345 rounds to 1235 and prints as X12.35.
	 * Plotter values are scaled by 1000 to integers: 1.2345 becomes 1235.
	 */
	private String formatPoint(double xVal, double yVal, double zVal) {
		if (dncMode) {
			double xr = Math.round(1000.0 * xVal) / 100.0;
			double yr = Math.round(1000.0 * yVal) / 100.0;
			double zr = Math.round(1000.0 * zVal) / 100.0;
			return new StringBuilder()
					.append("X").append(xr)
					.append(SPACE)
					.append("Y").append(yr)
					.append(SPACE)
					.append("Z").append(zr)
					.toString();
		}
		return coordPrefix
				+ Math.round(1000.0 * xVal) + ","
				+ Math.round(1000.0 * yVal) + ","
				+ Math.round(1000.0 * zVal) + lineTerminator;
	}

	/**
	 * In quiet mode, every component goes out as CSV. In plotter mode, components after Z are
	 * dropped. In DNC mode, they are appended after " ;" with the same ×10 scaling.
	 */
	private String formatPointArray(double[] arr) {
		if (quiet) {
			return formatCsv(arr);
		}
		double xVal = arr[0];
		double yVal = arr[1];
		double zVal = arr[2];
		if (!dncMode) {
			return coordPrefix
					+ Math.round(1000.0 * xVal) + ","
					+ Math.round(1000.0 * yVal) + ","
					+ Math.round(1000.0 * zVal) + lineTerminator;
		}
		double xr = Math.round(1000.0 * xVal) / 100.0;
		double yr = Math.round(1000.0 * yVal) / 100.0;
		double zr = Math.round(1000.0 * zVal) / 100.0;
		String record = new StringBuilder()
				.append("X").append(xr).append(SPACE)
				.append("Y").append(yr).append(SPACE)
				.append("Z").append(zr)
				.toString();
		if (arr.length < 4) {
			return record;
		}
		record = record + " ;";
		for (int idx = 3; idx < arr.length; idx++) {
			double scaled = Math.round(1000.0 * arr[idx]) / 100.0;
			record = record + SPACE + scaled;
		}
		return record;
	}

	private String formatCsv(double[] arr) {
		// Three decimals in the input unit: 1.23456 becomes 1.235.
		String line = EMPTY_STRING + Math.round(1000.0 * arr[0]) / 1000.0;
		for (int idx = 1; idx < arr.length; idx++) {
			line = line + "," + Math.round(1000.0 * arr[idx]) / 1000.0;
		}
		return line;
	}

	/**
	 * Points written here disappear in quiet mode, while writePointArray still writes them, as
	 * CSV.
	 */
	private void writePoint(PrintWriter out, double xVal, double yVal,
			double zVal) {
		if (quiet) {
			return;
		}
		String line = formatPoint(xVal, yVal, zVal);
		out.println(line);
	}

	private void writePointArray(PrintWriter out, double[] coords) {
		String line = formatPointArray(coords);
		out.println(line);
	}

	/**
	 * DNC feeds are multiplied by 60, so a speed of 10 prints as F600; plotter feeds print
	 * unchanged with the terminator.
	 */
	private void writeFeed(PrintWriter out, int speed) {
		if (quiet) {
			return;
		}
		int feedRate = speed;
		if (dncMode) {
			feedRate = speed * 60;
		}
		out.println(feedPrefix + feedRate + lineTerminator);
	}

	/**
	 * Only DNC output gets M codes, and minimal output also drops M4 and every code above 5.
	 */
	private void writeMCode(PrintWriter out, int code) {
		if (quiet) {
			return;
		}
		if (ShaperApp.registry.isMinimalOutput() && (code == 4 || code > 5)) {
			return;
		}
		if (dncMode) {
			out.println("M" + code);
		}
	}

	private void writeM10Point(PrintWriter out, double xVal, double yVal, double zVal) {
		if (quiet) {
			return;
		}
		if (dncMode && !ShaperApp.registry.isMinimalOutput()) {
			out.println("M10 " + formatPoint(xVal, yVal, zVal));
		}
	}

	/**
	 * Text of 256 characters or more is cut to its first 255 characters.
	 */
	private void writeComment(PrintWriter out, String text) {
		if (quiet) {
			return;
		}
		if (ShaperApp.registry.isMinimalOutput()) {
			return;
		}
		if (commentsEnabled) {
			int lim = text.length();
			if (lim >= MAX_BUFFER) {
				text = text.substring(0, MAX_BUFFER - 1);
			}
			out.print("; ");
			out.println(text);
		}
	}

	/**
	 * Steps X in 0.1 increments from 0.1 until the outline width reaches 0.8, trying at most 100
	 * positions; if none qualifies, the result is about 10.1.
	 */
	private double computeTailMargin() {
		double guess = 0.1;
		for (int idx = 0; idx < 100; idx++) {
			double ratio = board.getOutline().valueAt(guess);
			if (ratio >= MIN_RATIO) {
				return guess;
			}
			guess += 0.1;
		}
		return guess;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	/**
	 * With debugging on, every cut also writes its Y, Z and angle samples to the _y, _z and _th
	 * .dat files beside the output.
	 */
	@Override
	public void setDebugging(boolean on) {
		// Each call replaces the sample lists with new empty ones.
		dumpData = on;
		dumpY = new ArrayList<double[]>();
		dumpZ = new ArrayList<double[]>();
		dumpTheta = new ArrayList<double[]>();
	}

	public void write() throws IOException {
		writeSide(true);
	}

	@Override
	public void writeSide(boolean top) throws IOException {
		File targetFile;
		// Without an explicit file, names are basePath plus "_top" or "_bot" plus the extension,
		// for example base_top.dnc.
		if (outputFile == null) {
			String suffix;
			if (top) {
				suffix = TOP_SUFFIX;
			} else {
				suffix = BOTTOM_SUFFIX;
			}
			String fullPath = basePath + suffix + fileExtension;
			targetFile = new File(fullPath);
		} else {
			targetFile = outputFile;
		}
		writeFile(targetFile, top);
	}

	/**
	 * Writes one complete program for one side in a fixed order: header, actuator positions, start
	 * moves, double cut of cut 0, sweep on the negative Y side, crossover, sweep on the positive Y
	 * side, exit and home. The start and end fields used for the crossover and exit come from the
	 * last path built before them.
	 */
	public void writeFile(File outFile, boolean top) throws IOException {
		ShapeType controllerType = ShapeType.byName(board.getControllerName());
		// Comment support is read from the controller on every call, because writeComment depends
		// on it.
		commentsEnabled = controllerType.supportsComments();
		if (top) {
			activeCuts = topCuts;
		} else {
			activeCuts = bottomCuts;
		}
		if (!top) {
			// The bottom always starts its walk 0.05 from the tail; the top keeps the field value
			// unless the licensed margin search below replaces it.
			tailMargin = 0.05;
		}
		if (top && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL)) {
			tailMargin = computeTailMargin();
			if (DebugFlags.verbose) {
				ShaperApp.logger.info("calcTopTailMargin:" + tailMargin);
			}
		}

		PrintWriter out = null;
		try {
			// The finally block closes the file and finishes the trace even when writing fails
			// part way.
			out = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
			if (top && saveTrace) {
				monitor = new TraceWriter(basePath);
				monitor.beginPolyline();
			}
			writeComment(out, "G-Code created by: " + MACHINE_NAME);
			writeComment(out, "For controller: " + controllerType.toString());
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date now = new Date();
			writeComment(out, "Date" + " : " + dateFormat.format(now));
			writeComment(out, "Description : Cut " + (top ? "Top" : "Bottom")
					+ " of board \"");
			writeComment(out, "G-Code File" + " : " + outFile.getName() + "\"");

			writeActuatorPositions(out, top);

			// The three distances below use the same strut-plane height as bottom paths in
			// buildPathFull, reported as device height minus zCorrection minus that height, ×10
			// with two decimals.
			double startPos = board.getLength() + bladeOffset;
			double heightAtStart = board.getBottomAt(board.getLength() - bladeOffset / 2.0)
					- sinSlope * (startPos - noseX) - slopeFactor
					* (startPos - noseX);
			double distToBase = deviceHeight - zCorrection - heightAtStart;
			writeComment(out, "bottom cut, nose down to base: ");
			writeComment(out,
					Math.round(1000.0 * distToBase) / 100.0 + "mm");

			double tailX = 0.0;
			double heightAtTail = board.getBottomAt(0.1) - sinSlope * (tailX - noseX)
					- slopeFactor * (tailX - noseX);
			double distToBaseDn = deviceHeight - zCorrection - heightAtTail;
			writeComment(out, "bottom cut, tail down to base: ");
			writeComment(out,
					Math.round(1000.0 * distToBaseDn) / 100.0 + "mm");
			double widthX = board.getLength() / 2.0;
			double heightAtWidth = board.getBottomAt(widthX) - sinSlope
					* (widthX - noseX) - slopeFactor * (widthX - noseX);
			double distToBaseW = deviceHeight - zCorrection - heightAtWidth;
			writeComment(out, "bottom cut, middle down to base: ");
			writeComment(out,
					Math.round(1000.0 * distToBaseW) / 100.0
							+ "mm"
							+ " at x = "
							+ Math.round(1000.0 * widthX) / 100.0
							+ "mm");

			// Printed only when a paired board exists: the height at the midpoint between the
			// struts on that board's bottom, raised by the mean strut Z.
			if (board.getOtherBoard() != null) {
				double b1 = board.getFirstStrut()[0] - xOffset;
				double b2 = board.getSecondStrut()[0] - xOffset;
				double b1z = board.getOtherBoard().getBottom().valueAt(b1);
				double b2z = board.getOtherBoard().getBottom().valueAt(b2);
				double midX = (b1 + b2) / 2.0;
				double topHeight = board.getOtherBoard().getBottom().valueAt(midX)
						+ (board.getFirstStrut()[2] + board.getSecondStrut()[2])
						/ 2.0 - (b1z + b2z) / 2.0;
				writeComment(out, "top cut, middle down to base: ");
				writeComment(out,
						Math.round(1000.0 * topHeight) / 100.0
								+ "mm"
								+ " at x = "
								+ Math.round(1000.0 * midX) / 100.0
								+ "mm");
			}

			// Pen up, initial feed and spindle start (M3 in DNC) come before any point.
			if (!quiet) {
				out.println(penUpCode);
			}
			writeFeed(out, currentSpeed);
			if (dncMode && !quiet) {
				out.println("M3");
			}
			if (!quiet) {
				if (top) {
					// The top head starts ARC_RADIUS_CONST short of the tail margin, matching the
					// entry point that buildPathFull prepends near the tail.
					writePoint(out, xOffset + tailMargin - ARC_RADIUS_CONST, 0.0,
							0.0);
				} else {
					writePoint(out, xOffset, 0.0, 0.0);
				}
			}
			if (dncMode && !quiet) {
				out.println("G1 G21");
			}

			if (top) {
				// The top lowers to 3 below the cut depth needed at the tail margin, with the
				// blade radius included.
				double marginZ = board.getBottom().valueAt(tailMargin)
						+ board.getThicknessAt(tailMargin);
				if (!quiet) {
					writePoint(out, xOffset + tailMargin - ARC_RADIUS_CONST, 0.0,
							clearanceZ - (marginZ + bladeRadius) - 3.0);
				}
			} else {
				if (!quiet) {
					// The bottom approaches in three moves at the same X: 6 below the cut height,
					// then 3 above it at a sixth of fast speed, then onto it at feed 133.
					double alignX = overhangCut ? xOffset - tailMargin - bladeOffset / 2.0
							: xOffset;
					writePoint(out, alignX, 0.0, zCorrection - bladeRadius - 6.0
							+ board.getBottom().valueAt(0.0) + slopeFactor * noseX + sinSlope
							* noseX);
					writeFeed(out, fastSpeed / 6);
					writePoint(out, alignX, 0.0, zCorrection - bladeRadius + 3.0
							+ board.getBottom().valueAt(0.0) + slopeFactor * noseX + sinSlope
							* noseX);
					writeFeed(out, 133);
					writePoint(out, alignX, 0.0,
							zCorrection - bladeRadius + board.getBottom().valueAt(0.0)
									+ slopeFactor * noseX + sinSlope * noseX);
				}
			}

			// The cut count comes from slice 1, so every slice's contour must have at least this
			// many cuts for buildPathFull's lookups.
			int cutCount = activeCuts[1].length;
			writeFeed(out, top ? slowSpeed : fastSpeed / 2);
			boolean forward = true;
			boolean doubleCut = board.isDoubleCutStringer();
			// On the top, the double cut also needs the EPS licence.
			if (!ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT) && top) {
				doubleCut = false;
			}
			previousPath = null;
			// Cut 0 is always written by writeDoubleCut, which is why the sweeps below start at
			// index 1 or run down to 1. The double-cut flag only adds the return pass and sets the
			// starting direction.
			writeDoubleCut(out, top, doubleCut);
			if (doubleCut) {
				forward = true;
			} else {
				forward = false;
			}
			writeFeed(out, plungeSpeed);

			// With reverseOrder on, an extra sweep runs from the last cut down to cut 1 before the
			// normal sweep.
			if (reverseOrder) {
				for (int idx = cutCount - 1; idx > 0; idx--) {
					writeFeed(out, halfPlunge);
					writeCutLine(idx, out, top, forward, true);
					out.println();
					forward = !forward;
					if (top && idx == feedDepth - 2) {
						writeFeed(out, plungeSpeed);
					}
				}
			}

			// On the bottom with feature 17, the feed switches to leadIn once when the sweep
			// reaches the board's cut pass limit.
			int leadInStep = board.getCutPassLimit();
			boolean leadInSent = false;

			for (int idx = 1; idx < cutCount; idx++) {
				if (idx == leadInStep && ShaperApp.hasFeature("17") && !top && !leadInSent) {
					writeFeed(out, leadIn);
					leadInSent = true;
				}
				// refine true places this sweep on the negative Y side; the direction alternates
				// so that consecutive lines zig-zag.
				writeCutLine(idx, out, top, forward, true);
				out.println();
				forward = !forward;
				// After cut feedDepth - 2, the top sweep slows to the lead-out feed for the
				// remaining cuts.
				if (top && idx == feedDepth - 2) {
					writeFeed(out, leadOut);
				}
			}

			if (top && cutPasses == 1) {
				int addIdx = 1;
				while (addIdx < 4) {
					if (DebugFlags.traceHere) {
						out.println("here1");
					}
					writeCutLineFull(cutCount - 1, out, top, forward, true, 0.0,
							0.7 * addIdx, false, false, true);
					out.println();
					forward = !forward;
					addIdx++;
				}
			}

			if (!top && cutPasses == 1) {
				if (DebugFlags.traceHere) {
					out.println("here2");
				}
				writeCutLineFull(cutCount - 1, out, top, forward, true, 1.5, 0.0,
						false, false, true);
				out.println();
				forward = !forward;
			}

			if (!ShaperApp.registry.isMinimalOutput()) {
				writeMCode(out, 5);
				writeMCode(out, 6);
				writeFeed(out, plungeSpeed);
			}
			out.println();

			// Top positions are relative to xOffset and bottom positions to xBladeStart, matching
			// how buildPathFull builds X.
			double reference = top ? xOffset : xBladeStart;
			double tailY = -1.0;
			// The head moves to whichever end the last line finished at. For high-angle sides, it
			// first moves sideways clear of the width plus blade radius plus 3 at cut depth, then
			// lifts, so it does not cross the board.
			if (forward) {
				if ((topAngleHigh && top) || (bottomAngleHigh && !top)) {
					double offsetY = board.getWidthAt(startX - reference);
					writePoint(out, startX, -(offsetY + bladeRadius + 3.0), startZ);
					writePoint(out, startX, -(offsetY + bladeRadius + 3.0), 0.0);
					writePoint(out, reference + tailMargin, -(offsetY + bladeRadius), 0.0);
				} else {
					writePoint(out, reference + tailMargin, startY, 0.0);
				}
			} else {
				if ((topAngleHigh && top) || (bottomAngleHigh && !top)) {
					double offsetY = board.getWidthAt(endX - reference);
					writePoint(out, endX, -(offsetY + bladeRadius + 3.0), endZ);
					writePoint(out, endX, -(offsetY + bladeRadius + 3.0), 0.0);
				} else {
					writePoint(out, endX, endY, 0.0);
				}
			}
			if (!ShaperApp.registry.isMinimalOutput()) {
				writeMCode(out, 5);
				writeMCode(out, 4);
				writeMCode(out, 3);
			}
			out.println();
			// Both sweeps begin from the tail margin at Z zero.
			writePoint(out, reference + tailMargin, 0.0, 0.0);

			// Direction, previous path and lead-in state are reset so the positive Y sweep starts
			// like the first one; refine false selects that side.
			forward = true;
			previousPath = null;
			leadInSent = false;
			int idx2 = 0;
			while (idx2 < cutCount) {
				if (idx2 == leadInStep && ShaperApp.hasFeature("17") && !top && !leadInSent) {
					writeFeed(out, leadIn);
					leadInSent = true;
				}
				writeCutLine(idx2, out, top, forward, false);
				out.println();
				forward = !forward;
				if (top && idx2 == feedDepth - 2) {
					writeFeed(out, leadOut);
				}
				idx2++;
			}

			writeFeed(out, plungeSpeed);

			if (top && cutPasses == 1) {
				if (DebugFlags.traceHere) {
					out.println("here7");
				}
				int extra = 1;
				while (extra < 4) {
					writeCutLineFull(cutCount - 1, out, top, forward, false, 0.0,
							0.7 * extra, false, false, true);
					out.println();
					forward = !forward;
					extra++;
				}
			}

			if (!top && cutPasses == 1) {
				if (DebugFlags.traceHere) {
					out.println("here8");
				}
				writeCutLineFull(cutCount - 1, out, top, forward, false, 1.5, 0.0,
						false, false, true);
				out.println();
				forward = !forward;
			}

			// The exit leaves from whichever end the final line ended on; high-angle sides first
			// move out to the positive clear width at cut depth.
			double exitX = forward ? startX : endX;
			double exitY = forward ? startY : endY;
			double exitZ = 0.0;
			if ((topAngleHigh && top) || (bottomAngleHigh && !top)) {
				double offsetY = board.getWidthAt(exitX - reference);
				exitY = offsetY + bladeRadius + 3.0;
				exitZ = forward ? startZ : endZ;
			}
			writePoint(out, exitX, exitY, exitZ);
			if ((topAngleHigh && top) || (bottomAngleHigh && !top)) {
				writePoint(out, exitX, exitY, 0.0);
			}
			if (dncMode) {
				out.println("M5");
			}
			writePoint(out, 0.0, 0.0, 0.0);
			if (dncMode) {
				out.println("M2");
			}

		} finally {
			if (out != null) {
				out.close();
			}
			if (monitor != null) {
				monitor.finish();
			}
		}
	}

	/**
	 * Needs a paired board. The head plunges 4 below the base, rises to 3 above it plus the paired
	 * board's thickness, sweeps to ±60% of that board's width when the width is over 3, and then
	 * returns to the base height.
	 */
	private void writeBladeSweep(PrintWriter out) {
		if (quiet) {
			return;
		}
		Board topBoard = board.getOtherBoard();
		double patternX = xOffset - board.getBlankOrigin()[0];
		double patternY = topBoard.getWidthAt(patternX + 0.5);
		double patternZ = topBoard.getThicknessAt(patternX + 0.5);
		double alignX = overhangCut ? xOffset - tailMargin - bladeOffset / 2.0
				+ noseBias : xOffset;
		double baseZ = zCorrection - bladeRadius + board.getBottom().valueAt(0.0)
				+ slopeFactor * noseX + sinSlope * noseX;

		writePoint(out, alignX, 0.0, baseZ - 4.0);
		writeFeed(out, fastSpeed / 6);
		double sweepZ = baseZ + 3.0 + patternZ;
		writePoint(out, alignX, 0.0, sweepZ);
		writeFeed(out, fastSpeed / 3);
		if (patternY > 3.0) {
			writePoint(out, alignX, patternY * 0.6, sweepZ);
			writePoint(out, alignX, -patternY * 0.6, sweepZ);
			writePoint(out, alignX, 0.0, sweepZ);
		}
		writeFeed(out, fastSpeed / 2);
		writePoint(out, alignX, 0.0, baseZ);
	}

	/**
	 * Needs at least three outline segments; returns the larger first component of the maximum-Y
	 * extrema of the last two segment pairs.
	 */
	private double computeMaxSlope() {
		List<CubicBezier> shape = board.getOutline().getPoints();
		CubicBezier last = shape.get(shape.size() - 1);
		CubicBezier prev = shape.get(shape.size() - 2);
		CubicBezier prev2 = shape.get(shape.size() - 3);
		double extrA = prev.maxYExtremum(last)[0];
		double extrB = prev2.maxYExtremum(prev)[0];
		return Math.max(extrA, extrB);
	}

	/**
	 * A plain line with no offsets, using the default path builder.
	 */
	private void writeCutLine(int cutIndex, PrintWriter out, boolean top, boolean forward, boolean refine) {
		writeCutLineFull(cutIndex, out, top, forward, refine, 0.0, 0.0, false,
				false, false);
	}

	private void writeCutLineOffset(int cutIndex, PrintWriter out, boolean top,
			boolean forward, boolean refine,
			double dy, double dz) {
		writeCutLineFull(cutIndex, out, top, forward, refine, dy, dz, false,
				false, false);
	}

	/**
	 * Decides which end trims apply from where the cut index falls against the angle indices,
	 * builds the path, joins it to the previous line, optionally dumps samples, and writes the
	 * points in the requested direction. The hit flags mark the exact cut where a threshold is
	 * first reached; the past flags stay on for every later cut.
	 */
	private void writeCutLineFull(int cutIndex, PrintWriter out, boolean top,
			boolean forward, boolean refine,
			double yOffset, double zOffset, boolean sweep, boolean skipBase, boolean mirror) {
		if (DebugFlags.traceHere) {
			lastCutIndex = cutIndex;
		}
		if (DebugFlags.traceHere) {
			out.println("; cut = " + cutIndex + ", botOutlineCut: " + sweep);
		}

		boolean hitA = false;
		boolean pastA = false;
		boolean hitB = false;
		boolean pastB = false;
		boolean hitC = false;
		boolean pastC = false;
		boolean hitD = false;
		boolean pastD = false;
		boolean hitSafety = false;
		boolean pastSafety = false;
		boolean hitAW = false;
		boolean pastAW = false;
		boolean hitTaper = false;
		boolean pastTaper = false;

		if (!top && !noAngleCut) {
			if (!ShaperApp.hasFeature("17")) {
				// Without feature 17, bottom lines get a plain taper from thresh - 3 onward; for
				// example, a pass limit of 30 and a fine step of 6 start the taper at cut 33.
				int thresh = cutPassLimit + fineStep;
				if (cutIndex == thresh - 3) {
					hitTaper = true;
				}
				if (cutIndex >= thresh - 3) {
					pastTaper = true;
				}
			} else {
				// A mirror pass never counts as the first cut at a threshold, but it still counts
				// as being past it.
				if (cutIndex == index45degBot && !mirror) {
					hitA = true;
				}
				if (cutIndex >= index45degBot) {
					pastA = true;
				}
				if (cutIndex == index60degBot && !mirror) {
					hitB = true;
				}
				if (cutIndex >= index60degBot) {
					pastB = true;
				}
				if (cutIndex == index90degBot && !mirror) {
					hitC = true;
				}
				if (cutIndex >= index90degBot) {
					pastC = true;
				}
				if (cutIndex == indexSafetyBot && !mirror) {
					hitSafety = true;
				}
				if (cutIndex >= indexSafetyBot) {
					pastSafety = true;
				}
				if (cutIndex == indexAWBot && !mirror) {
					hitAW = true;
				}
				if (cutIndex >= indexAWBot) {
					pastAW = true;
				}
			}
		}

		// Top lines always use the top indices, whatever noAngleCut says.
		if (top) {
			if (DebugFlags.verbose) {
				ShaperApp.logger.info("cut = " + cutIndex
						+ " index45deg = " + index45deg
						+ " index60deg = " + index60deg
						+ " index90deg = " + index90deg
						+ " indexSafetyAngle = " + indexSafety
						+ " indexAWAngle = " + indexAW);
			}
			if (cutIndex == index45deg && !mirror) {
				hitA = true;
			}
			if (cutIndex >= index45deg) {
				pastA = true;
			}
			if (cutIndex == index60deg && !mirror) {
				hitB = true;
			}
			if (cutIndex >= index60deg) {
				pastB = true;
			}
			if (cutIndex == index90deg && !mirror) {
				hitC = true;
			}
			if (cutIndex >= index90deg) {
				pastC = true;
			}
			if (cutIndex == indexSafety && !mirror) {
				hitSafety = true;
			}
			if (cutIndex >= indexSafety) {
				pastSafety = true;
			}
			if (cutIndex == indexAW && !mirror) {
				hitAW = true;
			}
			if (cutIndex >= indexAW) {
				pastAW = true;
			}
		}

		double startOffset = 0.0;
		double endOffset = 0.0;

		// The taper trims 3% of the board length from both ends, 6 for a length of 200. On the
		// first taper line, the end where the line starts is left untrimmed.
		if (pastTaper) {
			startOffset = 0.03 * board.getLength();
			endOffset = startOffset;
			if (hitTaper) {
				if (forward) {
					startOffset = 0.0;
				} else {
					endOffset = 0.0;
				}
			}
		}

		// Later blocks override earlier ones. Past both the angel-wing and safety indices, both
		// ends use the safety gap; past the angel-wing index only, each end uses the gap only on
		// the sides being cut.
		double safetyLead = safetyGap;
		if (pastAW) {
			if (pastSafety) {
				startOffset = safetyLead;
				endOffset = startOffset;
			} else {
				if (cutRight) {
					startOffset = safetyGap;
				} else {
					startOffset = 0.0;
				}
				if (cutLeft) {
					endOffset = safetyGap;
				} else {
					endOffset = 0.0;
				}
			}
		}

		// On the first safety cut, only the end where the line starts changes, to the gap on that
		// side or to zero.
		if (hitSafety) {
			if (forward) {
				if (cutRight) {
					startOffset = safetyGap;
				} else {
					startOffset = 0.0;
				}
			} else {
				if (cutLeft) {
					endOffset = safetyGap;
				} else {
					endOffset = 0.0;
				}
			}
		}

		// On the first angel-wing cut, the end where the line starts is not trimmed.
		if (hitAW) {
			if (forward) {
				startOffset = 0.0;
			} else {
				endOffset = 0.0;
			}
		}

		// When the blank overruns the machine, the far end is trimmed by at least the overrun.
		if (overrunDistance > 0.0) {
			endOffset = Math.max(overrunDistance, endOffset);
		}

		List<double[]> cutPath;
		if (sweep) {
			cutPath = buildOutlinePath(cutIndex, top, refine, startOffset, endOffset);
		} else if (skipBase) {
			cutPath = buildSidePath(cutIndex, top, refine, startOffset, endOffset);
		} else {
			cutPath = buildPathWithOffsets(cutIndex, top, refine, yOffset, zOffset, startOffset, endOffset);
		}

		// Unless forceSingleCut is set, trimmed lines after the first trimmed cut, and any later
		// line when there is overrun, get one connecting move from the previous line's end before
		// the new line.
		if (forceSingleCut) {
			extendCutEnds(cutPath, forward);
		} else {
			if (pastTaper && !hitTaper) {
				adjustShortCut(cutPath, out, forward);
			} else if (pastA && !hitA) {
				adjustShortCut(cutPath, out, forward);
			} else if (previousPath != null && cutIndex > 0 && overrunDistance > 0.0) {
				adjustShortCut(cutPath, out, forward);
			}
		}
		// Updated after the join, so the next line is compared with the points as they are written
		// here.
		previousPath = cutPath;
		int count = cutPath.size();

		if (dumpData) {
			PrintWriter yOut = null;
			try {
				int currentCut = cutIndex;
				// Three files per cut, named with the cut index, holding X paired with Y, with Z
				// and with angle for every sample gathered so far.
				yOut = new PrintWriter(new BufferedWriter(new FileWriter(basePath + "_y" + currentCut + ".dat")));
				for (double[] sample : dumpY) {
					double xPos = sample[0];
					double yPos = sample[1];
					yOut.println("" + xPos + ", " + yPos);
				}
				yOut.close();
				yOut = new PrintWriter(new BufferedWriter(new FileWriter(basePath + "_z" + currentCut + ".dat")));
				for (double[] sample : dumpZ) {
					yOut.println("" + sample[0] + ", " + sample[1]);
				}
				yOut.close();
				yOut = new PrintWriter(new BufferedWriter(new FileWriter(basePath + "_th" + currentCut + ".dat")));
				for (double[] sample : dumpTheta) {
					yOut.println("" + sample[0] + ", " + sample[1]);
				}
				yOut.close();
			} catch (IOException ex) {
				ShaperApp.logError(ex);
				ex.printStackTrace();
			} finally {
				if (yOut != null) {
					yOut.close();
					yOut = null;
				}
			}
		}

		// Backward lines are written from the last point to the first, so each line starts where
		// the previous one ended.
		if (forward) {
			for (int idx = 0; idx < count; idx++) {
				writePointArray(out, cutPath.get(idx));
			}
		} else {
			for (int idx = count - 1; idx >= 0; idx--) {
				writePointArray(out, cutPath.get(idx));
			}
		}
	}

	/**
	 * Moves the first point of the line in place onto the previous line's Y and Z, then inserts a
	 * point at that X with the next point's Y. This needs a previous path and at least two points.
	 */
	private void extendCutEnds(List<double[]> path, boolean forward) {
		double[] reference;
		double[] head;
		double[] neighbour;
		if (forward) {
			reference = previousPath.get(0);
			head = path.get(0);
			neighbour = path.get(1);
		} else {
			reference = previousPath.get(previousPath.size() - 1);
			head = path.get(path.size() - 1);
			neighbour = path.get(path.size() - 2);
		}

		head[1] = reference[1];
		head[2] = reference[2];

		double[] generated = new double[3];
		generated[0] = head[0];
		generated[1] = neighbour[1];
		generated[2] = head[2];

		if (forward) {
			path.add(1, generated);
		} else {
			path.add(path.size() - 1, generated);
		}
	}

	/**
	 * Writes one intermediate point so the move from the previous line approaches the new start
	 * one axis at a time. When the new start is at least as wide and higher, it takes the previous
	 * Z; when the previous line is wider and the new start is higher, it takes the previous Y. The
	 * other two cases are logged as warnings and use the opposite combination.
	 */
	private void adjustShortCut(List<double[]> path, PrintWriter out, boolean forward) {
		double[] reference;
		double[] head;
		if (forward) {
			reference = previousPath.get(0);
			head = path.get(0);
		} else {
			reference = previousPath.get(previousPath.size() - 1);
			head = path.get(path.size() - 1);
		}

		if (Math.abs(reference[1]) <= Math.abs(head[1])) {
			if (head[2] > reference[2]) {
				writePoint(out, head[0], head[1], reference[2]);
			} else {
				ShaperApp.logger.warning("adjustShortCut: error2");
				writePoint(out, head[0], reference[1], head[2]);
			}
		} else if (head[2] > reference[2]) {
			writePoint(out, head[0], reference[1], head[2]);
		} else {
			ShaperApp.logger.warning("adjustShortCut: error2");
			writePoint(out, head[0], head[1], reference[2]);
		}
	}

	private void writeDoubleCutSide(PrintWriter out, boolean isTopPass) {
		writeDoubleCut(out, isTopPass, false);
	}

	/**
	 * Writes cut 0 along the full board, stepping the feed up from a quarter at the start and down
	 * near the end. With secondPass it shifts the path, then returns along it unshifted at the
	 * return speed.
	 */
	private void writeDoubleCut(PrintWriter out, boolean isTop, boolean secondPass) {
		int baseFeed = isTop ? slowSpeed : fastSpeed;
		writeFeed(out, baseFeed / 4);
		double zShift;
		double yShift;

		if (secondPass) {
			zShift = -0.5;
		} else {
			zShift = 0;
		}
		yShift = 0;

		if (DebugFlags.verbose) {
			ShaperApp.logger.info("doubleCut: " + secondPass);
			ShaperApp.logger.info("board.getDblCutTopZ(): "
					+ board.getDblCutTopZ());
		}
		// Only the licensed second pass uses the board's double-cut shifts; without the licence
		// the second pass drops Z by 0.5.
		if (secondPass && ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT)) {
			if (isTop) {
				zShift = -board.getDblCutTopZ();
				yShift = board.getDblCutTopY();
			} else {
				zShift = -board.getDblCutBotZ();
				yShift = board.getDblCutBotY();
			}
		}

		// The side's cut offset is added to the Z of every point of the pass.
		double targetY = isTop ? board.getTopCutOffset() : board.getBottomCutOffset();
				// extraOffset is zeroed while cut 0 is built so the walk runs the full board
				// length, then restored for later lines.
				double extraY = 0.0;
				if (isTop) {
					extraY = extraOffset;
					extraOffset = 0.0;
				}
		List<double[]> topPath = buildPathWithOffsets(0, isTop, true, 0.0, 0.0, 0.0,
				overrunDistance);
		if (isTop) {
			extraOffset = extraY;
		}

		double boardLength = board.getLength();
		int count = topPath.size();
		// Becomes the previous path for the first sweep line.
		previousPath = topPath;

		// The feed changes at point counts derived from the board length; for a length of 200 this
		// is (int)(12.0) = 12, so feeds change at points 12, 24 and, on the bottom, 36, and again
		// at count minus those values.
		int lowThreshold = (int) (2.0 * boardLength * 0.03);
		for (int idx = 0; idx < count; idx++) {
			double xVal = topPath.get(idx)[0];
			double yVal = topPath.get(idx)[1] + yShift;
			double zVal = topPath.get(idx)[2] + zShift + targetY;

			// Quiet mode writes an unshifted copy of each point as CSV.
			if (quiet) {
				writePointArray(out, Arrays.copyOf(topPath.get(idx),
						topPath.get(idx).length));
			} else {
				writePoint(out, xVal, yVal, zVal);
			}

			if (idx == lowThreshold) {
				writeFeed(out, baseFeed);
			}
			if (idx == 2 * lowThreshold) {
				writeFeed(out, baseFeed);
			}
			if (idx == 3 * lowThreshold && !isTop) {
				writeFeed(out, baseFeed);
			}
			if (idx == count - 3 * lowThreshold && !isTop) {
				writeFeed(out, 3 * baseFeed / 4);
			}
			if (idx == count - 2 * lowThreshold) {
				writeFeed(out, isTop ? 3 * baseFeed / 4 : baseFeed / 2);
			}
			if (idx == count - lowThreshold) {
				writeFeed(out, isTop ? baseFeed / 2 : baseFeed / 4);
			}
		}

		// The top retracts at the end unless the blank overruns the machine.
		if (isTop && !(overrunDistance > 0.0)) {
			writeRetract(out, topPath);
		}
		out.println();

		if (secondPass) {
			int returnFeed = isTop ? board.getDoubleCutReturnSpeed()
					: board.getDoubleCutReturnSpeed();
			if (returnFeed <= 0) {
				returnFeed = baseFeed;
			}
			writeFeed(out, returnFeed / 4);
			for (int idx = count - 1; idx >= 0; idx--) {
				double xVal = topPath.get(idx)[0];
				double yVal = topPath.get(idx)[1];
				double zVal = topPath.get(idx)[2];

				if (quiet) {
					writePointArray(out, Arrays.copyOf(topPath.get(idx),
							topPath.get(idx).length));
				} else {
					writePoint(out, xVal, yVal, zVal);
				}

				if (idx == lowThreshold) {
					writeFeed(out, returnFeed);
				}
				if (idx == 2 * lowThreshold) {
					writeFeed(out, returnFeed);
				}
				if (idx == 3 * lowThreshold && !isTop) {
					writeFeed(out, returnFeed);
				}
				if (idx == count - 3 * lowThreshold && !isTop) {
					writeFeed(out, 3 * returnFeed / 4);
				}
				if (idx == count - 2 * lowThreshold) {
					writeFeed(out, isTop ? 3 * returnFeed / 4 : returnFeed / 2);
				}
				if (idx == count - lowThreshold) {
					writeFeed(out, isTop ? returnFeed / 2 : returnFeed / 4);
				}
			}
			out.println();
		}
	}

	/**
	 * Needs at least two path points. The head continues one more step past the extended end,
	 * rises half a blade offset above the last end Z, and travels to just past the board's far
	 * end. It then bobs 3 in Z and returns to the extended end X.
	 */
	private void writeRetract(PrintWriter out, List<double[]> path) {
		int last = path.size();
		double deltaX = path.get(last - 1)[0] - path.get(last - 2)[0];
		double deltaZ = path.get(last - 1)[2] - path.get(last - 2)[2];
		writePoint(out, endXExt + deltaX, 0.0, path.get(last - 1)[2] + deltaZ);
		writeFeed(out, rapidSpeed);
		double retractX = xOffset + board.getLength() + bladeOffset / 2.0;
		double zLift = endZ - bladeOffset / 2.0;
		writePoint(out, endXExt + deltaX, 0.0, zLift);
		writePoint(out, retractX, 0.0, zLift);
		writePoint(out, retractX, 0.0, zLift + 3.0);
		writePoint(out, retractX, 0.0, zLift);
		writePoint(out, endXExt, 0.0, zLift);
	}

	/**
	 * The wrappers below fix different combinations of the flags passed to buildPathFull.
	 */
	private List<double[]> buildPathWithOffsets(int cutIndex, boolean top,
			boolean refine, double yOff, double zOff,
			double leadIn, double leadOut) {
		return buildPathDetailed(cutIndex, top, refine, true, true, yOff,
				zOff, leadIn, leadOut, false, false);
	}

	private List<double[]> buildSidePath(int cutIndex, boolean top, boolean refine,
			double leadIn, double leadOut) {
		return buildPathDetailed(cutIndex, top, refine, true, true, 0.0, 0.0,
				leadIn, leadOut, false, true);
	}

	private List<double[]> buildOutlinePath(int cutIndex, boolean top, boolean refine,
			double leadIn, double leadOut) {
		return buildPathDetailed(cutIndex, top, refine, true, true, 0.0, 0.0,
				leadIn, leadOut, true, false);
	}

	private List<double[]> buildPath(int cutIndex, boolean top, boolean refine) {
		return buildPathDetailed(cutIndex, top, refine, true, true, 0.0, 0.0,
				0.0, 0.0, false, false);
	}

	private List<double[]> buildPathFlags(int cutIndex, boolean top, boolean refine,
			boolean flagA, boolean flagB) {
		return buildPathDetailed(cutIndex, top, refine, flagA, flagB, 0.0,
				0.0, 0.0, 0.0, false, false);
	}

	private List<double[]> buildPathDetailed(int cutIndex, boolean top,
			boolean refine, boolean flagA, boolean flagB,
			double yOff, double zOff, double leadIn,
			double leadOut, boolean zeroSlope, boolean disableSlope) {
		return buildPathFull(cutIndex, top, refine, flagA, flagB, yOff, zOff,
				leadIn, leadOut, zeroSlope, disableSlope, false);
	}

	/**
	 * Walks X from the tail margin plus leadIn toward the board length minus extraOffset in steps
	 * of the regional size. At each step it scales the outline width and thickness by ratios
	 * interpolated from every slice's cut, adds the blade offset along the interpolated angle, and
	 * records a point in output coordinates. The start and end fields are updated as it goes.
	 */
	private List<double[]> buildPathFull(int cutIndex, boolean top,
			boolean refine, boolean allowRamp, boolean updateFin,
			double yOff, double zOff, double leadIn,
			double leadOut, boolean zeroSlope, boolean disableSlope, boolean mirrored) {
		// refine selects the negative Y side; otherwise positive Y.
		int direction;
		if (refine) {
			direction = -1;
		} else {
			direction = 1;
		}
		boolean applyRamp = allowRamp;
		boolean applyFin = updateFin;
		double boardLength = board.getLength();
		List<double[]> result = new ArrayList<double[]>(200);
		int xCount = board.getSlices().size();
		double[] xInputs = new double[xCount];
		double[] widthRatios = new double[xCount];
		double[] thicknessRatios = new double[xCount];
		double[] angles = new double[xCount];

		// xInputs[0] is never assigned and stays 0.0, so the first knot sits at the tail. Slices
		// with zero width or thickness reuse the ratios of the slice before.
		for (int i = 1; i < xCount; i++) {
			xInputs[i] = board.getSlices().get(i).getX2();
			double width = board.getOutline().valueAt(xInputs[i]);
			double thickness = board.getThicknessAt(xInputs[i]);

			if (width == 0.0 || thickness == 0.0) {
				widthRatios[i] = widthRatios[i - 1];
				thicknessRatios[i] = thicknessRatios[i - 1];
				angles[i] = angles[i - 1];
			} else {
				widthRatios[i] = activeCuts[i][cutIndex][2] / width;
				thicknessRatios[i] = activeCuts[i][cutIndex][3] / thickness;
				angles[i] = Math.atan2(activeCuts[i][cutIndex][1],
						activeCuts[i][cutIndex][0]);
			}
		}

		double leadWidth = board.getOutline().valueAt(xInputs[0]);
		double leadThickness = board.getThicknessAt(xInputs[0]);
		if (leadWidth == 0.0 || leadThickness == 0.0) {
			widthRatios[0] = widthRatios[1];
			thicknessRatios[0] = thicknessRatios[1];
			angles[0] = angles[1];
		} else {
			widthRatios[0] = activeCuts[0][cutIndex][2] / leadWidth;
			thicknessRatios[0] = activeCuts[0][cutIndex][3] / leadThickness;
			angles[0] = Math.atan2(activeCuts[0][cutIndex][1],
					activeCuts[0][cutIndex][0]);
		}
		// Whatever slice 0 produced above, both end slices copy their neighbour's ratios and
		// angle.
		widthRatios[0] = widthRatios[1];
		thicknessRatios[0] = thicknessRatios[1];
		angles[0] = angles[1];
		widthRatios[xCount - 1] = widthRatios[xCount - 2];
		thicknessRatios[xCount - 1] = thicknessRatios[xCount - 2];
		angles[xCount - 1] = angles[xCount - 2];

		Interpolant unity = new Interpolant() {
			@Override
			public double evaluate(double x) {
				return 1.0;
			}
		};

		Interpolant widthSpline;
		if (disableSlope) {
			widthSpline = unity;
		} else {
			widthSpline = new PolySpline(xInputs, widthRatios);
		}

		int depthLimit = board.getCutPassLimit();
		boolean editSplines = true;
		double[] effXs;
		double[] effRatios;

		// Near the tail of the bottom, extra sample points are inserted before the first slice.
		if (editSplines && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) && !disableSlope && !top
				&& cutIndex <= depthLimit) {
			fitSlopes(widthSpline, xInputs, thicknessRatios, angles, top);
			int depths = countBelowRate();
			// Index 0 keeps the first slice's values, the next depths entries are filled by
			// extendSlopes, and the remaining slices shift up by depths. For a second slice at x =
			// 1.5, depths is 4 (0.1, 0.2, 0.5 and 1.0).
			int inputCount = xInputs.length;
			effXs = new double[inputCount + depths];
			effRatios = new double[inputCount + depths];
			effXs[0] = xInputs[0];
			effRatios[0] = thicknessRatios[0];
			for (int i = 1; i < inputCount; i++) {
				effXs[depths + i] = xInputs[i];
				effRatios[depths + i] = thicknessRatios[i];
			}
			extendSlopes(widthSpline, effXs, effRatios, null, depths, top);
		} else {
			effXs = xInputs;
			effRatios = thicknessRatios;
		}

		// Used in place of the angle spline for mirrored lead-in points and for the mirrored
		// lead-out.
		Interpolant noSlope = new Interpolant() {
			@Override
			public double evaluate(double x) {
				return 0.0;
			}
		};
		Interpolant thicknessSpline;
		// With zeroSlope, the thickness ratio is 0, so heights follow the bottom alone.
		if (zeroSlope) {
			thicknessSpline = new Interpolant() {
				@Override
				public double evaluate(double x) {
					return 0.0;
				}
			};
		} else if (!top && editSplines && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) && !disableSlope) {
			thicknessSpline = new PolySpline(effXs, effRatios);
		} else {
			thicknessSpline = new PolySpline(xInputs, thicknessRatios);
		}
		Interpolant angleSpline;
		if (!top && editSplines && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) && !disableSlope) {
			angleSpline = new PolySpline(xInputs, angles);
		} else {
			angleSpline = new PolySpline(xInputs, angles);
		}

		Interpolant widthSplineSaved = widthSpline;
		Interpolant angleSplineSaved = angleSpline;

		// originPos marks where the mirrored pre-fill ends and normal splines resume.
		double xPos = xInputs[0] + tailMargin + leadIn;
		double originPos = xPos;
		if (mirrored) {
			xPos = xInputs[0] + tailMargin;
			angleSpline = noSlope;
			widthSpline = unity;
		}

		double previousX = -1.0;
		double previousY = -1.0;
		double previousZ = -1.0;

		CutPath geometry = new CutPath();
		double[] offsets = new double[2];

		int extraFlat = 0;
		int preFilled = 0;
		boolean firstPoint = true;
		boolean railInitialized = true;

		while (true) {
			if (mirrored && xPos < originPos) {
				preFilled++;
			} else {
				widthSpline = widthSplineSaved;
				angleSpline = angleSplineSaved;
			}

			// The cut height is the bottom rocker plus the interpolated fraction of the thickness
			// at this X.
			double baseZ = board.getBottom().valueAt(xPos)
					+ thicknessSpline.evaluate(xPos) * board.getThicknessAt(xPos);
			double baseZSaved = baseZ;
			double offZ = thicknessSpline.evaluate(xPos) * board.getThicknessAt(xPos);
			double yVal;
			double angleVal;

			// Any Z offset or zeroSlope cuts along the full outline width with a flat blade angle.
			if (zOff == 0.0 && !zeroSlope) {
				yVal = widthSpline.evaluate(xPos) * board.getOutline().valueAt(xPos);
				angleVal = angleSpline.evaluate(xPos);
			} else {
				yVal = board.getOutline().valueAt(xPos);
				angleVal = 0.0;
			}

			if (dumpData) {
				dumpY.add(new double[] { xPos, yVal });
				dumpZ.add(new double[] { xPos, baseZ });
				dumpTheta.add(new double[] { xPos, angleVal });
			}

			// The top tilts by sinAngle, measured from the middle only when curveFlag is set. The
			// bottom is levelled to the strut plane through noseX.
			double planeZ;
			if (top) {
				if (curveFlag) {
					planeZ = baseZ + sinAngle * (xPos - halfBlankLength);
				} else {
					planeZ = baseZ + sinAngle * xPos;
				}
			} else {
				planeZ = baseZ - sinSlope * (xPos - noseX) - slopeFactor
						* (xPos - noseX);
			}

			double adjZ = planeZ - zOff;
			String note;
			note = "";

			// For example, with boardWidth 10, a length of 200 and edgeDistance 20, X below 10
			// uses tailStep, X above 180 uses noseStep, and everything else uses middleStep.
			double step;
			// This compares with the field boardWidth; boardLength decides the nose region and
			// where the walk ends.
			if (xPos < this.boardWidth) {
				step = tailStep;
			} else if (xPos > boardLength - edgeDistance) {
				step = noseStep;
			} else {
				step = middleStep;
			}

			// In outline mode, CutPath.correct turns the step's changes in X, Y and Z into X and Y
			// offsets; the first point uses a look-ahead step because it has no previous sample.
			if (overhangCut) {
				if (firstPoint) {
					double baseAdv = board.getBottom().valueAt(xPos + step)
							+ thicknessSpline.evaluate(xPos + step)
									* board.getThicknessAt(xPos + step);
					double advZ;
					if (top) {
						advZ = baseAdv + sinAngle * (xPos + step);
					} else {
						advZ = baseAdv - sinSlope * (xPos + step - noseX)
								- slopeFactor * (xPos + step - noseX);
					}
					double advAdjZ = advZ - zOff;
					double advY;
					if (zOff == 0.0 && !zeroSlope) {
						advY = widthSpline.evaluate(xPos + step)
								* board.getOutline().valueAt(xPos + step);
					} else {
						advY = board.getOutline().valueAt(xPos + step);
					}
					offsets = geometry.correct(step, advY - yVal, advAdjZ - adjZ, angleVal);
				} else {
					offsets = geometry.correct(xPos - previousX, yVal - previousY,
							adjZ - previousZ, angleVal);
				}
			}

			double xExtra = 0.0;
			if (overhangCut) {
				xExtra = offsets[0];
			}
			double yExtra = 0.0;
			if (overhangCut) {
				yExtra = offsets[1];
			}

			// The blade radius, reduced by any outline Y offset, is resolved along the angle: at
			// angle 0 all of it goes to Y, and at PI/2 all of it goes to Z.
			double toolY = (bladeRadius - yExtra) * Math.cos(angleVal);
			double toolZ = (bladeRadius - yExtra) * Math.sin(angleVal);

			endY = yVal * direction + direction * toolY;
			// For the top, the start fields capture the first point with X relative to xOffset and
			// Z measured down from clearanceZ.
			if (firstPoint) {
				if (top) {
					startX = xOffset + xPos;
				} else {
					startX = xBladeStart + xPos;
				}
				startY = endY;
				startZ = clearanceZ - (adjZ + toolZ);
				firstPoint = false;
			}

			if (top) {
				endX = xOffset + xPos;
				endXExt = xOffset + xPos + xExtra;
				endZ = clearanceZ - (adjZ + toolZ);
				// Quiet rows hold board X, tool Y, tool top Z, surface Y and surface Z, with no
				// machine offsets.
				if (quiet) {
					result.add(new double[] { xPos, direction * (yVal + toolY + yOff),
							baseZSaved + toolZ, direction * yVal, baseZSaved });
				} else if (DebugFlags.extendedLog) {
					result.add(new double[] { xOffset + xPos + xExtra,
							direction * (yVal + toolY + yOff),
							clearanceZ - (adjZ + toolZ), xPos, yVal, offZ, angleVal,
							xExtra, yExtra, xPos - previousX, yVal - previousY,
							adjZ - previousZ });

				} else {
					result.add(new double[] { xOffset + xPos + xExtra,
							direction * (yVal + toolY + yOff),
							clearanceZ - (adjZ + toolZ) });
				}
				if (saveTrace && refine) {
					if (top) {
						try {
							if (BUILD_FLAG) {
								throw new IOException();
							}
							monitor.writeVertex(Math.round(1000.0 * xPos) / 1000.0,
									Math.round(1000.0
											* (direction * yVal + direction * toolY)) / 1000.0,
									Math.round(1000.0 * (clearanceZ - (adjZ + toolZ)))
											/ 1000.0);
						} catch (IOException ioEx) {
							ShaperApp.logError(ioEx);
							ioEx.printStackTrace();
						}
					}
				}
			} else {
				// Bottom output Z is zCorrection plus the height, so it grows upward, unlike the
				// top.
				endX = xBladeStart + xPos + xExtra;
				double boardLimit = board.getLength() - 10.0;
				double adjustedY = yVal + toolY;
				double adjustedZ = adjZ + toolZ;
				double adjustedTopZ = baseZSaved + toolZ;
				double bladeReach = bladeRadius - yExtra;
				// Near the ends the blade must not cross the centre line; keep it on the edge instead.
				if ((xPos < 10.0 || xPos > boardLimit)
						&& adjustedY < 0.0) {
					// Requires bladeReach to be at least yVal, otherwise the square root gives
					// NaN.
					adjustedY = 0.0;
					adjustedZ = adjZ - Math.sqrt(bladeReach * bladeReach - yVal * yVal);
					adjustedTopZ = baseZSaved - Math.sqrt(bladeReach * bladeReach - yVal * yVal);
				}
				endX = xBladeStart + xPos + xExtra;
				endY = direction * (adjustedY + yOff);
				endZ = zCorrection + adjustedZ;
				// The first bottom point also becomes the start.
				if (railInitialized) {
					railInitialized = false;
					startX = endX;
					startY = endY;
					startZ = endZ;
				}
				if (quiet) {
					result.add(new double[] { xPos, direction * (adjustedY + yOff),
							adjustedTopZ, direction * yVal, baseZSaved });
				} else {
					double[] payload;
					if (DebugFlags.detailedSegments) {
						payload = new double[] { xBladeStart + xPos + xExtra,
								direction * (adjustedY + yOff),
								zCorrection + adjustedZ, xPos, yVal, offZ,
								angleVal, xExtra, yExtra, xPos - previousX,
								yVal - previousY, adjZ - previousZ };
					} else {
						payload = new double[] { xBladeStart + xPos + xExtra,
								direction * (adjustedY + yOff),
								zCorrection + adjustedZ };
					}
					result.add(payload);
				}
			}

			previousX = xPos;
			previousY = yVal;
			previousZ = adjZ;
			xPos += step;
			// The walk ends after the first X beyond the board length minus extraOffset.
			// Non-mirrored and quiet walks end earlier, at the first X inside the leadOut window:
			// for a length of 200 with leadOut 5 and step 1, the first X above 195.
			if (xPos > boardLength - extraOffset) {
				break;
			}
			if (!(xPos > boardLength - extraOffset - leadOut)) {
				continue;
			}
			if (!mirrored || quiet) {
				break;
			}
			if (extraFlat == 0) {
				// Once per mirrored walk, three points turn the blade out to the outline width
				// plus radius, lift to clearance and move one step on; extraFlat counts those
				// points and every later iteration.
				angleSpline = noSlope;
				widthSpline = unity;
				double[] finalPoint = result.get(result.size() - 1);
				double finalZ = board.getOutline()
						.valueAt(previousX);
				double[] first = new double[] { finalPoint[0],
						direction * (finalZ + bladeRadius), finalPoint[2] };
				result.add(first);
				extraFlat++;
				double[] second = new double[] { first[0],
						first[1],
						clearanceZ - adjZ };
				result.add(second);
				extraFlat++;
				result.add(new double[] { second[0]
						+ step, second[1],
						second[2] });
				extraFlat++;
			}
			extraFlat++;
		}

		// Mirrored passes return along the same path and repeat the entry moves at the start.
		if (mirrored && !quiet) {
			// The last extraFlat + 1 points are appended in reverse. Three points are inserted
			// after the pre-filled lead-in, and the first preFilled + 4 points are then copied
			// back to the front.
			int n = result.size();
			for (int idx = 0; idx <= extraFlat; idx++) {
				result.add(result.get(n - 1 - idx));
			}
			double[] p0 = result.get(preFilled);
			double[] p1 = result.get(preFilled + 1);
			double width = board.getOutline().valueAt(p1[0]
					- xOffset);
			double[] first = new double[] { p0[0],
					direction * (width + bladeRadius), p0[2] };
			double[] second = new double[] { first[0], first[1], p1[2] };
			result.add(preFilled + 1, new double[] { p1[0], second[1], second[2] });
			result.add(preFilled + 1, second);
			result.add(preFilled + 1, first);
			int idxSplit = preFilled + 3;
			List<double[]> copy = new ArrayList<double[]>();
			for (int idx = 0; idx <= idxSplit; idx++) {
				copy.add(result.get(idx));
			}
			for (int idx = 0; idx <= idxSplit; idx++) {
				result.add(0, copy.get(idx));
			}
		}

		// Adds an entry point ARC_RADIUS_CONST before the first point, extrapolated along the
		// first segment. Its two points must differ in X, or the slopes divide by zero. On the
		// top, a lateral change over 0.4 is scaled down: with ARC 0.5 and slopeY 2, factor 0.4
		// moves the entry back 0.2 in X and 0.4 in Y.
		if (!quiet) {
			double[] first = result.get(0);
			double[] second = result.get(1);
			double[] entry = new double[3];
			double dz = second[2] - first[2];
			double dx = second[0] - first[0];
			double dy = second[1] - first[1];
			double slopeZ = dz / dx;
			double slopeY = dy / dx;
			double factor = 1.0;
			if (top && slopeY * ARC_RADIUS_CONST > 0.4) {
				factor = 0.4 / (slopeY * ARC_RADIUS_CONST);
			}
			entry[0] = first[0] - factor * ARC_RADIUS_CONST;
			entry[1] = first[1] - factor
					* (slopeY * ARC_RADIUS_CONST);
			entry[2] = first[2] - factor
					* (slopeZ * ARC_RADIUS_CONST);

			// Bottom paths always get the entry point, and it becomes their start.
			if (!top) {
				startX = entry[0];
				startY = entry[1];
				startZ = entry[2];
			}
			if (!top) {
				result.add(0, entry);
			}
			// Top paths get the entry point only when the first point lies within ARC_RADIUS_CONST
			// beyond the tail margin.
			if (top && first[0] < xOffset + tailMargin + ARC_RADIUS_CONST) {
				result.add(0, entry);
			}
			// On even bottom cuts, when the previous line began further along X, a point at that X
			// is prepended at the new first point's Y and Z.
			if (!top && previousPath != null && cutIndex % 2 == 0) {
				double[] lastPrev = previousPath.get(0);
				if (lastPrev[0] > result.get(0)[0]) {
					result.add(0, new double[] { lastPrev[0], result.get(0)[1],
							result.get(0)[2] });
				}
			}
		}

		return result;
	}

	/**
	 * Bottom only. For each slice, the lateral position is the width ratio times the outline
	 * width. The ratio then becomes that slice's bottom height, for negative angles, or its top
	 * height, divided by the thickness. Both end slices then copy their neighbours.
	 */
	private void fitSlopes(Interpolant widthSpline, double[] xInputs,
			double[] thicknessRatios,
			double[] angles, boolean isTopPass) {
		if (isTopPass) {
			return;
		}
		int sliceCount = board.getSlices().size();
		for (int idx = 1; idx < sliceCount; idx++) {
			Slice currentSlice = board.getSlices().get(idx);
			double width = board.getOutline().valueAt(xInputs[idx]);
			double thickness = board.getThicknessAt(xInputs[idx]);
			boolean reverse = angles[idx] < 0.0;
			if (width == 0.0 || thickness == 0.0) {
				thicknessRatios[idx] = thicknessRatios[idx - 1];
			} else {
				double y = widthSpline.evaluate(xInputs[idx]) * width;
				double[] pair;
				if (reverse) {
					pair = currentSlice.getBottomAndNormal(y);
				} else {
					pair = currentSlice.getTopAndNormal(y);
				}
				thicknessRatios[idx] = pair[0] / thickness;
			}
		}

		thicknessRatios[0] = thicknessRatios[1];
		thicknessRatios[sliceCount - 1] = thicknessRatios[sliceCount - 2];
	}

	/**
	 * Bottom only. Fills entries 1 to extraCount with the CUT_DEPTHS X positions and ratios taken
	 * from the second slice's bottom surface. Entry 0 is extrapolated linearly to X = 0 from the
	 * first two extra samples and then corrected by the bottom's change across them per unit
	 * thickness, times an outline width ratio.
	 */
	private void extendSlopes(Interpolant widthSpline, double[] xInputs,
			double[] thicknessRatios,
			double[] angles, int extraCount, boolean isTopPass) {
		if (isTopPass) {
			return;
		}
		for (int idx = 0; idx < extraCount; idx++) {
			double xVal = CUT_DEPTHS[idx];
			double width = board.getOutline().valueAt(xVal);
			double thickness = board.getThicknessAt(xVal);
			Slice slice = board.getSlices().get(1);
			double[] pair = slice.getBottomAndNormal(widthSpline.evaluate(xVal)
					* width);
			xInputs[idx + 1] = xVal;
			thicknessRatios[idx + 1] = pair[0] / thickness;
		}

		if (extraCount < 2) {
			thicknessRatios[0] = thicknessRatios[1];
		} else {
			double dx = xInputs[2] - xInputs[1];
			double dy = thicknessRatios[2] - thicknessRatios[1];
			double slope = dy / dx;
			thicknessRatios[0] = thicknessRatios[1] - slope * xInputs[1];
			double width2 = board.getOutline().valueAt(xInputs[2]);
			double width1 = board.getOutline().valueAt(xInputs[1]);
			double y2 = widthSpline.evaluate(xInputs[2]) * width2;
			double y1 = widthSpline.evaluate(xInputs[1]) * width1;
			Slice slice = board.getSlices().get(1);
			// The early return for the top means these always read the bottom surface.
			double z2 = (isTopPass ? slice.getTopAndNormal(y2) : slice.getBottomAndNormal(y2))[0];
			double z1 = (isTopPass ? slice.getTopAndNormal(y1) : slice.getBottomAndNormal(y1))[0];
			double zDelta = board.getThicknessAt(xInputs[1]);
			if (zDelta > 0.0) {
				double dzdy = (z2 - z1) / zDelta;
				double scale1 = board.getOutline().valueAt(0.2);
				double scale2 = board.getOutline().valueAt(0.1);
				double scale3 = board.getOutline().valueAt(0.3);
				double scale4 = board.getOutline().valueAt(0.2);
				thicknessRatios[0] = thicknessRatios[0]
						- dzdy * ((scale1 - scale2) / (scale3 - scale4));

				if (DebugFlags.verbose) {
					ShaperApp.logger.info("zsExtended[0]: " + thicknessRatios[0]);
					ShaperApp.logger.info("scaledDZ_DY: " + dzdy);
					ShaperApp.logger.info("thick: " + zDelta);
					ShaperApp.logger.info("factor: "
							+ ((scale1 - scale2) / (scale3 - scale4)));
					ShaperApp.logger.info("z2: " + z2);
					ShaperApp.logger.info("z1: " + z1);
				}
			}
		}

		if (DebugFlags.verbose) {
			ShaperApp.logger.info("\nCUT = " + lastCutIndex);
			ShaperApp.logger.info("zsExtended: "
					+ Arrays.toString(thicknessRatios));
		}
	}

	/**
	 * For example, a second slice at X = 0.3 counts 0.1 and 0.2 and returns 2.
	 */
	private int countBelowRate() {
		double limit = board.getSlices().get(1).getX2();
		int count = 0;
		for (int idx = 0; idx < CUT_DEPTHS.length; idx++) {
			if (CUT_DEPTHS[idx] < limit) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Samples a half circle of blade radius from -PI/2 to PI/2 in segments + 1 points; for
	 * segments = 2 the points are about (0, -r), (r, 0) and (0, r).
	 */
	private double[][] makeArcPoints(Slice slice, int segments) {
		double step = Math.PI / segments;
		double angle = -Math.PI / 2.0;
		double[][] out = new double[segments + 1][];
		for (int idx = 0; idx <= segments; idx++) {
			double x2 = bladeRadius * Math.cos(angle);
			double y2 = bladeRadius * Math.sin(angle);
			out[idx] = new double[] { x2, y2, 0.0, 0.0 };
			angle += step;
		}
		return out;
	}

	/**
	 * Returns the first sample index where the point lies on or below the line Y = X·cot(degrees),
	 * or the sample count if none does. At 45 degrees the test is Y ≤ X. For the bottom, Y is
	 * negated before the test.
	 */
	private int findEdgeIndex(double[][] samples, int degrees, boolean leftSide) {
		double slope = 1.0 / Math.tan(Math.PI * degrees / 180.0);
		int idx = 0;
		while (idx < samples.length) {
			double[] sample = samples[idx];
			if (leftSide) {
				if (sample[1] <= slope * sample[0]) {
					break;
				}
			} else if (-sample[1] <= slope * sample[0]) {
				break;
			}
			idx++;
		}
		return idx;
	}

	/**
	 * Scales the changes in components 2 and 3 by the board's horizontal and vertical weights,
	 * then blends the length of the full change (30%) with the length of the weighted part (70%).
	 */
	private double segmentCost(double[] prev, double[] curr, double dx, double dy) {
		double termA = (curr[2] - prev[2]) / dx * 0.5
				* board.getHorizontalWeight();
		double termB = (curr[3] - prev[3]) / dy
				* board.getVerticalWeight();
		double sumA = termA + curr[0] - prev[0];
		double sumB = termB + curr[1] - prev[1];
		return 0.3 * Math.sqrt(sumA * sumA + sumB * sumB)
				+ 0.7 * Math.sqrt(termA * termA + termB * termB);
	}

	/**
	 * Distance in X and Y between the last two points, or 0 with fewer than two.
	 */
	private double lastSegmentLength(List<double[]> path) {
		int last = path.size();
		if (last < 2) {
			return 0.0;
		}
		double[] a = path.get(last - 2);
		double[] b = path.get(last - 1);
		return Math.sqrt((b[0] - a[0]) * (b[0] - a[0])
				+ (b[1] - a[1]) * (b[1] - a[1]));
	}

	/**
	 * Needs four components per point; it measures the last step of the sums of components 0 and 2
	 * and of components 1 and 3, logging both points and returning true when that step exceeds
	 * 0.2.
	 */
	private boolean lastSegmentLong(List<double[]> path) {
		int last = path.size();
		if (last > 1) {
			double[] u = path.get(last - 1);
			double[] v = path.get(last - 2);
			double len = Math.sqrt((u[2] + u[0] - (v[2] + v[0]))
					* (u[2] + u[0] - (v[2] + v[0]))
					+ (u[3] + u[1] - (v[3] + v[1]))
							* (u[3] + u[1] - (v[3] + v[1])));
			if (len > 0.2) {
				ShaperApp.logger.warning("u is " + ArrayFormatter.format(u));
				ShaperApp.logger.warning("v is " + ArrayFormatter.format(v));
				return true;
			}
		}
		return false;
	}

	/**
	 * Evaluates both polynomials at x and normalises the result. A zero-length result retries with
	 * their derivatives.
	 */
	private double[] tangentAt(double x, double[] zs, double[] ys) {
		double dz = CubicBezier.evaluatePolynomial(x, zs);
		double dy = CubicBezier.evaluatePolynomial(x, ys);
		double len = Math.sqrt(dz * dz + dy * dy);
		if (len != 0.0) {
			return new double[] { dz / len, dy / len };
		}
		ShaperApp.logger.warning("Warning using second derivative in tangent!");
		return tangentAt(x, CubicBezier.derivative(zs), CubicBezier.derivative(ys));
	}

	/**
	 * The tangent rotated a quarter turn, (dy, -dz), normalised, with the same derivative retry on
	 * zero length.
	 */
	private double[] normalAt(double x, double[] zs, double[] ys) {
		double dz = CubicBezier.evaluatePolynomial(x, zs);
		double dy = CubicBezier.evaluatePolynomial(x, ys);
		double len = Math.sqrt(dz * dz + dy * dy);
		if (len != 0.0) {
			return new double[] { dy / len, -dz / len };
		} else {
			return normalAt(x, CubicBezier.derivative(zs), CubicBezier.derivative(ys));
		}
	}

	/**
	 * The top sends M10 at zero. The bottom sends, for each of the three actuators, the device
	 * height minus zCorrection minus the strut-plane bottom height at its board X. Actuators
	 * outside the board length report 0.
	 */
	private void writeActuatorPositions(PrintWriter out, boolean top) {
		if (quiet) {
			return;
		}
		if (top) {
			writeM10Point(out, 0.0, 0.0, 0.0);
			return;
		}
		double[] lookup = new double[] {
				board.getFirstActuatorX(),
				board.getSecondActuatorX(),
				board.getThirdActuatorX()
		};
		double[] result = new double[3];
		for (int idx = 0; idx < lookup.length; idx++) {
			double offset = lookup[idx] - xOffset;
			if (offset < 0.0 || offset > board.getLength()) {
				continue;
			}
			double planeZ = board.getBottomAt(offset)
					- sinSlope * (offset - noseX) - slopeFactor
					* (offset - noseX);
			result[idx] = deviceHeight - zCorrection - planeZ;
		}
		writeM10Point(out, result[0], result[1], result[2]);
		// Actuator positions are logged ×10, in the same scale as the output coordinates.
		writeComment(out, "actuator X's: "
				+ lookup[0] * 1e1 + ", "
				+ lookup[1] * 1e1 + ", "
				+ lookup[2] * 1e1 + ", ");
	}

	private void logSlope(double x, double slope) {
		StringBuilder builder = new StringBuilder();
		builder.append("X=" + x);
		builder.append(" Slope=" + slope);
		ShaperApp.logger.fine(builder.toString());
	}

	/**
	 * Debug switches shared by all instances; the static initialiser turns them all off.
	 */
	static class DebugFlags {

		static boolean extendedLog = false;
		static boolean detailedSegments = false;
		static boolean traceHere = false;
		static boolean verbose = false;

		static void enableAll() {
			extendedLog = true;
			detailedSegments = true;
			traceHere = true;
			verbose = true;
		}

		static void disableAll() {
			extendedLog = false;
			detailedSegments = false;
			traceHere = false;
			verbose = false;
		}
	}

	// The scan program of File > Make Scan File.

	public static final int DEFAULT_SAMPLES = 100;
	public static final int DEFAULT_STRUT_SAMPLES = 10;
	public static final int DEFAULT_TAIL_SAMPLES = 10;
	public static final int DEFAULT_FEED_RATE = 300;
	public static final double MIN_ANGLE = 0.0;
	public static final double DEFAULT_CUT_DEPTH = 20.0;
	public static final double HALF_WIDTH = 0.5;
	public static final double UNIT_SCALE = 1.0;
	public static final double HALF_STEP = 0.5;
	/** The step between the strokes of a scan program, mm. */
	public static final double SCAN_STEP = 10.0;
	private int samples;
	private int strutSamples;
	private int tailSamples;
	private int feedRate;
	private int stepIndex;
	private String name;
	private double stockWidth;
	private double stockLength;
	private double railOffset;
	private double stopX;
	private double strutSpacing;
	private double bladeAngle;
	private double sideClearance;
	private double depthStep;

	/**
	 * Used for scan programs; it sets only the sampling defaults and the board.
	 */
	public GCodeWriter2(final Board board) {
		this.samples = 100;
		this.strutSamples = 10;
		this.tailSamples = 10;
		this.feedRate = 300;
		this.board = board;
	}

	/**
	 * Same ×10, two-decimal scale as DNC points, so 1.2345 prints as 12.35.
	 */
	private static String formatCoords(final double x, final double y, final double z) {
		final StringBuilder sb = new StringBuilder();
		sb.append("X").append(Math.round(x * 1000.0) / 100.0).append(" ");
		sb.append("Y").append(Math.round(y * 1000.0) / 100.0).append(" ");
		sb.append("Z").append(Math.round(z * 1000.0) / 100.0);
		return sb.toString();
	}

	private static void writeCoords(final PrintWriter out, final double x, final double y, final double z) {
		out.println(formatCoords(x, y, z));
	}

	private static void writeCoordArray(final PrintWriter out, final double[] xyz) {
		out.println(formatCoords(xyz[0], xyz[1], xyz[2]));
	}

	private static void writeScanFeed(final PrintWriter out, final int feedRate) {
		out.println("F" + feedRate);
	}

	private static void writeScanMCode(final PrintWriter out, final int mCode) {
		out.println("M" + mCode);
	}

	private static void writeScanComment(final PrintWriter out, final String s) {
		out.print("; ");
		out.println(s);
	}

	private static void writeBlankLine(final PrintWriter out) {
		out.println("");
	}

	/**
	 * Writes a fixed scan program. Header values are logged ×10, the stroke width is half of
	 * tailMax, and the step is divided by 10. Each stroke moves at full feed to (x + tailStop, 0,
	 * 10), then crosses to the width at half feed with M8 on and M9 after. In main's call, a step
	 * of 10 gives 1.0, and tailMin 180 gives strokes at x = 0 to 180, which is 181 strokes.
	 */
	public static void writeProgram(final File out, final double tailMin, final double tailMax, final double tailStop, final double[] strut1, final double[] strut2, final int feedRate, final double step) throws IOException {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new BufferedWriter(new FileWriter(out)));
			writeScanComment(pw, "file: " + out);
			writeScanComment(pw, "tailStop: " + tailStop * 10.0);
			writeScanComment(pw, "Strut1: " + strut1[0] * 10.0 + ", " + strut1[2] * 10.0);
			writeScanComment(pw, "Strut2: " + strut2[0] * 10.0 + ", " + strut2[2] * 10.0);
			final double width = tailMax / 2.0;
			final int strokeFeedRate = feedRate / 2;
			final double stepSize = step / 10.0;
			final double upstream = stepSize;
			pw.println("M7");
			pw.println("G21");
			pw.println("G0 Z" + "0.");
			pw.println("G0 X0. Y0. Z0.");
			writeScanFeed(pw, feedRate);
			writeCoords(pw, tailStop, 0.0, 0.0);
			writeBlankLine(pw);
			double x = 0.0;
			// one stroke across the width per step, coolant on during the stroke
			while (x < tailMin + upstream) {
				writeScanFeed(pw, feedRate);
				writeCoords(pw, x + tailStop, 0.0, 10.0);
				writeScanFeed(pw, strokeFeedRate);
				writeBlankLine(pw);
				writeScanMCode(pw, 8);
				writeCoords(pw, x + tailStop, width, 10.0);
				writeScanMCode(pw, 9);
				writeBlankLine(pw);
				x += stepSize;
			}
			// After the strokes, the head returns to Z zero at the last X, goes home, and ends the
			// program with M2.
			writeScanFeed(pw, feedRate);
			writeCoords(pw, x + tailStop, 0.0, 0.0);
			writeCoords(pw, 0.0, 0.0, 0.0);
			writeBlankLine(pw);
			writeScanMCode(pw, 2);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	public void setEnabled(final boolean enabled) {
	}

	/**
	 * Writes a sample scan program with fixed arguments to foo_scan.dnc in the working directory.
	 */
	public static void main(final String[] args) throws IOException {
		writeProgram(new File("foo_scan.dnc"), 180.0, 20.0, 120.0, new double[] { 1.0, 2.0, 3.0 }, new double[] { 4.0, 5.0, 6.0 }, 600, 10.0);
	}
}
