/*
 * Runs a supplier-shipment command through a governed scene transaction. `preview` validates and
 * normalizes the request, asks the ledger gateway for a dry run, then creates or reuses a
 * transaction and proposes a command keyed by the idempotency key. `approveAndExecute` records an
 * explicit workflow approval, binds it to the command and hands over to `execute`, which applies
 * the posting through the gateway and records either a verified receipt or a
 * reconciliation-required state. `reconcile` and `recover` later read the native records back
 * through the gateway. Each entry point after `preview` first loads the command aggregate and
 * passes `validate`, and every outcome is a map in which an "error" key signals failure.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContextFactory;

public class GovernedSupplierShipmentService {
    /**
     * Written into the plan's operationId and used as the command type; `validate` rejects any
     * aggregate whose command or plan carries another value.
     */
    public static final String COMMAND_TYPE = "procurement.ship-supplier-shipment";
    private static final String CAPABILITY = "procurement.supplier-shipment-governed";
    /**
     * The business fields that `normalizedInput` requires as non-empty strings and that an
     * idempotent replay compares one by one.
     */
    private static final List<String> INPUTS = List.of(
            "organizationPartyId", "inboundShipmentCommandId", "transactionDate");
    /**
     * Scope fields required on every request; `validate` checks tenantId against the transaction
     * and the other three against the stored plan.
     */
    private static final List<String> SCOPE = List.of(
            "tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    /**
     * Uses `SupplierShipmentService` as the default ledger gateway.
     */
    public GovernedSupplierShipmentService(ExecutionContextFactory ecf, SceneTransactionService transactions,
                                           WorkflowApprovalService workflows) {
        this(transactions, workflows, new SupplierShipmentService(ecf));
    }

    /**
     * Lets another gateway be supplied. `workflows` may be null, in which case `approveAndExecute`
     * returns APPROVAL_RUNTIME_UNAVAILABLE instead of approving.
     */
    GovernedSupplierShipmentService(SceneTransactionService transactions,
                                    WorkflowApprovalService workflows, LedgerGateway gateway) {
        this.transactions = transactions;
        this.workflows = workflows;
        this.gateway = gateway;
    }

    /**
     * Returns either an error map or the gateway's preview enriched with the transaction and
     * command ids, the plan hash and the command input that execution will later replay.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        Set<String> allowed = new HashSet<>(INPUTS);
        allowed.addAll(SCOPE);
        allowed.add("idempotencyKey");
        // Rejects unknown keys, any blank scope field, a missing or over-200-character idempotency
        // key, a blank actor, and business inputs that `normalizedInput` turns into an empty map.
        if (input.isEmpty() || data.keySet().stream().anyMatch(key -> !allowed.contains(key))
                || SCOPE.stream().anyMatch(key -> text(data.get(key)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty()
                || text(data.get("idempotencyKey")).length() > 200
                || text(actor).isEmpty()) {
            return error("COMMAND_INPUT_INVALID", "Original09 shipment command, organization, "
                    + "business date and project scope are required");
        }
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) {
            return before;
        }
        // The gateway reports which project owns the inbound shipment command, and it must match
        // the requested projectId.
        if (!text(data.get("projectId")).equals(text(before.get("sourceProjectId")))) {
            return error("STALE_OR_MISMATCHED_SCOPE", "Original09 shipment must belong to the current project");
        }
        // Prefers the gateway's own normalized input when it supplies one; otherwise the locally
        // normalized fields are kept.
        input = !child(before, "normalizedInput").isEmpty() ? child(before, "normalizedInput") : input;
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        Map<String, Object> call = new LinkedHashMap<>();
        String key = text(data.get("idempotencyKey"));
        // Positive decision version derived from the idempotency key
        int decision = Math.floorMod(key.hashCode(), 2147483646) + 1;
        // Chain and scene identities come from the request scope, so the same key in a different
        // channel or revision maps to a different transaction.
        String chain = data.get("projectId") + ":" + data.get("channelId");
        String scene = "supplier-shipment:" + data.get("revisionId");
        Map<String, Object> existing = transactions.getTransactionByIdentity(
                "magicball-business-suite", text(data.get("tenantId")), chain, scene, decision, actor);
        if (!existing.containsKey("error")) {
            Map<String, Object> old = parse(existing.get("planInputJson"));
            Map<String, Object> normalized = input;
            // A replay must match the stored operation, key, every business input and every scope
            // value; reusing a key with different input is a conflict rather than a silent reuse.
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey"))
                    || INPUTS.stream().anyMatch(name -> !normalized.get(name).equals(old.get(name)))
                    || SCOPE.stream().anyMatch(name -> !text(data.get(name)).equals(text(old.get(name))))) {
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved supplier dispatch input");
            }
            // Even an exact replay is refused if the gateway's configuration fingerprint differs
            // from the one stored at the first preview.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint"))) {
                return error("STALE_OR_MISMATCHED_SCOPE", "Purchase source or destination configuration "
                        + "changed after the first preview");
            }
        } else if (!"RESOURCE_NOT_FOUND".equals(existing.get("errorCode"))) {
            return existing;
        }
        // The plan holds the command input plus scope, operationId and key; `validate` later reads
        // operationId and scope from this stored plan.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        SCOPE.forEach(name -> plan.put(name, text(data.get(name))));
        plan.put("operationId", COMMAND_TYPE);
        plan.put("idempotencyKey", key);
        call.put("applicationId", "magicball-business-suite");
        call.put("tenantId", data.get("tenantId"));
        call.put("chainId", chain);
        call.put("sceneId", scene);
        call.put("decisionVersion", decision);
        call.put("planInput", plan);
        call.put("applicationPrincipalId", actor);
        call.put("actorPrincipalId", actor);
        call.put("causationRef", "project-revision:" + data.get("revisionId"));
        Map<String, Object> tx = transactions.createOrReuse(call);
        if (tx.containsKey("error")) {
            return tx;
        }
        // Each transaction carries exactly one command, always proposed as sequence 1.
        Map<String, Object> proposed = transactions.proposeCommand(
                text(tx.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY,
                "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) {
            return proposed;
        }
        Map<String, Object> result = new LinkedHashMap<>(before);
        result.put("status", "validated-preview");
        result.put("operationId", COMMAND_TYPE);
        result.put("sceneTransactionId", tx.get("sceneTransactionId"));
        result.put("sceneCommandId", proposed.get("sceneCommandId"));
        result.put("planHash", tx.get("planHash"));
        result.put("commandInput", commandInput);
        // This command always needs explicit approval and cannot be compensated.
        result.put("approvalRequired", true);
        result.put("compensationSupported", false);
        result.put("executionReadiness", "approval-required");
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", proposed.get("commandState"));
        // reconciliationEligibleAt is updatedAt plus 300 seconds (10:00:00Z becomes 10:05:00Z),
        // which matches the idle window that `reconcile` enforces.
        if (proposed.get("updatedAt") instanceof Date updated) {
            result.put("updatedAt", updated.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState"))) {
                result.put("reconciliationEligibleAt", updated.toInstant().plusSeconds(300).toString());
            }
        }
        Map<String, Object> resultReceipt = parse(proposed.get("receiptJson"));
        if (!resultReceipt.isEmpty()) {
            result.put("receipt", resultReceipt);
        }
        return result;
    }

    /**
     * Checks the aggregate, records the approval, binds it to the command, then runs `execute`,
     * which reloads and validates the aggregate again.
     */
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) {
            return valid;
        }
        Map<String, Object> command = child(aggregate, "command");
        // An already verified command is returned as is, so a repeated call neither records a
        // second approval nor posts again.
        if ("VERIFIED".equals(command.get("commandState"))) {
            return command;
        }
        if (workflows == null) {
            return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        }
        Map<String, Object> approvalInput = new LinkedHashMap<>();
        Map<String, Object> tx = child(aggregate, "transaction");
        // The approval input copies the transaction's identity, including planHash, which ties the
        // approval to that exact plan.
        for (String name : List.of("tenantId", "applicationPrincipalId", "chainId",
                "sceneId", "decisionVersion", "planHash")) {
            approvalInput.put(name, tx.get(name));
        }
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) {
            return approval;
        }
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
        return bound.containsKey("error") ? bound : execute(id, actor, scope);
    }

    /**
     * Reports the stored command state. It calls no recording method of the transaction service,
     * so the result is marked readOnly.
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
        for (String name : List.of("sceneCommandId", "sceneTransactionId", "commandState",
                "idempotencyKey", "approvalRef", "nativeApplicationId", "nativeRecordType",
                "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage")) {
            result.put(name, command.get(name));
        }
        result.put("commandInput", parse(command.get("commandInputJson")));
        result.put("receipt", parse(command.get("receiptJson")));
        boolean verified = "VERIFIED".equals(command.get("commandState"));
        // Only verified commands are read back. The read-back must still confirm readBackVerified,
        // the stored receipt is kept as historicalReceipt, and the fresh one replaces receipt and
        // receiptJson.
        if (verified) {
            Map<String, Object> current = gateway.reconcile(actor, id, parse(command.get("commandInputJson")));
            if (current.containsKey("error")) {
                return current;
            }
            if (!Boolean.TRUE.equals(current.get("readBackVerified"))) {
                return error("SUPPLIER_SHIPMENT_SOURCE_MISMATCH",
                        "Verified dispatch no longer has its native source correlation");
            }
            result.put("historicalReceipt", parse(command.get("receiptJson")));
            result.put("receipt", current);
            result.put("receiptJson", writeJson(current));
        }
        result.put("planHash", tx.get("planHash"));
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        result.put("businessReadBackPerformed", verified);
        if (command.get("updatedAt") instanceof Date updated) {
            result.put("updatedAt", updated.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState"))) {
                result.put("reconciliationEligibleAt", updated.toInstant().plusSeconds(300).toString());
            }
        }
        return result;
    }

    /**
     * Moves an approved command through beginExecution, the gateway posting and receipt recording,
     * and maps each failure point to a distinct recorded state.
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
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) {
            return started;
        }
        // Works from the input persisted with the command, normalized again; if it is incomplete
        // or lacks a fingerprint, a definite failure is recorded before anything is posted.
        Map<String, Object> input = parse(started.get("commandInputJson"));
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty()) {
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID",
                    "Persisted supplier dispatch preview is incomplete");
        }
        Map<String, Object> receipt;
        try {
            receipt = gateway.apply(actor, id, input);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(id, failure.code, failure.getMessage());
        } catch (Exception unknown) {
            // The native posting may or may not have happened
            return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
                    "Native supplier dispatch outcome requires source reconciliation");
        }
        // The posting has already succeeded here, so any failure to store the receipt, whether an
        // error map or an exception, keeps the receipt attached and asks for reconciliation.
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
     * Resolves an uncertain posting by reading native records. Its outcome is a verified receipt,
     * a reset to approved when nothing was posted, or another reconciliation-required state.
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
                return error("INVALID_COMMAND_STATE",
                        "An active native posting must finish before source reconciliation");
            }
            // A stale executing command is first moved to reconciliation-required, because
            // `beginReconciliation` starts from that state.
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id,
                    "LEDGER_RECEIPT_PENDING", "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) {
                return recovered;
            }
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) {
            return started;
        }
        try {
            Map<String, Object> receipt = gateway.reconcile(
                    actor, id, parse(child(aggregate, "command").get("commandInputJson")));
            // A gateway error keeps the command awaiting reconciliation under the gateway's own
            // code and message.
            if (receipt.containsKey("error")) {
                return transactions.recordReconciliationRequired(
                        id, text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            }
            // When the read-back shows nothing was posted, the command returns to approved so it
            // can be executed again.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) {
                return transactions.resetApprovedAfterNoEffect(id);
            }
            return verified(id, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "Posted supplier dispatch cannot yet be verified from authoritative records");
        }
    }

    /**
     * Accepts a receipt only when read-back is confirmed and both shipmentId and orderId are
     * present; the native record is identified by the shipmentId.
     */
    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        if (!Boolean.TRUE.equals(receipt.get("readBackVerified"))
                || text(receipt.get("shipmentId")).isEmpty() || text(receipt.get("orderId")).isEmpty()) {
            return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH",
                    "Native receipt is incomplete", receipt);
        }
        return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                "mantle.shipment.Shipment", text(receipt.get("shipmentId")), receipt);
    }

    /**
     * Returns the aggregate's own error, an error map, or {"ok": true}. Command type, scope and
     * principal are checked in that order.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor,
                                         Map<String, Object> scope) {
        if (aggregate.containsKey("error")) {
            return aggregate;
        }
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        if (!COMMAND_TYPE.equals(command.get("commandType"))
                || !CAPABILITY.equals(command.get("capabilityId"))
                || !COMMAND_TYPE.equals(plan.get("operationId"))
                || !"magicball-business-suite".equals(tx.get("applicationId"))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside supplier dispatch");
        }
        // A null scope, or any blank or differing scope value, is treated as stale.
        if (scope == null || SCOPE.stream().anyMatch(name -> text(scope.get(name)).isEmpty()
                || !text(scope.get(name)).equals(text("tenantId".equals(name) ? tx.get(name) : plan.get(name))))) {
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        }
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // Only the principal that created the transaction may act, and the gateway must authorize
        // it for update on the command's organization.
        if (!text(actor).equals(text(tx.get("applicationPrincipalId")))
                || !gateway.authorized(actor, text(input.get("organizationPartyId")), true)) {
            return CommercialLedgerService.denied();
        }
        return Map.of("ok", true);
    }

    /**
     * Returns an empty map for any invalid input, and callers treat empty as invalid. Otherwise it
     * returns the three fields as trimmed-through-`text` strings in INPUTS order.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(key -> !(data.get(key) instanceof String)
                || text(data.get(key)).isEmpty())
                || !"MB74_ORG_RETAIL".equals(data.get("organizationPartyId"))
                || !text(data.get("inboundShipmentCommandId")).matches("mbsc[a-f0-9]{24}")) {
            return Map.of();
        }
        try {
            String date = text(data.get("transactionDate"));
            // A plain yyyy-MM-dd date goes through `LocalDate.parse`, which throws on an
            // impossible calendar day; any other form goes to the ledger timestamp parser, and any
            // exception yields an empty map.
            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                LocalDate.parse(date);
            } else {
                CommercialLedgerService.timestamp(date);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            INPUTS.forEach(key -> result.put(key, text(data.get(key))));
            return result;
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    /**
     * A missing or non-map value becomes an empty map, so callers can read fields without null
     * checks.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of();
    }

    /**
     * Blank input and malformed JSON both become an empty map, which the checks above treat as
     * missing data.
     */
    private static Map<String, Object> parse(Object raw) {
        try {
            return text(raw).isEmpty() ? Map.of()
                    : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {});
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    /**
     * Serialization failure is rethrown unchecked; in `recover` it propagates to the caller.
     */
    private static String writeJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String text(Object value) {
        return CommercialLedgerService.text(value);
    }

    private static Map<String, Object> error(String code, String message) {
        return CommercialLedgerService.error(code, message);
    }

    /**
     * The ledger operations this service depends on: dry-run preview, authorization, posting, and
     * read-back reconciliation. The package-private constructor lets tests or other callers supply
     * their own.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> input);

        boolean authorized(String actor, String organizationPartyId, boolean forUpdate);

        Map<String, Object> apply(String actor, String commandId, Map<String, Object> input);

        Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input);
    }
}
