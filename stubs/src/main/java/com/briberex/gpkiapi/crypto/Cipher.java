/*
 * Stand-in for the GPKI crypto library: SEED/CBC and ARIA/CBC with PKCS#5 padding, done by
 * BouncyCastle. NEAT/CBC has no implementation here: getInstance throws for it.
 */
package com.briberex.gpkiapi.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Cipher {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private final javax.crypto.Cipher cipher;

    private Cipher(javax.crypto.Cipher cipher) {
        this.cipher = cipher;
    }

    public static Cipher getInstance(String alg) throws GeneralSecurityException {
        if (!alg.equals("SEED/CBC") && !alg.equals("ARIA/CBC"))
            throw new NoSuchAlgorithmException(alg + " is not available");
        return new Cipher(javax.crypto.Cipher.getInstance(alg + "/PKCS5Padding", "BC"));
    }

    /**
     * @param mode 1 to encrypt, 2 to decrypt
     */
    public void init(int mode, SecretKey key) throws GeneralSecurityException {
        cipher.init(mode, new SecretKeySpec(key.getKey(), key.getKeyAlg()), new IvParameterSpec(key.getIv()));
    }

    public byte[] doFinal(byte[] data) throws GeneralSecurityException {
        return cipher.doFinal(data);
    }
}
