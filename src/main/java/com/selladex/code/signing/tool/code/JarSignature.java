package com.selladex.code.signing.tool.code;

import com.selladex.code.signing.tool.cms.CmsUtilities;
import com.selladex.code.signing.tool.cms.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Signs a JAR in two passes: getHash gives the SHA-256 of the signature file (.SF) that the remote
 * signer signs, and sign wraps the returned signature into a PKCS#7 signature block. Both build
 * the manifest and the .SF from the jar's entries alone, so a jar hashed in one run can be signed
 * in another, as long as its bytes are the same.
 */
public class JarSignature {
    private static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";
    private static final String SIGNATURE_NAME = "META-INF/SIGNER";
    private static final String DIGEST_NAME = "SHA-256-Digest";
    private static final ASN1ObjectIdentifier DIGEST_ALG = NISTObjectIdentifiers.id_sha256;

    /**
     * The manifest and the signature files of earlier signers, which are neither digested nor
     * copied into the signed jar.
     */
    private static final Pattern SIGNATURE_RELATED = Pattern.compile(
            "META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC)|SIG-[^/]*)", Pattern.CASE_INSENSITIVE);

    public byte[] getHash(String jarPath) throws Exception {
        return DigestUtils.digest(signatureFiles(jarPath)[1], DIGEST_ALG);
    }

    /**
     * The .SF is signed directly, with no signed attributes. The time-stamp token over the
     * signature value is an unsigned attribute.
     */
    public byte[] sign(String pkcs1Base64, String jarPath, String tsaUrl, X509Certificate[] chain, String sigAlgo) throws Exception {
        byte[][] signatureFiles = signatureFiles(jarPath);
        byte[] signature = Base64.getDecoder().decode(pkcs1Base64);
        AttributeTable unsignedAttributes = CmsUtilities.toAttrTable(
                CmsUtilities.signatureTimestampAttr(CodeSignature.signatureTimestamp(signature, tsaUrl)));
        SignerInfo signerInfo = CmsUtilities.createSignerInfo(signature, null, unsignedAttributes, chain[0],
                DIGEST_ALG, sigAlgo);

        ASN1EncodableVector certificates = new ASN1EncodableVector();
        for (X509Certificate certificate : chain) {
            certificates.add(Certificate.getInstance(certificate.getEncoded()));
        }
        SignedData signedData = new SignedData(new DERSet(signerInfo.getDigestAlgorithm()),
                new ContentInfo(PKCSObjectIdentifiers.data, null), new DERSet(certificates), null, new DERSet(signerInfo));
        byte[] signatureBlock = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded("DER");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipFile jar = new ZipFile(jarPath); ZipOutputStream signedJar = new ZipOutputStream(outputStream)) {
            write(signedJar, MANIFEST_NAME, signatureFiles[0]);
            write(signedJar, SIGNATURE_NAME + ".SF", signatureFiles[1]);
            // The block's extension names the key algorithm, e.g. META-INF/SIGNER.RSA.
            write(signedJar, SIGNATURE_NAME + "." + chain[0].getPublicKey().getAlgorithm(), signatureBlock);
            for (ZipEntry entry : Collections.list(jar.entries())) {
                if (!SIGNATURE_RELATED.matcher(entry.getName()).matches()) {
                    write(signedJar, entry.getName(), jar.getInputStream(entry).readAllBytes());
                }
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Returns the new manifest, with the jar's own attributes and a SHA-256 digest for every
     * entry, and the .SF with the digest of the whole manifest and of each of its sections.
     */
    private byte[][] signatureFiles(String jarPath) throws Exception {
        Manifest manifest;
        try (JarFile jar = new JarFile(jarPath, false)) {
            manifest = Objects.requireNonNullElseGet(jar.getManifest(), Manifest::new);
            manifest.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
            for (ZipEntry entry : Collections.list(jar.entries())) {
                if (!entry.isDirectory() && !SIGNATURE_RELATED.matcher(entry.getName()).matches()) {
                    byte[] digest = DigestUtils.digest(jar.getInputStream(entry), DIGEST_ALG);
                    manifest.getEntries().computeIfAbsent(entry.getName(), name -> new Attributes())
                            .putValue(DIGEST_NAME, Base64.getEncoder().encodeToString(digest));
                }
            }
        }
        ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
        manifest.write(manifestBytes);

        Manifest signatureFile = new Manifest();
        signatureFile.getMainAttributes().put(Attributes.Name.SIGNATURE_VERSION, "1.0");
        signatureFile.getMainAttributes().putValue(DIGEST_NAME + "-Manifest",
                Base64.getEncoder().encodeToString(DigestUtils.digest(manifestBytes.toByteArray(), DIGEST_ALG)));
        for (Map.Entry<String, Attributes> section : manifest.getEntries().entrySet()) {
            // A manifest with this one section writes it as the whole manifest does, after the
            // empty main section's line break.
            Manifest single = new Manifest();
            single.getEntries().put(section.getKey(), section.getValue());
            ByteArrayOutputStream sectionBytes = new ByteArrayOutputStream();
            single.write(sectionBytes);
            byte[] sectionDigest = DigestUtils.digest(
                    Arrays.copyOfRange(sectionBytes.toByteArray(), 2, sectionBytes.size()), DIGEST_ALG);
            Attributes signatureSection = new Attributes();
            signatureSection.putValue(DIGEST_NAME, Base64.getEncoder().encodeToString(sectionDigest));
            signatureFile.getEntries().put(section.getKey(), signatureSection);
        }
        ByteArrayOutputStream signatureFileBytes = new ByteArrayOutputStream();
        signatureFile.write(signatureFileBytes);
        return new byte[][]{manifestBytes.toByteArray(), signatureFileBytes.toByteArray()};
    }

    private static void write(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
