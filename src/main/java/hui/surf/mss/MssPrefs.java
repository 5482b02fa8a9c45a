/*
 * Stores machine (MSS) settings in java.util.prefs as named sets and moves them between those
 * preferences and a Board. Every per-set read and write goes through withPrefix, so the static
 * currentName picks which set is touched: the empty name uses bare keys, and any other name
 * prefixes keys with "name/". The list of named sets is kept as one "|"-joined value. Each change
 * of the current name is also written back as the default, which the static initializer restores
 * when the class loads. applyMssSettings copies stored values into a Board, saveMachineParams
 * copies a Board back, and storeSettings writes an MssSettings map under a name by briefly
 * switching currentName.
 */
package hui.surf.mss;

import hui.surf.app.PrefKey;
import hui.surf.app.ShaperApp;
import hui.surf.gcode.Board;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;

public class MssPrefs {
  private static final String EMPTY = "";
  private static final String SEPARATOR = "|";
  private static final String AVAILABLE_KEY = "availableMSS";
  private static final String DEFAULT_KEY = "defaultMSS";
  private static final String DEFAULT_NAME = "default";
  /**
   * Assigned before the static block below runs, because static initializers run in textual order;
   * ShaperApp.preferences must already be set when this class loads.
   */
  private static Preferences prefs = ShaperApp.preferences;
  /**
   * Name of the set that all prefixed reads and writes use; the empty string means unprefixed
   * keys.
   */
  private static String currentName;

  static {
    // Restores the set that was current last time; persistCurrent then writes the same value back
    // to DEFAULT_KEY.
    setCurrentName(getDefaultName());
  }

  /**
   * @param name the name used as prefix for all MSS preference keys
   */
  public static void setCurrentName(String name) {
    currentName = name;
    // Every change is also saved as the default, so the next class load starts on this set;
    // storeSettings calls this again at its end to put its old name back.
    persistCurrent();
  }

  /**
   * Switches to the unprefixed set and makes that the saved default too.
   */
  public static void resetCurrentName() {
    setCurrentName(EMPTY);
  }

  public static String getCurrentName() {
    return currentName;
  }

  public static String getActiveName() {
    return currentName;
  }

  /**
   * Represent the default setting, which is no special name prefix at all.
   * @return a special name indicating the default setting
   */
  public static String emptyName() {
    // A fresh String object equal to EMPTY; callers must compare it with equals, as withPrefix and
    // orDefaultName do.
    return new String(EMPTY);
  }

  /**
   * If the provided name is the empty string (the default setting) then return the nice name "default".
   * @return "default" if called with the empty string, and the provided name otherwise
   */
  public static String orDefaultName(String s) {
    // s must be non-null, since equals is called on it.
    return s.equals(EMPTY) ? DEFAULT_NAME : s;
  }

  /**
   * @return the names of all stored MSS settings
   */
  public static List<String> listAvailableNames() {
    // StringUtils.split drops empty tokens, so an unset or empty value yields an empty list and
    // "a||b" yields [a, b]; a name containing "|" would come back as two names.
    String[] available = StringUtils.split(prefs.get(AVAILABLE_KEY, EMPTY), SEPARATOR);
    // Copied into an ArrayList so addAvailable and removeAvailable can change it; the list from
    // Arrays.asList alone is fixed-size.
    return new ArrayList<String>(Arrays.asList(available));
  }

  public static boolean isAvailable(String name) {
    // The empty name counts as available without ever being listed.
    return name.equals(EMPTY) || listAvailableNames().contains(name);
  }

  public static void addAvailable(String name) {
    List<String> names = listAvailableNames();
    // Skips the empty name and duplicates; the list is rewritten either way.
    if (!name.equals(EMPTY) && !names.contains(name))
      names.add(name);
    saveAvailable(names);
  }

  public static void removeAndReset(String name) {
    // Resetting first leaves both current and default on the unprefixed set before the name leaves
    // the list. Only the name list changes; values stored under the name's prefix stay in
    // preferences.
    resetCurrentName();
    removeAvailable(name);
  }

  public static void removeAvailable(String name) {
    List<String> names = listAvailableNames();
    // List.remove(Object) drops the first match; the log line runs even when the name was not
    // listed.
    if (names.contains(name))
      names.remove(name);
    saveAvailable(names);
    ShaperApp.logger.info("Removed MSS Settings \"" + name + "\"");
  }

  private static void saveAvailable(List<String> names) {
    // Example: [a, b] is stored as "a|b", and an empty list stores the empty string.
    prefs.put(AVAILABLE_KEY, StringUtils.join(names.iterator(), SEPARATOR));
  }

  private static void persistCurrent() {
    setDefaultName(currentName);
  }

  /**
   * @return either the last set default name, or EMPTY if it has not been set
   */
  public static String getDefaultName() {
    // Read without a prefix, so one default is shared by all sets.
    return prefs.get(DEFAULT_KEY, EMPTY);
  }

  public static void setDefaultName(String name) {
    prefs.put(DEFAULT_KEY, name);
  }

  /**
   * Apply the mss settings of the current name to an instantiated Board
   */
  public static void applyCurrent(Board board) {
    // Every key in allKeys has a branch in applyMssSettings, so this path never reaches the
    // unrecognized-key log.
    applyMssSettings(allKeys(), board);
  }

  /**
   * Set the board parameters from the stored settings for the given keys.
   *
   * @param keys the MSS settings keys to apply
   */
  public static void applyMssSettings(PrefKey[] keys, Board board) {
    // Each key is read under the current prefix and falls back to the PrefKey's own default when
    // absent or unparseable; keys with no branch are logged and skipped.
    for (PrefKey k : keys) {
      // Stored cut counts are twice the board's: BOT_CUTS and TOP_CUTS are halved here with
      // integer division (stored 28 gives 14, stored 27 gives 13) and doubled again in
      // saveMachineParams.
      if (k.equals(PrefKey.ANGEL_WING_ANGLE))
        board.setAngelWingAngle(getDoubleSetting(k));
      else if (k.equals(PrefKey.ANGEL_WING_DISTANCE))
        board.setAngelWingDistance(getDoubleSetting(k));
      else if (k.equals(PrefKey.BOT_CUTS))
        board.setBottomCuts(getIntSetting(k) / 2);
      else if (k.equals(PrefKey.BOT_RAIL_ANGLE))
        board.setBotRailAngle(getDoubleSetting(k));
      else if (k.equals(PrefKey.BOT_RAIL_CUTS))
        board.setBotRailCuts(getIntSetting(k));
      else if (k.equals(PrefKey.CUTTER_DIAM))
        board.setCutterDiameter(getDoubleSetting(k));
      else if (k.equals(PrefKey.CUTTER_THICKNESS))
        board.setCutterThickness(getDoubleSetting(k));
      else if (k.equals(PrefKey.FIRST_ACTUATOR_X))
        board.setFirstActuatorX(getDoubleSetting(k));
      else if (k.equals(PrefKey.GENERAL_SPEED))
        board.setRegularSpeed(getIntSetting(k));
      else if (k.equals(PrefKey.MACH_LENGTH))
        board.setMachineLength(getDoubleSetting(k));
      else if (k.equals(PrefKey.MACH_OUTPUT_FOLDER))
        board.setMachineFolder(getStringSetting(k));
      else if (k.equals(PrefKey.NOSE_ANGEL_WINGS))
        board.setNoseAngelWings(getBooleanSetting(k));
      else if (k.equals(PrefKey.RAIL_SPEED))
        board.setRailSpeed(getIntSetting(k));
      else if (k.equals(PrefKey.SAFETY_ANGLE))
        board.setSafetyAngle(getDoubleSetting(k));
      else if (k.equals(PrefKey.SECOND_ACTUATOR_X))
        board.setSecondActuatorX(getDoubleSetting(k));
      else if (k.equals(PrefKey.SHOULDER_CUTS))
        board.setTopShoulderCuts(getIntSetting(k));
      else if (k.equals(PrefKey.STRINGER_BOT_SPEED))
        board.setStringerSpeedBot(getIntSetting(k));
      else if (k.equals(PrefKey.STRINGER_TOP_SPEED))
        board.setStringerSpeed(getIntSetting(k));
      else if (k.equals(PrefKey.TAIL_ANGEL_WINGS))
        board.setTailAngelWings(getBooleanSetting(k));
      else if (k.equals(PrefKey.THIRD_ACTUATOR_X))
        board.setThirdActuatorX(getDoubleSetting(k));
      else if (k.equals(PrefKey.TO_TAIL_SPEED))
        board.setToTailSpeed(getIntSetting(k));
      else if (k.equals(PrefKey.TOP_CUTS))
        board.setTopCuts(getIntSetting(k) / 2);
      else if (k.equals(PrefKey.TOP_SH_ANGLE))
        board.setTopShoulderAngle(getDoubleSetting(k));
      else if (k.equals(PrefKey.X_FIRST_STRUT)) {
        // Strut and home points are read, changed and set back on the board's array, replacing
        // only x (index 0) or z (index 2), so X_FIRST_STRUT and Z_FIRST_STRUT both take effect in
        // either order.
        double[] coord = board.getFirstStrut();
        coord[0] = getDoubleSetting(k);
        board.setFirstStrut(coord);
      }
      else if (k.equals(PrefKey.X_SECOND_STRUT)) {
        double[] coord = board.getSecondStrut();
        coord[0] = getDoubleSetting(k);
        board.setSecondStrut(coord);
      }
      else if (k.equals(PrefKey.X_TAIL_STOP)) {
        double[] coord = board.getTailStop();
        coord[0] = getDoubleSetting(k);
        board.setTailStop(coord);
      }
      else if (k.equals(PrefKey.Z_FIRST_STRUT)) {
        double[] coord = board.getFirstStrut();
        coord[2] = getDoubleSetting(k);
        board.setFirstStrut(coord);
      }
      else if (k.equals(PrefKey.Z_HOME)) {
        double z = getDoubleSetting(k);
        double[] coord = board.getHomePosition();
        coord[2] = z;
        board.setHomePosition(coord);
      }
      else if (k.equals(PrefKey.Z_SECOND_STRUT)) {
        double[] coord = board.getSecondStrut();
        coord[2] = getDoubleSetting(k);
        board.setSecondStrut(coord);
      }
      else if (k.equals(PrefKey.TOP_STRINGER_EXTRA_Z))
        board.setTopStringerExtraZ(getDoubleSetting(k));
      else if (k.equals(PrefKey.BOT_STRINGER_EXTRA_Z))
        board.setBotStringerExtraZ(getDoubleSetting(k));
      else if (k.equals(PrefKey.CONTROLLER)) {
        board.setControllerName(getStringSetting(k));
      }
      else if (k.equals(PrefKey.DOUBLE_CUT_STRINGER)) {
        board.setDoubleCutStringer(getBooleanSetting(k));
      }
      else if (k.equals(PrefKey.DBL_CUT_TOP_Y)) {
    	board.setDblCutTopY(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.DBL_CUT_TOP_Z)) {
    	board.setDblCutTopZ(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.DBL_CUT_BOT_Y)) {
      	board.setDblCutBotY(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.DBL_CUT_BOT_Z)) {
      	board.setDblCutBotZ(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.EXTRA_THICKNESS)) {
          // These four values go into the board's MssSettings map rather than onto the board
          // itself.
          board.getSettings().setExtraThickness(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.FLIP_ASSIST)) {
          board.getSettings().setAlignmentCuts(getBooleanSetting(k));
      }
      else if (k.equals(PrefKey.FLIP_ASSIST_STRUT_1_Y_OFFSET)) {
          board.getSettings().setFlipAssistStrut1Offset(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.FLIP_ASSIST_STRUT_2_Y_OFFSET)) {
          board.getSettings().setFlipAssistStrut2Offset(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.RAIL_START_ANGLE)) {
        board.setRailStartAngle(getDoubleSetting(k));
      }
      else if (k.equals(PrefKey.HARD_RAIL_SLICE)) {
        board.setHardRailNose(getBooleanSetting(k));
      }
      else if (k.equals(PrefKey.ANGLE_WING_MAX_X)) {
          board.setMaxWingX(getDoubleSetting(k));
      }
      else
        ShaperApp.logger.severe("Unrecognized MSS preference in MSS::apply : \"" +
                                k.toString() +
                                "\"");
    }
  }

  /**
   * @return all preference keys concerning machine parameters, as determined by this class
   */
  public static PrefKey[] allKeys() {
    // A new array is built on each call, so callers may reorder or trim it before passing it to
    // applyMssSettings.
    PrefKey[] keys = {
        PrefKey.ANGEL_WING_ANGLE,
        PrefKey.ANGEL_WING_DISTANCE,
        PrefKey.ANGLE_WING_MAX_X,
        PrefKey.CONTROLLER,
        PrefKey.BOT_CUTS,
        PrefKey.BOT_RAIL_ANGLE,
        PrefKey.BOT_RAIL_CUTS,
        PrefKey.CUTTER_DIAM,
        PrefKey.CUTTER_THICKNESS,
        PrefKey.DOUBLE_CUT_STRINGER,
        PrefKey.FIRST_ACTUATOR_X,
        PrefKey.FLIP_ASSIST,
        PrefKey.FLIP_ASSIST_STRUT_1_Y_OFFSET,
        PrefKey.FLIP_ASSIST_STRUT_2_Y_OFFSET,
        PrefKey.GENERAL_SPEED,
        PrefKey.HARD_RAIL_SLICE,
        PrefKey.MACH_LENGTH,
        PrefKey.MACH_OUTPUT_FOLDER,
        PrefKey.NOSE_ANGEL_WINGS,
        PrefKey.RAIL_SPEED,
        PrefKey.RAIL_START_ANGLE,
        PrefKey.SAFETY_ANGLE,
        PrefKey.SECOND_ACTUATOR_X,
        PrefKey.SHOULDER_CUTS,
        PrefKey.STRINGER_BOT_SPEED,
        PrefKey.STRINGER_TOP_SPEED,
        PrefKey.TAIL_ANGEL_WINGS,
        PrefKey.THIRD_ACTUATOR_X,
        PrefKey.TO_TAIL_SPEED,
        PrefKey.TOP_CUTS,
        PrefKey.TOP_SH_ANGLE,
        PrefKey.X_FIRST_STRUT,
        PrefKey.X_SECOND_STRUT,
        PrefKey.X_TAIL_STOP,
        PrefKey.Z_FIRST_STRUT,
        PrefKey.Z_HOME,
        PrefKey.Z_SECOND_STRUT,
        PrefKey.TOP_STRINGER_EXTRA_Z,
        PrefKey.BOT_STRINGER_EXTRA_Z,
        PrefKey.DBL_CUT_TOP_Y,
        PrefKey.DBL_CUT_TOP_Z,
        PrefKey.DBL_CUT_BOT_Y,
        PrefKey.DBL_CUT_BOT_Z,
        PrefKey.EXTRA_THICKNESS};
    return keys;
  }

  private static String getStringSetting(PrefKey k) {
    // These four helpers pair a PrefKey's stored key with that PrefKey's own default, which
    // applies when the prefixed key is absent.
    return readString(k.getKey(), k.getDefaultString());
  }

  private static boolean getBooleanSetting(PrefKey k) {
    return readBoolean(k.getKey(), k.getDefaultBoolean());
  }

  private static int getIntSetting(PrefKey k) {
    return readInt(k.getKey(), k.getDefaultInt());
  }

  public static double getDoubleSetting(PrefKey k) {
    return readDouble(k.getKey(), k.getDefaultDouble());
  }

  /**
   * Stores all the parameters specified in a MssSettings object and associated them with the
   * unique identifier.
   *
   * @param name the identifier
   * @param prefs the MssSettings object
   */
  public static synchronized void storeSettings(String name, MssSettings prefs) {
    // Saved so the set that was current is restored at the end and callers keep working on it.
    String oldName = getCurrentName();
    // The name is listed before anything is written; the empty name is not listed but is still
    // accepted.
    addAvailable(name);
    if (isAvailable(name))
      MssPrefs.withPrefix("exist");
    else
      MssPrefs.withPrefix("notExist");

    // Switching makes every write below go under "name/"; it also rewrites the saved default,
    // which the restore at the end sets back.
    setCurrentName(name);

    // Here prefs is the MssSettings parameter, which shadows the static Preferences field; the
    // write helpers still use the static field.
    for (String key : (Set<String>) prefs.keySet()) {
      // Values are dispatched on their runtime type; a Long is narrowed with intValue, so one
      // outside int range wraps.
      Object value = prefs.get(key);
      if (value instanceof Double) {
        Double d = (Double)value;
        writeDouble(key, d.doubleValue());
        double value_test = readDouble(key, 0.0);
      }
      else if (value instanceof Long)
        writeInt(key, ((Long) value).intValue());
      else if (value instanceof Integer)
        writeInt(key, ((Integer) value).intValue());
      else if (value instanceof Boolean)
        writeBoolean(key, ((Boolean) value).booleanValue());
      else if (value instanceof String)
        writeString(key, (String) value);
      else
        ShaperApp.logger.severe("MSS store(" + name + ") error: Unrecognized MSS " +
                                "Element type for " +
                                "key: " +
                                key +
                                " type=" +
                                value.getClass().getName());
    }
    setCurrentName(oldName);
  }

  public static void saveMachineParams(Board b) {
    // Writes under the current prefix. Only x of the tail stop, x and z of each strut, and z of
    // the home point are stored.
    writeDouble("xTailStop", b.getTailStop()[0]);
    writeDouble("xFirstStrut", b.getFirstStrut()[0]);
    writeDouble("zFirstStrut", b.getFirstStrut()[2]);
    writeDouble("xSecondStrut", b.getSecondStrut()[0]);
    writeDouble("zSecondStrut", b.getSecondStrut()[2]);
    writeDouble("zHome", b.getHomePosition()[2]);
    writeDouble("cutterDiam", b.getCutterDiameter());
    writeDouble("cutterThickness", b.getCutterThickness());
    // Doubled to match the halving in applyMssSettings: a board with 14 top cuts stores 28.
    writeInt("topCuts", b.getTopCuts() * 2);
    writeInt("botCuts", b.getBottomCuts() * 2);
    writeInt("shoulderCuts", b.getTopShoulderCuts());
    writeInt("botRailCuts", b.getBotRailCuts());
    writeDouble("topShAngle", b.getTopShoulderAngle());
    writeDouble("botRailAngle", b.getBotRailAngle());
    writeInt("generalSpeed", b.getRegularSpeed());
    writeInt("toTailSpeed", b.getToTailSpeed());
    writeInt("stringerTopSpeed", b.getStringerSpeed());
    writeInt("stringerBotSpeed", b.getStringerSpeedBot());
    writeInt("railSpeed", b.getRailSpeed());
    putDoubleSetting(PrefKey.RAIL_START_ANGLE, b.getRailStartAngle());
    writeBoolean("noseAngelWings",b.isNoseAngelWings());
    writeBoolean("tailAngelWings",b.isTailAngelWings());
    writeDouble("angleWingAngle", b.getAngelWingAngle());
    writeDouble("angleWingDist", b.getAngelWingDistance());
    writeDouble("safetyAngle",b.getSafetyAngle());
    writeDouble("firstActuatorX", b.getFirstActuatorX());
    writeDouble("secondActuatorX", b.getSecondActuatorX());
    writeDouble("thirdActuatorX", b.getThirdActuatorX());
    writeDouble("MachLength", b.getMachineLength());
    writeString("machOutputFolder", b.getMachineFolder());
    putDoubleSetting(PrefKey.TOP_STRINGER_EXTRA_Z, b.getTopStringerExtraZ());
    putDoubleSetting(PrefKey.BOT_STRINGER_EXTRA_Z, b.getBotStringerExtraZ());
    putBooleanSetting(PrefKey.DOUBLE_CUT_STRINGER, b.isDoubleCutStringer());
    putDoubleSetting(PrefKey.DBL_CUT_TOP_Y, b.getDblCutTopY());
    putDoubleSetting(PrefKey.DBL_CUT_TOP_Z, b.getDblCutTopZ());
    putDoubleSetting(PrefKey.DBL_CUT_BOT_Y, b.getDblCutBotY());
    putDoubleSetting(PrefKey.DBL_CUT_BOT_Z, b.getDblCutBotZ());
    putStringSetting(PrefKey.CONTROLLER, b.getControllerName());
    // These values come from the board's MssSettings map; its hard-rail flag is written under
    // HARD_RAIL_SLICE.
    MssSettings mss = b.getSettings();
    double s = mss.getExtraThickness();
    putDoubleSetting(PrefKey.EXTRA_THICKNESS, s);
    boolean m = mss.isAlignmentCuts();
    putBooleanSetting(PrefKey.FLIP_ASSIST, m);
    double f1 = mss.getFlipAssistStrut1Offset();
    putDoubleSetting(PrefKey.FLIP_ASSIST_STRUT_1_Y_OFFSET, f1);
    double f2 = mss.getFlipAssistStrut2Offset();
    putDoubleSetting(PrefKey.FLIP_ASSIST_STRUT_2_Y_OFFSET, f2);
    boolean bb = mss.isHardRail();
    putBooleanSetting(PrefKey.HARD_RAIL_SLICE, bb);
    putDoubleSetting(PrefKey.ANGLE_WING_MAX_X, b.getMaxWingX());
  }

  public static boolean isApsController() {
    // Like every reader here, this looks the key up under the current prefix.
    return readBoolean("APS3000_Controller", false);
  }

  public static boolean isDoubleCutStringer() {
    return readBoolean(PrefKey.DOUBLE_CUT_STRINGER.getKey(), false);
  }

  public static boolean isNoseAngelWings() {
    return readBoolean("noseAngelWings", true);
  }

  public static boolean isTailAngelWings() {
    return readBoolean("tailAngelWings", true);
  }

  public static double getAngleWingAngle() {
    return readDouble("angleWingAngle", 90);
  }

  public static double getAngleWingDist() {
    return  readDouble("angleWingDist", 100);
  }

  public static double getSafetyAngle() {
    return  readDouble("safetyAngle", 110);
  }

  public static double getAngleWingMaxX() {
      return readDouble(PrefKey.ANGLE_WING_MAX_X.getKey(), 0.0);
  }

  public static boolean isHardRailSlice() {
    return readBoolean(PrefKey.HARD_RAIL_SLICE.getKey(), false);
  }

  public static double getFirstActuatorX() {
    // Returns -1 when no actuator x is stored.
    return readDouble("firstActuatorX", -1);
  }

  public static double getSecondActuatorX() {
    return readDouble("secondActuatorX", -1);
  }

  public static double getThirdActuatorX() {
    return readDouble("thirdActuatorX", -1);
  }

  /** Get the tail stop point; only x is stored */
  public static double[] getTailStopPoint() {
    // Only x is read; y and z are fixed at 0 and 20, so an unset value gives {100, 0, 20}.
    double x = readDouble("xTailStop", 100.0);
    return new double[] {x, 0, 20};
  }

  public static double[] getFirstStrutPoint() {
    // x is derived from the tail stop rather than read: with no xTailStop stored, 100 + 50 gives
    // 150, and z defaults to 25.
    double x = getTailStopPoint()[0] + 50;
    double z = readDouble("zFirstStrut", 25);
    return new double[] {x, 0, z};
  }

  public static double[] getSecondStrutPoint() {
    // -1 marks an unset value
    double x = readDouble("xSecondStrut", -1);
    double z = readDouble("zSecondStrut", -1);
    // If either coordinate reads -1, whether unset or stored as -1, both fall back: stored x 240
    // with no z still returns {235, 0, 26}.
    if (x == -1 || z == -1) {
      return new double[] {235, 0, 26};
    } else {
      return new double[] {x, 0, z};
    }
  }

  public static double[] getHomePoint() {
    // x and y are fixed at 0; only z is stored.
    double z = readDouble("zHome", 59.8);
    return new double[] {0, 0, z};
  }

  public static double getCutterDiam() {
    return readDouble("cutterDiam", 25.6);
  }

  public static double getCutterThickness() {
    return readDouble("cutterThickness", 0);
  }

  public static double getExtraThickness() {
    return readDouble(PrefKey.EXTRA_THICKNESS.getKey(), 0.0);
  }

  public static int getTopCuts() {
    // Returns the raw stored count, which is twice the board value, so the default 28 becomes 14
    // cuts when applied.
    return readInt("topCuts", 28);
  }

  public static int getShoulderCuts() {
    return readInt("shoulderCuts", 6);
  }

  public static int getBotCuts() {
    return readInt("botCuts", 28);
  }

  public static int getBotRailCuts() {
    return readInt("botRailCuts", 0);
  }

  public static double getBotRailAngle() {
    return readDouble("botRailAngle", 85.0);
  }

  public static double getTopShAngle() {
    return readDouble("topShAngle", 90.0);
  }

  public static int getToTailSpeed() {
    return readInt("toTailSpeed", 200);
  }

  public static int getStringerTopSpeed() {
    return readInt("stringerTopSpeed", 20);
  }

  public static int getStringerBotSpeed() {
    return readInt("stringerBotSpeed", 20);
  }

  public static int getGeneralSpeed() {
    return readInt("generalSpeed", 300);
  }

  public static int getRailSpeed() {
    return readInt("railSpeed", 200);
  }

  public static double getMachLength() {
    return readDouble("MachLength", 0.0);
  }

  public static String getMachOutputFolder() {
    return readString("machOutputFolder", "c:\\machine");
  }

  public static String getControllerName() {
    return readString(PrefKey.CONTROLLER.getKey(), PrefKey.CONTROLLER.getDefaultString());
  }

  private static String readString(String key, String defaultValue) {
    // These read and write helpers share the prefix rule in withPrefix; the Preferences getters
    // return the given default when the key is missing or its text cannot be parsed as the asked
    // type.
    String name = withPrefix(key);
    String result = prefs.get(name, defaultValue);
    return result;
  }

  private static int readInt(String key, int defaultValue) {
    String name = withPrefix(key);
    int result = prefs.getInt(name, defaultValue);
    return result;
  }

  private static double readDouble(String key, double defaultValue) {
    String name = withPrefix(key);
    double result = prefs.getDouble(name, defaultValue);
    return result;
  }

  private static boolean readBoolean(String key, boolean defaultValue) {
    String name = withPrefix(key);
    boolean result = prefs.getBoolean(name, defaultValue);
    return result;
  }

  private static void writeString(String key, String val) {
    prefs.put(withPrefix(key), val);
  }

  private static void writeInt(String key, int val) {
    prefs.putInt(withPrefix(key), val);
  }

  private static void writeDouble(String key, double val) {
    prefs.putDouble(withPrefix(key), val);
  }

  private static void putDoubleSetting(PrefKey k, double dimension) {
    writeDouble(k.getKey(), dimension);
  }

  private static void putBooleanSetting(PrefKey k, boolean b) {
    writeBoolean(k.getKey(), b);
  }

  private static void putStringSetting(PrefKey k, String s) {
    writeString(k.getKey(), s);
  }

  private static void writeBoolean(String key, boolean val) {
    prefs.putBoolean(withPrefix(key), val);
  }

  private static String withPrefix(String key) {
    // Example: current name "boardA" and key "topCuts" give "boardA/topCuts"; with the empty name
    // the bare key "topCuts" is used.
    if (!currentName.equals(EMPTY))
      return currentName + "/" + key;
    return key;
  }
}
