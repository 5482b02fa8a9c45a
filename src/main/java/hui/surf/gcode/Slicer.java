package hui.surf.gcode;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Contours;
import hui.surf.bezier.Interpolant;
import hui.surf.bezier.PolySpline;
import hui.surf.bezier.Slice;
import hui.surf.editor.VersionInfo;
import hui.surf.interp.BiCubicSurface2;
import hui.surf.interp.PathSource;
import hui.surf.interp.PiecewiseSurface;
import hui.surf.machine.CsvOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The cut generator behind Make File ("MachineWriter10"). From the options it takes the board,
 * builds the contour of every slice (one row per pass around the cross section), joins the rows of
 * all slices into passes along the board, and writes each side through the writer the options' output
 * type selects.
 * <p>
 * The passes are kept in board coordinates (x from the tail, y out from the stringer, z up from the
 * bottom), for the positive y half, top passes first (stringer pass first, rail last), then the bottom
 * passes. The machine file cuts the negative half first, then the positive half.
 */
public class Slicer extends Machine {

	/**
	 * Stored into the inherited version string, which identifies this writer's output.
	 */
	public static final String VERSION_NAME = "MachineWriter10";
	public static final String DNC_EXTENSION = ".dnc";
	public static final String PLT_EXTENSION = ".plt";

	/**
	 * The points of one pass.
	 */
	public static class PointList {
		public List<double[]> points;

		public PointList(List<double[]> points) {
			this.points = points;
		}
	}

	/**
	 * The options the slicer was made with.
	 */
	protected CsvOptions settings;

	protected double bladeRadius;
	protected double cutterWidth;
	/** machine X of the board tail, top and bottom cuts */
	protected double xOffset, xOffsetBot;
	/** machine Z of board height 0 on the top cut, and its reference on the bottom cut */
	protected double topZ, baseOffset;
	protected double baseZ, halfTail;
	protected double sinRot, sinSlope, sinSlopeB, tailGap;
	/** material past the end of the blank that the nose ends of the passes leave uncut */
	protected double extraBottomMargin;

	private double[] stations;
	private double[][][] topTable, bottomTable;
	private List<CuttingPaths> passes;
	private int topPassCount;
	private int indexAWTop, indexSafetyTop, indexAWBot, indexSafetyBot, index45Top, index45Bot;
	private double minX, maxX;
	private double concavityStart;
	private SpeedOverrides speedOverrides;
	private BiCubicSurface2 surface;

	// speed of the passes and count of points while a side is written
	private int currentSpeed;
	private int pointsWritten;

	/**
	 * Builds the contours and passes of the options' board.
	 * 
	 * @param options the board (back machine) and how to cut it
	 * @throws ContourException if a slice cannot be contoured
	 */
	public Slicer(CsvOptions options) throws ContourException {
		settings = options;
		// Set before any header is built, because buildHeader prints it.
		version = VERSION_NAME;
		machine = options.getBackMachine();
		// Must run before buildCutData: it recalculates the board and sets the speeds used by the
		// angel wing overrides below.
		setup(machine);
		useCompactFormat = options.isGenerateCsv();

		List<double[][][]> tables = buildCutData(machine);
		topTable = tables.get(0);
		bottomTable = tables.get(1);
		// Must run before buildPasses, because trimFor reads the angle rows found here.
		findAngleRows();
		buildPasses();

		double limit = new ConcavityCorrector(machine).findTailLimit();
		concavityStart = limit;

		double[][] wing = options.getAngelWing();
		if (wing != null && wing.length > 0) {
			// Each region's third value is truncated to int. The largest, never below
			// regularSpeed, is passed on.
			int top = regularSpeed;
			for (double[] region : wing) {
				top = Math.max(top, (int) region[2]);
			}
			speedOverrides = new SpeedOverrides(regularSpeed, top, wing);
		}
	}

	/**
	 * Sets the machine parameters from the board.
	 */
	private void setup(Board brd) {
		brd.recalculate();
		applyControllerParams(getControllerType(brd));

		cutterWidth = brd.getCutterThickness();
		if (cutterWidth == 0) {
			// A cutter thickness of zero falls back to 0.8.
			cutterWidth = 0.8;
		}
		if (brd.boardTop != null) {
			// Without a board top, cutHeight keeps its inherited value.
			cutHeight = brd.boardTop[2];
		}
		bladeRadius = brd.getCutterDiameter() / 2.0;
		sinRot = Math.sin(-brd.getRotation());
		xOffset = brd.getPosition()[0];
		// The bottom cut places the tail one cutter width further along than the top cut.
		xOffsetBot = xOffset + cutterWidth;
		halfTail = brd.tailSpan / 2.0;

		double inBlank = xOffset - brd.getTailStop()[0];
		if (brd.getBlankLength() > 0 && brd.tailSpan + inBlank > brd.getBlankLength()) {
			// Example: tail span 200, tail 10 into the blank, blank length 205 gives a margin of
			// 5. With no blank length the margin stays 0.
			extraBottomMargin = brd.tailSpan + inBlank - brd.getBlankLength();
		}

		// A zero board speed keeps the inherited default.
		if (brd.getTopSpeed() != 0) {
			topSpeed = brd.getTopSpeed();
		}
		if (brd.getBottomSpeed() != 0) {
			bottomSpeed = brd.getBottomSpeed();
		}
		if (brd.getRegularSpeed() != 0) {
			regularSpeed = brd.getRegularSpeed();
		}
		// Integer division: regularSpeed 100 gives 66.
		midSpeed = 2 * regularSpeed / 3;
		if (brd.getAwSpeed() > 0) {
			safetySpeed = brd.getAwSpeed();
			safetySpeedAw = brd.getAwSpeed();
		} else {
			safetySpeed = midSpeed;
			safetySpeedAw = midSpeed;
		}
		defaultSpeed = regularSpeed;

		// The origin is the bottom at the tail; topZ is the distance from the board top Z down
		// to it.
		baseZ = brd.getPosition()[2] - brd.getBottom().valueAt(0);
		topZ = cutHeight - baseZ;

		// The bottom cut rests on the struts, so it is levelled along their slope and the slope of
		// the bottom between them, about the first strut.
		double[] a = brd.getFirstStrut();
		double[] b = brd.getSecondStrut();
		// Distance from the bottom cut's tail to the first strut.
		tailGap = a[0] - xOffsetBot;
		sinSlope = Math.sin(Math.atan2(b[2] - a[2], b[0] - a[0]));
		// Slope of the bottom between the strut x's, measured from the bottom tail.
		sinSlopeB = Math.sin(Math.atan2(brd.getBottomAt(b[0] - xOffsetBot) - brd.getBottomAt(tailGap), b[0] - a[0]));
		// Machine Z of board height 0 on the bottom cut, taken where the first strut touches.
		baseOffset = cutHeight - (a[2] + brd.getBottom().valueAt(tailGap) + brd.getThicknessAt(tailGap));
	}

	/**
	 * Computes the top and bottom contour points of every slice: [0] is the top and [1] the
	 * bottom, each [slice][row][4] with the cutter offset (y, z) and the surface point (y, z).
	 */
	protected ArrayList<double[][][]> buildCutData(Board board) throws ContourException {
		ArrayList<double[][][]> list = new ArrayList<double[][][]>();
		Contours track = new Contours(board, board.getCutterDiameter() / 2);
		double[][][] top = new double[board.getSlices().size()][][];
		double[][][] bot = new double[board.getSlices().size()][][];
		int index = 0;
		for (Slice slice : board.getSlices()) {
			// Entries follow getSlices order, so index i of both tables is station i.
			top[index] = track.makeContourFromAngles(slice).getPoints();
			bot[index] = track.makeBotContour(slice).getPoints();
			index++;
		}
		list.add(top);
		list.add(bot);
		return list;
	}

	/**
	 * The contour tables of the board: [0] top, [1] bottom, each [slice][row][4].
	 */
	public List<double[][][]> computePaths(Board board) throws ContourException {
		return buildCutData(board);
	}

	/**
	 * The first rows at which any slice reaches the angel wing, safety and 45 degree angles.
	 */
	private void findAngleRows() {
		// Angles are rounded to whole degrees.
		int aw = Math.round((float) machine.getAngelWingAngle());
		int safety = Math.round((float) machine.getSafetyAngle());
		// 1000000 means the angle is never reached, so trimFor trims no row by it.
		indexAWTop = indexSafetyTop = indexAWBot = indexSafetyBot = index45Top = index45Bot = 1000000;
		List<Slice> slices = machine.getSlices();
		for (int i = 0; i < slices.size(); i++) {
			// Empty slices do not count.
			if (slices.get(i).isEmpty()) {
				continue;
			}
			indexAWTop = Math.min(indexAWTop, findCutIndex(topTable[i], aw, true));
			indexSafetyTop = Math.min(indexSafetyTop, findCutIndex(topTable[i], safety, true));
			index45Top = Math.min(index45Top, findCutIndex(topTable[i], 45, true));
			indexAWBot = Math.min(indexAWBot, findCutIndex(bottomTable[i], aw, false));
			indexSafetyBot = Math.min(indexSafetyBot, findCutIndex(bottomTable[i], safety, false));
			index45Bot = Math.min(index45Bot, findCutIndex(bottomTable[i], 45, false));
		}
	}

	/**
	 * Joins the rows of the slices into passes: every top row, then every bottom row.
	 */
	private void buildPasses() {
		List<Slice> slices = machine.getSlices();
		stations = new double[slices.size()];
		for (int i = 0; i < stations.length; i++) {
			stations[i] = slices.get(i).getX2();
		}
		if (emitDebug) {
			dumpCutTable(topTable, slices, "Top contours");
			dumpCutTable(bottomTable, slices, "Bottom contours");
		}
		passes = new ArrayList<CuttingPaths>();
		minX = Double.MAX_VALUE;
		maxX = -Double.MAX_VALUE;
		// The row count comes from the first slice. A slice with fewer rows repeats its last row
		// (see buildPass).
		int topRows = topTable[0].length;
		for (int r = 0; r < topRows; r++) {
			passes.add(buildPass(topTable, r, true));
		}
		// Passes before this index are top passes; the rest are bottom passes.
		topPassCount = passes.size();
		int bottomRows = bottomTable[0].length;
		for (int r = 0; r < bottomRows; r++) {
			passes.add(buildPass(bottomTable, r, false));
		}
	}

	/**
	 * Follows one contour row from the tail to the nose. At each station the row's surface point
	 * is kept as a fraction of the half width and of the thickness, and its cutter angle; splines
	 * through the slices give them at any x.
	 */
	private CuttingPaths buildPass(double[][][] table, int row, boolean top) {
		Board b = machine;
		int n = stations.length;
		double[] yFrac = new double[n];
		double[] zFrac = new double[n];
		double[] theta = new double[n];
		for (int i = 0; i < n; i++) {
			double span = b.getSpanAt(stations[i]);
			double thick = b.getThicknessAt(stations[i]);
			// Rows past the end of a slice's contour take its last row.
			double[] p = table[i][Math.min(row, table[i].length - 1)];
			// End slices and slices with no width or thickness are left at 0 here and filled in
			// below.
			if (span == 0 || thick == 0 || i == 0 || i == n - 1) {
				continue;
			}
			yFrac[i] = p[2] / span;
			zFrac[i] = p[3] / thick;
			theta[i] = Math.atan2(p[1], p[0]);
		}
		// The end slices take the values of their neighbours, as do slices with no extent.
		for (int i = 1; i < n; i++) {
			if (b.getSpanAt(stations[i]) == 0 || b.getThicknessAt(stations[i]) == 0) {
				yFrac[i] = yFrac[i - 1];
				zFrac[i] = zFrac[i - 1];
				theta[i] = theta[i - 1];
			}
		}
		yFrac[0] = yFrac[1];
		zFrac[0] = zFrac[1];
		theta[0] = theta[1];
		yFrac[n - 1] = yFrac[n - 2];
		zFrac[n - 1] = zFrac[n - 2];
		theta[n - 1] = theta[n - 2];

		Interpolant ySpline = new PolySpline(stations, yFrac);
		Interpolant zSpline = new PolySpline(stations, zFrac);
		Interpolant angleSpline = new PolySpline(stations, theta);

		double[] trim = trimFor(row, top);
		double length = b.getLength();
		// The bottom starts 0.05 past the first station.
		double x = stations[0] + (top ? tailMarginTop() : 0.05) + trim[0];
		double end = length - trim[1];
		double tab = top ? 0.0 : settings.getTabThickness();
		CutPath blade = new CutPath(bladeRadius, cutterWidth);
		CuttingPaths pass = new CuttingPaths();
		double px = x, py = 0.0, pz = 0.0;
		boolean first = true;
		while (x <= end) {
			// The fractions are scaled by the width and thickness at x, so the pass follows the
			// outline between stations.
			double yS = ySpline.evaluate(x) * b.getSpanAt(x);
			double zS = b.getBottomAt(x) + zSpline.evaluate(x) * b.getThicknessAt(x);
			double angle = angleSpline.evaluate(x);
			double dy = bladeRadius * Math.cos(angle);
			double dz = bladeRadius * Math.sin(angle);
			double[] hull = { x, yS, zS };
			double[] cutting = { x, yS, zS + tab };
			double[] correction = { 0.0, dy, dz };
			// Near the ends of the bottom the blade must not cross the centre line; it stays on it.
			if (!top && (x < 10.0 || x > length - 10.0) && yS + dy < 0.0) {
				correction[1] = -yS;
				correction[2] = -Math.sqrt(Math.max(0.0, bladeRadius * bladeRadius - yS * yS));
			}
			// The first point has no previous point to correct against.
			double[] adjust = first ? new double[] { 0.0, 0.0 } : blade.correct(x - px, yS - py, zS - pz, angle);
			double[] edge = { adjust[0], adjust[1] * Math.cos(angle), adjust[1] * Math.sin(angle) };
			double[] center = { x + edge[0], yS + correction[1] + edge[1], zS + tab + correction[2] + edge[2] };
			pass.addPointFull(hull, cutting, cutting, correction, edge, machinePoint(top, center, 1), b.getSpanAt(x));
			// minX and maxX cover top and bottom passes together.
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			px = x;
			py = yS;
			pz = zS;
			first = false;
			x += stepAt(x, length);
		}
		return pass;
	}

	/**
	 * @return the x step of the tail, middle or nose region
	 */
	private double stepAt(double x, double length) {
		// Below tailDeltaX the step is tailDeltaY; within middleDeltaX of the nose it is
		// noseDeltaY.
		if (x < tailDeltaX) {
			return tailDeltaY;
		} else if (x > length - middleDeltaX) {
			return noseDeltaY;
		}
		return middleDeltaY;
	}

	/**
	 * The top starts where the outline reaches 0.8 with the one millimetre tail feature, else half
	 * a centimetre from the tail.
	 */
	private double tailMarginTop() {
		return ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? findSpacing(machine, 0.8) : 0.5;
	}

	/**
	 * How far a pass stops short of the tail and of the nose: passes past the angel wing angle stop
	 * the angel wing distance short where the angel wings are cut, passes past the safety angle at
	 * both ends; with a hard rail the bottom rail passes end at the nose slice.
	 * 
	 * @return {tail trim, nose trim}
	 */
	private double[] trimFor(int row, boolean top) {
		double d = machine.getAngelWingDistance();
		int aw = top ? indexAWTop : indexAWBot;
		int safety = top ? indexSafetyTop : indexSafetyBot;
		double tailTrim = 0.0, noseTrim = 0.0;
		// Rows strictly past the angel wing row are trimmed. From the safety row on both ends are
		// trimmed; before it, only the ends the options cut wings on.
		if (row > aw) {
			if (row >= safety) {
				tailTrim = d;
				noseTrim = d;
			} else {
				tailTrim = settings.isTail() ? d : 0.0;
				noseTrim = settings.isNose() ? d : 0.0;
			}
		}
		// With a hard rail, bottom rows past the bottom cut count end at the second-to-last slice.
		if (!top && settings.isHardRail() && row > machine.getBottomCuts()) {
			List<Slice> slices = machine.getSlices();
			double noseSlice = slices.get(slices.size() - 2).getX2();
			noseTrim = Math.max(noseTrim, machine.getLength() - noseSlice);
		}
		// The blank margin applies to top and bottom rows alike.
		noseTrim = Math.max(noseTrim, extraBottomMargin);
		return new double[] { tailTrim, noseTrim };
	}

	/**
	 * Maps a cutter centre in board coordinates to the machine: the top cut is measured down from
	 * the cut height and corrected for the board's pitch; the bottom cut lies on the struts.
	 * 
	 * @param sign 1 for the positive half, -1 for the negative half
	 */
	private double[] machinePoint(boolean top, double[] c, int sign) {
		if (top) {
			// Top Z is measured down from topZ, with the pitch added along x.
			return new double[] { xOffset + c[0], sign * c[1], topZ - (c[2] + sinRot * c[0]) };
		}
		// No levelling at x = tailGap, where the first strut is.
		double level = (sinSlope + sinSlopeB) * (c[0] - tailGap);
		return new double[] { xOffsetBot + c[0], sign * c[1], baseOffset + c[2] - level };
	}

	/**
	 * @return the cutter centre of point i of a pass in machine coordinates
	 */
	private double[] machinePoint(CuttingPaths pass, int i, boolean top, int sign) {
		return machinePoint(top, pass.getCutterCenter(i), sign);
	}

	/**
	 * One component of every pass, top passes first.
	 */
	public PathSet getPaths(PathComponent component) {
		return new PathSet(passes, component);
	}

	/**
	 * @return the smallest x of the pass points
	 */
	public double getMinX() {
		return minX;
	}

	/**
	 * @return the largest x of the pass points
	 */
	public double getMaxX() {
		return maxX;
	}

	/**
	 * @return where the bottom concave near the tail gets too tight for the blade, or -1 when it
	 *         never does
	 */
	public double getConcavityStart() {
		return concavityStart;
	}

	/**
	 * The hull as a bicubic surface over the slice stations (u) and the contour rows (v): the top
	 * rows from the stringer to the rail, then the bottom rows from the rail to the stringer. The
	 * components are x, y over the half width and height over the thickness.
	 */
	public BiCubicSurface2 getSurface() {
		// Built once and cached, so later board changes do not reach it.
		if (surface == null) {
			double[][][] grid = hullGrid();
			surface = new BiCubicSurface2(grid[0][0], grid[0][1], grid[1], grid[2], grid[3], machine.getOutline(),
					machine.getBottom(), machine.getDeck(), true, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
		}
		return surface;
	}

	/**
	 * The same hull grid as getSurface, as a path source for the fin boxes.
	 */
	protected PathSource createPathSource() {
		double[][][] grid = hullGrid();
		return new PiecewiseSurface(grid[0][0], grid[0][1], grid[1], grid[2], grid[3], machine.getOutline(),
				machine.getBottom(), machine.getDeck(), true, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
	}

	/**
	 * @return {{us, vs}}, then the x, y-fraction and z-fraction grids [u][v]
	 */
	private double[][][] hullGrid() {
		List<Integer> keep = new ArrayList<Integer>();
		for (int i = 0; i < stations.length; i++) {
			// Only strictly increasing stations are kept; repeats keep their first. Example: 0, 5,
			// 5, 9 keeps indices 0, 1, 3.
			if (keep.isEmpty() || stations[i] > stations[keep.get(keep.size() - 1)]) {
				keep.add(i);
			}
		}
		int topRows = topTable[0].length;
		int rows = topRows + bottomTable[0].length;
		double[] us = new double[keep.size()];
		double[] vs = new double[rows];
		for (int j = 0; j < rows; j++) {
			vs[j] = j;
		}
		double[][] xs = new double[us.length][rows];
		double[][] ys = new double[us.length][rows];
		double[][] zs = new double[us.length][rows];
		for (int k = 0; k < us.length; k++) {
			int i = keep.get(k);
			us[k] = stations[i];
			double span = machine.getSpanAt(us[k]);
			double thick = machine.getThicknessAt(us[k]);
			for (int j = 0; j < rows; j++) {
				// Bottom rows are reversed so v runs from the stringer over the rail and back.
				// Example: 3 top and 3 bottom rows, v 3 is bottom row 2 and v 5 is bottom row 0.
				double[] p = j < topRows ? topTable[i][j] : bottomTable[i][rows - 1 - j];
				xs[k][j] = us[k];
				if (span == 0 || thick == 0) {
					// A station with no extent repeats the previous column; the first such station
					// gets 0.
					ys[k][j] = k > 0 ? ys[k - 1][j] : 0.0;
					zs[k][j] = k > 0 ? zs[k - 1][j] : 0.0;
				} else {
					ys[k][j] = p[2] / span;
					zs[k][j] = p[3] / thick;
				}
			}
		}
		// The tail station has no extent; it takes the fractions of the next one.
		if (us.length > 1) {
			// Cloned so rows 0 and 1 are separate arrays.
			ys[0] = ys[1].clone();
			zs[0] = zs[1].clone();
		}
		return new double[][][] { { us, vs }, xs, ys, zs };
	}

	/**
	 * @return machine X of the board tail on the bottom cut, where the fin boxes are cut
	 */
	protected double getFinX() {
		return xOffsetBot;
	}

	/**
	 * @return machine Z of board height 0 on the bottom cut
	 */
	protected double getFinZ() {
		return baseOffset;
	}

	/**
	 * @return machine X of the board tail on the top cut, where the flip assist notches are cut
	 */
	protected double getNotchX() {
		return xOffset;
	}

	/**
	 * @return machine Z of board height 0 on the top cut
	 */
	protected double getNotchZ() {
		return topZ;
	}

	/**
	 * @return the pitch of the board on the top cut, radians
	 */
	protected double getTopThickness() {
		// Since sinRot is sin(-rotation), this gives -rotation for rotations within ±90 degrees.
		return Math.asin(sinRot);
	}

	/**
	 * @return the pitch of the board on the bottom cut, the strut slope and the bottom slope
	 *         between the struts, radians
	 */
	protected double getBottomThickness() {
		return Math.asin(sinSlope) + Math.asin(sinSlopeB);
	}

	/**
	 * @return the height of the deck at x in the blank, about the middle of the tail span
	 */
	protected double topHeight(double x) {
		return baseZ + machine.getBottom().valueAt(x) + machine.getThicknessAt(x) + (x - halfTail) * sinRot;
	}

	/**
	 * @return the height of the bottom at x in the blank, about the middle of the tail span
	 */
	protected double bottomHeight(double x) {
		return baseZ + machine.getBottom().valueAt(x) + (x - halfTail) * sinRot;
	}

	/**
	 * The header of a cutting file, one line per row.
	 */
	public String buildHeader(File file, boolean topSide, Board board) {
		String s = ShaperApp.LINE_SEPARATOR;
		String divider = "-----------------------------------------------";
		DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		File blank = new File(board.getBlankFile());
		return divider + s
				+ "Aku Shaper v." + VersionInfo.getFullVersionWithDate() + s
				+ "G-Code created by: " + version + s
				+ "Date : " + formatter.format(new Date()) + s
				+ "Description : Cut " + (topSide ? "Top" : "Bottom") + " of board " + board.getName() + s
				+ "G-Code File : " + file.getName() + s
				+ "Blank File Folder: : " + blank.getParent() + s
				+ "Blank File : : " + blank.getName() + s
				+ divider;
	}

	/**
	 * Writes the preamble of a cutting file: the machine parameters as comments, the actuator
	 * heights of the bottom cut, the spindle start and the line and millimetre modes.
	 */
	public void writeSetup(GCodeWriter writer, File file, boolean topSide, Board board, ShapeType type) {
		String prefix = "    ";
		// Board values are multiplied by 10 to match the mm label.
		double scale = 10.0;
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);

		emitNamedIfEnabled(writer, "File Comment Units:  : mm.");
		emitNamedIfEnabled(writer, "Machine Parameters");
		emitNamedIfEnabled(writer, prefix + "Controller: " + type.toString());
		emitNamedIfEnabled(writer, prefix + "Cutter Diameter: " + nf.format(board.getCutterDiameter() * scale));
		emitNamedIfEnabled(writer, prefix + "Tail Stop : " + nf.format(board.getTailStop()[0] * scale));
		emitNamedIfEnabled(writer, prefix + "Machine Coord of Board Tail : " + nf.format(xOffset * scale));
		emitNamedIfEnabled(writer, prefix + "Board Tail x in blank : " + nf.format((xOffset - board.getTailStop()[0]) * scale));
		emitNamedIfEnabled(writer, "Stringer");
		emitNamedIfEnabled(writer, prefix + "DoubleCut Stringer : " + board.isDoubleCutStringer());
		emitNamedIfEnabled(writer, "AngleWings");
		emitNamedIfEnabled(writer, prefix + "Nose Wings : " + board.isNoseAngelWings() + ", Tail Wings : " + board.isTailAngelWings());
		emitNamedIfEnabled(writer, prefix + "Angle Wing Angle : " + board.getAngelWingAngle());
		emitNamedIfEnabled(writer, prefix + "Angle Wing Distance : " + nf.format(board.getAngelWingDistance() * scale));
		emitNamedIfEnabled(writer, prefix + "Safety Angle : " + board.getSafetyAngle());
		emitNamedIfEnabled(writer, prefix + "Index of first Angel Wing Angle cut : " + (topSide ? indexAWTop : indexAWBot));
		emitNamedIfEnabled(writer, prefix + "Index of first Safety Angle cut : " + (topSide ? indexSafetyTop : indexSafetyBot));
		emitNamedIfEnabled(writer, "Rails");
		emitNamedIfEnabled(writer, prefix + "Rail Start angle : " + board.getRailStartAngle());
		emitNamedIfEnabled(writer, prefix + "Rail Top End angle : " + board.getTopAngle());
		emitNamedIfEnabled(writer, prefix + "Rail Bottom End angle : " + board.getBottomAngle());
		emitNamedIfEnabled(writer, "Number of Cuts");
		emitNamedIfEnabled(writer, prefix + "Top cuts: " + board.getTopCuts() + ", Top Rail cuts: " + board.getTopShoulderCuts());
		emitNamedIfEnabled(writer, prefix + "Bottom cuts: " + board.getBottomCuts() + ", Bottom Rail cuts: " + board.getBotRailCuts());

		// The actuators under the blank are set to the heights of the bottom at their X.
		double[] xs = { board.getFirstActuatorX(), board.getSecondActuatorX(), board.getThirdActuatorX() };
		double[] heights = new double[3];
		// Heights stay 0 on the top side and for actuators outside the board.
		if (!topSide) {
			for (int i = 0; i < xs.length; i++) {
				double x = xs[i] - xOffsetBot;
				if (x >= 0 && x <= board.getLength()) {
					// Same levelling as the bottom cut in machinePoint.
					heights[i] = baseOffset + board.getBottomAt(x) - (sinSlope + sinSlopeB) * (x - tailGap);
				}
			}
			emitNamedIfEnabled(writer, prefix + "Actuator X's: " + nf.format(xs[0] * scale) + ", "
					+ nf.format(xs[1] * scale) + ", " + nf.format(xs[2] * scale));
		}
		if (!ShaperApp.registry.isMinimalOutput()) {
			emitVector(writer, heights[0], heights[1], heights[2]);
		}

		// Written before the spindle and mode codes, at the start of the program.
		writer.endProgram();
		emitModeCode(writer, defaultSpeed);
		writer.writeLine("M3");
		emitNamedIfEnabled(writer, " set line interpolation and mm mode");
		writer.writeLine("G1 G21");
	}

	/**
	 * Writes one side to the base name of the options plus "_top" or "_bot", or to the output file
	 * when one is set.
	 */
	@Override
	public void writeSide(boolean top) throws IOException {
		String extension = settings.isNewBlade() || useCompactFormat ? DNC_EXTENSION : PLT_EXTENSION;
		File target = outputFile != null ? outputFile
				: new File(settings.getBaseName() + (top ? TOP_SUFFIX : BOTTOM_SUFFIX) + extension);
		ShapeType type = getControllerType(machine);
		// Names need a controller that accepts comments and output that is not minimal; comments
		// also need the licence.
		emitNames = type.supportsComments() && !ShaperApp.registry.isMinimalOutput();
		emitComments = emitNames && ShaperApp.isLicensed(FeatureFlag.DNC_COMMENTS);
		// Reset per side, so the summary counts one side.
		pointsWritten = 0;

		GCodeWriter writer = openOutput(target);
		try {
			if (useCompactFormat) {
				writeRows(writer, top);
			} else {
				writeProgram(writer, target, top, type);
			}
		} finally {
			// Closed even when writing throws.
			writer.close();
		}
		appendOutput("Wrote " + target.getName() + ": " + (top ? topPassCount : passes.size() - topPassCount)
				+ " passes a side, " + pointsWritten + " points." + ShaperApp.LINE_SEPARATOR);
	}

	/**
	 * G-code goes to a DNC writer, which also checks its moves once the program is registered; CSV
	 * to a CSV writer; no output to a sink. Plotter code is written for the older machines.
	 */
	private GCodeWriter openOutput(File target) throws IOException {
		OutputFormat type = settings.getInputType();
		// CSV and null output are picked first, whatever the blade setting.
		if (type == OutputFormat.CSV_FILE) {
			return new CsvBoardWriter(target);
		} else if (type == OutputFormat.NULL_FILE) {
			return new CsvSink();
		} else if (!settings.isNewBlade() && !useCompactFormat) {
			return new PlotterWriter(target);
		} else if (ShaperApp.registry.isRegistered()) {
			return new BoxIntersectionChecker(target);
		}
		return new DncWriter(target);
	}

	/**
	 * The raw rows of every pass of a side: x, cutter y and z, surface y and z, a blank line after
	 * each pass.
	 */
	private void writeRows(GCodeWriter writer, boolean top) {
		int from = top ? 0 : topPassCount;
		int to = top ? topPassCount : passes.size();
		// The negative half comes first when both halves are written.
		int[] signs = settings.isIncludeQuadrants() ? new int[] { -1, 1 } : new int[] { 1 };
		for (int sign : signs) {
			for (int p = from; p < to; p++) {
				CuttingPaths pass = passes.get(p);
				for (int i = 0; i < pass.size(); i++) {
					double[] c = pass.getCutterCenter(i);
					double[] h = pass.getHullPoint(i);
					writer.writeLine(formatRow(new double[] { c[0], sign * c[1], c[2], sign * h[1], h[2] }));
					pointsWritten++;
				}
				writer.startProgram();
			}
		}
	}

	/**
	 * A raw row in the options' units and separator, with or without its x.
	 */
	private String formatRow(double[] row) {
		// Dividing by 2.54 gives inches from centimetres.
		double scale = settings.isDecimalInches() ? 1.0 / 2.54 : 1.0;
		int start = settings.isIncludeX() ? 0 : 1;
		double[] values = new double[row.length - start];
		for (int i = start; i < row.length; i++) {
			values[i - start] = row[i] * scale;
		}
		String line = formatCompact(values);
		// Every comma becomes a tab, including those formatCompact puts between values.
		return settings.isUseTab() ? line.replace(',', '\t') : line;
	}

	/**
	 * The cutting program of a side: header, setup, the approach over the tail, the stringer pass
	 * (and its double cut), the passes of the negative half from the stringer out, back over the
	 * tail, the passes of the positive half, the extra cuts and the end.
	 */
	private void writeProgram(GCodeWriter writer, File target, boolean top, ShapeType type) {
		if (ShaperApp.isLicensed(FeatureFlag.DNC_COMMENTS)) {
			emitNamed(writer, buildHeader(target, top, machine));
		}
		writeSetup(writer, target, top, machine, type);

		int from = top ? 0 : topPassCount;
		int rows = (top ? topPassCount : passes.size()) - from;
		double startX = top ? xOffset + tailMarginTop() - tailOffset : xOffset;
		emitPoint(writer, startX, 0, 0);
		writeTailChop(writer, top);

		boolean tailOver90 = machine.getTopAngle() > 90;
		boolean noseOver90 = machine.getBottomAngle() > 90;
		boolean over90 = top ? tailOver90 : noseOver90;
		// The bottom starts at half speed (integer division).
		emitModeCode(writer, top ? topSpeed : bottomSpeed / 2);

		// The stringer pass, then its double cut going back to the tail; the next pass starts
		// where it ended.
		emitNamedIfEnabled(writer, cutLabel(0, top, -1, true));
		// A double cut leaves the cutter at the tail, so the next pass runs forward; otherwise it
		// ends at the nose and the next pass runs back.
		boolean forward = writeStringerCut(writer, top, passes.get(from));
		writer.startProgram();

		boolean joined = true;
		for (int half = 0; half < 2; half++) {
			int sign = half == 0 ? -1 : 1;
			emitModeCode(writer, regularSpeed);
			// The negative half skips row 0 because the stringer pass has already been cut. The
			// positive half cuts it again.
			for (int r = half == 0 ? 1 : 0; r < rows; r++) {
				emitNamedIfEnabled(writer, cutLabel(r, top, sign, forward));
				// This speed then holds for the rest of the half.
				if (!top && r == machine.getBottomCuts() && ShaperApp.hasFeature("17")) {
					emitModeCode(writer, safetySpeed);
				}
				List<double[]> pts = programPoints(passes.get(from + r), top, sign, forward);
				// After the cutter has returned to the tail there is no join.
				if (joined && !pts.isEmpty()) {
					joinPasses(writer, pts, r > (top ? index45Top : index45Bot));
				}
				writePoints(writer, pts);
				joined = true;
				// Passes alternate direction so each starts where the last ended.
				forward = !forward;
				writer.startProgram();
				// Top rows after this one run at the angel wing safety speed.
				if (top && r == machine.getTopCuts() - 2) {
					emitModeCode(writer, safetySpeedAw);
				}
			}
			if (type.getCode() == 1 && rows > 1) {
				writeFinishingPasses(writer, top, passes.get(from + rows - 1), sign, forward);
			}
			if (half == 0) {
				if (!ShaperApp.registry.isRegistered()) {
					emitMCode(writer, 5);
					emitMCode(writer, 6);
					emitModeCode(writer, regularSpeed);
				}
				// Back out over the tail to start the other half.
				double[] end = getLastPoint();
				// Past 90 degrees the rail is undercut. The cutter first moves out beyond the half
				// width plus blade radius plus 3, then rises. getSpanAt takes board x, so the
				// offset is removed.
				if (over90) {
					double out = machine.getSpanAt(end[0] - (top ? xOffset : xOffsetBot)) + bladeRadius + 3;
					emitPoint(writer, end[0], sign * out, end[2]);
					emitPoint(writer, end[0], sign * out, 0);
				} else {
					emitPoint(writer, end[0], end[1], 0);
				}
				if (!ShaperApp.registry.isRegistered()) {
					emitMCode(writer, 5);
					emitMCode(writer, 4);
					emitMCode(writer, 3);
				}
				writer.startProgram();
				emitPoint(writer, startX, 0, 0);
				joined = false;
				// The positive half starts again from the tail.
				forward = true;
			}
		}
		emitNamedIfEnabled(writer, "Regular Speed");
		emitModeCode(writer, regularSpeed);
		double[] end = getLastPoint();
		emitPoint(writer, end[0], end[1], 0);

		// Flip assist notches on the top, fin boxes on the bottom.
		for (CutStep step : top ? cutList : finList) {
			if (step != null) {
				step.writeGcode(writer);
			}
		}
		emitHeaderFlag(writer, settings.isNewBlade());
	}

	/**
	 * The approach over the tail: the top goes straight down to clear the tail; the bottom chops the
	 * tail first, slowly, from under the bottom.
	 */
	private void writeTailChop(GCodeWriter writer, boolean top) {
		if (top) {
			double margin = tailMarginTop();
			double deck = machine.getBottom().valueAt(margin) + machine.getThicknessAt(margin);
			emitNamedIfEnabled(writer, "Start Top Tail Chop Cut");
			emitPoint(writer, xOffset + margin - tailOffset, 0, topZ - (deck + bladeRadius) - 3);
			emitNamedIfEnabled(writer, "End Top Tail Chop Cut");
		} else {
			double z = baseOffset - bladeRadius + machine.getBottom().valueAt(0) + (sinSlope + sinSlopeB) * tailGap;
			emitNamedIfEnabled(writer, "Start Bottom Tail Chop Cut");
			emitPoint(writer, xOffset, 0, z - 6);
			emitModeCode(writer, bottomSpeed / 6);
			emitPoint(writer, xOffset, 0, z + 3);
			emitModeCode(writer, 133);
			emitPoint(writer, xOffset, 0, z);
			emitNamedIfEnabled(writer, "End Bottom Tail Chop Cut");
		}
	}

	/**
	 * The stringer pass of the negative half at a quarter speed that rises after the tail and falls
	 * before the nose, offset by the cut offset and, when licensed, the double cut; the double cut
	 * then returns along the same points.
	 * 
	 * @return true when the double cut brought the cutter back to the tail
	 */
	private boolean writeStringerCut(GCodeWriter writer, boolean top, CuttingPaths pass) {
		int speed = top ? topSpeed : bottomSpeed;
		boolean doubleCut = machine.isDoubleCutStringer() && ShaperApp.isLicensed(FeatureFlag.EPS_DOUBLE_CUT);
		double extraY = 0, extraZ = 0;
		if (doubleCut) {
			extraY = top ? machine.getDblCutTopY() : machine.getDblCutBotY();
			extraZ = -(top ? machine.getDblCutTopZ() : machine.getDblCutBotZ());
			emitNamedIfEnabled(writer, "   Double Cut Y =" + extraY + " Double Cut Z = " + -extraZ);
		}
		double offset = top ? machine.getTopCutOffset() : machine.getBottomCutOffset();
		List<double[]> pts = programPoints(pass, top, -1, true);
		int count = pts.size();
		// The ramp counts points, not distance. Example: length 180 gives 10. Quarter speed runs
		// to point 10, then full speed; it lowers at count - 20 and again at count - 10.
		int ramp = Math.max(1, (int) (machine.getLength() * 2 * 0.03));
		emitModeCode(writer, speed / 4);
		for (int i = 0; i < count; i++) {
			double[] p = pts.get(i);
			// The cut offset and double cut shift apply going out only. The return run goes over
			// the unshifted points.
			writePoint(writer, new double[] { p[0], p[1] + extraY, p[2] + extraZ + offset });
			if (i == ramp) {
				emitModeCode(writer, speed);
			} else if (i == count - 2 * ramp) {
				emitModeCode(writer, top ? 3 * speed / 4 : speed / 2);
			} else if (i == count - ramp) {
				emitModeCode(writer, top ? speed / 2 : speed / 4);
			}
		}
		if (doubleCut) {
			writer.startProgram();
			emitNamedIfEnabled(writer, cutLabel(0, top, -1, false) + " Stringer Double Cut");
			int returnSpeed = machine.getDoubleCutReturnSpeed() > 0 ? machine.getDoubleCutReturnSpeed() : speed;
			emitModeCode(writer, returnSpeed);
			for (int i = count - 1; i >= 0; i--) {
				writePoint(writer, pts.get(i));
			}
		}
		return doubleCut;
	}

	/**
	 * Controllers of mode 1 finish with the last row again: the top three times, each 0.7 lower, the
	 * bottom once, backed off 1.5 to the side.
	 */
	private void writeFinishingPasses(GCodeWriter writer, boolean top, CuttingPaths pass, int sign, boolean forward) {
		int count = top ? 3 : 1;
		for (int k = 1; k <= count; k++) {
			// Fresh points each time, so the offsets do not pile up: 0.7, 1.4, 2.1.
			List<double[]> pts = programPoints(pass, top, sign, forward);
			for (double[] p : pts) {
				if (top) {
					p[2] += 0.7 * k;
				} else {
					p[1] += sign * 1.5;
				}
			}
			emitNamedIfEnabled(writer, "Finishing cut " + k);
			writePoints(writer, pts);
			writer.startProgram();
			forward = !forward;
		}
	}

	/**
	 * The machine points of a pass for one half, in the order they are cut, with the entry point
	 * backed off along the first segment (by at most 0.4 sideways on the top).
	 */
	private List<double[]> programPoints(CuttingPaths pass, boolean top, int sign, boolean forward) {
		int n = pass.size();
		List<double[]> pts = new ArrayList<double[]>(n + 1);
		for (int i = 0; i < n; i++) {
			pts.add(machinePoint(pass, i, top, sign));
		}
		if (n > 1) {
			double[] a = pts.get(0);
			double[] b = pts.get(1);
			double dzdx = (b[2] - a[2]) / (b[0] - a[0]);
			double dydx = (b[1] - a[1]) / (b[0] - a[0]);
			double factor = 1;
			// Caps the sideways back-off at 0.4. Example: a sideways run of 1.0 over tailOffset
			// gives factor 0.4.
			if (top && Math.abs(dydx * tailOffset) > 0.4) {
				factor = 0.4 / Math.abs(dydx * tailOffset);
			}
			double[] back = { a[0] - factor * tailOffset, a[1] - factor * dydx * tailOffset, a[2] - factor * dzdx * tailOffset };
			// On the top the entry point is added only when the pass starts near the top start;
			// the bottom always gets one.
			if (!top || a[0] < xOffset + tailMarginTop() + tailOffset) {
				pts.add(0, back);
			}
		}
		// Reversed after the entry point is added, so a reverse pass ends on the backed-off point.
		if (!forward) {
			Collections.reverse(pts);
		}
		return pts;
	}

	/**
	 * Moves from the end of one pass to the start of the next in two steps, changing first the axis
	 * that keeps the cutter in the cut: with smoothing the new pass starts level with the old end,
	 * otherwise past 45 degrees a corner point is added.
	 */
	private void joinPasses(GCodeWriter writer, List<double[]> next, boolean steep) {
		double[] u = getLastPoint();
		double[] v = next.get(0);
		if (settings.isSmoothing()) {
			double[] level = { v[0], u[1], u[2] };
			// These points go into the pass list, so writePoints writes and counts them.
			next.add(0, level);
			next.add(1, new double[] { v[0], v[1], u[2] });
		} else if (steep) {
			for (double[] corner : blendPoints(u, v)) {
				writePoint(writer, corner);
			}
		}
	}

	private void writePoints(GCodeWriter writer, List<double[]> pts) {
		for (int i = 0; i < pts.size(); i++) {
			writePoint(writer, pts.get(i));
		}
	}

	/**
	 * Writes an M code; minimal output leaves out M4 and the codes above 5.
	 */
	private void emitMCode(GCodeWriter writer, int code) {
		// For example, the M6 and M4 written around the return over the tail.
		if (!(ShaperApp.registry.isMinimalOutput() && (code == 4 || code > 5))) {
			emitInt(writer, code);
		}
	}

	/**
	 * Sets the feed speed the passes run at; the angel wing regions may slow it down.
	 */
	@Override
	protected void emitModeCode(GCodeWriter writer, int code) {
		// Remembers the pass speed, so writePoint can go back to it after an angel wing region.
		currentSpeed = code;
		super.emitModeCode(writer, code);
	}

	/**
	 * Writes one machine point, slowing down in the angel wing regions of the options and back to
	 * the speed of the pass after them.
	 */
	private void writePoint(GCodeWriter writer, double[] p) {
		if (speedOverrides != null) {
			int speed = speedOverrides.updateSpeed(currentSpeed, p[0]);
			if (speed != controllerMode) {
				// Written through super so currentSpeed keeps the pass speed.
				super.emitModeCode(writer, speed);
			}
		}
		emitArray(writer, p);
		pointsWritten++;
	}

	/**
	 * @param sign -1 for the negative half, 1 for the positive half
	 */
	private String cutLabel(int row, boolean top, int sign, boolean forward) {
		int surfaceCuts = top ? machine.getTopCuts() : machine.getBottomCuts();
		int railCuts = top ? machine.getTopShoulderCuts() : machine.getBotRailCuts();
		StringBuilder sb = new StringBuilder();
		sb.append(top ? " Top " : " Bottom ");
		// The negative half is labelled Right.
		sb.append(sign < 0 ? " Right " : " Left ");
		sb.append(" Cut " + row);
		if (row == 0) {
			sb.append(" Stringer Cut");
		} else if (row <= surfaceCuts) {
			sb.append(" : Surface cut #" + row + " / " + surfaceCuts);
		} else {
			sb.append(" : Rail cut #" + (row - surfaceCuts) + " / " + railCuts);
		}
		sb.append(forward ? " fwd. " : " rev. ");
		return sb.toString();
	}

	/**
	 * Plotter code for the older machines: "PU0,0;" at the start and end, feeds as "VS" and points
	 * as "ZM" in thousandths of a centimetre.
	 */
	static class PlotterWriter implements GCodeWriter {
		private PrintWriter out;
		private int lineCount;

		PlotterWriter(File file) throws IOException {
			out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		}

		public void endProgram() {
			out.println("PU0,0;");
		}

		public String getOutput() {
			return PLT_EXTENSION;
		}

		public void close() {
			out.close();
		}

		public int getLineCount() {
			return lineCount;
		}

		public String formatPosition(double x, double y, double z) {
			// Example: x 12.3456 is written as 12346.
			return "ZM" + Math.round(1000.0 * x) + "," + Math.round(1000.0 * y) + "," + Math.round(1000.0 * z) + ";";
		}

		public String formatPoint(double[] p) {
			return formatPosition(p[0], p[1], p[2]);
		}

		/** Actuator heights have no plotter code. */
		public void moveTo(double x, double y, double z) {
			out.println("; M10 " + formatPosition(x, y, z));
		}

		/** Spindle and coolant codes have no plotter code. */
		public void setFeedRate(int code) {
			out.println("; M" + code);
		}

		public void rapidTo(double[] p) {
			out.println(formatPoint(p));
		}

		public void setSpeed(int speed) {
			out.println("VS" + speed + ";");
		}

		public void cutTo(double x, double y, double z) {
			out.println(formatPosition(x, y, z));
		}

		public void writeComment(String text) {
			out.println("; " + text);
		}

		/** G-code lines have no plotter code. */
		public void writeLine(String text) {
			// Empty lines and lines already starting with ";" are written as they are.
			out.println(text.length() == 0 || text.startsWith(";") ? text : "; " + text);
		}

		public void writeRaw(String text) {
			out.print(text);
		}

		public void writeHeader(String text) {
			for (String line : text.split(ShaperApp.LINE_SEPARATOR)) {
				out.println("; " + line);
			}
		}

		public void flush() {
			out.flush();
		}

		public void startProgram() {
			out.println();
			// Only the breaks between programs are counted, not every line.
			lineCount++;
		}
	}
}
