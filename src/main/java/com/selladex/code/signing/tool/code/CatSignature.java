/*
 * Re-signs a CMS signed-data file whose signature value is produced outside this class, in two
 * calls. getHash reads the file, takes its encapsulated content, digests it with SHA-256 and
 * builds the signed attributes. It then returns the SHA-256 of their DER SET. sign repeats those
 * steps, decodes the Base64 signature it is given, obtains a timestamp for it and assembles a new
 * signed-data structure holding the original content, the certificate list and one SignerInfo.
 * Both calls must see the same file bytes and programName, because the signed attributes are
 * rebuilt in each call rather than shared.
 */
package com.selladex.code.signing.tool.code;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import net.jsign.asn1.authenticode.AuthenticodeObjectIdentifiers;
import net.jsign.asn1.authenticode.SpcSpOpusInfo;
import net.jsign.asn1.authenticode.SpcStatementType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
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
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CatSignature {
    public byte[] getHash(String filePath, String programName) throws Exception {
        File file = new File(filePath);
        // The whole file is read into memory and must parse as CMS signed data, otherwise the
        // CMSSignedData constructor throws.
        byte[] data = Files.readAllBytes(file.toPath());

        CMSSignedData signedData = new CMSSignedData(data);

        // The cast needs the signed content to be a SEQUENCE; a file without encapsulated content
        // yields null here and fails.
        ASN1Sequence contentSequence = (ASN1Sequence) signedData.getSignedContent().getContent();
        byte[] contentToSign = contentSequence.getEncoded();


        // SHA-256 is fixed here and again in sign, where the same identifier goes into the
        // SignerInfo and into the digest algorithms set.
        AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);

        DigestCalculator delegate = new JcaDigestCalculatorProviderBuilder().build().get(digestAlgId);
        ASN1InputStream in = new ASN1InputStream(contentToSign);
        ASN1Sequence sequence = (ASN1Sequence) in.readObject();

        // Only the elements of the content SEQUENCE are hashed, one after another, so the outer
        // tag and length are left out. For content 30 06 followed by two three-byte elements, the
        // digest covers just those six inner bytes.
        for (ASN1Encodable element : sequence) {
            delegate.getOutputStream().write(element.toASN1Primitive().getEncoded());
        }

        byte[] contentDigest = delegate.getDigest();


        ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();
        // The content type value must equal the identifier that sign later gives the encapsulated
        // content.
        signedAttributesVector.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.1"))));
        SpcStatementType spcStatementType = new SpcStatementType(AuthenticodeObjectIdentifiers.SPC_INDIVIDUAL_SP_KEY_PURPOSE_OBJID);
        signedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_STATEMENT_TYPE_OBJID, new DERSet(spcStatementType)));

        // The messageDigest attribute carries the content hash computed above, which binds the
        // signed attributes to the file's content.
        signedAttributesVector.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(contentDigest))));

        // programName goes into the opus info attribute and so becomes part of the signed bytes;
        // passing a different name to sign invalidates the signature.
        SpcSpOpusInfo spcSpOpusInfo = new SpcSpOpusInfo(programName, "");
        signedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_SP_OPUS_INFO_OBJID, new DERSet(spcSpOpusInfo)));



        // DERSet sorts the attributes into DER order. The hash covers this SET encoding, which is
        // what a CMS signature over signed attributes covers, even though the SignerInfo later
        // stores them under an implicit tag.
        DERSet signedAttributes = new DERSet(signedAttributesVector);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(signedAttributes.getEncoded());
        byte[] hashToSign = messageDigest.digest();
        return hashToSign;
    }

    /**
     * Must get the same file and programName that were given to getHash, so the attributes rebuilt
     * below encode to identical bytes. pkcs1 is the Base64 signature over that hash, and certsList
     * starts with the signer certificate.
     */
    public byte[] sign(String pkcs1, File filePath, String tsaURL, List<X509Certificate> certsList, String programName, String sigAlgo) throws Exception {

        byte[] data = Files.readAllBytes(filePath.toPath());
        CMSSignedData signedData = new CMSSignedData(data);

        ASN1Sequence contentSequence = (ASN1Sequence) signedData.getSignedContent().getContent();
        byte[] contentToSign = contentSequence.getEncoded();


        AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        // sigAlgo is a dotted identifier string and is recorded with NULL parameters.
        AlgorithmIdentifier signatureOid = new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigAlgo), DERNull.INSTANCE);

        DigestCalculator delegate = new JcaDigestCalculatorProviderBuilder().build().get(digestAlgId);
        ASN1InputStream in = new ASN1InputStream(contentToSign);
        ASN1Sequence sequence = (ASN1Sequence) in.readObject();

        for (ASN1Encodable element : sequence) {
            delegate.getOutputStream().write(element.toASN1Primitive().getEncoded());
        }

        byte[] contentDigest = delegate.getDigest();


        ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();
        signedAttributesVector.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.1"))));
        SpcStatementType spcStatementType = new SpcStatementType(AuthenticodeObjectIdentifiers.SPC_INDIVIDUAL_SP_KEY_PURPOSE_OBJID);
        signedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_STATEMENT_TYPE_OBJID, new DERSet(spcStatementType)));

        signedAttributesVector.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(contentDigest))));

        SpcSpOpusInfo spcSpOpusInfo = new SpcSpOpusInfo(programName, "");
        signedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_SP_OPUS_INFO_OBJID, new DERSet(spcSpOpusInfo)));



        // These are the same four attributes, built the same way as in getHash; any change there
        // must be mirrored here.
        DERSet signedAttributes = new DERSet(signedAttributesVector);


        byte[] pkcs1SigBytes = Base64.getDecoder().decode(pkcs1);
        ASN1EncodableVector unSignedAttributesVector = new ASN1EncodableVector();
        // The timestamp is obtained for the raw signature bytes, and its result is parsed and
        // stored as an unsigned attribute, so it does not change what was signed.
        unSignedAttributesVector.add(new Attribute(AuthenticodeObjectIdentifiers.SPC_RFC3161_OBJID, new DERSet(ASN1Primitive.fromByteArray(CodeSignature.signatureTimestamp(pkcs1SigBytes, tsaURL)))));

        DERSet unSignedAttributes = new DERSet(unSignedAttributesVector);

        // The first certificate identifies the signer by issuer and serial number; an empty list
        // fails here with IndexOutOfBoundsException.
        Certificate signerCert = Certificate.getInstance(certsList.get(0).getEncoded());
        SignerInfo signerInfo = new SignerInfo(
                new SignerIdentifier(new IssuerAndSerialNumber(signerCert)),
                digestAlgId,
                signedAttributes,
                signatureOid,
                new DEROctetString(pkcs1SigBytes),
                unSignedAttributes);


        ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
        digestAlgorithmsVector.add(digestAlgId);

        ASN1EncodableVector certificatesVector = new ASN1EncodableVector();
        // Every certificate in the list, the signer's included, is embedded in list order.
        for (java.security.cert.Certificate cert : certsList) {
            certificatesVector.add(Certificate.getInstance(cert.getEncoded()));
        }

        ASN1InputStream asn1InputStream = new ASN1InputStream(contentToSign);
        // The original content is parsed again from its encoding and carried unchanged, under the
        // same content type identifier that the signed attributes declare.
        ContentInfo encapContentInfo = new ContentInfo(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.1"), asn1InputStream.readObject());

        ASN1EncodableVector authenticodeSignedData = new ASN1EncodableVector();
        // Fields follow SignedData order: version 1, digest algorithms, encapsulated content,
        // certificates under implicit tag 0, then the signer infos. No CRLs field is written.
        authenticodeSignedData.add(new ASN1Integer(1L));
        authenticodeSignedData.add(new DERSet(digestAlgorithmsVector));
        authenticodeSignedData.add(encapContentInfo);
        authenticodeSignedData.add(new DERTaggedObject(false, 0, new DERSet(certificatesVector)));
        authenticodeSignedData.add(new DERSet(signerInfo));
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, new DERSequence(authenticodeSignedData));
        // Returns a complete DER-encoded ContentInfo; the input file's existing signers and
        // certificates are not carried over.
        byte[] pkcs7 = contentInfo.getEncoded("DER");


        return pkcs7;
    }
}
