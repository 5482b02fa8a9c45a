/*
 * Loads a board file named by -board, can print its machine settings as command-line options, can
 * apply option overrides to those settings, and can write the result to the -output path. main
 * passes the arguments to parseArgs, which fills an Arguments holder and converts millimeter
 * distances to centimeters. Any report is printed before the overrides are applied, so it shows
 * the board as read. printReport writes the options in the same syntax parseArgs accepts, turning
 * centimeters back into millimeters. main exits with 1 on a read or write failure and 0 otherwise.
 */
package hui.surf.editor;

import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.text.NumberFormat;
import java.text.ParseException;

import hui.surf.board.writer.BoardWriteException;
import hui.surf.board.writer.BoardWriter;

/**
 * Reads a board, reports or modifies its machine settings and optionally writes it back, for the
 * command line version of the shaper.
 * 
 * Distances on the command line are in mm. They are converted for the internal representation of
 * the board.
 */
public class ShaperCommandLine {
	/** X of the board tail in machine coordinates. */
	public static final String BOARD_IN_BLANK_X = "-board-in-blank-x";
	/** Z of the board tail in machine coordinates. */
	public static final String BOARD_IN_BLANK_Z = "-board-in-blank-z";
	/** Alternative option for board_in_blank_x */
	public static final String BINB = "-binb";
	/**
	 * Parsed as a plain number without millimeter conversion.
	 */
	public static final String SIN_BOTTOM_TILT = "-sin-bottom-tilt";
	/** Cutter diameter (mm) */
	public static final String DIAMETER = "-diameter";
	/**
	 * Only arguments starting with this are examined; any other argument that is not consumed as
	 * an option value is ignored.
	 */
	public static final String DASH = "-";
	public static final String BOARD = "-board";
	/** Set name of output file. */
	public static final String OUTPUT = "-output";
	/** Set name of board. */
	public static final String NAME = "-name";
	/**
	 * The platform line separator, used for the usage text and for the multi-line report.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	public static final String QUOTE = "\"";
	public static final String BACKSLASH = "\\";

	/** Board pivot in blank. */
	public static final String SIN_PIVOT = "-sin-pivot";

	public static final String REPORT = "-report";

	/** multiply a reported dimension by some value. */
	public static final String MULTIPLY = "-multiply";

	/** Echo the cutter diameter in mm. */
	public static final String REPORT_DIAMETER = "-report_diameter";
	/** Report on one line. */
	public static final String ONELINE = "-oneline";
	/**
	 * Parsed as a plain number without millimeter conversion.
	 */
	public static final String SIN_STRUT_PIVOT = "-sin-strut-pivot";
	public static final String TAILSTOP_X = "-tailstop-x";
	public static final String TAILSTOP_Z = "-tailstop-z";
	public static final String THICKNESS = "-thickness";
	public static final String VERBOSE = "-verbose";

	
	/**
	 * For example, -diameter 6.35 is stored as 0.635 cm.
	 */
	private static final double MM_TO_CM = 1.0d / 10.0d;
	private static final double CM_TO_MM = 10.0d;
	/**
	 * Set by -multiply and applied only by printDiameter; it stays 1 when the option is absent.
	 */
	private static double multiplier = 1d;
	/**
	 * Shared report formatter. main sets it to at most 8 fraction digits with no grouping, so
	 * 1234.5 prints as "1234.5" with the default locale's decimal separator.
	 */
	private static NumberFormat FORMAT = NumberFormat.getNumberInstance();

	public static void main(String[] args) {
		FORMAT.setMaximumFractionDigits(8);
		FORMAT.setGroupingUsed(false);
		// With no arguments, the tool prints usage and exits successfully.
		if (args.length < 1) {
			printUsage();
			System.exit(0);
		}

		
		Arguments opts = parseArgs(args);

		try {
			File file = new File(opts.boardPath);
			hui.surf.board.Options bopts2 = new hui.surf.board.Options(file);
			if (opts.verbose) {
				System.out.println("Reading:"+opts.boardPath);
			}
			Board board = bopts2.load();
			// Both outputs run before applyOverrides, so they report the values read from the
			// file.
			if (opts.report) {
				ShaperCommandLine.printReport(board, opts, System.out);
			}
			if (opts.reportDiameter) {
				ShaperCommandLine.printDiameter(board, opts, multiplier, System.out);
			}

			if (opts.modified) {
				applyOverrides(board, opts);
			}
			
			// The board is written whenever -output is given, even when no override changed it.
			if (opts.outputPath != null) {
				hui.surf.board.Options bopts3 = new hui.surf.board.Options(new File(opts.outputPath));
				if (opts.verbose) {
					System.out.println("Writing:"+opts.outputPath);
				}
				BoardWriter.write(board, bopts3);
			}
			if (opts.verbose) {
				System.out.println("Done");
			}
		} catch (BadBoardException bde) {
			System.err
					.println("Unable to read board from :" + opts.boardPath + " reason:" + bde.getLocalizedMessage());
			System.exit(1);
		} catch (BoardWriteException bwe) {
			System.err.println("Unable to write board into:" + opts.outputPath + " reason:"
					+ bwe.getLocalizedMessage());
			System.exit(1);
		}catch (IOException ioe) {
			System.err.println("Unable to write board into:" + opts.outputPath + " reason:"
					+ ioe.getLocalizedMessage());
			System.exit(1);
		}

		System.exit(0);

	}

	/**
	 * Value options consume the next argument through ++i. Numbers go through the default-locale
	 * NumberFormat, which reads a leading number and ignores trailing text, so "12abc" gives 12.
	 * -multiply uses Double.parseDouble instead.
	 */
	private static Arguments parseArgs(String[] args) {
		NumberFormat numFmt = NumberFormat.getNumberInstance();
		
		int argsLength = args.length;
		Arguments opts = new Arguments();
		if (argsLength == 0) {
			printUsage();
		} else {
			for (int i = 0; i < argsLength; i++) {
				String arg = args[i];
				if (arg.startsWith(DASH)) {
					try {
						if (arg.equals(VERBOSE)) {
							opts.verbose = true;
						}else if (arg.equals(REPORT)) {
							opts.report = true;
						} else if (arg.equals(MULTIPLY)) {
							arg = args[++i];
							multiplier = Double.parseDouble(arg);
						} else if (arg.equals(REPORT_DIAMETER)) {
							opts.reportDiameter = true;
							opts.diameterOnly = true;
						} else if (arg.equals(ONELINE)) {
							opts.oneLine = true;
							opts.report = true;
						} else if (arg.equals(BOARD)) {
							arg = args[++i];
							opts.boardPath = arg;
						} else if (arg.equals(OUTPUT)) {
							arg = args[++i];
							opts.outputPath = arg;
						} else if (arg.equals(DIAMETER)) {
							arg = args[++i];
							opts.diameter = numFmt.parse(arg).doubleValue() * MM_TO_CM;
							opts.modified = true;

						} else if (arg.equals(THICKNESS)) {
							arg = args[++i];
							opts.thickness = numFmt.parse(arg).doubleValue() * MM_TO_CM;
							opts.modified = true;
						} else if (arg.equals(SIN_STRUT_PIVOT)) {
							arg = args[++i];
							// Pivot values are stored as given, with no millimeter conversion,
							// just as printReport prints the pivot unscaled.
							opts.sinStrutPivot = numFmt.parse(arg).doubleValue();
							opts.modified = true;
						} else if (arg.equals(SIN_BOTTOM_TILT)) {
							arg = args[++i];
							opts.sinBottomTilt = numFmt.parse(arg).doubleValue();
							opts.modified = true;
						}else if (arg.equals(BINB)) {
							arg = args[++i];
							opts.boardInBlankX = numFmt.parse(arg).doubleValue() * MM_TO_CM;
							opts.modified = true;

						} else if (arg.equals(BOARD_IN_BLANK_X)) {
							arg = args[++i];
							opts.boardInBlankX = numFmt.parse(arg).doubleValue() * MM_TO_CM;
							opts.modified = true;

						} else if (arg.equals(BOARD_IN_BLANK_Z)) {
							arg = args[++i];
							opts.boardInBlankZ = numFmt.parse(arg).doubleValue() * MM_TO_CM;
							opts.modified = true;
						} else if (arg.equals(SIN_PIVOT)) {
							arg = args[++i];
							opts.sinPivot = numFmt.parse(arg).doubleValue();
							opts.modified = true;

						} else if (arg.equals(TAILSTOP_X)) {
							arg = args[++i];
							opts.tailstopX = numFmt.parse(arg).doubleValue() * MM_TO_CM;
							opts.modified = true;

						} else if (arg.equals(TAILSTOP_Z)) {
							arg = args[++i];
							opts.tailstopZ = numFmt.parse(arg).doubleValue() * MM_TO_CM;
							opts.modified = true;

						} else if (arg.equals(NAME)) {
							arg = args[++i];
							opts.name = arg;
							opts.modified = true;
						} else {
							// Parsing continues after an unrecognized option; a value following it
							// is then skipped unless it starts with a dash.
							System.err.println("Unrecognized argument: " + arg);
						}
					}  catch (ParseException | NumberFormatException pe) {
						// The message goes to standard output. The failing option's field stays
						// null and modified is not set by it, since the exception comes before
						// those assignments.
						System.out.println( "Unable to parse number : " + arg );
					}

				}
				
			}
		}
		
		return opts;
	}
	/**
	 * Each non-null option replaces one board setting. The blank position and tailstop arrays are
	 * read, have index 0 (X) or 2 (Z) replaced, and are written back, with index 1 kept. The Z
	 * step re-reads the array after the X write, so both overrides are kept.
	 */
	private static void applyOverrides(Board board, Arguments opts) {
		double multiplier = 0d;
		if (opts.boardInBlankX != null) {
			double[] blankLoc = board.getBoardInBlank();
			blankLoc[0] = opts.boardInBlankX.doubleValue();
			board.setBoardInBlank(blankLoc);			
		}
		if (opts.boardInBlankZ != null) {
			double[] blankLoc = board.getBoardInBlank();
			blankLoc[2] = opts.boardInBlankZ.doubleValue();
			board.setBoardInBlank(blankLoc);			
		}
		if (opts.diameter != null)
			board.setCutterDiameter(opts.diameter.doubleValue());
		
		if (opts.thickness != null)
			board.setCutterThickness(opts.thickness.doubleValue());
		
		if (opts.sinPivot != null)
			board.setBoardPivot(opts.sinPivot.doubleValue());
		
		if (opts.tailstopX != null) {
			double[] tailstops = board.getTailStop();
			tailstops[0] = opts.tailstopX.doubleValue();
			board.setTailStop(tailstops);
		}
		
		if (opts.tailstopZ != null) {
			double[] tailstops = board.getTailStop();
			tailstops[2] = opts.tailstopZ.doubleValue();
			board.setTailStop(tailstops);
		}
		
		if (opts.sinBottomTilt != null) {
			
		}
		if (opts.sinStrutPivot != null) {
			
		}
		if (opts.name != null) {
			board.setName(opts.name);
		}
		
	}
	/**
	 * Prints an empty line unless -report_diameter was given. For example, a 0.635 cm diameter
	 * becomes 6.35 mm, and with -multiply 2 it prints 12.7.
	 */
	public static void printDiameter(Board board, Arguments opts, double multiplier, PrintStream stream) {
		StringBuilder buf = new StringBuilder();
		Double value = null; 
		if (opts.diameterOnly) {
			value = board.getCutterDiameter()*CM_TO_MM;
			value *= multiplier;
			buf.append(FORMAT.format(value));
		}
		stream.println(buf.toString());
	}
	/**
	 * The terminator is a line break, or a space with -oneline, in which case a java invocation
	 * naming this class and the -board path comes first. The flag options follow, then each
	 * setting paired with its option name.
	 */
	public static void printReport(Board board, Arguments opts, PrintStream stream) {
		String TERMINATOR = NEWLINE;
		String CONCAT = " ";
		StringBuilder buf = new StringBuilder();

		if (opts.oneLine) {
			TERMINATOR = CONCAT;
		}
		Double value = null; 
		String name = null;
		double[] a = board.getBoardInBlank();
		if (opts.oneLine) {
			// java -cp <jar> <Main-Class>
			name = ShaperCommandLine.class.getName();
			buf.append("java -cp " + "AKUshaper.jar" + CONCAT + name + CONCAT + BOARD + CONCAT+
					opts.boardPath +CONCAT+
					TERMINATOR);
		}else {
			// The board name is wrapped in quotes, with a space after the opening quote.
			buf.append("Board Report for board " + QUOTE+ CONCAT+ board.getName() + QUOTE + TERMINATOR);
		}
		if (opts.oneLine) {
			buf.append(ONELINE+TERMINATOR);
		}
		if (opts.report) {                                                              
			buf.append(REPORT+TERMINATOR);
		}
		if (opts.verbose) {
			buf.append(VERBOSE+TERMINATOR);
		}
		
		// Index 0 is X and index 2 is Z; a value of 12.5 cm is printed as 125.
		value = a[0] * CM_TO_MM;
		buf.append(BOARD_IN_BLANK_X+CONCAT + FORMAT.format(value) + TERMINATOR);
		value = a[2] * CM_TO_MM;
		buf.append(BOARD_IN_BLANK_Z+CONCAT+FORMAT.format(value) + TERMINATOR);
		
		value = board.getCutterThickness()*CM_TO_MM;
		buf.append(THICKNESS+CONCAT+FORMAT.format(value) + TERMINATOR);
		value = board.getCutterDiameter()*CM_TO_MM;
		buf.append(DIAMETER+CONCAT+FORMAT.format(value) + TERMINATOR);
		value = board.getBoardPivot();
		buf.append(SIN_PIVOT+CONCAT+FORMAT.format(value) + TERMINATOR);
		a = board.getTailStop();
		value = a[0] * CM_TO_MM;
		buf.append(TAILSTOP_X+CONCAT+FORMAT.format(value) + TERMINATOR);
		value = a[2] * CM_TO_MM;
		buf.append(TAILSTOP_Z+CONCAT+FORMAT.format(value) + TERMINATOR);
		name = board.getName();
		// Only the first quote is escaped, and only such a name is quoted: a"b becomes "a\"b". A
		// name without a quote is printed as is.
		int ix = name.indexOf(QUOTE);
		if (ix > -1) {
			String before = name.substring(0, ix);
			String after = name.substring(ix+1);
			name = QUOTE + before + BACKSLASH + QUOTE + after + QUOTE;
		}
		buf.append(NAME+CONCAT+name + TERMINATOR);
		stream.println(buf.toString());
	}

	public static void printUsage() {
		String VALUE = " value :";
		StringBuilder buf = new StringBuilder();
		buf.append("usage: [options]" + NEWLINE);
		buf.append("--- options ------ all distances in mm.  ------------------------" + NEWLINE);
		buf.append(VERBOSE+ " enables status messages " + NEWLINE);
		buf.append(REPORT + " echo input board parameters to output as command line options. " + NEWLINE);
		buf.append(REPORT_DIAMETER + " echo diameter w/o newline to output. " + NEWLINE);
		buf.append(MULTIPLY + " multiplies single output values by this quantity. " + NEWLINE);
		buf.append(ONELINE + " write report to a single output line. " + NEWLINE);
		buf.append(BOARD + VALUE+" path to input board. " + NEWLINE);
		buf.append(OUTPUT + VALUE+" path to output board. " + NEWLINE);
		buf.append(DIAMETER + VALUE+" cutter diameter (mm.) " + NEWLINE);
		buf.append(THICKNESS + VALUE+" cutter thickness (mm.) " + NEWLINE);
		buf.append(BINB + VALUE+" x of board tail in machine coordinate." 
				+ "(same as " + BOARD_IN_BLANK_X + ")"
				+ NEWLINE);
		buf.append(BOARD_IN_BLANK_X + VALUE+" x of board tail in machine coordinate." + NEWLINE);
		buf.append(BOARD_IN_BLANK_Z + VALUE+" z of board tail in machine coordinates." + NEWLINE);
		buf.append(SIN_PIVOT + VALUE+" board pivot in blank " + NEWLINE);

		buf.append(TAILSTOP_X + VALUE+" x of tailstop " + NEWLINE);
		buf.append(TAILSTOP_Z + VALUE+" z of tailstop " + NEWLINE);

		buf.append(NAME + VALUE+" name of board. " + NEWLINE);
		System.out.println(buf.toString());
	}
	/**
	 * Returns the absolute path of the directory holding the class's code source. When the code
	 * source has no location, it takes the resource URL path between the first ':' and '!',
	 * URL-decodes it and uses its parent; for example "file:/opt/app/x.jar!/hui/..." gives
	 * /opt/app.
	 */
	public static String getJarDirectory(Class clazz) 
			throws UnsupportedEncodingException, URISyntaxException{
		File media;
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		if (codeSource.getLocation() != null) {
			media = new File( codeSource.getLocation().toURI());
			
		}else {
			String path = clazz.getResource(clazz.getSimpleName() + ".class").getPath();
			String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));
			jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
			media = new File(jarFilePath);
		}
		File dir = media.getParentFile();
		return dir.getAbsolutePath();
	}

	/**
	 * A null Double means the option was not given. Distance fields hold centimeters once parsed.
	 */
	private static class Arguments {
		private Double boardInBlankX = null;
		private Double boardInBlankZ = null;
		private Double diameter = null;
		private Double thickness = null;
		private String boardPath = null;
		private String outputPath = null;
		private String name = null;
		private boolean modified = false;
		private boolean report = false;
		private boolean reportDiameter = false;
		private boolean diameterOnly = false;
		private boolean oneLine = false;
		private Double  sinBottomTilt = null;
		private Double  sinPivot = null;
		private Double  sinStrutPivot = null;
		private Double  tailstopX = null;
		private Double  tailstopZ = null;
		private boolean verbose = false;

	}
}
