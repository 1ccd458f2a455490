package com.brisato.server;

import com.brisato.jdf.Logger;
import com.brisato.jdf.Utility;

import java.net.Socket;
import java.util.LinkedList;

/**
 * DSServerWorker abstract class
 * A worker handles one client socket and afterwards returns itself
 * to the worker list.
 *
 */

public abstract class DSServerWorker implements Runnable {

    /**
     * LinkedList of idle workers this worker returns to.
     */
    protected LinkedList workerHandlers;

    /**
     * Socket to communicate with client.
     */
    protected Socket socket;

    /**
     * serverName.
     */
    protected String serverName;

    /**
     * number of busy worker.
     */
    private static volatile int busyWorker = 0;

    /**
     * run method.
     */
    public void run() {

        try {

            // busyWorker is static and shared by all workers, so it is updated under the class lock.
            synchronized (DSServerWorker.class) {
                busyWorker++;
            }
            communicate(socket);
            // Closed here when communicate returns normally, and in the catch when it throws.
            socket.close();

        } catch (Exception e) {
            // Exception
            Logger.debug.println(this, Utility.getStackTrace(e));
            try {
                socket.close();
            } catch (Exception ce) {
                Logger.debug.println(this, Utility.getStackTrace(ce));
            }

        } finally {
            synchronized (DSServerWorker.class) {
                busyWorker--;
            }
            // add to LinkedList
            synchronized (workerHandlers) {
                // Re-queued under the list's own lock so that threads taking workers from the list
                // see a consistent list.
                workerHandlers.addLast(this);
            }
        }

    }

    /**
     * communicate.
     * 
     * @param socket
     *            Socket
     * @throws Exception
     *             Exception
     */
    protected abstract void communicate(Socket socket) throws Exception;

    /**
     * replicate.
     * 
     * @return DSServerWorker object
     */
    public abstract DSServerWorker replicate();

    public int getBusyWorker() {
        return busyWorker;
    }

    public String getServerName() {
        return serverName;
    }

    public String getClientIP() {
        return socket.getInetAddress().getHostAddress();
    }
}
