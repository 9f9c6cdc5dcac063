/*
 * Wraps the servlet request, response and session of the current context and writes responses of
 * several kinds. The handle methods serve JSON-RPC, entity REST, service REST and system-message
 * requests.
 */
package org.cyrono.context;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The web request of the current execution context: request, response and session, their
 * parameters, response writers and the entity/service REST handlers.
 */
public interface WebFacade {
    HttpServletRequest getRequest();
    HttpServletResponse getResponse();
    HttpSession getSession();
    /**
     * withPort set to true appends the port to the host name.
     */
    String getHostName(boolean withPort);

    /**
     * The parameters come from different sources: a combined view, the request, secure request
     * values, session attributes and the parameters of an error.
     */
    Map<String, Object> getParameters();
    Map<String, Object> getRequestParameters();
    Map<String, Object> getSecureRequestParameters();
    Map<String, Object> getSessionAttributes();
    Map<String, Object> getErrorParameters();

    void sendJsonResponse(Object responseObj);
    void sendTextResponse(String text);
    void sendTextResponse(String text, String contentType, String filename);
    void sendResourceResponse(String location);
    void sendResourceResponse(String location, boolean inline);
    /**
     * origThrowable carries the failure behind the error code, if there is one.
     */
    void sendError(int errorCode, String message, Throwable origThrowable);

    void handleJsonRpcServiceCall();
    /**
     * extraPathNameList holds the path segments that select the entity or the service.
     */
    void handleEntityRestCall(List<String> extraPathNameList, boolean masterNameInPath);
    void handleServiceRestCall(List<String> extraPathNameList);
    void handleSystemMessage(List<String> extraPathNameList);
}
