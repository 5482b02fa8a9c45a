/*
 * Holds one editor-wide set of drawing settings: a fixed palette of named colors, role fields such
 * as backgrounds, grid and rail colors that start out pointing at palette entries, alpha bounds,
 * stroke widths and two ready-made strokes. The role fields are public and mutable, so a panel
 * reads or reassigns them directly, and colorForSide picks a role color from a board side.
 */
package hui.surf.editor;

import hui.surf.util.Phase;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/** Collects the color and stroke settings used by the editor panels.
 */
public class EditorColors {

   // Actual colors
   public final Color black = new Color(   0,   0,   0);
   public final Color charcoal = new Color(34, 34, 34);
   public final Color darkGray = new Color(51, 51, 51);
   public final Color dimGray = new Color(85, 85, 85);
   public final Color mediumGray = new Color(153, 153, 153);
   public final Color lightGray = new Color(204, 204, 204);
   public final Color paleGray = new Color(238, 238, 238);
   public final Color white = new Color(255, 255, 255);
   public final Color blue = new Color(54, 152, 226);
   public final Color darkBlue = new Color(3, 113, 156);
   public final Color yellow = Color.YELLOW;
   public final Color orange = Color.ORANGE;
   public final Color red = Color.RED;
   public final Color pink = Color.PINK;
   public final Color green = Color.GREEN;
   public final Color brightGreen = new Color(0, 200, 0);
   public final Color deepGreen = new Color(0, 100, 0);
   public final Color magenta = Color.MAGENTA;

   // General
   public Color defaultBackground = white;
   public Color tabBackground = paleGray;
   /**
    * Copies the value defaultBackground has when the object is built; reassigning
    * defaultBackground later leaves this field and panelBackgroundAlt unchanged.
    */
   public Color panelBackground = defaultBackground;
   public Color panelBackgroundAlt = defaultBackground;
   /**
    * Starts as null, so any reader must handle a missing color.
    */
   public Color fallbackColor = null;
   public Color borderColor = darkGray;
   public Color textColor = black;
   public Color labelColor = dimGray;
   public Color errorColor = red;
   public Color selectionColor = blue;
   public Color highlightAccent = magenta;
   public Color okColor = green;
   public Color alarmColor = red;
   public Color accentColor = blue;
   public Color firstSideColor = yellow;
   public Color secondSideColor = red;
   public Color shadowColor = black;
   /**
    * Alpha bounds, kept on the 0 to 1 scale.
    */
   public float minAlpha = 0f;
   public float maxAlpha = 1.0f;
   public int smallStrokeWidth = 6;
   public int largeStrokeWidth = 12;

   // Panel specific
   public Color gridColor = mediumGray;
   public Color rulerColor = dimGray;
   public Color tickColor = mediumGray;
   public Color outlineColor = darkBlue;
   public Color railColor = red;
   public Color sliceLineColor = lightGray;
   public Color dimensionColor = red;
   public Color bayColor = brightGreen;
   public Color topColor = orange;
   public Color bottomColor = pink;
   public Color machineColor = new Color(0, 153, 0);
   public Color boardColor = dimGray;

   // Various strokes useful for drawing
   public float[] dashPattern = { 5, 5 };
   public Stroke thinStroke = new BasicStroke(1f);
   public Stroke dashedStroke = new BasicStroke(
         1f,                    // line width
         BasicStroke.CAP_BUTT,
         BasicStroke.JOIN_MITER,
         10.0f,                 // miter limit
         dashPattern,           // dash pattern
         0.0f);                 // dash phase

   /** Return the color, top or bottom, for a given board side.
    */
   public Color colorForSide(Phase side) {
      // Side ONE gives firstSideColor and TWO gives secondSideColor; any other value, null
      // included, falls through to accentColor, since the == tests cannot throw.
      if (side == Phase.ONE) {
         return firstSideColor;
      } else if (side == Phase.TWO) {
         return secondSideColor;
      } else {
         return accentColor;
      }
   }
}
