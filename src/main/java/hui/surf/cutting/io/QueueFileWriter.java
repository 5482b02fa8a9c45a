package hui.surf.cutting.io;

import hui.surf.app.ShaperApp;
import hui.surf.log.EntryList;
import hui.surf.log.QueueEntry;
import hui.surf.log.QueueItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Writes the cut queue as CSV: a header line, then the name of each queued item, in queue order.
 */
public class QueueFileWriter {

	/** The only column. */
	public static final String NAME_COLUMN = "name";

	/**
	 * Replaces the file with the items of the queue.
	 * 
	 * @param queue the cut queue
	 * @param file the queue file
	 */
	public static void write(EntryList queue, File file) {
		try {
			PrintWriter out = new PrintWriter(file, "UTF-8");
			// The header "name" holds no separator or quote, so it is written without toLine.
			out.println(NAME_COLUMN);
			for (int i = 0; i < queue.size(); i++) {
				QueueEntry item = queue.get(i);
				// Only QueueItem entries reach the file. Any other kind of entry in the list is
				// left out.
				if (item instanceof QueueItem) {
					// The name goes through toLine, so a name with a comma, quote or line break is
					// quoted as in the log file.
					out.println(LogFileWriter.toLine(new String[] { ((QueueItem) item).name }));
				}
			}
			out.close();
		} catch (java.io.UnsupportedEncodingException | FileNotFoundException e) {
			ShaperApp.logger.warning("Can't write queue file " + file + ": " + e.getMessage());
		}
	}
}
