package com.brisato.jdf;

/**
 * Read access to the settings. A key that is not there, or a value of the wrong type, throws
 * IllegalArgumentException.
 */
public interface Config {

    /**
     * Getters throw on a missing key and never return null. There is no default.
     */
    String get(String key);

    String getString(String key);

    int getInt(String key);

    boolean getBoolean(String key);
}
