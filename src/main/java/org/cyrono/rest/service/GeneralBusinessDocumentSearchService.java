/*
 * Searches party business documents for the single registered profile "party-directory".
 * searchInContext checks the profile and bounds the paging. When the default Elastic client
 * reports a cluster location, it calls the Mantle party search service. Otherwise it materializes
 * the MantleParty DataDocument for at most 500 parties, caches the documents under a per-caller
 * scope, and filters, sorts and pages them in memory. Both paths reduce each document to a fixed
 * set of fields and attach party type and role type reference data. Materialization runs under
 * this instance's monitor, with the cache checked again once the lock is held.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.cache.Cache;

import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralBusinessDocumentSearchService {
    /**
     * This is the only profileId accepted, and it also prefixes every materialization cache key.
     */
    public static final String PARTY_DIRECTORY_PROFILE = "party-directory";
    private static final String PARTY_DATA_DOCUMENT_ID = "MantleParty";
    private static final String PARTY_ENTITY = "mantle.party.Party";
    private static final String PARTY_SERVICE_PATH = "mantle.party.PartyServices";
    /**
     * Entries in this cache are keyed by the profile, a "|", and the caller's cache scope.
     */
    private static final String MATERIALIZED_DOCUMENT_CACHE =
        "magicball.general.registered-document.materialized";
    /**
     * This is the most parties that can be materialized in memory. Any more returns
     * SEARCH_RUNTIME_REQUIRED.
     */
    private static final int MATERIALIZATION_SCAN_LIMIT = 500;
    private static final Logger logger =
        LoggerFactory.getLogger(GeneralBusinessDocumentSearchService.class);
    private final ExecutionContextFactory ecf;

    public GeneralBusinessDocumentSearchService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * This method creates its own execution context and destroys it in the finally block, even
     * when the search throws. The cache scope is "user:" followed by the user's id.
     */
    public Map<String, Object> search(String profileId, String searchKeyword, String partyTypeEnumId,
                                      String disabled, String roleTypeId, int pageIndex, int pageSize) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            return searchInContext(ec, profileId, searchKeyword, partyTypeEnumId, disabled, roleTypeId,
                pageIndex, pageSize, "user:" + text(ec.getUser().getUserId()));
        } finally {
            ec.destroy();
        }
    }

    /**
     * The caller owns the context's lifecycle here. A null context gives scope "user:", and the
     * overload below then returns INTERNAL_ERROR.
     */
    public Map<String, Object> searchInContext(ExecutionContext ec, String profileId, String searchKeyword,
                                               String partyTypeEnumId, String disabled, String roleTypeId,
                                               int pageIndex, int pageSize) {
        return searchInContext(ec, profileId, searchKeyword, partyTypeEnumId, disabled, roleTypeId,
            pageIndex, pageSize, "user:" + text(ec == null ? null : ec.getUser().getUserId()));
    }

    /**
     * Callers that pass the same cacheScope share one cached materialization.
     */
    public Map<String, Object> searchInContext(ExecutionContext ec, String profileId, String searchKeyword,
                                               String partyTypeEnumId, String disabled, String roleTypeId,
                                               int pageIndex, int pageSize, String cacheScope) {
        if (ec == null) return errorResult("INTERNAL_ERROR", "Cyrono execution context is required");
        if (!PARTY_DIRECTORY_PROFILE.equals(text(profileId))) {
            return errorResult("PROFILE_NOT_REGISTERED", "Business document profile is not registered");
        }
        // These are the same bounds serviceParameters applies, so both paths page the same way.
        int boundedPageIndex = Math.max(0, pageIndex);
        int boundedPageSize = Math.max(1, Math.min(100, pageSize));
        try {
            // Without a configured search cluster, fall back to materializing the DataDocument in memory
            if (!hasManagedSearchRuntime(ec)) {
                return withReferenceData(ec, searchMaterializedDataDocument(ec, searchKeyword, partyTypeEnumId,
                    disabled, roleTypeId, boundedPageIndex, boundedPageSize, cacheScope));
            }
            Map<String, Object> parameters = serviceParameters(searchKeyword, partyTypeEnumId, disabled,
                roleTypeId, boundedPageIndex, boundedPageSize);
            // The service is called synchronously with the already bounded paging.
            Map<String, Object> serviceResult = ec.getService()
                .sync().name(PARTY_SERVICE_PATH, "search", "Party").parameters(parameters).call();
            // A null result counts as a failure. So does an error message on the context, even
            // when a result map came back.
            if (serviceResult == null || ec.getMessage().hasError()) {
                return errorResult("UPSTREAM_FAILURE", "Mantle registered business document search failed");
            }
            return withReferenceData(ec, sanitize(serviceResult, boundedPageIndex, boundedPageSize));
        } catch (Exception error) {
            logger.error("Failed to search governed Mantle business documents", error);
            return errorResult("UPSTREAM_FAILURE", "Registered business document search is unavailable");
        }
    }

    /**
     * The index path is used only when a default client exists and has a non-blank cluster
     * location. Any exception while checking means the in-memory fallback is used.
     */
    private static boolean hasManagedSearchRuntime(ExecutionContext ec) {
        try {
            ElasticFacade.ElasticClient client = ec.getElastic() == null ? null : ec.getElastic().getDefault();
            return client != null && !text(client.getClusterLocation()).isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    private Map<String, Object> searchMaterializedDataDocument(ExecutionContext ec, String searchKeyword,
                                                               String partyTypeEnumId, String disabled,
                                                               String roleTypeId, int pageIndex,
                                                               int pageSize, String cacheScope) {
        // This first cache read takes no lock, so cache hits never wait on a materialization in
        // progress.
        List<Map<String, Object>> cachedDocuments = cachedMaterializedDocuments(ec, cacheScope);
        if (cachedDocuments != null) {
            return materializedResult(cachedDocuments, searchKeyword, partyTypeEnumId, disabled,
                roleTypeId, pageIndex, pageSize);
        }
        // The lock is on this instance, so one materialization runs at a time for all scopes
        // served by the same object.
        synchronized (this) {
            // Re-check the cache so only one caller materializes the documents
            cachedDocuments = cachedMaterializedDocuments(ec, cacheScope);
            if (cachedDocuments != null) {
                return materializedResult(cachedDocuments, searchKeyword, partyTypeEnumId, disabled,
                    roleTypeId, pageIndex, pageSize);
            }
            // One row past the limit tells whether the limit is exceeded
            EntityList identities = ec.getEntity().find(PARTY_ENTITY)
                .selectField("partyId")
                .orderBy("partyId")
                .limit(MATERIALIZATION_SCAN_LIMIT + 1)
                .list();
            // For example, 501 fetched ids fails here, while exactly 500 goes ahead.
            if (identities.size() > MATERIALIZATION_SCAN_LIMIT) {
                return errorResult("SEARCH_RUNTIME_REQUIRED",
                    "Registered DataDocument materialization exceeds the governed scan limit");
            }
            // Blank party ids are dropped before building the IN condition.
            List<String> partyIds = new ArrayList<>();
            for (EntityValue identity : identities) {
                String partyId = text(identity.get("partyId"));
                if (!partyId.isEmpty()) partyIds.add(partyId);
            }
            // When there are no parties, an empty result is returned and nothing is cached, so the
            // next call queries again.
            if (partyIds.isEmpty()) {
                return materializedResult(List.of(), searchKeyword, partyTypeEnumId, disabled,
                    roleTypeId, pageIndex, pageSize);
            }
            // The IN condition limits the DataDocument to the ids scanned above.
            EntityCondition boundedIdentityCondition = ec.getEntity()
                .getConditionFactory().makeCondition("partyId", EntityCondition.ComparisonOperator.IN, partyIds);
            List<Map<String, Object>> typedDocuments =
                materializeDocuments(ec, boundedIdentityCondition);
            // Retry once when existing parties yielded no documents
            if (typedDocuments.isEmpty()) {
                typedDocuments = materializeDocuments(ec, boundedIdentityCondition);
            }
            // If the retry also returns nothing, an error is returned and the cache is left empty.
            if (typedDocuments.isEmpty()) {
                return errorResult("UPSTREAM_FAILURE",
                    "Registered DataDocument materialization returned no documents for existing parties");
            }
            // A failed cache write is only logged, and the freshly materialized documents are
            // still used for this response.
            cacheMaterializedDocuments(ec, cacheScope, typedDocuments);
            return materializedResult(typedDocuments, searchKeyword, partyTypeEnumId, disabled,
                roleTypeId, pageIndex, pageSize);
        }
    }

    /**
     * Raw maps from the entity layer are cast without checking their element types. A null list
     * becomes an empty list.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> materializeDocuments(
            ExecutionContext ec, EntityCondition boundedIdentityCondition) {
        ArrayList<Map> documents = ec.getEntity().getDataDocuments(
            PARTY_DATA_DOCUMENT_ID, boundedIdentityCondition, null, null);
        List<Map<String, Object>> typedDocuments = new ArrayList<>();
        if (documents != null) {
            for (Map document : documents) typedDocuments.add((Map<String, Object>) document);
        }
        return typedDocuments;
    }

    /**
     * Only a List value counts as a hit; its elements are not checked. A missing value, any other
     * type, or an exception returns null, which leads to a new materialization.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> cachedMaterializedDocuments(
            ExecutionContext ec, String cacheScope) {
        try {
            Object cached = ec.getCache().getCache(MATERIALIZED_DOCUMENT_CACHE)
                .get(materializationCacheKey(cacheScope));
            logger.debug("Registered DataDocument materialization cache {}",
                cached instanceof List ? "hit" : "miss");
            return cached instanceof List<?> list ? (List<Map<String, Object>>) list : null;
        } catch (Exception error) {
            logger.warn("Registered DataDocument materialization cache read failed", error);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void cacheMaterializedDocuments(
            ExecutionContext ec, String cacheScope, List<Map<String, Object>> documents) {
        try {
            Cache cache = ec.getCache().getCache(MATERIALIZED_DOCUMENT_CACHE);
            // A copy of the list is stored so that later changes to the caller's list do not alter
            // the cached entry. The document maps themselves are shared.
            cache.put(materializationCacheKey(cacheScope), new ArrayList<>(documents));
            logger.debug("Registered DataDocument materialization cache stored {} documents",
                documents.size());
        } catch (Exception error) {
            logger.warn("Registered DataDocument materialization cache write failed", error);
        }
    }

    /**
     * For example, scope "user:abc" gives the key "party-directory|user:abc".
     */
    private static String materializationCacheKey(String cacheScope) {
        return PARTY_DIRECTORY_PROFILE + "|" + text(cacheScope);
    }

    /**
     * Filters apply in this order: type, disabled, role, keyword. Each one applies only when its
     * value is non-empty. The disabled flag is compared after both sides go through indicator, so
     * "true" matches "Y".
     */
    static Map<String, Object> materializedResult(List<Map<String, Object>> documents, String searchKeyword,
                                                  String partyTypeEnumId, String disabled,
                                                  String roleTypeId, int pageIndex, int pageSize) {
        String keyword = text(searchKeyword).toLowerCase(Locale.ROOT);
        String requiredType = text(partyTypeEnumId);
        String requiredDisabled = indicator(disabled);
        String requiredRole = text(roleTypeId);
        List<Map<String, Object>> matched = new ArrayList<>();
        for (Map<String, Object> document : documents) {
            if (!requiredType.isEmpty() && !requiredType.equals(text(document.get("partyTypeEnumId")))) continue;
            if (!requiredDisabled.isEmpty() && !requiredDisabled.equals(indicator(document.get("disabled")))) continue;
            // A role matches when any map in the document's roles list has an equal roleTypeId.
            if (!requiredRole.isEmpty() && !containsNestedValue(document.get("roles"), "roleTypeId", requiredRole)) continue;
            if (!keyword.isEmpty() && !matchesKeyword(document, keyword)) continue;
            Map<String, Object> sanitized = sanitizedDocument(document);
            // Documents without a partyId are dropped after filtering, so totalCount counts only
            // rows that are returned.
            if (sanitized != null) matched.add(sanitized);
        }
        // Rows sort by display name ignoring case, with partyId breaking ties so the order is
        // stable.
        matched.sort(Comparator.comparing((Map<String, Object> row) -> text(row.get("displayName")),
            String.CASE_INSENSITIVE_ORDER).thenComparing(row -> text(row.get("partyId"))));
        int totalCount = matched.size();
        // pageSize is expected to be at least 1, as the caller bounds it. For example, 23 matches
        // with page 2 of size 10 returns rows 20 to 22.
        int fromIndex = Math.min(totalCount, Math.max(0, pageIndex) * pageSize);
        int toIndex = Math.min(totalCount, fromIndex + pageSize);
        LinkedHashMap<String, Object> result = baseResult(new ArrayList<>(matched.subList(fromIndex, toIndex)),
            totalCount, pageIndex, pageSize);
        result.put("executionMode", "registered-data-document-materialization");
        result.put("indexBacked", false);
        result.put("degraded", true);
        result.put("degradationReason", "managed-search-runtime-not-configured");
        result.put("scanLimit", MATERIALIZATION_SCAN_LIMIT);
        return result;
    }

    /**
     * The index path reports the upstream count and paging. It falls back to the local row count
     * or the requested paging when those are missing or not numeric; a string "42" is parsed to
     * 42.
     */
    static Map<String, Object> sanitize(Map<String, Object> source, int pageIndex, int pageSize) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // A documentList that is not Iterable gives no rows, and entries that are not maps are
        // skipped.
        Object documents = source.get("documentList");
        if (documents instanceof Iterable<?> iterable) {
            for (Object raw : iterable) {
                if (!(raw instanceof Map<?, ?> document)) continue;
                Map<String, Object> row = sanitizedDocument(document);
                if (row != null) rows.add(row);
            }
        }
        LinkedHashMap<String, Object> result = baseResult(rows,
            integer(source.get("documentListCount"), rows.size()),
            integer(source.get("documentListPageIndex"), pageIndex),
            integer(source.get("documentListPageSize"), pageSize));
        result.put("executionMode", "registered-data-document-index-search");
        result.put("indexBacked", true);
        result.put("degraded", false);
        return result;
    }

    /**
     * Holds the fields shared by both execution modes. Callers add the mode-specific keys to the
     * returned map.
     */
    private static LinkedHashMap<String, Object> baseResult(List<Map<String, Object>> rows,
                                                            int totalCount, int pageIndex, int pageSize) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("data", rows);
        result.put("totalCount", totalCount);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("profileId", PARTY_DIRECTORY_PROFILE);
        result.put("dataDocumentId", PARTY_DATA_DOCUMENT_ID);
        result.put("authorityService", PARTY_SERVICE_PATH + ".search#Party");
        result.put("readOnly", true);
        return result;
    }

    /**
     * Error results pass through unchanged. Other results are copied, and reference data is added
     * to the copy.
     */
    private static Map<String, Object> withReferenceData(ExecutionContext ec, Map<String, Object> result) {
        if (Boolean.TRUE.equals(result.get("error"))) return result;
        LinkedHashMap<String, Object> enriched = new LinkedHashMap<>(result);
        enriched.put("referenceData", Map.of(
            "partyTypeEnumId", CyronoReferenceDataSupport.responseField(
                CyronoReferenceDataSupport.loadEnumerations(ec, "PartyType")),
            "roleTypeId", CyronoReferenceDataSupport.responseField(
                CyronoReferenceDataSupport.loadPartyRoleTypes(ec))));
        return enriched;
    }

    /**
     * Only the listed fields are copied and every other document field is dropped. A blank partyId
     * returns null, and callers skip such documents.
     */
    private static Map<String, Object> sanitizedDocument(Map<?, ?> document) {
        String partyId = text(document.get("partyId"));
        if (partyId.isEmpty()) return null;
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("partyId", partyId);
        row.put("pseudoId", text(document.get("pseudoId")));
        row.put("displayName", displayName(document));
        row.put("partyTypeEnumId", text(document.get("partyTypeEnumId")));
        // The document's "type" value is returned under the key typeDescription.
        row.put("typeDescription", text(document.get("type")));
        row.put("disabled", indicator(document.get("disabled")));
        row.put("customerStatusId", text(document.get("customerStatusId")));
        return row;
    }

    /**
     * The keyword is already lower-cased by the caller. Each of the six name and id fields is
     * lower-cased and checked for the keyword as a substring.
     */
    private static boolean matchesKeyword(Map<?, ?> document, String keyword) {
        return List.of("combinedName", "organizationName", "firstName", "lastName", "pseudoId", "partyId")
            .stream().map(field -> text(document.get(field)).toLowerCase(Locale.ROOT))
            .anyMatch(value -> value.contains(keyword));
    }

    /**
     * A value that is not Iterable, such as a missing roles entry, never matches.
     */
    private static boolean containsNestedValue(Object value, String field, String expected) {
        if (!(value instanceof Iterable<?> iterable)) return false;
        for (Object item : iterable) {
            if (item instanceof Map<?, ?> map && expected.equals(text(map.get(field)))) return true;
        }
        return false;
    }

    /**
     * anyField is always sent, even when empty. Blank type, disabled and role filters are left out
     * of the map entirely.
     */
    static Map<String, Object> serviceParameters(String searchKeyword, String partyTypeEnumId,
                                                 String disabled, String roleTypeId,
                                                 int pageIndex, int pageSize) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("searchPartyIndexName", "mantle_party");
        parameters.put("searchPartyDocType", PARTY_DATA_DOCUMENT_ID);
        parameters.put("anyField", text(searchKeyword));
        putText(parameters, "partyTypeEnumId", partyTypeEnumId);
        putText(parameters, "disabled", disabled);
        putText(parameters, "roleTypeId", roleTypeId);
        parameters.put("pageIndex", Math.max(0, pageIndex));
        parameters.put("pageSize", Math.max(1, Math.min(100, pageSize)));
        parameters.put("pageNoLimit", false);
        return parameters;
    }

    /**
     * For example, with no combinedName or organizationName, pseudoId becomes the display name,
     * and partyId is used last.
     */
    private static String displayName(Map<?, ?> document) {
        for (String field : List.of("combinedName", "organizationName", "pseudoId", "partyId")) {
            String value = text(document.get(field));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private static void putText(Map<String, Object> target, String key, Object value) {
        String normalized = text(value);
        if (!normalized.isEmpty()) target.put(key, normalized);
    }

    /**
     * Numbers are truncated by intValue, and other values are parsed after trimming. Null or
     * non-numeric text raises NumberFormatException and returns the fallback.
     */
    private static int integer(Object value, int fallback) {
        if (value instanceof Number number) return number.intValue();
        try { return Integer.parseInt(text(value)); } catch (NumberFormatException ignored) { return fallback; }
    }

    private static Map<String, Object> errorResult(String code, String message) {
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    // Normalizes boolean-like values to Y/N; anything else is returned as is
    private static String indicator(Object value) {
        // Trimming first means " y " becomes "Y".
        String normalized = text(value);
        if ("true".equalsIgnoreCase(normalized) || "Y".equalsIgnoreCase(normalized)) return "Y";
        if ("false".equalsIgnoreCase(normalized) || "N".equalsIgnoreCase(normalized)) return "N";
        return normalized;
    }
}
