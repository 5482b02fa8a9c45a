package hui.surf.gcode;

import hui.surf.bezier.ContourException;
import hui.surf.machine.CsvOptions;

public class WriterFactory {

  /**
   * Creates an output writer from the supplied options: a Slicer unless continuous or ordered
   * output, flip assist notches or fin cuts are requested, otherwise a Sweeper, which adds them.
   * 
   * @param options Output options
   * @return Completed file writer object
   */
  public static CodeSink create(CsvOptions options) throws ContourException {
    CodeSink writer = null;

    // Offset by half the width.
    options.setOffset(-1.0 * options.getReverseMachine().getWidth() / 2.0);

    // Overrides any cut depth already in the options.
    options.setCutDepth(0.250);
    
    // Select a writer based on the options.
    if (! options.isContinuous() && ! options.isOrdered() && ! options.isFlipAssist() && ! options.hasFins()) {
    	writer = new Slicer(options);
    }
    else {
    	writer = new Sweeper(options);
    }
    
    return writer;
  }
  
}
