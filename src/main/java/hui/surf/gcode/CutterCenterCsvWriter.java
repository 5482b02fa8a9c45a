/*
 * Writes one CSV per interior slice of a Board, holding the cutter-center profiles at that slice's
 * x position. export joins the folder and file name, then calls writeCutterCenters. For each
 * slice, writeCutterCenters gets the top and bottom rows of the cutter paths from computeProfile,
 * which builds a Slicer or Sweeper from createSettings. It mirrors and shifts the bottom profile
 * and the slice's sampled Bezier outline onto the top profile's height reference. It then passes
 * the arrays to SageWriter.writeCsv. The formatter field is shared across all slices, and message
 * is set once every slice has been handled.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.bezier.ArcBuilder;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.machine.CsvOptions;
import hui.surf.util.ArrayOps;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CutterCenterCsvWriter implements Exporter {

	/**
	 * Shared by every slice: writeCutterCenters sets it to exactly two fraction digits on the
	 * first slice, and that setting stays for all later values and file names.
	 */
	private NumberFormat formatter = NumberFormat.getInstance(Locale.US);

	/**
	 * Step in the curve parameter t, from 0 to 1, used when each Bezier segment is sampled; 0.01
	 * gives about a hundred samples per segment.
	 */
	private double tolerance = 0.01;
	/**
	 * Passed to computeProfile, where 10 and 11 are the only values that build a path set.
	 */
	private int writerVersion = 11;
	private Board simulation = null;
	private String fileName;
	private String folder = ".";
	/**
	 * Used only when getCurveSegments prints segment details for a top curve.
	 */
	private String separator = "\t";
	private String message = "";

	public CutterCenterCsvWriter(Board simulation, String fileName, String folder) {
		super();
		this.simulation = simulation;
		this.folder = folder;
		this.fileName = fileName;
	}

	@Override
	public boolean export() {
		// The joined path is the prefix of every slice's output file name.
		return writeCutterCenters(folder + "/" + fileName, simulation, tolerance, writerVersion);
	}

	@Override
	public String getMessage() {
		return message;
	}

	private boolean writeCutterCenters(String fullFile, Board board, double tolerance, int writerVersion) {
		boolean flag = true;
		List<Slice> slices = board.getSlices();
		// The first and last slices are skipped: 6 slices give slicesToWrite {1,2,3,4}. With fewer
		// than two slices the length is negative and the array allocation throws
		// NegativeArraySizeException.
		int size = slices.size() - 2;
		int[] slicesToWrite = new int[size];
		int j = 0;
		for (int i=1; i<=size; i++) {
			slicesToWrite[j++] = i;
		}

		String bezFile = fullFile;
		PathComponent pComp = PathComponent.CUTTER_CENTER_POINTS;

		for (int i : slicesToWrite) {
			Slice slice = slices.get(i);
			// This x position is used for both profiles, the thickness, the outline value and the
			// file name.
			double xPos = slice.getX2();
			try {
				double[][] topCurve = computeProfile(bezFile, board, pComp, xPos, true, writerVersion);
				double[][] bottomCurve = computeProfile(bezFile, board, pComp, xPos, false, writerVersion);

				// Before it is mirrored, the bottom profile is lifted by the thickness plus one
				// cutter diameter, plus diff, the gap between the first top row and the last
				// bottom row.
				double lift = board.getThicknessAt(xPos) + board.getCutterDiameter();
				double[] tc1 = topCurve[0];
				int ndx = bottomCurve.length-1;
				double[] bc1 = bottomCurve[ndx];
				double diff = tc1[1] - bc1[1];
				ArrayOps.translate(lift+diff, bottomCurve, 1);
				// invert it
				double axis = bottomCurve[ndx][1];
				// Reflects each y about the last row's y, so y becomes 2*axis - y: with axis 3, a
				// point at 5 moves to 1, and the last row stays where it is.
				for (double[] ds : bottomCurve) {
					diff = ds[1] - axis;
					ds[1] -= 2 * (diff);
				}

				toCoordinates(getHullSegments(board, i, false));

				// Sampled outline points of this slice: reversed again here, negated in column 0,
				// then reflected the same way about the last row's y.
				List<double[]> segs = getCurveSegments(board, i, tolerance, false);
				Collections.reverse(segs);
				double[][] cutterSkewed = ArrayOps.scaleColumn(segs.toArray(new double[0][]), 0, -1);
				ndx = cutterSkewed.length-1;
				axis = cutterSkewed[ndx][1];
				for (double[] ds : cutterSkewed) {
					double d = ds[1] - axis;
					ds[1] -= 2 * (d);
				}
				int nPts = cutterSkewed.length;

				diff = topCurve[0][1] + (board.getCutterDiameter()/2) - axis;
				// Height span of the sampled outline (first point minus last), compared with the
				// board thickness; a gap over 0.01 is only printed to stderr and processing
				// continues.
				diff = (cutterSkewed[0][1] - cutterSkewed[nPts-1][1]) - board.getThicknessAt(xPos);
				if (Math.abs(diff) > .01) {
					System.err.println("cutter center thickness mismatch diff="+diff);
				}
				// move it down...
				ArrayOps.translate(topCurve[0][1] + (board.getCutterDiameter()/2) - axis, cutterSkewed, 1);

				// The outline value and thickness at xPos feed ArcBuilder. Its coordinates are
				// negated in x, skewed twice and mirrored about the last row, then moved so that
				// the last row's y equals the first top row's y plus half the cutter diameter.
				double pa = board.getOutline().valueAt(xPos);
				double thick = board.getThicknessAt(xPos);
				ArcBuilder arcb = new ArcBuilder(slice, board, pa, thick);
				double[][] arcCoords = arcb.getCoordinates();
				// Invert it
				arcCoords = ArrayOps.scaleColumn(arcCoords, 0, -1);
				arcCoords = ArrayOps.skew(arcCoords, 0);
				// skew again
				arcCoords = ArrayOps.skew(arcCoords, 0);
				ndx = arcCoords.length - 1;
				axis = arcCoords[ndx][1];
				for (double[] ds : arcCoords) {
					diff = ds[1] - axis;
					ds[1] -= 2 * (diff);
				}
				diff = topCurve[0][1] - arcCoords[ndx][1] + board.getCutterDiameter()/2;
				ArrayOps.translate(diff,  arcCoords, 1);

				// xPos is formatted before the digit settings below, so the first slice's name
				// uses the formatter's default digits and later slices use two.
				String outFile = bezFile + "-x=" + formatter.format(xPos) + ".csv";
				formatter.setMaximumFractionDigits(2);
				formatter.setMinimumFractionDigits(2);
				// The SliceX column repeats xPos once for each row of the longest of the three
				// profile arrays.
				int maxNdx = ArrayOps.maxRowCount(topCurve, bottomCurve, cutterSkewed);
				double[][] xSupport = ArrayOps.repeat(new double[] {xPos}, maxNdx);

				String[] labels = {"SliceX","Top","Bottom","Bezier","PreContour", "CubicCurveCoeff"};
				// Each slice's result replaces flag, and a ContourException sets it false for that
				// slice only, so the returned value is that of the last slice processed.
				flag = SageWriter.writeCsv(outFile, formatter, labels, xSupport, topCurve, bottomCurve, cutterSkewed);
				if (!flag) {
					ShaperApp.logSevere(new Object[] {"Unable to write to file \"" + outFile + "\""});
				}
			} catch (ContourException e) {
				ShaperApp.logger.warning(e.getMessage());
				flag = false;
			}
		}
		message = "Wrote "+size+" CutterCenter CSV files into folder "+folder;
		return flag;
	}

	/**
	 * Builds the full path set and cuts it at useX. Returns the top rows (the first ndxs[0]) or
	 * the bottom rows (the next ndxs[1]), skewed in column 0.
	 */
	private double[][] computeProfile(String filePrefix, Board simul, PathComponent pcomp, double xval, boolean top, int writerVersion) throws ContourException {
		Slicer slicer = null;
		Sweeper sweeper = null;
		PathSet allPaths = null;
		{
			CsvOptions opts = createSettings(filePrefix, simul);
			// 10 selects the slicer, 11 the sweeper
			if (writerVersion == 10) {
				slicer = new Slicer(opts);
				allPaths = slicer.getPaths(pcomp);
			} else if (writerVersion == 11){
				double tabThickness = simul.getTabThickness() / 2  * -1; // make tab invisible
				opts.setTabThickness(tabThickness);
				sweeper = new Sweeper(opts);
				allPaths = sweeper.getPaths(pcomp);
			}
		}
		double[] midPoint = simul.getMidPoint();
		double useX = xval;
		// Cutter center points are cut at xval offset by the x of the board midpoint; other
		// components use xval as given.
		if (pcomp == PathComponent.CUTTER_CENTER_POINTS) {
			useX = xval + midPoint[0];

		} else if (pcomp == PathComponent.CUTTER_CENTER_POINTS) {
			useX = xval + midPoint[0];
		}
		double[][] partition = allPaths.partitionAt(useX);
		int[] ndxs = new int[2];
		ndxs[0] = simul.getTopCuts() + simul.getTopShoulderCuts() + 1; // top levels plus 1 for the center
		ndxs[1] = simul.getBottomCuts() + 1; // number of levels of cutout  plus center

		if (simul.getTabHeight() > 0) {
			// if tabs, include support wall
			ndxs[1] += simul.getBotRailCuts(); // number of layers for tabs support wall
		}
		int index = top? 0 : 1;
		double[][] theprofile = null;

		if (top) {
			theprofile = new double[ndxs[index]][];
			System.arraycopy(partition, 0,  theprofile, 0, ndxs[index]);
		} else {
			// Example: 2 top cuts and 1 shoulder cut give 4 top rows. 3 bottom cuts give 4 bottom
			// rows, plus the rail cuts when the tab height is positive, so with 2 rail cuts the
			// bottom profile is partition rows 4 to 9.
			theprofile = new double[ndxs[index]][];
			System.arraycopy(partition,
					ndxs[index-1], theprofile, 0, ndxs[index]);
		}
		theprofile = ArrayOps.skew(theprofile, 0);

		return theprofile;
	}

	/**
	 * Fixed options: quadrants, x and tabs are off, CSV generation and decimal inches are on, and
	 * the input type is NULL_FILE; only the file name and the board vary.
	 */
	private CsvOptions createSettings(String file, Board simul) {
		boolean includeQuadrants = false;
		boolean includeX = false;
		boolean useTab = false;
		boolean generatecsv = true;
		boolean decimalInches = true;
		OutputFormat format = OutputFormat.NULL_FILE;

		CsvOptions opt = new CsvOptions();

		opt.setFileName(file);
		opt.setBackMachine(simul);
		opt.setIncludeQuadrants(includeQuadrants);
		opt.setIncludeX(includeX);
		opt.setUseTab(useTab);
		opt.setGenerateCsv(generatecsv);
		opt.setInputType(format);
		opt.setDecimalInches(decimalInches);

		return opt;
	}

	/**
	 * Each pair of consecutive control points gives one cubic segment: the first point's anchor
	 * and second handle, then the next point's first handle and anchor. n points give n-1
	 * segments, and 0 or 1 point gives an empty list. Every x is shifted by the offset curve at
	 * the slice position, and the list is returned reversed.
	 */
	private List<Point2D[]> getHullSegments(Board simul, int panel, boolean top) {
		List<Slice> slices = simul.getSlices();
		Slice slice = slices.get(panel);
		double x = 0;
		if (slice instanceof Slice) {
			x = slice.getX2();
		}
		Iterator<CubicBezier> it = slice.getPoints().iterator();
		CubicBezier firstBez = null;
		int segNum = 0;
		double incx = simul.getOffsetCurve().valueAt(x);

		List<Point2D[]> allSegs = new ArrayList<Point2D[]>();
		if (it.hasNext()) {
			firstBez = it.next();
			while (it.hasNext()) {
				Point2D.Double coords[] = new Point2D.Double[4];
				CubicBezier nextBez = it.next();
				Point2D.Double p1 = null;
				Point2D p = firstBez.getAnchorCopy();
				coords[0] = new Point2D.Double(p.getX(), p.getY());
				Point2D h1 = firstBez.getSecondHandleCopy();
				coords[1] = new Point2D.Double(h1.getX(), h1.getY());
				Point2D h2 = nextBez.getFirstHandleCopy();
				coords[2] = new Point2D.Double(h2.getX(), h2.getY());
				Point2D ap = nextBez.getAnchorCopy();
				coords[3]  = new Point2D.Double(ap.getX(), ap.getY());
				for (int i=0; i<coords.length; i++) {
					coords[i].setLocation(coords[i].getX() +  incx, coords[i].getY());
				}
				allSegs.add(coords);
				firstBez = nextBez;
				segNum++;
			}
		}
		Collections.reverse(allSegs);
		return allSegs;
	}

	/**
	 * Samples the same segments as getHullSegments and concatenates the samples. Reverses the
	 * whole list, then adds the offset curve value to column 1 rather than to x.
	 */
	private ArrayList<double[]> getCurveSegments(Board simul, int panel,
			double tolerance, boolean top) {
		List<Slice> slices = simul.getSlices();
		Slice slice = slices.get(panel);
		double x = 0;
		if (slice instanceof Slice) {
			x = slice.getX2();
		}
		Iterator<CubicBezier> it = slice.getPoints().iterator();
		CubicBezier firstBez = null;
		int segNum = 0;
		ArrayList<double[]> curve = new ArrayList<double[]>();

		if (it.hasNext()) {
			firstBez = it.next();
			// coords is reused for every segment; setCurve copies the four coordinates into
			// segCurve, so refilling coords does not change a curve already sampled.
			Point2D.Double coords[] = new Point2D.Double[4];
			while (it.hasNext()) {
				CubicBezier nextBez = it.next();
				coords[0] = firstBez.getAnchorCopy();
				coords[1] = firstBez.getSecondHandleCopy();
				coords[2] = nextBez.getFirstHandleCopy();
				coords[3] = nextBez.getAnchorCopy();

				CubicCurve2D segCurve = new CubicCurve2D.Double();
				// top is false at the only call in this class, so this printout is skipped there.
				if(top) {
					ShaperApp.printNumbers(formatter, new Object[] {separator,"segment",segNum,"From:",coords[0],"To:",coords[3]});
				}
				segCurve.setCurve(coords[0], coords[1], coords[2], coords[3]);

				ArrayList<double[]> coordsSeg = sampleCurve(segNum, tolerance, segCurve);
				firstBez = nextBez;
				segNum++;
				curve.addAll(coordsSeg);
			}
		}
		Collections.reverse(curve);
		double incx = simul.getOffsetCurve().valueAt(x);
		for (double[] ds : curve) {
			ds[1] += incx;
		}
		return curve;
	}

	private ArrayList<double[]> sampleCurve(int segNum, double ticks, CubicCurve2D segCurve) {
		/*
		 * sample the curve into the points of one segment
		 */
		double[] indexes = range(0.0, ticks, 1.0);
		ArrayList<double[]> segments = ArrayOps.sampleCurve(segNum, indexes, segCurve);
		return segments;
	}

	/**
	 * Collects start, start+increment and so on while below end, then prepends 0.0 and appends 1.0
	 * if they are missing. For example, increment 0.25 gives 0, 0.25, 0.5, 0.75, 1.0. If start is
	 * at or past end the list is empty and d.get(0) throws.
	 */
	private double[] range(double start, double increment, double end) {
		ArrayList<Double> d = new ArrayList<Double>();

		for (double s = start; s < end; s += increment) {
			d.add(new Double(s));
		}

		if (d.get(0) != 0) {
			d.add(0, 0.0);
		}

		if (d.get(d.size() -1) != 1) {
			d.add(1.0);
		}
		double[] samples = new double[d.size()];
		for (int i=0; i<samples.length; i++) {
			samples[i] = d.get(i);
		}
		return samples;
	}

	/**
	 * Flattens each segment of k points into one row of 2k values, x0,y0,x1,y1 and so on, so a
	 * four-point segment gives a row of eight.
	 */
	private double[][] toCoordinates(List<Point2D[]> segs) {

		double coords[][] = new double[segs.size()][];
		for (int j=0; j<coords.length; j++) {
			Point2D p2d[] = segs.get(j);
			double[] ds = new double[2 * p2d.length];
			for (int i = 0; i < p2d.length; i++) {
				int off = 2 * i;
				ds[off] = p2d[i].getX();
				ds[off+1] = p2d[i].getY();
			}
			coords[j] = ds;
		}
		return coords;
	}

}
