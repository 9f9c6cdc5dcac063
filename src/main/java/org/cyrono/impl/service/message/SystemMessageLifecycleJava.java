/*
 * Moves a SystemMessage record through sending or consuming. Each entry point reads
 * systemMessageId from the shared context, loads the message and checks its status and type. It
 * resolves the service name and writes an intermediate status before it invokes that service. All
 * service calls go through call, which runs each one synchronously in its own new transaction with
 * the transaction cache off, so each status write commits separately from the work service. Values
 * are stored in the context map, where the error templates can refer to them. Any error is turned
 * by recordFailure into a restored status, a higher failCount and a SystemMessageError row.
 */
package org.cyrono.impl.service.message;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Send and consume lifecycle for SystemMessage records: checks the message status and type, marks the
 * message as in progress, calls the send or consume service in its own transaction, and then either sets
 * the resulting status or restores the initial status and records the error.
 */
public final class SystemMessageLifecycleJava {
    /**
     * Used as the entity name for find, update and create calls.
     */
    private static final String MESSAGE = "cyrono.service.message.SystemMessage";
    /**
     * TYPE and REMOTE are passed to message.get to fetch the related type and remote records.
     */
    private static final String TYPE = "cyrono.service.message.SystemMessageType";
    private static final String REMOTE = "cyrono.service.message.SystemMessageRemote";

    private SystemMessageLifecycleJava() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> sendProducedSystemMessage(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object id = context.get("systemMessageId");
        EntityValue message = loadMessage(ec, id);
        Object initialStatus = message.get("statusId");
        context.put("initialStatusId", initialStatus);
        // The template can use systemMessage.statusId because loadMessage has already put
        // systemMessage into the context.
        if (!"SmsgProduced".equals(initialStatus) && !"SmsgError".equals(initialStatus))
            return error(ec, "System message ${systemMessageId} has status ${systemMessage.statusId} and must be either SmsgProduced or SmsgError, not sending.");

        if (!truth(message.get("systemMessageTypeId")))
            return error(ec, "System message ${systemMessageId} has no type, not sending");

        Map<Object, Object> type = (Map<Object, Object>) message.get(TYPE);
        context.put("systemMessageType", type);
        String sendService = (String) type.get("sendServiceName");
        // The remote's sendServiceName replaces the type's one only when it is truthy, so an empty
        // remote value keeps the type's service.
        if (truth(message.get("systemMessageRemoteId"))) {
            Map<Object, Object> remote = (Map<Object, Object>) message.get(REMOTE);
            context.put("systemMessageRemote", remote);
            if (truth(remote.get("sendServiceName"))) sendService = (String) remote.get("sendServiceName");
        }
        context.put("sendServiceName", sendService);
        if (!truth(sendService))
            return error(ec, "While sending system message ${systemMessageId} type ${systemMessageType.systemMessageTypeId} has no sendServiceName, not sending.");

        // The SmsgSending write commits in its own transaction before the send. If this write
        // reports an error, the method returns with that error still set and never calls the send
        // service.
        call(ec, "update#" + MESSAGE, values(
                "systemMessageId", id,
                "statusId", "SmsgSending",
                "lastAttemptDate", ec.getUser().getNowTimestamp()), null);
        if (ec.getMessage().hasError()) return Map.of();

        // The send service is the only step guarded by catch. Its throwables become error
        // messages, so the finally block can choose the outcome from hasError() alone.
        try {
            mergeOutput(context, "sendOut", call(ec, sendService, values("systemMessageId", id), null));
        } catch (Throwable t) {
            ec.getMessage().addError(t.toString());
        } finally {
            Timestamp now = ec.getUser().getNowTimestamp();
            context.put("nowDate", now);
            // At this point hasError() covers errors added by the send service as well as a caught
            // throwable. recordFailure copies all of them into errorText before clearing them.
            if (ec.getMessage().hasError()) {
                recordFailure(ec, message, initialStatus, now, "SmsgSent");
            } else {
                // sendOut can be null when the service returned null, so remoteMessageId is then
                // written as null.
                Map<String, Object> out = (Map<String, Object>) context.get("sendOut");
                call(ec, "update#" + MESSAGE, values(
                        "systemMessageId", id,
                        "statusId", "SmsgSent",
                        "remoteMessageId", out == null ? null : out.get("remoteMessageId"),
                        "processedDate", now,
                        "lastAttemptDate", now), null);
            }
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> consumeReceivedSystemMessage(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object id = context.get("systemMessageId");
        EntityValue message = loadMessage(ec, id);
        Object initialStatus = message.get("statusId");
        context.put("initialStatusId", initialStatus);
        // SmsgReceived is always accepted. SmsgError is accepted only when allowError is truthy in
        // the context, so a failed message without allowError is refused.
        if (!"SmsgReceived".equals(initialStatus) && !(truth(context.get("allowError")) && "SmsgError".equals(initialStatus)))
            return error(ec, "System message [${systemMessageId}] has status [${systemMessage.statusId}] and must be either SmsgReceived (or SmsgError if allowed), not consuming.");

        if (!truth(message.get("systemMessageTypeId")))
            return error(ec, "System message [${systemMessageId}] has no systemMessageTypeId, not consuming.");

        Map<Object, Object> type = (Map<Object, Object>) message.get(TYPE);
        context.put("systemMessageType", type);
        String consumeService = (String) type.get("consumeServiceName");
        if (!truth(consumeService))
            return error(ec, "While consuming system message [${systemMessageId}] system message type [${systemMessageType.systemMessageTypeId}] has no consumeServiceName, not consuming.");

        call(ec, "update#" + MESSAGE, values(
                "systemMessageId", id,
                "statusId", "SmsgConsuming",
                "lastAttemptDate", ec.getUser().getNowTimestamp()), null);
        if (ec.getMessage().hasError()) return Map.of();

        try {
            // Only the consume call passes an explicit transaction timeout, a fixed 1800; send
            // uses the default.
            mergeOutput(context, "consumeOut", call(ec, consumeService, values("systemMessageId", id), 1800));
        } catch (Throwable t) {
            ec.getMessage().addError(t.toString());
        } finally {
            Timestamp now = ec.getUser().getNowTimestamp();
            context.put("nowDate", now);
            if (ec.getMessage().hasError()) {
                recordFailure(ec, message, initialStatus, now, "SmsgConsumed");
            } else {
                Map<String, Object> out = (Map<String, Object>) context.get("consumeOut");
                // When the consume output has a truthy noStatusUpdate, no SmsgConsumed write
                // happens and no ack is produced. The stored status then stays as the consume step
                // left it.
                if (out == null || !truth(out.get("noStatusUpdate"))) {
                    call(ec, "update#" + MESSAGE, values(
                            "systemMessageId", id,
                            "statusId", "SmsgConsumed",
                            "processedDate", now,
                            "lastAttemptDate", now), null);
                    // The ack is produced only when the SmsgConsumed write raised no error, the
                    // type names a produceAckServiceName, and produceAckOnConsumed is exactly "Y".
                    if (!ec.getMessage().hasError() && truth(type.get("produceAckServiceName")) && "Y".equals(type.get("produceAckOnConsumed")))
                        call(ec, (String) type.get("produceAckServiceName"), values("systemMessageId", id), null);
                }
            }
        }
        return Map.of();
    }

    private static EntityValue loadMessage(ExecutionContext ec, Object id) {
        EntityValue message = ec.getEntity().find(MESSAGE).condition("systemMessageId", id).one();
        ec.getContext().put("systemMessage", message);
        return message;
    }

    /**
     * attemptedStatus is the status that was not reached, and it is stored on the error row; the
     * message itself goes back to initialStatus.
     */
    private static void recordFailure(ExecutionContext ec, EntityValue message, Object initialStatus,
            Timestamp now, String attemptedStatus) {
        Object id = ec.getContext().get("systemMessageId");
        String errorText = ec.getMessage().getErrorsString();
        ec.getContext().put("errorText", errorText);
        // Errors are cleared before the updates, so the hasError() check below sees only errors
        // from the failCount update.
        ec.getMessage().clearErrors();
        Number count = (Number) message.get("failCount");
        // keep the stored count's type: Long stays Long, anything else becomes Integer
        Object nextCount = count instanceof Long ? (Object) Long.valueOf(count.longValue() + 1L)
                : Integer.valueOf(count == null ? 1 : count.intValue() + 1);
        call(ec, "update#" + MESSAGE, values(
                "systemMessageId", id,
                "statusId", initialStatus,
                "lastAttemptDate", now,
                "failCount", nextCount), null);
        // If restoring the status fails, no SystemMessageError row is created, and that new error
        // is left in the message.
        if (ec.getMessage().hasError()) return;
        call(ec, "create#cyrono.service.message.SystemMessageError", values(
                "systemMessageId", id,
                "errorDate", now,
                "attemptedStatusId", attemptedStatus,
                "errorText", errorText), null);
    }

    private static Map<String, Object> call(ExecutionContext ec, String service,
            Map<String, Object> parameters, Integer timeout) {
        ServiceCallSync caller = ec.getService().sync().name(service).requireNewTransaction(true);
        // A null timeout leaves the new transaction's default timeout in place.
        if (timeout != null) caller.transactionTimeout(timeout);
        return caller.useTransactionCache(false).parameters(parameters).call();
    }

    @SuppressWarnings("unchecked")
    private static void mergeOutput(Map<String, Object> context, String field,
            Map<String, Object> result) {
        // When the field already holds a map, a non-empty result is merged into it and an empty or
        // null result changes nothing. Otherwise the result is stored as it is, even when it is
        // null.
        Map<String, Object> existing = (Map<String, Object>) context.get(field);
        if (existing != null) {
            if (result != null && !result.isEmpty()) existing.putAll(result);
        } else {
            context.put(field, result);
        }
    }

    private static Map<String, Object> error(ExecutionContext ec, String template) {
        // The template's ${...} references are filled from the execution context, for example
        // systemMessageId.
        ec.getMessage().addError(ec.getResource().expand(template, ""));
        return Map.of();
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Takes alternating key and value arguments and keeps their order. A LinkedHashMap is used
     * because values such as remoteMessageId may be null, and Map.of rejects nulls. With an odd
     * number of arguments, the last key has no value and indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
