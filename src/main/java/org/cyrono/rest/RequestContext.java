/*
 * Wraps one servlet request and response for middlewares and route handlers. The query string and
 * the JSON body are parsed lazily on first use and then cached, so repeated calls stay cheap and
 * the body stream is consumed only once. When the user id is set, it is also published to a
 * thread-local, so services deeper in the call chain can read it through a static method without
 * receiving it. The writers record that a response was produced even when there is no servlet
 * response behind the context.
 */
package org.cyrono.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.cyrono.api.ApiResponse;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.rest.service.SupportTelemetryService;

/**
 * One HTTP request and its response, as handed to middlewares and route handlers. No member
 * throws a checked exception: I/O failures are wrapped in {@link UncheckedIOException}.
 *
 * The servlet request and response may both be null; the writers then only mark the context
 * written.
 */
public class RequestContext {
    /**
     * A single mapper is shared by every request, used both to parse bodies and to serialize
     * responses.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The user id of the request running on this thread, for services that take no user id. */
    private static final ThreadLocal<String> CURRENT_USER_ID = new ThreadLocal<>();

    private final HttpServletRequest req;
    private final HttpServletResponse resp;
    private final ExecutionContextFactory ecf;

    /**
     * This starts empty rather than null, so pathParam works before the router assigns the matched
     * parameters.
     */
    private Map<String, String> pathParams = Collections.emptyMap();
    /**
     * Null means the query string has not been parsed yet. After the first call it holds the
     * cached map.
     */
    private Map<String, String> queryParams;
    private String userId;
    /**
     * This tracks whether a read was attempted, kept apart from bodyMap, because the request
     * stream can be read only once.
     */
    private boolean bodyRead;
    private Map<String, Object> bodyMap;
    private boolean written;

    public RequestContext(HttpServletRequest req, HttpServletResponse resp, ExecutionContextFactory ecf) {
        this.req = req;
        this.resp = resp;
        this.ecf = ecf;
        // Clears any user left on a pooled thread by an earlier request, so currentUserId returns
        // null until setUserId runs for this request.
        CURRENT_USER_ID.remove();
    }

    /** Returns the authenticated user id of the request on the current thread, or null. */
    public static String currentUserId() {
        return CURRENT_USER_ID.get();
    }

    // ─── Request ──────────────────────────────────────────────────────────────

    public String method() {
        String method = req == null ? null : req.getMethod();
        // A missing request or a missing method is treated as GET.
        return method == null ? "GET" : method;
    }

    /** Decoded request path without context path or query string; never null. */
    public String path() {
        if (req == null) return "/";
        // Path info is preferred. Without it, the request URI is used with the context path
        // stripped. For example, the URI "/app/api/v1/x" with context "/app" gives "/api/v1/x".
        String path = req.getPathInfo();
        if (path == null) {
            path = req.getRequestURI();
            String contextPath = req.getContextPath();
            if (path != null && contextPath != null && !contextPath.isEmpty() && path.startsWith(contextPath)) {
                path = path.substring(contextPath.length());
            }
        }
        // An empty result, such as a URI equal to the context path, becomes "/".
        return path == null || path.isEmpty() ? "/" : path;
    }

    public String header(String name) {
        return req == null || name == null ? null : req.getHeader(name);
    }

    public String queryParam(String name) {
        return name == null ? null : queryParams().get(name);
    }

    /** All query parameters in request order, the first value of each. */
    public Map<String, String> queryParams() {
        if (queryParams == null) {
            Map<String, String> params = new LinkedHashMap<>();
            String query = req == null ? null : req.getQueryString();
            if (query != null) {
                // Empty pieces, as in "a=1&&b=2", are skipped. A piece without "=" gets the value
                // "". URLDecoder turns "+" into a space and throws IllegalArgumentException on a
                // malformed percent escape.
                for (String part : query.split("&")) {
                    if (part.isEmpty()) continue;
                    int eq = part.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                    // The first occurrence wins: "a=1&a=2" gives a=1.
                    params.putIfAbsent(key, value);
                }
            }
            queryParams = params;
        }
        return queryParams;
    }

    public String pathParam(String name) {
        return name == null ? null : pathParams.get(name);
    }

    public void setPathParams(Map<String, String> params) {
        this.pathParams = params == null ? Collections.emptyMap() : params;
    }

    /**
     * The JSON request body as a mutable map keeping key order. An absent or empty body gives an
     * empty map; a body that is not a JSON object throws IllegalArgumentException.
     */
    public Map<String, Object> bodyAsMap() {
        // The flag is set before reading. If reading or parsing throws, the call is not retried,
        // and later calls return null instead of a map.
        if (!bodyRead) {
            bodyRead = true;
            String text = readBody();
            if (text == null || text.isBlank()) {
                bodyMap = new LinkedHashMap<>();
            } else {
                try {
                    // Parsing to Object lets Jackson return a Map for a JSON object (order-keeping
                    // by default) and a List or scalar for anything else. Only the Map case is
                    // accepted by the next check.
                    Object parsed = MAPPER.readValue(text, Object.class);
                    if (!(parsed instanceof Map)) throw new IllegalArgumentException("Request body is not a JSON object");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) parsed;
                    bodyMap = map;
                } catch (IOException e) {
                    throw new IllegalArgumentException("Request body is not valid JSON: " + e.getMessage(), e);
                }
            }
        }
        return bodyMap;
    }

    private String readBody() {
        if (req == null) return null;
        // The whole stream is read as UTF-8 whatever charset the request declares.
        // try-with-resources closes the stream afterwards.
        try (InputStream in = req.getInputStream()) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String userId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // The user id is also written to the thread-local, so currentUserId sees it for the rest
        // of this request on this thread.
        CURRENT_USER_ID.set(userId);
    }

    public String clientIp() {
        return req == null ? null : req.getRemoteAddr();
    }

    public HttpServletRequest rawRequest() {
        return req;
    }

    public HttpServletResponse rawResponse() {
        return resp;
    }

    /** The thread's execution context, or null without a factory. RestServer destroys it after the request. */
    public ExecutionContext ec() {
        return ecf == null ? null : ecf.getExecutionContext();
    }

    // ─── Response ─────────────────────────────────────────────────────────────

    /** True once a writer has run, or the raw response has been committed by a handler. */
    public boolean isWritten() {
        // Counts responses written directly through rawResponse as well, so callers can avoid
        // writing a second body.
        return written || (resp != null && resp.isCommitted());
    }

    public void success(Map<String, Object> data) {
        json(200, ApiResponse.success(data));
    }

    public void created(Map<String, Object> data) {
        json(201, ApiResponse.success(data));
    }

    public void error(int status, String code, String message) {
        // The incident is recorded before the response is written. The query string goes along
        // only when one exists, because Map.of rejects null values.
        SupportTelemetryService.recordErrorIncident(status, code, message, userId, clientIp(), method(), path(),
                req == null || req.getQueryString() == null ? null : Map.of("queryString", req.getQueryString()));
        json(status, ApiResponse.error(status, code, message));
    }

    /** Writes the body as JSON without an envelope; a 204 gets no body. */
    public void json(int status, Object body) {
        String text;
        try {
            // The body is serialized before anything is marked written or the status is set, so a
            // serialization failure leaves the response untouched. A 204 skips serialization
            // entirely.
            text = status == 204 ? null : MAPPER.writeValueAsString(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The context is marked written even without a servlet response, so isWritten stays true
        // in tests or detached use.
        written = true;
        if (resp == null) return;
        resp.setStatus(status);
        if (text == null) return;
        resp.setContentType("application/json; charset=UTF-8");
        resp.setCharacterEncoding("UTF-8");
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count; for example, "é" counts
            // as 2 bytes.
            resp.setContentLength(bytes.length);
            resp.getOutputStream().write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void redirect(String location) {
        // The context is marked written before the redirect is attempted, so it counts as answered
        // even if sendRedirect throws.
        written = true;
        if (resp == null) return;
        try {
            resp.sendRedirect(location);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the hardening headers sent with every response. */
    public void addSecurityHeaders() {
        // Does nothing without a response. Headers set after the response is committed are ignored
        // by the servlet container.
        if (resp == null) return;
        resp.setHeader("X-Content-Type-Options", "nosniff");
        resp.setHeader("X-Frame-Options", "DENY");
        resp.setHeader("Referrer-Policy", "no-referrer");
        resp.setHeader("Cache-Control", "no-store");
    }
}
