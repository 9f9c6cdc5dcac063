/*
 * Manages bills of materials on three entity levels: headers, their items and each item's
 * substitutes. From them it computes multi-level requirements. Every public method opens its own
 * ExecutionContext and turns authorization off unless it already was; in finally it restores that
 * state and destroys the context. Results are plain maps: errorResult builds the error form, reads
 * return the mapped rows, and writes add success true. Deletes remove dependents before parents
 * inside one transaction, while explodeBom walks items recursively, following each component
 * product to its latest BOM and gathering a line per visited item plus summed quantities of the
 * products not exploded further.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
 * BOM REST service: headers (cyrono.api.BomHeader), items (cyrono.api.BomItem), item substitutes
 * (cyrono.api.BomItemSubstitute) and the multi-level explosion.
 */
public class BomService {
    private static final Logger logger = LoggerFactory.getLogger(BomService.class);
    private static final String HEADER_ENTITY = "cyrono.api.BomHeader";
    private static final String ITEM_ENTITY = "cyrono.api.BomItem";
    private static final String SUBSTITUTE_ENTITY = "cyrono.api.BomItemSubstitute";
    private static final String PRODUCT_ENTITY = "mantle.product.Product";
    /** Output item types (see ProductionRunService.receiveGoodsReceipt); every other type is a component. */
    private static final Set<String> OUTPUT_ITEM_TYPES = Set.of("CO_PRODUCT", "BY_PRODUCT");
    /**
     * Levels start at 1 for the top BOM's items. An item at this level is listed but not expanded,
     * and its product is then summed in the leaf totals even if it has a BOM.
     */
    private static final int MAX_EXPLODE_LEVELS = 20;

    /**
     * Supplies a fresh ExecutionContext per call; nothing else is kept between calls.
     */
    private final ExecutionContextFactory ecf;

    public BomService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> listBoms(int pageIndex, int pageSize, String productId, String statusId, String keyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Newest first by fromDate. The product and status filters go into the query, while
            // the keyword filter is applied in memory afterwards.
            EntityFind finder = ec.getEntity().find(HEADER_ENTITY).orderBy("-fromDate");
            if (!isBlank(productId)) finder.condition("productId", productId);
            if (!isBlank(statusId)) finder.condition("statusId", statusId);
            // A null keyword becomes empty text, which lets every row through.
            String kw = text(keyword).trim().toLowerCase();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) {
                Map<String, Object> row = toHeaderMap(ev);
                // The keyword matches case-insensitively as a substring of bomId, name, product
                // and description joined by spaces, with null fields as empty text. Because this
                // filtering happens before paging, totalCount counts only matching rows.
                if (kw.isEmpty() || String.join(" ", text(row.get("bomId")), text(row.get("bomName")),
                        text(row.get("productId")), text(row.get("description"))).toLowerCase().contains(kw)) {
                    rows.add(row);
                }
            }
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing BOMs", e);
            return errorResult("INTERNAL_ERROR", "Failed to list BOMs: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> createBom(Map<String, Object> body) {
        String productId = asString(body.get("productId"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The product must exist before a header is made for it.
            if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            String bomId = asString(body.get("bomId"));
            // A caller-supplied bomId must not already exist; without one, a random id with the
            // BOM prefix is generated.
            if (bomId != null && findHeader(ec, bomId) != null) return errorResult("DUPLICATE_ERROR", "BOM already exists: " + bomId);
            EntityValue ev = ec.getEntity().makeValue(HEADER_ENTITY);
            ev.set("bomId", bomId != null ? bomId : nextId("BOM"));
            ev.set("productId", productId);
            // bomName defaults to the productId; the status comes from statusId, then the status
            // alias, then ACTIVE.
            ev.set("bomName", firstNonBlank(asString(body.get("bomName")), productId));
            ev.set("description", asString(body.get("description")));
            ev.set("statusId", firstNonBlank(asString(body.get("statusId")), asString(body.get("status")), "ACTIVE"));
            // A missing or unparseable fromDate falls back to the current time here, whereas
            // updateBom rejects unparseable text.
            Timestamp fromDate = toTimestamp(body.get("fromDate"));
            ev.set("fromDate", fromDate != null ? fromDate : ec.getUser().getNowTimestamp());
            ev.create();
            Map<String, Object> result = toHeaderMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating BOM", e);
            return errorResult("INTERNAL_ERROR", "Failed to create BOM: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getBom(String bomId) {
        if (isBlank(bomId)) return errorResult("VALIDATION_ERROR", "bomId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findHeader(ec, bomId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
            Map<String, Object> result = toHeaderMap(ev);
            // Items are included in itemSeqId order; substitutes are not, and are returned by
            // getItem.
            result.put("items", loadItems(ec, bomId));
            return result;
        } catch (Exception e) {
            logger.error("Error getting BOM {}", bomId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get BOM: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> updateBom(String bomId, Map<String, Object> body) {
        if (isBlank(bomId)) return errorResult("VALIDATION_ERROR", "bomId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findHeader(ec, bomId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
            // Only keys present in the body change; an absent key keeps the stored value. A
            // present productId must be non-blank and name an existing product.
            if (body.containsKey("productId")) {
                String productId = asString(body.get("productId"));
                if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId cannot be empty");
                if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
                ev.set("productId", productId);
            }
            if (body.containsKey("bomName")) ev.set("bomName", asString(body.get("bomName")));
            if (body.containsKey("description")) ev.set("description", asString(body.get("description")));
            // Either statusId or the status alias triggers the change, and statusId wins when both
            // are non-blank.
            if (body.containsKey("statusId") || body.containsKey("status")) {
                ev.set("statusId", firstNonBlank(asString(body.get("statusId")), asString(body.get("status"))));
            }
            if (body.containsKey("fromDate")) {
                Timestamp fromDate = toTimestamp(body.get("fromDate"));
                // A blank fromDate clears the date, while non-blank text that cannot be parsed is
                // rejected.
                if (fromDate == null && !text(body.get("fromDate")).trim().isEmpty()) {
                    return errorResult("VALIDATION_ERROR", "fromDate is not a valid date");
                }
                ev.set("fromDate", fromDate);
            }
            ev.update();
            Map<String, Object> result = toHeaderMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating BOM {}", bomId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update BOM: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteBom(String bomId) {
        if (isBlank(bomId)) return errorResult("VALIDATION_ERROR", "bomId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityValue ev = findHeader(ec, bomId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
            // The transaction starts only after the header is found, so a 404 has nothing to roll
            // back.
            began = ec.getTransaction().begin(null);
            // Substitutes first, then items, then the header: dependents go before their parents
            // so no row points at a deleted one, and a failure at any step rolls back all three.
            ec.getEntity().find(SUBSTITUTE_ENTITY).condition("bomId", bomId).deleteAll();
            ec.getEntity().find(ITEM_ENTITY).condition("bomId", bomId).deleteAll();
            ev.delete();
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("bomId", bomId);
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Failed to delete BOM " + bomId, e);
            logger.error("Error deleting BOM {}", bomId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete BOM: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Multi-level explosion of the component items (CO_PRODUCT and BY_PRODUCT outputs are skipped).
     * A component that has its own BOM (the latest by fromDate for its product) is exploded further;
     * a product met again on its own path is reported as a cycle and not exploded.
     */
    public Map<String, Object> explodeBom(String bomId, BigDecimal quantity) {
        if (isBlank(bomId)) return errorResult("VALIDATION_ERROR", "bomId is required");
        // A null quantity means one unit of the BOM's product; zero or a negative value is
        // rejected.
        BigDecimal topQuantity = quantity == null ? BigDecimal.ONE : quantity;
        if (topQuantity.signum() <= 0) return errorResult("VALIDATION_ERROR", "quantity must be greater than 0");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findHeader(ec, bomId);
            if (header == null) return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
            List<Map<String, Object>> lines = new ArrayList<>();
            Map<String, BigDecimal> totals = new LinkedHashMap<>();
            // The path starts with the top product, so an item that uses the BOM's own product is
            // flagged as a cycle instead of being exploded.
            Set<String> path = new HashSet<>();
            path.add(text(header.getNoCheckSimple("productId")));
            explode(ec, bomId, topQuantity, 1, path, lines, totals);

            // The summary lists each unexploded product once with its summed requiredQuantity, in
            // the order it was first met.
            List<Map<String, Object>> summary = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> entry : totals.entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("productId", entry.getKey());
                row.put("totalQuantity", entry.getValue());
                summary.add(row);
            }
            Map<String, Object> result = toHeaderMap(header);
            result.put("quantity", topQuantity);
            result.put("lines", lines);
            result.put("lineCount", lines.size());
            result.put("leafSummary", summary);
            return result;
        } catch (Exception e) {
            logger.error("Error exploding BOM {}", bomId, e);
            return errorResult("INTERNAL_ERROR", "Failed to explode BOM: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Depth-first: each item's line is added before the lines of its child BOM, so lines come out
     * in pre-order. Example: quantity 2 with item A at 3 per unit gives requiredQuantity 6 at
     * level 1; if A's latest BOM holds B at 4 per unit, B needs 24 at level 2. When B has no BOM
     * the totals end as B=24, and A, being exploded, does not appear in them.
     */
    private void explode(ExecutionContext ec, String bomId, BigDecimal parentQuantity, int level, Set<String> path,
                         List<Map<String, Object>> lines, Map<String, BigDecimal> totals) {
        EntityList items = ec.getEntity().find(ITEM_ENTITY).condition("bomId", bomId).orderBy("itemSeqId").list();
        for (EntityValue item : items) {
            // Output items are skipped entirely, so they appear neither in lines nor in totals.
            if (OUTPUT_ITEM_TYPES.contains(text(item.getNoCheckSimple("bomItemType")))) continue;
            String productId = text(item.getNoCheckSimple("productId"));
            // A missing or non-numeric item quantity counts as one per parent unit.
            BigDecimal perUnit = decimal(item.getNoCheckSimple("quantity"), BigDecimal.ONE);
            BigDecimal required = parentQuantity.multiply(perUnit);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("level", level);
            line.put("bomId", bomId);
            line.put("itemSeqId", item.getNoCheckSimple("itemSeqId"));
            line.put("productId", productId);
            line.put("bomItemType", item.getNoCheckSimple("bomItemType"));
            line.put("quantityPer", perUnit);
            line.put("requiredQuantity", required);
            // Cycle detection only looks at the current path, so the same product reached through
            // two different branches is exploded in each of them.
            String childBomId = path.contains(productId) ? null : latestBomId(ec, productId);
            line.put("cycle", path.contains(productId));
            line.put("childBomId", childBomId);
            lines.add(line);
            if (childBomId != null && level < MAX_EXPLODE_LEVELS) {
                // The product is on the path only during the recursive call, which keeps path
                // equal to the chain of products above the current item.
                path.add(productId);
                explode(ec, childBomId, required, level + 1, path, lines, totals);
                path.remove(productId);
            } else {
                // Products with no BOM, a detected cycle or the level limit reached are summed
                // here, and the same product met on several lines accumulates. Example: B=24 from
                // one branch and B=6 from another gives 30.
                totals.merge(productId, required, BigDecimal::add);
            }
        }
    }

    public Map<String, Object> listItems(String bomId) {
        if (isBlank(bomId)) return errorResult("VALIDATION_ERROR", "bomId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The header must exist; an existing header with no items returns an empty data list.
            if (findHeader(ec, bomId) == null) return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("bomId", bomId);
            result.put("data", loadItems(ec, bomId));
            return result;
        } catch (Exception e) {
            logger.error("Error listing BOM items {}", bomId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list BOM items: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> addItem(String bomId, Map<String, Object> body) {
        if (isBlank(bomId)) return errorResult("VALIDATION_ERROR", "bomId is required");
        String productId = asString(body.get("productId"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        BigDecimal quantity = toDecimal(body.get("quantity"));
        // An absent quantity defaults to one below; a present one that is non-numeric, zero or
        // negative is rejected.
        if (body.get("quantity") != null && (quantity == null || quantity.signum() <= 0)) {
            return errorResult("VALIDATION_ERROR", "quantity must be greater than 0");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findHeader(ec, bomId);
            if (header == null) return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
            if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            // Only a BOM directly listing its own product is refused here; longer cycles through
            // other BOMs are flagged during explosion.
            if (productId.equals(text(header.getNoCheckSimple("productId")))) {
                return errorResult("VALIDATION_ERROR", "A BOM cannot contain its own product");
            }
            String itemSeqId = asString(body.get("itemSeqId"));
            // An explicit itemSeqId must be free; otherwise nextItemSeq picks the next one.
            if (itemSeqId != null && findItem(ec, bomId, itemSeqId) != null) {
                return errorResult("DUPLICATE_ERROR", "BOM item already exists: " + itemSeqId);
            }
            EntityValue ev = ec.getEntity().makeValue(ITEM_ENTITY);
            ev.set("bomId", bomId);
            ev.set("itemSeqId", itemSeqId != null ? itemSeqId : nextItemSeq(ec, bomId));
            ev.set("productId", productId);
            // A blank or missing type becomes COMPONENT.
            ev.set("bomItemType", firstNonBlank(asString(body.get("bomItemType")), "COMPONENT"));
            ev.set("quantity", quantity != null ? quantity : BigDecimal.ONE);
            ev.create();
            Map<String, Object> result = toItemMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error adding BOM item {}", bomId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add BOM item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getItem(String bomId, String itemSeqId) {
        if (isBlank(bomId) || isBlank(itemSeqId)) return errorResult("VALIDATION_ERROR", "bomId and itemSeqId are required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findItem(ec, bomId, itemSeqId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "BOM item not found: " + itemSeqId);
            Map<String, Object> result = toItemMap(ev);
            result.put("substitutes", loadSubstitutes(ec, bomId, itemSeqId));
            return result;
        } catch (Exception e) {
            logger.error("Error getting BOM item {}/{}", bomId, itemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get BOM item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> updateItem(String bomId, String itemSeqId, Map<String, Object> body) {
        if (isBlank(bomId) || isBlank(itemSeqId)) return errorResult("VALIDATION_ERROR", "bomId and itemSeqId are required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findItem(ec, bomId, itemSeqId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "BOM item not found: " + itemSeqId);
            if (body.containsKey("productId")) {
                String productId = asString(body.get("productId"));
                if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId cannot be empty");
                if (findProduct(ec, productId) == null) return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
                ev.set("productId", productId);
            }
            if (body.containsKey("quantity")) {
                BigDecimal quantity = toDecimal(body.get("quantity"));
                // Unlike addItem, a quantity key present with a null value is rejected rather than
                // defaulted.
                if (quantity == null || quantity.signum() <= 0) return errorResult("VALIDATION_ERROR", "quantity must be greater than 0");
                ev.set("quantity", quantity);
            }
            // A blank type resets the item to COMPONENT.
            if (body.containsKey("bomItemType")) ev.set("bomItemType", firstNonBlank(asString(body.get("bomItemType")), "COMPONENT"));
            ev.update();
            Map<String, Object> result = toItemMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating BOM item {}/{}", bomId, itemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update BOM item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteItem(String bomId, String itemSeqId) {
        if (isBlank(bomId) || isBlank(itemSeqId)) return errorResult("VALIDATION_ERROR", "bomId and itemSeqId are required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityValue ev = findItem(ec, bomId, itemSeqId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "BOM item not found: " + itemSeqId);
            began = ec.getTransaction().begin(null);
            // The item's substitutes are deleted together with it in one transaction.
            ec.getEntity().find(SUBSTITUTE_ENTITY).condition("bomId", bomId).condition("itemSeqId", itemSeqId).deleteAll();
            ev.delete();
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("bomId", bomId);
            result.put("itemSeqId", itemSeqId);
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Failed to delete BOM item " + itemSeqId, e);
            logger.error("Error deleting BOM item {}/{}", bomId, itemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete BOM item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> listSubstitutes(String bomId, String itemSeqId) {
        if (isBlank(bomId) || isBlank(itemSeqId)) return errorResult("VALIDATION_ERROR", "bomId and itemSeqId are required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findItem(ec, bomId, itemSeqId) == null) return errorResult("RESOURCE_NOT_FOUND", "BOM item not found: " + itemSeqId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("bomId", bomId);
            result.put("itemSeqId", itemSeqId);
            result.put("data", loadSubstitutes(ec, bomId, itemSeqId));
            return result;
        } catch (Exception e) {
            logger.error("Error listing BOM substitutes {}/{}", bomId, itemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list BOM substitutes: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> addSubstitute(String bomId, String itemSeqId, Map<String, Object> body) {
        if (isBlank(bomId) || isBlank(itemSeqId)) return errorResult("VALIDATION_ERROR", "bomId and itemSeqId are required");
        // substituteProductId takes precedence; productId is accepted as an alias.
        String substituteProductId = firstNonBlank(asString(body.get("substituteProductId")), asString(body.get("productId")));
        if (isBlank(substituteProductId)) return errorResult("VALIDATION_ERROR", "substituteProductId is required");
        BigDecimal quantity = toDecimal(body.get("quantity"));
        if (body.get("quantity") != null && (quantity == null || quantity.signum() <= 0)) {
            return errorResult("VALIDATION_ERROR", "quantity must be greater than 0");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findItem(ec, bomId, itemSeqId);
            if (item == null) return errorResult("RESOURCE_NOT_FOUND", "BOM item not found: " + itemSeqId);
            // A substitute must name a different product than the item it replaces.
            if (substituteProductId.equals(text(item.getNoCheckSimple("productId")))) {
                return errorResult("VALIDATION_ERROR", "A substitute must differ from the item product");
            }
            if (findProduct(ec, substituteProductId) == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + substituteProductId);
            }
            // Only one substitute per item and product; adding the same product again is a
            // duplicate.
            if (ec.getEntity().find(SUBSTITUTE_ENTITY).condition("bomId", bomId).condition("itemSeqId", itemSeqId)
                    .condition("substituteProductId", substituteProductId).one() != null) {
                return errorResult("DUPLICATE_ERROR", "Substitute already exists: " + substituteProductId);
            }
            EntityValue ev = ec.getEntity().makeValue(SUBSTITUTE_ENTITY);
            ev.set("substituteId", firstNonBlank(asString(body.get("substituteId")), nextId("BSUB")));
            ev.set("bomId", bomId);
            ev.set("itemSeqId", itemSeqId);
            ev.set("substituteProductId", substituteProductId);
            // Without a quantity the substitute takes the item's quantity, or one when the item
            // has none.
            ev.set("quantity", quantity != null ? quantity : decimal(item.getNoCheckSimple("quantity"), BigDecimal.ONE));
            // priority is optional: a fractional value is truncated by toLong and a non-numeric
            // one becomes null.
            ev.set("priority", toLong(body.get("priority")));
            ev.create();
            Map<String, Object> result = toSubstituteMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error adding BOM substitute {}/{}", bomId, itemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add BOM substitute: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteSubstitute(String bomId, String itemSeqId, String substituteId) {
        if (isBlank(bomId) || isBlank(itemSeqId) || isBlank(substituteId)) {
            return errorResult("VALIDATION_ERROR", "bomId, itemSeqId and substituteId are required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // All three keys must match, so a substitute id that belongs to another item is
            // reported as not found.
            EntityValue ev = ec.getEntity().find(SUBSTITUTE_ENTITY).condition("substituteId", substituteId)
                    .condition("bomId", bomId).condition("itemSeqId", itemSeqId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "BOM substitute not found: " + substituteId);
            ev.delete();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("substituteId", substituteId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting BOM substitute {}", substituteId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete BOM substitute: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private static EntityValue findHeader(ExecutionContext ec, String bomId) {
        return ec.getEntity().find(HEADER_ENTITY).condition("bomId", bomId).one();
    }

    private static EntityValue findItem(ExecutionContext ec, String bomId, String itemSeqId) {
        return ec.getEntity().find(ITEM_ENTITY).condition("bomId", bomId).condition("itemSeqId", itemSeqId).one();
    }

    /**
     * Existence check made before any productId is stored on a header, item or substitute.
     */
    private static EntityValue findProduct(ExecutionContext ec, String productId) {
        return ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one();
    }

    /** The latest BOM of a product by fromDate, as MrpPlanningService.latestBomId picks it. */
    private static String latestBomId(ExecutionContext ec, String productId) {
        // A blank product has no BOM, so an item without a product is never exploded.
        if (isBlank(productId)) return null;
        EntityValue bom = ec.getEntity().find(HEADER_ENTITY).condition("productId", productId).orderBy("-fromDate").one();
        return bom == null ? null : asString(bom.getNoCheckSimple("bomId"));
    }

    private static List<Map<String, Object>> loadItems(ExecutionContext ec, String bomId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue ev : ec.getEntity().find(ITEM_ENTITY).condition("bomId", bomId).orderBy("itemSeqId").list()) {
            rows.add(toItemMap(ev));
        }
        return rows;
    }

    private static List<Map<String, Object>> loadSubstitutes(ExecutionContext ec, String bomId, String itemSeqId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Ordered by priority, lowest value first.
        for (EntityValue ev : ec.getEntity().find(SUBSTITUTE_ENTITY).condition("bomId", bomId)
                .condition("itemSeqId", itemSeqId).orderBy("priority").list()) {
            rows.add(toSubstituteMap(ev));
        }
        return rows;
    }

    /**
     * Strips non-digits from every existing itemSeqId, takes the largest number and adds 10,
     * formatted with at least two digits. Example: items "10" and "S20" give 20, so the next is
     * "30"; a BOM with no items gets "10". Ids with no digits, or too many to fit an int, throw
     * NumberFormatException and are left out.
     */
    private static String nextItemSeq(ExecutionContext ec, String bomId) {
        int max = 0;
        for (EntityValue ev : ec.getEntity().find(ITEM_ENTITY).condition("bomId", bomId).list()) {
            try {
                max = Math.max(max, Integer.parseInt(text(ev.getNoCheckSimple("itemSeqId")).replaceAll("\\D+", "")));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.format("%02d", max + 10);
    }

    /**
     * The header map shape shared by list, get, create, update and explode results; fields are
     * copied as stored.
     */
    private static Map<String, Object> toHeaderMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bomId", ev.getNoCheckSimple("bomId"));
        row.put("productId", ev.getNoCheckSimple("productId"));
        row.put("bomName", ev.getNoCheckSimple("bomName"));
        row.put("description", ev.getNoCheckSimple("description"));
        row.put("statusId", ev.getNoCheckSimple("statusId"));
        row.put("fromDate", ev.getNoCheckSimple("fromDate"));
        return row;
    }

    /**
     * The item map shape used by item reads and writes and by getBom's items list.
     */
    private static Map<String, Object> toItemMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bomId", ev.getNoCheckSimple("bomId"));
        row.put("itemSeqId", ev.getNoCheckSimple("itemSeqId"));
        row.put("productId", ev.getNoCheckSimple("productId"));
        row.put("bomItemType", ev.getNoCheckSimple("bomItemType"));
        row.put("quantity", ev.getNoCheckSimple("quantity"));
        return row;
    }

    private static Map<String, Object> toSubstituteMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("substituteId", ev.getNoCheckSimple("substituteId"));
        row.put("bomId", ev.getNoCheckSimple("bomId"));
        row.put("itemSeqId", ev.getNoCheckSimple("itemSeqId"));
        row.put("substituteProductId", ev.getNoCheckSimple("substituteProductId"));
        row.put("quantity", ev.getNoCheckSimple("quantity"));
        row.put("priority", ev.getNoCheckSimple("priority"));
        return row;
    }

    /**
     * A pageSize of zero or less means 20 and a negative pageIndex means 0. Example: 45 rows at
     * size 20 give totalPages 3, and pageIndex 2 returns rows 40 to 44; pageIndex 5 starts at 100,
     * past the end, so data is empty. The start index is a long so a large pageIndex times
     * pageSize cannot overflow int.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int realSize = pageSize > 0 ? pageSize : 20;
        int realIndex = Math.max(pageIndex, 0);
        int total = all.size();
        int totalPages = (int) Math.ceil((double) total / realSize);
        long fromIndex = (long) realIndex * realSize;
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

    /**
     * Error maps carry error true and no success key; write results carry success true and no
     * error key.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * The prefix, a hyphen and the first twelve hex digits of a random UUID in upper case, giving
     * BOM- followed by twelve characters.
     */
    private static String nextId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /**
     * BigDecimal values pass through; anything else is parsed from its trimmed string form, so "
     * 2.5 " and the Integer 3 both convert, and unparseable text gives null instead of throwing.
     */
    private static BigDecimal toDecimal(Object raw) {
        if (raw == null) return null;
        if (raw instanceof BigDecimal bd) return bd;
        try {
            return new BigDecimal(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal decimal(Object raw, BigDecimal fallback) {
        BigDecimal value = toDecimal(raw);
        return value == null ? fallback : value;
    }

    /**
     * Truncates toward zero, so 2.7 becomes 2.
     */
    private static Long toLong(Object raw) {
        BigDecimal value = toDecimal(raw);
        return value == null ? null : value.longValue();
    }

    /**
     * Timestamps and Dates keep their instant, and a Number is taken as epoch milliseconds.
     * Strings must be in the JDBC timestamp form: a ten-character date-only string gets midnight
     * appended, and an ISO-style T is replaced by a space. Blank or unparseable text gives null.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        if (raw instanceof java.util.Date date) return new Timestamp(date.getTime());
        if (raw instanceof Number number) return new Timestamp(number.longValue());
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        try {
            return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Turns null into empty text so comparisons and keyword joins never see null.
     */
    private static String text(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }
}
