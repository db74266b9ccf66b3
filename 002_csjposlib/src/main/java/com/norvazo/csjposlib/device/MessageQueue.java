/*
 * FIFO of Packet elements shared between producers and a consumer. enqueue appends an element and
 * wakes one waiting thread, while dequeue blocks until something is there. The size field mirrors
 * the vector's element count and is what waiters test.
 */
package com.norvazo.csjposlib.device;

import java.util.Vector;

public final class MessageQueue
{    
    private Vector items;

    /**
     * Element count.
     */
    private int size;

    /**
     * Queue constructor.
     */
    public MessageQueue()
    {
        this.items = new Vector(0);
        this.size = 0;
    }

    /**
     * Enqueue an element to the list. (Add new record to end of the list)
     * 
     * @param element Element to add to the queue
     */
    public final synchronized void enqueue(Packet element)
    {
        this.items.addElement(element);
        this.size++;
        // notify wakes a single waiter, matching the single element added.
        notify();
        return;
    }

    private synchronized void removeFirst()
    {
        if (this.size <= 0)
        {
            return;
        }
        this.items.removeElementAt(0);
        this.items.trimToSize();
        this.size--;
    }

    /**
     * Dequeue an element from the list. Waits until an element is available, then removes
     * and returns the first one.
     * 
     * @return First element of the list.
     */
    public final synchronized Packet dequeue()
    {
        // Looping rather than waiting once guards against spurious wakeups; an interrupt is
        // absorbed and the wait resumes.
        while (this.size == 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException interruptedException)
            {
            }
        }
        // Null elements are allowed and are returned like any other.
        Packet element = (Packet) this.items.firstElement();
        removeFirst();
        return element;
    }
}
