/*
 * Holds a persistent cut queue in cut_queue.csv inside the CutLog log directory. The static block
 * loads the file into an append-ordered EntryList, then attaches an observer so that each later
 * add or remove rewrites the whole file. Calling CutLog.getLogDir also initializes CutLog, which
 * loads today's log.
 */
package hui.surf.log;

import hui.surf.app.ShaperApp;
import hui.surf.cutting.io.QueueFileReader;
import hui.surf.cutting.io.QueueFileWriter;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class CutQueue
   {
   private static EntryList queue = null;
   /**
    * Declared above the static block, so it is already set when loadQueue runs; static
    * initializers execute in source order.
    */
   private static String queueFileName = "cut_queue.csv";


   /**
    * The item only triggers the write; the complete queue is always written, so the file reflects
    * the current list order.
    */
   public static void writeQueue (QueueItem item)
      {
      File file = queueFile();
      if (file != null)
         QueueFileWriter.write (getQueue(), file);
      else
         ShaperApp.logger.warning ("Can't write queue to file: " + queueFileName);
      }
   
   
   static
      {
      queue = new EntryList( true );
      loadQueue();
      // The observer is attached after loading, so reading the file does not immediately write it
      // back.
      queue.addObserver (new Observer() 
         { public void update(Observable o, Object arg)
            { writeQueue ((QueueItem)arg); }
         });
      }
   
   public static EntryList getQueue()
      {
      return queue;
      }


   private static File queueFile()
      {
      File file = null;;
      String logDir = CutLog.getLogDir();
      // An empty directory setting yields null, which skips loading and makes writeQueue log a
      // warning.
      if (!"".equals (logDir))
         file = new File (logDir, queueFileName);
      return file;
      }
   
   
   private static void loadQueue()
      {
      File file = queueFile();
      if (file != null && file.exists())
         QueueFileReader.read (getQueue(), file);
      }
   }
