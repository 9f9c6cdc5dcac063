/*
 * Records scene transactions and their ordered commands as database entities, and drives each
 * command through an approval, execution, verification, reconciliation and compensation state
 * machine. A caller first creates or reuses a transaction keyed by application, tenant, chain,
 * scene and decision version, then proposes commands under idempotency keys, binds an approval,
 * claims execution and finally records a receipt, a failure or an uncertain outcome. Plan and
 * command inputs are stored as key-sorted JSON with a SHA-256 hash, so a replayed request is
 * matched by content. Every state change runs in updateCommand, which locks the command row and
 * also adjusts the owning transaction's summary state.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;

/**
 * Durable, replay-safe record of scene transactions and their commands.
 *
 * <p>This service owns the transaction's approved intent, every per-command state transition,
 * authorization references, and native read-back receipts.</p>
 */
public class SceneTransactionService {
    /**
     * Entity names for the transaction header row and its per-command rows, used in every find and
     * makeValue call below.
     */
    private static final String TRANSACTION = "magicball.scene.SceneTransaction";
    private static final String COMMAND = "magicball.scene.SceneCommand";
    /**
     * The only command types that may be proposed through this transaction boundary.
     */
    private static final Set<String> ALLOWED_COMMANDS = Set.of(
        "project.ensure", "project.wbs.ensure", "mrp.demand.ensure", "mrp.run.ensure",
        "procurement.sourcing.propose", "procurement.purchase.ensure",
        "logistics.cold-chain-booking.ensure", "procurement.receipt-qc.ensure",
        "inventory.receipt.ensure", "production.run.ensure",
        "commerce.product.publish.ensure", "commerce.store-orders.allocate.ensure",
        "logistics.delivery-waves.create.ensure",
        "logistics.delivery-wave.dispatch.ensure",
        "logistics.delivery-wave.deliver.ensure",
        "logistics.delivery-waves.duplicate-sources.reconcile",
        "finance.project-economics.verify",
        "inventory.asset.quantity.reconcile",
        "inventory.reserve-order-item", "inventory.transfer-asset",
        "inventory.record-exception", "customer.register",
        "shipment.transition", "order.transition", "return.transition",
        "reference-localization.ensure-description",
        "accounting.record-capital-investment",
        "accounting.record-profit-dividends",
        "accounting.pay-dividends",
        "accounting.post-operating-expense",
        "inventory.place-concurrent-orders",
        "procurement.approve-purchase-order",
        "procurement.create-inbound-shipment",
        "procurement.ship-supplier-shipment",
        "procurement.receive-purchase-shipment",
        "inventory.move-received-inventory",
        "procurement.approve-purchase-invoice",
        "procurement.adjust-purchase-invoice",
        "accounting.unpost-transaction",
        "accounting.repost-transaction"
    );
    /**
     * Sorting map keys makes serialization independent of insertion order, so {b:1,a:2} and
     * {a:2,b:1} give the same JSON and the same hash; nested maps are sorted too, while lists keep
     * their order.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    /** Whether the command type is in the governed command catalog. */
    static boolean isGovernedCommandType(String commandType) {
        // Matching is exact and case-sensitive, with no trimming of the argument.
        return ALLOWED_COMMANDS.contains(commandType);
    }

    /**
     * The factory is asked for a fresh ExecutionContext on each operation, and that context is
     * destroyed in the operation's finally block.
     */
    private final ExecutionContextFactory ecf;
    private final CapabilityAuthorizationGovernanceService capabilityGovernance;
    private final WorkflowApprovalService workflowApprovalService;

    public SceneTransactionService(ExecutionContextFactory ecf,
        CapabilityAuthorizationGovernanceService capabilityGovernance,
        WorkflowApprovalService workflowApprovalService
    ) {
        this.ecf = ecf;
        this.capabilityGovernance = capabilityGovernance;
        this.workflowApprovalService = workflowApprovalService;
    }

    /**
     * Returns the transaction's fields plus a reused flag, or an error map; a retry with the same
     * identity and the same plan input returns the stored row instead of creating a second one.
     */
    public Map<String, Object> createOrReuse(Map<String, Object> data) {
        String applicationId = text(data.get("applicationId"));
        String tenantId = text(data.get("tenantId"));
        String chainId = text(data.get("chainId"));
        String sceneId = text(data.get("sceneId"));
        // Accepts a Number or numeric text; anything unparsable becomes null and is rejected by
        // the check below.
        Integer decisionVersion = integer(data.get("decisionVersion"));
        Map<String, Object> planInput = map(data.get("planInput"));
        String suppliedPlanHash = text(data.get("planHash"));
        String principal = text(data.get("applicationPrincipalId"));
        String actor = text(data.get("actorPrincipalId"));
        // A missing, blank or non-map value for any required field, or a decision version below 1,
        // fails here before any database work.
        if (applicationId.isEmpty() || tenantId.isEmpty() || chainId.isEmpty() || sceneId.isEmpty()
            || decisionVersion == null || decisionVersion < 1 || planInput.isEmpty()
            || principal.isEmpty() || actor.isEmpty()) {
            return error("VALIDATION_ERROR", "Scene transaction identity and plan input are required");
        }

        final String planInputJson;
        final String planHash;
        try {
            // Serializing with sorted keys and hashing that exact string ties planHash to
            // planInputJson, so the stored pair always agrees.
            planInputJson = OBJECT_MAPPER.writeValueAsString(planInput);
            planHash = sha256(planInputJson);
        } catch (Exception e) {
            return error("VALIDATION_ERROR", "Plan input cannot be normalized");
        }
        // A caller-supplied hash is optional; when present it must equal the computed
        // "sha256:"-prefixed hex string exactly.
        if (!suppliedPlanHash.isEmpty() && !suppliedPlanHash.equals(planHash)) {
            return error("PLAN_HASH_MISMATCH", "Supplied plan hash does not match normalized plan input");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports the previous setting; the finally block re-enables authz only when
        // it returned false, so an outer caller's setting is kept.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            // Commit and rollback below happen only when this begin call returned true.
            began = ec.getTransaction().begin(null);
            // Looks up by identity without the principal, so the same version from any principal
            // counts as an existing version.
            EntityValue existing = findVersion(ec, applicationId, tenantId, chainId, sceneId, decisionVersion);
            if (existing != null) {
                // Same identity with different plan content cannot be reused, and the open
                // transaction is rolled back before the error is returned.
                if (!planHash.equals(text(existing.getNoCheckSimple("planHash")))) {
                    return rollbackError(ec, began, "IDEMPOTENCY_CONFLICT",
                        "Decision version already exists with a different plan hash");
                }
                // Commits the read-only transaction on the reuse path before building the
                // response.
                if (began) ec.getTransaction().commit();
                Map<String, Object> result = transactionMap(existing);
                result.put("reused", true);
                return result;
            }

            Timestamp now = Timestamp.from(Instant.now());
            EntityValue value = ec.getEntity().makeValue(TRANSACTION);
            // The ID is derived from the joined identity, for example "app|t1|c1|s1|2", so a retry
            // computes the same ID as the stored row.
            value.set("sceneTransactionId", stableId("mbst", applicationId + "|" + tenantId + "|"
                + chainId + "|" + sceneId + "|" + decisionVersion));
            value.set("applicationId", applicationId);
            value.set("tenantId", tenantId);
            value.set("chainId", chainId);
            value.set("sceneId", sceneId);
            value.set("decisionVersion", decisionVersion);
            value.set("planHash", planHash);
            value.set("planInputJson", planInputJson);
            value.set("applicationPrincipalId", principal);
            value.set("actorPrincipalId", actor);
            // Blank or absent references leave these fields unset rather than storing empty
            // strings.
            setOptional(value, "causationRef", data.get("causationRef"));
            setOptional(value, "factSnapshotRef", data.get("factSnapshotRef"));
            // New transactions start in PLAN_PROPOSED; later command transitions overwrite this
            // summary state.
            value.set("transactionState", "PLAN_PROPOSED");
            value.set("createdAt", now);
            value.set("updatedAt", now);
            value.create();

            // The response is built from the created value after commit, so it reflects exactly
            // what was written.
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = transactionMap(value);
            result.put("reused", false);
            return result;
        } catch (Exception e) {
            rollback(ec, began, e);
            return error("INTERNAL_ERROR", "Failed to persist scene transaction");
        } finally {
            // Runs on every return path, including early error returns inside the try, so the
            // context is always released.
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Adds one command to an existing transaction, or returns the stored command when the same
     * idempotency key is replayed with the same transaction, type and input.
     */
    public Map<String, Object> proposeCommand(String transactionId, Map<String, Object> data) {
        String commandType = text(data.get("commandType"));
        String capabilityId = text(data.get("capabilityId"));
        String idempotencyKey = text(data.get("idempotencyKey"));
        String suppliedInputHash = text(data.get("inputHash"));
        Integer commandSeq = integer(data.get("commandSeq"));
        Map<String, Object> commandInput = map(data.get("commandInput"));
        // The catalog check comes first, so a blank commandType yields COMMAND_NOT_ALLOWED rather
        // than VALIDATION_ERROR.
        if (!ALLOWED_COMMANDS.contains(commandType)) {
            return error("COMMAND_NOT_ALLOWED", "Command is not in the governed planning catalog");
        }
        // The message names an input hash, but the hash itself is optional; what is required is a
        // non-empty commandInput map.
        if (text(transactionId).isEmpty() || capabilityId.isEmpty() || idempotencyKey.isEmpty()
            || commandSeq == null || commandSeq < 1 || commandInput.isEmpty()) {
            return error("VALIDATION_ERROR", "Command identity, capability, sequence, and input hash are required");
        }

        final String commandInputJson;
        final String inputHash;
        try {
            // Uses the same sorted-key serialization as plan input, so equal maps in any key order
            // give the same inputHash.
            commandInputJson = OBJECT_MAPPER.writeValueAsString(commandInput);
            inputHash = sha256(commandInputJson);
        } catch (Exception e) {
            return error("VALIDATION_ERROR", "Command input cannot be normalized");
        }
        if (!suppliedInputHash.isEmpty() && !suppliedInputHash.equals(inputHash)) {
            return error("INPUT_HASH_MISMATCH", "Supplied input hash does not match normalized command input");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            began = ec.getTransaction().begin(null);
            // A command may only be attached to a transaction that already exists; a missing one
            // rolls back and returns RESOURCE_NOT_FOUND.
            EntityValue transaction = find(ec, TRANSACTION, "sceneTransactionId", transactionId);
            if (transaction == null) {
                return rollbackError(ec, began, "RESOURCE_NOT_FOUND", "Scene transaction not found");
            }
            // The idempotency key is looked up across all commands, not only within this
            // transaction.
            EntityValue existing = find(ec, COMMAND, "idempotencyKey", idempotencyKey);
            if (existing != null) {
                // Reuse requires the same transaction, command type and input hash; commandSeq and
                // capabilityId are not compared, so the stored values win on replay.
                boolean same = transactionId.equals(text(existing.getNoCheckSimple("sceneTransactionId")))
                    && commandType.equals(text(existing.getNoCheckSimple("commandType")))
                    && inputHash.equals(text(existing.getNoCheckSimple("inputHash")));
                if (!same) {
                    return rollbackError(ec, began, "IDEMPOTENCY_CONFLICT",
                        "Idempotency key already belongs to a different command input");
                }
                if (began) ec.getTransaction().commit();
                Map<String, Object> result = commandMap(existing);
                result.put("reused", true);
                return result;
            }

            Timestamp now = Timestamp.from(Instant.now());
            EntityValue command = ec.getEntity().makeValue(COMMAND);
            // Deriving the ID from the idempotency key alone makes the same key always map to the
            // same command ID.
            command.set("sceneCommandId", stableId("mbsc", idempotencyKey));
            command.set("sceneTransactionId", transactionId);
            command.set("commandSeq", commandSeq);
            command.set("idempotencyKey", idempotencyKey);
            command.set("capabilityId", capabilityId);
            command.set("commandType", commandType);
            command.set("inputHash", inputHash);
            command.set("commandInputJson", commandInputJson);
            // Every new command starts PROPOSED and cannot execute until bindApproved moves it to
            // APPROVED.
            command.set("commandState", "PROPOSED");
            command.set("createdAt", now);
            command.set("updatedAt", now);
            command.create();

            if (began) ec.getTransaction().commit();
            Map<String, Object> result = commandMap(command);
            result.put("reused", false);
            return result;
        } catch (Exception e) {
            rollback(ec, began, e);
            return error("INTERNAL_ERROR", "Failed to persist scene command");
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Binds a completed plan approval together with the capability decision
     * reference. Approval alone never authorizes execution.
     */
    public Map<String, Object> authorizeAndBindApproval(String commandId, String workflowInstanceId, String actorPrincipalId) {
        // The aggregate is read in its own context; an error map from it is returned unchanged,
        // and otherwise both maps come back as plain field maps.
        Map<String, Object> aggregate = getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> transaction = (Map<String, Object>) aggregate.get("transaction");
        Map<String, Object> command = (Map<String, Object>) aggregate.get("command");
        // The capability is decided for the transaction's tenant and application principal
        // together with the calling actor, so a different actor can get a different answer.
        Map<String, Object> authorization = capabilityGovernance.decide(text(transaction.get("tenantId")),
            text(command.get("capabilityId")), text(transaction.get("applicationPrincipalId")), actorPrincipalId);
        if (!"authorized".equals(authorization.get("status"))) {
            // Blocking runs in its own database transaction and its result is ignored; the error
            // returned to the caller is the same either way.
            markBlocked(commandId, "CAPABILITY_DENIED", "Capability authorization denied");
            return error("CAPABILITY_DENIED", "Capability authorization denied");
        }
        // Bind against current workflow truth immediately before the transition.
        Map<String, Object> workflow = workflowApprovalService.getInstanceDetail(workflowInstanceId);
        // The plan in the transaction map is checked against the workflow detail fetched just
        // above, so a workflow that changed since approval is seen here.
        ScenePlanApprovalContract.Decision approval = ScenePlanApprovalContract.verify(transaction, workflow);
        if (!approval.approved()) {
            markBlocked(commandId, approval.reasonCode(), "Approval does not match the current plan");
            return error(approval.reasonCode(), "Approval does not match the current plan");
        }
        // The workflow instance ID becomes the command's approvalRef, which beginExecution later
        // uses to re-fetch and re-verify the approval.
        return bindApproved(commandId, workflowInstanceId, text(authorization.get("decisionRef")));
    }

    /** Claims an approved command for a single execution after rechecking capability and approval. */
    public Map<String, Object> beginExecution(String commandId, String actorPrincipalId) {
        // Both checks are repeated because capability or approval can change between approval
        // binding and execution.
        Map<String, Object> aggregate = getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> transaction = (Map<String, Object>) aggregate.get("transaction");
        Map<String, Object> command = (Map<String, Object>) aggregate.get("command");
        // This is an early unlocked check; the authoritative check is repeated under the row lock
        // inside updateCommand.
        if (!"APPROVED".equals(text(command.get("commandState")))) {
            return error("INVALID_COMMAND_STATE", "Only an approved command can begin execution");
        }
        // The approval stored at bind time is re-verified here rather than any workflow the caller
        // names.
        String approvalRef = text(command.get("approvalRef"));
        Map<String, Object> authorization = capabilityGovernance.decide(text(transaction.get("tenantId")),
            text(command.get("capabilityId")), text(transaction.get("applicationPrincipalId")), actorPrincipalId);
        if (!"authorized".equals(authorization.get("status"))) {
            markBlocked(commandId, "CAPABILITY_DENIED", "Capability was revoked before execution");
            return error("CAPABILITY_DENIED", "Capability was revoked before execution");
        }
        // A withdrawn or changed approval moves the command to BLOCKED, from which a fresh
        // approval can bind it again.
        ScenePlanApprovalContract.Decision approval = ScenePlanApprovalContract.verify(transaction,
            workflowApprovalService.getInstanceDetail(approvalRef));
        if (!approval.approved()) {
            markBlocked(commandId, approval.reasonCode(), "Approval is no longer valid for this plan");
            return error(approval.reasonCode(), "Approval is no longer valid for this plan");
        }
        // The claim runs under a row lock, so of two concurrent callers only one moves APPROVED to
        // EXECUTING; the other gets INVALID_COMMAND_STATE.
        return updateCommand(commandId, (value, ec) -> {
            // Throwing IllegalStateException makes updateCommand roll back and report
            // INVALID_COMMAND_STATE instead of INTERNAL_ERROR.
            if (!"APPROVED".equals(text(value.getNoCheckSimple("commandState")))) {
                throw new IllegalStateException("Command execution was already claimed or approval changed");
            }
            Timestamp now = Timestamp.from(Instant.now());
            value.set("commandState", "EXECUTING");
            value.set("authorizationDecisionRef", text(authorization.get("decisionRef")));
            value.set("updatedAt", now);
            // The authorization reference is refreshed with the decision taken just now, and the
            // owning transaction is marked EXECUTING as well.
            updateTransactionState(ec, text(value.getNoCheckSimple("sceneTransactionId")), "EXECUTING", now);
        });
    }

    /**
     * Stores the native record identity and a read-back receipt, marks the command VERIFIED, and
     * sets the transaction to COMMITTED or PARTIALLY_COMMITTED.
     */
    public Map<String, Object> recordVerifiedReceipt(String commandId, String nativeApplicationId,
        String nativeRecordType, String nativeRecordId, Map<String, Object> receipt
    ) {
        // All three identity strings and a non-empty receipt are required before any row is
        // locked.
        if (text(nativeApplicationId).isEmpty() || text(nativeRecordType).isEmpty()
            || text(nativeRecordId).isEmpty() || receipt == null || receipt.isEmpty()) {
            return error("VALIDATION_ERROR", "Native record identity and read-back receipt are required");
        }
        return updateCommand(commandId, (value, ec) -> {
            String state = text(value.getNoCheckSimple("commandState"));
            // Accepting RECONCILING lets a reconciliation pass confirm the effect with a receipt
            // after an uncertain outcome.
            if (!"EXECUTING".equals(state) && !"RECONCILING".equals(state)) {
                throw new IllegalStateException("Command is not executing or reconciling");
            }
            Timestamp now = Timestamp.from(Instant.now());
            value.set("commandState", "VERIFIED");
            value.set("nativeApplicationId", nativeApplicationId);
            value.set("nativeRecordType", nativeRecordType);
            value.set("nativeRecordId", nativeRecordId);
            // Serialization can throw a checked exception; updateCommand turns that into
            // INTERNAL_ERROR and rolls back.
            value.set("receiptJson", OBJECT_MAPPER.writeValueAsString(receipt));
            value.set("lastErrorCode", null);
            value.set("lastErrorMessage", null);
            value.set("updatedAt", now);
            String transactionId = text(value.getNoCheckSimple("sceneTransactionId"));
            // The count reads stored rows, where this command is still non-VERIFIED. Example:
            // three commands, two already VERIFIED and this one EXECUTING gives 1, so COMMITTED;
            // one VERIFIED, this one and one PROPOSED gives 2, so PARTIALLY_COMMITTED. Compensated
            // or failed commands also count as non-VERIFIED.
            long remaining = ec.getEntity().find(COMMAND)
                .condition("sceneTransactionId", transactionId)
                .condition("commandState", EntityCondition.ComparisonOperator.NOT_EQUAL, "VERIFIED")
                .disableAuthz().count();
            // The threshold is 1 rather than 0 because the current command is still included in
            // the count above.
            updateTransactionState(ec, transactionId, remaining <= 1 ? "COMMITTED" : "PARTIALLY_COMMITTED", now);
        });
    }

    /**
     * Passes an empty receipt, so any stored receiptJson is left as it was.
     */
    public Map<String, Object> recordReconciliationRequired(String commandId, String code, String message) {
        return recordReconciliationRequired(commandId, code, message, Map.of());
    }

    /** Marks the command outcome as uncertain, keeping an optional reconciliation receipt. */
    public Map<String, Object> recordReconciliationRequired(
        String commandId,
        String code,
        String message,
        Map<String, Object> reconciliationReceipt
    ) {
        // The command and its transaction are both moved to RECONCILIATION_REQUIRED with the same
        // error code and message.
        return updateCommand(commandId, (value, ec) -> {
            String state = text(value.getNoCheckSimple("commandState"));
            if (!Set.of("EXECUTING", "COMPENSATING", "RECONCILING").contains(state)) {
                throw new IllegalStateException("Command cannot enter reconciliation from " + state);
            }
            Timestamp now = Timestamp.from(Instant.now());
            value.set("commandState", "RECONCILIATION_REQUIRED");
            // A blank code becomes OUTCOME_UNCERTAIN, and the same default is written to the
            // transaction below.
            value.set("lastErrorCode", text(code).isEmpty() ? "OUTCOME_UNCERTAIN" : text(code));
            value.set("lastErrorMessage", text(message));
            // Only a non-empty receipt replaces receiptJson; otherwise the earlier receipt is
            // kept.
            if (reconciliationReceipt != null && !reconciliationReceipt.isEmpty()) {
                value.set("receiptJson", OBJECT_MAPPER.writeValueAsString(reconciliationReceipt));
            }
            value.set("updatedAt", now);
            updateTransactionFailure(ec, text(value.getNoCheckSimple("sceneTransactionId")),
                "RECONCILIATION_REQUIRED", text(code).isEmpty() ? "OUTCOME_UNCERTAIN" : text(code), text(message), now);
        });
    }

    /**
     * Marks the command RECONCILING; the transaction row is not changed here, so it keeps its
     * previous summary state.
     */
    public Map<String, Object> beginReconciliation(String commandId) {
        return updateCommand(commandId, (value, ec) -> {
            String state = text(value.getNoCheckSimple("commandState"));
            // Starting from VERIFIED allows an already verified outcome to be checked again.
            if (!Set.of("RECONCILIATION_REQUIRED", "VERIFIED").contains(state)) {
                throw new IllegalStateException("Only an uncertain or verified command can be reconciled");
            }
            value.set("commandState", "RECONCILING");
            value.set("updatedAt", Timestamp.from(Instant.now()));
        });
    }

    /**
     * After reconciliation finds no effect, this returns the command to APPROVED so beginExecution
     * can claim it again with the same approvalRef.
     */
    public Map<String, Object> resetApprovedAfterNoEffect(String commandId) {
        return updateCommand(commandId, (value, ec) -> {
            if (!"RECONCILING".equals(text(value.getNoCheckSimple("commandState")))) {
                throw new IllegalStateException("Only a reconciling command can be reset");
            }
            Timestamp now = Timestamp.from(Instant.now());
            // Clearing the error fields keeps an earlier uncertain-outcome code from showing on
            // the re-approved command.
            value.set("commandState", "APPROVED");
            value.set("lastErrorCode", null);
            value.set("lastErrorMessage", null);
            value.set("updatedAt", now);
            updateTransactionState(ec, text(value.getNoCheckSimple("sceneTransactionId")), "APPROVED", now);
        });
    }

    /**
     * Only VERIFIED commands can start compensation, and the transaction is marked COMPENSATING as
     * well.
     */
    public Map<String, Object> beginCompensation(String commandId) {
        return updateCommand(commandId, (value, ec) -> {
            if (!"VERIFIED".equals(text(value.getNoCheckSimple("commandState")))) {
                throw new IllegalStateException("Only a verified command can be compensated");
            }
            Timestamp now = Timestamp.from(Instant.now());
            value.set("commandState", "COMPENSATING");
            value.set("updatedAt", now);
            updateTransactionState(ec, text(value.getNoCheckSimple("sceneTransactionId")), "COMPENSATING", now);
        });
    }

    /**
     * An empty or null receipt is rejected before any row is locked.
     */
    public Map<String, Object> recordCompensated(String commandId, Map<String, Object> receipt) {
        if (receipt == null || receipt.isEmpty()) return error("VALIDATION_ERROR", "Compensation receipt is required");
        return updateCommand(commandId, (value, ec) -> {
            if (!Set.of("COMPENSATING", "RECONCILING").contains(text(value.getNoCheckSimple("commandState")))) {
                throw new IllegalStateException("Command is not compensating or reconciling");
            }
            Timestamp now = Timestamp.from(Instant.now());
            value.set("commandState", "COMPENSATED");
            // The compensation receipt replaces the stored verification receipt, so only the
            // latest receipt is kept.
            value.set("receiptJson", OBJECT_MAPPER.writeValueAsString(receipt));
            value.set("lastErrorCode", null);
            value.set("lastErrorMessage", null);
            value.set("updatedAt", now);
            // The transaction becomes COMPENSATED whatever states its other commands are in.
            updateTransactionState(ec, text(value.getNoCheckSimple("sceneTransactionId")), "COMPENSATED", now);
        });
    }

    /**
     * Sets FAILED with no state guard, and chooses the transaction state from how many commands
     * are still stored as VERIFIED.
     */
    public Map<String, Object> recordFailure(String commandId, String code, String message) {
        return updateCommand(commandId, (value, ec) -> {
            Timestamp now = Timestamp.from(Instant.now());
            value.set("commandState", "FAILED");
            value.set("lastErrorCode", text(code).isEmpty() ? "EXECUTION_FAILED" : text(code));
            value.set("lastErrorMessage", text(message));
            value.set("updatedAt", now);
            String transactionId = text(value.getNoCheckSimple("sceneTransactionId"));
            // The count reads stored rows, before this command's new state is written.
            long verified = ec.getEntity().find(COMMAND).condition("sceneTransactionId", transactionId)
                .condition("commandState", "VERIFIED").disableAuthz().count();
            // Example: no VERIFIED commands gives FAILED; one or more gives PARTIALLY_COMMITTED,
            // because some effects remain committed.
            updateTransactionFailure(ec, transactionId, verified == 0 ? "FAILED" : "PARTIALLY_COMMITTED",
                text(code).isEmpty() ? "EXECUTION_FAILED" : text(code), text(message), now);
        });
    }

    /**
     * Read-only lookup with no database transaction begun; a found row is returned with its
     * commands, and any failure becomes INTERNAL_ERROR.
     */
    public Map<String, Object> getTransaction(String transactionId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue transaction = find(ec, TRANSACTION, "sceneTransactionId", transactionId);
            if (transaction == null) return error("RESOURCE_NOT_FOUND", "Scene transaction not found");
            return transactionAggregate(ec, transaction);
        } catch (Exception e) {
            return error("INTERNAL_ERROR", "Failed to read scene transaction");
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Finds a transaction by its full identity; every part is required, and the version must be at
     * least 1.
     */
    public Map<String, Object> getTransactionByIdentity(String applicationId, String tenantId,
        String chainId, String sceneId, Integer decisionVersion, String applicationPrincipalId
    ) {
        if (text(applicationId).isEmpty() || text(tenantId).isEmpty() || text(chainId).isEmpty()
            || text(sceneId).isEmpty() || decisionVersion == null || decisionVersion < 1
            || text(applicationPrincipalId).isEmpty()) {
            return error("VALIDATION_ERROR", "Scene transaction lookup identity is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Including applicationPrincipalId means a caller with another principal gets
            // RESOURCE_NOT_FOUND even when the identity exists.
            EntityValue transaction = ec.getEntity().find(TRANSACTION)
                .condition("applicationId", applicationId)
                .condition("tenantId", tenantId)
                .condition("chainId", chainId)
                .condition("sceneId", sceneId)
                .condition("decisionVersion", decisionVersion)
                .condition("applicationPrincipalId", applicationPrincipalId)
                .disableAuthz().one();
            if (transaction == null) return error("RESOURCE_NOT_FOUND", "Scene transaction not found");
            return transactionAggregate(ec, transaction);
        } catch (Exception e) {
            return error("INTERNAL_ERROR", "Failed to read scene transaction");
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Has no catch block, so a lookup exception reaches the caller instead of becoming an error
     * map.
     */
    public Map<String, Object> getCommandAggregate(String commandId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue command = find(ec, COMMAND, "sceneCommandId", commandId);
            if (command == null) return error("RESOURCE_NOT_FOUND", "Scene command not found");
            EntityValue transaction = find(ec, TRANSACTION, "sceneTransactionId",
                text(command.getNoCheckSimple("sceneTransactionId")));
            if (transaction == null) return error("RESOURCE_NOT_FOUND", "Owning scene transaction not found");
            // The outer map is immutable, but the command and transaction maps inside it are
            // mutable LinkedHashMaps.
            return Map.of("command", commandMap(command), "transaction", transactionMap(transaction));
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Moves the command to APPROVED and copies the approval reference onto both the command and
     * its transaction.
     */
    private Map<String, Object> bindApproved(String commandId, String approvalRef, String decisionRef) {
        return updateCommand(commandId, (command, ec) -> {
            // BLOCKED is accepted, so a command blocked by a failed check can be approved again
            // once the check passes.
            if (!Set.of("PROPOSED", "APPROVED", "BLOCKED").contains(text(command.getNoCheckSimple("commandState")))) {
                throw new IllegalStateException("Approval cannot reopen an executing or settled command");
            }
            Timestamp now = Timestamp.from(Instant.now());
            command.set("commandState", "APPROVED");
            command.set("approvalRef", approvalRef);
            command.set("authorizationDecisionRef", decisionRef);
            command.set("updatedAt", now);
            // The transaction row is read without a lock; if it is missing, only the command is
            // updated.
            EntityValue transaction = find(ec, TRANSACTION, "sceneTransactionId",
                text(command.getNoCheckSimple("sceneTransactionId")));
            if (transaction != null) {
                transaction.set("transactionState", "APPROVED");
                transaction.set("approvalRef", approvalRef);
                transaction.set("updatedAt", now);
                transaction.update();
            }
        });
    }

    /**
     * This applies only from PROPOSED, APPROVED or BLOCKED. The result is ignored, and a missing
     * command or any other state leaves nothing changed.
     */
    private void markBlocked(String commandId, String code, String message) {
        // Only the command row changes; the transaction's summary state stays as it was.
        updateCommand(commandId, (command, ec) -> {
            if (!Set.of("PROPOSED", "APPROVED", "BLOCKED").contains(text(command.getNoCheckSimple("commandState")))) {
                throw new IllegalStateException("Only a command that has not started execution can be blocked");
            }
            command.set("commandState", "BLOCKED");
            command.set("lastErrorCode", code);
            command.set("lastErrorMessage", message);
            command.set("updatedAt", Timestamp.from(Instant.now()));
        });
    }

    /**
     * Command states move as follows. PROPOSED, APPROVED or BLOCKED go to APPROVED. APPROVED goes
     * to EXECUTING. EXECUTING or RECONCILING goes to VERIFIED. EXECUTING, COMPENSATING or
     * RECONCILING goes to RECONCILIATION_REQUIRED. RECONCILIATION_REQUIRED or VERIFIED goes to
     * RECONCILING. RECONCILING goes to APPROVED. VERIFIED goes to COMPENSATING. COMPENSATING or
     * RECONCILING goes to COMPENSATED. FAILED is set from any state. PROPOSED, APPROVED or
     * BLOCKED goes to BLOCKED.
     */
    private Map<String, Object> updateCommand(String commandId, CommandMutation mutation) {
        // Runs a mutation in one database transaction: lock the row, apply the change, update,
        // commit, and return the new field map.
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            began = ec.getTransaction().begin(null);
            // useCache(false) reads the current database row and forUpdate(true) locks it, so the
            // state check in each mutation sees committed state.
            EntityValue command = ec.getEntity().find(COMMAND).condition("sceneCommandId", commandId)
                .useCache(false).forUpdate(true).disableAuthz().one();
            if (command == null) {
                return rollbackError(ec, began, "RESOURCE_NOT_FOUND", "Scene command not found");
            }
            // Mutations may also change the transaction row through ec; it commits or rolls back
            // together with the command update.
            mutation.apply(command, ec);
            command.update();
            if (began) ec.getTransaction().commit();
            return commandMap(command);
        } catch (IllegalStateException e) {
            rollback(ec, began, e);
            return error("INVALID_COMMAND_STATE", "Scene command state no longer permits this operation");
        } catch (Exception e) {
            rollback(ec, began, e);
            return error("INTERNAL_ERROR", "Failed to update scene command");
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Matches on the identity without the principal, which is the key createOrReuse uses to detect
     * an existing version.
     */
    private static EntityValue findVersion(ExecutionContext ec, String applicationId, String tenantId,
        String chainId, String sceneId, int decisionVersion
    ) {
        return ec.getEntity().find(TRANSACTION).condition("applicationId", applicationId)
            .condition("tenantId", tenantId).condition("chainId", chainId).condition("sceneId", sceneId)
            .condition("decisionVersion", decisionVersion).disableAuthz().one();
    }

    /**
     * A missing transaction is skipped silently, so the command change still commits.
     */
    private static void updateTransactionState(ExecutionContext ec, String transactionId, String state, Timestamp now) {
        EntityValue transaction = find(ec, TRANSACTION, "sceneTransactionId", transactionId);
        if (transaction == null) return;
        transaction.set("transactionState", state);
        transaction.set("updatedAt", now);
        transaction.update();
    }

    /**
     * Same as updateTransactionState, but it also records the error code and message on the
     * transaction.
     */
    private static void updateTransactionFailure(ExecutionContext ec, String transactionId, String state,
        String code, String message, Timestamp now
    ) {
        EntityValue transaction = find(ec, TRANSACTION, "sceneTransactionId", transactionId);
        if (transaction == null) return;
        transaction.set("transactionState", state);
        transaction.set("lastErrorCode", code);
        transaction.set("lastErrorMessage", message);
        transaction.set("updatedAt", now);
        transaction.update();
    }

    /**
     * Single-field lookup with authorization checks turned off for the query, used for ID and
     * idempotency-key lookups.
     */
    private static EntityValue find(ExecutionContext ec, String entity, String field, String value) {
        return ec.getEntity().find(entity).condition(field, value).disableAuthz().one();
    }

    /**
     * Copies a fixed list of fields into an insertion-ordered map; unset fields appear with null
     * values.
     */
    private static Map<String, Object> transactionMap(EntityValue value) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String field : List.of("sceneTransactionId", "applicationId", "tenantId", "chainId", "sceneId",
            "decisionVersion", "planHash", "applicationPrincipalId", "actorPrincipalId", "approvalRef",
            "planInputJson", "causationRef", "factSnapshotRef", "transactionState", "lastErrorCode",
            "lastErrorMessage", "createdAt", "updatedAt")) {
            map.put(field, value.getNoCheckSimple(field));
        }
        return map;
    }

    /**
     * Builds the transaction map and adds its commands as a list.
     */
    private static Map<String, Object> transactionAggregate(ExecutionContext ec, EntityValue transaction) {
        String transactionId = text(transaction.getNoCheckSimple("sceneTransactionId"));
        List<Map<String, Object>> commands = new ArrayList<>();
        // Commands are ordered by commandSeq, so callers see them in proposed sequence regardless
        // of creation time.
        for (EntityValue command : ec.getEntity().find(COMMAND)
            .condition("sceneTransactionId", transactionId).orderBy("commandSeq").disableAuthz().list()) {
            commands.add(commandMap(command));
        }
        Map<String, Object> result = transactionMap(transaction);
        result.put("commands", commands);
        return result;
    }

    /**
     * Fixed field list in a stable order, so responses from every method have the same shape.
     */
    private static Map<String, Object> commandMap(EntityValue value) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String field : List.of("sceneCommandId", "sceneTransactionId", "commandSeq", "idempotencyKey",
            "capabilityId", "commandType", "inputHash", "commandState", "authorizationDecisionRef",
            "commandInputJson", "approvalRef", "nativeApplicationId", "nativeRecordType", "nativeRecordId",
            "receiptJson", "lastErrorCode", "lastErrorMessage", "createdAt", "updatedAt")) {
            map.put(field, value.getNoCheckSimple(field));
        }
        return map;
    }

    /**
     * Wraps the message in an exception only to give the rollback a cause; the caller gets the
     * error map.
     */
    private static Map<String, Object> rollbackError(ExecutionContext ec, boolean began, String code, String message) {
        rollback(ec, began, new IllegalStateException(message));
        return error(code, message);
    }

    private static void rollback(ExecutionContext ec, boolean began, Throwable error) {
        // Does nothing when this call did not begin the transaction.
        if (!began) return;
        try {
            ec.getTransaction().rollback("Scene transaction operation failed", error);
        } catch (Exception ignored) {
            // The original state-machine error remains authoritative.
        }
    }

    /**
     * Stores the trimmed string form of a non-null value; null or blank input leaves the field
     * untouched.
     */
    private static void setOptional(EntityValue value, String field, Object raw) {
        String normalized = text(raw);
        if (!normalized.isEmpty()) value.set(field, normalized);
    }

    /**
     * nameUUIDFromBytes gives a name-based UUID; after removing dashes its 32 hex characters are
     * cut to 24, so with "mbst" the ID is 28 characters and always the same for the same input.
     */
    private static String stableId(String prefix, String value) {
        return prefix + UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8))
            .toString().replace("-", "").substring(0, 24);
    }

    /** Hashes the key-ordered JSON form of the plan input. */
    public static String hashPlanInput(Map<String, Object> planInput) {
        // Uses the same serialization and hash as createOrReuse, so a caller can precompute a
        // matching planHash; failures become IllegalArgumentException instead of an error map.
        try {
            return sha256(OBJECT_MAPPER.writeValueAsString(planInput));
        } catch (Exception e) {
            throw new IllegalArgumentException("Plan input cannot be normalized", e);
        }
    }

    /**
     * Produces "sha256:" followed by 64 lowercase hex characters of the UTF-8 digest.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        return "sha256:" + HexFormat.of().formatHex(digest);
    }

    /**
     * Number values are truncated, so 2.7 becomes 2; text is trimmed and parsed, so " 3 " becomes
     * 3, and null or non-numeric text gives null.
     */
    private static Integer integer(Object value) {
        if (value instanceof Number number) return number.intValue();
        try { return Integer.parseInt(text(value)); } catch (Exception ignored) { return null; }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // Anything that is not a map becomes an empty immutable map, which the isEmpty checks then
        // reject.
        return value instanceof Map<?, ?> raw ? (Map<String, Object>) raw : Map.of();
    }

    private static String text(Object value) {
        // Null becomes an empty string, so the isEmpty checks treat null and blank the same way.
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static Map<String, Object> error(String code, String message) {
        // Callers detect failure by the presence of the "error" key; the map is immutable.
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }

    @FunctionalInterface
    private interface CommandMutation {
        /**
         * Declaring throws Exception lets mutation lambdas call JSON serialization without
         * wrapping checked exceptions.
         */
        void apply(EntityValue value, ExecutionContext ec) throws Exception;
    }
}
