/*
 * Handles an unpacked package: a .ovf descriptor with its .mf, .cert, .vmdk and .iso files in the
 * same folder. Construction reads the descriptor, manifest and certificate bytes but keeps only
 * SHA-256 digests of the disk images. It then rebuilds the manifest and writes it straight back to
 * disk. The manifest bytes are what gets signed. createSignature builds the certificate text, and
 * save writes only that text to the caller's stream. copyFiles copies matching files from another
 * folder into the descriptor's folder.
 */
package com.selladex.code.signing.tool.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class OvfFile implements IOvfFile {
    private final File file;
    /**
     * For example "vm" for "/pkg/vm.ovf". It names the descriptor in the manifest and the manifest
     * in the signature line.
     */
    private final String basename;
    private byte[] manifest;
    private byte[] ovf;
    private byte[] cert;
    /**
     * Maps a file name to its raw 32-byte SHA-256 digest, not to the file's content.
     */
    private final Map<String, byte[]> otherResources = new HashMap<>();

    public OvfFile(String filename) throws IOException, NoSuchAlgorithmException {
        this.file = new File(filename);
        this.basename = FilenameUtils.getBaseName(filename);
        this.extractInfo();
    }

    private void extractInfo() throws IOException, NoSuchAlgorithmException {
        var fullPath = FilenameUtils.getFullPath(file.getPath());
        // Defaults to "vm.mf" beside "vm.ovf". Any .mf found in the folder replaces this target,
        // whatever its name.
        var manifestFile = new File(fullPath + basename + "." + MANIFEST_EXTENSION);
        // Every match in the folder is read, not only files sharing the basename. When several
        // share an extension, the last one visited, in no fixed order, is kept.
        for (var packageFile : ovaFiles(file.getPath())) {
            var filename = packageFile.getFileName().toString();
            var extension = FilenameUtils.getExtension(filename);
            if (OVF_EXTENSION.equals(extension)) {
                ovf = FileUtils.readFileToByteArray(packageFile.toFile());
            } else if (MANIFEST_EXTENSION.equals(extension)) {
                manifest = FileUtils.readFileToByteArray(packageFile.toFile());
                manifestFile = packageFile.toFile();
            } else if (CERT_EXTENSION.equals(extension)) {
                cert = FileUtils.readFileToByteArray(packageFile.toFile());
            } else {
                // Only .vmdk and .iso files reach here, per checkOvaFiles. Disk images can be large,
                // so only their SHA-256 is kept, read as a stream.
                otherResources.put(filename, DigestUtils.digest(DigestUtils.getSha256Digest(), packageFile.toFile()));
            }
        }
        // the manifest is always regenerated and written back next to the descriptor
        manifest = createManifest();
        // FileOutputStream creates or truncates the file, so only the new manifest remains.
        try (var manifestOutput = new FileOutputStream(manifestFile)) {
            IOUtils.write(manifest, manifestOutput);
        }
    }

    @Override
    public void save(OutputStream outputStream) throws Exception {
        // Before createSignature this is the .cert content read from disk, if there was one. After
        // it, this is the signature line followed by the PEM text.
        IOUtils.write(cert, outputStream);
    }

    /**
     * Returns the matching files directly inside filepath's folder, without going into subfolders.
     */
    public Set<Path> ovaFiles(String filepath) {
        var basePath = FilenameUtils.getFullPath(filepath);
        // A bare file name gives "", read as the working folder. listFiles gives null for an
        // unreadable or non-folder path. requireNonNull then throws instead of returning an empty set.
        return Stream.of(Objects.requireNonNull(new File(basePath).getAbsoluteFile().listFiles()))
                .filter(OvfFile::checkOvaFiles)
                .map(File::toPath)
                .collect(Collectors.toSet());
    }

    public void copyFiles(String inputFilePath) throws IOException {
        var destPath = new File(FilenameUtils.getFullPath(file.getPath()));
        for (var srcFile : ovaFiles(inputFilePath)) {
            var filename = FilenameUtils.getName(srcFile.toString());
            var destFile = Path.of(destPath.getPath(), filename).toFile();

            // Canonical paths resolve "." segments and links, so a file reached by two paths is
            // not copied onto itself when both folders are the same.
            if (!srcFile.toFile().getCanonicalPath().equals(destFile.getCanonicalPath())) {
                FileUtils.copyFile(srcFile.toFile(), destFile);
            }
        }
    }

    private byte[] createManifest() throws NoSuchAlgorithmException {
        var manifestFile = new StringBuilder();
        var messageDigest = MessageDigest.getInstance("SHA-256");
        // The descriptor is listed as basename.ovf whichever .ovf file was read. Only it is hashed
        // here, because the other values are already digests.
        manifestFile.append(String.format("SHA256(%s)= %s", basename + "." + OVF_EXTENSION, Hex.toHexString(messageDigest.digest(ovf))));
        manifestFile.append(System.lineSeparator());
        for (var resourceEntry : otherResources.entrySet()) {
            manifestFile.append(String.format("SHA256(%s)= %s", resourceEntry.getKey(), Hex.toHexString(resourceEntry.getValue())));
            manifestFile.append(System.lineSeparator());
        }
        return manifestFile.toString().getBytes();
    }

    @Override
    public void createSignature(byte[] signature, X509Certificate certificate) throws CertificateEncodingException, IOException {
        // For example "SHA256(vm.mf)= " followed by the hex signature, then the PEM certificate.
        String signedCertText = String.format("SHA256(%s.mf)= %s", basename, Hex.toHexString(signature)) +
                System.lineSeparator() +
                convertCertificateToPem(certificate.getEncoded());
        setCert(signedCertText.getBytes());
    }

    @Override
    public byte[] toBeSignedData() {
        return manifest;
    }

    private void setCert(byte[] cert) {
        this.cert = cert;
    }

    private String convertCertificateToPem(byte[] x509Cert) throws IOException {
        var pemObject = new PemObject(CERTIFICATE, x509Cert);
        var sw = new StringWriter();
        try (PemWriter pw = new PemWriter(sw)) {
            pw.writeObject(pemObject);
        }
        return sw.toString();
    }

    /**
     * Accepts names whose extension is not in the list. "readme.txt", "vm.ovf" and "notes"
     * (extension "") pass, while "disk.vmdk" is rejected.
     */
    public static FilenameFilter ignoreFiles() {
        return (dir, name) -> {
            var extension = FilenameUtils.getExtension(name);
            return !OVF_REQUIRED_FILE_EXTENSIONS.contains(extension);
        };
    }

    /**
     * The match is case-sensitive: "disk.vmdk" passes, but "DISK.VMDK" does not.
     */
    private static boolean checkOvaFiles(File file) {
        var fileExtension = FilenameUtils.getExtension(file.getName());
        return OVF_REQUIRED_FILE_EXTENSIONS.contains(fileExtension) || OVF_EXTENSION.equals(fileExtension);
    }
}
