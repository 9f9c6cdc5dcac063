/*
 * Serves paged, read-only listings of products, facilities and product stores. Each public method
 * passes the shared query routine four things: an entity name, the fields a keyword may match, a
 * lambda that adds exact-match filters, and a row mapper. query builds and runs the find with
 * authorization turned off, pages it through CommercialListQuerySupport, maps each row, and wraps
 * the rows with paging metadata. Product rows also trigger their own lookups of categories,
 * features and prices, so one product page costs several extra finds per row. Each call gets its
 * own execution context and destroys it in finally.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommercialMasterDataService {
    private static final Logger logger = LoggerFactory.getLogger(CommercialMasterDataService.class);
    /**
     * Source of a fresh ExecutionContext for every query call; that context is always destroyed
     * before query returns.
     */
    private final ExecutionContextFactory ecf;

    public CommercialMasterDataService(ExecutionContextFactory ecf) { this.ecf = ecf; }

    /**
     * Null or blank type and status arguments add no condition, so passing nulls pages through
     * every product; the keyword is matched against productId, pseudoId, productName and
     * description.
     */
    public Map<String, Object> listProducts(int pageIndex, int pageSize, String productTypeEnumId, String statusId, String searchKeyword) {
        return query("mantle.product.Product", pageIndex, pageSize, searchKeyword, new String[] { "productId", "pseudoId", "productName", "description" },
                f -> { condition(f, "productTypeEnumId", productTypeEnumId); condition(f, "statusId", statusId); }, this::productRow);
    }

    /**
     * Same contract as listProducts, with the facility type enumeration as the type filter and
     * facility id, pseudo id, name and description as keyword fields.
     */
    public Map<String, Object> listFacilities(int pageIndex, int pageSize, String facilityTypeEnumId, String statusId, String searchKeyword) {
        return query("mantle.facility.Facility", pageIndex, pageSize, searchKeyword, new String[] { "facilityId", "pseudoId", "facilityName", "description" },
                f -> { condition(f, "facilityTypeEnumId", facilityTypeEnumId); condition(f, "statusId", statusId); }, this::facilityRow);
    }

    /**
     * All three filters are exact matches on the trimmed argument; the keyword is matched against
     * store id, name and domain.
     */
    public Map<String, Object> listProductStores(int pageIndex, int pageSize, String organizationPartyId, String inventoryFacilityId, String requireInventory, String searchKeyword) {
        return query("mantle.product.store.ProductStore", pageIndex, pageSize, searchKeyword, new String[] { "productStoreId", "storeName", "storeDomain" },
                f -> { condition(f, "organizationPartyId", organizationPartyId); condition(f, "inventoryFacilityId", inventoryFacilityId); condition(f, "requireInventory", requireInventory); }, this::productStoreRow);
    }

    /**
     * Shared path for all three listings; on any exception it logs and returns an error map
     * instead of throwing, so callers must check the "error" key.
     */
    private Map<String, Object> query(String entityName, int pageIndex, int pageSize, String searchKeyword, String[] keywordFields, QueryConfigurer configurer, RowMapper mapper) {
        // disableAuthz reports whether authorization was already off; finally re-enables it only
        // when this call switched it off, so an outer caller that disabled it keeps it disabled.
        ExecutionContext ec = ecf.getExecutionContext(); boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Both the configurer's filters and the keyword condition must be on the finder before
            // execute runs it.
            EntityFind finder = ec.getEntity().find(entityName); configurer.configure(finder); CommercialListQuerySupport.addContainsAny(ec, finder, searchKeyword, keywordFields);
            CommercialListQuerySupport.Page page = CommercialListQuerySupport.execute(finder, pageIndex, pageSize);
            // The mapper receives the same context, so its per-row lookups also run with
            // authorization off and before the context is destroyed.
            List<Map<String, Object>> rows = new ArrayList<>(); for (EntityValue value : page.rows()) rows.add(mapper.map(ec, value));
            Map<String, Object> result = new LinkedHashMap<>(); result.put("data", rows); result.put("pageIndex", page.pageIndex()); result.put("pageSize", page.pageSize());
            // readOnly is always true on success, and authority echoes the entity that was
            // queried.
            result.put("totalCount", page.totalCount()); result.put("totalPages", page.totalPages()); result.put("readOnly", true); result.put("authority", entityName); return result;
        } catch (Exception e) { logger.error("Failed to read commercial master data from {}", entityName, e); return Map.of("error", true, "errorCode", "INTERNAL_ERROR", "errorMessage", "Failed to read commercial master data: " + e.getMessage()); }
        finally { if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    /**
     * productId is read once and drives the category, feature and price lookups; a blank or
     * unknown type or status yields an empty description, not an error.
     */
    private Map<String, Object> productRow(ExecutionContext ec, EntityValue product) {
        String productId = string(product.getNoCheckSimple("productId")); Map<String, Object> row = copy(product, "productId", "pseudoId", "productName", "description", "productTypeEnumId", "productClassEnumId", "assetTypeEnumId", "statusId", "ownerPartyId", "requireInventory", "returnable");
        row.put("productTypeDescription", enumerationDescription(ec, string(row.get("productTypeEnumId")))); row.put("statusDescription", statusDescription(ec, string(row.get("statusId"))));
        row.put("categories", productCategories(ec, productId)); row.put("features", productFeatures(ec, productId)); row.put("prices", productPrices(ec, productId)); return row;
    }

    /**
     * Copies facility fields and resolves type and status descriptions; there are no child
     * lookups, so a facility row costs two extra finds at most.
     */
    private Map<String, Object> facilityRow(ExecutionContext ec, EntityValue facility) {
        Map<String, Object> row = copy(facility, "facilityId", "pseudoId", "facilityName", "description", "facilityTypeEnumId", "parentFacilityId", "statusId", "ownerPartyId", "facilitySize", "facilitySizeUomId", "defaultDaysToShip");
        row.put("facilityTypeDescription", enumerationDescription(ec, string(row.get("facilityTypeEnumId")))); row.put("statusDescription", statusDescription(ec, string(row.get("statusId")))); return row;
    }

    /**
     * Three separate enumeration lookups; each blank id short-circuits to "" without a find.
     */
    private Map<String, Object> productStoreRow(ExecutionContext ec, EntityValue store) {
        Map<String, Object> row = copy(store, "productStoreId", "storeName", "organizationPartyId", "inventoryFacilityId", "requireInventory", "reservationOrderEnumId", "reservationAutoEnumId", "defaultLocale", "defaultCurrencyUomId", "defaultSalesChannelEnumId", "storeDomain", "requireCustomerRole", "productDataDocumentId");
        row.put("reservationOrderDescription", enumerationDescription(ec, string(row.get("reservationOrderEnumId")))); row.put("reservationAutoDescription", enumerationDescription(ec, string(row.get("reservationAutoEnumId")))); row.put("salesChannelDescription", enumerationDescription(ec, string(row.get("defaultSalesChannelEnumId")))); return row;
    }

    private List<Map<String, Object>> productCategories(ExecutionContext ec, String productId) {
        // Keeps only memberships that pass active, then loads each category by id; categoryName
        // falls back to the category's description, and to "" when no category record exists.
        List<Map<String, Object>> result = new ArrayList<>(); for (EntityValue appl : active(ec.getEntity().find("mantle.product.category.ProductCategoryMember").condition("productId", productId).list())) { String id = string(appl.getNoCheckSimple("productCategoryId")); EntityValue category = ec.getEntity().find("mantle.product.category.ProductCategory").condition("productCategoryId", id).one(); result.add(Map.of("productCategoryId", id, "categoryName", category == null ? "" : value(category, "categoryName", "description"))); } return result;
    }
    private List<Map<String, Object>> productFeatures(ExecutionContext ec, String productId) {
        // Items are built in a LinkedHashMap because applTypeEnumId is put raw and may be null,
        // which Map.of would reject; description and feature type become "" when the feature
        // record is missing.
        List<Map<String, Object>> result = new ArrayList<>(); for (EntityValue appl : active(ec.getEntity().find("mantle.product.feature.ProductFeatureAppl").condition("productId", productId).list())) { String id = string(appl.getNoCheckSimple("productFeatureId")); EntityValue feature = ec.getEntity().find("mantle.product.feature.ProductFeature").condition("productFeatureId", id).one(); Map<String, Object> item = new LinkedHashMap<>(); item.put("productFeatureId", id); item.put("description", feature == null ? "" : string(feature.getNoCheckSimple("description"))); item.put("productFeatureTypeEnumId", feature == null ? "" : string(feature.getNoCheckSimple("productFeatureTypeEnumId"))); item.put("applTypeEnumId", appl.getNoCheckSimple("applTypeEnumId")); result.add(item); } return result;
    }
    private List<Map<String, Object>> productPrices(ExecutionContext ec, String productId) {
        // Only thruDate is checked by active, so a price whose fromDate lies in the future is
        // still listed; both description keys resolve to "" for blank or unknown ids.
        List<Map<String, Object>> result = new ArrayList<>(); for (EntityValue price : active(ec.getEntity().find("mantle.product.ProductPrice").condition("productId", productId).list())) { Map<String, Object> item = copy(price, "productPriceId", "productStoreId", "vendorPartyId", "customerPartyId", "priceTypeEnumId", "pricePurposeEnumId", "price", "priceUomId", "fromDate", "thruDate"); item.put("priceTypeDescription", enumerationDescription(ec, string(item.get("priceTypeEnumId")))); item.put("pricePurposeDescription", enumerationDescription(ec, string(item.get("pricePurposeEnumId")))); result.add(item); } return result;
    }

    /**
     * Removes entries in place and returns the same list. An entry is dropped only when its
     * thruDate is a Timestamp strictly before now; null thruDate means open-ended and is kept, and
     * a thruDate equal to now is kept as well.
     */
    private static EntityList active(EntityList values) { Timestamp now = new Timestamp(System.currentTimeMillis()); values.removeIf(value -> value.getNoCheckSimple("thruDate") instanceof Timestamp thru && thru.before(now)); return values; }
    /**
     * Keeps the given field order and stores null for fields the record lacks.
     */
    private static Map<String, Object> copy(EntityValue value, String... fields) { Map<String, Object> result = new LinkedHashMap<>(); for (String field : fields) result.put(field, value.getNoCheckSimple(field)); return result; }
    /**
     * Skips null or blank values, so an empty filter widens the search rather than matching empty
     * strings.
     */
    private static void condition(EntityFind finder, String field, String value) { if (value != null && !value.isBlank()) finder.condition(field, value.trim()); }
    /**
     * Returns "" for a blank id, a missing Enumeration record, or a null description.
     */
    private static String enumerationDescription(ExecutionContext ec, String enumId) { if (enumId == null || enumId.isBlank()) return ""; EntityValue value = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", enumId).one(); return value == null ? "" : string(value.getNoCheckSimple("description")); }
    private static String statusDescription(ExecutionContext ec, String statusId) { if (statusId == null || statusId.isBlank()) return ""; EntityValue value = ec.getEntity().find("cyrono.basic.StatusItem").condition("statusId", statusId).one(); return value == null ? "" : string(value.getNoCheckSimple("description")); }
    /**
     * Returns the first non-blank field after trimming; for example, a categoryName of "  " with a
     * description of "Tools" gives "Tools".
     */
    private static String value(EntityValue value, String... fields) { for (String field : fields) { String candidate = string(value.getNoCheckSimple(field)); if (!candidate.isBlank()) return candidate; } return ""; }
    /**
     * Turns null into "" so callers can use isBlank and string concatenation without null checks.
     */
    private static String string(Object value) { return value == null ? "" : String.valueOf(value).trim(); }

    /**
     * Adds entity-specific conditions to the finder before the keyword filter and paging are
     * applied.
     */
    @FunctionalInterface private interface QueryConfigurer { void configure(EntityFind finder); }
    /**
     * Turns one entity record into a response row and may run further finds through the given
     * context.
     */
    @FunctionalInterface private interface RowMapper { Map<String, Object> map(ExecutionContext ec, EntityValue value); }
}
