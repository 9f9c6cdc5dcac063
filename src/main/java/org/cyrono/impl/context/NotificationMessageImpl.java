/*
 * Builds a notification through chained setters and, when send is called, logs it and writes it to
 * the entity store. send records the current user as the sender and that user's now timestamp as
 * the sent date. It serializes the message map to JSON with the shared Jackson mapper and creates
 * the header row with a sequenced primary id. It then creates one row for each collected user id,
 * each pointing back to that id. Nothing is written before send, and each further call to send
 * writes a new header and new user rows.
 */
package org.cyrono.impl.context;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import org.cyrono.BaseArtifactException;
import org.cyrono.context.NotificationMessage;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A notification on a topic for a set of users. No push channel is configured in this runtime:
 * send logs and stores the notification, for the users to read back.
 */
public class NotificationMessageImpl implements NotificationMessage {
    private static final Logger logger = LoggerFactory.getLogger(NotificationMessageImpl.class);

    private final ExecutionContextImpl eci;
    private String topic;
    /**
     * A linked set, so repeated userIds calls merge their ids, drop duplicates and keep first-seen
     * order for the per-user rows.
     */
    private final Set<String> userIds = new LinkedHashSet<>();
    private Map<String, Object> message = new LinkedHashMap<>();
    private String title;
    private String link;

    public NotificationMessageImpl(ExecutionContextImpl eci) { this.eci = eci; }

    @Override public NotificationMessage topic(String topic) { this.topic = topic; return this; }
    @Override public NotificationMessage userIds(Set<String> userIds) { if (userIds != null) this.userIds.addAll(userIds); return this; }
    /**
     * Replaces the map instead of merging into it; a null passed here is serialized as the JSON
     * value null.
     */
    @Override public NotificationMessage message(Map<String, Object> message) { this.message = message; return this; }
    @Override public NotificationMessage title(String title) { this.title = title; return this; }
    @Override public NotificationMessage link(String link) { this.link = link; return this; }

    /**
     * Stores the notification (cyrono.security.user.NotificationMessage) and one unread
     * cyrono.security.user.NotificationMessageUser row per addressed user.
     */
    @Override
    public NotificationMessage send() {
        logger.info("Notification topic={} title={} link={} users={} from={} message={}", topic, title, link, userIds,
                eci.getUser().getUserId(), message);
        EntityValue notification = eci.getEntity().makeValue("cyrono.security.user.NotificationMessage");
        notification.set("topic", topic).set("userId", eci.getUser().getUserId()).set("sentDate", eci.getUser().getNowTimestamp())
                .set("titleText", title).set("linkText", link);
        try {
            notification.set("messageJson", ContextJavaUtil.jacksonMapper.writeValueAsString(message));
        } catch (JsonProcessingException e) {
            // A serialization failure stops send before any row is created.
            throw new BaseArtifactException("Could not write notification message as JSON", e);
        }
        // The id must be assigned and the header row created before the loop, since each user row
        // copies notificationMessageId from it.
        notification.setSequencedIdPrimary().create();
        for (String userId : userIds) eci.getEntity().makeValue("cyrono.security.user.NotificationMessageUser")
                .set("notificationMessageId", notification.get("notificationMessageId")).set("userId", userId).create();
        return this;
    }
}
