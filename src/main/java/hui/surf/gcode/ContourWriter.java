/*
 * Turns a board's slice shapes into two cutter-path text files, one for the top and one for the
 * bottom, written either as plotter commands or as G-code. The Board constructor copies cutting
 * parameters and derives depths and rail slopes, and the three-argument constructor then picks the
 * output syntax and builds one resampled contour per slice through makeContour, makeBezierPoints
 * and segmentLength. writeSide writes a header, a full-length ramp pass and two sweeps of layers,
 * the first mirrored to negative y, and each layer comes from computeLayerFull. computeLayerFull
 * interpolates the contour rows of all slices along the board length. That method also leaves its
 * first and last points in shared fields that writeSide, writeRetract and adjustShortCut read
 * afterwards, so the order of layer calls matters. writeSide needs the contours and file base that
 * only the three-argument constructor sets.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.bezier.Interpolant;
import hui.surf.bezier.PolySpline;
import hui.surf.bezier.Slice;
import hui.surf.util.ArrayFormatter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * writes the top and bottom cutting files for the board contours
 */
public class ContourWriter implements CodeSink {

    private static final boolean DEBUG = false;

    /**
     * Output names are fileBase + suffix + extension, for example "board_top.plt", or
     * "board_top.dnc" once G-code mode swaps the extension.
     */
    String fileExtension = ".plt"; // default file extension

    /**
     * constant strings relating to file output
     */
    public static final String TOP_SUFFIX = "_top";
    public static final String BOT_SUFFIX = "_bot";;
    public static final String EMPTY = "";
    public static final String SPACE = " ";
    /**
     * These instance strings frame every output line; G-code mode replaces them, so a feed line
     * reads "VS100;" for plotters and "F100" for G-code.
     */
    public String programHeader = "PU0,0;";
    public String feedCommand = "VS";
    public String pointPrefix = "ZM";
    public String lineEnd = ";";

    /**
     * Subtracting this from startX gives botStartX, so bottom paths sit 0.8 further along x than
     * top paths: a startX of 10.0 gives 10.8.
     */
    public static final double NOSE_OFFSET = -0.8;
    // Defaults for various computed parameters. Can be overridden.

    /**
     * default feed rates
     */
    public static final int DEFAULT_TOP_FEED = 100;
    public static final int DEFAULT_SHOULDER_FEED = 10;
    public static final int DEFAULT_BOT_FEED = 10;
    public static final int DEFAULT_SAFE_FEED = 300;

    /**
     * constant used in output file generation
     */
    public static final double DEFAULT_START_LENGTH = 20.0;
    /**
     * computeLayerFull picks its x step from these: on a 200-long board x below 20 steps by 0.5, x
     * above 180 steps by 0.5, and x in between steps by 1.0.
     */
    public static final double DEFAULT_END_LENGTH = 20.0;
    public static final double DEFAULT_START_STEP = 0.5;
    public static final double DEFAULT_MID_STEP = 1.0;
    public static final double DEFAULT_END_STEP = 0.5;

    /**
     * default blade tolerance
     */
    public static final double DEFAULT_TOLERANCE = 0.02;
    public static final double FINE_TOLERANCE = 0.01;
    /**
     * Five degrees in radians; it seeds tiltAngle and, through it, tiltCosine.
     */
    public static final double FIVE_DEGREES_RAD = 0.08726638888888888;
    public static final double SMALL_TOLERANCE = 0.005;
    
    /**
     * default for work height
     */
    public static final double DEFAULT_WORK_HEIGHT = 39.45;

    // Number of points each section in the contour is approximated by.
    public static final int DEFAULT_TOP_POINTS = 30;
    /**
     * With these defaults a contour has 30 + 6 + 30 + 6 + 10 = 82 resampled intervals, so each
     * slice contour holds 83 rows.
     */
    public static final int DEFAULT_TOP_SHOULDER_POINTS = 6;
    public static final int DEFAULT_BOT_POINTS = 30;
    public static final int DEFAULT_BOT_SHOULDER_POINTS = 6;
    public static final int DEFAULT_MID_POINTS = 10;
    
    /**
     * Corner fills split an arc into (int)(angle * 2000 / PI) * 20 steps, so a turn of PI/4 gives
     * 500 * 20 = 10000 steps.
     */
    public static final int DEFAULT_CIRCLE_SEGMENTS = 2000;

    /**
     * Each of these starts at its default and the Board constructor replaces it only when the
     * board reports a nonzero value.
     */
    private int topFeed = DEFAULT_TOP_FEED;
    private int shoulderFeed = DEFAULT_SHOULDER_FEED;
    private int botFeed = DEFAULT_BOT_FEED;
    private int safeFeed = DEFAULT_SAFE_FEED;
    /**
     * Set in the Board constructor to two thirds of safeFeed with integer division, so 300 gives
     * 200; writeSide switches to it near the end of the top or bottom layers.
     */
    private int rampFeed;
    private double startLength = DEFAULT_START_LENGTH;
    private double endLength = DEFAULT_END_LENGTH;
    private double startStep = DEFAULT_START_STEP;
    private double midStep = DEFAULT_MID_STEP;
    private double endStep = DEFAULT_END_STEP;
    private double tolerance = DEFAULT_TOLERANCE;
    private double fineTolerance = FINE_TOLERANCE;
    private double smallTolerance = SMALL_TOLERANCE;
    private double tiltAngle = FIVE_DEGREES_RAD;
    /**
     * Computed once at field initialisation, so assigning tiltAngle later does not change this
     * value.
     */
    private double tiltCosine = Math.cos(tiltAngle);
    private double unusedX = 1.0;
    private int topPoints = DEFAULT_TOP_POINTS;
    private int topShoulderPoints = DEFAULT_TOP_SHOULDER_POINTS;
    private int botPoints = DEFAULT_BOT_POINTS;
    private int botShoulderPoints = DEFAULT_BOT_SHOULDER_POINTS;
    private int midPoints = DEFAULT_MID_POINTS;
    /**
     * This initialiser sees only the defaults; the Board constructor sums the counts again after
     * applying overrides.
     */
    private int totalPoints
        = topPoints + topShoulderPoints + botPoints + botShoulderPoints + midPoints;
    private int circleSegments = DEFAULT_CIRCLE_SEGMENTS;

    /**
     * dncMode selects G-code output instead of plotter output.
     */
    private boolean useOffset = false;
    /**
     * When true, formatPoint writes X/Y/Z words and writeSide adds the G1 G21, M3, M5 and M2
     * lines; useOffset, just above, decides in computeLayerFull whether bottom rail tilt is
     * measured from halfLength or from x = 0.
     */
    private boolean dncMode = false;

    /**
     * margin left at the tail end
     */
    private double tailMargin;

    /**
     * offset of the contours along x
     */
    private double xOffset;

    /**
     * entry and last written positions of the current layer
     */
    private double entryX;
    private double entryY;
    /**
     * Every point computeLayerFull produces overwrites lastX, lastY and lastZ, and its first point
     * sets entryX and entryY, so these always describe the most recently computed layer, not the
     * most recently written one.
     */
    private double lastX;
    private double lastY;
    private double lastZ;

    /**
     * the height of the workpiece. Used to position the tool relative to the
     * panel.
     */
    private double workHeight = DEFAULT_WORK_HEIGHT;

    /**
     * radius of the cutting tool
     */
    public final double radius;

    /**
     * mid-rail angle in degrees
     */
    private int shape;
    /**
     * Angle in degrees whose cotangent, shoulderRatio, bounds the top shoulder in makeContour; 35
     * gives about 1.428. A nonzero board value replaces it.
     */
    private double midRailAngle = 35.0;
    private static final double LOW_ANGLE_DEG = 25.0;
    private static final double HIGH_ANGLE_DEG = 95.0;
    private static final double MAX_ANGLE_DEG = 85.0;

    /**
     * board and other board utilities set up in the constructor
     */
    private String fileBase;
    /**
     * Set by the constructors from the board; shape is fixed to 3, which selects the default
     * branch in writeSide.
     */
    private Board board;
    private double startX;
    private double botStartX;
    private double halfLength;
    private double baseZ;
    private double workDepth;
    private double topZ;
    private double botZ;
    private double botZBase;
    private double railSlope;
    private double railX;
    private double railDeltaX;
    private double railSlopeBot;
    private double railCurve;
    private double railAngleSin;

    /**
     * storage for computed contour values
     */
    private double[][][] contours;

    /**
     * When true, writeSide(true) opens a TraceWriter and computeLayerFull adds a vertex for each
     * point of every mirrored top layer.
     */
    public boolean writeDxf = false;
    private TraceWriter dxfWriter;

    private static final boolean TRACE_FLAG
        = false;

    /**
     * extra resources for dumping data
     */
    private boolean dumpData;
    /**
     * Raw x/value pairs appended by computeLayerFull while dumpData is on; nothing clears them, so
     * each layer's .dat files hold every sample since the last setDebugging call.
     */
    private java.util.List dataY;
    private java.util.List dataZ;
    private java.util.List dataTheta;
	/**
	 * Points of the previous layer written by writeLayerOffset, kept so adjustShortCut can join
	 * the next tail layer to it.
	 */
	private java.util.List lastContour;
    /**
     * When set, makeContour logs the spacing of the dense Bezier points for one contour and clears
     * the flag, so later contours are not logged.
     */
    boolean debugContour = false;

    public ContourWriter(final String fileBase, final Board board) {
        // Delegates with the G-code flag set, so this constructor always produces .dnc output.
        this(fileBase, board, true);
    }

    /**
     * create a contour writer, using the board argument as parameter source.
     * @param board the source of construction parameters for the writer
     * @param fileBase the base name of the output file set
     * @param dncModeFlag option flag to generate G-code
     */
    public ContourWriter(final String fileBase, final Board board,
        final boolean dncModeFlag) {
        // The Board constructor must run first because makeContour below reads totalPoints and the
        // section counts it sets.
        this(board);
        this.fileBase = fileBase;
        this.dncMode = dncModeFlag;
        // All output text comes from these fields, so the mode must be fixed before writeSide
        // runs.
        if (dncModeFlag) {
            programHeader = "G0 X0. Y0.";
            feedCommand = "F";
            pointPrefix = EMPTY;
            lineEnd = EMPTY;
            fileExtension = ".dnc";
        }
        // One contour per slice in slice order; computeLayerFull relies on contours[i] matching
        // getSlices().get(i).
        this.contours = new double[board.getSlices().size()][][];
        int i = 0;
        for (Slice station : board.getSlices()) {
            contours[i++] = makeContourPoints(station);
        }
    }

    /**
     * create a contour writer, using the board argument as parameter source.
     * @param board the source of construction parameters for the writer
     * @param dummy unused
     */
    public ContourWriter(final Board board, boolean dummy) {
        // recalculate runs before any board value is read here.
        board.recalculate();
        this.board = board;
        // This constructor sets only board and radius; a cut width of 0 or less falls back to a
        // radius of 10.0. Every other field keeps its initial value.
        if (this.board.getCutterDiameter() > 0.0) {
            this.radius = board.getCutterDiameter() / 2.0;
        } else {
            this.radius = 10.0;
        }
    }

    /**
     * create a contour writer, using the board argument as parameter source.
     * @param board the source of construction parameters for the writer
     */
    public ContourWriter(final Board board) {
        // The board is recalculated before its derived values are read, since every field below is
        // taken from it.
        board.recalculate();
        this.board = board;
        // When stock data is present its third entry becomes the work height; otherwise the
        // default of 39.45 stays.
        if (board.stock != null) {
            workHeight = board.stock[2];
        }
        this.xOffset = board.getXOffset();
        this.tailMargin = board.getTailMargin();
        // Stores the sine of the negated rail angle; bottom layers add this times an x distance to
        // tilt their height.
        this.railAngleSin = Math.sin(-board.railAngle);
        this.startX = board.getPosition()[0];
        // With NOSE_OFFSET at -0.8, botStartX is startX + 0.8.
        this.botStartX = startX - NOSE_OFFSET;
        this.radius = board.getCutterDiameter() / 2.0;
        this.shape = 3;
        this.halfLength = board.getLength() / 2.0;

        // values read from the construction file replace the defaults
        // when they are specified
        if (board.getTopCuts() != 0) {
            topPoints = board.getTopCuts();
        }

        if (board.getBottomCuts() != 0) {
            botPoints = board.getBottomCuts();
        }

        // A bottom rail count also sets midPoints, so both sections get the same number of points.
        if (board.getBotRailCuts() != 0) {
            botShoulderPoints = board.getBotRailCuts();
            midPoints = botShoulderPoints;
        }

        if (board.getTopShoulderCuts() != 0) {
            topShoulderPoints = board.getTopShoulderCuts();
            ShaperApp.logger.info("setting NUM_TOP_SHOULDER_POINTS to " + topShoulderPoints);
        }

        if (board.getMidRailAngle() != 0.0) {
            midRailAngle = board.getMidRailAngle();
        }

        // Recomputed after the overrides; with defaults this is 82, and it fixes both the row
        // count of each contour and the layer reversal for top cuts.
        totalPoints
            = midPoints + botShoulderPoints + topShoulderPoints + topPoints + botPoints;

        if (board.getEndLength() != 0.0) {
            endLength = board.getEndLength();
        }

        if (board.getStartLength() != 0.0) {
            startLength = board.getStartLength();
        }

        if (board.getEndStep() != 0.0) {
            endStep = board.getEndStep();
        }

        if (board.getStartStep() != 0.0) {
            startStep = board.getStartStep();
        }

        if (board.getMidStep() != 0.0) {
            midStep = board.getMidStep();
        }

        if (board.getTopFeed() != 0) {
            topFeed = board.getTopFeed();
        }

        if (board.getShoulderFeed() != 0) {
            shoulderFeed = board.getShoulderFeed();
        }

        if (board.getBotFeed() != 0) {
            botFeed = board.getBotFeed();
        }

        if (board.getSafeFeed() != 0) {
            safeFeed = board.getSafeFeed();
        }
        // Integer arithmetic: a safe feed of 100 gives 66.
        rampFeed = (safeFeed * 2) / 3;

        // calculate key depth numbers
        baseZ = board.getPosition()[2]
            + board.getBottom().valueAt(0.0);
        // workDepth is the work height less the board's bottom height at x = 0; bottom layers add
        // computed heights to it through botZBase.
        this.workDepth = workHeight - baseZ;
        this.botZBase = workDepth;

        // Index 0 of each rail point is its x and index 2 its height; railDeltaX is the rail start
        // measured from botStartX.
        double[] railStart = board.getRailStart();
        double[] railEnd = board.getRailEnd();
        this.railX = railStart[0];
        this.railDeltaX = railX - botStartX;
        // Sine of the rail's rise angle: a rise of 3 over a run of 4 gives atan2 of about 0.6435
        // and a slope of 0.6.
        this.railSlope = Math.sin(Math.atan2(
            railEnd[2] - railStart[2], railEnd[0] - railX));
        // The same sine, taken from the bottom curve between the rail end and the rail start, both
        // shifted by botStartX.
        this.railSlopeBot = Math.sin(Math.atan2(
            board.getBottomAt(railEnd[0] - botStartX) - board.getBottomAt(railDeltaX),
            railEnd[0] - railX));
        // botZ and topZ are the work height less the rail start height, adjusted by the bottom and
        // thickness at railDeltaX.
        this.botZ = workHeight - (railStart[2]
            + board.getBottom().valueAt(railDeltaX) + board.getThicknessAt(railDeltaX));
        this.topZ = workHeight - (railStart[2]
            - board.getBottom().valueAt(railDeltaX));
    }

    /**
     * Clamps the argument into acos range, since rounding can push a dot product just past 1 or
     * -1: 1.0000001 gives 0.0 and -1.0000001 gives PI. NaN fails both tests and passes through to
     * Math.acos.
     */
    public static double safeAcos(final double value) {
        if (value > 1.0) {
            return 0.0;
        } else if (value < -1.0) {
            return Math.PI;
        } else {
            return Math.acos(value);
        }
    }

    /**
     * removes consecutive duplicate values from the input array.
     * @param values the input array, must be sorted.
     * @return the same array if there are no duplicates, else an array with
     unique values
     */
    public static double[] removeDuplicates(final double[] values) {
        // Only adjacent equal values merge, so {1, 1, 2, 3, 3} becomes {1, 2, 3} while {1, 2, 1}
        // is returned unchanged; NaN values never compare equal and so are kept.
        int length = values.length;
        if (length == 0) {
            return values;
        }
        int uniqueCount = 1;
        for (int i = 1; i < length; i++) {
            if (values[i] != values[i - 1]) {
                uniqueCount++;
            }
        }
        // When nothing repeats the input array itself is returned, so callers may receive their
        // own array rather than a copy.
        if (uniqueCount == length) {
            return values;
        }
        double[] uniqueArray = new double[uniqueCount];
        uniqueArray[0] = values[0];
        int j = 1;
        for (int i = 1; i < length; i++) {
            if (values[i] != values[i - 1]) {
                uniqueArray[j++] = values[i];
            }
        }
        return uniqueArray;
    }

    /**
     * format a point for output, in G-code or plotter form
     */
    private String formatPoint(double x, double y, double z) {
        // G-code form: x = 1.2345 rounds 1234.5 to 1235 and divides by 100.0, giving "X12.35".
        if (dncMode) {
            return "X" + Math.round(x * 1000.0) / 100.0
                + SPACE + "Y" + Math.round(y * 1000.0) / 100.0
                + SPACE + "Z" + Math.round(z * 1000.0) / 100.0;
        } else {
            // Plotter form writes integer thousandths: (1.2345, 0, 2) becomes "ZM1235,0,2000;"
            // with the default prefix and line end.
            return pointPrefix + Math.round(x * 1000.0) + ','
                + Math.round(y * 1000.0) + ',' + Math.round(z * 1000.0) + lineEnd;
        }
    }

    /**
     * print a point on its own line
     */
    private void writePoint(PrintWriter writer, double x, double y, double z) {
        writer.println(formatPoint(x, y, z));
    }

    /**
     * print a given contour point, followed by a newline
     * @param point the [x, y, z] coordinates
     */
    private void writePointArray(PrintWriter writer, double[] point) {
        // Only the first three entries of the point are written; any further entries are ignored.
        writer.println(formatPoint(point[0], point[1], point[2]));
    }

    /**
     * does nothing.
     */
    public void onFinish(boolean pass) {
    }

    /**
     * With debugging on, every cut also writes its Y, Z and angle samples to .dat files beside
     * the output.
     */
    @Override
    public void setDebugging(boolean on) {
        // Each call, even with false, replaces the three sample lists with new empty ones,
        // discarding earlier samples.
        dumpData = on;
        dataY = new ArrayList();
        dataZ = new ArrayList();
        dataTheta = new ArrayList();
    }

    /**
     * write the top file
     */
    public void write() throws IOException {
        // Writes only the top file; the bottom needs a separate writeSide(false) call.
        writeSide(true);
    }
    
    /**
     * write the top (top true) or bottom file
     */
    @Override
    public void writeSide(boolean top)
        throws IOException {
        PrintWriter writer = null;
        try {
            // The top pass opens the _top file and, when writeDxf is set, a trace file for the
            // mirrored top layers; the bottom pass opens only the _bot file.
            if (top) {
                writer = new PrintWriter(new BufferedWriter(
                    new FileWriter(fileBase + TOP_SUFFIX + fileExtension)));
                if (writeDxf) {
                    dxfWriter = new TraceWriter(fileBase);
                    dxfWriter.beginPolyline();
                }
            } else {
                writer = new PrintWriter(new BufferedWriter(
                    new FileWriter(fileBase + BOT_SUFFIX + fileExtension)));
            }

            // Every file starts with the header line and a feed at topFeed.
            writer.println(programHeader);
            writer.println(feedCommand + topFeed + lineEnd);
            if (dncMode) {
                writer.println("G1 G21");
            }
            // The bottom start point includes xOffset and the top start point does not.
            if (!top) {
                writePoint(writer, startX + xOffset, 0.0, 0.0);
            } else {
                writePoint(writer, startX, 0.0, 0.0);
            }
            // switch the cutter on
            if (dncMode) {
                writer.println("M3");
            }
            
            // The top pass moves to a point 3.0 above the first cut depth at x = startX + xOffset
            // and then plunges to that depth.
            if (top) {
                double z = board.getBottom().valueAt(xOffset)
                    + board.getThicknessAt(xOffset) - railSlope * (0.0 - railDeltaX)
                    - railCurve * (0.0 - railDeltaX);
                writePoint(writer, startX + xOffset, 0.0,
                    3.0 + topZ - (z + radius));
                writePoint(writer, startX + xOffset, 0.0,
                    topZ - (z + radius));
            } else {
                // start off-block
                writePoint(writer, botStartX + xOffset,
                    0.0, botZBase - radius
                    + board.getBottom().valueAt(0.0)
                    + railSlopeBot * railDeltaX + railSlope * railDeltaX);
                writePoint(writer, botStartX + xOffset + startStep, 0.0,
                    botZBase - radius
                    + board.getBottom().valueAt(startStep)
                    + railSlopeBot * railDeltaX + railSlope * railDeltaX);

            }

            // Read only by shape 1; it requires at least two slices.
            int pointsToMake = contours[1].length;
            
            int lastPoint = -1;
            // shape is always 3 from the Board constructor, so the default branch applies: with
            // defaults both top and bottom get lastPoint = 30 + 6 = 36.
            switch (shape) {
                case 0:
                    if (top) {
                        lastPoint = topPoints;
                    } else {
                        lastPoint = botPoints;
                    }
                    break;
                case 1:
                    if (top) {
                        lastPoint = 1 * pointsToMake / 2;
                    } else {
                        lastPoint = botPoints;
                    }
                    break;
                default:
                    if (top) {
                        lastPoint = topPoints + topShoulderPoints;
                    } else {
                        lastPoint = botPoints + botShoulderPoints;
                    }
            }

            // Half the shoulder or bottom feed, with integer division: 10 becomes 5.
            int startFeed = top ? shoulderFeed / 2 : botFeed / 2;
            writer.println(feedCommand + startFeed + lineEnd);
            int i = 1;
            // The ramp pass runs one full-length layer before any sweep layers are written.
            writeRamp(writer, top);
            boolean flptr = false; // direction in which the next layer is written
            writer.println(feedCommand + safeFeed + lineEnd);

            // First sweep: layers 1 to lastPoint - 1, mirrored to negative y, alternating
            // direction each layer. With defaults the feed drops to rampFeed after layer 28, and
            // the bottom restores safeFeed after layer 34.
            for (i = 1; i < lastPoint; i++) {
                writeLayer(i, writer, top, flptr, true);
                writer.println();
                flptr = !flptr;
                if (top) {
                    if (i == topPoints - 2) {
                        writer.println(feedCommand + rampFeed + lineEnd);
                    }
                } else {
                    if (i == botPoints - 2) {
                        writer.println(feedCommand + rampFeed + lineEnd);
                    }
                    if (i == botPoints + 4) {
                        writer.println(feedCommand + safeFeed + lineEnd);
                    }
                }
            }
            writer.println(feedCommand + safeFeed + lineEnd);
            // For shape 1 the top repeats its last layer three times with z offsets of 0.7, 1.4
            // and 2.1; the bottom repeats it once with a y offset of 1.5.
            if (top && shape == 1) {
                  for (i = 1; i < 4; i++) {
                    writeLayerOffset(lastPoint-1, writer, top, flptr, true, 0.0, 0.7 * i);
                    writer.println();
                    flptr = !flptr;
                }
            }
             
            if (!top && shape == 1) {
                writeLayerOffset(lastPoint-1, writer, top, flptr, true, 1.5, 0.0);
                writer.println();
                flptr = !flptr;
            }            

            // For shape 3 the bottom repeats the last layer twice, with z offsets of 0.01 and
            // -1.0, in opposite directions; the two passes leave flptr as it was before them.
            if (!top && shape == 3) {
                writeLayerOffset(lastPoint - 1, writer, top, flptr, true, 0.0, 0.01);
                writer.println();
                boolean t = !flptr;
                writeLayerOffset(lastPoint - 1, writer, top, t, true, 0.0, -1.0);
                writer.println();
                flptr = !t;
            }

            // seek to entry point
            writer.println();
            // If the next layer would run forward, the tool moves at zero height to the layer's
            // start x and entry y; otherwise it moves to the last point written. It then returns
            // to y = 0.
            double baseX = top ? startX : botStartX;
            if (flptr) {
                writePoint(writer, baseX + xOffset, entryY, 0.0);
            } else {
                writePoint(writer, lastX, lastY, 0.0);
            }
            writer.println();
            writePoint(writer, baseX + xOffset, 0.0, 0.0);
            // The first sweep passes flipY true, which sets ySign to -1 and mirrors y, so it cuts
            // the negative y side starting from layer 1. This second sweep cuts the positive side
            // and starts from layer 0.
            boolean flptr2 = true;
            // Second sweep: layers 0 to lastPoint - 1 on the positive y side, with the same feed
            // changes at the same layer numbers.
            for (int i2 = 0; i2 < lastPoint; i2++) {
                writeLayer(i2, writer, top, flptr2, false);
                writer.println();
                flptr2 = !flptr2;
                if (top && i2 == topPoints - 2) {
                    writer.println(feedCommand + rampFeed + lineEnd);
                }

                if (!top) {
                    if (i2 == botPoints - 2) {
                        writer.println(feedCommand + rampFeed + lineEnd);
                    }

                    if (i2 == botPoints + 4) {
                        writer.println(feedCommand + safeFeed + lineEnd);
                    }
                }
            }

            // Top G-code with shape 3 ends here: lift at the last layer's end, M5, back to y = 0,
            // then to the origin.
            if (top && dncMode && shape != 1) {
                double x = flptr2 ? entryX : lastX;
                double y = flptr2 ? entryY : lastY;
                writePoint(writer, x, y, 0.0);
                writer.println("M5");
                writePoint(writer, x, 0.0, 0.0);
                writePoint(writer, 0.0, 0.0, 0.0);
            }

            writer.println(feedCommand + safeFeed + lineEnd);
            if (top && shape == 1) {
                for (i = 1; i < 4; i++) {
                    writeLayerOffset(lastPoint-1, writer, top, flptr2, false, 0.0, 0.7 * i);
                    writer.println();
                    flptr2 = !flptr2;
                }
            }
            if (!top && shape == 1) {
                writeLayerOffset(lastPoint-1, writer, top, flptr2, false, 1.5, 0.0);
                writer.println();
                flptr2 = !flptr2;
            }
            if (!top && shape == 3) {
                writeLayerOffset(lastPoint - 1, writer, top, flptr2, false, 0.0, 0.01);
                writer.println();
                boolean t = !flptr2;
                writeLayerOffset(lastPoint - 1, writer, top, t, false, 0.0, -1.0);
                writer.println();
                flptr2 = !t;
            }

            // Bottom G-code ends the same way after its extra passes, using the second sweep's
            // direction to pick the end point.
            if (!top && dncMode) {
                double x = flptr2 ? entryX : lastX;
                double y = flptr2 ? entryY : lastY;
                writePoint(writer, x, y, 0.0);
                writer.println("M5");
                writePoint(writer, x, 0.0, 0.0);
                writePoint(writer, 0.0, 0.0, 0.0);
            }

            if (dncMode) {
                // M2 closes the G-code program after the top or bottom end sequence.
                writer.println("M2");
            }
        } finally {
            // The finally block closes the output even when writing throws, and finishes the trace
            // writer if one exists.
            if (writer != null) {
                writer.close();
            }
            if (dxfWriter != null) {
                dxfWriter.finish();
            }
        }
    }

    /**
     * write a profile, identified by an index.
     */
    private void writeLayer(final int layer,
        PrintWriter writer, boolean top, boolean flptr, boolean flipY) {
        // Same as writeLayerOffset with all offsets zero.
        this.writeLayerOffset(layer, writer, top, flptr, flipY, 0.0, 0.0);

    }

    /**
     * Builds one layer with computeLayerPoints and writes it in the given direction, handling tail
     * shortening for the bottom and reversed indexing for the top.
     */
    private void writeLayerOffset(int currentLayer,
        PrintWriter writer, boolean top,
        boolean flipped, boolean flipY, double yOffset, double zOffset) {
        boolean isShoulder = false;
        boolean tail = false;
        // For the bottom with defaults shoulderRise is 36, so layer 33 is the shoulder layer and
        // layers 33 and beyond are tail layers.
        if (!top) {
            int shoulderRise = botPoints + botShoulderPoints;
            isShoulder = (currentLayer == (shoulderRise - 3));
            tail = currentLayer >= (shoulderRise - 3);
        }

        if (top) {
            // The top reads contours from the far end: with 82 intervals layer 1 uses row 81 and
            // layer 0 uses row 82.
            currentLayer = totalPoints - currentLayer; // top layers are taken in reverse order
        }
        double xFrontOff = 0.0, xBackOff = 0.0;

        // Tail layers stop 3% of the board length short at both ends, so a 200-long board gives
        // 6.0. The shoulder layer keeps the end the cutter approaches from, chosen by direction.
        if (tail) {
            xFrontOff = xBackOff = 0.03 * this.board.getLength();
            
            if (isShoulder) {
                if (flipped) {
                    xFrontOff = 0.0;
                } else {
                    xBackOff = 0.0;
                }
            }
            
        }
        ArrayList<double[]> contourLines = this.computeLayerPoints(currentLayer, top, flipY, yOffset, zOffset,
            xFrontOff, xBackOff);

        int lineCount = contourLines.size();
        // Tail layers after the shoulder first get a joining point to the previous layer, which
        // must be drawn before lastContour is overwritten just below.
        if (tail && !isShoulder) {
            this.adjustShortCut(contourLines, writer, flipped);
        }
        lastContour = contourLines;
        
        // Files are named by the contour row index, which for top layers is the reversed one.
        if (dumpData) {
            PrintWriter filewriter = null;
            try {
                filewriter = new PrintWriter(
                    new BufferedWriter(new FileWriter(fileBase + "_y" + currentLayer + ".dat")));

                for (Object dataY1 : dataY) {
                    double[] p = (double[]) dataY1;
                    filewriter.println("" + p[0] + ", " + p[1]);
                }

                filewriter.close();
                filewriter = new PrintWriter(
                    new BufferedWriter(new FileWriter(fileBase + "_z" + currentLayer + ".dat")));

                for (Object dataZ1 : dataZ) {
                    double[] p = (double[]) dataZ1;
                    filewriter.println("" + p[0] + ", " + p[1]);
                }

                filewriter.close();
                filewriter = new PrintWriter(
                    new BufferedWriter(new FileWriter(fileBase + "_th" + currentLayer + ".dat")));

                for (Object dataTheta1 : dataTheta) {
                    double[] p = (double[]) dataTheta1;
                    filewriter.println("" + p[0] + ", " + p[1]);
                }

                filewriter.close();
            } catch (IOException exc) {
                ShaperApp.logError(exc);
                exc.printStackTrace();
            } finally {
                if (filewriter != null) {
                    filewriter.close();
                    filewriter = null;
                }
            }
        }
        // flipped writes points in increasing x; otherwise they are written from the end back.
        if (flipped) {
            for (int i = 0; i < lineCount; i++) {
                writePointArray(writer, contourLines.get(i));
            }
        } else {
            for (int i = lineCount - 1; i >= 0; i--) {
                writePointArray(writer, contourLines.get(i));
            }
        }
    }
    
    /**
     * Joins a shortened tail layer to the previous layer at the end where the new layer starts.
     * The caller reaches it only after earlier layers, so lastContour is set.
     */
    private void adjustShortCut(List contourLines, PrintWriter writer, boolean flipped) {
        double[] ref, current;
        if (flipped) {
            ref = (double[]) lastContour.get(0);
            current = (double[]) contourLines.get(0);
        } else {
            ref = (double[]) lastContour.get(lastContour.size() - 1);
            current = (double[]) contourLines.get(contourLines.size() - 1);
        }
        // Logs but continues when the two end x values differ.
        if (current[0] != ref[0]) {
            ShaperApp.logger.warning("adjustShortCut: error1");
        }
        // If the new end point is higher, the joining point keeps its x and y but takes the
        // previous layer's z; otherwise it keeps its x and z and takes the previous y, after a
        // warning.
        if (current[2] > ref[2]) {
            writePoint(writer, current[0], current[1], ref[2]);
        } else {
            ShaperApp.logger.warning("adjustShortCut: error2");
            writePoint(writer, current[0], ref[1], current[2]);
        }

    }

    private void writeRamp(PrintWriter writer, boolean top) {
        // The bottom ramp ignores the tail margin, so it runs to the full length; the saved margin
        // is restored right after the layer is computed.
        double restoreMargin = tailMargin;
        double rampLength = board.getLength();
        if (!top) {
            tailMargin = 0.0;
        }
        // The ramp uses contour row totalPoints for the top and row 0 for the bottom, without the
        // reversal that writeLayerOffset applies.
        ArrayList<double[]> contourLines = computeLayer(top ? totalPoints : 0, top, true);
        tailMargin = restoreMargin;
        int previousLine = 0, nextLine = 0;
        int lineCount = contourLines.size();
        // Feed changes are tied to point counts: a 200-long board gives (int) 12.0 = 12, so with
        // shoulderFeed 10 the feed becomes 7 after point 12, 10 after point 24 and 5 after point
        // lineCount - 12.
        int aboveTailEnd = (int) (rampLength * 2.0 * 0.03);
        int towardsRun = lineCount - aboveTailEnd;
        for (int i = 0; i < lineCount; i++) {
            writePointArray(writer, contourLines.get(i));
            if (i == aboveTailEnd) {
                int temp = (shoulderFeed * 3) / 4;
                writer.println(feedCommand + temp + lineEnd);
            }
            if (i == aboveTailEnd * 2) {
                writer.println(feedCommand + shoulderFeed + lineEnd);
            }
            if (i == towardsRun) {
                int temp = shoulderFeed / 2;
                writer.println(feedCommand + temp + lineEnd);
            }
        }

        // Only the bottom ramp ends with a retract.
        if (!top) {
            writeRetract(writer);
        }
    }

    private void writeRetract(PrintWriter writer) {
        // Lifts 2.5 above the last z at the last x and y = 0, then drops back to that z.
        double x = lastX;
        writePoint(writer, x, 0.0, lastZ + 2.5);
        writePoint(writer, x, 0.0, lastZ);
    }

    /**
     * compute the points of one layer with the given y and z offsets and the
     * offsets at the head and tail ends.
     */
    private ArrayList<double[]> computeLayerPoints(int currentLayer, boolean top, boolean flipY,
        double yOffset, double zOffset, double headOffset, double tailOffset) {
        // Fixes setStartTail and useOffset to true and passes the offsets through.
        return this.computeLayerFull(currentLayer, top, flipY, true, true, yOffset, zOffset, headOffset, tailOffset);
    }

    private ArrayList<double[]> computeLayer(int currentLayer, boolean top, boolean flipY) {
        // Layer with no offsets, used by writeRamp.
        return this.computeLayerFull(currentLayer, top, flipY, true, true, 0.0, 0.0, 0.0, 0.0);
    }

    private ArrayList<double[]> computeLayerFlags(int currentLayer, boolean top, boolean flipY,
        boolean setStartTail, boolean useOffset) {
        // Layer with zero offsets and the two flags passed through.
        return this.computeLayerFull(currentLayer, top, flipY, setStartTail, useOffset, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Walks x along the board and, at each step, scales the outline width and thickness by
     * per-station ratios taken from the chosen contour row, then offsets by the tool radius along
     * an interpolated angle.
     */
    private ArrayList<double[]> computeLayerFull(int currentLayer, boolean top, boolean flipY,
        boolean setStartTail, boolean useOffset, double yOffset, double zOffset, double headOffset,
        double tailOffset) {

        // flipY mirrors the output y by setting ySign; the mirror also applies to the tool offset
        // and yOffset.
        double ySign = 1;
        if (flipY) {
            ySign = -1;
        }
        // The rail-height choice below reads the field this.useOffset, not the useOffset
        // parameter.
        boolean shaftControl = setStartTail;
        boolean shoulderControl = useOffset;
        double totalLength = this.board.getLength();
        ArrayList<double[]> contourLines = new ArrayList<double[]>(200);
        int stationCount = this.board.getSlices().size();
        double[] stationX = new double[stationCount];
        double[] widthRatios = new double[stationCount];
        double[] thicknessRatios = new double[stationCount];
        double[] stationAngles = new double[stationCount];
        // Logs station 2's row for mirrored top layers, so the board needs at least three
        // stations.
        if (top && flipY) {
            ShaperApp.logger.info(ArrayFormatter.format(contours[2][currentLayer]));
        }

        // For each station from index 1, the contour row's columns 2 and 3 become fractions of the
        // outline width and thickness there, and columns 0 and 1 give an angle. A zero width or
        // thickness copies the previous station's values.
        for (int i = 1; i < stationCount; i++) {
            stationX[i] = this.board.getSlices().get(i).getX2();
            double width = this.board.getOutline().valueAt(stationX[i]);
            double thickness = this.board.getThicknessAt(stationX[i]);
            if (width != 0.0 && thickness != 0.0) {
                widthRatios[i] = this.contours[i][currentLayer][2] / width;
                thicknessRatios[i] = this.contours[i][currentLayer][3] / thickness;
                stationAngles[i] = Math.atan2(this.contours[i][currentLayer][1], this.contours[i][currentLayer][0]);
            } else {
                widthRatios[i] = widthRatios[i - 1];
                thicknessRatios[i] = thicknessRatios[i - 1];
                stationAngles[i] = stationAngles[i - 1];
            }
        }
        
        double width = this.board.getOutline().valueAt(stationX[0]);
        double thickness = this.board.getThicknessAt(stationX[0]);
        if (width != 0.0 && thickness != 0.0) {
            widthRatios[0] = this.contours[0][currentLayer][2] / width;
            thicknessRatios[0] = this.contours[0][currentLayer][3] / thickness;
            stationAngles[0] = Math.atan2(this.contours[0][currentLayer][1], this.contours[0][currentLayer][0]);
        } else { // duplicate [1] values
            widthRatios[0] = widthRatios[1];
            thicknessRatios[0] = thicknessRatios[1];
            stationAngles[0] = stationAngles[1];
        }
        
        // the end stations take the values of their neighbours
        widthRatios[0] = widthRatios[1];
        thicknessRatios[0] = thicknessRatios[1];
        stationAngles[0] = stationAngles[1];
        widthRatios[stationCount - 1] = widthRatios[stationCount - 2];
        thicknessRatios[stationCount - 1] = thicknessRatios[stationCount - 2];
        stationAngles[stationCount - 1] = stationAngles[stationCount - 2];
        // One spline per quantity over the station x positions; the layer is evaluated from these
        // at every step.
        Interpolant widthInterpolator = new PolySpline(stationX, widthRatios);
        Interpolant thicknessInterpolator = new PolySpline(stationX, thicknessRatios);
        Interpolant anglesInterpolator = new PolySpline(stationX, stationAngles);
        // Start x is station 0's x plus the board x offset and any head shortening.
        double currentX = stationX[0] + this.xOffset + headOffset;

        boolean first = true;

        double y, z, h;
        do {
            // z is the bottom height plus the interpolated fraction of the local thickness.
            z = this.board.getBottom().valueAt(currentX)
                + thicknessInterpolator.evaluate(currentX) * this.board.getThicknessAt(currentX);
            // A nonzero z offset uses the full outline width and a zero angle, so the tool offset
            // becomes (radius, 0).
            if (zOffset == 0.0) {
                y = widthInterpolator.evaluate(currentX) * this.board.getOutline().valueAt(currentX);
                h = anglesInterpolator.evaluate(currentX);
            } else {
                y = this.board.getOutline().valueAt(currentX);
                h = 0.0;
            }
            if (this.dumpData) {
                dataY.add(new double[]{currentX, y});
                dataZ.add(new double[]{currentX, z});
                dataTheta.add(new double[]{currentX, h});
            }
            // The tool centre moves by the radius along angle h: h = 0 gives toolY = radius and
            // toolZ = 0, while h = PI/2 gives toolY near 0 and toolZ = radius.
            double toolY = this.radius * Math.cos(h);
            double toolZ = this.radius * Math.sin(h);
            double railHeight;
            // Bottom layers tilt by railAngleSin times x, measured from halfLength when the field
            // useOffset is set and from 0 otherwise.
            if (!top) {
                if (this.useOffset) {
                    railHeight = z + this.railAngleSin * (currentX - this.halfLength);
                } else {
                    railHeight = z + this.railAngleSin * currentX;
                }
            } else {
                railHeight = z - this.railSlope * (currentX - this.railDeltaX)
                    - this.railCurve * (currentX - this.railDeltaX);
            }
            double height = railHeight - zOffset;
            // lastY is mirrored but, unlike the stored point, does not include yOffset.
            this.lastY = y * ySign + ySign * toolY;
            if (first) {
                if (top) {
                    this.entryX = this.startX + currentX;
                } else {
                    this.entryX = this.botStartX + currentX;
                }
                this.entryY = this.lastY;
                first = false;
            }
            // Top heights are measured down from topZ and bottom heights up from botZBase; both
            // record lastX and lastZ for writeRetract.
            if (top) {
                this.lastX = this.startX + currentX;
                this.lastZ = this.topZ - (height + toolZ);
                contourLines.add(new double[]{
                    this.startX + currentX,
                    ySign * (y + toolY + yOffset),
                    this.topZ - (height + toolZ)
                });

                // Trace vertices use x without startX and round each coordinate to thousandths.
                if (this.writeDxf && flipY && top) {
                    try {
                        boolean checkflag = false;
                        if (checkflag) {
                            throw new IOException();
                        }

                        this.dxfWriter.writeVertex(
                            Math.round(currentX * 1000.0) / 1000.0,
                            Math.round((y * ySign + ySign * toolY) * 1000.0) / 1000.0,
                            Math.round(1000.0 * (this.topZ
                            - (height + toolZ))) / 1000.0
                        );
                    } catch (IOException e) {
                        ShaperApp.logError(e);
                        e.printStackTrace();
                    }
                }

            } else {
                this.lastX = this.botStartX + currentX;
                this.lastZ = botZBase + height + toolZ;
                contourLines.add(new double[]{
                    this.botStartX + currentX,
                    ySign * (y + toolY + yOffset),
                    this.botZBase + height + toolZ
                });

            }
            // Step example on a 200-long board with default lengths: x = 10 steps 0.5, x = 100
            // steps 1.0, and x = 190 steps 0.5.
            double step;
            if (currentX < this.startLength) {
                step = this.startStep;
            } else if (currentX > (totalLength - this.endLength)) {
                step = this.endStep;
            } else {
                step = this.midStep;
            }
            currentX += step;
        } while (!(currentX > totalLength - this.tailMargin - tailOffset));
        return contourLines;
    }

    private double[][] singularContour(Slice station, int pointCount) {
        // An empty station gives a half circle of radius from -PI/2 to PI/2 in pointCount equal
        // steps, with pointCount + 1 points and zero offsets.
        double angleStep = Math.PI / pointCount;
        // no thickness profile, so the offsets are both zero here
        double[][] contour = new double[pointCount + 1][];
        // Angles run from (0, -radius) through (radius, 0) to (0, radius); 82 steps give about
        // 0.0383 radians each.
        double theta = -Math.PI / 2;
        for (int i = 0; i <= pointCount; i++) {
            contour[i] = new double[]{
                radius * Math.cos(theta),
                radius * Math.sin(theta),
                0d, 0d
            };
            theta += angleStep;
        }
        ShaperApp.logger.info("singular contour at " + pointCount + " is "
            + ArrayFormatter.format(contour[pointCount]));
        return contour;
    }

    /**
     * make a contour at the given station using the total point count
     */
    public double[][] makeContourPoints(Slice station) {
        // Rows follow totalPoints, the same count that layer indices in computeLayerFull and
        // writeLayerOffset assume.
        return makeContour(station, this.totalPoints);
    }

    /**
     * make a contour using the specified number of points, splitting it into
     * bottom, bottom rail, top rail, top shoulder and top sections.
     */
    private double[][] makeContour(Slice station, int pointCount) {
        if (station.isEmpty()) {
            return singularContour(station, pointCount);
        }
        int i;
        // The outline width and thickness at the slice's x scale the offset terms in
        // segmentLength.
        double width = this.board.getOutline().valueAt(station.getX2());
        double railHeight = this.board.getThicknessAt(station.getX2());

        // Each dense point is [normal x, normal y, offset x, offset y], with the normal scaled by
        // the tool radius.
        List bezierCurve = makeBezierPoints(station, width, railHeight);
        if (debugContour) {

            debugContour = false;
            double[] prev = null;
            for (Object entry : bezierCurve) {
                double[] item = (double[]) entry;
                if (prev != null) {
                    ShaperApp.logger.info("   Distance from last "
                        + Math.sqrt((prev[0] - item[0]) * (prev[0] - item[0])
                            + (prev[1] - item[1]) * (prev[1] - item[1])));
                }
                prev = item;
                ShaperApp.logger.info(ArrayFormatter.format(item));
            }
        }
        int bezierCurveCount = bezierCurve.size();
        // Section boundaries start at -1 and are filled in order while walking the dense points.
        int topShoulderEndIndex = -1;
        int topShoulderStartIndex = -1;
        int botShoulderIndex = -1;
        int midRailCenterIndex = -1;

        int midRailBotIndex = -1;
        int midRailTopIndex = -1;
        double[] partialLength = new double[bezierCurveCount];
        partialLength[0] = 0.0;
        boolean midRailSimple = true; // still on the bottom
        boolean newlySimple = true;
        double shoulderRatio = 1.0 / Math.tan(Math.PI * midRailAngle / 180.0);
        double lowAngleRatio = 1.0 / Math.tan(0.4363323129985824); // 25 degrees
        double midRailBotRatio = 1.0 / Math.tan(1.4835298641951802); // 85 degrees
        double midRailTopRatio = 1.0 / Math.tan(1.6580627893946132); // 95 degrees
        ShaperApp.logger.info("midRailBotRatio is " + midRailBotRatio);
        ShaperApp.logger.info("midRailTopRatio is " + midRailTopRatio);

        // The walk stays in the bottom phase until -y drops below x in a point's normal. Within
        // that phase botShoulderIndex tracks the latest point where -y falls below 4.5 x, re-armed
        // whenever the ratio rises back.
        for (i = 1; i < bezierCurveCount; i++) {
            double[] prev = (double[]) bezierCurve.get(i - 1);
            double[] point = (double[]) bezierCurve.get(i);
            if (midRailSimple && -point[1] < point[0]) {
                midRailSimple = false;
                if (botShoulderIndex == -1) {
                    botShoulderIndex = i;
                }
            }
            if (midRailSimple) {
                if (newlySimple) {
                    if (-point[1] < 4.5 * point[0]) {
                        botShoulderIndex = i;
                        newlySimple = false;
                    }
                } else if (-point[1] >= 4.5 * point[0]) {
                    newlySimple = true;
                }
            } else {
                // After the bottom phase the boundaries are found strictly in sequence: first x
                // times cot 85 exceeds -y, then x times cot 85 falls below y, then shoulderRatio
                // times x falls below y, and finally the 25-degree ratio times x falls below y.
                if (midRailBotIndex == -1) {
                    if (midRailBotRatio * point[0] > -point[1]) {
                        midRailBotIndex = i;
                        ShaperApp.logger.info(ArrayFormatter.format(point));
                    }

                } else if (midRailTopIndex == -1) {
                    if (midRailBotRatio * point[0] < point[1]) {
                        midRailTopIndex = i;
                        ShaperApp.logger.info(ArrayFormatter.format(point));
                    }

                } else if (topShoulderEndIndex == -1) {
                    if (shoulderRatio * point[0] < point[1]) {
                        topShoulderEndIndex = i;
                        ShaperApp.logger.info(ArrayFormatter.format(point));
                    }
                } else if (topShoulderStartIndex == -1) {
                    if (lowAngleRatio * point[0] < point[1]) {
                        topShoulderStartIndex = i;
                        ShaperApp.logger.info(ArrayFormatter.format(point));
                    }
                }
            }
            // Midpoint of the two mid-rail indices, recomputed each pass: 40 and 60 give 50. While
            // either index is still -1 the value is not a real boundary.
            midRailCenterIndex = (midRailTopIndex + midRailBotIndex) / 2;
            partialLength[i] = segmentLength(prev, point, width, railHeight);
        }

        ShaperApp.logger.info("topShoulderEndIndex is " + topShoulderEndIndex);
        ShaperApp.logger.info("topShoulderStartIndex is " + topShoulderStartIndex);
        ShaperApp.logger.info("botShoulderIndex is " + botShoulderIndex);
        ShaperApp.logger.info("midRailBotIndex is " + midRailBotIndex);
        ShaperApp.logger.info("midRailTopIndex is " + midRailTopIndex);

        // These lookups need midRailBotIndex to be at least 1 and two points before the end;
        // otherwise get throws.
        ShaperApp.logger.info(ArrayFormatter.format(bezierCurve.get(midRailBotIndex - 1)));
        ShaperApp.logger.info(ArrayFormatter.format(bezierCurve.get(midRailBotIndex)));
        ShaperApp.logger.info(ArrayFormatter.format(bezierCurve.get(midRailBotIndex + 1)));
        ShaperApp.logger.info(ArrayFormatter.format(bezierCurve.get(midRailBotIndex + 2)));

        double totalLength = 0.0;
        double botLength = 0.0;
        double midRailBotLength = 0.0;
        double midRailTopLength = 0.0;
        double topShoulderLength = 0.0;
        // lengths of the sections the curve is split into
        for (i = 1; i < bezierCurveCount; i++) {
            totalLength += partialLength[i];
            if (i == botShoulderIndex) {
                botLength = totalLength;
            }
            if (i == midRailCenterIndex) {
                midRailBotLength = totalLength - botLength;
            }
            if (i == topShoulderEndIndex) {
                midRailTopLength = totalLength - botLength - midRailBotLength;
            }
            if (i == topShoulderStartIndex) {
                topShoulderLength = totalLength - botLength - midRailBotLength - midRailTopLength;
            }
        }
        double topLength = totalLength - botLength - midRailBotLength - midRailTopLength - topShoulderLength;
        ShaperApp.logger.info("totalLen = " + totalLength
            + "topLen = " + topLength
            + "botLen = " + botLength
            + "botRailLen = " + midRailBotLength
            + "topRailLen = " + midRailTopLength
            + "topShoulderLen = " + topShoulderLength
        );

        // Every bottom sample is one window apart: a bottom length of 30 over 30 points gives
        // windows of 1.0.
        double windowLength = botLength / botPoints;
        double[][] contour = new double[pointCount + 1][];
        // The contour's first and last rows are the dense curve's end points.
        contour[0] = (double[]) bezierCurve.get(0);
        contour[pointCount] = (double[]) bezierCurve.get(bezierCurveCount - 1);
        int segment = 0;
        double lengthFromPrev = 0.0;
        // This count equals totalPoints, so when pointCount is totalPoints the last iteration (i ==
        // pointCount) overwrites the end point set at line 1127, unless the segments ran out first.
        int totalShoulderPoints = botPoints + botShoulderPoints + midPoints + topShoulderPoints + topPoints;
        // The window length changes as i enters each section; with defaults at i = 31, 37, 47 and
        // 53.
        for (i = 1; i <= totalShoulderPoints; i++) {
            if (i == botPoints + 1) {
                windowLength = midRailBotLength / botShoulderPoints;
            }
            if (i == botPoints + botShoulderPoints + 1) {
                windowLength = midRailTopLength / midPoints;
            }
            if (i == botPoints + botShoulderPoints + midPoints + 1) {
                windowLength = topShoulderLength / topShoulderPoints;
            }
            if (i == botPoints + botShoulderPoints + midPoints + topShoulderPoints + 1) {
                windowLength = topLength / topPoints;
            }
            // Segments are consumed while their lengths still fit in the window; lengthFromPrev
            // carries the part of the last used segment past the previous sample.
            segment++;
            double runLength = lengthFromPrev;
            while (segment < bezierCurveCount) {
                double len = runLength + partialLength[segment];
                if (len > windowLength) {
                    break;
                }
                runLength = len;
                segment++;
            }

            if (segment < bezierCurveCount) {
                double delta = windowLength - runLength;
                lengthFromPrev = partialLength[segment] - delta;
                double[] prev = (double[]) bezierCurve.get(segment - 1);
                double[] point = (double[]) bezierCurve.get(segment);
                // Example: window 1.0, runLength 0.7 and a segment of 0.6 give delta 0.3, f 0.5
                // and a leftover of 0.3 for the next sample.
                double f = delta / partialLength[segment];

                // rotate the previous point by the fraction f of the angle between the two points
                contour[i] = new double[4];
                // The angle between the two normals comes from their dot product over radius
                // squared; the sample rotates the earlier normal by f of it, always by a positive
                // angle.
                double angularLength = f * safeAcos((point[0] * prev[0] + point[1] * prev[1]) / (radius * radius));
                double cosineAngle = Math.cos(angularLength);
                double sineAngle = Math.sin(angularLength);
                contour[i][0] = cosineAngle * prev[0] - sineAngle * prev[1];
                contour[i][1] = sineAngle * prev[0] + cosineAngle * prev[1];
                // Offset columns are interpolated linearly with the same fraction.
                contour[i][2] = prev[2] + f * (point[2] - prev[2]);
                contour[i][3] = prev[3] + f * (point[3] - prev[3]);

                // A leftover at least as long as the window would skip a sample, so construction
                // stops with a RuntimeException.
                if (lengthFromPrev >= windowLength) {
                    ShaperApp.logger.warning("i is " + i);
                    ShaperApp.logger.warning("lengthFromPrev is " + lengthFromPrev);
                    ShaperApp.logger.warning("deltaLength is " + windowLength);
                    ShaperApp.logger.warning("lengths[" + segment + "] is " + partialLength[segment]);
                    ShaperApp.logger.warning("lengthFromPrev >= deltaLength, this should not occur");
                    throw new RuntimeException("makeContour: lengthFromPrev >= deltaLength");
                }
            } else {
                // If the dense points run out early, the rows not yet filled stay null; only the
                // last row was set ahead.
                return contour;
            }
        }
        return contour;
    }

    private double segmentLength(double[] prev, double[] point, double width, double railHeight) {
        // Changes in columns 2 and 3 are scaled by the outline width and the thickness and
        // weighted by the board tolerances. A zero width or railHeight makes these
        // terms infinite or NaN.
        double dw = (point[2] - prev[2]) / width * 0.5 * board.getRailTolerance();
        double dv = (point[3] - prev[3]) / railHeight * board.getShoulderTolerance();
        // Each axis adds the scaled offset change to the normal change; the result blends 0.3 of
        // that combined step with 0.7 of the offset-only step, so a pure normal move of 1.0 counts
        // as 0.3.
        double len_dw = dw + point[0] - prev[0];
        double len_dv = dv + point[1] - prev[1];
        return 0.3 * Math.sqrt(len_dw * len_dw + len_dv * len_dv)
            + 0.7 * Math.sqrt(dw * dw + dv * dv);

    }

    /**
     * Plain Euclidean distance of the last two points using only the normal columns; fewer than
     * two points give 0.0.
     */
    private double lastSegmentLength(List bezierCurve) {
        int bezierCurveCount = bezierCurve.size();
        if (bezierCurveCount < 2) {
            return 0.0;
        }

        double[] prev = (double[]) bezierCurve.get(bezierCurveCount - 2);
        double[] last = (double[]) bezierCurve.get(bezierCurveCount - 1);
        return Math.sqrt((last[0] - prev[0]) * (last[0] - prev[0]) + (last[1] - prev[1]) * (last[1] - prev[1]));
    }

    private List makeBezierPoints(Slice station, double width, double railHeight) {
        // The spacing tolerance scales with the slice height, and both bounds are weighted
        // segmentLength distances.
        double tolerance = station.getHeight() / 1000.0;
        double tolerance2 = 2.0 * tolerance;
        List bezierCurve = new ArrayList<double[]>();
        int nb = station.getPoints().size();
        Object analys = null;
        // The slice is prepared before its per-segment curves are read; nb points give nb - 1
        // curve segments.
        station.prepare();

        for (int i = 0; i < (nb - 1); i++) {
            double[] hCurve = station.getHCurve(i);
            double[] iCurve = station.getICurve(i);
            double[] hCurvature = station.getHCurvature(i);
            double[] dCurve = station.getICurvature(i);

            if (i > 0) {
                // fill the corner between two segments with points on the circle
                double[] startNormal = normal(0.0, hCurvature, dCurve);
                // The last point's normal is radius-scaled while startNormal is a unit vector,
                // hence the single division by radius.
                double[] lastPoint = (double[]) bezierCurve.get(bezierCurve.size() - 1);
                double angle = safeAcos((startNormal[0] * lastPoint[0] + startNormal[1] * lastPoint[1]) / radius);
                if (angle != 0.0) {
                    // Example: an angle of 0.01 gives (int) 6.37 = 6, times 20 gives 120 splits
                    // and 119 inserted points. An angle below PI/2000 gives 0 splits, and the loop
                    // then adds nothing.
                    int splits = (int) (angle * circleSegments / Math.PI) * 20;
                    double step = angle / splits;
                    double x = lastPoint[0];
                    double y = lastPoint[1];
                    double cs = Math.cos(step);
                    double ss = Math.sin(step);
                    double oldx;
                    for (int j = 1; j < splits; j++) {
                        oldx = x;
                        // Each inserted point rotates the previous one counterclockwise by step,
                        // keeping the offset columns of the last point.
                        x = cs * x - ss * y;
                        y = ss * oldx + cs * y;
                        bezierCurve.add(new double[]{x, y, lastPoint[2], lastPoint[3]});
                    }
                }
            }
            // Every curve segment begins with its t = 0 point, placed after any corner fill.
            double[] startPoint = normal(0.0, hCurvature, dCurve);
            bezierCurve.add(new double[]{
                radius * startPoint[0], radius * startPoint[1],
                CubicBezier.evaluatePolynomial(0.0, hCurve),
                CubicBezier.evaluatePolynomial(0.0, iCurve)
            });

            // bisect the parameter range until the next point lies between
            // tolerance and twice the tolerance from the last one
            double t = 0.0;
            double low = 0.0;
            double high = 1.0;
            // Bisection between low (too close) and high (too far) until a candidate falls between
            // tolerance and twice the tolerance from the last kept point. Accepting a candidate
            // resets the upper bound to 1. For example, a station height of 50 gives kept steps
            // between 0.05 and 0.1.
            while (t < 0.999999999999) {
                double[] candidate;

                // While the upper bound is 1, the segment's end point is tried first; if it is
                // already closer than the tolerance it is kept and the segment ends.
                if (high > 0.999999999999) {
                    double[] endNormal = normal(1.0, hCurvature, dCurve);
                    candidate = new double[]{
                        radius * endNormal[0],
                        radius * endNormal[1],
                        CubicBezier.evaluatePolynomial(1.0, hCurve),
                        CubicBezier.evaluatePolynomial(1.0, iCurve)
                    };
                    if (segmentLength(candidate, (double[]) bezierCurve.get(bezierCurve.size() - 1),
                        width, railHeight) < tolerance) {
                        bezierCurve.add(candidate);
                        // checkSegment's result is not used here; the call only logs steps over
                        // 0.2.
                        checkSegment(bezierCurve, width, railHeight);
                        break;
                    }
                }
                // Parameter midpoint: below tolerance raises low, above twice tolerance lowers
                // high, and in between keeps the point.
                double tm = low + (high - low) / 2.0;
                double[] midNormal = normal(tm, hCurvature, dCurve);
                candidate = new double[]{
                    radius * midNormal[0],
                    radius * midNormal[1],
                    CubicBezier.evaluatePolynomial(tm, hCurve),
                    CubicBezier.evaluatePolynomial(tm, iCurve)
                };
                double distance = segmentLength(candidate, (double[]) bezierCurve.get(bezierCurve.size() - 1),
                    width, railHeight);
                if (distance < tolerance) {
                    low = tm;
                    t = tm;
                } else if (distance > tolerance2) {
                    high = tm;
                } else {
                    bezierCurve.add(candidate);
                    checkSegment(bezierCurve, width, railHeight);
                    t = tm;
                    low = tm;
                    high = 1.0;
                }
            }
        }
        ShaperApp.logger.info("makeContour1() last : " + ArrayFormatter.format(bezierCurve.get(bezierCurve.size() - 1)));
        return bezierCurve;
    }

    private List makeBezierPoints2(Slice station) {
        // Unlike makeBezierPoints, each point pairs a tangent-based tool offset [px, py] with the
        // curve point [x, y], and distances are squared sums of offset plus curve point, compared
        // with squared bounds.
        double tolerance = station.getHeight() / 1000.0;
        double prevt = 2.0 * tolerance;
        double toleranceSqr = tolerance * tolerance;
        double prevtSqr = prevt * prevt;
        List<double[]> bezierCurve = new ArrayList<double[]>();
        int nb = station.getPoints().size();
        double x = 0.0, y = 0.0;
        double[] dTangent = null;

        for (int i = 0; i < (nb - 1); i++) {
            double[] hCurve = station.getHCurve(i);
            double[] iCurve = station.getICurve(i);
            double[] hCurvature = station.getHCurvature(i);
            double[] dCurve = station.getICurvature(i);
            if (i > 0) {
                double[] lastTangent = dTangent;
                double[] startTangent = tangent(0.0, hCurvature, dCurve);
                // Corner fill angle between the previous segment's end tangent and this segment's
                // start tangent, both unit vectors.
                double angle = safeAcos(startTangent[0] * lastTangent[0]
                    + startTangent[1] * lastTangent[1]);
                if (angle != 0.0) {
                    double[] lastPoint = bezierCurve.get(bezierCurve.size() - 1);
                    int splits = (int) (angle * circleSegments / Math.PI) * 20;
                    double step = angle / splits;
                    double rx = lastPoint[0];
                    double ry = lastPoint[1];
                    double cs = Math.cos(step);
                    double ss = Math.sin(step);
                    for (int j = 1; j < splits; j++) {
                        double oldx = rx;
                        rx = cs * rx - ss * ry;
                        ry = ss * oldx + cs * ry;
                        bezierCurve.add(new double[]{rx, ry, x, y});
                    }
                }
            }

            x = CubicBezier.evaluatePolynomial(0.0, hCurve);
            y = CubicBezier.evaluatePolynomial(0.0, iCurve);
            dTangent = tangent(0.0, hCurvature, dCurve);

            // The offset is the unit tangent turned a quarter turn clockwise and scaled by the
            // radius: tangent (1, 0) gives (0, -radius).
            double px = radius * dTangent[1];
            double py = -radius * dTangent[0];
            bezierCurve.add(new double[]{px, py, x, y});
            // A jump over 0.2 right at a segment start aborts with an exception.
            if (checkJump(bezierCurve)) {
                ShaperApp.logger.warning("screw up just starting bezier " + i);
                throw new RuntimeException("bail");
            }
            double targetX = x + px;
            double targetY = y + py;
            double t = 0.0;
            double low = 0.0;
            double high = 1.0;
            while (t < 0.999999999999) {
                if (high > 0.999999999999) {
                    dTangent = tangent(1.0, hCurvature, dCurve);

                    px = radius * dTangent[1];
                    py = -radius * dTangent[0];
                    double nx = CubicBezier.evaluatePolynomial(1.0, hCurve);
                    double ny = CubicBezier.evaluatePolynomial(1.0, iCurve);

                    if ((nx + px - targetX) * (nx + px - targetX)
                        + (ny + py - targetY) * (ny + py - targetY) < toleranceSqr) {

                        // The kept end point pairs the end offset with the last kept curve point,
                        // and x and y move to the curve end afterwards.
                        bezierCurve.add(new double[]{px, py, x, y});
                        x = nx;
                        y = ny;
                        if (checkJump(bezierCurve)) {
                            ShaperApp.logger.warning("Screw up in T1 = 1.0 part");
                        }
                        break;
                    }
                }
                double tm = low + (high - low) / 2.0;
                dTangent = tangent(tm, hCurvature, dCurve);

                px = radius * dTangent[1];
                py = -radius * dTangent[0];
                double nx = CubicBezier.evaluatePolynomial(tm, hCurve);
                double ny = CubicBezier.evaluatePolynomial(tm, iCurve);

                double dist = (nx + px - targetX) * (nx + px - targetX)
                    + (ny + py - targetY) * (ny + py - targetY);
                if (dist < toleranceSqr) {
                    low = tm;
                    t = tm;
                } else {
                    if (dist > prevtSqr) {
                        high = tm;
                    } else {
                        x = nx;
                        y = ny;
                        bezierCurve.add(new double[]{px, py, x, y});
                        if (checkJump(bezierCurve)) {
                            ShaperApp.logger.warning("Screw in reg part");
                        }
                        // The next target is this kept point's offset position.
                        targetX = x + px;
                        targetY = y + py;
                        t = tm;
                        low = tm;
                        high = 1.0;
                    }
                }
            }

        }
        return bezierCurve;
    }

    private boolean checkSegment(List bezierCurve, double width, double railHeight) {
        int nb = bezierCurve.size();
        if (nb < 2) {
            return true;
        }
        double[] point2 = (double[]) bezierCurve.get(nb - 2);
        double[] point = (double[]) bezierCurve.get(nb - 1);
        // Weighted step between the last two points; a step over 0.2 logs the last four points,
        // which needs at least four in the list or get throws.
        double dist = segmentLength(point2, point, width, railHeight);
        if (dist > 0.2) {
            ShaperApp.logger.info("at size " + nb + ", dist is " + dist);
            ShaperApp.logger.info("prev is " + ArrayFormatter.format(point2));
            ShaperApp.logger.info("last is " + ArrayFormatter.format(point));
            ShaperApp.logger.info("pprev is " + ArrayFormatter.format((double[]) bezierCurve.get(nb - 3)));
            ShaperApp.logger.info("ppprev is " + ArrayFormatter.format((double[]) bezierCurve.get(nb - 4)));
            return false;
        } else {
            return true;
        }
    }

    private boolean checkJump(List bezierMonoCurve) {
        int nc = bezierMonoCurve.size();
        if (nc > 1) {
            double[] p = (double[]) bezierMonoCurve.get(nc - 1);
            double[] q = (double[]) bezierMonoCurve.get(nc - 2);
            // Compares offset-plus-curve positions of the last two points and reports a step
            // longer than 0.2.
            if (Math.sqrt((p[2] + p[0] - (q[2] + q[0])) * (p[2] + p[0] - (q[2] + q[0]))
                + (p[3] + p[1] - (q[3] + q[1])) * (p[3] + p[1] - (q[3] + q[1]))) > 0.2) {
                ShaperApp.logger.warning("u is " + ArrayFormatter.format(p));
                ShaperApp.logger.warning("v is " + ArrayFormatter.format(q));
                return true;
            }
        }
        return false;

    }

    private double[] tangent(double t, double[] h, double[] i) {
        double dx = CubicBezier.evaluatePolynomial(t, h);
        double dy = CubicBezier.evaluatePolynomial(t, i);
        // The vector is normalised; a zero length falls back to the derivative polynomials of the
        // inputs.
        double dr = Math.sqrt(dx * dx + dy * dy);
        if (dr != 0.0) {
            return new double[]{dx / dr, dy / dr};
        } else {
            ShaperApp.logger.warning("Warning using second derivative in tangent!");
            return tangent(t, CubicBezier.derivative(h), CubicBezier.derivative(i));
        }
    }

    private double[] normal(double t, double[] h, double[] i) {
        double x = CubicBezier.evaluatePolynomial(t, h);
        double y = CubicBezier.evaluatePolynomial(t, i);
        double r = Math.sqrt(x * x + y * y);
        if (r != 0.0) {
            // Returns the unit vector turned a quarter turn clockwise: (0, 1) becomes (1, 0).
            return new double[]{y / r, -x / r};
        } else {
            ShaperApp.logger.warning("Warning using second derivative in normal!");
            return normal(t, CubicBezier.derivative(h), CubicBezier.derivative(i));
        }
    }

    // debug output of a contour
    public void printContour(Slice station) {
        // Prints each row's normal-plus-offset sums to standard output with "0," before each value
        // and no line breaks.
        double[][] contour = makeContourPoints(station);
        for (int i = 0; i < contour.length; i++) {
            System.out.print("0," + (contour[i][0] + contour[i][2]));
            System.out.print("0," + (contour[i][1] + contour[i][3]));
        }
    }

    public void printContourRows(int layer) {
        double[][] contourRows = contours[layer];
        // Rows print from last to first in thousandths: the summed point, then the normal, then
        // the offset.
        for (int i = contourRows.length - 1; i >= 0; i--) {
            System.out.print("0," + Math.round((contourRows[i][0] + contourRows[i][2]) * 1000.0));
            System.out.print("," + Math.round((contourRows[i][1] + contourRows[i][3]) * 1000.0));
            System.out.print(",  " + Math.round(contourRows[i][0] * 1000.0));
            System.out.print("," + Math.round(contourRows[i][1] * 1000.0));
            System.out.print(",  " + Math.round(contourRows[i][2] * 1000.0));
            System.out.print("," + Math.round(contourRows[i][3] * 1000.0));
        }
    }

    /**
     * logs the distances between consecutive points of a contour
     */
    public void printContourDistances(int layer) {
        double[][] contourRows = contours[layer];
        // Logs the rounded distance in thousandths between each summed point and the one before
        // it: dx 3 and dy 4 log 5.
        for (int i = contourRows.length - 1; i > 0; i--) {
            double dx = Math.round((contourRows[i][0] + contourRows[i][2]) * 1000.0
                - (contourRows[i - 1][0] + contourRows[i - 1][2]) * 1000.0);
            double dy = Math.round((contourRows[i][1] + contourRows[i][3]) * 1000.0
                - (contourRows[i - 1][1] + contourRows[i - 1][3]) * 1000.0);
            ShaperApp.logger.info(i + "," + Math.round(Math.sqrt(dx * dx + dy * dy)));
        }
    }

};
