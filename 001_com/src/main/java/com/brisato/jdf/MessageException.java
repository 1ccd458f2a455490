package com.brisato.jdf;

/**
 * The message code is not in the message resource.
 */
public class MessageException extends RuntimeException {

    /**
     * Unchecked. Also thrown when messages.properties cannot be read.
     */
    public MessageException(String message) {
        super(message);
    }
}
