/*
 * Flattens a Board into a JSON object keyed by ConfigKey strings, ready for the inherited static
 * JsonPrinter.print. toJson copies scalar settings directly and sends structured values through
 * private helpers. Fin geometry becomes a seven-number array, double arrays become JSON arrays,
 * and the three curves and the slice list become small summary objects that hold counts rather
 * than points. A null board yields an empty object. No state is kept between calls, so one
 * exporter instance can convert any number of boards.
 */
package hui.surf.export;

import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.gcode.Board;
import hui.surf.gcode.ConfigKey;
import hui.surf.gcode.FinSet;

import java.awt.geom.Point2D;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BoardJsonExporter extends JsonPrinter
   {
   /**
    * Primitive getter results are autoboxed by put, so the JSON holds Number and Boolean values. A
    * getter whose result goes through a helper must return non-null, because each helper
    * dereferences its argument. Plain values may be null and are then stored as JSON null, since
    * JSONObject is a HashMap.
    */
   public JSONObject toJson( Board board )
      {
      JSONObject root = new JSONObject();

      if (board != null)
         {
        Double length = new Double( board.getLength() );
         root.put( ConfigKey.LENGTH.getKey(), length );
         root.put( ConfigKey.CHECKSUM.getKey(), board.getChecksum() );
         root.put( ConfigKey.PASSWORD.getKey(), board.getModelKey() ); 
         // The fin set is reduced to the positional array built by segmentToJson, so readers must
         // rely on index order rather than names.
         root.put( ConfigKey.FINS.getKey(), segmentToJson( board.getFins() ) );
         root.put(ConfigKey.FIN_TYPE.getKey(), board.getFinType());
         root.put( ConfigKey.CURVE_LENGTH.getKey(), board.getCurveLength() );
         
         root.put( ConfigKey.THICKNESS.getKey(), board.getThickness() );
         root.put( ConfigKey.WIDTH.getKey(), board.getWidth() );
         root.put( ConfigKey.NOSE_ROCKER.getKey(), board.getNoseRocker() );
         root.put( ConfigKey.NOSE_ROCKER_ONE_FOOT.getKey(), board.getNoseRockerOneFoot() );
         root.put( ConfigKey.TAIL_ROCKER.getKey(), board.getTailRocker() );
         root.put( ConfigKey.TAIL_ROCKER_ONE_FOOT.getKey(), board.getTailRockerOneFoot() );
         root.put( ConfigKey.VERSION.getKey(), board.getVersion() );
         
         root.put( ConfigKey.NAME.getKey(), board.getName() );
         root.put( ConfigKey.AUTHOR.getKey(), board.getAuthor() );
         root.put( ConfigKey.DESCRIPTION.getKey(), board.getDescription() );
         root.put( ConfigKey.RIDER.getKey(), board.getRider() ); 
         root.put( ConfigKey.MODEL_NAME.getKey(), board.getModelName() );
         root.put( ConfigKey.COMMENTS.getKey(), board.getComments() );
         root.put( ConfigKey.BLANK_FILE.getKey(), board.getBlankFile() );
         root.put( ConfigKey.MACHINE_VERSION.getKey(), board.getMachineVersion() );
         root.put( ConfigKey.MACHINE_OUTPUT_FOLDER.getKey(), board.getMachineFolder() );
         
         root.put( ConfigKey.AKU_BIRD_BOARD_ID.getKey(), board.getAkuBirdBoardId() );
         root.put( ConfigKey.AKU_BIRD_MODEL_ID.getKey(), board.getAkuBirdModelId() );
         root.put( ConfigKey.AKU_BIRD_LAST_UPDATE.getKey(), board.getAkuBirdLastUpdate() );
         
         root.put( ConfigKey.TOP_CUTS.getKey(), board.getTopCuts() );
         root.put( ConfigKey.BOTTOM_CUTS.getKey(), board.getBottomCuts() );
         root.put( ConfigKey.RAIL_CUTS.getKey(), board.getRailCuts() );
         root.put( ConfigKey.CUTTER_DIAMETER.getKey(), board.getCutterDiameter() );
         root.put( ConfigKey.CUTTER_THICKNESS.getKey(), board.getCutterThickness() );
         root.put( ConfigKey.BLANK_PIVOT.getKey(), board.getBlankPivot() );
         root.put( ConfigKey.BOARD_PVIOT.getKey(), board.getBoardPivot() );
         root.put( ConfigKey.MAX_ANGLE.getKey(), board.getMaxAngle() );
         root.put( ConfigKey.NOSE_MARGIN.getKey(), board.getNoseMargin() );
         root.put( ConfigKey.TAIL_MARGIN.getKey(), board.getTailMargin() );
         root.put( ConfigKey.NOSE_LENGTH.getKey(), board.getNoseLength() );
         root.put( ConfigKey.TAIL_LENGTH.getKey(), board.getTailLength() );
         root.put( ConfigKey.DELTA_X_NOSE.getKey(), board.getDeltaXNose() );
         root.put( ConfigKey.DELTA_X_TAIL.getKey(), board.getDeltaXTail() );
         root.put( ConfigKey.DELTA_X_MIDDLE.getKey(), board.getDeltaXMiddle() );
         root.put( ConfigKey.TO_TAIL_SPEED.getKey(), board.getToTailSpeed() );
         root.put( ConfigKey.STRINGER_SPEED.getKey(), board.getStringerSpeed() );
         root.put( ConfigKey.STRINGER_SPEED_BOT.getKey(), board.getStringerSpeedBot() );
         root.put( ConfigKey.REGULAR_SPEED.getKey(), board.getRegularSpeed() );
         root.put( ConfigKey.RAIL_SPEED.getKey(), board.getRailSpeed() );
         root.put( ConfigKey.TOP_SHOULDER_ANGLE.getKey(), board.getTopShoulderAngle() );
         
         root.put( ConfigKey.BOT_RAIL_ANGLE.getKey(), board.getBotRailAngle() );
         root.put( ConfigKey.RAIL_START_ANGLE.getKey(), board.getRailStartAngle() );
         root.put( ConfigKey.TOP_SHOULDER_CUTS.getKey(), board.getTopShoulderCuts() );
         root.put( ConfigKey.BOT_RAIL_CUTS.getKey(), board.getBotRailCuts() );
         // Struts and positions keep their element order, so index 0 of the board's array is index
         // 0 of the JSON array.
         root.put( ConfigKey.STRUT1.getKey(), doubleArrayToJson( board.getFirstStrut() ) );
         root.put( ConfigKey.STRUT2.getKey(), doubleArrayToJson( board.getSecondStrut() ) );
         root.put( ConfigKey.CUTTERS_START_POS.getKey(), doubleArrayToJson( board.getHomePosition() ) );
         root.put( ConfigKey.BLANK_TAIL_POS.getKey(), doubleArrayToJson( board.getTailStop() ) );
         root.put( ConfigKey.BOARD_START_POS.getKey(), doubleArrayToJson( board.getBoardInBlank() ) );
         root.put( ConfigKey.SHOW_ORIGINAL_BOARD.getKey(), board.getShowOriginalBoard() );
         root.put( ConfigKey.NOSE_ANGEL_WINGS.getKey(), board.isNoseAngelWings() );
         root.put( ConfigKey.TAIL_ANGEL_WINGS.getKey(), board.isTailAngelWings() );
         root.put( ConfigKey.FIRST_ACTUATOR_X.getKey(), board.getFirstActuatorX() );
         root.put( ConfigKey.SECOND_ACTUATOR_X.getKey(), board.getSecondActuatorX() );
         root.put( ConfigKey.THIRD_ACTUATOR_X.getKey(), board.getThirdActuatorX() );
         root.put( ConfigKey.DOUBLE_CUT_STRINGER.getKey(), board.isDoubleCutStringer() );
         
         root.put( ConfigKey.DBL_CUT_TOP_Y.getKey(), board.getDblCutTopY() );
         root.put( ConfigKey.DBL_CUT_TOP_Z.getKey(), board.getDblCutTopZ() );
         root.put( ConfigKey.DBL_CUT_BOT_Y.getKey(), board.getDblCutBotY() );
         root.put( ConfigKey.DBL_CUT_BOT_Z.getKey(), board.getDblCutBotZ() );
         root.put( ConfigKey.AW_ANGLE.getKey(), board.getAngelWingAngle() ); 
         root.put( ConfigKey.AW_DIST.getKey(), board.getAngelWingDistance() );
         root.put( ConfigKey.BOT_STRINGER_EXTRA_Z.getKey(), board.getBotStringerExtraZ() );
         root.put( ConfigKey.SAFETY_ANGLE.getKey(), board.getSafetyAngle() );
         root.put( ConfigKey.CONTROLLER.getKey(), board.getControllerName() );
         
         // One local is reused for outline, bottom and deck; each becomes a summary of length,
         // type and point count, not the control points.
         Curve curve = board.getOutline();
         root.put( ConfigKey.OUTlINE.getKey(), curveToJson( curve ) );
         curve = board.getBottom();
         root.put( ConfigKey.BOTTOM_PROFILE.getKey(), curveToJson( curve ) );
         curve = board.getDeck();
         root.put( ConfigKey.TOP_PROFILE.getKey(), curveToJson( curve ) );
         
         // Only the number of slices is exported, so slice shapes cannot be rebuilt from this
         // JSON.
         List<Slice> slices = board.getSlices();
         root.put( ConfigKey.SLICES.getKey(), slicesToJson( slices ) );
         
         root.put( ConfigKey.SECURITY_LEVEL.getKey(), board.getSecurityLevel() );
         root.put( ConfigKey.CURRENT_UNITS.getKey(), board.getCurrentUnits() );
         }
      return root;
      }

   /**
    * For a list of 12 slices this gives {"slices-count":12}; an empty list gives 0.
    */
   private JSONObject slicesToJson( List<Slice> slices )
      {
      JSONObject root = new JSONObject();
      root.put( "slices-count", new Integer( slices.size() ) );
      return root;
      }

   /**
    * Copies element by element in index order, so {1.5, 2.0} becomes [1.5,2.0] and an empty array
    * becomes [].
    */
   private JSONArray doubleArrayToJson( double[] n )
      {
      JSONArray array = new JSONArray();
      for (int i = 0; i < n.length; i++)
         {
         Double element = new Double( n[i] );
         array.add( element );
         }
      return array;
      }
   
   /**
    * The curve type is wrapped in a Double, so it is written in floating-point form, for example
    * 2.0 rather than 2.
    */
   private JSONObject curveToJson( Curve curve )
      {
      JSONObject root = new JSONObject();
      root.put( "length", new Double( curve.getLength() ) );
      root.put( "type", new Double( curve.getType() ) );
      List points = curve.getPoints();
      root.put( "curve-point-count", new Integer( points.size() ) );
      return root;
      }

   /**
    * Array order is x1, y1, x2, y2, length, tilt, angle. Tilt follows length, unlike the order of
    * the reads above. Offset and cut width are read but not written.
    */
   private JSONArray segmentToJson( FinSet segment )
      {
      // The centre supplies the first coordinate pair and the tip the second, and the same Point2D
      // local is reused for both.
      Point2D p = segment.getCentre();
      double x1 = p.getX();
      double y1 = p.getY();
      p = segment.getTip();
      double x2 = p.getX();
      double y2 = p.getY();
      double tilt = segment.getTilt();
      double len = segment.getWidth();
      double angle = segment.getAngle();
      double offset = segment.getOffset();
      double cutWidth = segment.getCutWidth();

      JSONArray array = new JSONArray();
      array.add( new Double( x1 ) );
      array.add( new Double( y1 ) );
      array.add( new Double( x2 ) );
      array.add( new Double( y2 ) );
      array.add( new Double( len ) );
      array.add( new Double( tilt ) );
      array.add( new Double( angle ) );
      return array;
      }
   }
