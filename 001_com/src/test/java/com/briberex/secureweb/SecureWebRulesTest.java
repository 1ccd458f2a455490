/*
 * Tests message header parsing, the digest check, the signature content layout and the
 * configuration rules. Each configuration case writes a temporary properties file and points
 * jdf.config at it before building GPKISecureWEBConfig.
 */
package com.briberex.secureweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brisato.jdf.Utility;
import com.briberex.gpkiapi.crypto.SecretKey;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

public class SecureWebRulesTest {

    /**
     * The system property is process-wide, so every later Configuration in the same JVM reads this
     * file.
     */
    static void configure(String text) throws Exception {
        File file = File.createTempFile("jdf", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes());
        System.setProperty("jdf.config", file.getPath());
        new GPKISecureWEBConfig();
    }

    /**
     * Encodes the bytes as Base64 between the encrypted-data tags, which is the form
     * Base64ContentInfo parses.
     */
    static String message(byte[] data) {
        return "<gpki:ENCRYPTED DATA>" + Base64.getEncoder().encodeToString(data) + "</gpki:ENCRYPTED DATA>";
    }

    @Test
    public void messageHeaderAndDigest() throws Exception {
        configure("");
        assertThrows(GPKISecureWEBException.class, () -> new Base64ContentInfo(""));
        // Seven bytes are too short to parse, while the nine-byte message below is accepted.
        assertThrows(GPKISecureWEBException.class, () -> new Base64ContentInfo(message(new byte[7])));

        // Byte 2 is read as content type 21. The four bytes 0, 0, 0, 2 give a length of 2, and the
        // two bytes after them, 9 and 8, are the content.
        Base64ContentInfo info = new Base64ContentInfo(message(new byte[] {1, 0, 21, 0, 0, 0, 2, 9, 8}));
        assertEquals(21, info.getContentType());
        assertArrayEquals(new byte[] {9, 8}, info.getContentInfo());

        byte[] data = "a=1".getBytes();
        // Appends a SHA-256 digest to the data. checkMessageDigest returns the data without it,
        // and flipping one bit of the digest makes the check throw.
        byte[] withHash = Utility.concat(data, MessageDigest.getInstance("SHA-256").digest(data));
        assertArrayEquals(data, info.checkMessageDigest(withHash));
        withHash[withHash.length - 1] ^= 1;
        assertThrows(GPKISecureWEBException.class, () -> info.checkMessageDigest(withHash));
    }

    @Test
    public void signContentLayout() throws Exception {
        // The layout is a two-byte length of 3, three random bytes, a four-byte length of 2 and
        // two signature bytes. The failing case declares 3 signature bytes but supplies only 2.
        SignContentInfo sign = new SignContentInfo(new byte[] {0, 3, 7, 7, 7, 0, 0, 0, 2, 5, 6});
        assertArrayEquals(new byte[] {7, 7, 7}, sign.getPrivatekeyRandom());
        assertArrayEquals(new byte[] {5, 6}, sign.getSignData());
        assertThrows(GPKISecureWEBException.class, () -> new SignContentInfo(new byte[] {0, 0, 0, 0, 0, 3, 5, 6}));
    }

    @Test
    public void configurationRules() throws Exception {
        // " crl | ocsp |bad" must yield only CRL and OCSP, so entries are trimmed, upper-cased and
        // unknown ones dropped. An empty root count makes getTrustedRootCert throw.
        configure("GPKISecureWeb.crypto.algo=DES/CBC\nGPKISecureWeb.gpkiapi.ConfFilePath=conf/\n"
                + "GPKISecureWeb.VerifyCertMethod= crl | ocsp |bad\nGPKISecureWeb.TrustedROOTCACert.count=\n");
        KDF kdf = new KDF();
        kdf.setBaseKey(new SecretKey("SEED", new byte[16], new byte[16]), new byte[10]);
        // With DES/CBC configured as the algorithm, getGPKIKeyInfo throws.
        assertThrows(GPKISecureWEBException.class, kdf::getGPKIKeyInfo);
        assertArrayEquals(new String[] {"CRL", "OCSP"}, GPKISecureWEBConfig.getVerifyCertMethod());
        assertThrows(GPKISecureWEBException.class, GPKISecureWEBConfig::getTrustedRootCert);

        configure("GPKISecureWeb.TrustedROOTCACert.count=one\n");
        assertThrows(GPKISecureWEBException.class, GPKISecureWEBConfig::getTrustedRootCert);

        configure("GPKISecureWeb.TrustedROOTCACert.count=1\nGPKISecureWeb.TrustedROOTCACert.FilePathName.1=no-such-root.der\n");
        // A root file that does not exist gives an empty array, not an exception.
        assertEquals(0, GPKISecureWEBConfig.getTrustedRootCert().length);

        // an undefined FilePathName.1 is passed over and FilePathName.2, not a certificate, is read
        File notCert = File.createTempFile("root", ".der");
        notCert.deleteOnExit();
        configure("GPKISecureWeb.TrustedROOTCACert.count=2\nGPKISecureWeb.TrustedROOTCACert.FilePathName.2=" + notCert.getPath() + "\n");
        assertThrows(GPKISecureWEBException.class, GPKISecureWEBConfig::getTrustedRootCert);
    }
}
