/*
 * Runs forever, sleeping 60 seconds between passes. Each pass checks every server in the
 * launcher's map. A server that is not running and was not shut down by the control server is
 * rebuilt from a freshly loaded configuration and started in its place. A server stopped by the
 * control server is only logged. Each pass then writes the map back to the launcher and, if a
 * newly loaded configuration enables it, replaces the control server whenever it is not running.
 */
package com.brisato.server.watchdog;

import com.brisato.jdf.Config;
import com.brisato.jdf.Configuration;
import com.brisato.jdf.ConfigurationException;
import com.brisato.jdf.Logger;
import com.brisato.jdf.Message;
import com.brisato.jdf.MessageStore;
import com.brisato.server.DSServerLauncher;
import com.brisato.server.DSSocketServer;
import com.brisato.server.DefaultDSSocketServer;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * BRISATO WatchDog check BRISATO daemon status.
 * If a BRISATO daemon is not running and was not shut down by the control server,
 * BRISATO WatchDog restarts it.
 * The interval time of Thread is 60 seconds.
 * 
 */

public class DSWatchDog implements Runnable {

    /**
     * Source and owner of serverMap and controlServer, which are read and replaced through its
     * getters and setters.
     */
    DSServerLauncher launcher;

    /**
     * constructor.
     * 
     * @param launcher
     *            DSServerLauncher obj
     */
    public DSWatchDog(DSServerLauncher launcher) {
        this.launcher = launcher;
    }

    /**
     * execRoutine thread.
     */
    public void run() {
        while (true) {
            // This is the same Hashtable the launcher holds. Entries are removed and re-put during
            // the key enumeration, which Hashtable's keys() enumeration tolerates without
            // throwing.
            Hashtable serverMap = launcher.getServerMap();
            Enumeration keys = serverMap.keys();
            while (keys.hasMoreElements()) {
                String serverName = (String) keys.nextElement();
                DSSocketServer server = (DSSocketServer) serverMap.get(serverName);
                if ((server == null) || !server.isRun()) {
                    // if a server throw exception and is Terminated...
                    if (!server.getIsShutdownByControlServer()) {
                        DSSocketServer deadServer = server;
                        try {

                            // 1. server exception
                            Message msg = new MessageStore("SYS003");
                            msg.setArg("servername", serverName);
                            Logger.sys.println(this, msg);

                            // 2. release unused server
                            if (server != null)
                                server = null;

                            // The entry is removed before the replacement is built; if building
                            // it fails, the catch below puts the dead server back, so a later pass
                            // retries it.
                            serverMap.remove(serverName);

                            // The configuration is reloaded on each restart, so the class named
                            // for the server is read fresh.
                            Config conf = new Configuration();

                            String className = conf.get(serverName + ".serversocket.class");
                            // reflection
                            DSSocketServer serverThread = null;

                            // Same (String, int) constructor contract as the launcher, again
                            // passing 0.
                            Class keeperClass = Class.forName(className);
                            Class[] argsTypes = new Class[2];
                            argsTypes[0] = String.class;
                            argsTypes[1] = Integer.TYPE;

                            Constructor cons = keeperClass.getConstructor(argsTypes);
                            Object[] args = new Object[2];

                            args[0] = serverName;
                            args[1] = new Integer(0);
                            serverThread = (DSSocketServer) cons.newInstance(args);
                            serverThread.setThisObject(serverThread);

                            // The new instance takes over the same key and is started straight
                            // away.
                            serverMap.put(serverName, serverThread);
                            serverThread.start();

                            msg = new MessageStore("MSG002");
                            msg.setArg("servername", serverName);
                            Logger.sys.println(this, msg);

                        } catch (Exception e) {
                            // Puts the dead server back if it was removed, so the next pass sees
                            // it as stopped and tries again.
                            if (!serverMap.containsKey(serverName))
                                serverMap.put(serverName, deadServer);
                            Message msg = new MessageStore("SYS004");
                            msg.setArg("servername", serverName);
                            Logger.sys.println(this, msg);
                        }
                    } else {
                        // server was shut down by the control server
                        Message msg = new MessageStore("MSG012");
                        msg.setArg("servername", serverName);
                        Logger.info.println(this, msg);
                    }
                } else {
                    Logger.debug.println(this, "[" + serverName + "] Server is Alive");
                }
            }
            // 3. inserting set again
            launcher.setServerMap(serverMap);

            // 4. control server
            Config conf = null;
            try {
                // If loading fails, conf stays null, the getBoolean call below throws, and the
                // catch disables the control server check for this pass.
                conf = new Configuration();
            } catch (ConfigurationException e) {
                Logger.sys.println(this, e.getMessage());
            }
            boolean isUseControlServer = false;
            try {
                isUseControlServer = conf.getBoolean("server.isUseControlServer");
            } catch (Exception e) {
                isUseControlServer = false;
            }
            if (isUseControlServer) {
                // Assumes the launcher stored a DSSocketServer; the launcher creates a
                // DefaultDSSocketServer.
                DSSocketServer controlServer = (DSSocketServer) launcher.getControlServer();

                if (controlServer.isRun()) {
                    Logger.debug.println(this, "[control_server] Server is Alive");
                } else {
                    Message msg = new MessageStore("SYS003");
                    msg.setArg("servername", "control_server");
                    Logger.sys.println(this, msg);
                    // Same name and argument of 1 as the launcher uses. The replacement is stored
                    // back so that the next pass checks it.
                    controlServer = new DefaultDSSocketServer("control_server", 1);
                    launcher.setControlServer(controlServer);
                    controlServer.start();

                    msg = new MessageStore("MSG002");
                    msg.setArg("servername", "control_server");
                    Logger.sys.println(this, msg);
                }
            }

            try {
                // 60000 ms gives the 60-second interval between passes. An interrupt is ignored
                // and the loop carries on.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                ;
            }
        }
    }

}
