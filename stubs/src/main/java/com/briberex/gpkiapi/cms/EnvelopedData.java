/*
 * Stand-in for the GPKI crypto library: opens a CMS EnvelopedData (RFC 5652, DER) made for a
 * certificate: RSA key transport, content encrypted with SEED-CBC or ARIA-128-CBC.
 */
package com.briberex.gpkiapi.cms;

import com.briberex.gpkiapi.cert.X509Certificate;
import com.briberex.gpkiapi.crypto.Cipher;
import com.briberex.gpkiapi.crypto.PrivateKey;
import com.briberex.gpkiapi.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

public class EnvelopedData {

    private static final String SEED_CBC = "1.2.410.200004.1.4";
    private static final String ARIA128_CBC = "1.2.410.200046.1.1.2";

    private SecretKey secretKey;

    /**
     * @return the content; getSecretKey() then holds its key, IV and algorithm.
     */
    public byte[] process(byte[] envelope, X509Certificate cert, PrivateKey key) throws Exception {
        org.bouncycastle.asn1.cms.EnvelopedData data =
                org.bouncycastle.asn1.cms.EnvelopedData.getInstance(ContentInfo.getInstance(envelope).getContent());
        IssuerAndSerialNumber me = new IssuerAndSerialNumber(Certificate.getInstance(cert.getCert()));
        for (int i = 0; i < data.getRecipientInfos().size(); i++) {
            Object info = RecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(i)).getInfo();
            if (!(info instanceof KeyTransRecipientInfo)
                    || !me.toASN1Primitive().equals(((KeyTransRecipientInfo) info).getRecipientIdentifier().getId().toASN1Primitive()))
                continue;
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(javax.crypto.Cipher.DECRYPT_MODE, key.getKey());
            byte[] cek = rsa.doFinal(((KeyTransRecipientInfo) info).getEncryptedKey().getOctets());

            EncryptedContentInfo content = data.getEncryptedContentInfo();
            AlgorithmIdentifier alg = content.getContentEncryptionAlgorithm();
            String name;
            if (alg.getAlgorithm().getId().equals(SEED_CBC))
                name = "SEED";
            else if (alg.getAlgorithm().getId().equals(ARIA128_CBC))
                name = "ARIA";
            else
                throw new Exception("unsupported content encryption " + alg.getAlgorithm().getId());
            secretKey = new SecretKey(name, cek, ASN1OctetString.getInstance(alg.getParameters()).getOctets());
            Cipher cipher = Cipher.getInstance(name + "/CBC");
            cipher.init(2, secretKey);
            return cipher.doFinal(content.getEncryptedContent().getOctets());
        }
        throw new Exception("no recipient for this certificate");
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }
}
