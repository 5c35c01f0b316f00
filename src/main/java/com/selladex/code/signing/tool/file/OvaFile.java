/*
 * Loads a tar-format OVA into memory and sorts its entries into the descriptor, the manifest, the
 * certificate and all other entries. It replaces the manifest with SHA-256 lines over the
 * descriptor and those other entries, and those bytes are what a caller signs. createSignature
 * turns the signature and certificate into the certificate entry's text. save writes a new tar
 * that holds the descriptor, the manifest, the certificate if one exists, and then the rest.
 */
package com.selladex.code.signing.tool.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class OvaFile implements IOvfFile {
    private final File file;
    /**
     * The value stays null while entries are read. Afterwards it holds the computed manifest and
     * never the stored one.
     */
    private Map.Entry<TarArchiveEntry, byte[]> manifest;
    private Map.Entry<TarArchiveEntry, byte[]> ovf;
    /**
     * Null when the archive had no .cert entry and no signature has been set yet. In that case
     * save writes no certificate.
     */
    private Map.Entry<TarArchiveEntry, byte[]> cert;
    /**
     * TarArchiveEntry compares entries by name, so a repeated name keeps one value. HashMap order
     * makes both the manifest lines and the written entries come in no fixed order.
     */
    private final Map<TarArchiveEntry, byte[]> otherResources;

    public OvaFile(String filename) throws IOException, NoSuchAlgorithmException {
        this.otherResources = new HashMap<>();
        this.file = new File(filename);
        this.extractInfo();
    }

    public void extractInfo() throws IOException, NoSuchAlgorithmException {
        try (TarArchiveInputStream tarInput = new TarArchiveInputStream(new FileInputStream(file))) {
            TarArchiveEntry tarArchiveEntry;
            while ((tarArchiveEntry = tarInput.getNextTarEntry()) != null) {
                var name = tarArchiveEntry.getName();
                tarArchiveEntry.setName(name);
                // Suffix match without a dot. The .mf entry's stored bytes are never read, so the
                // next getNextTarEntry skips them. Its content is computed once every entry has
                // been read, so it lists all files whatever their order in the archive.
                if (name.endsWith(MANIFEST_EXTENSION)) {
                    manifest = new AbstractMap.SimpleEntry<>(tarArchiveEntry, null);
                } else if (name.endsWith(OVF_EXTENSION)) {
                    ovf = new AbstractMap.SimpleEntry<>(tarArchiveEntry, IOUtils.toByteArray(tarInput));
                } else if (name.endsWith(CERT_EXTENSION)) {
                    cert = new AbstractMap.SimpleEntry<>(tarArchiveEntry, IOUtils.toByteArray(tarInput));
                } else {
                    otherResources.put(tarArchiveEntry, IOUtils.toByteArray(tarInput));
                }
            }
        }
        // the stored manifest is replaced by one computed from the archive contents
        manifest.setValue(createManifest());
    }

    @Override
    public void save(OutputStream outputStream) throws IOException, NoSuchAlgorithmException {
        var tarArchive = new TarArchiveOutputStream(new BufferedOutputStream(outputStream));
        var ovfEntry = ovf.getKey();
        // The header size must equal the bytes written, or closeArchiveEntry fails. The
        // certificate bytes change in createSignature, so each entry's size is reset from its
        // current array.
        ovfEntry.setSize(ovf.getValue().length);
        tarArchive.putArchiveEntry(ovfEntry);
        tarArchive.write(ovf.getValue());
        tarArchive.closeArchiveEntry();

        // Rebuilt from the same in-memory bytes, so it matches what toBeSignedData returned.
        var manifestBytes = createManifest();
        manifest.setValue(manifestBytes);
        var manifestEntry = manifest.getKey();
        manifestEntry.setSize(manifest.getValue().length);
        tarArchive.putArchiveEntry(manifestEntry);
        tarArchive.write(manifest.getValue());
        tarArchive.closeArchiveEntry();

        if (cert != null) {
            var certEntry = cert.getKey();
            certEntry.setSize(cert.getValue().length);
            tarArchive.putArchiveEntry(certEntry);
            tarArchive.write(cert.getValue());
            tarArchive.closeArchiveEntry();
        }

        for (var entry : otherResources.entrySet()) {
            var tarArchiveEntry = entry.getKey();
            tarArchiveEntry.setSize(entry.getValue().length);
            tarArchive.putArchiveEntry(tarArchiveEntry);
            tarArchive.write(entry.getValue());
            tarArchive.closeArchiveEntry();
        }
        // Writes the end-of-archive records and also closes the caller's outputStream.
        tarArchive.close();
    }

    /**
     * Builds one line for the descriptor and then one for each other entry, for example
     * "SHA256(vm.ovf)= " followed by 64 hex digits. The certificate is not listed. digest() resets
     * the instance, so a single MessageDigest serves every entry.
     */
    private byte[] createManifest() throws NoSuchAlgorithmException {
        var manifestFile = new StringBuilder();
        var messageDigest = MessageDigest.getInstance("SHA-256");
        manifestFile.append(String.format("SHA256(%s)= %s", ovf.getKey().getName(), Hex.toHexString(messageDigest.digest(ovf.getValue()))));
        manifestFile.append(System.lineSeparator());
        for (var tarArchiveEntryEntry : otherResources.entrySet()) {
            manifestFile.append(String.format("SHA256(%s)= %s", tarArchiveEntryEntry.getKey().getName(), Hex.toHexString(messageDigest.digest(tarArchiveEntryEntry.getValue()))));
            manifestFile.append(System.lineSeparator());
        }
        // Uses the platform default charset and line separator.
        return manifestFile.toString().getBytes();
    }

    /**
     * certificate.getEncoded gives DER bytes, which become the PEM block. The text is kept through
     * setCert so that save writes it.
     */
    @Override
    public void createSignature(byte[] signature, X509Certificate certificate) throws CertificateEncodingException, IOException {
        // With the manifest entry "vm.mf", the text is "SHA256(vm.mf)= <hex signature>" followed by
        // the PEM certificate, whatever the archive's own file name.
        String signedCertText = String.format("SHA256(%s)= %s", manifest.getKey().getName(), Hex.toHexString(signature)) +
                System.lineSeparator() +
                convertCertificateToPem(certificate.getEncoded());
        setCert(signedCertText.getBytes());
    }

    @Override
    public byte[] toBeSignedData() {
        // Signing the manifest covers the descriptor and each listed entry through their hashes.
        return manifest.getValue();
    }

    private void setCert(byte[] cert) {
        if (this.cert == null) {
            // Only when the archive had no .cert entry; an existing entry keeps its name. The new
            // one is named after the manifest, e.g. "vm.cert" beside "vm.mf".
            var tarArchiveEntry = new TarArchiveEntry(FilenameUtils.removeExtension(manifest.getKey().getName()) + "." + CERT_EXTENSION);
            this.cert = new AbstractMap.SimpleEntry<>(tarArchiveEntry, new byte[0]);
        }
        // An existing entry keeps its tar header and only its content changes. save then sets the
        // size.
        this.cert.setValue(cert);
    }

    /**
     * Wraps the DER bytes in a PEM block made of BEGIN/END CERTIFICATE lines around a base64 body.
     * Closing the PemWriter flushes it into sw before the text is read.
     */
    private String convertCertificateToPem(byte[] x509Cert) throws IOException {
        var pemObject = new PemObject(CERTIFICATE, x509Cert);
        var sw = new StringWriter();
        try (PemWriter pw = new PemWriter(sw)) {
            pw.writeObject(pemObject);
        }
        return sw.toString();
    }
}
