/*
 * Static helpers that read and write typed values in the shared ShaperApp.preferences store.
 * Colors are stored as packed RGB integers in decimal text, length units as enum ordinals, and
 * folder paths as plain strings that fall back to the boards folder when empty. The key constants
 * name entries that other code reads and writes through the same store.
 */
package hui.surf.app;

import hui.surf.editor.EditorConstants;

import java.awt.Color;

public class PreferenceStore {
    /**
     * These key names are not final, so code can reassign them; a writer and a reader reach the
     * same entry only while both see the same value.
     */
    public static String unitsKey = "units";
    public static String backgroundColorKey = "backgroundColor";
    public static String bayBackgroundColorKey = "bayBackgroundColor";
    public static String showBayKey = "showBay";
    public static String showOriginalBoardKey = "showOriginalBoard";
    public static String slideBoardInBayPercentageKey = "slideBoardInBayPercentage";
    public static final String X_TAIL_STOP = "xTailStop";
    public static final String X_FIRST_STRUT = "xFirstStrut";
    public static final String Z_FIRST_STRUT = "zFirstStrut";
    public static final String X_SECOND_STRUT = "xSecondStrut";
    public static final String Z_SECOND_STRUT = "zSecondStrut";
    public static final String Z_HOME = "zHome";
    public static final String CUTTER_DIAM = "cutterDiam";
    public static final String CUTTER_THICKNESS = "cutterThickness";
    public static final String TOP_CUTS = "topCuts";
    public static final String BOT_CUTS = "botCuts";
    public static final String SHOULDER_CUTS = "shoulderCuts";
    public static final String BOT_RAIL_CUTS = "botRailCuts";
    public static final String TOP_SH_ANGLE = "topShAngle";
    public static final String BOT_RAIL_ANGLE = "botRailAngle";
    public static final String GENERAL_SPEED = "generalSpeed";
    public static final String TO_TAIL_SPEED = "toTailSpeed";
    public static final String STRINGER_TOP_SPEED = "stringerTopSpeed";
    public static final String STRINGER_BOT_SPEED = "stringerBotSpeed";    
    public static final String RAIL_SPEED = "railSpeed";
    public static final String NOSE_ANGEL_WINGS = "noseAngelWings";
    public static final String TAIL_ANGEL_WINGS = "tailAngelWings";
    public static final String FIRST_ACTUATOR_X = "firstActuatorX";
    public static final String SECOND_ACTUATOR_X = "secondActuatorX";
    public static final String THIRD_ACTUATOR_X = "thirdActuatorX";
    public static final String MACH_LENGTH = "MachLength";
    public static final String MACH_OUTPUT_FOLDER = "machOutputFolder";
    public static final String CONTROLLER = "APS3000_Controller";
    public static final String ANGLE_WING_ANGLE = "angleWingAngle";
    public static final String ANGLE_WING_DIST = "angleWingDist";
    public static final String SAFETY_ANGLE = "safetyAngle";
               
    /**
     * @return Color
     */
    public static Color getColor(String name) {
        // Returns null when the preference is unset.
        return getColor(name, (Color) null);
    }
    
    /**
     * @return Color
     */
    public static Color getColor(String name, Color defaultColor) {
        // The value is the decimal text of Color.getRGB(), and new Color(int) ignores the alpha
        // byte. Example: opaque red is stored as "-65536" and read back as Color(255, 0, 0). Text
        // that is not an integer throws NumberFormatException.
        String val = ShaperApp.preferences.get(name, null);
        if (val == null) {
            return defaultColor;
        }
        return new Color(Integer.parseInt(val));
    }

    public static void setColor(String name, Color color) {
        // color must be non-null; its alpha is stored but lost on read.
        ShaperApp.preferences.put(name, String.valueOf(color.getRGB()));
    }
    
    public static void setEnum(String name, EditorConstants.LengthUnit value) {
        // Stored as the ordinal, so reordering the LengthUnit constants changes what saved values
        // mean.
        ShaperApp.preferences.putInt(name, value.ordinal());
    }
    
    public static EditorConstants.LengthUnit getEnum(String name, EditorConstants.LengthUnit defaultValue) {
        // Indexes getAll() with the stored ordinal, which matches setEnum only if getAll lists the
        // units in ordinal order; a stored index outside that array throws
        // ArrayIndexOutOfBoundsException.
        int i = ShaperApp.preferences.getInt(name, defaultValue.ordinal());
        return EditorConstants.LengthUnit.getAll()[i];
    }
    
    /**
     * @return boards folder, defaulting to the working directory
     * 
     */
    public static java.io.File getBoardsDir() {
        // Falls back to the user.dir system property, the JVM working directory, when boardsDir is
        // unset.
        return new java.io.File(ShaperApp.preferences.get("boardsDir",
                System.getProperty("user.dir")));
    }
    
    /**
     * @return folder to use for opening files
     * 
     */
    public static java.io.File getLastOpenDir() {
        String path = ShaperApp.preferences.get("lastOpenDir", "");
        // An empty stored path counts as unset, so storing "" makes the boards folder the result
        // again.
        return path.isEmpty() ? getBoardsDir() : new java.io.File(path);
    }
    
    /**
     * Set the last used folder
     */
    public static void setLastOpenDir(String path) {
        ShaperApp.preferences.put("lastOpenDir", path);
    }

    /**
     * @return folder to use for saving files
     * 
     */
    public static java.io.File getLastSaveDir() {
        String path = ShaperApp.preferences.get("lastSaveDir", "");
        return path.isEmpty() ? getBoardsDir() : new java.io.File(path);
    }
    
    /**
     * Set the last used saving folder
     */
    public static void setLastSaveDir(String path) {
        ShaperApp.preferences.put("lastSaveDir", path);
    }

    /**
     * Set the Mach Output Folder
     */
    public static void setMachOutputFolder(String path) {
        ShaperApp.preferences.put(MACH_OUTPUT_FOLDER, path);
    }

    /**
     * Get mach Output Folder
     */
    public static java.io.File getMachOutputFolder() {
        String path = ShaperApp.preferences.get(MACH_OUTPUT_FOLDER, "");
        // Uses the same boards-folder fallback as the open and save folders when the path is
        // empty.
        return path.isEmpty() ? getBoardsDir() : new java.io.File(path);
    }
}
