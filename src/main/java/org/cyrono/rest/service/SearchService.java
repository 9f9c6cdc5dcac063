/*
 * Runs one keyword across a fixed table of record types and returns, for each selected type, a
 * page of rows plus that type's own match count. search checks the keyword and the type list and
 * clamps the paging values. It then opens an execution context with authorization disabled. For
 * every selected type whose entity is defined, it asks finder for a count and then again for an
 * ordered page. finder adds the shared substring conditions and, for the two types on the same
 * order entity, the purchase-order split. The context is released in finally on every path, and
 * failures come back as errorResult maps.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keyword search over the business records the dashboard counts: products, orders, parties,
 * invoices, procurements (purchase orders), inventory (assets), BOMs, routings, facilities and
 * shipments. Each type matches the keyword case-insensitively as a substring of its id and name
 * fields and is paged on its own.
 */
public class SearchService {
    private static final Logger logger = LoggerFactory.getLogger(SearchService.class);

    /** One searchable type: entity, id field, title field, searched fields, extra fields returned. */
    private record Domain(String entityName, String idField, String titleField, List<String> searchFields,
                          List<String> extraFields) {
    }

    /**
     * Insertion order matters here. It is the search order when no types are given, the order of
     * the "types" echo in that case, and the order of the supported list in the unknown-type
     * message. Keys are the lowercase names that request types are matched against.
     */
    private static final Map<String, Domain> DOMAINS = new LinkedHashMap<>();
    static {
        DOMAINS.put("products", new Domain("mantle.product.Product", "productId", "productName",
            List.of("productId", "productName", "pseudoId", "description"), List.of("productTypeEnumId", "statusId")));
        DOMAINS.put("orders", new Domain("mantle.order.OrderHeader", "orderId", "orderName",
            List.of("orderId", "orderName", "originId"), List.of("orderTypeEnumId", "statusId", "grandTotal", "currencyUomId")));
        DOMAINS.put("parties", new Domain("mantle.party.PartyDetail", "partyId", "organizationName",
            List.of("partyId", "pseudoId", "organizationName", "firstName", "lastName", "externalId"),
            List.of("firstName", "lastName", "partyTypeEnumId", "disabled")));
        DOMAINS.put("invoices", new Domain("mantle.account.invoice.Invoice", "invoiceId", "description",
            List.of("invoiceId", "referenceNumber", "description"), List.of("invoiceTypeEnumId", "statusId", "invoiceTotal", "currencyUomId")));
        // procurements repeats the orders definition on the same entity. Only finder's condition
        // on orderTypeEnumId tells the two apart, so a purchase order is listed under procurements
        // and not under orders.
        DOMAINS.put("procurements", new Domain("mantle.order.OrderHeader", "orderId", "orderName",
            List.of("orderId", "orderName", "originId"), List.of("orderTypeEnumId", "statusId", "grandTotal", "currencyUomId")));
        DOMAINS.put("inventory", new Domain("mantle.product.asset.Asset", "assetId", "assetName",
            List.of("assetId", "assetName", "serialNumber", "lotId", "productId"), List.of("productId", "facilityId", "statusId", "quantityOnHandTotal")));
        DOMAINS.put("boms", new Domain("cyrono.api.BomHeader", "bomId", "bomName",
            List.of("bomId", "bomName", "productId", "description"), List.of("productId")));
        // The title of a routings row is its routingId. Each binding is its own row, keyed by
        // bindingId.
        DOMAINS.put("routings", new Domain("cyrono.api.RoutingProductBinding", "bindingId", "routingId",
            List.of("bindingId", "routingId", "productId"), List.of("productId", "statusId")));
        DOMAINS.put("facilities", new Domain("mantle.facility.Facility", "facilityId", "facilityName",
            List.of("facilityId", "facilityName", "pseudoId", "description"), List.of("facilityTypeEnumId", "statusId")));
        // Shipments have no separate title field, so id and title hold the same shipmentId.
        DOMAINS.put("shipments", new Domain("mantle.shipment.Shipment", "shipmentId", "shipmentId",
            List.of("shipmentId", "otherPartyOrderId", "originId"), List.of("shipmentTypeEnumId", "statusId", "fromPartyId", "toPartyId")));
    }

    private final ExecutionContextFactory ecf;

    public SearchService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * @param types comma list of type names; null or blank searches every type
     * @return {keyword, types, results:[{type, entityName, data, totalCount, totalPages}], totalCount, pageIndex, pageSize}
     */
    public Map<String, Object> search(String keyword, String types, int pageIndex, int pageSize) {
        // A null keyword becomes empty, so null, empty and whitespace-only keywords all take the
        // same validation error. The trimmed term is what is matched and echoed back.
        String term = keyword == null ? "" : keyword.trim();
        if (term.isEmpty()) return errorResult("VALIDATION_ERROR", "keyword is required");
        List<String> selected = new ArrayList<>();
        if (types == null || types.isBlank()) {
            selected.addAll(DOMAINS.keySet());
        } else {
            for (String raw : types.split(",")) {
                // Names are trimmed and lowercased, so " Orders ,products" selects orders then
                // products. Empty pieces such as "a,,b" and repeated names are skipped, which
                // keeps the order of first mention.
                String type = raw.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty() || selected.contains(type)) continue;
                // One unknown name rejects the whole request before any query runs.
                if (!DOMAINS.containsKey(type)) {
                    return errorResult("VALIDATION_ERROR", "Unknown search type: " + type + "; supported: " + String.join(", ", DOMAINS.keySet()));
                }
                selected.add(type);
            }
        }
        // Out-of-range paging is clamped instead of rejected. For example, pageIndex -3 becomes 0,
        // and pageSize 0 or -5 becomes 20.
        int pi = Math.max(pageIndex, 0);
        int ps = pageSize > 0 ? pageSize : 20;

        ExecutionContext ec = ecf.getExecutionContext();
        // The value returned by disableAuthz is kept so that finally calls enableAuthz only when
        // it was false.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The cast sits inside the try, so a facade of another class ends as an INTERNAL_ERROR
            // map rather than an exception.
            EntityFacadeImpl efi = (EntityFacadeImpl) ec.getEntity();
            List<Map<String, Object>> results = new ArrayList<>();
            long total = 0;
            for (String type : selected) {
                Domain domain = DOMAINS.get(type);
                // A type whose entity is not part of the loaded data model has no hits.
                if (!efi.isEntityDefined(domain.entityName())) continue;
                // The count covers every match of this type regardless of the page, and it feeds
                // both totalPages and the overall total.
                long count = finder(ec, type, domain, term).count();
                List<Map<String, Object>> data = new ArrayList<>();
                // A second, fresh find carries the same conditions. Ordering by the id field gives
                // a stable row order from page to page, and offset with limit takes page pi of ps
                // rows.
                for (EntityValue value : finder(ec, type, domain, term).orderBy(domain.idField()).offset(pi, ps).limit(ps).list()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("type", type);
                    // Every row has type, id and title under fixed keys, followed by the domain's
                    // extra fields under their own names.
                    row.put("id", value.getNoCheckSimple(domain.idField()));
                    row.put("title", value.getNoCheckSimple(domain.titleField()));
                    for (String field : domain.extraFields()) row.put(field, value.getNoCheckSimple(field));
                    data.add(row);
                }
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("type", type);
                group.put("entityName", domain.entityName());
                group.put("data", data);
                group.put("totalCount", count);
                // The page count is rounded up. For example, 45 matches at 20 per page gives 45/20
                // = 2.25, which becomes 3, and 0 matches gives 0 pages.
                group.put("totalPages", (long) Math.ceil((double) count / ps));
                results.add(group);
                // The overall total adds up the per-type counts. orders and procurements split the
                // order entity by type, so an order is counted in only one of them.
                total += count;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("keyword", term);
            result.put("types", selected);
            result.put("results", results);
            result.put("totalCount", total);
            result.put("pageIndex", pi);
            result.put("pageSize", ps);
            return result;
        } catch (Exception e) {
            logger.error("Error searching for {}", term, e);
            return errorResult("INTERNAL_ERROR", "Search failed: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // The context is destroyed on every path, after authorization is restored. Rows have
            // already been copied into plain maps, so nothing returned depends on it.
            ec.destroy();
        }
    }

    /**
     * Called twice per type, once for the count and once for the page, and each call builds its
     * conditions anew on a new find.
     */
    private static EntityFind finder(ExecutionContext ec, String type, Domain domain, String term) {
        EntityFind find = ec.getEntity().find(domain.entityName());
        // Orders and procurements split OrderHeader: purchase orders are procurements only.
        if ("procurements".equals(type)) {
            find.condition("orderTypeEnumId", "OttPurchase");
        } else if ("orders".equals(type)) {
            find.condition(ec.getEntity().getConditionFactory().makeCondition("orderTypeEnumId",
                EntityCondition.NOT_EQUAL, "OttPurchase", true));
        }
        CommercialListQuerySupport.addContainsAny(ec, find, term, domain.searchFields().toArray(new String[0]));
        return find;
    }

    /**
     * Unlike the success result, this map is a HashMap, so its three keys come back in no fixed
     * order.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> err = new HashMap<>();
        err.put("error", true);
        err.put("errorCode", errorCode);
        err.put("errorMessage", errorMessage);
        return err;
    }
}
