/*
 * A button drawn semi-transparent whose opacity rises as the pointer hovers and again while it is
 * pressed. Mouse events set currentAlpha and request a repaint, and paint draws the whole button
 * through a composite using that alpha.
 */
package hui.surf.forms.components;

import hui.surf.app.ShaperApp;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that responds with a slight fade in/out when hovered or pressed.
 */
public class FadeButton extends JButton {

	/**
	 * Opacity levels: resting 0.6, hover 0.8, pressed 1.0 (fully opaque).
	 */
	private final float restingAlpha = 0.6f;
	private final float hoverAlpha = 0.8f;
	private final float pressedAlpha = 1.0f;
	private float currentAlpha = restingAlpha;

	public FadeButton() {
		super();
		initialize();
	}

	public FadeButton(Action a) {
		super(a);
		initialize();
	}

	public FadeButton(Icon icon) {
		super(icon);
		initialize();
	}

	public FadeButton(String text, Icon icon) {
		super(text, icon);
		initialize();
	}

	public FadeButton(String text) {
		super(text);
		initialize();
	}

	@Override
	public void paint(Graphics g) {
		// A copy of the graphics, so the composite set below does not carry over to whatever the
		// caller paints next; disposed after use.
		Graphics2D g2 = (Graphics2D)g.create();
		// Clears the area first, so translucent painting does not blend with what was drawn on the
		// previous pass.
		g2.clearRect(0, 0, getWidth(), getHeight());
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentAlpha));
		super.paint(g2);
		g2.dispose();
	}

	private void initialize() {
		setOpaque(true);
		setBackground(ShaperApp.editorState.panelBackground);

		// Disabled buttons ignore these events and keep whatever alpha they last had.
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				if (isEnabled()) {
					currentAlpha = hoverAlpha;
					repaint();
				}
			}
			public void mouseExited(MouseEvent e) {
				if (isEnabled()) {
					currentAlpha = restingAlpha;
					repaint();
				}
			}
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					currentAlpha = pressedAlpha;
					repaint();
				}
			}
			// Release falls back to the hover level rather than resting, since exit is handled
			// separately.
			public void mouseReleased(MouseEvent e) {
				if (isEnabled()) {
					currentAlpha = hoverAlpha;
					repaint();
				}
			}
		});
	}
}
