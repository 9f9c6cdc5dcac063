/*
 * Dispatches a purchase shipment that an earlier verified inbound-shipment command created, moving
 * it from ShipInput to ShipShipped through the native ship service. The dispatch is recorded as a
 * preference row keyed by actor and shipment. A caller first runs preview, which resolves and
 * checks the source read-only and returns a fingerprinted recipe. The caller then passes that
 * recipe and fingerprint back to apply, which locks the shipment header, repeats the checks and
 * stops if anything drifted. The marker row is the shared state: apply replays from it, reconcile
 * and readNativeSource read it, and verifyDownstream checks a source against it.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/** Case 10 original supplier-to-buyer shipment dispatch. This service never moves goods or touches cash. */
public class SupplierShipmentService implements GovernedSupplierShipmentService.LedgerGateway {
    public static final String CAPABILITY = "procurement.supplier-shipment-governed";
    public static final String PERMISSION = "SUPPLIER_SHIPMENT_SHIP";
    /**
     * Shipment header entity; original reads it for update when asked, which is how apply locks
     * the shipment before checking the marker.
     */
    public static final String HEADER = "mantle.shipment.Shipment";
    /**
     * Entity holding the dispatch marker rows; each row is found by userId plus the marker key,
     * and its preferenceValue is the JSON link that apply writes.
     */
    private static final String PREFERENCE = "cyrono.security.UserPreference";
    /**
     * Sorting map keys makes write and fingerprint depend only on map contents, so equal maps
     * built in different insertion orders hash alike; list order still counts.
     */
    private static final ObjectMapper JSON = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private final ExecutionContextFactory ecf;
    /**
     * Wraps only apply's work; every other public entry point runs through context instead.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public SupplierShipmentService(ExecutionContextFactory ecf) {
        // The runner and context both obtain execution contexts from this same factory.
        this.ecf = ecf;
        runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    /**
     * The boolean is wrapped in a map because context only runs Work that returns one; if a
     * KnownFailure escapes, context returns an error map without "allowed", so the identity test
     * against Boolean.TRUE yields false.
     */
    @Override
    public boolean authorized(String actor, String organizationPartyId, boolean repair) {
        return context(ec -> Map.of("allowed", allowed(ec, actor, organizationPartyId))).get("allowed") == Boolean.TRUE;
    }

    private boolean allowed(ExecutionContext ec, String actor, String organizationPartyId) {
        // All five conditions must hold, and the && chain stops at the first failure, so any
        // organization other than the fixed retail party is refused before any permission lookup.
        return "MB74_ORG_RETAIL".equals(organizationPartyId)
                && CommercialLedgerService.authorized(ec, actor, organizationPartyId, true)
                && SuiteAccountAuthorization.hasPermission(ec, actor, PERMISSION, false)
                && SuiteAccountAuthorization.hasPermission(ec, actor, "INBOUND_SHIPMENT_CREATE", false)
                && SuiteAccountAuthorization.hasPermission(ec, actor, "PURCHASE_ORDER_APPROVE", false);
    }

    @Override
    public Map<String, Object> preview(String actor, Map<String, Object> input) {
        // preflight runs with update false here, so no row is locked and nothing is written; an
        // actor who is not allowed gets the denied map rather than an exception.
        return context(ec -> {
            if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId"))))
                return CommercialLedgerService.denied();
            return preflight(ec, actor, input, false);
        });
    }

    /**
     * Resolves the 09 command named by inboundShipmentCommandId into the shipment it created,
     * checking that its transaction belongs to this actor and instance and that the correlation
     * still points at the command's native record. With update true the header row is read for
     * update; apart from that, the header is only tested for existence. Returns the live native
     * source, the 09 receipt's after-state, the ids and the plan's projectId.
     */
    private Map<String, Object> original(ExecutionContext ec, String actor, Map<String, Object> input, boolean update) {
        String command = CommercialLedgerService.text(input.get("inboundShipmentCommandId"));
        EntityValue cmd = ec.getEntity().find("magicball.scene.SceneCommand")
                .condition("sceneCommandId", command).useCache(false).one();
        require(cmd != null && "procurement.create-inbound-shipment".equals(cmd.get("commandType"))
                && "VERIFIED".equals(cmd.get("commandState")), "原09运单命令必须已经核验。");
        EntityValue tx = ec.getEntity().find("magicball.scene.SceneTransaction")
                .condition("sceneTransactionId", cmd.get("sceneTransactionId")).useCache(false).one();
        String tenant;
        // An unreadable instance identity becomes a capability denial, so callers receive a
        // KnownFailure rather than an IOException.
        try { tenant = SuiteInstanceIdentity.executionScope(SuiteInstanceIdentity.loadOrCreate(Path.of(ecf.getRuntimePath()))); }
        catch (IOException failure) { throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "原演示实例身份不可读。"); }
        if (tx == null || !actor.equals(CommercialLedgerService.text(tx.get("applicationPrincipalId")))
                || !tenant.equals(CommercialLedgerService.text(tx.get("tenantId"))))
            throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "原09不属于当前实例及经办人。");
        Map<String, Object> link = InboundShipmentService.correlation(ec, actor, command);
        require(!link.isEmpty() && CommercialLedgerService.text(cmd.get("nativeRecordId")).equals(link.get("shipmentId")), "原09运单关联缺失或不一致。");
        String id = CommercialLedgerService.text(link.get("shipmentId")), order = CommercialLedgerService.text(link.get("orderId"));
        EntityValue header = ec.getEntity().find(HEADER).condition("shipmentId", id).useCache(false).forUpdate(update).one();
        require(header != null, "原运单不存在。");
        Map<String, Object> source = InboundShipmentService.nativeSource(ec, id, order);
        // The 09 receipt's "after" section is the reference snapshot that preflight and reconcile
        // compare the live source against; if it is missing or not a map it becomes empty and is
        // rejected below.
        Map<String, Object> historical = map(parse(CommercialLedgerService.text(cmd.get("receiptJson"))).get("after"));
        require(!historical.isEmpty(), "原09历史来源回执缺失。");
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("source", source); result.put("original09", historical); result.put("shipmentId", id); result.put("orderId", order);
        result.put("inboundShipmentCommandId", command); result.put("sourceProjectId", parse(CommercialLedgerService.text(tx.get("planInputJson"))).get("projectId"));
        return result;
    }

    /**
     * Adds the dispatch-specific checks on top of original and builds the preview body.
     * configurationFingerprint is computed after actualStartDate is put into the recipe, so
     * previewing with a different transaction date yields a different fingerprint, and apply
     * rejects a recipe previewed for another date.
     */
    private Map<String, Object> preflight(ExecutionContext ec, String actor, Map<String, Object> input, boolean update) {
        Map<String, Object> recipe = original(ec, actor, input, update), source = map(recipe.get("source")), header = map(source.get("shipment"));
        require("ShipInput".equals(header.get("statusId")) && "ShpTpPurchase".equals(header.get("shipmentTypeEnumId"))
                && "MB74_SUPPLIER".equals(header.get("fromPartyId"))
                && "MB74_ORG_RETAIL".equals(header.get("toPartyId")),
                "原运单须为同供收方的输入状态采购运单；如已发货请恢复原命令。");
        // Equal fingerprints mean the live native source still matches what the 09 command
        // recorded, apart from key order.
        require(fingerprint(source).equals(fingerprint(recipe.get("original09"))), "原运单商品、来源、路线或状态已偏离09历史回执。");
        // An existing marker means this shipment was already dispatched; preview refuses here,
        // while apply detects the marker earlier and replays instead.
        require(preference(ec, actor, marker(CommercialLedgerService.text(recipe.get("shipmentId")))) == null, "原运单已有发货关联，请恢复原命令。");
        Instant date = businessInstant(input.get("transactionDate"));
        // entryDate is read with Instant.parse, so it must be an ISO-8601 instant; a dispatch
        // dated exactly at the entry instant passes.
        require(!date.isBefore(Instant.parse(CommercialLedgerService.text(header.get("entryDate")))), "发货日期不能早于原运单建立日期。");
        recipe.put("actualStartDate", date.toString());
        LinkedHashMap<String, Object> normalized = new LinkedHashMap<>(GovernedSupplierShipmentService.normalizedInput(input));
        // The raw date is replaced by the resolved instant string, the same value recorded as
        // actualStartDate.
        normalized.put("transactionDate", date.toString());
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("normalizedInput", normalized); result.put("approvedRecipe", recipe); result.put("configurationFingerprint", fingerprint(recipe));
        result.put("sourceProjectId", recipe.get("sourceProjectId")); result.put("shipmentId", recipe.get("shipmentId")); result.put("orderId", recipe.get("orderId"));
        result.put("before", source); result.put("shipmentItems", source.get("items")); result.put("expectedStatusId", "ShipInput");
        result.put("targetStatusId", "ShipShipped"); result.put("actualStartDate", date.toString());
        result.put("nativeServiceRef", "mantle.shipment.ShipmentServices.ship#Shipment"); result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        return result;
    }

    @Override
    public Map<String, Object> apply(String actor, String command, Map<String, Object> input) {
        // The steps run in order: permission, locking read in original, marker check, preflight,
        // guarded native call, transition check, and finally the marker write. Each check must
        // pass before the native call is made.
        return runner.execute(actor, () -> {
            // off records whether authorization was already disabled; finally re-enables it only
            // when it was not. Unlike context, this path does not destroy the execution context.
            ExecutionContext ec = ecf.getExecutionContext(); boolean off = ec.getArtifactExecution().disableAuthz();
            try {
                if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))) throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "发货经办权限或组织已变化。");
                Map<String, Object> resolved = original(ec, actor, input, true);
                String shipment = CommercialLedgerService.text(resolved.get("shipmentId"));
                EntityValue existing = preference(ec, actor, marker(shipment));
                // Replay: the same command gets its receipt rebuilt with reused true, while a
                // marker left by another command fails.
                if (existing != null) { Map<String, Object> link = parse(existing.getString("preferenceValue")); require(command.equals(link.get("sceneCommandId")), "原运单已由另一个命令发货。"); return receipt(ec, actor, command, input, link, true); }
                // update is false here because the header row was already read for update just
                // above.
                Map<String, Object> current = preflight(ec, actor, input, false);
                // The caller must send back both fields returned by preview; a changed shipment,
                // source, date or recipe alters at least one fingerprint.
                if (!Objects.equals(input.get("configurationFingerprint"), current.get("configurationFingerprint"))
                        || !fingerprint(input.get("approvedRecipe")).equals(fingerprint(current.get("approvedRecipe"))))
                    throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE", "预览后原运单发生变化，请重新核对。");
                Map<String, Object> before = map(current.get("before"));
                // Row counts of the accounting, payment, receipt, issuance and asset entities are
                // taken before the native call and again after the hook; the two maps must be
                // equal.
                Map<String, Long> guards = effectCounts(ec);
                PurchaseOrderService.call(ec, "mantle.shipment.ShipmentServices.ship#Shipment", Map.of("shipmentId", shipment,
                        "actualStartDate", Timestamp.from(businessInstant(input.get("transactionDate")))));
                afterNativeDispatch(ec, shipment);
                require(guards.equals(effectCounts(ec)), "记录供应商发货不能产生会计、付款、收货或出库。");
                Map<String, Object> after = InboundShipmentService.nativeSource(ec, shipment, CommercialLedgerService.text(resolved.get("orderId")));
                // The re-read source may differ from the pre-dispatch state only in status and in
                // the single route's actualStartDate, which must equal the resolved transaction
                // instant.
                verifyTransition(before, after, businessInstant(input.get("transactionDate")).toString());
                LinkedHashMap<String, Object> link = new LinkedHashMap<>();
                link.put("sceneCommandId", command); link.put("inboundShipmentCommandId", input.get("inboundShipmentCommandId"));
                link.put("shipmentId", shipment); link.put("orderId", resolved.get("orderId")); link.put("before", before); link.put("after", after);
                // The marker stores before and after, so later replays, reconciles and downstream
                // checks can verify against them; because it is keyed by actor, lookups under
                // another actor do not find it.
                ec.getEntity().makeValue(PREFERENCE).setAll(Map.of("userId", actor, "preferenceKey", marker(shipment),
                        "preferenceValue", JSON.writeValueAsString(link))).create();
                return receipt(ec, actor, command, input, link, false);
            } finally { if (!off) ec.getArtifactExecution().enableAuthz(); }
        });
    }

    /**
     * Empty hook for subclasses; it runs after the native ship call but before the effect counts
     * are taken again, so anything it creates in the guarded entities fails the dispatch.
     */
    protected void afterNativeDispatch(ExecutionContext ec, String shipment) { }

    @Override
    public Map<String, Object> reconcile(String actor, String command, Map<String, Object> input) {
        // Without a marker, reconcile reports noEffect only when the live source still equals the
        // 09 snapshot; if the source changed and there is no marker, it fails. With a marker owned
        // by this command, it rebuilds the receipt with reused true. The organization is fixed to
        // the retail party rather than read from input.
        return context(ec -> {
            if (!allowed(ec, actor, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
            Map<String, Object> original = original(ec, actor, input, false);
            EntityValue row = preference(ec, actor, marker(CommercialLedgerService.text(original.get("shipmentId"))));
            if (row == null) { require(fingerprint(original.get("source")).equals(fingerprint(original.get("original09"))), "没有本命令关联且原运单已变化，不能推断无影响或重放。"); return Map.of("noEffect", true); }
            Map<String, Object> link = parse(row.getString("preferenceValue")); require(command.equals(link.get("sceneCommandId")), "该运单由其他发货命令处理。");
            return receipt(ec, actor, command, input, link, true);
        });
    }

    /** Reads the verified dispatched source of a committed shipment command, preferring the live source once a downstream receipt is verified. */
    public Map<String, Object> readNativeSource(String actor, String command) {
        return context(ec -> {
            if (!allowed(ec, actor, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
            // The dispatch input is recovered from the ship command's stored commandInputJson, so
            // the transaction date and 09 id checked in receipt are the ones that command was
            // submitted with.
            EntityValue cmd = ec.getEntity().find("magicball.scene.SceneCommand")
                    .condition("sceneCommandId", command).useCache(false).one();
            require(cmd != null && "procurement.ship-supplier-shipment".equals(cmd.get("commandType")), "原10发货命令不存在。");
            Map<String, Object> input = parse(CommercialLedgerService.text(cmd.get("commandInputJson")));
            Map<String, Object> resolved = original(ec, actor, input, false);
            EntityValue tx = ec.getEntity().find("magicball.scene.SceneTransaction")
                    .condition("sceneTransactionId", cmd.get("sceneTransactionId")).one();
            if (tx == null || !actor.equals(CommercialLedgerService.text(tx.get("applicationPrincipalId")))) return CommercialLedgerService.denied();
            EntityValue row = preference(ec, actor, marker(CommercialLedgerService.text(resolved.get("shipmentId"))));
            require(row != null, "发货关联尚未提交。");
            Map<String, Object> link = parse(row.getString("preferenceValue"));
            require(command.equals(link.get("sceneCommandId")), "发货命令关联不符。");
            Map<String, Object> verified = receipt(ec, actor, command, input, link, true);
            return map(verified.getOrDefault("currentSource", verified.get("after")));
        });
    }

    /**
     * Builds the verified receipt from a marker link. If a verified purchase receipt names this
     * command and its recorded shipmentSource equals the link's after-state, the shipment may have
     * moved on since dispatch. In that case the recorded after-state stands in for the dispatched
     * source and the live source is reported as currentSource. Otherwise the live source itself
     * must still equal the recorded after-state.
     */
    private Map<String, Object> receipt(ExecutionContext ec, String actor, String command, Map<String, Object> input,
                                        Map<String, Object> link, boolean reused) {
        Map<String, Object> live = InboundShipmentService.nativeSource(ec, CommercialLedgerService.text(link.get("shipmentId")), CommercialLedgerService.text(link.get("orderId")));
        require(command.equals(link.get("sceneCommandId")) && input.get("inboundShipmentCommandId").equals(link.get("inboundShipmentCommandId")), "原发货关联身份不符。");
        Map<String, Object> received = PurchaseReceiptService.verifiedLink(ec, actor, CommercialLedgerService.text(link.get("shipmentId")));
        boolean downstream = !received.isEmpty() && command.equals(received.get("supplierShipmentCommandId"))
                && fingerprint(map(received.get("before")).get("shipmentSource")).equals(fingerprint(link.get("after")));
        // In the downstream case the fingerprint check below compares the recorded after-state
        // with itself, so only the transition check constrains it.
        Map<String, Object> dispatched = downstream ? map(link.get("after")) : live;
        // transactionDate comes from the caller's input, so a date other than the one dispatched
        // makes the route check fail.
        verifyTransition(map(link.get("before")), dispatched, businessInstant(input.get("transactionDate")).toString());
        require(fingerprint(dispatched).equals(fingerprint(link.get("after"))), "原发货来源已变化，必须核对后续场景。");
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", "magicball.supplier-shipment-receipt/v1"); result.put("operationId", "procurement.ship-supplier-shipment");
        result.put("sceneCommandId", command);
        for (String key : List.of("shipmentId", "orderId", "inboundShipmentCommandId", "before")) result.put(key, link.get(key));
        result.put("organizationPartyId", "MB74_ORG_RETAIL"); result.put("after", dispatched);
        if (downstream) { result.put("currentSource", live); result.put("downstreamReceiptVerified", true); }
        result.put("readBackVerified", true); result.put("reused", reused);
        return result;
    }

    /** Checks that a source matches the after-state recorded by a verified shipment command linked to the given 09 command. */
    static boolean verifyDownstream(ExecutionContext ec, String actor, String original09, Map<String, Object> source) {
        // Returns false instead of throwing when there is no marker, the marker names a different
        // 09 command, the source differs from the recorded after-state, or the ship command is
        // absent or not VERIFIED. The marker is looked up under the given actor.
        EntityValue row = preference(ec, actor, marker(CommercialLedgerService.text(map(source.get("shipment")).get("shipmentId"))));
        if (row == null) return false;
        Map<String, Object> link = parse(row.getString("preferenceValue"));
        if (!original09.equals(link.get("inboundShipmentCommandId")) || !fingerprint(source).equals(fingerprint(link.get("after")))) return false;
        EntityValue cmd = ec.getEntity().find("magicball.scene.SceneCommand")
                .condition("sceneCommandId", link.get("sceneCommandId")).useCache(false).one();
        return cmd != null && "procurement.ship-supplier-shipment".equals(cmd.get("commandType"))
                && "VERIFIED".equals(cmd.get("commandState"));
    }

    /**
     * Requires that the dispatch changed only status and the route start date. after is
     * deep-copied through a JSON round trip, so resetting status to ShipInput and clearing the
     * route date leave the caller's map untouched. The copy must then fingerprint the same as
     * before. The status check runs first and ensures the shipment map exists, since map() would
     * return an immutable empty map that rejects put.
     */
    private static void verifyTransition(Map<String, Object> before, Map<String, Object> after, String actualStart) {
        require("ShipInput".equals(map(before.get("shipment")).get("statusId")) && "ShipShipped".equals(map(after.get("shipment")).get("statusId")), "发货状态转换不符。");
        Map<String, Object> normalized = parse(write(after)); map(normalized.get("shipment")).put("statusId", "ShipInput");
        List<Map<String, Object>> routes = CommercialLedgerService.maps(normalized.get("routes"));
        // Exactly one route is accepted, and its actualStartDate must equal the given instant
        // string, such as the ISO form that businessInstant produces.
        require(routes.size() == 1 && actualStart.equals(routes.get(0).get("actualStartDate")), "原生路线实际发出日期不符。");
        routes.get(0).put("actualStartDate", null);
        require(fingerprint(normalized).equals(fingerprint(before)), "除原运单状态和首段实际发出日期外，来源数据不得变化。");
    }

    /**
     * Counts only the rows in each entity; the caller compares the whole before and after maps
     * with equals.
     */
    private static Map<String, Long> effectCounts(ExecutionContext ec) {
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        for (String entity : List.of("mantle.ledger.transaction.AcctgTrans", "mantle.ledger.transaction.AcctgTransEntry",
                "mantle.account.payment.Payment", "mantle.product.receipt.AssetReceipt", "mantle.product.issuance.AssetIssuance",
                "mantle.product.asset.Asset", "mantle.product.asset.AssetDetail")) out.put(entity, ec.getEntity().find(entity).count());
        return out;
    }

    private static EntityValue preference(ExecutionContext ec, String actor, String key) {
        return ec.getEntity().find(PREFERENCE).condition("userId", actor).condition("preferenceKey", key).useCache(false).one();
    }
    /**
     * For example, shipment S1 gives the key magicball.case10.shipment:S1, so there is one marker
     * per shipment for each actor.
     */
    private static String marker(String shipment) { return "magicball.case10.shipment:" + shipment; }
    /**
     * A bare yyyy-MM-dd string is read as noon in Asia/Shanghai; at that zone's present UTC+8
     * offset that is 04:00Z on the same day. Any other text is passed to
     * CommercialLedgerService.timestamp.
     */
    private static Instant businessInstant(Object raw) {
        String date = CommercialLedgerService.text(raw);
        return date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant()
                : CommercialLedgerService.timestamp(date).toInstant();
    }
    private static String write(Object value) { try { return JSON.writeValueAsString(value); } catch (Exception failure) { throw new IllegalStateException(failure); } }
    /**
     * The result is "sha256:" followed by 64 lowercase hex digits of the digest of the key-sorted
     * JSON in UTF-8.
     */
    private static String fingerprint(Object value) { try { return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(write(value).getBytes(StandardCharsets.UTF_8))); } catch (Exception failure) { throw new IllegalStateException(failure); } }
    /**
     * Every failed check shares this one failure code; only the message tells them apart.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new CommercialLedgerService.KnownFailure("SUPPLIER_SHIPMENT_SOURCE_MISMATCH", message); }
    /**
     * Any read failure, including JSON that is not an object, becomes a KnownFailure with the
     * shared mismatch code.
     */
    private static Map<String, Object> parse(String raw) { try { return JSON.readValue(raw, new TypeReference<Map<String, Object>>() { }); } catch (Exception failure) { throw new CommercialLedgerService.KnownFailure("SUPPLIER_SHIPMENT_SOURCE_MISMATCH", "原命令来源JSON不可读。"); } }
    /**
     * Values that are not maps, null included, become an immutable empty map, so later gets return
     * null and puts throw.
     */
    private static Map<String, Object> map(Object value) { return value instanceof Map ? (Map<String, Object>) value : Map.of(); }
    private interface Work { Map<String, Object> run(ExecutionContext ec); }
    /**
     * authorized, preview, reconcile and readNativeSource all run here. Authorization is disabled
     * for the work and re-enabled only if it was on before, a KnownFailure becomes an error map
     * instead of propagating, and the context is destroyed afterwards in every case.
     */
    private Map<String, Object> context(Work work) {
        ExecutionContext ec = ecf.getExecutionContext(); boolean off = ec.getArtifactExecution().disableAuthz();
        try { return work.run(ec); } catch (CommercialLedgerService.KnownFailure failure) { return CommercialLedgerService.error(failure.code, failure.getMessage()); }
        finally { if (!off) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }
}
