/*
 * Builds a notification step by step, each setter returning the builder; send delivers it to the
 * chosen users under the topic.
 */
package org.cyrono.context;

import java.util.Map;
import java.util.Set;

/**
 * Fluent builder of a notification for a topic, sent to users.
 */
public interface NotificationMessage {
    NotificationMessage topic(String topic);
    NotificationMessage userIds(Set<String> userIds);
    NotificationMessage message(Map<String, Object> message);
    NotificationMessage title(String title);
    NotificationMessage link(String link);

    NotificationMessage send();
}
