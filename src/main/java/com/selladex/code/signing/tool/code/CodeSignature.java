/*
 * Builds Authenticode signatures in two passes around an external signer. getHash turns a DER
 * content structure of the indirect-data type into the SHA-256 hash of the signed attributes, and
 * the external key signs that hash. generateSignedData then rebuilds the same attributes, attaches
 * the returned PKCS#1 signature and an RFC 3161 timestamp over it, and assembles a PKCS#7
 * SignedData. signatureTimestamp does the timestamp round trip over HTTP and is also used by the
 * NuGet signer. No state is kept between calls, so both passes must receive the same content,
 * program name and algorithm.
 */
package com.selladex.code.signing.tool.code;

import com.selladex.code.signing.tool.http.HTTPClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jsign.asn1.authenticode.AuthenticodeObjectIdentifiers;
import net.jsign.asn1.authenticode.SpcSpOpusInfo;
import net.jsign.asn1.authenticode.SpcStatementType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class CodeSignature {

    /**
     * Returns the 32-byte SHA-256 digest of the DER-encoded signed-attribute SET. The attribute
     * building here must stay identical to generateSignedData, or a signature made over this hash
     * will not verify against the attributes written there.
     */
    public static byte[] getHash(ASN1Object contentDigestASN1, String programName, String sigAlgo) throws Exception {
        AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(
                NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        AlgorithmIdentifier signatureOid = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(sigAlgo), DERNull.INSTANCE);
        DigestCalculator delegate = new JcaDigestCalculatorProviderBuilder().build().get(digestAlgId);
        // The content is re-read from its DER form so it can be walked as a sequence; the cast
        // throws ClassCastException if the content is not a SEQUENCE.
        ASN1InputStream in = new ASN1InputStream(contentDigestASN1.toASN1Primitive().getEncoded("DER"));
        ASN1Sequence sequence = (ASN1Sequence) in.readObject();
        // Only the encodings of the sequence's elements are hashed, that is its contents without
        // the outer tag and length bytes, which is how Authenticode defines the digest of the
        // indirect data content.
        for (ASN1Encodable element : sequence) {
            delegate.getOutputStream().write(element.toASN1Primitive().getEncoded());
        }
        byte[] contentDigest = delegate.getDigest();

        // Four signed attributes go in: content type (indirect data), statement type (individual
        // signing), the content digest computed above, and the opus info.
        ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();
        signedAttributesVector.add(new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_contentType,
                new DERSet(AuthenticodeObjectIdentifiers.SPC_INDIRECT_DATA_OBJID)));

        SpcStatementType spcStatementType = new SpcStatementType(
                AuthenticodeObjectIdentifiers.SPC_INDIVIDUAL_SP_KEY_PURPOSE_OBJID);
        signedAttributesVector.add(new Attribute(
                AuthenticodeObjectIdentifiers.SPC_STATEMENT_TYPE_OBJID,
                new DERSet(spcStatementType)));

        signedAttributesVector.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                new DERSet(new DEROctetString(contentDigest))));

        // Only the program name is set in the opus info; the second field is left null.
        SpcSpOpusInfo spcSpOpusInfo = new SpcSpOpusInfo(programName, null);
        signedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_SP_OPUS_INFO_OBJID,
                new DERSet(spcSpOpusInfo)));
        // DERSet sorts its members by their encodings, so the order of the add calls does not
        // change the hashed bytes, and getEncoded yields the SET OF form that CMS uses as
        // signature input.
        DERSet signedAttributes = new DERSet(signedAttributesVector);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(signedAttributes.getEncoded());
        byte[] hashToSign = messageDigest.digest();
        return hashToSign;
    }

    /**
     * Takes the same inputs given to getHash plus the base64 PKCS#1 signature of that hash.
     * Element 0 of signerCertChain identifies the signer, and an empty list throws
     * IndexOutOfBoundsException. sigAlgo is a dotted OID string that becomes the signature
     * algorithm with NULL parameters; a malformed string makes the constructor throw.
     */
    public static CMSSignedData generateSignedData(ASN1Object contentDigestASN1, String pkcs1Signature,
                                                   List<X509Certificate> signerCertChain, String tsaUrl,
                                                   String programName, String sigAlgo) throws Exception {
        AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(
                NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        AlgorithmIdentifier signatureOid = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(sigAlgo), DERNull.INSTANCE);
        DigestCalculator delegate = new JcaDigestCalculatorProviderBuilder().build().get(digestAlgId);
        ASN1InputStream in = new ASN1InputStream(contentDigestASN1.toASN1Primitive().getEncoded("DER"));
        ASN1Sequence sequence = (ASN1Sequence) in.readObject();
        for (ASN1Encodable element : sequence) {
            delegate.getOutputStream().write(element.toASN1Primitive().getEncoded());
        }
        byte[] contentDigest = delegate.getDigest();

        ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();
        signedAttributesVector.add(new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_contentType,
                new DERSet(AuthenticodeObjectIdentifiers.SPC_INDIRECT_DATA_OBJID)));

        SpcStatementType spcStatementType = new SpcStatementType(
                AuthenticodeObjectIdentifiers.SPC_INDIVIDUAL_SP_KEY_PURPOSE_OBJID);
        signedAttributesVector.add(new Attribute(
                AuthenticodeObjectIdentifiers.SPC_STATEMENT_TYPE_OBJID,
                new DERSet(spcStatementType)));

        signedAttributesVector.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                new DERSet(new DEROctetString(contentDigest))));

        SpcSpOpusInfo spcSpOpusInfo = new SpcSpOpusInfo(programName, null);
        signedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_SP_OPUS_INFO_OBJID,
                new DERSet(spcSpOpusInfo)));

        DERSet signedAttributes = new DERSet(signedAttributesVector);
        // The decoded bytes are both stored as the SignerInfo signature and sent for timestamping,
        // so the token covers exactly the signature value.
        byte[] pkcs1SigBytes = Base64.getDecoder().decode(pkcs1Signature);

        ASN1EncodableVector unSignedAttributesVector = new ASN1EncodableVector();
        // The timestamp token is parsed from its DER bytes and is the only unsigned attribute,
        // stored under the Authenticode RFC 3161 identifier.
        unSignedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_RFC3161_OBJID,
                new DERSet(ASN1Primitive.fromByteArray(signatureTimestamp(pkcs1SigBytes, tsaUrl)))));
        DERSet unSignedAttributes = new DERSet(unSignedAttributesVector);

        // The signer is named by the issuer and serial number of chain element 0.
        Certificate signerCert = Certificate.getInstance(signerCertChain.get(0).getEncoded());
        SignerInfo signerInfo = new SignerInfo(
                new SignerIdentifier(new IssuerAndSerialNumber(signerCert)), digestAlgId, signedAttributes,
                signatureOid, new DEROctetString(pkcs1SigBytes), unSignedAttributes);

        ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
        digestAlgorithmsVector.add(digestAlgId);

        ASN1EncodableVector certificatesVector = new ASN1EncodableVector();
        // Every certificate of the chain, the signer included, goes into the certificates field in
        // list order.
        for (java.security.cert.Certificate cert : signerCertChain) {
            certificatesVector.add(Certificate.getInstance(cert.getEncoded()));
        }

        ContentInfo encapContentInfo = new ContentInfo(AuthenticodeObjectIdentifiers.SPC_INDIRECT_DATA_OBJID,
                contentDigestASN1);

        // The SignedData fields follow in their required order: version 1, digest algorithms,
        // encapsulated content, certificates as implicit [0], then signer infos. No CRLs are
        // added.
        ASN1EncodableVector authenticodeSignedData = new ASN1EncodableVector();
        authenticodeSignedData.add(new ASN1Integer(1));
        authenticodeSignedData.add(new DERSet(digestAlgorithmsVector));
        authenticodeSignedData.add(encapContentInfo);
        authenticodeSignedData.add(new DERTaggedObject(false, 0, new DERSet(certificatesVector)));
        authenticodeSignedData.add(new DERSet(signerInfo));

        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData,
                new DERSequence(authenticodeSignedData));
        contentInfo.getEncoded("DER");
        // CMSSignedData pairs the built structure with the DER content bytes, so callers can read
        // the content and signers through the BouncyCastle API.
        CMSSignedData signedDataParse = new CMSSignedData(
                new CMSProcessableByteArray(AuthenticodeObjectIdentifiers.SPC_INDIRECT_DATA_OBJID,
                        contentDigestASN1.toASN1Primitive().getEncoded("DER")), contentInfo);
        return signedDataParse;
    }

    /**
     * Sends an RFC 3161 request for the SHA-256 of the given signature bytes to tsaUrl and returns
     * the DER-encoded timestamp token. A response that does not parse, or that does not match the
     * request, makes TimeStampResponse or validate throw TSPException.
     */
    public static byte[] signatureTimestamp(byte[] pkcs1Signature, String tsaUrl) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(pkcs1Signature);
        byte[] messageImprint = md.digest();

        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
        // This asks the authority to include its certificate in the token.
        tsqGenerator.setCertReq(true);
        // The nonce is the current time in milliseconds, and validate checks that the response
        // echoes it.
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        TimeStampRequest request = tsqGenerator.generate(NISTObjectIdentifiers.id_sha256,
                messageImprint, nonce);

        byte[] tspRequestBytes = request.getEncoded();
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/timestamp-query");
        HTTPClient client = new HTTPClient(tsaUrl, reqHeaders);
        client.sendPOSTRequest(tspRequestBytes);
        byte[] timestampRes = client.getBody();

        TimeStampResponse response = new TimeStampResponse(timestampRes);
        // validate compares the response with the request, including the message imprint and
        // nonce, and throws TSPException on a mismatch.
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        // A rejected request carries no token, and validate lets that pass.
        if (token == null) {
            throw new TSPException("Time stamp not granted (status " + response.getStatus() + "): " + response.getStatusString());
        }
        return token.getEncoded();
    }

}
