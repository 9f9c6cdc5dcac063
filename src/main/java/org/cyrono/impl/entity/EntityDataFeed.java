/*
 * Collects the data documents a feed delivers. getFeedDocuments reads every DataFeedDocument row
 * of the feed and joins, in row order, the documents efi.getDataDocuments returns for each one
 * within an update-stamp range. getFeedLatestDocuments uses the feed's lastFeedStamp as the lower
 * bound and the current time as the upper bound, then moves the stamp forward so the next call
 * starts where this one ended.
 */
package org.cyrono.impl.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityValue;

/**
 * Data feeds: a cyrono.entity.feed.DataFeed (dataFeedId, lastFeedStamp, feedReceiveServiceName) and
 * its cyrono.entity.feed.DataFeedDocument records (dataFeedId, dataDocumentId) name the data documents
 * a feed delivers. org.cyrono.search.SearchServices.index#DataFeedDocuments (run by a scheduled service
 * job per feed) indexes the latest documents and hands each to the feed's receiving service.
 */
public class EntityDataFeed {
    final EntityFacadeImpl efi;

    EntityDataFeed(EntityFacadeImpl efi) { this.efi = efi; }

    /** The documents of every data document of the feed, updated in the range (both nullable). */
    public ArrayList<Map> getFeedDocuments(String dataFeedId, Timestamp fromUpdateStamp, Timestamp thruUpdateStamp) {
        ArrayList<Map> documents = new ArrayList<>();
        for (EntityValue fd : efi.find("cyrono.entity.feed.DataFeedDocument").condition("dataFeedId", dataFeedId).list())
            documents.addAll(efi.getDataDocuments((String) fd.get("dataDocumentId"), null, fromUpdateStamp, thruUpdateStamp));
        return documents;
    }

    /**
     * The documents of the feed updated since its lastFeedStamp (all when it has none); the stamp
     * moves on to now, in the caller's transaction.
     */
    public ArrayList<Map> getFeedLatestDocuments(String dataFeedId) {
        EntityValue feed = efi.find("cyrono.entity.feed.DataFeed").condition("dataFeedId", dataFeedId).one();
        // A missing feed fails before any stamp is touched.
        if (feed == null) throw new BaseArtifactException("DataFeed not found: " + dataFeedId);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The same now is both this range's upper bound and the stored stamp, so one call's range
        // meets the next with no gap between them.
        ArrayList<Map> documents = getFeedDocuments(dataFeedId, feed.getTimestamp("lastFeedStamp"), now);
        // The stamp is not committed here; if the caller's transaction rolls back, the stamp stays
        // where it was and the next call returns the same documents again.
        feed.set("lastFeedStamp", now).update();
        return documents;
    }
}
