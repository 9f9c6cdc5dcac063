/*
 * Builds and sends one outbound HTTP request with the JDK HttpClient and wraps the reply. A caller
 * sets the method, the URI (directly or through UriBuilder, whose build writes back into the same
 * client), headers, Basic credentials and a text body on one mutable RestClient. call() then turns
 * that state into an HttpRequest, sends it synchronously and returns a RestResponse holding the
 * status, the Content-Type and the raw bytes. RestResponse decodes those bytes only when asked, to
 * text by the Content-Type charset or to JSON through JavaRestJson. Setters return the client so
 * calls can be chained, and call() can be repeated with the same state.
 */
package org.cyrono.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Outbound HTTP client: set the method, URI, headers and body, then {@link #call()} sends the
 * request and returns the whole response.
 */
public class RestClient {
    /** HTTP methods the client can send. */
    public enum Method { GET, PATCH, PUT, POST, DELETE, OPTIONS, HEAD }

    /**
     * Used both as the timeout of each request and as the connect timeout of the HttpClient.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    /**
     * GET until another method is set.
     */
    private Method method = Method.GET;
    private String uri;
    /**
     * One value per header name: adding a name again replaces the earlier value, and headers are
     * sent in the order their names were first added.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Null means the request is sent with no body.
     */
    private String body;

    public RestClient() { }

    /** Sets the method by name, in any letter case. */
    public RestClient method(String method) {
        // Surrounding spaces are trimmed, so " post " selects POST; a name that is not a Method
        // constant throws IllegalArgumentException from valueOf.
        this.method = Method.valueOf(method.trim().toUpperCase());
        return this;
    }

    public RestClient method(Method method) {
        this.method = method;
        return this;
    }

    public RestClient uri(String uri) {
        this.uri = uri;
        return this;
    }

    /** A builder whose {@link UriBuilder#build()} sets this client's URI. */
    public UriBuilder uri() { return new UriBuilder(this); }

    public RestClient addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Sets the request body text (sent as UTF-8). */
    public RestClient text(String body) {
        this.body = body;
        return this;
    }

    /** Adds an Authorization: Basic header; nothing is added when both user and password are null. */
    public RestClient basicAuth(String username, String password) {
        if (username == null && password == null) return this;
        // A single null part becomes empty: user "bob" with a null password encodes "bob:".
        String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);
        // Replaces any Authorization header set earlier through addHeader or basicAuth.
        headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return this;
    }

    /**
     * Sends the request and reads the whole response; redirects are followed.
     *
     * @throws IllegalStateException when no URI is set
     * @throws UncheckedIOException when the request cannot be sent or the response read
     */
    public RestResponse call() {
        // Checked before anything is built; a URI with invalid syntax fails next, in URI.create,
        // with IllegalArgumentException.
        if (uri == null || uri.isBlank()) throw new IllegalStateException("No URI set for REST call");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).timeout(TIMEOUT);
        for (Map.Entry<String, String> header : headers.entrySet()) request.header(header.getKey(), header.getValue());
        // The method is passed by name, so every Method constant, PATCH and OPTIONS included, goes
        // through the same builder call.
        request.method(method.name(), body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // A new HttpClient is built on each call; the NORMAL policy follows redirects except from
        // HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(TIMEOUT).build();
        try {
            // Any status, 4xx and 5xx included, comes back as a RestResponse; only failures to
            // send or read throw.
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new RestResponse(response.statusCode(), response.headers().firstValue("Content-Type").orElse(null),
                    response.body());
        } catch (IOException e) {
            throw new UncheckedIOException("Error calling " + method + " " + uri + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so code further up the thread can
            // still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted calling " + method + " " + uri, e);
        }
    }

    /** Builds a URI from its parts; build() writes it into the owning client. */
    public static class UriBuilder {
        private final RestClient client;
        /**
         * Default scheme when protocol is never called.
         */
        private String protocol = "http";
        private String host;
        /**
         * -1 means unset, and no port is written.
         */
        private int port = -1;
        private String path = "";
        private final Map<String, String> parameters = new LinkedHashMap<>();

        UriBuilder(RestClient client) { this.client = client; }

        public UriBuilder protocol(String protocol) { this.protocol = protocol; return this; }
        public UriBuilder host(String host) { this.host = host; return this; }
        public UriBuilder port(int port) { this.port = port; return this; }

        /** Appends a path; a leading '/' is added when missing. */
        public UriBuilder path(String path) {
            // Each call appends: path("api") then path("/v1") gives "/api/v1"; the path text
            // itself is not encoded.
            if (path != null && !path.isEmpty()) this.path += path.startsWith("/") ? path : "/" + path;
            return this;
        }

        /** Adds a query parameter; the value is URL-encoded, a null value sends an empty one. */
        public UriBuilder parameter(String name, String value) {
            // A repeated name replaces its earlier value and keeps its first position.
            parameters.put(name, value);
            return this;
        }

        /** Sets the built URI on the client and returns the client. */
        public RestClient build() {
            StringBuilder sb = new StringBuilder();
            sb.append(protocol).append("://").append(host);
            // The port is left out when unset or when it is the default for the scheme: https on
            // 443 and http on 80 give no port, while http on 8080 gives ":8080".
            boolean defaultPort = port < 0 || ("https".equals(protocol) && port == 443) || ("http".equals(protocol) && port == 80);
            if (!defaultPort) sb.append(':').append(port);
            sb.append(path);
            char separator = '?';
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // Names and values are form-encoded, so a space becomes '+': parameter("q", "a b")
                // adds "?q=a+b", and later parameters are joined with '&'.
                sb.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
            // Overwrites any URI set on the client before.
            return client.uri(sb.toString());
        }
    }

    /** A received response with its whole body. */
    public static class RestResponse {
        private final int statusCode;
        private final String contentType;
        private final byte[] bytes;

        RestResponse(int statusCode, String contentType, byte[] bytes) {
            this.statusCode = statusCode;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public int getStatusCode() { return statusCode; }

        /** The standard reason phrase for the status code (HTTP/2 sends none), or "". */
        public String getReasonPhrase() {
            // Only the codes listed have a phrase; any other, such as 418, gives "".
            return switch (statusCode) {
                case 200 -> "OK";
                case 201 -> "Created";
                case 202 -> "Accepted";
                case 204 -> "No Content";
                case 301 -> "Moved Permanently";
                case 302 -> "Found";
                case 304 -> "Not Modified";
                case 400 -> "Bad Request";
                case 401 -> "Unauthorized";
                case 403 -> "Forbidden";
                case 404 -> "Not Found";
                case 405 -> "Method Not Allowed";
                case 409 -> "Conflict";
                case 415 -> "Unsupported Media Type";
                case 422 -> "Unprocessable Entity";
                case 429 -> "Too Many Requests";
                case 500 -> "Internal Server Error";
                case 502 -> "Bad Gateway";
                case 503 -> "Service Unavailable";
                case 504 -> "Gateway Timeout";
                default -> "";
            };
        }

        /** The Content-Type header, or null. */
        public String getContentType() { return contentType; }

        /**
         * Returns the array held by the response, not a copy.
         */
        public byte[] bytes() { return bytes; }

        /** The body decoded with the charset of the Content-Type, UTF-8 by default. */
        public String text() {
            if (bytes == null) return null;
            Charset charset = StandardCharsets.UTF_8;
            if (contentType != null) {
                // Parameters are scanned in order, so a later charset parameter overrides an
                // earlier one.
                for (String part : contentType.split(";")) {
                    String trimmed = part.trim();
                    if (trimmed.toLowerCase().startsWith("charset=")) {
                        try {
                            // The first eight characters, "charset=", are dropped and quotes
                            // removed: "text/html; charset=\"ISO-8859-1\"" decodes as ISO-8859-1.
                            charset = Charset.forName(trimmed.substring(8).replace("\"", "").trim());
                        } catch (IllegalArgumentException ignored) {
                            // Unknown charset: UTF-8 is used.
                        }
                    }
                }
            }
            return new String(bytes, charset);
        }

        /** The body parsed as JSON (a Map for an object, a List for an array); null for an empty body. */
        public Object jsonObject() {
            String text = text();
            // A null or whitespace-only body gives null instead of a parse error.
            if (text == null || text.isBlank()) return null;
            try {
                return JavaRestJson.readValue(text);
            } catch (IOException e) {
                // Parse failures are rethrown unchecked, in the same way call() reports I/O
                // errors.
                throw new UncheckedIOException("Invalid JSON response: " + e.getMessage(), e);
            }
        }
    }
}
