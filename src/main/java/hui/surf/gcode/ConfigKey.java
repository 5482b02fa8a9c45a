/*
 * Each setting usable in the shaper's properties is an enum constant that carries its own text
 * key. getKey returns that key. parse looks a constant up by its Java name, not by the text key.
 * Declaration order is kept, and getValues hands it out as a separate array.
 */
package hui.surf.gcode;

import java.util.HashSet;
import java.util.Set;

/**
 * Enumeration of available configuration keys usable in our properties.  
 * Having a formalized set of keys makes it much easier to reason about our property handling
 */
public enum ConfigKey {

	// profile keys
	LENGTH 			       ("length"),
	CHECKSUM 	           ("checksum"),
    PASSWORD               ("password"),
	FINS 			       ("fins"),
	FIN_TYPE 		       ("fin-type"),
	CURVE_LENGTH	       ("curve-length"),
	THICKNESS 		       ("thickness"),
	WIDTH 			       ("width"),
	NOSE_ROCKER 	       ("nose-rocker"),
	NOSE_ROCKER_ONE_FOOT   ("nose-rocker-one-foot"),
	TAIL_ROCKER 	       ("tail-rocker"),
	TAIL_ROCKER_ONE_FOOT   ("tail-rocker-one-foot"),
	
    // board meta
	VERSION 			   ("version"),
	NAME 			       ("name"),
	AUTHOR 			       ("author"),
	DESCRIPTION 	       ("description"),
	RIDER                  ("rider"),

	MODEL_NAME 			   ("model-name"),
	COMMENTS 			   ("comments"),
	BLANK_FILE			   ("blank-file"),
	
    // Machine & Cutter settings
	MACHINE_VERSION 	   ("machine-version"),
	MACHINE_OUTPUT_FOLDER  ("machine-output-folder"),
	AKU_BIRD_BOARD_ID      ("aku-bird-model-id"),
	AKU_BIRD_MODEL_ID 	   ("aku-bird-board-id"),
	AKU_BIRD_LAST_UPDATE   ("aku-bird-last-update"),
	
	TOP_CUTS		       ("top-cuts"),
	BOTTOM_CUTS		       ("bottom-cuts"), 
	RAIL_CUTS		       ("rail-cuts"), 
	CUTTER_DIAMETER 	   ("cutter-diameter"), 
	CUTTER_THICKNESS 	   ("cutter-thickness"), 

    BLANK_PIVOT		   ("blank-pivot"), 
    BOARD_PVIOT		   ("board-pivot"), 
    MAX_ANGLE		   ("max-angle"), 
    NOSE_MARGIN		   ("nose-margin"), 
    TAIL_MARGIN		   ("tail-margin"), 
    NOSE_LENGTH		   ("nose-length"), 
    TAIL_LENGTH		   ("tail-length"), 
		
    DELTA_X_NOSE 	   ("delta-x-nose"),
    DELTA_X_TAIL 	   ("delta-x-tail"),
    DELTA_X_MIDDLE     ("delta-x-middle"),

    TO_TAIL_SPEED 	   ("to-tail-speed"),
    STRINGER_SPEED     ("stringer-speed"),
    STRINGER_SPEED_BOT ("stringer-speed_bot"),
    REGULAR_SPEED 	   ("regular-speed"),
    RAIL_SPEED 		   ("rail-speed"),
    
    // cut angles
    TOP_SHOULDER_ANGLE     ("top-shoulder-angle"),
    BOT_RAIL_ANGLE         ("bot-rail-angle"),
    RAIL_START_ANGLE       ("rail-start-angle"),
    TOP_SHOULDER_CUTS      ("top_shoulder-cuts"),
    BOT_RAIL_CUTS          ("bot-rail-cuts"),
    STRUT1                 ("strut1"),
    STRUT2                 ("strut2"),
    
    CUTTERS_START_POS      ("cutter-start-pos"),
    BLANK_TAIL_POS         ("blank-tail-pos"),
    BOARD_START_POS        ("board-start-pos"),
   
    SHOW_ORIGINAL_BOARD     ("show-original-board"),
    NOSE_ANGEL_WINGS        ("nose-angel-wings"),
    TAIL_ANGEL_WINGS        ("tail-angel-wings"),
    
    // actuators
    FIRST_ACTUATOR_X       ("first-actuator-x"),
    SECOND_ACTUATOR_X      ("second-actuator-x"),
    THIRD_ACTUATOR_X       ("third-actuator-x"),
    
    // double cut stringer    
    DOUBLE_CUT_STRINGER    ("double-cut-stringer"),
    DBL_CUT_TOP_Y          ("dbl-cut-top-y"),
    DBL_CUT_TOP_Z          ("dbl-cut-top-z"),
    DBL_CUT_BOT_Y          ("dbl-cut-bot-y"),
    DBL_CUT_BOT_Z          ("dbl-cut-bot-z"),
    
    AW_ANGLE               ("aw-angle"),
    AW_DIST                ("aw-dist"),

    BOT_STRINGER_EXTRA_Z   ("bot-stringer-extra-z"),
    SAFETY_ANGLE           ("safety-angle"),
       
	CONTROLLER 			   ("controller"),
	
	OUTlINE		 		   ("outline"),
	BOTTOM_PROFILE		   ("bottom-profile"),
	TOP_PROFILE			   ("top-profile"),
	SLICES				   ("slices"),
	
	SECURITY_LEVEL         ("security-level"),
	CURRENT_UNITS          ("current-units"),
    
	UNUSED				   ("unused");
	
	/**
	 * The text form of this setting, fixed once by the constructor and never reassigned, for
	 * example "cutter-diameter" for CUTTER_DIAMETER.
	 */
	private String key;
    private Set keys = new HashSet();
    
    // answers a copy of all keys in declaration order
    public static ConfigKey[] getValues(){
        // The returned array is separate from the enum's own, so a caller may sort or overwrite it
        // without changing what later calls return.
        return ConfigKey.values().clone();
    }    
	/**
	 * Enum.valueOf matches the constant's declared name exactly, so parse("CUTTER_DIAMETER")
	 * answers CUTTER_DIAMETER while parse("cutter-diameter") throws IllegalArgumentException; a
	 * null argument throws NullPointerException.
	 */
	public static ConfigKey parse(String key){
		return Enum.valueOf(ConfigKey.class, key);
	}

	/**
	 * Runs once per constant during class initialisation, receiving the string written in that
	 * constant's declaration.
	 */
	ConfigKey(String anotherKey){
        if(keys.contains(anotherKey))
            throw new IllegalArgumentException("Illegal Duplicate Key \"" + anotherKey + "\"");
        
        keys.add(anotherKey);
        this.key = anotherKey;
	}
    
    /**
     * A fresh String equal to the key is built on every call, so callers must compare keys with
     * equals rather than ==.
     */
    public String getKey(){
        return new String(this.key);
    }
}
