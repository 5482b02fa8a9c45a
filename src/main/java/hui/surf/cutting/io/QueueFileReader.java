package hui.surf.cutting.io;

import hui.surf.log.EntryList;
import hui.surf.log.QueueItem;

import java.io.File;

/**
 * Reads the cut queue, as QueueFileWriter writes it, back into a list.
 */
public class QueueFileReader {

	/**
	 * Adds one item per line of the file, in file order.
	 * 
	 * @param queue the cut queue
	 * @param file the queue file
	 */
	public static void read(EntryList queue, File file) {
		// Only the first field of each row is used. The writer puts the name there.
		for (String[] row : LogFileReader.readRows(file)) {
			queue.add(new QueueItem(row[0]));
		}
	}
}
