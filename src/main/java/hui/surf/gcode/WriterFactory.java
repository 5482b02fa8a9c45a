package hui.surf.gcode;

import hui.surf.bezier.ContourException;
import hui.surf.machine.CsvOptions;

public class WriterFactory {

  /**
   * Creates an output writer from the supplied options: a Slicer unless continuous or ordered
   * output is requested, otherwise a Sweeper.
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
    if (! options.isContinuous() && ! options.isOrdered()) {
    	writer = new Slicer(options);
    }
    else {
    	writer = new Sweeper(options);
    }
    
    return writer;
  }
  
}
