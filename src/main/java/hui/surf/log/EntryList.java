/*
 * Ordered list of queue or log entries that notifies observers with the affected entry on every
 * add and remove. CutLog and CutQueue attach observers that rewrite their CSV files.
 */
package hui.surf.log;

import java.util.LinkedList;
import java.util.Observable;

public class EntryList extends Observable
   {
   private LinkedList<QueueEntry> items = null;
   /**
    * When false, new items go to the front, so index 0 is the newest; when true, they go to the
    * end.
    */
   private boolean append = false;

   
   public EntryList()
      {
      this(false);
      }
   
   
   public EntryList(boolean append)
      {
      this.append = append;
      items = new LinkedList<QueueEntry>();
      }


   public void add (QueueEntry item)
      {
      if (append)
         items.add (item);
      else
         items.addFirst (item);
      notifyChanged (item);
      }


   public void remove (QueueEntry item)
      {
      items.remove (item);
      // Observers are notified even when the item was not in the list, so a no-op removal still
      // triggers a file rewrite.
      notifyChanged (item);
      }
   
   
   private void notifyChanged (QueueEntry item)
      {
      // Observable skips notifyObservers unless setChanged was called first, so this pair must
      // stay together.
      setChanged();
      notifyObservers (item);
      }

   
   public QueueEntry get (int i)
      {
      return items.get(i);
      }
   
   
   public int size()
      {
      return items.size();
      }
   }
