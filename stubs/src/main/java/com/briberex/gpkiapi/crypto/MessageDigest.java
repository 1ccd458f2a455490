/* Stand-in for the GPKI crypto library: SHA1 and SHA256 digests. */
package com.briberex.gpkiapi.crypto;

import java.security.NoSuchAlgorithmException;

public class MessageDigest {

    private final java.security.MessageDigest md;

    private MessageDigest(java.security.MessageDigest md) {
        this.md = md;
    }

    public static MessageDigest getInstance(String alg) throws NoSuchAlgorithmException {
        if (alg.equals("SHA1"))
            return new MessageDigest(java.security.MessageDigest.getInstance("SHA-1"));
        if (alg.equals("SHA256"))
            return new MessageDigest(java.security.MessageDigest.getInstance("SHA-256"));
        throw new NoSuchAlgorithmException(alg);
    }

    /**
     * Each call digests afresh.
     */
    public byte[] digest(byte[] data) {
        return md.digest(data);
    }
}
