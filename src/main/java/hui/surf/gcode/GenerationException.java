package hui.surf.gcode;

/**
 * Used to report problems we run into during Gcode generation.
 */
public class GenerationException extends Exception {

    /**
     * Required to clean up compiler warnings.    
     */
    private static final long serialVersionUID = 1L;

    /** Constructor.  You must supply a message. */
    public GenerationException(String message) {
        // The message is required so every generation failure reports its cause in text.
        super(message);
    }

    /** Constructor with chained exception. */
    public GenerationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
