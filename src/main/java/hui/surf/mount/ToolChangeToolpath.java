/*
 * Emits a tool-change sequence: markers for a spindle stop, then M-code 5, an operator tool-change
 * marker, a spindle start, then M-code 4. It follows with the same four-point clearance move as
 * its parent, without labels or a feed tag. It keeps its own copies of the move settings and its
 * own transform, since the parent's fields are private.
 */
package hui.surf.mount;

import hui.surf.curve.AffineTransform3D;

/**
 * Creates a tool path for a tool change
 * @see SafeMoveToolpath
 * 
 *
 */
public class ToolChangeToolpath extends SafeMoveToolpath {
	
	private double[] startPosition;
	private double[] endPosition;
	private double lowerZ = 0.0;
	private double upperZ = 15.0;
	private boolean clearAbove = false;
	private static final double DEFAULT_CLEARANCE = 5.0;
	private double clearance;
	private int feedRate = 300;
	
	/**
	 * Separate from the parent's transform; getMount and setMount are overridden so that both read
	 * and write this one.
	 */
	private AffineTransform3D mount2 = AffineTransform3D.identity();

	public ToolChangeToolpath(double[] sPos, double[] ePos, double lZ,double upZ,  boolean abv) {
		super(sPos, ePos,lZ, upZ, DEFAULT_CLEARANCE, abv);
		this.startPosition = sPos;
		this.endPosition = ePos;
		this.lowerZ = lZ;
		this.upperZ = upZ;
		this.clearAbove = abv;
		this.clearance = DEFAULT_CLEARANCE;
	}

	@Override
	public Toolpath buildToolpath(CutterPosition cutPos) {
		Toolpath answer = new Toolpath();
		answer.addMarker("Start_Move");
		
		// creates 4 tool moves that avoids the mounts
		answer.addMarker("move up to clear board ");
		answer.addMarker("stop spindle ");
		answer.addMCode(5);
		answer.addMarker("operator change tool command is next");
		answer.addMarker("start spindle ");
		answer.addMCode(4);
		answer.addPoint(this.startPosition);
		double[] startPos = this.startPosition.clone();
		// Same formula as for the end point below; with lowerZ 0, clearance 5 and no clearAbove,
		// both points get z -5.
		startPos[2] = this.clearAbove ? this.upperZ + this.clearance: this.lowerZ - this.clearance;
		answer.addPoint(startPos);
		
		
		double[] endPos = this.endPosition.clone();
		endPos[2] = this.clearAbove ? this.upperZ + this.clearance: this.lowerZ - this.clearance;
		answer.addPoint(endPos);
		answer.addPoint(this.endPosition);
		answer.addMarker("End_Move");

		return Toolpath.transformPath(answer, this.mount2);
	}

	@Override
	public AffineTransform3D getMount() {
		return mount2;
	}

	@Override
	public void setMount(AffineTransform3D in) {
		this.mount2 = in;
	}
	
	@Override
	public String describe(CutterPosition cutPos) {
		String toShow = buildToolpath(cutPos).toString();
		return toShow;
	}

}
