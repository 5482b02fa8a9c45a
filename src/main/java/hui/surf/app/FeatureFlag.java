/*
 * Enumerates feature flags, each pairing a code string with an optional id name that can differ
 * from the constant name. byName looks a flag up by its constant name, getCode and toString give
 * its code, and getName gives its id name, so these three keys are not interchangeable.
 */
package hui.surf.app;

public enum FeatureFlag {
    BRX("1"),
    AUTO_ADJUST_ROCKER("2"),
    BIOLOS_FOOT_MARKS("3"),
    OPEN_OTHER_BOARD_FORMATS("4"),
    BOARD_MANAGER("5"),
    AREA_PROFILE("6"),
    RAIL_THICKNESS("7"),
    STL_EXPORTS("10"),
    EPS_DOUBLE_CUT("12"),
    ANGEL_WINGS_CONTROL("13"),
    PRODUCTION_WINDOW("14"),
    MULTIPLE_CUTTING_FILES("15"),
    OVERSIZE_CUTS("16"),
    BOTTOM_RAIL_CUT("17"),
    ONE_MM_DELTA_TAIL("18"),
    TOOLPATH_PREVIEWS("19"),
    BLANK_DIFF("20"),
    AUTOFIT_BLANK("21"),
    DRAGGABLE_BNB("22"),
    NATIVE_FILE_DIALOG("23"),
    OFFLINE_ACTIVATION("24"),
    SAVING("25"),
    NATIVE_SAVE_DIALOG("26"),
    MULTIPLE_MSS("27"),
    STEP_EXPORTS("41"),
    PDF_EXPORTS("42"),
    OBJ_EXPORTS("43"),
    /**
     * Two-argument constants report their first argument from getName: PREFERENCES_IMPORT_EXPORT
     * reports PREFERENCES_EXPORT and FIN_CUTS reports a name with a space, so byName does not
     * always accept getName output.
     */
    EXTRA_THICKNESS("EXTRA_THICKNESS", "44"),
    DNC_COMMENTS("45"),
    MSS_IMPORT_EXPORT("MSS_IMPORT_EXPORT", "46"),
    PREFERENCES_IMPORT_EXPORT("PREFERENCES_EXPORT", "47"),
    ALIGNMENT_CUTS("ALIGNMENT CUTS", "48"),
    SELECT_CUTTING_FILE_OUTPUT("SELECT_CUTTING_FILE_OUTPUT", "49"),
    FIN_CUTS("FIN CUTS", "50"),
    HARD_RAIL_NOSE_SLICE("HARD_RAIL_SLICE", "51"),
    SLOW_NEAR_TAIL_WINGS("SLOW_NEAR_TAIL", "52"),
    CUTS_MARCH_2018("CUTS_MARCH_2018", "53"),
    GHOST_BOARD_DIMENSIONS("GHOST_BOARD_DIMENSIONS", "54"),
    SAVE_BOARD("SAVE_BOARD", "55"),
    EXPORT_PROFILE_OUTLINE_SLICE("EXPORT_PROFILE_OUTLINE_SLICE", "56"),
    POSTERS("POSTERS", "100"),
    DEFAULT_MSS("DEFAULT_MSS", "101"),
    VALIDATE_BUTTON("VALIDATE_MSS", "102"),
    GCODE_PREVIEW("GCODE_PREVIEW", "104");

    /**
     * Null for constants built with the one-argument constructor, which makes getName fall back to
     * name().
     */
    private String idName;
    private String value;

    public static FeatureFlag[] all() {
        // Callers get their own array in declaration order and may change it freely.
        return (FeatureFlag[]) FeatureFlag.values().clone();
    }

    public static FeatureFlag byName(final String name) {
        // Matches the exact, case-sensitive constant name; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return Enum.valueOf(FeatureFlag.class, name);
    }

    private FeatureFlag(String value) {
        this.value = value;
    }
    
    private FeatureFlag(String idName, String value) {
        this.value = value;
        this.idName = idName;
    }

    /**
     * @return String Returns the value.
     */
    public String getCode() {
        return new String(value);
    }

    public String getName() {
        return idName == null ? name() : new String(idName );
    }
    
    @Override
    public String toString() {
        // Gives the code, so concatenating or logging a flag shows, for example, "44" for
        // EXTRA_THICKNESS instead of its name.
        return value;
    }
}
