/*
 * Signs a NuGet package in two passes with an external key. The constructor opens the package and
 * refuses it if it already has a signature entry or if the signing certificate lacks the
 * code-signing extended key usage. It then hashes the whole file into the NuGet signature content
 * text. getHash returns the SHA-256 of the signed attributes built over that content; sign
 * rebuilds the same attributes, adds the external signature and a timestamp, and returns a copy of
 * the package with the CMS signature appended as an entry. The object holds the package open until
 * close.
 */
package com.selladex.code.signing.tool.code;

import com.selladex.code.signing.tool.cms.CmsUtilities;
import com.selladex.code.signing.tool.cms.DigestUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.zip.Checksum;

import org.apache.commons.codec.digest.PureJavaCrc32;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class NugetSignature implements AutoCloseable {

    /**
     * This is the text that is actually signed: the hash algorithm OID and the base64 file hash.
     * For SHA-256 it gives "Version:1\n\n2.16.840.1.101.3.4.2.1-Hash:<base64 of 32 bytes>\n\n".
     */
    private static final String NUPKG_TO_BE_SIGNED_FORMAT = "Version:1\n\n%s-Hash:%s\n\n";

    /**
     * This value is placed in the signed service-index attribute.
     */
    private static final String DEFAULT_NUGET_SERVICE_INDEX_URL = "https://api.nuget.org/v3/index.json";

    private static final ASN1ObjectIdentifier DEFAULT_HASH_ALG = NISTObjectIdentifiers.id_sha256;

    /**
     * This is the name of the package entry that holds the signature; if the entry is present, the
     * package counts as already signed.
     */
    private static final String SIGNATURE_FILE_NAME = ".signature.p7s";

    private final ZipFile zipFile;
    private final byte[] dataToBeSigned;
    private final List<X509Certificate> signerCertChain;
    /**
     * The time is fixed at construction so that getHash and sign encode identical signing-time
     * attributes; a different time would change the signed bytes.
     */
    private final Date signingTime;

    /**
     * Element 0 of signerCertChain must be the signing certificate, and an empty list throws
     * IndexOutOfBoundsException during the certificate check. Entry names are read as US-ASCII.
     */
    public NugetSignature(File zipFile, List<X509Certificate> signerCertChain,
                          Date signingTime) throws Exception {
        this.zipFile = new ZipFile(zipFile, StandardCharsets.US_ASCII.name());
        this.signerCertChain = signerCertChain;
        this.signingTime = signingTime;

        // Both checks run before the file is read for hashing. If one throws, the caller gets no
        // object to close, so the package is closed here.
        try {
            checkSignatureEntry();
            checkSigningCertificate();
        } catch (Exception e) {
            close();
            throw e;
        }

        // The hash covers the unsigned package file byte for byte, as it is on disk.
        byte[] hashOfSourceFile = DigestUtils.digest(new FileInputStream(zipFile), DEFAULT_HASH_ALG);
        dataToBeSigned = String.format(NUPKG_TO_BE_SIGNED_FORMAT,
                DEFAULT_HASH_ALG.getId(), Base64.getEncoder().encodeToString(hashOfSourceFile))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A single entry with the signature file name is enough to reject the package.
     */
    private void checkSignatureEntry() throws Exception {
        Iterable<ZipArchiveEntry> signatureEntry = zipFile.getEntries(SIGNATURE_FILE_NAME);
        if (signatureEntry.iterator().hasNext()) {
            throw new Exception("Nuget package is already signed.");
        }
    }

    private void checkSigningCertificate() throws CertificateException {
        X509Certificate signingCert = signerCertChain.get(0);
        // getExtendedKeyUsage returns null when the extension is absent; that case is treated as
        // an empty list, so such a certificate is rejected.
        for (String keyUsage : Objects.requireNonNullElse(signingCert.getExtendedKeyUsage(), List.<String>of())) {
            if (KeyPurposeId.id_kp_codeSigning.getId().equals(keyUsage)) {
                return;
            }
        }
        throw new CertificateException("Signing certificate can't have id-kp-codeSigning key usage");
    }

    /**
     * Returns the SHA-256 of the DER-encoded signed attribute table, which the external signer
     * signs. The six attributes must match those built in sign exactly, since sign does not
     * recompute or check this hash.
     */
    public byte[] getHash() throws Exception {
        Attribute contentAttr = CmsUtilities.contentTypeAttr();
        Attribute signingTimeAttr = CmsUtilities.signingTimeAttr(signingTime);
        Attribute signingCertificateAttr = CmsUtilities.signingCertificateAttr(signerCertChain.get(0), DEFAULT_HASH_ALG);
        // The message digest attribute holds the hash of the signature content text, not of the
        // package file.
        byte[] contentDigest = DigestUtils.digest(dataToBeSigned, DEFAULT_HASH_ALG);
        Attribute messageDigestAttr = CmsUtilities.messageDigestAttr(contentDigest);
        Attribute commitmentTypeAttr = CmsUtilities.commitmentTypeAttr();
        Attribute nugetServiceIndexUrlAttr = CmsUtilities.nugetServiceIndexUrl(DEFAULT_NUGET_SERVICE_INDEX_URL);
        AttributeTable signedAttributes = CmsUtilities.toAttrTable(
                contentAttr,
                signingTimeAttr,
                signingCertificateAttr,
                messageDigestAttr,
                commitmentTypeAttr,
                nugetServiceIndexUrlAttr
        );

        // DER encoding sorts the attribute set, giving the same byte order that verifiers rebuild.
        return DigestUtils.digest(signedAttributes.toASN1Structure().getEncoded("DER"), DEFAULT_HASH_ALG);
    }

    /**
     * Builds the CMS signature from the given base64 PKCS#1 signature, timestamps it
     * and adds it to the package.
     *
     * @return signed nuget package
     */
    public byte[] sign(String pkcs1Signature, String tsaURL, String sigAlgo) throws Exception {
        // The signed attributes are rebuilt from the same fields as in getHash, so the decoded
        // pkcs1Signature is expected to be over getHash's result. sigAlgo is passed on to the
        // SignerInfo.
        Attribute contentAttr = CmsUtilities.contentTypeAttr();
        Attribute signingTimeAttr = CmsUtilities.signingTimeAttr(signingTime);
        Attribute signingCertificateAttr = CmsUtilities.signingCertificateAttr(signerCertChain.get(0), DEFAULT_HASH_ALG);
        byte[] contentDigest = DigestUtils.digest(dataToBeSigned, DEFAULT_HASH_ALG);
        Attribute messageDigestAttr = CmsUtilities.messageDigestAttr(contentDigest);
        Attribute commitmentTypeAttr = CmsUtilities.commitmentTypeAttr();
        Attribute nugetServiceIndexUrlAttr = CmsUtilities.nugetServiceIndexUrl(DEFAULT_NUGET_SERVICE_INDEX_URL);
        AttributeTable signedAttributes = CmsUtilities.toAttrTable(
                contentAttr,
                signingTimeAttr,
                signingCertificateAttr,
                messageDigestAttr,
                commitmentTypeAttr,
                nugetServiceIndexUrlAttr
        );

        byte[] pkcs1SigBytes = Base64.getDecoder().decode(pkcs1Signature);
        // The timestamp covers the decoded signature bytes and becomes the only unsigned
        // attribute.
        Attribute timestampAttr = CmsUtilities.signatureTimestampAttr(CodeSignature.signatureTimestamp(pkcs1SigBytes, tsaURL));
        AttributeTable unsignedAttributes = CmsUtilities.toAttrTable(timestampAttr);

        SignerInfo signerInfo = CmsUtilities.createSignerInfo(
                pkcs1SigBytes,
                signedAttributes, unsignedAttributes,
                signerCertChain.get(0),
                DEFAULT_HASH_ALG, sigAlgo);

        DERSet digestAlgorithms = new DERSet(signerInfo.getDigestAlgorithm());
        // Unlike the Authenticode path, the content text is embedded in the signature as plain
        // data.
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,
                new DEROctetString(dataToBeSigned));

        ASN1EncodableVector certificateVector = new ASN1EncodableVector();
        for (X509Certificate x509Certificate : signerCertChain) {
            // Each certificate is parsed back from its DER encoding and added in chain order; no
            // CRLs are included.
            certificateVector.add(ASN1Set.fromByteArray(x509Certificate.getEncoded()));
        }
        SignedData signedData = new SignedData(digestAlgorithms, contentInfo,
                new DERSet(certificateVector), null, new DERSet(signerInfo));

        ASN1ObjectIdentifier signedDataOid = PKCSObjectIdentifiers.signedData;
        ContentInfo signedContent = new ContentInfo(signedDataOid, signedData);
        // The package on disk is left unchanged; the signed package is returned as bytes.
        return signZip(signedContent.getEncoded());
    }

    /**
     * Copies every existing entry without recompressing it, then appends the signature as an
     * uncompressed entry. Size, compressed size and CRC are set before writing because a stored
     * entry on a non-seekable stream must carry them up front.
     */
    private byte[] signZip(byte[] cmsSignature) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        ZipArchiveOutputStream archiveOutputStream = new ZipArchiveOutputStream(bufferedOutputStream);
        archiveOutputStream.setEncoding(zipFile.getEncoding());

        zipFile.copyRawEntries(archiveOutputStream, zipArchiveEntry -> true);

        ZipArchiveEntry signatureEntry = new ZipArchiveEntry(SIGNATURE_FILE_NAME);
        signatureEntry.setTime(System.currentTimeMillis());
        signatureEntry.setMethod(ZipArchiveOutputStream.STORED);
        signatureEntry.setSize(cmsSignature.length);
        signatureEntry.setCompressedSize(cmsSignature.length);
        Checksum checksum = new PureJavaCrc32();
        checksum.update(cmsSignature, 0, cmsSignature.length);
        signatureEntry.setCrc(checksum.getValue());

        archiveOutputStream.putArchiveEntry(signatureEntry);
        archiveOutputStream.write(cmsSignature);
        archiveOutputStream.closeArchiveEntry();
        // Closing writes the central directory and flushes the buffered stream; bytes read before
        // this point would form an incomplete archive.
        archiveOutputStream.close();
        return outputStream.toByteArray();
    }

    @Override
    public void close() throws IOException {
        // closeQuietly swallows errors, so this method does not throw in practice.
        ZipFile.closeQuietly(zipFile);
    }
}
