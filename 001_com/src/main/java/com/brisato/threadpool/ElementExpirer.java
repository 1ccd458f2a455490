/*
 * Daemon thread that sleeps timeout milliseconds, then removes its element from the queue's list
 * under the queue's lock, closing the queue if the list is then empty and it rejects new requests.
 * onRemoval runs outside the lock and only when the element was still there; an interrupt during
 * sleep ends the thread with no removal.
 */
package com.brisato.threadpool;

class ElementExpirer extends Thread
{
    final BlockingQueue queue;
    private final long timeout;
    private final Object element;
    private final Runnable onRemoval;

    ElementExpirer (BlockingQueue q, long timeout,
        Object element, Runnable onRemoval)
    {
        queue = q;
        this.timeout = timeout;
        this.element = element;
        this.onRemoval = onRemoval;
        setDaemon (true);
    }
        
    public void run ()
    {
        try
        {
            sleep (timeout);
            boolean found;
            synchronized (queue)
            {
                if (found = queue.elements.remove (element))
                {
                    if (queue.elements.size() == 0
                        && queue.rejectEnqueueRequests)
                    {
                        queue.close();
                    }
                }
            }
            if (found && onRemoval != null)
                onRemoval.run();
        }
        catch (InterruptedException ix) { }
    }
}
