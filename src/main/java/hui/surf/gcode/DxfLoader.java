/*
 * Turns a DXF text stream into a Board: load wraps the stream, parseProfile collects polylines
 * into a SliceSet, and buildModel fits that set into board curves and slices. parseProfile relies
 * only on polyline order, reading the 1st, 2nd, 9th, 10th, 15th, 16th, 21st, 23rd and 25th
 * POLYLINE sections and passing over the rest. Vertex coordinates are divided by 10, and the
 * profile and outline lists are mirrored about the board length and reversed. buildModel splits
 * and fits each list with BezierFit optimizers, turns the fitted control points into CubicBezier
 * handles and finishes with fixed settings.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.BezierFit;
import hui.surf.bezier.BezierFit.FitMode;
import hui.surf.bezier.BezierFit.Optimizer;
import hui.surf.bezier.BezierFit.Spline;
import hui.surf.bezier.BezierFit.SplitCurve;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Segment;
import hui.surf.bezier.Segment.SegmentType;
import hui.surf.bezier.Slice;
import hui.surf.bezier.SliceSet;
import hui.surf.bezier.SliceSet.SliceResult;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.GridPoint;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.util.ArrayFormatter;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DxfLoader {

  /**
   * skipUntil compares whole lines to this exactly, so a line with surrounding spaces does not
   * count as a polyline start.
   */
  final static String POLYLINE_TAG = "POLYLINE";

  public static Board load(InputStream stream)
      throws SurfException, IOException {
    BufferedReader reader = null;
    // The finally block closes the reader even when parsing or model building throws, and closing
    // a BufferedReader also closes the wrapped stream.
    try {
      reader = new BufferedReader(new InputStreamReader(stream));      
      SliceSet result = parseProfile(reader);
      return buildModel(result);
    } finally {
      if (reader != null) {
        reader.close();
      }
      
    }
  }

  public static SliceSet parseProfile(BufferedReader reader) throws SurfException, IOException {
    int cycleCount = 0;
    SliceSet sliceSet = new SliceSet();

    // The first polyline becomes the BOTTOM_PROFILE segment, projected with axis indices 0 and 2
    // of each read x, y, z triple.
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    List<double[]> bottom = SliceSet.projectAxes(readPoints(reader), 0, 2);
    // The board length is the last point's x, so that point must be the profile's far end;
    // readPoints never returns an empty list, so the index is valid.
    double length = bottom.get(bottom.size() - 1)[0];
    sliceSet.setLength(length);
    // Mirroring about the length and then reversing keeps x ascending but swaps the ends: with
    // length 200, x values 0, 50, 200 become 200, 150, 0 and then 0, 150, 200.
    mirrorX(bottom, length);
    Collections.reverse(bottom);
    // The lowest point of this profile is moved to height 0, and the same offset is applied to the
    // top profile below; a minimum of -3.2 shifts every y by +3.2.
    double minY = minimumY(bottom);
    SliceSet.shiftY(bottom, - minY);
    // The BOTTOM_PROFILE segment is stored through setTop, and buildTopRail and buildBottomRail
    // read it back with getTop.
    sliceSet.setTop(new Segment(SegmentType.BOTTOM_PROFILE, length, bottom));
    
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    // The first cross-section's bottom is kept as read: it is not projected, mirrored, shifted or
    // reversed.
    List<double[]> slice1_bottom = readPoints(reader);

    // These seven calls find polylines three through nine, and only the ninth is read, as the
    // outline.
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    // The outline uses axes 0 and 1 and is mirrored and reversed like the profile but not shifted,
    // so its y values stay as read.
    List<double[]> outline = SliceSet.projectAxes(readPoints(reader), 0, 1);
    mirrorX(outline, length);
    Collections.reverse(outline);
    // The OUTLINE segment goes into the bottom slot, which buildSideRail reads through getBottom.
    sliceSet.setBottom(new Segment(SegmentType.OUTLINE, length, outline));
        
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    List<double[]> slice1_rail = readPoints(reader);
    Collections.reverse(slice1_rail);
    
    // These calls find polylines eleven through fifteen, and the fifteenth is read as the top
    // profile.
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    List<double[]> top = SliceSet.projectAxes(readPoints(reader), 0, 2); 
    mirrorX(top, length);
    Collections.reverse(top);
    // The shift uses the bottom profile's minimum rather than this profile's own, so both profiles
    // share one vertical reference.
    SliceSet.shiftY(top, - minY);
    // The TOP_PROFILE segment is stored as the rail, which buildBottomRail reads through getRail.
    sliceSet.setRail(new Segment(SegmentType.TOP_PROFILE, length, top));
    
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    List<double[]> slice1_top = readPoints(reader);
    Collections.reverse(slice1_top);

    // Polylines seventeen through twenty-one are found here, and the twenty-first holds the second
    // section's bottom.
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    List<double[]> slice2_bottom = readPoints(reader);
    Collections.reverse(slice2_bottom);

    // The twenty-third polyline is the second section's rail, used in read order, unlike the first
    // section's reversed rail.
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;

    List<double[]> slice2_rail = readPoints(reader);

    // The twenty-fifth polyline is the second section's top, also not reversed.
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;
    skipUntil(POLYLINE_TAG, reader);
    cycleCount++;

    List<double[]> slice2_top = readPoints(reader);
    cycleCount++;

    List<SliceResult> slices = new ArrayList<SliceSet.SliceResult>();
    // buildSlice combines each bottom, rail and top list. Only the first result's start is forced
    // to 1.0, and the second keeps the start buildSlice gave it.
    SliceResult result = sliceSet.buildSlice(slice1_bottom, slice1_rail, slice1_top);
    result.setStart(1.0);
    slices.add(result);
    slices.add(sliceSet.buildSlice(slice2_bottom, slice2_rail, slice2_top));
    sliceSet.setSlices(slices);
    return sliceSet;
  }

   

  /**
   * Each x is replaced with axis minus x in place, so the caller's list and its point arrays
   * change.
   */
  private static final void mirrorX(List<double[]> toFlip, double axis) {
    for (double[] point: toFlip) {
      point[0] = axis - point[0];
    }
  }

  /**
   * The scan starts from the first point's y, so the list must not be empty.
   */
  private static final double minimumY(List<double[]> list) {
    double result = list.get(0)[1];
    for (double[] item: list) {
      if (item[1] < result) result = item[1];
    }
    
    return result;
  }

  /**
   * Lines are consumed up to and including the first one equal to tag, with no trimming. End of
   * stream raises SurfException instead of returning, so any caller can assume the tag was found.
   */
  private static void skipUntil(String tag, BufferedReader reader) throws SurfException, IOException {
    for (;;) {
      String nextLine = reader.readLine();
      if (nextLine == null) {
        throw new SurfException("File ended too soon.");
      }
      if (nextLine.equals(tag)) return;
    }
  }

  /**
   * After the ' 10' code line come the x value, a code line, the y value, another code line and
   * the z value, and the code lines are skipped by position without being checked. Each value is
   * divided by 10, so 1234.5 becomes 123.45, and a non-numeric value raises NumberFormatException.
   */
  public static double[] readPoint(BufferedReader reader) throws SurfException, IOException  {
    skipUntil(" 10", reader);
    double x = Double.parseDouble(reader.readLine());
    reader.readLine();;
    double y = Double.parseDouble(reader.readLine());
    reader.readLine();
    double z = Double.parseDouble(reader.readLine());
    return new double[] {x / 10, y / 10, z / 10};
  }

  /**
   * Reading starts at the first VERTEX and takes one point per VERTEX until the SEQEND line. If
   * the stream ends before any VERTEX, readPoint's skipUntil raises SurfException, so a returned
   * list always holds at least one point.
   */
  public static List<double[]> readPoints(BufferedReader ins) throws SurfException, IOException {
    List<double[]> result = new ArrayList<double[]>();
    String nextLine = null;
    for (;;) {
      nextLine = ins.readLine();
      if (nextLine == null) break;
      else if(nextLine.equals("VERTEX")) {
        break;
      }
    }
    result.add(readPoint(ins));
    for (;;) {
      nextLine = ins.readLine();
      if(nextLine.equals("SEQEND")) break;
      if(nextLine.equals("VERTEX")) {
        result.add(readPoint(ins));
      }
    }
    return result;
  }

  /**
   * Curves come first, then the slice list, which is framed by createInitial slices at 0 and at
   * the board length with one fitted slice per SliceResult between them, then the fixed settings.
   */
  public static Board buildModel(SliceSet sliceSet) {
    Board result = new Board();
    result.setLength(sliceSet.getLength(), true);

    result.setOutline(buildSideRail(sliceSet));
    double height = 0;
    // The width is twice the largest anchor y among the outline handles, so a peak of 27.5 gives
    // 55.
    for (CubicBezier handle: result.getOutline().getPoints()) {
      height = Math.max(height, handle.getAnchor().getY());
    }
    result.setWidth(height * 2);
    result.setDeck(buildTopRail(sliceSet));
    result.setBottom(buildBottomRail(sliceSet));
    result.recalculate();

    List<Slice> slices = new ArrayList<Slice>(3);
    slices.add(Slice.createInitial(0));
    boolean first = true;
    for (SliceResult src: sliceSet.getSlices()) {
      if (first) {
        slices.add(buildSegment(src, true));
        first = false;
      } else {
        slices.add(buildSegment(src, true));
      }      
    }
    slices.add(Slice.createInitial(result.getLength()));
    result.setSlices(slices);

    result.setCurrentUnits(LengthUnit.MM);
    // A DXF holds no fins, so the board keeps its empty fin set.
    result.recalculate();

    // These fixed settings are applied to every imported board, whatever the file contains.
    result.setNoseLength(140);
    result.setCutterDiameter(40);
    result.finCount = 20;
    result.sliceCount = 11;
    result.gridCount = 20;
    result.setRotation(0);
    result.railLength = 280;
    result.tailWidth = 10;
    result.markerCount = 30;
    result.markerSpacing = 20;
    result.pointCount = 300;
    result.recalculate();
    return result;
  }

  /**
   * The section's bottom, rail and top lists are fitted separately, each with its own fixed-end
   * FitMode, and each fit seeds an Optimizer with the same mode. The three refined cubic pieces
   * are then joined through four handles.
   */
  private static Slice buildSegment(SliceResult sliceResult, boolean mirrorX) {
    double x = sliceResult.getStart();
    List<double[]> bottomList = sliceResult.getBottom().getPoints();
    List<double[]> railList = sliceResult.getRail().getPoints();
    List<double[]> topList = sliceResult.getTop().getPoints();

    Spline bottomSpline = BezierFit.fitCurveWithMode(bottomList, FitMode.Y1_FIXED);
    Optimizer bottomOpt= new BezierFit.Optimizer(
        bottomList,
        bottomSpline.getBezX(), bottomSpline.getBezY(),
        FitMode.Y1_FIXED);
    Spline railSpline = BezierFit.fitCurveWithMode(railList, FitMode.X2_FIXED);

    Optimizer railOpt= new BezierFit.Optimizer(
        railList, 
        railSpline.getBezX(), railSpline.getBezY(), 
        FitMode.X2_FIXED);
    Spline topSpline = BezierFit.fitCurveWithMode(topList, FitMode.X1_AND_Y2_FIXED);
    Optimizer topOpt= new BezierFit.Optimizer(
        topList, 
        topSpline.getBezX(), topSpline.getBezY(), 
        FitMode.X1_AND_Y2_FIXED);

    bottomOpt.run();

    ShaperApp.logger.info("x = " + x);
    for (double[] datum: railList ) {
      ShaperApp.logger.info("rail data: " + ArrayFormatter.format(datum));
    }

    railOpt.run();

    ShaperApp.logger.info("top bezX before: " + ArrayFormatter.format(topSpline.getBezX()));
    ShaperApp.logger.info("top bezY before: " + ArrayFormatter.format(topSpline.getBezY()));

    topOpt.run();

    double[] bot_bezX = bottomOpt.getX();
    double[] bot_bezY = bottomOpt.getY();
    double[] rail_bezX = railOpt.getX();
    double[] rail_bezY = railOpt.getY();
    double[] top_bezX = topOpt.getX();
    double[] top_bezY = topOpt.getY();

    // The first handle sits at the origin, and the joins use the rail's first and last control
    // points, with bot[2] and top[1] beside them. The bottom's end point and the top's start point
    // are therefore not taken from their fits.
    List<CubicBezier> handles = new ArrayList<CubicBezier>(4);

    handles.add(new CubicBezier(
      0, 0, 0, 0, 
      bot_bezX[1], bot_bezY[1], false, false));
    handles.add(new CubicBezier(
      rail_bezX[0], rail_bezY[0], 
      bot_bezX[2], bot_bezY[2], 
      rail_bezX[1], rail_bezY[1],
      false, false));
    handles.add(new CubicBezier(
      rail_bezX[3], rail_bezY[3],
      rail_bezX[2], rail_bezY[2], 
      top_bezX[1], top_bezY[1],
      true, false));
    handles.add(new CubicBezier(
      top_bezX[3], top_bezY[3], 
      top_bezX[2], top_bezY[2], 
      top_bezX[3], top_bezY[3],
      false, false));

    // The rail and top lists each drop their first point, which is why the capacity subtracts 2:
    // lists of 10, 8 and 6 points give 10 + 7 + 5 = 22.
    List<GridPoint> gridPoints = new ArrayList<GridPoint>(bottomList.size() + railList.size() + topList.size() - 2);
    for (double[] point: bottomList) {
      gridPoints.add(new GridPoint(new Point2D.Double(point[0], point[1])));
    }
    for (int i = 1; i < railList.size(); i++) {
      double[] point = railList.get(i);
      gridPoints.add(new GridPoint(new Point2D.Double(point[0], point[1])));
    }
    for (int i = 1; i < topList.size(); i++) {
      double[] point = topList.get(i);
      gridPoints.add(new GridPoint(new Point2D.Double(point[0], point[1])));
    }

    return new Slice(x, handles, gridPoints);
  }

  /**
   * The first and last handles are zero-length caps at the ends of the top-slot segment. The
   * middle three come from the rail-slot points, split in two and fitted with Y2_FIXED for the
   * head and Y1_FIXED for the tail, and the grid points are the unsplit rail-slot points.
   */
  private static Curve buildBottomRail(SliceSet sliceSet) {
    List<double[]> points = sliceSet.getTop().getPoints();
    double[] first = points.get(0);
    double[] last = points.get(points.size() - 1);
    List<double[]> railPoints =  sliceSet.getRail().getPoints();
    double length = sliceSet.getLength();

    SplitCurve split = BezierFit.split(railPoints, false);
    Optimizer headPartOpt= new Optimizer(
      split.getFirst().toPointList(), 
      split.getFirst().getBezX(), split.getFirst().getBezY(),
      FitMode.Y2_FIXED);

    headPartOpt.run();

    Optimizer tailPartOpt= new Optimizer(
      split.getSecond().toPointList(), 
      split.getSecond().getBezX(), split.getSecond().getBezY(),
      FitMode.Y1_FIXED);

    tailPartOpt.run();

    double[] head_bezX = headPartOpt.getX();
    double[] head_bezY = headPartOpt.getY();
    double[] tail_bezX = tailPartOpt.getX();
    double[] tail_bezY = tailPartOpt.getY();

    List<CubicBezier> handles = new ArrayList<CubicBezier>(5);

    handles.add(new CubicBezier(
      first[0], first[1], 
      first[0], first[1], 
      first[0], first[1], false, false));
    handles.add(new CubicBezier(
      head_bezX[0], head_bezY[0], 
      head_bezX[0], head_bezY[0], 
      head_bezX[1], head_bezY[1],
      false, false));
    // This junction pairs the head's end point with the tail's first control, so the tail's own
    // start point is not used. It is the only handle here given true as its first flag.
    handles.add(new CubicBezier(
      head_bezX[3], head_bezY[3],
      head_bezX[2], head_bezY[2], 
      tail_bezX[1], tail_bezY[1],
      true, false));
    handles.add(new CubicBezier(
      tail_bezX[3], tail_bezY[3], 
      tail_bezX[2], tail_bezY[2], 
      tail_bezX[3], tail_bezY[3],
      false, false));
    handles.add(new CubicBezier(
      last[0], last[1], last[0], last[1], last[0], last[1], 
      false, false));

    List<GridPoint> gridPoints = new ArrayList<GridPoint>(railPoints.size());
    for (double[] railPoint: railPoints) {
      gridPoints.add(new GridPoint(new Point2D.Double(railPoint[0], railPoint[1])));
    }
    return new Curve(length, handles, 1, gridPoints);
  }

  /**
   * The split-and-fit of buildBottomRail is applied to the top-slot points, with three handles and
   * no end caps, and the grid points are the unsplit list.
   */
  private static Curve buildTopRail(SliceSet sliceSet) {
    List<double[]> points = sliceSet.getTop().getPoints();

    double length = sliceSet.getLength();

    SplitCurve split = BezierFit.split(points, false);
    Optimizer headPartOpt= new Optimizer(
      split.getFirst().toPointList(), 
      split.getFirst().getBezX(), split.getFirst().getBezY(),
      FitMode.Y2_FIXED);

    headPartOpt.run();

    Optimizer tailPartOpt= new Optimizer(
      split.getSecond().toPointList(), 
      split.getSecond().getBezX(), split.getSecond().getBezY(),
      FitMode.Y1_FIXED);

    tailPartOpt.run();

    double[] head_bezX = headPartOpt.getX();
    double[] head_bezY = headPartOpt.getY();
    double[] tail_bezX = tailPartOpt.getX();
    double[] tail_bezY = tailPartOpt.getY();

    List<CubicBezier> handles = new ArrayList<CubicBezier>(3);

    handles.add(new CubicBezier(
      head_bezX[0], head_bezY[0], 
      head_bezX[0], head_bezY[0], 
      head_bezX[1], head_bezY[1],
      false, false));
    handles.add(new CubicBezier(
      head_bezX[3], head_bezY[3],
      head_bezX[2], head_bezY[2], 
      tail_bezX[1], tail_bezY[1],
      true, false));
    handles.add(new CubicBezier(
      tail_bezX[3], tail_bezY[3], 
      tail_bezX[2], tail_bezY[2], 
      tail_bezX[3], tail_bezY[3],
      false, false));

    List<GridPoint> gridPoints = new ArrayList<GridPoint>(points.size());
    for (double[] point: points) {
      gridPoints.add(new GridPoint(new Point2D.Double(point[0], point[1])));
    }
    return new Curve(length, handles, 1, gridPoints);
  }

  /**
   * The outline from the bottom slot is split with true where the profiles pass false, and both
   * halves are fitted like the rails. The resulting Curve takes 0 where the rails take 1.
   */
  private static Curve buildSideRail(SliceSet sliceSet) {
    List<double[]> points = sliceSet.getBottom().getPoints();
    double length = sliceSet.getLength();
    SplitCurve split = BezierFit.split(points, true);
    Optimizer leftOpt= new Optimizer(
      split.getFirst().toPointList(), 
      split.getFirst().getBezX(), split.getFirst().getBezY(),
      FitMode.Y2_FIXED);
    leftOpt.run();
    Optimizer rightOpt= new Optimizer(
      split.getSecond().toPointList(), 
      split.getSecond().getBezX(), split.getSecond().getBezY(),
      FitMode.Y1_FIXED);
    rightOpt.run();
    double[] leftBezX = leftOpt.getX();
    double[] leftBezY = leftOpt.getY();
    double[] rightBezX = rightOpt.getX();
    double[] rightBezY = rightOpt.getY();

    List<CubicBezier> handles = new ArrayList<CubicBezier>(5);
    // Close the outline at the nose when it does not start on the axis
    if (points.get(0)[1] > 0) {
      handles.add(new CubicBezier(
        0, 0, 0, 0, 0, 0, false, false));
    }
    handles.add(new CubicBezier(
      leftBezX[0], leftBezY[0], 
      leftBezX[0], leftBezY[0], 
      leftBezX[1], leftBezY[1],
      false, false));
    handles.add(new CubicBezier(
      leftBezX[3], leftBezY[3],
      leftBezX[2], leftBezY[2], 
      rightBezX[1], rightBezY[1],
      true, false));
    handles.add(new CubicBezier(
      rightBezX[3], rightBezY[3], 
      rightBezX[2], rightBezY[2], 
      rightBezX[3], rightBezY[3],
      false, false));
    // Close the outline at the tail when it does not end on the axis
    if (points.get(points.size() - 1)[1] > 0) {
      handles.add(new CubicBezier(
        length, 0, length, 0, length, 0, false, false));
    }

    List<GridPoint> gridPoints = new ArrayList<GridPoint>(points.size());
    for (double[] point: points) {
      gridPoints.add(new GridPoint(new Point2D.Double(point[0], point[1])));
    }
    return new Curve(length, handles, 0, gridPoints);
  }

  /**
   * Converts one fixed DXF file into a board file through writeBoard2.
   */
  public static void main(String[] args) throws SurfException, IOException {
    Board board = load(new FileInputStream("/home/sample/Surfx/Maxsurf/TestFile1Comments.dxf"));
    BoardFile.writeBoard2(board, new File("/tmp/xxx.brd"));
  }
}
