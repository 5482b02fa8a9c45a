/*
 * Writes boards and board parts with BoardFile and reads them back. The tests cover the Launcher's
 * conversion of a .brd into a .brx beside it, a conversion refused when source and target are the
 * same file, round trips of the outline, profile and slice files, and a board serialized with Java
 * object streams and read by BoardReader.loadBinary. Each test builds its board with the board
 * helper, a default board named "Gun" with a 4.0 cutter diameter.
 */
package hui.surf.gcode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launcher's conversion to the secure format, the outline/profile/slice files and the binary
 * board file.
 */
class BoardFileTest {

	@TempDir
	File dir;

	static Board board() throws IOException {
		Board b = new Board();
		b.setName("Gun");
		b.setCutterDiameter(4.0);
		return b;
	}

	@Test
	void launcherWritesTheSecureFileBeside() throws Exception {
		File brd = new File(dir, "gun.brd");
		BoardFile.writeBoard2(board(), brd);
		byte[] before = Files.readAllBytes(brd.toPath());
		// Given a .brd path, the Launcher writes gun.brx beside it and leaves the .brd byte for
		// byte unchanged.
		Launcher.main(new String[] { brd.getPath() });
		Board secure = BoardFile.readBoardFile(new File(dir, "gun.brx"));
		assertTrue(secure.isBrx());
		assertEquals("Gun", secure.getName());
		assertArrayEquals(before, Files.readAllBytes(brd.toPath()));
	}

	@Test
	void conversionOntoItselfIsRefused() throws Exception {
		File brd = new File(dir, "gun.brd");
		BoardFile.writeBoard2(board(), brd);
		byte[] before = Files.readAllBytes(brd.toPath());
		// "./gun.brd" names the same file by a different path, and the conversion must still
		// detect it, throw, and leave the file readable.
		assertThrows(IOException.class, () -> BoardFile.convertFile(brd, new File(dir, "./gun.brd")));
		assertArrayEquals(before, Files.readAllBytes(brd.toPath()));
		assertEquals("Gun", BoardFile.readBoardFile(brd).getName());
	}

	@Test
	void exportedPartsImportAgain() throws Exception {
		Board b = board();
		// Reversing the deck's first point tells the deck apart from the bottom, since both share
		// one .pro file.
		b.getDeck().getPoints().get(0).setReversed(true);
		File otl = new File(dir, "gun.otl"), pro = new File(dir, "gun.pro"), slc = new File(dir, "gun.slc");
		BoardFile.writeOutline(b.getOutline(), otl);
		BoardFile.writeProfiles(b.getDeck(), b.getBottom(), pro);
		// Index 1 is the middle slice of the default three.
		Slice middle = b.getSlices().get(1);
		BoardFile.writeSliceFile(middle, slc);

		Curve outline = BoardFile.readOutline(otl, b.getLength());
		assertEquals(b.getOutline().getPoints().size(), outline.getPoints().size());
		assertEquals(b.getOutline().valueAt(50.0), outline.valueAt(50.0), 1e-9);
		Curve[] profiles = BoardFile.readProfiles(pro, b.getLength());
		// The deck comes back first, with its reversed flag, and the bottom second.
		assertTrue(profiles[0].getPoints().get(0).isReversed());
		assertFalse(profiles[1].getPoints().get(0).isReversed());
		assertEquals(b.getBottom().getPoints().get(2).getAnchor(), profiles[1].getPoints().get(2).getAnchor());
		Slice s = BoardFile.readSlice(slc);
		assertEquals(middle.getX2(), s.getX2());
		assertEquals(middle.getPoints().size(), s.getPoints().size());
	}

	@Test
	void binaryBoardIsReadBack() throws Exception {
		Board b = board();
		// a saved board has slices with grid lists and cached contours
		BoardFile.writeBoard2(b, new File(dir, "gun.brd"));
		// Builds a cached contour and an undo entry so that the serialized board carries that
		// state.
		b.getSlices().get(1).getCurve(b);
		b.getOutline().pushUndo();
		File bin = new File(dir, "gun.bin");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bin))) {
			out.writeObject(b);
		}
		Board read = BoardReader.loadBinary(bin.getPath());
		assertEquals("Gun", read.getName());
		assertEquals(b.getThickness(), read.getThickness(), 1e-9);
		// The board read back has nothing to undo, so the undo entry pushed before writing does
		// not come back.
		assertFalse(read.getOutline().undo());
	}
}
