/*
 * Previews, approves, executes and reconciles one kind of inventory change: adding a signed
 * quantity delta to a single asset's on-hand total. preview validates the request, reads the asset
 * and variance reason through the gateway, rejects a negative result, then creates or reuses a
 * scene transaction and proposes its one command. approveAndExecute records a workflow approval,
 * binds it to the command and then calls execute. execute takes an execution lease and reads the
 * stored command input. It records through the gateway between two snapshots and saves either a
 * verified receipt or a reconciliation-required state. reconcile later compares live inventory
 * with the before snapshot kept in that receipt, and at each step a map carrying an error key is
 * returned to the caller unchanged.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/**
 * Governs only the approved aggregate-quantity physical inventory exception.
 */
public class GovernedInventoryExceptionService {
    /**
     * Used as the plan's operationId and as the proposed commandType; approveAndExecute and
     * execute refuse any command whose commandType differs.
     */
    public static final String COMMAND_TYPE = "inventory.record-exception";
    private static final String ASSET = "mantle.product.asset.Asset";
    /**
     * Name of the service the gateway calls to record the change, also copied into every receipt.
     */
    private static final String RETAINED_SERVICE = "mantle.product.AssetServices.record#PhysicalInventoryChange";
    /**
     * Used only by parse to read stored JSON such as planInputJson, commandInputJson and
     * receiptJson.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SceneTransactionService transactions;
    /**
     * Every inventory read and the single write go through this gateway, so the package-private
     * constructor can supply a different implementation.
     */
    private final ExceptionGateway gateway;
    /**
     * May be null; only approveAndExecute needs it and answers APPROVAL_RUNTIME_UNAVAILABLE in
     * that case.
     */
    private final WorkflowApprovalService workflows;

    public GovernedInventoryExceptionService(ExecutionContextFactory ecf, SceneTransactionService transactions,
                                             WorkflowApprovalService workflows) {
        // The public constructor wires the Cyrono-backed gateway. The package-private one accepts
        // any gateway.
        this(transactions, new CyronoExceptionGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)), workflows);
    }

    GovernedInventoryExceptionService(SceneTransactionService transactions, ExceptionGateway gateway,
                                      WorkflowApprovalService workflows) {
        this.transactions = transactions;
        this.gateway = gateway;
        this.workflows = workflows;
    }

    /**
     * Performs no inventory write. All string fields are trimmed, and a quantityChange that is
     * missing or unparsable reads as zero, so it fails validation as a zero change; for example
     * "abc" becomes 0 and returns VALIDATION_ERROR.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actorPrincipalId) {
        String tenantId = required(data, "tenantId");
        String projectId = required(data, "projectId");
        String channelId = required(data, "channelId");
        String revisionId = required(data, "revisionId");
        String assetId = required(data, "assetId");
        String reasonId = required(data, "varianceReasonEnumId");
        String comments = required(data, "comments");
        String idempotencyKey = required(data, "idempotencyKey");
        BigDecimal change = decimal(data.get("quantityChange"));
        // The actor is checked with the request fields; a null actor becomes "" through text and
        // is rejected, which also keeps null out of the Map.of calls below, since Map.of refuses
        // null values.
        if (List.of(tenantId, projectId, channelId, revisionId, assetId, reasonId, comments, idempotencyKey,
                text(actorPrincipalId)).stream().anyMatch(String::isEmpty) || change.compareTo(BigDecimal.ZERO) == 0) {
            return error("VALIDATION_ERROR",
                    "Governed scope, asset, non-zero quantity change, variance reason, comments, and idempotency key are required");
        }

        Map<String, Object> before;
        // A missing asset or any other failure in either lookup is reported as RESOURCE_NOT_FOUND
        // carrying the exception message.
        try {
            before = gateway.snapshot(assetId);
            if (!gateway.validVarianceReason(reasonId))
                return error("VALIDATION_ERROR", "Variance reason is not a current Cyrono InventoryVarianceReason value");
        } catch (Exception exception) {
            return error("RESOURCE_NOT_FOUND", text(exception.getMessage()));
        }
        // Rejects a result below zero: on-hand 5 with change -7 gives -2 and is refused, while
        // change -5 gives 0 and passes. A missing total reads as zero.
        if (decimal(before.get("quantityOnHandTotal")).add(change).compareTo(BigDecimal.ZERO) < 0) {
            return error("VALIDATION_ERROR", "Inventory exception would make quantity on hand negative");
        }

        // verifyScope later reads projectId, channelId and revisionId back from the transaction's
        // planInputJson, so these keys must stay in step with it.
        Map<String, Object> planInput = new LinkedHashMap<>();
        planInput.put("projectId", projectId);
        planInput.put("channelId", channelId);
        planInput.put("revisionId", revisionId);
        planInput.put("operationId", COMMAND_TYPE);
        planInput.put("assetId", assetId);
        planInput.put("quantityChange", change);
        planInput.put("varianceReasonEnumId", reasonId);
        planInput.put("comments", comments);
        // decisionVersion is derived from the idempotency key, so the same key always yields the
        // same version. chainId joins project and channel, for example "p1:c1".
        Map<String, Object> transaction = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite",
                "tenantId", tenantId, "chainId", projectId + ":" + channelId, "sceneId", "inventory-exception:" + revisionId,
                "decisionVersion", decisionVersion(idempotencyKey), "planInput", planInput,
                "applicationPrincipalId", actorPrincipalId, "actorPrincipalId", actorPrincipalId,
                "causationRef", "project-revision:" + revisionId));
        if (transaction.containsKey("error")) return transaction;

        // The command is always sequence 1 under the transaction just created or reused; execute
        // takes its input from the lease's commandInputJson, not from the caller.
        Map<String, Object> command = transactions.proposeCommand(text(transaction.get("sceneTransactionId")),
                Map.of("commandSeq", 1, "commandType", COMMAND_TYPE,
                        "capabilityId", "inventory.physical-inventory-exception-governed", "idempotencyKey", idempotencyKey,
                        "commandInput", Map.of("assetId", assetId, "quantityChange", change,
                                "varianceReasonEnumId", reasonId, "comments", comments)));
        if (command.containsKey("error")) return command;

        // approvalRequired and compensationSupported describe the later steps, matching
        // compensate's refusal; commercialMutationPerformed is false because nothing has been
        // recorded yet.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "validated-preview");
        result.put("sceneTransactionId", transaction.get("sceneTransactionId"));
        result.put("sceneCommandId", command.get("sceneCommandId"));
        result.put("planHash", transaction.get("planHash"));
        result.put("projectId", projectId);
        result.put("channelId", channelId);
        result.put("revisionId", revisionId);
        result.put("tenantId", tenantId);
        result.put("operationId", COMMAND_TYPE);
        result.put("commandInput", Map.of("assetId", assetId, "quantityChange", change,
                "varianceReasonEnumId", reasonId, "comments", comments));
        result.put("before", before);
        result.put("idempotencyKey", idempotencyKey);
        result.put("effect", "adjust");
        result.put("approvalRequired", true);
        result.put("compensationSupported", false);
        result.put("commercialMutationPerformed", false);
        return result;
    }

    public Map<String, Object> approveAndExecute(String commandId, String actorPrincipalId,
                                                 Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scopeError = verifyScope(aggregate, expectedScope);
        if (scopeError.containsKey("error")) return scopeError;
        Map<String, Object> command = child(aggregate, "command");
        // A command already VERIFIED is returned as is, so a repeated call neither records a
        // second approval nor writes again.
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) ||
                !"inventory.physical-inventory-exception-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside the governed inventory exception operation");
        // Checked only after scope and type pass, so a foreign command is refused before the
        // approval runtime matters.
        if (workflows == null)
            return error("APPROVAL_RUNTIME_UNAVAILABLE", "Workflow approval runtime is unavailable");
        Map<String, Object> transaction = child(aggregate, "transaction");
        Map<String, Object> approvalPayload = new LinkedHashMap<>();
        // The approval carries the transaction's identity fields, including planHash, so it is
        // tied to this exact plan.
        for (String field : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash"))
            approvalPayload.put(field, transaction.get(field));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(commandId, actorPrincipalId,
                approvalPayload);
        if (approval.containsKey("error")) return approval;
        // The approval's workflow instanceId is bound to the command before execute runs; execute
        // repeats the aggregate, scope and type checks because it is public too.
        Map<String, Object> bound = transactions.authorizeAndBindApproval(commandId, text(approval.get("instanceId")),
                actorPrincipalId);
        if (bound.containsKey("error")) return bound;
        return execute(commandId, actorPrincipalId, expectedScope);
    }

    public Map<String, Object> execute(String commandId, String actorPrincipalId,
                                       Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scopeError = verifyScope(aggregate, expectedScope);
        if (scopeError.containsKey("error")) return scopeError;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> transaction = child(aggregate, "transaction");
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) ||
                !"inventory.physical-inventory-exception-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside the governed inventory exception operation");
        // The lease must be granted before anything is written; its stored commandInputJson is the
        // only source for the values recorded.
        Map<String, Object> lease = transactions.beginExecution(commandId, actorPrincipalId);
        if (lease.containsKey("error")) return lease;
        Map<String, Object> input = parse(lease.get("commandInputJson"));
        String assetId = required(input, "assetId");
        BigDecimal change = decimal(input.get("quantityChange"));
        String reasonId = required(input, "varianceReasonEnumId");
        String comments = required(input, "comments");
        // Starts empty so that the catch block can still build a receipt when the first snapshot
        // itself throws.
        Map<String, Object> before = Map.of();
        try {
            before = gateway.snapshot(assetId);
            Map<String, Object> nativeResult = gateway.record(text(transaction.get("applicationPrincipalId")), assetId,
                    change, reasonId, comments);
            Map<String, Object> after = gateway.snapshot(assetId);
            // Both the service's quantityRemaining (missing reads as zero) and the read-back delta
            // must agree. For example, before 10, change -3, after 7 is verified, while after 10
            // needs reconciliation.
            if (decimal(nativeResult.get("quantityRemaining")).compareTo(BigDecimal.ZERO) != 0 ||
                    !effectVerified(before, after, change))
                return transactions.recordReconciliationRequired(commandId,
                        "INVENTORY_EXCEPTION_READ_BACK_MISMATCH",
                        "Physical inventory service completed without the approved source-backed quantity delta",
                        receipt(assetId, change, reasonId, before, after, nativeResult, "reconciliation-required"));
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", ASSET, assetId,
                    receipt(assetId, change, reasonId, before, after, nativeResult, "verified"));
        } catch (Exception exception) {
            return transactions.recordReconciliationRequired(commandId, "INVENTORY_EXCEPTION_OUTCOME_UNCERTAIN",
                    text(exception.getMessage()), receipt(assetId, change, reasonId, before, Map.of(), Map.of(),
                            "outcome-uncertain"));
        }
    }

    /**
     * Always refuses whatever the arguments; a correction has to go through its own preview and
     * approval.
     */
    public Map<String, Object> compensate(String commandId, Map<String, Object> expectedScope) {
        return error("COMMAND_NOT_ALLOWED",
                "Inventory exceptions require a separately approved correcting count");
    }

    /**
     * Decides a pending outcome by comparing live inventory with the before snapshot saved in the
     * command's receipt, never by writing again.
     */
    public Map<String, Object> reconcile(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scopeError = verifyScope(aggregate, expectedScope);
        if (scopeError.containsKey("error")) return scopeError;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        Map<String, Object> receipt = parse(command.get("receiptJson"));
        // A missing or unparsable receipt yields an empty before map, which skips the verified
        // branch and ends in RECONCILIATION_MISMATCH.
        Map<String, Object> before = child(receipt, "before");
        // The reconciliation mark must succeed before live state is read; if it reports an error,
        // nothing else is recorded.
        Map<String, Object> mark = transactions.beginReconciliation(commandId);
        if (mark.containsKey("error")) return mark;
        try {
            Map<String, Object> after = gateway.snapshot(required(input, "assetId"));
            // For example, a receipt before of 10, change -3 and live total 7 produce a verified
            // receipt; a live total of 10 is a mismatch.
            if (!before.isEmpty() && effectVerified(before, after, decimal(input.get("quantityChange"))))
                return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", ASSET,
                        required(input, "assetId"), receipt(required(input, "assetId"), decimal(input.get("quantityChange")),
                                required(input, "varianceReasonEnumId"), before, after, child(receipt, "nativeResult"), "verified"));
            return transactions.recordReconciliationRequired(commandId, "RECONCILIATION_MISMATCH",
                    "Live inventory does not match the approved physical-inventory delta");
        } catch (Exception exception) {
            return transactions.recordReconciliationRequired(commandId, "RECONCILIATION_READ_FAILED",
                    text(exception.getMessage()));
        }
    }

    /**
     * Requires the same assetId in both snapshots and an exact delta. compareTo ignores scale, so
     * 7.00 minus 10 matches a change of -3. Missing totals read as zero.
     */
    static boolean effectVerified(Map<String, Object> before, Map<String, Object> after, BigDecimal change) {
        return required(before, "assetId").equals(required(after, "assetId")) &&
                decimal(after.get("quantityOnHandTotal")).subtract(decimal(before.get("quantityOnHandTotal")))
                        .compareTo(change) == 0;
    }

    private static Map<String, Object> receipt(String assetId, BigDecimal change, String reasonId,
                                               Map<String, Object> before, Map<String, Object> after,
                                               Map<String, Object> nativeResult, String status) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", "magicball.inventory-exception-receipt/v1");
        result.put("assetId", assetId);
        result.put("quantityChange", change);
        result.put("varianceReasonEnumId", reasonId);
        result.put("before", before);
        result.put("after", after);
        result.put("nativeResult", nativeResult);
        result.put("status", status);
        result.put("retainedService", RETAINED_SERVICE);
        return result;
    }

    /**
     * A null or empty expected scope skips the check. The tenant is compared with the
     * transaction's own field, and project, channel and revision with the stored plan input, all
     * as trimmed strings.
     */
    private static Map<String, Object> verifyScope(Map<String, Object> aggregate, Map<String, Object> expectedScope) {
        if (expectedScope == null || expectedScope.isEmpty()) return Map.of("ok", true);
        Map<String, Object> transaction = child(aggregate, "transaction");
        Map<String, Object> planInput = parse(transaction.get("planInputJson"));
        boolean matches = required(expectedScope, "tenantId").equals(text(transaction.get("tenantId"))) &&
                required(expectedScope, "projectId").equals(required(planInput, "projectId")) &&
                required(expectedScope, "channelId").equals(required(planInput, "channelId")) &&
                required(expectedScope, "revisionId").equals(required(planInput, "revisionId"));
        return matches ? Map.of("ok", true) :
                error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
    }

    private static Map<String, Object> child(Map<String, Object> data, String key) {
        // Missing or non-map values give an empty map, so callers can read fields without null
        // checks.
        return data.get(key) instanceof Map<?, ?> value ? (Map<String, Object>) value : Map.of();
    }

    /**
     * Accepts an already-parsed map or JSON text. null becomes "", and that or any other
     * unreadable text gives an empty map instead of an exception.
     */
    private static Map<String, Object> parse(Object json) {
        if (json instanceof Map<?, ?> value) return (Map<String, Object>) value;
        try { return JSON.readValue(text(json), new TypeReference<Map<String, Object>>() {}); }
        catch (Exception ignored) { return Map.of(); }
    }

    private static String required(Map<String, Object> data, String field) { return text(data.get(field)); }
    /**
     * null becomes "", and anything else is converted to a string and trimmed, so " x " and "x"
     * compare equal.
     */
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
    private static BigDecimal decimal(Object value) {
        // null or unparsable input gives zero; " 2.5 " parses as 2.5 because the text is trimmed
        // first.
        try { return value == null ? BigDecimal.ZERO : new BigDecimal(text(value)); }
        catch (Exception ignored) { return BigDecimal.ZERO; }
    }
    /**
     * floorMod keeps the remainder between 0 and Integer.MAX_VALUE - 2 even for a negative hash,
     * and +1 makes it positive; a hash of -1 gives 2147483645 + 1 = 2147483646.
     */
    private static int decisionVersion(String key) { return Math.floorMod(text(key).hashCode(), Integer.MAX_VALUE - 1) + 1; }
    private static Map<String, Object> error(String code, String message) {
        // Callers detect failure only by the presence of the error key, never by its value.
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }

    /**
     * snapshot and record throw when the asset does not exist; execute and reconcile treat any
     * thrown exception as an uncertain or failed read.
     */
    interface ExceptionGateway {
        Map<String, Object> snapshot(String assetId);
        boolean validVarianceReason(String varianceReasonEnumId);
        Map<String, Object> record(String applicationPrincipalId, String assetId, BigDecimal quantityChange,
                                   String varianceReasonEnumId, String comments);
    }

    /**
     * Reads run with authorization disabled on a fresh context; the write runs through the runner
     * under the transaction's application principal.
     */
    private static final class CyronoExceptionGateway implements ExceptionGateway {
        private final ExecutionContextFactory ecf;
        private final ApprovedApplicationPrincipalRunner runner;
        private CyronoExceptionGateway(ExecutionContextFactory ecf, ApprovedApplicationPrincipalRunner runner) {
            this.ecf = ecf; this.runner = runner;
        }

        @Override public Map<String, Object> snapshot(String assetId) {
            ExecutionContext ec = ecf.getExecutionContext();
            // Authorization is re-enabled only when the returned flag was false, and the context
            // is destroyed whether or not the lookup throws.
            boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
            try {
                EntityValue asset = ec.getEntity().find(ASSET).condition("assetId", assetId).disableAuthz().one();
                if (asset == null) throw new IllegalStateException("Asset not found: " + assetId);
                Map<String, Object> result = new LinkedHashMap<>();
                // quantityOnHandTotal is the value effectVerified and the preview guard compare;
                // the other fields give the receipt its before and after detail.
                for (String field : List.of("assetId", "productId", "facilityId", "locationSeqId", "lotId", "ownerPartyId",
                        "assetPoolId", "statusId", "quantityOnHandTotal", "availableToPromiseTotal"))
                    result.put(field, asset.getNoCheckSimple(field));
                return result;
            } finally {
                if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }

        @Override public boolean validVarianceReason(String varianceReasonEnumId) {
            ExecutionContext ec = ecf.getExecutionContext();
            boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
            try {
                return ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", varianceReasonEnumId)
                        .condition("enumTypeId", "InventoryVarianceReason").disableAuthz().one() != null;
            } finally {
                if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }

        @Override public Map<String, Object> record(String applicationPrincipalId, String assetId,
                                                     BigDecimal quantityChange, String varianceReasonEnumId,
                                                     String comments) {
            // Unlike the reads, this lookup and the service call run under the principal id passed
            // in, with authorization left as the runner sets it.
            return runner.execute(applicationPrincipalId, () -> {
                ExecutionContext ec = ecf.getExecutionContext();
                EntityValue asset = ec.getEntity().find(ASSET).condition("assetId", assetId).one();
                if (asset == null) throw new IllegalStateException("Asset not found: " + assetId);
                Map<String, Object> parameters = new LinkedHashMap<>();
                // Only non-blank asset attributes are passed, so empty values are never sent to
                // the service as parameters.
                for (String field : List.of("productId", "facilityId", "locationSeqId", "lotId", "ownerPartyId",
                        "assetPoolId", "statusId")) {
                    Object value = asset.getNoCheckSimple(field);
                    if (value != null && !text(value).isEmpty()) parameters.put(field, value);
                }
                parameters.put("quantityChange", quantityChange);
                parameters.put("varianceReasonEnumId", varianceReasonEnumId);
                parameters.put("comments", comments);
                // assetList is the result of a fresh query for this one assetId.
                parameters.put("assetList", ec.getEntity().find(ASSET).condition("assetId", assetId).list());
                Map<String, Object> result = ec.getService().sync().name(RETAINED_SERVICE)
                        .parameters(parameters).call();
                // Errors recorded on the message facade become an exception, which execute records
                // as an uncertain outcome.
                if (ec.getMessage().hasError())
                    throw new IllegalStateException(String.join("; ", ec.getMessage().getErrors()));
                return result;
            });
        }
    }
}
