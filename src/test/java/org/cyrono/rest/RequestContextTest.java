/*
 * Tests RequestContext against hand-made servlet objects. Request and response are
 * java.lang.reflect.Proxy instances whose handlers answer a few methods by name and return null
 * for everything else. The request proxy serves a fixed method, query string, path and body
 * stream. The response proxy records the status and the text written so far into the sent map, and
 * the tests read that back to check the JSON envelope.
 */
package org.cyrono.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class RequestContextTest {

    @Test
    void bodyAsMapKeepsKeyOrderAndToleratesAbsentBody() {
        // bodyAsMap keeps the keys in JSON order. A nested object comes back as a Map, and a JSON
        // null still keeps its key.
        RequestContext ctx = new RequestContext(request("POST", null, "{\"b\":1,\"a\":{\"x\":[1,2]},\"c\":null}"), null, null);
        Map<String, Object> body = ctx.bodyAsMap();
        assertEquals(List.of("b", "a", "c"), List.copyOf(body.keySet()));
        assertEquals(1, ((Number) body.get("b")).intValue());
        assertTrue(body.get("a") instanceof Map);
        // An empty body gives an empty map, and the next line shows that map is mutable.
        assertTrue(new RequestContext(request("GET", null, ""), null, null).bodyAsMap().isEmpty());
        new RequestContext(request("GET", null, ""), null, null).bodyAsMap().put("k", "v");
        // A top-level array and malformed JSON are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RequestContext(request("POST", null, "[1]"), null, null).bodyAsMap());
        assertThrows(IllegalArgumentException.class, () -> new RequestContext(request("POST", null, "{bad"), null, null).bodyAsMap());
    }

    @Test
    void queryParamsAreDecodedFirstValueInOrder() {
        // Repeated z keeps its first value, 1. %20 decodes to a space, and flag with no = maps to
        // the empty string. queryParams lists keys once, in order of first appearance.
        RequestContext ctx = new RequestContext(request("GET", "z=1&q=a%20b&z=2&flag", ""), null, null);
        assertEquals("1", ctx.queryParam("z"));
        assertEquals("a b", ctx.queryParam("q"));
        assertEquals("", ctx.queryParam("flag"));
        assertNull(ctx.queryParam("missing"));
        assertEquals(List.of("z", "q", "flag"), List.copyOf(ctx.queryParams().keySet()));
    }

    @Test
    void writersSendEnvelopesAndNoBodyFor204() throws Exception {
        Map<String, Object> sent = new HashMap<>();
        RequestContext ctx = new RequestContext(request("GET", null, ""), response(sent), null);
        // isWritten stays false until a writer method sends a response.
        assertFalse(ctx.isWritten());
        ctx.error(404, "RESOURCE_NOT_FOUND", "nope");
        assertTrue(ctx.isWritten());
        assertEquals(404, sent.get("status"));
        // The body is parsed back with Jackson, which reads httpStatus as an Integer so it equals
        // the boxed 404.
        Map<?, ?> json = new ObjectMapper().readValue((String) sent.get("body"), Map.class);
        assertEquals(Boolean.FALSE, json.get("success"));
        assertEquals(Map.of("code", "RESOURCE_NOT_FOUND", "message", "nope", "httpStatus", 404), json.get("error"));

        sent.clear();
        // created(null) still writes the success envelope, with data serialized as null.
        new RequestContext(request("GET", null, ""), response(sent), null).created(null);
        assertEquals(201, sent.get("status"));
        assertEquals("{\"success\":true,\"data\":null}", sent.get("body"));

        sent.clear();
        // 204 writes no body even though a map is passed. write is never called, so sent has no
        // body key.
        new RequestContext(request("DELETE", null, ""), response(sent), null).json(204, Map.of());
        assertEquals(204, sent.get("status"));
        assertNull(sent.get("body"));
    }

    @Test
    void worksWithoutServletObjects() {
        // With null servlet objects, the method defaults to GET, the path to /, and the body to
        // empty. success still marks the context written without a response to write to.
        RequestContext ctx = new RequestContext(null, null, null);
        assertEquals("GET", ctx.method());
        assertEquals("/", ctx.path());
        assertTrue(ctx.bodyAsMap().isEmpty());
        ctx.success(Map.of("ok", true));
        assertTrue(ctx.isWritten());
    }

    private static HttpServletRequest request(String method, String query, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The default branch returns null. A method with a primitive return type that is not
        // listed would make the proxy throw NullPointerException, so isCommitted answers FALSE
        // explicitly.
        return (HttpServletRequest) Proxy.newProxyInstance(RequestContextTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "getMethod" -> method;
                    case "getQueryString" -> query;
                    case "getPathInfo" -> "/api/v1/x";
                    case "getRemoteAddr" -> "127.0.0.1";
                    // Each getInputStream call builds a new stream over the same bytes. isFinished
                    // turns true once no bytes are left, and read returns −1 at the end.
                    case "getInputStream" -> new ServletInputStream() {
                        private final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                        @Override public boolean isFinished() { return in.available() == 0; }
                        @Override public boolean isReady() { return true; }
                        @Override public void setReadListener(ReadListener listener) { }
                        @Override public int read() { return in.read(); }
                    };
                    default -> null;
                });
    }

    private static HttpServletResponse response(Map<String, Object> sent) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return (HttpServletResponse) Proxy.newProxyInstance(RequestContextTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> switch (m.getName()) {
                    // args[0] is the boxed int status, so tests compare it with Integer values.
                    // For the void setStatus, the proxy ignores the returned map value.
                    case "setStatus" -> sent.put("status", args[0]);
                    case "isCommitted" -> Boolean.FALSE;
                    case "getOutputStream" -> new ServletOutputStream() {
                        @Override public boolean isReady() { return true; }
                        @Override public void setWriteListener(WriteListener listener) { }
                        // Rewrites the whole text after every byte, so sent always holds
                        // everything written so far without needing a flush or close.
                        @Override public void write(int b) {
                            out.write(b);
                            sent.put("body", out.toString(StandardCharsets.UTF_8));
                        }
                    };
                    default -> null;
                });
    }
}
