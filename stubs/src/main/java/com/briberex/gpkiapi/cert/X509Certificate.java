/* Stand-in for the GPKI crypto library: a DER certificate. */
package com.briberex.gpkiapi.cert;

import org.bouncycastle.asn1.x509.Certificate;

public class X509Certificate {

    private final byte[] cert;

    /**
     * @param cert DER bytes; anything that is not a certificate throws.
     */
    public X509Certificate(byte[] cert) {
        Certificate.getInstance(cert);
        this.cert = cert;
    }

    public byte[] getCert() {
        return cert;
    }
}
