package com.selladex.code.signing.tool.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a request body to one URL and keeps the answer's status and body. The body is kept for
 * error statuses too, and is empty when the answer has none.
 */
public class HTTPClient {
    private final String url;
    private final Map<String, String> headers;
    private int httpStatus;
    private byte[] body = new byte[0];

    public HTTPClient(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void sendPOSTRequest(byte[] requestBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        headers.forEach(connection::setRequestProperty);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(requestBody);
        }
        httpStatus = connection.getResponseCode();
        // Error statuses carry their body in the error stream, which is null when there is none.
        try (InputStream in = httpStatus >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            body = in == null ? new byte[0] : in.readAllBytes();
        }
    }

    public byte[] getBody() {
        return body;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
