package org.cyrono.impl.context;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.NotificationMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A notification on a topic for a set of users. No push channel is configured in this runtime,
 * so send records the notification in the log.
 */
public class NotificationMessageImpl implements NotificationMessage {
    private static final Logger logger = LoggerFactory.getLogger(NotificationMessageImpl.class);

    private final ExecutionContextImpl eci;
    private String topic;
    private final Set<String> userIds = new LinkedHashSet<>();
    private Map<String, Object> message = new LinkedHashMap<>();
    private String title;
    private String link;

    public NotificationMessageImpl(ExecutionContextImpl eci) { this.eci = eci; }

    @Override public NotificationMessage topic(String topic) { this.topic = topic; return this; }
    @Override public NotificationMessage userIds(Set<String> userIds) { if (userIds != null) this.userIds.addAll(userIds); return this; }
    @Override public NotificationMessage message(Map<String, Object> message) { this.message = message; return this; }
    @Override public NotificationMessage title(String title) { this.title = title; return this; }
    @Override public NotificationMessage link(String link) { this.link = link; return this; }

    @Override
    public NotificationMessage send() {
        logger.info("Notification topic={} title={} link={} users={} from={} message={}", topic, title, link, userIds,
                eci.getUser().getUserId(), message);
        return this;
    }
}
