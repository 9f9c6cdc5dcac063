/*
 * Reads search settings from the execution context's context map and turns them into an
 * Elasticsearch request body: a match_all or query_string query, with from, size and exact hit
 * counting. It runs the request on the default client and flattens the hits into a document list
 * with paging figures. When there is no client or no index, it adds an error to the message facade
 * and returns an empty map instead of throwing.
 */
package org.cyrono.impl.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.context.ElasticFacadeImpl;

/**
 * Searches the DataDocuments indexed in the default search cluster.
 */
public final class SearchServicesJava {
    private SearchServicesJava() {}

    /**
     * Runs queryString (Lucene syntax; all documents when empty) against the index of
     * documentType (or indexName) and returns one page of documents, each its stored fields plus
     * _id, _type and _index. pageNoLimit returns up to 10000 documents from the first.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> searchDataDocuments(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        ElasticFacade.ElasticClient client = ec.getElastic() == null ? null : ec.getElastic().getDefault();
        if (client == null) {
            ec.getMessage().addError("No search cluster is configured");
            return new LinkedHashMap<>();
        }
        Object documentType = ctx.get("documentType");
        // A non-empty documentType takes precedence over indexName and is mapped to its index name
        // by the facade; indexName is used as given.
        String index = documentType != null && !String.valueOf(documentType).isEmpty()
                ? ElasticFacadeImpl.ddIdToEsIndex(String.valueOf(documentType)) : (String) ctx.get("indexName");
        if (index == null || index.isEmpty()) {
            ec.getMessage().addError("indexName or documentType is required");
            return new LinkedHashMap<>();
        }
        // Accepts a Boolean true or any value whose text is exactly "true".
        boolean noLimit = Boolean.TRUE.equals(ctx.get("pageNoLimit")) || "true".equals(String.valueOf(ctx.get("pageNoLimit")));
        // With no limit, paging settings are ignored; otherwise pageIndex defaults to 0 and
        // pageSize to 20.
        int pageIndex = noLimit ? 0 : intValue(ctx.get("pageIndex"), 0);
        int pageSize = noLimit ? 10000 : intValue(ctx.get("pageSize"), 20);

        String queryString = ctx.get("queryString") == null ? "" : String.valueOf(ctx.get("queryString")).trim();
        Map<String, Object> searchMap = new LinkedHashMap<>();
        searchMap.put("query", queryString.isEmpty() ? Map.of("match_all", Map.of())
                : Map.of("query_string", Map.of("query", queryString)));
        // Offset of the first hit. For example, pageIndex 2 with pageSize 20 asks for hits 40 to
        // 59.
        searchMap.put("from", pageIndex * pageSize);
        searchMap.put("size", pageSize);
        // Asks for an exact total rather than a capped one, so the page figures below stay right
        // for large result sets.
        searchMap.put("track_total_hits", true);
        Map<String, Object> response = client.search(index, searchMap);

        Map<String, Object> hits = response == null ? Map.of() : (Map<String, Object>) response.getOrDefault("hits", Map.of());
        Object total = hits.get("total");
        // The total arrives either as an object holding value or as a plain number; anything else
        // counts as 0.
        long count = total instanceof Map<?, ?> totalMap ? ((Number) totalMap.get("value")).longValue()
                : total instanceof Number number ? number.longValue() : 0L;
        List<Map<String, Object>> documentList = new ArrayList<>();
        for (Object raw : (List<Object>) hits.getOrDefault("hits", List.of())) {
            Map<String, Object> hit = (Map<String, Object>) raw;
            Map<String, Object> document = new LinkedHashMap<>();
            Object source = hit.get("_source");
            if (source instanceof Map<?, ?> sourceMap) document.putAll((Map<String, Object>) sourceMap);
            document.put("_id", hit.get("_id"));
            // This is the requested documentType, not a value from the hit, so it is null when the
            // search went by indexName.
            document.put("_type", documentType);
            document.put("_index", hit.get("_index"));
            documentList.add(document);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("documentList", documentList);
        out.put("documentListCount", count);
        out.put("documentListPageIndex", pageIndex);
        out.put("documentListPageSize", pageSize);
        // Zero-based index of the last page. For example, 45 hits at 20 a page gives (45 - 1) / 20
        // = 2.
        out.put("documentListPageMaxIndex", count == 0 ? 0 : (count - 1) / pageSize);
        // One-based number of the first document on the page. For example, pageIndex 2 at 20 a
        // page starts at 41.
        out.put("documentListPageRangeLow", count == 0 ? 0 : (long) pageIndex * pageSize + 1);
        // Number of the last document, capped at the count: pageIndex 2 at 20 a page with 45 hits
        // gives min(60, 45) = 45. The long cast keeps the product from overflowing int.
        out.put("documentListPageRangeHigh", Math.min((long) (pageIndex + 1) * pageSize, count));
        return out;
    }

    /**
     * Numbers are truncated to int, and null or blank gives the default. Other text must parse as
     * an int, or a NumberFormatException reaches the caller.
     */
    private static int intValue(Object value, int defaultValue) {
        if (value instanceof Number number) return number.intValue();
        if (value == null || String.valueOf(value).trim().isEmpty()) return defaultValue;
        return Integer.parseInt(String.valueOf(value).trim());
    }
}
