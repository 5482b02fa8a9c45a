package hui.surf.gcode;

/**
 * Does nothing. 
 */
public class NoOpListener implements CutStep {

  /**
   * Writes nothing, leaving the sink untouched.
   */
  @Override
  public void writeGcode(GCodeWriter sink) {
    // Do nothing.
  }
}
