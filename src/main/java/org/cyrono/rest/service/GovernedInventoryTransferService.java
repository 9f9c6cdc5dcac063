/*
 * Runs a governed inventory asset transfer in stages that callers drive in order. preview checks
 * the request against a live snapshot and registers a scene transaction with one proposed command.
 * approveAndExecute records a workflow approval, binds it, then calls execute, which moves stock
 * between two snapshots and records either a verified receipt or a need for reconciliation.
 * reconcile later compares live inventory with the stored receipt. Transaction and command state
 * goes through SceneTransactionService, inventory reads and the move go through a TransferGateway,
 * and public methods return maps carrying an error key, stopping at the first such map.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;

/// Governed Mantle inventory transfer. The Mantle move service performs the entity writes; this service
/// supplies scene authorization, approval binding, read-back verification, reconciliation, and receipts.
public class GovernedInventoryTransferService {
    /**
     * Serves as both the plan's operationId and the command type; execute and approveAndExecute
     * refuse any command whose stored type differs.
     */
    public static final String COMMAND_TYPE = "inventory.transfer-asset";
    private static final String ASSET = "mantle.product.asset.Asset";
    /**
     * Called by the gateway's move and stamped into every receipt as retainedService.
     */
    private static final String RETAINED_SERVICE = "mantle.product.AssetServices.move#Asset";
    /**
     * Used only by parse, to read JSON text stored on transaction and command records.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SceneTransactionService transactions;
    /**
     * Supplies inventory snapshots and the move itself; the package-private constructor lets a
     * different gateway be supplied.
     */
    private final TransferGateway gateway;
    /**
     * May be null; approveAndExecute then returns APPROVAL_RUNTIME_UNAVAILABLE, while execute
     * never consults it.
     */
    private final WorkflowApprovalService workflows;

    public GovernedInventoryTransferService(ExecutionContextFactory ecf,
            SceneTransactionService transactions, WorkflowApprovalService workflows) {
        // The default gateway reads entities through ecf and runs the move through
        // ApprovedApplicationPrincipalRunner.
        this(transactions, new CyronoTransferGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)), workflows);
    }

    /**
     * Package-private so another TransferGateway can be supplied in place of the Cyrono-backed one.
     */
    GovernedInventoryTransferService(SceneTransactionService transactions, TransferGateway gateway,
            WorkflowApprovalService workflows) {
        this.transactions = transactions;
        this.gateway = gateway;
        this.workflows = workflows;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actorPrincipalId) {
        String tenantId = required(data, "tenantId"), projectId = required(data, "projectId");
        String channelId = required(data, "channelId"), revisionId = required(data, "revisionId");
        String assetId = required(data, "assetId"), facilityId = required(data, "facilityId");
        // decimal maps a missing or unparseable quantity to zero, so such input fails the
        // positivity check below instead of throwing.
        BigDecimal quantity = decimal(data.get("quantity")); String idempotencyKey = required(data, "idempotencyKey");
        // text trims, so a whitespace-only field or actor id counts as missing, just like an
        // absent one.
        if (List.of(tenantId, projectId, channelId, revisionId, assetId, facilityId, idempotencyKey,
                text(actorPrincipalId)).stream().anyMatch(String::isEmpty) || quantity.signum() <= 0)
            return error("VALIDATION_ERROR", "Governed transfer scope, asset, facility, positive quantity, and idempotency key are required");
        // Any snapshot failure, such as an unknown asset, is reported as RESOURCE_NOT_FOUND with
        // the exception message.
        Map<String, Object> before; try { before = gateway.snapshot(assetId, facilityId); }
        catch (Exception failure) { return error("RESOURCE_NOT_FOUND", text(failure.getMessage())); }
        if (facilityId.equals(text(before.get("sourceFacilityId")))) return error("VALIDATION_ERROR", "Target facility must differ from the current facility");
        // Example: with 5 on hand at the source, a quantity of 6 is rejected and a quantity of 5
        // passes.
        if (quantity.compareTo(decimal(before.get("sourceQuantityOnHand"))) > 0) return error("VALIDATION_ERROR", "Transfer quantity exceeds source quantity on hand");
        // verifyScope later reads projectId, channelId and revisionId back from the stored
        // planInputJson, so these keys must stay in the plan.
        Map<String, Object> planInput = new LinkedHashMap<>();
        planInput.put("projectId", projectId); planInput.put("channelId", channelId);
        planInput.put("revisionId", revisionId); planInput.put("operationId", COMMAND_TYPE);
        planInput.put("assetId", assetId); planInput.put("facilityId", facilityId); planInput.put("quantity", quantity);
        // decisionVersion depends only on the idempotency key, so a repeated preview with the same
        // key sends the same version. The actor is also stored as applicationPrincipalId, which
        // execute later uses as the identity the move runs under.
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite",
                "tenantId", tenantId, "chainId", projectId + ":" + channelId, "sceneId", "inventory-transfer:" + revisionId,
                "decisionVersion", decisionVersion(idempotencyKey), "planInput", planInput,
                "applicationPrincipalId", actorPrincipalId, "actorPrincipalId", actorPrincipalId,
                "causationRef", "project-revision:" + revisionId));
        if (created.containsKey("error")) return created;
        Map<String, Object> input = Map.of("assetId", assetId, "facilityId", facilityId, "quantity", quantity);
        // Each transaction gets exactly one command at sequence 1, and its capability id must
        // match the literal that execute checks.
        Map<String, Object> command = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", "inventory.asset-transfer-governed",
                "idempotencyKey", idempotencyKey, "commandInput", input));
        if (command.containsKey("error")) return command;
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("status", "validated-preview"); result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", command.get("sceneCommandId")); result.put("planHash", created.get("planHash"));
        result.put("projectId", projectId); result.put("channelId", channelId); result.put("revisionId", revisionId);
        result.put("tenantId", tenantId); result.put("operationId", COMMAND_TYPE); result.put("commandInput", input);
        result.put("before", before); result.put("idempotencyKey", idempotencyKey); result.put("effect", "transfer");
        // These flags tell the caller that approval is needed and that compensate will refuse.
        result.put("approvalRequired", true); result.put("compensationSupported", false);
        result.put("commercialMutationPerformed", false); return result;
    }

    public Map<String, Object> approveAndExecute(String commandId, String actorPrincipalId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        // A command that is already VERIFIED is returned as stored, so a retry neither records a
        // second approval nor moves stock again.
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) || !"inventory.asset-transfer-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside the governed inventory transfer operation");
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Workflow approval runtime is unavailable");
        Map<String, Object> transaction = child(aggregate, "transaction");
        Map<String, Object> approvalPayload = new LinkedHashMap<>();
        // Copying these six transaction fields ties the approval to that specific plan hash and
        // decision version.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId",
                "decisionVersion", "planHash")) approvalPayload.put(key, transaction.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(commandId, actorPrincipalId, approvalPayload);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(commandId,
            text(approval.get("instanceId")), actorPrincipalId);
        // execute re-reads the aggregate and repeats the scope and type checks after the approval
        // is bound.
        return bound.containsKey("error") ? bound : execute(commandId, actorPrincipalId, expectedScope);
    }

    public Map<String, Object> execute(String commandId, String actorPrincipalId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command"), transaction = child(aggregate, "transaction");
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) || !"inventory.asset-transfer-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside the governed inventory transfer operation");
        // The input comes from the stored commandInputJson that beginExecution returns, never from
        // the caller, so execution uses exactly what was previewed and approved.
        Map<String, Object> started = transactions.beginExecution(commandId, actorPrincipalId); if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson")); String assetId = required(input, "assetId");
        String facilityId = required(input, "facilityId"); BigDecimal quantity = decimal(input.get("quantity"));
        // Bad stored input is recorded as a failure on the command, not just returned to the
        // caller.
        if (assetId.isEmpty() || facilityId.isEmpty() || quantity.signum() <= 0)
            return transactions.recordFailure(commandId, "COMMAND_INPUT_INVALID", "assetId, facilityId, and positive quantity are required");
        // Starts empty so the catch block can still build a receipt when the first snapshot
        // throws.
        Map<String, Object> before = Map.of(); try {
            before = gateway.snapshot(assetId, facilityId);
            // The move runs as the transaction's application principal, not as the actor who
            // triggered execution.
            gateway.move(text(transaction.get("applicationPrincipalId")), assetId, facilityId, quantity);
            Map<String, Object> after = gateway.snapshot(assetId, facilityId);
            if (!transferEffectVerified(before, after, facilityId, quantity))
                return transactions.recordReconciliationRequired(commandId, "TRANSFER_READ_BACK_MISMATCH",
                        "Mantle move completed without the expected source-backed quantity delta",
                        receipt(assetId, facilityId, quantity, before, after, "reconciliation-required"));
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", ASSET, assetId,
                    receipt(assetId, facilityId, quantity, before, after, "verified"));
        } catch (Exception failure) {
            return transactions.recordReconciliationRequired(commandId, "TRANSFER_OUTCOME_UNCERTAIN",
                    text(failure.getMessage()), receipt(assetId, facilityId, quantity, before, Map.of(), "outcome-uncertain"));
        }
    }

    public Map<String, Object> compensate(String commandId, Map<String, Object> expectedScope) {
        // Refuses whatever the input; undoing a transfer has to go through its own preview and
        // approval.
        return error("COMMAND_NOT_ALLOWED", "Inventory transfer compensation requires a separate approved reverse transfer");
    }

    public Map<String, Object> reconcile(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId); if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        // An absent or unreadable JSON value parses to an empty map, so the fields read from it
        // become blank or zero.
        Map<String, Object> command = child(aggregate, "command"), input = parse(command.get("commandInputJson")), receipt = parse(command.get("receiptJson"));
        String assetId = required(input, "assetId"), facilityId = required(input, "facilityId"); BigDecimal quantity = decimal(input.get("quantity"));
        Map<String, Object> started = transactions.beginReconciliation(commandId); if (started.containsKey("error")) return started;
        try { Map<String, Object> live = gateway.snapshot(assetId, facilityId); Map<String, Object> after = child(receipt, "after");
            // First route to verified: the stored receipt was verified and the live snapshot still
            // equals its after snapshot, so that same receipt is recorded again.
            if (!after.isEmpty() && "verified".equals(text(receipt.get("status"))) && snapshotsEqual(after, live)) return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", ASSET, assetId, receipt);
            Map<String, Object> before = child(receipt, "before");
            // Second route: the receipt's before snapshot and the live one show the approved
            // delta, so a fresh verified receipt is built with live as after. This settles
            // outcome-uncertain cases where the move did apply; a receipt whose first snapshot
            // failed has an empty before and falls through to mismatch.
            if (!before.isEmpty() && transferEffectVerified(before, live, facilityId, quantity))
                return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", ASSET, assetId, receipt(assetId, facilityId, quantity, before, live, "verified"));
            return transactions.recordReconciliationRequired(commandId, "RECONCILIATION_MISMATCH", "Live inventory matches neither the recorded result nor the approved transfer delta");
        } catch (Exception failure) { return transactions.recordReconciliationRequired(commandId, "RECONCILIATION_READ_FAILED", text(failure.getMessage())); }
    }

    /**
     * Example: target 10 before and 13 after with quantity 3 gives a target delta of 3; the source
     * then must drop from 5 to 2, or the source asset must now report the target facility.
     */
    static boolean transferEffectVerified(Map<String, Object> before, Map<String, Object> after, String facilityId, BigDecimal quantity) {
        if (!facilityId.equals(text(after.get("targetFacilityId")))) return false;
        // When the whole source asset moves, the target query in snapshot counts that asset too,
        // which is why the target delta still equals the quantity in that case.
        BigDecimal targetDelta = decimal(after.get("targetQuantityOnHand")).subtract(decimal(before.get("targetQuantityOnHand")));
        if (targetDelta.compareTo(quantity) != 0) return false;
        BigDecimal beforeSource = decimal(before.get("sourceQuantityOnHand")), afterSource = decimal(after.get("sourceQuantityOnHand"));
        // Either the source asset itself now sits at the target facility, or its quantity on hand
        // dropped by exactly the transferred quantity.
        return facilityId.equals(text(after.get("sourceFacilityId"))) || beforeSource.subtract(afterSource).compareTo(quantity) == 0;
    }

    private static Map<String, Object> receipt(String assetId, String facilityId, BigDecimal quantity,
            Map<String, Object> before, Map<String, Object> after, String status) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", "magicball.inventory-transfer-receipt/v1"); result.put("assetId", assetId);
        result.put("facilityId", facilityId); result.put("quantity", quantity); result.put("before", before);
        result.put("after", after); result.put("status", status); result.put("retainedService", RETAINED_SERVICE);
        return result;
    }

    private static boolean snapshotsEqual(Map<String, Object> left, Map<String, Object> right) {
        // compareTo treats 3 and 3.00 as equal; target facility and available-to-promise are not
        // compared.
        return text(left.get("sourceFacilityId")).equals(text(right.get("sourceFacilityId")))
            && decimal(left.get("sourceQuantityOnHand")).compareTo(decimal(right.get("sourceQuantityOnHand"))) == 0
            && decimal(left.get("targetQuantityOnHand")).compareTo(decimal(right.get("targetQuantityOnHand"))) == 0;
    }

    private static Map<String, Object> verifyScope(Map<String, Object> aggregate, Map<String, Object> expected) {
        // With no expected scope, the check is skipped and any command passes.
        if (expected == null || expected.isEmpty()) return Map.of("ok", true);
        Map<String, Object> transaction = child(aggregate, "transaction"), plan = parse(transaction.get("planInputJson"));
        // The tenant is read from the transaction record and the other three fields from the
        // parsed plan input.
        boolean matches = required(expected, "tenantId").equals(text(transaction.get("tenantId")))
            && required(expected, "projectId").equals(required(plan, "projectId"))
            && required(expected, "channelId").equals(required(plan, "channelId"))
            && required(expected, "revisionId").equals(required(plan, "revisionId"));
        return matches ? Map.of("ok", true) : error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
    }
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        // Returns an empty map when the key is absent or its value is not a map, so callers can
        // read fields without null checks.
        return value.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }
    private static Map<String, Object> parse(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        // A value that is already a map is returned unchanged; any other value is read as JSON
        // text, and a parse failure gives an empty map.
        try { return JSON.readValue(text(value), new TypeReference<>() { }); } catch (Exception ignored) { return Map.of(); }
    }
    private static String required(Map<String, Object> value, String key) { return text(value.get(key)); }
    /**
     * Returns "" for null and trims all other values.
     */
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
    private static BigDecimal decimal(Object value) {
        // Both null and unparseable text become zero instead of throwing.
        try { return value == null ? BigDecimal.ZERO : new BigDecimal(text(value)); } catch (Exception ignored) { return BigDecimal.ZERO; }
    }
    private static int decisionVersion(String idempotencyKey) {
        // Gives a value from 1 to Integer.MAX_VALUE - 1, even for negative hashes: a hash of -5
        // gives floorMod 2147483641, so the version is 2147483642.
        return Math.floorMod(text(idempotencyKey).hashCode(), Integer.MAX_VALUE - 1) + 1;
    }
    private static Map<String, Object> error(String code, String message) {
        // Every failure map has this shape; callers test only for the error key.
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }

    /**
     * snapshot must return the source and target facility and quantity keys that
     * transferEffectVerified and snapshotsEqual read.
     */
    interface TransferGateway {
        Map<String, Object> snapshot(String assetId, String targetFacilityId);
        void move(String principalId, String assetId, String facilityId, BigDecimal quantity);
    }

    private static final class CyronoTransferGateway implements TransferGateway {
        private final ExecutionContextFactory ecf; private final ApprovedApplicationPrincipalRunner runner;
        private CyronoTransferGateway(ExecutionContextFactory ecf, ApprovedApplicationPrincipalRunner runner) {
            this.ecf = ecf; this.runner = runner; }
        @Override public Map<String, Object> snapshot(String assetId, String targetFacilityId) {
            // The flag returned by disableAuthz decides in the finally block whether authorization
            // is re-enabled, so an outer disabled state is left as it was.
            ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                // A missing asset throws, which preview reports as RESOURCE_NOT_FOUND and execute
                // as an uncertain outcome.
                EntityValue source = ec.getEntity().find(ASSET).condition("assetId", assetId).disableAuthz().one();
                if (source == null) throw new IllegalStateException("Asset not found: " + assetId);
                String productId = text(source.getNoCheckSimple("productId")), lotId = text(source.getNoCheckSimple("lotId"));
                EntityFind targetFind = ec.getEntity().find(ASSET).condition("productId", productId)
                        .condition("facilityId", targetFacilityId).disableAuthz();
                // The lot condition is added only when the source asset has a lot; otherwise
                // target assets of every lot count.
                if (!lotId.isEmpty()) targetFind.condition("lotId", lotId);
                // Sums quantity on hand across every matching target asset, treating unreadable
                // values as zero.
                BigDecimal targetQuantity = BigDecimal.ZERO; for (EntityValue target : targetFind.list())
                    targetQuantity = targetQuantity.add(decimal(target.getNoCheckSimple("quantityOnHandTotal")));
                Map<String, Object> result = new LinkedHashMap<>(); result.put("assetId", assetId); result.put("productId", productId);
                result.put("lotId", lotId); result.put("sourceFacilityId", text(source.getNoCheckSimple("facilityId")));
                result.put("sourceQuantityOnHand", decimal(source.getNoCheckSimple("quantityOnHandTotal")));
                result.put("sourceAvailableToPromise", decimal(source.getNoCheckSimple("availableToPromiseTotal")));
                result.put("targetFacilityId", targetFacilityId); result.put("targetQuantityOnHand", targetQuantity);
                return result;
            } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
        }
        @Override public void move(String principalId, String assetId, String facilityId, BigDecimal quantity) {
            // The service call runs inside the runner under the given principal, with a context
            // taken inside the lambda.
            runner.execute(principalId, () -> { ExecutionContext ec = ecf.getExecutionContext();
                Map<String, Object> result = ec.getService().sync().name(RETAINED_SERVICE)
                    .parameter("assetId", assetId).parameter("facilityId", facilityId).parameter("quantity", quantity).call();
                // Errors collected in the message facade become an exception, which execute treats
                // as an uncertain outcome.
                if (ec.getMessage().hasError()) throw new IllegalStateException(String.join("; ", ec.getMessage().getErrors()));
                return result; });
        }
    }
}
