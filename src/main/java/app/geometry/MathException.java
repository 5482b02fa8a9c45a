package app.geometry;

/**
 * General exception for math-related issues.
 */
public class MathException extends RuntimeException {
    /**
     * Unchecked, so callers are not forced to declare or catch it.
     */
    public MathException() {
    }

    public MathException(String message) {
        super(message);
    }
}
