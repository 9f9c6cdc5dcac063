/*
 * Runs order, ledger, asset, shipment, time and invoice-aging services from the runtime directory
 * against a named in-memory H2 database. Rows are seeded straight through the entity facade and
 * read back after each call. Small helpers turn alternating key/value arguments into maps, call
 * services synchronously with authorization disabled, and check and then clear the message errors.
 * Failures surface as errors in the message facade rather than as exceptions, so each test asserts
 * on that flag together with the row state left behind.
 */
package org.cyrono.impl.service.mantle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The order, ledger, asset, shipment and work service bodies through the service facade on in-memory H2. */
class MissingServiceBodiesTest {
    /**
     * Static so the static class hooks can build and destroy it once for all tests.
     */
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when its last connection closes, so
        // seeded rows survive between separate entity and service operations.
        System.setProperty("entity_ds_url", "jdbc:h2:mem:missing_service_bodies_test;DB_CLOSE_DELAY=-1");
        System.clearProperty("cyrono.components");
        // Cleared so values set by another test class cannot reach this factory's configuration.
        System.clearProperty("cyrono.conf");
        // A relative File resolves against the working directory, so these tests expect to run
        // from the directory that holds runtime.
        ecfi = new ExecutionContextFactoryImpl(new File("runtime").getAbsolutePath(), null);
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    /**
     * Every helper goes through here, so each entity operation and service call runs with
     * authorization checks disabled on the current context.
     */
    private static ExecutionContextImpl ec() {
        ExecutionContextImpl eci = ecfi.getEci();
        eci.getArtifactExecution().disableAuthz();
        return eci;
    }

    /**
     * Arguments alternate key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     * LinkedHashMap keeps argument order and, unlike Map.of, accepts null values.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /**
     * Returns the service result, which is null when validation stops the call.
     */
    private static Map<String, Object> call(String name, Object... pairs) {
        return ec().getService().sync().name(name).parameters(map(pairs)).call();
    }

    private static void create(String entity, Object... pairs) {
        ec().getEntity().makeValue(entity).setAll(map(pairs)).create();
    }

    private static EntityValue one(String entity, Object... pairs) {
        return ec().getEntity().find(entity).condition(map(pairs)).one();
    }

    /**
     * Reads hasError before clearing, so the caller sees the outcome of the last call and the next
     * call starts with no leftover errors.
     */
    private static boolean errorAndClear() {
        boolean error = ec().getMessage().hasError();
        ec().getMessage().clearErrors();
        return error;
    }

    @Test
    void orderTransitionsAndCancelCompleteCheck() {
        create("mantle.order.OrderHeader", "orderId", "BT_O1", "statusId", "OrderOpen");
        create("mantle.order.OrderPart", "orderId", "BT_O1", "orderPartSeqId", "01", "statusId", "OrderOpen");
        create("mantle.order.OrderPart", "orderId", "BT_O1", "orderPartSeqId", "02", "statusId", "OrderOpen");
        // Proposing moves the header and every part to OrderProposed, as the two reads below
        // check.
        call("mantle.order.OrderServices.propose#Order", "orderId", "BT_O1");
        assertFalse(errorAndClear());
        assertEquals("OrderProposed", one("mantle.order.OrderHeader", "orderId", "BT_O1").get("statusId"));
        assertEquals("OrderProposed", one("mantle.order.OrderPart", "orderId", "BT_O1", "orderPartSeqId", "02").get("statusId"));

        // one part cancelled and one completed completes the order; both cancelled cancels it
        call("update#mantle.order.OrderPart", "orderId", "BT_O1", "orderPartSeqId", "01", "statusId", "OrderCancelled");
        call("update#mantle.order.OrderPart", "orderId", "BT_O1", "orderPartSeqId", "02", "statusId", "OrderCompleted");
        call("mantle.order.OrderServices.checkCancelComplete#Order", "orderId", "BT_O1");
        assertFalse(errorAndClear());
        EntityValue header = one("mantle.order.OrderHeader", "orderId", "BT_O1");
        assertEquals("OrderCompleted", header.get("statusId"));
        // Completing the order also stamps completedDate, not just the status.
        assertNotNull(header.get("completedDate"));

        // An unknown orderId is reported as a message error, not an exception.
        call("mantle.order.OrderServices.checkCancelComplete#Order", "orderId", "BT_MISSING");
        assertTrue(errorAndClear());
    }

    @Test
    void deleteAcctgTransRemovesEntriesButNotPostedTransactions() {
        // create#AcctgTrans generates the id and returns it in its result.
        Map<String, Object> out = call("mantle.ledger.LedgerServices.create#AcctgTrans", "acctgTransTypeEnumId", "AttDepreciation",
                "organizationPartyId", "BT_ORG", "transactionDate", new Timestamp(System.currentTimeMillis()));
        Object id = out.get("acctgTransId");
        assertNotNull(id);
        // An entry is seeded under the new transaction, so the delete must remove child entries as
        // well as the header.
        create("mantle.ledger.transaction.AcctgTransEntry", "acctgTransId", id, "acctgTransEntrySeqId", "01", "amount", BigDecimal.TEN, "debitCreditFlag", "D");
        call("mantle.ledger.LedgerServices.delete#AcctgTrans", "acctgTransId", id);
        assertFalse(errorAndClear());
        assertNull(one("mantle.ledger.transaction.AcctgTrans", "acctgTransId", id));
        assertNull(one("mantle.ledger.transaction.AcctgTransEntry", "acctgTransId", id, "acctgTransEntrySeqId", "01"));

        create("mantle.ledger.transaction.AcctgTrans", "acctgTransId", "BT_POSTED", "isPosted", "Y");
        // A transaction flagged isPosted Y is refused with an error, and the row stays.
        call("mantle.ledger.LedgerServices.delete#AcctgTrans", "acctgTransId", "BT_POSTED");
        assertTrue(errorAndClear());
        assertNotNull(one("mantle.ledger.transaction.AcctgTrans", "acctgTransId", "BT_POSTED"));
    }

    @Test
    void assetIssuedDateMovesAndProductMoveNeedsStock() {
        Timestamp newDate = Timestamp.valueOf("2024-03-01 00:00:00");
        // The issuance and the asset detail start with the same old date. update#AssetIssuedDate
        // must move both the issuedDate and the detail's effectiveDate to newDate.
        create("mantle.product.issuance.AssetIssuance", "assetIssuanceId", "BT_AI1", "assetId", "BT_A1", "quantity", BigDecimal.ONE,
                "issuedDate", Timestamp.valueOf("2024-02-27 10:00:00"));
        create("mantle.product.asset.Asset", "assetId", "BT_A1");
        create("mantle.product.asset.AssetDetail", "assetDetailId", "BT_AD1", "assetId", "BT_A1", "assetIssuanceId", "BT_AI1",
                "effectiveDate", Timestamp.valueOf("2024-02-27 10:00:00"));
        call("mantle.product.AssetServices.update#AssetIssuedDate", "assetIssuanceId", "BT_AI1", "issuedDate", newDate);
        assertFalse(errorAndClear());
        assertEquals(newDate, one("mantle.product.issuance.AssetIssuance", "assetIssuanceId", "BT_AI1").get("issuedDate"));
        assertEquals(newDate, one("mantle.product.asset.AssetDetail", "assetDetailId", "BT_AD1").get("effectiveDate"));

        // The asset holds 3 on hand and 3 available at L1. Asking to move 5 exceeds that, so the
        // service reports an error and the asset stays at L1.
        create("mantle.product.asset.Asset", "assetId", "BT_A2", "productId", "BT_P1", "facilityId", "BT_F1", "locationSeqId", "L1",
                "quantityOnHandTotal", new BigDecimal("3"), "availableToPromiseTotal", new BigDecimal("3"));
        call("mantle.product.AssetServices.move#Product", "productId", "BT_P1", "facilityId", "BT_F1", "locationSeqId", "L1",
                "toLocationSeqId", "L2", "quantity", new BigDecimal("5"));
        assertTrue(errorAndClear());
        assertEquals("L1", one("mantle.product.asset.Asset", "assetId", "BT_A2").get("locationSeqId"));
    }

    @Test
    void shipmentPackageGetsNextSequenceAndNeedsShipment() {
        create("mantle.shipment.Shipment", "shipmentId", "BT_S1", "statusId", "ShipInput");
        // Each package gets the next two-digit sequence for its shipment: the first is 01 and the
        // second is 02.
        assertEquals("01", call("mantle.shipment.ShipmentServices.create#ShipmentPackage", "shipmentId", "BT_S1").get("shipmentPackageSeqId"));
        assertEquals("02", call("mantle.shipment.ShipmentServices.create#ShipmentPackage", "shipmentId", "BT_S1").get("shipmentPackageSeqId"));
        // A shipment that does not exist is reported as an error rather than creating an orphan
        // package.
        call("mantle.shipment.ShipmentServices.create#ShipmentPackage", "shipmentId", "BT_NONE");
        assertTrue(errorAndClear());

        // receipts of 4 against an item of 5 leave 1; 3 more needed raises the item to 7
        create("mantle.shipment.ShipmentItem", "shipmentId", "BT_S1", "shipmentItemSeqId", "01", "productId", "BT_P2", "quantity", new BigDecimal("5"));
        create("mantle.product.receipt.AssetReceipt", "assetReceiptId", "BT_R1", "shipmentId", "BT_S1", "productId", "BT_P2",
                "quantityAccepted", new BigDecimal("4"), "quantityRejected", BigDecimal.ZERO);
        // Remaining is 5 − 4 accepted − 0 rejected = 1. Reaching 3 remaining needs 3 − 1 = 2 more,
        // so the item goes from 5 to 7.
        call("mantle.shipment.ShipmentServices.ensure#ShipmentItemQuantityRemaining", "shipmentId", "BT_S1", "productId", "BT_P2",
                "newQuantityRemaining", new BigDecimal("3"));
        assertFalse(errorAndClear());
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) one("mantle.shipment.ShipmentItem", "shipmentId", "BT_S1",
                "shipmentItemSeqId", "01").get("quantity")));
    }

    @Test
    void timeEntryAmountAndNextBusinessDay() {
        // 2.5 hours × client rate 40 = 100 and 2.5 × vendor rate 30 = 75. ratePurposeEnumId picks
        // which rate applies.
        create("mantle.work.time.TimeEntry", "timeEntryId", "BT_T1", "hours", new BigDecimal("2.5"),
                "clientHourRate", new BigDecimal("40"), "vendorHourRate", new BigDecimal("30"));
        Map<String, Object> client = call("mantle.work.TimeServices.get#TimeEntryAmount", "timeEntryId", "BT_T1", "ratePurposeEnumId", "RaprClient");
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) client.get("amountTotal")));
        Map<String, Object> vendor = call("mantle.work.TimeServices.get#TimeEntryAmount", "timeEntryId", "BT_T1", "ratePurposeEnumId", "RaprVendor");
        assertEquals(0, new BigDecimal("75").compareTo((BigDecimal) vendor.get("amountTotal")));
        // A time entry that does not exist gives an error.
        call("mantle.work.TimeServices.get#TimeEntryAmount", "timeEntryId", "BT_NONE");
        assertTrue(errorAndClear());

        // Friday 2024-03-01 goes to Monday 2024-03-04
        Map<String, Object> next = call("mantle.work.EventServices.get#NextBusinessDay", "startDate", java.sql.Date.valueOf("2024-03-01"));
        // Compared through toString so the check does not depend on which date type the service
        // returns.
        assertEquals("2024-03-04", next.get("nextDayDate").toString());
    }

    @Test
    void agingPutsAnInvoiceInTheBucketOfItsAgeInDays() {
        // Six zero buckets that the service updates in place. nCopies is immutable, hence the
        // ArrayList copies, and dueAging is a separate copy so updates to one list cannot show in
        // the other.
        java.util.List<Object> aging = new java.util.ArrayList<>(java.util.Collections.nCopies(6, BigDecimal.ZERO));
        java.util.List<Object> dueAging = new java.util.ArrayList<>(aging);
        // 45 days old with 30-day periods is period1 (index 2).
        call("mantle.account.InvoiceServices.add#AgingInvoice", "asOfTimestamp", Timestamp.valueOf("2024-03-31 00:00:00"),
                "invoice", map("invoiceDate", Timestamp.valueOf("2024-02-15 00:00:00"), "unpaidTotal", BigDecimal.TEN),
                "periodDaysBd", new BigDecimal("30"), "invoiceList", new java.util.ArrayList<>(),
                "receivableAgingList", aging, "receivableDueAgingList", dueAging);
        assertFalse(errorAndClear());
        // aging.toString is the failure message, so a miss shows which bucket the amount landed
        // in.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) aging.get(2)), aging.toString());
    }
}
