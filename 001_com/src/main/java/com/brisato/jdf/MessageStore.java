/*
 * Looks up message text by code in a properties resource and puts the code in front of the text.
 * The resource is loaded once and shared by every instance. setArg then replaces named
 * placeholders in that instance's own copy of the text.
 */
package com.brisato.jdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A message read by its code from messages.properties beside this class. setArg fills the
 * placeholder {name}.
 */
public class MessageStore implements Message {

    /**
     * Stays null until the first lookup through getMessages.
     */
    private static Properties messages = null;

    private String text;

    public MessageStore(String code) {
        text = getMessages().getProperty(code);
        if (text == null)
            throw new MessageException("unknown message code : " + code);
        text = code + " " + text;
    }

    /**
     * Synchronized so that concurrent first lookups load the resource only once. A read error
     * throws MessageException and leaves messages null, so the next call tries again.
     */
    private static synchronized Properties getMessages() {
        if (messages == null) {
            Properties props = new Properties();
            try {
                InputStream in = MessageStore.class.getResourceAsStream("messages.properties");
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new MessageException("messages.properties : " + e.getMessage());
            }
            messages = props;
        }
        return messages;
    }

    public void setArg(String name, String value) {
        // Replaces every "{name}" occurrence, and a null value becomes the text "null". Example:
        // setArg("servername", "echo") turns "[{servername}]" into "[echo]".
        text = text.replace("{" + name + "}", String.valueOf(value));
    }

    public String toString() {
        return text;
    }
}
