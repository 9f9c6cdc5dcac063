/*
 * Governs the posting of an operating expense through a scene transaction. preview validates and
 * normalizes the request, asks the ledger gateway for a preview, then creates or reuses a
 * transaction keyed by the idempotency key and proposes one command. approveAndExecute records an
 * explicit workflow approval, binds it and runs execute, which applies the posting and records
 * either a verified receipt or a reconciliation-required state. reconcile settles uncertain
 * outcomes, while recover only reads. Every command entry point runs validate first, and a result
 * map holding "error" is passed straight back to the caller.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContextFactory;

public class GovernedOperatingExpenseService {
    public static final String COMMAND_TYPE = "accounting.post-operating-expense";
    private static final String CAPABILITY = "commercial.ledger-governed";
    /**
     * Required string inputs: normalizedInput needs every one, and preview compares every one
     * against a stored plan when it detects a repeated key.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "supplierPartyId",
            "expenseItemsJson", "currencyUomId", "transactionDate");
    /**
     * Scope keys that preview requires to be non-blank and that validate later matches against the
     * stored transaction and plan.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    /**
     * Ledger operations behind this service; the package-private constructor allows another
     * implementation to be supplied.
     */
    private final LedgerGateway gateway;

    public GovernedOperatingExpenseService(ExecutionContextFactory ecf, SceneTransactionService transactions,
                                           WorkflowApprovalService workflows) {
        // The public constructor uses an OperatingExpenseLedgerService built from the context
        // factory as the gateway.
        this(transactions, workflows, new OperatingExpenseLedgerService(ecf));
    }

    GovernedOperatingExpenseService(SceneTransactionService transactions,
                                    WorkflowApprovalService workflows, LedgerGateway gateway) {
        this.transactions = transactions; this.workflows = workflows; this.gateway = gateway;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        // The only keys accepted are the inputs, the scope keys and idempotencyKey; any other key
        // in data rejects the whole request.
        Set<String> allowed = new HashSet<>(INPUTS); allowed.addAll(SCOPE); allowed.add("idempotencyKey");
        // Also rejects input that fails normalization, a blank scope value, a blank key or one
        // over 200 characters, and a blank actor.
        if (input.isEmpty() || data.keySet().stream().anyMatch(k -> !allowed.contains(k)) ||
                SCOPE.stream().anyMatch(k -> text(data.get(k)).isEmpty()) || text(data.get("idempotencyKey")).isEmpty()
                || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty()) {
            return error("COMMAND_INPUT_INVALID", "Valid expense items, supplier, currency, organization business date or ISO instant, and project scope are required");
        }
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) return before;
        // When the gateway preview returns its own normalizedInput, that replaces the local
        // normalization for the rest of the method.
        if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        String key = text(data.get("idempotencyKey"));
        // Derives a positive decision version from the key hash: floorMod yields 0 to MAX_VALUE-2,
        // so adding 1 gives 1 to MAX_VALUE-1. For example, hash -5 gives 2147483641 + 1 =
        // 2147483642. Different keys can share a version, and the key comparison below rejects
        // such a clash.
        int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        // Tenant, chain, scene and decision version together identify the transaction looked up
        // here and created below.
        String chain = data.get("projectId") + ":" + data.get("channelId");
        String scene = "operating-expense:" + data.get("revisionId");
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite",
                text(data.get("tenantId")), chain, scene, decision, actor);
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson")); Map<String, Object> normalized = input;
            // A transaction already exists for this identity: it must record the same operation
            // and key, and identical values for every input and scope key, or the request is
            // refused as a conflict.
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey"))
                    || INPUTS.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k)))
                    || SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k))))) {
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved operating expense input");
            }
            // The same input is still refused when the gateway configuration fingerprint differs
            // from the one stored at the first preview.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint"))) {
                return error("STALE_OR_MISMATCHED_SCOPE", "Accounting configuration changed after the first preview");
            }
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        // The plan adds scope strings, operationId and the key to the command input, which are the
        // fields that the idempotency and scope checks read back from planInputJson.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput); SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
        plan.put("operationId", COMMAND_TYPE); plan.put("idempotencyKey", key);
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite",
                "tenantId", data.get("tenantId"), "chainId", chain, "sceneId", scene, "decisionVersion", decision,
                "planInput", plan, "applicationPrincipalId", actor, "actorPrincipalId", actor,
                "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // Each transaction carries a single command, always at sequence 1.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY, "idempotencyKey", key,
                "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
        // The result begins from the gateway preview output and adds the transaction and command
        // identifiers and state.
        Map<String, Object> result = new LinkedHashMap<>(before);
        result.put("status", "validated-preview"); result.put("operationId", COMMAND_TYPE);
        result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", proposed.get("sceneCommandId")); result.put("planHash", created.get("planHash"));
        result.put("commandInput", commandInput); result.put("approvalRequired", true);
        result.put("compensationSupported", false); result.put("executionReadiness", "approval-required");
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused"))); result.put("commandState", proposed.get("commandState"));
        // For an EXECUTING command, reconciliationEligibleAt is 300 seconds after updatedAt, the
        // same wait that reconcile enforces.
        Object updated = proposed.get("updatedAt"); if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState"))) {
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
            }
        }
        // The receipt is attached only when receiptJson parses to a non-empty map.
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) result.put("receipt", receipt);
        return result;
    }

    /**
     * execute validates again, so the command is checked both before approval and before the
     * posting.
     */
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        // A VERIFIED command returns its stored map, so no second approval or posting happens.
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        Map<String, Object> approvalInput = new LinkedHashMap<>(); Map<String, Object> tx = child(aggregate, "transaction");
        // The approval is bound to the transaction identity fields, including planHash, copied
        // from the stored transaction.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash")) {
            approvalInput.put(key, tx.get(key));
        }
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) return bound;
        return execute(id, actor, scope);
    }

    /**
     * Returns a snapshot of the stored command and transaction after validation, without calling
     * the gateway or changing state.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id); Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command"); Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> result = new LinkedHashMap<>(); result.put("status", "recovered"); result.put("operationId", COMMAND_TYPE);
        for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey", "approvalRef",
                "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage")) {
            result.put(key, command.get(key));
        }
        // Unparseable or blank JSON columns appear as empty maps.
        result.put("commandInput", parse(command.get("commandInputJson"))); result.put("receipt", parse(command.get("receiptJson")));
        result.put("planHash", tx.get("planHash")); result.put("readOnly", true);
        result.put("commercialMutationPerformed", false); result.put("businessReadBackPerformed", false);
        Object updated = command.get("updatedAt"); if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState"))) {
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
            }
        }
        return result;
    }

    /**
     * Requires a prior approval binding only in so far as beginExecution enforces it; a VERIFIED
     * command is returned without posting again.
     */
    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) return started;
        // Posts the input persisted with the command, as returned by beginExecution, not the
        // caller's data.
        Map<String, Object> input = parse(started.get("commandInputJson"));
        // The persisted input is re-normalized only as a check; the stored form itself is passed
        // to the gateway.
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty()) {
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID", "Persisted operating expense preview is incomplete");
        }
        Map<String, Object> receipt;
        try {
            receipt = gateway.apply(actor, id, input);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(id, failure.code, failure.getMessage());
        } catch (Exception unknown) {
            return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
                    "Native operating expense outcome requires source reconciliation");
        }
        // Once apply returns, the posting is treated as committed; if recording the receipt yields
        // an error or throws, the receipt is kept with a reconciliation-required state.
        try {
            Map<String, Object> recorded = verified(id, receipt);
            if (!recorded.containsKey("error")) return recorded;
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Native posting committed; durable command receipt requires reconciliation", receipt);
        } catch (Exception uncertain) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Native posting committed; durable command receipt requires reconciliation", receipt);
        }
    }

    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        // An EXECUTING command can be reconciled only when updatedAt is a Date at least 300
        // seconds old. For example, an update at 10:00:00 is refused at 10:04:00 and allowed at
        // 10:05:00 or later. An eligible command is first moved to reconciliation-required.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object updated = child(aggregate, "command").get("updatedAt");
            if (!(updated instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300))) {
                return error("INVALID_COMMAND_STATE", "An active native posting must finish before source reconciliation");
            }
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) return recovered;
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) return started;
        try {
            // Reconciles against the command input read from the aggregate at the start of this
            // call.
            Map<String, Object> receipt = gateway.reconcile(actor, id,
                    parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error")) return transactions.recordReconciliationRequired(id,
                    text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            // When the gateway reports that the posting had no effect, the command is handed to
            // resetApprovedAfterNoEffect instead of being verified.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) return transactions.resetApprovedAfterNoEffect(id);
            return verified(id, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "Posted operating expense cannot yet be verified from authoritative records");
        }
    }

    /**
     * A receipt counts as verified only when readBackVerified is true and both acctgTransId and
     * invoiceId are non-blank; acctgTransId becomes the native record id. Anything less is
     * recorded as a read-back mismatch.
     */
    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        if (Boolean.TRUE.equals(receipt.get("readBackVerified")) && !text(receipt.get("acctgTransId")).isEmpty()
                && !text(receipt.get("invoiceId")).isEmpty()) {
            return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                    "mantle.ledger.transaction.AcctgTrans", text(receipt.get("acctgTransId")), receipt);
        }
        return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH",
                "Native receipt is incomplete", receipt);
    }

    /**
     * Returns the aggregate's own error, a specific error, or {"ok": true}. Callers test only for
     * the "error" key.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command"); Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        // The command type, capability, plan operation and application must all match this
        // service's operation.
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId")) ||
                !COMMAND_TYPE.equals(plan.get("operationId")) || !"magicball-business-suite".equals(tx.get("applicationId"))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside operating expense");
        }
        // Each scope key from the caller must be non-blank and equal tenantId on the transaction,
        // or the plan's value for the other keys.
        if (scope == null || SCOPE.stream().anyMatch(k -> text(scope.get(k)).isEmpty()
                || !text(scope.get(k)).equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k))))) {
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        }
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // The actor must be the application principal stored on the transaction, and the gateway
        // must authorize posting for the organization named in the command input.
        if (!text(actor).equals(text(tx.get("applicationPrincipalId"))) || !gateway.authorized(actor, text(input.get("organizationPartyId")), true)) {
            return CommercialLedgerService.denied();
        }
        return Map.of("ok", true);
    }

    /**
     * Returns an empty map for null or any invalid input, so callers test isEmpty instead of
     * catching exceptions. A date shaped yyyy-MM-dd must parse as a LocalDate; any other value
     * must parse through CommercialLedgerService.timestamp.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(k -> !(data.get(k) instanceof String) || text(data.get(k)).isEmpty())
                || !text(data.get("organizationPartyId")).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,79}")
                || !text(data.get("supplierPartyId")).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,59}")
                || !text(data.get("currencyUomId")).matches("[A-Z]{3}")) return Map.of();
        try {
            String date = text(data.get("transactionDate"));
            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(date);
            else CommercialLedgerService.timestamp(date);
            // Items JSON is capped at 24,000 characters before parsing, and must hold between 1
            // and 30 rows.
            if (text(data.get("expenseItemsJson")).length() > 24_000) return Map.of();
            List<Map<String, Object>> rows = JSON.readValue(text(data.get("expenseItemsJson")),
                    new TypeReference<List<Map<String, Object>>>() {});
            if (rows.isEmpty() || rows.size() > 30) return Map.of();
            List<Map<String, Object>> normalized = new ArrayList<>(); BigDecimal total = BigDecimal.ZERO;
            for (Map<String, Object> row : rows) {
                // Each row needs exactly these four string fields, a known item type, a
                // description of 1 to 200 characters, a quantity of up to 8 integer and 2 decimal
                // digits, and an amount of up to 12 and 2.
                if (row.size() != 4 || !row.keySet().equals(Set.of("itemTypeEnumId", "description", "quantity", "amount"))
                        || row.values().stream().anyMatch(v -> !(v instanceof String))
                        || !OperatingExpenseLedgerService.ITEM_ACCOUNTS.containsKey(text(row.get("itemTypeEnumId")))
                        || text(row.get("description")).isEmpty() || text(row.get("description")).length() > 200
                        || !text(row.get("quantity")).matches("[0-9]{1,8}(?:\\.[0-9]{1,2})?")
                        || !text(row.get("amount")).matches("[0-9]{1,12}(?:\\.[0-9]{1,2})?")) return Map.of();
                BigDecimal quantity = new BigDecimal(text(row.get("quantity"))), amount = new BigDecimal(text(row.get("amount")));
                if (quantity.signum() <= 0 || amount.signum() <= 0) return Map.of();
                // setScale with UNNECESSARY throws when the line total needs rounding, and the
                // catch below turns that into rejection. For example, 1.5 × 2.25 = 3.375 is
                // rejected, while 2.5 × 4.10 = 10.250 becomes 10.25.
                total = total.add(quantity.multiply(amount).setScale(2, RoundingMode.UNNECESSARY));
                Map<String, Object> line = new LinkedHashMap<>(); line.put("itemTypeEnumId", text(row.get("itemTypeEnumId")));
                // Quantity and amount are rewritten with two decimals, so "3" is stored as "3.00".
                line.put("description", text(row.get("description"))); line.put("quantity", quantity.setScale(2).toPlainString());
                line.put("amount", amount.setScale(2).toPlainString()); normalized.add(line);
            }
            // The summed total must be positive and at most 99999999999999.99.
            if (total.signum() <= 0 || total.compareTo(new BigDecimal("99999999999999.99")) > 0) return Map.of();
            Map<String, Object> result = new LinkedHashMap<>(); INPUTS.forEach(k -> result.put(k, text(data.get(k))));
            result.put("expenseItemsJson", JSON.writeValueAsString(normalized));
            // A date-only value is kept as given, while any other accepted date is rewritten as an
            // ISO instant string.
            if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) result.put("transactionDate", CommercialLedgerService.timestamp(date).toInstant().toString());
            return result;
        } catch (Exception invalid) { return Map.of(); }
    }

    /**
     * A missing or non-map value reads as an empty map, so chained lookups never see null.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of();
    }
    /**
     * Blank or invalid JSON yields an empty map instead of an exception.
     */
    private static Map<String, Object> parse(Object raw) {
        try { return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {}); }
        catch (Exception invalid) { return Map.of(); }
    }
    private static String text(Object value) { return CommercialLedgerService.text(value); }
    private static Map<String, Object> error(String code, String message) { return CommercialLedgerService.error(code, message); }

    /**
     * Ledger operations used by this service; validate always passes true for the post flag of
     * authorized.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> input);
        boolean authorized(String actor, String organizationPartyId, boolean post);
        Map<String, Object> apply(String actor, String commandId, Map<String, Object> input);
        Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input);
    }
}
