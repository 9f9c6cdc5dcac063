/*
 * Records a capital investment on the ledger as a governed command that moves through preview,
 * approval, execution and reconciliation. preview checks and normalizes the input and asks the
 * ledger gateway for a preview. It then creates or reuses a scene transaction keyed by tenant,
 * project and channel chain, revision scene and a version derived from the idempotency key, and
 * proposes that transaction's single command. approveAndExecute, execute, reconcile and recover
 * reload the stored command and pass it through validate before acting. Every step returns a map
 * and stops by handing back any map that carries an "error" key.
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

public class GovernedCapitalInvestmentService {

    /**
     * Stored as the command type and as the plan's operationId; validate rejects a command unless
     * both match this value.
     */
    public static final String COMMAND_TYPE = "accounting.record-capital-investment";
    /**
     * Attached to the proposed command and required again by validate.
     */
    private static final String CAPABILITY = "commercial.ledger-governed";
    /**
     * Each field must arrive as a non-empty String. A replay under the same idempotency key must
     * repeat these values after normalization.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "capitalAmount",
            "premiumAmount", "currencyUomId", "transactionDate");
    /**
     * Required in preview and copied into the plan. Later calls must present the same values:
     * tenantId is compared with the transaction, the others with the stored plan.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    /**
     * Uses a CommercialLedgerService built from the context factory as the gateway.
     */
    public GovernedCapitalInvestmentService(ExecutionContextFactory ecf,
                                            SceneTransactionService transactions,
                                            WorkflowApprovalService workflows) {
        this(transactions, workflows, new CommercialLedgerService(ecf));
    }

    /**
     * Lets another gateway be supplied. workflows may be null, which approveAndExecute turns into
     * an APPROVAL_RUNTIME_UNAVAILABLE error.
     */
    GovernedCapitalInvestmentService(SceneTransactionService transactions,
                                     WorkflowApprovalService workflows,
                                     LedgerGateway gateway) {
        this.transactions = transactions;
        this.workflows = workflows;
        this.gateway = gateway;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        // The permitted request keys are the inputs, the scope keys and idempotencyKey; any other
        // key rejects the whole request.
        Set<String> allowed = new HashSet<>(INPUTS);
        allowed.addAll(SCOPE);
        allowed.add("idempotencyKey");
        // A null data map fails here without a NullPointerException, because normalizedInput
        // returns an empty map and input.isEmpty() short-circuits.
        if (input.isEmpty() || data.keySet().stream().anyMatch(k -> !allowed.contains(k))
                || SCOPE.stream().anyMatch(k -> text(data.get(k)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty()
                || text(data.get("idempotencyKey")).length() > 200
                || text(actor).isEmpty()) {
            return error("COMMAND_INPUT_INVALID",
                    "Exact investment amounts, currency, organization business date or ISO instant, and project scope are required");
        }
        // The gateway can veto the input. It also supplies the configuration fingerprint and
        // recipe that are bound into the command.
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) return before;
        // A non-empty normalizedInput from the gateway replaces the local normalization for every
        // step that follows.
        if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
        final Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        String key = text(data.get("idempotencyKey"));
        // Derive a stable positive decision version from the idempotency key
        int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        // For example, projectId "p1" and channelId "web" give the chain "p1:web".
        String chain = data.get("projectId") + ":" + data.get("channelId");
        String scene = "capital-investment:" + data.get("revisionId");
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite",
                text(data.get("tenantId")), chain, scene, decision, actor);
        // A transaction already exists for this identity, so the request counts as a replay. It
        // must name the same operation, key, normalized inputs and scope. Amounts compare after
        // normalization, so "10" matches a stored "10.00".
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson"));
            Map<String, Object> normalized = input;
            if (!COMMAND_TYPE.equals(old.get("operationId"))
                    || !key.equals(old.get("idempotencyKey"))
                    || INPUTS.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k)))
                    || SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k))))) {
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved investment input");
            }
            // The replay is refused when the ledger configuration fingerprint differs from the one
            // captured at the first preview.
            if (!text(before.get("configurationFingerprint"))
                    .equals(old.get("configurationFingerprint"))) {
                return error("STALE_OR_MISMATCHED_SCOPE",
                        "Accounting configuration changed after the first preview");
            }
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        // The plan holds the fields the replay check above reads back: the command input, scope,
        // operationId and idempotencyKey.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
        plan.put("operationId", COMMAND_TYPE);
        plan.put("idempotencyKey", key);
        // The actor becomes applicationPrincipalId, and validate later requires every caller to
        // match it. Map.of rejects nulls, and the checks above ensure tenantId and actor are
        // present.
        Map<String, Object> created = transactions.createOrReuse(Map.of(
                "applicationId", "magicball-business-suite", "tenantId", data.get("tenantId"),
                "chainId", chain, "sceneId", scene, "decisionVersion", decision,
                "planInput", plan, "applicationPrincipalId", actor, "actorPrincipalId", actor,
                "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // commandSeq 1 makes this the transaction's single command.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY,
                "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
        // The gateway's preview fields are kept, and the governance details are layered on top.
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
        // reused is true only when proposeCommand reports a Boolean TRUE.
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", proposed.get("commandState"));
        // For a command still EXECUTING, reconciliationEligibleAt is updatedAt plus 300 seconds.
        // This is the same idle window that reconcile enforces.
        if (proposed.get("updatedAt") instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState"))) {
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
            }
        }
        // A receipt is included only when the stored receiptJson parses to a non-empty map.
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) result.put("receipt", receipt);
        return result;
    }

    /**
     * Approves and runs a proposed command. A command that is already VERIFIED is returned without
     * recording a new approval. Otherwise the transaction identity fields go to the workflow
     * approval, and the approval instance is bound to the command. execute then reloads and
     * revalidates the command.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) {
            return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        }
        Map<String, Object> approvalInput = new LinkedHashMap<>();
        Map<String, Object> tx = child(aggregate, "transaction");
        for (String field : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId",
                "decisionVersion", "planHash")) approvalInput.put(field, tx.get(field));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(
                id, actor, approvalInput);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id,
                text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) return bound;
        return execute(id, actor, scope);
    }

    /**
     * Returns a read-only snapshot of the command and its plan hash, with the receipt and input
     * parsed from JSON. The only outside call is validate's authorization check.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "recovered");
        result.put("operationId", COMMAND_TYPE);
        for (String field : List.of("sceneCommandId", "sceneTransactionId", "commandState",
                "idempotencyKey", "approvalRef", "nativeApplicationId", "nativeRecordType",
                "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage")) {
            result.put(field, command.get(field));
        }
        result.put("commandInput", parse(command.get("commandInputJson")));
        result.put("receipt", parse(command.get("receiptJson")));
        result.put("planHash", tx.get("planHash"));
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        result.put("businessReadBackPerformed", false);
        if (command.get("updatedAt") instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState"))) {
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
            }
        }
        return result;
    }

    /**
     * Repeating execute on a VERIFIED command returns it unchanged. Otherwise the command enters
     * execution before the ledger is touched. The input persisted with the command is checked
     * again rather than trusting the preview.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty()) {
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID",
                    "Persisted capitalization preview is incomplete");
        }
        final Map<String, Object> receipt;
        try {
            receipt = gateway.apply(actor, id, input);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(id, failure.code, failure.getMessage());
        } catch (Exception unknown) {
            return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
                    "Native capitalization outcome requires source reconciliation");
        }
        // Once apply has returned, the posting is treated as committed. Any problem recording the
        // receipt therefore marks reconciliation with the receipt attached, rather than a failure.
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

    /**
     * Asks the gateway to confirm from ledger records what a posting did. A noEffect answer resets
     * the command through resetApprovedAfterNoEffect, and a confirmed receipt goes through
     * verified.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        // An EXECUTING command without a Date updatedAt is also refused. One that is old enough is
        // moved to reconciliation-required before beginReconciliation is called.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object updated = child(aggregate, "command").get("updatedAt");
            // An executing command is only reconciled once it has been idle for five minutes
            if (!(updated instanceof Date date)
                    || date.toInstant().isAfter(Instant.now().minusSeconds(300))) {
                return error("INVALID_COMMAND_STATE",
                        "An active native posting must finish before source reconciliation");
            }
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id,
                    "LEDGER_RECEIPT_PENDING",
                    "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) return recovered;
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) return started;
        try {
            // The input is read from the aggregate loaded at the start, before any state change in
            // this call.
            Map<String, Object> receipt = gateway.reconcile(actor, id,
                    parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error")) {
                return transactions.recordReconciliationRequired(id,
                        text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            }
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) {
                return transactions.resetApprovedAfterNoEffect(id);
            }
            return verified(id, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "Posted investment cannot yet be verified from authoritative records");
        }
    }

    /**
     * A receipt is accepted only when readBackVerified is Boolean TRUE and acctgTransId is
     * non-empty. That id is recorded as the native AcctgTrans record.
     */
    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        if (!Boolean.TRUE.equals(receipt.get("readBackVerified"))
                || text(receipt.get("acctgTransId")).isEmpty()) {
            return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH",
                    "Native receipt is incomplete", receipt);
        }
        return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                "mantle.ledger.transaction.AcctgTrans", text(receipt.get("acctgTransId")), receipt);
    }

    /**
     * Returns the aggregate's own error, an error map, or {"ok": true}. A null scope counts as
     * mismatched. The actor must be the principal that previewed the command and must hold write
     * authorization on the command's organization.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        if (!COMMAND_TYPE.equals(command.get("commandType"))
                || !CAPABILITY.equals(command.get("capabilityId"))
                || !COMMAND_TYPE.equals(plan.get("operationId"))
                || !"magicball-business-suite".equals(tx.get("applicationId"))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside capital investment posting");
        }
        if (scope == null || SCOPE.stream().anyMatch(k -> text(scope.get(k)).isEmpty()
                || !text(scope.get(k)).equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k))))) {
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        }
        Map<String, Object> input = parse(command.get("commandInputJson"));
        if (!text(actor).equals(text(tx.get("applicationPrincipalId")))
                || !gateway.authorized(actor, text(input.get("organizationPartyId")), true)) {
            return CommercialLedgerService.denied();
        }
        return Map.of("ok", true);
    }

    /**
     * Returns an empty map for any invalid input, and callers treat empty as invalid.
     * organizationPartyId is 1 to 255 characters starting with a letter or digit, and currency is
     * three capital letters. Amounts are unsigned, with up to 14 integer digits and 2 decimals.
     * Capital must be positive, premium zero or more, and their sum at most 99999999999999.99.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(field ->
                !(data.get(field) instanceof String) || text(data.get(field)).isEmpty())) return Map.of();
        if (!text(data.get("organizationPartyId")).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,254}")
                || !text(data.get("currencyUomId")).matches("[A-Z]{3}")) return Map.of();
        try {
            for (String field : List.of("capitalAmount", "premiumAmount")) {
                if (!text(data.get(field)).matches("[0-9]{1,14}(?:\\.[0-9]{1,2})?")) return Map.of();
            }
            BigDecimal capital = new BigDecimal(text(data.get("capitalAmount")));
            BigDecimal premium = new BigDecimal(text(data.get("premiumAmount")));
            if (capital.signum() <= 0 || premium.signum() < 0
                    || capital.add(premium).compareTo(new BigDecimal("99999999999999.99")) > 0) return Map.of();
            String rawDate = text(data.get("transactionDate"));
            // The regex only checks the shape of a date-only value; LocalDate.parse throws on an
            // impossible calendar day, which yields the empty map. Any other value must parse as a
            // timestamp.
            if (rawDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(rawDate);
            else CommercialLedgerService.timestamp(rawDate);
            Map<String, Object> input = new LinkedHashMap<>();
            INPUTS.forEach(field -> input.put(field, text(data.get(field))));
            // setScale(2) needs no rounding, because the regex allows at most two decimals;
            // "1500.5" becomes "1500.50".
            input.put("capitalAmount", capital.setScale(2).toPlainString());
            input.put("premiumAmount", premium.setScale(2).toPlainString());
            // Timestamps are rewritten as ISO instants, while date-only values stay as given.
            if (!rawDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                input.put("transactionDate", CommercialLedgerService.timestamp(rawDate).toInstant().toString());
            }
            return input;
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    /**
     * A missing or non-map section reads as an empty map, so lookups on it return null instead of
     * throwing.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of();
    }

    /**
     * Empty and malformed JSON both give an empty map, so callers cannot tell them apart.
     */
    private static Map<String, Object> parse(Object raw) {
        try {
            return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw),
                    new TypeReference<Map<String, Object>>() {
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
     * The ledger operations this service depends on. In the public constructor they are provided
     * by CommercialLedgerService.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> input);
        /**
         * validate always passes write as true.
         */
        boolean authorized(String actor, String organizationId, boolean write);
        /**
         * Expected to throw CommercialLedgerService.KnownFailure for a definite failure; execute
         * treats any other exception as an uncertain outcome.
         */
        Map<String, Object> apply(String actor, String commandId, Map<String, Object> input);
        /**
         * The result may carry an error, a noEffect flag, or a receipt that verified checks.
         */
        Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input);
    }
}
