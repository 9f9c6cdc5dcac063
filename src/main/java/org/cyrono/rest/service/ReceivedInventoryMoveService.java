/*
 * Moves one verified purchase-receipt inventory asset from a receiving location to a pick location
 * in the same facility, and records a correlation row holding before and after snapshots.
 * preview() runs the read-only preflight checks and returns an approved recipe with its SHA-256
 * fingerprint. apply() locks the asset, reruns preflight, requires the caller's fingerprint to
 * match, calls the native product move service, verifies the read-back and writes the correlation
 * row. reconcile() and readNativeSource() replay a stored snapshot through receipt(), which
 * re-reads live state. matchesContinuation() and equalExceptOneMove() let other snapshots accept
 * exactly the status and location change that a valid correlation row records.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/**
 * Implements the gateway used by the governed move service; every public entry point obtains its
 * own execution context and checks allowed() before touching data.
 */
public class ReceivedInventoryMoveService implements GovernedReceivedInventoryMoveService.LedgerGateway {
    /**
     * Compared with the stored command's capabilityId in validLink(), so only commands issued
     * under this capability can back a correlation row.
     */
    public static final String CAPABILITY = "inventory.received-inventory-move-governed";
    public static final String PERMISSION = "RECEIVED_INVENTORY_MOVE";
    public static final String HEADER = "mantle.product.asset.Asset";
    /**
     * Correlation entity looked up by assetId with one(); preflight rejects a move when a row
     * already exists for the asset, and apply() treats an existing row as a replay.
     */
    public static final String LINK = "magicball.scene.ReceivedInventoryMoveCorrelation";
    /**
     * Scene command and transaction entities, read to check that a command exists, has the right
     * type and state, and that its transaction belongs to the actor.
     */
    private static final String CMD = "magicball.scene.SceneCommand", TX = "magicball.scene.SceneTransaction";
    /**
     * Map keys are serialized in sorted order so that fingerprint() depends only on content, not
     * on insertion order. The preview recipe, the stored snapshots and the reparsed JSON must hash
     * identically for the fingerprint checks to hold, so decimals are read back as BigDecimal in
     * the text form they were written with. List order still counts.
     */
    private static final ObjectMapper JSON = new ObjectMapper().configure(
            SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    /**
     * Source of execution contexts; context() and apply() each take one from it.
     */
    private final ExecutionContextFactory ecf;
    /**
     * Runs apply() as the acting application principal.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public ReceivedInventoryMoveService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
        this.runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    /**
     * All four checks must pass: fixed organization, ledger authorization at write level, and both
     * permissions; the organization test runs first, so other organizations are refused without
     * any lookup.
     */
    private static boolean allowed(ExecutionContext ec, String actor, String org) {
        return "MB74_ORG_RETAIL".equals(org)
                && CommercialLedgerService.authorized(ec, actor, org, true)
                && SuiteAccountAuthorization.hasPermission(ec, actor, PERMISSION, false)
                && SuiteAccountAuthorization.hasPermission(ec, actor, "PURCHASE_SHIPMENT_RECEIVE", false);
    }

    /**
     * allowed() always passes true for write, so the write argument here does not change the
     * result.
     */
    @Override
    public boolean authorized(String actor, String org, boolean write) {
        // The boolean is wrapped in a map because context() only accepts map-returning work; if a
        // KnownFailure occurs, the error map has no "allowed" key and the result is false.
        return Boolean.TRUE.equals(context(ec -> Map.of("allowed", allowed(ec, actor, org))).get("allowed"));
    }

    /**
     * Read-only: preflight runs without row locks and the result reports
     * commercialMutationPerformed as false.
     */
    @Override
    public Map<String, Object> preview(String actor, Map<String, Object> input) {
        return context(ec -> allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))
                ? preflight(ec, actor, input, false) : CommercialLedgerService.denied());
    }

    /**
     * Chain of require() checks; the first failing one throws KnownFailure RECEIVED_MOVE_INVALID
     * with its message. With lock true, the asset row is read for update, which apply() relies on.
     */
    private static Map<String, Object> preflight(ExecutionContext ec, String actor, Map<String, Object> input, boolean lock) {
        // The referenced original command must be a verified purchase-shipment receive command.
        EntityValue command = ec.getEntity().find(CMD).condition("sceneCommandId", input.get("purchaseReceiptCommandId"))
                .useCache(false).one();
        require(command != null && "procurement.receive-purchase-shipment".equals(command.get("commandType"))
                && "VERIFIED".equals(command.get("commandState")), "请提供已核验的场景11原收货命令凭证。");
        EntityValue tx = ec.getEntity().find(TX).condition("sceneTransactionId", command.get("sceneTransactionId")).useCache(false).one();
        require(tx != null && actor.equals(tx.get("applicationPrincipalId")), "原收货不属于当前经办人。");
        // The actor's own receipt correlation supplies the shipment and order ids from its stored
        // snapshot.
        EntityValue receipt = ec.getEntity().find("magicball.scene.PurchaseReceiptCorrelation")
                .condition("sceneCommandId", input.get("purchaseReceiptCommandId")).condition("userId", actor).useCache(false).one();
        require(receipt != null, "原收货关联不存在，不得重新收货。");
        Map<String, Object> original = parse(receipt.getString("snapshotJson"));
        String shipment = CommercialLedgerService.text(original.get("shipmentId"));
        String order = CommercialLedgerService.text(original.get("orderId"));
        require(!PurchaseReceiptService.verifiedLink(ec, actor, shipment).isEmpty(), "原收货及前例来源未通过核验。");
        // forUpdate(lock) holds the asset row for the rest of apply()'s transaction; preview
        // passes false.
        EntityValue asset = ec.getEntity().find(HEADER).condition("assetId", input.get("assetId")).useCache(false).forUpdate(lock).one();
        require(asset != null, "原资产不存在。");
        String assetId = CommercialLedgerService.text(asset.get("assetId"));
        String facility = CommercialLedgerService.text(input.get("facilityId"));
        // One move per asset: an existing correlation row means the asset was already moved, so
        // the caller must recover the original command instead of issuing another.
        require(ec.getEntity().find(LINK).condition("assetId", assetId).useCache(false).one() == null,
                "此原收货资产已有移库凭证，请恢复原命令，不得再次移库。");
        // The native receipt source must list this asset exactly once, and the asset's acquisition
        // order and shipment must match the original receipt.
        Map<String, Object> source = PurchaseReceiptService.nativeSource(ec, shipment, order);
        List<Map<String, Object>> receipts = maps(source.get("receipts")).stream()
                .filter(r -> assetId.equals(r.get("assetId"))).toList();
        require(receipts.size() == 1 && order.equals(asset.get("acquireOrderId"))
                && shipment.equals(asset.get("acquireShipmentId")), "资产不属于指定原采购收货。");
        require("MB74_ORG_RETAIL".equals(asset.get("ownerPartyId")) && "MB74_WAREHOUSE".equals(facility)
                && facility.equals(asset.get("facilityId")), "只允许原组织同仓库内移库。");
        // Only quantity-tracked inventory still on hold qualifies.
        require("AstTpInventory".equals(asset.get("assetTypeEnumId")) && "Y".equals(asset.get("hasQuantity"))
                && "AstOnHold".equals(asset.get("statusId")), "仅支持待检暂存的数量型收货库存，不移动独立设备。");
        // The source location must be where the asset sits now, and the target must differ from
        // it.
        require(CommercialLedgerService.text(input.get("fromLocationSeqId")).equals(asset.get("locationSeqId"))
                && !input.get("fromLocationSeqId").equals(input.get("toLocationSeqId")), "来源库位不符或目标与来源相同。");
        // compareTo ignores scale, so "5.0" passes against an on-hand of 5, while "4" fails. The
        // whole asset must move: quantity equals on-hand, available-to-promise and the accepted
        // receipt quantity.
        BigDecimal quantity = new BigDecimal(CommercialLedgerService.text(input.get("quantity")));
        require(quantity.signum() > 0 && quantity.compareTo(decimal(asset.get("quantityOnHandTotal"))) == 0
                && quantity.compareTo(decimal(asset.get("availableToPromiseTotal"))) == 0
                && quantity.compareTo(decimal(receipts.get(0).get("quantityAccepted"))) == 0,
                "本例须完整移动原收货资产且保持数量；不允许拆分、超量或已预留的暂存资产。");
        Map<String, Object> from = location(ec, facility, CommercialLedgerService.text(input.get("fromLocationSeqId")));
        Map<String, Object> to = location(ec, facility, CommercialLedgerService.text(input.get("toLocationSeqId")));
        require("FltReceiving".equals(from.get("locationTypeEnumId")) && "FltPick".equals(to.get("locationTypeEnumId")),
                "仅允许从收货暂存位移入拣货位。");
        // The facility's pick location type must auto-set status to AstAvailable;
        // sameAssetExceptMove() later expects exactly that status after the move.
        EntityValue type = ec.getEntity().find("mantle.facility.FacilityLocationType")
                .condition("facilityId", facility).condition("locationTypeEnumId", "FltPick").useCache(false).one();
        require(type != null && "AstAvailable".equals(type.get("autoStatusId")), "目标拣货位没有原生自动可用状态配置。");
        // The native move call names a product and locations, not an asset. Requiring this asset
        // to be the only one of its product with positive on-hand at the source ensures the call
        // can only draw from it.
        EntityList candidates = ec.getEntity().find(HEADER).condition("productId", asset.get("productId"))
                .condition("facilityId", facility).condition("locationSeqId", input.get("fromLocationSeqId")).useCache(false).list();
        List<EntityValue> positive = candidates.stream()
                .filter(a -> decimal(a.get("quantityOnHandTotal")).signum() > 0).toList();
        require(positive.size() == 1 && assetId.equals(positive.get(0).get("assetId")),
                "商品移库来源不唯一；不得移动其他批次或资产。");
        // Every recipe value comes from fields() or the native source, so repeated reads of
        // unchanged data hash identically; the recipe's fingerprint is the
        // configurationFingerprint apply() expects back.
        LinkedHashMap<String, Object> recipe = new LinkedHashMap<>();
        recipe.put("asset", assetFields(asset)); recipe.put("source", source);
        recipe.put("sourceLocation", from); recipe.put("targetLocation", to);
        recipe.put("targetAutoStatusId", type.get("autoStatusId"));
        // Project and tenant are copied from the original transaction; validLink() later rechecks
        // both against that transaction.
        recipe.put("sourceProjectId", parse(CommercialLedgerService.text(tx.get("planInputJson"))).get("projectId"));
        recipe.put("sourceTenantId", tx.get("tenantId")); recipe.put("shipmentId", shipment); recipe.put("orderId", order);
        recipe.put("nativeService", "mantle.product.AssetServices.move#Product");
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("approvedRecipe", recipe); result.put("configurationFingerprint", fingerprint(recipe));
        result.put("normalizedInput", GovernedReceivedInventoryMoveService.normalizedInput(input));
        result.put("sourceProjectId", recipe.get("sourceProjectId")); result.put("sourceTenantId", recipe.get("sourceTenantId"));
        // "before" is the same recipe object, so its fingerprint equals configurationFingerprint.
        result.put("before", recipe); result.put("commercialMutationPerformed", false);
        return result;
    }

    /**
     * Runs under the approved principal with its own context; authorization is disabled and
     * re-enabled in finally only when disableAuthz() returned false.
     */
    @Override
    public Map<String, Object> apply(String actor, String id, Map<String, Object> input) {
        return runner.execute(actor, () -> {
            ExecutionContext ec = ecf.getExecutionContext();
            boolean off = ec.getArtifactExecution().disableAuthz();
            try {
                if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))) {
                    throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "没有本组织收货移库权限。");
                }
                // The asset row is locked before the correlation lookup, so concurrent applies for
                // the same asset wait for each other rather than both finding no prior row.
                EntityValue locked = ec.getEntity().find(HEADER).condition("assetId", input.get("assetId"))
                        .useCache(false).forUpdate(true).one();
                require(locked != null, "原资产不存在。");
                EntityValue prior = ec.getEntity().find(LINK).condition("assetId", input.get("assetId")).useCache(false).one();
                // Idempotent replay: the same command and actor get the stored receipt with reused
                // true; any other command is refused.
                if (prior != null) {
                    require(id.equals(prior.get("sceneCommandId")) && actor.equals(prior.get("userId")),
                            "原资产已由其他命令移库。");
                    return receipt(ec, actor, id, input, parse(prior.getString("snapshotJson")), true);
                }
                // Reruns every preflight check under the lock; a fingerprint that differs from the
                // preview means the asset, locations or receipt source changed since approval.
                Map<String, Object> current = preflight(ec, actor, input, true);
                if (!CommercialLedgerService.text(input.get("configurationFingerprint")).equals(current.get("configurationFingerprint"))) {
                    throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE",
                            "原资产、库位或收货来源已变化，请重新核对预览。");
                }
                Map<String, Object> before = map(current.get("approvedRecipe"));
                // The quantity is parsed again from input; preflight has already required it to
                // equal the whole on-hand.
                PurchaseOrderService.call(ec, "mantle.product.AssetServices.move#Product", Map.of(
                        "productId", map(before.get("asset")).get("productId"), "quantity", new BigDecimal(
                        CommercialLedgerService.text(input.get("quantity"))), "facilityId", input.get("facilityId"),
                        "locationSeqId", input.get("fromLocationSeqId"), "toLocationSeqId", input.get("toLocationSeqId")));
                // Hook between the native move and the read-back.
                afterNativeMove(ec);
                // Read-back of asset, receipt source and both locations after the move.
                Map<String, Object> after = live(ec, input, before);
                // The asset may change only its status from AstOnHold to AstAvailable and its
                // location to the target; any other field change fails.
                require(sameAssetExceptMove(map(before.get("asset")), map(after.get("asset")), CommercialLedgerService.text(input.get("toLocationSeqId"))),
                        "移库后资产身份、数量、所有者或取得来源不符。");
                // Inside the whole receipt source, only this asset's status and location may
                // change, and only to the before and after values.
                require(equalExceptOneMove(before.get("source"), after.get("source"), CommercialLedgerService.text(input.get("assetId")),
                        map(before.get("asset")), map(after.get("asset"))), "移库改变了原收货、设备、开票或会计来源。");
                // The snapshot stores the normalized input, fingerprint, before and after; later
                // replays are verified against it.
                LinkedHashMap<String, Object> link = new LinkedHashMap<>();
                link.put("sceneCommandId", id); link.put("userId", actor); link.put("input", GovernedReceivedInventoryMoveService.normalizedInput(input));
                link.put("configurationFingerprint", input.get("configurationFingerprint")); link.put("before", before); link.put("after", after);
                ec.getEntity().makeValue(LINK).setAll(Map.of("assetId", input.get("assetId"), "sceneCommandId", id,
                        "userId", actor, "snapshotJson", JSON.writeValueAsString(link))).create();
                // receipt() reads live state again and requires it to match the snapshot just
                // written.
                return receipt(ec, actor, id, input, link, false);
            } finally { if (!off) ec.getArtifactExecution().enableAuthz(); }
        });
    }

    /**
     * No-op by default; overriding code runs between the native move and the read-back check.
     */
    protected void afterNativeMove(ExecutionContext ec) {}

    /**
     * Without a correlation row, the move is reported as not performed only when preflight still
     * passes and the fingerprint is unchanged; otherwise a KnownFailure becomes an error map.
     */
    @Override
    public Map<String, Object> reconcile(String actor, String id, Map<String, Object> input) {
        return context(ec -> {
            if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))) {
                return CommercialLedgerService.denied();
            }
            EntityValue row = ec.getEntity().find(LINK).condition("assetId", input.get("assetId")).useCache(false).one();
            if (row == null) {
                Map<String, Object> current = preflight(ec, actor, input, false);
                require(CommercialLedgerService.text(input.get("configurationFingerprint"))
                        .equals(current.get("configurationFingerprint")), "没有本命令关联，且来源已变化；不得推断可以重放。");
                return Map.of("noEffect", true);
            }
            // With a row, it must belong to this command and actor before the stored receipt is
            // replayed.
            require(id.equals(row.get("sceneCommandId")) && actor.equals(row.get("userId")), "原资产由其他命令处理。");
            return receipt(ec, actor, id, input, parse(row.getString("snapshotJson")), true);
        });
    }

    /**
     * Looks up the correlation by command id and actor rather than asset, then validLink() checks
     * the command, the transaction, the fingerprints and the live state before replay.
     */
    public Map<String, Object> readNativeSource(String actor, String id) {
        return context(ec -> {
            if (!allowed(ec, actor, "MB74_ORG_RETAIL")) return CommercialLedgerService.denied();
            EntityValue row = ec.getEntity().find(LINK).condition("sceneCommandId", id).condition("userId", actor)
                    .useCache(false).one();
            require(row != null, "原移库关联不存在。");
            Map<String, Object> link = parse(row.getString("snapshotJson"));
            require(validLink(ec, actor, CommercialLedgerService.text(row.get("assetId")), link), "原移库命令及当前来源不符。");
            // The stored input is used, so replay does not depend on what the caller sends.
            return receipt(ec, actor, id, map(link.get("input")), link, true);
        });
    }

    /**
     * Shared replay check. The command id, actor and hash of the normalized input must match the
     * snapshot, and live state must match the stored after state, allowing for invoice
     * continuation.
     */
    private static Map<String, Object> receipt(ExecutionContext ec, String actor, String id,
            Map<String, Object> input, Map<String, Object> link, boolean reused) {
        require(id.equals(link.get("sceneCommandId")) && actor.equals(link.get("userId"))
                && fingerprint(GovernedReceivedInventoryMoveService.normalizedInput(input)).equals(fingerprint(link.get("input"))),
                "原移库命令或输入关联不符。");
        Map<String, Object> after = live(ec, input, map(link.get("before")));
        require(matchesInvoiceContinuation(ec, actor, link.get("after"), after), "当前移库来源已变化，请核对后续业务，不得重放。");
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // readBackVerified is only reached after both checks above pass.
        result.put("schemaVersion", "magicball.received-inventory-move/v1"); result.put("operationId", "inventory.move-received-inventory");
        result.put("sceneCommandId", id); result.put("assetId", input.get("assetId"));
        result.put("purchaseReceiptCommandId", input.get("purchaseReceiptCommandId")); result.put("orderId", map(link.get("before")).get("orderId"));
        result.put("shipmentId", map(link.get("before")).get("shipmentId")); result.put("before", link.get("before"));
        result.put("after", after); result.put("readBackVerified", true); result.put("reused", reused); return result;
    }

    /**
     * Rebuilds the same shape as the snapshot's after part. The shipment and order come from the
     * before snapshot so the same native source is read. Key order does not matter because
     * fingerprints sort map keys.
     */
    private static Map<String, Object> live(ExecutionContext ec, Map<String, Object> input, Map<String, Object> before) {
        EntityValue asset = ec.getEntity().find(HEADER).condition("assetId", input.get("assetId")).useCache(false).one();
        require(asset != null, "原资产不存在。");
        return Map.of("asset", assetFields(asset), "source", PurchaseReceiptService.nativeSource(ec,
                CommercialLedgerService.text(before.get("shipmentId")), CommercialLedgerService.text(before.get("orderId"))),
                "sourceLocation", location(ec, CommercialLedgerService.text(input.get("facilityId")), CommercialLedgerService.text(input.get("fromLocationSeqId"))),
                "targetLocation", location(ec, CommercialLedgerService.text(input.get("facilityId")), CommercialLedgerService.text(input.get("toLocationSeqId"))));
    }

    /**
     * Recursive comparison of a stored snapshot with a current one. Equal hashes end it at once.
     * Maps containing invoiceTransactions are first normalized on the actual side. A map with an
     * assetId whose status or location differs is accepted only through that asset's valid
     * correlation row. Lists compare by size and position, and differing scalars fail.
     */
    static boolean matchesContinuation(ExecutionContext ec, String actor, Object expected, Object actual) {
        if (fingerprint(expected).equals(fingerprint(actual))) return true;
        if ((expected instanceof Map<?, ?> left) && (actual instanceof Map<?, ?> right)) {
            if (left.containsKey("invoiceTransactions")) {
                right = PurchaseInvoiceApprovalService.normalizeContinuation(ec, actor, map(left), map(right));
            }
            if (!left.keySet().equals(right.keySet())) return false;
            String asset = CommercialLedgerService.text(right.get("assetId"));
            // Example: expected {assetId A, statusId AstOnHold, locationSeqId R}, actual {A,
            // AstAvailable, P}. This passes only if A's correlation row records before R/AstOnHold
            // and after P/AstAvailable.
            if (!asset.isEmpty() && (left.containsKey("statusId") || left.containsKey("locationSeqId"))
                    && (!Objects.equals(left.get("statusId"), right.get("statusId"))
                    || !Objects.equals(left.get("locationSeqId"), right.get("locationSeqId")))) {
                EntityValue row = ec.getEntity().find(LINK).condition("assetId", asset).useCache(false).one();
                if (row == null) return false;
                Map<String, Object> link = parse(row.getString("snapshotJson"));
                return validLink(ec, actor, asset, link) && equalExceptOneMove(expected, actual, asset,
                        map(map(link.get("before")).get("asset")), map(map(link.get("after")).get("asset")));
            }
            for (Object key : left.keySet()) {
                if (!matchesContinuation(ec, actor, left.get(key), right.get(key))) return false;
            }
            return true;
        }
        if ((expected instanceof List<?> lefts) && (actual instanceof List<?> rights)) {
            if (lefts.size() != rights.size()) return false;
            for (int i = 0; i < lefts.size(); i++) {
                if (!matchesContinuation(ec, actor, lefts.get(i), rights.get(i))) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks a correlation snapshot against its originating command. The command must be the move
     * type under this capability, with an approval reference and one of three states, in a
     * transaction owned by the actor for the expected application.
     */
    private static boolean validLink(ExecutionContext ec, String actor, String asset, Map<String, Object> link) {
        if (!actor.equals(link.get("userId")) || !asset.equals(map(link.get("input")).get("assetId"))) return false;
        EntityValue command = ec.getEntity().find(CMD).condition("sceneCommandId", link.get("sceneCommandId")).useCache(false).one();
        if (command == null || !"inventory.move-received-inventory".equals(command.get("commandType"))
                || !CAPABILITY.equals(command.get("capabilityId")) || CommercialLedgerService.text(command.get("approvalRef")).isEmpty()
                || !List.of("VERIFIED", "EXECUTING", "RECONCILIATION_REQUIRED").contains(CommercialLedgerService.text(command.get("commandState")))) return false;
        EntityValue tx = ec.getEntity().find(TX).condition("sceneTransactionId", command.get("sceneTransactionId")).useCache(false).one();
        if (tx == null || !actor.equals(tx.get("applicationPrincipalId")) || !"magicball-business-suite".equals(tx.get("applicationId"))) return false;
        Map<String, Object> input = parse(CommercialLedgerService.text(command.get("commandInputJson")));
        Map<String, Object> before = map(link.get("before"));
        // The command's input must hash like the stored input, carry the same fingerprint, and
        // that fingerprint must equal the hash of both the stored before and the approved recipe;
        // project and tenant must still match the transaction.
        if (!fingerprint(GovernedReceivedInventoryMoveService.normalizedInput(input)).equals(fingerprint(link.get("input")))
                || !CommercialLedgerService.text(input.get("configurationFingerprint")).equals(link.get("configurationFingerprint"))
                || !fingerprint(before).equals(input.get("configurationFingerprint"))
                || !fingerprint(input.get("approvedRecipe")).equals(fingerprint(before))
                || !Objects.equals(before.get("sourceProjectId"), parse(CommercialLedgerService.text(tx.get("planInputJson"))).get("projectId"))
                || !Objects.equals(before.get("sourceTenantId"), tx.get("tenantId"))) return false;
        // Live state must still match the stored after state; a missing asset or location raises
        // KnownFailure inside live(), which counts as invalid.
        try { return matchesInvoiceContinuation(ec, actor, link.get("after"), live(ec, input, before)); }
        catch (CommercialLedgerService.KnownFailure invalid) { return false; }
    }

    /**
     * An exact hash match suffices. Otherwise only the source subtree is normalized for invoice
     * continuation, so differences elsewhere still fail.
     */
    private static boolean matchesInvoiceContinuation(ExecutionContext ec, String actor, Object expected, Map<String, Object> actual) {
        if (fingerprint(expected).equals(fingerprint(actual))) return true;
        Map<String, Object> snapshot = map(expected);
        LinkedHashMap<String, Object> normalized = new LinkedHashMap<>(actual);
        normalized.put("source", PurchaseInvoiceApprovalService.normalizeContinuation(
                ec, actor, map(snapshot.get("source")), map(actual.get("source"))));
        return fingerprint(expected).equals(fingerprint(normalized));
    }

    /**
     * Example: before {AstOnHold, R1, qty 5}, after {AstAvailable, P1, qty 5} with target P1. The
     * after map is reset to AstOnHold and R1, and it hashes equal only if nothing else changed.
     */
    private static boolean sameAssetExceptMove(Map<String, Object> before, Map<String, Object> after, String target) {
        if (!"AstOnHold".equals(before.get("statusId")) || !"AstAvailable".equals(after.get("statusId"))
                || !target.equals(after.get("locationSeqId"))) return false;
        LinkedHashMap<String, Object> normalized = new LinkedHashMap<>(after);
        normalized.put("statusId", before.get("statusId")); normalized.put("locationSeqId", before.get("locationSeqId"));
        return fingerprint(before).equals(fingerprint(normalized));
    }

    /**
     * Within any map whose assetId equals the moved asset on both sides, statusId and
     * locationSeqId must equal before on the expected side and after on the actual side. All other
     * values must match exactly, recursively.
     */
    private static boolean equalExceptOneMove(Object expected, Object actual, String asset, Map<String, Object> before, Map<String, Object> after) {
        if (fingerprint(expected).equals(fingerprint(actual))) return true;
        if ((expected instanceof Map<?, ?> left) && (actual instanceof Map<?, ?> right)) {
            if (!left.keySet().equals(right.keySet())) return false;
            for (Object key : left.keySet()) {
                if (asset.equals(left.get("assetId")) && asset.equals(right.get("assetId"))
                        && List.of("statusId", "locationSeqId").contains(key)) {
                    if (Objects.equals(left.get(key), before.get(key)) && Objects.equals(right.get(key), after.get(key))) continue;
                    return false;
                }
                if (!equalExceptOneMove(left.get(key), right.get(key), asset, before, after)) return false;
            }
            return true;
        }
        if ((expected instanceof List<?> lefts) && (actual instanceof List<?> rights)) {
            if (lefts.size() != rights.size()) return false;
            for (int i = 0; i < lefts.size(); i++) {
                if (!equalExceptOneMove(lefts.get(i), rights.get(i), asset, before, after)) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Recomputes totals for each inventoryAfter row from the native source assets of the same
     * product. On-hand sums all of them, available-to-promise counts only AstAvailable assets, and
     * held sums on-hand of the rest. Example: available with on-hand 3 and ATP 2, plus on-hold
     * with on-hand 5, gives 8, 2 and 5.
     */
    static List<Map<String, Object>> currentInventoryAfter(Map<String, Object> continuation, Map<String, Object> nativeSource) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> old : maps(continuation.get("inventoryAfter"))) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>(old);
            BigDecimal qoh = BigDecimal.ZERO;
            BigDecimal atp = BigDecimal.ZERO;
            BigDecimal held = BigDecimal.ZERO;
            for (Map<String, Object> a : maps(nativeSource.get("assets"))) {
                if (Objects.equals(row.get("productId"), a.get("productId"))) {
                    qoh = qoh.add(decimal(a.get("quantityOnHandTotal")));
                    if ("AstAvailable".equals(a.get("statusId"))) {
                        atp = atp.add(decimal(a.get("availableToPromiseTotal")));
                    } else {
                        held = held.add(decimal(a.get("quantityOnHandTotal")));
                    }
                }
            }
            row.put("quantityOnHandTotal", qoh.toPlainString());
            row.put("availableToPromiseTotal", atp.toPlainString());
            row.put("quantityOnHold", held.toPlainString());
            result.add(row);
        }
        return result;
    }

    /**
     * A missing facility location fails the check rather than returning an empty map.
     */
    private static Map<String, Object> location(ExecutionContext ec, String facility, String location) {
        EntityValue row = ec.getEntity().find("mantle.facility.FacilityLocation").condition("facilityId", facility)
                .condition("locationSeqId", location).useCache(false).one();
        require(row != null, "目标或来源库位不存在。");
        return fields(row, "facilityId", "locationSeqId", "locationTypeEnumId");
    }
    /**
     * Only these fields enter snapshots and fingerprints; other asset fields are not compared.
     */
    private static Map<String, Object> assetFields(EntityValue row) { return fields(row, "assetId", "assetTypeEnumId", "hasQuantity",
        "productId", "ownerPartyId", "facilityId", "locationSeqId", "statusId", "quantityOnHandTotal", "availableToPromiseTotal",
        "lotId", "acquireOrderId", "acquireOrderItemSeqId", "acquireShipmentId", "acquireCost", "acquireCostUomId",
        "receivedDate", "acquiredDate"); }
    /**
     * Decimals lose trailing zeros ("5.000" becomes "5") and dates become ISO instants, so values
     * compare equal across reads and after a JSON round trip.
     */
    private static Map<String, Object> fields(EntityValue row, String... names) { LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (String key : names) { Object value = row.get(key); result.put(key, value instanceof BigDecimal n ? n.stripTrailingZeros().toPlainString() : value instanceof Date d ? d.toInstant().toString() : value); }
        return result; }
    /**
     * KnownFailure becomes an error map and the context is destroyed afterwards; other exceptions
     * propagate. Authorization is re-enabled only if it was enabled on entry.
     */
    private Map<String, Object> context(Function<ExecutionContext, Map<String, Object>> work) {
        ExecutionContext ec = ecf.getExecutionContext(); boolean off = ec.getArtifactExecution().disableAuthz();
        try { return work.apply(ec); } catch (CommercialLedgerService.KnownFailure failure) { return CommercialLedgerService.error(failure.code, failure.getMessage()); }
        finally { if (!off) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }
    private static void require(boolean condition, String message) { if (!condition) throw new CommercialLedgerService.KnownFailure("RECEIVED_MOVE_INVALID", message); }
    /**
     * A non-map value becomes an empty map, so chained lookups on absent snapshot parts yield
     * nulls instead of exceptions.
     */
    private static Map<String, Object> map(Object raw) { return raw instanceof Map ? (Map) raw : Map.of(); }
    private static List<Map<String, Object>> maps(Object raw) { return raw instanceof List ? (List) raw : List.of(); }
    /**
     * Any parse failure yields an empty map, which later checks see as missing keys.
     */
    private static Map<String, Object> parse(String raw) { try { return JSON.readValue(raw, new TypeReference<Map<String, Object>>() {}); } catch (Exception invalid) { return Map.of(); } }
    /**
     * An unparseable or absent value counts as zero.
     */
    private static BigDecimal decimal(Object raw) { try { return new BigDecimal(CommercialLedgerService.text(raw)); } catch (Exception invalid) { return BigDecimal.ZERO; } }
    /**
     * Hashes the JSON form with map keys sorted, so equal content gives equal fingerprints; a
     * serialization failure is an IllegalStateException, which context() does not convert into an
     * error map.
     */
    private static String fingerprint(Object raw) { try { return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.writeValueAsBytes(raw))); } catch (Exception e) { throw new IllegalStateException(e); } }
}
