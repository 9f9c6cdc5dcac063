/*
 * Checks that the BOM, cost, engineering change and inventory services reject bad input with an
 * error map before they need a working factory, so each one is built with null. One helper reads
 * the error flag and error code from each returned map. Each test calls a service's methods with
 * inputs that are missing, non-positive or badly formed, and expects VALIDATION_ERROR. The one
 * exception is a status change to executed, which must come back as FORBIDDEN.
 */
package org.cyrono.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The validation errors the BOM, cost, engineering change and inventory services return before
 * they open an execution context (so no factory is needed).
 */
class BusinessServiceValidationTest {

    /**
     * Passes only when the map has the Boolean TRUE under "error" and the expected code under
     * "errorCode". A missing key or a string "true" fails.
     */
    private static void assertError(String code, Map<String, Object> result) {
        assertEquals(Boolean.TRUE, result.get("error"));
        assertEquals(code, result.get("errorCode"));
    }

    @Test
    void bomRejectsMissingProductAndNonPositiveQuantities() {
        // The null factory means any call that gets past validation would fail rather than return
        // an error map, so each assertion below also proves that the check ran first.
        BomService service = new BomService(null);
        assertError("VALIDATION_ERROR", service.createBom(Map.of()));
        assertError("VALIDATION_ERROR", service.explodeBom("BOM-1", BigDecimal.ZERO));
        // The quantity arrives as text, so the check has to parse "-1" before it can reject it as
        // non-positive.
        assertError("VALIDATION_ERROR", service.addItem("BOM-1", Map.of("productId", "P1", "quantity", "-1")));
        assertError("VALIDATION_ERROR", service.addSubstitute("BOM-1", "10", Map.of()));
    }

    @Test
    void costRejectsBadAmountsAndPeriodKeys() {
        CostService service = new CostService(null);
        assertError("VALIDATION_ERROR", service.createStandardCost(Map.of("productId", "P1", "materialCost", "-5")));
        assertError("VALIDATION_ERROR", service.collectActualCost(Map.of("productId", "P1")));
        assertError("VALIDATION_ERROR", service.analyzeVariance(Map.of()));
        // A period key in a slash-separated form is expected to be rejected. Valid keys must
        // therefore follow some other format.
        assertError("VALIDATION_ERROR", service.runSettlement(Map.of("periodKey", "2026/01")));
    }

    @Test
    void engineeringChangeRejectsBadChangesAndStatuses() {
        EngineeringChangeService service = new EngineeringChangeService(null);
        assertError("VALIDATION_ERROR", service.createEcn(null));
        // A BOM change without a bomId is expected to fail even though it names an action and a
        // product.
        assertError("VALIDATION_ERROR", service.createEcn(Map.of("title", "t",
                "changes", List.of(Map.of("action", "BOM_ADD_ITEM", "productId", "P1")))));
        // A bomId is given here, so the failure comes from the unknown action alone.
        assertError("VALIDATION_ERROR", service.createEcn(Map.of("title", "t", "bomId", "B1",
                "changes", List.of(Map.of("action", "RENAME")))));
        // An unknown status value gives VALIDATION_ERROR.
        assertError("VALIDATION_ERROR", service.changeStatus("ECN-1", "DONE"));
        // The lowercase "executed" is accepted as a known status and then refused with FORBIDDEN.
        // The status name must therefore be matched without regard to case before the permission
        // rule applies.
        assertError("FORBIDDEN", service.changeStatus("ECN-1", "executed"));
    }

    @Test
    void inventoryRejectsNonPositiveMoveAndZeroAdjust() {
        InventoryService service = new InventoryService(null);
        // A zero quantity fails even though the reason argument is null, which shows that the
        // quantity is checked first.
        assertError("VALIDATION_ERROR", service.moveAsset("A1", "F1", BigDecimal.ZERO, null));
        assertError("VALIDATION_ERROR", service.adjustAsset("A1", BigDecimal.ZERO, "count"));
        // A serial trace given only a serial number lacks required fields.
        assertError("VALIDATION_ERROR", service.recordSerialTrace(Map.of("serialNo", "S1")));
    }
}
