/*
 * Static shortcuts to BoardType's suffix getters. The primary forms take index 0, which always
 * exists because BoardType never stores an empty suffix array.
 */
package hui.surf.board;

public class BoardTypeLabels {

	public static String primarySuffix(BoardType aType) {
		return suffixes(aType)[0];
	}

	/**
	 * Return suffixes for a boardType
	 */
	public static String[] suffixes(BoardType aType) {
		return aType.getSuffixes();
	}

	public static String primaryExportSuffix(BoardType aType) {
		return exportSuffixes(aType)[0];
	}

	public static String[] exportSuffixes(BoardType aType) {
		return aType.getExportSuffixes();
	}
	
}
