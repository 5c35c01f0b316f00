/*
 * Exchanges a client id, user name and password for an access token. getAccessToken posts them as
 * a URL-encoded form to the OAuth endpoint through HTTPClient, then reads the token from the JSON
 * answer.
 */
package com.selladex.code.signing.tool.util;

import com.selladex.code.signing.tool.exception.AccessTokenException;
import com.selladex.code.signing.tool.http.HTTPClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Signs in with the OAuth 2.0 resource owner password grant (RFC 6749, section 4.3).
 */
public class AccessToken {
    private final String clientId;
    private final String username;
    private final String password;
    private final String oauth2Endpoint;

    public AccessToken(String clientId, String username, String password, String oauth2Endpoint) {
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.oauth2Endpoint = oauth2Endpoint;
    }

    /**
     * Any answer other than 200 throws AccessTokenException with the answer's error_description.
     */
    public String getAccessToken() throws Exception {
        // Each value is form-encoded, so reserved characters cannot split the fields: a username
        // "a b&c" is sent as "a+b%26c".
        String form = "grant_type=password"
                + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                + "&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("content-type", "application/x-www-form-urlencoded");

        HTTPClient client = new HTTPClient(oauth2Endpoint, reqHeaders);
        client.sendPOSTRequest(form.getBytes(StandardCharsets.UTF_8));

        // The body is parsed before the status check because error answers also carry JSON, and
        // their error_description becomes the exception message.
        JSONObject responseJson = (JSONObject) new JSONParser().parse(new String(client.getBody(), StandardCharsets.UTF_8));
        if (client.getHttpStatus() != 200) {
            throw new AccessTokenException((String) responseJson.get("error_description"));
        }
        // A 200 answer without an access_token field gives null here.
        return (String) responseJson.get("access_token");
    }
}
