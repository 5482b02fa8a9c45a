package app.geometry;

/**
 *  An exception thrown by vector or matrix classes when sizes or
 *  orientations are incorrect.
 */
public class DimensionException extends RuntimeException {
  /** Default constructor. */
  public DimensionException ( ) {
    // Leaves the message null, so callers learn only the exception type.
    super();
  }

  /**
   *  Construct exception with given message.
   *  @param s Message to print.
   */
  public DimensionException ( String s ) {
    // The message is passed through unchanged to the runtime exception.
    super(s);
  }
}
