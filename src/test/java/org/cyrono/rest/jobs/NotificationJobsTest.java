package org.cyrono.rest.jobs;

import java.util.Map;

import org.cyrono.Cyrono;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.rest.RestTestServer;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SearchFeedJobsTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Issue 29: a data feed that names send#DataDocumentNotification as its receiving service notifies
 * the users its documents name, and the notification shows in the user's notice count.
 */
class NotificationJobsTest {
    @Test
    void aNotificationSentThroughAFeedShowsInTheUsersNoticeCount() {
        String adminUserId = RestTestServer.adminUserId();
        entity("cyrono.entity.document.DataDocument", Map.of("dataDocumentId", "NotifyUserAccount",
                "documentTitle", "Account notice", "primaryEntityName", "cyrono.security.UserAccount"));
        entity("cyrono.entity.document.DataDocumentField", Map.of("dataDocumentId", "NotifyUserAccount",
                "fieldSeqId", "01", "fieldPath", "userId"));
        entity("cyrono.entity.document.DataDocumentCondition", Map.of("dataDocumentId", "NotifyUserAccount",
                "conditionSeqId", "01", "fieldNameAlias", "userId", "operator", "equals", "fieldValue", adminUserId));
        entity("cyrono.entity.feed.DataFeed", Map.of("dataFeedId", "NotifyFeed",
                "feedReceiveServiceName", "mantle.party.DataDocumentNotificationServices.send#DataDocumentNotification"));
        entity("cyrono.entity.feed.DataFeedDocument", Map.of("dataFeedId", "NotifyFeed", "dataDocumentId", "NotifyUserAccount"));

        long before = adminNotificationCount();
        service("org.cyrono.search.SearchServices.index#DataFeedDocuments", Map.of("dataFeedId", "NotifyFeed"));
        assertEquals(before + 1, adminNotificationCount());
    }

    /** The unread notifications get#UserNoticeCounts counts for the administrator, logged in as the program does it. */
    private static long adminNotificationCount() {
        ExecutionContextImpl eci = (ExecutionContextImpl) Cyrono.getExecutionContextFactory().getExecutionContext();
        try {
            ((UserFacadeImpl) eci.getUser()).internalLoginUser(RestTestServer.ADMIN_USERNAME);
            Map<String, Object> counts = eci.getService().sync().name("mantle.party.PartyServices.get#UserNoticeCounts").call();
            return ((Number) counts.get("notificationCount")).longValue();
        } finally {
            eci.destroy();
        }
    }
}
