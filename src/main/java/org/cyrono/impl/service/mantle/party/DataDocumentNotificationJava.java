/*
 * Sends a notification whose topic is the document's _type and whose message is the document map
 * itself, sent to userIdSet when one is given. When no NotificationTopic row exists for that
 * topic, the DataDocument record supplies the title and the URL of its first related link. A
 * missing or non-map document sends nothing, and the output is always an empty map.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.NotificationMessage;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class DataDocumentNotificationJava {
    private DataDocumentNotificationJava() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> send(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object rawDocument = context.get("document");
        // Without a map document nothing is sent.
        if (!(rawDocument instanceof Map<?, ?> docMap)) return Map.of();
        String dataDocumentId = text(docMap.get("_type"));

        NotificationMessage nm = ec.makeNotificationMessage()
                .topic(dataDocumentId)
                .message((Map<String, Object>) docMap);
        Object rawUserIds = context.get("userIdSet");
        // A null, empty or non-Set value leaves the message's recipients unset.
        if (rawUserIds instanceof Set<?> userIds && !userIds.isEmpty()) {
            Set<String> userIdSet = (Set<String>) userIds;
            nm.userIds(userIdSet);
        }

        // A null topic skips the lookup and also the DataDocument fallback below, and the message
        // is sent without a title or link.
        boolean hasTopic = dataDocumentId != null && ec.getEntity().find("cyrono.security.user.NotificationTopic")
                .condition("topic", dataDocumentId).useCache(true).one() != null;
        if (!hasTopic && dataDocumentId != null) {
            EntityValue dataDocument = ec.getEntity().find("cyrono.entity.document.DataDocument")
                    .condition("dataDocumentId", dataDocumentId).useCache(true).one();
            if (dataDocument != null) {
                String title = text(dataDocument.get("documentTitle"));
                if (title != null && !title.isEmpty()) nm.title(title);
                EntityList dataDocumentLinkList = dataDocument.findRelated("links", null, null, true, false);
                if (dataDocumentLinkList != null && !dataDocumentLinkList.isEmpty()) {
                    // Only the first related link is used; an empty URL is skipped.
                    String linkUrl = text(dataDocumentLinkList.get(0).get("linkUrl"));
                    if (linkUrl != null && !linkUrl.isEmpty()) nm.link(linkUrl);
                }
            }
        }
        nm.send();
        return Map.of();
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
