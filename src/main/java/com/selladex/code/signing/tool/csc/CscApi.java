/*
 * Calls a remote signing service over HTTP with JSON bodies, using one base endpoint and one
 * bearer token held for the object's lifetime. Every method follows the same pattern: build the
 * content-type and Authorization headers, post a JSON body through HTTPClient, read the body, and
 * throw CscApiException when the status is not the expected one; otherwise it pulls the needed
 * fields from the parsed response. The signing flow chains the methods: list credential IDs, read
 * a credential's certificates and algorithm, authorize hashes with an OTP to get a SAD, then send
 * that SAD with the same hashes to signHash. The remaining methods query OTP mode, request an OTP,
 * and query malware-scan settings and results.
 */
package com.selladex.code.signing.tool.csc;

import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.http.HTTPClient;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CscApi {
    private static final Logger logger = LogManager.getLogger(CscApi.class);

    /**
     * Sent as a bearer token on every request; it is never refreshed, so an expired token makes
     * each call fail.
     */
    private String accessToken;
    private String cscEndpoint;

    public CscApi(String accessToken, String cscEndpoint) {
        this.accessToken = accessToken;
        this.cscEndpoint = cscEndpoint;
    }

    /**
     * certificateType is sent as clientData to filter the list; the one service error meaning no
     * certificate has been issued is turned into an empty array so callers can merge the results
     * of several types.
     */
    public String[] getCredentialIDs(String certificateType) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONObject body = new JSONObject();
        body.put("clientData", certificateType);

        HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/list", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        logger.info("getCredentialIDs response: " + responseBody);

        JSONParser responseParser = new JSONParser();
        // The body is parsed before the status check, so a reply that is not a JSON object raises
        // a parse exception rather than CscApiException.
        JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

        if (client.getHttpStatus() != 200) {
            // Parsing the serialized response again yields an equivalent object, so errorJson
            // carries the same fields as responseJson.
            JSONObject errorJson = (JSONObject) responseParser.parse(responseJson.toJSONString());

            if (errorJson.get("error_description") != null) {
                String errorDesc = (String) errorJson.get("error_description");
                // Matched by substring; any other error, or one with no error_description, throws
                // with the full JSON as the message.
                if (errorDesc.contains("Signing credentials not configured. Make sure certificate is issued before signing")) {
                    return new String[]{};
                }
                throw new CscApiException(responseJson.toJSONString());
            }
            throw new CscApiException(responseJson.toJSONString());
        }

        JSONArray credentialIdsArr = (JSONArray) responseJson.get("credentialIDs");
        String[] credentialIds = new String[credentialIdsArr.size()];
        // The JSON array is copied into a String array of exactly its size.
        credentialIdsArr.toArray(credentialIds);
        return credentialIds;
    }

    /**
     * Asks for the full certificate chain and returns it decoded as X.509 in the order the service
     * lists it, along with the key's first algorithm.
     */
    public CredentialInfo getCredentialInfo(String credentialId) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONObject body = new JSONObject();
        body.put("credentialID", credentialId);
        body.put("certificates", "chain");

        HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/info", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        logger.info("getCredentialInfo response: " + responseBody);

        JSONParser responseParser = new JSONParser();
        JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

        if (client.getHttpStatus() != 200) {
            throw new CscApiException(responseJson.toJSONString());
        }

        JSONObject cert =  (JSONObject) responseJson.get("cert");
        JSONArray certArr = (JSONArray) cert.get("certificates");

        List<X509Certificate> certsList = new ArrayList<X509Certificate>();
        for (Iterator it = certArr.iterator(); it.hasNext();) {
            String certificateBase64  = (String) it.next();
            // A fresh X.509 factory is obtained for each certificate; each entry must be base64
            // DER or PEM, or decoding throws.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            byte[] decodedCert = Base64.getDecoder().decode(certificateBase64);
            X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(decodedCert));
            certsList.add(certificate);
        }

        JSONObject key = (JSONObject) responseJson.get("key");
        JSONArray algo = (JSONArray)key.get("algo");

        // Only the first listed algorithm is kept; an empty algo array throws
        // IndexOutOfBoundsException.
        String sigAlgo = (String)algo.get(0);

        CredentialInfo credentialInfo = new CredentialInfo();
        credentialInfo.setCerts(certsList);
        credentialInfo.setSignatureAlgorithm(sigAlgo);
        return credentialInfo;
    }

    /**
     * numOfSignatures is sent separately from the hash list, so callers must keep it equal to
     * hashes.length, as sign_hash does.
     */
    public String getCredentialsAuthorize(String credentialId, int numOfSignatures, String[] hashes, String otp) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONArray hashesArr = new JSONArray();
        for (String hash: hashes) {
            hashesArr.add(hash);
        }

        JSONObject body = new JSONObject();
        body.put("credentialID", credentialId);
        body.put("numSignatures", numOfSignatures);
        body.put("hash", hashesArr);
        body.put("OTP", otp);

        HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/authorize", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        JSONParser responseParser = new JSONParser();
        JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

        if (client.getHttpStatus() != 200) {
            String errorDesc = (String)responseJson.get("error_description");
            // Only error_description is kept; if the service omits it the exception message is
            // null.
            throw new CscApiException(errorDesc);
        }

        // Returns null if the response has no SAD field.
        String sad = (String)responseJson.get("SAD");
        return sad;
    }

    /**
     * The SAD must come from getCredentialsAuthorize for the same credential and hashes; the
     * signatures come back in the order the service returns them.
     */
    public String[] signHash(String credentialId, String sad, String[] hashes, String sigAlgo, boolean malwareScan) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONArray hashesArr = new JSONArray();
        for (String hash: hashes) {
            hashesArr.add(hash);
        }

        JSONObject body = new JSONObject();
        body.put("credentialID", credentialId);
        body.put("SAD", sad);
        body.put("hash", hashesArr);
        body.put("signAlgo", sigAlgo);
        // Only this flag adds clientData, marking the request for a malware scan.
        if (malwareScan) {
            body.put("clientData", "MALWARE_SCAN");
        }

        HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/signatures/signHash", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        logger.info("signHash response: " + responseBody);

        JSONParser responseParser = new JSONParser();
        JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

        if (client.getHttpStatus() != 200) {
            String errorDesc = (String)responseJson.get("error_description");
            throw new CscApiException(errorDesc);
        }

        JSONArray signaturesArr = (JSONArray)responseJson.get("signatures");
        String[] signatures = new String[signaturesArr.size()];
        signaturesArr.toArray(signatures);
        return signatures;
    }

    /**
     * Uses snake_case keys and a path outside /csc/v0; a missing malware_detected field makes the
     * Boolean unboxing throw NullPointerException.
     */
    public boolean getMalwareScanResponse(String credentialId, String hashToScan, String hashToSign) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONObject body = new JSONObject();
        body.put("credential_id", credentialId);
        body.put("hash_to_scan", hashToScan);
        body.put("hash_to_sign", hashToSign);

        HTTPClient client = new HTTPClient(cscEndpoint + "/scan/hash", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        logger.info("getMalwareScanResponse Response: " + responseBody);

        JSONParser responseParser = new JSONParser();
        JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

        if (client.getHttpStatus() != 200) {
            throw new CscApiException(responseJson.toJSONString());
        }

        boolean malwareDetected = (Boolean)responseJson.get("malware_detected");
        return malwareDetected;
    }

    /**
     * Reuses the credentials/info path with authInfo set; returns true only when authMode is
     * explicit and the OTP type is online, and a missing authMode or OTP object throws
     * NullPointerException.
     */
    public boolean isOtpTypeOnline(String credentialId) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONObject body = new JSONObject();
        body.put("credentialID", credentialId);
        body.put("authInfo", true);

        HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/info", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        logger.info("isOtpTypeOnline Response: " + responseBody);

        JSONParser responseParser = new JSONParser();
        JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

        if (client.getHttpStatus() != 200) {
            throw new CscApiException(responseJson.toJSONString());
        }

        String authMode = (String)responseJson.get("authMode");
        JSONObject otp = (JSONObject) responseJson.get("OTP");
        String otpType = (String)otp.get("type");

        if (authMode.equals("explicit") && otpType.equals("online")) {
            return true;
        }
        return false;
    }

    public void sendOtp(String credentialId) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONObject body = new JSONObject();
        body.put("credentialID", credentialId);

        HTTPClient client = new HTTPClient(cscEndpoint + "/csc/v0/credentials/sendOTP", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        logger.info("sendOtp Response: " + responseBody);

        // Success here is 204 with no content, so the body is parsed only on failure.
        if (client.getHttpStatus() != 204) {
            JSONParser responseParser = new JSONParser();
            JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

            throw new CscApiException(responseJson.toJSONString());
        }
    }

    /**
     * Returns the malware_scan_enabled flag; as with the scan call, a missing field throws
     * NullPointerException on unboxing.
     */
    public boolean getScanSettingsResponse(String credentialId) throws Exception {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/json");
        reqHeaders.put("Authorization", "Bearer " + accessToken);

        JSONObject body = new JSONObject();
        body.put("credential_id", credentialId);

        HTTPClient client = new HTTPClient(cscEndpoint + "/scan/settings", reqHeaders);
        client.sendPOSTRequest(body.toJSONString().getBytes());

        String responseBody = new String(client.getBody());
        logger.info("getScanSettingsResponse Response: " + responseBody);

        JSONParser responseParser = new JSONParser();
        JSONObject responseJson = (JSONObject) responseParser.parse(responseBody);

        if (client.getHttpStatus() != 200) {
            throw new CscApiException(responseJson.toJSONString());
        }

        boolean malwareScanEnabled = (Boolean)responseJson.get("malware_scan_enabled");
        return malwareScanEnabled;
    }
}
