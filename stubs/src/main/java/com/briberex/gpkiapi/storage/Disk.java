/* Stand-in for the GPKI crypto library: reads certificates and password-encrypted PKCS#8 keys from files. */
package com.briberex.gpkiapi.storage;

import com.briberex.gpkiapi.cert.X509Certificate;
import com.briberex.gpkiapi.crypto.PrivateKey;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class Disk {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * @param path a DER certificate file
     */
    public static X509Certificate readCert(String path) throws Exception {
        return new X509Certificate(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * @param path a password-encrypted PKCS#8 DER key file; a wrong password throws.
     */
    public static PrivateKey readPriKey(String path, String passwd) throws Exception {
        PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(new File(path).toPath()));
        return new PrivateKey(new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(passwd.toCharArray()))));
    }
}
