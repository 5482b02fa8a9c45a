package hui.surf.bezier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.bezier.BezierFit.FitMode;
import hui.surf.bezier.BezierFit.Optimizer;
import hui.surf.bezier.BezierFit.Spline;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.Outline;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules every outline, rocker and cutting path rests on: y and slope of a curve at x, its
 * copies and validity, the spline interpolant, and the Bezier fit of DXF import.
 */
class CurveTest {

	/** y = x^3/3 from 0 to 3, then y = 3x up to 6. */
	static Curve curve() {
		List<CubicBezier> nodes = new ArrayList<CubicBezier>();
		nodes.add(new CubicBezier(0, 0, 0, 0, 1, 0, false, false));
		nodes.add(new CubicBezier(3, 9, 2, 0, 4, 12, false, false));
		nodes.add(new CubicBezier(6, 18, 5, 15, 6, 18, false, false));
		return new Curve(6, nodes, Outline.VIEW_PROFILE);
	}

	@Test
	void valueAndSlopeAcrossTheSectionsAndPastTheEnds() {
		Curve c = curve();
		assertEquals(1.125, c.valueAt(1.5), 1e-9);
		assertEquals(2.25, c.getSlope(1.5), 1e-9);
		assertEquals(9.0, c.valueAt(3.0), 1e-9);
		assertEquals(13.5, c.valueAt(4.5), 1e-9);
		assertEquals(3.0, c.getSlope(4.5), 1e-9);
		// outside the anchors: the end values and end slopes
		assertEquals(0.0, c.valueAt(-1.0), 1e-9);
		assertEquals(18.0, c.valueAt(10.0), 1e-9);
		assertEquals(3.0, c.getSlope(10.0), 1e-9);
		assertEquals(0.0, new Curve(6, Outline.VIEW_PROFILE).valueAt(2.0));
	}

	@Test
	void copiesValidityAndReplacedNodes() {
		Curve c = curve();
		Curve deep = (Curve) c.clone();
		deep.getPoint(1).shift(0, 5);
		deep.getPoints().add(new CubicBezier(8, 18, 7, 18, 8, 18, false, false));
		assertEquals(9.0, c.valueAt(3.0), 1e-9);
		assertEquals(3, c.getPoints().size());
		// a view evaluates as its curve and moves its nodes
		CurveView view = new CurveView(c);
		view.getPoint(2).shift(0, 3);
		assertEquals(21.0, c.valueAt(6.0), 1e-9);

		assertTrue(curve().isValid());
		Curve backwards = curve();
		backwards.replacePoint(1, new CubicBezier(7, 9, 6, 0, 8, 12, false, false));
		assertFalse(backwards.isValid());
		Curve bent = curve();
		bent.getPoint(1).getSecondHandle().x = 12; // the section runs past its end anchor
		assertFalse(bent.isValid());

		Curve replaced = curve();
		replaced.replacePoint(1, new CubicBezier(3, 6, 2, 6, 4, 6, false, false));
		assertEquals(6.0, replaced.valueAt(3.0), 1e-9);
		assertTrue(replaced.valueAt(1.5) > 1.125);
	}

	@Test
	void splineThroughTheKnotsClampedOutside() {
		// a line is reproduced exactly, whatever order the knots come in
		PolySpline line = new PolySpline(new double[] { 3, 0, 1, 2, 4 }, new double[] { 7, 1, 3, 5, 9 });
		assertEquals(4.0, line.evaluate(1.5), 1e-12);
		assertEquals(1.0, line.evaluate(-2.0));
		assertEquals(9.0, line.evaluate(9.0));

		PolySpline s = new PolySpline(new double[] { 0, 1, 2, 3 }, new double[] { 0, 1, 4, 9 });
		for (int i = 0; i < 4; i++)
			assertEquals(i * i, s.evaluate(i), 1e-12);
		// of knots with the same x, the first is kept
		PolySpline dup = new PolySpline(new double[] { 0, 1, 1, 2 }, new double[] { 0, 1, 5, 2 });
		assertEquals(1.0, dup.evaluate(1.0), 1e-12);
		assertEquals(3.0, new PolySpline(new double[] { 0, 2 }, new double[] { 1, 5 }).evaluate(1.0), 1e-12);
		assertEquals(7.0, new PolySpline(new double[] { 3 }, new double[] { 7 }).evaluate(10.0));
	}

	@Test
	void dxfFitRecoversASectionWithAFlatStart() {
		// x = 15t, y = 12t^2 - 4t^3: the Bezier (0, 0) (5, 0) (10, 4) (15, 8)
		List<double[]> data = new ArrayList<double[]>();
		for (int i = 0; i <= 10; i++) {
			double t = i / 10.0;
			data.add(new double[] { 15 * t, 12 * t * t - 4 * t * t * t });
		}
		Spline spline = BezierFit.fitCurveWithMode(data, FitMode.Y1_FIXED);
		double[] wantX = { 0, 5, 10, 15 }, wantY = { 0, 0, 4, 8 };
		assertArrayEquals(wantX, spline.getBezX(), 1e-9);
		assertArrayEquals(wantY, spline.getBezY(), 1e-9);
		// the descent that follows keeps the pinned control and stays close
		Optimizer opt = new Optimizer(data, spline.getBezX(), spline.getBezY(), FitMode.Y1_FIXED);
		opt.run();
		assertEquals(opt.getY()[0], opt.getY()[1], 0.0);
		assertArrayEquals(wantX, opt.getX(), 0.25);
		assertArrayEquals(wantY, opt.getY(), 0.25);
		// a coupled mode starts from the free fit
		assertArrayEquals(wantY, BezierFit.fitCurveWithMode(data, FitMode.X1_EQ_Y1).getBezY(), 1e-9);
	}
}
