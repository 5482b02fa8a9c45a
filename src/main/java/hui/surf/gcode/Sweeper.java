package hui.surf.gcode;

import hui.surf.app.FeatureFlag;
import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;
import hui.surf.curve.AffineTransform3D;
import hui.surf.gcode.bezier.BezierException;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Contours;
import hui.surf.bezier.Slice;
import hui.surf.interp.PathSource;
import hui.surf.mount.CutterPosition;
import hui.surf.mount.StraightSidedBit;
import hui.surf.machine.CsvOptions;
import hui.surf.util.ArrayOps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Machine writer that adds flip-assist notch alignment cuts and fin cuts to the sliced output.
 */
  public class Sweeper extends Slicer {

    /**
     * Stored into the inherited version string by build, which identifies this writer's output.
     */
    public static final String VERSION_NAME = "MachineWriter11";
    /**
     * Appended to the settings base name for the separate fin file, which is made only when the
     * fin set is not enabled.
     */
    private static final String FIN_DNC_SUFFIX = "_fins.dnc";

    AffineTransform3D finTransform; // transform for Fin foams
    AffineTransform3D notchTransform; // transform for Flip Assist foam

    protected int cutWidth = 40;

    /**
   * Creates the writer from the supplied options and builds its alignment and fin cuts.
   */
    public Sweeper(CsvOptions options) throws ContourException {
	// build passes the inherited machine board, so it runs only after the Slicer constructor
	// returns.
	super(options);
	build(VERSION_NAME, machine, options);
    }

    /**
   * Builds the alignment notch cuts and the fin cuts for the board.
   */
    private void build(String name, Board board, CsvOptions options) {
	// Set the version string.
	version = name;

	double cutGap = PrefKey.STRUT_ALIGNMENT_CUT_GAP.readDouble(ShaperApp.preferences);
	// Radius plus notch depth, e.g. diameter 60 and depth 5 give 35.
	double startX = board.getCutterDiameter() / 2 + board.getNotch().getDepth();

	// Compute the transforms for the Fin box and the Flip Assist foam.
	double length = board.getDimensions()[2];
	notchTransform = buildNotchTransform(length);
	// addFinCut reads finTransform, so both transforms are set before the licensed cuts below,
	// whatever the licence.
	finTransform = buildFinTransform(length);
	
    // A BezierException from the notch cuts becomes an unchecked exception, so construction fails
    // instead of returning a partial writer.
    try {
	// Clearance left above the higher of the tail and nose points; it is passed on to every cut.
	double height = computeCutHeight(board);
	
	//
	// Alignment Cuts
	//
	if (ShaperApp.isLicensed(FeatureFlag.ALIGNMENT_CUTS)) {
	double[] tail = machine.getLeftEnd();
	double[] nose = machine.getRightEnd();
	double rapidSpeed = options.getFeedRate();
	double approachSpeed = options.getPlungeRate();
	
	// WriterFactory fixes this at 0.250; the tail cuts get it negated and the nose cuts get it as
	// is.
	double tailAlignmentCutDepthisInches = options.getCutDepth();

	// Add a notch for the Foam if the notch is present
	if (board.getNotch().isEnabled()) {

	    // Arguments bind by position: cutHeight arrives as minimumSeparation, startX as width and
	    // height as projectZ.
	    addNotchCuts(
		    this,
		    tail[0],  // x of tail point
		    nose[0],  // x of nose point
		    machine,
		    cutGap,
		    cutHeight,
		    startX, // half the board plus the notch depth
		    height,
		    rapidSpeed,
		    approachSpeed,
		    tailAlignmentCutDepthisInches );
	    
	}
	}
	//
	// End Alignment Cuts
	//
	
	//
	// Fin Cuts
	//
	
	// Add fin foam cuts
	if (ShaperApp.isLicensed(FeatureFlag.FIN_CUTS) && settings.hasFins()) {
	    FinSet finSet = machine.getFins();
	    // The bit is square in x and y with the fin cut depth and as tall as the fin cut height,
	    // e.g. depth 0.5 and height 2 give {0.5, 0.5, 2}.
	    double heightX   = finSet.getCutDepth();
	    double heightY   = heightX;
	    double heightZ   = finSet.getCutHeight();
	    double[] bitSize = new double[3] ;
            bitSize[0] = heightX;
            bitSize[1] = heightY;
            bitSize[2] = heightZ;
	    CutterPosition cutter = new StraightSidedBit(bitSize);
	    // True keeps the fin box in this writer's output; false sends it to its own fin file.
	    boolean inMainOutput= machine.getFins().isEnabled();
        addFinCut(this, machine, cutHeight, cutter, height, inMainOutput);
	}
	//
	// end Fin Cuts
	//
	}
    catch(BezierException be) {
        throw new IllegalArgumentException("Skipping Flip Assist cut." + "  " + be.getLocalizedMessage());
    }

    }
    

    /**
     * Adds the right and left flip-assist alignment cuts at the tail and at the nose.
     * 
     * @param writer             writer that owns the cuts
     * @param tailX              tail notch location
     * @param noseX              nose notch location
     * @param board              board to cut 
     * @param gap                alignment cut gap
     */
    private void addNotchCuts(
	    Machine writer,
	    double tailX,
	    double noseX,
	    Board board,
	    double gap,
	    double minimumSeparation,
	    double width,
	    double projectZ,
	    double rapidSpeed,
	    double approachSpeed,
	    double tailAlignmentCutDepth ) throws BezierException {

	// Distance of the tail location from the board origin, used to sample the board's z.
	double tailYprojection  = tailOffset(tailX, board);
	// y position of Tail
	double tailYheight      = interpolateOffset(tailX, board, minimumSeparation); 
	// The board clearance lifts both the tail and the nose y positions by the same amount; the
	// strut offsets of the options adjust each end on its own.
	double topServerOffset  = board.getClearance();
	double tailY            = tailYheight + topServerOffset + settings.getStrut1Offset();
	double zTail            = board.getBottomAt(tailYprojection);

	// Twice the writer's notch depth, e.g. the default 20 gives 40.
	int notchDepth = 2 * writer.notchDepth;
	int boardLengthInInches = writer.totalLength;
	int squareInInchs = cutWidth;
	// Each RHS cut uses z plus the offset and each LHS cut z minus it; the tail pair uses
	// rapidSpeed, the nose pair approachSpeed.
	FlipAssistCut tailRhsAlignmentCut  = new FlipAssistCut("FlipAssist Notch Tail RHS alignment cut", writer, width, board, 
	        notchDepth, boardLengthInInches, squareInInchs,
	        tailX, tailY, projectZ, zTail + rapidSpeed, true, gap,-1.0*tailAlignmentCutDepth);
	FlipAssistCut tailLhsAlignmentCut = new FlipAssistCut("FlipAssist Notch Tail LHS alignment cut", writer, width, board, 
	        notchDepth, boardLengthInInches, squareInInchs,
	        tailX, tailY, projectZ, zTail - rapidSpeed, false, gap,-1.0*tailAlignmentCutDepth);
	
	//nose
	double noseYprojection  = tailOffset(noseX, board);
	// y position of nose
	double noseYheight      = interpolateOffset(noseX, board, minimumSeparation); 
	double noseY            = noseYheight + topServerOffset + settings.getStrut2Offset();
	double zNose            = board.getBottomAt(noseYprojection);
	
	
	FlipAssistCut noseRhsAlignmentCut  = new FlipAssistCut("FlipAssist Notch Nose RHS alignment cut", writer, width, board, 
	        notchDepth, boardLengthInInches, squareInInchs,
	        noseX, noseY, projectZ, zNose + approachSpeed, true, gap, tailAlignmentCutDepth);
	FlipAssistCut noseLhsAlignmentCut = new FlipAssistCut("FlipAssist Notch Nose LHS alignment cut", writer, width, board, 
	        notchDepth, boardLengthInInches, squareInInchs,
	        noseX, noseY, projectZ, zNose - approachSpeed, false, gap, tailAlignmentCutDepth);

	// The four cuts are added as one step, so they stay together in the cut list.
	FlipAssistNotch notch = new FlipAssistNotch(writer, tailX, noseX, tailRhsAlignmentCut, tailLhsAlignmentCut, noseRhsAlignmentCut, noseLhsAlignmentCut);
	
	cutList.add(notch);
	}
	
	/**
	 * Returns u measured from the physical tail of the board.
	 */
	public double tailOffset(double u, Board box) {
	    double extentX = box.getDimensions()[0] / 2.0;
	    // extentX is read from the same getter, so this reduces to the origin x; e.g. origin 10
	    // and u 35 give 25.
	    double physicalTailx = box.getPosition()[0] - box.getDimensions()[0] / 2.0 + extentX ;
	    return u - physicalTailx;
	}
	
    /**
     * Computes the top and bottom contour points for every slice of the board.  The bottom
     * contours are then rebuilt with the first and last bottom angles reversed.
     */
    @Override
    protected ArrayList<double[][][]> buildCutData(Board board) throws ContourException {

	// Create the empty result and the contour builder.
	ArrayList<double[][][]> list = new ArrayList<double[][][]>();

	// The contours are built around half the board diameter.
	Contours track = new Contours(board, board.getCutterDiameter() / 2);

	// Compute and store the top and bottom contours of each slice.
	double[][][] top = new double[board.getSlices().size()][][];
	// Both arrays are sized from getSliceList, but the loop walks board.slices; the latter must
	// not hold more slices.
	double[][][] bot = new double[board.getSlices().size()][][];

	int index = 0;
	for (Slice slice : board.getSlices()) {
	    top[index] = track.makeContourFromAngles(slice).getPoints();
	    bot[index] = track.makeBotContour(slice).getPoints();
	    index++;
	}

	double[] thetas = track.getBotAngles();
	int[] counts = track.getBotCounts();
	// With fewer than two bottom angles, last is 0 or less and no contour is rebuilt.
	int last = thetas.length - 1;

	if (last > 0) {
	    // Reverse the first and last bottom angles, with a single sample at one end
	    // and the last count at the other.
	    double t1 = 180.0 - thetas[0];
	    double t2 = 180.0 - thetas[last];
	    int[] clear = new int[] { 1, counts[last] };
	    double[] angles = new double[] { t2, t1 };

	    // Build a new contour from these arrays and copy the last bottom points into it.
	    index = 0;
	    for (Slice slice : board.getSlices()) {
	    double[][] result = ArrayOps.toMatrix((Object[]) track.makeContourFromCounts(slice, angles, clear).getPoints());
	    double[][] source = bot[index];

	    int size = source.length;
	    // The last clear[1] source points go to the start of result, so each source slice needs at
	    // least that many points, each with four values.
	    int rest = size - clear[1];

	    for (int j = rest, k = 0; j < size; j++, k++) {
	        System.arraycopy(source[j], 0, result[k], 0, 4);
	    }
	    index++;
	    }

	}

	// All done, package and return the results.
	list.add(top);
	// Callers get the top contours at index 0 and the bottom contours at index 1.
	list.add(bot);

	return list;
    }

	/**
	 * With inMainOutput set, the fin box is written with the main output; otherwise it gets its
	 * own DNC file.
	 */
	private void addFinCut(Machine writer, Board board, double height, CutterPosition cutter, double projectZ, boolean inMainOutput) {
	FinBoxWriter finWriter = null;

	// Get a path source for the Fin foam.
	PathSource pathSource = createPathSource();

	if (inMainOutput) {

	    // Compute and save the Fin box for use in the write step
	    finWriter = new FinBoxWriter(cutter, writer, board, pathSource, finTransform);
	}
	else {
	    // E.g. base name "board" gives "board_fins.dnc" in the working directory.
	    String name = settings.getBaseName() + FIN_DNC_SUFFIX;
	    File file = new File(name);
	    try {
		DncWriter dnc = new DncWriter(file);

		// Compute and save the Fin box for use in the write step
		finWriter = new FinBoxWriter(cutter, writer, board, pathSource, finTransform, dnc);

	    }
	    catch (IOException ioe) {
		// finWriter stays null here, and that null is still added to finList.
		ShaperApp.logger.severe("Can't create Fin DNC file: " + ioe.getMessage());
	    }
	}
	finList.add(finWriter);
    }



    /**
     * Builds the machine-space transform for the Fin foam from a scale, a rotation and a translation.
     */
    private AffineTransform3D buildFinTransform(double length) {
	
	// Start with a transform for the Fin position.  This is broken into
	// stock transforms.
	double x = getFinX();
	double z = getFinZ();

	AffineTransform3D s = AffineTransform3D.fromScale(new double[] { 1.0, 1.0, 1.0 });

	// The rotation angle is minus the total thickness, e.g. top 3 and bottom 2 give -5.
	double y = (getTopThickness() + getBottomThickness()) * -1;
	AffineTransform3D r = AffineTransform3D.fromEulerAngles(new double[] { 0.0, y, 0.0 });

	AffineTransform3D t = AffineTransform3D.fromTranslation(new double[] { x, 0.0, z });

	// Compute and return the composite transform.
	return AffineTransform3D.concat(s, r, t);
    }

    private AffineTransform3D buildNotchTransform(double length) {
	
	// Start with a transform for the notch position.  This is broken into
	// stock transforms.
	double z = getNotchZ();
	double x = getNotchX();

	AffineTransform3D t = AffineTransform3D.fromTranslation(new double[] { x, 0.0, z });

	// The notch rotates by the bottom thickness alone.
	double y = getBottomThickness() ;
	AffineTransform3D r = AffineTransform3D.fromEulerAngles(new double[] { 0.0, y, 0.0 });

	// Compute and return the composite transform.
	return AffineTransform3D.concat(t, r);
    }
    
    /**
     * Computes a y coordinate midway between the top and bottom heights at u, both measured
     * down from projectZ.
     */
    private double interpolateOffset(double u, Board box, double projectZ) {
	double fromTail  = tailOffset(u, box);

	double hi  = projectZ - topHeight(fromTail);
	double low = projectZ - bottomHeight(fromTail);
	// Equal to (hi + low) / 2, e.g. projectZ 40, top 10 and bottom 4 give 30, 36 and 33.
	double y   = (hi - low) / 2.0 + low;
	return y;
    }

}
