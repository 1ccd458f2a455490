package com.brisato.jdf;

/**
 * The settings file is missing or cannot be read.
 */
public class ConfigurationException extends Exception {

    /**
     * The message holds the file name and the I/O error text.
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
