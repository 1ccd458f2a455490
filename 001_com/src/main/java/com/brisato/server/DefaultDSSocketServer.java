package com.brisato.server;

import com.brisato.jdf.Configuration;

/**
 * DSSocketServer whose worker is a new instance of the class named by NAME.worker.class.
 */
public class DefaultDSSocketServer extends DSSocketServer {

    public DefaultDSSocketServer(String serverName, int serverType) {
        super(serverName, serverType);
    }

    protected DSServerWorker getWorker() throws Exception {
        String className = new Configuration().get(serverName + ".worker.class");
        // The class must extend DSServerWorker and have an accessible no-argument constructor.
        // Otherwise run() stops.
        return (DSServerWorker) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
