package app.geometry;

/** An exception thrown by geometry classes. */
public class GeometryException extends RuntimeException {
  /** Default constructor. */
  public GeometryException ( ) {
    // Leaves the message null, so only the type tells the cause.
    super();
  }

  /**
   *  Construct exception with a specified message.
   *  @param s The exception message
   */
  public GeometryException ( String s ) {
    // The message is passed through unchanged to the runtime exception.
    super(s);
  }
}
