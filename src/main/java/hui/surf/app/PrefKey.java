package hui.surf.app;

import hui.surf.editor.EditorConstants;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.gcode.ShapeType;
import hui.surf.util.JsonUtils;

import java.awt.Color;
import java.io.File;
import java.util.prefs.Preferences;

import org.json.simple.parser.ParseException;

/**
 * Preference keys, each with a default value, a value type, an optional description
 * and an allowed range.
 *<p>
 * A fixed item always resolves to its default value rather than to the value held
 * in the preferences store.
 */
public enum PrefKey
	{
	/**
	 * Each entry passes its arguments to the constructor whose parameter types match, so a literal
	 * such as 70.0 versus 70 decides whether the item is stored as a double or an int. A
	 * whole-number default makes readDouble throw for that item.
	 */
	ANGEL_WING_ANGLE				("angleWingAngle",		70.0,  25, 90),
	ANGEL_WING_DISTANCE				("angleWingDist",		15.0,  3,  30),
	ANGEL_WING_SPEED				("angelWingSpeed",		180,   0, 500),
	ANGLE_WING_MAX_X                ("maxAngelWingX",   	0.0,   0, 300),
	BACKGROUND_COLOR				("backgroundColor",		Color.white),
	BAY_BACKGROUND_COLOR			("bayBackgroundColor", 	Color.white),
    BOARD_OUTLINE_COLOR				("boardOutlineColor", 	"Color of main board outline",
	                                                        Color.BLACK),
	BOARD_FILL_COLOR 				("boardFillColor",      Color.WHITE, true),
	BOARD_LENGTH					("boardLength", 		"board length limits, in cm.",
	                                                        70, 1, 500),
	BOARD_SLICE_COLOR				("boardSliceColor", 	"Color of main board slice lines.",
	                                                        Color.BLACK),
    /**
     * This item shares its key with BOARD_SLICE_COLOR, so saving either writes the same stored
     * value. Because it is fixed, it always reads back as its red default.
     */
    BOARD_SLICE_HIGHLIGHT_COLOR     ("boardSliceColor", 	"Color of main board slice lines.",
															Color.RED, true),
    BOARD_STRINGER_COLOR         	("boardStringerColor", 	"Color of main board stringer lines.",
                                                            Color.BLACK),
    /**
     * This item has its own key, separate from BACKGROUND_COLOR.
     */
    BOARD_INTERMEDIATE_SLICE_COLOR  ("boardIntermediateSliceColor", new Color(204, 204, 204)),

	GHOST_BOARD_COLOR				("ghostBoardColor",            new Color(3, 113, 156)),
	BLANK_TO_STRUT1					("blankToStrut", 		"Unused 9/11/14 - dist. from tailstop to first strut.",
	                                                        50, 0, 100),
	BOT_CUTS						("botCuts", 	        28										  ),
	BOT_RAIL_ANGLE					("botRailAngle", 		85.0, 35, 140							  ),
	BOT_RAIL_CUTS					("botRailCuts", 		0										  ),
	TOP_RAIL_ANGLE					("topRailAngle", 		85, 35, 140							      ),
    TOP_STRINGER_EXTRA_Z			("topStringerExtraZ", 	"Max. extra stringer depth during top cut.",
                                                            0.0, -2.0, 4.0),
    BOT_STRINGER_EXTRA_Z			("botStringerExtraZ", 	"Max. extra stringer depth during bottom cut.",
                                                            0.0, -2.0, 4.0),

    CONTROLLER	                    ("machineController",   ShapeType.AKU_C1.toString()                 ),
    CUTTER_DIAM						("cutterDiam", 		    28.0, 0.01,                              32.0),
    CUTTER_THICKNESS				("cutterThickness",     0.01										  ),
    DOUBLE_CUT_STRINGER             ("doubleCutStringer",   false                                       ),
	ENABLE_OUTLINE_CUTS				("enableOutlineCuts",	"optionally allows outline cuts to be enabled/disabled.",
	                                                    true   									      ),
	ENABLE_PROFILE_CUTS				("enableProfileCuts",   "optionally allows profile cuts to be enabled/disabled.",
	                                                    	true   									      ),
	EXTRA_THICKNESS			        ("extraThickness",      "thickness of an extra skin around the board.",
	                                                    	  0.0,  0.0,  10.0					 ),
	FIRST_ACTUATOR_X				("firstActuatorX", 	    -1.0										  ),
	FLIP_ASSIST						("alignmentCuts", 		false 										  ),
	FLIP_ASSIST_STRUT_1_Y_OFFSET	("flipAssistStrut1YOffset",
	                                                        "Y axis adjustment to inner edge of flip assist"
	                                                             +" cuts at strut 1",
	                                                          0.0, -0.30, 0.30                    ),
	FLIP_ASSIST_STRUT_2_Y_OFFSET	("flipAssistStrut2YOffset",
	                                                        "Y axis adjustment to inner edge of flip assist"
	                                                            +" cuts at strut 2",
	                                                          0.0, -0.30, 0.30                    ),
	FIN_CUTS						("finCuts", 			false 										),
	GENERAL_SPEED					("generalSpeed", 		300, 	0, 500								),
	HARD_RAIL_SLICE					("hardRailSlice", 		false										),
	MACH_LENGTH						("MachLength", 			300.0, 300, 900								  ),

	MACH_OUTPUT_FOLDER				("machOutputFolder", 	"c:\\machine"								),
	NOSE_ANGEL_WINGS				("noseAngelWings",      true										),
	RAIL_SPEED						("railSpeed", 			200,	0, 500								),
	RAIL_START_ANGLE                ("railStartAngle",      "angle from vertical defining start of rail",
	                                                       25.0, 5, 60                                    ),
	SAFETY_ANGLE                    ("safetyAngle",         110.0, 90, 110								),
	SECOND_ACTUATOR_X				("secondActuatorX",		-1.0										  				  ),
	SHOULDER_CUTS					("shoulderCuts", 		6         										  ),
	SHOW_BAY						("showBay",  	        true                                          ),
	SHOW_ORIGINAL_BOARD				("showOriginalBoard",   false                                         ),
	/**
	 * This uses the int-only constructor, so its range stays at the -Double.MAX_VALUE to
	 * Double.MAX_VALUE default.
	 */
	SLIDE_BOARD_IN_BAY_PERCENTAGE	("slideBoardInBayPercentage", 1                                       ),
	START_MAXIMIZED					("startWithMaximizedWindow",
	                                                        false, false                                  ),
	STRINGER_BOT_SPEED				("stringerBotSpeed", 	20, 	0, 500                                  ),
	STRINGER_TOP_SPEED				("stringerTopSpeed", 	20, 	0, 500                                  ),
	STRUT_ALIGNMENT_CUT_GAP			("strutAlignmentCutGap",    0.5, 0.1, 1.0							  ),
	TAIL_ANGEL_WINGS				("tailAngelWings",  		true										  ),
	THIRD_ACTUATOR_X				("thirdActuatorX", 			-1.0										),
	TOOLTIP_DISMISS_DELAY           ("tooltipDismissDelay",     16000                                                              ),
	TO_TAIL_SPEED					("toTailSpeed", 			200, 	0, 500								),
	TOP_CUTS						("topCuts", 				28										),
	/*  Top shoulder angle. */
	TOP_SH_ANGLE					("topShAngle", 				90.0										),
	UNITS							("units", 				    EditorConstants.LengthUnit.FT				  ),

	X_FIRST_STRUT					("xFirstStrut", 			0.0, 0, 500				),
	X_SECOND_STRUT					("xSecondStrut", 			60.0, 100, 850			),
	X_TAIL_STOP						("xTailStop", 				10.0, 0, 450			),
	Z_FIRST_STRUT					("zFirstStrut", 			40.0, 0, 60				),
    /* The z axis home coordinate of the machine. */
	Z_HOME							("zHome", 					59.8, 0, 90				),
	Z_SECOND_STRUT					("zSecondStrut", 			40.0, 0, 60             ),
	STRUT_HEIGHT_RANGE				("strutHeightRange",        "Range of machine strut heights",
                                                                28, 27, 35, false       ),

    WARN_IF_IRREGULAR_STRUT         ("warnIfIrregularStrutHeight",
                                                                "Issue a worning if an unusual machine strut height is found.",
                                                                true, false             ),
    WARN_IF_INVALID_FILEPATH        ("warnIfInvalidFilePath",   "Issue a worning if a save file path contains nonstandard"
                                                                    + " characters, or exceeds the older Windows limit of 259 chars.",
                                                                true, false             ),

    DBL_CUT_TOP_Y      		        ("dblCutTopDeltaY",         "topY in double cut dialog.",
                                                                	0.0,  -0.2, 0.2        	 ),
	DBL_CUT_TOP_Z      		        ("dblCutTopDeltaZ",         "topZ in double cut dialog.",
                                                                	0.0,  -0.2, 0.2        	 ),
	DBL_CUT_BOT_Y      		        ("dblCutBotDeltaY",         "botY in double cut dialog.",
                                                                	0.0,  -0.2, 0.2        	 ),
	DBL_CUT_BOT_Z      		        ("dblCutBotDeltaZ",         "botZ in double cut dialog.",
                                                                	0.0,  -0.2, 0.2        	 ),
	ANGEL_WING_CODE_VERSION         ("angelWingMachineCodeVersion",
                                                                "Angel Wing cutting code version.",
                                                                2, 1, 2                 ),


	LAST_BLANK_DIRECTORY            ("lastBlankDir",         "Directory in which last blank was saved",
											                System.getProperty("user.home") ),

	LAST_MSS_DIRECTORY              ("lastMssDir",			"Directory in which last MSS file was saved or read",
											                System.getProperty("user.home") ),
	RAIL_THICKNESS_POINTS           ("railThicknessPoints", "x axis coordinates of locations where rail "
	                                                            + "thickness is measured",
	                                                        "[1.27,2.54,5.08]", 2, true );

	/*
	 * Named palette colors.
	 */
	public static final Color COLOR_TEAL  			= new Color(3, 113, 156);
	public static final Color COLOR_BLACK		 	= new Color(0, 0, 0);
	public static final Color COLOR_CHARCOAL		= new Color(34, 34, 34);
	public static final Color COLOR_DARK_GREY		= new Color(51, 51, 51);
	public static final Color COLOR_GREY			= new Color(85, 85, 85);
	public static final Color COLOR_LIGHT_GREY 		= new Color(153, 153, 153);
	public static final Color COLOR_SILVER			= new Color(204, 204, 204);
	public static final Color COLOR_OFF_WHITE		= new Color(238, 238, 238);
	public static final Color COLOR_WHITE	 	    = new Color(255, 255, 255);


	/**
	 * Returns all Preference constants.
	 * @return all of preference entries in this enum
	 */
    public static PrefKey[] all()
        {
        // The array is cloned so that callers cannot reorder or overwrite the array returned by
        // values().
        return values().clone();
        }

    /**
     *
     * @param value, the name of an enum constant
     * @return corresponding enum constant
     */
	public static PrefKey byName(String value)
	    {
	    // This throws IllegalArgumentException when no constant has exactly this name. Matching is
	    // against constant names such as UNITS, not against store keys such as "units".
	    return valueOf(PrefKey.class, value);
	    }

	/**
	 * Returns the store keys in declaration order. Because some keys are shared, the result can
	 * contain the same key more than once.
	 */
	public static String[] getKeys()
	    {
	    String [] sa = new String[all().length];
	    int i = 0;

	    for(PrefKey ake : all())
	        {
	        sa[i++]  = ake.getKeyName();
	        }

	    return sa;
	    }

	/**
	 * Returns the board line color items
	 * @return outline, stringer and slice color items
	 */
	public static PrefKey[] getColorItems()
			{
			return new PrefKey[]
					{
					BOARD_OUTLINE_COLOR,
					BOARD_STRINGER_COLOR,
					BOARD_SLICE_COLOR

					};
			}

	/**
	 * Convenience method for getting a Color from a preference.
	 * @param p, a preferences object
	 * @param key, a key
	 * @param defaultColor, to be used in case key value is missing
	 * @return a color
	 */
	public static Color colorFromPrefs(Preferences p, String key, Color defaultColor)
			{
			// Colors are stored as the decimal string of Color.getRGB(). A stored value that is
			// not an integer makes parseInt throw NumberFormatException.
			String colorValue = p.get(key, null);
			if(colorValue == null)
				{
				return defaultColor;
				}
			// The single-int Color constructor discards the alpha byte, so colors read back
			// opaque.
			return new Color(Integer.parseInt(colorValue));
			}

    /**
     * Returns the Color for a Preference, with fallback null.
     * @param key, a preferences key
     * @return a color
     */
	public static Color getColor(String key)
			{
			return getColorOr(key, null);
			}

    /**
     * Returns the Color for a Preference, with a fallback.
     * @param key, a preferences key
     * @param fallback, color to use in case there is no key entry,
     * @return a color
     */
	public static Color getColorOr(String key, Color fallback)
			{
			return colorFromPrefs(ShaperApp.preferences, key, fallback);
			}

	public static File getBoardsDirectory()
		{
		// When no boards directory has been stored, this falls back to the process working
		// directory.
		return new File(ShaperApp.preferences.get("boardsDir", System.getProperty("user.dir")));
		}

	/**
	 * Returns the first constant whose key matches, or null when none does. A null key throws
	 * NullPointerException.
	 */
	public static PrefKey findByKey(String key)
	    {
	    PrefKey result = null;
	    for(PrefKey ake: all())
	        {
	        if(key.equals(ake.key))
	            {
	            result = ake;
	            break;
	            }
	        }

	    return result;
	    }

	public static File getLastOpenDirectory()
		{
		String dirName = ShaperApp.preferences.get("lastOpenDir", "");
		// An empty stored value means the directory was never set, so the boards directory is used
		// instead.
		File dir = dirName.isEmpty() ? getBoardsDirectory() : new File(dirName);
		return dir;
		}

	public static File getLastSaveDirectory()
		{
		String dirName = ShaperApp.preferences.get("lastSaveDir", "");
		File dir = dirName.isEmpty() ? getBoardsDirectory() : new File(dirName);
		return dir;
		}

	/**
	 * Units are stored by ordinal, so reordering LengthUnit changes which unit a saved value maps
	 * to. An out-of-range stored int throws ArrayIndexOutOfBoundsException.
	 */
	public static LengthUnit getUnitsPref(String key, LengthUnit defaultValue)
			{
			int intValue = ShaperApp.preferences.getInt(key, defaultValue.ordinal());
			return LengthUnit.getAll()[intValue];
			}

	/**
	 * Writes color into p under key, stored as its RGB value.
	 * @param p, a preferences object
	 * @param key a key
	 * @param color
	 */
	public static void writeColor(Preferences p, String key, Color color)
                {
		p.put(key, String.valueOf(color.getRGB()));
                }


    public static void putColor(String key, Color color)
    	{
    	writeColor(ShaperApp.preferences, key, color);
    	}

	public static void setLastOpenDirectory(String value)
		{
		ShaperApp.preferences.put("lastOpenDir", value);
		}

	public static void setLastSaveDirectory(String value)
		{
		ShaperApp.preferences.put("lastSaveDir", value);
		}

	public static void putUnitsPref(String name, LengthUnit lu)
			{
			ShaperApp.preferences.putInt(name, lu.ordinal());
			}

	private Object defaultValue;
	private Class<?> valueType;
	/**
	 * Items built without a range accept any value from the most negative double upward.
	 */
	private double minValue = -Double.MAX_VALUE;
	private double maxValue = Double.MAX_VALUE;
	private String description = "";
	private String key;
	// Value precision for double arrays
	private int precision = 2;
           /** A fixed preference always resolves to its default value,
            * not to the value held in the preferences store.
            */
	private boolean fixed = false;

	/**
	 * Builds a boolean preference item defined by a key and a default value
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 */
	PrefKey(String key, boolean defaultValue)
	    {
	    this.key = key;
	    this.defaultValue = Boolean.valueOf(defaultValue);
	    this.valueType = boolean.class;
	    }

	/**
	 * Builds a boolean preference item defined by a key, a default value and a fixed flag
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 * @param fixed, if true, the default value is used instead of the stored one
	 */
	PrefKey(String key, boolean defaultValue, boolean fixed)
	    {
	    this.key = key;
	    this.defaultValue = Boolean.valueOf(defaultValue);
	    this.valueType = boolean.class;
	    this.fixed = fixed;
	    }

	/**
	 * Builds a color preference item defined by a key and a default value
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 */
	PrefKey(String key, Color defaultValue)
	    {
	    this.key = key;
	    this.defaultValue = defaultValue;
	    this.valueType = Color.class;
	    }

	/**
	 * Builds a color preference item defined by a key, a default value and a fixed flag
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 * @param fixed, if true, the default value is used instead of the stored one
	 */
	PrefKey(String key, Color defaultValue, boolean fixed)
	    {
	    this.key = key;
	    this.defaultValue = defaultValue;
	    this.valueType = Color.class;
	    this.fixed = fixed;
	    }

	/**
	 * Builds a double preference item defined by a key and a default value
	 * <p>
	 * Default min and max range are set to -Double.MAX_VALUE and Double.MAX_VALUE, respectively
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 */
	PrefKey(String key, double defaultValue)
	    {
	    this.key = key;
	    this.defaultValue = Double.valueOf(defaultValue);
	    this.valueType = double.class;
	    }

	/**
	 * Builds a double preference item defined by a key, a default value and a range
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 * @param min, range minimum
	 * @param max, range maximum
	 */
	PrefKey(String key, double defaultValue, double min, double max)
		    {
		    this.key = key;
		    this.defaultValue = Double.valueOf(defaultValue);
		    this.valueType = double.class;
		    this.minValue = min;
		    this.maxValue = max;
		    }

	/**
	 * Builds an int preference item defined by a key and a default value
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 */
	PrefKey(String key, int defaultValue)
	    {
	    this.key = key;
	    this.defaultValue = Integer.valueOf(defaultValue);
	    this.valueType = int.class;
	    }

	/**
	 * Builds an int preference item defined by a key, a default value, and an integer range,
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 * @param minValue, the value of the range minimum
	 * @param maxValue, the value of the range maximum
	 */
	PrefKey(String key, int defaultValue, int minValue, int maxValue)
		    {
		    this.key = key;
		    this.defaultValue = Integer.valueOf(defaultValue);
		    this.valueType = int.class;
		    this.minValue = minValue;
		    this.maxValue = maxValue;
		    }

	/**
	 * Builds a string preference item defined by a key and a default value
	 * @param key,  the preferences key
	 * @param defaultValue, the string associated with this key

	 */
	PrefKey(String key, String defaultValue)
	    {
	    this.key = key;
	    this.defaultValue = defaultValue;
	    this.valueType = String.class;
	    }

	/**
	 *  Builds a boolean preference item defined by a key, a description and a default value
	 * @param key,  the preferences key
	 * @param description, description of the preference
	 * @param defaultValue, the value associated with this key
	 *
	 */
	PrefKey(String key, String description, boolean defaultValue)
		    {
		    this.key = key;
		    this.defaultValue = Boolean.valueOf(defaultValue);
		    this.valueType = boolean.class;
		    this.description = description;
		    }

	/**
	 *  Builds a boolean preference item defined by a key, a description, a default value and a fixed flag
	 * @param key,  the preferences key
	 * @param description, description of the preference
	 * @param defaultValue, the value associated with this key
	 * @param fixed, if true, the default value is used instead of the stored one
	 *
	 */
	PrefKey(String key, String description, boolean defaultValue, boolean fixed)
		    {
		    this.key = key;
		    this.defaultValue = Boolean.valueOf(defaultValue);
		    this.valueType = boolean.class;
		    this.fixed = fixed;
		    this.description = description;
		    }

	/**
	 *  Builds a double array preference item, whose default value is a JSON array string
	 * @param key,  the preferences key
	 * @param description, description of the preference
	 * @param defaultValue, the value associated with this key
	 * @param digits, precision used when the array is written
	 * @param fixed, if true, the default value is used instead of the stored one
	 *
	 */
	PrefKey(String key, String description, String defaultValue, int digits, boolean fixed)
		    {
		    this.key = key;
		    this.defaultValue = defaultValue;
		    this.valueType = double [].class;
		    this.precision = digits;
		    this.description = description;
		    this.fixed = fixed;
		    }

	/**
	 *  Builds a color preference item defined by a key, a description and a default value
	 * @param key,  the preferences key
	 * @param description, description of the preference
	 * @param defaultValue, the value associated with this key
	 *
	 */
	PrefKey(String key, String description, Color defaultValue)
		    {
		    this.key = key;
		    this.defaultValue = defaultValue;
		    this.valueType = Color.class;
		    this.description = description;
		    }

	/**
	 *  Builds a color preference item defined by a key, a description, a default value and a fixed flag
	 * @param key,  the preferences key
	 * @param description, description of the preference
	 * @param defaultValue, the value associated with this key
	 * @param fixed, if true, the default value is used instead of the stored one
	 *
	 */
	PrefKey(String key, String description, Color defaultValue, boolean fixed)
		    {
		    this.key = key;
		    this.defaultValue = defaultValue;
		    this.valueType = Color.class;
		    this.fixed = fixed;
		    this.description = description;
		    }

	/**
	 * Builds a double preference item defined by a key, a description, a default value and a range
	 * @param key,			the preferences key
	 * @param description, 		description of the preference
	 * @param defaultValue, 	the value associated with this key
	 * @param min, 		the value of the range minimum
	 * @param max, 		the value of the range maximum
	 *
	 */
	PrefKey(String key, String description, double defaultValue, double min, double max)
		    {
		    this.key = key;
		    this.description = description;
		    this.defaultValue = Double.valueOf(defaultValue);
		    this.valueType = double.class;
		    this.minValue = min;
		    this.maxValue = max;
		    }

	/**
	 * Builds an int preference item defined by a key, a description, a default value and a range
	 * @param key, 		the preferences key
	 * @param description, 		description of the preference
	 * @param defaultValue, 	the value associated with this key
	 * @param min, 		the value of the range minimum
	 * @param max, 		the value of the range maximum
	 */
	PrefKey(String key, String description, int defaultValue, int min, int max)
			    {
		        this.key = key;
		        this.description = description;
			    this.defaultValue = Integer.valueOf(defaultValue);
			    this.valueType = int.class;
			    this.minValue = min;
			    this.maxValue = max;
			    }

	/**
	 * Builds an int preference item defined by a key, a description, a default value, a range and a fixed flag
	 * @param key, 			the preferences key
	 * @param description, 		description of the preference
	 * @param defaultValue, 	the value associated with this key
	 * @param min, 		the value of the range minimum
	 * @param max, 		the value of the range maximum
	 * @param fixed, if true, the default value is used instead of the stored one
	 */
	PrefKey(String key, String description, int defaultValue, int min, int max, boolean fixed)
	    {
        this.key = key;
        this.description = description;
        this.defaultValue = Integer.valueOf(defaultValue);
        this.fixed = fixed;
        this.valueType = int.class;
        this.minValue = min;
        this.maxValue = max;
	    }

	/**
	 *  Builds a string preference item defined by a key, a description and a default value
	 * @param key,  the preferences key
	 * @param description, description of the preference
	 * @param defaultValue, the value associated with this key
	 *
	 */
	PrefKey(String key, String description, String defaultValue)
		    {
		    this.key = key;
		    this.defaultValue = defaultValue;
		    this.valueType = String.class;
		    this.description = description;
		    }

	/**
	 *  Builds a preference item defined by a key and a default length unit
	 * @param key,  the preferences key
	 * @param defaultValue, the value associated with this key
	 *
	 */
	PrefKey(String key,  LengthUnit defaultValue)
	    {
	    this.key = key;
	    this.defaultValue = defaultValue;
	    this.valueType = LengthUnit.class;
	    }


	/**
	 *
	 * Reads current double preference value for this key, or the fixed value.
	 * <p>
	 * If this item is fixed, the default value is returned.
	 * @param	prefs, Conventional preferences node
	 * @return  The double value
	 */
    public double readDouble(Preferences prefs)
		{
		if(getValueType() != double.class)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
		                                        + key + " to double");
		    }
		// For a fixed item this returns the default without reading prefs.
		return (double)resolveValue(prefs);
		}

    /**
     *
     * Reads current boolean preference value for this key, or the fixed value.
     * @param	prefs, Conventional preferences node
     * @return  The boolean value
     */
    public boolean readBoolean(Preferences prefs)
		{
		if(getValueType() != boolean.class)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
		                                        + key + " to boolean");
		    }
		boolean bSetting =  (boolean)resolveValue(prefs);

	    // The resolved value is only the fallback here, so a stored boolean wins even when the
	    // item is fixed. readColor and readDouble do not behave this way.
	    return prefs.getBoolean(key, bSetting);
		}

    public String getKey()
        {
        // Returns a copy, so callers cannot rely on reference identity with the enum's own key.
        return new String(key);
        }

    /**
     *
     * Reads current Color preference value for this key, or the fixed value.
     * <p>
     * If this item is fixed, the default value is returned.
     * @param	prefs, Conventional preferences node
     * @return  The color value
     */
    public Color readColor(Preferences prefs)
    	{
    	if(getValueType() != Color.class)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
		                                        + key + " to color");
		    }
		return (Color)resolveValue(prefs);
    	}

    public boolean getDefaultBoolean()
    	{
    	if(!(defaultValue instanceof Boolean))
    	{
    	throw new IllegalArgumentException("Cannot get preference "
    	+ "\"" + key + "\"" + " as boolean");
    	}
    	return (boolean)defaultValue;
    	}

    public Color getDefaultColor()
    	{
    	if(!(defaultValue instanceof Color))
    	{
    	throw new IllegalArgumentException("Cannot get preference "
    	+ "\"" + key + "\"" + " as color");
    	}
    	return (Color)defaultValue;
    	}

    /**
     * Returns the double default of a preference value
     * @return A double
     */
    public double getDefaultDouble()
		{
    	if(!(defaultValue instanceof Double))
	    	{
    		throw new IllegalArgumentException("Cannot get preference "
    				+ "\"" + key + "\"" + " as double");
	    	}
		return (double)defaultValue;
		}

   /**
    * Returns the int default of a preference value
    * @return An int
    */
   public int getDefaultInt()
	    {
	   	if(!(defaultValue instanceof Integer))
	   		{
	    	throw new IllegalArgumentException("Cannot get preference "
	    									   + "\"" + key + "\"" + " as int");
	    	}

	    return (int)defaultValue;
		}

   /**
    * Returns the String default of a preference value
    * @return A String
    */
  public String getDefaultString()
	   {
	   	if(!(defaultValue instanceof String))
	   		{
	    	throw new IllegalArgumentException("Cannot get preference "
	    									   + "\"" + key + "\"" + " as String");
	    	}

	    return (String)defaultValue;
		}

   public Object getDefault()
	   {
	   return defaultValue;
	   }

	public String getDescription()
	    {
	    return new String(description);
	    }

    /**
     * Gets a double  preference value, if its type is indeed double, without
     * regard to fixed state
     *
     * @param prefs,   the Preferences store
     * @return          the double value
     */
   public double readDoubleWithDefault(Preferences prefs)
		{
		if(getValueType() != double.class)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
		                                        + key + " to double");
		    }
		double dSetting = getDefaultDouble();

		// This ignores the fixed flag. A stored value replaces the default, and a stored value
		// that cannot be parsed falls back to the default.
		return prefs.getDouble(key, dSetting);
		}

    /**
     * Gets a double array preference value, if its type is indeed double[].
     *
     * @param prefs, the Preferences store
     * @return A double array
     */
    public double [] readDoubleArray(Preferences prefs)
    	{
    	double[] ret = null;

    	if(getValueType() != double[].class)
		    {
		    throw new IllegalArgumentException("Preference "
		                                        + key + " is not a double array");
		    }

    	try
		    {
	    	// This ignores the fixed flag, and the stored JSON string is read in place of the
	    	// default whenever one is present.
	    	ret =  JsonUtils.parseDoubleArray(prefs.get(key, (String)defaultValue));
		    }
    	catch (ParseException e)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
                + key + " to double []");
		    }

    	return ret;
    	}

    /**
     * Parses the default value of a double array preference
     * @param prefs
     * @return A double array
     */
    public double [] parseDefaultDoubles(Preferences prefs)
    	{
    	double [] da = null;
    	try
		    {
		    da = JsonUtils.parseDoubleArray((String) defaultValue);
		    }
    	catch (ParseException pe)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
                    + key + " to double []");
            }

    	return da;
    	}

   /**
    * Gets an int preference value, if its type is indeed int,  without
    * regard to fixed state
    *
    * @param prefs,   the Preferences store
    * @return          the int value
    */
    public int readInt(Preferences prefs)
		{
		// This ignores the fixed flag. The range is not applied, so an out-of-range stored int is
		// returned as is.
		int nSetting = 0;

		if(getValueType() != int.class)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
		                                        + key + " to int");
		    }
		    nSetting = getDefaultInt();

		return prefs.getInt(key, nSetting);
		}

    /**
     * Gets the maximum allowable value for this preference setting
     * @return
     */
    public double getMax()
	    {
	    return maxValue;
	    }

	/**
	 * Gets the minimum allowable value for this preference setting
	 * @return
	 */
	public double getMin()
	    {
	    return minValue;
	    }

	/**
	 * Reads a String preference value.
	 * @param prefs, the store preference
	 * @return
	 */
    public String readString(Preferences prefs)
		{
    	if(getValueType() != String.class)
		    {
		    throw new IllegalArgumentException("Can't convert preference "
		                                        + key + " to string");
		    }

	    // String items are read directly and are never routed through resolveValue.
	    return prefs.get(key, (String)defaultValue);
		}

    public Class<?> getValueType()
	    {
	    return valueType;
	    }

    /**
     * Gets an array holding minimum and maximum allowable values.
     * @return [0]: min; [1]: max.
     */
    public double [] getRange()
        {
        return new double[]{minValue, maxValue};
        }

	/**
	 * Reports if a value is within a preference setting's range.
	 * @return true, iff a value is in range
	 */
    public boolean isInRange(double test)
        {
        boolean inRange = true;
        double [] range = getRange();
        // Both ends are inclusive, so a value equal to min or max counts as in range.
        if(test < range[0] || test > range[1])
            {
            inRange = false;
            }

        return inRange;
        }

    /**
     * Encapsulation of the logic for deciding which of a stored preference
     * or a fixed value is correct for a given preference setting.
     *
     * @param prefs
     */
    private Object resolveValue(Preferences prefs)
	    {
		// Types not handled below, such as String, double[] and LengthUnit, resolve to the default
		// after logging.
		Object retValue = defaultValue;

		if(fixed)
			{
			return retValue;
			}

	    if(valueType == int.class)
		   {
		   int nSetting = getDefaultInt();

		   nSetting = prefs.getInt(key, nSetting);
		   retValue = Integer.valueOf(nSetting);
		   }
	   else if(valueType == boolean.class)
		   {
		   boolean bSetting = getDefaultBoolean();

		   bSetting = prefs.getBoolean(key, bSetting);
		   retValue = Boolean.valueOf(bSetting);
		   }
	   else if(valueType == double.class)
		   {
		   double dSetting = getDefaultDouble();
           dSetting = prefs.getDouble(key, dSetting);
           retValue = Double.valueOf(dSetting);
		   }
	   else if(valueType == Color.class)
	       {
	       // The default is converted to its RGB string so that a missing key and a stored key
	       // parse the same way.
	       String restore = String.valueOf(((Color)defaultValue).getRGB());
	       String sSetting = prefs.get(key, restore);
	       retValue = new Color(Integer.parseInt(sSetting));
	       }
    	else
		   {
		   ShaperApp.logger.severe("Unsupported type in AkuPrefsEnum::get() :" + valueType);
		   }

    	return retValue;
    	}

	public boolean isReadOnly()
	    {
	    return false;
	    }

	public boolean isHiddenSetting()
	    {
	    boolean hidingIsBeingOmitted = false;

	    if(isReadOnly())
	        {
	        }

	    return hidingIsBeingOmitted;
	    }


	public boolean isWithinBounds(double value)
	    {
	    return (value >= minValue) && (value <= maxValue);
	    }

	public String getKeyName()
	    {
	    return key;
	    }

	public void reset()
	    {
	    }


    /**
     * The object must match the item's value type, e.g. an Integer for an int item. A wrong type
     * becomes an IllegalArgumentException. LengthUnit items are rejected as unsupported. No range
     * check is made here.
     */
    public void save(Preferences prefs , Object object)
		{
		Class<?> type = getValueType();
		double [] da = null;
		try
			{
			if (type.equals(String.class))
				{
				prefs.put(key, (String) object);
				}
			else if (type.equals(Double.class) || type.equals(double.class))
				{
				double d = ((Double) object).doubleValue();

				prefs.putDouble(key, d);
				}
			else if (type.equals(int.class))
				{
				int i = ((Integer) object).intValue();
				prefs.putInt(key, i);
				}
			else if (type.equals(Integer.class))
				{
				int i = ((Integer) object).intValue();
				prefs.putInt(key, i);
				}
			else if (type.equals(Float.class))
				{
				float f = ((Float) object).floatValue();
				prefs.putFloat(key, f);
				}
			else if (type.equals(boolean.class))
			    {
			    boolean bSetting = ((Boolean)object).booleanValue();
			    prefs.putBoolean(key, bSetting);
			    }
			else if (type.equals(Boolean.class))
			    {
				boolean bSetting = ((Boolean)object).booleanValue();
				prefs.putBoolean(key, bSetting);
			    }
			else if (type.equals(Color.class))
			    {
			    Color c = (Color)object;
			    String cString = String.valueOf(c.getRGB());

	            prefs.put(key, cString);
			    }
			else if (type.equals(double [].class))
				{
				if(!(object instanceof double []))
				    {
				    throw new IllegalArgumentException ("Wrong argument  type \" set double []"
				                                          + " AkuPrefsEnum::set");
				    }

				da = (double [])object;
				// The array is stored as a JSON string rounded to this item's precision, e.g. 2
				// digits turns 1.2700 into 1.27.
				String value =  JsonUtils.formatArray(da, precision);

				prefs.put(key, value);
				}
			else
				{
				throw new IllegalArgumentException("Unsupported type \""
				+ type.getName() + "\" in AkukPrefsEnum" + "::set");
				}
			}
		catch (ClassCastException e)
			{
			throw new IllegalArgumentException("ClassCastException in AkukPrefsEnum" + "::set");
			}
		}

	@Override
	public String toString()
	    {
	    return key;
	    }
	}
