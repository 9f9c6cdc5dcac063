/*
 * Receives a shipped purchase shipment into inventory through the native shipment services, but
 * only while the shipment still matches the verified supplier-shipment command it came from.
 * preview runs preflight read-only and returns an approved recipe with its fingerprint. apply
 * locks the shipment header, runs preflight again and compares that fingerprint with the caller's.
 * It then receives each line, delivers the shipment, checks the native outcome and stores a
 * correlation row holding before and after snapshots. reconcile and the read methods load that row
 * and check live data against it through receipt. Fingerprints depend on the shared key-sorted
 * JSON mapper, and context turns KnownFailure into an error map.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

import static org.cyrono.rest.service.CommercialLedgerService.decimal;
import static org.cyrono.rest.service.CommercialLedgerService.maps;
import static org.cyrono.rest.service.CommercialLedgerService.text;
import static org.cyrono.rest.service.CommercialLedgerService.timestamp;

/**
 * Each public entry point either runs in a fresh context through context, or runs through the
 * approved-principal runner in apply. Checks fail through require, which throws KnownFailure with
 * the PURCHASE_RECEIPT_SOURCE_MISMATCH code, or through explicit CAPABILITY_DENIED and
 * STALE_OR_MISMATCHED_SCOPE failures.
 */
public class PurchaseReceiptService implements GovernedPurchaseReceiptService.LedgerGateway {
    public static final String CAPABILITY = "procurement.purchase-receipt-governed";
    public static final String PERMISSION = "PURCHASE_SHIPMENT_RECEIVE";
    public static final String HEADER = "mantle.shipment.Shipment";
    /**
     * Correlation entity, keyed here by userId and shipmentId, with sceneCommandId and the JSON
     * snapshot in snapshotJson. One row per actor and shipment is what marks a shipment as already
     * received.
     */
    private static final String PREF = "magicball.scene.PurchaseReceiptCorrelation";
    /**
     * Command and transaction entities. Both the earlier supplier-shipment command and the receive
     * command are looked up here by sceneCommandId.
     */
    private static final String CMD = "magicball.scene.SceneCommand";
    private static final String TX = "magicball.scene.SceneTransaction";
    /**
     * Map entries are serialized sorted by key, so fingerprints and stored snapshots do not depend
     * on map insertion order. List order still counts, which is why every list read here is
     * ordered or sorted. Decimals are read back as BigDecimal, so a stored snapshot serializes in
     * the same text form as the live value it was written from.
     */
    private static final ObjectMapper JSON =
        new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    /**
     * The factory supplies a new execution context per call and the runtime path used to resolve
     * the instance identity. The runner is used only by apply.
     */
    private final ExecutionContextFactory ecf;
    private final ApprovedApplicationPrincipalRunner runner;
    public PurchaseReceiptService(ExecutionContextFactory ecf) {
        this.ecf = ecf; runner = new ApprovedApplicationPrincipalRunner(ecf);
    }
    /**
     * All four checks must pass, evaluated left to right with short-circuit. The organization must
     * be the single retail org, ledger authorization must pass with write set to true, and the
     * actor needs both the receive permission and the supplier ship permission.
     */
    private boolean allowed(ExecutionContext ec, String actor, String org) {
        return "MB74_ORG_RETAIL".equals(org)
            && CommercialLedgerService.authorized(ec, actor, org, true)
            && SuiteAccountAuthorization.hasPermission(ec, actor, PERMISSION, false)
            && SuiteAccountAuthorization.hasPermission(ec, actor,
                "SUPPLIER_SHIPMENT_SHIP", false);
    }
    /**
     * The write flag is not passed on; allowed always asks for write authorization. If context
     * turns a KnownFailure into an error map, that map has no "allowed" key, so the result is
     * false.
     */
    @Override public boolean authorized(String actor, String org, boolean write) {
        return Boolean.TRUE.equals(context(ec -> Map.of("allowed", allowed(ec, actor, org))).get("allowed"));
    }
    /**
     * A denied actor or organization gets the denied map and no data. Otherwise preflight runs
     * without a row lock and mutates nothing.
     */
    @Override public Map<String, Object> preview(String actor, Map<String, Object> input) {
        return context(ec -> {
            if (!allowed(ec, actor, text(input.get("organizationPartyId")))) return CommercialLedgerService.denied();
            return preflight(ec, actor, input, false);
        });
    }
    /**
     * Rebuilds the recipe skeleton from the earlier shipment command. That command must be
     * VERIFIED and of the ship-supplier-shipment type, and its transaction must belong to this
     * actor and this instance's tenant. The shipment id in its stored receipt must equal the
     * command's native record id. With lock set, the shipment header row is read for update, so
     * concurrent applies on one shipment run one after another.
     */
    private Map<String, Object> original(ExecutionContext ec, String actor, Map<String, Object> input, boolean lock) {
        String command = text(input.get("supplierShipmentCommandId"));
        EntityValue cmd = ec.getEntity().find(CMD).condition("sceneCommandId", command).useCache(false).one();
        require(cmd != null && "procurement.ship-supplier-shipment".equals(cmd.get("commandType"))
            && "VERIFIED".equals(cmd.get("commandState")), "原10发货命令必须已经核验。");
        EntityValue tx = ec.getEntity().find(TX)
            .condition("sceneTransactionId", cmd.get("sceneTransactionId")).useCache(false).one();
        // The tenant comes from the instance identity under the runtime path. Any failure to load
        // it becomes CAPABILITY_DENIED rather than a source mismatch.
        String tenant;
        try { tenant = SuiteInstanceIdentity.executionScope(
                SuiteInstanceIdentity.loadOrCreate(Path.of(ecf.getRuntimePath()))); }
        catch (Exception e) { throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "当前实例身份不可读。"); }
        if (tx == null || !actor.equals(text(tx.get("applicationPrincipalId")))
                || !tenant.equals(text(tx.get("tenantId"))))
            throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "原发货不属于当前实例及经办人。");
        // original10 is the "after" section of the shipment command's stored receipt. preflight
        // and reconcile later compare its fingerprint with the live inbound source.
        Map<String, Object> result = map(parse(text(cmd.get("receiptJson"))).get("after"));
        String shipment = text(map(result.get("shipment")).get("shipmentId")), order = text(result.get("orderId"));
        require(!shipment.isEmpty() && !order.isEmpty() && shipment.equals(text(cmd.get("nativeRecordId"))),
            "原10原生运单关联缺失。");
        require(ec.getEntity().find(HEADER).condition("shipmentId", shipment).useCache(false).forUpdate(lock).one()
            != null, "原运单不存在。");
        // The inbound shipment command id is taken from the shipment command's own input, not from
        // the caller's input.
        Map<String, Object> result10 = parse(text(cmd.get("commandInputJson")));
        Map<String, Object> result11 = new LinkedHashMap<>();
        result11.put("shipmentId", shipment); result11.put("orderId", order);
        result11.put("supplierShipmentCommandId", command);
        result11.put("inboundShipmentCommandId", result10.get("inboundShipmentCommandId"));
        result11.put("sourceTenantId", tenant);
        result11.put("original10", result);
        // The project id from the shipment transaction's plan input later selects which
        // reservation commands reservationBefore snapshots.
        result11.put("sourceProjectId", parse(text(tx.get("planInputJson"))).get("projectId"));
        return result11;
    }
    /**
     * Builds the full approved recipe and every check that must hold before receiving. It is
     * shared by preview, which needs no lock, and apply, where original has already locked the
     * header.
     */
    private Map<String, Object> preflight(ExecutionContext ec, String actor, Map<String, Object> input, boolean lock) {
        Map<String, Object> recipe = original(ec, actor, input, lock);
        String shipment = text(recipe.get("shipmentId")), order = text(recipe.get("orderId"));
        Map<String, Object> source = InboundShipmentService.nativeSource(ec, shipment, order);
        Map<String, Object> head = map(source.get("shipment"));
        // Only a shipped purchase shipment from the supplier party to the retail org may be
        // received. A shipment already delivered fails here, and the message points the user to
        // resuming the earlier command.
        require("ShipShipped".equals(head.get("statusId")) && "ShpTpPurchase".equals(head.get("shipmentTypeEnumId"))
            && "MB74_SUPPLIER".equals(head.get("fromPartyId")) && "MB74_ORG_RETAIL".equals(head.get("toPartyId")),
            "须从原已发货采购运单接收；已接收时恢复原命令。");
        // Any drift in the inbound source since the shipment command, such as an edited item,
        // route or status, changes the SHA-256 and rejects the receipt.
        require(fingerprint(source).equals(fingerprint(recipe.get("original10"))), "原运单已偏离10发货快照。");
        // preview fails once a correlation exists. apply checks for an existing correlation before
        // calling preflight and replays instead.
        require(preference(ec, actor, shipment) == null, "原运单已有关联收货命令，请恢复原命令。");
        // Assumes at least one route. The first route's actual start is the shipping time that the
        // business date may not precede.
        Object start = maps(source.get("routes")).get(0).get("actualStartDate");
        // A plain yyyy-MM-dd becomes noon Asia/Shanghai, which is 04:00 UTC that same day. That
        // value is then compared with the route's start instant.
        Instant receivedAt = businessInstant(input.get("transactionDate"));
        require(!receivedAt.isBefore(Instant.parse(text(start))), "收货日期不能早于发货日期。");
        // Every preparation row must exist in its entity, and each listed field must still be
        // equivalent to the prepared value. A missing row or one changed field stops the receipt.
        for (FlowerCase11PreparationService.Row row : FlowerCase11PreparationService.recipe()) {
            EntityValue value = ec.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();
            require(value != null, "11收货配置缺失，请先准备。");
            for (Map.Entry<String, Object> field : row.fields().entrySet()) {
                require(FlowerCase07PreparationService.equivalent(field.getValue(), value.get(field.getKey())),
                    "收货配置发生变化：" + field.getKey());
            }
        }
        // Lines come from receiveLines and not from caller input. Serialized lines must not
        // collide with any existing asset serial, because receiving them creates new assets.
        List<Map<String, Object>> lines = receiveLines(shipment, receivedAt);
        for (Map<String, Object> line : lines)
            if (line.containsKey("serialNumber"))
                require(ec.getEntity().find("mantle.product.asset.Asset")
                    .condition("serialNumber", line.get("serialNumber")).count() == 0, "设备序列号已存在。");
        // Reservation sources are captured before any mutation. apply later compares them with the
        // post-receipt state in reservationAfter.
        recipe.put("reservationContinuations", reservationBefore(ec, actor,
            text(recipe.get("sourceProjectId")), text(recipe.get("sourceTenantId"))));
        // "before" is the wider native view, with receipts, accounting, billings and invoices,
        // while the local source only covers the inbound shipment.
        recipe.put("before", nativeSource(ec, shipment, order));
        recipe.put("receiveLines", lines); recipe.put("actualArrivalDate", receivedAt.toString());
        // Each configuration entry merges a row's key with its fields, so the recipe fingerprint
        // also covers the prepared configuration.
        List<Map<String, Object>> configuration = new ArrayList<>();
        for (FlowerCase11PreparationService.Row row : FlowerCase11PreparationService.recipe()) {
            Map<String, Object> value = new LinkedHashMap<>(row.key());
            value.putAll(row.fields()); configuration.add(value);
        }
        recipe.put("configuration", configuration);
        // transactionDate is rewritten as a canonical instant string. A plain date and its noon
        // instant therefore normalize to the same value.
        Map<String, Object> normalized = new LinkedHashMap<>(GovernedPurchaseReceiptService.normalizedInput(input));
        normalized.put("transactionDate", receivedAt.toString());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("normalizedInput", normalized); result.put("approvedRecipe", recipe);
        // This fingerprint covers the whole recipe, so apply can detect any change between preview
        // and execution by recomputing it.
        result.put("configurationFingerprint", fingerprint(recipe));
        result.put("sourceProjectId", recipe.get("sourceProjectId")); result.put("shipmentId", shipment);
        result.put("orderId", order); result.put("before", source); result.put("receiveLines", lines);
        result.put("targetStatusId", "ShipDelivered");
        result.put("expectedEffects", List.of("四笔AssetReceipt和四项资产及库存明细", "原生收货可能形成采购发票、订单开票关联和会计分录",
            "订单按原生完整收货规则完成；不支付、不出库"));
        // Marks the preview as free of side effects. Nothing in preflight creates or updates
        // entities.
        result.put("readOnly", true); result.put("commercialMutationPerformed", false); return result;
    }
    /**
     * Produces four fixed lines as strings, so they serialize the same way in fingerprints. The
     * first two are quantity lines: 400 of the stock product and 100 of the unit product, each
     * with a lot and a location. The last two are serialized equipment units. For shipment "S1"
     * the lots are "MB74-S1-F" and "MB74-S1-M", and the serials are "MB74-S1-01" and "MB74-S1-02".
     */
    static List<Map<String, Object>> receiveLines(String shipment, Instant receivedAt) {
        // The local date is taken in Asia/Shanghai. An instant after 16:00 UTC therefore falls on
        // the next local day, which shifts manufacture and end-of-life dates.
        LocalDate date = receivedAt.atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
        List<Map<String, Object>> values = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("productId", i == 0 ? "MB74_STOCK_ONE" : "MB74_UNIT");
            value.put("quantityAccepted", i == 0 ? "400" : "100");
            value.put("facilityId", "MB74_WAREHOUSE");
            value.put("locationSeqId", i == 0 ? "01010101" : "0801");
            value.put("lotNumber", "MB74-" + shipment + (i == 0 ? "-F" : "-M"));
            // Manufacture is set to noon local time fourteen days before the receipt date. End of
            // life is 180 days after receipt for the first product and 240 days after for the
            // second.
            value.put("manufacturedDate", date.minusDays(14).atTime(12, 0)
                .atZone(ZoneId.of("Asia/Shanghai")).toInstant().toString());
            value.put("expectedEndOfLife", date.plusDays(i == 0 ? 180 : 240).toString()); values.add(value);
        }
        // The two equipment units share product and salvage value but differ in serial suffix and
        // depreciation type: double declining first, straight line second.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("productId", "MB74_EQUIP_ONE"); value.put("quantityAccepted", "1");
            value.put("facilityId", "MB74_WAREHOUSE");
            value.put("serialNumber", "MB74-" + shipment + "-0" + (i + 1));
            value.put("expectedEndOfLife", date.plusYears(5).toString());
            value.put("salvageValue", "1500");
            value.put("depreciationTypeEnumId", i == 0 ? "DtpDoubleDeclining" : "DtpStraightLine");
            values.add(value);
        }
        return values;
    }
    /**
     * Performs the receipt inside the approved-principal runner with authorization disabled. The
     * finally block re-enables authorization only if this call was the one that disabled it.
     */
    @Override public Map<String, Object> apply(String actor, String command, Map<String, Object> input) {
        return runner.execute(actor, () -> {
            ExecutionContext ec = ecf.getExecutionContext(); boolean off = ec.getArtifactExecution().disableAuthz();
            try {
                // Permissions and organization are checked again at apply time, because they may
                // have changed since preview.
                if (!allowed(ec, actor, text(input.get("organizationPartyId")))) throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "收货权限或组织已变化。");
                // Locks the shipment header. The correlation lookup below and the create at the
                // end then happen under that lock.
                Map<String, Object> original = original(ec, actor, input, true);
                String shipment = text(original.get("shipmentId")), order = text(original.get("orderId"));
                // Idempotent replay. If the same command already received this shipment, the
                // stored link is verified and returned with reused set to true. A different
                // command is rejected.
                EntityValue existing = preference(ec, actor, shipment);
                if (existing != null) {
                    Map<String, Object> link = parse(existing.getString("snapshotJson"));
                    require(command.equals(link.get("sceneCommandId")), "原运单已由另一收货命令处理。");
                    return receipt(ec, actor, command, input, link, true);
                }
                // No second lock is needed here, because original already took it above.
                Map<String, Object> current = preflight(ec, actor, input, false);
                // Both the top-level fingerprint and the recipe's own fingerprint must match the
                // fresh preflight. A source or configuration change after preview fails as
                // STALE_OR_MISMATCHED_SCOPE.
                if (!Objects.equals(input.get("configurationFingerprint"), current.get("configurationFingerprint"))
                        || !fingerprint(input.get("approvedRecipe")).equals(fingerprint(current.get("approvedRecipe"))))
                    throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE", "预览后原来源或配置变化，请重新核对。");
                // Counts are taken before any mutation so that the step after delivery can prove
                // no payment or issuance was created.
                long paymentsBefore = ec.getEntity().find("mantle.account.payment.Payment").count();
                long issuancesBefore = ec.getEntity().find("mantle.product.issuance.AssetIssuance").count();
                // Sets the user's effective time to the business instant before the native
                // services run.
                ec.getUser().setEffectiveTime(Timestamp.from(businessInstant(input.get("transactionDate"))));
                int movement = 0;
                // Uses the lines from the recomputed recipe. Because of the fingerprint check,
                // these equal the lines the caller approved.
                for (Map<String, Object> row : maps(map(current.get("approvedRecipe")).get("receiveLines"))) {
                    Map<String, Object> params = new LinkedHashMap<>(row);
                    params.put("shipmentId", shipment);
                    params.put("receivedDate", Timestamp.from(businessInstant(input.get("transactionDate"))));
                    // Converts string forms into the types the native service receives. Quantities
                    // and salvage become BigDecimal, the manufacture time a Timestamp, and end of
                    // life a SQL date.
                    params.put("quantityAccepted", decimal(params.get("quantityAccepted")));
                    if (params.containsKey("manufacturedDate"))
                        params.put("manufacturedDate", Timestamp.from(Instant.parse(text(params.get("manufacturedDate")))));
                    params.put("expectedEndOfLife", Date.valueOf(text(params.get("expectedEndOfLife"))));
                    if (params.containsKey("salvageValue")) params.put("salvageValue", decimal(params.get("salvageValue")));
                    PurchaseOrderService.call(ec, "mantle.shipment.ShipmentServices.receive#ShipmentProduct", params);
                    // The counter is 1-based, so the hook sees 1 to 4 in line order.
                    afterNativeReceipt(ec, shipment, ++movement);
                }
                // The shipment is delivered only after all four lines have been received, with the
                // same business instant as its arrival.
                PurchaseOrderService.call(ec, "mantle.shipment.ShipmentServices.deliver#Shipment",
                    Map.of("shipmentId", shipment, "actualArrivalDate",
                        Timestamp.from(businessInstant(input.get("transactionDate")))));
                // Receiving and delivering must leave the payment and asset issuance counts
                // unchanged.
                require(paymentsBefore == ec.getEntity().find("mantle.account.payment.Payment").count()
                    && issuancesBefore == ec.getEntity().find("mantle.product.issuance.AssetIssuance").count(),
                    "收货不能新增支付或出库。");
                // The native outcome is read back and checked against freshly computed lines
                // before anything is stored.
                Map<String, Object> after = nativeSource(ec, shipment, order);
                verifyReceived(after, actor, receiveLines(shipment, businessInstant(input.get("transactionDate"))));
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("sceneCommandId", command);
                link.put("supplierShipmentCommandId", input.get("supplierShipmentCommandId"));
                link.put("inboundShipmentCommandId", original.get("inboundShipmentCommandId"));
                link.put("shipmentId", shipment);
                link.put("orderId", order);
                link.put("before", map(current.get("approvedRecipe")).get("before"));
                link.put("after", after);
                // reservationAfter both checks that receiving kept the reservation invariants and
                // records the post-receipt reservation state for later checks.
                link.put("reservationContinuations", reservationAfter(ec,
                    maps(map(current.get("approvedRecipe")).get("reservationContinuations"))));
                // Creating this row is what makes later applies replay instead of receiving again.
                // It is keyed by actor and shipment.
                ec.getEntity().makeValue(PREF).setAll(Map.of("userId", actor, "shipmentId", shipment,
                    "sceneCommandId", command, "snapshotJson", JSON.writeValueAsString(link))).create();
                return receipt(ec, actor, command, input, link, false);
            } finally { if (!off) ec.getArtifactExecution().enableAuthz(); } });
    }
    /**
     * Extension point called after each native line receipt. It does nothing here.
     */
    protected void afterNativeReceipt(ExecutionContext ec, String shipment, int line) {}
    /**
     * Answers whether this command took effect, using the fixed retail org instead of the caller's
     * organization.
     */
    @Override public Map<String, Object> reconcile(String actor, String command, Map<String, Object> input) {
        return context(ec -> {
            if (!allowed(ec, actor, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
            Map<String, Object> original = original(ec, actor, input, false);
            EntityValue existing = preference(ec, actor, text(original.get("shipmentId")));
            // With no correlation, the command reports no effect only while the inbound source
            // still equals the shipment snapshot. Any drift without a link fails instead of being
            // read as safe to replay.
            if (existing == null) {
                require(fingerprint(InboundShipmentService.nativeSource(ec, text(original.get("shipmentId")),
                        text(original.get("orderId"))))
                    .equals(fingerprint(original.get("original10"))), "没有本命令关联且来源已变化，不得推断可重放。");
                return Map.of("noEffect", true);
            }
            Map<String, Object> link = parse(existing.getString("snapshotJson"));
            // The correlation must belong to this command. The stored link is then checked against
            // live data.
            require(command.equals(link.get("sceneCommandId")), "运单由其他收货命令处理。");
            return receipt(ec, actor, command, input, link, true); });
    }
    public Map<String, Object> readNativeSource(String actor, String command) {
        return context(ec -> readNativeSource(ec, actor, command));
    }
    /**
     * Rebuilds the verified post-receipt native view from a stored receive command. It reloads
     * that command's input, re-derives the shipment from the earlier shipment command, and
     * requires the correlation row.
     */
    Map<String, Object> readNativeSource(ExecutionContext ec, String actor, String command) {
        if (!allowed(ec, actor, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
        EntityValue cmd = ec.getEntity().find(CMD).condition("sceneCommandId", command).useCache(false).one();
        require(cmd != null && "procurement.receive-purchase-shipment".equals(cmd.get("commandType")), "原11收货命令不存在。");
        Map<String, Object> input = parse(text(cmd.get("commandInputJson")));
        Map<String, Object> original = original(ec, actor, input, false);
        EntityValue pref = preference(ec, actor, text(original.get("shipmentId")));
        require(pref != null, "原11原子关联不存在。");
        // The returned "after" is the live native view that receipt just checked against the
        // stored snapshot.
        return map(receipt(ec, actor, command, input, parse(pref.getString("snapshotJson")), true).get("after"));
    }
    public Map<String, Object> readPurchaseInvoice(String actor, String command) {
        return context(ec -> {
            Map<String, Object> source = readNativeSource(ec, actor, command);
            // A result with an "error" key, from denial or a failed check, is passed on unchanged.
            if (source.containsKey("error")) return source;
            List<Map<String, Object>> invoices = maps(source.get("invoices"));
            // Exactly one invoice must be linked through the order billings.
            require(invoices.size() == 1, "原收货须唯一关联采购发票。");
            Object id = invoices.get(0).get("invoiceId");
            Map<String, Object> invoice = fields(ec.getEntity().find("mantle.account.invoice.Invoice")
                .condition("invoiceId", id).useCache(false).one(), "invoiceId", "invoiceTypeEnumId",
                    "statusId", "fromPartyId", "toPartyId", "invoiceDate", "description", "currencyUomId", "invoiceTotal");
            List<Map<String, Object>> items = rows(ec, "mantle.account.invoice.InvoiceItem", "invoiceId", id,
                "invoiceItemSeqId", "invoiceId", "invoiceItemSeqId", "itemTypeEnumId", "productId", "quantity",
                "amount", "description", "itemDate", "assetId");
            // The invoice must have type InvoiceSales and exactly five items.
            require("InvoiceSales".equals(invoice.get("invoiceTypeEnumId")) && items.size() == 5, "采购发票类型或五行明细不符。");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("readOnly", true); result.put("authority", "native-entities");
            result.put("sceneCommandId", command); result.put("orderId", source.get("orderId"));
            result.put("invoice", invoice); result.put("items", items);
            result.put("billings", source.get("billings"));
            result.put("shipmentSources", map(source.get("shipmentSource")).get("sources"));
            result.put("receipts", source.get("receipts")); result.put("assets", source.get("assets"));
            return result; });
    }
    /**
     * Enriches each receipt accounting transaction with extra header fields and lists its entries
     * with more columns than the native view carries.
     */
    public Map<String, Object> readReceiptAccounting(String actor, String command) {
        return context(ec -> {
            Map<String, Object> source = readNativeSource(ec, actor, command);
            if (source.containsKey("error")) return source;
            List<Map<String, Object>> books = new ArrayList<>();
            List<Map<String, Object>> lines = new ArrayList<>();
            for (Map<String, Object> listed : maps(source.get("transactions"))) {
                EntityValue value = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("acctgTransId", listed.get("acctgTransId")).useCache(false).one();
                // A transaction listed in the verified view but missing as an entity stops the
                // read.
                require(value != null, "原收货会计凭证不存在。");
                Map<String, Object> book = new LinkedHashMap<>(listed);
                book.putAll(fields(value, "assetId", "postedDate", "glFiscalTypeEnumId", "amountUomId"));
                books.add(book);
                lines.addAll(rows(ec, "mantle.ledger.transaction.AcctgTransEntry", "acctgTransId",
                    value.get("acctgTransId"), "acctgTransEntrySeqId", "acctgTransId",
                    "acctgTransEntrySeqId", "glAccountId", "debitCreditFlag", "amount",
                    "glAccountTypeEnumId", "reconcileStatusId", "isSummary", "productId", "assetId")); }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("readOnly", true); result.put("authority", "native-entities");
            result.put("sceneCommandId", command); result.put("orderId", source.get("orderId"));
            result.put("receipts", source.get("receipts")); result.put("transactions", books);
            result.put("entries", lines); return result; });
    }
    /**
     * Returns the verified native view with each asset extended by owner, name and acquire order
     * item.
     */
    public Map<String, Object> readReceivedAssets(String actor, String command) {
        return context(ec -> {
            Map<String, Object> source = readNativeSource(ec, actor, command);
            if (source.containsKey("error")) return source;
            Map<String, Object> output = new LinkedHashMap<>(source);
            List<Map<String, Object>> assets = new ArrayList<>();
            for (Map<String, Object> listed : maps(source.get("assets"))) {
                EntityValue value = ec.getEntity().find("mantle.product.asset.Asset")
                    .condition("assetId", listed.get("assetId")).useCache(false).one();
                require(value != null, "原收货资产不存在。");
                Map<String, Object> asset = new LinkedHashMap<>(listed);
                asset.putAll(fields(value, "ownerPartyId", "assetName", "acquireOrderItemSeqId"));
                assets.add(asset); }
            output.put("assets", assets); return output; });
    }
    /**
     * Shared final step of apply, replay, reconcile and reads. It checks the link's command
     * identity and the supplier-shipment command id, compares live native data with the stored
     * after snapshot and checks the reservation continuations. Then it builds the receipt output.
     */
    private Map<String, Object> receipt(ExecutionContext ec, String actor, String command,
            Map<String, Object> input, Map<String, Object> link, boolean reused) {
        require(command.equals(link.get("sceneCommandId")) && input.get("supplierShipmentCommandId")
            .equals(link.get("supplierShipmentCommandId")), "原11命令关联身份不符。");
        Map<String, Object> current = nativeSource(ec, text(link.get("shipmentId")), text(link.get("orderId")));
        // The comparison is delegated to ReceivedInventoryMoveService. A mismatch tells the user
        // to review follow-up business rather than replay.
        require(ReceivedInventoryMoveService.matchesContinuation(ec, actor, link.get("after"), current),
            "收货来源已变化，请核对后续业务而非重放。");
        verifyReservationSnapshots(ec, actor, link);
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("schemaVersion", "magicball.purchase-receipt/v1");
        output.put("operationId", "procurement.receive-purchase-shipment");
        for (String key : List.of("sceneCommandId", "shipmentId", "orderId", "supplierShipmentCommandId", "before"))
            output.put(key, link.get(key));
        output.put("after", current); output.put("readBackVerified", true); output.put("reused", reused);
        return output;
    }
    /**
     * Returns the stored link only if every check passes, and an empty map otherwise, including
     * when reservation checks throw. Callers can test isEmpty without catching exceptions.
     */
    static Map<String, Object> verifiedLink(ExecutionContext ec, String actor, String shipment) {
        EntityValue pref = preference(ec, actor, shipment); if (pref == null) return Map.of();
        Map<String, Object> link = parse(pref.getString("snapshotJson"));
        EntityValue cmd = ec.getEntity().find(CMD)
            .condition("sceneCommandId", link.get("sceneCommandId")).useCache(false).one();
        // The receive command must exist, be of the receive type and be VERIFIED. A correlation
        // row alone is not enough.
        if (cmd == null || !"procurement.receive-purchase-shipment".equals(cmd.get("commandType"))
                || !"VERIFIED".equals(cmd.get("commandState"))) return Map.of();
        EntityValue tx = ec.getEntity().find(TX)
            .condition("sceneTransactionId", cmd.get("sceneTransactionId")).useCache(false).one();
        if (tx == null || !actor.equals(text(tx.get("applicationPrincipalId")))) return Map.of();
        if (!ReceivedInventoryMoveService.matchesContinuation(ec, actor, link.get("after"),
                nativeSource(ec, shipment, text(link.get("orderId"))))) return Map.of();
        try { verifyReservationSnapshots(ec, actor, link); } catch (CommercialLedgerService.KnownFailure e) { return Map.of(); }
        return link;
    }
    /**
     * Collects every VERIFIED concurrent-order reservation command from the same actor, tenant and
     * project. Each must reconcile with readBackVerified true, otherwise preflight fails. For
     * each, it stores the command id with its current native source as "before".
     */
    private static List<Map<String, Object>> reservationBefore(ExecutionContext ec, String actor,
            String project, String tenant) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (EntityValue cmd : ec.getEntity().find(CMD).condition("commandType", "inventory.place-concurrent-orders")
                .condition("commandState", "VERIFIED").useCache(false).list()) {
            EntityValue tx = ec.getEntity().find(TX)
                .condition("sceneTransactionId", cmd.get("sceneTransactionId")).useCache(false).one();
            if (tx != null && actor.equals(tx.get("applicationPrincipalId"))
                    && tenant.equals(tx.get("tenantId"))
                    && project.equals(parse(text(tx.get("planInputJson"))).get("projectId"))) {
                String id = text(cmd.get("sceneCommandId")); Map<String, Object> original =
                    ConcurrentOrderReservationService.reconcileNative(ec, actor, id,
                        parse(text(cmd.get("commandInputJson"))));
                require(Boolean.TRUE.equals(original.get("readBackVerified")), "原07五单收货前来源未通过核验。");
                values.add(Map.of("sceneCommandId", id, "before", ConcurrentOrderReservationService.nativeSource(ec, id)));
            } }
        return values;
    }
    /**
     * Checks for each snapshotted reservation command that receiving left it consistent, and
     * returns the pairs extended with the after state and per-product inventory totals.
     */
    private static List<Map<String, Object>> reservationAfter(ExecutionContext ec,
            List<Map<String, Object>> before) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (Map<String, Object> pair : before) {
            String id = text(pair.get("sceneCommandId"));
            Map<String, Object> was = map(pair.get("before")), now = ConcurrentOrderReservationService.nativeSource(ec, id);
            // These sections must be byte-for-byte unchanged by fingerprint. Receiving may not
            // touch the concurrent orders, their payments, issuances, shipment sources or gateway.
            for (String key : List.of("workers", "orders", "items", "parts", "payments", "issuances",
                    "shipmentSources", "paymentGateway"))
                require(fingerprint(was.get(key)).equals(fingerprint(now.get(key))),
                    "收货不得改动原07订单、授权支付或产生出库：" + key);
            // A reservation that disappeared matches the empty map. Its identity fields then
            // compare as null, so the check fails unless the old values were null too.
            for (Map<String, Object> old : maps(was.get("reservations"))) {
                Map<String, Object> current = maps(now.get("reservations")).stream()
                    .filter(row -> Objects.equals(old.get("assetReservationId"), row.get("assetReservationId")))
                    .findFirst().orElse(Map.of());
                for (String key : List.of("productId", "orderId", "orderItemSeqId", "quantity",
                        "quantityNotIssued", "reservedDate"))
                    require(fingerprint(old.get(key)).equals(fingerprint(current.get(key))), "原07预留身份及数量不得改变。");
                // Shortage may only stay the same or fall, and never below zero. Received stock
                // can fill reservations but never widen them.
                require(decimal(current.get("quantityNotAvailable")).signum() >= 0
                    && decimal(current.get("quantityNotAvailable")).compareTo(decimal(old.get("quantityNotAvailable"))) <= 0,
                    "收货不能增加原07缺货。"); }
            require(maps(was.get("reservations")).size() == maps(now.get("reservations")).size(),
                "收货不能新增或删除原07预留。");
            List<Map<String, Object>> inventory = new ArrayList<>();
            // For each of the two quantity products, sums stock before and after,
            // available-to-promise on available assets, on-hold quantity, reserved quantity and
            // shortage.
            for (String product : List.of("MB74_STOCK_ONE", "MB74_UNIT")) {
                BigDecimal oldQoh = BigDecimal.ZERO, newQoh = BigDecimal.ZERO, atp = BigDecimal.ZERO;
                BigDecimal held = BigDecimal.ZERO, missing = BigDecimal.ZERO, reserved = BigDecimal.ZERO;
                List<String> ids = new ArrayList<>();
                for (Map<String, Object> asset : maps(was.get("assets"))) if (product.equals(asset.get("productId")))
                    oldQoh = oldQoh.add(decimal(asset.get("quantityOnHandTotal")));
                for (Map<String, Object> asset : maps(now.get("assets"))) {
                    if (!product.equals(asset.get("productId"))) continue;
                    require("MB74_ORG_RETAIL".equals(asset.get("ownerPartyId"))
                        && "MB74_WAREHOUSE".equals(asset.get("facilityId")), "收货后库存归属不符。");
                    ids.add(text(asset.get("assetId"))); newQoh = newQoh.add(decimal(asset.get("quantityOnHandTotal")));
                    if ("AstAvailable".equals(asset.get("statusId"))) atp = atp.add(decimal(asset.get("availableToPromiseTotal")));
                    else { require("AstOnHold".equals(asset.get("statusId")), "未认可的库存状态。"); held = held.add(decimal(asset.get("quantityOnHandTotal"))); } }
                for (Map<String, Object> row : maps(now.get("reservations"))) {
                    if (!product.equals(row.get("productId"))) continue;
                    // Every reservation for the product must point to one of that product's assets
                    // in the current view.
                    require(ids.contains(text(row.get("assetId"))), "预留指向范围外资产。");
                    reserved = reserved.add(decimal(row.get("quantity")));
                    missing = missing.add(decimal(row.get("quantityNotAvailable"))); }
                // The on-hand increase must equal exactly what receiveLines receives: 400 for the
                // stock product and 100 for the unit product.
                require(newQoh.subtract(oldQoh).compareTo(new BigDecimal("MB74_STOCK_ONE".equals(product) ? "400" : "100")) == 0, "收货增量必须与原采购四笔收货一致。");
                // Reservations must total 300 per product, and shortage must equal the negative
                // part of available-to-promise. With ATP at -50 the shortage must be 50, and with
                // ATP at 20 it must be 0.
                require(reserved.compareTo(new BigDecimal("300")) == 0 && missing.compareTo(atp.negate().max(BigDecimal.ZERO)) == 0, "收货后原五单预留与缺货不守恒。");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("productId", product); row.put("assetIds", ids); row.put("ownerPartyId", "MB74_ORG_RETAIL");
                row.put("facilityId", "MB74_WAREHOUSE"); row.put("quantityOnHandTotal", newQoh.toPlainString());
                row.put("availableToPromiseTotal", atp.toPlainString()); row.put("quantityOnHold", held.toPlainString());
                row.put("quantityNotAvailable", missing.toPlainString()); row.put("reservedQuantity", reserved.toPlainString());
                inventory.add(row); }
            // The copied pair keeps sceneCommandId and "before"; "after" and "inventoryAfter" are
            // added.
            Map<String, Object> row = new LinkedHashMap<>(pair); row.put("after", now); row.put("inventoryAfter", inventory);
            values.add(row); }
        return values;
    }
    /**
     * Each stored reservation continuation must still match the live source of its command, or the
     * receipt link counts as drifted.
     */
    private static void verifyReservationSnapshots(ExecutionContext ec, String actor, Map<String, Object> link) {
        for (Map<String, Object> row : maps(link.get("reservationContinuations"))) {
            String id = text(row.get("sceneCommandId"));
            require(ReceivedInventoryMoveService.matchesContinuation(ec, actor, row.get("after"),
                ConcurrentOrderReservationService.nativeSource(ec, id)),
                "原07库存或预留已偏离关联收货快照。");
        }
    }

    /** Finds the verified receipt whose reservation snapshots include the given reservation command. */
    static Map<String, Object> verifiedReservationContinuation(ExecutionContext ec, String actor,
            String commandId) {
        // Scans all of the actor's correlations in query order. It returns the first whose
        // continuations include the command and whose link still verifies, with inventory
        // recomputed from the live reservation source.
        for (EntityValue correlation : ec.getEntity().find(PREF).condition("userId", actor).useCache(false).list()) {
            Map<String, Object> link = parse(correlation.getString("snapshotJson"));
            for (Map<String, Object> row : maps(link.get("reservationContinuations")))
                if (commandId.equals(row.get("sceneCommandId")) && !verifiedLink(ec, actor,
                        text(link.get("shipmentId"))).isEmpty()) {
                    Map<String, Object> result = new LinkedHashMap<>(row);
                    result.put("purchaseReceiptCommandId", link.get("sceneCommandId"));
                    result.put("shipmentId", link.get("shipmentId"));
                    result.put("inventoryAfter", ReceivedInventoryMoveService.currentInventoryAfter(row,
                            ConcurrentOrderReservationService.nativeSource(ec, commandId)));
                    return result;
                }
        }
        return Map.of();
    }
    /**
     * Resolves an order to its receipt link only when all of its shipment item sources point to
     * one shipment, and the verified link records this same order.
     */
    static Map<String, Object> verifiedForOrder(ExecutionContext ec, String actor, String order) {
        EntityList rows = ec.getEntity().find("mantle.shipment.ShipmentItemSource").condition("orderId", order).useCache(false).list();
        if (rows.isEmpty()) return Map.of(); String shipment = text(rows.get(0).get("shipmentId"));
        for (EntityValue row : rows) if (!shipment.equals(text(row.get("shipmentId")))) return Map.of();
        Map<String, Object> result = verifiedLink(ec, actor, shipment);
        return order.equals(result.get("orderId")) ? result : Map.of();
    }
    /**
     * Builds the read-only native view that fingerprints and checks compare. It has the inbound
     * and purchase sources, receipts in id order, distinct assets, asset details, receipt
     * accounting, the order header, billings, and invoices derived from billings with their items,
     * payment applications and accounting.
     */
    static Map<String, Object> nativeSource(ExecutionContext ec, String shipment, String order) {
        Map<String, Object> output = new LinkedHashMap<>(); Map<String, Object> logistics = InboundShipmentService.nativeSource(ec, shipment, order);
        output.put("readOnly", true); output.put("authority", "native-entities"); output.put("orderId", order);
        output.put("shipmentSource", logistics); output.put("purchaseSource", PurchaseOrderService.nativeSource(ec, order));
        List<Map<String, Object>> receipts = rows(ec, "mantle.product.receipt.AssetReceipt", "shipmentId", shipment,
            "assetReceiptId", "assetReceiptId", "assetId", "productId", "orderId", "orderItemSeqId", "shipmentId",
            "shipmentItemSourceId", "quantityAccepted", "quantityRejected", "receivedByUserId", "receivedDate");
        output.put("receipts", receipts);
        List<Map<String, Object>> assets = new ArrayList<>(), details = new ArrayList<>();
        List<Map<String, Object>> books = new ArrayList<>(), entries = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        for (Map<String, Object> receipt : receipts) {
            // Several receipts on one asset add it once, in first-seen order. A missing asset adds
            // an empty map.
            String id = text(receipt.get("assetId")); if (seen.add(id)) assets.add(fields(ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", id).useCache(false).one(),
                "assetId", "assetTypeEnumId", "statusId", "productId", "hasQuantity", "originalQuantity",
                "quantityOnHandTotal", "availableToPromiseTotal", "facilityId", "locationSeqId", "lotId", "serialNumber",
                "acquiredDate", "receivedDate", "manufacturedDate", "expectedEndOfLife", "salvageValue",
                "depreciationTypeEnumId", "acquireCost", "acquireCostUomId", "acquireOrderId", "acquireShipmentId"));
            details.addAll(rows(ec, "mantle.product.asset.AssetDetail", "assetReceiptId", receipt.get("assetReceiptId"),
                "assetDetailId", "assetDetailId", "assetId", "assetReceiptId", "effectiveDate", "quantityOnHandDiff",
                "availableToPromiseDiff", "unitCost"));
            for (Map<String, Object> book : rows(ec, "mantle.ledger.transaction.AcctgTrans", "assetReceiptId",
                    receipt.get("assetReceiptId"), "acctgTransId", "acctgTransId", "organizationPartyId",
                    "acctgTransTypeEnumId", "transactionDate", "isPosted", "assetReceiptId")) {
                books.add(book); entries.addAll(rows(ec, "mantle.ledger.transaction.AcctgTransEntry", "acctgTransId",
                    book.get("acctgTransId"), "acctgTransEntrySeqId", "acctgTransId", "acctgTransEntrySeqId",
                    "glAccountId", "debitCreditFlag", "amount")); } }
        output.put("assets", assets); output.put("details", details); output.put("transactions", books); output.put("entries", entries);
        output.put("order", fields(ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", order).useCache(false).one(),
            "orderId", "statusId", "currencyUomId", "grandTotal"));
        output.put("billings", rows(ec, "mantle.order.OrderItemBilling", "orderId", order,
            "orderItemBillingId", "orderItemBillingId", "orderId", "orderItemSeqId", "invoiceId", "invoiceItemSeqId",
            "assetReceiptId", "shipmentId", "quantity", "amount"));
        List<Map<String, Object>> invoices = new ArrayList<>(), invoiceItems = new ArrayList<>(),
            invoicePayments = new ArrayList<>(), invoiceTransactions = new ArrayList<>(), invoiceEntries = new ArrayList<>();
        // A sorted set removes duplicate invoice ids and keeps a stable order. Five billings on
        // one invoice give one invoice entry.
        TreeSet<String> invoiceIds = new TreeSet<>();
        for (Map<String, Object> billing : maps(output.get("billings"))) invoiceIds.add(text(billing.get("invoiceId")));
        for (String invoiceId : invoiceIds) {
            invoices.add(fields(ec.getEntity().find("mantle.account.invoice.Invoice").condition("invoiceId", invoiceId)
                .useCache(false).one(), "invoiceId", "invoiceTypeEnumId", "statusId", "fromPartyId", "toPartyId",
                "invoiceDate", "currencyUomId", "invoiceTotal"));
            invoiceItems.addAll(rows(ec, "mantle.account.invoice.InvoiceItem", "invoiceId", invoiceId,
                "invoiceItemSeqId", "invoiceId", "invoiceItemSeqId", "itemTypeEnumId", "productId",
                "quantity", "amount"));
            invoicePayments.addAll(rows(ec, "mantle.account.payment.PaymentApplication", "invoiceId", invoiceId,
                "paymentApplicationId", "paymentApplicationId", "invoiceId", "paymentId", "amountApplied"));
            for (Map<String, Object> book : rows(ec, "mantle.ledger.transaction.AcctgTrans", "invoiceId",
                    invoiceId, "acctgTransId", "acctgTransId", "invoiceId", "organizationPartyId",
                    "acctgTransTypeEnumId", "transactionDate", "isPosted")) {
                invoiceTransactions.add(book);
                invoiceEntries.addAll(rows(ec, "mantle.ledger.transaction.AcctgTransEntry", "acctgTransId",
                    book.get("acctgTransId"), "acctgTransEntrySeqId", "acctgTransId", "acctgTransEntrySeqId",
                    "glAccountId", "debitCreditFlag", "amount")); } }
        output.put("invoices", invoices); output.put("invoiceItems", invoiceItems);
        output.put("invoicePaymentApplications", invoicePayments);
        output.put("invoiceTransactions", invoiceTransactions); output.put("invoiceEntries", invoiceEntries);
        return output;
    }
    /**
     * Checks the fixed expected outcome of receiving the four lines: shipment delivered, four
     * receipts and assets, all sources fully received, and no rejections by another receiver. It
     * also checks four posted receipt transactions with eight entries and one incoming invoice
     * with five items, no payment applications and no invoice accounting.
     */
    private static void verifyReceived(Map<String, Object> actual, String actor, List<Map<String, Object>> expectedLines) {
        Map<String, Object> logistics = map(actual.get("shipmentSource"));
        require("ShipDelivered".equals(map(logistics.get("shipment")).get("statusId")), "运单未送达。");
        require(maps(actual.get("receipts")).size() == 4 && maps(actual.get("assets")).size() == 4, "必须形成四笔收货及四项独立资产。");
        for (Map<String, Object> source : maps(logistics.get("sources")))
            require("SisReceived".equals(source.get("statusId")) && decimal(source.get("quantityNotHandled")).signum() == 0, "来源未全部接收。");
        for (Map<String, Object> receipt : maps(actual.get("receipts")))
            require(actor.equals(receipt.get("receivedByUserId")) && decimal(receipt.get("quantityRejected")).signum() == 0, "收货人或拒收数量不符。");
        require(maps(actual.get("transactions")).size() == 4 && maps(actual.get("entries")).size() == 8,
            "收货必须产生四笔、八条已过账原生凭证分录。");
        for (Map<String, Object> receipt : maps(actual.get("receipts"))) {
            List<Map<String, Object>> books = maps(actual.get("transactions")).stream()
                .filter(book -> receipt.get("assetReceiptId").equals(book.get("assetReceiptId"))).toList();
            require(books.size() == 1, "每笔收货必须唯一关联会计凭证。");
            // Only the equipment product counts as serialized. It selects the asset receipt type
            // and accounts, while the other products use inventory receipt accounts.
            Map<String, Object> book = books.get(0); boolean serial = "MB74_EQUIP_ONE".equals(receipt.get("productId"));
            require("MB74_ORG_RETAIL".equals(book.get("organizationPartyId")) && "Y".equals(book.get("isPosted"))
                && (serial ? "AttAssetReceipt" : "AttInventoryReceipt").equals(book.get("acctgTransTypeEnumId"))
                && receipt.get("receivedDate").equals(book.get("transactionDate")), "收货凭证归属、类型或业务日期不符。");
            List<Map<String, Object>> entries = maps(actual.get("entries")).stream()
                .filter(entry -> book.get("acctgTransId").equals(entry.get("acctgTransId"))).toList();
            // Each transaction needs one debit and one credit of the same amount: 10000 per
            // equipment unit, 3200 for the stock product and 450 for the unit product.
            String amount = serial ? "10000" : "MB74_STOCK_ONE".equals(receipt.get("productId")) ? "3200" : "450";
            require(entries.size() == 2 && entries.stream().anyMatch(entry -> "D".equals(entry.get("debitCreditFlag"))
                && (serial ? "131100000" : "141300000").equals(entry.get("glAccountId")) && decimal(entry.get("amount")).compareTo(new BigDecimal(amount)) == 0)
                && entries.stream().anyMatch(entry -> "C".equals(entry.get("debitCreditFlag"))
                && (serial ? "139100000" : "149300000").equals(entry.get("glAccountId")) && decimal(entry.get("amount")).compareTo(new BigDecimal(amount)) == 0),
                "收货会计科目或借贷金额不符。"); }
        require(maps(actual.get("invoices")).size() == 1 && maps(actual.get("invoiceItems")).size() == 5
            && maps(actual.get("billings")).size() == 5
            && maps(actual.get("invoicePaymentApplications")).isEmpty()
            && maps(actual.get("invoiceTransactions")).isEmpty(),
            "收货须唯一形成五行待处理采购发票且不审批、不付款。");
        // The invoice total must equal 23795, and the invoice date must equal the first receipt's
        // received date.
        Map<String, Object> invoice = maps(actual.get("invoices")).get(0);
        require("InvoiceIncoming".equals(invoice.get("statusId"))
            && "MB74_SUPPLIER".equals(invoice.get("fromPartyId"))
            && "MB74_ORG_RETAIL".equals(invoice.get("toPartyId"))
            && "USD".equals(invoice.get("currencyUomId"))
            && decimal(invoice.get("invoiceTotal")).compareTo(new BigDecimal("23795")) == 0
            && invoice.get("invoiceDate").equals(
                maps(actual.get("receipts")).get(0).get("receivedDate")),
            "采购发票状态、金额或日期不符。");
        // Each expected line must match exactly one asset, by product and, for serialized lines,
        // by serial number.
        for (Map<String, Object> line : expectedLines) {
            List<Map<String, Object>> matches = maps(actual.get("assets")).stream().filter(
                    row -> line.get("productId").equals(row.get("productId"))
                    && (!line.containsKey("serialNumber") || line.get("serialNumber").equals(row.get("serialNumber")))).toList();
            require(matches.size() == 1, "收货资产不唯一。");
            Map<String, Object> asset = matches.get(0);
            require(actual.get("orderId").equals(asset.get("acquireOrderId")), "资产原采购关联不符。");
            require("MB74_WAREHOUSE".equals(asset.get("facilityId")) && line.get("expectedEndOfLife").equals(asset.get("expectedEndOfLife")), "资产库位或寿命不符。");
            // Serialized assets must have no quantity, salvage of 1500, the line's depreciation
            // type and an acquire cost of 10000.
            if (line.containsKey("serialNumber")) {
                require("N".equals(asset.get("hasQuantity"))
                    && decimal(asset.get("salvageValue")).compareTo(new BigDecimal("1500")) == 0
                    && line.get("depreciationTypeEnumId").equals(asset.get("depreciationTypeEnumId"))
                    && decimal(asset.get("acquireCost")).compareTo(new BigDecimal("10000")) == 0,
                    "独立设备成本或折旧参数不符。");
            }
            else {
                require(line.get("locationSeqId").equals(asset.get("locationSeqId"))
                        && decimal(line.get("quantityAccepted")).compareTo(decimal(asset.get("quantityOnHandTotal"))) == 0,
                        "商品收货数量或库位不符。");
                // The stock product must arrive available and the unit product on hold. This is
                // the split reservationAfter relies on when summing ATP and held stock.
                require(("MB74_STOCK_ONE".equals(line.get("productId")) ? "AstAvailable" : "AstOnHold").equals(asset.get("statusId")),
                        "拣货及暂存状态不符。"); } }
    }
    /**
     * At most one correlation is expected per actor and shipment. A null result means the shipment
     * has not been received by this actor.
     */
    private static EntityValue preference(ExecutionContext ec, String actor, String shipment) {
        return ec.getEntity().find(PREF).condition("userId", actor)
            .condition("shipmentId", shipment).useCache(false).one();
    }
    private static String marker(String shipment) { return "magicball.case11.receipt:" + shipment; }
    /**
     * Normalizes values for stable JSON. SQL dates become yyyy-MM-dd, checked before the wider
     * Date type they extend. Other dates and timestamps become ISO instants. Decimals lose
     * trailing zeros, so 3200.000 gives "3200" and 1.50 gives "1.5". A null entity gives an empty
     * map.
     */
    static Map<String, Object> fields(EntityValue value, String... names) {
        Map<String, Object> output = new LinkedHashMap<>();
        if (value == null) return output;
        for (String name : names) {
            Object item = value.get(name);
            output.put(name, item instanceof Date date ? date.toLocalDate().toString()
                : item instanceof java.util.Date timestamp ? timestamp.toInstant().toString()
                : item instanceof BigDecimal decimal ? decimal.stripTrailingZeros().toPlainString() : item);
        } return output;
    }
    /**
     * Queries with an explicit sort, so list order, which fingerprints depend on, does not vary
     * between reads.
     */
    private static List<Map<String, Object>> rows(ExecutionContext ec, String entity, String key, Object value,
            String orderBy, String... names) {
        List<Map<String, Object>> output = new ArrayList<>();
        for (EntityValue row : ec.getEntity().find(entity).condition(key, value).orderBy(orderBy).useCache(false).list())
            output.add(fields(row, names)); return output;
    }
    /**
     * A bare date becomes noon in Asia/Shanghai, which is 04:00 UTC the same day. Any other text
     * is parsed by the shared timestamp helper.
     */
    private static Instant businessInstant(Object value) {
        String text = text(value);
        return text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
            ? LocalDate.parse(text).atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant()
            : timestamp(text).toInstant();
    }
    /**
     * Gives "sha256:" and 64 hex digits over the key-sorted JSON. Any failure becomes
     * IllegalStateException, which context does not catch.
     */
    static String fingerprint(Object value) {
        try { return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.writeValueAsBytes(value))); }
        catch (Exception exception) { throw new IllegalStateException(exception); }
    }
    private static void require(boolean condition, String message) {
        if (!condition) throw new CommercialLedgerService.KnownFailure("PURCHASE_RECEIPT_SOURCE_MISMATCH", message);
    }
    /**
     * Any read failure, such as malformed stored JSON, becomes a source mismatch with the
     * unreadable-link message.
     */
    private static Map<String, Object> parse(String value) {
        try { return JSON.readValue(value, new TypeReference<Map<String, Object>>() {}); }
        catch (Exception exception) { throw new CommercialLedgerService.KnownFailure("PURCHASE_RECEIPT_SOURCE_MISMATCH", "原收货来源关联不可读。"); }
    }
    /**
     * A missing or non-map value gives an immutable empty map, so chained lookups return null
     * instead of throwing.
     */
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }
    /**
     * Each call gets a new context with authorization disabled. KnownFailure becomes an error map,
     * while other exceptions propagate. Authorization is restored only if this call disabled it,
     * and the context is always destroyed.
     */
    private Map<String, Object> context(Work work) {
        ExecutionContext ec = ecf.getExecutionContext(); boolean off = ec.getArtifactExecution().disableAuthz();
        try { return work.run(ec); } catch (CommercialLedgerService.KnownFailure exception)
        { return CommercialLedgerService.error(exception.code, exception.getMessage()); }
        finally { if (!off) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }
    private interface Work { Map<String, Object> run(ExecutionContext ec); }
}
