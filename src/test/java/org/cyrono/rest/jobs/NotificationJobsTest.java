/*
 * Checks end to end that indexing a data feed whose receive service is the notification service
 * raises the administrator's unread notification count by exactly one. The test seeds the
 * document, its field, its condition, the feed and the feed-to-document link through the shared
 * entity helper, reads the count over REST, runs the indexing service for the feed, then reads the
 * count again. Comparing against a count taken just before indexing keeps the check independent of
 * notifications that other tests have already left for the administrator.
 */
package org.cyrono.rest.jobs;

import java.util.Map;

import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.send;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SearchFeedJobsTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A data feed that names send#DataDocumentNotification as its receiving service notifies
 * the users its documents name, and the notification shows in the user's notice count.
 */
class NotificationJobsTest {
    @Test
    void aNotificationSentThroughAFeedShowsInTheUsersNoticeCount() {
        // The administrator's id feeds the document condition below, so the document selects only
        // that user's account row and the notification is aimed at the user whose count is read.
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

        // Taken after all rows are seeded and before indexing, so only the indexing call can
        // account for the difference.
        long before = adminNotificationCount();
        service("org.cyrono.search.SearchServices.index#DataFeedDocuments", Map.of("dataFeedId", "NotifyFeed"));
        assertEquals(before + 1, adminNotificationCount());
    }

    /** The unread notifications get#UserNoticeCounts counts for the administrator, who calls it under /rest/s1. */
    private static long adminNotificationCount() {
        // The '#' in the service name is sent as %23, because a raw '#' would begin a URI fragment
        // and drop the verb and noun from the path.
        Response counts = send("POST", "/rest/s1/mantle.party.PartyServices.get%23UserNoticeCounts", Map.of(), adminToken());
        assertEquals(200, counts.status(), counts.body());
        // A missing notificationCount field reads as 0 here rather than throwing, so it surfaces
        // as a failed before + 1 comparison.
        return counts.json().path("notificationCount").asLong();
    }
}
