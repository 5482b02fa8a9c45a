package hui.surf.board;

import hui.surf.board.format.BoardFormat;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.settings.BoardSettings;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains the file options the user set when saving a file. This includes
 * a reference to the file along with the format the file is rendered to. */
public class Options {
  private File file;
  private BoardFormat format;

  /** Create options for the specified file. The format will be inferred from
   * the file. */
  public Options (File f) {
    this(f, null);
  }

  /** Create options for the specified file and format. */
  public Options (File f, BoardFormat fmt) {
    file = f;
    format = fmt;
  }
  
  public File getFile() {
    return file;
  }


  /**
   * Infers the format from the file on first use and caches it, so later calls return the same
   * instance.
   */
  public BoardFormat getFormat() {
    // User didn't choose a format, so synthesize one
    if (format == null) {
      format = BoardFormat.formatFor(file);
    }
    return format;
  }


  /**
   * Builds a new loader on every call.
   */
  public BoardReader createLoader() {
	  return getFormat().createLoader();
  }

  public String getPath() {
        return file.getAbsolutePath();
    }

  public File getParentDir() {
    return file.getParentFile();
  }



  public boolean exists() {
    return file.exists();
  }


  /** Actually load from the file.
   */
  public Board load() throws BadBoardException, IOException {
	  
	Board board =  null;  
    InputStream is = null;
    Object bogusDesc = null;
    // A name the formats do not know (.dxf) has no format and no reader.
    if (getFormat() == null) {
      throw new BadBoardException("No board format reads " + file.getName());
    }
    
    try {
      is = new FileInputStream(file);
      // The stream is closed in finally, whether reading succeeds or throws.
      board = getFormat().createLoader().read(is);
      // A loader may return null. finishLoading runs only on a loaded board, and null is returned to
      // the caller as is.
      if (board != null) {
    	  board.finishLoading();
      }
    }catch (IOException e) {
    	throw e;
    } finally {
      if (is != null) {
        is.close();
      }
    }
    return board;
  }


  /** Save the current surface to the specified file.
   */
  public void save (Board board) throws IOException{
    // Figure out what settings to apply; a format that cannot be written leaves the file as it is
    BoardSettings settings = getFormat() == null ? null : getFormat().createSettings();
    if (settings == null) {
      throw new IOException("Boards cannot be saved in the format of " + file.getName());
    }
    // Grab a good stream
    OutputStream os = new FileOutputStream(file);
    try {
      settings.write(board, os);
    } finally {
      os.close();
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // This reads the field, not getFormat(); when no format is set yet, only the file is shown.
    builder
        .append((format == null ? "" : format.getTypeName() + " ") + file.toString());
    return builder.toString();
  }

}
