package com.selladex.code.signing.tool.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.util.MessageDigestUtils;

/**
 * Digests are keyed by algorithm OID, and the OID is mapped to a JCA name. If no provider supports
 * that name, getInstance throws NoSuchAlgorithmException.
 */
public class DigestUtils {

    /**
     * <p>digest.</p>
     *
     * @param content a byte array.
     * @param digestAlgId a {@link org.bouncycastle.asn1.ASN1ObjectIdentifier} object.
     * @return an array of {@link byte} objects.
     * @throws java.io.IOException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     */
    public static byte[] digest(byte[] content, ASN1ObjectIdentifier digestAlgId) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(MessageDigestUtils.getDigestName(digestAlgId));

        messageDigest.update(content);

        return messageDigest.digest();
    }

    /**
     * <p>digest.</p>
     *
     * @param content a {@link java.io.InputStream} object.
     * @param digestAlgId a {@link org.bouncycastle.asn1.ASN1ObjectIdentifier} object.
     * @return an array of {@link byte} objects.
     * @throws java.io.IOException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     */
    public static byte[] digest(InputStream content, ASN1ObjectIdentifier digestAlgId) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(MessageDigestUtils.getDigestName(digestAlgId));

        // The stream is read to its end but not closed, so the caller still owns it. An empty
        // stream gives the digest of empty input.
        DigestInputStream digestStream = new DigestInputStream(content, messageDigest);
        byte[] bytes = new byte[1024];
        while(digestStream.read(bytes) >= 0); // read/digest the stream content
        return messageDigest.digest();
    }
}
