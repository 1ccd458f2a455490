package com.brisato.jdf;

/**
 * A message whose toString() is the finished text.
 */
public interface Message {

    void setArg(String name, String value);

    /**
     * Redeclared so implementations give the filled-in text.
     */
    String toString();
}
