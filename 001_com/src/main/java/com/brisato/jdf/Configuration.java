package com.brisato.jdf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read, on each construction, from the properties file named by the system property
 * jdf.config, or from jdf.properties in the working directory.
 */
public class Configuration implements Config {

    private Properties props = new Properties();

    /**
     * Each instance reads the file again, so a change to it shows on the next construction.
     */
    public Configuration() throws ConfigurationException {
        // A relative name resolves against the working directory.
        String fileName = System.getProperty("jdf.config", "jdf.properties");
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file becomes ConfigurationException naming the file.
            throw new ConfigurationException(fileName + " : " + e.getMessage());
        }
    }

    public String get(String key) {
        String value = props.getProperty(key);
        if (value == null)
            throw new IllegalArgumentException("no such key in configuration : " + key);
        return value;
    }

    public String getString(String key) {
        return get(key);
    }

    /**
     * A value that is not a number throws NumberFormatException, an IllegalArgumentException.
     */
    public int getInt(String key) {
        // Surrounding spaces are allowed, so " 8080 " gives 8080.
        return Integer.parseInt(get(key).trim());
    }

    public boolean getBoolean(String key) {
        // Only true or false are accepted, in any case, after trimming. "yes" or "1" throws.
        String value = get(key).trim();
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;
        throw new IllegalArgumentException("not a boolean : " + key + "=" + value);
    }
}
