package hui.surf.board;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter which accepts all files.
 */
public class AllFilesFilter extends FileFilter {

  /**
   * Fixed label shown in the chooser's list of filters.
   */
  private String description = "All files";

  @Override
  public boolean accept(File f) {
    // Return everything.
    return true;
  }

  @Override
  public String getDescription() {
    return description;
  }
}
