/*
 * Backs admin tools screens by running actions against an ExecutionContext. Each public static
 * method reads its inputs from the shared context map and does one job: Elasticsearch log search
 * and server info, thread listing and interrupting, worker pool sizing, cache clearing, data
 * document export, print job download, or shaping small lists. Results go back into the same map,
 * the message facade or the HTTP response. When the concrete implementation class is present the
 * code calls it directly; otherwise a small reflection layer looks members up by name and argument
 * count. Loose value helpers read context values the same way whatever their runtime type.
 */
package org.cyrono.impl.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;
import javax.servlet.http.HttpServletResponse;

import org.cyrono.context.CacheFacade;
import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.context.LoggerFacade;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.entity.EntityDataDocument;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.StringUtilities;

public final class ToolsScreenJava {
    /**
     * Names of the caches that clearArtifactCaches empties; a name that has no cache at the moment
     * is skipped, so the list may include caches that are not always created.
     */
    private static final String[] ARTIFACT_CACHE_NAMES = new String[] {
            "entity.definition",
            "entity.location",
            "entity.data.feed.info",
            "service.location",
            "kie.component.releaseId",
            "kie.session.component",
            "screen.location",
            "screen.location.perm",
            "screen.url",
            "screen.template.mode",
            "screen.template.location",
            "screen.find.path",
            "resource.xml-actions.location",
            "resource.groovy.location",
            "resource.ftl.location",
            "resource.gstring.location",
            "resource.wiki.location",
            "resource.markdown.location",
            "resource.text.location",
            "resource.text.location",
            "resource.reference.location",
            "l10n.message"
    };

    /**
     * Holds only static actions and helpers, so it is never instantiated.
     */
    private ToolsScreenJava() {}

    @SuppressWarnings("unchecked")
    public static void addElasticServerInfo(ExecutionContext ec) {
        // Needs "esClient" and a mutable "esServerInfoList" already in the context; the info map
        // is appended to that list, so several calls can fill one list, one row per client.
        Map<String, Object> context = ec.getContext();
        ElasticFacade.ElasticClient esClient = (ElasticFacade.ElasticClient) context.get("esClient");
        Collection<Object> esServerInfoList = (Collection<Object>) context.get("esServerInfoList");
        try {
            Map<String, Object> esServerInfo = esClient.getServerInfo();
            context.put("esServerInfo", esServerInfo);
            // An empty or null info map is still stored under "esServerInfo" but is not added to
            // the list.
            if (truth(esServerInfo)) {
                esServerInfo.put("clientClusterName", esClient.getClusterName());
                esServerInfo.put("clusterLocation", esClient.getClusterLocation());
                esServerInfoList.add(esServerInfo);
            }
        } catch (Throwable t) {
            ec.getLogger().error("Error getting info for Elastic Client", t);
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("clientClusterName", esClient.getClusterName());
            n.put("clusterLocation", esClient.getClusterLocation());
            n.put("name", t.toString());
            n.put("cluster_name", "ERROR");
            esServerInfoList.add(n);
        }
    }
    public static void searchLogs(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        ElasticFacade elastic = ec.getFactory().getElastic();
        // Prefers the "logger" cluster and falls back to "default"; when neither exists the search
        // stops with an error message and leaves the context untouched.
        ElasticFacade.ElasticClient elasticClient = elastic.getClient("logger");
        if (!truth(elasticClient)) {
            elasticClient = elastic.getClient("default");
        }
        if (elasticClient == null) {
            ec.getMessage().addError("Could not find ElasticClient for cluster name logger or default");
            return;
        }

        int pageIndex = asInt(context.get("pageIndex"));
        int pageSize = asInt(context.get("pageSize"));
        // Offset of the first hit, e.g. pageIndex 2 with pageSize 20 gives 40. Both values go
        // through asInt, so text such as "20" is accepted.
        int fromOffset = pageIndex * pageSize;

        Object tsListObj = context.get("tsList");
        Object queryString = context.get("queryString");

        String actualQuery;
        // A time range is used only when tsList is a List with at least one non-null bound; a
        // missing bound becomes "*". For example, a start date and no end give "@timestamp:[<start
        // millis> TO *]", and a query string is ANDed on in parentheses.
        if (tsListObj instanceof List && (item((List<?>) tsListObj, 0) != null || item((List<?>) tsListObj, 1) != null)) {
            actualQuery = "@timestamp:[" + millisOrStar(item((List<?>) tsListObj, 0)) + " TO " + millisOrStar(item((List<?>) tsListObj, 1)) + "]";
            if (truth(queryString))
                actualQuery = actualQuery + " AND (" + queryString + ")";
        } else {
            // Without a range, an empty query string searches everything with "*".
            actualQuery = truth(queryString) ? String.valueOf(queryString) : "*";
        }
        context.put("actualQuery", actualQuery);

        Map<String, Object> queryStringMap = new LinkedHashMap<>();
        queryStringMap.put("query", actualQuery);
        // Lenient parsing keeps type mismatches in field values from failing the whole query.
        queryStringMap.put("lenient", true);
        Map<String, Object> queryMap = new LinkedHashMap<>();
        queryMap.put("query_string", queryStringMap);
        Map<String, Object> sortEntry = new LinkedHashMap<>();
        sortEntry.put("@timestamp", "desc");
        Map<String, Object> searchMap = new LinkedHashMap<>();
        searchMap.put("query", queryMap);
        searchMap.put("from", fromOffset);
        searchMap.put("size", pageSize);
        searchMap.put("track_total_hits", true);
        // Newest entries come first across pages; the page itself is reversed again at the end.
        searchMap.put("sort", List.of(sortEntry));

        String indexName = String.valueOf(context.get("indexName"));
        // The query alone is validated before searching; a non-null result is treated as an
        // invalid query, and each explanation's "error" text is shown as a danger message instead
        // of running the search.
        Map<String, Object> validateRespMap = elasticClient.validateQuery(indexName, queryMap, true);
        if (validateRespMap != null) {
            ec.getMessage().addMessage("Invalid search: " + queryString, "danger");
            Object explanations = validateRespMap.get("explanations");
            if (truth(explanations) && explanations instanceof Iterable) {
                for (Object explanation : (Iterable<?>) explanations) {
                    Map<String, Object> expl = asMap(explanation);
                    if (expl != null)
                        ec.getMessage().addMessage(String.valueOf(expl.get("error")), "danger");
                }
            }
            return;
        }

        Map<String, Object> resultMap = elasticClient.search(indexName, searchMap);
        Map<String, Object> hitsMap = (Map<String, Object>) resultMap.get("hits");
        List<Object> hitsList = (List<Object>) hitsMap.get("hits");
        List<Map<String, Object>> documentList = new ArrayList<>();
        // Each hit's _source map is used as the row and gets the hit's _id added, so the row map
        // returned by the client is changed in place.
        if (hitsList != null) for (Object hitObj : hitsList) {
            Map<String, Object> hit = (Map<String, Object>) hitObj;
            Map<String, Object> document = (Map<String, Object>) hit.get("_source");
            document.put("_id", hit.get("_id"));
            documentList.add(document);
        }

        Object total = hitsMap.get("total");
        // "total" is either a map carrying "value" or a plain number, depending on the server's
        // response format; both end up as the same count.
        Object documentListCount = total instanceof Map ? ((Map<String, Object>) total).get("value") : total;
        context.put("documentListCount", documentListCount);
        context.put("documentListPageIndex", pageIndex);
        context.put("documentListPageSize", pageSize);
        // Last page index, rounded toward zero: 45 hits at 20 per page gives 44/20, so index 2; 0
        // hits gives -1/20, which rounds to 0. A pageSize of 0 makes this divide throw
        // ArithmeticException.
        BigDecimal maxIndex = toBigDecimal(documentListCount).subtract(BigDecimal.ONE)
                .divide(toBigDecimal(pageSize), 0, RoundingMode.DOWN);
        context.put("documentListPageMaxIndex", maxIndex.intValue());
        // One-based range shown to the user: page 2 of size 20 gives 41 to 60, and with 45 hits
        // the high end is cut to 45.
        int rangeLow = (pageIndex * pageSize) + 1;
        int rangeHigh = (pageIndex * pageSize) + pageSize;
        context.put("documentListPageRangeLow", rangeLow);
        if (gt(rangeHigh, documentListCount)) rangeHigh = asInt(documentListCount);
        context.put("documentListPageRangeHigh", rangeHigh);

        // Turns the newest-first page into oldest-first order for display, while the page
        // boundaries still follow the descending sort.
        List<Map<String, Object>> reversed = new ArrayList<>(documentList.size());
        for (int i = documentList.size() - 1; i >= 0; i--) reversed.add(documentList.get(i));
        context.put("documentList", reversed);
    }

    public static void interruptThread(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object threadName = context.get("threadName");
        boolean found = false;
        // Checks every live thread, so all threads sharing the name are interrupted and each
        // success or failure gets its own message.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Names are compared as strings, so a threadName supplied in another type still
            // matches.
            if (eq(thread.getName(), threadName)) {
                found = true;
                try {
                    thread.interrupt();
                    ec.getMessage().addMessage("Interrupted thread " + threadName, "success");
                } catch (Throwable t) {
                    ec.getLogger().log(300, "Error interrupting thread " + thread.getId() + ":" + thread.getName(), t);
                    ec.getMessage().addMessage("Error interrupting thread " + thread.getId() + ":" + thread.getName() + ": " + t.toString(), "danger");
                }
            }
        }
        if (!found) ec.getMessage().addMessage("Could not find thread with name " + threadName, "warning");
    }

    public static void setWorkerPoolSize(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object pool = workerPool(ec.getFactory());
        // Core size is set before maximum size, each through reflection, with the context values
        // turned into ints for the int parameter.
        invoke(pool, "setCorePoolSize", asInt(context.get("coreSize")));
        invoke(pool, "setMaximumPoolSize", asInt(context.get("maxSize")));
    }

    public static void buildThreadMapList(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // Expects "threadMXBean" and "threadInfoList" in the context; each info object is read by
        // property name, so a map with the same keys works too.
        ThreadMXBean threadMXBean = (ThreadMXBean) context.get("threadMXBean");
        List<Map<String, Object>> threadMapList = new ArrayList<>();
        for (Object thread : iterable(context.get("threadInfoList"))) {
            Object threadId = getProperty(thread, "threadId");
            Object threadState = getProperty(thread, "threadState");
            Map<String, Object> tm = new LinkedHashMap<>();
            tm.put("threadName", getProperty(thread, "threadName"));
            tm.put("threadId", threadId);
            // The state enum becomes its name so the rows can be sorted and shown as text.
            tm.put("threadState", invoke(threadState, "name"));
            // threadId must be a Long here, because the cast fails for any other boxed type; the
            // times come from the MXBean, not from the info object.
            tm.put("cpuTime", threadMXBean.getThreadCpuTime((Long) threadId));
            tm.put("userTime", threadMXBean.getThreadUserTime((Long) threadId));
            tm.put("lockName", getProperty(thread, "lockName"));
            tm.put("lockOwnerName", getProperty(thread, "lockOwnerName"));
            tm.put("lockOwnerId", getProperty(thread, "lockOwnerId"));
            tm.put("blockedTime", getProperty(thread, "blockedTime"));
            tm.put("waitedTime", getProperty(thread, "waitedTime"));
            Object stack = invoke(thread, "getStackTrace");
            List<String> stackList = new ArrayList<>();
            // The stack trace is kept one string per frame; a non-array value becomes a single
            // entry.
            if (stack != null && stack.getClass().isArray()) {
                int n = Array.getLength(stack);
                for (int i = 0; i < n; i++) stackList.add(String.valueOf(Array.get(stack, i)));
            } else if (stack != null) {
                stackList.add(String.valueOf(stack));
            }
            tm.put("stackList", stackList);
            threadMapList.add(tm);
        }

        Object orderByField = context.get("orderByField");
        List<String> orderBy = new ArrayList<>();
        // Sorting uses a one-element field list, which may hold null when no orderByField was
        // given; the list is sorted in place before it is published.
        orderBy.add(orderByField == null ? null : String.valueOf(orderByField));
        CollectionUtilities.orderMapList(threadMapList, orderBy);
        context.put("threadMapList", threadMapList);
    }

    public static void clearArtifactCaches(ExecutionContext ec) {
        CacheFacade cache = ec.getCache();
        for (String cacheName : ARTIFACT_CACHE_NAMES) {
            // Caches are only looked up when they already exist, so clearing never creates one.
            if (cache.cacheExists(cacheName)) cache.getCache(cacheName).clear();
        }

        // After clearing, the factory warms its caches again, directly on the implementation class
        // or reflectively on any other factory type.
        Object factory = ec.getFactory();
        if (factory instanceof ExecutionContextFactoryImpl) {
            ((ExecutionContextFactoryImpl) factory).warmCache();
        } else {
            invoke(factory, "warmCache");
        }
    }

    public static void clearCacheElement(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object key = context.get("key");
        Object cacheName = context.get("cacheName");
        LoggerFacade logger = ec.getLogger();
        logger.info("Clearing cache entry with key " + key + " from cache " + cacheName);

        Cache<Object, Object> theCache = ec.getCache().getCache(String.valueOf(cacheName));
        // The cache is scanned because the requested key is matched by string form, so a text key
        // from the context finds a non-string cache key that prints the same.
        for (Iterator<Cache.Entry<Object, Object>> iter = theCache.iterator(); iter.hasNext(); ) {
            Cache.Entry<Object, Object> entry = iter.next();
            // Only the first matching entry is removed, and the method returns straight after.
            if (!eq(key, asString(entry.getKey()))) continue;

            // cacheValue must be put into the context before the message is expanded, because the
            // template reads ${cacheValue} from there.
            Object cacheValue = theCache.getAndRemove(entry.getKey());
            context.put("cacheValue", cacheValue);
            ec.getMessage().addMessage(ec.getResource().expand("Cleared ${key} from cache [${cacheName}] had value [${cacheValue}]", ""));
            return;
        }
        // Reached only when no entry's key matched; the message is built from the key and
        // cacheName context values.
        ec.getMessage().addError(ec.getResource().expand("No entry with key [${key}] in cache [${cacheName}]", ""));
    }

    public static void viewDocument(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        ElasticFacade.ElasticClient elasticClient = ec.getFactory().getElastic().getDefault();
        // Uses the default cluster only; a missing document leaves sourceMap null and the
        // flattened map is built from null.
        Object got = elasticClient.get(asString(context.get("_index")), asString(context.get("_id")));
        Object sourceMap = got == null ? null : getProperty(got, "_source");
        context.put("sourceMap", sourceMap);
        // The source is serialized by the client, then re-indented by prettyJson for display.
        context.put("documentString", prettyJson(elasticClient.objectToJson(sourceMap)));
        context.put("flattenedDocumentMap", CollectionUtilities.flattenNestedMap(asMap(sourceMap)));
    }

    public static void exportDocuments(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // An empty string or empty list counts as nothing specified, so the export stops with a
        // message.
        if (!truth(context.get("dataDocumentIds"))) {
            ec.getMessage().addError(ec.getL10n().localize("No Data Documents specified, not exporting anything."));
            return;
        }

        Object dataDocumentIds = context.get("dataDocumentIds");
        @SuppressWarnings("unchecked")
        List<Object> dataDocumentIdList = dataDocumentIds instanceof String ? new ArrayList<>() : (List<Object>) dataDocumentIds;
        if (dataDocumentIds instanceof String) dataDocumentIdList.add(dataDocumentIds);

        boolean prettyPrint = truth(context.get("prettyPrint"));
        // Empty stamps become null; other values go through asTimestamp, and the results are
        // written back so the screen shows what was actually used.
        Timestamp fromUpdateStamp = truth(context.get("fromUpdateStamp")) ? asTimestamp(context.get("fromUpdateStamp")) : null;
        Timestamp thruUpdateStamp = truth(context.get("thruUpdateStamp")) ? asTimestamp(context.get("thruUpdateStamp")) : null;
        context.put("fromUpdateStamp", fromUpdateStamp);
        context.put("thruUpdateStamp", thruUpdateStamp);

        Object edd = entityDataDocument(ec.getEntity());
        // noResponse stays false for file and directory output, so the screen still renders; it
        // turns true only after the JSON has been streamed into the response.
        context.put("noResponse", false);
        Object output = context.get("output");
        String path = asString(context.get("path"));
        // "file" and "dir" write to the server path, and any other output value streams into the
        // HTTP response.
        if (eq(output, "file")) {
            writeDocumentsToFile(edd, path, dataDocumentIdList, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        } else if (eq(output, "dir")) {
            writeDocumentsToDirectory(edd, path, dataDocumentIdList, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        } else {
            HttpServletResponse response = ec.getWeb().getResponse();
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Cache-Control", "no-cache, must-revalidate, private");
            try {
                Writer writer = response.getWriter();
                // The brackets frame the documents as a JSON array; the writer only supplies the
                // documents between them.
                writer.write("[\n");
                writeDocumentsToWriter(edd, writer, dataDocumentIdList, fromUpdateStamp, thruUpdateStamp, prettyPrint);
                writer.write("]\n");
            } catch (IOException e) {
                // A write failure becomes unchecked, so the action fails without setting
                // noResponse.
                throw new RuntimeException(e);
            }
            context.put("noResponse", true);
        }
    }

    /**
     * Uses a direct call when the object is the concrete document class and reflection otherwise;
     * the null argument is passed the same way in both paths.
     */
    private static void writeDocumentsToFile(Object edd, String path, List<Object> dataDocumentIdList,
                                             Timestamp fromUpdateStamp, Timestamp thruUpdateStamp, boolean prettyPrint) {
        if (edd instanceof EntityDataDocument) {
            ((EntityDataDocument) edd).writeDocumentsToFile(path, dataDocumentIdList, null, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        } else {
            invoke(edd, "writeDocumentsToFile", path, dataDocumentIdList, null, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        }
    }

    private static void writeDocumentsToDirectory(Object edd, String path, List<Object> dataDocumentIdList,
                                                  Timestamp fromUpdateStamp, Timestamp thruUpdateStamp, boolean prettyPrint) {
        if (edd instanceof EntityDataDocument) {
            ((EntityDataDocument) edd).writeDocumentsToDirectory(path, dataDocumentIdList, null, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        } else {
            invoke(edd, "writeDocumentsToDirectory", path, dataDocumentIdList, null, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        }
    }

    private static void writeDocumentsToWriter(Object edd, Writer writer, List<Object> dataDocumentIdList,
                                               Timestamp fromUpdateStamp, Timestamp thruUpdateStamp, boolean prettyPrint) {
        if (edd instanceof EntityDataDocument) {
            ((EntityDataDocument) edd).writeDocumentsToWriter(writer, dataDocumentIdList, null, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        } else {
            invoke(edd, "writeDocumentsToWriter", writer, dataDocumentIdList, null, fromUpdateStamp, thruUpdateStamp, prettyPrint);
        }
    }

    /**
     * Exports one data document as a downloadable JSON array named after its id, applying the same
     * optional stamp range as exportDocuments.
     */
    public static void exportDataDocumentJson(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        boolean prettyPrint = truth(context.get("prettyPrint"));
        Timestamp fromUpdateStamp = truth(context.get("fromUpdateStamp")) ? asTimestamp(context.get("fromUpdateStamp")) : null;
        Timestamp thruUpdateStamp = truth(context.get("thruUpdateStamp")) ? asTimestamp(context.get("thruUpdateStamp")) : null;
        context.put("fromUpdateStamp", fromUpdateStamp);
        context.put("thruUpdateStamp", thruUpdateStamp);
        String filename = asString(context.get("dataDocumentId")) + ".json";

        HttpServletResponse response = ec.getWeb().getResponse();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // Sends both a plain quoted filename and the RFC 5987 filename* form, for clients that
        // read either.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"; filename*=utf-8''" +
                StringUtilities.encodeAsciiFilename(filename));
        response.setHeader("Cache-Control", "no-cache, must-revalidate, private");

        Object edd = entityDataDocument(ec.getEntity());
        List<Object> ids = new ArrayList<>();
        ids.add(asString(context.get("dataDocumentId")));
        try {
            Writer writer = response.getWriter();
            writer.write("[\n");
            // This path always calls through reflection, whatever the type of the document object.
            invoke(edd, "writeDocumentsToWriter", writer, ids, null, fromUpdateStamp, thruUpdateStamp, prettyPrint);
            writer.write("]\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void downloadPrintDocument(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityValue printJob = (EntityValue) context.get("printJob");
        // Only a non-empty document byte array is streamed; otherwise an error message is added
        // and the response is left alone.
        byte[] bytes = printJob.getBytes("document");
        if (bytes != null && bytes.length > 0) {
            Object fileExtension = null;
            Object contentType = printJob.get("contentType");
            if (truth(contentType)) {
                ec.getWeb().getResponse().setContentType(String.valueOf(contentType));
                // Only PDF gets a file extension; any other content type is still set on the
                // response, but the download gets a bare "attachment" disposition.
                if (eq(contentType, "application/pdf")) fileExtension = "pdf";
            }
            context.put("fileExtension", fileExtension);

            String contentDisposition;
            if (truth(fileExtension)) {
                // An empty jobName falls back to "document", so a PDF job with no name downloads
                // as "document.pdf".
                String fileName = elvis(printJob.get("jobName"), "document") + "." + fileExtension;
                context.put("fileName", fileName);
                contentDisposition = "attachment; filename=\"" + fileName + "\"; filename*=utf-8''" +
                        StringUtilities.encodeAsciiFilename(fileName);
            } else {
                contentDisposition = "attachment";
            }
            context.put("contentDisposition", contentDisposition);
            // Headers are set before the output stream is written, because they cannot change once
            // the body starts.
            ec.getWeb().getResponse().setHeader("Content-Disposition", contentDisposition);
            try {
                OutputStream out = ec.getWeb().getResponse().getOutputStream();
                out.write(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            ec.getMessage().addError(ec.getResource().expand("No document found in PrintJob [${printJobId}]", ""));
        }
    }

    @SuppressWarnings("unchecked")
    public static void sendUserSelectList(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        List<Map<String, Object>> outList = new ArrayList<>();
        // Builds select options from "userList", which may be null, an array, a collection or one
        // user; each user is read by property name.
        for (Object userObj : iterable(context.get("userList"))) {
            Object userId = getProperty(userObj, "userId");
            Object username = getProperty(userObj, "username");
            Object userFullName = getProperty(userObj, "userFullName");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("value", userId);
            // Label is username, full name and id, e.g. username "ab", no full name and id 10 give
            // "ab  [10]".
            row.put("label", elvis(username, "") + " " + elvis(userFullName, "") + " [" + userId + "]");
            outList.add(row);
        }
        ec.getWeb().sendJsonResponse(outList);
    }

    @SuppressWarnings("unchecked")
    public static void splitSingleUseCodes(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // Deals the codes round robin into three existing collections: indices 0, 3, 6 go to the
        // first, 1 and 4 to the second, 2 and 5 to the third.
        List<Object> singleUseCodes = (List<Object>) context.get("singleUseCodes");
        Collection<Object> c1 = (Collection<Object>) context.get("singleUseCodes1");
        Collection<Object> c2 = (Collection<Object>) context.get("singleUseCodes2");
        Collection<Object> c3 = (Collection<Object>) context.get("singleUseCodes3");
        for (int i = 0; i < singleUseCodes.size(); i++) {
            if (i % 3 == 0) c1.add(singleUseCodes.get(i));
            else if (i % 3 == 1) c2.add(singleUseCodes.get(i));
            else c3.add(singleUseCodes.get(i));
        }
    }

    /**
     * Reads the field directly on the implementation class; for any other factory a getter or
     * field named workerPool is looked up reflectively.
     */
    private static Object workerPool(ExecutionContextFactory factory) {
        if (factory instanceof ExecutionContextFactoryImpl) return ((ExecutionContextFactoryImpl) factory).workerPool;
        return getProperty(factory, "workerPool");
    }

    /**
     * Returns Object because the reflective path gives no static type; callers branch on
     * EntityDataDocument or call by name.
     */
    private static Object entityDataDocument(EntityFacade entity) {
        if (entity instanceof EntityFacadeImpl) return ((EntityFacadeImpl) entity).getEntityDataDocument();
        return invoke(entity, "getEntityDataDocument");
    }

    /**
     * An index past the end gives null instead of throwing, so a short tsList counts as
     * open-ended.
     */
    private static Object item(List<?> list, int index) {
        return list.size() > index ? list.get(index) : null;
    }

    /**
     * Reads the "time" property, i.e. epoch milliseconds for a Date, and falls back to "*" when
     * the value or its time is missing.
     */
    private static Object millisOrStar(Object value) {
        if (value == null) return "*";
        Object time = getProperty(value, "time");
        return time == null ? "*" : time;
    }

    /**
     * Null becomes an empty list, an array is copied element by element, and any other single
     * value becomes a one-element list, so loops need no type checks.
     */
    private static Iterable<?> iterable(Object value) {
        if (value == null) return List.of();
        if (value instanceof Iterable) return (Iterable<?>) value;
        if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            List<Object> out = new ArrayList<>(len);
            for (int i = 0; i < len; i++) out.add(Array.get(value, i));
            return out;
        }
        return List.of(value);
    }

    /**
     * Re-indents compact JSON with four spaces per level. Outside strings it breaks after braces,
     * brackets and commas, adds a space after colons and drops existing whitespace; inside strings
     * every character is kept. For example, {"a":[1,2]} becomes five indented lines.
     */
    private static String prettyJson(String json) {
        if (json == null) return null;
        int indentSize = 0;
        boolean inString = false;
        StringBuilder ret = new StringBuilder();

        for (int i = 0; i < json.length(); i++) {
            char current = json.charAt(i);
            // A quote toggles string mode unless the character just before it is a backslash, so
            // an escaped quote inside a value does not end the string.
            if (current == '"' && (i == 0 || json.charAt(i - 1) != '\\')) inString = !inString;

            if (!inString && (current == '{' || current == '[')) {
                ret.append(current).append('\n');
                indentSize += 4;
                appendIndent(ret, indentSize);
            } else if (!inString && (current == '}' || current == ']')) {
                ret.append('\n');
                // Closing first steps the indent back, so the brace lines up with the line that
                // opened it.
                indentSize -= 4;
                appendIndent(ret, indentSize);
                ret.append(current);
            } else if (!inString && current == ',') {
                ret.append(current).append('\n');
                appendIndent(ret, indentSize);
            } else if (!inString && current == ':') {
                ret.append(current).append(' ');
            } else if (inString || (current != ' ' && current != '\n' && current != '\t' && current != '\r')) {
                ret.append(current);
            }
        }
        return ret.toString();
    }

    private static void appendIndent(StringBuilder out, int indentSize) {
        for (int i = 0; i < indentSize; i++) out.append(' ');
    }

    private static Timestamp asTimestamp(Object value) {
        if (value == null) return null;
        if (value instanceof Timestamp) return (Timestamp) value;
        if (value instanceof Date) return new Timestamp(((Date) value).getTime());
        if (value instanceof Number) return new Timestamp(((Number) value).longValue());
        // Strings must use Timestamp.valueOf's "yyyy-mm-dd hh:mm:ss[.f...]" form; anything else
        // throws IllegalArgumentException.
        return Timestamp.valueOf(String.valueOf(value));
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Loose truthiness: null, false, empty text, empty collection, map or array, and numeric zero
     * are false, and every other object is true.
     */
    private static boolean truth(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        if (value instanceof Map) return !((Map<?, ?>) value).isEmpty();
        if (value.getClass().isArray()) return Array.getLength(value) > 0;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        return true;
    }

    /**
     * Falls back on any false-like value, not just null, so an empty string also takes the
     * fallback.
     */
    private static Object elvis(Object value, Object fallback) {
        return truth(value) ? value : fallback;
    }

    /**
     * Compares string forms, so the number 5 equals "5", and null equals only null.
     */
    private static boolean eq(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return String.valueOf(left).equals(String.valueOf(right));
    }

    /**
     * Numeric comparison through BigDecimal, so mixed types such as Integer and Long, or numeric
     * text, compare by value.
     */
    private static boolean gt(Object left, Object right) {
        return toBigDecimal(left).compareTo(toBigDecimal(right)) > 0;
    }

    /**
     * Non-numbers are parsed as decimal text and truncated, e.g. "12.7" gives 12; null becomes
     * "null" and throws NumberFormatException.
     */
    private static int asInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        return new BigDecimal(String.valueOf(value)).intValue();
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        // Building from toString keeps a double such as 0.1 as 0.1 instead of its exact binary
        // expansion.
        if (value instanceof Number) return new BigDecimal(((Number) value).toString());
        return new BigDecimal(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        // Non-map values give null, so callers can test the result instead of catching a cast
        // failure.
        if (value instanceof Map<?, ?>) return (Map<String, Object>) value;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object getProperty(Object target, String name) {
        if (target == null) return null;
        if (target instanceof Map<?, ?>) return ((Map<Object, Object>) target).get(name);
        if (target instanceof EntityValue) return ((EntityValue) target).get(name);
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = findMethod(target.getClass(), "get" + cap, 0);
        if (getter == null) getter = findMethod(target.getClass(), "is" + cap, 0);
        if (getter != null) return invokeMethod(getter, target);
        Field field = findField(target.getClass(), name);
        if (field != null) {
            try {
                // Access checks are turned off so private fields can also be read.
                field.setAccessible(true);
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private static Object invoke(Object target, String name, Object... args) {
        if (target == null) return null;
        // Methods are matched by name and argument count only, and a missing match throws instead
        // of returning null.
        Method method = findMethod(target.getClass(), name, args.length);
        if (method == null) throw new RuntimeException("No signature of method: " + target.getClass().getName() + "." + name);
        return invokeMethod(method, target, args);
    }

    private static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            Class<?>[] types = method.getParameterTypes();
            Object[] coerced = args;
            // Arguments are coerced only when the counts line up, so a varargs method gets the raw
            // array.
            if (types.length == args.length) {
                coerced = new Object[args.length];
                for (int i = 0; i < args.length; i++) coerced[i] = coerce(args[i], types[i]);
            }
            return method.invoke(target, coerced);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            if (cause instanceof IOException) throw new RuntimeException(cause);
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object coerce(Object value, Class<?> type) {
        // Null for a primitive parameter becomes that type's zero, because reflection cannot pass
        // null there.
        if (value == null) return type.isPrimitive() ? defaultPrimitive(type) : null;
        if (type.isInstance(value)) return value;
        // Narrows or widens numbers to int or long, e.g. a Long 5 for an int parameter becomes 5;
        // other mismatches pass through and are left to Method.invoke to reject.
        if ((type == int.class || type == Integer.class) && value instanceof Number) return ((Number) value).intValue();
        if ((type == long.class || type == Long.class) && value instanceof Number) return ((Number) value).longValue();
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) return value;
        if (type == String.class) return String.valueOf(value);
        return value;
    }

    private static Object defaultPrimitive(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0D;
        if (type == float.class) return 0F;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return '\0';
        return null;
    }

    private static Method findMethod(Class<?> type, String name, int argc) {
        // Walks the class chain and, at each level, its interfaces recursively, returning the
        // first method whose name and parameter count match without looking at parameter types.
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            for (Method method : cur.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argc) return method;
            }
            for (Class<?> it : cur.getInterfaces()) {
                Method found = findMethod(it, name, argc);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks superclasses until a field with the name is declared, so inherited private fields are
     * found too; interfaces are not searched.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cur = type;
        while (cur != null) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignore) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }
}
