package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.curve.AffineTransform3D;
import hui.surf.solver.spline.GridException;
import hui.surf.bezier.Curve;
import hui.surf.interp.PathSource;
import hui.surf.interp.PiecewiseSurface;
import hui.surf.mount.BoxMountToolpath;
import hui.surf.mount.CutterPosition;
import hui.surf.mount.ExtendedBoxMountToolpath;
import hui.surf.mount.LabeledPoint;
import hui.surf.mount.LineMountToolpath;
import hui.surf.mount.MountToolpathBuilder;
import hui.surf.mount.MountType;
import hui.surf.mount.SafeMoveToolpath;
import hui.surf.mount.Toolpath;
import hui.surf.mount.ToolpathBuilder;
import hui.surf.util.ArrayOps;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Produces Gcode for cutting fin boxes for mounting fins of various kinds to the blank.
 * Supports "Line", "Box", and "Extended Box" mount types.
 * 
 * <p>Supports "FinSet" so that the center and/or side fins are
 * supported.  The "side" fins are assumed to be mounted symmetrically on each rail.  That is,
 * the FinSet specifies the location on the starboard side.  The port side is mirrored.  This
 * is why a "tip" point is specified, to indicate which directoin is aft and forward.
 */
public class FinBoxWriter implements CutStep {

    /** Repository of info about specific Machine tool we're generating gcode for. */
    private Machine machine; 
    /** Description of the intended board.  Includes nominal tilts, fin location(s), etc */
    private Board board;
    /** Describes the cutter that is used to make the box joint cuts. */
    private CutterPosition cutter;
    /** Writer to send finished g-Code to.  Optional.  If not supplied, main board writer is used. */
    private GCodeWriter boxWriter = null;

    /** Surface model for board being cut.  This allows tilting, etc by an arbitrary affine transform. */
    private AffineTransform3D surfaceModel;
    /** Used to model top surface height of blank, which is different than centerline of bow/rocker.*/
    private PathSource surface = null;
        

    
    /** Default constructor.  Doesn't allow reuse of earlier writer. */
    public FinBoxWriter(CutterPosition cutter, Machine machine, Board board, 
    		PathSource surface, AffineTransform3D surfaceModel) {
        this.machine = machine;
        this.board = board;
        this.surfaceModel = surfaceModel;
        this.cutter = cutter; this.surface = surface;
    }
    
    /** 
     * Constructor allowing you to reuse a previous GcodeWriter.
     * 
     * @param machine Repository of info about specific Machine tool we're generating gcode for.
     * @param board Description of the intended board.  Includes nominal tilts, fin location(s), etc
     * @param boxWriter Writes gcode for a the fin box to a new file is you set this non-null.
     */
    public FinBoxWriter(CutterPosition cutter, Machine machine, 
            Board board, PathSource surface, AffineTransform3D surfaceModel, GCodeWriter boxWriter) {
        this.machine = machine;
        this.board = board;
        this.surfaceModel = surfaceModel;
        this.boxWriter = boxWriter;
        this.cutter = cutter;
        this.surface = surface;
    }        
    
    
    /**
     * Generates fin box portion of Gcode file.  If a separate box writer was
     * supplied, the gcode is written to it instead of the given writer.
     * 
     * @param writer used to emit gcode from client class.
     */
    @Override
    public void writeGcode(GCodeWriter writer) {  
        // Starts from the last point the machine recorded. writeSegments stores points after
        // surfaceModel has been applied, so this point is in machine coordinates.
        double[] last = machine.getLastPoint();
        
        // Make list of the kinds of toolpaths we will create for a set of fin mounts.
        FinSet finSet = board.getFins();
        ArrayList toolpaths = new ArrayList();
        Curve curve = board.getBottom();
        double toeInAngle = 0.0;
        double rakeAngle = 0.0;
        String mountType = finSet.getMountType();
        
        double angle = finSet.getAngle();        
        // Mount toolpaths are built in fin mounting table coordinates and only mapped back through
        // surfaceModel when written, so positions have to come in through the inverse.
        AffineTransform3D invModel = surfaceModel.inverse();
        Object xsList = null;
        
        // Transform last drill point down to Fin Mounting table coordinates.
        last = invModel.transformPoint(last);
        
        // A center fin is cut only when angle is positive. Its span runs along the centerline from
        // width to angle. For example, width 4 and angle 10 give a center X of (10-4)/2+4 = 7.
        if (angle > 0.0 ) {
	        double width = finSet.getWidth();            
	        double offset = finSet.getOffset();
	        double[] tip = {angle, 0.0};
	        double[] base = {width, 0.0};
	        double[] center = {((tip[0]-base[0])/2.0)+base[0], ((tip[1]-base[1])/2.0)+base[1], 0.0};
            center[2] = curve.valueAt(center[0]);
            // The centerline fin gets zero toe-in. Offset goes in the cut width slot, and the rake
            // value lands in cutHeight, which addFin does not use.
            last = addFin(last, "center fin", center, toeInAngle, rakeAngle,
                    offset, mountType, toolpaths, curve);  
        }
	
        Point2D tip = finSet.getTip();
        // Side fins are cut only when the tip X is positive. A default FinSet has its tip at
        // (0,0), so it skips them.
        if (tip.getX() > 0.0) {
        	// Futures center types become the side variant.
        	String sideFinMountType = futuresMountType(mountType);
	        double cutWidth = finSet.getCutWidth();
	        Point2D centre = finSet.getCentre();       	
	        double[] front = {tip.getX(), tip.getY()};
	        double[] back = {centre.getX(), centre.getY()};
	        // The starboard fin uses the negated tilts and the port fin uses them as entered. For
	        // example, a rocker tilt of 2 gives -2 on starboard and 2 on port.
	        double rockerTilt = -1.0 * finSet.getRockerTilt();
	        double tilt = -1.0 * finSet.getTilt();
            assert last != null;        	
	        // The tilt value lands in addFin's unused cutHeight slot. Only rockerTilt reaches the
	        // mount, as its toe-in angle.
	        last = addFinBetween(last, "Right side fin", front, back, rockerTilt, tilt, 
	        		cutWidth, sideFinMountType, toolpaths, curve);       	
	        // Treat port mount as mirror of starboard location
	        rockerTilt *= -1.0;
	        tilt *= -1.0;
	        // front and back are local copies of the FinSet points, so negating Y mirrors the port
	        // fin about the centerline without changing the FinSet.
	        front[1] *= -1.0;
	        back[1] *= -1.0;
	        last = addFinBetween(last, "Left side fin", front, back, rockerTilt, tilt, 
	        		cutWidth, sideFinMountType, toolpaths, curve);
        }
        
        // Add a move to position the cutter back over the origin.
        double[] origin = surfaceModel.inverse().transformPoint(board.getFins().getAngles());
        double clearZ = board.getClearance();
    	// This is appended after every mount, so the last move leaves the cutter at clearance
    	// height over the return point.
    	toolpaths.add(new SafeMoveToolpath("move cutter to origin", last, origin, 0.0, clearZ, false));

        // A separate writer gets its own header and rapid mode. It is closed at the end, so it
        // serves a single call. The caller's writer is never closed here.
        if (boxWriter != null) {
            writer = boxWriter;
            writer.writeHeader("Fin Boxes");
            writer.writeLine("G0");
        }
        
        //  Write out the toolpath statements for all of the fin mounts on the two rails.
        for (ToolpathBuilder builder : (ArrayList<ToolpathBuilder>)toolpaths) {
            // Each path is built with the cutter in table coordinates first, then mapped through
            // surfaceModel before any point is formatted.
            Toolpath path = builder.buildToolpath(cutter);
            Toolpath path2 = Toolpath.transformPath(path, surfaceModel);
            this.writeSegments(path2, writer);
        }
                
        writer.writeHeader("End Fin Boxes");
        if (boxWriter != null) { 
            writer.flush();
            writer.close();            
        }
    }    
    
    
    /**
     * Walks the source's grid values in reverse and returns the parameter where the fixedDim
     * coordinate first reaches the target, with the other coordinate held at target[xsDim]. The
     * reversal is done in place on the array from getPoints. The source must be a
     * PiecewiseSurface, and the grid must be non-empty, since element 0 is read. If no sample
     * reaches the target, the first reversed value is returned.
     */
    private double findCrossing(double[] target, int xsDim, int fixedDim, PathSource source) {
        assert xsDim != fixedDim;
        double[] yp = source.getPoints();
        ArrayUtils.reverse(yp);
        double yPrev = yp[0];
        PiecewiseSurface surf = (PiecewiseSurface)source;
        double[] prev = surf.interpolateState(target[xsDim], yPrev, false);
        double y = yPrev;
        for(double yi: yp) {
            double[] next = surf.interpolateState(target[xsDim], yi, false);
            // The negated test also treats NaN coordinates as below the target, so they are
            // skipped.
            if (!(next[fixedDim] >= target[fixedDim])) {
                prev = next;
                yPrev = yi;
                continue;
            }
            // Interpolate between the last point below the target and the first one at or above it.
            if (yi != y) {
                y = ArrayOps.interpolate(target[fixedDim], prev[fixedDim], 
                        next[fixedDim], yPrev, yi);        
            }
            break;
        }        
        return y;
    }
    
    /**
     * Samples the top surface at the fin center. The search runs on the starboard half, and the Y
     * component is flipped back afterwards for port points. Components 1 and 2 of the result are
     * used as slopes in addFin. If a GridException occurs, all zeros are returned, which leaves
     * the mount untilted.
     */
    private double[] surfaceGradient(double[] target) {
        PathSource source = surface;

        // Copy points to search and make sure they are positive.
        double[] point = target.clone();
        point[1] = Math.abs(point[1]);
        // Flag if search point is starboard or port.
        boolean starboard = target[1] >= 0.0;
        
        double[] result = {0.0, 0.0, 0.0};

        try {
            // search along 0 X axis, getting gradient along index 1 Y axis.
            double y = findCrossing(point, 0, 1, source);
            result = surface.getPoint(point[0], y);
            // Reapply -, if needed, and get gradient at point for Fin Mount.        
            if (!starboard) {
                result[1] = -result[1];
                
            }
        } catch (GridException ex) {
            ShaperApp.logger.warning(
                    ShaperApp.formatNumbers("Unable to find surface gradient for Fin centre ", target));
        }        
        return result;
    }
        
    /**
     * Cuts a box/hole/well/depression/etc between where the front of a fin
     * is located and where the back of the fin is located.  
     *
     * @param last most recent valid machine location, as a 3 space vector.
     * @param name user friendly name for fin location.
     * @param front X Y location of the front of the fin
     * @param back X Y location of the back of the fin
     * @param rockerTilt angle of fin rotation
     * @param cutHeight passed on to {@link #addFin}, where it is not used.
     * @param cutWidth width of fin mount cut.
     * @param mountType type of box/slot(s) cut into fin mount region of blank.
     * @param toolpaths list of toolpaths to add desired toolpath to.
     * @return the center of the fin mount
     */
    private double[] addFinBetween(final double[] last, final String name,
    	final double[] front, final double[] back, double rockerTilt, double cutHeight,
    	double cutWidth, String mountType, ArrayList<ToolpathBuilder> toolpaths, Curve curve) {
    	// Compute the center of the fin mount relative to the surf file point
    	double centerX = ((front[0]-back[0])/2.0)+back[0];
    	// The mount center is the midpoint of front and back. For example, front (10,3) and back
    	// (6,1) give (8,2). Z is left at 0 for addFin to fill in from the rocker curve.
    	double centerY = ((front[1]-back[1])/2.0)+back[1];
    	double centerZ = 0.0;    	
    	double[] center = {centerX, centerY, centerZ};    
        return addFin(last, name, center, rockerTilt, cutHeight, cutWidth, mountType, toolpaths, curve);
    }

    /**
     * Cuts a box/hole/well/depression/etc at the given fin mount center.
     * 
     * @param last most recent valid machine location, as a 3 space vector.
     * @param name user friendly name for fin location.
     * @param center X Y value of location to cut fin mount at
     * @param tiltAngle toe-in angle of the fin mount
     * @param cutHeight not used.
     * @param cutWidth width of fin mount cut.
     * @param mountType type of fin mount to use
     * @param toolpaths list to add the Toolpath of to-be generated Gcode
     * @return the center of the fin mount, with its Z value filled in
     */
    private double[] addFin(final double[] last, final String name,
        	final double[] center, double tiltAngle, double cutHeight,
        	double cutWidth, String mountType, ArrayList<ToolpathBuilder> toolpaths, Curve curve) {
    	// Compute Z value at fin mount center which is basis for all of the cuts
    	center[2] = curve.valueAt(center[0]);
        
        // Add a safe move from our present position to above our centerpoint position.
    	double clearZ = board.getClearance();
    	// The safe move is queued before the mount type is checked, so it is emitted even when the
    	// type is then skipped.
    	toolpaths.add(new SafeMoveToolpath(last, center, 0.0, clearZ, false));
    	
    	MountToolpathBuilder mountPath = null;
    	
        // A null type, an empty type, Line and None all fall back to a simple line cut.
        if (mountType == null || mountType.equals("") 
                || mountType.equals(MountType.LINE.getName())
                || mountType.equals(MountType.NONE.getName())) {
            mountPath = new LineMountToolpath(center, tiltAngle, cutWidth, name);
        } else {

        	// A type matching none of these names leaves mountPath null, and the fin is logged and
        	// skipped.
        	if (mountType.equals(MountType.FUTURES_FIN_MOUNT_DEFAULT.getName()) || 
            		mountType.equals(MountType.FUTURES_FIN_MOUNT_TYPE_1_CENTER.getName())) {
            		mountPath = new BoxMountToolpath(center, tiltAngle, cutWidth, name);
            } else if (mountType.equals(MountType.FUTURES_FIN_MOUNT_TYPE_1_SIDE.getName())) {
            		mountPath = new ExtendedBoxMountToolpath(center, tiltAngle, 
            				cutWidth, name);
            } 
        }
        	
        // If path is valid, then add it, otherwise handle error.
        if (mountPath != null) {
	        // Best effort determination of tilt angle for fin mount from surface contour
	        double[] tilt = surfaceGradient(center);	        
	        
	        // Find tangent of surface at mount site
	        double delta = 0.2;            
	        // The two rocker samples sit 0.2 either side of the center and are clamped to [0,
	        // board length]. For example, a center X of 0.1 samples at 0 and 0.3.
	        double leftX = center[0] - delta;
	        if (leftX < 0.0) leftX = 0.0;
	        double rightX = center[0] + delta;
	        if (rightX > board.getLength()) rightX = board.getLength();
	        double leftY = curve.valueAt(leftX);
	        double rightY = curve.valueAt(rightX);
	        double slope = (rightY -leftY) / (rightX - leftX);
	        
	        double rake = -1.0 * java.lang.Math.atan(tilt[2]);
	        // The sign is negated so the mount tilts against the rocker slope. Toe-in is handled
	        // by the builder, not by this rotation.
	        double rockerAngle = -1.0 * java.lang.Math.atan(slope);
	        double boardTilt = java.lang.Math.atan(tilt[1]);

	        MountToolpathBuilder toolpath = mountPath;
	        // The mount is placed at the center and rotated by board tilt and rocker angle, in
	        // that order of components.
	        AffineTransform3D transform = AffineTransform3D.fromOffsetAndRotation(center,                     	
	                new double[] {boardTilt, rockerAngle, 0.0});	        
	        toolpath.setMount(transform);
	        toolpaths.add(toolpath);
	        
	        // Log a message about the fin
	        String messg = ShaperApp.formatNumbers("Adding Fin \"",name,"\"",
	            "center = (",center[0],",",center[1],",",center[2],")",
	            "gradient = (",tilt[0],",",tilt[1],",",tilt[2],")",
	            "toe-in angle= ", tiltAngle, "type = ", 
	            mountType == null ? "None" : mountType,
	            "rocker tilt = ", rockerAngle, "board yz tilt = ", boardTilt);          
	        
	        ShaperApp.logger.info(messg);         
        } else {
            ShaperApp.logger.warning("Skipping Unsupported Fin Type: " + mountType);        	
        }

        return center;
    } 
    
    
    /** Promotes Futures Mount Type to the Side Fin version. */
    private String futuresMountType(String mountType) {
    	// Non-Futures types, and no type (null), pass through unchanged.
    	String result = mountType;
    	if(MountType.FUTURES_FIN_MOUNT_DEFAULT.getName().equals(mountType) || 
    		MountType.FUTURES_FIN_MOUNT_TYPE_1_CENTER.getName().equals(mountType)) {
    		result = MountType.FUTURES_FIN_MOUNT_TYPE_1_SIDE.getName();
    	}
    	return result;
    }
    
    /**
     * Each labeled point is emitted as an optional label, then the formatted coordinates, then
     * either its comment or a line break.
     */
    public void writeSegments(Toolpath path, GCodeWriter writer) {
        String se = System.getProperty("line.separator");                  
        String separator = " ";

        for(LabeledPoint lp: path) {                      
            if (lp.hasLabel()) {
                writer.writeRaw(lp.getLabel() + separator);
            }
            if (lp.hasPoint()) {
                double[] p = lp.getPoint();
                String s = machine.formatPoint(p);
                // Recording each emitted point lets the next cut step start from where this one
                // left the cutter.
                machine.storeLast(p);
                writer.writeRaw(s);
                writer.writeRaw(separator);
            }            
            if (lp.hasComment()) {
                // A marked comment goes out when comments are enabled, any other when names are;
                // emitNamed itself writes, and so ends the line, only when names are enabled.
                if (lp.isMarked() && machine.emitComments) {
                    machine.emitNamed(writer, lp.getComment());
                } else {
                    if ( machine.emitNames ) {
                        machine.emitNamed(writer, lp.getComment());
                    } 
                }
                if ( !machine.emitNames ) {
                    writer.writeRaw(se);
                }
            } else {
                writer.writeRaw(se);                
            }
        }
        writer.flush();        
    }
    
}
