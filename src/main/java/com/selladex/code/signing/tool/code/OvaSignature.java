/*
 * Wraps an OVA or OVF package for external signing. getHash returns the SHA-256 of the package's
 * to-be-signed data, and sign passes the decoded signature and signer certificate back to the
 * package and returns the saved result.
 */
package com.selladex.code.signing.tool.code;

import com.selladex.code.signing.tool.file.IOvfFile;
import com.selladex.code.signing.tool.file.OvaFile;
import com.selladex.code.signing.tool.file.OvfFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class OvaSignature {

    private final IOvfFile ovFile;

    /**
     * Only the exact, case-sensitive type "ova" selects the archive form; any other value opens
     * the file as OVF.
     */
    public OvaSignature(String filePath, String codeFormatType) throws IOException, NoSuchAlgorithmException {
        if (codeFormatType.equals("ova")) {
            ovFile = new OvaFile(filePath);
        } else {
            ovFile = new OvfFile(filePath);
        }
    }

    public byte[] getHash() throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(ovFile.toBeSignedData());
        return messageDigest.digest();
    }

    public byte[] sign(String pkcs1, List<X509Certificate> certsList) throws Exception {
        // Element 0 of certsList is used as the signer certificate.
        byte[] pkcs1Bytes = Base64.decodeBase64(pkcs1);
        ovFile.createSignature(pkcs1Bytes, certsList.get(0));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ovFile.save(outputStream);
        return outputStream.toByteArray();
    }

    public void copyFiles(String inputFilePath) throws IOException {
        // The cast needs an OvfFile, which the constructor creates for any type other than "ova".
        OvfFile ovfFile = (OvfFile) ovFile;
        ovfFile.copyFiles(inputFilePath);
    }
}
