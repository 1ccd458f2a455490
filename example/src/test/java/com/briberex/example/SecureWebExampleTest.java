/*
 * Runs the secure web example end to end over HTTP, using a self-signed certificate and key made
 * by the test itself. The test opens a session by sending a CMS envelope for that certificate. It
 * then uses KDF to derive, from the envelope's content key, the keys needed to read the replies.
 * With those keys it checks encrypted requests and replies, an image request, a reply of eight
 * numbers, and that a request without the session cookie fails. The helpers share the port and
 * cookie fields: get sends the cookie it last received, and unscript and decrypt turn a reply's
 * script back into plaintext.
 */
package com.briberex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisato.jdf.Utility;
import com.briberex.gpkiapi.crypto.SecretKey;
import com.briberex.secureweb.EncryptedData;
import com.briberex.secureweb.GPKIKeyInfo;
import com.briberex.secureweb.KDF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

public class SecureWebExampleTest {

    /**
     * Set once the server is up; every get goes to this port.
     */
    private int port;
    /**
     * The name=value part of the last Set-Cookie seen on a 200 reply, sent with each later
     * request; null means no session, which the last request relies on.
     */
    private String cookie;

    /**
     * Writes the bytes to a temporary file removed when the JVM exits, so the configuration can
     * point at it by path.
     */
    static File write(byte[] data, String suffix) throws Exception {
        File file = File.createTempFile("secureweb", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * GET with the session's cookie; the reply's body, or its status code when it is an error.
     */
    String get(String query) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/?" + query).openConnection();
        if (cookie != null)
            conn.setRequestProperty("Cookie", cookie);
        // A failed request returns its status as text, e.g. "500", before any cookie is read, so
        // an error never changes the session.
        if (conn.getResponseCode() != 200)
            return "" + conn.getResponseCode();
        if (conn.getHeaderField("Set-Cookie") != null)
            cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
        if ("image/jpeg".equals(conn.getContentType()))
            return ImageIO.read(conn.getInputStream()).getWidth() + " px";
        return new String(conn.getInputStream().readAllBytes(), "UTF-8");
    }

    /**
     * The message that a script block of EncryptedData.encrypt carries.
     */
    static String unscript(String script) {
        StringBuffer message = new StringBuffer();
        // Takes the text from the last "data = " on and joins every single-quoted piece, so data =
        // 'ab' + 'cd' gives abcd; a script without "data = " makes substring(-1) throw.
        Matcher piece = Pattern.compile("'([^']*)'").matcher(script.substring(script.lastIndexOf("data = ")));
        while (piece.find())
            message.append(piece.group(1));
        return message.toString();
    }

    static String decrypt(String script, byte[] key, byte[] iv) throws Exception {
        EncryptedData data = new EncryptedData(unscript(script));
        // Callers pass the server key and IV from GPKIKeyInfo, since those are what the replies
        // decrypt with.
        data.setKey("SEED/CBC", key, iv);
        return new String(data.decrypt(), "UTF-8");
    }

    @Test
    public void handshakeEncryptedRequestsRepliesAndKeyboard() throws Exception {
        // BouncyCastle must be registered before the "BC" provider is named for the key encryption
        // and the envelope.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        // The certificate is self-signed for CN=localhost and valid from now for 86400000 ms, that
        // is one day.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
        // The private key as encrypted PKCS#8 DER under the password "changeit" with AES-128-CBC.
        byte[] key = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(pair.getPrivate()).build(
                new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_128_CBC).setProvider("BC")
                        .setPassword("changeit".toCharArray()).build()).getEncoded();

        // Copies the sample configuration with the test's certificate, key and image folder into a
        // temporary file, named in jdf.config before the server starts.
        Properties conf = new Properties();
        conf.load(new FileInputStream("../conf/jdf.properties"));
        conf.setProperty("GPKISecureWeb.CertFilePathName", write(cert.getEncoded(), ".der").getPath());
        conf.setProperty("GPKISecureWeb.PrivateKeyFilePathName", write(key, ".key").getPath());
        conf.setProperty("GPKISecureWeb.ImageRoot", new File("../conf/keyboard").getAbsolutePath());
        File file = write(new byte[0], ".properties");
        conf.store(new FileOutputStream(file), null);
        System.setProperty("jdf.config", file.getPath());

        // Port 0 lets the system choose a free port; the first connector reports the one it got.
        Server server = SecureWebExample.start(0);
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Debug logging and the capture of System.err begin only after start-up, so the log holds
        // just the requests; finally restores both and stops the server even when an assertion
        // fails.
        System.setProperty("jdf.debug", "true");
        System.setErr(new PrintStream(log, true));
        try {
            // the client's envelope for the server certificate, SEED-CBC, its data with its SHA-256
            byte[] data = "msg=hello".getBytes();
            CMSEnvelopedDataGenerator envelopes = new CMSEnvelopedDataGenerator();
            envelopes.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new JcaX509CertificateConverter().getCertificate(cert)));
            OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider("BC").build();
            byte[] envelope = envelopes.generate(new CMSProcessableByteArray(Utility.concat(data,
                    MessageDigest.getInstance("SHA-256").digest(data))), encryptor).toASN1Structure().getEncoded("DER");
            // The envelope follows the three bytes {1, 0, 21} and Utility.htonl of its length; all
            // of it is Base64 inside the ENCRYPTED DATA tags, and the whole message becomes the
            // URL-encoded query.
            String message = "<gpki:ENCRYPTED DATA>" + Base64.getEncoder().encodeToString(Utility.concat(
                    new byte[] {1, 0, 21}, Utility.concat(Utility.htonl(envelope.length), envelope))) + "</gpki:ENCRYPTED DATA>";

            String reply = get(URLEncoder.encode(message, "UTF-8"));

            // The base key is the envelope's SEED content key with the IV from its algorithm
            // parameters; together with the envelope it yields the client and server keys and IVs.
            KDF kdf = new KDF();
            kdf.setBaseKey(new SecretKey("SEED", (byte[]) encryptor.getKey().getRepresentation(),
                    ASN1OctetString.getInstance(encryptor.getAlgorithmIdentifier().getParameters()).getOctets()), envelope);
            GPKIKeyInfo keys = kdf.getGPKIKeyInfo();
            // The reply decrypts to the request's text plus a newline.
            assertEquals("msg=hello\n", decrypt(reply, keys.getServerKey(), keys.getServerIV()));

            EncryptedData request = new EncryptedData();
            request.setKey("SEED/CBC", keys.getClientKey(), keys.getClientIV());
            // Later requests are the client-key encryption of the query; the & is URL-encoded
            // inside the value so it is not taken as a separator, and the reply shows it decoded.
            message = unscript(request.encrypt("msg=" + URLEncoder.encode("a & b", "UTF-8")));
            reply = get(URLEncoder.encode(message, "UTF-8"));
            assertEquals("msg=a & b\n", decrypt(reply, keys.getServerKey(), keys.getServerIV()));

            // This request answers a JPEG 378 pixels wide.
            assertEquals("378 px", get("func=none_01&change=true"));
            reply = decrypt(get("func=10248"), keys.getServerKey(), keys.getServerIV());
            // Eight numbers joined by $, e.g. 1$22$3$4$5$6$7$8.
            assertTrue(reply, reply.matches("\\d+(\\$\\d+){7}"));

            // The same encrypted message sent without the cookie must now fail with 500.
            cookie = null;
            assertEquals("500", get(URLEncoder.encode(message, "UTF-8")));
            // the debug log holds no decrypted request
            assertFalse(log.toString().contains(HexFormat.of().formatHex("msg=".getBytes())));
        } finally {
            System.setErr(err);
            System.clearProperty("jdf.debug");
            server.stop();
        }
    }
}
