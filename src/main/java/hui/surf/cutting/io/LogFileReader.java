package hui.surf.cutting.io;

import hui.surf.app.ShaperApp;
import hui.surf.log.EntryList;
import hui.surf.log.LogEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a day's cut log, as LogFileWriter writes it, back into a list.
 */
public class LogFileReader {

	/**
	 * Adds the entries of the file to the list. The list puts each new entry first, so the lines
	 * are added from the last one up, which gives the list the order of the file.
	 * 
	 * @param list the log
	 * @param file the day's log file
	 */
	public static void read(EntryList list, File file) {
		List<String[]> rows = readRows(file);
		// Lines are taken from the last up because the list puts each new entry first.
		for (int i = rows.size() - 1; i >= 0; i--) {
			String[] f = rows.get(i);
			// Lines with fewer fields than the writer's columns are skipped. Extra fields past the
			// comment are ignored.
			if (f.length < LogFileWriter.COLUMNS.length) {
				ShaperApp.logger.warning("Skipping short line in log file " + file + ": " + String.join(",", f));
				continue;
			}
			LogEntry e = new LogEntry(f[0]);
			e.filePath = f[1];
			e.fileName = f[2];
			e.boardPath = f[3];
			e.boardName = f[4];
			e.lengthText = f[5];
			// One unparsable number drops the whole entry, not just that field.
			try {
				e.length = Double.parseDouble(f[6]);
				e.topCutCount = Integer.parseInt(f[7]);
				e.topShoulderCuts = Integer.parseInt(f[8]);
				e.bottomCutCount = Integer.parseInt(f[9]);
				e.topShoulderAngle = Double.parseDouble(f[10]);
			} catch (NumberFormatException nfe) {
				ShaperApp.logger.warning("Bad number in log file " + file + ": " + nfe.getMessage());
				continue;
			}
			e.comment = f[11];
			list.add(e);
		}
	}

	/**
	 * The lines after the header line, split into fields; empty lines are skipped.
	 */
	static List<String[]> readRows(File file) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// The first line is the header and is discarded. For an empty file it is null and the
			// loop never runs.
			String line = in.readLine();
			while ((line = in.readLine()) != null) {
				// A quoted field may hold line breaks, so the line runs on while a quote is open.
				while (isOpen(line)) {
					String next = in.readLine();
					// When a quote is still open at the end of the file, what has been read so far
					// is kept as the last row.
					if (next == null) {
						break;
					}
					line = line + "\n" + next;
				}
				// Only truly empty lines are skipped. A line holding only spaces becomes one
				// field.
				if (line.length() > 0) {
					rows.add(split(line));
				}
			}
			in.close();
		} catch (IOException e) {
			// After a read error, the rows read up to that point are still returned.
			ShaperApp.logger.warning("Can't read file " + file + ": " + e.getMessage());
		}
		return rows;
	}

	private static boolean isOpen(String line) {
		int quotes = 0;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == LogFileWriter.QUOTE) {
				quotes++;
			}
		}
		return quotes % 2 == 1;
	}

	/**
	 * Splits one CSV line; quoted fields lose their quotes and doubled quotes become one.
	 */
	static String[] split(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder f = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == LogFileWriter.QUOTE) {
					// Inside quotes, a doubled quote stands for one quote, so "a""b" gives a"b.
					if (i + 1 < line.length() && line.charAt(i + 1) == LogFileWriter.QUOTE) {
						f.append(c);
						i++;
					} else {
						quoted = false;
					}
				} else {
					f.append(c);
				}
			} else if (c == LogFileWriter.QUOTE) {
				// A quote opens quoting even in the middle of a field, and the characters before
				// it stay in the field.
				quoted = true;
			} else if (c == LogFileWriter.SEPARATOR) {
				fields.add(f.toString());
				f.setLength(0);
			} else {
				f.append(c);
			}
		}
		// The last field is added after the loop, so "a," gives two fields, the second one empty.
		fields.add(f.toString());
		return fields.toArray(new String[fields.size()]);
	}
}
