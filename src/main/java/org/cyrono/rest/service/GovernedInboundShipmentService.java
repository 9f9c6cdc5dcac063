/*
 * Runs one inbound-shipment command through a governed lifecycle. preview checks and normalizes
 * the input, records a scene transaction keyed by the idempotency key, and proposes a single
 * command. approveAndExecute records an explicit approval, binds it, and hands off to execute,
 * which posts through the gateway and records a verified receipt, a failure or a
 * reconciliation-required state. reconcile and recover read the outcome back afterwards. Apart
 * from preview, each public method first loads the stored command aggregate and passes it through
 * validate, and each step returns the first map carrying an "error" key unchanged.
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

/** Runs the Mantle inbound-shipment preview-approval-execute-read-back lifecycle as a governed scene command. */
public class GovernedInboundShipmentService {
    /**
     * Stored both as the command type and as the plan's operationId; validate rejects any command
     * where either differs.
     */
    public static final String COMMAND_TYPE = "procurement.create-inbound-shipment";
    private static final String CAPABILITY = "procurement.inbound-shipment-governed";
    /**
     * The only accepted business inputs. normalizedInput requires every one of them as a non-blank
     * String, and the idempotency check compares them one by one against the stored plan.
     */
    private static final List<String> INPUTS = List.of("organizationPartyId", "purchaseCommandId", "orderPartSeqId",
            "facilityId", "transactionDate");
    /**
     * Scope keys that preview requires non-blank. validate later compares them with the caller's
     * scope: tenantId against the transaction, the rest against the plan.
     */
    private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
    /**
     * Shared mapper used only by parse and writeJson.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LedgerGateway gateway;

    public GovernedInboundShipmentService(ExecutionContextFactory ecf, SceneTransactionService transactions,
            WorkflowApprovalService workflows) {
        // Uses InboundShipmentService built from the execution context factory as the ledger
        // gateway.
        this(transactions, workflows, new InboundShipmentService(ecf));
    }

    /**
     * Package-private so another LedgerGateway implementation can be supplied in place of the
     * default.
     */
    GovernedInboundShipmentService(SceneTransactionService transactions, WorkflowApprovalService workflows, LedgerGateway gateway) {
        this.transactions = transactions; this.workflows = workflows; this.gateway = gateway;
    }

    /**
     * Returns a validated preview together with the scene transaction and proposed command, or an
     * error map. Repeating a call with the same key and the same inputs reuses the stored
     * transaction instead of creating a new one.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        // Any key in data outside the inputs, the scope keys and idempotencyKey makes the request
        // invalid.
        Set<String> allowed = new HashSet<>(INPUTS); allowed.addAll(SCOPE); allowed.add("idempotencyKey");
        // Also rejects an idempotency key longer than 200 characters and a blank actor.
        if (input.isEmpty() || data.keySet().stream().anyMatch(k -> !allowed.contains(k)) || SCOPE.stream().anyMatch(k -> text(data.get(k)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty() || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty())
            return error("COMMAND_INPUT_INVALID", "Original purchase command, part01, organization, destination warehouse, business date and project scope are required");

        // Gateway errors are passed back as they are, before any transaction is looked up or
        // created.
        Map<String, Object> before = gateway.preview(actor, input);
        if (before.containsKey("error")) return before;
        // The source purchase must come from the project named in the request scope.
        if (!text(data.get("projectId")).equals(text(before.get("sourceProjectId"))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Original purchase must belong to the current project");
        // If the gateway returns a normalized input, it replaces the local one, so the stored plan
        // and the conflict check below both use the gateway's form.
        if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
        commandInput.put("approvedRecipe", before.get("approvedRecipe"));
        String key = text(data.get("idempotencyKey"));
        // Derives the decision version from the key's hash, in the range 1 to Integer.MAX_VALUE -
        // 1. For example, a hash of -5 gives floorMod = 2147483641, and adding 1 gives 2147483642.
        int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        String chain = data.get("projectId") + ":" + data.get("channelId"), scene = "inbound-shipment:" + data.get("revisionId");
        // Looks up an existing transaction under the same application, tenant, chain, scene,
        // decision version and actor.
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite", text(data.get("tenantId")), chain, scene, decision, actor);
        // A prior transaction may only be reused when its operation, key, every input and every
        // scope value match the request exactly.
        if (!prior.containsKey("error")) {
            Map<String, Object> old = parse(prior.get("planInputJson")), normalized = input;
            if (!COMMAND_TYPE.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey"))
                    || INPUTS.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k)))
                    || SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k)))))
                return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved inbound shipment input");
            // Even with matching inputs, a changed configuration fingerprint means the first
            // preview is stale.
            if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint")))
                return error("STALE_OR_MISMATCHED_SCOPE", "Purchase source or destination configuration changed after the first preview");
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
        // The plan holds the command input, the scope values, the operation id and the key.
        // validate and the idempotency check later read these fields back from planInputJson.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
        plan.put("operationId", COMMAND_TYPE); plan.put("idempotencyKey", key);
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite", "tenantId", data.get("tenantId"),
                "chainId", chain, "sceneId", scene, "decisionVersion", decision, "planInput", plan,
                "applicationPrincipalId", actor, "actorPrincipalId", actor, "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) return created;
        // The command is always proposed as sequence 1 of its transaction.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of("commandSeq", 1,
                "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY, "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) return proposed;
        Map<String, Object> result = new LinkedHashMap<>(before);
        result.put("status", "validated-preview"); result.put("operationId", COMMAND_TYPE);
        result.put("sceneTransactionId", created.get("sceneTransactionId")); result.put("sceneCommandId", proposed.get("sceneCommandId"));
        result.put("planHash", created.get("planHash")); result.put("commandInput", commandInput);
        result.put("approvalRequired", true); result.put("compensationSupported", false);
        result.put("executionReadiness", "approval-required"); result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", proposed.get("commandState"));
        // Only a Date stamp is reported. For a command still EXECUTING, reconciliation becomes
        // possible 300 seconds later, so an update at 12:00:00Z yields 12:05:00Z.
        Object updated = proposed.get("updatedAt");
        if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(proposed.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
        }
        // A receipt is included only when the stored receiptJson parses to a non-empty object.
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) result.put("receipt", receipt);
        return result;
    }

    /**
     * A command that is already VERIFIED is returned as it is, with no new approval. Otherwise the
     * approval is recorded and bound before execute runs, and execute validates the aggregate
     * again.
     */
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
        Map<String, Object> approvalInput = new LinkedHashMap<>(), tx = child(aggregate, "transaction");
        // The approval is tied to the transaction's identity and planHash, copied from the stored
        // transaction rather than from the caller.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash")) approvalInput.put(key, tx.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) return bound;
        return execute(id, actor, scope);
    }

    /**
     * Read-only status view. For a VERIFIED command it also reads the current state back from the
     * ledger, returns that as the receipt, and keeps the stored receipt as historicalReceipt.
     */
    public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command"), tx = child(aggregate, "transaction"), result = new LinkedHashMap<>();
        result.put("status", "recovered"); result.put("operationId", COMMAND_TYPE);
        for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey", "approvalRef",
                "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage"))
            result.put(key, command.get(key));
        result.put("commandInput", parse(command.get("commandInputJson"))); result.put("receipt", parse(command.get("receiptJson")));
        if ("VERIFIED".equals(command.get("commandState"))) {
            // If the live read-back fails, its error map is returned in place of the recovered
            // view.
            Map<String, Object> current = gateway.reconcile(actor, id, parse(command.get("commandInputJson")));
            if (current.containsKey("error")) return current;
            result.put("historicalReceipt", parse(command.get("receiptJson")));
            result.put("receipt", current); result.put("receiptJson", writeJson(current));
        }
        result.put("planHash", tx.get("planHash")); result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        result.put("businessReadBackPerformed", "VERIFIED".equals(command.get("commandState")));
        Object updated = command.get("updatedAt");
        if (updated instanceof Date stamp) {
            result.put("updatedAt", stamp.toInstant().toString());
            if ("EXECUTING".equals(command.get("commandState")))
                result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString());
        }
        return result;
    }

    /**
     * Begins execution before calling the gateway, so the stored command state reflects that a
     * posting may be under way before any ledger effect.
     */
    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        Map<String, Object> command = child(aggregate, "command");
        // Running a VERIFIED command again returns it without posting a second time.
        if ("VERIFIED".equals(command.get("commandState"))) return command;
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        // Validates the persisted input again, since it is read back from storage and not from the
        // preview result.
        if (normalizedInput(input).isEmpty() || text(input.get("configurationFingerprint")).isEmpty())
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID", "Persisted inbound shipment preview is incomplete");
        Map<String, Object> receipt;
        // A known ledger failure is recorded as a plain failure. Any other exception leaves the
        // outcome unknown, so the command is marked for reconciliation instead.
        try { receipt = gateway.apply(actor, id, input); }
        catch (CommercialLedgerService.KnownFailure failure) { return transactions.recordFailure(id, failure.code, failure.getMessage()); }
        catch (Exception unknown) { return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN", "Native inbound shipment outcome requires source reconciliation"); }
        // At this point the posting has already succeeded. A rejected or failing receipt record
        // therefore never becomes a failure, and the receipt is kept for reconciliation.
        try {
            Map<String, Object> recorded = verified(id, receipt);
            if (!recorded.containsKey("error")) return recorded;
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING", "Native posting committed; durable command receipt requires reconciliation", receipt);
        } catch (Exception uncertain) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING", "Native posting committed; durable command receipt requires reconciliation", receipt);
        }
    }

    /**
     * Settles a command whose outcome is uncertain by reading the ledger.
     */
    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(id), valid = validate(aggregate, actor, scope);
        if (valid.containsKey("error")) return valid;
        // An EXECUTING command is taken over only if its updatedAt is a Date at least 300 seconds
        // old. It is first moved to reconciliation-required, so beginReconciliation starts from
        // that state.
        if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
            Object updated = child(aggregate, "command").get("updatedAt");
            if (!(updated instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300)))
                return error("INVALID_COMMAND_STATE", "An active native posting must finish before source reconciliation");
            Map<String, Object> recovered = transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
                    "Recovering a native posting whose durable receipt is pending");
            if (recovered.containsKey("error")) return recovered;
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) return started;
        try {
            Map<String, Object> receipt = gateway.reconcile(actor, id, parse(child(aggregate, "command").get("commandInputJson")));
            if (receipt.containsKey("error"))
                return transactions.recordReconciliationRequired(id, text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
            // When the gateway reports that the posting had no effect, the command is reset to
            // approved so it can be executed again.
            if (Boolean.TRUE.equals(receipt.get("noEffect"))) return transactions.resetApprovedAfterNoEffect(id);
            return verified(id, receipt);
        } catch (Exception unavailable) {
            return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE", "Posted inbound shipment cannot yet be verified from authoritative records");
        }
    }

    /**
     * A receipt counts as verified only with readBackVerified true and non-blank shipmentId and
     * orderId. Otherwise it is recorded as a read-back mismatch together with the receipt.
     */
    private Map<String, Object> verified(String id, Map<String, Object> receipt) {
        if (!Boolean.TRUE.equals(receipt.get("readBackVerified")) || text(receipt.get("shipmentId")).isEmpty() || text(receipt.get("orderId")).isEmpty())
            return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH", "Native receipt is incomplete", receipt);
        return transactions.recordVerifiedReceipt(id, "magicball-business-suite", "mantle.shipment.Shipment", text(receipt.get("shipmentId")), receipt);
    }

    /**
     * Returns {"ok": true} or an error map. The checks run in order: aggregate error, command and
     * plan identity, caller scope, then actor and organization write authorization.
     */
    private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> command = child(aggregate, "command"), tx = child(aggregate, "transaction");
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId"))
                || !COMMAND_TYPE.equals(plan.get("operationId")) || !"magicball-business-suite".equals(tx.get("applicationId")))
            return error("COMMAND_NOT_ALLOWED", "Command is outside inbound shipment");
        // A null scope, or any blank or differing scope value, counts as stale. This stops a
        // command from being driven from another project revision.
        if (scope == null || SCOPE.stream().anyMatch(k -> text(scope.get(k)).isEmpty()
                || !text(scope.get(k)).equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k)))))
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        // The actor must be the transaction's application principal and must also hold write
        // authority for the command's organization.
        if (!text(actor).equals(text(tx.get("applicationPrincipalId"))) || !gateway.authorized(actor, text(input.get("organizationPartyId")), true))
            return CommercialLedgerService.denied();
        return Map.of("ok", true);
    }
    /**
     * Returns the inputs as trimmed-to-text strings in INPUTS order, or an empty map when anything
     * is missing or invalid. Callers treat the empty map as invalid input.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUTS.stream().anyMatch(k -> !(data.get(k) instanceof String) || text(data.get(k)).isEmpty()))
            return Map.of();
        // Only these fixed organization, order-part and facility values are accepted. The purchase
        // command id must be "mbsc" followed by exactly 24 lowercase hex digits.
        if (!"MB74_ORG_RETAIL".equals(data.get("organizationPartyId")) || !"01".equals(data.get("orderPartSeqId"))
                || !"MB74_WAREHOUSE".equals(data.get("facilityId")) || !text(data.get("purchaseCommandId")).matches("mbsc[a-f0-9]{24}"))
            return Map.of();
        try {
            String date = text(data.get("transactionDate"));
            // A yyyy-MM-dd value must be a real calendar date, such as 2 digits of month and day
            // that LocalDate.parse accepts. Any other form must parse as a timestamp, and any
            // exception makes the whole input empty.
            if (date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) LocalDate.parse(date); else CommercialLedgerService.timestamp(date);
        } catch (Exception invalid) { return Map.of(); }
        Map<String, Object> result = new LinkedHashMap<>(); INPUTS.forEach(k -> result.put(k, text(data.get(k)))); return result;
    }
    /**
     * Returns the nested map under key, or an empty map when the value is absent or not a Map.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) { return value.get(key) instanceof Map<?,?> ? (Map<String,Object>) value.get(key) : Map.of(); }
    private static Map<String, Object> parse(Object raw) {
        // Blank or malformed JSON yields an empty map, so callers see missing fields instead of an
        // exception.
        try { return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {}); }
        catch (Exception invalid) { return Map.of(); }
    }
    /**
     * Serialization failures are rethrown unchecked.
     */
    private static String writeJson(Object value) { try { return JSON.writeValueAsString(value); } catch (Exception failure) { throw new IllegalStateException(failure); } }
    private static String text(Object value) { return CommercialLedgerService.text(value); }
    private static Map<String, Object> error(String code, String message) { return CommercialLedgerService.error(code, message); }
    /**
     * Ledger operations used by the lifecycle: preview builds the before-state, authorized checks
     * organization access with a write flag, apply posts the shipment, and reconcile reads the
     * posted outcome back for a command.
     */
    interface LedgerGateway { Map<String, Object> preview(String actor, Map<String, Object> input); boolean authorized(String actor, String org, boolean write); Map<String, Object> apply(String actor, String id, Map<String, Object> input); Map<String, Object> reconcile(String actor, String id, Map<String, Object> commandInput); }
}
