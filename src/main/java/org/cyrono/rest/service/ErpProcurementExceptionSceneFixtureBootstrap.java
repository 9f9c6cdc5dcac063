/*
 * Seeds two independent procurement three-way-match mismatch scenarios in one transaction, but
 * only when the knowledge evidence scene fixtures are enabled. Each scenario is a purchase order
 * with one part and one item, a passed receipt QC record, an invoice with one item, and a match
 * record marked as a price mismatch. The supplier, buyer and product rows are created only if
 * absent and are shared by both chains; every other row is upserted by key, so rerunning the
 * bootstrap overwrites the same rows. After the commit, both orders are read back through
 * OrderService and their totals are checked, evidence read access is granted, and, if flagged,
 * daemon threads change a match row once a fresh active snapshot of it exists.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;

/**
 * ERP procurement exception fixtures, loaded only when the knowledge evidence
 * scene fixtures are enabled.
 */
public final class ErpProcurementExceptionSceneFixtureBootstrap {
    /**
     * Fixed primary keys for the first chain. Because rows are looked up by these keys, a rerun
     * updates the existing rows instead of adding new ones.
     */
    public static final String ORDER_ID = "PO-1";
    public static final String INVOICE_ID = "INV-1";
    public static final String MATCH_ID = "MATCH-1";
    public static final String RECEIPT_QC_ID = "QC-1";
    /**
     * Keys for the second chain, kept separate from the first so each match can be mutated on its
     * own flag.
     */
    public static final String PRESENTATION_ORDER_ID = "PO-2";
    public static final String PRESENTATION_INVOICE_ID = "INV-2";
    public static final String PRESENTATION_MATCH_ID = "MATCH-2";
    public static final String PRESENTATION_RECEIPT_QC_ID = "QC-2";
    /**
     * The invoice unit price is kept below the order's unit price of 10 to force a price mismatch:
     * 5 × 9 = 45 invoiced against 5 × 10 = 50 ordered, hence the stored difference of -5.
     */
    static final BigDecimal PRIMARY_INVOICE_UNIT_AMOUNT = BigDecimal.valueOf(9);
    /**
     * Same pattern for the second chain: 6 × 11 = 66 invoiced against 6 × 12 = 72 ordered, giving
     * -6.
     */
    static final BigDecimal PRESENTATION_INVOICE_UNIT_AMOUNT = BigDecimal.valueOf(11);

    /**
     * One sequence id serves as the item key for both order items, both invoice items and both QC
     * rows, so each chain links item to item by the same value.
     */
    private static final String ORDER_ITEM_SEQ_ID = "00001";
    /**
     * Both chains use this one product, which is inserted only when no row with this id exists.
     */
    static final String PRODUCT_ID = "ERP-PROCUREMENT-ITEM-A";
    static final String PRODUCT_NAME = "ERP Procurement Item A";
    /**
     * Supplier and buyer parties shared by both chains, created as organizations by
     * ensureOrganization.
     */
    private static final String SUPPLIER_ID = "ERP-SUPPLIER-A";
    private static final String BUYER_ID = "ERP-BUYER-ORG";

    private ErpProcurementExceptionSceneFixtureBootstrap() {}

    /**
     * Enablement is decided entirely by the knowledge evidence fixture switch, so these fixtures
     * load exactly when that switch is on.
     */
    public static boolean isEnabled(Map<String, String> environment) {
        return KnowledgeEvidenceSceneFixtureBootstrap.isEnabled(environment);
    }

    /**
     * Both the fixture switch and this environment entry must hold; the entry must equal the
     * string "1", and any other value or an absent key leaves the mutation off.
     */
    static boolean isMutationAfterCaptureEnabled(Map<String, String> environment) {
        return isEnabled(environment) && "1".equals(environment.get("MAGICBALL_ERP_PROCUREMENT_EVIDENCE_MUTATE_AFTER_CAPTURE"));
    }

    /**
     * Same rule as the first chain's flag but read from a separate entry, so either chain's match
     * can drift without the other.
     */
    static boolean isPresentationMutationAfterCaptureEnabled(Map<String, String> environment) {
        return isEnabled(environment) &&
                "1".equals(environment.get("MAGICBALL_ERP_PRESENTATION_EVIDENCE_MUTATE_AFTER_CAPTURE"));
    }

    /**
     * Returns at once when disabled. Otherwise it throws IllegalArgumentException for missing
     * dependencies and IllegalStateException if the load or the read-back check fails.
     */
    public static void bootstrapIfEnabled(
            ExecutionContextFactory ecf,
            OrderService orderService,
            Map<String, String> environment) {
        if (!isEnabled(environment)) return;
        if (ecf == null || orderService == null) {
            throw new IllegalArgumentException("ERP fixture dependencies are required");
        }

        // This context is destroyed in the finally block, so the verification steps after it use
        // the factory and the order service instead.
        ExecutionContext ec = ecf.getExecutionContext();
        ec.getUser().loginAnonymousIfNoUser();
        // The returned flag records whether authorization was already off, so the finally block
        // re-enables it only when this method turned it off.
        boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        // Snapshots captured at or after this moment count as captured after the fixture load.
        Timestamp bootstrapStartedAt = new Timestamp(System.currentTimeMillis());
        try {
            // The flag is true only when this call started the transaction; commit and rollback
            // below are gated on it so an enclosing transaction is left for its owner to end.
            beganTransaction = ec.getTransaction().begin(null);
            // The same instant is written as updatedDate on the QC and match rows of both chains.
            Timestamp now = bootstrapStartedAt;

            // Parties and the product use ensure rather than upsert, so rows that already exist
            // keep their current field values.
            ensureOrganization(ec, SUPPLIER_ID, "ERP Supplier A");
            ensureOrganization(ec, BUYER_ID, "ERP Buyer Organization");
            ensure(ec, "mantle.product.Product", "productId", PRODUCT_ID, Map.of(
                    "productId", PRODUCT_ID,
                    "pseudoId", PRODUCT_ID,
                    "productName", PRODUCT_NAME));

            // grandTotal 50 equals the single item's 5 × 10, and the read-back check after commit
            // requires exactly this value.
            upsert(ec, "mantle.order.OrderHeader", "orderId", ORDER_ID, Map.ofEntries(
                    Map.entry("orderId", ORDER_ID),
                    Map.entry("orderName", "ERP procurement price mismatch PO-1"),
                    Map.entry("statusId", "OrderSent"),
                    Map.entry("currencyUomId", "CNY"),
                    Map.entry("grandTotal", BigDecimal.valueOf(50)),
                    Map.entry("placedDate", java.sql.Timestamp.valueOf("2026-02-14 09:00:00")),
                    Map.entry("entryDate", java.sql.Timestamp.valueOf("2026-02-14 09:00:00"))));
            // The part is keyed by orderId plus orderPartSeqId; the item below refers to this part
            // through orderPartSeqId "00001".
            upsertComposite(ec, "mantle.order.OrderPart",
                    Map.of("orderId", ORDER_ID, "orderPartSeqId", "00001"),
                    Map.ofEntries(
                            Map.entry("orderId", ORDER_ID),
                            Map.entry("orderPartSeqId", "00001"),
                            Map.entry("partName", "ERP price mismatch primary part"),
                            Map.entry("statusId", "OrderSent"),
                            Map.entry("vendorPartyId", SUPPLIER_ID),
                            Map.entry("customerPartyId", BUYER_ID)));
            // Quantity 5 at unit amount 10 makes the 50 that the header total and the match's
            // orderTotal state.
            upsertComposite(ec, "mantle.order.OrderItem",
                    Map.of("orderId", ORDER_ID, "orderItemSeqId", ORDER_ITEM_SEQ_ID),
                    Map.ofEntries(
                            Map.entry("orderId", ORDER_ID),
                            Map.entry("orderItemSeqId", ORDER_ITEM_SEQ_ID),
                            Map.entry("orderPartSeqId", "00001"),
                            Map.entry("productId", PRODUCT_ID),
                            Map.entry("itemDescription", "ERP governed procurement fixture item"),
                            Map.entry("quantity", BigDecimal.valueOf(5)),
                            Map.entry("unitAmount", BigDecimal.TEN),
                            Map.entry("itemTypeEnumId", "ItemProduct")));
            // receivedQty 5 equals both the ordered and the invoiced quantity, which is why the
            // match row marks quantity as matched.
            upsert(ec, "cyrono.api.ProcurementReceiptQc", "receiptQcId", RECEIPT_QC_ID, Map.ofEntries(
                    Map.entry("receiptQcId", RECEIPT_QC_ID),
                    Map.entry("orderId", ORDER_ID),
                    Map.entry("orderItemSeqId", ORDER_ITEM_SEQ_ID),
                    Map.entry("productId", PRODUCT_ID),
                    Map.entry("supplierPartyId", SUPPLIER_ID),
                    Map.entry("receivedQty", BigDecimal.valueOf(5)),
                    Map.entry("qcStatusId", "PASS"),
                    Map.entry("inspectionResult", "Quantity received and accepted"),
                    Map.entry("holdFlag", "N"),
                    Map.entry("receivedDate", Timestamp.valueOf("2026-02-14 09:30:00")),
                    Map.entry("updatedDate", now)));

            // invoiceTotal 45 is the invoice item's 5 × 9, five below the order's 50.
            upsert(ec, "mantle.account.invoice.Invoice", "invoiceId", INVOICE_ID, Map.ofEntries(
                    Map.entry("invoiceId", INVOICE_ID),
                    Map.entry("invoiceTypeEnumId", "InvoiceSales"),
                    Map.entry("statusId", "InvoiceReceived"),
                    Map.entry("fromPartyId", SUPPLIER_ID),
                    Map.entry("toPartyId", BUYER_ID),
                    Map.entry("currencyUomId", "CNY"),
                    Map.entry("invoiceTotal", BigDecimal.valueOf(45)),
                    Map.entry("invoiceDate", java.sql.Timestamp.valueOf("2026-02-14 10:00:00"))));
            // The invoice item reuses the order item's sequence id as its own key and bills the
            // same product and quantity.
            upsertComposite(ec, "mantle.account.invoice.InvoiceItem",
                    Map.of("invoiceId", INVOICE_ID, "invoiceItemSeqId", ORDER_ITEM_SEQ_ID),
                    Map.ofEntries(
                            Map.entry("invoiceId", INVOICE_ID),
                            Map.entry("invoiceItemSeqId", ORDER_ITEM_SEQ_ID),
                            Map.entry("itemTypeEnumId", "ItemProduct"),
                            Map.entry("productId", PRODUCT_ID),
                            Map.entry("quantity", BigDecimal.valueOf(5)),
                            Map.entry("amount", PRIMARY_INVOICE_UNIT_AMOUNT)));
            // The match figures are stored as given, not computed here: 45 − 50 = −5, price
            // unmatched, quantity 5 = 5 matched, status MISMATCH.
            upsert(ec, "cyrono.api.ProcurementThreeWayMatch", "matchId", MATCH_ID, Map.ofEntries(
                    Map.entry("matchId", MATCH_ID),
                    Map.entry("invoiceId", INVOICE_ID),
                    Map.entry("orderId", ORDER_ID),
                    Map.entry("supplierPartyId", SUPPLIER_ID),
                    Map.entry("invoiceTotal", BigDecimal.valueOf(45)),
                    Map.entry("orderTotal", BigDecimal.valueOf(50)),
                    Map.entry("receivedQty", BigDecimal.valueOf(5)),
                    Map.entry("invoiceQty", BigDecimal.valueOf(5)),
                    Map.entry("priceMatched", "N"),
                    Map.entry("quantityMatched", "Y"),
                    Map.entry("matchStatus", "MISMATCH"),
                    Map.entry("differenceAmount", BigDecimal.valueOf(-5)),
                    Map.entry("reportText", "Quantity matched; invoice is CNY 5 below purchase order"),
                    Map.entry("matchedDate", Timestamp.valueOf("2026-02-14 10:05:00")),
                    Map.entry("updatedDate", now)));
            // Second, independent chain used for the presentation case.
            upsert(ec, "mantle.order.OrderHeader", "orderId", PRESENTATION_ORDER_ID, Map.ofEntries(
                    Map.entry("orderId", PRESENTATION_ORDER_ID),
                    Map.entry("orderName", "ERP reusable presentation mismatch PO-2"),
                    Map.entry("statusId", "OrderSent"),
                    Map.entry("currencyUomId", "CNY"),
                    Map.entry("grandTotal", BigDecimal.valueOf(72)),
                    Map.entry("placedDate", Timestamp.valueOf("2026-02-15 09:00:00")),
                    Map.entry("entryDate", Timestamp.valueOf("2026-02-15 09:00:00"))));
            // Same structure as the first chain's part, tied to the second order id.
            upsertComposite(ec, "mantle.order.OrderPart",
                    Map.of("orderId", PRESENTATION_ORDER_ID, "orderPartSeqId", "00001"),
                    Map.ofEntries(
                            Map.entry("orderId", PRESENTATION_ORDER_ID),
                            Map.entry("orderPartSeqId", "00001"),
                            Map.entry("partName", "ERP reusable presentation primary part"),
                            Map.entry("statusId", "OrderSent"),
                            Map.entry("vendorPartyId", SUPPLIER_ID),
                            Map.entry("customerPartyId", BUYER_ID)));
            // Quantity 6 at unit amount 12 gives the 72 stated on the header and checked after
            // commit.
            upsertComposite(ec, "mantle.order.OrderItem",
                    Map.of("orderId", PRESENTATION_ORDER_ID, "orderItemSeqId", ORDER_ITEM_SEQ_ID),
                    Map.ofEntries(
                            Map.entry("orderId", PRESENTATION_ORDER_ID),
                            Map.entry("orderItemSeqId", ORDER_ITEM_SEQ_ID),
                            Map.entry("orderPartSeqId", "00001"),
                            Map.entry("productId", PRODUCT_ID),
                            Map.entry("itemDescription", "ERP governed procurement fixture item"),
                            Map.entry("quantity", BigDecimal.valueOf(6)),
                            Map.entry("unitAmount", BigDecimal.valueOf(12)),
                            Map.entry("itemTypeEnumId", "ItemProduct")));
            // receivedQty 6 equals the ordered and invoiced quantity of 6.
            upsert(ec, "cyrono.api.ProcurementReceiptQc", "receiptQcId", PRESENTATION_RECEIPT_QC_ID, Map.ofEntries(
                    Map.entry("receiptQcId", PRESENTATION_RECEIPT_QC_ID),
                    Map.entry("orderId", PRESENTATION_ORDER_ID),
                    Map.entry("orderItemSeqId", ORDER_ITEM_SEQ_ID),
                    Map.entry("productId", PRODUCT_ID),
                    Map.entry("supplierPartyId", SUPPLIER_ID),
                    Map.entry("receivedQty", BigDecimal.valueOf(6)),
                    Map.entry("qcStatusId", "PASS"),
                    Map.entry("inspectionResult", "Reusable case quantity received and accepted"),
                    Map.entry("holdFlag", "N"),
                    Map.entry("receivedDate", Timestamp.valueOf("2026-02-15 09:30:00")),
                    Map.entry("updatedDate", now)));
            // invoiceTotal 66 is 6 × 11, six below the order's 72.
            upsert(ec, "mantle.account.invoice.Invoice", "invoiceId", PRESENTATION_INVOICE_ID, Map.ofEntries(
                    Map.entry("invoiceId", PRESENTATION_INVOICE_ID),
                    Map.entry("invoiceTypeEnumId", "InvoiceSales"),
                    Map.entry("statusId", "InvoiceReceived"),
                    Map.entry("fromPartyId", SUPPLIER_ID),
                    Map.entry("toPartyId", BUYER_ID),
                    Map.entry("currencyUomId", "CNY"),
                    Map.entry("invoiceTotal", BigDecimal.valueOf(66)),
                    Map.entry("invoiceDate", Timestamp.valueOf("2026-02-15 10:00:00"))));
            upsertComposite(ec, "mantle.account.invoice.InvoiceItem",
                    Map.of("invoiceId", PRESENTATION_INVOICE_ID, "invoiceItemSeqId", ORDER_ITEM_SEQ_ID),
                    Map.ofEntries(
                            Map.entry("invoiceId", PRESENTATION_INVOICE_ID),
                            Map.entry("invoiceItemSeqId", ORDER_ITEM_SEQ_ID),
                            Map.entry("itemTypeEnumId", "ItemProduct"),
                            Map.entry("productId", PRODUCT_ID),
                            Map.entry("quantity", BigDecimal.valueOf(6)),
                            Map.entry("amount", PRESENTATION_INVOICE_UNIT_AMOUNT)));
            // Stored figures again: 66 − 72 = −6, quantity 6 = 6 matched, price unmatched.
            upsert(ec, "cyrono.api.ProcurementThreeWayMatch", "matchId", PRESENTATION_MATCH_ID, Map.ofEntries(
                    Map.entry("matchId", PRESENTATION_MATCH_ID),
                    Map.entry("invoiceId", PRESENTATION_INVOICE_ID),
                    Map.entry("orderId", PRESENTATION_ORDER_ID),
                    Map.entry("supplierPartyId", SUPPLIER_ID),
                    Map.entry("invoiceTotal", BigDecimal.valueOf(66)),
                    Map.entry("orderTotal", BigDecimal.valueOf(72)),
                    Map.entry("receivedQty", BigDecimal.valueOf(6)),
                    Map.entry("invoiceQty", BigDecimal.valueOf(6)),
                    Map.entry("priceMatched", "N"),
                    Map.entry("quantityMatched", "Y"),
                    Map.entry("matchStatus", "MISMATCH"),
                    Map.entry("differenceAmount", BigDecimal.valueOf(-6)),
                    Map.entry("reportText", "Reusable case quantity matched; invoice is CNY 6 below purchase order"),
                    Map.entry("matchedDate", Timestamp.valueOf("2026-02-15 10:05:00")),
                    Map.entry("updatedDate", now)));

            // Nothing is committed when an outer transaction owns the work; those rows become
            // visible only when that owner commits.
            if (beganTransaction) ec.getTransaction().commit();
        } catch (Exception e) {
            // A failure during rollback is swallowed so that the original load error is what
            // surfaces, wrapped as the cause.
            if (beganTransaction) {
                try {
                    ec.getTransaction().rollback("ERP procurement exception fixture bootstrap failed", e);
                } catch (Exception ignored) {}
            }
            throw new IllegalStateException("ERP procurement exception fixture bootstrap failed", e);
        } finally {
            // This runs whether the load succeeded or failed, so authorization state and the
            // context are always released.
            if (!authzDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }

        // Verification reads back through the order service after commit. The total goes through
        // String.valueOf and compareTo, so 50 and 50.00 both pass because scale is ignored.
        Map<String, Object> detail = orderService.getPurchaseOrderDetail(ORDER_ID);
        if (detail == null || Boolean.TRUE.equals(detail.get("error")) ||
                BigDecimal.valueOf(50).compareTo(new BigDecimal(String.valueOf(detail.get("grandTotal")))) != 0) {
            throw new IllegalStateException("ERP procurement exception purchase order verification failed: " + detail);
        }
        // Same check for the second order against 72.
        Map<String, Object> presentationDetail = orderService.getPurchaseOrderDetail(PRESENTATION_ORDER_ID);
        if (presentationDetail == null || Boolean.TRUE.equals(presentationDetail.get("error")) ||
                BigDecimal.valueOf(72).compareTo(new BigDecimal(String.valueOf(presentationDetail.get("grandTotal")))) != 0) {
            throw new IllegalStateException("ERP reusable presentation purchase order verification failed: " + presentationDetail);
        }
        // Read access is granted only after both orders pass verification; any failure above
        // throws before this point.
        KnowledgeEvidenceSceneFixtureBootstrap.grantFixtureErpEvidenceRead(ecf);
        // Each flagged chain gets its own thread, and both threads compare against the same
        // bootstrap start time.
        if (isMutationAfterCaptureEnabled(environment)) {
            scheduleMatchMutationAfterCapture(ecf, bootstrapStartedAt, MATCH_ID);
        }
        if (isPresentationMutationAfterCaptureEnabled(environment)) {
            scheduleMatchMutationAfterCapture(ecf, bootstrapStartedAt, PRESENTATION_MATCH_ID);
        }
    }

    /**
     * Starts a daemon thread that waits for a fresh active snapshot of the given match and then
     * changes the match row, so later evidence checks see drift. The caller does not wait for the
     * thread and never receives its errors.
     */
    private static void scheduleMatchMutationAfterCapture(
            ExecutionContextFactory ecf, Timestamp bootstrapStartedAt, String matchId) {
        // The thread takes its own execution context because the bootstrap context has already
        // been destroyed by the time it runs.
        Thread mutation = new Thread(() -> {
            ExecutionContext ec = null;
            try {
                ec = ecf.getExecutionContext();
                ec.getUser().loginAnonymousIfNoUser();
                // Authorization is suspended for this thread's context and restored in the inner
                // finally only if it was on before.
                boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
                try {
                    // Wait up to two minutes for an active snapshot captured after the bootstrap started.
                    long deadline = System.currentTimeMillis() + 120000;
                    boolean captured = false;
                    // The loop polls about every 200 ms until a qualifying snapshot appears or two
                    // minutes pass, which is roughly 600 queries at most.
                    while (System.currentTimeMillis() < deadline && !captured) {
                        var snapshots = ec.getEntity()
                                .find("magicball.knowledge.KnowledgeEvidenceSnapshot")
                                .condition("sourceId", "entity-record-three-way-match-" + matchId)
                                .condition("snapshotStatus", "active")
                                .disableAuthz()
                                .list();
                        // A snapshot qualifies when capturedAt is a Timestamp not earlier than the
                        // bootstrap start; one captured at exactly that instant counts, and a
                        // non-Timestamp value is skipped.
                        for (EntityValue snapshot : snapshots) {
                            Object capturedAtValue = snapshot.getNoCheckSimple("capturedAt");
                            if (capturedAtValue instanceof Timestamp capturedAt &&
                                    !capturedAt.before(bootstrapStartedAt)) {
                                captured = true;
                                break;
                            }
                        }
                        if (!captured) Thread.sleep(200);
                    }
                    // If no snapshot appeared in time, the thread ends without touching the match.
                    if (!captured) return;

                    // A separate transaction holds the update, so it can commit or roll back apart
                    // from anything else.
                    boolean began = ec.getTransaction().begin(null);
                    try {
                        EntityValue match = ec.getEntity()
                                .find("cyrono.api.ProcurementThreeWayMatch")
                                .condition("matchId", matchId)
                                .disableAuthz()
                                .one();
                        // A missing match row is thrown into the catch below, which rolls back and
                        // ends quietly without rethrowing.
                        if (match == null) {
                            throw new IllegalStateException("ERP evidence match fixture is missing");
                        }
                        // Changing updatedDate and reportText after the capture makes the live row
                        // differ from the snapshot that was taken.
                        match.set("updatedDate", new Timestamp(System.currentTimeMillis()));
                        match.set("reportText", "Controlled evidence drift after authorized capture");
                        match.update();
                        if (began) ec.getTransaction().commit();
                    } catch (Exception updateError) {
                        if (began) {
                            ec.getTransaction().rollback("ERP evidence mutation failed", updateError);
                        }
                    }
                } finally {
                    if (!authzDisabled) ec.getArtifactExecution().enableAuthz();
                }
            } catch (InterruptedException interrupted) {
                // Interruption during the sleep ends the thread and restores the interrupt flag
                // rather than clearing it.
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                // Mutation failures are ignored.
            } finally {
                if (ec != null) ec.destroy();
            }
        }, "sce-2116-erp-evidence-mutation-" + matchId);
        // Daemon status keeps a waiting thread from holding the JVM open at shutdown.
        mutation.setDaemon(true);
        mutation.start();
    }

    /**
     * Finds by one key field, then either creates a new value or updates the existing one. Only
     * the supplied fields are set, so on update any field not in the map keeps its stored value.
     */
    private static void upsert(ExecutionContext ec, String entityName, String keyField, String keyId, Map<String, ?> values) {
        EntityValue value = ec.getEntity().find(entityName).condition(keyField, keyId).disableAuthz().one();
        boolean create = value == null;
        if (create) value = ec.getEntity().makeValue(entityName);
        values.forEach(value::set);
        if (create) value.create();
        else value.update();
    }

    /**
     * The Party row is ensured before the Organization row that shares its partyId. Each is
     * checked on its own, so a missing Organization is still added when the Party already exists.
     */
    private static void ensureOrganization(ExecutionContext ec, String partyId, String organizationName) {
        ensure(ec, "mantle.party.Party", "partyId", partyId, Map.of(
                "partyId", partyId,
                "pseudoId", partyId,
                "partyTypeEnumId", "PtyOrganization",
                "disabled", "N",
                "ownerPartyId", "_NA_"));
        ensure(ec, "mantle.party.Organization", "partyId", partyId, Map.of(
                "partyId", partyId,
                "organizationName", organizationName));
    }

    /**
     * Insert-only: when a row with the key exists, it is left exactly as stored and the supplied
     * values are ignored.
     */
    private static void ensure(ExecutionContext ec, String entityName, String keyField, String keyId, Map<String, ?> values) {
        if (ec.getEntity().find(entityName).condition(keyField, keyId).disableAuthz().one() != null) return;
        EntityValue value = ec.getEntity().makeValue(entityName);
        values.forEach(value::set);
        value.create();
    }

    /**
     * Like upsert, but the row is found by adding one equality condition for each entry in the key
     * map, as with an order id plus a sequence id.
     */
    private static void upsertComposite(
            ExecutionContext ec, String entityName, Map<String, ?> keyValues, Map<String, ?> values) {
        EntityFind find = ec.getEntity().find(entityName).disableAuthz();
        keyValues.forEach(find::condition);
        EntityValue value = find.one();
        boolean create = value == null;
        if (create) value = ec.getEntity().makeValue(entityName);
        values.forEach(value::set);
        if (create) value.create();
        else value.update();
    }
}
