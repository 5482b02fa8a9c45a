/*
 * Reads input streams fully into byte arrays.
 */
package hui.surf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static byte[] readAll(InputStream input) throws IOException {
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (;;) {
			// Reads in 1024-byte chunks until -1 marks the end of the stream; the stream is left
			// open for the caller.
			int read = input.read(buffer, 0, bufferSize);
			if (read == -1) {
				break;
			}
			baos.write(buffer, 0, read);
		}
		return baos.toByteArray();
	}

	public static byte[] readAvailable(ByteArrayInputStream input) {
		// For a ByteArrayInputStream, available is the count of unread bytes, so one read takes
		// them all; an exhausted stream gives an empty array.
		int available = input.available();
		byte[] bytes = new byte[available];
		input.read(bytes, 0, available);
		return bytes;
	}	
}
