/*
 * Builds a transparent panel with a title label across the top, a body in the center and a footer
 * at the bottom. The body and footer stack components vertically with StripLayout and have 8-pixel
 * padding. Callers add content through getBody and getFooter.
 */
package hui.surf.forms.components;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;

public class TitledPanel extends PaintPanel {

    PaintPanel body;
    GradientLabel title;
    PaintPanel footer;

    public TitledPanel( String title, Color c1, Color c2 ) {
      this.setOpaque( false );
      // A space is prepended to the title text. The panel is non-opaque, so PaintPanel never fills
      // it with its fill paint.
      this.add( this.title = createTitle( " "+title, c1, c2 ), BorderLayout.NORTH );

      body = new PaintPanel( StripLayout.vertical() );
      body.setOpaque( false );
      body.setBorder( BorderFactory.createEmptyBorder( 8,8,0,8 ) );
      this.add( body );

      footer = new PaintPanel( StripLayout.vertical() );
      footer.setOpaque( false );
      footer.setBorder( BorderFactory.createEmptyBorder( 0,8,8,8 ) );
      this.add( footer, BorderLayout.SOUTH );
    }


    public GradientLabel getTitle() {
      return title;
    }


    public PaintPanel getBody() {
      return body;
    }


    public PaintPanel getFooter() {
      return footer;
    }


    private static GradientLabel createTitle( String text, Color c1, Color c2 ) {
      GradientLabel label = new GradientLabel( text, c1, c2 );
      label.setFont( Theme.titleFont );
      label.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );
      label.setForeground( Theme.textLight );
      return label;
    }

}
