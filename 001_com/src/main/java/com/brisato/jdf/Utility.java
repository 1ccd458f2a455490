/*
 * Helpers for big-endian integer encoding, joining byte arrays and turning a stack trace into
 * text.
 */
package com.brisato.jdf;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utility {

    /**
     * Big-endian value of a 2- or 4-byte array.
     */
    public static int ntoh(byte[] b) {
        // Each byte is masked with 0xff so that negative bytes do not sign-extend. Example: {0x01,
        // 0x02} gives 0x0102 = 258.
        int value = 0;
        for (int i = 0; i < b.length; i++)
            value = (value << 8) | (b[i] & 0xff);
        return value;
    }

    /**
     * 4 bytes, big-endian.
     */
    public static byte[] htonl(int value) {
        // Example: 258 becomes {0, 0, 1, 2}, which ntoh turns back into 258.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    /**
     * Prints the trace into a StringWriter and returns the collected text.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
