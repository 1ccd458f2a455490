/*
 * Runs Runnables on worker threads in this ThreadGroup, each taking them one at a time from a
 * shared BlockingQueue. Constructors start initialSize workers and block until each has
 * registered; execute queues work and starts one more worker while poolSize is under maximumSize
 * and no worker waits on the queue. Workers keep idleThreads and poolSize, read by join, deflate
 * and the toString methods, under the pool's monitor and creationLock. A null queued by deflate
 * ends one worker; close marks the pool closed and closes the queue.
 */
package com.brisato.threadpool;

import com.brisato.jdf.Logger;
import com.brisato.jdf.Message;
import com.brisato.jdf.MessageStore;

import java.util.Collections;

public final class ThreadPool extends ThreadGroup { 

    /**
     * Worker name is T plus a number from the static threadId counter, which keeps counting across
     * all pools.
     */
    private static final class PooledThread extends Thread {
      final ThreadPool threadPool;

      public PooledThread (ThreadPool threadPool) {
         super (threadPool, nextThreadName());
         this.threadPool = threadPool;
      }

      private static synchronized String nextThreadName() {
         StringBuffer sb = new StringBuffer("T");
         sb.append (threadId++);
         return sb.toString();
      }

      public void run () {
         // Track threads as they are created:
         synchronized (threadPool.creationLock) {
            threadPool.idleThreads++;
            threadPool.poolSize++;
            // Registration blocks until the starter leaves its creationLock block, and the notify
            // needs pooledThreadsAllRunning, which the starter holds until it calls wait, so the
            // notification cannot come before the starter waits; the last worker of a batch,
            // taking newThreads to 0, wakes it.
            if (--threadPool.newThreads <= 0) {
               synchronized (threadPool.pooledThreadsAllRunning) {
                  threadPool.pooledThreadsAllRunning.notifyAll();
               }
            }
         }

         try {
            for (;;) {
               // Termination conditions:
               
               if (isInterrupted() || threadPool.hasClosed) return;

               // Wait until a new action is available:

               try {
                  // Blocks until work or a null arrives; holding an item marks the worker busy,
                  // and the finally below marks it idle again after each pass.
                  Runnable action = (Runnable)
                                     threadPool.pool.dequeue(); 
                  synchronized (threadPool) {
                     threadPool.idleThreads--;
                  }
                  // On null, the decrement above, the finally's increment and the outer finally's
                  // decrement leave idleThreads and poolSize each one lower.
                  if (action == null) {
                        return;  // to deflate thread-pool
                  }

                  // Perform current action:

                  action.run();
               } catch (InterruptedException ix) {
                  // Leaves idle here, as on a closed queue, since the finally below adds one back.
                  synchronized (threadPool) {
                     threadPool.idleThreads--;
                  }
                  return;
               } catch (BlockingQueue.Closed bqx) {
                  // Thread-to-pool queue was closed; let thread terminate.
                  // Leaves idle here, as an action does, since the finally below adds one back.
                  synchronized (threadPool) {
                     threadPool.idleThreads--;
                  }
               } catch (Exception ex) {
                   // An exception from an action is reported and the worker keeps running; an
                   // Error is not caught here and ends the worker through the outer finally.
                   System.err.println("Ignoring exception thrown from " +
                              " user-supplied thread-pool action:\n\t" +
                              ex.getMessage());
               } finally {
                       synchronized (threadPool) {
                       threadPool.idleThreads++;
                    // join waits on this monitor and is woken when every registered worker is idle
                    // and nothing is queued.
                    if (threadPool.allThreadsAreIdle() &&
                               threadPool.pool.isEmpty())
                          threadPool.notifyAll();  // notify join()
                }
              }
            }     
         } finally {
            // Report thread lifetime end:

            synchronized (threadPool) {
               synchronized (threadPool.creationLock) {
                  // Removes the idle count the inner finally restored, and the worker itself from
                  // poolSize.
                  threadPool.idleThreads--;
                  threadPool.poolSize--;
               }
            }
         }
      }
   }


    // ThreadPool
    
    private static int groupNumber = 0;
    private static int threadId    = 0;

    /**
     * Also true when no worker is registered.
     */
    private boolean allThreadsAreIdle()
    {
        return (idleThreads == poolSize);
    }

    /**
     * Set only by the three-argument constructor; used in the full-queue warning from execute.
     */
    private          String  serverName;
    
    private final BlockingQueue pool  = new BlockingQueue();

    private final int initialSize;
    private final int maximumSize;
    
    /**
     * idleThreads counts workers between actions, poolSize registered workers, newThreads workers
     * started but not yet registered.
     */
    private int idleThreads	= 0;
    
    private int newThreads	= 0;
    private int poolSize	= 0;

    /**
     * Volatile because workers read it without a lock before each dequeue.
     */
    private volatile boolean hasClosed      = false;
    private boolean          deflate  = false;

    /**
     * creationLock guards registration; pooledThreadsAllRunning is what constructors and execute
     * wait on until new workers register.
     */
    private Object creationLock = new Object();
    private Object pooledThreadsAllRunning = new Object();

    /**
     * A maximumSize of 0 or less means no limit. An initialSize above the limit is cut for thread
     * creation only: ThreadPool(10, 4) starts 4 workers while the initialSize field keeps 10,
     * which deflate then uses. With initialSize 0 nothing starts and there is no wait; an
     * interrupt during the wait becomes an Error.
     */
    public ThreadPool (int initialSize, int maximumSize)
    {
        super ("ThreadPool" + groupNumber++);

        synchronized (pooledThreadsAllRunning)
        {
            synchronized (creationLock)
            {
                this.initialSize = initialSize;
                this.maximumSize =
                        maximumSize > 0 ? maximumSize : Integer.MAX_VALUE;

                if (initialSize > this.maximumSize)
                    initialSize = this.maximumSize;

                newThreads	= initialSize;

                /* Create the pooled threads: */

                for (int i = initialSize; --i >= 0; )
                    new PooledThread (this).start();
            }

            if (newThreads > 0)
            {
                try {
                    pooledThreadsAllRunning.wait();
                } catch (InterruptedException ix) {
                    throw new Error
                        ("Internal error : unexpected InterruptedException");
                }
            }
        }
    }

    /**
     * Same as the two-argument constructor, but also records serverName for the full-queue
     * warning.
     */
    public ThreadPool (int initialSize, int maximumSize, String serverName)
    {
        super ("ThreadPool" + groupNumber++);

        this.serverName = serverName;
        synchronized (pooledThreadsAllRunning)
        {
            synchronized (creationLock)
            {
                this.initialSize = initialSize;
                this.maximumSize =
                        maximumSize > 0 ? maximumSize : Integer.MAX_VALUE;

                if (initialSize > this.maximumSize)
                    initialSize = this.maximumSize;

                newThreads	= initialSize;

                /* Create the pooled threads: */

                for (int i = initialSize; --i >= 0; )
                    new PooledThread (this).start();
            }

            if (newThreads > 0)
            {
                try {
                    pooledThreadsAllRunning.wait();
                } catch (InterruptedException ix) {
                    throw new Error
                        ("Internal error : unexpected InterruptedException");
                }
            }
        }
    }
 
    /**
     * Starts no workers; execute creates them on demand with no upper limit.
     */
    public ThreadPool ()
    {
        super ("ThreadPool" + groupNumber++);

        this.initialSize = 0;
        this.maximumSize = Integer.MAX_VALUE;
    }
    
    /**
     * A full queue drops the action after logging a warning, with no exception; a closed pool
     * throws Closed.
     */
    public synchronized void execute (java.lang.Runnable what) throws Closed {
    
        if(pool.isFull())
        {
            Message msg = new MessageStore("WAR002");
            msg.setArg("servername", serverName); 
            Logger.warn.println(this, msg);
            return;
        }
        boolean requestAdditionalThread = false;

        // Prevent first phase of PooledThread.run() (creation) from
        // running until "lock" is released:
    
        synchronized (pooledThreadsAllRunning) {
            synchronized (creationLock) {
                if (hasClosed)
                    throw new Closed (this);

                    // Queue request, second-guessing whether a thread
                    // might be about to dequeue it:

                    pool.enqueue (what);
                    // With poolSize 3, maximumSize 5 and no worker waiting in dequeue, one worker
                    // is started; if a worker is waiting, it takes the action and none is started.
                    if (poolSize < maximumSize &&
                        pool.getWaitingThreadsNum() == 0) {
                        // Start another thread; wait for it to run below.
                        requestAdditionalThread = true;
                        newThreads = 1;
                        new PooledThread (this).start();
                    }
                }

            if (requestAdditionalThread) {
                try {
                    // wait releases only pooledThreadsAllRunning, which, with creationLock, is all
                    // the new worker needs to register and wake this call; the pool's own monitor
                    // stays held throughout.
                    pooledThreadsAllRunning.wait();
                } catch (InterruptedException ix) {
                        throw new Error ("Internal error: unexpected InterruptedException");
                    }

            }
        }
    }

    
    /**
     * Unchecked, so execute callers need not declare it; it keeps the pool that threw it.
     */
    public static final class Closed extends RuntimeException {
        final ThreadPool threadPool;

        Closed (ThreadPool tp) {
            super ("Tried to execute operation on a clased ThreadPool.");                    
            threadPool = tp;
        }
    }

    
    public synchronized void close () {
        // Workers check this flag before each dequeue and end once they see it.
        hasClosed = true;
        pool.close();
    }    

    /**
     * Returns at once if all workers are idle and nothing is queued; otherwise it waits for one
     * notification from a worker that finds that state.
     */
    public synchronized void join () throws InterruptedException {
        // Pooled threads notify once all are idle and the queue is empty.
        if (!allThreadsAreIdle() || !pool.isEmpty())
            wait();
    }

    /**
     * Enqueues one null per thread above initialSize, less the nulls still queued, and each null
     * ends one worker. For example, poolSize 8 and initialSize 3 give 5 nulls. Nothing is enqueued
     * when poolSize is at or below initialSize.
     */
    public synchronized void deflate (boolean v) {
        // The flag is only recorded here and shown by toString; passing false enqueues nothing.
        deflate=v;
        if (v) {
            // Nulls still queued by an earlier call already count against the excess.
            int n = poolSize - initialSize;
            synchronized (pool) {
                n -= Collections.frequency(pool.elements, null);
            }
            while (--n >= 0)
                pool.enqueue (null); // null means time to die now.
        }
    }
   
    public synchronized String toString () {
	StringBuffer sb = new StringBuffer();
	
	sb.append("pool:");
	sb.append(pool.toString());
	sb.append("\r\n" + "initialSize=" + initialSize);
	sb.append("\r\n" + "maximumSize=" + maximumSize);
	sb.append("\r\n" + "idleThreads=" + idleThreads);
	sb.append("\r\n" + "newThreads=" + newThreads);
	sb.append("\r\n" + "poolSize=" + poolSize);
	sb.append("\r\n" + "hasClosed=" + hasClosed);
	sb.append("\r\n" + "deflate=" + deflate);
	sb.append("\r\n");

	return sb.toString();
   }

    public synchronized String toString (String carriageReturn) {
	StringBuffer sb = new StringBuffer();
	
	sb.append("pool:");
	sb.append(carriageReturn + pool.toString(carriageReturn));
	sb.append(carriageReturn + "initialSize=" + initialSize);
	sb.append(carriageReturn + "maximumSize=" + maximumSize);
	sb.append(carriageReturn + "idleThreads=" + idleThreads);
	sb.append(carriageReturn + "newThreads=" + newThreads);
	sb.append(carriageReturn + "poolSize=" + poolSize);
	sb.append(carriageReturn + "hasClosed=" + hasClosed);
	sb.append(carriageReturn + "deflate=" + deflate);
	sb.append(carriageReturn);

	return sb.toString();
   }
   
    /**
     * Current clients are busy workers: poolSize 8 with 3 idle reports 5.
     */
    public synchronized String toStringServer (String carriageReturn) {
	StringBuffer sb = new StringBuffer();
	
	sb.append(carriageReturn + "init clients number    =" + initialSize);
	sb.append(carriageReturn + "max clients number     =" + maximumSize);
	sb.append(carriageReturn + "current clients number =" + (poolSize-idleThreads));
	sb.append(carriageReturn);

	return sb.toString();
   }
}
