/*
 * Runs one governed purchase order command through a scene transaction lifecycle, with every
 * result returned as a map that signals failure through an "error" key. preview normalizes the
 * input and asks the ledger gateway for a preview. It then creates or reuses a transaction keyed
 * by the idempotency key and proposes a single command. approveAndExecute records an explicit
 * workflow approval, binds it to the command and then calls execute, which applies the command
 * through the gateway and records a verified receipt, a failure or a need for reconciliation.
 * recover only reads state back, while reconcile settles commands whose outcome was left
 * uncertain. The four command-level entry points all pass validate first.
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

public class GovernedPurchaseOrderService {
    public static final String COMMAND_TYPE = "procurement.approve-purchase-order";
    private static final String CAPABILITY = "procurement.purchase-order-governed";
    /**
     * Business fields that normalizedInput requires as non-empty strings and copies in this order;
     * preview also compares them field by field against an earlier plan to detect idempotency
     * conflicts.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "supplierPartyId", "facilityId", "currencyUomId", "transactionDate");
    /**
     * Scope keys required on every call; validate checks tenantId against the transaction record
     * and the other three against the persisted plan.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    /**
     * Wraps the execution context in a PurchaseOrderService and uses it as the ledger gateway.
     */
    public GovernedPurchaseOrderService(ExecutionContextFactory ecf, SceneTransactionService transactions, WorkflowApprovalService workflows) {
        this(transactions, workflows, new PurchaseOrderService(ecf));
    }
    /**
     * Accepts any LedgerGateway so gateway behaviour can be substituted; workflows may be null,
     * and then approveAndExecute refuses with APPROVAL_RUNTIME_UNAVAILABLE.
     */
    GovernedPurchaseOrderService(SceneTransactionService transactions, WorkflowApprovalService workflows, LedgerGateway gateway) {
        this.transactions = transactions; this.workflows = workflows; this.gateway = gateway;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        // Accepted request keys are the input fields, the scope keys and idempotencyKey; any other
        // key in data rejects the whole request.
        Set<String> allowed = new HashSet<>(INPUTS); allowed.addAll(SCOPE); allowed.add("idempotencyKey");
        // Rejects the request when normalization failed, when a key is unknown, when a scope value
        // is blank, when the idempotency key is blank or longer than 200 characters, or when the
        // actor is blank.
        if (input.isEmpty() || data.keySet().stream().anyMatch(key -> !allowed.contains(key)) || SCOPE.stream().anyMatch(k -> text(data.get(k)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty() || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty())
            return CommercialLedgerService.error("COMMAND_INPUT_INVALID", "Valid expense items, supplier, currency, organization business date or ISO instant, and project scope are required");
        // The gateway preview runs before anything is persisted, so a preview error returns with
        // no transaction or command created.
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) return before;
        // A normalized form returned by the gateway replaces the local one, so the plan and later
        // idempotency comparisons use the gateway's values.
        if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        // The fingerprint travels inside the command input because execute refuses a persisted
        // input whose fingerprint is blank.
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        String key = text(data.get("idempotencyKey"));
        // Maps the key's hash into 1..2147483646 so the decision version is always positive. For
        // example, a hash of -5 gives floorMod 2147483641, plus 1 gives 2147483642. Different keys
        // can land on the same version; the idempotencyKey comparison on the prior plan catches
        // that.
        int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        // For projectId p1, channelId c2 and revisionId r1, chain is "p1:c2" and scene is
        // "purchase-order:r1".
        String chain = data.get("projectId") + ":" + data.get("channelId"), scene = "purchase-order:" + data.get("revisionId");
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite", text(data.get("tenantId")), chain, scene, decision, actor);
        if (!prior.containsKey("error")) {
            // input is reassigned above and so cannot be captured by the lambda below; normalized
            // is an effectively final alias for it.
            Map<String, Object> old = parse(prior.get("planInputJson")), normalized = input;
            // A prior transaction under the same identity must carry the same operation, key,
            // input fields and scope; any difference is reported as a conflict rather than reused.
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey")) || INPUTS.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k))) || SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k)))))
                return CommercialLedgerService.error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved purchase order input");
            // Identical inputs are still refused when the accounting configuration fingerprint
            // differs from the one stored by the first preview.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint"))) return CommercialLedgerService.error("STALE_OR_MISMATCHED_SCOPE", "Accounting configuration changed after the first preview");
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        // The plan holds the command input plus the scope, operationId and idempotencyKey, which
        // are exactly the fields a later preview and validate read back.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput); SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
        plan.put("operationId", COMMAND_TYPE); plan.put("idempotencyKey", key);
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite", "tenantId", data.get("tenantId"),
                "chainId", chain, "sceneId", scene, "decisionVersion", decision, "planInput", plan,
                "applicationPrincipalId", actor, "actorPrincipalId", actor, "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // The command always uses sequence 1 and the same idempotency key, so a repeated preview
        // reaches the same proposed command, reported through the reused flag.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of("commandSeq", 1,
                "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY, "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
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
        // updatedAt is reported only when it is a Date. For an EXECUTING command,
        // reconciliationEligibleAt is that time plus 300 seconds, the same wait reconcile
        // enforces; an update at T yields T plus five minutes.
        if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState"))) result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
        }
        // parse yields an empty map for a blank or malformed receipt, and in that case no receipt
        // entry is added.
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) result.put("receipt", receipt);
        return result;
    }

    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        // A command already VERIFIED is returned as stored, without recording another approval.
        Map<String, Object> command = child(aggregate, "command"); if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return CommercialLedgerService.error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        Map<String, Object> approvalInput = new LinkedHashMap<>(), tx = child(aggregate, "transaction");
        // The approval is tied to the transaction identity and plan hash copied from the stored
        // transaction record.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash")) approvalInput.put(key, tx.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) return approval;
        // Execution starts only after the workflow approval is recorded and bound to the command;
        // either step failing returns its error.
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) return bound;
        return execute(id, actor, scope);
    }

    /**
     * Reports the stored command and transaction without changing them; missing command fields
     * appear as null values.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command"), tx = child(aggregate, "transaction"), result = new LinkedHashMap<>();
        result.put("status", "recovered");
        result.put("operationId", COMMAND_TYPE);
        for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey", "approvalRef", "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage"))
            result.put(key, command.get(key));
        result.put("commandInput", parse(command.get("commandInputJson")));
        result.put("receipt", parse(command.get("receiptJson")));
        result.put("planHash", tx.get("planHash"));
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        result.put("businessReadBackPerformed", false);
        Object updated = command.get("updatedAt");
        if (updated instanceof Date stamp) { result.put("updatedAt", stamp.toInstant().toString()); if ("EXECUTING".equals(command.get("commandState"))) result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString()); }
        return result;
    }

    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command"); if ("VERIFIED".equals(command.get("commandState"))) return command;
        // beginExecution must succeed first, and the input it returns, not the aggregate's copy,
        // is what gets applied.
        Map<String, Object> started = transactions.beginExecution(id, actor); if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        // Re-normalizes the persisted input so a tampered or incomplete preview is recorded as a
        // failure before the gateway is called.
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty()) return transactions.recordFailure(id, "COMMAND_INPUT_INVALID", "Persisted purchase order preview is incomplete");
        Map<String, Object> receipt;
        // A KnownFailure is recorded as a definite failure. Any other exception leaves the posting
        // outcome unknown, so the command is marked for reconciliation instead.
        try { receipt = gateway.apply(actor, id, input); }
        catch (CommercialLedgerService.KnownFailure failure) { return transactions.recordFailure(id, failure.code, failure.getMessage()); }
        catch (Exception unknown) { return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN", "Native purchase order outcome requires source reconciliation"); }
        // When recording the verified receipt errors or throws after the gateway succeeded, the
        // receipt is kept with a reconciliation-required record.
        try { Map<String, Object> recorded = verified(id, receipt); if (!recorded.containsKey("error")) return recorded; }
        catch (Exception receiptUncertain) { }
        return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING", "Native posting committed; durable command receipt requires reconciliation", receipt);
    }

    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        // An EXECUTING command is taken over only when its updatedAt is a Date at least 300
        // seconds old. It is first moved to reconciliation-required so that beginReconciliation
        // can start.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object updated = child(aggregate, "command").get("updatedAt");
            if (!(updated instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300)))
                return CommercialLedgerService.error("INVALID_COMMAND_STATE", "An active native posting must finish before source reconciliation");
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING", "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) return recovered;
        }
        Map<String, Object> started = transactions.beginReconciliation(id); if (started.containsKey("error")) return started;
        try {
            // Reconciles with the command input read before any state change in this call.
            Map<String, Object> receipt = gateway.reconcile(actor, id, parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error")) return transactions.recordReconciliationRequired(id, text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            // A gateway report of no effect goes to resetApprovedAfterNoEffect instead of receipt
            // verification.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) return transactions.resetApprovedAfterNoEffect(id);
            return verified(id, receipt);
        } catch (Exception unavailable) { return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE", "Posted purchase order cannot yet be verified from authoritative records"); }
    }

    /**
     * A receipt counts only with readBackVerified true and non-empty orderId and paymentId;
     * otherwise it is recorded as a read-back mismatch. A verified receipt is stored against the
     * OrderHeader record named by orderId.
     */
    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        if (!Boolean.TRUE.equals(receipt.get("readBackVerified")) || text(receipt.get("orderId")).isEmpty() || text(receipt.get("paymentId")).isEmpty()) return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH", "Native receipt is incomplete", receipt);
        return transactions.recordVerifiedReceipt(id, "magicball-business-suite", "mantle.order.OrderHeader", text(receipt.get("orderId")), receipt);
    }

    /**
     * Returns the aggregate's own error, a refusal, or a map with "ok" and no "error" key, which
     * callers test with containsKey.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command"), tx = child(aggregate, "transaction"), plan = parse(tx.get("planInputJson"));
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId")) || !COMMAND_TYPE.equals(plan.get("operationId")) || !"magicball-business-suite".equals(tx.get("applicationId"))) return CommercialLedgerService.error("COMMAND_NOT_ALLOWED", "Command is outside purchase order");
        // Each scope value must be non-empty and equal the stored one. For example, a scope
        // revisionId of r2 against a plan holding r1 yields STALE_OR_MISMATCHED_SCOPE.
        if (scope == null || SCOPE.stream().anyMatch(k -> text(scope.get(k)).isEmpty() || !text(scope.get(k)).equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k)))))
            return CommercialLedgerService.error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // The actor must match the applicationPrincipalId that preview stored as the previewing
        // actor, and the gateway must authorize that actor to purchase for the command's
        // organization.
        if (!text(actor).equals(text(tx.get("applicationPrincipalId"))) || !gateway.authorized(actor, text(input.get("organizationPartyId")), true)) return CommercialLedgerService.denied();
        return Map.of("ok", true);
    }

    /**
     * Returns an empty map on any failure. Every input field must be a non-empty String, and the
     * organization, supplier, facility and currency must equal the fixed literals below.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(k -> !(data.get(k) instanceof String) || text(data.get(k)).isEmpty())
                || !"MB74_ORG_RETAIL".equals(data.get("organizationPartyId")) || !"MB74_SUPPLIER".equals(data.get("supplierPartyId"))
                || !"MB74_WAREHOUSE".equals(data.get("facilityId")) || !"USD".equals(data.get("currencyUomId"))) return Map.of();
        try {
            String date = text(data.get("transactionDate"));
            // The pattern checks only the shape, so LocalDate.parse still rejects a value such as
            // month 13. Any other text must satisfy CommercialLedgerService.timestamp, and
            // exceptions from either end in the empty map.
            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(date); else CommercialLedgerService.timestamp(date);
            Map<String, Object> result = new LinkedHashMap<>(); INPUTS.forEach(k -> result.put(k, text(data.get(k))));
            return result;
        } catch (Exception invalid) { return Map.of(); }
    }
    /**
     * Yields an empty map when the key is absent or holds a non-map value, so callers can read
     * fields without null checks.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) { return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of(); }

    /**
     * Blank and malformed JSON both come back as an empty map, so callers cannot tell them apart.
     */
    private static Map<String, Object> parse(Object raw) { try { return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {}); } catch (Exception invalid) { return Map.of(); } }
    private static String text(Object value) { return CommercialLedgerService.text(value); }
    /**
     * Gateway operations used by this service: preview before persistence, the authorization check
     * in validate, apply in execute and reconcile for uncertain outcomes.
     */
    interface LedgerGateway { Map<String, Object> preview(String actor, Map<String, Object> input); boolean authorized(String actor, String organization, boolean purchase); Map<String, Object> apply(String actor, String commandId, Map<String, Object> input); Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input); }
}
