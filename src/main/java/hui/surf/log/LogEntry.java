/*
 * Mutable record of one cut, stored in the CutLog list. The first six characters of its name
 * select the daily log file.
 */
package hui.surf.log;

public class LogEntry implements QueueEntry
   {
   public String name;

   public String filePath;
   public String fileName;
   public String boardPath;
   public String boardName;
   public String lengthText;
   public double length;
   public int topCutCount;
   public int topShoulderCuts;
   public int bottomCutCount;
   public double topShoulderAngle;
   public String comment;
   
   public LogEntry (String name)
      {
      this.name = name;
      }
   }
