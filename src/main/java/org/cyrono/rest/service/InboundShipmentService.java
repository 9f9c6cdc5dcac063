/*
 * Creates, reconciles and reads back an inbound purchase shipment for an approved purchase order,
 * acting only for a fixed organization and only when the purchase command is already verified.
 * preview runs preflight without writing and returns a recipe with a SHA-256 fingerprint. apply
 * locks the order part and returns the existing receipt if a correlation row already exists for
 * the actor and command. Otherwise it requires the caller's fingerprints to match a fresh
 * preflight, calls the native create service, checks that no accounting, receipt or issuance rows
 * appeared, and stores the correlation row. reconcile and readNativeSource use that correlation
 * row to rebuild the receipt or native projection; they and the other public readers run through
 * context, which handles authz, error mapping and context disposal.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.slf4j.LoggerFactory;

/** 08采购为只读真相，由09以批准主体创建演示采购输入运单。 */
public class InboundShipmentService implements GovernedInboundShipmentService.LedgerGateway {
    /**
     * Published capability and permission identifiers; allowed checks PERMISSION together with the
     * purchase-order approval permission.
     */
    public static final String CAPABILITY = "procurement.inbound-shipment-governed";
    public static final String PERMISSION = "INBOUND_SHIPMENT_CREATE";
    /**
     * Native entity names read by nativeSource; SOURCES is also read by preflight to detect a
     * shipment already built from the order.
     */
    public static final String HEADER = "mantle.shipment.Shipment";
    static final String SOURCES = "mantle.shipment.ShipmentItemSource";
    /**
     * Correlation rows reuse a user-preference entity: userId holds the actor, preferenceKey comes
     * from marker(command), and preferenceValue holds the JSON link to the shipment and order.
     */
    private static final String CORRELATION = "cyrono.security.UserPreference";
    /**
     * Sorting map entries by key makes serialization independent of insertion order, so
     * fingerprint gives equal hashes for maps with equal content; list order still changes the
     * hash.
     */
    private static final ObjectMapper JSON = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private final ExecutionContextFactory ecf;
    /**
     * Used only by apply, so shipment creation runs under the approved application principal.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public InboundShipmentService(ExecutionContextFactory ecf) { this.ecf = ecf; this.runner = new ApprovedApplicationPrincipalRunner(ecf); }

    /**
     * The write flag is ignored. The comparison with Boolean.TRUE turns an error map from context,
     * which has no "authorized" key, into false.
     */
    @Override public boolean authorized(String actor, String organization, boolean write) {
        return context(ec -> Map.of("authorized", allowed(ec, actor, organization))).get("authorized") == Boolean.TRUE;
    }

    /**
     * Every check must pass: the fixed organization, ledger write authorization, the
     * shipment-create permission and the purchase-order approval permission.
     */
    private boolean allowed(ExecutionContext ec, String actor, String organization) {
        return "MB74_ORG_RETAIL".equals(organization) && CommercialLedgerService.authorized(ec, actor, organization, true)
                && SuiteAccountAuthorization.hasPermission(ec, actor, PERMISSION, false)
                && SuiteAccountAuthorization.hasPermission(ec, actor, "PURCHASE_ORDER_APPROVE", false);
    }

    /**
     * Read-only path: preflight runs with lock false, and a disallowed actor or organization gets
     * the denied map instead of a failure.
     */
    @Override public Map<String, Object> preview(String actor, Map<String, Object> input) {
        return context(ec -> allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))
                ? preflight(ec, actor, input, false) : CommercialLedgerService.denied());
    }

    /**
     * Rebuilds and checks the chain from the verified purchase command through transaction, order,
     * order part, items, contacts and facility. Any mismatch throws a KnownFailure. When lock is
     * true, the order-part row is read for update.
     */
    private Map<String, Object> purchase(ExecutionContext ec, String actor, Map<String, Object> input, boolean lock) {
        String command = CommercialLedgerService.text(input.get("purchaseCommandId"));
        // Caching is off on these reads so the checks see current rows rather than cached copies.
        EntityValue cmd = ec.getEntity().find("magicball.scene.SceneCommand").condition("sceneCommandId", command).useCache(false).one();
        require(cmd != null && "procurement.approve-purchase-order".equals(cmd.get("commandType")) && "VERIFIED".equals(cmd.get("commandState")), "原08采购命令必须已核验。");
        EntityValue tx = ec.getEntity().find("magicball.scene.SceneTransaction").condition("sceneTransactionId", cmd.get("sceneTransactionId")).one();
        // The tenant scope comes from the instance identity under the runtime path; an unreadable
        // identity becomes CAPABILITY_DENIED rather than a mismatch.
        String tenant; try { tenant = SuiteInstanceIdentity.executionScope(SuiteInstanceIdentity.loadOrCreate(Path.of(ecf.getRuntimePath()))); } catch (IOException ex) { throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "演示实例身份不可读。"); }
        // The original purchase transaction must belong to both this actor and this tenant.
        if (tx == null || !actor.equals(CommercialLedgerService.text(tx.get("applicationPrincipalId"))) || !tenant.equals(CommercialLedgerService.text(tx.get("tenantId")))) throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "原采购不属于当前演示实例及经办人。");
        String id = CommercialLedgerService.text(cmd.get("nativeRecordId"));
        EntityValue order = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", id).useCache(false).one();
        // The order name must be the command id plus ":purchase-order"; for example, command "C1"
        // must point to an order named "C1:purchase-order".
        require(order != null && (command + ":purchase-order").equals(order.get("orderName")) && "OrderApproved".equals(order.get("statusId")), "原采购订单身份或审批状态不符。");
        // In apply, lock is true, so this row lock covers the rest of apply's transaction and
        // serializes concurrent creates for the same order part.
        EntityValue part = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", id).condition("orderPartSeqId", input.get("orderPartSeqId")).useCache(false).forUpdate(lock).one();
        require(part != null && "OrderApproved".equals(part.get("statusId")) && "MB74_ORG_RETAIL".equals(part.get("customerPartyId")) && "MB74_SUPPLIER".equals(part.get("vendorPartyId")) && "MB74_WAREHOUSE".equals(part.get("facilityId")), "原采购分段、买卖方或仓库不符。");
        // Rows are ordered by orderItemSeqId, so index i lines up with the i-th entry of
        // PurchaseOrderService.lines() in the loop below.
        List<Map<String, Object>> items = rows(ec, "mantle.order.OrderItem", "orderId", id, "orderItemSeqId", "orderId", "orderPartSeqId", "orderItemSeqId", "productId", "itemTypeEnumId", "quantity", "unitAmount");
        // compareTo ignores scale, so a stored total of 23795.00 passes the same as 23795.
        require(items.size() == 4 && CommercialLedgerService.decimal(order.get("grandTotal")).compareTo(new BigDecimal("23795")) == 0, "原采购四行或金额不符。");
        List<Map<String, Object>> expected = PurchaseOrderService.lines();
        // Row i must be in part "01", have sequence id i+1 zero-padded (i=0 gives "01"), and match
        // the expected product, item type, quantity and unit amount.
        for (int i = 0; i < 4; i++) { Map<String, Object> row = items.get(i), want = expected.get(i); require("01".equals(row.get("orderPartSeqId")) && String.format("%02d", i + 1).equals(row.get("orderItemSeqId")) && CommercialLedgerService.text(want.get("productId")).equals(CommercialLedgerService.text(row.get("productId"))) && want.get("itemTypeEnumId").equals(row.get("itemTypeEnumId")) && CommercialLedgerService.decimal(want.get("quantity")).compareTo(CommercialLedgerService.decimal(row.get("quantity"))) == 0 && CommercialLedgerService.decimal(want.get("unitAmount")).compareTo(CommercialLedgerService.decimal(row.get("unitAmount"))) == 0, "原采购行发生变化。"); }
        EntityValue address = ec.getEntity().find("mantle.party.contact.PostalAddress").condition("contactMechId", part.get("postalContactMechId")).useCache(false).one();
        EntityValue phone = ec.getEntity().find("mantle.party.contact.TelecomNumber").condition("contactMechId", part.get("telecomContactMechId")).useCache(false).one();
        // Both contact records must exist, and the part must reference exactly the fixed
        // destination address and phone ids.
        require(address != null && phone != null && "MB74_PO_SHIP".equals(part.get("postalContactMechId")) && "MB74_PO_PHONE".equals(part.get("telecomContactMechId")), "原采购目的地址或电话缺失。");
        // The destination facility comes from the input, not from the order part, so its owner is
        // checked separately.
        EntityValue warehouse = ec.getEntity().find("mantle.facility.Facility").condition("facilityId", input.get("facilityId")).useCache(false).one();
        require(warehouse != null && "MB74_ORG_RETAIL".equals(warehouse.get("ownerPartyId")), "收货仓库主体不符。");
        // fields turns dates and decimals into strings, so the recipe serializes to stable JSON
        // for fingerprint.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("order", fields(order, "orderId", "orderName", "statusId", "currencyUomId", "grandTotal"));
        result.put("part", fields(part, "orderId", "orderPartSeqId", "statusId", "customerPartyId", "vendorPartyId", "facilityId", "postalContactMechId", "telecomContactMechId"));
        // sourceProjectId comes from the purchase transaction's plan JSON; unreadable JSON raises
        // INBOUND_SOURCE_MISMATCH through readJson.
        result.put("orderItems", items); result.put("sourceProjectId", readJson(CommercialLedgerService.text(tx.get("planInputJson"))).get("projectId")); result.put("address", fields(address, "contactMechId", "toName", "address1", "city", "telecomContactMechId")); result.put("phone", fields(phone, "contactMechId", "contactNumber", "askForName"));
        return result;
    }

    /**
     * Builds the preview and apply comparison basis from the checked purchase, the normalized
     * input and the expected shipment items.
     */
    private Map<String, Object> preflight(ExecutionContext ec, String actor, Map<String, Object> input, boolean lock) {
        Map<String, Object> recipe = purchase(ec, actor, input, lock); String order = CommercialLedgerService.text(map(recipe.get("order")).get("orderId"));
        // Any existing shipment source for the order blocks a new one. apply checks the
        // correlation row before calling preflight, so retrying a command that already succeeded
        // gets its receipt instead of this failure.
        require(ec.getEntity().find(SOURCES).condition("orderId", order).count() == 0, "原采购已有运单来源，请恢复原命令，不要重复建立运单。");
        // transactionDate is replaced by its businessInstant string. businessDate and the expected
        // items are added to the recipe, so both feed the fingerprint.
        LinkedHashMap<String, Object> normalized = new LinkedHashMap<>(GovernedInboundShipmentService.normalizedInput(input)); normalized.put("transactionDate", businessInstant(input.get("transactionDate")).toString()); recipe.put("businessDate", normalized.get("transactionDate")); recipe.put("shipmentItems", expectedItems());
        // configurationFingerprint hashes only approvedRecipe; normalizedInput is returned but is
        // not part of the hash.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(); result.put("normalizedInput", normalized); result.put("approvedRecipe", recipe); result.put("sourceProjectId", recipe.get("sourceProjectId")); result.put("configurationFingerprint", fingerprint(recipe)); result.put("shipmentItems", expectedItems()); result.put("orderId", order); result.put("readOnly", true); result.put("commercialMutationPerformed", false); return result;
    }

    /**
     * The order of steps matters: authorization, locked purchase check, correlation lookup,
     * fingerprint comparison, count snapshot, native create, hook, count recheck, and correlation
     * write.
     */
    @Override public Map<String, Object> apply(String actor, String command, Map<String, Object> input) { return runner.execute(actor, () -> {
        // Authz is suspended for native calls and is turned back on only if it was enabled on
        // entry.
        ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz(); try {
            if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))) throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "运单经办权限或组织已变化。");
            // The lock is taken before the correlation lookup, so a concurrent retry of the same
            // command waits and then finds the committed row.
            Map<String, Object> original = purchase(ec, actor, input, true); Map<String, Object> existing = correlation(ec, actor, command);
            // An existing correlation row makes apply idempotent per actor and command; the
            // receipt is rebuilt and marked as reused.
            if (!existing.isEmpty()) return receipt(ec, actor, command, input, existing, true);
            // Two things must both match: the caller's configurationFingerprint, and a recomputed
            // hash of the caller's approvedRecipe, compared with the current recipe. Any change to
            // the purchase or contacts since preview fails as stale.
            Map<String, Object> current = preflight(ec, actor, input, false); if (!Objects.equals(input.get("configurationFingerprint"), current.get("configurationFingerprint")) || !fingerprint(input.get("approvedRecipe")).equals(fingerprint(current.get("approvedRecipe")))) throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE", "预览后原采购或目的联系方式已变化，请重新预览。");
            // These table-wide counts are taken before the native call so the call's side effects
            // can be detected afterwards.
            long books = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").count(), entries = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").count(), receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt").count(), issuances = ec.getEntity().find("mantle.product.issuance.AssetIssuance").count(); String order = CommercialLedgerService.text(map(original.get("order")).get("orderId"));
            // An empty shipmentId fails instead of being treated as success.
            Map<String, Object> result = PurchaseOrderService.call(ec, "mantle.shipment.ShipmentServices.create#OrderPartShipment", Map.of("orderId", order, "orderPartSeqId", input.get("orderPartSeqId"), "destinationFacilityId", input.get("facilityId"), "entryDate", Timestamp.from(businessInstant(input.get("transactionDate"))))); String shipment = CommercialLedgerService.text(result.get("shipmentId")); require(!shipment.isEmpty(), "原生服务没有生成运单，不能推定成功。");
            // The hook runs before the count recheck, so rows it writes to the four counted
            // entities also fail the check.
            afterNativeCreation(ec, shipment);
            // The counts cover whole tables, not only this shipment, so rows written concurrently
            // to these entities also fail the check.
            require(books == ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").count() && entries == ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").count() && receipts == ec.getEntity().find("mantle.product.receipt.AssetReceipt").count() && issuances == ec.getEntity().find("mantle.product.issuance.AssetIssuance").count(), "建立输入运单不能产生会计、收货或出库。");
            // The correlation row is written only after every check has passed; the receipt is
            // then verified from native reads and marked as not reused.
            Map<String, Object> link = Map.of("shipmentId", shipment, "orderId", order, "purchaseCommandId", input.get("purchaseCommandId")); ec.getEntity().makeValue(CORRELATION).setAll(Map.of("userId", actor, "preferenceKey", marker(command), "preferenceValue", JSON.writeValueAsString(link))).create(); return receipt(ec, actor, command, input, link, false);
        } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); }
    }); }


    /** Hook called after the native shipment is created and before the no-side-effect check. */
    protected void afterNativeCreation(ExecutionContext ec, String shipment) { /* no-op by default */ }

    /**
     * No correlation row means the command never took effect; this returns noEffect instead of
     * failing.
     */
    @Override public Map<String, Object> reconcile(String actor, String command, Map<String, Object> input) { return context(ec -> {
        if (!allowed(ec, actor, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
        Map<String, Object> link = correlation(ec, actor, command); return link.isEmpty() ? Map.of("noEffect", true) : receipt(ec, actor, command, input, link, true);
    }); }

    /** Authorized reader of the native shipment source. It fails closed and exposes only selected projections. */
    public Map<String, Object> readNativeSource(String actor, String command) { return context(ec -> {
        // Authorization is checked against the fixed organization because no organization comes
        // from the caller.
        if (!allowed(ec, actor, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
        EntityValue cmd = ec.getEntity().find("magicball.scene.SceneCommand").condition("sceneCommandId", command).one();
        // The command must be a create-inbound-shipment command, not the purchase command that
        // purchase reads.
        require(cmd != null && "procurement.create-inbound-shipment".equals(cmd.get("commandType")), "09原命令不存在。");
        EntityValue tx = ec.getEntity().find("magicball.scene.SceneTransaction").condition("sceneTransactionId", cmd.get("sceneTransactionId")).one();
        String tenant; try { tenant = SuiteInstanceIdentity.executionScope(SuiteInstanceIdentity.loadOrCreate(Path.of(ecf.getRuntimePath()))); } catch (IOException ex) { throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "演示实例身份不可读。"); }
        // A transaction from a different actor or tenant gets the denied map rather than a
        // mismatch failure.
        if (tx == null || !actor.equals(CommercialLedgerService.text(tx.get("applicationPrincipalId"))) || !tenant.equals(CommercialLedgerService.text(tx.get("tenantId")))) return CommercialLedgerService.denied();
        // The projection is built only from the shipment and order ids stored in the correlation
        // row.
        Map<String, Object> link = correlation(ec, actor, command); require(!link.isEmpty(), "09原生命令关联尚未提交。"); return nativeSource(ec, CommercialLedgerService.text(link.get("shipmentId")), CommercialLedgerService.text(link.get("orderId")));
    }); }

    /**
     * Checks the native shipment against the expected purchase shape and builds the versioned
     * receipt; reconcile and both apply paths use it.
     */
    private Map<String, Object> receipt(ExecutionContext ec, String actor, String command, Map<String, Object> input, Map<String, Object> link, boolean reused) {
        Map<String, Object> source = nativeSource(ec, CommercialLedgerService.text(link.get("shipmentId")), CommercialLedgerService.text(link.get("orderId")));
        // Keeps the current projection, because source may be replaced below by a recorded
        // snapshot.
        Map<String, Object> liveSource = source;
        // If the downstream receipt service has a verified link created from this command, the
        // checks run against the shipment source stored in that link's "before" snapshot instead
        // of current state.
        Map<String, Object> received = PurchaseReceiptService.verifiedLink(ec, actor, CommercialLedgerService.text(link.get("shipmentId"))); boolean downstreamReceipt = !received.isEmpty() && command.equals(received.get("inboundShipmentCommandId")); if (downstreamReceipt) source = map(map(received.get("before")).get("shipmentSource"));
        // The status must be ShipInput unless the supplier service verifies downstream progress.
        // entryDate is compared as a string; fields formats dates with Instant.toString, so both
        // sides use the same format.
        Map<String, Object> header = map(source.get("shipment")); require("ShpTpPurchase".equals(header.get("shipmentTypeEnumId")) && ("ShipInput".equals(header.get("statusId")) || SupplierShipmentService.verifyDownstream(ec, actor, command, source)) && "MB74_SUPPLIER".equals(header.get("fromPartyId")) && "MB74_ORG_RETAIL".equals(header.get("toPartyId")), "采购运单身份、类型或输入状态不符。"); require(businessInstant(input.get("transactionDate")).toString().equals(header.get("entryDate")), "运单业务日期不符。");
        // Exactly three items, three sources and one route segment are accepted.
        List<Map<String, Object>> items = CommercialLedgerService.maps(source.get("items")), sources = CommercialLedgerService.maps(source.get("sources")), routes = CommercialLedgerService.maps(source.get("routes")); require(items.size() == 3 && sources.size() == 3 && routes.size() == 1, "运单须包含三个商品、三个来源和一个路线分段。");
        // For each expected product, there must be exactly one item and one source; for example,
        // MB74_STOCK_ONE needs item quantity 400, source quantity 400 and 400 not handled. The
        // source must also be SisPending, point to the same order and line, and have no invoice.
        for (Map<String, Object> expected : expectedItems()) { String product = CommercialLedgerService.text(expected.get("productId")); List<Map<String, Object>> found = items.stream().filter(x -> product.equals(x.get("productId"))).toList(), origins = sources.stream().filter(x -> product.equals(x.get("productId"))).toList(); require(found.size() == 1 && origins.size() == 1, "商品或来源不唯一。"); Map<String, Object> origin = origins.get(0); require(CommercialLedgerService.decimal(expected.get("quantity")).compareTo(CommercialLedgerService.decimal(found.get(0).get("quantity"))) == 0 && CommercialLedgerService.decimal(expected.get("quantity")).compareTo(CommercialLedgerService.decimal(origin.get("quantity"))) == 0 && CommercialLedgerService.decimal(origin.get("quantity")).compareTo(CommercialLedgerService.decimal(origin.get("quantityNotHandled"))) == 0 && "SisPending".equals(origin.get("statusId")) && link.get("orderId").equals(origin.get("orderId")) && expected.get("orderItemSeqId").equals(origin.get("orderItemSeqId")) && CommercialLedgerService.text(origin.get("invoiceId")).isEmpty(), "原采购行或SisPending未处理数量不符。"); }
        // A start date is allowed only with verified downstream dispatch, but an arrival date,
        // receipts or issuances always fail.
        Map<String, Object> route = routes.get(0); require("01".equals(route.get("shipmentRouteSegmentSeqId")) && "MB74_WAREHOUSE".equals(route.get("destinationFacilityId")) && "MB74_PO_SHIP".equals(route.get("destPostalContactMechId")) && "MB74_PO_PHONE".equals(route.get("destTelecomContactMechId")), "运单目的仓库、地址、电话不符。"); require((CommercialLedgerService.text(route.get("actualStartDate")).isEmpty() || SupplierShipmentService.verifyDownstream(ec, actor, command, source)) && CommercialLedgerService.text(route.get("actualArrivalDate")).isEmpty(), "输入运单不能已实际发出或到达。"); require(CommercialLedgerService.maps(source.get("receipts")).isEmpty() && CommercialLedgerService.maps(source.get("issuances")).isEmpty(), "输入运单不能已收货或出库。");
        // For a shipped shipment, "after" becomes the stored creation receipt, which must still
        // show ShipInput, and the live state goes to currentSource. A downstream receipt instead
        // puts the unsubstituted live projection in currentSource.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(); result.put("schemaVersion", "magicball.inbound-shipment-receipt/v1"); result.put("operationId", "procurement.create-inbound-shipment"); result.put("sceneCommandId", command); result.put("shipmentId", link.get("shipmentId")); result.put("orderId", link.get("orderId")); result.put("organizationPartyId", "MB74_ORG_RETAIL"); result.put("after", source); if ("ShipShipped".equals(header.get("statusId"))) { EntityValue originalCommand = ec.getEntity().find("magicball.scene.SceneCommand").condition("sceneCommandId", command).useCache(false).one(); Map<String, Object> historical = map(readJson(CommercialLedgerService.text(originalCommand.get("receiptJson"))).get("after")); require("ShipInput".equals(map(historical.get("shipment")).get("statusId")), "原09创建回执必须保留输入状态。"); result.put("after", historical); result.put("currentSource", source); result.put("downstreamDispatchVerified", true); } if (downstreamReceipt) { result.put("currentSource", liveSource); result.put("downstreamReceiptVerified", true); } result.put("readBackVerified", true); result.put("reused", reused); return result;
    }

    /**
     * Each list is sorted by its key field, so the projection is stable. A missing shipment header
     * becomes an empty map through fields.
     */
    static Map<String, Object> nativeSource(ExecutionContext ec, String shipment, String order) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(); result.put("readOnly", true); result.put("authority", "native-entities"); result.put("orderId", order); result.put("shipment", fields(ec.getEntity().find(HEADER).condition("shipmentId", shipment).one(), "shipmentId", "shipmentTypeEnumId", "statusId", "fromPartyId", "toPartyId", "entryDate", "estimatedShipDate", "estimatedArrivalDate")); result.put("items", rows(ec, "mantle.shipment.ShipmentItem", "shipmentId", shipment, "productId", "shipmentId", "productId", "quantity")); result.put("sources", rows(ec, SOURCES, "shipmentId", shipment, "orderItemSeqId", "shipmentItemSourceId", "shipmentId", "productId", "orderId", "orderItemSeqId", "statusId", "quantity", "quantityNotHandled", "invoiceId", "invoiceItemSeqId")); result.put("routes", rows(ec, "mantle.shipment.ShipmentRouteSegment", "shipmentId", shipment, "shipmentRouteSegmentSeqId", "shipmentId", "shipmentRouteSegmentSeqId", "destinationFacilityId", "destPostalContactMechId", "destTelecomContactMechId", "actualStartDate", "actualArrivalDate")); result.put("receipts", rows(ec, "mantle.product.receipt.AssetReceipt", "shipmentId", shipment, "assetReceiptId", "assetReceiptId", "shipmentId", "quantityAccepted")); result.put("issuances", rows(ec, "mantle.product.issuance.AssetIssuance", "shipmentId", shipment, "assetIssuanceId", "assetIssuanceId", "shipmentId", "quantity")); return result;
    }

    /**
     * Returns an empty map when no row exists. Any read or JSON error becomes
     * LEDGER_READ_BACK_MISMATCH rather than being treated as absent.
     */
    static Map<String, Object> correlation(ExecutionContext ec, String actor, String command) { try { EntityValue row = ec.getEntity().find(CORRELATION).condition("userId", actor).condition("preferenceKey", marker(command)).useCache(false).one(); return row == null ? Map.of() : JSON.readValue(CommercialLedgerService.text(row.get("preferenceValue")), new TypeReference<Map<String,Object>>() {}); } catch (Exception ex) { throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "原运单命令关联不可读。"); } }
    /**
     * Quantities are strings and are compared through decimal, so "400" matches a stored 400.000.
     */
    static List<Map<String, Object>> expectedItems() { return List.of(Map.of("productId", "MB74_STOCK_ONE", "orderItemSeqId", "01", "quantity", "400"), Map.of("productId", "MB74_UNIT", "orderItemSeqId", "02", "quantity", "100"), Map.of("productId", "MB74_EQUIP_ONE", "orderItemSeqId", "03", "quantity", "2")); }
    private static String marker(String command) { return "magicball.case09.shipment:" + command; }
    /**
     * A null row gives an empty map. Dates become ISO instant strings, and decimals are stripped
     * to plain text, so 400.000 gives "400" and 1E+2 gives "100".
     */
    private static Map<String, Object> fields(EntityValue row, String... names) { LinkedHashMap<String, Object> result = new LinkedHashMap<>(); if (row == null) return result; for (String name : names) { Object value = row.get(name); result.put(name, value instanceof Date date ? date.toInstant().toString() : value instanceof BigDecimal number ? number.stripTrailingZeros().toPlainString() : value); } return result; }
    private static List<Map<String, Object>> rows(ExecutionContext ec, String entity, String key, String id, String order, String... fields) { ArrayList<Map<String,Object>> result = new ArrayList<>(); for (EntityValue row : ec.getEntity().find(entity).condition(key, id).orderBy(order).useCache(false).list()) result.add(fields(row, fields)); return result; }
    /**
     * A plain yyyy-MM-dd value becomes noon in Asia/Shanghai, which is 04:00 UTC the same day; any
     * other text goes through CommercialLedgerService.timestamp.
     */
    private static Instant businessInstant(Object raw) { String date = CommercialLedgerService.text(raw); return date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ? LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant() : CommercialLedgerService.timestamp(date).toInstant(); }
    /**
     * Every shape check here fails with the INBOUND_SOURCE_MISMATCH code.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new CommercialLedgerService.KnownFailure("INBOUND_SOURCE_MISMATCH", message); }
    /**
     * Produces "sha256:" followed by 64 hex characters, hashing the key-sorted JSON bytes.
     */
    private static String fingerprint(Object input) { try { return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.writeValueAsBytes(input))); } catch (Exception ex) { throw new IllegalStateException(ex); } }
    /**
     * A non-map value becomes an empty map, so a missing nested section fails a later check
     * instead of throwing on a cast.
     */
    private static Map<String,Object> map(Object value) { return value instanceof Map ? (Map)value : Map.of(); }
    /**
     * Unparseable JSON becomes INBOUND_SOURCE_MISMATCH.
     */
    private static Map<String,Object> readJson(String value) { try { return JSON.readValue(value, new TypeReference<Map<String,Object>>() {}); } catch (Exception ex) { throw new CommercialLedgerService.KnownFailure("INBOUND_SOURCE_MISMATCH", "原采购项目范围不可读。"); } }
    /**
     * Work lets context run a body that throws checked exceptions.
     */
    @FunctionalInterface private interface Work { Map<String,Object> run(ExecutionContext ec) throws Exception; }
    /**
     * Each call gets its own execution context and destroys it at the end. KnownFailure becomes an
     * error map with its own code; any other exception is logged and reported as
     * INBOUND_SOURCE_UNAVAILABLE.
     */
    private Map<String,Object> context(Work work) { ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz(); try { return work.run(ec); } catch (CommercialLedgerService.KnownFailure ex) { return CommercialLedgerService.error(ex.code, ex.getMessage()); } catch (Exception ex) { LoggerFactory.getLogger(getClass()).error("Native inbound source read failed", ex); return CommercialLedgerService.error("INBOUND_SOURCE_UNAVAILABLE", "采购运单原生来源暂不可读。"); } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); } }
}
