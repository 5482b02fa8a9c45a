/*
 * Builds a level clearance move between two positions. The cutter starts at the start position and
 * goes to a clearance height, either clearance above upperZ or clearance below lowerZ. It crosses
 * at that height to the point over or under the end position, then moves to the end. Markers and a
 * 900 feed tag wrap the points, and the mount transform is applied to the finished path.
 */
package hui.surf.mount;

import hui.surf.app.ShaperApp;
import hui.surf.curve.AffineTransform3D;

public class SafeMoveToolpath implements SimpleToolpathBuilder {
	
	private double[] startPosition;
	private double[] endPosition;
	private double lowerZ = 0.0;
	private double upperZ = 15.0;
	private boolean clearAbove = false;
	/**
	 * Clearance used by the constructors that take no clr argument.
	 */
	private static final double DEFAULT_CLEARANCE = 5.0;
	private double clearance;
	
	private AffineTransform3D mount = AffineTransform3D.identity();

	private String label = "";

	public SafeMoveToolpath(String lab, double[] sPos, double[] ePos, double lZ,double upZ, double clr, boolean abv) {
		this.label = new String(lab);
		this.startPosition = sPos.clone();
		this.endPosition = ePos.clone();
		this.lowerZ = lZ;
		this.upperZ = upZ;
		clearance = clr;
		this.clearAbove = abv;
	}

	public SafeMoveToolpath(double[] sPos, double[] ePos, double lZ, double upZ, double clr, boolean abv) {
		this("", sPos, ePos, lZ,upZ, clr, abv);
	}

	public SafeMoveToolpath(String lab, double[] sPos, double[] ePos, double coZ, double upZ, boolean abv) {
		this(lab, sPos, ePos, coZ, upZ, DEFAULT_CLEARANCE, abv);
	}

	public SafeMoveToolpath(double[] sPos, double[] ePos, double coZ, double upZ, boolean abv) {
		this("", sPos, ePos, coZ, upZ,DEFAULT_CLEARANCE, abv);
	}

	@Override
	public Toolpath buildToolpath(CutterPosition cutPos) {
		Toolpath answer = new Toolpath();
		answer.addMarker("Start_Move");
		
		// moves clear of the board, across, and down to the end position
		answer.addMarker(label + "SafeMoveTo start : clear board ");
		answer.addTagged("F", 900);
		// The first point repeats the start position, so the move begins where the cutter already
		// is.
		answer.addLabeledPoint(startPosition, this.label + " : duplicate cutter position. ");
		double[] startPos = startPosition.clone();
		// With upperZ 15 and clearance 5, clearing above gives z 20; with lowerZ 0, clearing below
		// gives z -5.
		startPos[2] = this.clearAbove ? this.upperZ + this.clearance: this.lowerZ - this.clearance;
		answer.addLabeledPoint(startPos, ShaperApp.formatNumbers("start ..", startPos));
		
		
		double[] endPos = endPosition.clone();
		// The end approach reuses the start's clearance z, so the crossing move stays level.
		endPos[2] = startPos[2];
		answer.addLabeledPoint(endPos, ShaperApp.formatNumbers("above_or_below_end ..", endPos));
		answer.addLabeledPoint(this.endPosition, ShaperApp.formatNumbers(" end :", this.endPosition));
		answer.addMarker(this.label + "SafeMoveTo : end");
		answer.addMarker("End_Move");

		return Toolpath.transformPath(answer, mount);
	}

	public String describe(CutterPosition cutPos) {
		String toShow = buildToolpath(cutPos).toString();
		return toShow;
	}

	@Override
	public AffineTransform3D getMount() {
		return mount;
	}

	@Override
	public void setMount(AffineTransform3D in) {
		this.mount = in;
	}


}
