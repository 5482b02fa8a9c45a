package hui.surf.gcode;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Objects;

/**
 * Workspace encapsulating the location and shape of fin mounting cuts made into the 
 * blank for mounting fins.
 * 
 * <p>The "tip" and "centre" points give the location of a side fin on the starboard
 * side; the port side location is obtained by mirroring them.
 */
public class FinSet implements Serializable {
    /** True if you should cut fin boxes instead of just drilling holes. */
    private boolean enabled = false;
    /** Panel cut width of the fin(single) in the X axis. */
    double width;
    /** Offset from where the fin is viewed (bottom) backwards in X axis. */
    double offset;
    /** Toe-in angle for fin(s) rotate about Z axis around a horizontal board. */
    double angle;
    /** Depth fin box is allowed to cut into the foam core. */
    private double cutDepth = 6.0;       	
    /** Rotational tilts "yaw, pitch and roll"  relative to Mount coordinate frame */
    private double[] angles = {0.0, 0.0, 0.0};
    /** Distance below top of blank, at center of fins, to cut boxes. */
    private double cutHeight = 50.0;
    /** String describing type of mount (box) to use. */
    String mountType;
    /** point between 2 fins. */
    Point2D centre;
    /** With of fin cuts in X axis. */
    double cutWidth;
    /** Point where fins of set would converge. */
    Point2D tip;
    /** Amount fin should be rotated around Z axis compensating for it's elongation. */
    double tilt;
    /** Angle of a rocker supported by a fin mount.  Defaults to 0.0. */
    private double rockerTilt = 0.0;
    
    /** Default constructor */
    public FinSet() {
    	// Centre and tip start at (0,0), so a fresh set produces no side fins in FinBoxWriter.
    	this.centre = new Point2D.Double();
    	this.tip = new Point2D.Double();
    }
    
    
    /** Constructor that takes an array of 9 elements. */
    public FinSet(double[] vals) {
    	// Expects at least 9 values, in the same order toString prints them: centre X, centre Y,
    	// tip X, tip Y, width, angle, offset, cut width, tilt. A shorter array throws.
    	this.centre = new Point2D.Double(vals[0], vals[1]);
    	this.tip = new Point2D.Double(vals[2], vals[3]);
    	this.width = vals[4];
    	this.angle = vals[5];
    	this.offset = vals[6];
    	this.cutWidth = vals[7];
    	this.tilt = vals[8];
    }
    
    /**
     * Make a deep copy of the object.
     */
    @Override
	public Object clone() {
        FinSet fs = new FinSet();
        fs.setMountType(this.getMountType());
        fs.width = this.width;
        fs.angle = this.angle;
        fs.offset = this.offset;
        fs.cutWidth = this.cutWidth;
        fs.tilt = this.tilt;
        // The points are copied into the new set's own Point2D objects, so the copies do not share
        // centre or tip with this set.
        fs.centre.setLocation(this.centre.getX(), this.centre.getY());
        fs.tip.setLocation(this.tip.getX(), this.tip.getY());
        fs.setRockerTilt(this.getRockerTilt());
        fs.setEnabled(this.isEnabled());
        fs.setCutDepth(this.getCutDepth());
        fs.setCutHeight(this.getCutHeight());
        // The angles array passes through both a cloning getter and a cloning setter, so the
        // arrays are never shared.
        fs.setAngles(this.getAngles());
        return fs;
    }
    
    @Override
	public boolean equals(Object other) {
    	boolean result = false;
    	if(other instanceof FinSet) {
    		FinSet ofs = (FinSet)other;
    		// Compares the mount type plus the nine values carried by the array constructor and
    		// toString. Enabled, cut depth, cut height, angles and rocker tilt are not compared.
    		result = Objects.equals(ofs.getMountType(), this.mountType) &&
    	      ofs.tip.equals(this.tip) &&
    	      ofs.centre.equals(this.centre) &&
    	      ofs.width == this.width &&
    	      ofs.angle == this.angle &&
    	      ofs.offset == this.offset &&
    	      ofs.cutWidth == this.cutWidth &&
    	      ofs.tilt == this.tilt;
    	}
        return result;
    }    
    
    
    /** Accessor */
    public boolean isEnabled() {
		return enabled;
	}

	/** Accessor */
	public double getWidth() {
		return width;
	}

	/** Accessor */
	public double getOffset() {
		return offset;
	}

	/** Accessor */
	public double getAngle() {
		return angle;
	}

	/** Accessor */
	public double getCutDepth() {
		return cutDepth;
	}
	
    /** Accessor */
	public double[] getAngles() {
		// Returns a copy, so callers cannot change the stored angles through the result.
		return this.angles.clone();
	}	
	
    /** Accessor */
    public double getCutHeight() {
        return cutHeight;
    }
    
    /** Accessor */    
	public String getMountType() {
		return mountType;
	}
	
	/** Accessor */
	public Point2D getCentre() {
		// Returns the live point. Changing it changes this set.
		return centre;
	}
	
	/** Accessor */
	public double getCutWidth() {
		return cutWidth;
	}
	
	/** Accessor */
	public Point2D getTip() {
		return tip;
	}
	
	/** Accessor */
	public double getTilt() {
		return tilt;
	}
	    
    
    /** Accessor */
    public double getRockerTilt() {
        return rockerTilt;
    }

    /**
     * A center fin is placed once its front X (angle) is positive, side fins once their front
     * point (tip) lies past the tail, as FinBoxWriter cuts them.
     */
    public boolean hasFins() {
        return angle > 0.0 || tip.getX() > 0.0;
    }

    public boolean hasMountType() {
        // A center fin angle alone counts as having a mount, even when no type string is set.
        return (getMountType() != null && !"".equals(getMountType()))
               || getAngle() != 0.0;
    }

	/** Accessor */	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}	

	/** Accessor */	
	public void setWidth(double width) {
		this.width = width;
	}	

	/** Accessor */	
	public void setOffset(double offset) {
		this.offset = offset;
	}	

	/** Accessor */	
	public void setAngle(double angle) {
		this.angle = angle;
	}
		
	/** Accessor */	
	public void setCutDepth(double cutDepth) {
		this.cutDepth = cutDepth;
	}	
    /** Accessor */
	public void setAngles(double[] angles) {
		this.angles = angles.clone();
	}
    /** Accessor */
    public void setCutHeight(double cutHeight) {
        this.cutHeight = cutHeight;
    }
    
    /** Accessor */
	public void setMountType(String mountType) {
		this.mountType = mountType;
	}
	
	
    /** Accessor */
	public void setCentreXY(double x, double y) {
		this.centre = new Point2D.Double(x,y);
	}
	
	/** Accessor */
	public void setCentre(Point2D centre) {
		// Stores the caller's object rather than a copy.
		this.centre = centre;
	}
	
	/** Accessor */
	public void setCutWidth(double cutWidth) {
		this.cutWidth = cutWidth;
	}
	
	/** Accessor */
	public void setTipXY(double x, double y) {
		this.tip = new Point2D.Double(x,y);
	}
	
	/** Accessor */
	public void setTip(Point2D tip) {
		// Stores the caller's object rather than a copy.
		this.tip = tip;
	}
	
	/** Accessor */
	public void setTilt(double tilt) {
		this.tilt = tilt;
	}
    
    /** Accessor */
    public void setRockerTilt(double tilt) {
        this.rockerTilt = tilt;
    }
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(this.centre.getX());
		sb.append(",");sb.append(this.centre.getY());
		sb.append(",");sb.append(this.tip.getX());
		sb.append(",");sb.append(this.tip.getY());
		sb.append(",");sb.append(this.width);
		sb.append(",");sb.append(this.angle);
		sb.append(",");sb.append(this.offset);
		sb.append(",");sb.append(this.cutWidth);
		sb.append(",");sb.append(this.tilt);
		sb.append("]");
	    return sb.toString();
	}
    
}
