/*
 * Starts the configured socket servers, an optional control server and a watchdog, all from the
 * constructor, then registers a shutdown hook that logs exit. Configuration is loaded once, each
 * server class named in it is built by reflection into serverMap keyed by server name, and only
 * after all servers are built are the control server, the watchdog and then the servers started.
 * The watchdog shares serverMap and controlServer through the getters and setters and may swap
 * their values while running. Any early return leaves the later fields null and starts nothing.
 */
package com.brisato.server;

import com.brisato.jdf.Config;
import com.brisato.jdf.Configuration;
import com.brisato.jdf.ConfigurationException;
import com.brisato.jdf.Logger;
import com.brisato.jdf.Message;
import com.brisato.jdf.MessageException;
import com.brisato.jdf.MessageStore;
import com.brisato.jdf.Utility;
import com.brisato.server.watchdog.DSWatchDog;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DSServerLauncher is java application which starts the configured number of
 * server processes, the optional control server and the watchdog.
 * 
 * Configuration keys:
 * server.count=2
 * server.name.1=nhost
 * server.name.2=jult
 * 
 * For each server name the socket server class is read from
 * 'servername.serversocket.class', for example:
 * nhost.serversocket.class=com.brisato.daemon.ntm.NHostDaemon
 * 
 */

public class DSServerLauncher {

    /**
     * Server name to DSSocketServer. Stays null if the constructor returns before the map is
     * created. The watchdog reads it and writes it back on every pass.
     */
    private Hashtable serverMap;
    /**
     * Set only when the control server is enabled. The watchdog casts it to DSSocketServer and
     * replaces it when it is no longer running.
     */
    private Thread controlServer;
    Thread watchDog;

    public DSServerLauncher() {
        Config conf = null;
        try {
            conf = new Configuration();
        } catch (ConfigurationException ce) {
            try {
                Message msg = new MessageStore("SYS009");
                Logger.sys.println(this, msg);
                System.out.println(msg.toString());
            } catch (MessageException e) {
                Logger.sys.println(this, e.getMessage());
            }
            return;

        }
        System.out.println("");
        System.out.println("-----------------------------------------------------");
        System.out.println("BRISATO Server Launcher v.1.00");
        System.out.println("");
        System.out.println("Copyright 2005 Example Software co. Ltd.");
        System.out.println("All rights reserved.");
        System.out.println("-----------------------------------------------------");
        boolean isUseControlServer = false;
        try {


            // check conf
            try {
                // A missing or non-boolean value throws here, and the catch treats it as disabled.
                isUseControlServer = conf.getBoolean("server.isUseControlServer");
            } catch (Exception e) {
                isUseControlServer = false;
            }

            if (isUseControlServer) {
                String passwd = conf.get("control_server.connectionPassword");
                // A null or empty password stops the launcher before any server object is created.
                if (passwd == null || (passwd != null && passwd.length() == 0)) {
                    System.out.println("You do not set control server password!");
                    System.out.println("You must set the password in properties file to use control server.");
                    System.out.println("");
                    System.out.println("Exit BRISATO server launcher.");
                    System.out.println("");
                    return;
                }
            }

            // If this or a later configuration read throws IllegalArgumentException, the outer
            // handler reports SYS016.
            int serverCnt = conf.getInt("server.count");
            // Fails when the count is zero or negative, or when reading any server.name.N key
            // throws.
            if (!checkServerProfile(serverCnt, conf)) {
                Message msg = new MessageStore("SYS014");
                Logger.sys.println(this, msg);
                System.out.println(msg.toString());
                System.out.println("Exit BRISATO server launcher.");
                return;
            }

            // Sized to the expected number of servers.
            serverMap = new Hashtable(serverCnt);

            int i = 0;
            try {
                // The loop index is zero-based but the keys are one-based: with server.count=2 the
                // loop reads server.name.1 and server.name.2.
                for (; i < serverCnt; i++) {
                    // server name
                    String serverName = conf.get(new StringBuffer("server.name.").append(i + 1).toString()).trim();
                    System.out.println(serverName + " server initializing...");

                    // serversocket class name
                    String className = conf.get(serverName + ".serversocket.class");

                    // reflection
                    DSSocketServer serverThread = null;

                    // The named class must have a public constructor taking (String, int). It is
                    // called with the server name and 0, while the control server is built with 1.
                    Class keeperClass = Class.forName(className);
                    Class[] argsTypes = new Class[2];
                    argsTypes[0] = String.class;
                    argsTypes[1] = Integer.TYPE;

                    Constructor cons = keeperClass.getConstructor(argsTypes);
                    Object[] args = new Object[2];
                    args[0] = serverName;
                    args[1] = new Integer(0);
                    serverThread = (DSSocketServer) cons.newInstance(args);
                    // Hands the server a reference to itself.
                    serverThread.setThisObject(serverThread);

                    serverMap.put(serverName, serverThread);
                    System.out.println(serverName + " server initialized...");
                }
            } catch (Exception cne) {
                Logger.debug.println(this, Utility.getStackTrace(cne));
                Message msg = new MessageStore("SYS010");
                Logger.sys.println(this, msg);
                System.out.println(msg.toString());
                System.out.println("Exit BRISATO server launcher.");
                return;
            }

            // start control server
            if (isUseControlServer) {
                System.out.println("control server initializing...");
                // Built directly rather than by reflection, under the fixed name "control_server"
                // that the watchdog also uses.
                controlServer = new DefaultDSSocketServer("control_server", 1);
                controlServer.start();
                System.out.println("control server start...");
            }

            // start watch dog
            watchDog = new Thread(new DSWatchDog(this));
            // The watchdog is started before the socket servers, so its first pass can see servers
            // that have not yet been started.
            System.out.println("BRISATO Watchdog initialize...");
            watchDog.start();
            System.out.println("BRISATO Watchdog start...");

            // start serverMap DSSocketServers
            Enumeration serverThreadEnum = serverMap.elements();
            // Hashtable enumeration order is unrelated to the server.name.N numbering, so servers
            // may start in any order.
            while (serverThreadEnum.hasMoreElements()) {
                DSSocketServer socketThread = (DSSocketServer) serverThreadEnum.nextElement();
                socketThread.start();

                // server name
                String serverName = socketThread.getName();
                // serversocket class name
                String className = conf.get(serverName + ".serversocket.class");

                Message msg = new MessageStore("MSG013");
                msg.setArg("servername", serverName);
                msg.setArg("className", className);

                Logger.info.println(this, msg);

                System.out.println(serverName + " server start...");

            }

            // shutdown hook
            Thread hook = new Thread() {
                // Runs at JVM shutdown and only logs and prints MSG011.
                public void run() {
                    // exit
                    Message msg = new MessageStore("MSG011");
                    Logger.info.println(this, msg);
                    System.out.println(msg.toString());
                }

            };
            hook.setName("Shutdown DSServerLauncher");
            // Registered only after every server has started, so early returns leave no hook.
            Runtime.getRuntime().addShutdownHook(hook);

        } catch (IllegalArgumentException ie) {
            // Falls back to a fixed log text when the SYS016 message cannot be loaded.
            try {
                Message msg = new MessageStore("SYS016");
                Logger.sys.println(this, msg);
                System.out.println(msg.toString());
            } catch (MessageException e) {
                Logger.sys.println(this, "Wrong type or null data in configuration file as run ServerLauncher. Exit BRISATO server launcher.");
            }
        } catch (Exception e) {
            // print exit
            Message msg = new MessageStore("MSG011");
            Logger.info.println(this, msg);
        }
    }

    /**
     * This is the live map used by the watchdog, not a copy.
     */
    public Hashtable getServerMap() {
        return serverMap;
    }

    public void setServerMap(Hashtable serverMap) {
        this.serverMap = serverMap;
    }

    public Thread getControlServer() {
        return controlServer;
    }

    public void setControlServer(Thread controlServer) {
        this.controlServer = controlServer;
    }

    /**
     * check server profile.
     * 
     * @param serverCnt
     *            server startup counts from property file.
     * @param conf
     *            Config
     * @return true if server profile are good.
     */
    private boolean checkServerProfile(int serverCnt, Config conf) {

        // Only checks that reading each server.name.N key does not throw IllegalArgumentException.
        // The values themselves are not examined, so for example count 3 passes as long as all
        // three reads succeed.
        boolean ret = true;
        if (serverCnt <= 0) {
            ret = false;
        } else {
            try {
                for (int i = 0; i < serverCnt; i++) {
                    // server name
                    conf.get(new StringBuffer("server.name.").append(i + 1).toString());
                }
            } catch (IllegalArgumentException e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * program start.
     * 
     * @param args
     *            args
     */
    public static void main(String[] args) {
        // The launcher is stored in the singleton store even when its constructor returned early.
        DSServerLauncher launcher = new DSServerLauncher();
        DSServerLauncherStore launcherStore = DSServerLauncherStore.getInstance();
        launcherStore.setDSServerLauncher(launcher);

    }

}
