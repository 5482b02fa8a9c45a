/*
 * Queue entry identified only by its name, held in the CutQueue list.
 */
package hui.surf.log;

public class QueueItem implements QueueEntry
   {
   public String name;

   public QueueItem(String name)
      {
      this.name = name;
      }
   }
