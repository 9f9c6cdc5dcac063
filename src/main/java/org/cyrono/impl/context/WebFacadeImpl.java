/*
 * Wraps one servlet request and response for an execution context and answers HTTP calls through
 * it. Request parameters are parsed once and cached, then combined with a live map view of the
 * session. The send methods write a complete body or an error to the response. The REST, JSON-RPC
 * and system message handlers read the path and the JSON body, work through the entity, service
 * and message facades of the execution context, and always finish with sendJsonResponse or
 * sendError, so each request gets exactly one answer.
 */
package org.cyrono.impl.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import org.cyrono.context.WebFacade;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.resource.ResourceReference;

/**
 * The servlet request and response of one execution context: parameters, the session as a map,
 * and the JSON, text and resource responses; plus the entity and service REST, system message and JSON-RPC handlers.
 */
public class WebFacadeImpl implements WebFacade {
    private final String webappName;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Source of the entity, service, resource, message, user and authorization facades that every
     * handler below goes through.
     */
    private final ExecutionContextImpl eci;
    /**
     * Null until the first getRequestParameters call, then the same map is returned to every later
     * caller, so changes a caller makes to it are seen by all later calls in this request.
     */
    private Map<String, Object> requestParameters = null;

    public WebFacadeImpl(String webappName, HttpServletRequest request, HttpServletResponse response, ExecutionContextImpl eci) {
        this.webappName = webappName;
        this.request = request;
        this.response = response;
        this.eci = eci;
    }

    public String getWebappName() { return webappName; }
    @Override public HttpServletRequest getRequest() { return request; }
    @Override public HttpServletResponse getResponse() { return response; }
    /**
     * Passing true creates a session when none exists, so anything that goes through
     * getSessionAttributes, getParameters or the save methods gives the client a session.
     */
    @Override public HttpSession getSession() { return request.getSession(true); }

    @Override
    public String getHostName(boolean withPort) {
        String host = request.getServerName();
        int port = request.getServerPort();
        // The port is dropped when it is 80, 443 or not positive, whatever the scheme: port 8080
        // gives "host:8080" while 443 gives just "host".
        return withPort && port > 0 && port != 80 && port != 443 ? host + ":" + port : host;
    }

    // ========== parameters ==========

    /** Request parameters: one value as a String, several as a List. */
    @Override
    public Map<String, Object> getRequestParameters() {
        if (requestParameters == null) {
            Map<String, Object> params = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
                String[] values = entry.getValue();
                // A name sent once maps to its String, and a repeated name maps to an immutable
                // List; for example a=1&a=2 gives a -> ["1", "2"].
                params.put(entry.getKey(), values.length == 1 ? values[0] : List.of(values));
            }
            // a multipart body: its fields as text, its files as FileItem
            if (ServletFileUpload.isMultipartContent(request)) {
                try {
                    // Multipart items are added after the servlet parameters, so a multipart field
                    // replaces a parameter of the same name, and among repeated multipart fields
                    // only the last one is kept.
                    for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request))
                        params.put(item.getFieldName(), item.isFormField() ? item.getString(StandardCharsets.UTF_8.name()) : item);
                } catch (FileUploadException | IOException e) {
                    // Both failure types reach callers as a single unchecked type, and the cache
                    // stays null.
                    throw new UncheckedIOException(new IOException("Could not read the multipart request: " + e.getMessage(), e));
                }
            }
            // Assigned only after parsing succeeds, so a failed parse is attempted again on the
            // next call.
            requestParameters = params;
        }
        return requestParameters;
    }

    /** The request parameters over the session attributes. */
    @Override
    public Map<String, Object> getParameters() {
        // Session attributes go in first and request parameters are put over them, so the request
        // wins on a shared name; the result is a fresh copy, and writing to it does not reach the
        // session.
        Map<String, Object> params = new LinkedHashMap<>(getSessionAttributes());
        params.putAll(getRequestParameters());
        return params;
    }

    /** The request parameters that did not come in the URL query string. */
    @Override
    public Map<String, Object> getSecureRequestParameters() {
        Set<String> queryNames = new HashSet<>();
        String query = request.getQueryString();
        // Only the names in the raw query string are collected; values are ignored, and every name
        // found is removed below, even when the same name was also sent in the body.
        if (query != null) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' counts as a name as a whole, so "flag" and "flag=1" both mark
            // flag as a query name; a malformed percent escape makes URLDecoder throw
            // IllegalArgumentException.
            queryNames.add(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8));
        }
        // Removing from a copy keeps the cached request parameters whole.
        Map<String, Object> params = new LinkedHashMap<>(getRequestParameters());
        params.keySet().removeAll(queryNames);
        return params;
    }

    /** A live view of the session attributes: writes go to the session. */
    @Override
    public Map<String, Object> getSessionAttributes() {
        // The view keeps this one HttpSession object; every read and write goes straight to it,
        // with no copying.
        HttpSession session = getSession();
        return new AbstractMap<>() {
            // Non-String keys give null instead of a ClassCastException.
            @Override public Object get(Object key) { return key instanceof String k ? session.getAttribute(k) : null; }
            // Returns the value held before, as the Map contract needs; under the servlet rules,
            // setting a null value removes the attribute.
            @Override public Object put(String key, Object value) {
                Object previous = session.getAttribute(key);
                session.setAttribute(key, value);
                return previous;
            }
            @Override public Object remove(Object key) {
                if (!(key instanceof String k)) return null;
                Object previous = session.getAttribute(k);
                session.removeAttribute(k);
                return previous;
            }
            // Rebuilt on every call, so size, containsKey and iteration (all derived from entrySet
            // by AbstractMap) show the current attributes; the set is unmodifiable, so removing
            // through an iterator throws UnsupportedOperationException.
            @Override public Set<Map.Entry<String, Object>> entrySet() {
                Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
                Enumeration<String> names = session.getAttributeNames();
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    entries.add(new SimpleImmutableEntry<>(name, session.getAttribute(name)));
                }
                return Collections.unmodifiableSet(entries);
            }
        };
    }

    /** The parameters saved by the last request that failed with errors, or null. */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getErrorParameters() {
        Object saved = getSessionAttributes().get("cyronoErrorParameters");
        // An attribute holding a value that is not a Map is treated the same as a missing one.
        return saved instanceof Map ? (Map<String, Object>) saved : null;
    }

    /** Keeps service results in the session for the next request. */
    public void saveParametersToSession(Map<String, Object> parameters) {
        if (parameters == null) return;
        @SuppressWarnings("unchecked")
        Map<String, Object> saved = (Map<String, Object>) getSessionAttributes().get("cyronoSavedParameters");
        // Merges into a copy and stores the new map, so new keys override saved ones: saved {a=1,
        // b=2} plus {b=3} stores {a=1, b=3}.
        Map<String, Object> merged = saved == null ? new LinkedHashMap<>() : new LinkedHashMap<>(saved);
        merged.putAll(parameters);
        getSessionAttributes().put("cyronoSavedParameters", merged);
    }

    /** Remembers the screen path and parameters to return to, e.g. after login; nulls take the current request. */
    public void saveScreenLastInfo(String path, Map<?, ?> params) {
        // getRequestURI has no query string, so the current query values are only kept through the
        // parameters map below.
        String lastPath = path != null ? path : request.getRequestURI();
        // Copied so that later changes to the source map leave the saved parameters unchanged.
        Map<Object, Object> lastParams = new LinkedHashMap<>(params != null ? params : getRequestParameters());
        getSessionAttributes().put("cyronoScreenLastPath", lastPath);
        getSessionAttributes().put("cyronoScreenLastParameters", lastParams);
    }

    /** Records that the email message named by the emailMessageId parameter was viewed. */
    public void viewEmailMessage() {
        Object emailMessageId = getParameters().get("emailMessageId");
        // Returns quietly with no status set when there is no id or the email entity is not
        // defined.
        if (emailMessageId == null || eci.getEntityFacade().getEntityDefinition("cyrono.basic.email.EmailMessage") == null) return;
        // disableAuthz reports whether authorization was already off; the finally block turns it
        // back on only when this call turned it off, so a caller that had already disabled it
        // stays disabled.
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            EntityValue message = eci.getEntity().find("cyrono.basic.email.EmailMessage")
                    .condition("emailMessageId", emailMessageId).disableAuthz().one();
            // Records that are already viewed are left alone, so receivedDate keeps the time of
            // the first view.
            if (message != null && !"ES_VIEWED".equals(message.get("statusId"))) {
                message.set("statusId", "ES_VIEWED").set("receivedDate", eci.getUser().getNowTimestamp()).update();
            }
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
        // Reached whether or not a record was found or changed; no body is written.
        response.setStatus(HttpServletResponse.SC_OK);
    }

    // ========== responses ==========

    @Override
    public void sendJsonResponse(Object responseObj) {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // Serializing to bytes first gives an exact Content-Length, and a serialization
            // failure throws before anything is written.
            byte[] bytes = ContextJavaUtil.jacksonMapper.writeValueAsBytes(responseObj);
            // The byte length counts UTF-8 bytes, not characters.
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not send JSON response", e);
        }
    }

    @Override
    public void sendTextResponse(String text) { sendTextResponse(text, "text/plain", null); }

    @Override
    public void sendTextResponse(String text, String contentType, String filename) {
        try {
            // A null content type falls back to text/plain.
            response.setContentType(contentType != null ? contentType : "text/plain");
            response.setCharacterEncoding("UTF-8");
            if (filename != null && !filename.isEmpty())
                response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            // Null text sends an empty body with length 0.
            byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not send text response", e);
        }
    }

    @Override
    public void sendResourceResponse(String location) { sendResourceResponse(location, false); }

    @Override
    public void sendResourceResponse(String location, boolean inline) {
        ResourceReference ref = eci.getResource().getLocationReference(location);
        // A missing reference and a reference to a resource that does not exist both answer 404
        // and write nothing else.
        if (ref == null || !ref.getExists()) {
            sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + location, null);
            return;
        }
        response.setContentType(ref.getContentType());
        response.setHeader("Content-Disposition", (inline ? "inline" : "attachment") + "; filename=\"" + ref.getFileName() + "\"");
        // Try-with-resources closes the response output stream as well as the resource stream, so
        // nothing more can be written after this.
        try (InputStream is = ref.openStream(); OutputStream os = response.getOutputStream()) {
            // Streams the resource without loading it whole; no Content-Length is set, so the
            // container chooses how to frame the body.
            is.transferTo(os);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not send resource " + location, e);
        }
    }

    @Override
    public void sendError(int errorCode, String message, Throwable origThrowable) {
        try {
            // sendError commits the response, which is why every caller returns straight after it.
            response.sendError(errorCode, message);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not send error response", e);
        }
    }

    // ========== REST and JSON-RPC ==========

    private Map<String, Object> readJsonBody() {
        try (InputStream is = request.getInputStream()) {
            // Reads the whole body into memory.
            byte[] bytes = is.readAllBytes();
            // An empty body gives an empty mutable map, which callers can putAll into.
            if (bytes.length == 0) return new LinkedHashMap<>();
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ContextJavaUtil.jacksonMapper.readValue(bytes, Map.class);
            return body;
        } catch (IOException e) {
            throw new IllegalArgumentException("Request body is not a JSON object", e);
        }
    }

    /** One JSON-RPC 2.0 call: "method" is the service name and "params" its parameters. */
    @Override
    @SuppressWarnings("unchecked")
    public void handleJsonRpcServiceCall() {
        Map<String, Object> call;
        try { call = readJsonBody(); }
        catch (IllegalArgumentException e) {
            // The body could not be read, so there is no id to echo back.
            sendJsonResponse(Map.of("jsonrpc", "2.0", "error", Map.of("code", -32700, "message", "Parse error")));
            return;
        }
        Object id = call.get("id");
        Object method = call.get("method");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jsonrpc", "2.0");
        // The id is echoed as it was sent, and is null when it is missing.
        out.put("id", id);
        if (!(method instanceof String methodName) || methodName.isEmpty()) {
            out.put("error", Map.of("code", -32600, "message", "Invalid request: no method"));
            sendJsonResponse(out);
            return;
        }
        ServiceDefinition sd = eci.ecfi.getServiceFacade().getServiceDefinition(methodName);
        // Services that are not remotely callable get the same -32601 code as unknown ones, so a
        // client cannot tell the two apart.
        if (sd == null || !sd.allowRemote) {
            out.put("error", Map.of("code", -32601, "message", "Method not found or not remotely callable: " + methodName));
            sendJsonResponse(out);
            return;
        }
        Object params = call.get("params");
        Map<String, Object> result = eci.getService().sync().name(methodName)
                .parameters(params instanceof Map ? (Map<String, Object>) params : Map.of()).call();
        // Errors are read from the context's message facade after the call and then cleared, so
        // they do not carry over into later output of the same context.
        if (eci.getMessage().hasError()) {
            out.put("error", Map.of("code", -32000, "message", eci.getMessage().getErrorsString()));
            eci.getMessage().clearErrors();
        } else {
            out.put("result", result);
        }
        sendJsonResponse(out);
    }

    /**
     * Entity REST: the first path element names the entity, the next ones are its primary key
     * values in order. GET finds one record or a list (request parameters as conditions), POST
     * creates, PUT and PATCH update, DELETE deletes. With masterNameInPath the second element
     * is a master name and is skipped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void handleEntityRestCall(List<String> extraPathNameList, boolean masterNameInPath) {
        // Null and empty path lists both answer 400.
        if (extraPathNameList == null || extraPathNameList.isEmpty()) {
            sendError(HttpServletResponse.SC_BAD_REQUEST, "No entity name in path", null);
            return;
        }
        String entityName = extraPathNameList.get(0);
        EntityFacadeImpl efi = eci.getEntityFacade();
        if (efi.getEntityDefinition(entityName) == null) {
            sendError(HttpServletResponse.SC_NOT_FOUND, "Entity not found: " + entityName, null);
            return;
        }
        // With masterNameInPath, a path [Order, main, 100] gives key values [100]; without it they
        // are [main, 100]; a one-element path gives no key values either way; subList is a view of
        // the caller's list.
        List<String> pkValues = extraPathNameList.subList(masterNameInPath && extraPathNameList.size() > 1 ? 2 : 1,
                extraPathNameList.size());
        String method = request.getMethod().toUpperCase();
        EntityValue template = efi.makeValue(entityName);
        Map<String, Object> pkMap = new LinkedHashMap<>();
        List<String> pkNames = new java.util.ArrayList<>(template.getPrimaryKeys().keySet());
        // Path values are matched to key names by position; extra values are ignored and fewer
        // give a partial key: key names [orderId, orderItemSeqId] with values [100] give
        // {orderId=100}.
        for (int i = 0; i < pkValues.size() && i < pkNames.size(); i++) pkMap.put(pkNames.get(i), pkValues.get(i));

        switch (method) {
            case "GET" -> {
                EntityFind find = efi.find(entityName).condition(pkMap);
                // Only a complete key reads a single record; a partial key, or an entity with no
                // primary key, falls through to a list filtered by the key map and the request
                // parameters.
                if (!pkNames.isEmpty() && pkMap.size() == pkNames.size()) {
                    EntityValue value = find.one();
                    if (value == null) sendError(HttpServletResponse.SC_NOT_FOUND, "Record not found", null);
                    else sendJsonResponse(value.getMap());
                } else {
                    // Every request parameter becomes a condition except orderByField and any name
                    // beginning with "page", which are only kept out of the conditions.
                    for (Map.Entry<String, Object> entry : getRequestParameters().entrySet())
                        if (!entry.getKey().startsWith("page") && !"orderByField".equals(entry.getKey()))
                            find.condition(entry.getKey(), entry.getValue());
                    Object orderBy = getRequestParameters().get("orderByField");
                    // A repeated orderByField arrives as a List and is ignored, as is an empty
                    // one.
                    if (orderBy instanceof String ob && !ob.isEmpty()) find.orderBy(ob);
                    List<Map<String, Object>> list = new java.util.ArrayList<>();
                    // Every matching record is returned as one JSON array of field maps.
                    for (EntityValue value : find.list()) list.add(value.getMap());
                    sendJsonResponse(list);
                }
            }
            case "POST", "PUT", "PATCH" -> {
                Map<String, Object> body = readJsonBody();
                // Key values from the path override body fields with the same name.
                body.putAll(pkMap);
                EntityValue value = efi.makeValue(entityName).setAll(body);
                if ("POST".equals(method)) {
                    // A sequenced id is generated only for a single-field key that is missing from
                    // both the path and the body; in every other case create uses the values as
                    // given.
                    if (pkMap.size() < pkNames.size() && pkNames.size() == 1 && value.get(pkNames.get(0)) == null)
                        value.setSequencedIdPrimary();
                    value.create();
                } else if ("PUT".equals(method)) {
                    value.createOrUpdate();
                } else {
                    // PATCH loads the stored record first, so fields that are not in the body keep
                    // their stored values.
                    EntityValue existing = efi.find(entityName).condition(pkMap).one();
                    if (existing == null) {
                        sendError(HttpServletResponse.SC_NOT_FOUND, "Record not found", null);
                        return;
                    }
                    existing.setAll(body).update();
                    value = existing;
                }
                // Answers only the primary key fields, including any generated id.
                sendJsonResponse(value.getPrimaryKeys());
            }
            case "DELETE" -> {
                // DELETE needs the full key; a partial key answers 404 without a query.
                EntityValue existing = pkMap.size() == pkNames.size() ? efi.find(entityName).condition(pkMap).one() : null;
                if (existing == null) {
                    sendError(HttpServletResponse.SC_NOT_FOUND, "Record not found", null);
                    return;
                }
                existing.delete();
                // Success answers an empty JSON object.
                sendJsonResponse(Map.of());
            }
            default -> sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed: " + method, null);
        }
    }

    /**
     * Service REST: POST calls the service named by the path when it is remotely callable (allow-remote), with the
     * request parameters and the JSON body as its parameters, and answers its results; errors of the call answer 400.
     */
    @Override
    public void handleServiceRestCall(List<String> extraPathNameList) {
        // Path elements are joined back with "/", so [a, b] names the service "a/b".
        String serviceName = String.join("/", extraPathNameList);
        ServiceDefinition sd = eci.ecfi.getServiceFacade().getServiceDefinition(serviceName);
        // Checks run in order: unknown service 404, then not remotely callable 403, then a method
        // other than POST 405; only a POST to a remote service reaches the call.
        if (sd == null) {
            sendError(HttpServletResponse.SC_NOT_FOUND, "Service not found: " + serviceName, null);
        } else if (!sd.allowRemote) {
            sendError(HttpServletResponse.SC_FORBIDDEN, "Service " + serviceName + " may not be called remotely", null);
        } else if (!"POST".equalsIgnoreCase(request.getMethod())) {
            sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed: " + request.getMethod(), null);
        } else {
            Map<String, Object> parameters = new LinkedHashMap<>(getRequestParameters());
            // JSON body fields override request parameters with the same name.
            parameters.putAll(readJsonBody());
            // Called by the definition's own serviceName instead of the joined path.
            sendCallResult(eci.getService().sync().name(sd.serviceName).parameters(parameters).call());
        }
    }

    /**
     * Receives a system message sent to sm/{systemMessageTypeId}[/{systemMessageRemoteId}] with the message text as
     * the request body, through receive#IncomingSystemMessage; answers its result (the ids of the received messages).
     */
    @Override
    public void handleSystemMessage(List<String> extraPathNameList) {
        if (extraPathNameList.isEmpty()) {
            sendError(HttpServletResponse.SC_BAD_REQUEST, "No system message type in path", null);
            return;
        }
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("systemMessageTypeId", extraPathNameList.get(0));
        // Path elements after the second are ignored.
        if (extraPathNameList.size() > 1) parameters.put("systemMessageRemoteId", extraPathNameList.get(1));
        try (InputStream is = request.getInputStream()) {
            // The whole body is passed on as UTF-8 text, with no parsing here.
            parameters.put("messageText", new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read system message", e);
        }
        sendCallResult(eci.getService().sync().name("org.cyrono.impl.SystemMessageServices.receive#IncomingSystemMessage")
                .parameters(parameters).call());
    }

    /** The result of a service call as JSON, or 400 with the errors it added. */
    private void sendCallResult(Map<String, Object> result) {
        // A service that returns null with no errors answers {}.
        if (eci.getMessage().hasError()) sendError(HttpServletResponse.SC_BAD_REQUEST, eci.getMessage().getErrorsString(), null);
        else sendJsonResponse(result == null ? Map.of() : result);
    }
}
