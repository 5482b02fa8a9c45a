package hui.surf.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger, but without logging levels.  A logged record is either
 * presented or not presented.
 */
public class SimpleLogger {
    /** The default logger for informational runtime records. */
    public static SimpleLogger defaultLogger = new SimpleLogger("aku.debug");

    /** The debug output file name. */
    public static final String DEBUG_FILE_NAME = "aku.debug";

    /** The output stream writer to the debug log file. */
    private PrintWriter writer = null;

    /** Flush the output after every write. */
    private boolean autoFlush = false;

    /** The log file location. */
    private File file;

    /** The logging level. */
    private Level level = Level.FINE;


    /**
     * A simple constructor of this logger.
     *
     * @param filename the log file name
     */
    public SimpleLogger(String filename) {
        // Only the final name component is kept; the file always goes in the user home directory.
        this.file = openLogFile(new File(filename));
    }

    /**
     * A simple constructor of this logger.
     *
     * @param filename the log file name
     */
    public SimpleLogger(String filename, boolean autoFlush) {
        this.autoFlush = autoFlush;
        this.file = openLogFile(new File(filename));
    }


    /**
     * Outputs a record into this module's default log file.
     *
     * @param record to be saved in the log file
     */
    public void log(String record) {
        // A logger whose file could not be opened drops records silently.
        if (writer != null) {
            writer.println(record);
            if (autoFlush) {
                writer.flush();
            }
        }
    }

    /**
     * Flushes out any log file content to the hard drive and closes the file.
     */
    public void close() {
        if (writer != null)  {
            writer.flush();
            writer.close();
        }

        // After close, further log calls are ignored rather than failing.
        writer = null;
    }

    /** Deletes this log file. */
    public void delete() {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Transcribes the content of this logger to a java framework logger.
     *
     * @param logger the java logger
     */
    public void copyToLogger(Logger logger) {
        Scanner scanner = null;

        try {
            // Reads from disk, so lines not yet flushed by the writer are absent; call close or
            // use autoFlush first. Every line is logged at FINE, so the target logger must enable
            // FINE to show them.
            scanner = new Scanner(file);
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                logger.log(level, line);
            }
        } catch (FileNotFoundException ex) {
            System.err.println("SimpleLogger::copyToLogger: error:" + ex.getLocalizedMessage());
        }

        if (scanner != null) {
            scanner.close();
        }
    }


    @Override
    public String toString() {
        return "SimpleLogger:: " + file.toString();
    }

    /**
     * Opens (or creates) a log file in the user's home directory,
     * then returns the loggable file instance.
     *
     * @param f the intended log file; only its name is used
     * @return a viable logger file object.
     */
    private File openLogFile(File f) {
        File userHome = new File(System.getProperty("user.home"));
        File logFile = new File(userHome, f.getName());

        try {
            // Opening truncates any existing file of that name. On failure, writer stays null and
            // the logger discards output.
            FileOutputStream fos = new FileOutputStream(logFile);
            writer = new PrintWriter(fos);
        } catch (FileNotFoundException e) {
            // Intentional NOOP.
        }

        return logFile;
    }

    private static void noOp() {
    }

}
