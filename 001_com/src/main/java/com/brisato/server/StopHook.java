package com.brisato.server;

/**
 * Thread that runs the handler's onStop routine.
 * 
 */

class StopHook extends Thread {

    /**
     * handler.
     */
    final EventHandler handler;

    /**
     * constructor.
     * 
     * @param handler
     *            EventHandler
     */
    StopHook(EventHandler handler) {
        this.handler = handler;
    }

    /**
     * execRoutine onStop.
     */
    public void run() {
        // The EventHandler must be set; a null handler makes this thread fail with
        // NullPointerException.
        handler.onStop();
    }
}
