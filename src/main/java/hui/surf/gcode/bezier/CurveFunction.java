package hui.surf.gcode.bezier;

import hui.surf.curve.Outline;

/**
 * An outline that is a function y(x), such as the outline or a profile of a board.
 */
public interface CurveFunction extends Outline
{
	/**
	 * @param x the x value
	 * @return the y value of the curve at x
	 */
	double valueAt(double x);

	/**
	 * @param x the x value
	 * @return the slope dy/dx of the curve at x
	 */
	double getSlope(double x);
}
