/* Stand-in for the GPKI crypto library: hex dumps for the logs. */
package com.briberex.gpkiapi.util;

public class Dump {

    public static String toHexString(byte[] data, int off, int len) {
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = off; i < off + len; i++)
            sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        return sb.toString();
    }
}
