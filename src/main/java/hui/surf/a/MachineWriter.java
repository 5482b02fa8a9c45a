/*
 * Turns a Board into G-code, one side per writeSide call. The main constructor runs setBoard to
 * copy cut counts, speeds, offsets and strut slopes into fields. It then builds per-slice contour
 * points for both sides and the earliest cut index that reaches each tracked cutter angle.
 * writeSide writes header comments, reference heights and the tail chop, then cut 0 and the
 * remaining cuts on the right side, then all cuts on the left, flipping direction after each. Each
 * cut comes from buildCutFull, which splines the slice columns and walks X from tail to nose.
 * activePoints and prevCuts carry state between cuts.
 */
package hui.surf.a;

import hui.surf.bezier.ContourException;
import hui.surf.bezier.Contours;
import hui.surf.bezier.Interpolant;
import hui.surf.bezier.PolySpline;
import hui.surf.bezier.Slice;
import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.editor.VersionInfo;
import hui.surf.gcode.Board;
import hui.surf.gcode.CodeSink;
import hui.surf.gcode.CutPath;
import hui.surf.gcode.DncWriter;
import hui.surf.gcode.GCodeWriter;
import hui.surf.gcode.GCodeWriter2;
import hui.surf.gcode.Machine;
import hui.surf.gcode.ShapeType;
import hui.surf.machine.CsvOptions;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The Class MachineWriter9.
 */
public class MachineWriter extends Machine implements CodeSink {
	static {
		// Trace output starts switched off when the class loads. The ShaperWindow flags gate the
		// extra logging, the marker lines and the wider trace rows in buildCutFull.
		ShaperWindow.disableTrace();
	}

	/**
	 * The main constructor copies this into version, and the file header prints it as the G-code
	 * creator.
	 */
	public static final String WRITER_TAG = "MachineWriter9";

	/**
	 * Cut counts; the board's own counts replace them when set. The top speeds up after its surface
	 * cuts, the bottom marks its last rows before the surface and rail total as transition rows.
	 */
	private int topSurfaceCuts = GCodeWriter2.DEFAULT_FEED_DEPTH, topRailCuts = GCodeWriter2.DEFAULT_FEED_SPEED,
			bottomSurfaceCuts = GCodeWriter2.DEFAULT_CUT_PASSES, bottomRailCuts = GCodeWriter2.DEFAULT_FINE_STEP,
			bottomRailStart = GCodeWriter2.DEFAULT_STEP_TOTAL, totalCuts;

	/** Mode of the controller of the last side written. */
	private int controllerType;

	/**
	 * Set from the dnc argument. When true and output is not compact, writeSide emits M3 and the
	 * G1 G21 line. The flag is also handed to emitHeaderFlag and to the debug writers.
	 */
	private boolean spindleOn = true;

	/**
	 * While true, the constructor raises coarseMarginA to coarseMarginB.
	 */
	private boolean useMidRail = true;

	/**
	 * True when either nose or tail cuts are allowed.
	 */
	private boolean hasEdgeFlat = true;

	/**
	 * Copied from the board's angel wing distance. writeCutDetail uses it as the start or end
	 * clearance of cuts at or past the angel wing and safety indices.
	 */
	private double angleWingDistance;

	/**
	 * Half the cutter diameter. buildCutFull offsets the blade centre from the surface by this
	 * radius, and the retract and tail chop moves clear the board by it.
	 */
	protected double bladeRadius;

	/**
	 * cutterWidth is the board's cutter thickness; when the board gives zero it is 1.2 with an
	 * offset tail and 0.8 without. baseZ is the board's Z position less its bottom height at X 0.
	 * tailGap is the first strut's X less xOffsetBot, the X at which the bottom slope corrections
	 * are zero.
	 */
	private double cutterWidth, baseZ, tailGap;

	/**
	 * Indexed [slice][cut][value]. buildCutFull reads values 0 to 3 of a cut: 0 and 1 give the
	 * cutter angle, 2 is scaled by the outline and 3 by the thickness.
	 */
	private double[][][] topPoints, botPoints;

	/**
	 * Points of the side being written. writeSide chooses them before any cut is built.
	 */
	private double[][][] activePoints;

	/**
	 * Cut number that writeCutDetail records when traceHere is on; extendZsToTail logs it.
	 */
	private int lastCut = -1;

	private boolean outputCheck = false;

	/**
	 * setBoard sets this to 3. writeSide's extra last-cut passes need 1, and the rail cut writers
	 * need 3.
	 */
	private int controllerMode;

	/**
	 * When set, writeCutDetail joins cuts with padCutList rather than adjustShortCut.
	 */
	private boolean smoothFirst = false;

	/**
	 * When set, writeSide first writes cuts rows-1 down to 1, before its usual pass in increasing
	 * cut order.
	 */
	private boolean reverseCuts = false;

	/**
	 * Output path. Side files append _top or _bot to it, and debug files append _y, _z or _th plus
	 * the cut number.
	 */
	private String filePrefix;

	/**
	 * Start position of the most recent cut. The retract moves read it when that cut ran in
	 * reverse and so ended at its start.
	 */
	private double topStartX, topStartY, topStartZ;

	/**
	 * Half the tail span. topZAt, botZAt and the useAltRail branch measure rotation from this X.
	 */
	private double halfTail;

	/**
	 * Set when the board has no bottom rail cuts. It turns off the bottom transition and angle
	 * flags in writeCutDetail and picks the back-off branch in the rail cut writers.
	 */
	private boolean railsDisabled;

	/**
	 * Earliest cut index, over the non-empty slices, whose contour reaches 120, 90, 60 or 45
	 * degrees. It stays 1000000 when no slice does, so for any smaller cut number the at and past
	 * tests in writeCutDetail stay false.
	 */
	private int index120Top, index90Top, index60Top, index45Top;

	/**
	 * Same search for the safety angle and the angel wing angle on the top side.
	 */
	private int indexSafetyTop, indexAWTop;

	/**
	 * Bottom-side counterparts of the top indices, found with the same minimum over slices.
	 */
	private int indexSafetyBot, index120Bot, index90Bot, index60Bot, index45Bot, indexAWBot;

	/**
	 * Position of the latest sampled point. surfaceX and surfaceXEnd are its machine X without and
	 * with the CutPath X offset, and curY and curZ are the blade position. topZ is cutHeight less
	 * baseZ, and top Z values count down from it.
	 */
	private double surfaceX, surfaceXEnd, curY, curZ, topZ;

	/**
	 * Bottom-side Z origin set by setBoard. Bottom Z values are baseOffset plus the height.
	 */
	private double baseOffset;

	/**
	 * Set by setDebugging. When on, each cut records samples and writes them to .dat files.
	 */
	private boolean debugDump;

	/**
	 * Set only when the tail span plus the board tail's offset in the blank passes the blank
	 * length, and then holds the excess. It becomes the nose-end override and a floor for heel
	 * clearance, and it stops the top nose cut. Example: tail span 190, offset 15 and blank 200
	 * give 5.
	 */
	private double extraBottomMargin;

	/**
	 * When false, cuts at the safety index, and angel wing cuts before it, get no heel (nose-end)
	 * clearance.
	 */
	private boolean allowNoseCut = true;

	/** Margin at the nose end where the cut stops. */
	private double endMargin = 0.0;

	/**
	 * Set when the board's top angle exceeds 90. It skips the tail rail cuts and makes top-side
	 * retracts first swing out past the overhang.
	 */
	private boolean tailOver90 = false;

	/**
	 * Set when the board's bottom angle exceeds 90, with the same effect on bottom-side retracts.
	 */
	private boolean noseOver90 = false;

	/**
	 * Points of the previous cut, or null at the start of each pass. adjustShortCut, padCutList
	 * and the lead-in of even bottom cuts in buildCutFull compare against its ends.
	 */
	private List<double[]> prevCuts;

	private boolean prevFlag = true;

	/**
	 * Length-based margins set by the constructor.
	 */
	private double coarseMarginA, coarseMarginB, midMarginA, midMarginB;

	/**
	 * When set, the top base height tilts by sinRot about halfTail instead of about X 0.
	 */
	private boolean useAltRail = false;

	/**
	 * Turns on the CutPath correction of each sampled point and the shifted tail chop X.
	 */
	private boolean useOffsetTail = false;

	/**
	 * Sine of the negated board rotation. Top base heights gain sinRot per unit of X.
	 */
	private double sinRot;

	/**
	 * Sines of two angles: the line joining the two struts, and the board bottom between them.
	 * Bottom base heights lose both per unit of X past tailGap.
	 */
	private double sinSlope, sinSlopeB;

	/**
	 * When false, cuts at the safety index, and angel wing cuts before it, get no toe (tail-end)
	 * clearance.
	 */
	private boolean allowTailCut = true;

	/**
	 * Distance from the board tail where cuts start. writeSide resets it to 0.05 for the bottom
	 * and to calcTopTailMargin for a licensed top, and the value stays until the next such reset.
	 */
	private double topTailMargin = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.1 : 0.5;

	/** Debug dump of the cutter angle along the cut. */
	private List<double[]> thetaPoints;

	private double maxAngleDeg = 90;

	/**
	 * Machine X of the board tail, one for top cuts and one for bottom cuts. setBoard puts
	 * xOffsetBot one cutter width past xOffset; an offset tail changes that to half a width plus
	 * noseOffsetAdj.
	 */
	private double xOffset, xOffsetBot;

	/**
	 * Added to the bottom tail chop X when useOffsetTail is set.
	 */
	private double tailChopOffset = 0.3;

	/**
	 * Example: with cutter width 1.2 and an offset tail, xOffsetBot becomes xOffset + 0.6 - 0.1,
	 * which is xOffset + 0.5.
	 */
	private double noseOffsetAdj = -0.1;

	/**
	 * Machine X of the first strut, from which tailGap is measured.
	 */
	private double firstX;

	/** Debug dump of the deck offsets along the cut. */
	private List<double[]> yPoints;

	/** Debug dump of the base heights along the cut. */
	private List<double[]> zPoints;

	/**
	 * Instantiates a new machine writer.
	 * 
	 * @param board the board
	 * @param crv unused
	 */
	public MachineWriter(Board board, boolean crv) {
		// Recalculate before the cutter diameter is read. This constructor sets only the board and
		// the blade radius, falling back to a radius of 10 when the diameter is not positive, and
		// leaves every other field at its default.
		board.recalculate();
		machine = board;
		if (machine.getCutterDiameter() > 0) {
			bladeRadius = machine.getCutterDiameter() / 2.0;
		} else {
			bladeRadius = 10;
		}
	}

	/**
	 * Instantiates a new machine writer to File.
	 * 
	 * @param outfile the outfile
	 * @param options the options
	 * @throws ContourException the contour exception
	 */
	public MachineWriter(File outfile, CsvOptions options) throws ContourException {
		// The writer is first built around the options' back machine board. Compact CSV mode is
		// read only while sides are written, so switching it on after the contours are built is
		// enough.
		this(outfile.getAbsolutePath(), options.getBackMachine());
		this.outputFile = outfile;
		this.useCompactFormat = options.isGenerateCsv();
	}

	/**
	 * Instantiates a new machine writer with defaults.
	 * 
	 * @param path the path
	 * @param board the blank board
	 * @throws ContourException the contour exception
	 */
	public MachineWriter(String path, Board board) throws ContourException {
		// The spindle is on by default.
		this(path, board, true);
	}

	/**
	 * Instantiates a new MachineWriter9.
	 * 
	 * @param path the path
	 * @param board the board
	 * @param dnc true to turn on the spindle
	 * @throws ContourException the contour exception
	 */
	public MachineWriter(String path, Board board, boolean dnc) throws ContourException {
		// Defaults are nose cuts allowed and no offset tail.
		this(path, board, dnc, true, false);
	}

	/**
	 * Instantiates a new machine writer9. The nose flag is used for both nose and tail cuts.
	 * 
	 * @param path the path
	 * @param board the board
	 * @param dnc true to turn on the spindle
	 * @param allowNose the allow nose
	 * @param allowTail unused
	 * @throws ContourException the contour exception
	 */
	public MachineWriter(String path, Board board, boolean dnc, boolean allowNose, boolean allowTail)
			throws ContourException {
		this(path, board, dnc, allowNose, allowNose, false);
	}

	/**
	 * Instantiates a new machine writer9.
	 * 
	 * @param path the path
	 * @param brd the board
	 * @param dnc true to turn on the spindle
	 * @param allowNose the allow nose
	 * @param allowTail the allow tail
	 * @param offsetTail the use offset tail
	 * @throws ContourException the contour exception
	 */
	public MachineWriter(String path, Board brd, boolean dnc, boolean allowNose, boolean allowTail, boolean offsetTail)
			throws ContourException {
		// Set before anything is written, so the header names this writer.
		version = WRITER_TAG;

		// setBoard must run first, because the line below reads the xOffset and cutterWidth it
		// sets.
		setBoard(brd, offsetTail);
		if (offsetTail) {
			// Replaces setBoard's xOffsetBot for offset tails; see noseOffsetAdj for a worked
			// value.
			xOffsetBot = xOffset + cutterWidth / 2.0 + noseOffsetAdj;
		}
		filePrefix = path;
		spindleOn = dnc;
		allowNoseCut = allowNose;
		allowTailCut = allowTail;
		hasEdgeFlat = allowNose || allowTail;
		useOffsetTail = offsetTail;

		// Angles are rounded to whole degrees before they are matched against the contours.
		int safetyAngle = Math.round((float) brd.getSafetyAngle());
		int awAngle = Math.round((float) brd.getAngelWingAngle());
		// A large sentinel, so the first real index from any slice replaces it through Math.min.
		int indexAWTopFound = 1000000;
		int indexAWBotFound = 1000000;
		int indexSafetyTopFound = 1000000;
		int indexSafetyBotFound = 1000000;
		int index45TopFound = 1000000;
		int index60TopFound = 1000000;
		int index90TopFound = 1000000;
		int index120TopFound = 1000000;
		int index45BotFound = 1000000;
		int index60BotFound = 1000000;
		int index90BotFound = 1000000;
		int index120BotFound = 1000000;
		// One contour array per slice, filled in slice order.
		topPoints = new double[brd.getSlices().size()][][]; // points[sliceN][pointIndex]
		botPoints = new double[brd.getSlices().size()][][]; // points[sliceN][pointIndex]

		int j = 0;
		// Contours get half the cutter diameter, the same value setBoard stores as bladeRadius.
		Contours contours = new Contours(brd, brd.getCutterDiameter() / 2.0);
		for (Slice sVals : brd.getSlices()) {
			topPoints[j] = contours.makeContourFromAngles(sVals).getPoints();
			botPoints[j] = contours.makeBotContour(sVals).getPoints();

			// j advances before the empty check. Empty slices therefore still get their contour
			// arrays but add nothing to the angle indices.
			j++;
			if (sVals.isEmpty()) {
				continue;
			}

			// Math.min keeps the smallest index that findCutIndex reports over all non-empty
			// slices.
			indexSafetyTopFound = Math.min(indexSafetyTopFound, findCutIndex(topPoints[j - 1], safetyAngle, true));
			indexAWTopFound = Math.min(indexAWTopFound, findCutIndex(topPoints[j - 1], awAngle, true));
			index120TopFound = Math.min(index120TopFound, findCutIndex(topPoints[j - 1], 120, true));
			index90TopFound = Math.min(index90TopFound, findCutIndex(topPoints[j - 1], 90, true));
			index60TopFound = Math.min(index60TopFound, findCutIndex(topPoints[j - 1], 60, true));
			index45TopFound = Math.min(index45TopFound, findCutIndex(topPoints[j - 1], 45, true));

			indexSafetyBotFound = Math.min(indexSafetyBotFound, findCutIndex(botPoints[j - 1], safetyAngle, false));
			indexAWBotFound = Math.min(indexAWBotFound, findCutIndex(botPoints[j - 1], awAngle, false));
			index120BotFound = Math.min(index120BotFound, findCutIndex(botPoints[j - 1], 120, false));
			index90BotFound = Math.min(index90BotFound, findCutIndex(botPoints[j - 1], 90, false));
			index60BotFound = Math.min(index60BotFound, findCutIndex(botPoints[j - 1], 60, false));
			index45BotFound = Math.min(index45BotFound, findCutIndex(botPoints[j - 1], 45, false));
		}

		indexSafetyTop = indexSafetyTopFound;
		indexAWTop = indexAWTopFound;
		indexSafetyBot = indexSafetyTopFound;
		index120Top = index120TopFound;
		index90Top = index90TopFound;
		index60Top = index60TopFound;
		index45Top = index45TopFound;
		indexSafetyBot = indexSafetyBotFound;
		indexAWBot = indexAWBotFound;
		index120Bot = index120BotFound;
		index90Bot = index90BotFound;
		index60Bot = index60BotFound;
		index45Bot = index45BotFound;

		// Only the bottom indices are logged here.
		if (ShaperWindow.traceInfo) {
			ShaperApp.logger.info("indexSafetyAngleBot = " + indexSafetyBot);
			ShaperApp.logger.info("indexAWAngleBot = " + indexAWBot);
			ShaperApp.logger.info("index120degBot = " + index120Bot);
			ShaperApp.logger.info("index90degBot = " + index90Bot);
			ShaperApp.logger.info("index60degBot = " + index60Bot);
			ShaperApp.logger.info("index45degBot = " + index45Bot);
		}

		// Example: length 200 gives round(12)/2 = 6, round(26)/2 = 13, round(40)/2 = 20 and
		// round(52)/2 = 26.
		coarseMarginA = Math.round(0.06 * brd.getLength()) / 2.0;
		coarseMarginB = Math.round(0.13 * brd.getLength()) / 2.0;
		midMarginA = Math.round(0.20 * brd.getLength()) / 2.0;
		midMarginB = Math.round(0.26 * brd.getLength()) / 2.0;

		if (useMidRail) {
			coarseMarginA = coarseMarginB;
		}
		this.angleWingDistance = brd.getAngelWingDistance();
	}

	/**
	 * Emits one linking point before a cut. It joins the end of prevCuts to the end of pts where
	 * the head starts: the first points when going forward, the last when going in reverse. The
	 * point takes the new cut's X and one coordinate from each cut. When the previous |Y| is no
	 * larger and the new Z is higher, it keeps the new Y and the old Z. Example: previous (x, 5,
	 * 2) and next (x', 6, 3) give (x', 6, 2). prevCuts and pts must both be non-empty.
	 */
	private void adjustShortCut(List<double[]> pts, GCodeWriter writer, boolean forward) {
		double[] prevCut, nextCut;
		if (forward) {
			prevCut = prevCuts.get(0);
			nextCut = pts.get(0);
		} else {
			prevCut = prevCuts.get(prevCuts.size() - 1);
			nextCut = pts.get(pts.size() - 1);
		}
		if (Math.abs(prevCut[1]) <= Math.abs(nextCut[1])) {
			if (nextCut[2] > prevCut[2]) {
				emitPoint(writer, nextCut[0], nextCut[1], prevCut[2]);
			} else {
				// This shouldn't happen.
				ShaperApp.logger.warning("adjustShortCut: error2");
				emitPoint(writer, nextCut[0], prevCut[1], nextCut[2]);
			}
		} else {
			// The previous cut is wider: hold its Y and take the new, higher Z. The other two
			// branches log a warning and still emit a point.
			if (nextCut[2] > prevCut[2]) {
				emitPoint(writer, nextCut[0], prevCut[1], nextCut[2]);
			} else {
				// This shouldn't happen.
				ShaperApp.logger.warning("adjustShortCut: error2");
				emitPoint(writer, nextCut[0], nextCut[1], prevCut[2]);
			}
		}
	}

	/**
	 * Moves the starting end point of pts onto the previous cut's Y and Z. It then inserts a
	 * clearance point beside it with the end's X, the neighbouring point's Y and the previous Z.
	 * pts needs at least two points and prevCuts at least one. The end point's array is changed in
	 * place.
	 */
	private void padCutList(List<double[]> pts, boolean forward) {
		double[] prevCut, endPt, clr, alt;
		if (forward) {
			prevCut = prevCuts.get(0);
			endPt = pts.get(0);
			alt = pts.get(1);
		} else {
			prevCut = prevCuts.get(prevCuts.size() - 1);
			endPt = pts.get(pts.size() - 1);
			alt = pts.get(pts.size() - 2);
		}
		endPt[1] = prevCut[1];
		endPt[2] = prevCut[2];

		clr = new double[3];
		clr[0] = endPt[0];
		clr[1] = alt[1];
		clr[2] = endPt[2];
		// Add one empty clearance line

		if (forward) {
			// Going forward, the clearance point goes at index 1, right after the start; in
			// reverse, it goes just before the last point.
			pts.add(1, clr);
		} else {
			pts.add(pts.size() - 1, clr);
		}
	}

	/**
	 * Bottom only. From index 1, overwrites zCol with each slice's contour height at width
	 * interp(x) times the outline, divided by the thickness. It uses the bottom contour where yCol
	 * is negative and the top contour otherwise. buildCutFull passes its base-height and angle
	 * columns here, so a negative angle selects the bottom. Needs at least two slices.
	 */
	private void fillSliceDepths(Interpolant interp, double[] xCol, double[] zCol, double[] yCol, boolean top) {
		if (top) {
			return;
		}
		int l = machine.getSlices().size();
		for (int i = 1; i < l; i++) {
			Slice sVals = machine.getSlices().get(i);
			double x = xCol[i];
			double deck = machine.getOutline().valueAt(x);
			double bb = machine.getThicknessAt(x);
			boolean bot = yCol[i] < 0 ? true : false;

			// Zero outline or thickness marks a tip, where the scaled width or the division by
			// thickness cannot be used, so the previous value is kept.
			if (deck == 0 || bb == 0) {
				zCol[i] = zCol[i - 1]; // Duplicates the height at one point back
			} else {
				double scaled = interp.evaluate(x) * deck;
				zCol[i] = bot ? sVals.getBottomAndNormal(scaled)[0] / bb : sVals.getTopAndNormal(scaled)[0] / bb;
			}
		}
		zCol[0] = zCol[1]; // Duplicates the height at one point back
		zCol[l - 1] = zCol[l - 2]; // Duplicates the height at one point back
	}

	/**
	 * Finds the first tail position, in steps of 0.1, where the deck profile (the outline) reaches 0.8.
	 */
	private double calcTopTailMargin() {
		double step = 0.1;
		double x = step;
		// At most 100 steps. If 0.8 is never reached, it returns about 10.1, the X after the last
		// step.
		for (int i = 0; i < 100; i++) {
			double deck = machine.getOutline().valueAt(x);
			if (deck >= 0.8) {
				return x;
			}
			x += step;
		}
		return x;
	}

	/**
	 * Extend bottom tail to cover 1mm deltaX.
	 * 
	 * @param interp the interp
	 * @param xsExtended the xs extended
	 * @param zsExtended the zs extended
	 * @param zsExtended0 unused
	 * @param padRows the pad rows
	 * @param top the top
	 */
	private void extendZsToTail(Interpolant interp, double[] xsExtended, double[] zsExtended, double[] zsExtended0,
			int padRows, boolean top) {
		// Bottom only. Fills rows 1 to padRows with the DELTA_SAMPLES X values and with slice 1's
		// bottom height there, divided by the thickness, then sets row 0. With fewer than two pad
		// rows, row 0 copies row 1. Otherwise row 0 extends the line through rows 1 and 2 back to
		// X 0, less a correction. The caller has already moved the slice columns past the pad
		// rows.
		if (top) {
			return;
		}
		for (int i = 0; i < padRows; i++) {
			double x = DELTA_SAMPLES[i];
			double deck = machine.getOutline().valueAt(x);
			double bb = machine.getThicknessAt(x);
			// Each pad sample reads slice 1's bottom contour at the deck spline value times the
			// outline at that X.
			double[] surfNor = machine.getSlices().get(1).getBottomAndNormal(interp.evaluate(x) * deck);

			xsExtended[i + 1] = x;
			zsExtended[i + 1] = surfNor[0] / bb;
		}
		if (padRows < 2) {
			zsExtended[0] = zsExtended[1];
		} else {
			double dx = xsExtended[2] - xsExtended[1];
			double dz = zsExtended[2] - zsExtended[1];
			double dzdx = dz / dx;

			// Example: rows 1 and 2 at X 0.1 and 0.2 with heights 0.5 and 0.6 give a slope of 1,
			// so row 0 = 0.5 - 1 × 0.1 = 0.4.
			zsExtended[0] = zsExtended[1] - dzdx * xsExtended[1];

			double deck2 = machine.getOutline().valueAt(xsExtended[2]);
			double deck1 = machine.getOutline().valueAt(xsExtended[1]);
			double scaled2 = interp.evaluate(xsExtended[2]) * deck2;
			double scaled1 = interp.evaluate(xsExtended[1]) * deck1;
			Slice slice1 = machine.getSlices().get(1);

			double z2 = top ? slice1.getTopAndNormal(scaled2)[0] : slice1.getBottomAndNormal(scaled2)[0];
			double z1 = top ? slice1.getTopAndNormal(scaled1)[0] : slice1.getBottomAndNormal(scaled1)[0];
			double bb = machine.getThicknessAt(xsExtended[1]);
			// Skipped when the thickness is zero. dzdy is the bottom height change between rows 1
			// and 2, divided by the thickness. factor is the outline's change from 0.1 to 0.2
			// divided by its change from 0.2 to 0.3.
			if (bb > 0) {
				double dzdy = (z2 - z1) / bb;
				double factor = (machine.getOutline().valueAt(0.2) - machine.getOutline().valueAt(0.1))
						/ (machine.getOutline().valueAt(0.3) - machine.getOutline().valueAt(0.2));
				zsExtended[0] -= dzdy * factor;
				if (ShaperWindow.traceInfo) {
					ShaperApp.logger.info("zsExtended[0]: " + zsExtended[0]);
					ShaperApp.logger.info("scaledDZ_DY: " + dzdy);
					ShaperApp.logger.info("thick: " + bb);
					ShaperApp.logger.info("factor: " + factor);
					ShaperApp.logger.info("z2: " + z2);
					ShaperApp.logger.info("z1: " + z1);
				}
			}
		}
		if (ShaperWindow.traceInfo) {
			ShaperApp.logger.info("\nCUT = " + lastCut);
			ShaperApp.logger.info("zsExtended: " + Arrays.toString(zsExtended));
		}
	}

	/**
	 * Cut label.
	 * 
	 * @param cn the cut number
	 * @param cutCount the number of cuts
	 * @param topSide the top side
	 * @param forward the forward
	 * @param stringer true for the right side
	 * @param doubleCut the double cut
	 * @return the string
	 */
	private String cutLabel(int cn, int cutCount, boolean topSide, boolean forward, boolean stringer, boolean doubleCut) {
		// Builds the comment for one cut. Unless it is a double cut, it starts with the side,
		// Right or Left from the stringer flag, and the cut number. The kind follows: cut 0 is the
		// stringer cut, cuts below cutCount minus the side's cut count are surface cuts, and the
		// rest are rail cuts numbered from 1. Example: 20 cuts with 5 bottom cuts give a limit of
		// 15, so cut 3 reads "Surface cut #3 / 14" and cut 16 reads "Rail cut #2 / " plus the
		// bottom rail count.
		int numBotRailCuts = 0;
		int numBotSurfaceCuts = 0;
		int numTopSurfaceCuts = 0;

		int railCuts;
		int surfaceCutsAfterCn;

		if (topSide) {
			railCuts = machine.getTopShoulderCuts();
			surfaceCutsAfterCn = cutCount - machine.getTopCuts();
		} else {
			railCuts = machine.getBotRailCuts();
			surfaceCutsAfterCn = cutCount - machine.getBottomCuts();
		}

		StringBuilder sb = new StringBuilder();
		if (!doubleCut) {
			sb.append(topSide ? " Top " : " Bottom ");
			sb.append(stringer ? " Right " : " Left ");
			sb.append(" Cut " + cn);
		}

		// numBotSurfaceCuts is 0, so this test picks cut 0.
		if (cn == numBotSurfaceCuts) {
			if (doubleCut) {
				sb.append(" Stringer Double Cut");
			} else {
				sb.append(" Stringer Cut");
			}
		} else if (cn < surfaceCutsAfterCn) {
			sb.append(" : Surface cut #" + cn + " / " + (surfaceCutsAfterCn - 1));
		} else {
			sb.append(" : Rail cut #" + (cn - surfaceCutsAfterCn + 1) + " / " + railCuts);
		}

		sb.append(forward ? " fwd. " : " rev. ");
		return sb.toString();
	}

	protected double getBaseOffset() {
		return baseOffset;
	}

	/**
	 * Bottom-outline cut. The base height is zero, so the cut follows the board bottom, with the
	 * full outline at angle 0; the gaps become the start delay and the end zone.
	 */
	private List<double[]> buildCut(int cn, boolean topSide, boolean doubleCut, double startGap, double endGap) {
		return buildCutFull(cn, topSide, doubleCut, true, true, 0.0, 0.0, startGap, endGap, true, false);
	}

	/**
	 * Rail cut. The deck spline is replaced by 1, so the surface is the full outline while the
	 * angle spline still applies; the tail extension is skipped.
	 */
	private List<double[]> buildRailCut(int cn, boolean topSide, boolean doubleCut, double startGap, double endGap) {
		return buildCutFull(cn, topSide, doubleCut, true, true, 0.0, 0.0, startGap, endGap, false, true);
	}

	/**
	 * No clearances, delays or end zone.
	 */
	private List<double[]> buildPlainCut(int cn, boolean topSide, boolean doubleCut) {
		return buildCutFull(cn, topSide, doubleCut, true, true, 0.0, 0.0, 0.0, 0.0, false, false);
	}

	private List<double[]> buildCutWith(int cn, boolean topSide, boolean doubleCut, boolean startNotch, boolean endNotch) {
		return buildCutFull(cn, topSide, doubleCut, startNotch, endNotch, 0.0, 0.0, 0.0, 0.0, false, false);
	}

	/**
	 * Build a cut.
	 * 
	 * @param cnum
	 *            cut number
	 * @param isTop
	 *            top side of board
	 * @param isRight
	 *            true for the right side (negative Y)
	 * @param clearanceA
	 *            added to the Y of every point
	 * @param clearanceB
	 *            lowers the cut by this amount
	 * @return the data
	 */
	private List<double[]> buildCutFull(int cnum, boolean isTop, boolean isRight, boolean startNotch, boolean endNotch,
			double clearanceA, double clearanceB, double overrideA, double overrideB, boolean botOutline, boolean trimmedRail) {
		// Same build, with the end handling turned off.
		return buildCutFull(cnum, isTop, isRight, startNotch, endNotch, clearanceA, clearanceB, overrideA, overrideB,
				botOutline, trimmedRail, false);
	}

	/**
	 * Builds the cut full.
	 * 
	 * @param cnum the cnum
	 * @param isTop the is top
	 * @param isRight the is right
	 * @param startNotch unused
	 * @param endNotch unused
	 * @param clearanceA added to the Y of every point
	 * @param clearanceB lowers the cut by this amount
	 * @param overrideA delays the start of the cut
	 * @param overrideB distance before the nose where the end handling starts
	 * @param botOutline the bot outline
	 * @param trimmedRail the trimmed rail
	 * @param omitZAndEnd the omit Z and end
	 * @return the list
	 */
	private List<double[]> buildCutFull(int cnum, boolean isTop, boolean isRight, boolean startNotch, boolean endNotch,
			double clearanceA, double clearanceB, double overrideA, double overrideB, boolean botOutline,
			boolean trimmedRail, boolean omitZAndEnd) {
		// Right-side cuts mirror Y to negative values.
		int sign = isRight ? -1 : 1;
		boolean allowNose = startNotch;
		boolean allowTail = endNotch;
		double boardLen = machine.getLength();
		List<double[]> pts = new ArrayList<>(200);
		int l = machine.getSlices().size();
		double[] xCol = new double[l];
		double[] zCol = new double[l];
		double[] yCol = new double[l];
		double[] angleCol = new double[l];
		// Per-slice columns: X comes from the slice, value 2 is divided by the outline, value 3 by
		// the thickness, and the angle comes from values 1 and 0. The division lets the splines be
		// rescaled at any X. Example: 6 where the outline is 12 stores 0.5, which yields 5 where
		// the outline is 10.
		for (int i = 1; i < l; i++) {
			xCol[i] = machine.getSlices().get(i).getX2();
			double deck = machine.getOutline().valueAt(xCol[i]);
			double bb = machine.getThicknessAt(xCol[i]);

			// Zero outline or thickness at a tip repeats the previous column instead of dividing.
			if (deck == 0 || bb == 0) {
				zCol[i] = zCol[i - 1]; // Dup
				yCol[i] = yCol[i - 1]; // Dup
				angleCol[i] = angleCol[i - 1];
			} else {
				zCol[i] = activePoints[i][cnum][2] / deck;
				yCol[i] = activePoints[i][cnum][3] / bb;
				angleCol[i] = Math.atan2(activePoints[i][cnum][1], activePoints[i][cnum][0]);
			}
		}

		// xCol[0] is never set above, so column 0 sits at X 0.
		double deck = machine.getOutline().valueAt(xCol[0]);
		double bb = machine.getThicknessAt(xCol[0]);
		if (deck == 0 || bb == 0) {
			zCol[0] = zCol[1];
			yCol[0] = yCol[1];
			angleCol[0] = angleCol[1];
		} else {
			zCol[0] = activePoints[0][cnum][2] / deck;
			yCol[0] = activePoints[0][cnum][3] / bb;
			angleCol[0] = Math.atan2(activePoints[0][cnum][1], activePoints[0][cnum][0]);
		}
		zCol[0] = zCol[1]; // Dup
		yCol[0] = yCol[1]; // Dup
		angleCol[0] = angleCol[1];
		zCol[l - 1] = zCol[l - 2]; // Dup
		yCol[l - 1] = yCol[l - 2]; // Dup
		angleCol[l - 1] = angleCol[l - 2];

		// A constant 1, so the deck value times the outline is the outline itself.
		Interpolant unitInterp = new Interpolant() {
			@Override
			public double evaluate(double x) {
				return 1;
			}
		};
		Interpolant deckInterp;
		if (trimmedRail) {
			deckInterp = unitInterp;
		} else {
			deckInterp = new PolySpline(xCol, zCol);
		}

		// ///// Section added to generate 1mm tail cuts /////
		int bottomCuts = machine.getBottomCuts();
		boolean repeatLastCut = true;
		double[] xsExtended;
		double[] yExtended;
		// The tail extension applies only with the ONE_MM_DELTA_TAIL licence, on the bottom side,
		// and for non-rail cuts up to the bottom cut count.
		if (repeatLastCut && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) && !trimmedRail && !isTop
				&& cnum <= bottomCuts) {
			// Recomputes the base-height column from the slice contours. Because of the argument
			// order, the angle sign chooses the bottom or top contour.
			fillSliceDepths(deckInterp, xCol, yCol, angleCol, isTop);
			// Number of DELTA_SAMPLES rows to insert at the tail.
			int cntPad = countSamplesBelowLimit();
			int origLen = xCol.length;
			// cntPad rows are inserted after index 0. The original columns 1..l-1 shift up by
			// cntPad, and extendZsToTail fills the gap from DELTA_SAMPLES.
			xsExtended = new double[origLen + cntPad];
			yExtended = new double[origLen + cntPad];
			xsExtended[0] = xCol[0];
			yExtended[0] = yCol[0];
			for (int i = 1; i < origLen; i++) {
				xsExtended[cntPad + i] = xCol[i];
				yExtended[cntPad + i] = yCol[i];
			}
			extendZsToTail(deckInterp, xsExtended, yExtended, null, cntPad, isTop);
		} else {
			// Otherwise the extended names refer to the slice columns themselves.
			xsExtended = xCol;
			yExtended = yCol;
		}

		// Base height as a fraction of thickness: zero for bottom-outline cuts, the extended
		// columns when the extension is licensed, and the slice columns otherwise. When the
		// extension was skipped for a cut past the bottom count, the extended arrays are the slice
		// arrays, so the two splines match.
		Interpolant baseInterp;
		if (botOutline) {
			baseInterp = new Interpolant() {
				@Override
				public double evaluate(double x) {
					return 0;
				}
			};
		} else if (!isTop && repeatLastCut && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) && !trimmedRail) {
			baseInterp = new PolySpline(xsExtended, yExtended);
		} else {
			baseInterp = new PolySpline(xCol, yCol);
		}
		Interpolant zeroInterp = new Interpolant() {
			@Override
			public double evaluate(double x) {
				return 0;
			}
		};
		// Both branches build the same angle spline over the slice columns.
		Interpolant angleInterp;
		if (!isTop && repeatLastCut && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) && !trimmedRail) {
			angleInterp = new PolySpline(xCol, angleCol);
		} else {
			angleInterp = new PolySpline(xCol, angleCol);
		}

		// Kept so that omitZAndEnd mode can restore the real splines once X reaches the delayed
		// start.
		Interpolant savedDeck = deckInterp;
		Interpolant savedAngle = angleInterp;
		// The cut starts topTailMargin past the tail, delayed by overrideA. Example: margin 0.5
		// and override 3 start at X 3.5.
		double cx = xCol[0] + topTailMargin + overrideA;
		double startX = cx;
		// With omitZAndEnd, the walk begins at the plain margin on flat splines and counts the
		// points before the delayed start in xi.
		if (omitZAndEnd) {
			cx = xCol[0] + topTailMargin;
			angleInterp = zeroInterp;
			deckInterp = unitInterp;
		}

		// Stays -1 until the first point is sampled. After that it holds the previous point's X,
		// surface and base, used for the CutPath step and the trace deltas.
		double px = -1, py = -1, pz = -1;

		CutPath cPath = new CutPath();
		double[] moveOffsets = new double[2]; // offsetX, offsetZ;

		// Counts the points written in the nose end zone when omitZAndEnd is on.
		int railEndIndex = 0;
		// Number of points before the delayed start of the cut.
		int xi = 0;
		boolean firstMove = true;
		boolean firstBotMove = true;
		// Walks X from tail to nose in steps of tailDeltaY, middleDeltaY or noseDeltaY, one point per
		// step. The loop stops past boardLen - endMargin, or sooner once the end handling zone is
		// reached.
		while (true) {

			if (omitZAndEnd) {
				if (cx < startX) {
					xi++;
				} else {
					deckInterp = savedDeck;
					angleInterp = savedAngle;
				}
			}
			// Base height is the board bottom plus the spline fraction of the thickness. baseY0
			// keeps the value before the rotation and slope terms below, for compact rows and the
			// bottom end clamp.
			double baseY = machine.getBottom().valueAt(cx) + baseInterp.evaluate(cx) * machine.getThicknessAt(cx);
			double baseY0 = baseY;
			double baseZDelta = baseInterp.evaluate(cx) * machine.getThicknessAt(cx);
			double surfaceY;
			double angle;
			// Normal cuts follow the deck and angle splines. With a lowering clearance, or on a
			// bottom-outline cut, the surface is the full outline with the cutter at angle 0.
			if (clearanceB == 0.0 && !botOutline) {
				surfaceY = deckInterp.evaluate(cx) * machine.getOutline().valueAt(cx);
				angle = angleInterp.evaluate(cx);
			} else {
				surfaceY = machine.getOutline().valueAt(cx);
				angle = 0.0;
			}

			if (debugDump) {
				yPoints.add(new double[] { cx, surfaceY });
				zPoints.add(new double[] { cx, baseY });
				thetaPoints.add(new double[] { cx, angle });
			}

			// The top tilts by the board rotation. The bottom removes the strut slope and the
			// bottom slope, both measured from tailGap. Example: sinSlope 0.01 and sinSlopeB 0.005
			// at 100 past tailGap lower baseY by 1.5.
			if (isTop) {
				if (useAltRail) {
					baseY = baseY + sinRot * (cx - halfTail);
				} else {
					baseY = baseY + sinRot * cx;
				}
			} else {
				baseY = baseY - sinSlope * (cx - tailGap) - sinSlopeB * (cx - tailGap);
			}

			baseY -= clearanceB;

			String comment = "";
			double dx;
			// Step size by zone: tailDeltaY before tailDeltaX, noseDeltaY within middleDeltaX of
			// the nose, and middleDeltaY in between.
			if (cx < tailDeltaX) {
				dx = tailDeltaY;
			} else if (cx > boardLen - middleDeltaX) {
				dx = noseDeltaY;
			} else {
				dx = middleDeltaY;
			}

			// CutPath.correct turns the step in X, surface and base, plus the angle, into X and Z
			// offsets. The first point has no previous point, so it uses the step to the next one.
			if (useOffsetTail) {
				if (firstMove) {
					// Looks ahead one delta X.
					double nextX = cx + dx;
					double nextY = machine.getBottom().valueAt(nextX) + baseInterp.evaluate(nextX) * machine.getThicknessAt(nextX);
					if (isTop) {
						nextY = nextY + sinRot * (cx + dx);
					} else {
						nextY = nextY - sinSlope * (cx + dx - tailGap) - sinSlopeB * (cx + dx - tailGap);
					}
					nextY = nextY - clearanceB;

					double nextD;
					if (clearanceB == 0.0 && !botOutline) {
						nextD = deckInterp.evaluate(cx + dx) * machine.getOutline().valueAt(cx + dx);
					} else {
						nextD = machine.getOutline().valueAt(cx + dx);
					}
					moveOffsets = cPath.correct(dx, nextD - surfaceY, nextY - baseY, angle);
				} else {
					moveOffsets = cPath.correct(cx - px, surfaceY - py, baseY - pz, angle);
				}
			}

			double offsetX = 0;
			if (useOffsetTail) {
				offsetX = moveOffsets[0];
			}
			double offsetZ = 0;
			if (useOffsetTail) {
				offsetZ = moveOffsets[1];
			}
			// The blade centre is offset from the surface along the cutter angle by the radius
			// less offsetZ. For example, radius 10 at angle 0 shifts Y by 10 and Z by 0.
			double shiftX = (bladeRadius - offsetZ) * Math.cos(angle);
			double shiftZ = (bladeRadius - offsetZ) * Math.sin(angle);

			// Y of the blade centre: the surface plus the radial shift, mirrored by sign.
			curY = surfaceY * sign + sign * shiftX;

			// Top cuts record their start at the first sample. Bottom cuts record theirs
			// separately below, from surfaceX.
			if (firstMove) {
				if (isTop) {
					topStartX = xOffset + cx;
				} else {
					topStartX = xOffsetBot + cx;
				}
				topStartY = curY;
				topStartZ = topZ - (baseY + shiftZ);
				firstMove = false;
			}

			// Top Z counts down from topZ, so a higher base gives a smaller Z. surfaceXEnd
			// includes the CutPath X offset and is where writeNoseCut starts.
			if (isTop) {
				surfaceX = xOffset + cx;
				surfaceXEnd = xOffset + cx + offsetX;
				curZ = topZ - (baseY + shiftZ);
				// Row formats: compact rows hold X, blade Y, unrotated Z, surface Y and base.
				// Trace rows add the raw samples, offsets and steps. Plain rows hold machine X, Y
				// and Z.
				if (useCompactFormat) {
					pts.add(new double[] { cx, sign * (surfaceY + shiftX + clearanceA), baseY0 + shiftZ, sign * surfaceY, baseY0 });
				} else if (ShaperWindow.traceCuts) {
					pts.add(new double[] { xOffset + cx + offsetX, sign * (surfaceY + shiftX + clearanceA), topZ - (baseY + shiftZ),
							cx, surfaceY, baseZDelta, angle, offsetX, offsetZ, cx - px, surfaceY - py, baseY - pz });
				} else {
					pts.add(new double[] { xOffset + cx + offsetX, sign * (surfaceY + shiftX + clearanceA), topZ - (baseY + shiftZ) });
				}
			} else {
				surfaceX = xOffsetBot + cx + offsetX;
				// tail lies 10 short of the nose, so the clamp below covers the first and last 10
				// of X.
				double tail = machine.getLength() - 10.0;
				double reachY = surfaceY + shiftX;
				double reachZ = baseY + shiftZ;
				double rawZ = baseY0 + shiftZ;
				double reach = bladeRadius - offsetZ;

				// Near the ends, keep the head from dipping below the machine.
				if ((cx < 10.0 || cx > tail) && reachY < 0.0) {
					// Example: reach 10 and surface 6 set Y to 0 and put Z sqrt(100 - 36) = 8
					// below the base, which keeps the blade centre 10 from the surface point.
					reachY = 0.0;
					reachZ = baseY - Math.sqrt(reach * reach - surfaceY * surfaceY);
					rawZ = baseY0 - Math.sqrt(reach * reach - surfaceY * surfaceY);
				}
				surfaceX = xOffsetBot + cx + offsetX;
				curY = sign * (reachY + clearanceA);
				// Bottom Z counts up from baseOffset.
				curZ = baseOffset + reachZ;
				// The bottom start is taken once, from the first sample, with the CutPath X offset
				// included.
				if (firstBotMove) {
					firstBotMove = false;
					topStartX = surfaceX;
					topStartY = curY;
					topStartZ = curZ;
				}
				if (useCompactFormat) {
					pts.add(new double[] { cx, sign * (reachY + clearanceA), rawZ, sign * surfaceY, baseY0 });
				} else {
					double[] pt;
					if (ShaperWindow.traceShape) {
						pt = new double[] { xOffsetBot + cx + offsetX, sign * (reachY + clearanceA), baseOffset + reachZ,
								cx, surfaceY, baseZDelta, angle, offsetX, offsetZ, cx - px, surfaceY - py, baseY - pz };
					} else {
						pt = new double[] { xOffsetBot + cx + offsetX, sign * (reachY + clearanceA), baseOffset + reachZ };
					}
					pts.add(pt);
				}
			}

			// Previous point, kept for the next step's deltas.
			px = cx;
			py = surfaceY;
			pz = baseY;
			cx += dx;
			// The walk stops past the nose margin, and keeps sampling until X enters the last
			// overrideB before it. Normal and compact cuts end there, so overrideB shortens the
			// cut at the nose. Example: length 200, end margin 0 and overrideB 5 stop once X
			// passes 195.
			if (cx > boardLen - endMargin) {
				break;
			}
			if (!(cx > boardLen - endMargin - overrideB)) {
				continue;
			}
			if (!omitZAndEnd || useCompactFormat) {
				break;
			}

			// On the first step in the end zone, the head moves out to the outline plus the
			// radius, rises to topZ less the base, steps one dx on, and the splines switch to
			// flat. Every later step also raises railEndIndex.
			if (railEndIndex == 0) {
				deckInterp = unitInterp;
				angleInterp = zeroInterp;

				double[] last = pts.get(pts.size() - 1);
				double deckY = machine.getOutline().valueAt(px);
				double[] p3 = new double[] { last[0], sign * (deckY + bladeRadius), last[2] };
				pts.add(p3);
				railEndIndex++;

				double[] p4 = new double[] { p3[0], p3[1], topZ - baseY };
				pts.add(p4);
				railEndIndex++;

				pts.add(new double[] { p4[0] + dx, p4[1], p4[2] });
				railEndIndex++;
			}
			railEndIndex++;
		}

		// omitZAndEnd ending. The last railEndIndex + 1 points are appended in reverse, so the
		// head returns along its path. Three lead-in points go after index xi: out to the outline
		// plus the radius, down to the next point's Z, and across to its X. The first xi + 4
		// points are then copied to the front in reverse order.
		if (omitZAndEnd && !useCompactFormat) {
			int len = pts.size();
			for (int i = 0; i <= railEndIndex; i++) {
				pts.add(pts.get(len - 1 - i));
			}

			double[] first = pts.get(xi);
			double[] last = pts.get(xi + 1);

			double deckY = machine.getOutline().valueAt(last[0] - xOffset);
			double aLrg = deckY + bladeRadius;
			double[] p0 = new double[] { first[0], sign * aLrg, first[2] };
			double[] p1 = new double[] { p0[0], p0[1], last[2] };
			double[] p2 = new double[] { last[0], p1[1], p1[2] };

			pts.add(xi + 1, p2);
			pts.add(xi + 1, p1);
			pts.add(xi + 1, p0);
			int newSize = xi + 3;
			List<double[]> seg = new ArrayList<>();
			for (int i = 0; i <= newSize; i++) {
				seg.add(pts.get(i));
			}
			for (int i = 0; i <= newSize; i++) {
				pts.add(0, seg.get(i));
			}
		}

		// Back-off point. It extends the line through the first two points back by tailOffset, so
		// the head enters along the cut's slope. On the top, a Y change above 0.4 is scaled down.
		// Example: ySlope 0.2 with tailOffset 3 gives 0.6, so divFac is 2/3, backing off 2 in X
		// and 0.4 in Y.
		if (!useCompactFormat) {
			double[] cutA = pts.get(0);
			double[] cutB = pts.get(1);

			double[] backOff = new double[3];
			double zSlope = (cutB[2] - cutA[2]) / (cutB[0] - cutA[0]);
			double ySlope = (cutB[1] - cutA[1]) / (cutB[0] - cutA[0]);

			double divFac = 1;
			if (isTop && ySlope * tailOffset > 0.4) {
				// Limit the back off so that Y changes by at most 0.4.
				divFac = 0.4 / (ySlope * tailOffset);
			}
			backOff[0] = cutA[0] - divFac * tailOffset;
			backOff[1] = cutA[1] - divFac * (ySlope * tailOffset);
			backOff[2] = cutA[2] - divFac * (zSlope * tailOffset);

			// Outside compact mode, bottom cuts start at the back-off point, which also becomes
			// their recorded start.
			if (!isTop) {
				topStartX = backOff[0];
				topStartY = backOff[1];
				topStartZ = backOff[2];
			}

			if (!isTop) {
				pts.add(0, backOff);
			}

			// Top cuts prepend the back-off point only when their first point lies within
			// topTailMargin plus tailOffset of the board tail.
			if (isTop && cutA[0] < xOffset + topTailMargin + tailOffset) {
				pts.add(0, backOff);
			}
			// For even bottom cuts that follow a previous cut: if that cut began further along X,
			// a point at its start X with this cut's first Y and Z is prepended.
			if (!isTop && prevCuts != null && cnum % 2 == 0) {
				double[] prevA = prevCuts.get(0);
				if (prevA[0] > pts.get(0)[0]) {
					pts.add(0, new double[] { prevA[0], pts.get(0)[1], pts.get(0)[2] });
				}
			}
		}

		return pts;
	}

	/**
	 * Builds the cut.
	 * 
	 * @param cnum the cnum
	 * @param isTop the is top
	 * @param isRight the is right
	 * @param clearanceA added to the Y of every point
	 * @param clearanceB lowers the cut by this amount
	 * @param overrideA delays the start of the cut
	 * @param overrideB distance before the nose where the end handling starts
	 * @return the list
	 */
	private List<double[]> buildCutWithMargins(int cnum, boolean isTop, boolean isRight, double clearanceA, double clearanceB,
			double overrideA, double overrideB) {
		return buildCutFull(cnum, isTop, isRight, true, true, clearanceA, clearanceB, overrideA, overrideB, false, false);
	}

	/**
	 * Apply controller parameters if the defaults are chosen.
	 * 
	 * @param brd the brd
	 */
	protected void applyControllerParams(Board brd) {
		// For AKU_C1 and APS3000, the X step sizes come from the gain fields. Other controllers
		// keep their step sizes and get gains of 0.2, 0.4 and 0.2. The log line reports the step
		// sizes either way.
		ShapeType type = getControllerType(brd);
		if (type == ShapeType.AKU_C1 || type == ShapeType.APS3000) {
			tailDeltaY = tailGain;
			middleDeltaY = middleGain;
			noseDeltaY = noseGain;
		} else {
			tailGain = 0.2;
			middleGain = 0.4;
			noseGain = 0.2;
		}

		ShaperApp.logger.info("Using " + type.name() + " controller parameters:" + "  DeltaX tail =" + tailDeltaY + " middle =" + middleDeltaY + " nose =" + noseDeltaY);
	}

	/**
	 * Set machine.. Sets all parameters for machine.
	 * 
	 * @param brd the new board
	 * @param offsetTail the use offset tail
	 */
	public void setBoard(Board brd, boolean offsetTail) {
		// Recalculate before any board value is read. machine must be set before
		// applyControllerParams looks up the controller.
		brd.recalculate();
		machine = brd;

		applyControllerParams(brd);

		cutterWidth = brd.getCutterThickness();
		if (cutterWidth == 0) {
			if (offsetTail) {
				cutterWidth = 1.2;
			} else {
				cutterWidth = 0.8;
			}
		}

		// cutHeight keeps its earlier value when the board has no top position.
		if (brd.boardTop != null) {
			cutHeight = brd.boardTop[2];
		}

		sinRot = Math.sin(-brd.getRotation());

		xOffset = brd.getPosition()[0];
		double tailStop0 = brd.getTailStop()[0];
		// ol is how far the board tail's machine X lies past the tail stop.
		double ol = xOffset - tailStop0;
		// Only a positive blank length is checked, and the margin is written only when the span
		// overruns it.
		if (brd.getBlankLength() > 0) {
			if (brd.tailSpan + ol > brd.getBlankLength()) {
				extraBottomMargin = brd.tailSpan + ol - brd.getBlankLength();
			}
		}
		if (ShaperWindow.traceInfo) {
			ShaperApp.logger.info("xOffset = " + xOffset);
		}
		xOffsetBot = xOffset + (cutterWidth);

		// Unlike the board-only constructor, there is no fallback here: a zero diameter gives a
		// zero radius.
		bladeRadius = brd.getCutterDiameter() / 2.0;
		if (ShaperWindow.traceInfo) {
			ShaperApp.logger.info("bladeRadius = " + bladeRadius);
		}

		controllerMode = 3;

		halfTail = brd.tailSpan / 2.0;
		// Zero counts on the board keep the current values. The one exception is bottom rail cuts,
		// which are copied unconditionally.
		if (brd.getTopCuts() != 0) {
			topSurfaceCuts = brd.getTopCuts();
		}
		if (brd.getBottomCuts() != 0) {
			bottomSurfaceCuts = brd.getBottomCuts();
		}
		if (brd.getBotRailCuts() == 0) {
			railsDisabled = true;
		}
		bottomRailCuts = brd.getBotRailCuts();
		bottomRailStart = bottomRailCuts;

		if (brd.getTopShoulderCuts() != 0) {
			topRailCuts = brd.getTopShoulderCuts();
		}

		if (brd.getTopAngle() > 90) {
			tailOver90 = true;
		}
		if (brd.getBottomAngle() > 90) {
			noseOver90 = true;
		}

		// Example: 10 top, 5 top rail, 12 bottom and 4 bottom rail cuts, with bottomRailStart
		// equal to bottomRailCuts, give 4 + 4 + 5 + 10 + 12 = 35.
		totalCuts = bottomRailStart + bottomRailCuts + topRailCuts + topSurfaceCuts + bottomSurfaceCuts;

		// Speeds.
		if (brd.getTopSpeed() != 0) {
			topSpeed = brd.getTopSpeed();
		}
		if (brd.getBottomSpeed() != 0) {
			bottomSpeed = brd.getBottomSpeed();
		}
		if (brd.getRegularSpeed() != 0) {
			regularSpeed = brd.getRegularSpeed();
		}
		// Example: a regular speed of 300 gives 200.
		midSpeed = 2 * regularSpeed / 3;

		// A positive angel wing speed sets both safety speeds; otherwise both use midSpeed.
		if (brd.getAwSpeed() > 0) {
			safetySpeed = brd.getAwSpeed();
			safetySpeedAw = brd.getAwSpeed();
		} else {
			safetySpeed = midSpeed;
			safetySpeedAw = midSpeed;
		}

		defaultSpeed = regularSpeed;

		baseZ = brd.getPosition()[2] - brd.getBottom().valueAt(0);

		// Top Z values count down from this height.
		topZ = cutHeight - baseZ;

		// Slope for rotated top machining!
		double[] topA = brd.getFirstStrut();
		double[] topB = brd.getSecondStrut();
		firstX = topA[0];
		tailGap = firstX - xOffsetBot;
		// Angle of the line between the two struts, in X and Z.
		double angle = Math.atan2(topB[2] - topA[2], topB[0] - firstX);
		sinSlope = Math.sin(angle);

		// Angle of the board bottom between the two strut X positions, both converted to board X
		// by subtracting xOffsetBot.
		sinSlopeB = Math.sin(Math.atan2(brd.getBottomAt(topB[0] - xOffsetBot) - brd.getBottomAt(tailGap), topB[0] - firstX));

		// Bottom Z origin: the cut height less the first strut's Z and the board's bottom and
		// thickness at the first strut.
		baseOffset = cutHeight - (topA[2] + brd.getBottom().valueAt(tailGap) + brd.getThicknessAt(tailGap));
	}

	/**
	 * Z at gets center z compensated for the rotation of the axes.
	 * 
	 * @param axisX the axis x
	 * @return the z
	 */
	public double topZAt(double axisX) {
		// Example: baseZ 2, bottom 1 at X 50, halfTail 100 and sinRot 0.01 give 2 + 1 + (-50 ×
		// 0.01) = 2.5.
		return baseZ + machine.getBottom().valueAt(axisX) + ((axisX - halfTail) * sinRot);
	}

	public double botZAt(double axisX) {
		// Same as topZAt, plus the board thickness at axisX.
		return baseZ + machine.getBottom().valueAt(axisX) + machine.getThicknessAt(axisX) + ((axisX - halfTail) * sinRot);
	}

	/**
	 * Writes the actuator positions and the heights at them.
	 * 
	 * @param writer the writer
	 * @param topSide the top side; zero heights are written
	 * @param raw true if raw output, nothing is written
	 */
	private void writeActuators(GCodeWriter writer, boolean topSide, boolean raw) {
		// For the bottom, writes heights at the actuator X, rail X and rail Z positions, each
		// converted to board X. Positions outside the board stay 0. Each height is cutHeight less
		// baseOffset less the slope-corrected bottom, the same formula as writeSide's reference
		// heights. The positions are then listed scaled by 10, like the other comment values.
		if (raw) {
			return;
		}
		if (topSide) {
			emitVector(writer, 0.0, 0.0, 0.0);
			return;
		}
		double[] xs = new double[3];
		xs[0] = machine.getActuatorX();
		xs[1] = machine.getRailX();
		xs[2] = machine.getRailZ();
		double[] ns = new double[3];
		for (int i = 0; i < xs.length; i++) {
			double x = xs[i] - xOffset;
			if (x < 0 || x > machine.getLength()) {
				continue; // Still zero
			}
			double y = machine.getBottomAt(x);
			double yOff = y - sinSlope * (x - tailGap) - sinSlopeB * (x - tailGap);
			double za = cutHeight - baseOffset - yOff;
			ns[i] = za;
		}
		emitVector(writer, ns[0], ns[1], ns[2]);
		emitNamed(writer, "actuator X's: " + (xs[0] * 10.0) + ", " + (xs[1] * 10.0) + ", " + (xs[2] * 10.0) + ", ");
	}

	/**
	 * Writes the bottom tail chop moves.
	 * 
	 * @param writer the writer
	 */
	private void writeBottomTailChop(GCodeWriter writer) {
		// Skipped in compact mode. Reads the other board's span and thickness 0.5 inside the tail.
		// The head plunges 4 below the chop height, rises 3 above it plus the thickness, sweeps
		// sideways to 60% of the span each way when that span exceeds 3, then drops back to the
		// chop height. The speed rises from a sixth to half of bottomSpeed along the way.
		if (useCompactFormat) {
			return;
		}
		emitNamedIfEnabled(writer, " Bottom Tail Chop ");

		Board other = machine.getOtherBoard();
		double xIn = xOffset - machine.getTailStop()[0] + 0.5;
		double overhang = other.getSpanAt(xIn);
		double boardY = other.getThicknessAt(xIn);
		// With an offset tail, the chop moves back by the tail margin and half the cutter width,
		// then forward by tailChopOffset.
		double xChop = useOffsetTail ? xOffset - topTailMargin - cutterWidth / 2.0 + tailChopOffset : xOffset;
		double zOffset = baseOffset - bladeRadius + machine.getBottom().valueAt(0) + sinSlopeB * (tailGap) + sinSlope * (tailGap);
		emitPoint(writer, xChop, 0, zOffset - 4.0);
		emitModeCode(writer, bottomSpeed / 6);
		double zLift = zOffset + 3.0 + boardY;
		emitPoint(writer, xChop, 0, zLift);
		emitModeCode(writer, bottomSpeed / 3);
		if (overhang > 3) {
			emitPoint(writer, xChop, overhang * .6, zLift);
			emitPoint(writer, xChop, -overhang * .6, zLift);
			emitPoint(writer, xChop, 0, zLift);
		}
		emitModeCode(writer, bottomSpeed / 2);
		emitPoint(writer, xChop, 0, zOffset);
	}

	private void writeFileHeader(GCodeWriter writer, File outputFile, boolean topSide, Board brd, ShapeType type) {
		// Writes the header block: version, creator tag, time, side, the output name with the
		// writer's output, and the blank file split into folder and name.
		NumberFormat.getNumberInstance().setMaximumFractionDigits(3);

		DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date today = new Date();

		String divider = "-----------------------------------------------";

		String prefix = "    ";

		emitNamed(writer, divider);
		emitNamed(writer, "Aku Shaper v." + VersionInfo.getFullVersionWithDate());
		emitNamed(writer, "G-Code created by: " + version);
		emitNamed(writer, "Date : " + formatter.format(today));
		emitNamed(writer, "Description : Cut " + (topSide ? "Top" : "Bottom") + " of board ");
		emitNamed(writer, "G-Code File : " + outputFile.getName() + writer.getOutput());
		File file = new File(brd.getBlankFile());
		emitNamed(writer, "Blank File Folder: : " + file.getParent());
		emitNamed(writer, "Blank File : : " + file.getName());
		emitNamed(writer, divider);
	}

	/**
	 * Writes the parameter block through emitNamedIfEnabled. Lengths are scaled by 10 to match the
	 * mm units line; angles are written as they are.
	 */
	private void writeMachineParams(GCodeWriter writer, File outputFile, boolean topSide, Board brd, ShapeType type) {
		String divider = "-----------------------------------------------";
		String prefix = "    ";

		double scale = 10.0;
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);

		emitNamedIfEnabled(writer, "File Comment Units:  : mm.");
		emitNamedIfEnabled(writer, "Machine Parameters");

		emitNamedIfEnabled(writer, prefix + "Controller: " + type.toString());
		emitNamedIfEnabled(writer, prefix + "Cutter Diameter: " + brd.getCutterDiameter() * scale);
		emitNamedIfEnabled(writer, prefix + "Tail Stop : " + nf.format(brd.getTailStop()[0] * scale));
		emitNamedIfEnabled(writer, prefix + "Machine Coord of Board Tail : " + nf.format(xOffset * scale));
		double xb = xOffset - brd.getTailStop()[0];
		emitNamedIfEnabled(writer, prefix + "Board Tail x in blank : " + nf.format(xb * scale));

		emitNamedIfEnabled(writer, "Stringer");
		emitNamedIfEnabled(writer, prefix + "DoubleCut Stringer : " + brd.isDoubleCutStringer());
		emitNamedIfEnabled(writer, "AngleWings");
		emitNamedIfEnabled(writer, prefix + "Nose Wings : " + brd.isNoseAngelWings() + ", Tail Wings : " + brd.isTailAngelWings());

		emitNamedIfEnabled(writer, prefix + "Angle Wing Angle : " + brd.getAngelWingAngle());
		emitNamedIfEnabled(writer, prefix + "Angle Wing Distance : " + brd.getAngelWingDistance() * scale);
		emitNamedIfEnabled(writer, prefix + "Safety Angle : " + brd.getSafetyAngle());

		// These lines show the top-side indices.
		emitNamedIfEnabled(writer, prefix + "Index of first Angel Wing Angle cut : " + indexAWTop);
		emitNamedIfEnabled(writer, prefix + "Index of first Safety Angle cut : " + indexSafetyTop);

		emitNamedIfEnabled(writer, "Rails");
		double rTheta = brd.getRailStartAngle();
		emitNamedIfEnabled(writer, prefix + "Rail Start angle : " + rTheta);
		emitNamedIfEnabled(writer, prefix + "Rail Top End angle : " + brd.getTopAngle());
		emitNamedIfEnabled(writer, prefix + "Rail Bottom End angle : " + brd.getBottomAngle());

		emitNamedIfEnabled(writer, "Number of Cuts");
		int tCuts = brd.getTopCuts();
		int tRailCuts = brd.getTopShoulderCuts();
		emitNamedIfEnabled(writer, prefix + "Top cuts: " + tCuts + ", Top Rail cuts: " + tRailCuts);

		int bCuts = brd.getBottomCuts();
		int bRailCuts = brd.getBotRailCuts();
		emitNamedIfEnabled(writer, prefix + "Bottom cuts: " + bCuts + ", Bottom Rail cuts: " + bRailCuts);
		emitNamedIfEnabled(writer, divider);
	}

	/**
	 * Writes cut 0, the right-side stringer cut, from tail to nose. On the top it then adds the
	 * nose cut, and for a double cut it runs the same points back from nose to tail. The speed
	 * starts at a quarter and changes at multiples of doRows counted from each end.
	 */
	private void writeCuts(GCodeWriter writer, boolean topSide, boolean doubleCut) {
		writeDoubleCutComment(writer, topSide, doubleCut);
		int speed = topSide ? topSpeed : bottomSpeed;
		emitModeCode(writer, speed / 4);

		double extraZ = doubleCut ? -.5 : 0;
		double extraY = 0;
		if (ShaperWindow.traceInfo) {
			ShaperApp.logger.info("doubleCut: " + doubleCut);
			ShaperApp.logger.info("machine.getDblCutTopZ(): " + machine.getDblCutTopZ());
		}
		// Licensed double cuts take their Y shift and Z drop from the board; otherwise a double
		// cut drops Z by 0.5.
		if (doubleCut && ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT)) {
			if (topSide) {
				extraZ = -machine.getDblCutTopZ();
				extraY = machine.getDblCutTopY();
			} else {
				extraZ = -machine.getDblCutBotZ();
				extraY = machine.getDblCutBotY();
			}
		}
		double baseHeight = topSide ? machine.getTopCutOffset() : machine.getBottomCutOffset();

		// Top cuts are built with no end margin, and the field is restored right after the build.
		double savedEndMargin = endMargin;
		if (topSide) {
			endMargin = 0;
		}
		// extraBottomMargin becomes the nose-end override, which shortens this cut.
		List<double[]> pts = buildCutWithMargins(0, topSide, true, 0.0, 0.0, 0.0, extraBottomMargin);
		endMargin = savedEndMargin;

		double lastX = machine.getLength();
		int pointCount = pts.size();

		// Later cuts link to this one.
		prevCuts = pts;
		// doRows is 6% of the board length. Example: length 200 gives 12, so the speed changes at
		// points 12, 24 and, on the bottom, 36, and again 36, 24 and 12 points before the end.
		int doRows = (int) (lastX * 2 * 0.03);
		for (int i = 0; i < pointCount; i++) {
			double x = pts.get(i)[0];
			double y = pts.get(i)[1];
			double z = pts.get(i)[2];
			y += extraY;
			z += extraZ;
			z += baseHeight;

			// Compact rows go out unshifted; only plain points get the double-cut and base
			// offsets.
			if (useCompactFormat) {
				emitArray(writer, Arrays.copyOf(pts.get(i), pts.get(i).length));
			} else {
				emitPoint(writer, x, y, z);
			}

			// Changes based on count.
			if (i == doRows) {
				emitModeCode(writer, (topSide ? speed : speed));
			}
			if (i == 2 * doRows) {
				emitModeCode(writer, (topSide ? speed : speed));
			}
			if (i == 3 * doRows && !topSide) {
				emitModeCode(writer, (topSide ? speed : speed));
			}
			if (i == pointCount - 3 * doRows && !topSide) {
				emitModeCode(writer, (3 * speed / 4));
			}

			if (i == pointCount - 2 * doRows) {
				emitModeCode(writer, topSide ? 3 * speed / 4 : speed / 2);
			}
			if (i == pointCount - doRows) {
				emitModeCode(writer, topSide ? speed / 2 : speed / 4);
			}
		}

		// The nose cut is skipped when extraBottomMargin is positive.
		if (topSide && !(extraBottomMargin > 0)) {
			writeNoseCut(writer, pts);
		}

		writer.startProgram();

		if (doubleCut) {
			emitNamedIfEnabled(writer, cutLabel(0, activePoints[1].length, topSide, true, true, true));

			writeDoubleCutComment(writer, topSide, doubleCut);
			// The return pass speed is the board's bottom rail start on both sides, or the side
			// speed when that is not positive.
			int firstDblSpeed = topSide ? machine.getBottomRailStart() : machine.getBottomRailStart();
			if (firstDblSpeed <= 0) {
				firstDblSpeed = speed;
			}
			emitModeCode(writer, firstDblSpeed / 4);

			// The return pass walks the same points backwards without the double-cut and base
			// offsets, so the speed checks fire from the nose end first.
			for (int i = pointCount - 1; i >= 0; i--) {
				double x = pts.get(i)[0];
				double y = pts.get(i)[1];
				double z = pts.get(i)[2];

				if (useCompactFormat) {
					emitArray(writer, Arrays.copyOf(pts.get(i), pts.get(i).length));
				} else {
					emitPoint(writer, x, y, z);
				}

				// Changes based on count.
				if (i == doRows) {
					emitModeCode(writer, (topSide ? firstDblSpeed : firstDblSpeed));
				}
				if (i == 2 * doRows) {
					emitModeCode(writer, (topSide ? firstDblSpeed : firstDblSpeed));
				}
				if (i == 3 * doRows && !topSide) {
					emitModeCode(writer, (topSide ? firstDblSpeed : firstDblSpeed));
				}
				if (i == pointCount - 3 * doRows && !topSide) {
					emitModeCode(writer, (3 * firstDblSpeed / 4));
				}

				if (i == pointCount - 2 * doRows) {
					emitModeCode(writer, topSide ? 3 * firstDblSpeed / 4 : firstDblSpeed / 2);
				}
				if (i == pointCount - doRows) {
					emitModeCode(writer, topSide ? firstDblSpeed / 2 : firstDblSpeed / 4);
				}
			}
			writer.startProgram();
		}
	}

	/**
	 * write comment for cut.
	 * 
	 * @param writer the writer
	 * @param topSide the top side
	 * @param doubleCut the double cut
	 */
	private void writeDoubleCutComment(GCodeWriter writer, boolean topSide, boolean doubleCut) {
		if (doubleCut) {
			emitNamedIfEnabled(writer, "   Double Cut Y =" + (topSide ? machine.getDblCutTopY() : machine.getDblCutBotY())
					+ " Double Cut Z = " + (topSide ? machine.getDblCutTopZ() : machine.getDblCutBotZ()) + "");
		}
	}

	/**
	 * With debugging on, every cut also writes its Y, Z and angle samples to the _y, _z and _th
	 * .dat files beside the output.
	 */
	@Override
	public void setDebugging(boolean on) {
		// The sample lists are recreated only here, so each debug file holds every sample taken
		// since the last call.
		super.setDebugging(on);
		debugDump = on;
		yPoints = new ArrayList<double[]>();
		zPoints = new ArrayList<double[]>();
		thetaPoints = new ArrayList<double[]>();
	}

	/**
	 * Write.
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void write() throws IOException {
		// Writes the top side only.
		writeSide(true);
	}

	@Override
	public void writeSide(boolean topSide) throws IOException {
		// Compact output uses the prefix unchanged; otherwise _top or _bot is appended.
		File outputFile = new File(filePrefix);
		if (!useCompactFormat) {
			String abbrev = topSide ? "_top" : "_bot";
			String outputFilename = filePrefix + abbrev;
			outputFile = new File(outputFilename);
		}
		writeSide(outputFile, topSide);
	}

	/**
	 * Write config for Top or Bottom of Board.
	 * 
	 * @param outputFile the outputFile
	 * @param topSide true if top
	 * @throws IOException if something is wrong with the disk
	 */
	public void writeSide(File outputFile, boolean topSide) throws IOException {
		// The header reads this file's name.
		this.outputFile = outputFile;
		ShapeType type = ShapeType.byName(machine.getControllerName());
		controllerType = type.getCode();

		emitComments = ShaperApp.isLicensed(FeatureFlag.DNC_COMMENTS);

		// Every cut built below reads activePoints, so it must be chosen first.
		if (topSide) {
			activePoints = topPoints;
		} else {
			activePoints = botPoints;
		}
		// The bottom starts 0.05 from the tail. A licensed top recomputes its margin, while an
		// unlicensed top keeps the value last set.
		if (!topSide) {
			topTailMargin = 0.05;
		}
		if (topSide && ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL)) {
			topTailMargin = calcTopTailMargin();

			if (ShaperWindow.traceInfo) {
				ShaperApp.logger.info("calcTopTailMargin:" + topTailMargin);
			}
		}

		GCodeWriter writer = null;

		try {
			ShaperApp.registry.isRegistered();
			// The finally block closes the writer, whatever happens below.
			writer = new DncWriter(outputFile);
			writeFileHeader(writer, outputFile, topSide, machine, type);
			emitComments = ShaperApp.isLicensed(FeatureFlag.DNC_COMMENTS);
			writeMachineParams(writer, outputFile, topSide, machine, type);
			writeActuators(writer, topSide, useCompactFormat);

			// Reference heights: cutHeight less baseOffset less the slope-corrected bottom, at the
			// nose, tail and middle. Values are scaled by 10 and rounded to 0.01, so 3.4567 prints
			// as 34.57.
			double x = machine.getLength() + cutterWidth;
			double baseY1 = machine.getBottomAt(machine.getLength() - cutterWidth / 2) - sinSlope * (x - tailGap) - sinSlopeB * (x - tailGap);
			double baseZ1 = cutHeight - baseOffset - baseY1;
			emitNamed(writer, "Bottom cut, nose down to base: ");
			emitNamed(writer, (Math.round(baseZ1 * 1000.0) / 100.0) + "mm");

			x = 0;
			double baseY = machine.getBottomAt(0.1) - sinSlope * (x - tailGap) - sinSlopeB * (x - tailGap);
			double baseZ = cutHeight - baseOffset - baseY;
			emitNamed(writer, "Bottom cut, tail down to base: ");
			emitNamed(writer, (Math.round(baseZ * 1000.0) / 100.0) + "mm");

			x = machine.getLength() / 2.0;
			baseY = machine.getBottomAt(x) - sinSlope * (x - tailGap) - sinSlopeB * (x - tailGap);
			baseZ = cutHeight - baseOffset - baseY;
			emitNamed(writer, "bottom cut, middle down to base: ");
			emitNamed(writer, (Math.round(baseZ * 1000.0) / 100.0) + "mm at x = " + Math.round(x * 1000.0) / 100.0 + "mm");

			// With a second board, also reports the stringer drill height at the midpoint between
			// the struts.
			if (machine.getOtherBoard() != null) {
				double stringerTopA = machine.getFirstStrut()[0] - xOffset;
				double stringerTopB = machine.getSecondStrut()[0] - xOffset;
				double stringerBotA = machine.getOtherBoard().getBottom().valueAt(stringerTopA);
				double stringerBotB = machine.getOtherBoard().getBottom().valueAt(stringerTopB);
				x = (stringerTopA + stringerTopB) / 2.0;
				double botY = machine.getOtherBoard().getBottom().valueAt(x);
				double topY = (machine.getFirstStrut()[2] + machine.getSecondStrut()[2]) / 2.0;
				double stringerBot = (stringerBotA + stringerBotB) / 2.0;
				double stringerCenter = topY - stringerBot; // relative to 0
				double drillY = botY + stringerCenter; // relative to 0
				emitNamed(writer, "top cut, middle down to base: ");
				emitNamed(writer, (Math.round(drillY * 1000.0) / 100.0) + "mm at x = " + Math.round(x * 1000.0) / 100.0 + "mm");
			}

			if (!useCompactFormat) {
				writer.endProgram();
			}

			// The default speed and the spindle start come before the first move.
			emitModeCode(writer, defaultSpeed);
			if (spindleOn && !useCompactFormat) {
				writer.writeLine("M3"); // Turn on spindle
			}
			if (!useCompactFormat) {
				// The top waits tailOffset short of its start margin; the bottom waits at the
				// board tail.
				if (topSide) {
					emitPoint(writer, xOffset + topTailMargin - tailOffset, 0, 0);
				} else {
					emitPoint(writer, xOffset, 0, 0);
				}
			}

			if (spindleOn && !useCompactFormat) {
				emitNamedIfEnabled(writer, " set line interpolation and mm mode");
				writer.writeLine("G1 G21");
			}

			if (topSide) {
				// deltaTop is the deck height at the start margin. The top tail chop goes 3 past
				// the Z at which the blade touches there.
				double deltaTop = machine.getBottom().valueAt(topTailMargin) + machine.getThicknessAt(topTailMargin);

				if (!useCompactFormat) {
					emitNamedIfEnabled(writer, "Start Top Tail Chop Cut");
					emitPoint(writer, xOffset + topTailMargin - tailOffset, 0, topZ - (deltaTop + bladeRadius) - 3);
					emitNamedIfEnabled(writer, "End Top Tail Chop Cut");
				}
			} else {
				if (!useCompactFormat) {
					emitNamedIfEnabled(writer, "Start Bottom Tail Chop Cut");
					// The bottom tail chop goes to 6 below the base touch height at the tail, then
					// to 3 above it, then settles onto it.
					double tailClean = useOffsetTail ? xOffset - topTailMargin - cutterWidth / 2 : xOffset;
					emitPoint(writer, tailClean, 0, baseOffset - bladeRadius - 6 + machine.getBottom().valueAt(0)
							+ sinSlopeB * (tailGap) + sinSlope * (tailGap));
					emitModeCode(writer, bottomSpeed / 6);
					emitPoint(writer, tailClean, 0, baseOffset - bladeRadius + 3 + machine.getBottom().valueAt(0)
							+ sinSlopeB * (tailGap) + sinSlope * (tailGap));
					emitModeCode(writer, 133);
					emitPoint(writer, tailClean, 0, baseOffset - bladeRadius + machine.getBottom().valueAt(0) + sinSlopeB * (tailGap) + sinSlope * (tailGap));
					emitNamedIfEnabled(writer, "End Bottom Tail Chop Cut");
				}
			}

			// Cut count per slice, taken from slice 1.
			int rows = activePoints[1].length;
			emitModeCode(writer, topSide ? topSpeed : bottomSpeed / 2);
			boolean rightEdge = true;
			// Top double cuts need the EPS_DOUBLE_CUT licence.
			boolean doubleCut = machine.isDoubleCutStringer();
			if (!ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT) && topSide) {
				doubleCut = false;
			}
			// There is no previous cut yet for this pass.
			prevCuts = null;
			boolean lastCut = false;

			// Top and bottom will both get the same first cut.
			emitNamedIfEnabled(writer, cutLabel(0, rows, topSide, rightEdge, lastCut, false));
			writeCuts(writer, topSide, doubleCut);
			// Direction of the next cut. writeCuts ends at the nose, or back at the tail after a
			// double cut, so the next cut starts forward only after a double cut. Every later cut
			// flips it.
			boolean useReplay = doubleCut;
			emitModeCode(writer, regularSpeed);

			if (reverseCuts) {
				for (int i = rows - 1; i > 0; i--) {
					emitNamedIfEnabled(writer, cutLabel(i, rows, topSide, useReplay, lastCut, false));
					emitModeCode(writer, midSpeed);
					writeCut(i, writer, topSide, useReplay, true);
					writer.startProgram();
					useReplay = !useReplay;
					if (topSide && i == topSurfaceCuts - 2) {
						emitModeCode(writer, regularSpeed);
					}
				}
			}

			int bottomCutsThreshold = machine.getBottomCuts();
			boolean changedBottom = false;
			// Right-side cuts 1 to rows-1. With feature 17, the bottom switches to safetySpeed
			// once at the bottom cut count. The top switches to safetySpeedAw after cut
			// topSurfaceCuts-2.
			for (int i = 1; i < rows; i++) {
				if (i == bottomCutsThreshold) {
					if (ShaperApp.hasFeature("17") && !topSide && !changedBottom) {
						emitModeCode(writer, safetySpeed);
						changedBottom = true;
					}
				}
				emitNamedIfEnabled(writer, cutLabel(i, rows, topSide, useReplay, lastCut, false));
				writeCut(i, writer, topSide, useReplay, true);
				writer.startProgram();
				useReplay = !useReplay;
				if (topSide && i == topSurfaceCuts - 2) {
					emitModeCode(writer, safetySpeedAw);
				}
			}

			// Controller mode 1 adds three top passes over the last cut, lowered by 0.7, 1.4 and
			// 2.1.
			if (topSide && controllerMode == 1) {
				for (int i = 1; i < 4; i++) {
					if (ShaperWindow.traceHere) {
						writer.writeLine("here1");
					}
					writeCutDetail(rows - 1, writer, topSide, useReplay, true, 0, 0.7 * i, false, false, true);
					writer.startProgram();
					useReplay = !useReplay;
				}

			}

			// Controller mode 1 adds one bottom pass over the last cut, shifted 1.5 in Y.
			if (!topSide && controllerMode == 1) {
				if (ShaperWindow.traceHere) {
					writer.writeLine("here2");
				}
				writeCutDetail(rows - 1, writer, topSide, useReplay, true, 1.5, 0, false, false, true);
				writer.startProgram();
				useReplay = !useReplay;
			}
			// writeTailRailCuts writes only when its stringer argument is set on a mode 3 bottom,
			// and it returns the next direction.
			if (!tailOver90 && !noseOver90) {
				useReplay = writeTailRailCuts(topSide, writer, rows, useReplay, false);
			}

			if (!ShaperApp.registry.isRegistered()) {
				emitInt(writer, 5);
				emitInt(writer, 6);
				emitModeCode(writer, regularSpeed);
			}
			writer.startProgram();

			// Return back out on original trajectory.
			double returnToBase = topSide ? xOffset : xOffsetBot;

			double overhang = -1;
			// useReplay true means the last cut ran in reverse and ended at its recorded start;
			// otherwise it ended at surfaceX, curY and curZ. On a side whose end angle is over 90,
			// the head first moves out past the overhang plus the radius plus 3 at cutting depth,
			// then lifts.
			if (useReplay) {
				if ((tailOver90 && topSide) || (noseOver90 && !topSide)) {
					overhang = machine.getSpanAt(topStartX - returnToBase);
					emitPoint(writer, topStartX, -(overhang + bladeRadius + 3), topStartZ);
					emitPoint(writer, topStartX, -(overhang + bladeRadius + 3), 0);
					emitPoint(writer, returnToBase + topTailMargin, -(overhang + bladeRadius), 0);
				} else {
					emitPoint(writer, returnToBase + topTailMargin, topStartY, 0);
				}
			} else {
				if ((tailOver90 && topSide) || (noseOver90 && !topSide)) {
					overhang = machine.getSpanAt(surfaceX - returnToBase);
					emitPoint(writer, surfaceX, -(overhang + bladeRadius + 3), curZ);
					emitPoint(writer, surfaceX, -(overhang + bladeRadius + 3), 0);
				} else {
					emitPoint(writer, surfaceX, curY, 0);
				}
			}

			if (!ShaperApp.registry.isRegistered()) {
				emitInt(writer, 5);
				emitInt(writer, 4);
				emitInt(writer, 3);
			}
			writer.startProgram();

			// Back to the tail at Y and Z 0 before the second pass.
			emitPoint(writer, returnToBase + topTailMargin, 0, 0);

			// Second pass: every cut from 0 on the left side (positive Y), starting forward with
			// no previous cut.
			boolean replayCut = true;
			prevCuts = null;
			boolean lastFlag = true;

			changedBottom = false;
			for (int i = 0; i < rows; i++) {
				if (i == bottomCutsThreshold) {
					if (ShaperApp.hasFeature("17") && !topSide && !changedBottom) {
						emitModeCode(writer, safetySpeed);
						changedBottom = true;
					}
				}
				emitNamedIfEnabled(writer, cutLabel(i, rows, topSide, replayCut, lastFlag, false));
				writeCut(i, writer, topSide, replayCut, false);
				writer.startProgram();
				replayCut = !replayCut;

				if (topSide && i == topSurfaceCuts - 2) {
					emitModeCode(writer, safetySpeedAw);
				}
			}
			emitNamedIfEnabled(writer, "Regular Speed");
			emitModeCode(writer, regularSpeed);

			// Same controller mode 1 extra passes, now on the left side.
			if (topSide && controllerMode == 1) {
				if (ShaperWindow.traceHere) {
					writer.writeLine("here7");
				}
				for (int i = 1; i < 4; i++) {
					writeCutDetail(rows - 1, writer, topSide, replayCut, false, 0, .7 * i, false, false, true);
					writer.startProgram();
					replayCut = !replayCut;
				}
			}
			if (!topSide && controllerMode == 1) {
				if (ShaperWindow.traceHere) {
					writer.writeLine("here8");
				}
				writeCutDetail(rows - 1, writer, topSide, replayCut, false, 1.5, 0, false, false, true);
				writer.startProgram();
				replayCut = !replayCut;
			}
			// Retract from last cut to min y (0)
			double xCmd1 = replayCut ? topStartX : surfaceX;
			double yCmd = replayCut ? topStartY : curY;
			double zCmd = 0;
			if ((tailOver90 && topSide) || (noseOver90 && !topSide)) {
				overhang = machine.getSpanAt(xCmd1 - returnToBase);
				yCmd = overhang + bladeRadius + 3;
				zCmd = replayCut ? topStartZ : curZ;
			}
			emitPoint(writer, xCmd1, yCmd, zCmd);
			if ((tailOver90 && topSide) || (noseOver90 && !topSide)) {
				emitPoint(writer, xCmd1, yCmd, 0);
			}

			writeExtras(writer, topSide, machine);

			emitHeaderFlag(writer, spindleOn);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Writes each entry of extraCutList in order, for the top side only.
	 */
	protected void writeExtras(GCodeWriter writer, boolean topSide, Board board) {
		if (topSide) {
			int n = extraCutList.size();
			for (int i = 0; i < n; i++) {
				extraCutList.get(i).writeGcode(writer);
			}
		}
	}

	/**
	 * Bottom side in mode 3 only. Writes two passes over the last cut on the left side, the second
	 * in the opposite direction. Without rails, the first pass is shifted 0.5 in Y and the second
	 * is a rail cut. With rails, the passes use clearanceB 0.01 and then -1. After two flips, the
	 * returned direction equals the one passed in.
	 */
	private boolean writeNoseRailCuts(boolean topSide, GCodeWriter writer, int rows, boolean replayCut) {
		if (!topSide && controllerMode == 3) {
			if (railsDisabled) {
				if (ShaperWindow.traceHere) {
					writer.writeLine("here9");
				}
				// Back off and lift.
				writeCutDetail(rows - 1, writer, topSide, replayCut, false, .5, 0, false, false, true);
				writer.startProgram();
				boolean nextForward = !replayCut;

				writeCutDetail(rows - 1, writer, topSide, nextForward, false, 0, 0, false, true, true);
				writer.startProgram();
				replayCut = !nextForward;
			} else {
				if (ShaperWindow.traceHere) {
					writer.writeLine("here10");
				}
				writeCutDetail(rows - 1, writer, topSide, replayCut, false, 0, 0.01, false, false, true);
				writer.startProgram();
				boolean nextForward = !replayCut;

				writeCutDetail(rows - 1, writer, topSide, nextForward, false, 0, -1, false, false, true);
				writer.startProgram();
				replayCut = !nextForward;
			}
		}
		return replayCut;
	}

	/**
	 * The same two passes as writeNoseRailCuts, but on the right side, and only when stringer is
	 * set.
	 */
	private boolean writeTailRailCuts(boolean topSide, GCodeWriter writer, int rows, boolean replayCut, boolean stringer) {
		if (stringer && !topSide && controllerMode == 3) {
			if (railsDisabled) {
				if (ShaperWindow.traceHere) {
					writer.writeLine("here3");
				}
				// Back off and lift.
				writeCutDetail(rows - 1, writer, topSide, replayCut, true, .5, 0, false, false, true);
				writer.startProgram();
				boolean nextForward = !replayCut;

				if (ShaperWindow.traceHere) {
					writer.writeLine("here4");
				}
				writeCutDetail(rows - 1, writer, topSide, nextForward, true, 0, 0, false, true, true);
				writer.startProgram();
				replayCut = !nextForward;
			} else {
				if (ShaperWindow.traceHere) {
					writer.writeLine("here5");
				}
				writeCutDetail(rows - 1, writer, topSide, replayCut, true, 0, 0.01, false, false, true);
				writer.startProgram();
				boolean nextForward = !replayCut;

				writeCutDetail(rows - 1, writer, topSide, nextForward, true, 0, -1, false, false, true);
				writer.startProgram();
				replayCut = !nextForward;
			}
		}
		return replayCut;
	}

	/**
	 * Writes the nose cut after the last top point.
	 * 
	 * @param writer the writer
	 * @param pts the pts
	 */
	private void writeNoseCut(GCodeWriter writer, List<double[]> pts) {
		emitNamedIfEnabled(writer, "Nose Cut ");
		int ps = pts.size();
		double dx = pts.get(ps - 1)[0] - pts.get(ps - 2)[0];
		double dz = pts.get(ps - 1)[2] - pts.get(ps - 2)[2];

		emitPoint(writer, surfaceXEnd + dx, 0, pts.get(ps - 1)[2] + dz);
		// Slow down on descent
		emitModeCode(writer, noseCutSpeed);

		double noseFlyX = xOffset + machine.getLength() + cutterWidth / 2;
		double noseFlyZb = cutterWidth / 2;
		double noseDownZ = curZ - noseFlyZb;
		emitPoint(writer, surfaceXEnd + dx, 0, noseDownZ);
		emitPoint(writer, noseFlyX, 0, noseDownZ);
		emitPoint(writer, noseFlyX, 0, noseDownZ + 3);
		emitPoint(writer, noseFlyX, 0, noseDownZ);
		emitPoint(writer, surfaceXEnd, 0, noseDownZ);
	}

	/**
	 * write a regular cut.
	 * 
	 * @param cn the cut number
	 * @param writer the writer
	 * @param topSide the top side
	 * @param forward the output direction
	 * @param isRight the side of the board
	 */
	private void writeCut(int cn, GCodeWriter writer, boolean topSide, boolean forward, boolean isRight) {
		// Plain cut with no clearances, built through buildCutWithMargins.
		writeCutDetail(cn, writer, topSide, forward, isRight, 0, 0, false, false, false);
	}

	/**
	 * write a regular cut.
	 * 
	 * @param cn the cut number
	 * @param writer the writer
	 * @param topSide the top side
	 * @param forward the output direction
	 * @param isRight the side of the board
	 */
	private void writeCutDetail(int cn, GCodeWriter writer, boolean topSide, boolean forward, boolean isRight, double extraStartCl,
			double extraEndHt, boolean botOutlineCut, boolean railCut, boolean irregular) {
		int cuts;
		if (topSide) {
			cuts = machine.getTopCuts();
		} else {
			cuts = machine.getBottomCuts();
		}
		if (ShaperWindow.traceHere) {
			lastCut = cn;
		}
		if (ShaperWindow.traceHere) {
			writer.writeLine("; cut = " + cn + ", botOutlineCut: " + botOutlineCut);
		}

		boolean transitionEnding = false;
		boolean transitionFinal = false;

		boolean at45 = false;
		boolean past45 = false;
		boolean at60 = false;
		boolean past60 = false;
		boolean at90 = false;
		boolean past90 = false;
		boolean atSafety = false;
		boolean pastSafety = false;
		boolean atAW = false;
		boolean pastAW = false;

		// Bottom flags need rails. Without feature 17, a transition begins three cuts before the
		// bottom surface plus rail count. Example: counts 10 and 4 make cut 11 the transition
		// ending, and cuts 11 onward transition cuts. With feature 17, the bottom angle indices
		// are used instead.
		if (!topSide && !railsDisabled) {
			if (!ShaperApp.hasFeature("17")) {
				int nextTopCut = bottomSurfaceCuts + bottomRailCuts;
				transitionEnding = cn == nextTopCut - 3;
				transitionFinal = cn >= nextTopCut - 3;
			} else {
				// Irregular passes clear the at flags but keep the past flags.
				at45 = cn == index45Bot && !irregular;
				past45 = cn >= index45Bot;
				at60 = cn == index60Bot && !irregular;
				past60 = cn >= index60Bot;
				at90 = cn == index90Bot && !irregular;
				past90 = cn >= index90Bot;
				atSafety = cn == indexSafetyBot && !irregular;
				pastSafety = cn >= indexSafetyBot;
				atAW = cn == indexAWBot && !irregular;
				pastAW = cn >= indexAWBot;
			}
		}

		if (topSide) {
			if (ShaperWindow.traceInfo) {
				ShaperApp.logger.info("cut = " + cn + " index45deg = " + index45Top + " index60deg = " + index60Top + " index90deg = " + index90Top
						+ " indexSafetyAngle = " + indexSafetyTop + " indexAWAngle = " + indexAWTop);
			}

			// The top angle flags apply whether or not rails are set.
			at45 = cn == index45Top && !irregular;
			past45 = cn >= index45Top;
			at60 = cn == index60Top && !irregular;
			past60 = cn >= index60Top;
			at90 = cn == index90Top && !irregular;
			past90 = cn >= index90Top;
			atSafety = cn == indexSafetyTop && !irregular;
			pastSafety = cn >= indexSafetyTop;
			atAW = cn == indexAWTop && !irregular;
			pastAW = cn >= indexAWTop;
		}

		// toeCl delays the start at the tail, and heelCl sets the end zone before the nose. Later
		// rules overwrite earlier ones.
		double toeCl = 0;
		double heelCl = 0;

		// Transition cuts get 3% of the length at both ends, 6 for length 200. The transition
		// ending cut keeps full length at the end where it starts.
		if (transitionFinal) {
			toeCl = 0.03 * machine.getLength();
			heelCl = toeCl;
			if (transitionEnding) {
				if (forward) {
					toeCl = 0;
				} else {
					heelCl = 0;
				}
			}
		}
		double angleDelta = angleWingDistance;
		// Past the angel wing index and the safety index, both ends get the wing distance. Past
		// the angel wing index but before safety, only the allowed ends get it.
		if (pastAW) {
			if (pastSafety) {
				toeCl = angleDelta;
				heelCl = toeCl;
			} else {
				toeCl = allowTailCut ? angleWingDistance : 0;
				heelCl = allowNoseCut ? angleWingDistance : 0;
			}
		}
		// At the safety index, the starting end is set again from its permission flag.
		if (atSafety) {
			if (forward) {
				toeCl = allowTailCut ? angleWingDistance : 0;
			} else {
				heelCl = allowNoseCut ? angleWingDistance : 0;
			}
		}

		// At the angel wing index, the starting end runs full length.
		if (atAW) {
			if (forward) {
				toeCl = 0;
			} else {
				heelCl = 0;
			}
		}

		// A positive extraBottomMargin sets the minimum nose-end clearance.
		if (extraBottomMargin > 0) {
			heelCl = Math.max(extraBottomMargin, heelCl);
		}

		List<double[]> pts;
		// Builder chosen by cut type. Each one receives toeCl and heelCl as the start delay and
		// the end zone.
		if (botOutlineCut) {
			pts = buildCut(cn, topSide, isRight, toeCl, heelCl);
		} else if (railCut) {
			pts = buildRailCut(cn, topSide, isRight, toeCl, heelCl);
		} else {
			pts = buildCutWithMargins(cn, topSide, isRight, extraStartCl, extraEndHt, toeCl, heelCl);
		}

		// Any linking point from adjustShortCut is written before this cut's points.
		if (smoothFirst) {
			padCutList(pts, forward);
		} else if (transitionFinal && !transitionEnding) {
			adjustShortCut(pts, writer, forward);
		} else if (past45 && !at45) {
			adjustShortCut(pts, writer, forward);
		} else if (prevCuts != null && cn > 0 && extraBottomMargin > 0) {
			adjustShortCut(pts, writer, forward);
		}
		// The next cut links to this one.
		prevCuts = pts;

		int l = pts.size();
		// Debug files are rewritten for each cut number.
		if (debugDump) {
			GCodeWriter debugWriter = null;
			try {
				boolean registeredDebug = ShaperApp.registry.isRegistered();
				debugWriter = new DncWriter(new File(filePrefix + "_y" + cn + ".dat"), spindleOn, registeredDebug);
				for (double[] piece : yPoints) {
					debugWriter.writeLine("" + piece[0] + ", " + piece[1]);
				}
				debugWriter.close();
				debugWriter = new DncWriter(new File(filePrefix + "_z" + cn + ".dat"), spindleOn, registeredDebug);
				for (double[] piece : zPoints) {
					debugWriter.writeLine("" + piece[0] + ", " + piece[1]);
				}
				debugWriter.close();
				debugWriter = new DncWriter(new File(filePrefix + "_th" + cn + ".dat"), spindleOn, registeredDebug);
				for (double[] piece : thetaPoints) {
					debugWriter.writeLine("" + piece[0] + ", " + piece[1]);
				}
				debugWriter.close();
			} catch (IOException ioe) {
				ShaperApp.logError(ioe);
				ioe.printStackTrace();
			} finally {
				if (debugWriter != null) {
					debugWriter.close();
					debugWriter = null;
				}
			}

		}

		// Forward runs from tail to nose. Reverse emits the same points backwards, so any back-off
		// point comes last.
		if (forward) {
			for (int i = 0; i < l; i++) {
				double[] srcPt = pts.get(i);
				emitArray(writer, srcPt);
			}
		} else {
			for (int i = l - 1; i >= 0; i--) {
				double[] srcPt = pts.get(i);
				emitArray(writer, srcPt);
			}
		}
	}

	/**
	 * Trace flags for debugging output.
	 */
	protected static class ShaperWindow {
		/**
		 * traceCuts widens top rows, and traceShape bottom rows, to twelve values. traceHere adds
		 * marker lines and records cut numbers. traceInfo gates the info logging.
		 */
		static boolean traceCuts = false;
		static boolean traceShape = false;
		static boolean traceHere = false;
		static boolean traceInfo = false;

		static void enableTrace() {
			traceCuts = true;
			traceShape = true;
			traceHere = true;
			traceInfo = true;
		}

		/**
		 * Called from MachineWriter's static initializer.
		 */
		static void disableTrace() {
			traceCuts = false;
			traceShape = false;
			traceHere = false;
			traceInfo = false;
		}

	}
}
