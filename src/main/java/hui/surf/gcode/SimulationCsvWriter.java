/*
 * Exports a Board's simulated cutting paths as two comma-separated files, one for the top passes
 * and one for the bottom passes. export calls writeHullCsv, which builds a Slicer from fixed
 * settings and reads hull cutting points, center corrections, cutter centers, auxiliary data and
 * widths for each pass. It joins the passes into one list per group, reversing every odd pass, and
 * hands each side to writeHullSet and writeCsv. The message field gathers status text from both
 * writes and is read through getMessage.
 */
package hui.surf.gcode;

import hui.surf.bezier.ContourException;
import hui.surf.machine.CsvOptions;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SimulationCsvWriter implements Exporter {

	private NumberFormat formatter = NumberFormat.getInstance(Locale.US);
	private Board simulation = null;
	private String fileName;
	private String folder = ".";
	private String message = "";

	public SimulationCsvWriter(Board simulation, String fileName, String folder) {
		super();
		this.simulation = simulation;
		this.folder = folder;
		this.fileName = fileName;
		// Grouping is off because the CSV separator is a comma: 1234.5 is written as 1234.5, not
		// 1,234.5.
		formatter.setGroupingUsed(false);
	}

	@Override
	public boolean export() {
		String fullFile = folder + "/" + fileName;
		boolean flag = true;
		try {
			flag = writeHullCsv(fullFile, simulation);
		} catch (ContourException e) {
			// A ContourException from slicing replaces message with its cause; write failures are
			// reported through the text writeCsv builds.
			message = "Unable to create output: " + fullFile + " Bad Contours: " + e.getLocalizedMessage();
			flag = false;
		}
		return flag;
	}

	@Override
	public String getMessage() {
		return message;
	}

	private boolean writeHullCsv(String fullFile, Board board) throws ContourException {
		CsvOptions options = createSettings(fullFile, board);

		Slicer slicer = new Slicer(options);

		// The slicer's x extent; bottom hull and center points are moved along x by this amount.
		double dist = slicer.getMaxX() - slicer.getMinX();

		PathSet hull = slicer.getPaths(PathComponent.HULL_CUTTING_POINTS);
		PathSet cutterCorrection = slicer.getPaths(PathComponent.CUTTER_CENTER_CORRECTIONS);
		PathSet cutterCenter = slicer.getPaths(PathComponent.CUTTER_CENTER_POINTS);

		List<List<double[]>> hullCuttingPoints = hull.getPaths();
		List<List<double[]>> centerCorrections = cutterCorrection.getPaths();
		List<List<double[]>> centerPoints = cutterCenter.getPaths();
		List<List<double[]>> auxs = hull.getAuxiliary();
		List<List<double[]>> widths = hull.getWidths();

		List<double[]> hullTopCP = new ArrayList<double[]>();
		List<double[]> cutterCenterCorrectionTopCP = new ArrayList<double[]>();
		List<double[]> cutterCenterTopCP = new ArrayList<double[]>();
		List<double[]> auxTopAx = new ArrayList<double[]>();
		List<double[]> auxTopWid = new ArrayList<double[]>();

		List<double[]> hullBottomCP = new ArrayList<double[]>();
		List<double[]> cutterCenterCorrectionBottomCP = new ArrayList<double[]>();
		List<double[]> cutterCenterBottomCP = new ArrayList<double[]>();
		List<double[]> auxBottomAx = new ArrayList<double[]>();
		List<double[]> auxBottomWid = new ArrayList<double[]>();

		// Example: 2 top cuts and 1 shoulder cut give 4 top passes (indexes 0 to 3); 3 bottom cuts
		// and 2 rail cuts give 6 bottom passes.
		int topTableCount = board.getTopCuts() + board.getTopShoulderCuts() + 1;
		int bottomTableCount = board.getBottomCuts() + board.getBotRailCuts() + 1;

		for (int i=0; i<topTableCount; i++) {
			List<double[]> hullTopCP_P = hullCuttingPoints.get(i);
			List<double[]> hullTopCorrection_P = centerCorrections.get(i);
			List<double[]> hullTopCenter_P = centerPoints.get(i);
			List<double[]> auxAxis_P = new ArrayList<double[]>();
			List<double[]> auxWidth_P = new ArrayList<double[]>();
			// Auxiliary data is read only when it exists for this pass.
			if (auxs != null && auxs.size()>i) {
				auxAxis_P = auxs.get(i);
				auxWidth_P = widths.get(i);
			}

			// Every odd pass is reversed, so passes alternate direction relative to how the slicer
			// produced them; reverse works in place on the lists taken from the path sets.
			if (i%2 == 1) {
				Collections.reverse(hullTopCP_P);
				Collections.reverse(hullTopCorrection_P);
				Collections.reverse(hullTopCenter_P);
				Collections.reverse(auxAxis_P);
				Collections.reverse(auxWidth_P);
			}

			hullTopCP.addAll(hullTopCP_P);
			cutterCenterCorrectionTopCP.addAll(hullTopCorrection_P);
			cutterCenterTopCP.addAll(hullTopCenter_P);
			auxTopAx.addAll(auxAxis_P);
			auxTopWid.addAll(auxWidth_P);
		}

		boolean topFlag = writeHullSet(fullFile, "all-hulls-top", hullTopCP, cutterCenterCorrectionTopCP,
				cutterCenterTopCP, auxTopAx, auxTopWid);
		// writeCsv clears message when it starts, so the top write's message is saved here and put
		// in front again if that write failed.
		String topMessage = message;

		// Bottom passes are read from the last path backwards: with the counts above, ndx is 4+6-1
		// = 9, giving paths 9 down to 4.
		int ndx = topTableCount+bottomTableCount-1;
		for (int i=0; i<bottomTableCount; i++) {
			// Hull and center points go through shiftAll, which builds new lists, so reversing
			// them leaves the source lists alone; the corrections list is not shifted and is
			// reversed in place.
			List<double[]> hullBottomCP_P = shiftAll(hullCuttingPoints.get(ndx-i), dist);
			List<double[]> hullBottomCorrection_P = centerCorrections.get(ndx-i);
			List<double[]> hullBottomCenter_P = shiftAll(centerPoints.get(ndx-i), dist);
			List<double[]> auxAxis_P = new ArrayList<double[]>();
			List<double[]> auxWidth_P = new ArrayList<double[]>();
			// The size test uses the same index as the read.
			if (auxs != null && auxs.size()>ndx-i) {
				auxAxis_P = auxs.get(ndx-i);
				auxWidth_P = widths.get(ndx-i);
			}
			if ( i%2 == 1) {
				Collections.reverse(hullBottomCP_P);
				Collections.reverse(hullBottomCorrection_P);
				Collections.reverse(hullBottomCenter_P);
				Collections.reverse(auxAxis_P);
				Collections.reverse(auxWidth_P);
			}

			cutterCenterCorrectionBottomCP.addAll(hullBottomCorrection_P);
			hullBottomCP.addAll(hullBottomCP_P);
			cutterCenterBottomCP.addAll(hullBottomCenter_P);
			auxBottomAx.addAll(auxAxis_P);
			auxBottomWid.addAll(auxWidth_P);
		}

		boolean flag = writeHullSet(fullFile, "all-hulls-bottom", hullBottomCP, cutterCenterCorrectionBottomCP,
				cutterCenterBottomCP, auxBottomAx, auxBottomWid);

		if (!topFlag) {
			message = topMessage + "\n" + message;
		}
		return flag && topFlag;
	}

	/**
	 * Same fixed options as the cutter-center writer: quadrants, x and tabs are off, CSV and
	 * decimal inches are on, and the input type is NULL_FILE.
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

	private boolean writeHullSet(String filePrefix, String pathName,
			List<double[]> hullCuttingPoint, List<double[]> center,
			List<double[]> cutting, List<double[]> aux,
			List<double[]> wid) {
		String fileName = filePrefix + "-" + pathName + ".csv";

		// Five coordinate sets are passed, matching the five header letters A to E in writeCsv.
		return writeCsv(fileName, pathName, false, 0,
				hullCuttingPoint.toArray(new double[hullCuttingPoint.size()][]),
				center.toArray(new double[center.size()][]),
				cutting.toArray(new double[cutting.size()][]),
				aux.toArray(new double[aux.size()][]),
				wid.toArray(new double[wid.size()][]));

	}

	/**
	 * The header names each column by its set's letter and column index, for example A0,A1,A2,B0;
	 * data rows run to the length of the longest set.
	 */
	private boolean writeCsv(String filePrefix, String suffix, boolean includeX, double xPos, double[][]... coords) {
		message = "";
		boolean flag = true;
		String separator = ",";
		// Ends as the row count of the longest set; with no sets it stays Integer.MIN_VALUE and no
		// data rows are written.
		int maxN = Integer.MIN_VALUE;
		String outFile = filePrefix;
		File outextCsv = new File(outFile);
		if (outextCsv.exists()) {
			outextCsv.delete();
		}
		int length = coords.length;
		for (int i=0; i<length; i++) {
			int rows = coords[i].length;
			maxN = maxN > rows ? maxN : rows;
		}
		String[] names = {"A","B","C","D","E"};
		if (!outextCsv.canWrite()) {
			try {
				PrintStream osw = new PrintStream(outextCsv);
				String x = includeX ? "X" + separator : "";
				StringBuilder bld = new StringBuilder(x);
				for (int j=0; j< length; j++ ) {
					String prefix = names[j];
					double[][] coordSet = coords[j];
					// The header takes column widths from row 0; an empty coordinate set has no
					// column names.
					int cols = coordSet.length > 0 ? coordSet[0].length : 0;
					for (int i = 0; i < cols; i++) {
						bld.append(prefix + i);
						if (i < cols - 1) {
							bld.append(separator);
						}
					}
					if (j < length -1) {
						bld.append(separator);
					}
				}
				osw.println(bld.toString());

				for (int i=0; i < maxN; i++) {
					if (includeX) {
						osw.print(formatter.format(xPos) + separator);
					}
					for (int j=0; j<coords.length; j++) {
						double[][] coordSet = coords[j];
						if (j>0) osw.print(separator);
						// A shorter set prints empty fields for each of its columns, so later
						// columns stay aligned.
						if (i>coordSet.length-1) {
							int cols = coordSet.length > 0 ? coordSet[0].length : 0;
							// k starts at 1 because the separator printed before the set already
							// opens its first empty field; a set of 3 columns adds 2 more.
							for (int k=1; k < cols; k++) {
								osw.print(separator);
							}
						} else {
							int ndx2 = coordSet[i].length;
							for (int k=0; k < ndx2; k++) {
								osw.print(formatter.format(coordSet[i][k]));
								if (k < ndx2 - 1) {
									osw.print(separator);
								}
							}
						}
					}
					osw.println();
				}
				osw.close();
			} catch (FileNotFoundException e) {
				message += "\nUnable to open file: " + filePrefix + "\n" + e.getLocalizedMessage();
				flag = false;
			}
		} else flag = false;
		// The status is appended after any open-failure text, and export passes it on through
		// getMessage.
		String status = flag ? "Wrote " : "EncounteredErrors writing ";
		message += status + " simulation csv files to folder " + folder;
		return flag;
	}

	/**
	 * Builds a new list of new arrays; the input list and its arrays are left unchanged.
	 */
	public List<double[]> shiftAll(List<double[]> data, double dist) {
		List<double[]> modified = new ArrayList<double[]>();
		for (double[] ds : data) {
			modified.add(shift(ds, dist));
		}
		return modified;
	}

	/**
	 * Index 0 is shifted and indexes 1 and 2 are copied; entries past index 2 stay 0 in the copy,
	 * and an array shorter than three throws ArrayIndexOutOfBoundsException.
	 */
	public double[] shift(double[] p2, double dist) {
		double[] shifted = new double[p2.length];
		shifted[0] = p2[0] + dist;
		shifted[1] = p2[1];
		shifted[2] = p2[2];
		return shifted;
	}

}
