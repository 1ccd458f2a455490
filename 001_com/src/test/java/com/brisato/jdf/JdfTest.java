/*
 * Tests that Configuration rejects absent keys, non-numeric values, non-boolean values and a
 * missing file. Also tests that MessageStore puts the code in front of the text, fills arguments
 * and rejects unknown codes.
 */
package com.brisato.jdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JdfTest {

    @Test
    public void configurationRefusesMissingKeyWrongTypeAndMissingFile() throws Exception {
        File file = File.createTempFile("jdf", ".properties");
        Files.write(file.toPath(), "server.name.1=echo\nserver.count=two\n".getBytes());
        System.setProperty("jdf.config", file.getPath());
        Config conf = new Configuration();
        assertEquals("echo", conf.get("server.name.1"));
        assertThrows(IllegalArgumentException.class, () -> conf.get("server.name.2"));
        // "two" is not a number, and the NumberFormatException it causes is an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> conf.getInt("server.count"));
        assertThrows(IllegalArgumentException.class, () -> conf.getBoolean("server.name.1"));
        file.delete();
        // The file was deleted and each Configuration reads it again, so this construction fails.
        assertThrows(ConfigurationException.class, Configuration::new);
    }

    @Test
    public void messageFillsItsArgumentAndRefusesUnknownCode() {
        Message msg = new MessageStore("MSG012");
        msg.setArg("servername", "echo");
        // The expected text starts with the code because MessageStore prepends it.
        assertEquals("MSG012 Server [echo] was shut down by the control server. It is not restarted.", msg.toString());
        assertThrows(MessageException.class, () -> new MessageStore("SYS999"));
    }
}
