/*
 * Implements system-message service steps that read their inputs from the execution context. They
 * forward a call to a remote by JSON-RPC or to a local service, post a message's text to a remote
 * by REST, and record an incoming message. Inputs may be maps or entity values, so reads go
 * through field(), and truth() decides whether an optional value counts as present. Results are
 * written back into the context and also returned as a new ordered map. Failures add an error to
 * the message facade and return an empty map.
 */
package org.cyrono.impl.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.RestClient;

/** Java versions of the SystemMessageXml.xml services. */
public final class SystemMessageXmlJava {

    private SystemMessageXmlJava() {}

    public static Map<String, Object> callJsonRpcReceive(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object systemMessageRemote = ctx.get("systemMessageRemote");
        Object serviceName = ctx.get("serviceName");
        Object inMap = ctx.get("inMap");
        // The remote's sendUrl is the JSON-RPC endpoint, and inMap must be a Map or the cast
        // fails.
        Object receiveOutMap = ec.getService().callJsonRpc(
                (String) field(systemMessageRemote, "sendUrl"), String.valueOf(serviceName), (Map) inMap);
        ctx.put("receiveOutMap", receiveOutMap);
        return put(ctx, "receiveOutMap", receiveOutMap);
    }

    public static Map<String, Object> sendSystemMessageRest(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object systemMessage = ctx.get("systemMessage");
        Object systemMessageType = ctx.get("systemMessageType");
        Object systemMessageRemote = ctx.get("systemMessageRemote");
        Object systemMessageId = ctx.get("systemMessageId");
        // sendUrl is expanded as a template with values taken from the outgoing message, whose own
        // systemMessageId becomes remoteMessageId on the receiving side.
        String urlExpand = ec.getResource().expand(
                (String) field(systemMessageRemote, "sendUrl"), "systemMessage",
                map("remoteMessageId", field(systemMessage, "systemMessageId"), "systemMessageTypeId",
                        field(systemMessage, "systemMessageTypeId"), "systemMessageRemoteId",
                        field(systemMessage, "systemMessageRemoteId")),
                false);
        RestClient restClient = ec.getService().rest().method(RestClient.Method.POST).uri(urlExpand)
                .addHeader("Content-Type", truth(field(systemMessageType, "contentType")) ? String.valueOf(field(systemMessageType, "contentType")) : "text/plain")
                .text((String) field(systemMessage, "messageText"));
        // Only an absent or empty auth setting or SmatLogin is accepted; any other value records
        // an error and returns before the request is sent.
        if (truth(field(systemMessageRemote, "messageAuthEnumId")) && !"SmatLogin".equals(field(systemMessageRemote, "messageAuthEnumId"))) {
            ec.getMessage().addError("Send REST message auth type " + field(systemMessageRemote, "messageAuthEnumId")
                    + " not supported for remote " + field(systemMessageRemote, "systemMessageRemoteId"));
            return Map.of();
        }
        // The remote's username and password are set as basic auth in both accepted cases.
        restClient.basicAuth((String) field(systemMessageRemote, "username"), (String) field(systemMessageRemote, "password"));
        RestClient.RestResponse restResponse = restClient.call();
        // Any status from 200 to 299 counts as success; otherwise the response body is added to
        // the error together with the status code.
        if (restResponse.getStatusCode() >= 200 && restResponse.getStatusCode() < 300) return Map.of();
        String errMsg = restResponse.text();
        ec.getMessage().addError("System message " + systemMessageId + " send error response ("
                + restResponse.getStatusCode() + "): " + errMsg);
        return Map.of();
    }

    public static Map<String, Object> callDirectLocalReceive(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object serviceName = ctx.get("serviceName");
        Object inMap = ctx.get("inMap");
        Object receiveOutMap = ec.getService().sync().name(String.valueOf(serviceName)).parameters((Map) inMap).call();
        ctx.put("receiveOutMap", receiveOutMap);
        return put(ctx, "receiveOutMap", receiveOutMap);
    }

    /**
     * Receives a message a remote sent: records it as a SystemMessage of the type (which must exist) with status
     * SmsgReceived, for consume#ReceivedSystemMessage, and returns its id in systemMessageIdList.
     */
    public static Map<String, Object> receiveIncomingSystemMessage(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object systemMessageTypeId = ctx.get("systemMessageTypeId");
        // The type is looked up first, so an unknown type yields an error and no message record is
        // created.
        if (ec.getEntity().find("cyrono.service.message.SystemMessageType").condition("systemMessageTypeId", systemMessageTypeId).one() == null) {
            ec.getMessage().addError("System message type " + systemMessageTypeId + " not found");
            return Map.of();
        }
        EntityValue message = ec.getEntity().makeValue("cyrono.service.message.SystemMessage").setAll(map(
                "systemMessageTypeId", systemMessageTypeId, "systemMessageRemoteId", ctx.get("systemMessageRemoteId"),
                "remoteMessageId", ctx.get("remoteMessageId"), "messageText", ctx.get("messageText"), "statusId", "SmsgReceived"))
                .setSequencedIdPrimary().create();
        // The list holds the single id of the record just created.
        return put(ctx, "systemMessageIdList", List.of(message.get("systemMessageId")));
    }

    /**
     * Any other input type, including null, gives null, so a missing field and a wrong-typed input
     * look the same to callers.
     */
    private static Object field(Object value, String name) {
        if (value instanceof Map<?, ?> m) return m.get(name);
        if (value instanceof EntityValue ev) return ev.get(name);
        return null;
    }

    /**
     * Worked cases: "" and 0 and 0.0 are false, "0" is true because it is non-empty, empty maps
     * and collections are false, and any other object is true. A non-Collection Iterable is tested
     * by creating an iterator.
     */
    static boolean truth(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean b) return b;
        if (value instanceof CharSequence s) return s.length() > 0;
        if (value instanceof Number n) return n.doubleValue() != 0;
        if (value instanceof Map<?, ?> m) return !m.isEmpty();
        if (value instanceof Iterable<?> it) {
            if (it instanceof Collection<?> c) return !c.isEmpty();
            return it.iterator().hasNext();
        }
        return true;
    }

    /**
     * Builds an ordered map from alternating key and value arguments without touching the context.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /**
     * Like map, but each pair is also stored in the context, so later steps see the results.
     */
    private static Map<String, Object> put(Map<String, Object> ctx, Object... pairs) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            ctx.put(key, value);
            r.put(key, value);
        }
        return r;
    }
}
