/*
 * FIFO hand-off between producers and blocked consumers, guarded by the object's own monitor.
 * close wakes every waiter, and each of them then throws Closed.
 */
package com.brisato.threadpool;

import java.util.LinkedList;

/**
 * FIFO queue of a fixed capacity. dequeue() blocks until an element is there; null is a legal
 * element. After close() every waiting and later call throws Closed.
 */
public class BlockingQueue
{
    /**
     * isFull reports this limit, but enqueue does not check it.
     */
    private static final int MAX_ELEMENTS = 1000;

    LinkedList elements = new LinkedList();
    /**
     * When set, enqueue throws Closed, while dequeue still hands out the elements already queued.
     */
    boolean rejectEnqueueRequests = false;

    private boolean closed = false;
    private int waitingThreads = 0;

    public BlockingQueue ()
    {
    }

    public synchronized void enqueue (Object element) throws Closed
    {
        if (closed || rejectEnqueueRequests)
            throw new Closed ();
        elements.addLast (element);
        // One element was added, so waking a single consumer is enough.
        notify ();
    }

    public synchronized Object dequeue () throws InterruptedException, Closed
    {
        // The count appears in the status text. The finally block keeps it correct even when wait
        // is interrupted.
        waitingThreads++;
        try
        {
            // The condition is checked again after each wake-up because another consumer may
            // already have taken the element.
            while (!closed && elements.isEmpty ())
                wait ();
        }
        finally
        {
            waitingThreads--;
        }
        // Closing takes priority: elements still queued are never returned after close.
        if (closed)
            throw new Closed ();
        return elements.removeFirst ();
    }

    public synchronized void close ()
    {
        closed = true;
        notifyAll ();
    }

    public synchronized boolean isEmpty ()
    {
        return elements.isEmpty ();
    }

    public synchronized boolean isFull ()
    {
        return elements.size () >= MAX_ELEMENTS;
    }

    public synchronized int getWaitingThreadsNum ()
    {
        return waitingThreads;
    }

    public String toString ()
    {
        return toString (" ");
    }

    public synchronized String toString (String carriageReturn)
    {
        return "size=" + elements.size () + carriageReturn + "waitingThreads=" + waitingThreads
            + carriageReturn + "closed=" + closed;
    }

    public static class Closed extends RuntimeException
    {
        public Closed ()
        {
            super ("Tried to access a closed BlockingQueue.");
        }
    }
}
