/*
 * Makes an unsigned input for each file format that sign handles and checks that a signed output
 * verifies. unsigned picks the content by extension: PE, MSI and CAB fixtures are copied from
 * resources, scripts are written as text, and jar, catalog, .nupkg, OVA and OVF files are built in
 * code; any other extension gets plain text. assertSigned also dispatches on extension: JarFile
 * verification for jars, assertVerifies for CMS signatures with a time stamp, and
 * assertManifestSigned for OVF packages. DISK and sha256 are shared between building and checking,
 * so the expected digests match what was written.
 */
package com.selladex.code.signing.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.jsign.Signable;
import net.jsign.asn1.authenticode.AuthenticodeObjectIdentifiers;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;

/**
 * Unsigned files of every format that sign accepts, and checks that a signed one verifies. The PE,
 * MSI and CAB files are small fixtures in the test resources; the others are made here.
 */
final class Formats {
    /**
     * The disk content written into every OVF package, which assertManifestSigned hashes again to
     * find the disk's manifest line.
     */
    static final byte[] DISK = "disk image".getBytes(StandardCharsets.UTF_8);
    /**
     * Content type of the encapsulated content inside the unsigned catalog.
     */
    static final ASN1ObjectIdentifier CATALOG_LIST = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.1");

    private Formats() {
    }

    /** Writes an unsigned file; an OVF package goes into a folder of its own, as its files are read by folder. */
    static Path unsigned(Path dir, String name) throws Exception {
        Files.createDirectories(dir);
        Path file = dir.resolve(name);
        switch (FilenameUtils.getExtension(name)) {
            // The resource is always hello.<ext> whatever name is asked for. Files.copy throws if
            // the target already exists, so a name can be made only once per folder.
            case "exe", "msi", "cab" -> Files.copy(Formats.class.getResourceAsStream("/hello." + FilenameUtils.getExtension(name)), file);
            // The scripts end their lines with CRLF, and each is written with the platform's UTF-8
            // default for writeString.
            case "ps1" -> Files.writeString(file, "Write-Host \"hello\"\r\n");
            case "ps1xml" -> Files.writeString(file, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Types><Type><Name>Hello</Name></Type></Types>\r\n");
            case "js" -> Files.writeString(file, "WScript.Echo(\"hello\");\r\n");
            case "vbs" -> Files.writeString(file, "WScript.Echo \"hello\"\r\n");
            case "wsf" -> Files.writeString(file, "<job id=\"hello\"><script language=\"JScript\">WScript.Echo(\"hello\");</script></job>\r\n");
            case "jar" -> {
                // Only the main attributes are set; signing adds a section with a SHA-256 digest
                // for each entry, as JarSignature does.
                Manifest manifest = new Manifest();
                manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
                manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "hello.Hello");
                try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file), manifest)) {
                    // The directory entry has no content and is not digested, so exactly the two
                    // text files carry signatures, which is the count assertSigned requires.
                    jar.putNextEntry(new JarEntry("hello/"));
                    jar.putNextEntry(new JarEntry("hello/Hello.txt"));
                    jar.write("hello".getBytes(StandardCharsets.UTF_8));
                    jar.putNextEntry(new JarEntry("hello/World.txt"));
                    jar.write("world".getBytes(StandardCharsets.UTF_8));
                }
            }
            case "cat" -> {
                // An unsigned catalog: SignedData with no signer around a certificate trust list.
                DERSequence trustList = new DERSequence(new ASN1Encodable[]{
                        new DERSequence(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.12.1.1")),
                        new DEROctetString("hello".getBytes(StandardCharsets.UTF_8)),
                        new ASN1UTCTime(new Date()),
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.12.1.2"))});
                // No digest algorithms, certificates or CRLs, and an empty signer set; the trust
                // list is the encapsulated content.
                SignedData signedData = new SignedData(new DERSet(), new ContentInfo(CATALOG_LIST, trustList),
                        null, null, new DERSet());
                Files.write(file, new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded("DER"));
            }
            case "nupkg" -> {
                // A zip holding the package description and one library file. A signed copy must
                // gain a .signature.p7s entry, which assertSigned reads.
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
                    zip.putNextEntry(new ZipEntry("hello.nuspec"));
                    zip.write("<package><metadata><id>Hello</id><version>1.0.0</version></metadata></package>".getBytes(StandardCharsets.UTF_8));
                    zip.putNextEntry(new ZipEntry("lib/hello.txt"));
                    zip.write("hello".getBytes(StandardCharsets.UTF_8));
                }
            }
            case "ova" -> {
                // The order that the OVF standard sets: descriptor, manifest, then the disks.
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(file))) {
                    // The entries come out in insertion order from the LinkedHashMap returned by
                    // ovfPackage.
                    for (Map.Entry<String, byte[]> entry : ovfPackage().entrySet()) {
                        TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
                        // TarArchiveOutputStream needs the size in the header before the content.
                        // closeArchiveEntry throws if the bytes written do not add up to it.
                        tarEntry.setSize(entry.getValue().length);
                        tar.putArchiveEntry(tarEntry);
                        tar.write(entry.getValue());
                        tar.closeArchiveEntry();
                    }
                }
            }
            case "ovf" -> {
                // The three files keep their fixed names, so the returned path points at the
                // descriptor only when name is vm.ovf.
                for (Map.Entry<String, byte[]> entry : ovfPackage().entrySet()) {
                    Files.write(dir.resolve(entry.getKey()), entry.getValue());
                }
            }
            // Any other extension falls through to a short plain text file.
            default -> Files.writeString(file, "not code");
        }
        return file;
    }

    private static Map<String, byte[]> ovfPackage() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("vm.ovf", "<Envelope><References><File ovf:href=\"vm-disk1.vmdk\"/></References></Envelope>".getBytes(StandardCharsets.UTF_8));
        // The unsigned manifest lists only the descriptor. The disk line that assertManifestSigned
        // requires must therefore be written by signing.
        files.put("vm.mf", "SHA256(vm.ovf)= 00\n".getBytes(StandardCharsets.UTF_8));
        files.put("vm-disk1.vmdk", DISK);
        return files;
    }

    /** Checks the signature that the file holds, as each format's own reader finds it. */
    static void assertSigned(Path file) throws Exception {
        switch (FilenameUtils.getExtension(file.toString())) {
            case "jar" -> {
                int signed = 0;
                // Opening with verify set to true makes JarFile check each entry against the
                // signature files. Code signers are known only after an entry has been read to its
                // end, hence the readAllBytes before getCodeSigners.
                try (JarFile jar = new JarFile(file.toFile(), true)) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        jar.getInputStream(entry).readAllBytes();
                        // META-INF entries and directories are left out, so the count covers only
                        // hello/Hello.txt and hello/World.txt.
                        if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                            CodeSigner[] signers = entry.getCodeSigners();
                            assertNotNull(signers, entry.getName());
                            // A time stamp on the signer shows that the block's unsigned
                            // time-stamp attribute was found and parsed.
                            assertNotNull(signers[0].getTimestamp(), entry.getName());
                            signed++;
                        }
                    }
                }
                assertTrue(signed == 2);
            }
            // A catalog file is one CMS structure as a whole, and its time stamp sits under the
            // RFC 3161 identifier.
            case "cat" -> assertVerifies(new CMSSignedData(Files.readAllBytes(file)), AuthenticodeObjectIdentifiers.SPC_RFC3161_OBJID);
            case "nupkg" -> {
                try (ZipFile zip = new ZipFile(file.toFile())) {
                    // The package signature is stored as the .signature.p7s zip entry. Its time
                    // stamp uses the standard CMS signature time-stamp token attribute.
                    assertVerifies(new CMSSignedData(zip.getInputStream(zip.getEntry(".signature.p7s")).readAllBytes()),
                            PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                }
            }
            case "ova" -> {
                // The whole archive is read into memory by entry name. A missing vm.mf or vm.cert
                // leaves null, and the check then fails.
                Map<String, byte[]> entries = new HashMap<>();
                try (TarArchiveInputStream tar = new TarArchiveInputStream(Files.newInputStream(file))) {
                    for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                        entries.put(entry.getName(), tar.readAllBytes());
                    }
                }
                assertManifestSigned(entries.get("vm.mf"), entries.get("vm.cert"));
            }
            // file is the descriptor, and the manifest and certificate file are looked up beside
            // it.
            case "ovf" -> assertManifestSigned(Files.readAllBytes(file.resolveSibling("vm.mf")),
                    Files.readAllBytes(file.resolveSibling("vm.cert")));
            default -> {
                // Signable.of picks the reader from the file, and only the first signature is
                // checked.
                try (Signable signable = Signable.of(file.toFile())) {
                    // Read again from its own encoding, so that the signed content is carried.
                    assertVerifies(new CMSSignedData(signable.getSignatures().get(0).getEncoded()),
                            AuthenticodeObjectIdentifiers.SPC_RFC3161_OBJID);
                }
            }
        }
    }

    /** The signer verifies with its embedded certificate, and a valid time stamp covers its signature value. */
    static void assertVerifies(CMSSignedData signedData, ASN1ObjectIdentifier timeStampAttribute) throws Exception {
        // Only the first signer is checked. Its certificate must be embedded and match the signer
        // id, or next throws and the test fails.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        PublicKey publicKey = new JcaX509CertificateConverter().getCertificate(certificate).getPublicKey();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(publicKey)));

        // The token is the first value of the attribute named by timeStampAttribute, re-encoded so
        // that it can be parsed as CMS signed data.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                .get(timeStampAttribute).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        X509CertificateHolder tsaCertificate = (X509CertificateHolder) token.getCertificates()
                .getMatches(token.getSID()).iterator().next();
        // The token is checked against the TSA certificate carried inside the token itself;
        // validate throws if its signature or that certificate does not hold.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
        // The imprint must equal the SHA-256 of the signature value, so the time stamp covers the
        // signature rather than the signed content.
        assertArrayEquals(sha256(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
    }

    /**
     * The manifest lists the descriptor and the disk with their SHA-256, and the hex signature on
     * the first line of the .cert verifies over its exact bytes with the certificate that follows.
     */
    static void assertManifestSigned(byte[] manifest, byte[] cert) throws Exception {
        String manifestText = new String(manifest, StandardCharsets.UTF_8);
        // Hex.toHexString gives lowercase hex, so the manifest must write the disk's digest in
        // lowercase after "SHA256(vm-disk1.vmdk)= ".
        assertTrue(manifestText.contains("SHA256(vm-disk1.vmdk)= " + Hex.toHexString(sha256(DISK))), manifestText);
        // Only the presence of the descriptor's line is checked, not its value.
        assertTrue(manifestText.contains("SHA256(vm.ovf)= "), manifestText);
        String certText = new String(cert, StandardCharsets.UTF_8);
        // The first line has the form "SHA256(vm.mf)= <hex signature>", and a PEM certificate
        // follows somewhere after it.
        String firstLine = certText.lines().findFirst().orElseThrow();
        assertTrue(firstLine.startsWith("SHA256(vm.mf)= "), firstLine);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certText.substring(certText.indexOf("-----BEGIN")).getBytes(StandardCharsets.UTF_8))));
        // The signature covers the raw manifest bytes, so any change to them, even in line
        // endings, makes verify fail.
        signature.update(manifest);
        assertTrue(signature.verify(Hex.decode(firstLine.substring("SHA256(vm.mf)= ".length()))));
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** The EICAR anti-virus test file, whose SHA-256 is on the stand-in's block list. */
    static Path eicar(Path dir) throws Exception {
        Files.createDirectories(dir);
        // Written as US-ASCII so that the bytes are exactly the string's characters, keeping its
        // SHA-256 the one that is blocked.
        return Files.writeString(dir.resolve("eicar.js"),
                "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*", StandardCharsets.US_ASCII);
    }
}
