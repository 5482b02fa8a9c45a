/*
 * Cuts the same box mount as its parent, except that each constructor sets the lower box offset to
 * 1.5 after the parent runs.
 */
package hui.surf.mount;

/**
 * @see MountToolpathBuilder
 *
 */
public class ExtendedBoxMountToolpath extends BoxMountToolpath implements MountToolpathBuilder {

	public ExtendedBoxMountToolpath(double[] squarePosition,
			double toInAngle, double htOffset, String lab) {
		super(squarePosition, toInAngle, htOffset, lab);
		lowerBoxOffset = 1.5;
	}

	public ExtendedBoxMountToolpath(double[] squarePosition, double toInAngle,
			double htOffset, String lab, double upLength,
			double upRadius, double offshoot, double lowLength, double lowRadius,
			double lowOffset) {
		super(squarePosition, toInAngle, htOffset, lab, upLength, upRadius,
				offshoot, lowLength, lowRadius, lowOffset);
		// This replaces the lowOffset argument the parent stored, so that argument has no effect.
		lowerBoxOffset = 1.5;
	}

}
