/*
 * Shared colors, a matte border and fonts kept as public static fields so forms draw with one
 * look.
 */
package hui.surf.forms.components;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;

public class Theme {

    public static Color borderGray = new Color( 175, 175, 175 );
    public static Border matteBorder = BorderFactory.createMatteBorder(1,1,1,1, borderGray);
    
    public static Color textDark = new Color( 50, 50, 50 );
    
    /**
     * Takes the font of a default JLabel and makes it bold at 16 points.
     */
    public static Font titleFont = new JLabel().getFont().deriveFont( Font.BOLD, 16f );
    public static Font subtitleFont = titleFont.deriveFont( Font.BOLD, 14f );

    /**
     * Each shadow or glow pair differs only in alpha, so one of each pair is fully transparent.
     */
    public static Color shadowColor = new Color( 30, 30, 30, 130 );
    public static Color shadowClear = new Color( 30, 30, 30, 0 );

    public static Color glowColor = new Color( 170,170,170, 100 );
    public static Color glowClear = new Color( 170,170,170, 0 );

    public static Color textLight = new Color(230, 230, 230);
    public static Color textMid = new Color( 90, 90, 90 );


    private Theme() { } // ensures no one can create one
}
