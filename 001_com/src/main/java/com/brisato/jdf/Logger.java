package com.brisato.jdf;

/**
 * Log streams. Each call writes one line on System.err with the level and the caller's class;
 * debug lines only when the system property jdf.debug is true.
 */
public class Logger {

    /**
     * Five fixed streams. The private constructor allows no others.
     */
    public static final Logger err = new Logger("ERROR");
    public static final Logger warn = new Logger("WARN");
    public static final Logger info = new Logger("INFO");
    public static final Logger debug = new Logger("DEBUG");
    public static final Logger sys = new Logger("SYS");

    private final String level;

    private Logger(String level) {
        this.level = level;
    }

    /**
     * @param caller
     *            the calling object, or its Class
     * @param message
     *            a String or a Message
     */
    public void println(Object caller, Object message) {
        // The flag is read on every call, so setting jdf.debug takes effect at once.
        if (this == debug && !Boolean.getBoolean("jdf.debug"))
            return;
        // A Class caller logs its own name, not java.lang.Class. A null caller logs "-".
        String name = (caller instanceof Class) ? ((Class) caller).getName()
                : (caller == null) ? "-" : caller.getClass().getName();
        System.err.println("[" + level + "] " + name + " : " + message);
    }
}
