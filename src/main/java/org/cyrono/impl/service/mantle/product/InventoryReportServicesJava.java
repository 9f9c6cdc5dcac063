/*
 * Queries Elasticsearch with filtered productId terms aggregations and reduces the buckets into
 * per-product maps returned under infoByProductId. priceHistory runs one search over placed order
 * items for quantity and price figures. projectedInfo runs up to five searches through aggregate,
 * each adding sums into one shared map, then zero-fills each entry and derives projected
 * quantities from it. The map, list and dec helpers turn missing or oddly typed response parts
 * into empty collections or zero, so a sparse response gives fewer entries instead of an
 * exception.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;

public final class InventoryReportServicesJava {
    private InventoryReportServicesJava() {}

    /**
     * Needs the default Elastic client; without one it records an error and returns an empty map.
     * Rejected and cancelled order parts are filtered out, so they count toward neither quantity
     * nor price.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> priceHistory(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        ElasticFacade.ElasticClient client = ec.getElastic().getDefault();
        if (client == null) { ec.getMessage().addError("No ElasticClient found"); return Map.of(); }
        // A missing or non-list productIdList gives an empty terms filter, which matches no
        // documents.
        List<?> products = c.get("productIdList") instanceof List<?> l ? l : List.of();
        List<Object> filters = new ArrayList<>(List.of(
                Map.of("terms", Map.of("productId", products)),
                Map.of("bool", Map.of("must_not", Map.of("terms", Map.of("partStatusId", List.of("OrderRejected","OrderCancelled")))))));
        if (c.get("facilityId") != null) filters.add(Map.of("term", Map.of("facilityId", c.get("facilityId"))));
        if (c.get("fromDate") instanceof Date d) filters.add(Map.of("range", Map.of("placedDate", Map.of("gte", Long.toString(d.getTime()), "format", "epoch_millis"))));
        // fromDate is optional, but the upper bound always applies and defaults to now; both
        // bounds are sent as epoch millisecond strings.
        Date thru = c.get("thruDate") instanceof Date d ? d : new Date();
        filters.add(Map.of("range", Map.of("placedDate", Map.of("lte", Long.toString(thru.getTime()), "format", "epoch_millis"))));
        Map<String, Object> subAggs = new LinkedHashMap<>();
        subAggs.put("orderQuantitySum", Map.of("sum", Map.of("field", "orderQuantity")));
        subAggs.put("unitAmountMin", Map.of("min", Map.of("field", "unitAmount")));
        subAggs.put("unitAmountMax", Map.of("max", Map.of("field", "unitAmount")));
        subAggs.put("weightedAmountSum", Map.of("sum", Map.of("field", "orderItemTotal")));
        // maxResults caps how many product buckets come back, default 1000.
        int size = c.get("maxResults") instanceof Number n ? n.intValue() : 1000;
        Map<String, Object> body = Map.of("query", Map.of("bool", Map.of("filter", filters)), "aggs", Map.of("products", Map.of("terms", Map.of("field", "productId", "size", size), "aggs", subAggs)));
        String index = c.get("indexName") == null ? "mantle_inventory" : c.get("indexName").toString();
        Map<String, Object> search = client.search(index, body);
        Map<String, Object> aggs = map(search.get("aggregations")), bucketAgg = map(aggs.get("products"));
        Map<String, Object> info = new LinkedHashMap<>();
        for (Object o : list(bucketAgg.get("buckets"))) {
            // Sub-aggregation results sit inside each bucket under their own names, so m is the
            // bucket itself.
            Map<String, Object> b = map(o), m = map(b);
            BigDecimal qty = dec(map(m.get("orderQuantitySum")).get("value")), weighted = dec(map(m.get("weightedAmountSum")).get("value"));
            Map<String, Object> one = new LinkedHashMap<>();
            // The average is total amount per unit, rounded half up to two places: orderItemTotal
            // summing to 250 over quantity 20 gives 12.50. A zero quantity yields zero instead of
            // a division error; min and max are raw response values and may be null.
            one.put("orderQuantitySum", qty); one.put("unitAmountMin", map(m.get("unitAmountMin")).get("value")); one.put("unitAmountMax", map(m.get("unitAmountMax")).get("value")); one.put("weightedAmountSum", weighted); one.put("weightedAmountAvg", qty.signum() == 0 ? BigDecimal.ZERO : weighted.divide(qty, 2, RoundingMode.HALF_UP));
            info.put(String.valueOf(b.get("key")), one);
        }
        return Map.of("infoByProductId", info);
    }

    /**
     * A missing get*Data flag enables that source. The order-item, production-estimate and run
     * searches take the estThruDate bound when it is given; the asset search takes none and counts
     * only AstAvailable assets. Products found by any enabled source get an entry.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> projectedInfo(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext(); ElasticFacade.ElasticClient client = ec.getElastic().getDefault();
        if (client == null) { ec.getMessage().addError("No ElasticClient found"); return Map.of(); }
        Map<String, Map<String, Object>> info = new LinkedHashMap<>();
        List<?> products = c.get("productIdList") instanceof List<?> l ? l : List.of();
        String facility = c.get("facilityId") == null ? null : c.get("facilityId").toString();
        Date thru = c.get("estThruDate") instanceof Date d ? d : null;
        int size = c.get("maxResults") instanceof Number n ? n.intValue() : 1000;
        if (truth(c.get("getOrderItemData"))) aggregate(client, info, c.get("indexName"), c.get("orderItemDocumentName"), products, facility, thru, size, List.of(exclude("partStatusId", List.of("OrderCompleted","OrderRejected","OrderCancelled"))), Map.of("orderQuantitySum", "orderQuantity", "quantityReservedSum", "reservations.quantityReserved", "quantityNotAvailableSum", "reservations.quantityNotAvailable", "quantityNotIssuedSum", "reservations.quantityNotIssued"), "requiredByDate");
        if (truth(c.get("getProdEstimateData"))) aggregate(client, info, c.get("indexName"), c.get("prodEstimateDocumentName"), products, facility, thru, size, List.of(), Map.of("prodEstQuantitySum", "prodEstQuantity"), "readyDate");
        if (truth(c.get("getAssetData"))) aggregate(client, info, c.get("indexName"), c.get("assetDocumentName"), products, facility, null, size, List.of(Map.of("term", Map.of("statusId", "AstAvailable"))), Map.of("availableToPromiseTotalSum", "availableToPromiseTotal", "quantityOnHandTotalSum", "quantityOnHandTotal"), null);
        if (truth(c.get("getRunConsumeData"))) aggregate(client, info, c.get("indexName"), c.get("runConsumeDocumentName"), products, facility, thru, size, List.of(exclude("statusId", List.of("WeComplete","WeClosed","WeCancelled"))), Map.of("estimatedConsumeQuantitySum", "estimatedConsumeQuantity", "consumeQuantitySum", "issuances.consumeQuantity"), "estimatedStartDate");
        if (truth(c.get("getRunProduceData"))) aggregate(client, info, c.get("indexName"), c.get("runProduceDocumentName"), products, facility, thru, size, List.of(exclude("statusId", List.of("WeComplete","WeClosed","WeCancelled"))), Map.of("estimatedProduceQuantitySum", "estimatedProduceQuantity", "produceQuantitySum", "receipts.produceQuantity"), "estimatedStartDate");
        // Every sum name the searches can produce, so each entry carries all of them even when its
        // source was disabled or had no hits.
        String[] fields = {"orderQuantitySum","quantityReservedSum","quantityNotAvailableSum","quantityNotIssuedSum","prodEstQuantitySum","availableToPromiseTotalSum","quantityOnHandTotalSum","estimatedConsumeQuantitySum","consumeQuantitySum","estimatedProduceQuantitySum","produceQuantitySum"};
        // orderNotReserved is not clamped and can go negative, while the run remainders floor at
        // zero. Example: availableToPromise 100, ordered 30 with 10 reserved gives 20 open;
        // consume estimate 15 with 5 issued leaves 10; produce estimate 8 with 10 received floors
        // to 0; a production estimate of 4 then gives 100 - 20 - 10 + 0 + 4 = 74.
        for (Map<String, Object> v : info.values()) { for (String f : fields) v.putIfAbsent(f, BigDecimal.ZERO); BigDecimal open = dec(v.get("orderQuantitySum")).subtract(dec(v.get("quantityReservedSum"))), consume = dec(v.get("estimatedConsumeQuantitySum")).subtract(dec(v.get("consumeQuantitySum"))).max(BigDecimal.ZERO), produce = dec(v.get("estimatedProduceQuantitySum")).subtract(dec(v.get("produceQuantitySum"))).max(BigDecimal.ZERO); v.put("orderNotReserved", open); v.put("estRunConsumeRemaining", consume); v.put("estRunProduceRemaining", produce); v.put("totalProjected", dec(v.get("availableToPromiseTotalSum")).subtract(open).subtract(consume).add(produce).add(dec(v.get("prodEstQuantitySum")))); }
        return Map.of("infoByProductId", info);
    }

    /**
     * sums maps result names to document fields. The range on the requiredDate field is added only
     * when both it and thru are present. Bucket sums are added to any value already in the
     * product's entry, with absent values read as zero, so a name reported by two calls is summed.
     */
    @SuppressWarnings("unchecked")
    private static void aggregate(ElasticFacade.ElasticClient client, Map<String, Map<String, Object>> info, Object indexName, Object documentName, List<?> products, String facility, Date thru, int size, List<Map<String, Object>> extra, Map<String, String> sums, String requiredDate) {
        List<Object> filters = new ArrayList<>(List.of(Map.of("terms", Map.of("productId", products))));
        filters.addAll(extra);
        if (facility != null) filters.add(Map.of("term", Map.of("facilityId", facility)));
        if (thru != null && requiredDate != null) filters.add(Map.of("range", Map.of(requiredDate, Map.of("lte", Long.toString(thru.getTime()), "format", "epoch_millis"))));
        Map<String, Object> subAggs = new LinkedHashMap<>();
        sums.forEach((name, field) -> subAggs.put(name, Map.of("sum", Map.of("field", field))));
        Map<String, Object> body = Map.of("query", Map.of("bool", Map.of("filter", filters)), "aggs", Map.of("products", Map.of("terms", Map.of("field", "productId", "size", size), "aggs", subAggs)));
        Map<String, Object> search = client.search(String.valueOf(indexName), body);
        Map<String, Object> bucketAgg = map(map(search.get("aggregations")).get("products"));
        for (Object o : list(bucketAgg.get("buckets"))) { Map<String, Object> b = map(o); Map<String, Object> one = info.computeIfAbsent(String.valueOf(b.get("key")), key -> new LinkedHashMap<>()); for (String key : sums.keySet()) one.put(key, dec(one.get(key)).add(dec(map(map(b).get(key)).get("value")))); }
    }

    // a missing flag counts as true
    private static boolean truth(Object o) { return o == null || Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(String.valueOf(o)); }
    /**
     * Wraps a terms match in must_not, so documents whose field holds any listed value are
     * dropped.
     */
    private static Map<String, Object> exclude(String field, List<String> values) { return Map.of("bool", Map.of("must_not", Map.of("terms", Map.of(field, values)))); }
    /**
     * Anything that is not a map, null included, becomes an empty immutable map; the cast does not
     * check key types.
     */
    @SuppressWarnings("unchecked") private static Map<String, Object> map(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(); }
    private static List<?> list(Object o) { return o instanceof List<?> l ? l : List.of(); }
    /**
     * Converts through the number's string form, so a Double 12.5 becomes exactly 12.5, not its
     * binary expansion; null and non-numbers give zero.
     */
    private static BigDecimal dec(Object o) { return o instanceof Number n ? new BigDecimal(n.toString()) : BigDecimal.ZERO; }
}
