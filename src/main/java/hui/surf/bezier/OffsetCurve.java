package hui.surf.bezier;

import hui.surf.curve.CubicBezier;

import java.util.ArrayList;
import java.util.List;

/**
 * A border curve: a curve resampled so that it never crosses its partner curve. In mode
 * {@link #ABOVE} it stays on or above the partner; in mode {@link #SAME_SIDE} it stays on the
 * side of the partner where it starts. Where the base curve would cross, the border follows the
 * partner.
 */
public class OffsetCurve extends Curve
{
	private static final long serialVersionUID = 1L;

	/** the border stays on or above its partner */
	public static final int ABOVE = 0;

	/** the border stays on the side of its partner where it starts */
	public static final int SAME_SIDE = 1;

	/**
	 * @param mode {@link #ABOVE} or {@link #SAME_SIDE}
	 * @param base the curve the border follows
	 * @param partner the curve the border must not cross
	 * @param samples the number of sections of the resampled border
	 */
	public OffsetCurve(int mode, Curve base, Curve partner, int samples)
	{
		super(base.getLength(), new ArrayList<CubicBezier>(samples + 1), base.getType());

		double x0 = base.getFirstPoint().getAnchor().getX();
		double x1 = base.getLastPoint().getAnchor().getX();
		// Samples must be at least 1; e.g. x from 0 to 90 with 3 samples gives step 30.
		double step = (x1 - x0) / samples;

		double[] xs = new double[samples + 1];
		double[] ys = new double[samples + 1];
		double side = 1.0;
		for (int i = 0; i <= samples; i++)
		{
			// The last x is x1 itself, so rounding in i * step cannot miss the end.
			double x = (i == samples) ? x1 : x0 + i * step;
			double y = base.valueAt(x);
			double p = partner.valueAt(x);
			// The side is fixed by the first sample only; in ABOVE mode it stays 1.
			if (i == 0 && mode == SAME_SIDE && y < p)
				side = -1.0;
			xs[i] = x;
			// A base on the wrong side takes the partner's y, e.g. base 2 under partner 5 gives 5.
			ys[i] = (side * (y - p) < 0.0) ? p : y;
		}

		// cubic Hermite sections through the samples, the slopes taken by finite differences
		List<CubicBezier> nodes = getPoints();
		for (int i = 0; i <= samples; i++)
		{
			int a = Math.max(i - 1, 0);
			int b = Math.min(i + 1, samples);
			double slope = (ys[b] - ys[a]) / (xs[b] - xs[a]);
			double h = step / 3.0;
			nodes.add(new CubicBezier(xs[i], ys[i], xs[i] - h, ys[i] - h * slope, xs[i] + h, ys[i] + h * slope,
					true, false));
		}
	}
}
