/* Stand-in for the GPKI crypto library: Base64 without line breaks. */
package com.briberex.gpkiapi.util;

public class Base64 {

    public String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
