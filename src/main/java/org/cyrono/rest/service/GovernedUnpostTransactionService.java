/*
 * Governs the unposting of one ledger transaction through a Scene transaction. preview validates
 * the input and looks up any prior transaction for the same tenant, chain, scene and key-derived
 * decision version. If none exists, it creates a plan with one proposed command; otherwise it
 * recovers the existing one. approveAndExecute records and binds an explicit approval, then
 * execute runs the gateway's apply and records a verified receipt, a failure or a reconciliation
 * need. recover, execute and reconcile pass the command aggregate through validate before acting,
 * and approveAndExecute does so before approving.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContextFactory;

/**
 * Typed Scene adapter for unposting one native capitalization transaction.
 */
public class GovernedUnpostTransactionService {
    /**
     * Default command type; its text after "accounting." also forms the scene id in preview.
     */
    public static final String COMMAND_TYPE = "accounting.unpost-transaction";

    /**
     * Checked against stored commands, plans and receipts, so an instance only acts on commands of
     * its own type.
     */
    private final String commandType;
    /**
     * Capability id attached to proposed commands and required by validate.
     */
    private static final String CAPABILITY = "commercial.ledger-governed";
    /**
     * INPUTS are the two business identifiers copied into the plan; SCOPE are the project
     * coordinates that preview requires and validate compares on every later call.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "acctgTransId"), SCOPE =
            List.of("tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    /**
     * Production entry point; it wires the gateway to an UnpostLedgerService built from the
     * execution context factory.
     */
    public GovernedUnpostTransactionService(ExecutionContextFactory ecf, SceneTransactionService transactions,
            WorkflowApprovalService workflows) {
        this(transactions, workflows, new UnpostLedgerService(ecf));
    }

    /**
     * Lets a caller supply its own LedgerGateway while keeping the default command type.
     */
    GovernedUnpostTransactionService(SceneTransactionService transactions, WorkflowApprovalService workflows,
            LedgerGateway gateway) {
        this(transactions, workflows, gateway, COMMAND_TYPE);
    }

    /**
     * Allows a different command type. preview strips the first eleven characters
     * ("accounting.".length()) to build the scene id, so the type should keep that prefix.
     */
    protected GovernedUnpostTransactionService(SceneTransactionService transactions, WorkflowApprovalService workflows,
            LedgerGateway gateway, String commandType) {
        this.transactions = transactions;
        this.workflows = workflows;
        this.gateway = gateway;
        this.commandType = commandType;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        Set<String> allowed = new HashSet<>(INPUTS);
        allowed.addAll(SCOPE);
        allowed.add("idempotencyKey");
        // Rejects any key outside INPUTS, SCOPE and idempotencyKey, any non-string or empty scope
        // value, an idempotency key that is missing, empty or over 200 characters, an empty actor,
        // and input that fails normalizedInput.
        if (data == null || input.isEmpty() || data.keySet().stream().anyMatch(k -> !allowed.contains(k))
                || SCOPE.stream()
                .anyMatch(k -> !(data.get(k) instanceof String) || text(data.get(k)).isEmpty())
                || !(data.get("idempotencyKey") instanceof String) || text(data.get("idempotencyKey"))
                .isEmpty() || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty())
            return error("COMMAND_INPUT_INVALID",
                    "Exact organization, capitalization transaction, idempotency " +
                    "key and project scope are required");
        String key = text(data.get("idempotencyKey"));
        // Maps the key's hash into 1..Integer.MAX_VALUE-1, so a negative hash still gives a
        // positive version. A hash of 0 gives 1, and a hash of -5 gives 2147483641 + 1 =
        // 2147483642.
        int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        // With projectId "p1" and channelId "c2" the chain is "p1:c2"; with revisionId "r7" the
        // default scene is "unpost-transaction:r7".
        String chain = data.get("projectId") + ":" + data.get("channelId");
        String scene = commandType.substring("accounting.".length()) + ":" + data.get("revisionId");
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite", text(data.get(
                "tenantId")), chain, scene, decision, actor);
        if (prior.containsKey("error")) {
            // Only a not-found lookup starts a new plan; any other lookup error is passed back
            // unchanged.
            if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
            Map<String, Object> before = gateway.preview(actor, input);
            if (before.containsKey("error")) return before;
            Map<String, Object> commandInput = new LinkedHashMap<>(input);
            // The gateway's fingerprint and approved recipe are persisted with the command, and
            // execute refuses to apply if either is missing.
            commandInput.put("previewFingerprint", before.get("previewFingerprint"));
            commandInput.put("approvedRecipe", before.get("approvedRecipe"));
            Map<String, Object> plan = new LinkedHashMap<>(commandInput);
            // The plan also stores scope, operation, key and actor, so later calls can compare
            // against it in the idempotency check and in validate.
            SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
            plan.put("operationId", commandType);
            plan.put("idempotencyKey", key);
            plan.put("actorPrincipalId", actor);
            Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId",
                    "magicball-business-suite", "tenantId", data.get("tenantId"), "chainId", chain, "sceneId", scene,
                    "decisionVersion", decision, "planInput", plan, "applicationPrincipalId", actor, 
                    "actorPrincipalId", actor, "causationRef", "project-revision:" + data.get("revisionId")));
            if (created.containsKey("error")) return created;
            // createOrReuse may return an existing transaction, and one owned by another principal
            // is denied rather than shared.
            if (!actor.equals(text(created.get("applicationPrincipalId"))))return CommercialLedgerService.denied();
            Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")),
                    Map.of("commandSeq", 1, "commandType", commandType, "capabilityId", CAPABILITY, 
                    "idempotencyKey", key, "commandInput", commandInput));
            if (proposed.containsKey("error")) return proposed;
            Map<String, Object> result = new LinkedHashMap<>(before);
            result.put("status", "validated-preview");
            result.put("operationId", commandType);
            result.put("sceneTransactionId", created.get("sceneTransactionId"));
            result.put("sceneCommandId", proposed.get("sceneCommandId"));
            result.put("planHash", created.get("planHash"));
            result.put("commandInput", commandInput);
            result.put("approvalRequired", true);
            result.put("compensationSupported", false);
            result.put("executionReadiness", "approval-required");
            // The value comes from proposeCommand, so a repeated proposal of the same command is
            // reported as reused.
            result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
            result.put("commandState", proposed.get("commandState"));
            return result;
        }
        // A transaction already exists for this identity. Its stored plan must match the
        // operation, key, both inputs and all scope values, otherwise the key is treated as taken
        // by different input.
        Map<String, Object> priorPlan = parse(prior.get("planInputJson"));
        if (!commandType.equals(priorPlan.get("operationId"))
                || !key.equals(priorPlan.get("idempotencyKey"))
                || INPUTS.stream().anyMatch(k -> !input.get(k).equals(priorPlan.get(k)))
                || SCOPE.stream()
                .anyMatch(k -> !text(data.get(k)).equals(text(priorPlan.get(k)))))
            return error("IDEMPOTENCY_CONFLICT", "This key belongs to another unpost input");
        String id = text(prior.get("sceneTransactionId"));
        Map<String, Object> existing = transactions.getTransaction(id);
        // Finds the command created under this key and returns its recovered, read-only view
        // instead of proposing again.
        for (Map<String, Object> command : CommercialLedgerService.maps(existing.get("commands")))
            if (commandType.equals(command.get("commandType")) && key.equals(command.get("idempotencyKey"))) {
                Map<String, Object> restored = recover(text(command.get("sceneCommandId")), actor, data);
                // Error maps are returned without the flag, so callers see the validation error as
                // is.
                if (!restored.containsKey("error")) restored.put("reused", true);
                return restored;
            }
        return error("INVALID_COMMAND_STATE", "The existing unpost plan has no recoverable command");
    }

    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        // An already verified command is returned as is, so repeating approval does not record a
        // second approval or apply again.
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE",
                "Explicit Scene Command approval is unavailable");
        Map<String, Object> approvalInput = new LinkedHashMap<>();
        Map<String, Object> tx = child(aggregate, "transaction");
        // The approval is tied to the transaction's identity and plan hash, so it cannot be reused
        // for a different plan.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion",
                "planHash"))
            approvalInput.put(key, tx.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) return approval;
        // The workflow instance is bound to the command before execute runs; execute then starts
        // through beginExecution.
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) return bound;
        return execute(id, actor, scope);
    }

    /**
     * Reads state only, with no gateway call. The fixed flags tell callers that nothing was
     * changed or read back from the ledger.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "recovered");
        result.put("operationId", commandType);
        for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey",
                "approvalRef", "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson",
                "lastErrorCode", "lastErrorMessage"))
            result.put(key, command.get(key));
        Map<String, Object> input = parse(command.get("commandInputJson"));
        result.put("commandInput", input);
        // Taken from the parsed input through child, so a missing or non-map recipe becomes an
        // empty map.
        result.put("approvedRecipe", child(input, "approvedRecipe"));
        result.put("receipt", parse(command.get("receiptJson")));
        result.put("planHash", tx.get("planHash"));
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        result.put("businessReadBackPerformed", false);
        timestamp(result, command);
        return result;
    }

    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        // Returning a verified command early keeps a repeated execute from applying the unpost
        // twice.
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        // The stored input must still pass normalizedInput and carry the fingerprint and recipe
        // from preview, otherwise the failure is recorded without calling the ledger.
        if (normalizedInput(input).isEmpty() || text(input.get("previewFingerprint")).isEmpty() || child(input,
                "approvedRecipe").isEmpty())
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID", "Persisted unpost preview is incomplete");
        Map<String, Object> receipt;
        try {
            receipt = gateway.apply(actor, id, input);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(id, failure.code, failure.getMessage());
        } catch (Exception unknown) {
            return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
                    "Native unpost outcome requires reconciliation of the original command receipt");
        }
        // The ledger call has returned. A receipt that fails verification, or an error while
        // recording it, leads to reconciliation with the receipt attached, not to a failure.
        try {
            Map<String, Object> recorded = verified(id, input, receipt);
            if (!recorded.containsKey("error")) return recorded;
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Native unpost committed; command status requires reconciliation", receipt);
        } catch (Exception uncertain) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Native unpost committed; command status requires reconciliation", receipt);
        }
    }

    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        // An EXECUTING command is only taken over once its last update is a Date at least 300
        // seconds old. Updated 4 minutes ago, it is refused; updated 6 minutes ago, it is first
        // moved to reconciliation-required.
        if ("EXECUTING".equals(command.get("commandState"))) {
            Object updated = command.get("updatedAt");
            if (!(updated instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300L)))
                return error("INVALID_COMMAND_STATE", "An active native unpost must finish before reconciliation");
            Map<String, Object> recovering = transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Recovering an interrupted unpost command");
            if (recovering.containsKey("error")) return recovering;
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(command.get("commandInputJson"));
        try {
            Map<String, Object> receipt = gateway.reconcile(actor, id, input);
            // A gateway error keeps the command in reconciliation, using the gateway's own code
            // and message.
            if (receipt.containsKey("error")) return transactions.recordReconciliationRequired(id,
                    text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            // When the gateway reports noEffect, the command is passed to
            // resetApprovedAfterNoEffect instead of being verified.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) return transactions.resetApprovedAfterNoEffect(id);
            return verified(id, input, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "The original native unpost receipt cannot yet be verified");
        }
    }

    private Map<String, Object> verified(String id, Map<String, Object> input, Map<String, Object> receipt) {
        // The receipt must confirm read-back and preserved original entries, and must name this
        // operation, this command id and the same transaction and organization as the stored
        // input.
        if (!Boolean.TRUE.equals(receipt.get("readBackVerified"))
                || !Boolean.TRUE.equals(receipt.get("originalEntriesPreserved"))
                || !commandType.equals(receipt.get("operationId"))
                || !id.equals(receipt.get("sceneCommandId"))
                || !input.get("acctgTransId").equals(receipt.get("acctgTransId"))
                || !input.get("organizationPartyId").equals(receipt.get("organizationPartyId")))
            return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH",
                    "Unpost receipt ownership or source read-back is incomplete", receipt);
        // The verified receipt is recorded against the ledger transaction entity type, keyed by
        // the receipt's acctgTransId.
        return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                "mantle.ledger.transaction.AcctgTrans", text(receipt.get("acctgTransId")), receipt);
    }

    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        // Command type, capability, plan operation and application id must all match this service,
        // or the command is refused.
        if (!commandType.equals(command.get("commandType"))
                || !CAPABILITY.equals(command.get("capabilityId"))
                || !commandType.equals(plan.get("operationId"))
                || !"magicball-business-suite".equals(tx.get("applicationId")))
            return error("COMMAND_NOT_ALLOWED", "Command is outside capitalization unposting");
        // Every scope value must be non-empty and equal to the stored value: tenantId is compared
        // with the transaction, and the other keys with the plan.
        if (scope == null || SCOPE.stream()
                .anyMatch(k -> text(scope.get(k)).isEmpty() || !text(scope.get(k))
                        .equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k)))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // The caller must be the transaction's application principal, the stored input must be
        // valid, and the gateway must grant write access for the organization.
        if (text(actor).isEmpty() || !text(actor).equals(text(tx.get("applicationPrincipalId")))
                || normalizedInput(input).isEmpty() || !gateway.authorized(actor, text(input.get("organizationPartyId")),
                        true))
            return CommercialLedgerService.denied();
        return Map.of("ok", true);
    }

    /**
     * Returns an empty map unless both inputs are strings matching the pattern, which allows 1 to
     * 255 characters starting with a letter or digit.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream()
                .anyMatch(k -> !(data.get(k) instanceof String) || !text(data.get(k))
                        .matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,254}")))
            return Map.of();
        Map<String, Object> input = new LinkedHashMap<>();
        INPUTS.forEach(k -> input.put(k, text(data.get(k))));
        return input;
    }

    /**
     * Adds updatedAt, and for EXECUTING commands the time 300 seconds later, which matches when
     * reconcile will take over the command.
     */
    private static void timestamp(Map<String, Object> result, Map<String, Object> command) {
        if (command.get("updatedAt") instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300L).toString());
        }
    }

    /**
     * Gives an empty map when the key is absent or not a map, so callers can read from the result
     * without null checks.
     */
    static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of();
    }

    /**
     * Blank input or input that is not valid JSON gives an empty map, which the callers then treat
     * as missing or invalid data.
     */
    static Map<String, Object> parse(Object raw) {
        try {
            return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    private static String text(Object value) {
        return CommercialLedgerService.text(value);
    }

    private static Map<String, Object> error(String code, String message) {
        return CommercialLedgerService.error(code, message);
    }

    /**
     * Seam between the governance flow and the ledger: preview supplies the fingerprint and
     * recipe, authorized gates validate, apply performs the unpost, and reconcile reports the
     * receipt, an error or noEffect.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> input);
        boolean authorized(String actor, String organizationPartyId, boolean write);
        Map<String, Object> apply(String actor, String sceneCommandId, Map<String, Object> input);
        Map<String, Object> reconcile(String actor, String sceneCommandId, Map<String, Object> input);
    }
}
