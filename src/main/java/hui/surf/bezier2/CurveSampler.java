package hui.surf.bezier2;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.gcode.Board;

public class CurveSampler {
	private Board board;

	public CurveSampler(Board board) {
		this.board = board;
	}

	/**
	 * w and t are fractions in [0,1]. The result is {z, x, y}, or null if the slice fails or t
	 * falls outside the parameters.
	 */
	public double[] sampleAt(double w, double t) {
		// w selects the slice position along the board, t the position within the slice.
		// The ends are avoided so that an intermediate slice can always be made.
		if (w == 0) w = 0.001;
		else if (w == 1) w = 0.999;
		double z = board.getLength() * w;

		Slice.Interpolation interp;
		try {
			interp = Slice.makeIntermediateSlice(board, z, -1);
		} catch (ContourException e) {
			ShaperApp.logError(e);
			e.printStackTrace();
			return null;
		}
		double[][] rpts = interp.getValues();
		BezierMath.chordLengthParams(rpts, true);
		double[] rparam = BezierMath.chordLengthParams(rpts, true);

		// Not going to fit a Bezier curve! This is the input data!
		// t will always fall between two points inside rpoints, then. Interpolation.

		for (int i = 0; i < rparam.length - 1; i++) {
			// Linear interpolation between the two neighbouring slice points. For example, t
			// midway between two parameters averages those points.
			if (rparam[i + 0] <= t && rparam[i + 1] >= t) {
				double partial = (t - rparam[i + 0]) / (rparam[i + 1] - rparam[i + 0]);
				double atX = (rpts[i][0] * (1 - partial) + rpts[i + 1][0] * partial);
				double atY = (rpts[i][1] * (1 - partial) + rpts[i + 1][1] * partial);
				return new double[] { z, atX, atY };
			}
		}

		return null;
	}
}
