/*
 * Chooses a BoardFormat from a file name, compared in lower case against each type's export suffix
 * in a fixed order. A DXF name yields null, so callers must handle a missing format. Any other
 * name is passed to BoardFormatDetector, which picks the format from the file's first line.
 */
package hui.surf.board.format;

import hui.surf.board.BoardType;
import hui.surf.board.BoardTypeLabels;

import java.io.File;

public class BoardFormatFactory
{

	public static BoardFormat fromFile(File f) {
		BoardFormat detected;
		String name = f.getName().toLowerCase(); // knock out case sensitivity

		if (name.endsWith(BoardTypeLabels.primaryExportSuffix(BoardType.SHAPE3D))) {
			detected = new Shape3dBoardFormat();
		} else if (name.endsWith(BoardTypeLabels.primaryExportSuffix(BoardType.SHAPE3DX))) {
			detected = new Shape3dxBoardFormat();
		} else if (name.endsWith(BoardTypeLabels.primaryExportSuffix(BoardType.SRF))) {
			detected = new DsdBoardFormat();
		} else if (name.endsWith(BoardTypeLabels.primaryExportSuffix(BoardType.DXF))) {
			detected = null;
		} else if (name.endsWith(BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRX))) {
			detected = new BrxBoardFormat();
		} else {
			detected = BoardFormatDetector.detectFormat(f);
		}

		return detected;
	}
}
