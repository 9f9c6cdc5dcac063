/*
 * Governs one native received-inventory move as a scene command. preview validates and normalizes
 * the request and asks the ledger gateway for a before-state. It then records an idempotent scene
 * transaction and one proposed command. approveAndExecute records an explicit workflow approval,
 * binds it, then calls execute, which posts through the gateway and ends in a verified receipt, a
 * recorded failure or a reconciliation-required state. reconcile and recover later read the native
 * records back. Each command-level entry point first re-reads the command aggregate and passes
 * validate, and a map carrying an "error" key is passed straight back to the caller.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContextFactory;
import org.slf4j.LoggerFactory;

public class GovernedReceivedInventoryMoveService {

    /**
     * Serves both as the command type and as the plan's operationId; validate rejects any
     * aggregate whose command or plan carries another value.
     */
    public static final String COMMAND_TYPE = "inventory.move-received-inventory";
    /**
     * Capability attached to the proposed command and required again by validate.
     */
    private static final String CAPABILITY = "inventory.received-inventory-move-governed";
    /**
     * The eight inputs normalizedInput requires as non-empty strings; preview also compares each
     * against a prior plan to detect idempotency conflicts.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "purchaseReceiptCommandId", "assetId",
            "facilityId", "fromLocationSeqId", "toLocationSeqId", "quantity", "transactionDate");
    /**
     * Scope keys preview requires and copies into the plan, and that validate requires callers to
     * repeat on every later call.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    /**
     * Shared mapper used by parse and writeJson.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Native side of the move: preview computes the before-state, authorized checks the actor for
     * an organization, apply posts the move, and reconcile reads back the native outcome; both
     * reconcile and recover here call gateway.reconcile.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> input);
        boolean authorized(String actor, String organizationPartyId, boolean mutating);
        Map<String, Object> apply(String actor, String commandId, Map<String, Object> frozen);
        Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> frozen);
    }

    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    public GovernedReceivedInventoryMoveService(ExecutionContextFactory ecf, SceneTransactionService transactions,
            WorkflowApprovalService workflows) {
        // Default wiring uses a ReceivedInventoryMoveService built from the execution context
        // factory as the ledger gateway.
        this(transactions, workflows, new ReceivedInventoryMoveService(ecf));
    }

    /**
     * Lets any LedgerGateway be supplied directly; workflows may be null, in which case
     * approveAndExecute refuses.
     */
    GovernedReceivedInventoryMoveService(SceneTransactionService transactions, WorkflowApprovalService workflows,
            LedgerGateway gateway) {
        this.transactions = transactions;
        this.workflows = workflows;
        this.gateway = gateway;
    }

    /**
     * Returns an error map or the gateway preview enriched with transaction and command ids;
     * repeating a call with the same key, scope and input reuses the same transaction, because its
     * identity is derived only from scope and key.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        // Empty when any input fails normalization, which the combined check below reports as
        // COMMAND_INPUT_INVALID.
        Map<String, Object> input = normalizedInput(data);
        // Any request key outside inputs, scope and idempotencyKey makes the whole request
        // invalid, so misspelled fields are not silently ignored.
        Set<String> allowed = new HashSet<>(INPUTS);
        allowed.addAll(SCOPE);
        allowed.add("idempotencyKey");
        if (input.isEmpty() || data.keySet().stream().anyMatch(name -> !allowed.contains(name))
                || SCOPE.stream().anyMatch(name -> text(data.get(name)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty()
                || text(data.get("idempotencyKey")).length() > 200
                || text(actor).isEmpty()) {
            // One combined error covers every shape problem, so the message does not say which
            // check failed.
            return error("COMMAND_INPUT_INVALID", "Original11 receipt command, asset, warehouse locations, "
                    + "quantity, date and project scope are required");
        }
        // The gateway's own error map is returned unchanged.
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) {
            return before;
        }
        // The receipt named in the input must come from the same project and tenant as the request
        // scope.
        if (!text(data.get("projectId")).equals(text(before.get("sourceProjectId")))
                || !text(data.get("tenantId")).equals(text(before.get("sourceTenantId")))) {
            return error("STALE_OR_MISMATCHED_SCOPE",
                    "Original11 receipt must belong to the current project and tenant");
        }
        // When the gateway supplies its own normalized form, that form replaces the locally
        // normalized input for everything stored below.
        if (!child(before, "normalizedInput").isEmpty()) {
            input = child(before, "normalizedInput");
        }
        // commandInput is what execute later reads back; it carries the configuration fingerprint
        // so a later preview with the same key can detect configuration drift.
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));

        String key = text(data.get("idempotencyKey"));
        // Derive a stable, strictly positive decision version from the idempotency key
        int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        // Chain groups by project and channel, scene by revision; with tenant and decision version
        // they form the identity looked up next and passed to createOrReuse.
        String chain = data.get("projectId") + ":" + data.get("channelId");
        String scene = "received-inventory-move:" + data.get("revisionId");
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite",
                text(data.get("tenantId")), chain, scene, decision, actor);
        // A prior transaction under this identity is accepted only if it was planned for this
        // command type, key, the same eight inputs and the same scope.
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson"));
            Map<String, Object> normalized = input;
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey"))
                    || INPUTS.stream().anyMatch(name -> !normalized.get(name).equals(old.get(name)))
                    || SCOPE.stream().anyMatch(name -> !text(data.get(name)).equals(text(old.get(name))))) {
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved received inventory move input");
            }
            // Same input but a different fingerprint means the source or destination configuration
            // changed since the first preview, so the stored plan is not reused.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint"))) {
                return error("STALE_OR_MISMATCHED_SCOPE", "Purchase source or destination configuration changed "
                        + "after the first preview");
            }
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) {
            // Only RESOURCE_NOT_FOUND means there is no prior transaction; any other lookup error
            // is returned as is.
            return prior;
        }

        // The plan adds scope values, operation id and key to the command input; validate later
        // compares scope and operation id against this stored plan.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        SCOPE.forEach(name -> plan.put(name, text(data.get(name))));
        plan.put("operationId", COMMAND_TYPE);
        plan.put("idempotencyKey", key);

        // Creates the transaction or returns the existing one for the same identity; causationRef
        // ties it to the project revision.
        Map<String, Object> created = transactions.createOrReuse(Map.of(
                "applicationId", "magicball-business-suite", "tenantId", data.get("tenantId"),
                "chainId", chain, "sceneId", scene, "decisionVersion", decision,
                "planInput", plan, "applicationPrincipalId", actor, "actorPrincipalId", actor,
                "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) {
            return created;
        }
        // Proposes the transaction's single command at sequence 1; proposed.reused tells whether
        // an existing command came back.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")),
                Map.of("commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY,
                        "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) {
            return proposed;
        }
        // Starts from the gateway preview so its fields stay visible, then adds transaction
        // metadata; approval is always required and compensation never offered.
        Map<String, Object> result = new LinkedHashMap<>(before);
        result.put("status", "validated-preview");
        result.put("operationId", COMMAND_TYPE);
        result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", proposed.get("sceneCommandId"));
        result.put("planHash", created.get("planHash"));
        result.put("commandInput", commandInput);
        result.put("approvalRequired", true);
        result.put("compensationSupported", false);
        result.put("executionReadiness", "approval-required");
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", proposed.get("commandState"));
        Object updated = proposed.get("updatedAt");
        // reconciliationEligibleAt is updatedAt plus 300 seconds, the same idle window reconcile
        // waits before taking over an EXECUTING command; an update at 10:00:00 yields 10:05:00.
        if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState"))) {
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
            }
        }
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) {
            result.put("receipt", receipt);
        }
        return result;
    }

    /**
     * An already VERIFIED command is returned without recording another approval.
     */
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) {
            return valid;
        }
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) {
            return command;
        }
        // Without a workflow service no approval can be recorded, so the command is not executed.
        if (workflows == null) {
            return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        }
        Map<String, Object> approvalInput = new LinkedHashMap<>();
        Map<String, Object> tx = child(aggregate, "transaction");
        // The approval is recorded against the transaction identity and plan hash, tying it to
        // this exact plan.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion",
                "planHash")) {
            approvalInput.put(key, tx.get(key));
        }
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) {
            return approval;
        }
        // After binding, execute fetches and validates the aggregate again before starting.
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) {
            return bound;
        }
        return execute(id, actor, scope);
    }

    /**
     * Read-only status report that never posts; only for VERIFIED commands does it read native
     * records back through the gateway.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) {
            return valid;
        }
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "recovered");
        result.put("operationId", COMMAND_TYPE);
        // Copied verbatim; a field absent from the command is stored as null.
        for (String key : new String[]{"sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey",
                "approvalRef", "nativeApplicationId", "nativeRecordType", "nativeRecordId",
                "receiptJson", "lastErrorCode", "lastErrorMessage"}) {
            result.put(key, command.get(key));
        }
        result.put("commandInput", parse(command.get("commandInputJson")));
        result.put("receipt", parse(command.get("receiptJson")));
        boolean verified = "VERIFIED".equals(command.get("commandState"));
        if (verified) {
            // The read-back must still confirm the native source, otherwise the whole report
            // becomes a mismatch error.
            Map<String, Object> current = gateway.reconcile(actor, id,
                    parse(command.get("commandInputJson")));
            if (current.containsKey("error")) {
                return current;
            }
            if (!Boolean.TRUE.equals(current.get("readBackVerified"))) {
                return error("RECEIVED_MOVE_SOURCE_MISMATCH",
                        "Verified dispatch no longer has its native source correlation");
            }
            // The stored receipt is kept as historicalReceipt while receipt and receiptJson now
            // show the fresh read-back.
            result.put("historicalReceipt", parse(command.get("receiptJson")));
            result.put("receipt", current);
            result.put("receiptJson", writeJson(current));
        }
        result.put("planHash", tx.get("planHash"));
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        // Read-back only happens for VERIFIED commands, so this flag mirrors verified.
        result.put("businessReadBackPerformed", verified);
        Object updated = command.get("updatedAt");
        if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState"))) {
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
            }
        }
        return result;
    }

    /**
     * Posts an approved command and records how the gateway call ended; a VERIFIED command is
     * returned without posting again.
     */
    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) {
            return valid;
        }
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) {
            return command;
        }
        // An error from beginExecution is returned before the ledger is touched.
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) {
            return started;
        }
        // Input comes from the started command, not the earlier aggregate, and is normalized again
        // so an incomplete stored preview fails before posting.
        Map<String, Object> input = parse(started.get("commandInputJson"));
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty()) {
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID",
                    "Persisted received inventory move preview is incomplete");
        }
        Map<String, Object> receipt;
        try {
            // A KnownFailure carries its own code and is recorded as a plain failure; any other
            // exception leaves the outcome unknown.
            receipt = gateway.apply(actor, id, input);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(id, failure.code, failure.getMessage());
        } catch (Exception unknown) {
            // The native posting may or may not have happened; leave it for reconciliation
            LoggerFactory.getLogger(getClass()).error("Native received inventory move outcome is uncertain for command {}", id, unknown);
            return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
                    "Native received inventory move outcome requires source reconciliation");
        }
        // From here the posting has succeeded, so every path keeps the receipt; if recording fails
        // or throws, the command is marked for reconciliation with that receipt instead of failed.
        try {
            Map<String, Object> recorded = verified(id, receipt);
            if (!recorded.containsKey("error")) {
                return recorded;
            }
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Native posting committed; durable command receipt requires reconciliation", receipt);
        } catch (Exception uncertain) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Native posting committed; durable command receipt requires reconciliation", receipt);
        }
    }

    /**
     * Re-derives a command's outcome from native records after an uncertain or pending execution.
     */
    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) {
            return valid;
        }
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object updated = child(aggregate, "command").get("updatedAt");
            // An executing command is only taken over once it has been idle for five minutes
            if (!(updated instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300))) {
                return error("INVALID_COMMAND_STATE", "An active native posting must finish before source reconciliation");
            }
            // A stale EXECUTING command is moved to reconciliation-required before
            // beginReconciliation is called; a failure here is returned.
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) {
                return recovered;
            }
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) {
            return started;
        }
        try {
            // Uses the command input from the aggregate read at the start of this call.
            Map<String, Object> receipt = gateway.reconcile(actor, id,
                    parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error")) {
                return transactions.recordReconciliationRequired(id, text(receipt.get("errorCode")),
                        text(receipt.get("errorMessage")));
            }
            // noEffect means the posting did not happen, so the command is reset to approved
            // rather than failed.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) {
                return transactions.resetApprovedAfterNoEffect(id);
            }
            // verified chooses between a verified receipt and a read-back mismatch; any exception
            // from the gateway or recording ends as LEDGER_RECONCILIATION_UNAVAILABLE.
            return verified(id, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "Posted received inventory move cannot yet be verified from authoritative records");
        }
    }

    /**
     * A receipt counts only when readBackVerified is true and it names an asset, whose id becomes
     * the command's native record id; otherwise the receipt is kept under a read-back mismatch.
     */
    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        if (Boolean.TRUE.equals(receipt.get("readBackVerified")) && !text(receipt.get("assetId")).isEmpty()) {
            return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                    "mantle.product.asset.Asset", text(receipt.get("assetId")), receipt);
        }
        return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH",
                "Native receipt is incomplete", receipt);
    }

    /**
     * Shared guard for approveAndExecute, execute, reconcile and recover; returns the aggregate's
     * own error, a specific error map, or a map with ok set to true.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) {
            return aggregate;
        }
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        // Rejects another command type, capability, plan operation or application, so these entry
        // points cannot act on unrelated scene commands.
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId"))
                || !COMMAND_TYPE.equals(plan.get("operationId"))
                || !"magicball-business-suite".equals(tx.get("applicationId"))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside received inventory move");
        }
        // The tenant is checked against the transaction, the other scope keys against the stored plan
        if (scope == null || SCOPE.stream().anyMatch(name -> text(scope.get(name)).isEmpty()
                || !text(scope.get(name)).equals(text("tenantId".equals(name) ? tx.get(name) : plan.get(name))))) {
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        }
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // Only the principal that created the transaction may act, and the gateway must also
        // authorize it for mutation in the command's organization.
        if (!text(actor).equals(text(tx.get("applicationPrincipalId")))
                || !gateway.authorized(actor, text(input.get("organizationPartyId")), true)) {
            return CommercialLedgerService.denied();
        }
        return Map.of("ok", true);
    }

    /**
     * Returns a new map of the eight inputs as text with quantity canonicalized, or an empty map
     * when any check fails; the empty map is the only failure signal.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        // Organization and facility must equal fixed values, and the receipt command id must be
        // mbsc followed by 24 lowercase hex digits.
        if (data == null || INPUTS.stream().anyMatch(name -> !(data.get(name) instanceof String)
                || text(data.get(name)).isEmpty())
                || !"MB74_ORG_RETAIL".equals(data.get("organizationPartyId"))
                || !text(data.get("purchaseReceiptCommandId")).matches("mbsc[a-f0-9]{24}")
                || !"MB74_WAREHOUSE".equals(data.get("facilityId"))) {
            return Map.of();
        }
        // Ids are limited to 1 to 40 letters, digits, underscores or hyphens.
        for (String name : List.of("assetId", "fromLocationSeqId", "toLocationSeqId")) {
            if (!text(data.get(name)).matches("[A-Za-z0-9_-]{1,40}")) {
                return Map.of();
            }
        }
        try {
            String date = text(data.get("transactionDate"));
            // A YYYY-MM-DD date must be a real calendar day, since LocalDate.parse throws
            // otherwise; other forms go to CommercialLedgerService.timestamp, and an exception
            // from either rejects the input.
            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                LocalDate.parse(date);
            } else {
                CommercialLedgerService.timestamp(date);
            }
            String raw = text(data.get("quantity"));
            // Up to 12 integer digits and 6 decimals, no sign or exponent; zero passes the pattern
            // but the signum check rejects it.
            if (!raw.matches("[0-9]{1,12}(\\.[0-9]{1,6})?")) {
                return Map.of();
            }
            BigDecimal quantity = new BigDecimal(raw);
            if (quantity.signum() <= 0) {
                return Map.of();
            }
            Map<String, Object> result = new LinkedHashMap<>();
            INPUTS.forEach(name -> result.put(name, text(data.get(name))));
            // Canonical form: 12.500 becomes 12.5 and 100 stays 100 because toPlainString avoids
            // 1E+2, so equal amounts compare equal in the idempotency check.
            result.put("quantity", quantity.stripTrailingZeros().toPlainString());
            return result;
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    /**
     * A missing or non-map value yields an empty immutable map, so callers never get null.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of();
    }

    /**
     * Empty text and invalid JSON both give an empty map, which callers treat like a missing
     * field.
     */
    private static Map<String, Object> parse(Object raw) {
        try {
            return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {});
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    /**
     * A serialization failure is rethrown unchecked.
     */
    private static String writeJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Both helpers delegate so text conversion and error maps match CommercialLedgerService.
     */
    private static String text(Object value) { return CommercialLedgerService.text(value); }
    private static Map<String, Object> error(String code, String message) { return CommercialLedgerService.error(code, message); }
}
