/*
 * Serves product reads and writes over the entity layer and returns every outcome as a plain map,
 * with failures shaped by errorResult instead of thrown. Each public method obtains an
 * ExecutionContext from the shared factory, turns authorization off, does its work and, in
 * finally, turns authorization back on when it was the one to turn it off, then destroys the
 * context. A product is stored as its core Product row, one profile row keyed by productId holding
 * planning and lifecycle fields, and a replaceable set of org dimension rows; the detail read
 * merges all three with prices, category memberships and identifications. Product creates, updates
 * and toggles save the core row first and then the profile through upsertProductProfile, which
 * keeps the profile lifecycle and the product statusId in step. Prices and category memberships
 * are closed by setting thruDate, and readers treat a row as active while that date is unset or
 * not yet past.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Product domain-layer service.
 * Provides CRUD for mantle.product.Product, toggle-status, price management,
 * category management, and identification management.
 *
 * Design notes:
 * - productId uses EntityValue.setSequencedIdPrimary().
 * - toggle-status: ProdActive <-> ProdInactive.
 * - Category deletion is a soft-delete that sets thruDate instead of removing the row.
 */
public class ProductService {

    private static final Logger logger = LoggerFactory.getLogger(ProductService.class);

    private static final String PRODUCT_ENTITY = "mantle.product.Product";
    private static final String PRODUCT_PROFILE_ENTITY = "cyrono.api.ProductMasterProfile";
    private static final String PRODUCT_ORG_DIMENSION_ENTITY = "cyrono.api.ProductOrgDimension";
    /**
     * Allowed profile lifecycle codes. normalizeLifecycleStatus trims and upper-cases input before
     * testing membership here, and anything outside this set is replaced by a caller-supplied
     * fallback; mapLifecycleToProductStatus then folds these five codes into the two product
     * statusIds.
     */
    private static final Set<String> LIFECYCLE_STATUS_SET =
            Set.of("ACTIVE", "RESTRICTED", "DISABLED", "SCRAPPED", "OBSOLETE");

    /**
     * Source of the ExecutionContext that each public method obtains at its start and destroys in
     * its finally block; the service holds no other mutable instance state.
     */
    private final ExecutionContextFactory ecf;

    /**
     * The factory is only stored here; no context is obtained until a public method runs.
     */
    public ProductService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * List products with pagination, optional type/status filters, and keyword search on productName.
     *
     * @param pageIndex    page number (0-based)
     * @param pageSize     page size
     * @param productType  optional productTypeEnumId filter
     * @param statusId     optional statusId filter
     * @param searchKeyword optional keyword to match against productName
     * @return map with data, pageIndex, pageSize, totalCount, totalPages
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> listProducts(int pageIndex, int pageSize,
                                             String productType, String statusId, String searchKeyword) {
        // Everything below runs with authorization turned off. The finally block is what restores
        // it and destroys the context, so early returns and caught exceptions still clean up.
        ExecutionContext ec = ecf.getExecutionContext();
        // The returned flag decides cleanup: enableAuthz is called in finally only when
        // disableAuthz returned false, so authorization that was already off when the call began
        // is left off.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Type and status become equality conditions in the query, and blank strings are
            // treated like null so an empty query parameter does not filter on an empty value.
            EntityFind finder = ec.getEntity().find(PRODUCT_ENTITY);
            if (productType != null && !productType.isEmpty()) {
                finder.condition("productTypeEnumId", productType);
            }
            if (statusId != null && !statusId.isEmpty()) {
                finder.condition("statusId", statusId);
            }

            // Fetch all matching records then apply keyword filter in-memory
            EntityList allProducts = finder.list();

            // Every matching product is mapped and tested here, so totalCount reflects the keyword
            // filter, but the whole filtered set is built in memory on each page request before
            // any paging is applied.
            ArrayList<Map<String, Object>> filteredProducts = new ArrayList<>();
            for (EntityValue ev : allProducts) {
                HashMap<String, Object> productMap = new HashMap<>();
                String currentProductId = (String) ev.getNoCheckSimple("productId");
                productMap.put("productId", currentProductId);
                productMap.put("pseudoId", ev.getNoCheckSimple("pseudoId"));
                String productName = (String) ev.getNoCheckSimple("productName");
                productMap.put("productName", productName);
                productMap.put("productTypeEnumId", ev.getNoCheckSimple("productTypeEnumId"));
                productMap.put("statusId", ev.getNoCheckSimple("statusId"));
                productMap.put("amountUomId", ev.getNoCheckSimple("amountUomId"));

                // The profile lookup runs before the keyword test, so each row returned by the
                // query costs one profile query whether or not it survives the filter; with no
                // profile row, materialCode is null and lifecycleStatus is ACTIVE.
                Map<String, Object> profile = loadProductProfile(ec, currentProductId);
                productMap.put("materialCode", profile.get("materialCode"));
                productMap.put("lifecycleStatus", profile.get("lifecycleStatus"));

                // Apply keyword filter on productName
                if (searchKeyword != null && !searchKeyword.isEmpty()) {
                    // The match is a case-insensitive substring test using the default locale, and
                    // a product with no name is dropped whenever a keyword is given. Example:
                    // keyword "Bolt" keeps "M6 bolt kit" but drops a product whose name is null.
                    if (productName == null || !productName.toLowerCase().contains(searchKeyword.toLowerCase())) {
                        continue;
                    }
                }
                filteredProducts.add(productMap);
            }

            // Example: 23 matches with pageSize 10 give totalPages 3; pageIndex 2 gives offset 20
            // and end 23, so three rows; pageIndex 3 gives offset 30, past the end, so an empty
            // list. A negative pageIndex makes subList throw, which the catch turns into
            // INTERNAL_ERROR.
            int totalCount = filteredProducts.size();
            // With pageSize 0 the double division gives NaN for zero matches, cast to totalPages
            // 0, or infinity otherwise, cast to Integer.MAX_VALUE; offset and end are then both 0,
            // so the page is empty.
            int totalPages = (int) Math.ceil((double) totalCount / pageSize);
            int offset = pageIndex * pageSize;
            int end = Math.min(offset + pageSize, totalCount);
            // subList is a view backed by filteredProducts rather than a copy; the backing list is
            // local to this call, so nothing else changes it after the result is returned.
            List<Map<String, Object>> pageData = offset >= totalCount ?
                    new ArrayList<>() : filteredProducts.subList(offset, end);

            // Success maps carry no error key; failure maps from errorResult carry error=true,
            // which is the only marker that separates the two shapes.
            HashMap<String, Object> result = new HashMap<>();
            result.put("data", pageData);
            result.put("pageIndex", pageIndex);
            result.put("pageSize", pageSize);
            result.put("totalCount", totalCount);
            result.put("totalPages", totalPages);
            return result;
        } catch (Exception e) {
            logger.error("Error listing products", e);
            // Any failure, including one thrown from a helper, is logged and returned as an
            // INTERNAL_ERROR map carrying the exception message instead of propagating.
            return errorResult("INTERNAL_ERROR", "Failed to list products: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // destroy runs after authorization is restored and on every exit path, including early
            // returns from inside the try.
            ec.destroy();
        }
    }

    /**
     * Get product detail including active prices, categories, and identifications.
     *
     * @param productId product ID
     * @return map with product detail plus prices, categories, identifications
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getProductDetail(String productId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A null from one() is treated as a missing product and answered with
            // RESOURCE_NOT_FOUND before any profile or sub-resource is read.
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY)
                    .condition("productId", productId).one();
            if (product == null) {
                logger.info("Product not found: {}", productId);
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            HashMap<String, Object> result = new HashMap<>();
            // The requested productId is echoed rather than read back from the row; the remaining
            // fields are copied as stored, nulls included.
            result.put("productId", productId);
            result.put("pseudoId", product.getNoCheckSimple("pseudoId"));
            result.put("productName", product.getNoCheckSimple("productName"));
            result.put("productTypeEnumId", product.getNoCheckSimple("productTypeEnumId"));
            result.put("statusId", product.getNoCheckSimple("statusId"));
            result.put("description", product.getNoCheckSimple("description"));
            result.put("comments", product.getNoCheckSimple("comments"));
            result.put("amountUomId", product.getNoCheckSimple("amountUomId"));
            result.put("salesIntroductionDate", product.getNoCheckSimple("salesIntroductionDate"));
            result.put("salesDiscontinuationDate", product.getNoCheckSimple("salesDiscontinuationDate"));
            result.put("ownerPartyId", product.getNoCheckSimple("ownerPartyId"));

            // Every profile key appears in the result, filled with defaults when no profile row
            // exists or its read fails, because loadProductProfile logs and swallows lookup
            // errors.
            Map<String, Object> profile = loadProductProfile(ec, productId);
            result.put("materialCode", profile.get("materialCode"));
            result.put("lifecycleStatus", profile.get("lifecycleStatus"));
            result.put("mrpType", profile.get("mrpType"));
            result.put("planningStrategy", profile.get("planningStrategy"));
            result.put("lotSize", profile.get("lotSize"));
            result.put("safetyStock", profile.get("safetyStock"));
            result.put("leadTimeDays", profile.get("leadTimeDays"));
            result.put("lotPolicyEnumId", profile.get("lotPolicyEnumId"));
            result.put("serialPolicyEnumId", profile.get("serialPolicyEnumId"));
            result.put("viewAttributesJson", profile.get("viewAttributesJson"));
            result.put("customAttributesJson", profile.get("customAttributesJson"));
            result.put("customAttributeValidityJson", profile.get("customAttributeValidityJson"));
            result.put("defaultOrgPartyId", profile.get("defaultOrgPartyId"));
            result.put("defaultFacilityId", profile.get("defaultFacilityId"));
            result.put("defaultLocationSeqId", profile.get("defaultLocationSeqId"));
            // Org dimensions are listed without any date or status filter, so closed rows appear
            // too; a load failure shows up as an empty list, not as an error.
            result.put("orgDimensions", loadProductOrgDimensions(ec, productId));

            // Active prices only
            result.put("prices", getActivePrices(ec, productId));

            // Active categories only
            result.put("categories", getActiveCategories(ec, productId));

            // All identifications
            result.put("identifications", getIdentifications(ec, productId));

            // The price, category and identification helpers do not catch their own exceptions, so
            // a failure in any of them turns the whole detail call into INTERNAL_ERROR.
            return result;
        } catch (Exception e) {
            logger.error("Error getting product detail for {}", productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get product detail: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Create a new product. Validates required fields.
     *
     * @param data product data map (productName, productTypeEnumId required)
     * @return result map with productId on success, error info on failure
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createProduct(Map<String, Object> data) {
        // Validate required fields
        String productName = data != null ? (String) data.get("productName") : null;
        // Validation runs before a context is obtained. A null data map fails here, which is why
        // the later unguarded data.containsKey calls only ever see a non-null map; a non-String
        // productName fails the cast above with a ClassCastException that reaches the caller,
        // since no try block is active yet.
        if (productName == null || productName.trim().isEmpty()) {
            return errorResult("VALIDATION_ERROR", "productName is required");
        }
        String productTypeEnumId = data != null ? (String) data.get("productTypeEnumId") : null;
        if (productTypeEnumId == null || productTypeEnumId.trim().isEmpty()) {
            return errorResult("VALIDATION_ERROR", "productTypeEnumId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // An absent or unrecognized lifecycleStatus becomes ACTIVE. Example: " restricted"
            // becomes RESTRICTED and maps to ProdActive, while "obsolete" becomes OBSOLETE and
            // maps to ProdInactive.
            String lifecycleStatus = normalizeLifecycleStatus(data != null ? data.get("lifecycleStatus") : null, "ACTIVE");
            EntityValue product = ec.getEntity().makeValue(PRODUCT_ENTITY);
            product.set("productName", productName);
            product.set("productTypeEnumId", productTypeEnumId);
            product.set("statusId", mapLifecycleToProductStatus(lifecycleStatus));

            // Optional fields
            if (data.containsKey("description")) {
                product.set("description", data.get("description"));
            }
            if (data.containsKey("amountUomId")) {
                product.set("amountUomId", data.get("amountUomId"));
            }
            if (data.containsKey("ownerPartyId")) {
                product.set("ownerPartyId", data.get("ownerPartyId"));
            }

            // The primary key is generated before create(), and productId is read back afterwards
            // because the profile and dimension rows below are keyed by it.
            product.setSequencedIdPrimary();
            product.create();
            String productId = (String) product.getNoCheckSimple("productId");
            // Profile and dimensions are written only once the product row exists; if either
            // throws, the catch returns INTERNAL_ERROR even though create() above has already run
            // in this context.
            upsertProductProfile(ec, productId, data, lifecycleStatus);
            // When orgDimensions is absent or not a List, replaceProductOrgDimensions writes
            // nothing, so the new product starts with no dimension rows.
            replaceProductOrgDimensions(ec, productId, data != null ? data.get("orgDimensions") : null);
            logger.info("Created product: {}", productId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("productId", productId);
            return result;
        } catch (Exception e) {
            logger.error("Error creating product", e);
            return errorResult("INTERNAL_ERROR", "Failed to create product: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Update an existing product. Only allowed fields are updated.
     *
     * @param productId product ID
     * @param data      update data map
     * @return result map with success info, or error if not found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updateProduct(String productId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A null data map is first dereferenced after this lookup, inside the try, so for an
            // existing product it comes back as INTERNAL_ERROR rather than as a validation error.
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY)
                    .condition("productId", productId).one();
            if (product == null) {
                logger.info("Update failed: product not found - productId={}", productId);
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            // Update only allowed fields
            if (data.containsKey("productName")) {
                // A key present with a null value overwrites the field with null; keys not handled
                // in this block, such as productTypeEnumId or a raw statusId, are ignored.
                product.set("productName", data.get("productName"));
            }
            if (data.containsKey("description")) {
                product.set("description", data.get("description"));
            }
            if (data.containsKey("comments")) {
                product.set("comments", data.get("comments"));
            }
            if (data.containsKey("salesIntroductionDate")) {
                product.set("salesIntroductionDate", data.get("salesIntroductionDate"));
            }
            if (data.containsKey("salesDiscontinuationDate")) {
                product.set("salesDiscontinuationDate", data.get("salesDiscontinuationDate"));
            }
            if (data.containsKey("amountUomId")) {
                product.set("amountUomId", data.get("amountUomId"));
            }
            if (data.containsKey("ownerPartyId")) {
                product.set("ownerPartyId", data.get("ownerPartyId"));
            }
            // A null fallback means an absent or unrecognized lifecycleStatus leaves statusId
            // untouched instead of resetting it. Example: "retired" changes nothing, while
            // "Scrapped" sets statusId to ProdInactive.
            String lifecycleStatus = normalizeLifecycleStatus(data.get("lifecycleStatus"), null);
            if (lifecycleStatus != null) {
                product.set("statusId", mapLifecycleToProductStatus(lifecycleStatus));
            }

            // The same normalized lifecycle drives statusId above and the profile below. When it
            // is null, upsertProductProfile falls back to the profile's stored value, so the
            // profile lifecycle is kept as well.
            product.update();
            upsertProductProfile(ec, productId, data, lifecycleStatus);
            // Unlike createProduct, dimensions are touched only when the key is present. Sending
            // an empty list deletes every dimension row for the product, while a non-List value
            // leaves them as they are.
            if (data.containsKey("orgDimensions")) {
                replaceProductOrgDimensions(ec, productId, data.get("orgDimensions"));
            }
            logger.info("Updated product: {}", productId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("productId", productId);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating product {}", productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update product: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // ==================== Price sub-resource methods (inline) ====================

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getActivePrices(ExecutionContext ec, String productId) {
        // now is taken once so every row is judged against the same instant.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        ArrayList<Map<String, Object>> prices = new ArrayList<>();
        // Reads every price row for the product; only thruDate decides whether a row counts as
        // active, so a price whose fromDate lies in the future is still returned.
        EntityList priceList = ec.getEntity().find("mantle.product.ProductPrice")
                .condition("productId", productId).list();
        for (EntityValue price : priceList) {
            Object thruDate = price.getNoCheckSimple("thruDate");
            // Include if thruDate is null or in the future
            if (thruDate == null || !((Timestamp) thruDate).before(now)) {
                // A thruDate equal to now still counts as active, because only a strictly earlier
                // thruDate excludes the row. A stored value that is not a Timestamp fails the cast
                // and aborts the calling method; a price closed by deletePrice drops out once its
                // thruDate is in the past.
                HashMap<String, Object> priceMap = new HashMap<>();
                priceMap.put("productPriceId", price.getNoCheckSimple("productPriceId"));
                priceMap.put("priceTypeEnumId", price.getNoCheckSimple("priceTypeEnumId"));
                priceMap.put("pricePurposeEnumId", price.getNoCheckSimple("pricePurposeEnumId"));
                priceMap.put("price", price.getNoCheckSimple("price"));
                priceMap.put("priceUomId", price.getNoCheckSimple("priceUomId"));
                priceMap.put("fromDate", price.getNoCheckSimple("fromDate"));
                priceMap.put("thruDate", thruDate);
                priceMap.put("minQuantity", price.getNoCheckSimple("minQuantity"));
                prices.add(priceMap);
            }
        }
        return prices;
    }

    // ==================== Category sub-resource methods (inline) ====================

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getActiveCategories(ExecutionContext ec, String productId) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        ArrayList<Map<String, Object>> categories = new ArrayList<>();
        // Only membership rows are date-filtered, with the same inclusive rule as prices; fromDate
        // is not checked.
        EntityList memberList = ec.getEntity().find("mantle.product.category.ProductCategoryMember")
                .condition("productId", productId).list();
        for (EntityValue member : memberList) {
            Object thruDate = member.getNoCheckSimple("thruDate");
            // Include if thruDate is null or in the future
            if (thruDate == null || !((Timestamp) thruDate).before(now)) {
                String categoryId = (String) member.getNoCheckSimple("productCategoryId");
                HashMap<String, Object> catMap = new HashMap<>();
                catMap.put("productCategoryId", categoryId);
                catMap.put("fromDate", member.getNoCheckSimple("fromDate"));
                catMap.put("thruDate", thruDate);
                // Look up category name for display
                EntityValue category = ec.getEntity().find("mantle.product.category.ProductCategory")
                        .condition("productCategoryId", categoryId).one();
                // One category query runs for each active membership. A membership whose category
                // row cannot be found still appears, with categoryName null.
                catMap.put("categoryName", category != null ?
                        category.getNoCheckSimple("categoryName") : null);
                categories.add(catMap);
            }
        }
        return categories;
    }

    // ==================== Identification sub-resource methods (inline) ====================

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getIdentifications(ExecutionContext ec, String productId) {
        ArrayList<Map<String, Object>> identifications = new ArrayList<>();
        // All identification rows are returned with no date filter, since deleteIdentification
        // removes rows outright instead of closing them with a thruDate.
        EntityList idList = ec.getEntity().find("mantle.product.ProductIdentification")
                .condition("productId", productId).list();
        for (EntityValue id : idList) {
            HashMap<String, Object> idMap = new HashMap<>();
            idMap.put("productIdTypeEnumId", id.getNoCheckSimple("productIdTypeEnumId"));
            idMap.put("idValue", id.getNoCheckSimple("idValue"));
            identifications.add(idMap);
        }
        return identifications;
    }

    /**
     * Toggle product status between ProdActive and ProdInactive.
     * @param productId product ID
     * @return result map with the new statusId and lifecycleStatus, or error if not found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toggleStatus(String productId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY)
                    .condition("productId", productId).one();
            if (product == null) {
                logger.info("Toggle status failed: product not found - productId={}", productId);
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            // Any status other than ProdActive, including null or another custom code, becomes
            // ProdActive. Example: ProdInactive goes to ProdActive, and ProdActive goes to
            // ProdInactive.
            String currentStatus = (String) product.getNoCheckSimple("statusId");
            // Toggle: ProdActive <-> ProdInactive
            String newStatus;
            if ("ProdActive".equals(currentStatus)) {
                newStatus = "ProdInactive";
            } else {
                newStatus = "ProdActive";
            }
            product.set("statusId", newStatus);
            product.update();
            // The profile lifecycle is reset to ACTIVE or DISABLED to match the new statusId. A
            // product marked SCRAPPED or OBSOLETE therefore comes back as plain ACTIVE when
            // toggled on, and that code is not restored by toggling off again.
            String newLifecycleStatus = "ProdActive".equals(newStatus) ? "ACTIVE" : "DISABLED";
            // An empty map means only lifecycleStatus and updatedStamp change in the profile; a
            // product without a profile row gets one created here.
            upsertProductProfile(ec, productId, Collections.emptyMap(), newLifecycleStatus);
            logger.info("Product status toggled - productId={}, statusId={} -> {}", productId, currentStatus, newStatus);

            HashMap<String, Object> result = new HashMap<>();
            result.put("productId", productId);
            result.put("statusId", newStatus);
            result.put("lifecycleStatus", newLifecycleStatus);
            return result;
        } catch (Exception e) {
            logger.error("Error toggling status for product {}", productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to toggle status: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Add a price to a product.
     * @param productId product ID
     * @param data      price data (price, priceUomId required; priceTypeEnumId, pricePurposeEnumId, fromDate, minQuantity optional)
     * @return result map with productPriceId, or error if product not found or validation fails
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> addPrice(String productId, Map<String, Object> data) {
        // Validate required fields
        Object priceVal = data != null ? data.get("price") : null;
        // price may be any non-null object, and its type is left to the entity layer; a null data
        // map also fails here.
        if (priceVal == null) {
            return errorResult("VALIDATION_ERROR", "price is required");
        }
        // priceUomId is cast to String before any try block is active, so a non-String value
        // throws ClassCastException to the caller instead of returning an error map.
        String priceUomId = data != null ? (String) data.get("priceUomId") : null;
        if (priceUomId == null || priceUomId.trim().isEmpty()) {
            return errorResult("VALIDATION_ERROR", "priceUomId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Verify product exists
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY)
                    .condition("productId", productId).one();
            // Checking the product first answers an unknown productId with RESOURCE_NOT_FOUND
            // rather than attempting the insert.
            if (product == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            EntityValue price = ec.getEntity().makeValue("mantle.product.ProductPrice");
            price.set("productId", productId);
            // priceTypeEnumId is set even when absent, so it is stored as null; pricePurposeEnumId
            // and minQuantity below are set only when their keys are present.
            price.set("priceTypeEnumId", data.get("priceTypeEnumId"));
            price.set("price", priceVal);
            price.set("priceUomId", priceUomId);

            // fromDate: use provided value or current timestamp
            Object fromDate = data.get("fromDate");
            // A null or missing fromDate becomes the current time, so the new price counts as
            // active from the moment it is added.
            price.set("fromDate", fromDate != null ? fromDate : new Timestamp(System.currentTimeMillis()));

            // Optional fields
            if (data.containsKey("pricePurposeEnumId")) {
                price.set("pricePurposeEnumId", data.get("pricePurposeEnumId"));
            }
            if (data.containsKey("minQuantity")) {
                price.set("minQuantity", data.get("minQuantity"));
            }

            // productPriceId is generated here and read back after create(); it is the only value
            // in the success map.
            price.setSequencedIdPrimary();
            price.create();
            String productPriceId = (String) price.getNoCheckSimple("productPriceId");
            logger.info("Added price {} to product {}", productPriceId, productId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("productPriceId", productPriceId);
            return result;
        } catch (Exception e) {
            logger.error("Error adding price to product {}", productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add price: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Update a product price.
     * @param productId      product ID
     * @param productPriceId product price ID
     * @param data           price update data
     * @return result map with success info, or error if not found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updatePrice(String productId, String productPriceId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Matching on both productId and productPriceId means a price that belongs to another
            // product is reported as not found instead of being edited.
            EntityValue price = ec.getEntity().find("mantle.product.ProductPrice")
                    .condition("productId", productId)
                    .condition("productPriceId", productPriceId)
                    .one();
            if (price == null) {
                return errorResult("RESOURCE_NOT_FOUND", "ProductPrice not found: " + productPriceId);
            }

            // Update only allowed fields
            if (data.containsKey("priceTypeEnumId")) {
                // thruDate is not among the editable fields, so a price closed by deletePrice
                // cannot be reopened through this method. A key present with null writes null, and
                // update() runs even when no key matched.
                price.set("priceTypeEnumId", data.get("priceTypeEnumId"));
            }
            if (data.containsKey("price")) {
                price.set("price", data.get("price"));
            }
            if (data.containsKey("priceUomId")) {
                price.set("priceUomId", data.get("priceUomId"));
            }
            if (data.containsKey("pricePurposeEnumId")) {
                price.set("pricePurposeEnumId", data.get("pricePurposeEnumId"));
            }
            if (data.containsKey("minQuantity")) {
                price.set("minQuantity", data.get("minQuantity"));
            }
            if (data.containsKey("fromDate")) {
                price.set("fromDate", data.get("fromDate"));
            }

            price.update();
            logger.info("Updated price {} for product {}", productPriceId, productId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("productPriceId", productPriceId);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating price {} for product {}", productPriceId, productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update price: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Delete a product price (soft delete: set thruDate to now).
     * @param productId      product ID
     * @param productPriceId product price ID
     * @return result map with success info, or error if not found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> deletePrice(String productId, String productPriceId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue price = ec.getEntity().find("mantle.product.ProductPrice")
                    .condition("productId", productId)
                    .condition("productPriceId", productPriceId)
                    .one();
            if (price == null) {
                return errorResult("RESOURCE_NOT_FOUND", "ProductPrice not found: " + productPriceId);
            }

            // Soft delete: set thruDate to current time
            price.set("thruDate", new Timestamp(System.currentTimeMillis()));
            // No earlier thruDate is checked, so deleting an already closed price again moves its
            // thruDate forward to the new current time.
            price.update();
            logger.info("Soft-deleted price {} for product {}", productPriceId, productId);

            HashMap<String, Object> result = new HashMap<>();
            // The success map here carries only the success flag, not the price id.
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting price {} for product {}", productPriceId, productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete price: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * List all product categories.
     * @return map with data list of categories
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> listCategories() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Every category is read with no filter or paging, and the list is wrapped under data
            // without the paging fields that listProducts adds.
            EntityList categoryList = ec.getEntity().find("mantle.product.category.ProductCategory").list();
            ArrayList<Map<String, Object>> categories = new ArrayList<>();
            for (EntityValue cat : categoryList) {
                HashMap<String, Object> catMap = new HashMap<>();
                catMap.put("productCategoryId", cat.getNoCheckSimple("productCategoryId"));
                catMap.put("categoryName", cat.getNoCheckSimple("categoryName"));
                catMap.put("parentCategoryId", cat.getNoCheckSimple("parentCategoryId"));
                catMap.put("productCategoryTypeEnumId", cat.getNoCheckSimple("productCategoryTypeEnumId"));
                categories.add(catMap);
            }

            HashMap<String, Object> result = new HashMap<>();
            result.put("data", categories);
            return result;
        } catch (Exception e) {
            logger.error("Error listing categories", e);
            return errorResult("INTERNAL_ERROR", "Failed to list categories: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Add a product to a category.
     * @param productId        product ID
     * @param productCategoryId category ID
     * @return result map with success info, or error
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> addCategory(String productId, String productCategoryId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Verify product exists
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY)
                    .condition("productId", productId).one();
            if (product == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            // Verify category exists
            EntityValue category = ec.getEntity().find("mantle.product.category.ProductCategory")
                    .condition("productCategoryId", productCategoryId).one();
            // Both ends of the membership are checked, so each missing side gets its own
            // RESOURCE_NOT_FOUND message before anything is written.
            if (category == null) {
                return errorResult("RESOURCE_NOT_FOUND", "ProductCategory not found: " + productCategoryId);
            }

            // fromDate is the current time and thruDate stays unset, so getActiveCategories treats
            // the new row as active. No lookup for an existing active membership is made, so
            // repeated calls attempt another insert.
            EntityValue member = ec.getEntity().makeValue("mantle.product.category.ProductCategoryMember");
            member.set("productId", productId);
            member.set("productCategoryId", productCategoryId);
            member.set("fromDate", new Timestamp(System.currentTimeMillis()));
            member.create();
            logger.info("Added product {} to category {}", productId, productCategoryId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error adding product {} to category {}", productId, productCategoryId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add category: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Remove a product from a category (soft delete: set thruDate to now).
     * @param productId         product ID
     * @param productCategoryId category ID
     * @return result map with success info, or error if not found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> removeCategory(String productId, String productCategoryId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Every membership row for the product and category pair is read, closed ones
            // included, and then filtered in memory below.
            EntityList memberList = ec.getEntity().find("mantle.product.category.ProductCategoryMember")
                    .condition("productId", productId)
                    .condition("productCategoryId", productCategoryId)
                    .list();

            Timestamp now = new Timestamp(System.currentTimeMillis());
            boolean found = false;
            for (EntityValue member : memberList) {
                Object thruDate = member.getNoCheckSimple("thruDate");
                // Soft-delete only active members (thruDate null or in the future)
                if (thruDate == null || ((Timestamp) thruDate).after(now)) {
                    // Here a thruDate equal to now counts as closed because after() is strict,
                    // while getActiveCategories still lists a row whose thruDate equals its own
                    // now. Every open row for the pair is closed with the same timestamp.
                    member.set("thruDate", now);
                    member.update();
                    found = true;
                }
            }
            // RESOURCE_NOT_FOUND is returned when the pair has no rows or only closed ones. When
            // several rows were open, each of their updates has already run before the success map
            // is built.
            if (!found) {
                return errorResult("RESOURCE_NOT_FOUND", "Active ProductCategoryMember not found for product " +
                        productId + " and category " + productCategoryId);
            }
            logger.info("Removed product {} from category {}", productId, productCategoryId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error removing product {} from category {}", productId, productCategoryId, e);
            return errorResult("INTERNAL_ERROR", "Failed to remove category: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Add a product identification.
     * @param productId product ID
     * @param data      identification data (productIdTypeEnumId, idValue required)
     * @return result map with success info, or error if validation fails, product not found or duplicate
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> addIdentification(String productId, Map<String, Object> data) {
        // Validate required fields
        String productIdTypeEnumId = data != null ? (String) data.get("productIdTypeEnumId") : null;
        // Blank values, after trimming, are rejected here; the idValue that is stored later is the
        // untrimmed original.
        if (productIdTypeEnumId == null || productIdTypeEnumId.trim().isEmpty()) {
            return errorResult("VALIDATION_ERROR", "productIdTypeEnumId is required");
        }
        String idValue = data != null ? (String) data.get("idValue") : null;
        if (idValue == null || idValue.trim().isEmpty()) {
            return errorResult("VALIDATION_ERROR", "idValue is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Verify product exists
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY)
                    .condition("productId", productId).one();
            if (product == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            // Check for duplicate
            EntityValue existing = ec.getEntity().find("mantle.product.ProductIdentification")
                    .condition("productId", productId)
                    .condition("productIdTypeEnumId", productIdTypeEnumId)
                    .one();
            // The lookup above enforces at most one identification per type per product, so a
            // second value for the same type returns DUPLICATE_ERROR instead of being inserted.
            if (existing != null) {
                return errorResult("DUPLICATE_ERROR", "Identification type " + productIdTypeEnumId +
                        " already exists for product " + productId);
            }

            EntityValue identification = ec.getEntity().makeValue("mantle.product.ProductIdentification");
            identification.set("productId", productId);
            identification.set("productIdTypeEnumId", productIdTypeEnumId);
            identification.set("idValue", idValue);
            // No sequenced id is generated; the row is addressed by productId and
            // productIdTypeEnumId, the same pair updateIdentification and deleteIdentification use
            // to find it again.
            identification.create();
            logger.info("Added identification {} to product {}", productIdTypeEnumId, productId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error adding identification to product {}", productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add identification: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Update a product identification.
     * @param productId          product ID
     * @param productIdTypeEnumId identification type enum ID (PK)
     * @param data               update data (idValue)
     * @return result map with success info, or error if not found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updateIdentification(String productId, String productIdTypeEnumId,
                                                     Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The lookup uses the same productId and type pair that addIdentification keeps
            // unique, so at most one row is expected.
            EntityValue identification = ec.getEntity().find("mantle.product.ProductIdentification")
                    .condition("productId", productId)
                    .condition("productIdTypeEnumId", productIdTypeEnumId)
                    .one();
            if (identification == null) {
                return errorResult("RESOURCE_NOT_FOUND", "ProductIdentification not found for product " +
                        productId + " and type " + productIdTypeEnumId);
            }

            // Only idValue is editable and it is not re-validated, so a blank or null value is
            // written as given; without the key, update() still runs with no change. A null data
            // map throws here and returns INTERNAL_ERROR.
            if (data.containsKey("idValue")) {
                identification.set("idValue", data.get("idValue"));
            }

            identification.update();
            logger.info("Updated identification {} for product {}", productIdTypeEnumId, productId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating identification {} for product {}", productIdTypeEnumId, productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update identification: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Delete a product identification.
     * @param productId          product ID
     * @param productIdTypeEnumId identification type enum ID (PK)
     * @return result map with success info, or error if not found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> deleteIdentification(String productId, String productIdTypeEnumId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue identification = ec.getEntity().find("mantle.product.ProductIdentification")
                    .condition("productId", productId)
                    .condition("productIdTypeEnumId", productIdTypeEnumId)
                    .one();
            if (identification == null) {
                return errorResult("RESOURCE_NOT_FOUND", "ProductIdentification not found for product " +
                        productId + " and type " + productIdTypeEnumId);
            }

            // This is a physical delete, unlike the thruDate closing used for prices and category
            // memberships, so the row disappears from getIdentifications at once.
            identification.delete();
            logger.info("Deleted identification {} for product {}", productIdTypeEnumId, productId);

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting identification {} for product {}", productIdTypeEnumId, productId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete identification: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // ==================== Internal helpers ====================

    private Map<String, Object> loadProductProfile(ExecutionContext ec, String productId) {
        // Every profile key is seeded first so callers can read any of them without a presence
        // check, and LinkedHashMap keeps them in insertion order. lifecycleStatus starts as
        // ACTIVE, the value a product with no profile row reports.
        LinkedHashMap<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("materialCode", null);
        defaults.put("lifecycleStatus", "ACTIVE");
        defaults.put("mrpType", null);
        defaults.put("planningStrategy", null);
        defaults.put("lotSize", null);
        defaults.put("safetyStock", null);
        defaults.put("leadTimeDays", null);
        defaults.put("lotPolicyEnumId", null);
        defaults.put("serialPolicyEnumId", null);
        defaults.put("viewAttributesJson", null);
        defaults.put("customAttributesJson", null);
        defaults.put("customAttributeValidityJson", null);
        defaults.put("defaultOrgPartyId", null);
        defaults.put("defaultFacilityId", null);
        defaults.put("defaultLocationSeqId", null);
        // A null or empty productId skips the query and returns the defaults unchanged.
        if (productId == null || productId.isEmpty()) {
            return defaults;
        }
        try {
            EntityValue profile = ec.getEntity().find(PRODUCT_PROFILE_ENTITY)
                    .condition("productId", productId)
                    .one();
            if (profile == null) {
                return defaults;
            }
            defaults.put("materialCode", profile.getNoCheckSimple("materialCode"));
            // A stored lifecycle in other case or outside LIFECYCLE_STATUS_SET is normalized.
            // Example: "obsolete" reads as OBSOLETE, while "pending" reads as ACTIVE.
            defaults.put("lifecycleStatus", normalizeLifecycleStatus(profile.getNoCheckSimple("lifecycleStatus"), "ACTIVE"));
            defaults.put("mrpType", profile.getNoCheckSimple("mrpType"));
            defaults.put("planningStrategy", profile.getNoCheckSimple("planningStrategy"));
            defaults.put("lotSize", profile.getNoCheckSimple("lotSize"));
            defaults.put("safetyStock", profile.getNoCheckSimple("safetyStock"));
            defaults.put("leadTimeDays", profile.getNoCheckSimple("leadTimeDays"));
            defaults.put("lotPolicyEnumId", profile.getNoCheckSimple("lotPolicyEnumId"));
            defaults.put("serialPolicyEnumId", profile.getNoCheckSimple("serialPolicyEnumId"));
            defaults.put("viewAttributesJson", profile.getNoCheckSimple("viewAttributesJson"));
            defaults.put("customAttributesJson", profile.getNoCheckSimple("customAttributesJson"));
            defaults.put("customAttributeValidityJson", profile.getNoCheckSimple("customAttributeValidityJson"));
            defaults.put("defaultOrgPartyId", profile.getNoCheckSimple("defaultOrgPartyId"));
            defaults.put("defaultFacilityId", profile.getNoCheckSimple("defaultFacilityId"));
            defaults.put("defaultLocationSeqId", profile.getNoCheckSimple("defaultLocationSeqId"));
        } catch (Exception e) {
            // Errors are logged and swallowed, so readers get defaults, or whatever values were
            // copied before the failure, instead of an exception; upsertProductProfile, by
            // contrast, rethrows.
            logger.warn("Failed to load product profile for {}", productId, e);
        }
        return defaults;
    }

    /**
     * Creates or updates the single profile row for productId, copying only keys present in data
     * so omitted fields keep their stored values. Any failure is wrapped in a RuntimeException so
     * the calling method's catch turns it into INTERNAL_ERROR.
     */
    private void upsertProductProfile(ExecutionContext ec, String productId, Map<String, Object> data, String lifecycleStatus) {
        if (productId == null || productId.isEmpty()) {
            return;
        }
        try {
            EntityValue profile = ec.getEntity().find(PRODUCT_PROFILE_ENTITY)
                    .condition("productId", productId)
                    .one();
            // creating decides between create() and update() at the end; productId is set only on
            // a new row, since an existing row already carries it.
            boolean creating = profile == null;
            if (creating) {
                profile = ec.getEntity().makeValue(PRODUCT_PROFILE_ENTITY);
                profile.set("productId", productId);
            }

            // Lifecycle precedence: the explicit argument, then data's lifecycleStatus, then the
            // stored profile value, then ACTIVE, each used only if it normalizes to a known code.
            // Example: argument null, data "restricted", stored DISABLED gives RESTRICTED;
            // argument null, data "bogus", stored DISABLED keeps DISABLED.
            String normalizedLifecycle = normalizeLifecycleStatus(lifecycleStatus, null);
            if (normalizedLifecycle == null) {
                normalizedLifecycle = normalizeLifecycleStatus(data != null ? data.get("lifecycleStatus") : null,
                        normalizeLifecycleStatus(profile.getNoCheckSimple("lifecycleStatus"), "ACTIVE"));
            }

            // containsKey rather than a null test lets a caller clear a field by sending the key
            // with a null value.
            if (data != null && data.containsKey("materialCode")) {
                profile.set("materialCode", data.get("materialCode"));
            }
            // The final fallback is ACTIVE, so normalizedLifecycle is never null and every write
            // leaves the profile with one of the five known codes.
            profile.set("lifecycleStatus", normalizedLifecycle);
            if (data != null && data.containsKey("mrpType")) {
                profile.set("mrpType", data.get("mrpType"));
            }
            if (data != null && data.containsKey("planningStrategy")) {
                profile.set("planningStrategy", data.get("planningStrategy"));
            }
            if (data != null && data.containsKey("lotSize")) {
                profile.set("lotSize", data.get("lotSize"));
            }
            if (data != null && data.containsKey("safetyStock")) {
                profile.set("safetyStock", data.get("safetyStock"));
            }
            if (data != null && data.containsKey("leadTimeDays")) {
                profile.set("leadTimeDays", data.get("leadTimeDays"));
            }
            if (data != null && data.containsKey("lotPolicyEnumId")) {
                profile.set("lotPolicyEnumId", data.get("lotPolicyEnumId"));
            }
            if (data != null && data.containsKey("serialPolicyEnumId")) {
                profile.set("serialPolicyEnumId", data.get("serialPolicyEnumId"));
            }
            if (data != null && data.containsKey("viewAttributesJson")) {
                profile.set("viewAttributesJson", data.get("viewAttributesJson"));
            }
            if (data != null && data.containsKey("customAttributesJson")) {
                profile.set("customAttributesJson", data.get("customAttributesJson"));
            }
            if (data != null && data.containsKey("customAttributeValidityJson")) {
                profile.set("customAttributeValidityJson", data.get("customAttributeValidityJson"));
            }
            if (data != null && data.containsKey("defaultOrgPartyId")) {
                profile.set("defaultOrgPartyId", data.get("defaultOrgPartyId"));
            }
            if (data != null && data.containsKey("defaultFacilityId")) {
                profile.set("defaultFacilityId", data.get("defaultFacilityId"));
            }
            if (data != null && data.containsKey("defaultLocationSeqId")) {
                profile.set("defaultLocationSeqId", data.get("defaultLocationSeqId"));
            }
            // updatedStamp is set explicitly on every write, including toggles that change nothing
            // but the lifecycle.
            profile.set("updatedStamp", new Timestamp(System.currentTimeMillis()));

            if (creating) {
                profile.create();
            } else {
                profile.update();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to persist product profile for " + productId, e);
        }
    }

    /**
     * Lists every dimension row for the product as ordered maps, with no status or date filter. A
     * blank productId or a failed query yields an immutable empty list and a warning rather than
     * an error.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> loadProductOrgDimensions(ExecutionContext ec, String productId) {
        if (productId == null || productId.isEmpty()) {
            return List.of();
        }
        try {
            EntityList rows = ec.getEntity().find(PRODUCT_ORG_DIMENSION_ENTITY)
                    .condition("productId", productId)
                    .list();
            ArrayList<Map<String, Object>> dimensions = new ArrayList<>();
            for (EntityValue row : rows) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                map.put("dimensionId", row.getNoCheckSimple("dimensionId"));
                map.put("orgPartyId", row.getNoCheckSimple("orgPartyId"));
                map.put("facilityId", row.getNoCheckSimple("facilityId"));
                map.put("locationSeqId", row.getNoCheckSimple("locationSeqId"));
                map.put("statusId", row.getNoCheckSimple("statusId"));
                map.put("fromDate", row.getNoCheckSimple("fromDate"));
                map.put("thruDate", row.getNoCheckSimple("thruDate"));
                dimensions.add(map);
            }
            return dimensions;
        } catch (Exception e) {
            logger.warn("Failed to load product org dimensions for {}", productId, e);
            return List.of();
        }
    }

    /**
     * Replaces the product's whole dimension set: existing rows are deleted first and the list is
     * inserted fresh with newly generated ids, since no id supplied in the input is read.
     */
    @SuppressWarnings("unchecked")
    private void replaceProductOrgDimensions(ExecutionContext ec, String productId, Object dimensionsRaw) {
        if (productId == null || productId.isEmpty()) {
            return;
        }
        // Anything that is not a List, null or an absent key included, leaves the stored rows
        // untouched; an empty List still passes and deletes them all.
        if (!(dimensionsRaw instanceof List)) {
            return;
        }
        try {
            EntityList existing = ec.getEntity().find(PRODUCT_ORG_DIMENSION_ENTITY)
                    .condition("productId", productId)
                    .list();
            // Deletion finishes before any insert, so a failure in the loop below is wrapped and
            // rethrown after the old rows have already been deleted in this context.
            for (EntityValue row : existing) {
                row.delete();
            }
            for (Object rowRaw : (List<Object>) dimensionsRaw) {
                // Non-map elements are skipped silently. Example: [{orgPartyId: A}, "x",
                // {facilityId: F, statusId: HOLD}] deletes the old rows and inserts two, the first
                // with statusId ACTIVE and fromDate set to now.
                if (!(rowRaw instanceof Map)) {
                    continue;
                }
                Map<String, Object> rowMap = (Map<String, Object>) rowRaw;
                EntityValue row = ec.getEntity().makeValue(PRODUCT_ORG_DIMENSION_ENTITY);
                row.set("productId", productId);
                // Null-valued keys are left unset instead of being written, and thruDate stays
                // empty unless the row supplies one.
                if (rowMap.get("orgPartyId") != null) row.set("orgPartyId", rowMap.get("orgPartyId"));
                if (rowMap.get("facilityId") != null) row.set("facilityId", rowMap.get("facilityId"));
                if (rowMap.get("locationSeqId") != null) row.set("locationSeqId", rowMap.get("locationSeqId"));
                // statusId defaults to the plain string ACTIVE, a dimension status here, not a
                // product statusId such as ProdActive.
                row.set("statusId", rowMap.get("statusId") != null ? rowMap.get("statusId") : "ACTIVE");
                if (rowMap.get("fromDate") != null) row.set("fromDate", rowMap.get("fromDate"));
                else row.set("fromDate", new Timestamp(System.currentTimeMillis()));
                if (rowMap.get("thruDate") != null) row.set("thruDate", rowMap.get("thruDate"));
                row.setSequencedIdPrimary();
                row.create();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to replace product org dimensions for " + productId, e);
        }
    }

    /**
     * Turns any object into one of the five lifecycle codes or the fallback, using String.valueOf,
     * trim and a default-locale upper-case. Example: " obsolete " gives OBSOLETE and "Active"
     * gives ACTIVE, while "PENDING" or null give the fallback, which callers set to ACTIVE for a
     * default or to null to mean no change.
     */
    private String normalizeLifecycleStatus(Object raw, String fallback) {
        if (raw == null) {
            return fallback;
        }
        String normalized = String.valueOf(raw).trim().toUpperCase();
        if (LIFECYCLE_STATUS_SET.contains(normalized)) {
            return normalized;
        }
        return fallback;
    }

    /**
     * Expects an already normalized code: DISABLED, SCRAPPED and OBSOLETE map to ProdInactive,
     * while ACTIVE, RESTRICTED and null map to ProdActive. A lower-case "disabled" would fall
     * through to ProdActive, which is why every caller normalizes first.
     */
    private String mapLifecycleToProductStatus(String lifecycleStatus) {
        if (lifecycleStatus == null) {
            return "ProdActive";
        }
        if ("DISABLED".equals(lifecycleStatus)
                || "SCRAPPED".equals(lifecycleStatus)
                || "OBSOLETE".equals(lifecycleStatus)) {
            return "ProdInactive";
        }
        return "ProdActive";
    }

    /**
     * Shared failure shape: error=true plus a code (VALIDATION_ERROR, RESOURCE_NOT_FOUND,
     * DUPLICATE_ERROR or INTERNAL_ERROR in this class) and a message. No success map built in this
     * class contains the error key.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

}
