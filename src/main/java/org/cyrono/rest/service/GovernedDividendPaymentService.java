/*
 * Runs a governed dividend payment as a scene transaction holding one command, through preview,
 * explicit approval, execution, read-only recovery and reconciliation. preview checks and
 * normalizes the input, asks the ledger gateway for a preview, then creates or reuses a
 * transaction keyed by scope and a version derived from the idempotency key, and proposes the
 * command. approveAndExecute, execute, recover and reconcile each load the command aggregate by id
 * and pass validate first, so command type, scope and actor are rechecked on every call. Ledger
 * effects go only through LedgerGateway, and each outcome, failures included, comes back as a map,
 * with errors marked by an error key.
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

public class GovernedDividendPaymentService {
    public static final String COMMAND_TYPE = "accounting.pay-dividends";
    private static final String CAPABILITY = "commercial.ledger-governed";
    private static final List<String> INPUTS = List.of("organizationPartyId",
            "dividendsAcctgTransId", "dividendPaymentAmount", "currencyUomId", "transactionDate");
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    public GovernedDividendPaymentService(ExecutionContextFactory ecf,
                                          SceneTransactionService transactions,
                                          WorkflowApprovalService workflows) {
        // The public constructor wires the real ledger service built from the execution context;
        // the package-private one below accepts any LedgerGateway.
        this(transactions, workflows, new DividendPaymentLedgerService(ecf));
    }

    GovernedDividendPaymentService(SceneTransactionService transactions,
                                   WorkflowApprovalService workflows,
                                   LedgerGateway gateway) {
        this.transactions = transactions;
        this.workflows = workflows;
        this.gateway = gateway;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        // Any request key outside the five inputs, the four scope keys and idempotencyKey rejects
        // the whole request, as do a blank scope value, a blank actor or a key longer than 200
        // characters.
        Set<String> allowed = new HashSet<>(INPUTS); allowed.addAll(SCOPE); allowed.add("idempotencyKey");
        if (input.isEmpty() || data.keySet().stream().anyMatch(k -> !allowed.contains(k))
                || SCOPE.stream().anyMatch(k -> text(data.get(k)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty()
                || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty()) {
            return error("COMMAND_INPUT_INVALID", "Exact dividend payment amounts, currency, organization business date or ISO instant, and project scope are required");
        }
        // A gateway error is returned unchanged; if the gateway supplies its own normalizedInput,
        // that replaces the locally normalized one for everything below.
        var before = gateway.preview(actor, input); if (before.containsKey("error")) return before;
        if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        // Worked number: a hashCode of -5 gives floorMod(-5, 2147483646) = 2147483641, plus one is
        // 2147483642, so the version always lies in 1..2147483646. Keys sharing a hashCode land on
        // the same version and are caught by the stored-key comparison below.
        String key = text(data.get("idempotencyKey"));
        // Derive a stable positive decision version from the idempotency key
        int decision = Math.floorMod(key.hashCode(), 2147483646) + 1;
        String chain = data.get("projectId") + ":" + data.get("channelId");
        String scene = "dividend-payment:" + data.get("revisionId");
        // Looks up a transaction already created for this tenant, chain, scene and version.
        // RESOURCE_NOT_FOUND means a first preview; any other error is passed back.
        var prior = transactions.getTransactionByIdentity("magicball-business-suite", text(data.get("tenantId")), chain, scene, decision, actor);
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson"));
            Map<String, Object> normalized = input;
            // A repeat preview must match the stored plan on operation, key, every input and every
            // scope value; only then is it treated as the same request.
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey"))
                    || INPUTS.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k)))
                    || SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k)))))
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved dividend payment input");
            // A same-key retry whose gateway configuration fingerprint differs from the first
            // preview is refused instead of reusing the old plan.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint")))
                return error("STALE_OR_MISMATCHED_SCOPE", "Accounting configuration changed after the first preview");
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        // The plan is commandInput plus the scope values, operationId and idempotency key; it is
        // what later calls read back as planInputJson in this method and in validate.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput); SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
        plan.put("operationId", COMMAND_TYPE); plan.put("idempotencyKey", key);
        // The actor is recorded as both application and actor principal, and validate later
        // requires the executing actor to equal that application principal.
        var created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite",
                "tenantId", data.get("tenantId"), "chainId", chain, "sceneId", scene,
                "decisionVersion", decision, "planInput", plan, "applicationPrincipalId", actor,
                "actorPrincipalId", actor, "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // The command is always proposed with sequence 1, so each transaction carries exactly this
        // one command.
        var proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of("commandSeq", 1,
                "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY, "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
        Map<String, Object> result = new LinkedHashMap<>(before); result.put("status", "validated-preview");
        result.put("operationId", COMMAND_TYPE); result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", proposed.get("sceneCommandId")); result.put("planHash", created.get("planHash"));
        result.put("commandInput", commandInput); result.put("approvalRequired", true);
        result.put("compensationSupported", false); result.put("executionReadiness", "approval-required");
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", proposed.get("commandState"));
        // reconciliationEligibleAt is updatedAt plus 300 seconds, the same window reconcile
        // enforces; an EXECUTING command updated at 10:00:00Z becomes eligible at 10:05:00Z.
        if (proposed.get("updatedAt") instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
        }
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) result.put("receipt", receipt); return result;
    }

    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        // A VERIFIED command is returned as is, so a repeated approval neither records a second
        // approval nor reruns the posting.
        Map<String, Object> aggregate = transactions.getCommandAggregate(id); var valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid; Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        // The approval is bound to the transaction identity and plan hash, then authorized on the
        // command before execute runs, and execute validates the aggregate again.
        Map<String, Object> approvalInput = new LinkedHashMap<>(); Map<String, Object> tx = child(aggregate, "transaction");
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash"))
            approvalInput.put(key, tx.get(key));
        var approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput); if (approval.containsKey("error")) return approval;
        var bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor); if (bound.containsKey("error")) return bound;
        return execute(id, actor, scope);
    }

    /**
     * Builds a snapshot from the stored command and transaction without calling the gateway or
     * changing any state, which the readOnly and mutation flags in the result state.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id); var valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid; Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction"); Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "recovered"); result.put("operationId", COMMAND_TYPE);
        for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey",
                "approvalRef", "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson",
                "lastErrorCode", "lastErrorMessage")) result.put(key, command.get(key));
        result.put("commandInput", parse(command.get("commandInputJson"))); result.put("receipt", parse(command.get("receiptJson")));
        result.put("planHash", tx.get("planHash")); result.put("readOnly", true);
        result.put("commercialMutationPerformed", false); result.put("businessReadBackPerformed", false);
        if (command.get("updatedAt") instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
        } return result;
    }

    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id); var valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid; Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        // beginExecution is called before reading input, and execute works only from the
        // commandInputJson it returns, not from the aggregate loaded above.
        var started = transactions.beginExecution(id, actor); if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        // A stored input that no longer normalizes or has no configuration fingerprint is recorded
        // as a failure before any ledger call.
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty())
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID", "Persisted dividend payment preview is incomplete");
        Map<String, Object> receipt;
        // A KnownFailure from the gateway is recorded as a plain failure; any other exception
        // leaves the posting's outcome unknown, so the command is marked for reconciliation
        // instead.
        try { receipt = gateway.apply(actor, id, input); } catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(id, failure.code, failure.getMessage());
        } catch (Exception unknown) { return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
            "Native dividend payment outcome requires source reconciliation"); }
        // From here the ledger posting has already returned a receipt, so neither an error result
        // nor an exception while recording it is treated as a failure; both keep the receipt and
        // require reconciliation.
        try { var recorded = verified(id, receipt); return recorded.containsKey("error")
            ? transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                "Native posting committed; durable command receipt requires reconciliation", receipt) : recorded; }
        catch (Exception uncertain) { return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
            "Native posting committed; durable command receipt requires reconciliation", receipt); }
    }

    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id); var valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        // An EXECUTING command with no Date updatedAt, or one updated within the last 300 seconds,
        // is refused; one updated six minutes ago passes while one updated two minutes ago does
        // not.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))
                && (!(child(aggregate, "command").get("updatedAt") instanceof Date date)
                || date.toInstant().isAfter(Instant.now().minusSeconds(300)))) {
            return error("INVALID_COMMAND_STATE",
                    "An active native posting must finish before source reconciliation");
        }
        // A stale EXECUTING command is first moved to reconciliation-required so that
        // beginReconciliation can start from that state.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            var recovered = transactions.recordReconciliationRequired(id,
                    "LEDGER_RECEIPT_PENDING",
                    "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) return recovered;
        }
        var started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) return started;
        try {
            // Reconciliation reads the input from the aggregate loaded at the start of this call
            // and asks the gateway to find the posting in its own records.
            var receipt = gateway.reconcile(actor, id, parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error")) return transactions.recordReconciliationRequired(
                    id, text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            // When the gateway reports that the posting had no effect, the command is handed to
            // resetApprovedAfterNoEffect rather than marked failed.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) {
                return transactions.resetApprovedAfterNoEffect(id);
            }
            return verified(id, receipt);
        }
        catch (Exception unavailable) { return transactions.recordReconciliationRequired(id,
            "LEDGER_RECONCILIATION_UNAVAILABLE", "Posted dividend payment cannot yet be verified from authoritative records"); }
    }

    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        // A receipt counts as verified only when readBackVerified is true and both transaction ids
        // are present and differ; any other receipt is kept but needs reconciliation.
        if (!Boolean.TRUE.equals(receipt.get("readBackVerified")) || text(receipt.get("acctgTransId")).isEmpty()
                || text(receipt.get("dividendsAcctgTransId")).isEmpty()
                || receipt.get("acctgTransId").equals(receipt.get("dividendsAcctgTransId"))) {
            return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH",
                    "Native receipt is incomplete", receipt);
        }
        // The verified receipt is recorded against the native record type with acctgTransId as the
        // native record id.
        return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                "mantle.ledger.transaction.AcctgTrans", text(receipt.get("acctgTransId")), receipt);
    }

    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate; Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction"); Map<String, Object> plan = parse(tx.get("planInputJson"));
        // Rejects a command whose type, capability, stored operation or application differs from
        // the ones this service creates.
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId"))
                || !COMMAND_TYPE.equals(plan.get("operationId")) || !"magicball-business-suite".equals(tx.get("applicationId")))
            return error("COMMAND_NOT_ALLOWED", "Command is outside dividend payment");
        // A null scope fails. tenantId is compared with the transaction row, the other three scope
        // keys with the stored plan, and a blank value in the request scope fails on its own.
        if (scope == null || SCOPE.stream().anyMatch(k -> text(scope.get(k)).isEmpty()
                || !text(scope.get(k)).equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k)))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // Only the principal that created the preview may act, and the gateway must also grant
        // write access to the stored organization.
        return text(actor).equals(text(tx.get("applicationPrincipalId"))) && gateway.authorized(actor, text(input.get("organizationPartyId")), true)
                ? Map.of("ok", true) : CommercialLedgerService.denied();
    }

    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        // All five inputs must be non-blank strings; the organization id is 1 to 255 characters
        // starting with a letter or digit, and the currency is three uppercase letters.
        if (data == null || INPUTS.stream().anyMatch(k -> !(data.get(k) instanceof String) || text(data.get(k)).isEmpty())
                || !text(data.get("organizationPartyId")).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,254}")
                || !text(data.get("currencyUomId")).matches("[A-Z]{3}")) return Map.of();
        try {
            // The amount allows up to 14 integer digits and one or two decimals, so "12.5" passes
            // while "1e3", "-5" and "12.345" do not.
            if (!text(data.get("dividendsAcctgTransId")).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,59}")
                    || !text(data.get("dividendPaymentAmount")).matches("[0-9]{1,14}(?:\\.[0-9]{1,2})?"))
                return Map.of();
            var amount = new BigDecimal(text(data.get("dividendPaymentAmount")));
            // Zero is rejected after parsing, so "0.00" fails here even though it matches the
            // pattern.
            if (amount.signum() <= 0) return Map.of(); String rawDate = text(data.get("transactionDate"));
            // A plain yyyy-MM-dd value is only checked by LocalDate.parse and kept as written; a
            // day or month out of range throws and the catch returns an empty map.
            if (rawDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(rawDate);
            else CommercialLedgerService.timestamp(rawDate);
            Map<String, Object> input = new LinkedHashMap<>(); INPUTS.forEach(k -> input.put(k, text(data.get(k))));
            // The pattern allows at most two decimals, so setScale(2) only pads and never needs
            // rounding: "12.5" becomes "12.50".
            input.put("dividendPaymentAmount", amount.setScale(2).toPlainString());
            // A non-date transactionDate is replaced by the ISO instant string of the parsed
            // timestamp, so equal instants written in different forms store the same text.
            if (!rawDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) input.put("transactionDate",
                    CommercialLedgerService.timestamp(rawDate).toInstant().toString());
            return input;
        } catch (Exception invalid) { return Map.of(); }
    }
    /**
     * A missing or non-map value yields an empty map, so callers can call get on the result
     * without null checks.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map<?, ?> ? (Map<String, Object>) value.get(key) : Map.of();
    }
    /**
     * Blank text or JSON that does not parse into an object both yield an empty map, which callers
     * treat as missing input.
     */
    private static Map<String, Object> parse(Object raw) { try { return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() { }); } catch (Exception invalid) { return Map.of(); } }
    private static String text(Object value) { return CommercialLedgerService.text(value); }
    private static Map<String, Object> error(String code, String message) { return CommercialLedgerService.error(code, message); }
    /**
     * The ledger side of the flow: preview before the plan is stored, an authorization check,
     * apply during execute and reconcile for source lookup.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> input);
        boolean authorized(String actor, String organizationPartyId, boolean write);
        Map<String, Object> apply(String actor, String id, Map<String, Object> input);
        Map<String, Object> reconcile(String actor, String id, Map<String, Object> input);
    }
}
