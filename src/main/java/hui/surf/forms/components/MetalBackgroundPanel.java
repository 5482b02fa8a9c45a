/*
 * A panel that tiles a brushed-metal image over its whole area and draws a seagull icon near the
 * lower right corner. Both images are loaded from the classpath once per class and shared by all
 * instances.
 */
package hui.surf.forms.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** Panel with a brushed-metal background and a seagull icon in the lower right corner. */
@SuppressWarnings("serial")
public class MetalBackgroundPanel extends JPanel {
	private static ImageIcon seagulIcon = new ImageIcon(Theme.class.getClassLoader().getResource("images/seagul_icon.png"));
	/**
	 * Built after the icon field above, in declaration order, when the class first loads.
	 */
	private static Paint metalPaint = createMetalPaint();

	private static Paint createMetalPaint() {
		ImageIcon icon = new ImageIcon(Theme.class.getClassLoader().getResource("images/brushed_metal.png"));
		@SuppressWarnings("hiding")
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		// The anchor rectangle is one tile of the image's size at the origin, so the texture
		// repeats across any panel size.
		return new TexturePaint(image, new Rectangle(0, 0, icon.getIconWidth(), icon.getIconHeight()));
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(metalPaint);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Insets the icon 8 pixels from the right and 10 from the bottom; for a 500 by 500 panel
		// and an icon w by h, it is drawn at (492 - w, 490 - h).
		seagulIcon.paintIcon(this, g, getWidth() - seagulIcon.getIconWidth() - 8, getHeight() - seagulIcon.getIconHeight() - 10);
	}

	/**
	 * Opens the panel alone in a 500 by 500 frame to view it.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.add(new MetalBackgroundPanel());
		f.setSize(500, 500);
		f.setLocation(5,  5);
		f.setVisible(true);
	}
}
