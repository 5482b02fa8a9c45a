/*
 * Round-trips a board changed in code through the board writers and readers, and checks that
 * loading picks the format from the file itself, by its header, first line or extension, rather
 * than from how it was written. board() builds the shared fixture, assertSameBoard compares the
 * fields every format must keep, and head reads a file's leading bytes for header checks. Each
 * test writes only into its own temporary directory.
 */
package hui.surf.board;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hui.surf.board.format.XmlBoardFormat;
import hui.surf.board.reader.BoardReader;
import hui.surf.board.reader.aku.AsciiBoardReader;
import hui.surf.board.writer.BoardWriteException;
import hui.surf.board.writer.BoardWriter;
import hui.surf.curve.CubicBezier;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boards saved through the writers and read back through the readers, each format detected from
 * the file.
 */
class BoardFilesTest {

	/**
	 * JUnit fills this with a fresh temporary directory before each test and deletes it
	 * afterwards.
	 */
	@TempDir
	File dir;

	/** A board changed in code: names, a two-line comment, a cutter and a reversed outline node. */
	static Board board() {
		// Starts from the default board that new Board() builds, so the lengths, widths and slice
		// counts compared later come from that default shape.
		Board b = new Board();
		b.setName("Fish 5'8");
		b.setAuthor("Shaper");
		b.setRider("Rider");
		// The newline checks that multi-line text survives; the plain writer stores it as the two
		// characters backslash and n, as plainBoardIsReadByTheAsciiReaderOnly shows.
		b.setComments("first line\nsecond line");
		b.setCutterDiameter(3.5);
		b.setBoardInBlank(new double[] { 12.0, 0.0, 3.0 });
		// Index 1 is the outline's second node, so the default outline must have at least two
		// nodes or get(1) throws.
		CubicBezier p = b.getOutline().getPoints().get(1);
		p.setReversed(true);
		return b;
	}

	/**
	 * Names, texts, cutter and blank placement must match exactly; length is allowed 1e-9 and
	 * width and thickness 1e-6, as those are derived from the curves.
	 */
	static void assertSameBoard(Board expected, Board actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getAuthor(), actual.getAuthor());
		assertEquals(expected.getRider(), actual.getRider());
		assertEquals(expected.getComments(), actual.getComments());
		assertEquals(expected.getCutterDiameter(), actual.getCutterDiameter());
		assertArrayEquals(expected.getBoardInBlank(), actual.getBoardInBlank());
		assertEquals(expected.getLength(), actual.getLength(), 1e-9);
		assertEquals(expected.getSlices().size(), actual.getSlices().size());
		assertEquals(expected.getWidth(), actual.getWidth(), 1e-6);
		assertEquals(expected.getThickness(), actual.getThickness(), 1e-6);
		CubicBezier p = actual.getOutline().getPoints().get(1);
		// Only the node of the board read back is checked, since board() always sets the flag on
		// the expected one.
		assertTrue(p.isReversed(), "the reversed flag of a node is read back");
		assertTrue(p.isCollinear());
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so encrypted or binary content always decodes; n is
	 * capped at the file length so a short file does not throw.
	 */
	static String head(File f, int n) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		return new String(b, 0, Math.min(n, b.length), "ISO-8859-1");
	}

	@Test
	void brdIsSavedEncryptedAndOpensAgain() throws Exception {
		Board b = board();
		File f = new File(dir, "fish.brd");
		new Options(f).save(b);
		assertEquals("%BRD-1.02s00", head(f, 12));
		// The author must not appear anywhere in the raw bytes, so the body after the header is
		// not stored as plain text.
		assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("Shaper"));
		assertSameBoard(b, BoardReader.load(f));
	}

	@Test
	void plainBoardIsReadByTheAsciiReaderOnly() throws Exception {
		Board b = board();
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		BoardFile.writeBoard(b, plain);
		assertTrue(plain.toString().contains("first line\\nsecond line"));
		assertSameBoard(b, new AsciiBoardReader().read(new ByteArrayInputStream(plain.toByteArray())));

		ByteArrayOutputStream secret = new ByteArrayOutputStream();
		// writeBoard2 writes the other form of the board, which the ascii reader must refuse with
		// BadBoardException rather than read.
		BoardFile.writeBoard2(b, secret);
		assertThrows(BadBoardException.class,
				() -> new AsciiBoardReader().read(new ByteArrayInputStream(secret.toByteArray())));
	}

	@Test
	void brxIsSecuredWithoutLockingTheEditedBoard() throws Exception {
		Board b = board();
		File f = new File(dir, "fish.brx");
		// Writing a .brx must leave the brx flag of the board in hand unset; only the board read
		// back carries it.
		BoardWriter.write(b, new Options(f));
		assertFalse(b.isBrx());
		Board read = BoardReader.load(f);
		assertTrue(read.isBrx());
		assertSameBoard(b, read);
	}

	@Test
	void xmlBoardIsDetectedByItsFirstLine() throws Exception {
		Board b = board();
		File f = new File(dir, "fish.brd");
		// The same .brd extension but with the XML format chosen, so load must tell the two apart
		// by the file's content.
		new Options(f, new XmlBoardFormat()).save(b);
		assertTrue(head(f, 100).startsWith("<?xml"));
		assertSameBoard(b, BoardReader.load(f));
	}

	@Test
	void readOnlyFormatLeavesTheFileUntouched() throws Exception {
		File f = new File(dir, "fish.s3d");
		Files.write(f.toPath(), "Shape_3d original".getBytes());
		// The .s3d format is read-only: Options.save reports IOException and BoardWriter.write
		// reports BoardWriteException, and the file must keep its content.
		assertThrows(IOException.class, () -> new Options(f).save(board()));
		assertThrows(BoardWriteException.class, () -> BoardWriter.write(board(), new Options(f)));
		assertEquals("Shape_3d original", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	void formatsAreDetectedFromTheFile() throws Exception {
		File dxf = new File(dir, "fish.dxf");
		// A section start alone is not a board; load must throw rather than return an empty board.
		Files.write(dxf.toPath(), "0\nSECTION\n".getBytes());
		assertThrows(BadBoardException.class, () -> BoardReader.load(dxf));

		File s3d = new File(dir, "fish.s3d");
		Files.write(s3d.toPath(), "Shape_3d\nNombre\n".getBytes());
		assertThrows(BadBoardException.class, () -> BoardReader.load(s3d));
		// the blank that a Shape3D board names keeps its path, with or without a drive letter
		Files.write(s3d.toPath(), "Shape_3d fish\nPain : C:\\blanks\\fish.pai\n".getBytes());
		// The path after the Pain label is returned exactly as written, backslashes and drive
		// letter included.
		assertEquals("C:\\blanks\\fish.pai", BoardReader.load(s3d).getBlankFile());
		Files.write(s3d.toPath(), "Shape_3d fish\nPain : /blanks/fish.pai\n".getBytes());
		assertEquals("/blanks/fish.pai", BoardReader.load(s3d).getBlankFile());

		// a .brx named file is read as a secure board even when it was written as a plain .brd
		File brx = new File(dir, "plain.brx");
		BoardFile.writeBoard(board(), brx);
		// The extension alone decides the flag: the same bytes copied under a .brd name load
		// without it.
		assertTrue(BoardReader.load(brx).isBrx());
		assertFalse(BoardReader.load(copy(brx, new File(dir, "plain.brd"))).isBrx());
	}

	/**
	 * Files.copy throws if the target exists, so each target name can be used once per test.
	 */
	static File copy(File from, File to) throws IOException {
		try (FileInputStream in = new FileInputStream(from)) {
			Files.copy(in, to.toPath());
		}
		return to;
	}
}
