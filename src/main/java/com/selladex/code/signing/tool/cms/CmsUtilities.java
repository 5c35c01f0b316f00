/*
 * Builds the individual ASN.1 pieces of a CMS signature with Bouncy Castle. Static factories each
 * return one attribute, and toAttrTable gathers attributes into a table. createSignerInfo wraps an
 * already computed signature with the signer identity, the algorithms and the attribute tables
 * into a SignerInfo. The class holds no state beyond two constant identifiers, so its methods can
 * be called in any order.
 */
package com.selladex.code.signing.tool.cms;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class CmsUtilities {
    /**
     * Attribute types for the two NuGet-named factories below; the dotted values are used as
     * given.
     */
    public static final ASN1ObjectIdentifier NUGET_V3_SERVICE_INDEX_URL_ID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.84.2.1.1.1");
    public static final ASN1ObjectIdentifier NUGET_PACKAGE_OWNERS_ID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.84.2.1.1.2");

    /**
     * Content type attribute whose single value is the PKCS#7 data identifier; as in every factory
     * here, the value is wrapped in a SET.
     */
    public static Attribute contentTypeAttr(){
        ASN1ObjectIdentifier contentType = PKCSObjectIdentifiers.pkcs_9_at_contentType;
        ASN1ObjectIdentifier content = PKCSObjectIdentifiers.data;
        DERSet contentValue = new DERSet(content);
        return new Attribute(contentType,contentValue);
    }

    public static Attribute signingTimeAttr(Date signingTime){
        ASN1ObjectIdentifier signingTimeType = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
        // Bouncy Castle's Time picks UTCTime for years 1950 through 2049 and GeneralizedTime
        // otherwise, so the encoding depends on the date passed in.
        Time cmsSigningTime = new Time(signingTime);
        DERSet signingTimeValue = new DERSet(cmsSigningTime);
        return new Attribute(signingTimeType,signingTimeValue);
    }

    public static Attribute messageDigestAttr(byte [] hashOfData ){
        ASN1ObjectIdentifier messageDigestType = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
        // The bytes are stored unchanged as an OCTET STRING, so the caller must pass the content
        // digest computed with the digest algorithm that the SignerInfo names.
        DEROctetString messageDigest = new DEROctetString(hashOfData);
        DERSet messageDigestValue = new DERSet(messageDigest);
        return new Attribute(messageDigestType,messageDigestValue);
    }

    /**
     * Identifies the signer certificate by hash, issuer name and serial number; hashAlgID selects
     * both the hash and which ESS attribute form is produced.
     */
    public static Attribute signingCertificateAttr(X509Certificate SignerCert,ASN1ObjectIdentifier hashAlgID) throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
        byte [] certificate = SignerCert.getEncoded();

        // Hashes the certificate's full DER encoding; an identifier the JCA cannot resolve ends in
        // NoSuchAlgorithmException.
        byte [] hashOfCert = DigestUtils.digest(certificate,hashAlgID);

        // Re-parses the encoded issuer principal. The cast assumes the encoding is a SEQUENCE, as
        // a distinguished name is, and fails with ClassCastException otherwise.
        ASN1InputStream certIssuerDN =new ASN1InputStream(SignerCert.getIssuerX500Principal().getEncoded());
        ASN1Sequence sequence = (ASN1Sequence) certIssuerDN.readObject();
        GeneralName name =  new GeneralName(X500Name.getInstance(sequence));
        GeneralNames issuer = new GeneralNames(name);
        IssuerSerial issuerSerial =new IssuerSerial(issuer,new ASN1Integer(SignerCert.getSerialNumber()));

        // The identifiers are compared as dotted strings. SHA-1 yields the original
        // signingCertificate attribute, whose ESSCertID carries no algorithm field because SHA-1
        // is implied. Every other hash goes to the V2 branch.
        if(hashAlgID.getId().equals(OIWObjectIdentifiers.idSHA1.getId())){
            ASN1ObjectIdentifier signingCertificateType = PKCSObjectIdentifiers.id_aa_signingCertificate;
            ESSCertID essCertID = new ESSCertID(hashOfCert,issuerSerial);
            SigningCertificate signingCertificate = new SigningCertificate(essCertID);
            DERSet signingCertificateValue = new DERSet(signingCertificate);
            return new Attribute(signingCertificateType,signingCertificateValue);
        }else{

            ASN1ObjectIdentifier signingCertificateType = PKCSObjectIdentifiers.id_aa_signingCertificateV2;
            // In the V2 form the algorithm is recorded explicitly, without parameters, next to the
            // certificate hash.
            ESSCertIDv2 essCertIdV2 = new ESSCertIDv2(new AlgorithmIdentifier(hashAlgID), hashOfCert,issuerSerial);
            SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(new ESSCertIDv2[]{
                    essCertIdV2
            });
            DERSet signingCertificateDERSet = new DERSet(signingCertificateV2 );
            return new Attribute(signingCertificateType,signingCertificateDERSet);
        }
    }

    public static Attribute commitmentTypeAttr() {
        ASN1ObjectIdentifier commitmentType = PKCSObjectIdentifiers.id_aa_ets_commitmentType;
        // Records a single commitment type, proof of origin, as a SEQUENCE holding only that
        // identifier, with no qualifiers.
        DERSet commitmentTypeData = new DERSet(new DERSequence(PKCSObjectIdentifiers.id_cti_ets_proofOfOrigin));

        return new Attribute(commitmentType, commitmentTypeData);
    }

    public static Attribute nugetServiceIndexUrl(String nugetServiceIndexUrl) {
        DERIA5String serviceUrl = new DERIA5String(nugetServiceIndexUrl);
        return new Attribute(NUGET_V3_SERVICE_INDEX_URL_ID, new DERSet(serviceUrl));
    }

    public static Attribute nugetPackageOwner(String packageOwner) {
        // The owner is wrapped in a one-element SEQUENCE of UTF8String inside the SET, so each
        // call records exactly one owner.
        DERSequence packageOwners = new DERSequence(new DERUTF8String(packageOwner));
        return new Attribute(NUGET_PACKAGE_OWNERS_ID, new DERSet(packageOwners));
    }

    public static Attribute signatureTimestampAttr(byte[] signatureTimestamp) throws IOException {
        // The token bytes are parsed back into ASN.1 so they are embedded as a structure rather
        // than as an opaque octet string; input that is not valid DER raises IOException.
        DERSet signatureContent=new DERSet(ASN1Sequence.fromByteArray(signatureTimestamp));
        return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,signatureContent);
    }

    /**
     * Assembles a SignerInfo without signing anything. signature must already be the finished
     * signature value, and both the digest and the signature algorithm are recorded with NULL
     * parameters.
     */
    public static SignerInfo createSignerInfo(byte[] signature,
                                               AttributeTable signedAttributeTable,
                                               AttributeTable unsignedAttributeTable,
                                               X509Certificate signingCertificate,
                                               ASN1ObjectIdentifier digestAlg,
                                               String sigAlgo) throws CertificateEncodingException {
        Certificate certStruct = Certificate.getInstance(signingCertificate.getEncoded());
        // The issuer is taken from the parsed certificate structure, so it is the exact encoded
        // name, and it is paired with the serial number to form the signer identifier.
        IssuerAndSerialNumber id=new IssuerAndSerialNumber(certStruct.getIssuer(),signingCertificate.getSerialNumber());
        SignerIdentifier sid=new SignerIdentifier( id );
        AlgorithmIdentifier digAlgorithm=new AlgorithmIdentifier(digestAlg, DERNull.INSTANCE);

        // sigAlgo must be a dotted object identifier string; a malformed one makes the
        // ASN1ObjectIdentifier constructor throw IllegalArgumentException.
        AlgorithmIdentifier digEncryptionAlgorithm =new AlgorithmIdentifier(new ASN1ObjectIdentifier(sigAlgo),DERNull.INSTANCE);

        DEROctetString encryptDigest=new DEROctetString(signature);

        // A null table omits that optional field entirely, while an empty table still produces an
        // empty SET. DERSet sorts its elements, so the attribute order in the table does not
        // affect the encoding.
        DERSet signedAttributes=signedAttributeTable == null ? null : new DERSet(signedAttributeTable.toASN1EncodableVector());
        DERSet unsignedAttributes=unsignedAttributeTable == null ? null : new DERSet(unsignedAttributeTable.toASN1EncodableVector());

        return new SignerInfo(sid,digAlgorithm,signedAttributes, digEncryptionAlgorithm,encryptDigest,unsignedAttributes);

    }
    /**
     * Two attributes of the same type are both kept, grouped under that type; called with no
     * arguments, it returns an empty table.
     */
    public static AttributeTable toAttrTable(Attribute ...attributes ){
        ASN1EncodableVector v=new ASN1EncodableVector();
        for(Attribute attribute:attributes){
            v.add(attribute);
        }
        return new AttributeTable(v );
    }

}
