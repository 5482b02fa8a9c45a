package hui.surf.cutting.io;

import hui.surf.app.ShaperApp;
import hui.surf.log.EntryList;
import hui.surf.log.LogEntry;
import hui.surf.log.QueueEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Writes the cut log of one day as CSV: a header line, then one line per log entry, in the
 * order of the list.
 */
public class LogFileWriter {

	/** The columns, in file order. */
	public static final String[] COLUMNS = { "name", "filePath", "fileName", "boardPath", "boardName", "lengthText",
			"length", "topCutCount", "topShoulderCuts", "bottomCutCount", "topShoulderAngle", "comment" };

	static final char SEPARATOR = ',';
	static final char QUOTE = '"';

	/**
	 * Replaces the file with the entries of the list whose name starts with the date prefix.
	 * 
	 * @param list the log
	 * @param file the day's log file
	 * @param datePrefix yyMMdd of the day
	 */
	public static void write(EntryList list, File file, String datePrefix) {
		try {
			// Opening the writer empties an existing file, so the old content is gone even when no
			// entry matches the day. The header line is still written in that case.
			PrintWriter out = new PrintWriter(file, "UTF-8");
			out.println(toLine(COLUMNS));
			for (int i = 0; i < list.size(); i++) {
				QueueEntry item = list.get(i);
				// Only log entries whose name starts with the date prefix are written. Other kinds
				// of queue entries and entries from other days are skipped, so one file holds one
				// day.
				if (item instanceof LogEntry && ((LogEntry) item).name.startsWith(datePrefix)) {
					LogEntry e = (LogEntry) item;
					out.println(toLine(new String[] { e.name, e.filePath, e.fileName, e.boardPath, e.boardName,
							e.lengthText, Double.toString(e.length), Integer.toString(e.topCutCount),
							Integer.toString(e.topShoulderCuts), Integer.toString(e.bottomCutCount),
							Double.toString(e.topShoulderAngle), e.comment }));
				}
			}
			// Closing flushes the lines still buffered in the writer.
			out.close();
		} catch (java.io.UnsupportedEncodingException | FileNotFoundException e) {
			ShaperApp.logger.warning("Can't write log file " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Joins the fields into one CSV line. A field holding a separator, a quote or a line break is
	 * quoted, with its quotes doubled; null is written as an empty field.
	 */
	static String toLine(String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			// A null field becomes an empty field, which keeps every line at the header's column
			// count.
			String f = fields[i] == null ? "" : fields[i];
			// Example: 6'2" becomes "6'2""", and a,b becomes "a,b". A field with none of these
			// characters is written unchanged.
			if (f.indexOf(SEPARATOR) >= 0 || f.indexOf(QUOTE) >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0) {
				sb.append(QUOTE).append(f.replace("\"", "\"\"")).append(QUOTE);
			} else {
				sb.append(f);
			}
		}
		return sb.toString();
	}
}
