/*
 * Keeps a daily cut log backed by per-day CSV files and counts cuts in user preferences. The
 * static initializer loads today's file into a newest-first EntryList and then attaches an
 * observer. From then on, every add or remove rewrites the whole list to the file named by that
 * entry's date prefix. buildEntry is the main entry point: it names the entry from the persistent
 * counter, fills it from the board and the cut file, and adds it to the list, which triggers the
 * write.
 */
package hui.surf.log;

import hui.surf.app.ShaperApp;
import hui.surf.export.FeetInches;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;
import hui.surf.cutting.io.LogFileReader;
import hui.surf.cutting.io.LogFileWriter;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.prefs.Preferences;

public class CutLog
   {
   private static EntryList logQueue = null;
   
   private final static String DATE_PATTERN = "yyMMdd";
   
   
   private static Preferences prefs = null;
   private static final String CUT_COUNT_KEY = "CUT_COUNT";
   private static final String LOG_DIR_KEY = "LOG_DIR";

   
   static
      {
      // Preferences must be set before loading, because loadTodayLog reaches getLogDir through
      // todayLogFile. The list must exist because the reader fills getLogQueue().
      prefs = Preferences.userNodeForPackage( CutLog.class );
      logQueue = new EntryList();
      // Today's entries are loaded before the observer is attached, so loading does not rewrite
      // the file and later writes keep them.
      loadTodayLog();
      logQueue.addObserver (new Observer() 
         { public void update(Observable o, Object arg)
            { writeLog ((LogEntry)arg); }
         });
      }
   
   
   /**
    * The whole queue is written, not only the entry, so the file always mirrors the in-memory
    * list. The entry only picks the file through its date prefix.
    */
   public static void writeLog (LogEntry entry)
      {
      String datePrefix = CutLog.dateOf (entry);
      File file = logFileFor (datePrefix);
      if (file == null)
         ShaperApp.logger.warning ("Can't write log file - directory not selected");
      else
         LogFileWriter.write (getLogQueue(), file, datePrefix);
      }

   
   public static int getCutCount()
      {
      return prefs.getInt( CUT_COUNT_KEY, 0 );
      }

   
   public static void setCutCount( int count )
      {
      prefs.putInt( CUT_COUNT_KEY, count );
      }

   
   public static String getLogDir()
      {
      // Falls back to the user.home system property when no directory has been stored. Only an
      // explicitly stored empty string makes logFileFor return null.
      String logDir = prefs.get( LOG_DIR_KEY, System.getProperty( "user.home" ) );
      return logDir;
      }

   
   public static void setLogDir( String logDir )
      {
      prefs.put( LOG_DIR_KEY, logDir );
      }

   
   private static void loadTodayLog()
      {
      File file = todayLogFile();
      if (file != null && file.exists())
         LogFileReader.read (getLogQueue(), file);
      }
   
   
   public static EntryList getLogQueue()
      {
      return logQueue;
      }

   
   public static String trimToDate (String entryName)
      {
      // The first six characters of an entry name are its yyMMdd prefix. A name shorter than six
      // characters throws StringIndexOutOfBoundsException.
      return entryName.substring (0, DATE_PATTERN.length());
      }
   
   
   public static String dateOf(LogEntry entry)
      {
      return trimToDate (entry.name);
      }
   
   
   private static File fileFor (LogEntry entry)
      {
      return logFileFor (trimToDate (entry.name));
      }

   
   private static File todayLogFile()
      {
      return logFileFor (todayDate());
      }
   
   
   private static File logFileFor (String datePrefix)
      {
      String dir = getLogDir();
      if (dir.length() == 0)
         return null;
      
      // Produces "<yyMMdd>_cuts.csv" inside the log directory, so each day has its own file.
      return new File (dir, datePrefix + "_cuts.csv");
      }
   
   
   public static LogEntry buildEntry (File file, Board board)
      {
      LogEntry entry = createEntry();

      String boardName = "";
      String boardPath = "";
      String lengthText = "";

      // if there was a blank file
      if (board.getBlankFile() != null)
         {
         File blankFile = new File (board.getBlankFile());
         boardPath = blankFile.getAbsolutePath();
         String sep = "/";
         // Taking the later of the last '/' and the last '\' handles both separator styles. When
         // neither is present, slash is -1 and the whole path is used as the name.
         int slash = Math.max (boardPath.lastIndexOf (sep), boardPath.lastIndexOf ("\\"));
         // remove the path from the blank file
         boardName = boardPath.substring (slash+1, boardPath.length());
         // retrieve the length
         try
            {
            // Any failure while reading or measuring the blank leaves lengthText empty rather than
            // aborting the entry.
            Board blankBoard = BoardFile.readBoardFile (blankFile);
            lengthText = FeetInches.format (blankBoard.getCurveLength());
            }
         catch (Exception ex)
            {
            }
         }
      
      String filePath = file.getAbsolutePath();
      String sep = "/";
      int slash = Math.max (filePath.lastIndexOf (sep), filePath.lastIndexOf ("\\"));
      String fileName = filePath.substring (slash+1, filePath.length());
      
      entry.filePath = filePath;
      entry.fileName = fileName;
      entry.boardPath = boardPath;
      entry.boardName = boardName;
      entry.lengthText = lengthText;

      double scale = 10.0;
      // The tail stop's first coordinate is multiplied by 10. A value of 183.0 becomes a logged
      // length of 1830.0.
      entry.length = board.getTailStop()[0] * scale;
      // Top and bottom cut settings are doubled before logging, so a setting of 3 is logged as 6
      // cuts.
      entry.topCutCount = board.getTopCuts() * 2;
      entry.topShoulderCuts = board.getTopShoulderCuts();
      entry.topShoulderAngle = board.getTopShoulderAngle();
      entry.bottomCutCount = board.getBottomCuts() * 2;
      
      // Adding notifies the observer set up in the static block, which rewrites today's log file.
      getLogQueue().add (entry);
      
      return entry;
      }
   
   
   public static LogEntry createEntry()
      {
      LogEntry entry = new LogEntry (nextEntryName());
      // The counter is incremented only here, after the name is taken, so consecutive entries
      // receive consecutive numbers. The counter persists across runs and is not reset by date in
      // this class.
      incrementCutCount();
      return entry;
      }
   
   
   /**
    * Reads the counter without changing it, so repeated calls return the same name until
    * createEntry increments it. With a count of 33, the suffix is "034", giving "<yyMMdd>_034".
    * The "000" pattern sets a minimum of three digits, so a count of 999 yields "1000".
    */
   public static String nextEntryName()
      {
      // get the current iteration
      int iter = getCutCount();
      
      NumberFormat formatter = new DecimalFormat( "000" );
      // convert it and add 1 to it;
      // format any numbers < 1000 as by 3 digits e.g. 001, 034 or 999
      String iterStr = formatter.format( iter+1 );
      
      String dateStr = todayDate();
      
      // provide the default name for a new record
      String name = dateStr + "_" + iterStr;
      return name;
      }

   
   private static String todayDate()
      {
      Calendar calendar = Calendar.getInstance();
      String dateStr = new SimpleDateFormat( DATE_PATTERN ).format( calendar.getTime() );
      return dateStr;
      }

   
   private static void incrementCutCount()
      {
      int cutCount = getCutCount();
      setCutCount (cutCount + 1);
      }
   

   public static void printSampleFile(String[] args)
   {
   // Logs the file path derived from a sample entry name, showing how a name maps to its daily
   // file.
   ShaperApp.logger.info ("" + fileFor (new LogEntry ("070514_002")));
   }

   }
