package hui.surf.forms.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;

import javax.swing.JPanel;

public class PaintPanel extends JPanel
{
    private Paint fillPaint;
    private int fixedWidth, fixedHeight;

    /**
     * Sets a fixed preferred size to be returned regardless of computer size.
     * Set to -1 if you want to go back to auto compute.
     */
    public int getFixedHeight() { return fixedHeight; }
    public void setFixedHeight( int fixedHeight ) { this.fixedHeight = fixedHeight; }

    /**
     * Sets a fixed preferred size to be returned regardless of computer size.
     * Set to -1 if you want to go back to auto compute.
     */
    public int getFixedWidth() { return fixedWidth; }
    public void setFixedWidth( int fixedWidth ) { this.fixedWidth = fixedWidth; }


    /**
     *  Construct a panel
     */
    public PaintPanel() {
      super( new BorderLayout() );
      resetSizes();
    }

    public PaintPanel( boolean isDoubleBuffered ) {
      super( new BorderLayout(), isDoubleBuffered );
      resetSizes();
    }

    public PaintPanel( LayoutManager layout, boolean isDoubleBuffered ) {
      super(layout, isDoubleBuffered);
      resetSizes();
    }

    public PaintPanel( LayoutManager layout ) {
      super( layout );
      resetSizes();
    }



    /**
     * -1 means no fixed size, so both axes fall back to the computed preferred size.
     */
    protected void  resetSizes() {
      fixedWidth = fixedHeight = -1;
    }


    public void setFillPaint( Paint paint ) {
      this.fillPaint = paint;
    }

    public Paint getFillPaint() {
      return this.fillPaint;
    }

    /**
     * A fixed value other than -1 replaces that axis of the computed preferred size; the other
     * axis is kept.
     */
    public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      if( fixedWidth != -1 )
        d.width = fixedWidth;
      if( fixedHeight != -1 )
        d.height = fixedHeight;

      return d;
    }


    /**
     * Paints fillPaint over the whole bounds only when the panel is opaque; otherwise the normal
     * Swing background painting runs.
     */
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2d = (Graphics2D) g;
        if (fillPaint != null && isOpaque())
        {
            g2d.setPaint( fillPaint );
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }
        else
        {
            super.paintComponent( g );
        }
    }
}
