/*
 * Builds sales report data from Elasticsearch aggregations. Each public method reads its
 * parameters from the execution context, builds the query and aggregation request as nested maps,
 * runs it through the named cluster's ElasticClient, and flattens the returned buckets into row
 * maps with derived ratios. topProducts and invoicesByCustomerClass cover one period taken from
 * getPeriodRange. orderSummary and invoiceSummary cover a run of calendar periods that ends with
 * the current one, and they append prior-average and prior-total rows. Each invoice method runs
 * two searches, one over invoice documents and one over invoice item documents, and joins the
 * results by customer class or by date key. Private helpers build aggregation fragments and coerce
 * loosely typed response values, so missing maps, lists and numbers read as empty or zero.
 */
package org.cyrono.impl.service.mantle.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ElasticFacade;
import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ElasticFacadeImpl;

/**
 * Sales report services built on Elasticsearch aggregations over the sales order and invoice documents.
 */
public final class SalesReportServicesJava {
    private SalesReportServicesJava() {
    }

    /**
     * Returns one row per product for a single period, with each product's quantity, sales, issued
     * and cost sums. If no client is configured for the cluster, it adds an error message and
     * returns an empty map.
     */
    public static Map<String, Object> topProducts(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String interval = text(c.get("interval"), "M");
        String cluster = text(c.get("clusterName"), "default");
        ElasticFacade.ElasticClient client = ec.getElastic().getClient(cluster);
        if (client == null) { ec.getMessage().addError("No ElasticClient found for cluster " + cluster); return Map.of(); }
        // The offset defaults to -1. It is passed to getPeriodRange, not used here. A non-numeric
        // string makes number throw NumberFormatException.
        int offset = number(c.get("poffset"), -1);
        // Only a Date value is honoured. Any other type, a string included, falls back to the
        // user's current timestamp.
        Timestamp thruDate = c.get("thruDate") instanceof Date d ? new Timestamp(d.getTime()) : ec.getUser().getNowTimestamp();
        // Unknown interval codes fall back to "month".
        String period = Map.of("d", "day", "w", "week", "M", "month", "q", "quarter", "y", "year").getOrDefault(interval, "month");
        Map<String, Object> periodArgs = new LinkedHashMap<>();
        periodArgs.put("offset", offset);
        periodArgs.put("thruDate", thruDate);
        ArrayList<Timestamp> range = ec.getUser().getPeriodRange(period, periodArgs);
        int limit = number(c.get("topLimit"), 10);
        String dateField = text(c.get("dateField"), "placedDate"), orderField = text(c.get("orderByField"), "totalSales");
        Map<String, Object> rangeSpec = new LinkedHashMap<>();
        // range.get(0) is the inclusive start and range.get(1) is the exclusive end. Both are sent
        // as epoch-millisecond strings, which is why the format is set to epoch_millis.
        rangeSpec.put("gte", Long.toString(range.get(0).getTime()));
        rangeSpec.put("lt", Long.toString(range.get(1).getTime()));
        rangeSpec.put("format", "epoch_millis");
        Map<String, Object> rangeFilter = Map.of("range", Map.of(dateField, rangeSpec));
        Map<String, Object> statusFilter = Map.of("terms", Map.of("partStatusId", List.of("OrderPlaced", "OrderProcessing", "OrderApproved", "OrderSent", "OrderCompleted", "OrderHold")));
        Map<String, Object> query = Map.of("bool", Map.of("filter", List.of(rangeFilter, statusFilter)));
        Map<String, Object> sub = new LinkedHashMap<>();
        sub.put("totalQuantity", Map.of("sum", Map.of("field", "orderQuantity")));
        sub.put("totalSales", Map.of("sum", Map.of("field", "itemSaleTotal")));
        sub.put("productIssuedTotal", Map.of("sum", Map.of("field", "issuances.issuedSaleTotal")));
        sub.put("productCostTotal", Map.of("sum", Map.of("field", "issuances.issuedCostTotal")));
        // Returns at most limit product buckets, sorted descending by the chosen sub-aggregation.
        Map<String, Object> aggs = Map.of("TopTerms", Map.of("terms", Map.of("field", "productId", "size", limit, "order", Map.of(orderField, "desc")), "aggs", sub));
        // documentType is a document id that ddIdToEsIndex turns into the index name. It defaults
        // to the sales order item document.
        String index = ElasticFacadeImpl.ddIdToEsIndex(text(c.get("documentType"), "MantleSalesOrderItem"));
        Map<?, ?> result = client.search(index, Map.of("query", query, "aggs", aggs));
        // If the response has no aggregations, these read as empty maps, the loop runs zero times,
        // and an empty product list is returned.
        Map<?, ?> aggregations = map(result.get("aggregations")), top = map(aggregations.get("TopTerms"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object bucketObject : list(top.get("buckets"))) {
            Map<?, ?> bucket = map(bucketObject);
            BigDecimal issued = decimal(map(bucket.get("productIssuedTotal")).get("value")), cost = decimal(map(bucket.get("productCostTotal")).get("value"));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("productId", bucket.get("key"));
            row.put("totalQuantity", decimal(map(bucket.get("totalQuantity")).get("value")));
            row.put("totalSales", decimal(map(bucket.get("totalSales")).get("value")));
            row.put("productIssuedTotal", issued);
            row.put("productCostTotal", cost);
            // The ratio is kept to 10 decimal places. For example, issued 200 and cost 150 give
            // 0.7500000000. A zero issued total yields zero instead of throwing
            // ArithmeticException.
            row.put("costPercent", issued.signum() == 0 ? BigDecimal.ZERO : cost.divide(issued, 10, RoundingMode.HALF_UP));
            rows.add(row);
        }
        // Returns the rows in Elasticsearch bucket order, together with the period bounds that
        // were searched.
        return Map.of("topProductList", rows, "topProductStart", range.get(0), "topProductEnd", range.get(1));
    }

    /**
     * Builds a per-period order summary: one histogram search over order items, rows newest first,
     * then the display list, the headline rows and a total over every period except the current
     * one.
     */
    public static Map<String, Object> orderSummary(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        ElasticFacade.ElasticClient client = ec.getElastic().getClient(text(c.get("clusterName"), "default"));
        if (client == null) { ec.getMessage().addError("No ElasticClient found"); return Map.of(); }
        String interval = text(c.get("interval"), "M");
        // A negative maPeriods is clamped to 0. intervalCount defaults to 13 periods.
        int ma = Math.max(0, number(c.get("maPeriods"), 0)), count = number(c.get("intervalCount"), 13);
        // Quarters are counted in months (see unit below), so the count is tripled. For example,
        // count 13, interval "q" and ma 2 give display 39 and searchCount 41 months.
        int display = "q".equals(interval) ? count * 3 : count, searchCount = display + ma;
        String period = Map.of("d", "day", "w", "week", "M", "month", "q", "quarter", "y", "year").getOrDefault(interval, "month");
        Timestamp thru = date(c.get("thruDate"), ec.getUser().getNowTimestamp());
        // Offset 0 with the thru date selects the period containing that date. Its start anchors
        // the search window and its end closes it.
        List<Timestamp> current = ec.getUser().getPeriodRange(period, 0, new java.sql.Date(thru.getTime()));
        ChronoUnit unit = Map.<String, ChronoUnit>of("d", ChronoUnit.DAYS, "w", ChronoUnit.WEEKS, "M", ChronoUnit.MONTHS, "q", ChronoUnit.MONTHS, "y", ChronoUnit.YEARS).getOrDefault(interval, ChronoUnit.MONTHS);
        // Steps back searchCount units from the current period's start, in the JVM default zone.
        // For example, a month period with searchCount 13 starts the window 13 months before the
        // current month begins.
        Timestamp from = Timestamp.from(ZonedDateTime.ofInstant(Instant.ofEpochMilli(current.get(0).getTime()), ZoneId.systemDefault()).minus(searchCount, unit).toInstant());
        String dateField = text(c.get("dateField"), "placedDate");
        List<Object> filters = new ArrayList<>(); filters.add(Map.of("range", Map.of(dateField, Map.of("gte", Long.toString(from.getTime()), "lt", Long.toString(current.get(1).getTime()), "format", "epoch_millis"))));
        List<String> statuses = List.of("OrderPlaced", "OrderProcessing", "OrderApproved", "OrderSent", "OrderCompleted", "OrderHold");
        // Every bool filter clause must match, so an item passes only if both partStatusId and
        // statusId are among these statuses.
        filters.add(Map.of("terms", Map.of("partStatusId", statuses))); filters.add(Map.of("terms", Map.of("statusId", statuses)));
        // Each optional id list narrows the search only when it is a non-empty List.
        addTerms(filters, "vendorPartyId", c.get("vendorPartyIds")); addTerms(filters, "customerPartyId", c.get("customerPartyIds"));
        addTerms(filters, "productStoreId", c.get("productStoreIds")); addTerms(filters, "customerClassId", c.get("customerClassificationIds")); addTerms(filters, "productId", c.get("productIds"));
        // With key-descending order the newest bucket comes first, which the row loop and
        // ordersThis rely on. The offset value, if given, is passed through to Elasticsearch
        // unchanged.
        String intervalName = "calendar_interval"; Map<String, Object> histo = new LinkedHashMap<>(); histo.put("field", dateField); histo.put(intervalName, "1" + interval); histo.put("time_zone", ZoneId.systemDefault().getId()); histo.put("format", text(c.get("dateFormat"), "dd MMM yyyy")); histo.put("order", Map.of("_key", "desc")); if (c.get("offset") != null) histo.put("offset", c.get("offset"));
        // extended_bounds makes empty periods across the whole window appear as buckets. max is
        // one millisecond before the exclusive end, so it stays inside the range filter.
        histo.put("extended_bounds", Map.of("min", from.getTime(), "max", current.get(1).getTime() - 1));
        // orderCount is a distinct count of orderId over item documents, so several items of one
        // order count once. Elasticsearch computes it approximately.
        Map<String, Object> sub = new LinkedHashMap<>(); sub.put("orderCount", cardinality("orderId")); sub.put("totalSales", sum("itemSaleTotal"));
        Map<String, Object> product = new LinkedHashMap<>(); product.put("productSaleTotal", sum("itemSaleTotal")); product.put("productIssuedTotal", sum("issuances.issuedSaleTotal")); product.put("productCostTotal", sum("issuances.issuedCostTotal")); product.put("productQuantityTotal", sum("orderQuantity"));
        sub.put("ItemProduct", Map.of("filter", Map.of("term", Map.of("itemTypeEnumId", "ItemProduct")), "aggs", product));
        sub.put("ItemDiscount", Map.of("filter", Map.of("terms", Map.of("itemTypeEnumId", List.of("ItemDiscount", "ItemPromptDiscount", "ItemCouponCredit", "ItemPromoDiscount", "ItemFreeFills", "ItemSlottingFees", "ItemAdjAdvertising", "ItemAdjJointAdv"))), "aggs", Map.of("discountTotal", sum("itemSaleTotal"))));
        sub.put("NewCustomer", Map.of("filter", Map.of("term", Map.of("isNewCustomer", "Y")), "aggs", Map.of("newCustomerOrderCount", cardinality("orderId"))));
        Map<String, Object> aggs = Map.of("DateOuter", Map.of("date_histogram", histo, "aggs", sub));
        // A single search covers every period. A missing aggregations section leaves rows empty.
        Map<?, ?> root = map(client.search(ElasticFacadeImpl.ddIdToEsIndex(text(c.get("documentType"), "MantleSalesOrderItem")), Map.of("query", Map.of("bool", Map.of("filter", filters)), "aggs", aggs)).get("aggregations"));
        // buckets come newest first; the total covers all prior periods, leaving out the current one
        List<Map<String, Object>> rows = new ArrayList<>(); Map<String, Object> total = new LinkedHashMap<>(); total.put("dateKey", "Prior Total");
        for (Object raw : list(map(root.get("DateOuter")).get("buckets"))) {
            Map<?, ?> b = map(raw), p = map(b.get("ItemProduct")), d = map(b.get("ItemDiscount")), n = map(b.get("NewCustomer"));
            // A missing sub-aggregation reads as an empty map and its value as zero.
            BigDecimal orders = val(map(b.get("orderCount")).get("value")), newOrders = val(map(n.get("newCustomerOrderCount")).get("value")), ps = val(map(p.get("productSaleTotal")).get("value")), issued = val(map(p.get("productIssuedTotal")).get("value")), cost = val(map(p.get("productCostTotal")).get("value")), discount = val(map(d.get("discountTotal")).get("value"));
            // netSales adds the discount total, and discountPercent negates it, so a discount
            // stored as a negative amount lowers net sales and shows as a positive percent. For
            // example, ps 1000 and discount -50 give 950 and 0.0500000000.
            Map<String, Object> row = new LinkedHashMap<>(); row.put("dateKey", b.get("key_as_string")); row.put("orderCount", orders); row.put("newCustomerOrderCount", newOrders); row.put("newCustomerPercent", ratio(newOrders, orders)); row.put("totalSales", val(map(b.get("totalSales")).get("value"))); row.put("productSaleTotal", ps); row.put("productIssuedTotal", issued); row.put("productCostTotal", cost); row.put("productQuantityTotal", val(map(p.get("productQuantityTotal")).get("value"))); row.put("discountTotal", discount); row.put("netSales", ps.add(discount)); row.put("discountPercent", ratio(discount.negate(), ps)); row.put("costPercent", ratio(cost, issued));
            // addNumbers sums every numeric entry of the row, including the percent fields.
            // finishRows recomputes percentages only for the average row.
            rows.add(row); if (rows.size() > 1) addNumbers(total, row);
        }
        // finishRows works on a copy, so rows is still newest first when ordersThis, ordersLast
        // and ordersPrior pick indexes 0, 1 and 2. Each headline key is set only if that many rows
        // exist.
        Map<String, Object> out = new LinkedHashMap<>(); out.put("salesOrderSummaryList", finishRows(rows, total, ma)); if (!rows.isEmpty()) out.put("ordersThis", rows.get(0)); if (rows.size() > 1) out.put("ordersLast", rows.get(1)); if (rows.size() > 2) out.put("ordersPrior", rows.get(2)); out.put("ordersTotal", total); return out;
    }

    /**
     * Returns invoice and invoice-item figures per customer class for a single period. Two terms
     * searches are merged by class key, sorted by a chosen field, and followed by a total row.
     */
    public static Map<String, Object> invoicesByCustomerClass(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        ElasticFacade.ElasticClient client = ec.getElastic().getClient(text(c.get("clusterName"), "default")); if (client == null) { ec.getMessage().addError("No ElasticClient found"); return Map.of(); }
        String interval = text(c.get("interval"), "M");
        String period = Map.of("d", "day", "w", "week", "M", "month", "q", "quarter", "y", "year").getOrDefault(interval, "month");
        Map<String, Object> args = new LinkedHashMap<>();
        // Unlike the other methods, thruDate is passed through as it stands, even when it is null
        // or not a Date.
        args.put("offset", number(c.get("poffset"), -1));
        args.put("thruDate", c.get("thruDate"));
        List<Timestamp> range = ec.getUser().getPeriodRange(period, args);
        // topLimit, 100 by default, caps the class buckets in both searches.
        String date = text(c.get("dateField"), "invoiceDate"); int limit = number(c.get("topLimit"), 100);
        // The same query object serves both searches, so both document types must carry the date
        // field and statusId.
        Map<String, Object> query = dateQuery(date, range, List.of("InvoiceFinalized", "InvoiceSent", "InvoiceAcked", "InvoicePmtRecvd"));
        Map<String, Object> invAgg = termsAgg("customerClassId", limit, Map.of("invoiceTotal", sum("invoiceTotal"), "invoicePaymentsApplied", sum("appliedPaymentsTotal")));
        Map<String, Object> itemSub = new LinkedHashMap<>(); itemSub.put("invoiceIdCount", Map.of("cardinality", Map.of("field", "invoiceId", "precision_threshold", 40000))); itemSub.put("totalSales", sum("itemSaleTotal"));
        // Item quantity here comes from "quantity", not orderQuantity as in the order reports.
        itemSub.put("ItemProduct", Map.of("filter", Map.of("term", Map.of("itemTypeEnumId", "ItemProduct")), "aggs", Map.of("productSaleTotal", sum("itemSaleTotal"), "productIssuedTotal", sum("issuances.issuedSaleTotal"), "productCostTotal", sum("issuances.issuedCostTotal"), "productQuantityTotal", sum("quantity"))));
        itemSub.put("ItemDiscount", Map.of("filter", Map.of("terms", Map.of("itemTypeEnumId", List.of("ItemDiscount", "ItemPromptDiscount", "ItemCouponCredit", "ItemPromoDiscount", "ItemFreeFills", "ItemSlottingFees", "ItemAdjAdvertising", "ItemAdjJointAdv"))), "aggs", Map.of("discountTotal", sum("itemSaleTotal"))));
        Map<String, Object> itemAgg = Map.of("TopTerms", Map.of("terms", Map.of("field", "customerClassId", "size", limit), "aggs", itemSub));
        Map<?, ?> inv = map(client.search(ElasticFacadeImpl.ddIdToEsIndex(index(c.get("invoiceDocumentType"), "MantleSalesInvoice")), Map.of("query", query, "aggs", Map.of("TopTerms", invAgg))).get("aggregations"));
        Map<?, ?> items = map(client.search(ElasticFacadeImpl.ddIdToEsIndex(index(c.get("itemDocumentType"), "MantleSalesInvoiceItem")), Map.of("query", query, "aggs", itemAgg)).get("aggregations"));
        // Rows are keyed by the string form of the class key, so a bucket key and its later lookup
        // match even if the key types differ.
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Object raw : list(map(inv.get("TopTerms")).get("buckets"))) {
            Map<?, ?> b = map(raw); Map<String, Object> row = new LinkedHashMap<>(); BigDecimal total = decimal(map(b.get("invoiceTotal")).get("value")), paid = decimal(map(b.get("invoicePaymentsApplied")).get("value"));
            // invoiceCount is the bucket's document count, that is, the number of invoice
            // documents for the class in the period.
            row.put("customerClassId", b.get("key")); row.put("invoiceCount", decimal(b.get("doc_count"))); row.put("invoiceTotal", total); row.put("invoicePaymentsApplied", paid); row.put("paidPercent", total.signum()==0?BigDecimal.ZERO:paid.divide(total,10,RoundingMode.HALF_UP)); rows.put(String.valueOf(b.get("key")), row);
        }
        Map<String, Object> total = new LinkedHashMap<>(); total.put("classDescription", "Total");
        // item buckets are merged into the invoice row of the same customer class
        for (Object raw : list(map(items.get("TopTerms")).get("buckets"))) {
            // A class that appears only among the item buckets gets a new row holding just its id,
            // so its invoice fields stay absent.
            Map<?, ?> b = map(raw); String id = String.valueOf(b.get("key")); Map<String, Object> row = rows.computeIfAbsent(id, key -> { Map<String, Object> x = new LinkedHashMap<>(); x.put("customerClassId", id); return x; });
            Map<?, ?> prod = map(b.get("ItemProduct")), disc = map(b.get("ItemDiscount")); BigDecimal sales = decimal(map(b.get("totalSales")).get("value")), ps = decimal(map(prod.get("productSaleTotal")).get("value")), issued = decimal(map(prod.get("productIssuedTotal")).get("value")), cost = decimal(map(prod.get("productCostTotal")).get("value")), discount = decimal(map(disc.get("discountTotal")).get("value"));
            // The ratios use the same zero-divisor rule as ratio(): a zero product sale or issued
            // total gives zero.
            row.put("invoiceIdCount", decimal(map(b.get("invoiceIdCount")).get("value"))); row.put("totalSales", sales); row.put("productSaleTotal", ps); row.put("productIssuedTotal", issued); row.put("productCostTotal", cost); row.put("productQuantityTotal", decimal(map(prod.get("productQuantityTotal")).get("value"))); row.put("discountTotal", discount); row.put("netSales", ps.add(discount)); row.put("discountPercent", ps.signum()==0?BigDecimal.ZERO:discount.negate().divide(ps,10,RoundingMode.HALF_UP)); row.put("costPercent", issued.signum()==0?BigDecimal.ZERO:cost.divide(issued,10,RoundingMode.HALF_UP));
            // The total is built only in this item loop. A missing key such as invoiceCount adds
            // as zero through decimal(null), and classes present only in the invoice search add
            // nothing to it.
            for (String k : List.of("invoiceCount", "invoiceIdCount", "totalSales", "productSaleTotal", "productIssuedTotal", "productCostTotal", "productQuantityTotal", "discountTotal", "netSales")) total.put(k, decimal(total.get(k)).add(decimal(row.get(k))));
        }
        // a leading "-" on the order field means descending
        String orderField = text(c.get("orderByField"), "-invoiceTotal"); boolean descending = orderField.startsWith("-"); if (descending) orderField = orderField.substring(1);
        // Runs one entity lookup per row. A row without a class id gets no description, and an
        // unmatched id gets a null description.
        for (Map<String, Object> row : rows.values()) { Object classId = row.get("customerClassId"); if (classId != null) { EntityValue pc = ec.getEntity().find("mantle.party.PartyClassification").condition("partyClassificationId", classId).one(); row.put("classDescription", pc == null ? null : pc.get("description")); } }
        // Copies the values into effectively final variables because the comparator lambda cannot
        // capture orderField, which was reassigned.
        String sortField = orderField; boolean desc = descending; List<Map<String, Object>> result = new ArrayList<>(rows.values());
        // Missing or non-numeric values compare as zero. For example, with "-invoiceTotal", a
        // class at 800 sorts before one at 500, and List.sort keeps ties in their prior order.
        result.sort((a, b) -> { int cmp = decimal(a.get(sortField)).compareTo(decimal(b.get(sortField))); return desc ? -cmp : cmp; });
        // The total row is appended after sorting, so it always stays last.
        result.add(total); return Map.of("topCustomerClassList", result, "topCustomerClassStart", range.get(0), "topCustomerClassEnd", range.get(1));
    }

    /**
     * Builds a per-period invoice summary from an invoice histogram and an invoice-item histogram.
     * Buckets are joined by formatted date key, listed oldest first, and followed by prior average
     * and prior total rows.
     */
    public static Map<String, Object> invoiceSummary(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext(); ElasticFacade.ElasticClient client = ec.getElastic().getClient(text(c.get("clusterName"), "default")); if (client == null) { ec.getMessage().addError("No ElasticClient found"); return Map.of(); }
        // Uses the same window arithmetic as orderSummary. For quarters, search counts months, for
        // example count 13 and ma 0 give 39.
        String interval = text(c.get("interval"), "M"); int ma = Math.max(0, number(c.get("maPeriods"), 0)), count = number(c.get("intervalCount"), 13), display = "q".equals(interval) ? count * 3 : count, search = display + ma;
        String period = Map.of("d", "day", "w", "week", "M", "month", "q", "quarter", "y", "year").getOrDefault(interval, "month"); Timestamp thru = date(c.get("thruDate"), ec.getUser().getNowTimestamp()); List<Timestamp> cur = ec.getUser().getPeriodRange(period, 0, new java.sql.Date(thru.getTime()));
        ChronoUnit unit = Map.<String, ChronoUnit>of("d", ChronoUnit.DAYS, "w", ChronoUnit.WEEKS, "M", ChronoUnit.MONTHS, "q", ChronoUnit.MONTHS, "y", ChronoUnit.YEARS).getOrDefault(interval, ChronoUnit.MONTHS); Timestamp from = Timestamp.from(ZonedDateTime.ofInstant(Instant.ofEpochMilli(cur.get(0).getTime()), ZoneId.systemDefault()).minus(search, unit).toInstant());
        // Only statusId is filtered here. The party filters use fromPartyId and toPartyId and,
        // like the others, apply only for non-empty lists.
        List<Object> filters = new ArrayList<>(); filters.add(Map.of("range", Map.of(text(c.get("dateField"), "invoiceDate"), Map.of("gte", Long.toString(from.getTime()), "lt", Long.toString(cur.get(1).getTime()), "format", "epoch_millis")))); filters.add(Map.of("terms", Map.of("statusId", List.of("InvoiceFinalized", "InvoiceSent", "InvoiceAcked", "InvoicePmtRecvd")))); addTerms(filters, "fromPartyId", c.get("fromPartyIds")); addTerms(filters, "toPartyId", c.get("toPartyIds")); addTerms(filters, "productStoreId", c.get("productStoreIds")); addTerms(filters, "customerClassId", c.get("customerClassificationIds")); addTerms(filters, "productId", c.get("productIds"));
        Map<String, Object> hist = histogram(c, interval, text(c.get("dateField"), "invoiceDate")); Map<String, Object> invSub = new LinkedHashMap<>(); invSub.put("invoiceTotal", sum("invoiceTotal")); invSub.put("invoicePaymentsApplied", sum("appliedPaymentsTotal")); invSub.put("prePaymentsTotal", sum("prePaymentsTotal"));
        Map<String, Object> itemSub = new LinkedHashMap<>(); itemSub.put("invoiceIdCount", cardinality("invoiceId")); itemSub.put("totalSales", sum("itemSaleTotal")); Map<String, Object> p = new LinkedHashMap<>(); p.put("productSaleTotal", sum("itemSaleTotal")); p.put("productIssuedTotal", sum("issuances.issuedSaleTotal")); p.put("productCostTotal", sum("issuances.issuedCostTotal")); p.put("productQuantityTotal", sum("quantity")); itemSub.put("ItemProduct", Map.of("filter", Map.of("term", Map.of("itemTypeEnumId", "ItemProduct")), "aggs", p)); itemSub.put("ItemDiscount", Map.of("filter", Map.of("terms", Map.of("itemTypeEnumId", List.of("ItemDiscount", "ItemPromptDiscount", "ItemCouponCredit", "ItemPromoDiscount", "ItemFreeFills", "ItemSlottingFees", "ItemAdjAdvertising", "ItemAdjJointAdv"))), "aggs", Map.of("discountTotal", sum("itemSaleTotal"))));
        // One hist map, bounds included, is shared by both searches. Both histograms therefore
        // produce the same key_as_string values, which the join below depends on.
        hist.put("extended_bounds", Map.of("min", from.getTime(), "max", cur.get(1).getTime() - 1));
        // merge copies this map for each search, so adding aggs never changes the shared query.
        Map<String, Object> query = Map.of("query", Map.of("bool", Map.of("filter", filters)));
        Map<?, ?> ia = map(client.search(ElasticFacadeImpl.ddIdToEsIndex(text(c.get("invoiceDocumentType"), "MantleSalesInvoice")), merge(query, Map.of("aggs", Map.of("DateOuter", Map.of("date_histogram", hist, "aggs", invSub)))) ).get("aggregations"));
        Map<?, ?> da = map(client.search(ElasticFacadeImpl.ddIdToEsIndex(text(c.get("itemDocumentType"), "MantleSalesInvoiceItem")), merge(query, Map.of("aggs", Map.of("DateOuter", Map.of("date_histogram", hist, "aggs", itemSub)))) ).get("aggregations"));
        // Invoice rows are keyed by the formatted date string. paidPercent and prePaidPercent
        // divide by the bucket's invoice total, and are zero when that total is zero.
        Map<String, Map<String, Object>> invoices = new LinkedHashMap<>(); for (Object raw : list(map(ia.get("DateOuter")).get("buckets"))) { Map<?, ?> b = map(raw); BigDecimal total = val(map(b.get("invoiceTotal")).get("value")); Map<String, Object> r = new LinkedHashMap<>(); r.put("dateKey", b.get("key_as_string")); r.put("invoiceCount", val(b.get("doc_count"))); r.put("invoiceTotal", total); r.put("invoicePaymentsApplied", val(map(b.get("invoicePaymentsApplied")).get("value"))); r.put("prePaymentsTotal", val(map(b.get("prePaymentsTotal")).get("value"))); r.put("paidPercent", ratio(val(map(b.get("invoicePaymentsApplied")).get("value")), total)); r.put("prePaidPercent", ratio(val(map(b.get("prePaymentsTotal")).get("value")), total)); invoices.put(String.valueOf(b.get("key_as_string")), r); }
        // rows follow the item buckets, joined to the invoice bucket with the same date key
        List<Map<String, Object>> rows = new ArrayList<>(); Map<String, Object> total = new LinkedHashMap<>(); total.put("dateKey", "Prior Total");
        // remove lets each invoice bucket join at most once. A date with no invoice bucket gets
        // zero invoice amounts and an invoiceCount taken from the item cardinality. Invoice
        // buckets with no matching item bucket are not output. The first, newest row is left out
        // of the total.
        for (Object raw : list(map(da.get("DateOuter")).get("buckets"))) { Map<?, ?> b = map(raw); String key = String.valueOf(b.get("key_as_string")); Map<String, Object> r = invoices.remove(key); if (r == null) { r = new LinkedHashMap<>(); r.put("dateKey", key); r.put("invoiceCount", val(map(b.get("invoiceIdCount")).get("value"))); r.put("invoiceTotal", BigDecimal.ZERO); r.put("invoicePaymentsApplied", BigDecimal.ZERO); r.put("prePaymentsTotal", BigDecimal.ZERO); r.put("paidPercent", BigDecimal.ZERO); r.put("prePaidPercent", BigDecimal.ZERO); } Map<?, ?> p0 = map(b.get("ItemProduct")), d0 = map(b.get("ItemDiscount")); BigDecimal ps = val(map(p0.get("productSaleTotal")).get("value")), issued = val(map(p0.get("productIssuedTotal")).get("value")), cost = val(map(p0.get("productCostTotal")).get("value")), discount = val(map(d0.get("discountTotal")).get("value")); r.put("invoiceIdCount", val(map(b.get("invoiceIdCount")).get("value"))); r.put("totalSales", val(map(b.get("totalSales")).get("value"))); r.put("productSaleTotal", ps); r.put("productIssuedTotal", issued); r.put("productCostTotal", cost); r.put("productQuantityTotal", val(map(p0.get("productQuantityTotal")).get("value"))); r.put("discountTotal", discount); r.put("netSales", ps.add(discount)); r.put("discountPercent", ratio(discount.negate(), ps)); r.put("costPercent", ratio(cost, issued)); rows.add(r); if (rows.size() > 1) addNumbers(total, r); }
        // The rows are reversed into oldest-first order. The average divides each summed number by
        // the prior row count, for example 13 rows give divisor 12, and never by zero. The four
        // percentages are then recomputed from the averaged sums rather than averaged directly.
        List<Map<String, Object>> out = new ArrayList<>(rows); Collections.reverse(out); Map<String, Object> avg = new LinkedHashMap<>(total); avg.put("dateKey", "Prior Average"); BigDecimal div = BigDecimal.valueOf(Math.max(1, rows.size()-1)); for (Map.Entry<String, Object> e : new ArrayList<>(avg.entrySet())) if (e.getValue() instanceof Number) avg.put(e.getKey(), decimal(e.getValue()).divide(div,10,RoundingMode.HALF_UP)); avg.put("paidPercent", ratio(decimal(avg.get("invoicePaymentsApplied")), decimal(avg.get("invoiceTotal")))); avg.put("prePaidPercent", ratio(decimal(avg.get("prePaymentsTotal")), decimal(avg.get("invoiceTotal")))); avg.put("discountPercent", ratio(decimal(avg.get("discountTotal")).negate(), decimal(avg.get("productSaleTotal")))); avg.put("costPercent", ratio(decimal(avg.get("productCostTotal")), decimal(avg.get("productIssuedTotal"))));
        // The average and total maps in the list are the same objects that are also returned under
        // invoicesAverage and invoicesTotal.
        out.add(avg); out.add(total); return Map.of("salesInvoiceSummaryList", out, "invoicesTotal", total, "invoicesAverage", avg);
    }

    /**
     * Builds an Elasticsearch sum aggregation over one field.
     */
    private static Map<String, Object> sum(String field) { return Map.of("sum", Map.of("field", field)); }
    /**
     * Builds a terms aggregation of up to size buckets on field, with the given sub-aggregations.
     */
    private static Map<String, Object> termsAgg(String field, int size, Map<String, Object> aggs) { return Map.of("terms", Map.of("field", field, "size", size), "aggs", aggs); }
    /**
     * Builds a non-scoring bool filter: range start inclusive and end exclusive in epoch
     * milliseconds, and statusId in the given list.
     */
    private static Map<String, Object> dateQuery(String field, List<Timestamp> range, List<String> statuses) { Map<String, Object> bounds = Map.of("gte", Long.toString(range.get(0).getTime()), "lt", Long.toString(range.get(1).getTime()), "format", "epoch_millis"); Map<String, Object> rangeFilter = Map.of("range", Map.of(field, bounds)); Map<String, Object> statusFilter = Map.of("terms", Map.of("statusId", statuses)); return Map.of("bool", Map.of("filter", List.of(rangeFilter, statusFilter))); }
    /**
     * Only null falls back to the default; any other value is used through toString.
     */
    private static String index(Object v, String d) { return v == null ? d : v.toString(); }
    private static String text(Object v, String d) { return v == null ? d : v.toString(); }
    /**
     * A Number is truncated by intValue, so 2.9 becomes 2. Null gives the default, and any other
     * value is parsed as an int, throwing NumberFormatException on non-integer text.
     */
    private static int number(Object v, int d) { return v instanceof Number n ? n.intValue() : v == null ? d : Integer.parseInt(v.toString()); }
    /**
     * Anything that is not a Map, null included, becomes an empty map, so chained lookups on
     * partial responses never hit null.
     */
    private static Map<?, ?> map(Object v) { return v instanceof Map<?, ?> m ? m : Map.of(); }
    /**
     * Anything that is not a List becomes an empty list, so loops over missing bucket arrays run
     * zero times.
     */
    private static List<?> list(Object v) { return v instanceof List<?> l ? l : List.of(); }
    /**
     * Converts through the number's string form, so a double 0.1 becomes 0.1 rather than its
     * binary expansion. Null and non-numbers give zero.
     */
    private static BigDecimal decimal(Object v) { return v instanceof Number n ? new BigDecimal(n.toString()) : BigDecimal.ZERO; }
    /**
     * Entries of b override entries of a with the same key. Neither input is changed.
     */
    private static Map<String, Object> merge(Map<String, Object> a, Map<String, Object> b) { Map<String, Object> m = new LinkedHashMap<>(a); m.putAll(b); return m; }
    /**
     * Builds the same histogram settings orderSummary writes inline; the caller adds
     * extended_bounds.
     */
    private static Map<String, Object> histogram(Map<String, Object> c, String interval, String field) { Map<String, Object> h = new LinkedHashMap<>(); h.put("field", field); h.put("calendar_interval", "1" + interval); h.put("time_zone", ZoneId.systemDefault().getId()); h.put("format", text(c.get("dateFormat"), "dd MMM yyyy")); h.put("order", Map.of("_key", "desc")); if (c.get("offset") != null) h.put("offset", c.get("offset")); return h; }
    /**
     * Only a Date is converted; any other value yields the default timestamp.
     */
    private static Timestamp date(Object v, Timestamp d) { return v instanceof Date x ? new Timestamp(x.getTime()) : d; }
    /**
     * Builds an approximate distinct count. Below the precision threshold of 40000, the count is
     * close to exact.
     */
    private static Map<String, Object> cardinality(String f) { return Map.of("cardinality", Map.of("field", f, "precision_threshold", 40000)); }
    private static BigDecimal val(Object v) { return decimal(v); }
    /**
     * Returns zero when the divisor is zero, otherwise the quotient to 10 places, half-up. For
     * example, 1 and 3 give 0.3333333333.
     */
    private static BigDecimal ratio(BigDecimal a, BigDecimal b) { return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 10, RoundingMode.HALF_UP); }
    private static void addTerms(List<Object> f, String name, Object v) { if (v instanceof List<?> l && !l.isEmpty()) f.add(Map.of("terms", Map.of(name, l))); }
    /**
     * Only numeric entries are added, so dateKey and other text keys are skipped. A key not yet in
     * the total starts from zero.
     */
    private static void addNumbers(Map<String, Object> total, Map<String, Object> row) { for (Map.Entry<String, Object> e : row.entrySet()) if (e.getValue() instanceof Number) total.put(e.getKey(), decimal(total.get(e.getKey())).add(decimal(e.getValue()))); }
    /**
     * Returns an empty list for no rows. Otherwise the rows are reversed to oldest first, then
     * followed by an average that divides the total by n-1 prior periods (at least 1) and by the
     * total itself. For example, 13 rows give divisor 12. The three percentages in the average are
     * recomputed from the averaged sums.
     */
    private static List<Map<String, Object>> finishRows(List<Map<String, Object>> rows, Map<String, Object> total, int ma) { if (rows.isEmpty()) return List.of(); int n = rows.size(); List<Map<String, Object>> display = new ArrayList<>(rows); Collections.reverse(display); BigDecimal divisor = BigDecimal.valueOf(Math.max(1, n - 1)); Map<String, Object> avg = new LinkedHashMap<>(total); avg.put("dateKey", "Prior Average"); for (Map.Entry<String, Object> e : new ArrayList<>(avg.entrySet())) if (e.getValue() instanceof Number) avg.put(e.getKey(), decimal(e.getValue()).divide(divisor, 10, RoundingMode.HALF_UP)); avg.put("newCustomerPercent", ratio(decimal(avg.get("newCustomerOrderCount")), decimal(avg.get("orderCount")))); avg.put("discountPercent", ratio(decimal(avg.get("discountTotal")).negate(), decimal(avg.get("productSaleTotal")))); avg.put("costPercent", ratio(decimal(avg.get("productCostTotal")), decimal(avg.get("productIssuedTotal")))); display.add(avg); display.add(total); return display; }
}
