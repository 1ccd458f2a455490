package com.brisato.server;

/**
 * Handler of the stop event, run by StopHook.
 */
public interface EventHandler {

    /**
     * DSSocketServer calls it both from the control server and at exit.
     */
    void onStop();
}
