package hui.surf.step;

/** The plane into which {@link StepWriter} maps the 2D points of a curve. */

enum AxisPlane {
	/** Curve x to X, curve y to Y: the outline. */
	XY,
	/** Curve x to Y, curve y to Z: the slices. */
	YZ,
	/** Curve x to X, curve y to Z: the profiles. */
	XZ
}
