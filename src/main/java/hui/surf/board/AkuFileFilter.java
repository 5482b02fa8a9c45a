/*
 * Accepts a file name when it ends with any export suffix of the four Aku Shaper board types;
 * those suffixes are collected once, in the constructor.
 */
package hui.surf.board;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class AkuFileFilter implements FilenameFilter {

	String[] extensions;

	public AkuFileFilter() {
		ArrayList<String> extensionList = new ArrayList<String>();

		BoardType[] brdTypes = { BoardType.AKUBRD, BoardType.AKUBRDASCII,
				BoardType.AKUBRX, BoardType.AKUBRDXML };

		for (BoardType boardType : brdTypes) {
			String[] suffixes = boardType.getExportSuffixes();
			for (String suffix : suffixes) {
				extensionList.add(suffix);
			}
		}

		extensions = extensionList.toArray(new String[0]);
	}

	@Override
	public boolean accept(File dir, String name) {
		boolean ret = false;
		for (String extension : extensions) {
			// The suffix test is case-sensitive and has no dot, so "x.BRD" fails while "xbrd"
			// passes.
			if (name.endsWith(extension)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
