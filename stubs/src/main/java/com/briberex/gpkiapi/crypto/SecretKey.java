/* Stand-in for the GPKI crypto library: a symmetric key with its IV and algorithm name. */
package com.briberex.gpkiapi.crypto;

public class SecretKey {

    private final String alg;
    private final byte[] key;
    private final byte[] iv;

    public SecretKey(String alg, byte[] key, byte[] iv) {
        this.alg = alg;
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getKeyAlg() {
        return alg;
    }
}
