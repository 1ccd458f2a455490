package com.brisato.server;

import com.brisato.jdf.Config;
import com.brisato.jdf.Configuration;
import com.brisato.jdf.Logger;
import com.brisato.jdf.Utility;
import com.brisato.threadpool.ThreadPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

/**
 * DSSocketServer accepts clients on NAME.port and hands each socket to a worker in its thread
 * pool. serverType is 0 for configured servers and 1 for the control server.
 * 
 * Configuration keys:
 * NAME.port, NAME.threadpool.init, NAME.threadpool.max
 */
public abstract class DSSocketServer extends Thread implements EventHandler {

    protected String serverName;
    protected int serverType;

    /**
     * LinkedList of idle workers; a DSServerWorker puts itself back here when done.
     */
    private LinkedList workerHandlers = new LinkedList();

    private ServerSocket serverSocket;
    private ThreadPool threadPool;
    private DSSocketServer thisObject;

    /**
     * True from construction until run() ends.
     */
    private volatile boolean isRun = true;
    private volatile boolean isShutdownByControlServer = false;

    public DSSocketServer(String serverName, int serverType) {
        super(serverName);
        this.serverName = serverName;
        this.serverType = serverType;
    }

    /**
     * Settings are read when the thread starts. A missing key, a bad port or a bind failure ends
     * run() at once with isRun false.
     */
    public void run() {
        try {
            Config conf = new Configuration();
            serverSocket = new ServerSocket(conf.getInt(serverName + ".port"));
            threadPool = new ThreadPool(conf.getInt(serverName + ".threadpool.init"),
                    conf.getInt(serverName + ".threadpool.max"), serverName);
            // At JVM exit StopHook runs onStop on this server.
            Runtime.getRuntime().addShutdownHook(new StopHook(this));
            // This prototype is never run itself. Each client gets a replicate() or an idle worker
            // that was returned.
            DSServerWorker worker = getWorker();

            while (true) {
                // accept() throws once onStop closes the socket, which is the normal way out of
                // this loop.
                Socket socket = serverSocket.accept();
                DSServerWorker handler = null;
                // The lock is needed because workers return to this list from pool threads.
                synchronized (workerHandlers) {
                    if (workerHandlers.isEmpty())
                        handler = worker.replicate();
                    else
                        handler = (DSServerWorker) workerHandlers.removeFirst();
                }
                // A reused worker has these fields overwritten. They are set before execute hands
                // it to a pool thread.
                handler.socket = socket;
                handler.serverName = serverName;
                handler.workerHandlers = workerHandlers;
                threadPool.execute(handler);
            }
        } catch (Exception e) {
            Logger.debug.println(this, Utility.getStackTrace(e));
            Logger.info.println(this, "[" + serverName + "] server stopped : " + e);
        } finally {
            // Cleared on every exit path, so status reports stopped even after a failure.
            isRun = false;
        }
    }

    /**
     * Closes the server socket and the thread pool.
     */
    public void onStop() {
        // Either field may still be null if run() has not reached it yet.
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            Logger.debug.println(this, Utility.getStackTrace(e));
        }
        if (threadPool != null)
            threadPool.close();
    }

    /**
     * Called by the control server: the watchdog does not restart this server.
     */
    public void shutdownByControlServer() {
        // The flag is set before the close, so anyone who sees the server stopped also sees why.
        isShutdownByControlServer = true;
        onStop();
    }

    /**
     * @return the worker whose replicate() serves this server's clients.
     */
    protected abstract DSServerWorker getWorker() throws Exception;

    public boolean isRun() {
        return isRun;
    }

    public boolean getIsShutdownByControlServer() {
        return isShutdownByControlServer;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public void setThisObject(DSSocketServer thisObject) {
        this.thisObject = thisObject;
    }
}
