package hui.surf.editor;

import java.awt.Color;

public class ColorUtils {

   /******************************************************************************
    * Helper function: Scale each component (R,G,B) of a color and return the
    * result. Each component is capped at 255.
    *
    * @param color Original color.
    * @param scale Scale factor.
    *
    * @return Scaled color.
    */
   public static Color scaleColor(Color color, float scale) {
      if (scale < 0) {
         throw new IllegalArgumentException("color factor must be positive");
      }
      Color result = new Color((int)Math.min(color.getRed() * scale, 255),
                               (int)Math.min(color.getGreen() * scale, 255),
                               (int)Math.min(color.getBlue() * scale, 255));
      return result;
   }

}
