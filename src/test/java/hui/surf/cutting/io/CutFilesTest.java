/*
 * Round-trips a cut log and a cut queue through their CSV writers and readers in a JUnit temporary
 * directory. Each test checks which entries come back, in what order, and that field values
 * survive unchanged. The log writer is given a day string, and only that day's entries are
 * expected back. The queue is expected back in the order its items were added.
 */
package hui.surf.cutting.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hui.surf.log.EntryList;
import hui.surf.log.LogEntry;
import hui.surf.log.QueueItem;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CutFilesTest {

	@Test
	void cutLogKeepsTheDaysEntriesInOrder(@TempDir File dir) {
		EntryList log = new EntryList();
		// This name starts with a different day than the one passed to the writer below, so the
		// read is expected to leave it out.
		log.add(entry("240101_001", "yesterday"));
		// A comment holding a comma and double quotes checks that the CSV writing and reading keep
		// such text whole.
		log.add(entry("240102_002", "first, \"quoted\""));
		log.add(entry("240102_003", "second"));
		File file = new File(dir, "240102_cuts.csv");
		LogFileWriter.write(log, file, "240102");

		EntryList read = new EntryList();
		LogFileReader.read(read, file);
		// Two of the three entries come back, and the later-added 003 is at index 0, so the read
		// list holds the day's entries newest first.
		assertEquals(2, read.size());
		LogEntry newest = (LogEntry) read.get(0);
		LogEntry older = (LogEntry) read.get(1);
		assertEquals("240102_003", newest.name);
		assertEquals("240102_002", older.name);
		assertEquals("first, \"quoted\"", older.comment);
		assertEquals("/boards/fish.brd", older.filePath);
		assertEquals(183.0, older.length);
		assertEquals(28, older.topCutCount);
		assertEquals(6, older.topShoulderCuts);
		assertEquals(90.0, older.topShoulderAngle);
	}

	@Test
	void cutQueueKeepsItsItemsInOrder(@TempDir File dir) {
		EntryList queue = new EntryList(true);
		// A path with a comma and an apostrophe must come back as one name, not split at the
		// comma.
		queue.add(new QueueItem("/boards/fish, 5'8.brd"));
		queue.add(new QueueItem("/boards/gun.brd"));
		File file = new File(dir, "cut_queue.csv");
		QueueFileWriter.write(queue, file);

		EntryList read = new EntryList(true);
		QueueFileReader.read(read, file);
		assertEquals(2, read.size());
		assertEquals("/boards/fish, 5'8.brd", ((QueueItem) read.get(0)).name);
		assertEquals("/boards/gun.brd", ((QueueItem) read.get(1)).name);
	}

	/**
	 * Gives every entry the same board data so that only the name and comment differ; the
	 * read-back checks cover a subset of these fields.
	 */
	private static LogEntry entry(String name, String comment) {
		LogEntry e = new LogEntry(name);
		e.filePath = "/boards/fish.brd";
		e.fileName = "fish.brd";
		e.boardPath = "/blanks/7-0.brd";
		e.boardName = "7-0.brd";
		e.lengthText = "6' 0\"";
		e.length = 183.0;
		e.topCutCount = 28;
		e.topShoulderCuts = 6;
		e.bottomCutCount = 28;
		e.topShoulderAngle = 90.0;
		e.comment = comment;
		return e;
	}
}
