/*
 * Records and reads messages between MagicBall accounts in stored conversation threads, and
 * reports every outcome as a plain map instead of throwing. sendMessage validates the payload and
 * checks that the sender account belongs to the request's user. It then finds or creates the
 * thread for the conversationId, upserts a participant row for the sender and each recipient, and
 * stores the message unless the thread already holds the same clientMessageId. listInbox collects
 * the threads where the account is an active participant, optionally filtered by conversationId,
 * then merges their messages, sorts them by creation time and pages them. Both public methods take
 * an ExecutionContext from the factory, turn authorization checks off while working, and restore
 * them and destroy the context in finally.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.rest.RequestContext;

public class MagicballCommunicationService {

    private static final String THREAD_ENTITY = "magicball.identity.MagicballCommunicationThread";
    private static final String PARTICIPANT_ENTITY = "magicball.identity.MagicballCommunicationParticipant";
    private static final String MESSAGE_ENTITY = "magicball.identity.MagicballCommunicationMessage";
    private static final String ACCOUNT_ENTITY = "magicball.identity.MagicballAccount";
    /**
     * Status written on every new thread and participant. listInbox reads only participant rows
     * with this status, and ensureParticipant resets any other status back to it.
     */
    private static final String STATUS_ACTIVE = "MbCommActive";
    /**
     * The only delivery state this code writes. messageResult also falls back to it when a stored
     * row has a blank state.
     */
    private static final String DELIVERY_ACCEPTED = "accepted";

    /**
     * May be null, in which case both public methods return SERVICE_UNAVAILABLE after validation.
     */
    private final ExecutionContextFactory ecf;

    public MagicballCommunicationService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * The sender id is the first non-blank of senderMagicballId, magicballId and fromMagicballId.
     * Recipients come from the first non-null of recipientMagicballIds, recipientMagicballId and
     * toMagicballId, so an empty-string recipientMagicballIds hides a filled toMagicballId and the
     * request fails validation.
     */
    public Map<String, Object> sendMessage(Map<String, Object> body) {
        // A null body becomes an empty map, so the first check below rejects it with the
        // conversationId message.
        Map<String, Object> payload = body == null ? Map.of() : body;
        String conversationId = text(payload.get("conversationId"));
        String senderMagicballId = normalizeMagicballId(firstNonBlank(
                text(payload.get("senderMagicballId")),
                text(payload.get("magicballId")),
                text(payload.get("fromMagicballId"))));
        String content = text(payload.get("content"));
        List<String> recipientMagicballIds = normalizeRecipientMagicballIds(
                firstNonNull(payload.get("recipientMagicballIds"), payload.get("recipientMagicballId"), payload.get("toMagicballId")),
                senderMagicballId);

        // The checks run in this order and the first failure is returned. Because the recipient
        // list already excludes the sender, a message addressed only to oneself fails at the
        // recipients check.
        if (conversationId.isEmpty()) {
            return errorResult("VALIDATION_ERROR", "conversationId is required");
        }
        if (senderMagicballId.isEmpty()) {
            return errorResult("VALIDATION_ERROR", "senderMagicballId is required");
        }
        if (recipientMagicballIds.isEmpty()) {
            return errorResult("VALIDATION_ERROR", "recipientMagicballIds is required");
        }
        if (content.isEmpty()) {
            return errorResult("VALIDATION_ERROR", "content is required");
        }
        // Validation happens first, so a malformed request returns without ever taking a context.
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) {
            return errorResult("SERVICE_UNAVAILABLE", "ExecutionContext is unavailable");
        }

        // disableAuthz reports whether authorization was already off. The finally block re-enables
        // it only if this call switched it off, which leaves an outer caller's setting intact.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (ec.getUser() != null) {
                ec.getUser().loginAnonymousIfNoUser();
            }
            EntityFacade entity = ec.getEntity();
            // Ownership is checked before any write, so a FORBIDDEN result leaves no thread,
            // participant or message behind.
            if (!ownedByCurrentUser(entity, senderMagicballId)) {
                return errorResult("FORBIDDEN", "senderMagicballId is not the caller's MagicBall account");
            }
            // One timestamp is shared by the thread, the participants and the message, so their
            // createdAt, joinedAt and lastMessageAt values match for a new conversation.
            Timestamp now = new Timestamp(System.currentTimeMillis());

            // Threads are keyed by conversationId alone. The first send for an unknown
            // conversationId creates the thread and records the sender as its creator.
            EntityValue thread = findThread(entity, conversationId);
            // Defaults to the conversationId, so a stored title is never blank.
            String title = firstNonBlank(text(payload.get("title")), conversationId);
            String contextType = text(payload.get("contextType"));
            String contextId = text(payload.get("contextId"));
            boolean createdThread = thread == null;
            if (createdThread) {
                thread = entity.makeValue(THREAD_ENTITY);
                thread.set("threadId", newId("mbct"));
                thread.set("conversationId", conversationId);
                thread.set("title", title);
                thread.set("contextType", contextType);
                thread.set("contextId", contextId);
                thread.set("createdByMagicballId", senderMagicballId);
                thread.set("statusId", STATUS_ACTIVE);
                thread.set("createdAt", now);
                thread.set("lastMessageAt", now);
                thread.create();
            }

            // Read back from the row so the same code path serves both a newly created thread and
            // an existing one.
            String threadId = text(thread.getNoCheckSimple("threadId"));
            List<Map<String, Object>> participants = new ArrayList<>();
            // The sender comes first in the returned list, then the recipients in input order. The
            // role labels are the fixed Chinese words for sender and recipient. ensureParticipant
            // never rewrites roleLabel, so an account keeps the label it had when it first joined
            // the thread.
            participants.add(ensureParticipant(entity, threadId, senderMagicballId,
                    firstNonBlank(text(payload.get("senderDisplayName")), senderMagicballId),
                    "发送方", "user", now));
            // Must be a map keyed by the trimmed recipient id. Any other value yields an empty
            // map, and each display name then falls back to the id.
            Map<String, Object> recipientDisplayNames = mapValue(payload.get("recipientDisplayNames"));
            for (String recipientMagicballId : recipientMagicballIds) {
                participants.add(ensureParticipant(entity, threadId, recipientMagicballId,
                        firstNonBlank(text(recipientDisplayNames.get(recipientMagicballId)), recipientMagicballId),
                        "接收方", "user", now));
            }

            // A repeated clientMessageId within the thread returns the stored message instead of a duplicate
            String clientMessageId = firstNonBlank(text(payload.get("clientMessageId")), newId("mbclient"));
            // When the client omits clientMessageId, a random one is generated, so such a request
            // never matches a stored row and always creates a new message. Participant rows above
            // are upserted even when this lookup then finds a duplicate.
            EntityValue existingMessage = entity.find(MESSAGE_ENTITY)
                    .condition("threadId", threadId)
                    .condition("clientMessageId", clientMessageId)
                    .one();
            if (existingMessage != null) {
                // The stored message is returned with createdThread false, and the thread's
                // lastMessageAt is left unchanged.
                return okResult(threadToMap(thread), participants, messageToMap(existingMessage), false);
            }

            String messageId = newId("mbcm");
            EntityValue message = entity.makeValue(MESSAGE_ENTITY);
            message.set("messageId", messageId);
            message.set("threadId", threadId);
            message.set("conversationId", conversationId);
            message.set("clientMessageId", clientMessageId);
            message.set("senderMagicballId", senderMagicballId);
            message.set("senderDisplayName", firstNonBlank(text(payload.get("senderDisplayName")), senderMagicballId));
            message.set("content", content);
            message.set("payloadDigest", text(payload.get("payloadDigest")));
            message.set("deliveryState", DELIVERY_ACCEPTED);
            message.set("createdAt", now);
            message.create();

            // A stored title is filled only when blank, so an existing title is never overwritten.
            // Non-empty context fields replace the stored ones on every send. For a thread created
            // in this call, the update rewrites the same values.
            thread.set("lastMessageAt", now);
            if (!title.isEmpty() && text(thread.getNoCheckSimple("title")).isEmpty()) {
                thread.set("title", title);
            }
            if (!contextType.isEmpty()) {
                thread.set("contextType", contextType);
            }
            if (!contextId.isEmpty()) {
                thread.set("contextId", contextId);
            }
            thread.update();

            // The response is built from in-memory values rather than a re-read of the row, so
            // createdAt is now in epoch milliseconds.
            return okResult(threadToMap(thread), participants,
                    messageResult(messageId, threadId, conversationId, clientMessageId, senderMagicballId,
                            firstNonBlank(text(payload.get("senderDisplayName")), senderMagicballId),
                            content, text(payload.get("payloadDigest")), DELIVERY_ACCEPTED, now),
                    createdThread);
        } catch (Exception e) {
            // Any exception from the entity layer becomes an INTERNAL_ERROR map that carries the
            // exception's message.
            return errorResult("INTERNAL_ERROR", "Failed to send MagicBall communication message: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // Runs on every exit after the context is taken, including the early FORBIDDEN and
            // duplicate-message returns.
            ec.destroy();
        }
    }

    /**
     * A negative pageIndex is clamped to 0, and pageSize is bounded by safePageSize. Only messages
     * are paged. The conversations list always holds every matching thread.
     */
    public Map<String, Object> listInbox(String magicballId, String conversationId, int pageIndex, int pageSize) {
        String normalizedMagicballId = normalizeMagicballId(magicballId);
        String normalizedConversationId = text(conversationId);
        if (normalizedMagicballId.isEmpty()) {
            return errorResult("VALIDATION_ERROR", "magicballId is required");
        }

        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) {
            return errorResult("SERVICE_UNAVAILABLE", "ExecutionContext is unavailable");
        }
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (ec.getUser() != null) {
                ec.getUser().loginAnonymousIfNoUser();
            }
            EntityFacade entity = ec.getEntity();
            if (!ownedByCurrentUser(entity, normalizedMagicballId)) {
                return errorResult("FORBIDDEN", "magicballId is not the caller's MagicBall account");
            }
            // Only active rows for this exact id are read, so a thread where the account's
            // participant row has another status is left out.
            EntityList participantRows = entity.find(PARTICIPANT_ENTITY)
                    .condition("magicballId", normalizedMagicballId)
                    .condition("statusId", STATUS_ACTIVE)
                    .list();

            List<Map<String, Object>> conversations = new ArrayList<>();
            List<Map<String, Object>> messages = new ArrayList<>();
            Set<String> seenThreads = new LinkedHashSet<>();

            for (EntityValue participant : participantRows) {
                String threadId = text(participant.getNoCheckSimple("threadId"));
                // seenThreads skips a thread already handled when several participant rows point
                // at it, and also skips rows with no threadId.
                if (threadId.isEmpty() || !seenThreads.add(threadId)) {
                    continue;
                }
                EntityValue thread = entity.find(THREAD_ENTITY).condition("threadId", threadId).one();
                if (thread == null) {
                    continue;
                }
                String threadConversationId = text(thread.getNoCheckSimple("conversationId"));
                // The conversation filter is applied after the thread is loaded. With an empty
                // filter, every thread passes.
                if (!normalizedConversationId.isEmpty() && !normalizedConversationId.equals(threadConversationId)) {
                    continue;
                }
                Map<String, Object> threadMap = threadToMap(thread);
                // Lists all participants of the thread whatever their status, ordered by joinedAt.
                threadMap.put("participants", listParticipants(entity, threadId));
                conversations.add(threadMap);

                // Every message of every matching thread is loaded before paging, so the cost
                // grows with total history, not with page size.
                EntityList messageRows = entity.find(MESSAGE_ENTITY)
                        .condition("threadId", threadId)
                        .orderBy("createdAt")
                        .list();
                for (EntityValue message : messageRows) {
                    messages.add(messageToMap(message));
                }
            }

            // List.sort is stable, so messages with equal createdAt keep their per-thread order.
            // Rows whose createdAt maps to 0 sort first.
            messages.sort(Comparator.comparingLong(MagicballCommunicationService::messageCreatedAt));
            // For example, 120 messages with pageIndex 2 and pageSize 50 give items 100 to 119,
            // and totalPages is 3.
            Map<String, Object> result = paginate(messages, Math.max(0, pageIndex), safePageSize(pageSize));
            result.put("ok", true);
            result.put("magicballId", normalizedMagicballId);
            result.put("conversationId", normalizedConversationId);
            result.put("conversations", conversations);
            // Renames paginate's items key to messages. The page fields pageIndex, pageSize,
            // totalCount and totalPages stay in the result.
            result.put("messages", result.remove("items"));
            return result;
        } catch (Exception e) {
            return errorResult("INTERNAL_ERROR", "Failed to list MagicBall communication inbox: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // The MagicBall account must be bound to the user the request authenticated as
    private static boolean ownedByCurrentUser(EntityFacade entity, String magicballId) {
        EntityValue account = entity.find(ACCOUNT_ENTITY).condition("magicballId", magicballId).one();
        // A blank or missing current user id fails the check even when the account row exists. The
        // ids are compared exactly after trimming.
        String userId = text(RequestContext.currentUserId());
        return account != null && !userId.isEmpty() && userId.equals(text(account.getNoCheckSimple("userId")));
    }

    private static EntityValue findThread(EntityFacade entity, String conversationId) {
        // Looks up the thread by conversationId only.
        return entity.find(THREAD_ENTITY).condition("conversationId", conversationId).one();
    }

    private static Map<String, Object> ensureParticipant(EntityFacade entity, String threadId, String magicballId,
                                                         String displayName, String roleLabel, String participantKind,
                                                         Timestamp now) {
        // For an existing row, only displayName and statusId are updated, and only when they
        // differ, so an unchanged participant causes no write. Callers always pass a non-blank
        // displayName because they fall back to the id.
        EntityValue existing = entity.find(PARTICIPANT_ENTITY)
                .condition("threadId", threadId)
                .condition("magicballId", magicballId)
                .one();
        if (existing != null) {
            boolean changed = false;
            if (!displayName.isEmpty() && !displayName.equals(text(existing.getNoCheckSimple("displayName")))) {
                existing.set("displayName", displayName);
                changed = true;
            }
            if (!STATUS_ACTIVE.equals(text(existing.getNoCheckSimple("statusId")))) {
                existing.set("statusId", STATUS_ACTIVE);
                changed = true;
            }
            if (changed) existing.update();
            // A row that already exists is reported through participantToMap, which includes
            // lastReadAt. The map built below for a new row has no lastReadAt key.
            return participantToMap(existing);
        }

        String participantId = newId("mbcp");
        EntityValue participant = entity.makeValue(PARTICIPANT_ENTITY);
        participant.set("threadParticipantId", participantId);
        participant.set("threadId", threadId);
        participant.set("magicballId", magicballId);
        participant.set("displayName", firstNonBlank(displayName, magicballId));
        participant.set("roleLabel", roleLabel);
        participant.set("participantKind", participantKind);
        participant.set("statusId", STATUS_ACTIVE);
        participant.set("joinedAt", now);
        participant.create();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("threadParticipantId", participantId);
        result.put("threadId", threadId);
        result.put("magicballId", magicballId);
        result.put("displayName", firstNonBlank(displayName, magicballId));
        result.put("roleLabel", roleLabel);
        result.put("participantKind", participantKind);
        result.put("statusId", STATUS_ACTIVE);
        // Returned as epoch milliseconds, matching participantToMap.
        result.put("joinedAt", now.getTime());
        return result;
    }

    private static List<Map<String, Object>> listParticipants(EntityFacade entity, String threadId) {
        List<Map<String, Object>> participants = new ArrayList<>();
        EntityList rows = entity.find(PARTICIPANT_ENTITY)
                .condition("threadId", threadId)
                .orderBy("joinedAt")
                .list();
        for (EntityValue row : rows) {
            participants.add(participantToMap(row));
        }
        return participants;
    }

    /**
     * Copies the message's ids and state to the top level. messageId and serverMessageId always
     * hold the same value.
     */
    private static Map<String, Object> okResult(Map<String, Object> thread, List<Map<String, Object>> participants,
                                                Map<String, Object> message, boolean createdThread) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", true);
        result.put("createdThread", createdThread);
        result.put("thread", thread);
        result.put("participants", participants);
        result.put("message", message);
        result.put("conversationId", message.get("conversationId"));
        result.put("messageId", message.get("messageId"));
        result.put("serverMessageId", message.get("messageId"));
        result.put("clientMessageId", message.get("clientMessageId"));
        result.put("deliveryState", message.get("deliveryState"));
        return result;
    }

    /**
     * Blank columns become empty strings, and timestamps become epoch milliseconds, with 0 when
     * missing.
     */
    private static Map<String, Object> threadToMap(EntityValue row) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("threadId", text(row.getNoCheckSimple("threadId")));
        result.put("conversationId", text(row.getNoCheckSimple("conversationId")));
        result.put("title", text(row.getNoCheckSimple("title")));
        result.put("contextType", text(row.getNoCheckSimple("contextType")));
        result.put("contextId", text(row.getNoCheckSimple("contextId")));
        result.put("createdByMagicballId", text(row.getNoCheckSimple("createdByMagicballId")));
        result.put("statusId", text(row.getNoCheckSimple("statusId")));
        result.put("createdAt", timestampMillis(row.getNoCheckSimple("createdAt")));
        result.put("lastMessageAt", timestampMillis(row.getNoCheckSimple("lastMessageAt")));
        return result;
    }

    private static Map<String, Object> participantToMap(EntityValue row) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("threadParticipantId", text(row.getNoCheckSimple("threadParticipantId")));
        result.put("threadId", text(row.getNoCheckSimple("threadId")));
        result.put("magicballId", text(row.getNoCheckSimple("magicballId")));
        result.put("displayName", text(row.getNoCheckSimple("displayName")));
        result.put("roleLabel", text(row.getNoCheckSimple("roleLabel")));
        result.put("participantKind", text(row.getNoCheckSimple("participantKind")));
        result.put("statusId", text(row.getNoCheckSimple("statusId")));
        result.put("joinedAt", timestampMillis(row.getNoCheckSimple("joinedAt")));
        // Nothing in this code writes lastReadAt, so it reads 0 unless another process sets it.
        result.put("lastReadAt", timestampMillis(row.getNoCheckSimple("lastReadAt")));
        return result;
    }

    private static Map<String, Object> messageToMap(EntityValue row) {
        return messageResult(
                text(row.getNoCheckSimple("messageId")),
                text(row.getNoCheckSimple("threadId")),
                text(row.getNoCheckSimple("conversationId")),
                text(row.getNoCheckSimple("clientMessageId")),
                text(row.getNoCheckSimple("senderMagicballId")),
                text(row.getNoCheckSimple("senderDisplayName")),
                text(row.getNoCheckSimple("content")),
                text(row.getNoCheckSimple("payloadDigest")),
                text(row.getNoCheckSimple("deliveryState")),
                row.getNoCheckSimple("createdAt"));
    }

    /**
     * messageId is published under three keys, messageId, id and serverMessageId. Stored messages
     * and new messages use this one shape.
     */
    private static Map<String, Object> messageResult(String messageId, String threadId, String conversationId,
                                                     String clientMessageId, String senderMagicballId,
                                                     String senderDisplayName, String content, String payloadDigest,
                                                     String deliveryState, Object createdAt) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("messageId", messageId);
        result.put("id", messageId);
        result.put("threadId", threadId);
        result.put("conversationId", conversationId);
        result.put("clientMessageId", clientMessageId);
        result.put("serverMessageId", messageId);
        result.put("senderMagicballId", senderMagicballId);
        result.put("senderDisplayName", senderDisplayName);
        result.put("content", content);
        result.put("payloadDigest", payloadDigest);
        result.put("deliveryState", firstNonBlank(deliveryState, DELIVERY_ACCEPTED));
        result.put("createdAt", timestampMillis(createdAt));
        return result;
    }

    /**
     * offset is pageIndex times the bounded size. Using the same example, pageIndex 3 with size 50
     * over 120 items gives offset 150, which is at least 120, so the page is empty while
     * totalCount stays 120.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int totalCount = all.size();
        int safeSize = safePageSize(pageSize);
        int offset = pageIndex * safeSize;
        int end = Math.min(offset + safeSize, totalCount);
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>()
                : new ArrayList<>(all.subList(offset, end));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("items", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", safeSize);
        result.put("totalCount", totalCount);
        // Rounds up, so 101 items at size 50 give 3 pages. An empty list reports 0 pages.
        result.put("totalPages", totalCount == 0 ? 0 : (int) Math.ceil((double) totalCount / safeSize));
        return result;
    }

    private static int safePageSize(int pageSize) {
        // Zero or negative sizes become 50, and any size above 200 is capped at 200. Applying it
        // twice gives the same value.
        if (pageSize <= 0) return 50;
        return Math.max(1, Math.min(pageSize, 200));
    }

    private static long messageCreatedAt(Map<String, Object> message) {
        Object createdAt = message == null ? null : message.get("createdAt");
        // Message maps carry createdAt as a long from timestampMillis, so the Number branch
        // normally applies. Anything else sorts as 0.
        if (createdAt instanceof Number number) return number.longValue();
        return 0L;
    }

    /**
     * Accepts numbers, Date values (java.sql.Timestamp is a Date) and numeric strings. For
     * example, "1700" gives 1700, while "abc", null or blank give 0.
     */
    private static long timestampMillis(Object value) {
        if (value instanceof Number number) return number.longValue();
        if (value instanceof Date date) return date.getTime();
        String normalized = text(value);
        if (normalized.isEmpty()) return 0L;
        try {
            return Long.parseLong(normalized);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Returns the first non-null value even if it is a blank string or an empty collection.
     */
    private static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Returns the trimmed value. For example, firstNonBlank("  ", " x ") gives "x", and no
     * non-blank input gives "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            String normalized = text(value);
            if (!normalized.isEmpty()) return normalized;
        }
        return "";
    }

    /**
     * Converts any object with String.valueOf and trims it, so null and whitespace-only input both
     * become "".
     */
    private static String text(Object value) {
        if (value == null) return "";
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "" : text;
    }

    /**
     * Only trims and does not fold case. Ownership and participant lookups therefore match ids
     * exactly, while the sender filter for recipients ignores case.
     */
    private static String normalizeMagicballId(String value) {
        return text(value);
    }

    // Recipients are de-duplicated and the sender is dropped (case-insensitive)
    private static List<String> normalizeRecipientMagicballIds(Object raw, String senderMagicballId) {
        // The LinkedHashSet keeps first-seen order and removes exact duplicates only. For example,
        // "bob, Bob;carol" with sender "CAROL" yields [bob, Bob].
        Set<String> ids = new LinkedHashSet<>();
        addMagicballIds(ids, raw);
        String sender = text(senderMagicballId).toLowerCase(Locale.ROOT);
        return ids.stream()
                .map(MagicballCommunicationService::normalizeMagicballId)
                .filter(id -> !id.isEmpty())
                .filter(id -> !id.toLowerCase(Locale.ROOT).equals(sender))
                .toList();
    }

    /**
     * Collections and object arrays are flattened recursively. A scalar is turned into text and
     * split on runs of commas, semicolons and whitespace, so "a,b; c" adds a, b and c, and the
     * number 42 adds "42".
     */
    private static void addMagicballIds(Set<String> ids, Object raw) {
        if (raw == null) return;
        if (raw instanceof Collection<?> collection) {
            for (Object item : collection) addMagicballIds(ids, item);
            return;
        }
        if (raw.getClass().isArray()) {
            Object[] array = (Object[]) raw;
            for (Object item : array) addMagicballIds(ids, item);
            return;
        }
        String value = text(raw);
        if (value.isEmpty()) return;
        for (String part : value.split("[,;\\n\\r\\t ]+")) {
            String id = text(part);
            if (!id.isEmpty()) ids.add(id);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapValue(Object raw) {
        // The cast is unchecked and the keys are not verified. Lookups into this map use String
        // recipient ids.
        if (raw instanceof Map<?, ?> map) return (Map<String, Object>) map;
        return Map.of();
    }

    private static String newId(String prefix) {
        // Produces the prefix, a hyphen and 32 hex digits from a random UUID, for example mbcm-
        // followed by the digits.
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Error maps carry error true and have no ok key. Success maps carry ok true and have no error
     * key.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }
}
