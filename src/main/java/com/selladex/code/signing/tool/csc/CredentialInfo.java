package com.selladex.code.signing.tool.csc;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The certificate chain of a credential, the signing certificate first, and the signature
 * algorithm OID of its key.
 */
public class CredentialInfo {
    private List<X509Certificate> certs;
    private String signatureAlgorithm;

    public List<X509Certificate> getCerts() {
        return certs;
    }

    public void setCerts(List<X509Certificate> certs) {
        this.certs = certs;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
