/*
 * Stand-in for the GPKI crypto library: the WAP envelope. Its own layout cannot be had, so
 * this opens the same CMS EnvelopedData as EnvelopedData.
 */
package com.briberex.gpkiapi.cms;

import com.briberex.gpkiapi.cert.X509Certificate;
import com.briberex.gpkiapi.crypto.PrivateKey;

public class WapEnvelopedData extends EnvelopedData {

    private X509Certificate cert;
    private PrivateKey key;

    public void setMyCert(X509Certificate cert, PrivateKey key) {
        this.cert = cert;
        this.key = key;
    }

    public byte[] process(byte[] envelope) throws Exception {
        return process(envelope, cert, key);
    }
}
