/*
 * Wraps one native concurrent order batch in a governed scene command lifecycle. preview checks
 * and normalizes the fixed order input, asks the gateway for a preview, then creates or reuses a
 * scene transaction keyed by the idempotency key and proposes command 1. approveAndExecute records
 * an explicit workflow approval, binds it and calls execute, which applies the batch through the
 * gateway once and records either a verified receipt or a reconciliation-required state. reconcile
 * and recover re-read the source records later. Every method after preview first runs validate on
 * the persisted command aggregate, and results and failures both travel as maps, with an "error"
 * key marking failure.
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

/** Governed boundary for one approved concurrent order batch; it never repeats or compensates source writes. */
public class GovernedConcurrentOrderReservationService {
    public static final String COMMAND_TYPE = "inventory.place-concurrent-orders";
    private static final String CAPABILITY = "inventory.concurrent-order-reservation-governed";
    /**
     * Every one of these keys must be a non-empty string for normalizedInput to accept the input;
     * together with SCOPE and idempotencyKey they are also the only keys preview allows.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "customerPartyId", "productStoreId", "productId",
            "unitProductId", "workerCount", "quantityPerProduct", "currencyUomId", "transactionDate");
    /**
     * These scope keys are stored in the plan input and compared on each later call. validate
     * checks tenantId against the transaction and the other three against the plan.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    /**
     * Shared parser used by parse; the same instance serves all calls.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    /**
     * The public constructor always builds the default gateway from the given factory, so any
     * other gateway can only come in through the package-private constructor below.
     */
    public GovernedConcurrentOrderReservationService(ExecutionContextFactory ecf, SceneTransactionService transactions,
                                                     WorkflowApprovalService workflows) { this(transactions, workflows, new ConcurrentOrderReservationService(ecf)); }

    GovernedConcurrentOrderReservationService(SceneTransactionService transactions, WorkflowApprovalService workflows,
                                              LedgerGateway gateway) {
        this.transactions = transactions; this.workflows = workflows; this.gateway = gateway;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        Set<String> allowed = new HashSet<>(INPUTS);
        allowed.addAll(SCOPE); allowed.add("idempotencyKey");
        // Rejection happens before any gateway or transaction call. The cases are: fixed input
        // that fails normalization, any unexpected top-level key, a blank scope value, a missing
        // or over-200-character idempotency key, or a blank actor.
        if (input.isEmpty() || data.keySet().stream().anyMatch(k -> !allowed.contains(k)) || SCOPE.stream().anyMatch(k -> text(data.get(k)).isEmpty()) ||
                text(data.get("idempotencyKey")).isEmpty() || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty())
            return error("COMMAND_INPUT_INVALID", "Valid fixed five-worker dual-product order input, currency and organization business date or ISO instant, and project scope are required");
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) return before;
        // When the gateway returns its own normalized input, that replaces the locally normalized
        // copy, so later comparisons and the stored command use the gateway's form.
        if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        // The decision version comes from the key's hash and always lands in 1 to
        // Integer.MAX_VALUE - 1, so it is never zero or negative. For example, hashCode -5 gives
        // floorMod = 2147483641 and a decision of 2147483642, and hashCode 0 gives 1.
        String key = text(data.get("idempotencyKey")); int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        String chain = data.get("projectId") + ":" + data.get("channelId"), scene = "concurrent-order-reservation:" + data.get("revisionId");
        // Transaction identity is application, tenant, project:channel chain, revision scene and
        // decision version, so the same key under the same scope finds the earlier transaction.
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite", text(data.get("tenantId")), chain, scene, decision, actor);
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson")), normalized = input;
            // A found transaction is reused only if its stored operation, key, every input value
            // and every scope value match the current request. Any difference means the key is
            // taken by another request.
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey")) ||
                    INPUTS.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k))) || SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k)))))
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved concurrent order reservation input");
            // The stored fingerprint is compared with the one just returned by the gateway, so a
            // configuration change between previews blocks reuse.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint")))
                return error("STALE_OR_MISMATCHED_SCOPE", "Accounting configuration changed after the first preview");
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        // The plan stored on the transaction holds the command input plus scope, operation id and
        // key. These are exactly the fields the idempotency check and validate read back later.
        SCOPE.forEach(k -> plan.put(k, text(data.get(k)))); plan.put("operationId", COMMAND_TYPE); plan.put("idempotencyKey", key);
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite", "tenantId", data.get("tenantId"),
                "chainId", chain, "sceneId", scene, "decisionVersion", decision, "planInput", plan, "applicationPrincipalId", actor,
                "actorPrincipalId", actor, "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // Each transaction gets a single command at sequence 1, carrying the same idempotency key,
        // so a repeated preview can come back with reused set.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of("commandSeq", 1,
                "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY, "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
        Map<String, Object> result = new LinkedHashMap<>(before);
        result.put("status", "validated-preview"); result.put("operationId", COMMAND_TYPE); result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", proposed.get("sceneCommandId")); result.put("planHash", created.get("planHash")); result.put("commandInput", commandInput);
        // A preview never executes. The caller must go through approveAndExecute, and no
        // compensation is offered for writes that have already been made.
        result.put("approvalRequired", true); result.put("compensationSupported", false); result.put("executionReadiness", "approval-required");
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused"))); result.put("commandState", proposed.get("commandState"));
        Object updated = proposed.get("updatedAt");
        if (updated instanceof Date stamp) { result.put("updatedAt", stamp.toInstant().toString());
            // While the command is EXECUTING, the eligibility time is updatedAt plus 300 seconds.
            // This matches the window reconcile enforces before it takes over an executing
            // command.
            if ("EXECUTING".equals(proposed.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString()); }
        Map<String, Object> receipt = parse(proposed.get("receiptJson")); if (!receipt.isEmpty()) result.put("receipt", receipt);
        return result;
    }

    /**
     * Order matters: validation, then the short-circuit for already VERIFIED, then recording the
     * workflow approval, then binding it to the command, and only after that execution. A failure
     * at any step returns its error map without reaching later steps.
     */
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid; Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        Map<String, Object> approvalInput = new LinkedHashMap<>(), tx = child(aggregate, "transaction");
        // The approval is tied to the transaction's identity and plan hash as persisted, not to
        // anything the caller sends.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash")) approvalInput.put(key, tx.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) return bound; return execute(id, actor, scope);
    }

    /** Reads the persisted command and, once verified, re-checks the source records; it never enters {@link #execute}. */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command"), tx = child(aggregate, "transaction");
        Map<String, Object> result = new LinkedHashMap<>(); result.put("status", "recovered");
        result.put("operationId", COMMAND_TYPE);
        // These command fields are copied as stored, so missing ones appear with null values.
        for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey", "approvalRef",
                "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage"))
            result.put(key, command.get(key));
        result.put("commandInput", parse(command.get("commandInputJson")));
        result.put("receipt", parse(command.get("receiptJson")));
        result.put("planHash", tx.get("planHash")); result.put("readOnly", true);
        result.put("commercialMutationPerformed", false); result.put("businessReadBackPerformed", false);
        if ("VERIFIED".equals(command.get("commandState"))) {
            // Only a VERIFIED command triggers a gateway read, and that read uses the persisted
            // command input. Other states are reported from storage alone.
            Map<String, Object> current = gateway.reconcile(actor, id, parse(command.get("commandInputJson")));
            if (current.containsKey("error")) return current;
            if (!Boolean.TRUE.equals(current.get("readBackVerified")))
                return error("CONCURRENT_ORDER_SOURCE_MISMATCH", "原五单当前来源未通过核验。");
            // The stored receipt is kept as historicalReceipt, and receipt is replaced with the
            // fresh read-back.
            result.put("historicalReceipt", parse(command.get("receiptJson")));
            result.put("receipt", current);
            result.put("businessReadBackPerformed", true);
        }
        Object updated = command.get("updatedAt");
        if (updated instanceof Date stamp) { result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString()); }
        return result;
    }

    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid; Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        // beginExecution moves the command into execution. The input is then read from the map it
        // returns, not from the earlier aggregate.
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        // The persisted input goes through the same fixed-value normalization as preview, so a
        // stored plan missing any field or the fingerprint fails here without calling the gateway.
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty())
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID", "Persisted concurrent order reservation preview is incomplete");
        Map<String, Object> receipt;
        try { receipt = gateway.apply(actor, id, input); }
        catch (CommercialLedgerService.KnownFailure failure) { return transactions.recordFailure(id, failure.code, failure.getMessage()); }
        catch (Exception unknown) { return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
                "Native concurrent order reservation outcome requires source reconciliation"); }
        // If recording the verified receipt returns an error or throws, control falls through to
        // the pending-receipt state below, which keeps the receipt the gateway returned.
        try { Map<String, Object> recorded = verified(id, receipt); if (!recorded.containsKey("error")) return recorded; }
        catch (Exception uncertain) { }
        return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                "Native order batch completed; durable command receipt requires reconciliation", receipt);
    }

    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        // An EXECUTING command is taken over only once its updatedAt is more than 300 seconds old.
        // For example, an update 240 seconds ago is rejected, while one 301 seconds ago is first
        // moved to reconciliation-required.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object updated = child(aggregate, "command").get("updatedAt");
            // A missing or non-Date updatedAt counts as still active and is rejected.
            if (!(updated instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300)))
                return error("INVALID_COMMAND_STATE", "An active native order batch must finish before source reconciliation");
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Recovering a native order batch whose durable receipt is pending");
            if (recovered.containsKey("error")) return recovered;
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) return started;
        try {
            Map<String, Object> receipt = gateway.reconcile(actor, id, parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error")) return transactions.recordReconciliationRequired(id, text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            // A noEffect read-back still ends as reconciliation-required, because worker replay is
            // not performed automatically.
            if (Boolean.TRUE.equals(receipt.get("noEffect")))
                return transactions.recordReconciliationRequired(id, "WORKER_OUTCOME_UNCERTAIN", "No automatic worker replay is allowed");
            return verified(id, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "Concurrent order batch cannot yet be verified from authoritative records");
        }
    }

    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        // Both flags must be exactly Boolean.TRUE: the source read-back must match and all workers
        // must finish within the time limit. Anything else is recorded as partial or unknown for
        // manual inspection.
        if (Boolean.TRUE.equals(receipt.get("readBackVerified")) && Boolean.TRUE.equals(receipt.get("allWorkersFinishedWithin30Seconds")))
            return transactions.recordVerifiedReceipt(id, "magicball-business-suite", "magicball.scene.ConcurrentOrderWorker", id, receipt);
        return transactions.recordReconciliationRequired(id, "CONCURRENT_ORDER_PARTIAL_OR_UNKNOWN",
                "Inspect all five native worker outcomes; automatic retry is forbidden", receipt);
    }

    /**
     * Returns the aggregate's own error, a specific error map, or {"ok": true}. Callers look only
     * for the "error" key.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command"), tx = child(aggregate, "transaction"), plan = parse(tx.get("planInputJson"));
        // The command must be this command type with this capability, the stored plan must name
        // the same operation, and the transaction must belong to the expected application.
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId")) ||
                !COMMAND_TYPE.equals(plan.get("operationId")) || !"magicball-business-suite".equals(tx.get("applicationId")))
            return error("COMMAND_NOT_ALLOWED", "Command is outside concurrent order reservation");
        // A null scope, a blank scope value or any mismatch with the stored transaction or plan
        // rejects the call as stale.
        if (scope == null || SCOPE.stream().anyMatch(k -> text(scope.get(k)).isEmpty() ||
                !text(scope.get(k)).equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k)))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // Only the principal that created the transaction passes. The gateway must also confirm
        // the actor's authority over the stored organization, with requireActive set to true.
        if (!text(actor).equals(text(tx.get("applicationPrincipalId"))) || !gateway.authorized(actor, text(input.get("organizationPartyId")), true)) return CommercialLedgerService.denied();
        return Map.of("ok", true);
    }

    /**
     * Returns an empty map for anything invalid; otherwise a new ordered map with each INPUTS
     * value as text.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(k -> !(data.get(k) instanceof String) || text(data.get(k)).isEmpty())) return Map.of();
        // Input is accepted only when these fields equal these exact strings. In effect, the date
        // and the idempotency scope are the only free values.
        Map<String, String> fixed = Map.of("organizationPartyId", "MB74_ORG_RETAIL", "customerPartyId", "MB74_CUSTOMER_PERSON",
                "productStoreId", "MB74_STORE", "productId", "MB74_STOCK_ONE", "unitProductId", "MB74_UNIT", "workerCount", "5",
                "quantityPerProduct", "60", "currencyUomId", "USD");
        if (fixed.entrySet().stream().anyMatch(e -> !e.getValue().equals(data.get(e.getKey())))) return Map.of();
        try {
            String date = text(data.get("transactionDate"));
            // A yyyy-MM-dd shaped value must also be a real calendar date, since LocalDate.parse
            // throws on month 13. Any other shape must be accepted by the ledger timestamp parser,
            // and any exception from either produces an empty map.
            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(date); else CommercialLedgerService.timestamp(date);
            Map<String, Object> result = new LinkedHashMap<>(); INPUTS.forEach(k -> result.put(k, text(data.get(k)))); return result;
        } catch (Exception invalid) { return Map.of(); }
    }

    /**
     * A missing or non-map child yields an empty map, so callers can read fields without null
     * checks.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) { return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of(); }
    /**
     * Blank or unparseable JSON becomes an empty map, never an exception. Callers therefore treat
     * "no stored value" and "bad stored value" the same way.
     */
    private static Map<String, Object> parse(Object raw) { try { return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {}); } catch (Exception invalid) { return Map.of(); } }
    private static String text(Object value) { return CommercialLedgerService.text(value); }
    private static Map<String, Object> error(String code, String message) { return CommercialLedgerService.error(code, message); }
    /**
     * Source operations used here: preview computes the fingerprint and recipe, authorized checks
     * the organization, apply performs the native batch, and reconcile reads the current source
     * state back.
     */
    interface LedgerGateway { Map<String, Object> preview(String actor, Map<String, Object> input); boolean authorized(String actor, String organizationPartyId, boolean requireActive); Map<String, Object> apply(String actor, String id, Map<String, Object> input); Map<String, Object> reconcile(String actor, String id, Map<String, Object> input); }
}
