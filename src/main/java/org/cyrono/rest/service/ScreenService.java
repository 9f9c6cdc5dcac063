/*
 * Wraps the render service call. It validates the path, builds the service parameters with the
 * caller's username, and binds a web facade to the execution context when a factory, request and
 * response are all present. Afterwards it returns null if a screen action wrote to, redirected or
 * failed the response, and returns an unsuccessful result unchanged. Otherwise it repackages the
 * output's attachment as text or base64 content, together with the context's messages.
 */
package org.cyrono.rest.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.cyrono.api.ApiResponse;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextImpl;

/**
 * Renders a screen through the framework service {@code org.cyrono.impl.ScreenServices.render#ScheduledScreen},
 * called with the shared service invoker. Given the HTTP request and response of the call, the render
 * runs with their web facade (webapp "webroot"), so screen actions read the request, session and
 * response. The answer is an ApiResponse envelope whose data holds the rendered output ({@code content}
 * for text modes, {@code contentBase64} for binary ones such as pdf) and the render's messages; null
 * when a screen action answered the response itself (JSON, redirect, error).
 */
public class ScreenService {
    static final String RENDER_SERVICE = "org.cyrono.impl.ScreenServices.render#ScheduledScreen";

    private final ServiceInvocationService serviceInvoker;
    private final ExecutionContextFactory ecf;

    /**
     * Without a factory no username is found, so the render gets no userAccount, no web facade is
     * bound and messages come back empty.
     */
    public ScreenService(ServiceInvocationService serviceInvoker) {
        this(serviceInvoker, null);
    }

    /** @param ecf finds the account of the caller a render runs as */
    public ScreenService(ServiceInvocationService serviceInvoker, ExecutionContextFactory ecf) {
        this.serviceInvoker = serviceInvoker;
        this.ecf = ecf;
    }

    /**
     * @param renderMode null or blank renders html
     * @param params screen parameters, handed to the render next to screenPath and renderMode
     * @param userId the caller; the render runs logged in as this user's account
     * @param request with response, the HTTP request whose web facade the render gets; null for none
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> render(String screenPath, String renderMode, Map<String, Object> params, String userId,
                                      HttpServletRequest request, HttpServletResponse response) {
        if (screenPath == null || screenPath.isBlank()) {
            return ApiResponse.error(400, "VALIDATION_ERROR", "screenPath is required");
        }
        String path = screenPath.trim();
        String mode = renderMode == null || renderMode.isBlank() ? "html" : renderMode.trim();
        Map<String, Object> serviceParams = new LinkedHashMap<>();
        // Caller params go in first so that screenPath and renderMode always override entries of
        // the same name.
        if (params != null) serviceParams.putAll(params);
        serviceParams.put("screenPath", path);
        serviceParams.put("renderMode", mode);
        String username = username(userId);
        // A caller-supplied userAccount is removed when no username is found, so only the
        // looked-up account ever reaches the render.
        if (username != null) serviceParams.put("userAccount", Map.of("username", username));
        else serviceParams.remove("userAccount");

        ExecutionContextImpl eci = ecf == null ? null : (ExecutionContextImpl) ecf.getExecutionContext();
        // The wrapper records whether the render answered the HTTP response itself.
        WebResponse web = request == null || response == null || eci == null ? null : new WebResponse(response);
        if (web != null) eci.initWebFacade("webroot", request, web);
        // the invoker runs the render in this thread's context and destroys it afterwards
        Map<String, Object> result = serviceInvoker.invokeSync(RENDER_SERVICE, serviceParams);
        // A response a screen action already answered must not also get an envelope, so null tells
        // the caller to write nothing.
        if (web != null && web.answered) return null;
        // Any result whose success is not true goes back to the caller as it is.
        if (!Boolean.TRUE.equals(result.get("success"))) return result;

        // Missing or non-map data is treated as empty, which leads to empty content.
        Map<String, Object> out = result.get("data") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        Map<String, Object> attachment = out.get("attachmentInfo") instanceof Map<?, ?> a ? (Map<String, Object>) a : null;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("screenPath", path);
        data.put("renderMode", mode);
        // Blank text output leaves no attachment; it is answered as empty content.
        data.put("fileName", attachment != null ? attachment.get("fileName") : out.get("filename"));
        // contentType is only known from an attachment and is null otherwise.
        data.put("contentType", attachment != null ? attachment.get("contentType") : null);
        // Byte content, as for pdf, is base64 encoded; otherwise text content is used, or an empty
        // string when there is neither.
        if (attachment != null && attachment.get("contentBytes") instanceof byte[] bytes) {
            data.put("contentBase64", Base64.getEncoder().encodeToString(bytes));
        } else {
            data.put("content", attachment != null && attachment.get("contentText") != null
                ? String.valueOf(attachment.get("contentText")) : "");
        }
        data.put("messages", eci == null ? List.of() : new ArrayList<>(eci.messageFacade.getMessages()));
        return ApiResponse.success(data);
    }

    /** The response of a render; notes when a screen action writes to it, redirects or sends an error. */
    private static final class WebResponse extends HttpServletResponseWrapper {
        /**
         * Set by any of the overrides below; the render method reads it once the render has
         * returned.
         */
        boolean answered;

        WebResponse(HttpServletResponse response) { super(response); }

        @Override public ServletOutputStream getOutputStream() throws IOException { answered = true; return super.getOutputStream(); }
        @Override public PrintWriter getWriter() throws IOException { answered = true; return super.getWriter(); }
        @Override public void sendError(int sc, String msg) throws IOException { answered = true; super.sendError(sc, msg); }
        @Override public void sendError(int sc) throws IOException { answered = true; super.sendError(sc); }
        @Override public void sendRedirect(String location) throws IOException { answered = true; super.sendRedirect(location); }
    }

    /**
     * Looks up the username with authorization checks disabled, destroying the context it used in
     * finally; an unknown userId gives null.
     */
    private String username(String userId) {
        if (userId == null || ecf == null) return null;
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            EntityValue account = ec.getEntity().find("cyrono.security.UserAccount").condition("userId", userId)
                .disableAuthz().one();
            return account == null ? null : account.getString("username");
        } finally { ec.destroy(); }
    }
}
