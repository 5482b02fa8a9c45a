package hui.surf.gcode;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.bezier.Slice;
import hui.surf.util.ArrayFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * An abstract definition of a machine writer, holding the settings and helpers common to all
 * controllers.  It is not intended to be instantiated directly.
 */
public abstract class Machine implements CodeSink {
  protected static final boolean ENABLED = true;
  protected static final boolean DISABLED = false;
  public static final String TOP_SUFFIX = "_top";
  public static final String BOTTOM_SUFFIX = "_bot";
  public static final String EMPTY_SUFFIX = "";
  public static final String SEPARATOR = " ";
  public static String VS_PREFIX = "VS";
  public static String ZM_PREFIX = "ZM";
  public static String STATEMENT_END = ";";
  public static final double MIN_SCALE = 0.8;
  public static final double MAX_SCALE = 1.2;
  public static final String DEFAULT_INPUT_PATH = "/home/user/Surf/sample/step1.s3d";
  public static final int DEFAULT_LENGTH = 300, DEFAULT_WIDTH = 250, DEFAULT_MARGIN = 10, DEFAULT_GAP = 10,
    DEFAULT_SPAN = 300,  DEFAULT_DEPTH = 20;
  public static final double ZERO_OFFSET = 0, DEFAULT_HEIGHT = 20, HALF_VALUE = 0.5, UNIT_VALUE = 1.0,
    HALF_SCALE = 0.5, SMALL_STEP = 0.02, TINY_STEP = 0.01, FIVE_DEGREES_RAD = 0.08726646259971647;
  public static final double SMALL_DELTA = 0.005;
  public static final double DEFAULT_THICKNESS = 39.45;
  /**
   * SAMPLE_SPAN is 30 and SAMPLE_MARGIN is 6.
   */
  public static final int SAMPLE_COUNT = 30, SAMPLE_STEP = 6, SAMPLE_SPAN = SAMPLE_STEP * 5, SAMPLE_MARGIN = SAMPLE_STEP,
    MIN_GAP = 10, MAX_SAMPLES = 2000;
  public static final double[] DELTA_SAMPLES = {0.1, 0.2, 0.5, 1.0, 2.0, 4.0};

  /**
   * Static, so every writer in the process shares this value.
   */
  protected static double lastOffset = ZERO_OFFSET;
  public static final double OVERLAP_FACTOR = 1.5;
  public static final int BUFFER_SIZE = 256;
  protected static final boolean USE_LEGACY_MODE = false;
  protected static final double LEGACY_DELTA = 5.0;


  /*
   * Some coordinate axis coordinates to allow me to address points symbolically.
   */
  public final int TAIL_INDEX = 0, MIDDLE_INDEX = 1, NOSE_INDEX = 2;

  protected final double SCALE_FACTOR = 0.8;

  protected String inputPath = DEFAULT_INPUT_PATH;

  protected int defaultLength = DEFAULT_LENGTH, defaultWidth = DEFAULT_WIDTH,
    defaultMargin = DEFAULT_MARGIN, defaultGap = DEFAULT_GAP, notchDepth = DEFAULT_DEPTH,
    totalLength = DEFAULT_SPAN;
  /**
   * Set once from the initializer value of totalLength, giving 150; later changes to totalLength
   * do not update it.
   */
  protected int sliceCount, halfLength = totalLength / 2;
  protected int currentSlice;
  protected int controllerMode = 0;

  /*
   * Step sizes along the tail, middle and nose regions.
   */
  protected double tailDeltaX = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 10.0 : 0.0,
    middleDeltaX = 20.0;

  protected double tailDeltaY = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.10 : 0.5,
    middleDeltaY = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.20 : 1.0,
    noseDeltaY   = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.20 : 0.5;
  /*
   * Gains used for the controller modes.
   */
  protected double tailGain = 0.2, middleGain = 0.4, noseGain = 0.2;

  /*
   * Tolerances for the tail, middle and nose regions.
   */
  protected double tailTolerance = 0.02, middleTolerance = 0.01, noseTolerance = 0.005;

  // Controller motion correction parameters.
	
	protected double maxAngle = FIVE_DEGREES_RAD;				//	Max angle for samples
	/**
	 * Computed once from the constant; changing maxAngle later does not update it.
	 */
	protected double maxAngleCos = Math.cos(FIVE_DEGREES_RAD);
	protected double angleScale = UNIT_VALUE;
	//
	// Direct scan values at tail.
	//
	protected int tailSamples	  = SAMPLE_COUNT;
    protected int tailPadSamples  = SAMPLE_STEP;
    //
    // Interpolated scan values at nose.
    //
    protected int noseSamples		= SAMPLE_COUNT;
    protected int nosePadSamples	= SAMPLE_STEP;

    protected int extraSamples    = 10;
    /**
     * Relies on the fields above being initialised first; the defaults give 30 + 6 + 30 + 6 + 10 =
     * 82.
     */
    protected int totalSamples    = tailSamples + tailPadSamples + noseSamples + nosePadSamples + extraSamples;
	protected int maxPoints = 2000;

  /*
   * Cut height used to calculate a safe cut height above the board.
   */ 
  protected double cutHeight = DEFAULT_THICKNESS;

  /*
   * Feed speeds of the passes, written as F speed x 60; the board's own speeds replace them when
   * set.  The regular speed moves between cuts, the top and bottom speeds cut the first
   * (stringer) pass, the safety speeds slow the passes past the angel wing angle.
   */
  protected int regularSpeed = GCodeWriter2.DEFAULT_PLUNGE_SPEED, topSpeed = GCodeWriter2.DEFAULT_SLOW_SPEED,
    bottomSpeed = GCodeWriter2.DEFAULT_FAST_SPEED, midSpeed = 2 * regularSpeed / 3, safetySpeed = midSpeed,
    safetySpeedAw = midSpeed, defaultSpeed = regularSpeed, noseCutSpeed = GCodeWriter2.DEFAULT_RAPID_SPEED;

  /*
   * Distance the cutter backs off along the first segment of a pass before entering it.
   */
  protected double tailOffset = ShaperApp.isLicensed(FeatureFlag.ONE_MM_DELTA_TAIL) ? 0.1 : 0.5;

  /**
   * Verbosity levels for selective emission, set by caller.
   */
  protected boolean emitNames = false, emitComments = false, emitDebug = false;

  public File outputFile;

  protected Board machine;


  /*
   * Lists for cutter paths along the board.
   */
  protected Vector<CutStep> cutList = new Vector<CutStep>();
  protected Vector<CutStep> finList = new Vector<CutStep>();
  protected Vector<CutStep> extraCutList = new Vector<CutStep>();
  protected Vector<CutStep> sideCutList = new Vector<CutStep>();
  protected Vector<CutStep> auxCutList = new Vector<CutStep>();

  /*
   * Flag used to distinguish compact and verbose output.  When set, points are written as
   * comma separated values and single point moves are skipped.
   */
  protected boolean useCompactFormat = false;

  protected String version = "Unknown Version of Machine Writer";
  protected StringBuilder output = new StringBuilder();

  /**
   * Null until the first emitArray, so getLastPoint throws before any point is emitted.
   */
  private double[] lastPoint;

  protected List<double[]> blendPoints(double[] u, double[] v) {
    double[] m = new double[3];

    /*
     * Pick y and z from u or v depending on which y lies nearer the axis and which z is higher;
     * x is always replaced by the midpoint below.
     */
    if (Math.abs(u[1]) <= Math.abs(v[1])) {
      if (v[2] > u[2]) {
	m[0] = v[0]; m[1] = v[1]; m[2] = u[2];
      }
      else {
	m[0] = v[0]; m[1] = u[1]; m[2] = v[2];
      }
    }
    else {
      if (v[2] > u[2]) {
	m[0] = v[0]; m[1] = u[1]; m[2] = v[2];
      }
      else {
	m[0] = v[0]; m[1] = v[1]; m[2] = u[2];
      }
    }

    // E.g. u x 10 and v x 20 give 15.
    m[0] = (v[0] - u[0]) / 2.0 + u[0];	// x midpoint

    List<double[]> list = new ArrayList<double[]>(1);
    list.add(m);

    return list;
  }

  /**
   * Returns a corner point between the first (or last) points of two point lists, taking
   * z from the second list.
   */
  private List<double[]> bridgePoints(Slicer.PointList first, Slicer.PointList second, boolean atStart) {
    // atStart picks the first points, otherwise the last; an empty list throws.
    int i = atStart ? 0 : first.points.size() - 1;
    int j = atStart ? 0 : second.points.size() - 1;
    double[] u = first.points.get(i);
    double[] v = second.points.get(j);
    boolean forward = v[0] >= u[0];
    boolean wider = Math.abs(v[1]) >= Math.abs(u[1]);
    boolean higher = v[2] >= u[2];
    // Checked only when assertions are enabled; otherwise a lower v passes through.
    assert higher;
    double vx = v[0];
    double vy = v[1];
    double z = v[2];
    double x;
    double y;
    // Both branches give the same choice, so only wider matters: wider takes u's x with v's y,
    // otherwise v's x with u's y.
    if (forward) {
      if (wider) {
	x = u[0];
	y = v[1];
      }
      else {
	x = v[0];
	y = u[1];
      }
    }
    else if (wider) {
      x = u[0];
      y = v[1];
    }
    else {
      x = v[0];
      y = u[1];
    }
    double[] corner = {x, y, z};
    List<double[]> list = new ArrayList<double[]>(1);
    list.add(corner);
    return list;
  }

  /**
   * Utility method used care of 3 by 1 vector initializers.
   */
  protected double[] vector3(double a, double b, double c) {
    double[] v = new double[3];
    v[0] = a; v[1] = b; v[2] = c;

    return v;
  }

  /**
   * Utility method used care of 3 by 1 vector initializers.
   */
  protected double[] vector3Copy(double a, double b, double c) {
    double[] v = new double[3];
    v[0] = a; v[1] = b; v[2] = c;

    return v;
  }

  protected void dumpCutTable(double[][][] table, List<Slice> list, String label) {
    String s = System.getProperty("line.separator");
    String t = "\t";
    StringBuilder sb = new StringBuilder(label + s);
    // Locale.US keeps a dot as the decimal mark, whatever the default locale.
    Formatter formatter = new Formatter(sb, Locale.US);
    String format1 = "Cut", format2 = "Slice_";
    int width = 21;

    int rows, cols;

    cols = table.length;
    // table is [slice][row][value]; it needs at least one slice, every slice needs as many rows as
    // the first, and each value needs at least four entries.
    rows = table[0].length;

    // Preset header.
    formatter.format("%s%s", format1, t);
    for (int j = 0, n = cols; j < n; j++) {
      formatter.format("%" + width + "s%d%s", format2, j, t); 
    }
    sb.append(s);
    for (int j = 0, n = cols; j < n; j++) {
      // list needs at least as many slices as the table has columns.
      formatter.format("%" + width + "f%s", list.get(j).getX2(), t);
    }
    sb.append(s);
    double[] sample = new double[2];
    for (int i = 0; i < rows; i++) {
      formatter.format("%3d %s", i, t);
      for (int j = 0, n = cols; j < n; j++) {
	sample[0] = table[j][i][2]; 
	sample[1] = table[j][i][3] ; 
	sb.append(" ");
	for (int k = 0, m = sample.length; k < m; k++) {		
	  formatter.format("%02.3f", sample[k]);
	  if (k < m - 1) sb.append(",");
	}
	sb.append("   " + t);
      }
      sb.append(s);
    }
    formatter.close();

    // The table is built even when the finer level is off.
    ShaperApp.logger.finer(sb.toString());
  }

  /**
   * Sets controller motion parameters.  AKU_C1 and APS3000 take their y steps from the gains;
   * other controllers get the default gains.
   */
  protected void applyControllerParams(ShapeType controllerType) {
    // For these two controllers the y deltas take the current gains; other controllers reset the
    // gains and keep their deltas.
    if (controllerType == ShapeType.AKU_C1 || controllerType == ShapeType.APS3000) {
      tailDeltaY = tailGain;
      middleDeltaY = middleGain;
      noseDeltaY = noseGain;
    }
    else {
      tailGain = 0.2;
      middleGain = 0.4;
      noseGain = 0.2;
    }
    ShaperApp.logger.fine("Using "+controllerType.name()+" controller parameters:  "+
	"DeltaX tail ="+tailDeltaY+" middle ="+middleDeltaY+" nose ="+noseDeltaY);
  }

  /**
   * Steps along the outline in 0.1 increments, starting at 0.1, and returns the first position
   * whose outline value reaches delta, giving up after 100 steps.
   */
  protected double findSpacing(Board board, double delta) {
    // E.g. if the outline first reaches delta at 0.4, the steps 0.1 to 0.4 return about 0.4; if it
    // never does, about 10.1 is returned.
    double x0 = 0.1, dx = 0.1, value;
    int extent = 100, counter = 0;
    while(counter < extent) {
      value = board.getOutline().valueAt(x0);
      if (value >= delta) {
	break;
      }
      else x0 += dx;
      counter++;
    }
    return x0;
  }

  public double[] getLastPoint() {
	  return lastPoint.clone();
  }

  /**
   * Tail and nose come from the machine field, not the board argument.
   */
  protected double computeCutHeight(Board board) {
    double radius = board.getCutterDiameter()/2;
    double clearance = board.getClearance();
    double glassFudge = 5;

    // Use the higher of the tail and nose points as the safe cut depth.
    double[] tail = machine.getLeftEnd();
    double[] nose = machine.getRightEnd();
    double h = tail[2] > nose[2] ? tail[2] : nose[2];

    // E.g. cutHeight 39.45, higher z 10, clearance 2 and diameter 6 give 39.45 - (10 + 2 + 3 + 5)
    // = 19.45.
    return cutHeight - (h+clearance+radius+glassFudge);
  }

  protected void emitHeader(GCodeWriter writer) {
	writer.setFeedRate(5);
	// In compact format this point is skipped and only the two feed rates are set.
	emitPoint(writer,0, 0, 0);
	writer.setFeedRate(2);
  }

  protected void emitHeaderFlag(GCodeWriter writer, boolean flat) {
	emitHeader(writer);
  }

  protected void emitModeCode(GCodeWriter writer, int code) {
    controllerMode = code;
    writer.setSpeed(code);
  }

  protected void emitInt(GCodeWriter writer, int n) {
	  writer.setFeedRate(n);
  }

  protected void emitVector(GCodeWriter writer, double x, double y, double z) {

    writer.moveTo(x, y, z);

  }

  protected void emitNamed(GCodeWriter writer, String name) {
    if (emitNames) writer.writeHeader(name);
  }

  /**
   * Writes only when both emitComments and emitNames are set.
   */
  protected void emitNamedIfEnabled(GCodeWriter writer, String name) {
    if (emitComments) {
      emitNamed(writer, name);
    }
  }

  /**
   * Formats a point as X, Y and Z words, followed by any extra values after a semicolon.
   * In compact format the point is written as comma separated values.
   */
  protected String formatPoint(double[] p) {
    if (useCompactFormat) {
      return formatCompact(p);
    }
    double x = p[0];
    double y = p[1];
    double z = p[2];
    // Each word is ten times the value to two decimals, e.g. 1.23456 gives X12.35.
    String s = "X" + Math.round(x * 1000.0) / 100.0 + " " + "Y" + Math.round(y * 1000.0) / 100.0 + " "
      + "Z" + Math.round(z * 1000.0) / 100.0;
    if (p.length < 4) {
      return s;
    }
    String extended = s + " ;";
    for (int i = 3; i < p.length; i++) {
      extended = extended + " " + Math.round(p[i] * 1000.0) / 100.0;
    }
    return extended;
  }

  protected String formatCompact(double[] p) {
    // Three decimals, unscaled, e.g. 1.23456 gives 1.235.
    String s = "" + Math.round(p[0] * 1000.0) / 1000.0;
    for (int i = 1; i < p.length; i++) {
      s = s + "," + Math.round(p[i] * 1000.0) / 1000.0;
    }
    return s;
  }

  protected void emitPoint(GCodeWriter writer, double x, double y, double z) {
    if (! useCompactFormat)	emitArray(writer, new double[] {x, y, z});

  }
  
  protected void emitArray(GCodeWriter writer, double[] p) {
	  
	  writer.rapidTo(p);
	  storeLast(p);
	  
  }
  
  protected void storeLast(double[] p) {
	  // A copy, so later changes to the caller's array do not alter the stored point.
	  lastPoint = p.clone();
  }

  protected void clearOutput() {
    output.delete(0, output.length());
  }

  protected void appendOutput(String string) {
    output.append(string);
  }

  protected void prependOutput(String string) {
    output.insert(0, string);
  }

  public String getOutput() {
    return output.toString();
  }

  /**
   * Does nothing here.
   */
  public void setOffsets(double offset, double height) {
  }

  public void setFlagC(boolean value) {
  }

  public void setFlagD(boolean value) {
  }
  
  public void setCompact(boolean flag) {
      useCompactFormat = flag;
  }

  /**
   * With debugging on, the contour tables are logged as they are built.
   */
  @Override
  public void setDebugging(boolean on) {
      emitDebug = on;
  }

  /*
   * Returns the index of the first point on or below the line at the given angle, or the
   * path length if there is none.
   */
  protected int findCutIndex(double[][] path, int angle, boolean upside) {
    int index  = path.length;
    // This is 1 / tan(angle), e.g. 1 at 45 degrees; at 45 degrees the point (2, 1) counts, since 1
    // <= 2.
    double tan = 1d / Math.tan(Math.PI * angle / 180d);
    for (int n = 0; n < path.length; n++) {
      double[] point = path[n];
      if (upside) {
	if (point[1] <= tan * point[0]) {
	  index = n;
	  break;
	}
      }
      else {
	// The lower side mirrors y, so the same line test applies below the axis.
	if (-point[1] <= tan * point[0]) {
	  index = n;
	  break;
	}
      }
    }

    return index;
  }

  /**
   * Error estimates both the slope error and offset error, this being an estimate
   * of each sample.
   */
  protected double computeDeviation(double[] u, double[] v, double dx, double dy) {
    // Points need at least four values; dx or dy of zero gives an infinite or NaN result.
    double error1 = (v[2] - u[2]) / dx * HALF_SCALE * machine.getSlopeFactor();
    double error2 = (v[3] - u[3]) / dy * machine.getClearance();
    double error3 = error1 + v[0] - u[0];
    double error4 = error2 + v[1] - u[1];
    // Weights 0.3 and 0.7 favour the slope and offset terms over the positional ones.
    double error = 0.3 * Math.sqrt(error3 * error3 + error4 * error4) +
      0.7 * Math.sqrt(error1 * error1 + error2 * error2);

    return error;
  }

  /**
   * Returns the x-y length of the last segment of the list, or 0 if it has fewer than two points.
   */
  protected double lastSegmentLength(List<double[]> list) {
    int size = list.size();
    if (size < 2) return 0.0;
    double[] u = list.get(size - 2), v = list.get(size - 1);
    // E.g. (0, 0) then (3, 4) gives 5.
    return Math.sqrt((v[0]-u[0])*(v[0]-u[0])+(v[1]-u[1])*(v[1]-u[1]));
  }

  /**
   * Used to simplify code across different controllers.
   */
  protected ShapeType getControllerType(Board board) {
    return  ShapeType.byName(board.getControllerName());
  }

  protected int countSamplesBelowLimit() {
    // Use the second slice to get the limit.
    double limit = machine.getSlices().get(1).getX2();

    // Count the delta samples under the limit.
    int count = 0;
    for (int n = 0; n < DELTA_SAMPLES.length; n++) {
      // E.g. a limit of 1.5 counts 0.1, 0.2, 0.5 and 1.0, giving 4.
      if (DELTA_SAMPLES[n] < limit) count++;
    }

    return count;
  }
  
  private double maxSpacing(Board board) {
    
    // The profile needs at least three Beziers.
    List beziers = board.getBottom().getPoints();
    CubicBezier p2 = (CubicBezier)beziers.get(beziers.size()-1);
    CubicBezier p1 = (CubicBezier)beziers.get(beziers.size()-2);
    CubicBezier p0 = (CubicBezier)beziers.get(beziers.size()-3);
    double[] m0 = p1.maxYExtremum(p2);
    double[] m1 = p0.maxYExtremum(p1);
    double d0 = m0[0];
    double d1 = m1[0];
    
    return Math.max(d0, d1);
  }
  
  /**
   * Checks whether the last two points of the list lie more than 0.2 apart, logging them
   * if they do.
   */
  private boolean checkJump(List<double[]> list) {
    int size = list.size();
    if (size > 1) {
      double[] u = list.get(size - 1), v = list.get(size - 2);
      // Distance between the sums of values 0 and 2 and of values 1 and 3, so each point needs
      // four values.
      double range = Math.sqrt((u[2] + u[0] - (v[2] + v[0])) * (u[2] + u[0] - (v[2] + v[0])) +
	  (u[3] + u[1] - (v[3] + v[1])) * (u[3] + u[1] - (v[3] + v[1])));
      if (range > 0.2) {
	ShaperApp.logger.warning("u is " + ArrayFormatter.format(u));
	ShaperApp.logger.warning("v is " + ArrayFormatter.format(v));
	return true;
      }
    }

    return false;
  }

}
