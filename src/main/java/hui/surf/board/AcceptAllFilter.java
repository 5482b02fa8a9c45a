package hui.surf.board;

import hui.surf.board.format.BoardFormat;

import java.io.File;

/**
 * Use this filter to allow the dialog to show unclaimed files.
 */
public class AcceptAllFilter extends BoardFileFilter {

  public AcceptAllFilter()  {
    super();
  }

  /**
   * The format is ignored, so getFormat() returns null.
   */
  public AcceptAllFilter(BoardFormat fmt) {
    super();
  }

  @Override
  public boolean accept (File f) {
    return true;
  }

}
