/*
 * Exposes cost accounting over the entity engine as plain result maps: it lists and reads actual
 * cost entries, creates and rolls up draft standard costs, publishes them, compares actuals
 * against the published standard per product, and settles a whole month of actual entries. Every
 * public method takes its own ExecutionContext, turns authorization checks off for the call, and
 * in finally turns them back on and destroys the context. Failures come back as maps with error,
 * errorCode and errorMessage rather than as exceptions, and writes add success=true. Standard
 * costs move from DRAFT to PUBLISHED, and publishing moves older PUBLISHED rows to SUPERSEDED.
 * Variance and settlement read whichever standard cost is currently published for each product.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.cyrono.rest.service.SalesLifecycleSupport.asString;
import static org.cyrono.rest.service.SalesLifecycleSupport.firstNonBlank;
import static org.cyrono.rest.service.SalesLifecycleSupport.isBlank;

/**
 * Cost REST service: cost records and actual costs (cyrono.api.CostActualEntry, also written by
 * ServiceSupportService), standard costs with BOM/routing calculation and publishing
 * (cyrono.api.CostStandard), variance analysis (cyrono.api.CostVarianceRecord) and period
 * settlements (cyrono.api.CostSettlement, cyrono.api.CostSettlementItem).
 */
public class CostService {
    private static final Logger logger = LoggerFactory.getLogger(CostService.class);
    private static final String ACTUAL_ENTITY = "cyrono.api.CostActualEntry";
    private static final String STANDARD_ENTITY = "cyrono.api.CostStandard";
    private static final String VARIANCE_ENTITY = "cyrono.api.CostVarianceRecord";
    private static final String SETTLEMENT_ENTITY = "cyrono.api.CostSettlement";
    private static final String SETTLEMENT_ITEM_ENTITY = "cyrono.api.CostSettlementItem";
    private static final String PRODUCT_ENTITY = "mantle.product.Product";
    private static final String BOM_HEADER_ENTITY = "cyrono.api.BomHeader";
    private static final String BOM_ITEM_ENTITY = "cyrono.api.BomItem";
    private static final String BINDING_ENTITY = "cyrono.api.RoutingProductBinding";
    private static final String OPERATION_ENTITY = "cyrono.api.RoutingOperationStandard";
    /**
     * BOM item types that the BOM yields as output rather than consumes, so the material roll-up
     * skips them instead of costing them as components.
     */
    private static final Set<String> OUTPUT_ITEM_TYPES = Set.of("CO_PRODUCT", "BY_PRODUCT");
    /**
     * Status values of the standard cost lifecycle; SETTLED marks a settlement header, and
     * runSettlement looks for it to refuse a second settlement of the same period.
     */
    private static final String STATUS_DRAFT = "DRAFT";
    private static final String STATUS_PUBLISHED = "PUBLISHED";
    private static final String STATUS_SUPERSEDED = "SUPERSEDED";
    private static final String STATUS_SETTLED = "SETTLED";

    /**
     * Source of a fresh ExecutionContext for each call; no context is kept between calls, so the
     * service keeps no state of its own.
     */
    private final ExecutionContextFactory ecf;

    public CostService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    // ---- cost records (the actual cost entries)

    public Map<String, Object> listCostRecords(int pageIndex, int pageSize, String keyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The returned flag records whether authorization was already off, so finally re-enables
        // it only when this call was the one that turned it off.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A null keyword becomes an empty string through text, and an empty keyword keeps
            // every row.
            String kw = text(keyword).trim().toLowerCase();
            List<Map<String, Object>> rows = new ArrayList<>();
            // Every entry is loaded and filtered in memory before paginate, so totalCount and
            // totalPages describe the filtered rows, not the whole table.
            for (EntityValue ev : ec.getEntity().find(ACTUAL_ENTITY).orderBy("-entryDate").list()) {
                Map<String, Object> row = toActualMap(ev);
                // Matching is a case-insensitive substring test over the listed fields joined by
                // spaces, with nulls as empty text; for example, keyword "mat" matches
                // costElementType MATERIAL.
                if (kw.isEmpty() || String.join(" ", text(row.get("costRecordId")), text(row.get("productId")),
                        text(row.get("projectId")), text(row.get("orderId")), text(row.get("sourceType")),
                        text(row.get("sourceId")), text(row.get("costElementType")), text(row.get("note")))
                        .toLowerCase().contains(kw)) {
                    rows.add(row);
                }
            }
            // paginate slices the already sorted and filtered list; the newest entryDate comes
            // first.
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing cost records", e);
            return errorResult("INTERNAL_ERROR", "Failed to list cost records: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // Destroying the context in finally releases it on every path, including the early
            // returns inside try.
            ec.destroy();
        }
    }

    public Map<String, Object> getCostRecord(String costRecordId) {
        if (isBlank(costRecordId)) return errorResult("VALIDATION_ERROR", "costRecordId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The public costRecordId is the entity's actualEntryId, so callers look a record up
            // by the id that toActualMap also returns as costRecordId.
            EntityValue ev = ec.getEntity().find(ACTUAL_ENTITY).condition("actualEntryId", costRecordId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Cost record not found: " + costRecordId);
            return toActualMap(ev);
        } catch (Exception e) {
            logger.error("Error getting cost record {}", costRecordId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get cost record: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ---- standard costs

    public Map<String, Object> listStandardCosts(int pageIndex, int pageSize, String productId, String statusId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Optional filters are added only when non-blank, so a null or empty productId or
            // statusId lists all standard costs.
            EntityFind finder = ec.getEntity().find(STANDARD_ENTITY).orderBy("-createdDate");
            if (!isBlank(productId)) finder.condition("productId", productId);
            if (!isBlank(statusId)) finder.condition("statusId", statusId);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) rows.add(toStandardMap(ev));
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing standard costs", e);
            return errorResult("INTERNAL_ERROR", "Failed to list standard costs: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> createStandardCost(Map<String, Object> body) {
        String productId = asString(body.get("productId"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        // nonNegative turns a missing or blank element into 0 and a negative or non-numeric one
        // into null, so only the null case is rejected here.
        BigDecimal material = nonNegative(body.get("materialCost"));
        BigDecimal labor = nonNegative(body.get("laborCost"));
        BigDecimal overhead = nonNegative(body.get("overheadCost"));
        if (material == null || labor == null || overhead == null) {
            return errorResult("VALIDATION_ERROR", "materialCost, laborCost and overheadCost must be numbers >= 0");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The product check runs before makeStandard, so no version number is worked out and
            // nothing is written for an unknown productId.
            if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            // makeStandard gives the row a new id, the next versionNo, DRAFT status and a
            // four-place total; it is only persisted by the create call that follows.
            EntityValue ev = makeStandard(ec, productId, material, labor, overhead, body);
            ev.set("calculationMethod", "MANUAL");
            ev.create();
            Map<String, Object> result = toStandardMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating standard cost", e);
            return errorResult("INTERNAL_ERROR", "Failed to create standard cost: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Rolls a draft standard cost up from the product's BOM and routing: material = sum of the
     * component quantities times each component's published standard cost, labor = sum of the
     * routing operations' standard process time times laborRate, overhead = (material + labor) times
     * overheadRate.
     */
    public Map<String, Object> calculateStandardCost(Map<String, Object> body) {
        String productId = asString(body.get("productId"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        // An absent rate counts as 0 and a present blank rate also becomes 0 through nonNegative;
        // with both at 0 the standard holds only material cost.
        BigDecimal laborRate = body.get("laborRate") == null ? BigDecimal.ZERO : nonNegative(body.get("laborRate"));
        BigDecimal overheadRate = body.get("overheadRate") == null ? BigDecimal.ZERO : nonNegative(body.get("overheadRate"));
        if (laborRate == null || overheadRate == null) {
            return errorResult("VALIDATION_ERROR", "laborRate and overheadRate must be numbers >= 0");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            String bomId = asString(body.get("bomId"));
            if (bomId == null) {
                // With no bomId given, the product's BOM header with the latest fromDate is
                // chosen; a product without any BOM leaves bomId null.
                EntityValue bom = ec.getEntity().find(BOM_HEADER_ENTITY).condition("productId", productId).orderBy("-fromDate").one();
                bomId = bom == null ? null : asString(bom.getNoCheckSimple("bomId"));
            } else if (ec.getEntity().find(BOM_HEADER_ENTITY).condition("bomId", bomId).one() == null) {
                return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
            }
            String routingId = asString(body.get("routingId"));
            // primaryRoutingId runs only when the body names no routing, and it may also return
            // null.
            if (routingId == null) routingId = primaryRoutingId(ec, productId);
            // Either source is enough: with only a routing, material stays 0; with only a BOM,
            // labor stays 0.
            if (bomId == null && routingId == null) {
                return errorResult("VALIDATION_ERROR", "No BOM or routing found for product: " + productId);
            }

            BigDecimal material = BigDecimal.ZERO;
            List<Map<String, Object>> materialLines = new ArrayList<>();
            List<String> missingCostProducts = new ArrayList<>();
            if (bomId != null) {
                for (EntityValue item : ec.getEntity().find(BOM_ITEM_ENTITY).condition("bomId", bomId).orderBy("itemSeqId").list()) {
                    // text turns a null bomItemType into an empty string, which is not an output
                    // type, so an untyped item is costed as a component.
                    if (OUTPUT_ITEM_TYPES.contains(text(item.getNoCheckSimple("bomItemType")))) continue;
                    String componentId = text(item.getNoCheckSimple("productId"));
                    // A missing or non-numeric quantity counts as 1.
                    BigDecimal quantity = decimal(item.getNoCheckSimple("quantity"), BigDecimal.ONE);
                    EntityValue componentStd = latestPublished(ec, componentId);
                    // A component with no published standard is still listed as a material line
                    // with unit cost 0, and is also named in missingCostProducts so the caller can
                    // tell that material is understated.
                    if (componentStd == null) missingCostProducts.add(componentId);
                    // Component cost is the component's own published totalCost, so components
                    // have to be published first for the roll-up to see them.
                    BigDecimal unitCost = componentStd == null ? BigDecimal.ZERO : decimal(componentStd.getNoCheckSimple("totalCost"), BigDecimal.ZERO);
                    // For example, quantity 2 of a component whose published total is 10.5 gives a
                    // line cost of 21.0000 after scale4.
                    BigDecimal lineCost = quantity.multiply(unitCost);
                    material = material.add(lineCost);
                    Map<String, Object> line = new LinkedHashMap<>();
                    line.put("itemSeqId", item.getNoCheckSimple("itemSeqId"));
                    line.put("productId", componentId);
                    line.put("quantity", quantity);
                    line.put("unitCost", scale4(unitCost));
                    line.put("lineCost", scale4(lineCost));
                    materialLines.add(line);
                }
            }
            BigDecimal processTime = BigDecimal.ZERO;
            if (routingId != null) {
                // All operations of the routing are summed with no ordering; a missing
                // standardProcessTime counts as 0.
                for (EntityValue op : ec.getEntity().find(OPERATION_ENTITY).condition("routingId", routingId).list()) {
                    processTime = processTime.add(decimal(op.getNoCheckSimple("standardProcessTime"), BigDecimal.ZERO));
                }
            }
            // For example, operations of 1.5 and 2.5 give 4, and laborRate 30 gives labor 120.
            BigDecimal labor = processTime.multiply(laborRate);
            // Overhead is charged on material plus labor; with material 21, labor 120 and
            // overheadRate 0.1 it is 14.1, so makeStandard stores a total of 155.1000.
            BigDecimal overhead = material.add(labor).multiply(overheadRate);

            // makeStandard sets the three elements and the DRAFT status; the method then records
            // how they were derived and which BOM and routing were used.
            EntityValue ev = makeStandard(ec, productId, material, labor, overhead, body);
            ev.set("calculationMethod", "CALCULATED");
            ev.set("bomId", bomId);
            ev.set("routingId", routingId);
            ev.create();
            Map<String, Object> result = toStandardMap(ev);
            result.put("materialLines", materialLines);
            result.put("missingCostProducts", missingCostProducts);
            result.put("standardProcessTime", processTime);
            result.put("laborRate", laborRate);
            result.put("overheadRate", overheadRate);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error calculating standard cost", e);
            return errorResult("INTERNAL_ERROR", "Failed to calculate standard cost: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getStandardCost(String standardCostId) {
        if (isBlank(standardCostId)) return errorResult("VALIDATION_ERROR", "standardCostId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findStandard(ec, standardCostId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Standard cost not found: " + standardCostId);
            return toStandardMap(ev);
        } catch (Exception e) {
            logger.error("Error getting standard cost {}", standardCostId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get standard cost: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** Only a DRAFT standard cost can change; the total is recomputed from the three elements. */
    public Map<String, Object> updateStandardCost(String standardCostId, Map<String, Object> body) {
        if (isBlank(standardCostId)) return errorResult("VALIDATION_ERROR", "standardCostId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findStandard(ec, standardCostId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Standard cost not found: " + standardCostId);
            // Published and superseded rows are kept as they are, so a changed standard needs a
            // new draft.
            if (!STATUS_DRAFT.equals(text(ev.getNoCheckSimple("statusId")))) {
                return errorResult("FORBIDDEN", "Only a DRAFT standard cost can be updated: " + standardCostId);
            }
            // Only fields present in the body are changed; a present but blank value becomes 0
            // through nonNegative.
            for (String field : List.of("materialCost", "laborCost", "overheadCost")) {
                if (!body.containsKey(field)) continue;
                BigDecimal value = nonNegative(body.get(field));
                // An invalid field returns before ev.update, so values already set on ev in this
                // loop are never persisted.
                if (value == null) return errorResult("VALIDATION_ERROR", field + " must be a number >= 0");
                ev.set(field, scale4(value));
            }
            // A present but blank currency falls back to CNY rather than clearing the field.
            if (body.containsKey("currencyUomId")) ev.set("currencyUomId", firstNonBlank(asString(body.get("currencyUomId")), "CNY"));
            if (body.containsKey("note")) ev.set("note", asString(body.get("note")));
            // The total is rebuilt from the stored elements after the changes, so it also covers
            // elements the body left out; for example, material 10 kept and labor changed to 5
            // with overhead 0 gives 15.0000.
            ev.set("totalCost", scale4(decimal(ev.getNoCheckSimple("materialCost"), BigDecimal.ZERO)
                    .add(decimal(ev.getNoCheckSimple("laborCost"), BigDecimal.ZERO))
                    .add(decimal(ev.getNoCheckSimple("overheadCost"), BigDecimal.ZERO))));
            // update writes the changes of the row in memory; nothing is written on the earlier
            // return paths.
            ev.update();
            Map<String, Object> result = toStandardMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating standard cost {}", standardCostId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update standard cost: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** Publishes a DRAFT standard cost; the product's previously published one becomes SUPERSEDED. */
    public Map<String, Object> publishStandardCost(String standardCostId) {
        if (isBlank(standardCostId)) return errorResult("VALIDATION_ERROR", "standardCostId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        // Tracks whether this call opened the transaction, so commit and rollback happen only for
        // a transaction it began.
        boolean began = false;
        try {
            EntityValue ev = findStandard(ec, standardCostId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Standard cost not found: " + standardCostId);
            if (!STATUS_DRAFT.equals(text(ev.getNoCheckSimple("statusId")))) {
                return errorResult("FORBIDDEN", "Only a DRAFT standard cost can be published: " + standardCostId);
            }
            // The checks above run outside the transaction; from here on, superseding old rows and
            // publishing this one are committed together.
            began = ec.getTransaction().begin(null);
            List<String> superseded = new ArrayList<>();
            // Every PUBLISHED row of the same product is superseded, so after commit the product
            // has at most one published standard cost, which latestPublished then reads.
            for (EntityValue old : ec.getEntity().find(STANDARD_ENTITY).condition("productId", ev.getNoCheckSimple("productId"))
                    .condition("statusId", STATUS_PUBLISHED).list()) {
                old.set("statusId", STATUS_SUPERSEDED);
                old.update();
                superseded.add(text(old.getNoCheckSimple("standardCostId")));
            }
            ev.set("statusId", STATUS_PUBLISHED);
            ev.set("publishedDate", ec.getUser().getNowTimestamp());
            ev.update();
            // Committing before building the result means the returned ids reflect stored state.
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = toStandardMap(ev);
            result.put("supersededStandardCostIds", superseded);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            // On failure the supersede updates are rolled back with the publish, so the product
            // does not end up with no published standard; nothing is rolled back if the
            // transaction was opened elsewhere.
            if (began) ec.getTransaction().rollback("Failed to publish standard cost " + standardCostId, e);
            logger.error("Error publishing standard cost {}", standardCostId, e);
            return errorResult("INTERNAL_ERROR", "Failed to publish standard cost: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ---- actual costs

    public Map<String, Object> listActualCosts(int pageIndex, int pageSize, String productId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(ACTUAL_ENTITY).orderBy("-entryDate");
            if (!isBlank(productId)) finder.condition("productId", productId);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) rows.add(toActualMap(ev));
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing actual costs", e);
            return errorResult("INTERNAL_ERROR", "Failed to list actual costs: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Records one actual cost entry, as ServiceSupportService.collectRepairCost does: amount, or
     * quantity times unitCost, must be greater than 0; the period key defaults to the entry month.
     */
    public Map<String, Object> collectActualCost(Map<String, Object> body) {
        String productId = asString(body.get("productId"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        // A missing quantity means one unit; a zero, negative or non-numeric quantity is rejected.
        BigDecimal quantity = body.get("quantity") == null ? BigDecimal.ONE : positive(body.get("quantity"));
        if (quantity == null) return errorResult("VALIDATION_ERROR", "quantity must be greater than 0");
        // positive gives null for missing, non-numeric, zero or negative values, so either amount
        // or unitCost has to be a positive number.
        BigDecimal amount = positive(body.get("amount"));
        BigDecimal unitCost = positive(body.get("unitCost"));
        // With only unitCost given, amount is derived; for example, quantity 4 at unitCost 2.5
        // gives amount 10.
        if (amount == null && unitCost != null) amount = unitCost.multiply(quantity);
        if (amount == null) return errorResult("VALIDATION_ERROR", "amount (or unitCost) is required and must be > 0");
        // With only amount given, unit cost is derived to four places; for example, amount 10 over
        // quantity 3 gives 3.3333. When both are given, both are kept as sent.
        if (unitCost == null) unitCost = amount.divide(quantity, 4, RoundingMode.HALF_UP);

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            Timestamp entryDate = toTimestamp(body.get("entryDate"));
            // toTimestamp returns null both for no value and for an unparsable one, so a non-blank
            // input that still gave null is reported as invalid instead of silently becoming now.
            if (entryDate == null && !text(body.get("entryDate")).trim().isEmpty()) {
                return errorResult("VALIDATION_ERROR", "entryDate is not a valid date");
            }
            // A missing entryDate becomes the current time of the user context, which in turn
            // drives the default periodKey.
            if (entryDate == null) entryDate = ec.getUser().getNowTimestamp();
            EntityValue ev = ec.getEntity().makeValue(ACTUAL_ENTITY);
            ev.setSequencedIdPrimary();
            ev.set("productId", productId);
            ev.set("projectId", asString(body.get("projectId")));
            ev.set("orderId", asString(body.get("orderId")));
            ev.set("sourceType", firstNonBlank(asString(body.get("sourceType")), "MANUAL"));
            ev.set("sourceId", asString(body.get("sourceId")));
            ev.set("costElementType", firstNonBlank(asString(body.get("costElementType")), "MATERIAL"));
            ev.set("quantity", scale4(quantity));
            ev.set("unitCost", scale4(unitCost));
            ev.set("amount", scale4(amount));
            ev.set("currencyUomId", firstNonBlank(asString(body.get("currencyUomId")), "CNY"));
            // The default period key is the yyyy-MM month of entryDate; runSettlement and
            // analyzeVariance select entries by this key, so an explicit periodKey moves an entry
            // to another period.
            ev.set("periodKey", firstNonBlank(asString(body.get("periodKey")), periodFromDate(entryDate)));
            ev.set("entryDate", entryDate);
            ev.set("note", asString(body.get("note")));
            ev.create();
            Map<String, Object> result = toActualMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error collecting actual cost", e);
            return errorResult("INTERNAL_ERROR", "Failed to collect actual cost: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ---- variance

    /**
     * Compares the product's actual cost entries (of one period when periodKey is given) with the
     * published standard cost for the same quantity, and records the result.
     */
    public Map<String, Object> analyzeVariance(Map<String, Object> body) {
        String productId = asString(body.get("productId"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        String periodKey = asString(body.get("periodKey"));
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            // Variance needs a published standard; a product with only drafts is rejected.
            EntityValue standard = latestPublished(ec, productId);
            if (standard == null) return errorResult("VALIDATION_ERROR", "No published standard cost for product: " + productId);
            EntityFind finder = ec.getEntity().find(ACTUAL_ENTITY).condition("productId", productId);
            // Without a periodKey, every actual entry of the product is compared, across all
            // periods.
            if (periodKey != null) finder.condition("periodKey", periodKey);
            BigDecimal actualAmount = BigDecimal.ZERO;
            BigDecimal actualQuantity = BigDecimal.ZERO;
            EntityList entries = finder.list();
            for (EntityValue entry : entries) {
                actualAmount = actualAmount.add(decimal(entry.getNoCheckSimple("amount"), BigDecimal.ZERO));
                actualQuantity = actualQuantity.add(decimal(entry.getNoCheckSimple("quantity"), BigDecimal.ZERO));
            }
            // The standard is a unit cost, and it is applied to the actual quantity so both sides
            // cover the same volume.
            BigDecimal unitStandard = decimal(standard.getNoCheckSimple("totalCost"), BigDecimal.ZERO);
            BigDecimal standardAmount = unitStandard.multiply(actualQuantity);
            // Positive means actual cost is above standard; for example, 3 units at standard 25
            // give 75, actual 90 gives variance 15 and rate 20.0000.
            BigDecimal variance = actualAmount.subtract(standardAmount);

            EntityValue ev = ec.getEntity().makeValue(VARIANCE_ENTITY);
            ev.setSequencedIdPrimary();
            ev.set("productId", productId);
            ev.set("standardCostId", standard.getNoCheckSimple("standardCostId"));
            ev.set("periodKey", periodKey);
            ev.set("actualQuantity", scale4(actualQuantity));
            ev.set("actualAmount", scale4(actualAmount));
            ev.set("standardUnitCost", scale4(unitStandard));
            ev.set("standardAmount", scale4(standardAmount));
            ev.set("varianceAmount", scale4(variance));
            // rate gives 0 when standardAmount is 0, such as when there are no entries or the
            // standard total is 0, rather than dividing by zero.
            ev.set("varianceRate", rate(variance, standardAmount));
            ev.set("currencyUomId", standard.getNoCheckSimple("currencyUomId"));
            ev.set("analyzedDate", ec.getUser().getNowTimestamp());
            ev.create();
            Map<String, Object> result = toVarianceMap(ev);
            result.put("entryCount", entries.size());
            // Favorable means actual cost did not exceed standard, so a zero variance also counts
            // as favorable.
            result.put("favorable", variance.signum() <= 0);
            return result;
        } catch (Exception e) {
            logger.error("Error analyzing cost variance", e);
            return errorResult("INTERNAL_ERROR", "Failed to analyze cost variance: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> listVariance(int pageIndex, int pageSize, String productId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(VARIANCE_ENTITY).orderBy("-analyzedDate");
            if (!isBlank(productId)) finder.condition("productId", productId);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) rows.add(toVarianceMap(ev));
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing cost variances", e);
            return errorResult("INTERNAL_ERROR", "Failed to list cost variances: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ---- settlements

    /**
     * Settles one period (periodKey yyyy-MM): the period's actual entries are summed per product and
     * compared with each product's published standard cost. A period settles once.
     */
    public Map<String, Object> runSettlement(Map<String, Object> body) {
        String periodKey = asString(body.get("periodKey"));
        if (isBlank(periodKey)) return errorResult("VALIDATION_ERROR", "periodKey is required");
        // Only the shape is checked: four digits, a hyphen, two digits, so a month such as 13
        // passes this test.
        if (!periodKey.matches("\\d{4}-\\d{2}")) return errorResult("VALIDATION_ERROR", "periodKey must have the form yyyy-MM");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            // A period that already has a SETTLED header is refused; this check is made before the
            // transaction is opened.
            if (ec.getEntity().find(SETTLEMENT_ENTITY).condition("periodKey", periodKey).condition("statusId", STATUS_SETTLED).one() != null) {
                return errorResult("DUPLICATE_ERROR", "Period already settled: " + periodKey);
            }
            EntityList entries = ec.getEntity().find(ACTUAL_ENTITY).condition("periodKey", periodKey).list();
            // A period with no entries gets no settlement header, so it can still be settled once
            // entries arrive.
            if (entries.isEmpty()) return errorResult("VALIDATION_ERROR", "No actual cost entries for period: " + periodKey);

            // Per product, index 0 holds summed quantity and index 1 summed amount; LinkedHashMap
            // keeps the order in which products were first seen, which is the order items are
            // created.
            Map<String, BigDecimal[]> byProduct = new LinkedHashMap<>();
            Map<String, Integer> countByProduct = new HashMap<>();
            for (EntityValue entry : entries) {
                // Entries without a productId are grouped under _NA_, which has no published
                // standard, so their standard amount is 0.
                String productId = firstNonBlank(asString(entry.getNoCheckSimple("productId")), "_NA_");
                BigDecimal[] sums = byProduct.computeIfAbsent(productId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sums[0] = sums[0].add(decimal(entry.getNoCheckSimple("quantity"), BigDecimal.ZERO));
                sums[1] = sums[1].add(decimal(entry.getNoCheckSimple("amount"), BigDecimal.ZERO));
                countByProduct.merge(productId, 1, Integer::sum);
            }

            // The header and all its items are written in one transaction, so a failure part way
            // leaves no partial settlement.
            began = ec.getTransaction().begin(null);
            EntityValue settlement = ec.getEntity().makeValue(SETTLEMENT_ENTITY);
            settlement.setSequencedIdPrimary();
            // The sequenced id is read before the header is created so each item can carry it; the
            // header itself is created only after the loop.
            String settlementId = text(settlement.getNoCheckSimple("settlementId"));
            BigDecimal totalActual = BigDecimal.ZERO;
            BigDecimal totalStandard = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal[]> entry : byProduct.entrySet()) {
                EntityValue standard = latestPublished(ec, entry.getKey());
                // A product with no published standard gets unit standard 0, so its whole actual
                // amount shows as variance.
                BigDecimal unitStandard = standard == null ? BigDecimal.ZERO : decimal(standard.getNoCheckSimple("totalCost"), BigDecimal.ZERO);
                BigDecimal standardAmount = unitStandard.multiply(entry.getValue()[0]);
                EntityValue item = ec.getEntity().makeValue(SETTLEMENT_ITEM_ENTITY);
                item.set("settlementId", settlementId);
                item.set("productId", entry.getKey());
                item.set("standardCostId", standard == null ? null : standard.getNoCheckSimple("standardCostId"));
                item.set("actualQuantity", scale4(entry.getValue()[0]));
                item.set("actualAmount", scale4(entry.getValue()[1]));
                item.set("standardAmount", scale4(standardAmount));
                // For example, entries of quantity 2 with amount 50 and quantity 1 with amount 40
                // sum to 3 and 90; at standard 25 the standard amount is 75 and the variance is
                // 15.0000.
                item.set("varianceAmount", scale4(entry.getValue()[1].subtract(standardAmount)));
                // Every key of byProduct was also counted in the same loop, so this lookup never
                // gives null.
                item.set("entryCount", (long) countByProduct.get(entry.getKey()));
                item.create();
                totalActual = totalActual.add(entry.getValue()[1]);
                totalStandard = totalStandard.add(standardAmount);
            }
            settlement.set("periodKey", periodKey);
            settlement.set("statusId", STATUS_SETTLED);
            settlement.set("actualAmount", scale4(totalActual));
            settlement.set("standardAmount", scale4(totalStandard));
            settlement.set("varianceAmount", scale4(totalActual.subtract(totalStandard)));
            settlement.set("productCount", (long) byProduct.size());
            settlement.set("entryCount", (long) entries.size());
            settlement.set("currencyUomId", firstNonBlank(asString(body.get("currencyUomId")), "CNY"));
            settlement.set("settledDate", ec.getUser().getNowTimestamp());
            settlement.set("note", asString(body.get("note")));
            settlement.create();
            // The transaction is committed only here, after the header is created, so the SETTLED
            // status and the items appear together.
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = toSettlementMap(settlement);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            // Rollback is only issued for a transaction this call began; the items created so far
            // are discarded with it.
            if (began) ec.getTransaction().rollback("Failed to run cost settlement " + periodKey, e);
            logger.error("Error running cost settlement {}", periodKey, e);
            return errorResult("INTERNAL_ERROR", "Failed to run cost settlement: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> listSettlements(int pageIndex, int pageSize) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : ec.getEntity().find(SETTLEMENT_ENTITY).orderBy("-settledDate").list()) rows.add(toSettlementMap(ev));
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing cost settlements", e);
            return errorResult("INTERNAL_ERROR", "Failed to list cost settlements: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getSettlementReport(String settlementId) {
        if (isBlank(settlementId)) return errorResult("VALIDATION_ERROR", "settlementId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue settlement = ec.getEntity().find(SETTLEMENT_ENTITY).condition("settlementId", settlementId).one();
            if (settlement == null) return errorResult("RESOURCE_NOT_FOUND", "Cost settlement not found: " + settlementId);
            List<Map<String, Object>> items = new ArrayList<>();
            for (EntityValue item : ec.getEntity().find(SETTLEMENT_ITEM_ENTITY).condition("settlementId", settlementId)
                    .orderBy("productId").list()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : List.of("productId", "standardCostId", "actualQuantity", "actualAmount",
                        "standardAmount", "varianceAmount", "entryCount")) {
                    row.put(field, item.getNoCheckSimple(field));
                }
                items.add(row);
            }
            Map<String, BigDecimal> byElement = new LinkedHashMap<>();
            // The element breakdown is read from the actual entries of the period at the time of
            // the report, not from the settlement items, so entries added after settling are
            // included here.
            for (EntityValue entry : ec.getEntity().find(ACTUAL_ENTITY).condition("periodKey", settlement.getNoCheckSimple("periodKey")).list()) {
                byElement.merge(firstNonBlank(asString(entry.getNoCheckSimple("costElementType")), "UNKNOWN"),
                        decimal(entry.getNoCheckSimple("amount"), BigDecimal.ZERO), BigDecimal::add);
            }
            Map<String, Object> byElementOut = new LinkedHashMap<>();
            for (Map.Entry<String, BigDecimal> entry : byElement.entrySet()) byElementOut.put(entry.getKey(), scale4(entry.getValue()));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("settlement", toSettlementMap(settlement));
            result.put("items", items);
            result.put("costByElementType", byElementOut);
            // The settlement's rate is worked out when the report is read, from the stored totals,
            // and is 0 when the standard total is 0.
            result.put("varianceRate", rate(decimal(settlement.getNoCheckSimple("varianceAmount"), BigDecimal.ZERO),
                    decimal(settlement.getNoCheckSimple("standardAmount"), BigDecimal.ZERO)));
            return result;
        } catch (Exception e) {
            logger.error("Error getting cost settlement report {}", settlementId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get cost settlement report: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ---- helpers

    private static EntityValue makeStandard(ExecutionContext ec, String productId, BigDecimal material, BigDecimal labor,
                                            BigDecimal overhead, Map<String, Object> body) {
        // The next version is one above the highest versionNo of the product across all statuses;
        // for example, existing versions 1 and 3 give 4, and none gives 1.
        long versionNo = 0;
        for (EntityValue old : ec.getEntity().find(STANDARD_ENTITY).condition("productId", productId).list()) {
            // Non-numeric or missing versions are skipped rather than breaking the count.
            BigDecimal v = toDecimal(old.getNoCheckSimple("versionNo"));
            if (v != null) versionNo = Math.max(versionNo, v.longValue());
        }
        EntityValue ev = ec.getEntity().makeValue(STANDARD_ENTITY);
        ev.setSequencedIdPrimary();
        ev.set("productId", productId);
        ev.set("statusId", STATUS_DRAFT);
        ev.set("versionNo", versionNo + 1);
        ev.set("materialCost", scale4(material));
        ev.set("laborCost", scale4(labor));
        ev.set("overheadCost", scale4(overhead));
        // The stored total is the sum of the unrounded elements, rounded once, so it can differ in
        // the last place from the sum of the three rounded elements.
        ev.set("totalCost", scale4(material.add(labor).add(overhead)));
        ev.set("currencyUomId", firstNonBlank(asString(body.get("currencyUomId")), "CNY"));
        ev.set("note", asString(body.get("note")));
        ev.set("createdDate", ec.getUser().getNowTimestamp());
        return ev;
    }

    private static EntityValue findStandard(ExecutionContext ec, String standardCostId) {
        return ec.getEntity().find(STANDARD_ENTITY).condition("standardCostId", standardCostId).one();
    }

    /**
     * Newest publishedDate first; publishing supersedes older rows, so normally only one row
     * matches.
     */
    private static EntityValue latestPublished(ExecutionContext ec, String productId) {
        return ec.getEntity().find(STANDARD_ENTITY).condition("productId", productId)
                .condition("statusId", STATUS_PUBLISHED).orderBy("-publishedDate").one();
    }

    private static EntityValue findProduct(ExecutionContext ec, String productId) {
        return ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one();
    }

    /** The primary binding's routing, else any active binding's (RoutingService writes isPrimary Y/N). */
    private static String primaryRoutingId(ExecutionContext ec, String productId) {
        // Holds the routing of the first binding in list order, used when no binding is marked
        // primary; bindings are not filtered by status.
        String fallback = null;
        for (EntityValue binding : ec.getEntity().find(BINDING_ENTITY).condition("productId", productId).list()) {
            // A primary binding returns at once, even when a fallback was already recorded.
            if ("Y".equals(text(binding.getNoCheckSimple("isPrimary")))) return asString(binding.getNoCheckSimple("routingId"));
            if (fallback == null) fallback = asString(binding.getNoCheckSimple("routingId"));
        }
        return fallback;
    }

    private static Map<String, Object> toActualMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        // The id appears twice in the row, as costRecordId for this service's callers and as
        // actualEntryId for the entity's own name.
        row.put("costRecordId", ev.getNoCheckSimple("actualEntryId"));
        for (String field : List.of("actualEntryId", "productId", "projectId", "orderId", "sourceType", "sourceId",
                "costElementType", "quantity", "unitCost", "amount", "currencyUomId", "periodKey", "entryDate", "note")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    private static Map<String, Object> toStandardMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : List.of("standardCostId", "productId", "statusId", "versionNo", "calculationMethod",
                "materialCost", "laborCost", "overheadCost", "totalCost", "currencyUomId", "bomId", "routingId",
                "createdDate", "publishedDate", "note")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    private static Map<String, Object> toVarianceMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : List.of("varianceId", "productId", "standardCostId", "periodKey", "actualQuantity",
                "actualAmount", "standardUnitCost", "standardAmount", "varianceAmount", "varianceRate",
                "currencyUomId", "analyzedDate")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    private static Map<String, Object> toSettlementMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : List.of("settlementId", "periodKey", "statusId", "actualAmount", "standardAmount",
                "varianceAmount", "productCount", "entryCount", "currencyUomId", "settledDate", "note")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    /** variance / base in percent, 0 when the base is 0. */
    private static BigDecimal rate(BigDecimal variance, BigDecimal base) {
        // A zero base gives 0.0000 instead of the ArithmeticException that dividing by zero would
        // throw.
        if (base.signum() == 0) return scale4(BigDecimal.ZERO);
        // Multiplying by 100 before dividing keeps four decimals of the percentage; for example,
        // variance -30 on base 200 gives -15.0000.
        return variance.multiply(BigDecimal.valueOf(100)).divide(base, 4, RoundingMode.HALF_UP);
    }

    private static String periodFromDate(Timestamp date) {
        // Uses the local date of the timestamp, so the period is the calendar month of entryDate.
        return date.toLocalDateTime().toLocalDate().format(DateTimeFormatter.ofPattern("yyyy-MM"));
    }

    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        // A non-positive page size falls back to 20 and a negative page index to 0; page indexes
        // start at 0.
        int realSize = pageSize > 0 ? pageSize : 20;
        int realIndex = Math.max(pageIndex, 0);
        int total = all.size();
        // For example, 45 rows at size 20 give 3 pages, and 0 rows give 0 pages.
        int totalPages = (int) Math.ceil((double) total / realSize);
        // Computed as long so a large page index times page size cannot overflow int before the
        // bounds check.
        long fromIndex = (long) realIndex * realSize;
        // Page 2 of the 45 rows covers indexes 40 to 44; page 3 starts at 60, past the end, and
        // gives an empty list. The slice is copied into a new list.
        List<Map<String, Object>> pageData = fromIndex < total
                ? new ArrayList<>(all.subList((int) fromIndex, (int) Math.min(fromIndex + realSize, total))) : new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", realIndex);
        result.put("pageSize", realSize);
        result.put("totalCount", total);
        result.put("totalPages", totalPages);
        return result;
    }

    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        // Error maps carry no success key; callers tell them apart by error=true.
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    private static BigDecimal scale4(BigDecimal value) {
        // Null passes through unchanged, so optional amounts stay null instead of failing.
        return value == null ? null : value.setScale(4, RoundingMode.HALF_UP);
    }

    private static BigDecimal toDecimal(Object raw) {
        if (raw == null) return null;
        // A BigDecimal is returned as it is; any other value is parsed from its trimmed text, so
        // an Integer 5 becomes 5 and a Double 0.1 becomes 0.1.
        if (raw instanceof BigDecimal bd) return bd;
        try {
            // Non-numeric text, including an empty string, throws NumberFormatException and so
            // gives null.
            return new BigDecimal(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal decimal(Object raw, BigDecimal fallback) {
        BigDecimal value = toDecimal(raw);
        return value == null ? fallback : value;
    }

    /** A missing value is 0; a value that is not a number or is negative gives null. */
    private static BigDecimal nonNegative(Object raw) {
        // Missing and blank values count as 0 here, unlike positive, where they give null.
        if (raw == null || text(raw).isBlank()) return BigDecimal.ZERO;
        BigDecimal value = toDecimal(raw);
        // Non-numeric and negative values both give null, which callers report as a validation
        // error.
        return value == null || value.signum() < 0 ? null : value;
    }

    /** Null unless the value is a number greater than 0. */
    private static BigDecimal positive(Object raw) {
        // Zero fails as well, so a value of 0 for quantity, amount or unitCost is treated like a
        // missing one.
        BigDecimal value = toDecimal(raw);
        return value == null || value.signum() <= 0 ? null : value;
    }

    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        // Other Date types keep their epoch milliseconds.
        if (raw instanceof java.util.Date date) return new Timestamp(date.getTime());
        // A number is read as epoch milliseconds; a fractional part is dropped.
        if (raw instanceof Number number) return new Timestamp(number.longValue());
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        try {
            // A 10-character value is taken as a bare yyyy-MM-dd date at midnight; otherwise an
            // ISO T separator becomes a space so the JDBC timestamp format can read it.
            return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            try {
                // A value carrying an offset or zone is converted to the instant it names.
                return Timestamp.from(ZonedDateTime.parse(value).toInstant());
            } catch (DateTimeParseException ignored) {
                // not a zoned ISO timestamp; try a local one below
            }
            try {
                // Last attempt is a local ISO date-time; anything that still fails gives null,
                // which collectActualCost reports as an invalid entryDate.
                return Timestamp.valueOf(LocalDateTime.parse(value.replace(' ', 'T')));
            } catch (DateTimeParseException ignored) {
                return null;
            }
        }
    }

    private static String text(Object raw) {
        // Null becomes an empty string, so the contains, equals and isBlank calls elsewhere never
        // see null.
        return raw == null ? "" : String.valueOf(raw);
    }
}
