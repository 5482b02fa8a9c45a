/*
 * Builds the cut for a box mount. It emits flagged comments and a feed tag, then pockets a plain
 * rectangle for the upper box and a rounded rectangle for the lower box. It then returns the
 * cutter to the lower center and then the upper center. The whole path is turned through the
 * toe-in angle about the upper box center, then passed through the mount transform. The fields are
 * protected so that subclasses can change the defaults before the path is built.
 */
package hui.surf.mount;

import hui.surf.curve.AffineTransform3D;

import java.awt.geom.AffineTransform;

/**
 * Classes to generate Toolpath's for cutting a box mount given a corner point
 * and a height offset from board to bottom of box
 * 
 * 
 */
public class BoxMountToolpath implements MountToolpathBuilder {
	protected double[] position;

	protected double heightOffset = 0.0; // flush with square

	protected double boxWidthX = 0.65; // Side to side in board coords

	protected double boxWidthY = 0.65;

	protected double lowerBoxOffset = 1.0;

	protected double lowerBoxRadius = 1.0;

	protected double lowerBoxLength = 12.8;

	protected double toeInAngle = 0.0;

	protected String label = "";

	protected AffineTransform3D mount = AffineTransform3D.identity();

	protected double safeHeight = 1.5;

	protected double cutDepth = 1.5;

	protected double upperOffset = 0.25;

	protected double upperBoxRadius = 3.2; // metric equiv of 1/8 radius

	protected double upperBoxLength = 15;

	protected int feedRate = 1000;

	/**
	 * Clones the corner position so that later edits to the caller's array do not move the box.
	 */
	public BoxMountToolpath(double[] squarePosition, double toInAngle, double htOffset, String lab) {
		this.position = squarePosition.clone();
		this.toeInAngle = toInAngle;
		this.heightOffset = htOffset;
		this.label = new String(lab);
	}

	/**
	 * Chains to the short constructor, then overwrites the six box dimensions; offshoot becomes
	 * the upper box offset.
	 */
	public BoxMountToolpath(double[] squarePosition, double toInAngle, double htOffset, String lab, double upLength,
			double upRadius, double offshoot, double lowLength, double lowRadius, double lowOffset) {
		this(squarePosition, toInAngle, htOffset, lab);
		upperBoxLength = upLength;
		upperBoxRadius = upRadius;
		upperOffset = offshoot;
		lowerBoxLength = lowLength;
		lowerBoxRadius = lowRadius;
		lowerBoxOffset = lowOffset;
	}

	@Override
	public Toolpath buildToolpath(CutterPosition cutPos) {
		Toolpath toReturn = new Toolpath();
		toReturn.addFlaggedComment("Start_Non_Hull_Cut", true);

		double toeRadians = toRadians(this.toeInAngle);

		toReturn.addFlaggedComment(label + " toe_in angle = " + this.toeInAngle, true);
		toReturn.addTagged("F", feedRate);

		// Upper box, raised by the upper offset and the height offset
		double[] upperPos = position.clone();
		// With position z 0, upperOffset 0.25 and heightOffset 0, the upper pocket is cut at z
		// 0.25.
		upperPos[2] += upperOffset + heightOffset;
		Toolpath upper = new Toolpath();
		upper.addFlaggedComment("upper box " + label, true);
		upper.appendPath(ToolPaths.pocketRectangle(cutPos, upperPos, this.upperBoxRadius, this.upperBoxLength));
		toReturn.appendPath(upper);
		toReturn.addPoint(upperPos);

		double[] lowerPos = position.clone();
		// With the default lowerBoxOffset of 1.0 and heightOffset 0, the lower pocket sits at z
		// 1.0.
		lowerPos[2] += this.lowerBoxOffset + heightOffset;
		Toolpath lower = new Toolpath();
		lower.addFlaggedComment("lower box " + label, true);
		lower.appendPath(ToolPaths.pocketRoundRectangle(cutPos, lowerPos, this.lowerBoxRadius, this.lowerBoxLength,
				boxWidthX, boxWidthY));
		toReturn.appendPath(lower);
		toReturn.addFlaggedPoint(lowerPos, "returning center of lower box", true);
		toReturn.addFlaggedPoint(upperPos, "end by returning to upper center", true);

		// rotate through toe in angle if there is one
		AffineTransform at = new AffineTransform();
		// Rotating about the upper center keeps the box in place and only turns it; a zero angle
		// leaves the points unchanged.
		at.rotate(toeRadians, upperPos[0], upperPos[1]);
		Toolpath later = Toolpath.transformPath(toReturn, at);

		// Translate to position and height.
		toReturn = Toolpath.transformPath(later, mount);
		return toReturn;
	}

	@Override
	public AffineTransform3D getMount() {
		return mount;
	}

	@Override
	public void setMount(AffineTransform3D in) {
		mount = in;
	}

	protected double toRadians(double angle) {
		// Multiplies by pi/180, so 90 degrees gives about 1.5708.
		return angle * 0.017453292519943295;
	}

	public String describe(CutterPosition cutPos) {
		String toShow = buildToolpath(cutPos).toString();
		return toShow;
	}

}
