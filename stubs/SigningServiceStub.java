/*
 * A stand-in for the remote signing service, its sign-in and its time-stamping: not the real
 * service. It serves, on loopback only, the calls that CodeSignTool makes (OAuth 2.0 password
 * grant, the CSC credentials and signatures calls, the malware scan calls and RFC 3161
 * time-stamping) and does their work for real with keys and certificates that it makes in memory
 * at each start. Its accounts and their TOTP secrets are printed at start, and so is every OTP
 * that sendOTP makes, in place of a text message.
 *
 * Start it after the build, from the project's folder:
 *     java -cp "target/lib/*" stubs/SigningServiceStub.java [port]
 * The port defaults to 8777, the one conf/code_sign_tool.properties names; 0 takes a free one.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.taimos.totp.TOTP;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class SigningServiceStub {
    static final String CLIENT_ID = "codesigntool-stub";
    static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    static final String NO_CREDENTIALS = "Signing credentials not configured. Make sure certificate is issued before signing";
    /** SHA-256 of the EICAR anti-virus test file, the one entry of the block list. */
    static final String EICAR_SHA256 = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f";

    record Credential(String id, String user, String type, boolean onlineOtp, boolean malwareScan,
                      KeyPair keys, List<String> chain, String totpKey) {}

    record Authorization(String credentialId, List<Object> hashes) {}

    /** An error answer: 400 with the CSC error fields. */
    static class Refusal extends Exception {
        final String error;

        Refusal(String error, String description) {
            super(description);
            this.error = error;
        }
    }

    interface JsonCall {
        JSONObject answer(String user, JSONObject request) throws Exception;
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, String> passwords = new LinkedHashMap<>();
    final Map<String, Credential> credentials = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> sentOtps = new HashMap<>();
    final Map<String, Authorization> authorizations = new HashMap<>();
    final Set<String> blockList = Set.of(Base64.getEncoder().encodeToString(HexFormat.of().parseHex(EICAR_SHA256)));
    final AtomicLong serialNumbers = new AtomicLong(System.currentTimeMillis());
    final X500Name caName = new X500Name("CN=Stand-in Code Signing CA, O=Signing Service Stand-in");
    final KeyPair caKeys = newKeyPair();
    final X509Certificate caCert;
    final KeyPair tsaKeys = newKeyPair();
    final X509Certificate tsaCert;

    SigningServiceStub() throws Exception {
        caCert = certificate(caName, caKeys.getPublic(), true, null);
        tsaCert = certificate(new X500Name("CN=Stand-in Time Stamping, O=Signing Service Stand-in"),
                tsaKeys.getPublic(), false, KeyPurposeId.id_kp_timeStamping);
        passwords.put("single_user", "single-password");
        passwords.put("dual_user", "dual-password");
        passwords.put("new_user", "new-password");
        addCredential("EVCS-0001", "single_user", "EVCS", false, false);
        addCredential("EVCS-0002", "dual_user", "EVCS", true, false);
        addCredential("OVCS-0003", "dual_user", "OVCS", false, true);
    }

    public static void main(String[] args) throws Exception {
        SigningServiceStub stub = new SigningServiceStub();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8777), 0);
        server.createContext("/oauth2/token", stub::signIn);
        stub.json(server, "/csc/v0/credentials/list", stub::listCredentials);
        stub.json(server, "/csc/v0/credentials/info", stub::credentialInfo);
        stub.json(server, "/csc/v0/credentials/sendOTP", stub::sendOtp);
        stub.json(server, "/csc/v0/credentials/authorize", stub::authorize);
        stub.json(server, "/csc/v0/signatures/signHash", stub::signHash);
        stub.json(server, "/scan/settings", (user, request) ->
                answer("malware_scan_enabled", stub.credential(user, request.get("credential_id")).malwareScan()));
        stub.json(server, "/scan/hash", (user, request) -> {
            stub.credential(user, request.get("credential_id"));
            return answer("malware_detected", stub.blockList.contains(request.get("hash_to_scan")));
        });
        // TSA_URL and TSA_LEGACY_URL (/tsa/legacy) both land here.
        server.createContext("/tsa", stub::timeStamp);
        server.start();

        System.out.println("Signing service stand-in listening on http://localhost:" + server.getAddress().getPort());
        System.out.println("client_id: " + CLIENT_ID);
        for (Map.Entry<String, String> account : stub.passwords.entrySet()) {
            System.out.println("user " + account.getKey() + ", password " + account.getValue());
            for (Credential c : stub.credentials.values()) {
                if (c.user().equals(account.getKey())) {
                    System.out.println("  credential " + c.id() + ": " + c.type() + ", malware scan "
                            + (c.malwareScan() ? "on" : "off") + ", " + (c.onlineOtp() ? "online OTP, printed here"
                            : "offline OTP, TOTP secret " + Base64.getEncoder().encodeToString(HexFormat.of().parseHex(c.totpKey()))));
                }
            }
        }
    }

    void addCredential(String id, String user, String type, boolean onlineOtp, boolean malwareScan) throws Exception {
        KeyPair keys = newKeyPair();
        X509Certificate cert = certificate(new X500Name("CN=" + user + " " + id + ", O=Signing Service Stand-in"),
                keys.getPublic(), false, KeyPurposeId.id_kp_codeSigning);
        List<String> chain = List.of(Base64.getEncoder().encodeToString(cert.getEncoded()),
                Base64.getEncoder().encodeToString(caCert.getEncoded()));
        byte[] totpSeed = new byte[20];
        random.nextBytes(totpSeed);
        credentials.put(id, new Credential(id, user, type, onlineOtp, malwareScan, keys, chain, HexFormat.of().formatHex(totpSeed)));
    }

    /** The OAuth 2.0 resource owner password grant (RFC 6749, section 4.3). */
    void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String user = form.get("username");
        if (!"password".equals(form.get("grant_type"))) {
            send(exchange, 400, error("unsupported_grant_type", "Only the password grant is supported"));
        } else if (!CLIENT_ID.equals(form.get("client_id"))) {
            send(exchange, 401, error("invalid_client", "Unknown client_id"));
        } else if (passwords.get(user) == null || !passwords.get(user).equals(form.get("password"))) {
            // A wrong user or password gets 401 here, whereas RFC 6749 answers invalid_grant with
            // 400 and keeps 401 for invalid_client alone.
            send(exchange, 401, error("invalid_grant", "Invalid user credentials"));
        } else {
            String accessToken = newSecret();
            tokens.put(accessToken, user);
            JSONObject answer = answer("access_token", accessToken);
            answer.put("token_type", "Bearer");
            // The token answer goes out with only a Content-Type header, whereas RFC 6749 requires
            // a successful token response to also carry Cache-Control: no-store.
            send(exchange, 200, answer);
        }
    }

    /**
     * Serves one CSC call: a valid bearer token, a JSON request, and a JSON answer or 204. The
     * server's one thread serves the calls one at a time.
     */
    void json(HttpServer server, String path, JsonCall call) {
        server.createContext(path, exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            try {
                String user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (user == null) {
                    send(exchange, 401, error("invalid_token", "The access token is missing or not valid"));
                    return;
                }
                JSONObject request = (JSONObject) new JSONParser().parse(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject answer = call.answer(user, request);
                if (answer == null) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                } else {
                    send(exchange, 200, answer);
                }
            } catch (Refusal refusal) {
                send(exchange, 400, error(refusal.error, refusal.getMessage()));
            } catch (Exception e) {
                send(exchange, 500, error("server_error", String.valueOf(e)));
            }
        });
    }

    /** The credential, if it belongs to this user. */
    Credential credential(String user, Object credentialId) throws Refusal {
        Credential credential = credentials.get(credentialId);
        if (credential == null || !credential.user().equals(user)) {
            throw new Refusal("invalid_request", "Invalid credentialID");
        }
        return credential;
    }

    JSONObject listCredentials(String user, JSONObject request) throws Refusal {
        JSONArray ids = new JSONArray();
        boolean any = false;
        for (Credential c : credentials.values()) {
            if (c.user().equals(user)) {
                any = true;
                if (c.type().equals(request.get("clientData"))) {
                    ids.add(c.id());
                }
            }
        }
        if (!any) {
            throw new Refusal("invalid_request", NO_CREDENTIALS);
        }
        return answer("credentialIDs", ids);
    }

    JSONObject credentialInfo(String user, JSONObject request) throws Refusal {
        Credential c = credential(user, request.get("credentialID"));
        JSONArray certificates = new JSONArray();
        certificates.addAll("chain".equals(request.get("certificates")) ? c.chain() : c.chain().subList(0, 1));
        JSONArray algo = new JSONArray();
        algo.add(SHA256_WITH_RSA);
        JSONObject key = answer("algo", algo);
        key.put("len", 2048L);
        JSONObject answer = answer("cert", answer("certificates", certificates));
        answer.put("key", key);
        if (Boolean.TRUE.equals(request.get("authInfo"))) {
            answer.put("authMode", "explicit");
            answer.put("OTP", answer("type", c.onlineOtp() ? "online" : "offline"));
        }
        return answer;
    }

    JSONObject sendOtp(String user, JSONObject request) throws Refusal {
        Credential c = credential(user, request.get("credentialID"));
        if (!c.onlineOtp()) {
            throw new Refusal("invalid_request", "This credential takes an offline OTP");
        }
        String otp = String.format("%06d", random.nextInt(1_000_000));
        sentOtps.put(c.id(), otp);
        System.out.println("OTP for credential " + c.id() + ": " + otp);
        return null;
    }

    JSONObject authorize(String user, JSONObject request) throws Refusal {
        Credential c = credential(user, request.get("credentialID"));
        JSONArray hashes = (JSONArray) request.get("hash");
        if (hashes == null || hashes.isEmpty() || !(request.get("numSignatures") instanceof Number)
                || ((Number) request.get("numSignatures")).intValue() != hashes.size()) {
            throw new Refusal("invalid_request", "numSignatures must equal the number of hashes");
        }
        Object otp = request.get("OTP");
        // An online OTP is good for one try; an offline one is the current TOTP of the secret.
        boolean valid = c.onlineOtp() ? otp != null && otp.equals(sentOtps.remove(c.id()))
                : otp instanceof String && TOTP.validate(c.totpKey(), (String) otp);
        if (!valid) {
            throw new Refusal("invalid_otp", "The OTP is not valid");
        }
        String sad = newSecret();
        authorizations.put(sad, new Authorization(c.id(), List.copyOf(hashes)));
        return answer("SAD", sad);
    }

    /** PKCS#1 v1.5 over the SHA-256 DigestInfo of each hash: what SHA256withRSA gives for that digest. */
    JSONObject signHash(String user, JSONObject request) throws Exception {
        Credential c = credential(user, request.get("credentialID"));
        JSONArray hashes = (JSONArray) request.get("hash");
        Authorization authorization = authorizations.remove(request.get("SAD"));
        if (authorization == null || !authorization.credentialId().equals(c.id()) || !authorization.hashes().equals(hashes)) {
            throw new Refusal("invalid_request", "The SAD is not valid for this credential and these hashes");
        }
        if (!SHA256_WITH_RSA.equals(request.get("signAlgo"))) {
            throw new Refusal("invalid_request", "Unsupported signAlgo");
        }
        JSONArray signatures = new JSONArray();
        for (Object hash : hashes) {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(c.keys().getPrivate());
            signature.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                    Base64.getDecoder().decode((String) hash)).getEncoded());
            signatures.add(Base64.getEncoder().encodeToString(signature.sign()));
        }
        return answer("signatures", signatures);
    }

    /** RFC 3161 over HTTP: a granted answer for a valid request, a rejection otherwise. */
    void timeStamp(HttpExchange exchange) throws IOException {
        try {
            TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
            TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
                    new JcaDigestCalculatorProviderBuilder().build().get(
                            new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                    new ASN1ObjectIdentifier("1.2.3.4.1"));
            tokenGenerator.addCertificates(new JcaCertStore(List.of(tsaCert)));
            byte[] reply = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED)
                    .generate(request, BigInteger.valueOf(serialNumbers.incrementAndGet()), new Date()).getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    /** A certificate issued by the stand-in's CA, or the CA's own. */
    X509Certificate certificate(X500Name subject, PublicKey key, boolean ca, KeyPurposeId purpose) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName,
                BigInteger.valueOf(serialNumbers.incrementAndGet()), new Date(now.getTime() - 86_400_000L),
                new Date(now.getTime() + 5 * 365 * 86_400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        if (purpose != null) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    /** A random value for an access token or a SAD. */
    String newSecret() {
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject answer(String name, Object value) {
        JSONObject answer = new JSONObject();
        answer.put(name, value);
        return answer;
    }

    static JSONObject error(String error, String description) {
        JSONObject answer = answer("error", error);
        answer.put("error_description", description);
        return answer;
    }

    static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
