/*
 * Fits one Bezier curve to a set of points by least squares and shows the result in an interactive
 * Swing window. fitBezier gives each point a normalised chord-length parameter, builds a
 * power-basis design matrix from those parameters, solves the normal equations, and turns the
 * power coefficients into control points through the inverse Bernstein matrix. DemoFrame holds the
 * data points, control points, point count and degree as shared state. Its two sliders change that
 * state, refit the curve and repaint a canvas that reads the state on every draw.
 */
package hui.surf.bezier2;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import hui.surf.forms.components.BaseDialog;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class BezierDemo {
	/**
	 * Approximates data points using the least squares method.
	 *
	 * @param data            Data points. All must have the same number of dimensions.
	 * @param degreePolynomio Degree of the curve.
	 * @return CPoints of a Bezier curve of degreePolynomio+1 number of points.
	 */
	public static double[][] fitBezier(final double[][] data, final int degreePolynomio) {
		return fitBezier(data, degreePolynomio, Double.NaN, Double.NaN);
	}

	public static double[][] fitBezier(final double[][] data, final int degreePolynomio, final double startStrength,
			final double endStrength) {
		// The input must have at least two points, a degree of at least one, and a degree no
		// larger than the point count. The result has degree + 1 control points, each with as many
		// coordinates as the input points.
		if (data.length < 2)
			throw new IllegalArgumentException("data.length must be at least two.");
		if (degreePolynomio < 1)
			throw new IllegalArgumentException("degree must be at least one.");
		if (degreePolynomio > data.length)
			throw new IllegalArgumentException("degree must be at least one less than the number of data points");

		// Every point must have the same number of dimensions.
		int d = data[0].length;
		for (int i = 0; i < data.length; i++)
			if (data[i].length != d)
				throw new IllegalArgumentException(
						"points[" + i + "] cannot have a differing number of dimensions than points[0].");

		// Parameters run from 0 at the first point to 1 at the last, spaced by the distance
		// between neighbours, so each data point is paired with a position on the curve.
		double[] t = BezierMath.chordLengthParams(data, true);

		// Prepara le matrici che sono necessarie per ogni dimensione in 'data'.

		// BernsteinPolynomio, Me
		RealMatrix M = BezierMath.bernsteinMatrix(degreePolynomio);
		// M times the control points gives the power coefficients in descending order. For degree
		// 1, M is [[-1,1],[1,0]], so the coefficient of t is P1 - P0 and the constant is P0. The
		// inverse maps fitted coefficients back to control points.
		RealMatrix M_inverse = new LUDecomposition(M).getSolver().getInverse();

		// Quello che Wikipedia chiama 'A':
		RealMatrix Avveros = MatrixUtils.createRealMatrix(t.length, degreePolynomio + 1);
		for (int i = 0; i < t.length; i++) {
			// t[] ottenuto da ChordLengthParam, t^3, t^2, t^1, t^0
			for (int j = 0; j < degreePolynomio + 1; j++) {
				// Powers descend across the row: for degree 3 and t = 0.5 the row is 0.125, 0.25,
				// 0.5, 1.
				Avveros.setEntry(i, j, Math.pow(t[i], degreePolynomio - j));
			}
		}
		RealMatrix Averos_transpose = Avveros.transpose();

		// Notazione:
		// A è la matrice di Vandermonde ottenuta passando t.
		// A' è la sua trasposta.
		RealMatrix leftSide = M_inverse;
		// The LU solver throws unless A'A is invertible, which needs at least degree + 1 distinct
		// parameters.
		RealMatrix middle = new LUDecomposition(Averos_transpose.multiply(Avveros)).getSolver().getInverse();
		RealMatrix rightSide = Averos_transpose;
		// The product depends only on the parameters, so it is reused for every coordinate. With 6
		// points and degree 3 it is a 4 by 6 matrix.
		RealMatrix pseudo_inserse = leftSide.multiply(middle).multiply(rightSide);
		// nella maniera di Wikipedia, è dichiarata come:
		// A -> leftSide
		// A -transposto -> rightSide
		// (A -transposto * A) -> middle

		double[][] fittedCPoints = new double[degreePolynomio + 1][d];
		// Each axis is fitted on its own: that axis's column of values, multiplied through the
		// shared matrix, gives that axis for every control point.
		for (int i = 0; i < d; i++) {
			double[] in = new double[data.length];
			for (int j = 0; j < data.length; j++) {
				in[j] = data[j][i];
			}
			RealMatrix single_project = pseudo_inserse.multiply(MatrixUtils.createColumnRealMatrix(in));
			for (int k = 0; k < degreePolynomio + 1; k++) {
				fittedCPoints[k][i] = single_project.getEntry(k, 0);
			}
		}

		return fittedCPoints;
	}

	public static void main(String[] args) {
		new DemoFrame().show();
	}

	static class DemoFrame {
		private int pointCount = 6;
		private int degree = 3;
		/**
		 * These arrays are set by randomizePoints and updateCurve and read by the painter, so both
		 * must exist before the first paint.
		 */
		double[][] dataPoints;
		double[][] curvePoints;

		private final int width = 800, height = 600;
		private final JLabel pointsLabel = new JLabel(), degreeLabel = new JLabel();

		private void randomizePoints() {
			pointsLabel.setText("(" + this.pointCount + ")");
			dataPoints = new double[this.pointCount][2];

			for (int i = 0; i < this.pointCount; i++) {
				// With 6 points, x runs evenly from 32 through 154.7 up to 645.3; y is random
				// within the same 32-pixel margins.
				double x = (double) i / this.pointCount * (width - 64) + 32;
				double y = Math.random() * (height - 64) + 32;
				dataPoints[i][0] = x;
				dataPoints[i][1] = y;
			}
		}

		private void updateCurve() {
			degreeLabel.setText("(" + this.degree + ")");
			curvePoints = BezierDemo.fitBezier(dataPoints, this.degree);
		}

		public void show() {
			// The fit needs the data points first, and paintComponent dereferences curvePoints, so
			// this order is required.
			randomizePoints();
			updateCurve();

			// -----Start GUI Code-----

			JPanel canvas = new JPanel() {
				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2d = (Graphics2D) g;
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setBackground(Color.white);
					g2d.clearRect(0, 0, getWidth(), getHeight());

					// DRAW CURVE LINE
					final double step = 0.005;
					Path2D curve = new Path2D.Double();
					curve.moveTo(curvePoints[0][0], curvePoints[0][1]);
					// A step of 0.005 gives about 200 samples; the bound 1 + step lets the last
					// sample land at or near t = 1 despite rounding in the summed t.
					for (double t = step; t < 1 + step; t += step) {
						double[] loc = BezierMath.deCasteljau(curvePoints, t);
						curve.lineTo(loc[0], loc[1]);
					}
					g2d.setColor(Color.red);
					g2d.setStroke(new BasicStroke(2f));
					g2d.draw(curve);

					// DRAW THE CURVE'S POINTS
					for (int i = 0; i < curvePoints.length; i++) {
						double[] point = curvePoints[i];
						// Orange marks indices divisible by the degree: for degree 3 that is
						// points 0 and 3, and for degree 1 it is every point.
						g2d.setColor(i % degree == 0 ? Color.ORANGE : Color.GREEN);
						g2d.fill(new Ellipse2D.Double(point[0] - 5, point[1] - 5, 10, 10));
					}

					// DRAW THE DATA POINTS
					g2d.setColor(Color.blue);
					for (double[] point : dataPoints) {
						g2d.draw(new Ellipse2D.Double(point[0] - 5, point[1] - 5, 10, 10));
					}

					// DRAW CONTROL LINES
					float[] dash = { 8, 16 };
					g2d.setColor(Color.lightGray);
					float linewidth = 1;
					g2d.setStroke(
							new BasicStroke(linewidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 0, dash, 0));
					for (int i = 0; i < curvePoints.length - 1; i++) {
						double[] a = curvePoints[i + 0];
						double[] b = curvePoints[i + 1];
						g2d.draw(new Line2D.Double(a[0], a[1], b[0], b[1]));
					}

				}
			};
			canvas.setPreferredSize(new Dimension(width, height));

			JPanel panel = new JPanel(new BorderLayout());
			panel.add(canvas, BorderLayout.CENTER);

			JPanel controls = new JPanel(new FlowLayout());
			panel.add(controls, BorderLayout.SOUTH);

			// This is a horizontal slider from 1 to 9 starting at 3. Its local name hides the
			// degree field, hence DemoFrame.this.degree below.
			JSlider degree = new JSlider(0, 1, 9, 3);
			degree.setMinorTickSpacing(1);
			degree.setPaintTicks(true);
			JSlider pointSlider = new JSlider(0, 2, 20, this.pointCount);
			pointSlider.setMajorTickSpacing(5);
			pointSlider.setMinorTickSpacing(1);
			pointSlider.setPaintTicks(true);
			degree.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (!degree.getValueIsAdjusting()) {
						// The degree is capped at pointCount - 1. setValue fires this listener
						// again, which refits with the capped value before this call continues.
						if (degree.getValue() > pointCount - 1) {
							degree.setValue(pointCount - 1);
						}
						DemoFrame.this.degree = degree.getValue();
						updateCurve();
						canvas.repaint();
					}
				}
			});
			pointSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (!pointSlider.getValueIsAdjusting()) {
						pointCount = pointSlider.getValue();
						// The cap comes before the refit, so a drop to 2 points lowers a degree of
						// 3 to 1 before fitBezier runs.
						if (degree.getValue() > pointCount - 1) {
							degree.setValue(pointCount - 1);
						}
						DemoFrame.this.degree = degree.getValue();
						randomizePoints();
						updateCurve();
						canvas.repaint();
					}
				}
			});

			controls.add(new JLabel("Degree:"));
			controls.add(degreeLabel);
			controls.add(degree);
			controls.add(new JLabel("Data points:"));
			controls.add(pointsLabel);
			controls.add(pointSlider);

			BaseDialog frame = new BaseDialog("Bezier Curve Approximation Using Least Squares");
			// Closing the window ends the whole JVM.
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.add(panel);
			frame.pack();
			frame.setResizable(false);
			frame.setVisible(true);

			// -----End GUI Code-----

		}
	}
}
