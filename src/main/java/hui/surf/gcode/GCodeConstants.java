package hui.surf.gcode;

/**
 * Constants used in multiple places, generally related to GCode generation.
 */
public interface GCodeConstants {
    /** Commands that start with a "G". */
    public static final String G_PREFIX = "G";
    /** Token to signal rapid positioning move. */
    public static final String RAPID_MOVE = "G0";
    /** Token to signal linear move. */
    public static final String LINEAR_MOVE = "G1";
    /** Switch into inches for coordinate system.    */
    public static final String UNITS_INCH = "G20"; 
    /** Switch into millimeters for coordinate system.    */
    public static final String UNITS_MM = "G21";   
    /** Pause flow of gcode file execution, then restart on receiving user feedback. */
    public static final String OPTIONAL_STOP = "M00";
    /** Commands that start with a "M". */
    public static final String M_PREFIX = "M";
    /** Stops/ends program control system until it is restarted. */
    public static final String PROGRAM_END = "M2";   
    /** Turns on spindle at selected RPMs, believed to be clockwise rotation. */
    public static final String SPINDLE_CW = "M3";
    /** Turns on spindle at selected RPMs, believed to be counter-clockwise rotation. */
    public static final String SPINDLE_CCW = "M4";    
    /** Turns spindle off or disabled. */
    public static final String SPINDLE_OFF = "M5";       
    /** Waits until user notifies system that new tool has been installed. */
    public static final String TOOL_CHANGE = "M6";    
    /** Turns on clamp. */
    public static final String CLAMP_ON = "M10";
    /** Resets machine axis motion without restarting control program or machine. */
    public static final String PROGRAM_REWIND = "M30";
    /** Commands that are modal for feed rates. */
    public static final String FEED_PREFIX = "F";
    /** Space or blank between tokens. */
    public static final String SPACE = " "; 
    /** Commands that specific operations along the X axis. */
    public static final String X_AXIS = "X"; 
    /** Commands that specific operations along the Y axis. */
    public static final String Y_AXIS = "Y"; 
    /** Commands that specific operations above/below the horizontal. */
    public static final String Z_AXIS = "Z";     
    /** Default Buffer size for conceptual buffer allocated against gcode emission total.    */
    public static final int BUFFER_SIZE = 256;
    /** Prefix for comment lines in generated Gcode.    */
    public static final String COMMENT_CHAR = ";"; 
    
    
}
