/*
 * Builds one HTTP client for each configured search cluster and gives callers document get,
 * search, query validation, index creation and bulk indexing. init reads the conf and the system
 * property into a new map and swaps in the whole map, so readers see either the old set of clients
 * or the new one. Each client method builds a path and sends it through call. The reply then goes
 * through checked, which turns status 300 and above into an exception and parses the body as a
 * JSON map. A data document goes to the index named by its _index key, or to the index that
 * ddIdToEsIndex derives from its _type.
 */
package org.cyrono.impl.context;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.BaseArtifactException;
import org.cyrono.context.ElasticFacade;
import org.cyrono.util.MNode;

/**
 * Clients of the search clusters named in the conf's elastic-facade/cluster elements (name,
 * url), speaking the search cluster's JSON over HTTP. The system property elastic_url, when set,
 * replaces the url of the "default" cluster; the program sets it from its setting ELASTIC_URL
 * (elastic.url in application.properties).
 */
public class ElasticFacadeImpl implements ElasticFacade {
    private final ExecutionContextFactoryImpl ecfi;
    /**
     * init replaces this map and never changes it after that. Because the field is volatile, other
     * threads see the new map.
     */
    private volatile Map<String, ElasticClientImpl> clients = new LinkedHashMap<>();

    public ElasticFacadeImpl(ExecutionContextFactoryImpl ecfi) {
        this.ecfi = ecfi;
        init();
    }

    /** (Re)reads the clusters from the conf. */
    public void init() {
        Map<String, ElasticClientImpl> newClients = new LinkedHashMap<>();
        MNode facadeNode = ecfi.getConfXmlRoot().first("elastic-facade");
        if (facadeNode != null) for (MNode cluster : facadeNode.children("cluster")) {
            String name = cluster.attribute("name");
            String url = cluster.attribute("url");
            // The property replaces the conf url only for the cluster named "default".
            if ("default".equals(name) && System.getProperty("elastic_url") != null && !System.getProperty("elastic_url").isBlank())
                url = System.getProperty("elastic_url");
            // A cluster with no name or a blank url is skipped without a message. A later cluster
            // with the same name replaces an earlier one.
            if (name != null && url != null && !url.isBlank()) newClients.put(name, new ElasticClientImpl(name, url));
        }
        String overrideUrl = System.getProperty("elastic_url");
        // When the conf has no "default" cluster, the property alone creates one.
        if (!newClients.containsKey("default") && overrideUrl != null && !overrideUrl.isBlank())
            newClients.put("default", new ElasticClientImpl("default", overrideUrl));
        clients = newClients;
    }

    @Override public ElasticClient getDefault() { return clients.get("default"); }
    /**
     * Returns null for unknown names as well as for null.
     */
    @Override public ElasticClient getClient(String clusterName) { return clusterName == null ? null : clients.get(clusterName); }

    /** The index of a DataDocument: its id in lower case with words split by "_" (MantleSalesOrderItem → mantle_sales_order_item). */
    public static String ddIdToEsIndex(String dataDocumentId) {
        if (dataDocumentId == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataDocumentId.length(); i++) {
            char c = dataDocumentId.charAt(i);
            if (Character.isUpperCase(c)) {
                // An underscore goes in only before an uppercase letter that is not first and does
                // not follow an underscore. "ABC" gives "a_b_c" and "Foo_Bar" gives "foo_bar".
                if (i > 0 && sb.charAt(sb.length() - 1) != '_') sb.append('_');
                sb.append(Character.toLowerCase(c));
            } else {
                // Hyphens and dots become underscores, and other characters pass through
                // unchanged. "Order-Item" gives "order_", then the "I" adds no second underscore,
                // giving "order_item".
                sb.append(c == '-' || c == '.' ? '_' : c);
            }
        }
        return sb.toString();
    }

    /** One cluster reached over HTTP. */
    public static class ElasticClientImpl implements ElasticClient {
        private final String clusterName;
        private final String clusterLocation;
        /**
         * Each client has its own HttpClient with a 10-second connect timeout. The 60-second
         * per-request timeout is set in call.
         */
        private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

        ElasticClientImpl(String clusterName, String url) {
            this.clusterName = clusterName;
            // One trailing slash is removed, so paths that start with "/" join without a double
            // slash.
            this.clusterLocation = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }

        @Override public String getClusterName() { return clusterName; }
        @Override public String getClusterLocation() { return clusterLocation; }

        private record Reply(int status, String body) { }

        private Reply call(String method, String path, String body, String contentType) {
            // URI.create throws IllegalArgumentException when the cluster url plus path is not a
            // valid URI.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(clusterLocation + path)).timeout(Duration.ofSeconds(60));
            HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8);
            // The Content-Type header is sent only with a body. A null body sends no body at all.
            if (body != null) builder.header("Content-Type", contentType);
            builder.method(method, publisher);
            try {
                HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Every status is returned as it came, and each caller decides which ones are
                // errors.
                return new Reply(response.statusCode(), response.body());
            } catch (IOException e) {
                throw new BaseArtifactException("Error calling search cluster " + clusterName + " at " + clusterLocation + path, e);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the exception is converted, so code
                // further up the stack still sees the interruption.
                Thread.currentThread().interrupt();
                throw new BaseArtifactException("Interrupted calling search cluster " + clusterName, e);
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> jsonMap(String text) {
            // An empty or blank body, such as the reply to a HEAD request, gives an empty map.
            if (text == null || text.isBlank()) return new LinkedHashMap<>();
            try { return ContextJavaUtil.jacksonMapper.readValue(text, LinkedHashMap.class); }
            catch (IOException e) { throw new BaseArtifactException("Search cluster returned invalid JSON", e); }
        }

        private Map<String, Object> checked(Reply reply, String what) {
            // Any status of 300 or above fails, redirects included. The reply body is put in the
            // message.
            if (reply.status() >= 300) throw new BaseArtifactException("Search cluster " + what + " failed with status "
                    + reply.status() + ": " + reply.body());
            return jsonMap(reply.body());
        }

        /**
         * Form encoding: a "/" in an index or id becomes %2F and stays within one path segment,
         * and a space becomes "+".
         */
        private static String enc(String part) { return URLEncoder.encode(part, StandardCharsets.UTF_8); }

        @Override
        public Map<String, Object> getServerInfo() { return checked(call("GET", "/", null, null), "server info"); }

        @Override
        public Object get(String index, String id) {
            Reply reply = call("GET", "/" + enc(index) + "/_doc/" + enc(id), null, null);
            // A missing document gives null. Every other status goes through checked.
            if (reply.status() == 404) return null;
            return checked(reply, "get");
        }

        @Override
        public Map<String, Object> search(String index, Map<String, Object> searchMap) {
            return checked(call("POST", "/" + enc(index) + "/_search", objectToJson(searchMap), "application/json"), "search");
        }

        /** Null when the query is valid, else the cluster's explanation. */
        @Override
        public Map<String, Object> validateQuery(String index, Map<String, Object> queryMap, boolean explain) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("query", queryMap);
            Map<String, Object> result = checked(call("POST", "/" + enc(index) + "/_validate/query?explain=" + explain,
                    objectToJson(body), "application/json"), "validate query");
            // The result is also returned when "valid" is missing from the reply.
            return Boolean.TRUE.equals(result.get("valid")) ? null : result;
        }

        @Override
        public void putDataDocumentMappings(String indexName) {
            // Status 200 means the index exists. Any other status, errors included, leads to a
            // create attempt.
            if (call("HEAD", "/" + enc(indexName), null, null).status() == 200) return;
            // Creates the index with the empty body "{}", so no settings or mappings are sent.
            checked(call("PUT", "/" + enc(indexName), "{}", "application/json"), "create index");
        }

        private static String indexOf(Map<?, ?> document) {
            Object index = document.get("_index");
            if (index != null) return index.toString();
            Object type = document.get("_type");
            return type == null ? null : ddIdToEsIndex(type.toString());
        }

        @Override
        public void verifyDataDocumentIndexes(List<Map> documentList) {
            Set<String> indexes = new LinkedHashSet<>();
            // The LinkedHashSet removes duplicates and keeps the order in which indexes were first
            // seen, so each index is checked once.
            for (Map<?, ?> doc : documentList) { String index = indexOf(doc); if (index != null) indexes.add(index); }
            for (String index : indexes) putDataDocumentMappings(index);
        }

        /** Indexes each document under its _index (or its _type's index) and _id; keys starting with "_" are not stored. */
        @Override
        public void bulkIndexDataDocument(List<Map> documentList) {
            if (documentList == null || documentList.isEmpty()) return;
            StringBuilder ndjson = new StringBuilder();
            for (Map<?, ?> doc : documentList) {
                Map<String, Object> action = new LinkedHashMap<>();
                action.put("_index", indexOf(doc));
                // When a document has no _id, the action has none either, and the cluster assigns
                // one.
                if (doc.get("_id") != null) action.put("_id", doc.get("_id").toString());
                Map<String, Object> source = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : doc.entrySet()) {
                    String key = String.valueOf(entry.getKey());
                    if (!key.startsWith("_")) source.put(key, entry.getValue());
                }
                // Each document becomes two lines, the action {"index":{...}} and then the source.
                // Each line ends in a newline, and the bulk format requires the final newline too.
                ndjson.append(objectToJson(Map.of("index", action))).append('\n').append(objectToJson(source)).append('\n');
            }
            Map<String, Object> result = checked(call("POST", "/_bulk", ndjson.toString(), "application/x-ndjson"), "bulk index");
            // The HTTP status can be 200 while some items failed. Only the errors flag in the
            // reply body shows that.
            if (Boolean.TRUE.equals(result.get("errors"))) throw new BaseArtifactException("Search cluster bulk index reported errors");
        }

        /** Compact JSON of the object. */
        @Override
        public String objectToJson(Object jsonObject) {
            try {
                // A writer without INDENT_OUTPUT gives single-line JSON and leaves the shared
                // mapper's setting as it is. Bulk lines must not contain newlines.
                return ContextJavaUtil.jacksonMapper.writer().without(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT)
                        .writeValueAsString(jsonObject);
            } catch (IOException e) {
                throw new BaseArtifactException("Could not write JSON", e);
            }
        }
    }
}
