/*
 * Sends DncWriter output into an in-memory ByteArrayOutputStream, whose contents getText returns
 * as a string.
 */
package hui.surf.gcode;

import java.io.ByteArrayOutputStream;

/**  Just creates the DNC output in memory */
public class DncMemoryWriter extends DncWriter 
		implements GCodeWriter {

	private ByteArrayOutputStream buffer = null;

	public DncMemoryWriter() {
		super(new ByteArrayOutputStream());
		if (!(stream instanceof ByteArrayOutputStream)) {
			throw new IllegalArgumentException(
					"DncMemoryToolPathWriter: invalid output stream class:" +
						stream.getClass().getName());
		}
		this.buffer = (ByteArrayOutputStream) stream;
	}

	/**
	 * Text written by writeRaw with no later println or flush can still sit in DncWriter's buffers
	 * and be missing here.
	 */
	public String getText() {
		return new String(buffer.toString());
	}
}
