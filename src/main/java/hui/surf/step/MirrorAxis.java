package hui.surf.step;

/** The 2D axis across which {@link StepWriter} mirrors a half curve to close it. */

enum MirrorAxis {
	/** The curve is written as it is. */
	NONE,
	/** The curve's x is negated, as for the slices. */
	X,
	/** The curve's y is negated, as for the outline. */
	Y
}
