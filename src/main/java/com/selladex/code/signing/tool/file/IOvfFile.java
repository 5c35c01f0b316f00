/*
 * Sets the contract for a signable virtual machine package. Callers fetch the bytes to sign with
 * toBeSignedData, hand the signature and certificate to createSignature, and then call save to
 * write out the result.
 */
package com.selladex.code.signing.tool.file;

import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public interface IOvfFile {
    String OVA_EXTENSION = "ova";
    String CERT_EXTENSION = "cert";
    String MANIFEST_EXTENSION = "mf";
    String VMDK_EXTENSION = "vmdk";
    String ISO_EXTENSION = "iso";
    String OVF_EXTENSION = "ovf";
    String CERTIFICATE = "CERTIFICATE";
    /**
     * Holds no ovf entry. OvfFile.checkOvaFiles adds that extension separately, and
     * OvfFile.ignoreFiles lets .ovf names through.
     */
    List<String> OVF_REQUIRED_FILE_EXTENSIONS = Arrays.asList(
            CERT_EXTENSION,
            MANIFEST_EXTENSION,
            VMDK_EXTENSION,
            ISO_EXTENSION
    );

    byte[] toBeSignedData();

    void createSignature(byte[] signature, X509Certificate certificate) throws Exception;

    void save(OutputStream outputStream) throws Exception;

}
