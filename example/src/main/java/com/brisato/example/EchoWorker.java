package com.brisato.example;

import com.brisato.server.DSServerWorker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Example worker of a server built on the framework: answers each line it reads with the same
 * line.
 */
public class EchoWorker extends DSServerWorker {

    protected void communicate(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream());
        String line;
        while ((line = in.readLine()) != null) {
            // readLine drops each line's ending, so every reply ends in CRLF whatever the client
            // sent. Flushing sends the reply before the next read blocks.
            out.print(line + "\r\n");
            out.flush();
        }
    }

    public DSServerWorker replicate() {
        return new EchoWorker();
    }
}
