package hui.surf.mount;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import hui.surf.app.ShaperApp;
import hui.surf.util.ArrayOps;

/**
 * Construct objects for various tool paths/cuts
 */
public class ToolPaths{

    public static final int X_INDEX = 0;
    public static final int Y_INDEX = 1;
    public static final int Z_INDEX = 2;

    // default sampling steps from 0 to 1
    static private double[] unitSteps;
    
    static{
        // Sampling steps are built once and shared by every pathFromShape call, so no caller
        // should modify the array.
        unitSteps = ArrayOps.range(0, 1, .2);
    };

/**
 * Fit the largest round rectangle of the specified radii into the
 * given rectangle and that cutter can traverse these and produces
 * the resulting cuts. Each smaller rectangle scales its arcs by the
 * shrink of its width and height.
 *
 *
 * @param bitPosition	Size and position of the cutter. Symmetric about center line
 * @param center		Center of rectangle
 * @param maxY	Dimension of rectangle along Y
 * @param maxX	Dimension of rectangle along X
 * @param arcHeight	Height of round region at corners
 * @param arcWidth	Width of round region at corners
 * @return the nested round rectangle cuts
 */
    public static Toolpath
        pocketRoundRectangle
          (CutterPosition bitPosition, double[] center,
            double maxY, double maxX, double arcHeight, double arcWidth){
        String m = null;
        double[] p = bitPosition.getPosition();
        // Index 0 is the cutter's extent along X and index 1 its extent along Y.
        double halfTT = p[0]/2.,  // half tool thickness
        		halfCut = p[1]/2., 
        		floorY, floorX;
        if(halfTT > maxX){
          m = "Cutter radius ("+halfTT+") too large. It must be less "
                      + "than or equal to "+maxX;
          throw new IllegalArgumentException( m);
        }
        if(halfCut > maxY){
          m = "Cutter radius ("+halfCut+") too large. It must be less "
          				+ "than or equal to "+ maxY;
          throw new IllegalArgumentException( m);
        }
        Toolpath result = new Toolpath();
        // The outer ring is inset by half the cutter so the cutter edge, not its center, reaches
        // maxY and maxX.
        floorY = maxY - halfCut;
        floorX = maxX - halfTT;
        // Each pass shrinks the ring by a full cutter width, so neighbouring rings touch edge to
        // edge; the loop ends once either inset goes negative. With maxX 10 and a cutter 4 wide
        // the rings are at 8, 4 and 0.
        while((floorX >= 0.0 )
                && (floorY >= 0.0)){
          result.appendPath(centeredRoundRectangle(center, floorY, floorX,
                  arcHeight, arcWidth));
          double statX = floorX;  // for figuring scale down factor
          double statY = floorY;
          floorX = floorX - (halfTT * 2.);
          floorY = floorY - (halfCut * 2);
          // When the previous inset was exactly zero this divides by zero; the loop still ends
          // because the new inset is negative.
          double sFactorX = floorX/statX;
          double sFactorY = floorY/statY;
          // Arcs scale with the ring they belong to, so an inner ring keeps the outer corner's
          // proportions; at 8 then 4 the arc width halves.
          arcWidth = sFactorX * arcWidth;
          arcHeight = sFactorY * arcHeight;
        }
        return result;
    }
    /**
     * Return enough rectangles to fill the space, where the space is
     * centered at the origin of the position.
     * @param bitPosition	position of bit on it's axes
     * @param position	where to put the center of the space
     * @param maxY	size to fill in y
     * @param maxX size to fill in x
     * @return 	Set of rectangles to fill the space
     */
    public static Toolpath pocketRectangle(CutterPosition bitPosition,
    		double[] position,
            double maxY, double maxX){
        double[] p = bitPosition.getPosition();
        double halfTT = p[0]/2, halfCutterY = p[1]/2.;
        String m = null;
        if(halfTT > maxX){
           m = "Cutter radius ("+halfTT+") too large. It must be less "
           		+ "than or equal to "+ maxX;
          throw new IllegalArgumentException( m);
        }
        if(halfCutterY > maxY){
          m = "Cutter radius ("+halfCutterY+") too large. It must be less "
                +"than or equal to "+ maxY;
          throw new IllegalArgumentException( m);
        }
        Toolpath result = new Toolpath();
        double floorY, floorX;
        floorY = maxY - halfCutterY;
        floorX = maxX - halfTT;
        while((floorX >= 0.0 )
                && (floorY >= 0.0)){
          // Both arc sizes are given the Y inset, so every ring has rounded corners of that size.
          Toolpath rt = centeredRoundRectangle(position, floorY, floorX, floorY, floorY);
          result.appendPath(rt);
          // Same full-width stepping as pocketRoundRectangle, but the arcs are not scaled.
          floorX = floorX - (halfTT * 2);
          floorY = floorY - (halfCutterY * 2);
        }
        return result;
    }
   /**
    * Horizontal line cut centered on the given point.
    * @param center	Determines where to do the cut
    * @param width	Width of the line
    * @return path for the line cut
    */
   public static Toolpath centeredLine(double[] center, double width){
       assert center.length > 1;
       double startX = center[0] - width/2;
       double startY = center[1];
       // The line runs left to right at the center's Y; Z comes from center[2], so center needs
       // three values despite the assert.
       Line2D.Double s = new Line2D.Double(startX, startY, startX+width, startY);
       Toolpath result = new Toolpath();
       result.addFlaggedComment("Start CenteredLine", true);
       result.appendPath(ToolPaths.pathFromShape(s, center[2], true));
       result.addFlaggedComment("End CenteredLine", true);
       return result;
   }
   
   public static Shape rectangleShape(double[] center,
			double width, double height){
	   assert center.length > 1;
	   double x = center[0] - width/2;
	   double y = center[1] - height/2;
	   Rectangle2D.Double r = new Rectangle2D.Double(x, y, width, height);
	   return r;
   }
   
   public static Shape
	   	roundRectangleShape(double[] center, double width, double height, 
	   			double arcHeight, double arcWidth){
       assert center.length > 1;
       double x = center[0] - width/2;
       double y = center[1] - height/2;
       // Here arcWidth is passed in the arc width slot and arcHeight in the arc height slot.
       RoundRectangle2D.Double r =
           new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight);
       return r;
   }
   
    public static Toolpath
        centeredRoundRectangle(double[] center, double height, double width, 
        		double arcHeight, double arcWidth){
       assert center.length > 1;
       double x = center[0] - width/2;
       double y = center[1] - height/2;
       RoundRectangle2D.Double r =
           new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight);
       String message =
    	  ShaperApp.formatNumbers("height=", height, "width=", width,
    		"arc_ht=", arcHeight, "arc_wt=", arcWidth);
       Toolpath result = new Toolpath();
       result.addFlaggedComment("Start CenteredRoundRectangle", true);
       result.addComment(message);
       // The labeled center point comes first, so the cutter moves to the center before tracing
       // the outline.
       result.addLabeledPoint
       		(center, ShaperApp.formatNumbers(" board space center =", center));
       result.appendPath(ToolPaths.pathFromShape(r, center[2], true));
       // The path returns to the center after the outline, leaving the cutter where the next cut
       // expects it.
       result.addPoint(center);
       result.addFlaggedComment("End CenteredRoundRectangle", true);
       return result;
    }


/**
 * Make cutting path for a slot around the center point. This adds
 * a move to the center at the beginning, so it should
 * be edited out when used with larger ones in a part.
 *
 * @param bitPosition	Loation of cutter center, this is assumed to be a square.
 * @param center	where to end cut; the center of the spot
 * @param len	length of center slot
 * @param width	with of slot; assume horizontal
 * @param label	name to add to the move comment
 * @return path for the slot cut
 */
    public static
    Toolpath centerSlotCut(CutterPosition bitPosition, double[] center,
                                double len, double width,
                                String label){
        Toolpath  result = new Toolpath();
        double[] position = bitPosition.getPosition();
        double radius = position[0]/2;
        double halfHt = len/2;
        double halfWeb = width/2;
        // Corners are inset by the cutter radius so the cut stays inside a slot of the given len
        // and width.
        double nose_right_x = center[0]+halfWeb - radius;
        double nose_right_y = center[1]+halfHt - radius;
        double nose_right_z = center[2];
        double tail_left_x = center[0]-halfWeb + radius;
        double tail_left_y = center[1]-halfHt + radius;
        double tail_left_z = center[2];
        // Fresh arrays are required because slotSweep moves these corners in place.
        double[] nose_right = {nose_right_x, nose_right_y, nose_right_z};
        double[] tail_left = {tail_left_x, tail_left_y, tail_left_z};
        // This leading move to the center must be removed when the slot is joined into a larger
        // part.
        result.addFlaggedPoint(center, "move to center of "+label, true);
        Toolpath rectangleCut =
            ToolPaths.slotSweep(bitPosition, nose_right, tail_left);
        result.appendPath(rectangleCut);
        return result;
    }

    private static String formatPoint(double[] p){
        NumberFormat nf = NumberFormat.getNumberInstance( );
        return "("+nf.format(p[0])+","+nf.format(p[1])+","+nf.format(p[2])+")";
    }


/**
 * This is a very special purpose routine for cutting out slots.
 * Cuts successive rectangles between nose_right and tail_left, moving
 * both corners toward each other by the cutter radius until their
 * y values cross. Both arrays are changed in place.
 *
 * @param bitPosition	position of cutter; a length 3 array.
 * @param nose_right	assumed to be above tail_left end
 * @param tail_left	lower left corner
 * @return path for all the rectangle cuts
 */
    private static
    Toolpath slotSweep(CutterPosition bitPosition,
                double[] nose_right, double[] tail_left){
        Toolpath result = new Toolpath();
        double[] position = bitPosition.getPosition();
        double radius = position[0]/2;
        // Step index 2 is never used; only X and Y move between passes.
        double[] step = {radius, radius, position[2]};
        double diff = nose_right[1]-tail_left[1];
        // Each pass moves both corners one radius inward, so the rectangles overlap by half a
        // cutter width; the loop stops once the Y values cross.
        while(diff >= 0){
            Toolpath rectangleCut = rectangleSlot(nose_right, tail_left);
            result.appendPath(rectangleCut);
            nose_right[0] -= step[0];
            nose_right[1] -= step[1];
            tail_left[0] += step[0];
            tail_left[1] += step[1];
            diff = nose_right[1]-tail_left[1];
        }
        return result;
    }
    /**
     * Make the path around the rectangle with the corners nose_right and tail_left.
     * @param nose_right	upper right corner
     * @param tail_left	lower left corner
     * @return path around the rectangle
     */
    private static Toolpath
        rectangleSlot(double[] nose_right, double[] tail_left){
        Toolpath result = new Toolpath();
        result.addFlaggedComment
              ("Start rectangle_cut nose_right =" + formatPoint(nose_right)
                                      + " tail_left="+formatPoint(tail_left), true);
        // A copy is walked around the corners so nose_right is not changed by this method.
        double[] cursor = nose_right.clone();
        result.addPoint(cursor);
        cursor[1] = tail_left[1];
        result.addPoint( cursor);
        cursor[0]=tail_left[0];
        result.addPoint( cursor);
        cursor[0] = tail_left[0];
        cursor[1] = nose_right[1];
        result.addPoint( cursor );
        // The final point closes the rectangle back at the starting corner.
        result.addPoint( nose_right );
        result.addFlaggedComment("End rectangle_cut", true);
        return result;
    }

    /**
     * Cut out a rectangle starting at the cutter position.
     * @param cutterPosition	position of cutter (3 coords)
     * @param height	size of rectangle in y
     * @param width	size of rectangle in x
     * @return 		the closed path for the rectangle.
     */
    public static Toolpath
    rectangleCut(double[] cutterPosition, double height, double width){
      // Unlike the centered variants, the cutter position is the rectangle's lower corner, not its
      // center.
      Rectangle2D.Double r =
          new Rectangle2D.Double(cutterPosition[0], cutterPosition[1],
                          width, height);
      Toolpath result = new Toolpath();
      result.addFlaggedComment("Start rectangle_cut ", true);
      Toolpath path = ToolPaths.pathFromShape(r, cutterPosition[2], true);
      result.appendPath(path);
      result.addFlaggedComment("End rectangle_cut", true);
      return result;
    }
    
    /**
     * Make the cutting path for a shape, sampled at the default steps.
     * @param shape	what to cut
     * @param zHeight	cutter height
     * @param clockwise	true for clockwise false for counterclockwise
     */
    public static Toolpath pathFromShape(Shape shape, double zHeight, boolean clockwise){
        return pathFromShapeSampled(shape, zHeight, clockwise, unitSteps);
    }

    /**
     * Take a shape and create the cutting path to draw it.
     *
     * @param shape	shape to traverse
     * @param zHeight	height of cut
     * @param clockwise	true for clockwise false for counterclockwise
     * @param scale	sampling steps for the shape
     * @return path along the shape at the given height
     */
    public static Toolpath
    pathFromShapeSampled(Shape shape, double zHeight, boolean clockwise, 
    		double[] scale){
      Toolpath result = new Toolpath();
      // One cursor is reused for every point, so addPoint is relied on to store its own copy or
      // each stored point would end at the last value.
      double[] cursor = new double[3];
      cursor[2] = zHeight;
      ArrayList<double[]> pathFromShape = ArrayOps.shapePoints(scale, shape, clockwise);
      for(int i=0; i < pathFromShape.size(); i++){
          double [] onePoint = pathFromShape.get(i);
          // Only X and Y come from the shape; Z stays fixed at zHeight for the whole path.
          System.arraycopy(onePoint, 0, cursor, 0, 2);
          result.addPoint(cursor);
      }
      return result;
    }
    
    
    public Toolpath
    centeredRoundPocket(CutterPosition bitPosition, double[] location,
                                double top, double floor,
                                double arcHeight, double arcWidth, String label){
      Toolpath result = new Toolpath();
      result.addFlaggedPoint(location, "move to center of "+label, true);
      Toolpath pocket =
      		ToolPaths.pocketRoundRectangle(bitPosition, location, floor, top, 
      				arcHeight, arcWidth);
      result.appendPath(pocket);
      return result;
   }
    
}
