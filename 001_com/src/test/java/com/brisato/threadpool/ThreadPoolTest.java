/*
 * Exercises ThreadPool growth past its initial size, then join, deflate, close and interrupt.
 */
package com.brisato.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTest {

    @Test
    public void executeJoinDeflateAndClose() throws Exception {
        // Starts with one thread and may grow to four.
        ThreadPool pool = new ThreadPool(1, 4, "test");
        Semaphore started = new Semaphore(0);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 3; i++) {
            pool.execute(() -> {
                started.release();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
                done.incrementAndGet();
            });
            // Waiting for each task to start keeps all three running at once, so the pool must
            // have grown to at least three threads.
            started.acquire();
        }
        assertTrue(pool.activeCount() >= 3);

        release.countDown();
        pool.join();
        assertEquals(3, done.get());

        pool.deflate(true);
        // Shrinking happens in the background, so the test polls for up to about five seconds.
        for (int i = 0; i < 100 && pool.activeCount() > 1; i++)
            Thread.sleep(50);
        assertEquals(1, pool.activeCount());

        pool.close();
        assertThrows(ThreadPool.Closed.class, () -> pool.execute(() -> { }));

        // After interrupt, the test polls until no threads remain, and the status text must then
        // report zero clients.
        ThreadPool interrupted = new ThreadPool(2, 4, "test");
        interrupted.interrupt();
        for (int i = 0; i < 100 && interrupted.activeCount() > 0; i++)
            Thread.sleep(50);
        assertTrue(interrupted.toStringServer("\n").contains("current clients number =0\n"));
    }
}
