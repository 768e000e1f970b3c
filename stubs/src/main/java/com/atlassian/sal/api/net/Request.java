// Stand-in for SAL's Request: one real HTTP request sent with HttpURLConnection.
package com.atlassian.sal.api.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request<T extends Response> {
    public enum MethodType { GET, POST, PUT, DELETE, HEAD, OPTIONS }

    private final MethodType methodType;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    private int soTimeout;

    public Request(MethodType methodType, String url) {
        this.methodType = methodType;
        this.url = url;
    }

    public Request<T> addBasicAuthentication(String username, String password) {
        String credentials = username + ":" + password;
        return setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    public Request<T> setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Request<T> setRequestContentType(String contentType) {
        return setHeader("Content-Type", contentType);
    }

    /** Read time-out in milliseconds; 0 waits for ever. */
    public Request<T> setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
        return this;
    }

    public Request<T> setRequestBody(String body) {
        this.body = body;
        return this;
    }

    /** Returns the body of a 2xx answer; any other status or an I/O failure throws. */
    public String execute() throws ResponseException {
        Response response = send();
        if (!response.isSuccessful()) {
            throw new ResponseException("Unexpected response: " + response.getStatusCode() + " " + response.getStatusText());
        }
        return response.getResponseBodyAsString();
    }

    @SuppressWarnings("unchecked")
    public void execute(ResponseHandler<? super T> handler) throws ResponseException {
        handler.handle((T) send());
    }

    private Response send() throws ResponseException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(methodType.name());
            connection.setReadTimeout(soTimeout);
            headers.forEach(connection::setRequestProperty);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String statusText = connection.getResponseMessage();
            connection.disconnect();
            return new Response(status, statusText, text);
        } catch (IOException e) {
            throw new ResponseException(e.getMessage(), e);
        }
    }
}
