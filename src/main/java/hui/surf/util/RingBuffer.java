/*
 * Holds up to capacity objects in a fixed circular array where head marks the front slot and null
 * means empty. pushFront steps head back, wrapping 0 to capacity-1, and overwrites that slot; next
 * returns and clears the front slot, then advances with wraparound.
 */
package hui.surf.util;

public class RingBuffer
{
    public static final int DEFAULT_CAPACITY = 10;

    private final int capacity;
    private final Object[] slots;
    private int head = 0;

    public RingBuffer()
    {
        this(DEFAULT_CAPACITY);
    }

    public RingBuffer(int capacity)
    {
        this.capacity = capacity;
        this.slots = new Object[capacity];
        for(int i=0; i<capacity; i++)
            slots[i] = null;
    }

    public boolean isEmpty()
    {
        return slots[head] == null;
    }

    public Object peek()
    {
        return slots[head];
    }

    public Object next()
    {
        Object result = slots[head];
        slots[head] = null;
        head++;
        if(head == capacity) head = 0;
        return result;
    }

    // Add the given object to the front of the buffer
    public void pushFront(Object obj)
    {
        head = (head == 0) ? capacity-1 : head-1;
        slots[head] = obj;
    }

    public void clear()
    {
        for(int i=0; i<capacity; i++)
            slots[i] = null;
    }
}
