/*
 * Runs profit and dividend closings through a governed lifecycle: preview, approval, execution,
 * recovery and reconciliation. preview validates and normalizes the caller's input, asks the
 * ledger gateway for a dry run, then creates or reuses a scene transaction and proposes one
 * command for it. The transaction is keyed by tenant, a project:channel chain, a revision scene
 * and a number derived from the idempotency key. approveAndExecute records and binds an explicit
 * workflow approval, then calls execute, which posts through the gateway and records a verified
 * receipt, a failure or a reconciliation-required state. reconcile settles uncertain outcomes by
 * read-back, recover only reads, and each of these four command entry points first passes validate
 * against the stored aggregate.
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

/** Native-only approved profit/dividend posting; never accepts raw account or transaction entries. */
public class GovernedProfitClosingService {
    /**
     * Stored as operationId in the plan and as commandType on the command; validate rejects any
     * command whose type or plan operation differs.
     */
    public static final String COMMAND_TYPE = "accounting.record-profit-dividends";
    private static final String CAPABILITY = "commercial.ledger-governed";
    /**
     * The five business fields; normalizedInput requires each to be a non-empty String, and
     * preview compares them one by one to detect idempotency conflicts.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "retainedEarningsAmount",
            "dividendsPayableAmount", "currencyUomId", "transactionDate");
    /**
     * Required on preview and rechecked by validate: tenantId against the transaction record, the
     * other three against the stored plan.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    /**
     * Performs the dry run, the authorization check, the posting and the read-back, so the ledger
     * can be swapped out for testing through the package-private constructor.
     */
    private final LedgerGateway gateway;

    public GovernedProfitClosingService(ExecutionContextFactory ecf, SceneTransactionService transactions,
            WorkflowApprovalService workflows) {
        this(transactions, workflows, new ProfitClosingLedgerService(ecf));
    }

    /**
     * workflows may be null here; approveAndExecute then answers APPROVAL_RUNTIME_UNAVAILABLE
     * instead of failing.
     */
    GovernedProfitClosingService(SceneTransactionService transactions,
            WorkflowApprovalService workflows, LedgerGateway gateway) {
        this.transactions = transactions;
        this.workflows = workflows;
        this.gateway = gateway;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        Set<String> allowed = new HashSet<>(INPUTS);
        allowed.addAll(SCOPE);
        allowed.add("idempotencyKey");
        // normalizedInput returns an empty map on any invalid field, so the input.isEmpty() test
        // covers all business-field rules; any unknown top-level key also rejects the request.
        if (input.isEmpty() || data.keySet().stream().anyMatch(key -> !allowed.contains(key))
                || SCOPE.stream().anyMatch(key -> text(data.get(key)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty()
                || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty())
            return error("COMMAND_INPUT_INVALID", "Exact profit/dividend amounts, currency, "
                    + "organization business date or ISO instant, and project scope are required");
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) return before;
        // When the gateway supplies its own normalized input, that version replaces the local one
        // and is what gets stored and compared on replays.
        if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        // floorMod keeps the value in 0..2147483645 even for negative hash codes, and adding 1
        // gives 1..2147483646 without overflow; a hashCode of -1 gives 2147483645 + 1 =
        // 2147483646. Different keys can share a hash, which the stored-key comparison below
        // catches as a conflict.
        String key = text(data.get("idempotencyKey")); int decision = Math.floorMod(key.hashCode(), 2147483646) + 1;
        String chain = data.get("projectId") + ":" + data.get("channelId");
        String scene = "profit-dividends:" + data.get("revisionId");
        // A RESOURCE_NOT_FOUND error means this key is new for the scope; any other error is
        // passed straight back.
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite",
                text(data.get("tenantId")), chain, scene, decision, actor);
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson"));
            Map<String, Object> normalized = input;
            // Amounts are compared in normalized form, so a replay sending "10" matches a stored
            // "10.00", while any changed amount, date, organization, currency or scope field is a
            // conflict.
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey"))
                    || INPUTS.stream().anyMatch(name -> !normalized.get(name).equals(old.get(name)))
                    || SCOPE.stream().anyMatch(name -> !text(data.get(name)).equals(text(old.get(name)))))
                return error("IDEMPOTENCY_CONFLICT",
                        "This key belongs to another approved profit/dividend input");
            // The same key with identical input is still refused when the gateway's configuration
            // fingerprint has changed since the first preview.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint")))
                return error("STALE_OR_MISMATCHED_SCOPE",
                        "Accounting configuration changed after the first preview");
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        // Later previews and validate parse these fields back out of the transaction's
        // planInputJson, so the operationId, key and scope values must be present here.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        SCOPE.forEach(name -> plan.put(name, text(data.get(name))));
        plan.put("operationId", COMMAND_TYPE); plan.put("idempotencyKey", key);
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId",
                "magicball-business-suite", "tenantId", data.get("tenantId"), "chainId", chain,
                "sceneId", scene, "decisionVersion", decision, "planInput", plan,
                "applicationPrincipalId", actor, "actorPrincipalId", actor,
                "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // Each transaction carries a single command, always at sequence 1.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")),
                Map.of("commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY,
                "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
        // Starts from the gateway's dry-run output so its figures reach the caller alongside the
        // transaction identifiers.
        Map<String, Object> result = new LinkedHashMap<>(before);
        result.put("status", "validated-preview"); result.put("operationId", COMMAND_TYPE);
        result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", proposed.get("sceneCommandId"));
        result.put("planHash", created.get("planHash")); result.put("commandInput", commandInput);
        result.put("approvalRequired", true); result.put("compensationSupported", false);
        result.put("executionReadiness", "approval-required");
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", proposed.get("commandState"));
        Object updated = proposed.get("updatedAt");
        // The 300-second offset matches the age reconcile demands before it will take over a
        // command stuck in EXECUTING.
        if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
        }
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) result.put("receipt", receipt);
        return result;
    }

    /**
     * Validates, records an explicit approval tied to the transaction's identity and plan hash,
     * binds it to the command, then runs execute, which validates again against fresh state.
     */
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        // A command that is already VERIFIED is returned as is, so repeating the call neither
        // re-approves nor re-posts.
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE",
            "Explicit Scene Command approval is unavailable");
        Map<String, Object> approvalInput = new LinkedHashMap<>();
        Map<String, Object> tx = child(aggregate, "transaction");
        // Copying planHash and the transaction identity ties the approval to this exact plan.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId",
                "decisionVersion", "planHash")) approvalInput.put(key, tx.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id,
            text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) return bound;
        return execute(id, actor, scope);
    }

    /**
     * Projects the stored command and transaction into a response without calling the gateway, so
     * it can be polled at any state.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "recovered"); result.put("operationId", COMMAND_TYPE);
        for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState",
                "idempotencyKey", "approvalRef", "nativeApplicationId", "nativeRecordType",
                "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage"))
            result.put(key, command.get(key));
        // Unparseable or absent JSON comes back as an empty map rather than an error.
        result.put("commandInput", parse(command.get("commandInputJson")));
        result.put("receipt", parse(command.get("receiptJson")));
        result.put("planHash", tx.get("planHash")); result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        result.put("businessReadBackPerformed", false);
        Object updated = command.get("updatedAt");
        if (updated instanceof Date stamp) { result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState")))
                result.put("reconciliationEligibleAt",
                        stamp.toInstant().plusSeconds(300).toString());
        }
        return result;
    }

    /**
     * Moves the command into execution, posts once through the gateway and maps each outcome onto
     * a durable command state.
     */
    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        // The persisted input is re-normalized instead of trusted, and a missing fingerprint marks
        // the preview as incomplete.
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty())
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID",
                    "Persisted profit/dividend closing preview is incomplete");
        Map<String, Object> receipt;
        // A KnownFailure means the ledger rejected the posting, so a plain failure is recorded;
        // any other exception leaves the outcome unknown and forces reconciliation.
        try { receipt = gateway.apply(actor, id, input); }
        catch (CommercialLedgerService.KnownFailure failure) {
            return transactions.recordFailure(id, failure.code, failure.getMessage());
        } catch (Exception unknown) {
            return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
                    "Native profit/dividend closing outcome requires source reconciliation");
        }
        // Once apply has returned, the posting counts as committed, so a failure while recording
        // the receipt goes to reconciliation with the receipt attached rather than to failure.
        try {
            Map<String, Object> recorded = verified(id, receipt);
            if (recorded.containsKey("error"))
                return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                        "Native posting committed; durable command receipt requires reconciliation", receipt);
            return recorded;
        } catch (Exception uncertain) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Native posting committed; durable command receipt requires reconciliation", receipt);
        }
    }

    /**
     * Settles a command whose outcome is uncertain by asking the gateway to read back
     * authoritative records for the stored input.
     */
    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object updated = child(aggregate, "command").get("updatedAt");
            // A command updated at 12:00:00 is refused at 12:04:00 and accepted after 12:05:00; a
            // missing or non-Date updatedAt is always refused.
            if (!(updated instanceof Date date) || date.toInstant().isAfter(
                    Instant.now().minusSeconds(300))) return error("INVALID_COMMAND_STATE",
                    "An active native posting must finish before source reconciliation");
            // A stale EXECUTING command is first moved to reconciliation-required so that
            // beginReconciliation can start from that state.
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id,
                    "LEDGER_RECEIPT_PENDING", "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) return recovered;
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) return started;
        try {
            Map<String, Object> receipt = gateway.reconcile(actor, id,
                    parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error"))
                return transactions.recordReconciliationRequired(id, text(receipt.get("errorCode")),
                        text(receipt.get("errorMessage")));
            // When read-back finds the posting never happened, the command is handed to
            // resetApprovedAfterNoEffect instead of being verified.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) return transactions.resetApprovedAfterNoEffect(id);
            return verified(id, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE",
                    "Posted profit/dividend cannot yet be verified from authoritative records");
        }
    }

    /**
     * Accepts a receipt only when read-back is confirmed and it names two different non-empty
     * transaction ids, one for retained earnings and one for dividends; the first id is recorded
     * as the native record. Ids "T1" and "T1" fall through to LEDGER_READ_BACK_MISMATCH.
     */
    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        if (Boolean.TRUE.equals(receipt.get("readBackVerified"))
                && !text(receipt.get("acctgTransId")).isEmpty()
                && !text(receipt.get("dividendsAcctgTransId")).isEmpty()
                && !receipt.get("acctgTransId").equals(receipt.get("dividendsAcctgTransId")))
            return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                    "mantle.ledger.transaction.AcctgTrans", text(receipt.get("acctgTransId")), receipt);
        return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH",
                "Native receipt is incomplete", receipt);
    }

    /**
     * Returns a map with "ok" on success or an error map; callers only test for the "error" key.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> tx = child(aggregate, "transaction");
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        if (!COMMAND_TYPE.equals(command.get("commandType"))
                || !CAPABILITY.equals(command.get("capabilityId"))
                || !COMMAND_TYPE.equals(plan.get("operationId"))
                || !"magicball-business-suite".equals(tx.get("applicationId")))
            return error("COMMAND_NOT_ALLOWED", "Command is outside profit and dividend closing");
        // Every scope value must be non-empty and equal to the stored one, so a command from
        // another revision or channel is refused.
        if (scope == null || SCOPE.stream().anyMatch(name -> text(scope.get(name)).isEmpty()
                || !text(scope.get(name)).equals(text("tenantId".equals(name)
                ? tx.get(name) : plan.get(name)))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // Only the principal that created the transaction may act, and it must also hold mutation
        // rights on the organization named in the stored command input.
        if (!text(actor).equals(text(tx.get("applicationPrincipalId")))
                || !gateway.authorized(actor, text(input.get("organizationPartyId")), true))
            return CommercialLedgerService.denied();
        return Map.of("ok", true);
    }

    /**
     * Returns the five fields as strings with amounts fixed to two decimals, or an empty map when
     * any rule fails, including a parse exception.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(name -> !(data.get(name) instanceof String)
                || text(data.get(name)).isEmpty()) || !text(data.get("organizationPartyId"))
                .matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,254}")
                || !text(data.get("currencyUomId")).matches("[A-Z]{3}")) return Map.of();
        try {
            for (String amount : List.of("retainedEarningsAmount", "dividendsPayableAmount"))
                if (!text(data.get(amount)).matches("[0-9]{1,14}(?:\\.[0-9]{1,2})?")) return Map.of();
            BigDecimal capital = new BigDecimal(text(data.get("retainedEarningsAmount")));
            BigDecimal premium = new BigDecimal(text(data.get("dividendsPayableAmount")));
            // Both amounts must be positive and dividends may not exceed retained earnings: 100.00
            // with 150 is rejected, 100 with 100 passes.
            if (capital.signum() <= 0 || premium.signum() <= 0 || premium.compareTo(capital) > 0)
                return Map.of();
            String rawDate = text(data.get("transactionDate"));
            // Parsing here only validates; an impossible date such as month 13 throws and yields
            // an empty map.
            if (rawDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(rawDate);
            else CommercialLedgerService.timestamp(rawDate);
            Map<String, Object> input = new LinkedHashMap<>();
            INPUTS.forEach(name -> input.put(name, text(data.get(name))));
            // setScale(2) never needs rounding because the pattern caps decimals at two, so "7.5"
            // becomes "7.50".
            input.put("retainedEarningsAmount", capital.setScale(2).toPlainString());
            input.put("dividendsPayableAmount", premium.setScale(2).toPlainString());
            // Timestamps are rewritten as canonical ISO instants, while plain dates are kept
            // exactly as given.
            if (!rawDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
                input.put("transactionDate", CommercialLedgerService.timestamp(rawDate).toInstant().toString());
            return input;
        } catch (Exception invalid) { return Map.of(); }
    }

    /**
     * A missing or non-map value gives an empty map, so later lookups return null instead of
     * throwing.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of();
    }

    /**
     * Blank or malformed JSON yields an empty map, which callers treat the same as absent data.
     */
    private static Map<String, Object> parse(Object raw) {
        try {
            return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw),
                    new TypeReference<Map<String, Object>>() {});
        } catch (Exception invalid) { return Map.of(); }
    }

    private static String text(Object value) { return CommercialLedgerService.text(value); }
    private static Map<String, Object> error(String code, String message) {
        return CommercialLedgerService.error(code, message);
    }

    /**
     * preview returns a dry run that may hold normalizedInput and configurationFingerprint; apply
     * posts and returns a receipt; reconcile reads back and may report noEffect.
     */
    interface LedgerGateway {
        Map<String, Object> preview(String actor, Map<String, Object> input);
        boolean authorized(String actor, String organizationId, boolean mutation);
        Map<String, Object> apply(String actor, String commandId, Map<String, Object> input);
        Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input);
    }
}
