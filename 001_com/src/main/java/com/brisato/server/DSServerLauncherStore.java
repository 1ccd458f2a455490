/*
 * Process-wide singleton that holds the DSServerLauncher. getDSServerLauncher returns null until
 * setDSServerLauncher has been called, and DSControlWorker reads it on every command.
 */
package com.brisato.server;

/**
 * Keeps the running DSServerLauncher for the control server.
 */
public class DSServerLauncherStore {

    private static DSServerLauncherStore instance = new DSServerLauncherStore();

    private DSServerLauncher launcher;

    public static DSServerLauncherStore getInstance() {
        return instance;
    }

    public void setDSServerLauncher(DSServerLauncher launcher) {
        this.launcher = launcher;
    }

    public DSServerLauncher getDSServerLauncher() {
        return launcher;
    }
}
