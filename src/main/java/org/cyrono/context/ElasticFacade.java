/*
 * Looks up search-cluster clients, either the default one or one by name. Each client reports on
 * its server, reads single documents, runs searches, checks queries and indexes data documents in
 * bulk.
 */
package org.cyrono.context;

import java.util.List;
import java.util.Map;

/**
 * Clients of the configured search clusters.
 */
public interface ElasticFacade {
    /** The client of the "default" cluster, or null when none is configured. */
    ElasticClient getDefault();
    ElasticClient getClient(String clusterName);

    /**
     * Client of one search cluster.
     */
    interface ElasticClient {
        String getClusterName();
        String getClusterLocation();
        Map<String, Object> getServerInfo();

        /**
         * get reads one document by index and id; search and validateQuery take the query body as
         * a nested Map rather than as JSON text.
         */
        Object get(String index, String id);
        Map<String, Object> search(String index, Map<String, Object> searchMap);
        Map<String, Object> validateQuery(String index, Map<String, Object> queryMap, boolean explain);

        void putDataDocumentMappings(String indexName);
        void verifyDataDocumentIndexes(List<Map> documentList);
        void bulkIndexDataDocument(List<Map> documentList);

        String objectToJson(Object jsonObject);
    }
}
