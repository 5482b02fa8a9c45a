package hui.surf.board;

import hui.surf.board.format.BoardFormat;
import hui.surf.board.format.BrdBoardFormat;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Filter used to determine which files to display in a JFileChooser.
 */
public class BoardFileFilter extends FileFilter implements FilenameFilter {

  /** The format this filter will accept */
  protected BoardFormat format;
  protected FileConstants filter;

  /** Creates a filter for the given format. */
  public BoardFileFilter (BoardFormat fmt) {
    this.format = fmt;
    this.filter = new FileConstants(format.getDisplayName(), format.getExtension());
  }

  public BoardFileFilter ()  {
    this.format = null;
    // Without a format the filter falls back to the Aku extensions brx, brd and asc, and
    // getFormat() returns null.
    this.filter = new FileConstants();
  }

  /** Returns filters for all supported formats. */
  public static Vector<BoardFileFilter> allFormats () {
    Vector<BoardFileFilter> list = new Vector<BoardFileFilter>();
    list.add (new BrdBoardFormat().getFileFilter());
    return list;
  }

  /**
   * The default is the accept-all filter, which carries no format.
   */
  public static BoardFileFilter defaultFilter() {
    return new AcceptAllFilter();
  }



  /** Get the format this filter will accept. */
  public BoardFormat getFormat () {
    return format;
  }


  /** Check whether the specified file extension matches one of the accepted filters. */
  @Override
  public boolean accept (File f) {
	  return filter.accept(f);
  }

  /** Return the description string for the filter. */
  @Override
  public String getDescription () {
    return filter.getDescription();
  }


	/**
	 * The FilenameFilter entry point rebuilds the File, so directories and extensions follow the
	 * same rule as accept(File).
	 */
	@Override
	public boolean accept(File dir, String name) {
		return accept(new File(dir, name));
	}
}
