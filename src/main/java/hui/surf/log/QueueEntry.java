/*
 * Marker type with no members, letting EntryList hold both LogEntry and QueueItem.
 */
package hui.surf.log;

public interface QueueEntry
   {
   }
