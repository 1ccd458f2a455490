/*
 * Handles one control connection. It checks the first line against a password that is re-read from
 * the configuration on each call, then runs the command. "status" lists every registered server
 * with its run state and thread pool details. "stop NAME" stops that server through
 * shutdownByControlServer, so the watchdog leaves it down. The server map comes from the launcher
 * kept in DSServerLauncherStore, so that store must be filled before control connections arrive.
 * Every reply line ends in CRLF.
 */
package com.brisato.server;

import com.brisato.jdf.Configuration;
import com.brisato.jdf.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Worker of the control server. One command a connection: the first line is the password
 * (control_server.connectionPassword), the second the command, "status" or "stop NAME".
 */
public class DSControlWorker extends DSServerWorker {

    protected void communicate(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream());

        String passwd = new Configuration().get("control_server.connectionPassword");
        // A client that closes without sending anything gives a null line, and equals(null)
        // returns false, so it is refused here as well.
        if (!passwd.equals(in.readLine())) {
            Logger.warn.println(this, "[control_server] wrong password from " + getClientIP());
            out.print("ERROR wrong password\r\n");
            out.flush();
            return;
        }

        String command = in.readLine();
        Hashtable serverMap = DSServerLauncherStore.getInstance().getDSServerLauncher().getServerMap();
        // Example: "stop echo" looks up "echo". A name that is not in the map leaves target null,
        // and the request falls through to the unknown-command reply.
        DSSocketServer target = (command != null && command.startsWith("stop "))
                ? (DSSocketServer) serverMap.get(command.substring(5).trim()) : null;
        if ("status".equals(command)) {
            Enumeration keys = serverMap.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                DSSocketServer server = (DSSocketServer) serverMap.get(name);
                out.print(name + (server.isRun() ? " running" : " stopped") + "\r\n");
                // The pool is null until that server's run() has created it.
                if (server.getThreadPool() != null)
                    out.print(server.getThreadPool().toStringServer("\r\n"));
            }
        } else if (target != null) {
            target.shutdownByControlServer();
            Logger.info.println(this, "[control_server] " + command);
            out.print("OK\r\n");
        } else {
            out.print("ERROR unknown command or server : " + command + "\r\n");
        }
        out.flush();
    }

    /**
     * Each client gets a fresh worker, copied from the prototype by DSSocketServer.
     */
    public DSServerWorker replicate() {
        return new DSControlWorker();
    }
}
