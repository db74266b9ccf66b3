/*
 * Integer counter whose reads and updates are each synchronized on the counter, so concurrent
 * opens and releases don't lose updates.
 */
package com.norvazo.csjposlib.device;

public final class UsageCounter
{

    /**
     * Reference count.
     */
    private int count;

    /**
     * Reference count constructor. Initializes the reference count object.
     */
    public UsageCounter()
    {
        this.count = 0;
    }

    /**
     * Property get method. This gets the reference count value.
     * 
     * @return Reference count value.
     */
    public final synchronized int getValue()
    {
        return this.count;
    }

    /**
     * Reference count increment. This increments the reference count value by one.
     */
    public final synchronized void increment()
    {
        this.count++;
    }

    /**
     * Reference count decrement. This decrements the reference count value by one.
     */
    public final synchronized void decrement()
    {
        // No lower bound is enforced; release checks for zero before calling this.
        this.count--;
    }
}
