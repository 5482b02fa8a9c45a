/*
 * Implements GCodeWriter as a stub. Every write, move and cut call is ignored, and the format
 * methods and getOutput return a fixed comma whatever their arguments. getLineCount reports the
 * startProgram counter.
 */
package hui.surf.gcode;

/**
 * Writer that produces no output; it only counts calls to startProgram.
 */
public class CsvSink implements GCodeWriter {

  private static final String COLUMN_SEPARATOR = ",";
  private static final String ROW_SEPARATOR = ",";

  /**
   * Only startProgram increments this and only getLineCount reads it, so the value counts program
   * starts, not written lines.
   */
  private int count = 0;

  @Override
  public void close() {
    
  }

  @Override
  public void flush() {
    
  }

  @Override
  public String getOutput() {
    return ROW_SEPARATOR;
  }

  @Override
  public void endProgram() {
    
  }

  @Override
  public String formatPosition(double x, double y, double z) {
    // The three coordinates are ignored and the column separator is returned.
    return COLUMN_SEPARATOR;
  }

  @Override
  public String formatPoint(double[] point) {
    return COLUMN_SEPARATOR;
  }

  @Override
  public void startProgram() {
    count++;
  }

  @Override
  public int getLineCount() {
    return count;
  }

  @Override
  public void writeComment(String string) {
    
  }

  @Override
  public void moveTo(double deltaX, double deltaY, double deltaZ) {
    
  }

  @Override
  public void setFeedRate(int feedRate) {
    
  }

  @Override
  public void setSpeed(int spindlePower) {
    
  }

  @Override
  public void writeLine(String line) {
    
  }

  @Override
  public void writeRaw(String string) {
    
  }

  @Override
  public void writeHeader(String string) {
    
  }

  @Override
  public void cutTo(double deltaX, double deltaY, double deltaZ) {
    
  }

  @Override
  public void rapidTo(double[] toPosition) {
    
  }
}
