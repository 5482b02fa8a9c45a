/*
 * Accepts file names that end with AKUBRD's export suffixes, which in practice means only "brd".
 * The list is built once and scanned for each name.
 */
package hui.surf.board;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class BrdExtensionFilter implements FilenameFilter {

  String[] suffixes;
  
  
  
public BrdExtensionFilter() {
	  
		ArrayList<String> suffixList = new ArrayList<String>();

		BoardType[] brdTypes = { BoardType.AKUBRD};

		for (BoardType boardType : brdTypes) {
			String[] suffixes = boardType.getExportSuffixes();
			for (String suffix : suffixes) {
				suffixList.add(suffix);
			}
		}

		// Here "suffixes" is the field; inside the loop, the local array of the same name hid it.
		suffixes = suffixList.toArray(new String[0]);

}

  
  
  @Override
  public boolean accept(File dir, String name) {
    boolean ret = false;
    for (String suffix : suffixes) {
    	if (name.endsWith(suffix)) {
    		ret = true;
    		break;
    	}
    }
    return ret;
  }
}
