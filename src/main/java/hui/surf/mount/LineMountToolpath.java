package hui.surf.mount;

import hui.surf.curve.AffineTransform3D;

import java.awt.geom.AffineTransform;

/**
 * Classes to generate Toolpath's for cutting a line fin mount given its center
 * point, its length and a height
 * 
 * 
 */
public class LineMountToolpath implements MountToolpathBuilder {
	private double[] position; // a Linefin mount center

	private double height = 0.0; // flush with square

	private double length = 0.0; // the long side of the slot

	private double toeInAngle = 0.0;

	private String label = "";

	private static final double DEFAULT_LENGTH = 10.0;

	private AffineTransform3D mount = AffineTransform3D.identity();

	public LineMountToolpath(double[] squarePosition, double toInAngle, double htOffset, String lab) {
		// The default slot length is 10.0.
		this(squarePosition, DEFAULT_LENGTH, toInAngle, htOffset, lab);
	}

	public LineMountToolpath(double[] squarePosition, double theLength, double toInAngle, double htOffset, String lab) {
		this.position = squarePosition.clone();
		this.length = theLength;
		this.toeInAngle = toInAngle;
		this.height = htOffset;
		this.label = new String(lab);
	}

	public LineMountToolpath(double[] squarePosition, double toInAngle, double htOffset, String lab, double theLength) {
		// The length set here replaces DEFAULT_LENGTH from the delegated constructor.
		this(squarePosition, toInAngle, htOffset, lab);
		this.length = theLength;
	}


	@Override
	public Toolpath buildToolpath(CutterPosition cutPos) {
		Toolpath toReturn = new Toolpath();
		toReturn.addFlaggedComment("Start_Non_Hull_Cut", true);

		double toeRadians = toRadians(this.toeInAngle);

		toReturn.addFlaggedComment(label + " LineFinMount toe_in angle = " + this.toeInAngle, true);

		double[] pos = position.clone();
		// Unlike the box mount, the height replaces the z value rather than being added to it.
		pos[2] = this.height;
		toReturn.appendPath(ToolPaths.centeredLine(pos, this.length));
		toReturn.addFlaggedPoint(pos, "end by returning to center", true);

		// rotate through toe in angle if there is one
		AffineTransform at = new AffineTransform();
		// Rotates about the slot center, so the slot keeps its center and turns by the toe-in
		// angle.
		at.rotate(toeRadians, pos[0], pos[1]);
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

	private double toRadians(double angle) {
		return angle * 0.017453292519943295;
	}

	public String describe(CutterPosition cutPos) {
		String toShow = buildToolpath(cutPos).toString();
		return toShow;
	}
}
