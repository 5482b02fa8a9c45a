package hui.surf.forms.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * A subclass of JLabel which shows as a gradient, rather than a solid color.
 */
@SuppressWarnings("serial")
public class GradientLabel extends JLabel {

	/**
	 * Cached paint, rebuilt only when the label's size changes.
	 */
	GradientPaint gradient;
	Color startColor, endColor;
	int gradientWidth, gradientHeight;

	public GradientLabel(String title, Color start, Color end) {
		super(title);
		this.startColor = start;
		this.endColor = end;

		setOpaque(false);
	}

	public void paintComponent(Graphics graphics) {
		getText();

		Graphics2D g2 = (Graphics2D) graphics;

		int width = getWidth(), height = getHeight();

		// Painting happens in the label's own coordinates, so the gradient starts at its origin
		if (gradient == null || gradientWidth != width || gradientHeight != height) {
			gradient = new GradientPaint(0, 0, startColor, getWidth(), getHeight(), endColor);
			gradientWidth = width;
			gradientHeight = height;
		}

		// Fills the whole label with the gradient before the text is drawn, since the label is not
		// opaque.
		g2.setPaint(gradient);
		g2.fillRect(0, 0, getWidth(), getHeight());

		// Text is painted last so it sits on top of the gradient.
		super.paintComponent(graphics);


	}

}
