/*
 * Draws a 14-pixel square swatch of its current color inside a 60x60 panel. Any mouse press opens
 * a color chooser seeded with that color. The chosen color replaces the current one and the swatch
 * is repainted. Other panels read the result through getColor.
 */
package hui.surf.export2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class ColorChooserButton extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * The swatch rectangle used by both paintComponent and the repaint after a choice. Keep it
	 * inside the 60x60 preferred size.
	 */
	Color color = Color.BLUE;
	int x = 20;
	int y = 22;
	int width = 14;
	int height = 14;
	
	public ColorChooserButton(String text, Color color){
		this.color = color;
		addMouseListener(new MouseAdapter() {
		    @Override
		    public void mousePressed(MouseEvent ev) {
		    	  Color chosen = JColorChooser.showDialog(
		    			  getParent(),
		    			  "Choose background color", ColorChooserButton.this.color);
		    	  // A cancelled dialog returns null; keep the current color then
		    	  if (chosen != null) ColorChooserButton.this.color = chosen;
		    	  repaint(x, y, width, height);
		    }
		  });
	}
	
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setColor(color);
    g.fillRect(x, y, width, height);
    g.setColor(Color.GRAY);
    g.drawRect(x, y, width, height);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(60, 60);
  }

	public Color getColor() {
		return color;
	}

}
