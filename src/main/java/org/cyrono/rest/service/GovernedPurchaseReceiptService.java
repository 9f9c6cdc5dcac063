/*
 * Runs a governed purchase-receiving command through a scene transaction. preview checks input and
 * scope, asks the ledger gateway for a preview, then creates or reuses a transaction keyed by a
 * version derived from the idempotency key and proposes a single command. approveAndExecute
 * records an explicit workflow approval, binds it to the command and then calls execute, which
 * posts through the gateway and records a failure, a reconciliation-required state or a verified
 * receipt. reconcile and recover re-read native records through the gateway, and every public
 * method except preview first re-runs validate against the stored aggregate. Results carrying an
 * "error" key are passed back unchanged rather than thrown.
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
import org.slf4j.LoggerFactory;

/**
 * Holds only the three collaborators set at construction and has no mutable state of its own.
 */
public class GovernedPurchaseReceiptService {
    public static final String COMMAND_TYPE = "procurement.receive-purchase-shipment";
    private static final String CAPABILITY = "procurement.purchase-receipt-governed";
    /**
     * These business fields must be non-empty strings for normalizedInput, and an idempotent
     * replay must match them exactly.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "supplierShipmentCommandId", "transactionDate");
    /**
     * preview requires these scope fields to be non-empty. validate compares tenantId with the
     * stored transaction and the other three with the stored plan.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    /**
     * Floats are read as BigDecimal, so decimal amounts in stored JSON keep their exact values
     * when parse turns them into maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
        .configure(com.fasterxml.jackson.databind.DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    /**
     * The public constructor uses PurchaseReceiptService as the gateway. The package-level
     * constructor accepts any LedgerGateway implementation.
     */
    public GovernedPurchaseReceiptService(ExecutionContextFactory ecf, SceneTransactionService transactions,
                                          WorkflowApprovalService workflows) { this(transactions, workflows, new PurchaseReceiptService(ecf)); }
    GovernedPurchaseReceiptService(SceneTransactionService transactions, WorkflowApprovalService workflows,
                                   LedgerGateway gateway) { this.transactions = transactions; this.workflows = workflows; this.gateway = gateway; }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> normalizedInput = normalizedInput(data);
        // Only the inputs, the scope fields and idempotencyKey are allowed. Any other key in the
        // request rejects the whole preview.
        Set<String> fields = new HashSet<>(INPUTS); fields.addAll(SCOPE); fields.add("idempotencyKey");
        // An empty normalizedInput covers every input rule it enforces. The idempotency key is
        // also limited to 200 characters, and a blank actor is rejected.
        if (normalizedInput.isEmpty() || data.keySet().stream().anyMatch(field -> !fields.contains(field)) ||
                SCOPE.stream().anyMatch(field -> text(data.get(field)).isEmpty()) || text(data.get("idempotencyKey")).isEmpty() ||
                text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty())
            return error("COMMAND_INPUT_INVALID", "Original10 shipment command, organization, business date and project scope are required");
        // Gateway errors are returned as they are, before any transaction is created.
        Map<String, Object> before = gateway.preview(actor, normalizedInput);
        if (before.containsKey("error")) return before;
        // The shipment's source project, as reported by the gateway, must equal the requested
        // projectId. For example, projectId "p1" against sourceProjectId "p2" fails.
        if (!text(data.get("projectId")).equals(text(before.get("sourceProjectId"))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Original10 shipment must belong to the current project");
        // When the gateway returns its own normalized input, that form replaces the local one for
        // the replay check and for the stored command.
        if (!child(before, "normalizedInput").isEmpty()) normalizedInput = child(before, "normalizedInput");
        Map<String, Object> commandInput = new LinkedHashMap<>(normalizedInput);
        // Pinning the fingerprint in the command input lets execute refuse a persisted preview
        // that lacks it, and lets a replay detect configuration drift.
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        String idempotencyKey = text(data.get("idempotencyKey"));
        // Positive decision version derived from the idempotency key
        int decisionVersion = Math.floorMod(idempotencyKey.hashCode(), Integer.MAX_VALUE - 1) + 1;
        // Built by string concatenation, so these identities change whenever project, channel or
        // revision changes.
        String chainId = data.get("projectId") + ":" + data.get("channelId"), sceneId = "purchase-receipt:" + data.get("revisionId");
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite", text(data.get("tenantId")),
                chainId, sceneId, decisionVersion, actor);
        // An existing transaction is reused only if its stored plan has the same operation, key,
        // inputs and scope. Otherwise the key is treated as taken.
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson"));
            Map<String, Object> normalized = normalizedInput;
            if (!COMMAND_TYPE.equals(old.get("operationId")) ||
                    !idempotencyKey.equals(old.get("idempotencyKey")) ||
                    INPUTS.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k))) ||
                    SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k)))))
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved purchase receiving input");
            // Same key and inputs but a different configuration fingerprint means the source or
            // destination changed since the first preview.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint")))
                return error("STALE_OR_MISMATCHED_SCOPE", "Purchase source or destination configuration changed after the first preview");
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        // The plan holds the command input plus scope, operation and key. These are exactly the
        // fields the replay check reads back from planInputJson.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
        plan.put("operationId", COMMAND_TYPE); plan.put("idempotencyKey", idempotencyKey);
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite",
                "tenantId", data.get("tenantId"), "chainId", chainId, "sceneId", sceneId, "decisionVersion", decisionVersion,
                "planInput", plan, "applicationPrincipalId", actor, "actorPrincipalId", actor,
                "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // Each transaction carries one command with sequence 1. On reuse, proposeCommand reports
        // reused, and the existing command state is returned.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY,
                "idempotencyKey", idempotencyKey, "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
        // Starts from the gateway preview so its fields reach the caller, then overlays the
        // transaction and command details.
        Map<String, Object> result = new LinkedHashMap<>(before);
        result.put("status", "validated-preview"); result.put("operationId", COMMAND_TYPE);
        result.put("sceneTransactionId", created.get("sceneTransactionId")); result.put("sceneCommandId", proposed.get("sceneCommandId"));
        result.put("planHash", created.get("planHash")); result.put("commandInput", commandInput);
        result.put("approvalRequired", true); result.put("compensationSupported", false);
        // reused is true only when proposeCommand returns Boolean.TRUE; a missing or other value
        // gives false.
        result.put("executionReadiness", "approval-required"); result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", proposed.get("commandState"));
        Object updated = proposed.get("updatedAt");
        // Timestamps are reported only when updatedAt is a Date. For an EXECUTING command,
        // eligibility is updatedAt plus 300 seconds, the same wait reconcile enforces; an update
        // at 10:00:00 becomes eligible at 10:05:00.
        if (updated instanceof Date timestamp) {
            result.put("updatedAt", timestamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState")))
                result.put("reconciliationEligibleAt", timestamp.toInstant().plusSeconds(300).toString());
        }
        // The receipt is added only when receiptJson parses to a non-empty map.
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) result.put("receipt", receipt);
        return result;
    }

    public Map<String, Object> approveAndExecute(String commandId, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        Map<String, Object> compatibility = validate(aggregate, actor, scope);
        if (compatibility.containsKey("error")) return compatibility;
        Map<String, Object> command = child(aggregate, "command");
        // An already verified command is returned as stored, so repeating the call neither records
        // a second approval nor posts again.
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        // The approval is bound to six transaction fields, including planHash, so it covers
        // exactly this plan version.
        Map<String, Object> approvalBinding = new LinkedHashMap<>(); Map<String, Object> transaction = child(aggregate, "transaction");
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash"))
            approvalBinding.put(key, transaction.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(commandId, actor, approvalBinding);
        if (approval.containsKey("error")) return approval;
        // The approval instance is bound to the command before execute, which validates the
        // aggregate again from scratch.
        Map<String, Object> authorization = transactions.authorizeAndBindApproval(commandId, text(approval.get("instanceId")), actor);
        if (authorization.containsKey("error")) return authorization;
        return execute(commandId, actor, scope);
    }

    public Map<String, Object> recover(String commandId, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        Map<String, Object> compatibility = validate(aggregate, actor, scope);
        if (compatibility.containsKey("error")) return compatibility;
        // Reports the stored command without changing its state. Only a VERIFIED command triggers
        // a gateway read-back.
        Map<String, Object> command = child(aggregate, "command"), transaction = child(aggregate, "transaction");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "recovered"); result.put("operationId", COMMAND_TYPE);
        for (String field : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey", "approvalRef",
                "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage")) result.put(field, command.get(field));
        result.put("commandInput", parse(command.get("commandInputJson"))); result.put("receipt", parse(command.get("receiptJson")));
        boolean verified = "VERIFIED".equals(command.get("commandState"));
        if (verified) {
            // The live read-back becomes the receipt, and the stored receipt is kept as
            // historicalReceipt. A read-back that is not verified fails the whole recovery.
            Map<String, Object> reconciliation = gateway.reconcile(actor, commandId, parse(command.get("commandInputJson")));
            if (reconciliation.containsKey("error")) return reconciliation;
            if (!Boolean.TRUE.equals(reconciliation.get("readBackVerified")))
                return error("PURCHASE_RECEIPT_SOURCE_MISMATCH", "Verified dispatch no longer has its native source correlation");
            result.put("historicalReceipt", parse(command.get("receiptJson"))); result.put("receipt", reconciliation); result.put("receiptJson", writeJson(reconciliation));
        }
        // businessReadBackPerformed is true exactly when the verified branch above ran.
        result.put("planHash", transaction.get("planHash")); result.put("readOnly", true); result.put("commercialMutationPerformed", false);
        result.put("businessReadBackPerformed", verified);
        Object updated = command.get("updatedAt");
        if (updated instanceof Date timestamp) {
            result.put("updatedAt", timestamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState")))
                result.put("reconciliationEligibleAt", timestamp.toInstant().plusSeconds(300).toString());
        }
        return result;
    }

    public Map<String, Object> execute(String commandId, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        Map<String, Object> compatibility = validate(aggregate, actor, scope);
        if (compatibility.containsKey("error")) return compatibility;
        Map<String, Object> command = child(aggregate, "command");
        // A verified command returns early before beginExecution, so the native posting is not
        // repeated.
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        // The input comes from the state returned by beginExecution rather than from the aggregate
        // read earlier.
        Map<String, Object> executing = transactions.beginExecution(commandId, actor);
        if (executing.containsKey("error")) return executing;
        Map<String, Object> input = parse(executing.get("commandInputJson"));
        // A persisted input that no longer normalizes, or that lacks its fingerprint, is recorded
        // as a failure before anything is posted.
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty())
            return transactions.recordFailure(commandId, "COMMAND_INPUT_INVALID", "Persisted purchase receiving preview is incomplete");
        Map<String, Object> receipt;
        // KnownFailure is recorded as a plain failure with its own code. Any other exception
        // leaves it unknown whether the posting happened, so the command is moved to
        // reconciliation instead of failure.
        try { receipt = gateway.apply(actor, commandId, input); }
        catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(commandId, failure.code, failure.getMessage());
        }
        catch (Exception failure) {
            LoggerFactory.getLogger(getClass()).error("Native purchase receipt outcome is uncertain for command {}", commandId, failure);
            return transactions.recordReconciliationRequired(commandId, "LEDGER_OUTCOME_UNCERTAIN",
                    "Native purchase receiving outcome requires source reconciliation");
        }
        // Once apply has returned, the posting is treated as committed. An incomplete receipt or
        // any error while recording it leads to reconciliation carrying the receipt, never to a
        // failure state.
        try {
            Map<String, Object> verified = verified(commandId, receipt);
            return verified.containsKey("error") ? transactions.recordReconciliationRequired(commandId,
                    "LEDGER_RECEIPT_PENDING", "Native posting committed; durable command receipt requires reconciliation", receipt) : verified;
        } catch (Exception failure) {
            return transactions.recordReconciliationRequired(commandId, "LEDGER_RECEIPT_PENDING",
                    "Native posting committed; durable command receipt requires reconciliation", receipt);
        }
    }

    public Map<String, Object> reconcile(String commandId, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        Map<String, Object> compatibility = validate(aggregate, actor, scope);
        if (compatibility.containsKey("error")) return compatibility;
        // An EXECUTING command can be reconciled only if updatedAt is a Date at least 300 seconds
        // old. With an update at 10:00:00, a call at 10:04:00 is refused and one at 10:05:00
        // proceeds. The command is then marked reconciliation-required before reconciliation
        // begins.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object timestamp = child(aggregate, "command").get("updatedAt");
            if (!(timestamp instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300)))
                return error("INVALID_COMMAND_STATE", "An active native posting must finish before source reconciliation");
            Map<String, Object> recovering = transactions.recordReconciliationRequired(commandId, "LEDGER_RECEIPT_PENDING",
                    "Recovering a native posting whose durable receipt is pending");
            if (recovering.containsKey("error")) return recovering;
        }
        Map<String, Object> started = transactions.beginReconciliation(commandId);
        if (started.containsKey("error")) return started;
        try {
            // Uses the command input from the aggregate read at the start of the call.
            Map<String, Object> receipt = gateway.reconcile(actor, commandId, parse(child(aggregate, "command").get("commandInputJson")));
            // A gateway error result leaves the command reconciliation-required under the
            // gateway's own code and message.
            if (receipt.containsKey("error")) return transactions.recordReconciliationRequired(commandId,
                    text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            // When the native side shows no effect, the command returns to approved so it can be
            // executed again.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) return transactions.resetApprovedAfterNoEffect(commandId);
            return verified(commandId, receipt);
        } catch (Exception failure) {
            return transactions.recordReconciliationRequired(commandId, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "Posted purchase receiving cannot yet be verified from authoritative records");
        }
    }

    /**
     * Records a verified receipt only if the read-back is confirmed and both shipmentId and
     * orderId are present. The shipment id becomes the native record id; otherwise the command
     * stays pending reconciliation with the receipt attached.
     */
    private Map<String, Object> verified(String commandId, Map<String, Object> receipt) {
        if (!Boolean.TRUE.equals(receipt.get("readBackVerified")) || text(receipt.get("shipmentId")).isEmpty() ||
                text(receipt.get("orderId")).isEmpty())
            return transactions.recordReconciliationRequired(commandId, "LEDGER_READ_BACK_MISMATCH", "Native receipt is incomplete", receipt);
        return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", "mantle.shipment.Shipment",
                text(receipt.get("shipmentId")), receipt);
    }

    /**
     * Returns the aggregate's own error, a specific error map, or {"ok": true}. Callers test only
     * for the "error" key.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command"), transaction = child(aggregate, "transaction"), plan = parse(transaction.get("planInputJson"));
        // The command, its capability, the stored plan and the application id must all belong to
        // purchase receiving.
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId")) ||
                !COMMAND_TYPE.equals(plan.get("operationId")) || !"magicball-business-suite".equals(transaction.get("applicationId")))
            return error("COMMAND_NOT_ALLOWED", "Command is outside purchase receiving");
        // A null scope is rejected. tenantId is compared with the transaction and the other fields
        // with the stored plan, so a newer project revision makes older commands stale.
        if (scope == null || SCOPE.stream().anyMatch(field -> text(scope.get(field)).isEmpty() ||
                !text(scope.get(field)).equals(text("tenantId".equals(field) ? transaction.get(field) : plan.get(field)))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // The caller must be the transaction's application principal and must also have gateway
        // write authorization for the command's organization.
        if (!text(actor).equals(text(transaction.get("applicationPrincipalId"))) ||
                !gateway.authorized(actor, text(input.get("organizationPartyId")), true)) return CommercialLedgerService.denied();
        return Map.of("ok", true);
    }

    /**
     * Returns the three inputs as text in INPUTS order, or an empty map for a null map, a missing
     * or non-string field, or an unaccepted value.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(field -> !(data.get(field) instanceof String) ||
                text(data.get(field)).isEmpty())) return Map.of();
        // Only one organization id is accepted. The shipment command id must be "mbsc" followed by
        // exactly 24 lowercase hex digits.
        if (!"MB74_ORG_RETAIL".equals(data.get("organizationPartyId")) ||
                !text(data.get("supplierShipmentCommandId")).matches("mbsc[a-f0-9]{24}")) return Map.of();
        try {
            String date = text(data.get("transactionDate"));
            // A yyyy-mm-dd value must be a real calendar day, so a day past the month's end fails.
            // Any other form must be accepted by CommercialLedgerService.timestamp, and any
            // exception yields the empty map.
            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(date);
            else CommercialLedgerService.timestamp(date);
            Map<String, Object> result = new LinkedHashMap<>(); INPUTS.forEach(field -> result.put(field, text(data.get(field)))); return result;
        } catch (Exception invalid) { return Map.of(); }
    }

    /**
     * A missing or non-map field yields an empty immutable map, so callers can read nested fields
     * without null checks.
     */
    private static Map<String, Object> child(Map<String, Object> root, String field) {
        return root.get(field) instanceof Map ? (Map<String, Object>) root.get(field) : Map.of();
    }

    /**
     * Blank input and malformed JSON both give an empty map, so callers cannot tell a missing
     * document from an invalid one.
     */
    private static Map<String, Object> parse(Object json) {
        try { return text(json).isEmpty() ? Map.of() : JSON.readValue(text(json), new TypeReference<Map<String, Object>>() { }); }
        catch (Exception invalid) { return Map.of(); }
    }

    /**
     * Serialization errors are rethrown unchecked. In recover, such an error propagates to the
     * caller.
     */
    private static String writeJson(Object value) {
        try { return JSON.writeValueAsString(value); } catch (Exception failure) { throw new IllegalStateException(failure); }
    }

    private static String text(Object value) { return CommercialLedgerService.text(value); }
    private static Map<String, Object> error(String code, String message) { return CommercialLedgerService.error(code, message); }

    /**
     * apply may throw CommercialLedgerService.KnownFailure for expected rejections. preview and
     * reconcile report problems as maps with an "error" key, and reconcile may also set
     * readBackVerified or noEffect.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> normalized);
        boolean authorized(String actor, String organizationPartyId, boolean write);
        Map<String, Object> apply(String actor, String commandId, Map<String, Object> input);
        Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input);
    }
}
