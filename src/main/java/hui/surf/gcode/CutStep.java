package hui.surf.gcode;

/**
 * Implemented by classes generating sequenced step of Gcode 
 * processing involved in cutting both rails and fin notches, etc.
 */
public interface CutStep {
    
    /** Flag indicating you want to turn cutter off or disabled it.    */
    public static final int MODE_OFF = 0;
    
    /** Flag indicating you want to turn cutter on or enable it. */
    public static final int MODE_ON = 1;
    
    /** Flag indicating you want to modify both cutter state and speed. */
    public static final int MODE_BOTH = 2;

    /** Defined to support lists of operations to perform to make up cut. */
    public void writeGcode(final GCodeWriter writer);

}
