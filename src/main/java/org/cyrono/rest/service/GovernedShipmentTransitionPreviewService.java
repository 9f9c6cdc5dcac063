/*
 * Runs governed shipment status transitions as a preview, an approval and an execution over scene
 * transactions. preview checks the input and the live shipment against the configured status flow,
 * then records a scene transaction and one proposed command without touching the shipment.
 * approveAndExecute records a workflow approval, binds it to the command and then calls execute.
 * execute re-reads the shipment, calls the mapped native service under the transaction's
 * application principal, and reads the status back to record a verified receipt, a
 * reconciliation-required outcome or a failure. reconcile settles uncertain runs against the live
 * status. Every outcome is a map, and each step returns any map carrying an "error" key unchanged.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

public class GovernedShipmentTransitionPreviewService {
    public static final String COMMAND_TYPE = "shipment.transition";
    private static final String SHIPMENT_ENTITY = "mantle.shipment.Shipment";
    /**
     * Target status to command class; its keys act as the allow-list for preview. SERVICES uses
     * the same four keys, so SERVICES.get is non-null for any target that passed this lookup.
     */
    private static final Map<String, String> COMMANDS = Map.of(
            "ShipPacked", "shipment.pack",
            "ShipShipped", "shipment.ship",
            "ShipDelivered", "shipment.deliver",
            "ShipCancelled", "shipment.cancel");
    private static final Map<String, String> SERVICES = Map.of(
            "ShipPacked", "mantle.shipment.ShipmentServices.pack#Shipment",
            "ShipShipped", "mantle.shipment.ShipmentServices.ship#Shipment",
            "ShipDelivered", "mantle.shipment.ShipmentServices.deliver#Shipment",
            "ShipCancelled", "mantle.shipment.ShipmentServices.cancel#Shipment");
    /**
     * Shared mapper, used only by parse to read stored JSON inputs.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SceneTransactionService transactions;
    private final ShipmentTransitionGateway gateway;
    /**
     * Null when built through the two-argument constructors; only approveAndExecute needs it and
     * reports APPROVAL_RUNTIME_UNAVAILABLE in that case.
     */
    private final WorkflowApprovalService workflows;

    public GovernedShipmentTransitionPreviewService(ExecutionContextFactory ecf, SceneTransactionService transactions) {
        this(ecf, transactions, null);
    }

    public GovernedShipmentTransitionPreviewService(ExecutionContextFactory ecf, SceneTransactionService transactions, WorkflowApprovalService workflows) {
        // Builds the default gateway, which runs native service calls through an
        // ApprovedApplicationPrincipalRunner.
        this(transactions, new CyronoShipmentTransitionGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)), workflows);
    }

    /**
     * Package-private constructors take any gateway implementation and leave the public wiring
     * unchanged.
     */
    GovernedShipmentTransitionPreviewService(SceneTransactionService transactions, ShipmentTransitionGateway gateway) {
        this(transactions, gateway, null);
    }

    GovernedShipmentTransitionPreviewService(SceneTransactionService transactions, ShipmentTransitionGateway gateway, WorkflowApprovalService workflows) {
        this.transactions = transactions; this.gateway = gateway; this.workflows = workflows;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actorPrincipalId) {
        // required yields "" for missing or null keys and trims values, so absent and blank inputs
        // both fail the emptiness check below.
        String tenantId = required(data, "tenantId"), projectId = required(data, "projectId");
        String channelId = required(data, "channelId"), revisionId = required(data, "revisionId");
        String shipmentId = required(data, "shipmentId"), expectedStatusId = required(data, "expectedStatusId");
        String targetStatusId = required(data, "targetStatusId"), idempotencyKey = required(data, "idempotencyKey");
        if (List.of(tenantId, projectId, channelId, revisionId, shipmentId, expectedStatusId, targetStatusId, idempotencyKey, text(actorPrincipalId)).stream().anyMatch(String::isEmpty)) {
            return error("VALIDATION_ERROR", "Shipment transition preview scope and input are required");
        }
        // Unmapped targets are rejected here, before the gateway reads the shipment.
        String commandClass = COMMANDS.get(targetStatusId);
        if (commandClass == null) return error("COMMAND_NOT_ALLOWED", "Target status has no reviewed shipment command mapping");
        // Preflight reads the live shipment; a stale source status or a transition absent from the
        // status flow comes back as its error map.
        Map<String, Object> preflight = gateway.preflight(shipmentId, expectedStatusId, targetStatusId);
        if (preflight.containsKey("error")) return preflight;
        Map<String, Object> commandInput = new LinkedHashMap<>();
        commandInput.put("shipmentId", shipmentId);
        commandInput.put("expectedStatusId", expectedStatusId);
        commandInput.put("targetStatusId", targetStatusId);
        commandInput.put("commandClass", commandClass);
        // The plan input is the command input plus scope fields; verifyScope later reads
        // projectId, channelId and revisionId back from the stored plan input JSON.
        Map<String, Object> planInput = new LinkedHashMap<>(commandInput);
        planInput.put("projectId", projectId);
        planInput.put("channelId", channelId);
        planInput.put("revisionId", revisionId);
        planInput.put("operationId", COMMAND_TYPE);
        // chainId joins project and channel, e.g. "p1" and "c2" give "p1:c2"; sceneId is per
        // revision. The actor id fills both principal fields, so execute later runs the native
        // service as this actor. The same idempotency key always yields the same decisionVersion.
        Map<String, Object> created = transactions.createOrReuse(Map.of(
                "applicationId", "magicball-business-suite", "tenantId", tenantId, "chainId", projectId + ":" + channelId,
                "sceneId", "shipment-transition:" + revisionId, "decisionVersion", decisionVersion(idempotencyKey),
                "planInput", planInput, "applicationPrincipalId", actorPrincipalId, "actorPrincipalId", actorPrincipalId,
                "causationRef", "project-revision:" + revisionId));
        if (created.containsKey("error")) return created;
        // A single command with sequence 1 is proposed; its commandType and capabilityId are the
        // values that approveAndExecute and execute later require.
        Map<String, Object> command = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE,
                "capabilityId", "shipment.lifecycle-transition-governed", "idempotencyKey", idempotencyKey,
                "commandInput", commandInput));
        if (command.containsKey("error")) return command;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "validated-preview");
        result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", command.get("sceneCommandId"));
        result.put("planHash", created.get("planHash"));
        result.put("operationId", COMMAND_TYPE);
        result.put("commandInput", commandInput);
        result.put("transition", preflight.get("transition"));
        result.put("nativeServiceRef", preflight.get("nativeServiceRef"));
        // Fixed flags: a preview never changes the shipment and always needs approval before
        // execution.
        result.put("approvalRequired", true);
        result.put("commercialMutationPerformed", false);
        result.put("executionReadiness", "approval-required");
        result.put("compensationSupported", false);
        return result;
    }

    public Map<String, Object> approveAndExecute(String commandId, String actorPrincipalId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        // An already verified command is returned as it is, so repeating the call records no
        // second approval and reruns nothing.
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) || !"shipment.lifecycle-transition-governed".equals(text(command.get("capabilityId")))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed shipment lifecycle transitions");
        }
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Workflow approval runtime is unavailable");
        Map<String, Object> transaction = child(aggregate, "transaction"); Map<String, Object> approvalPayload = new LinkedHashMap<>();
        // The approval is tied to the transaction's identity and planHash, copied from six
        // transaction fields.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash")) approvalPayload.put(key, transaction.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(commandId, actorPrincipalId, approvalPayload);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(commandId, text(approval.get("instanceId")), actorPrincipalId);
        // execute reloads the aggregate and checks scope again rather than reusing the values read
        // here.
        return bound.containsKey("error") ? bound : execute(commandId, actorPrincipalId, expectedScope);
    }

    /**
     * Order matters: scope and command checks, beginExecution, a before snapshot, the native
     * transition, then a read-back that decides which outcome is recorded.
     */
    public Map<String, Object> execute(String commandId, String actorPrincipalId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command"), transaction = child(aggregate, "transaction");
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) || !"shipment.lifecycle-transition-governed".equals(text(command.get("capabilityId")))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed shipment lifecycle transitions");
        }
        Map<String, Object> started = transactions.beginExecution(commandId, actorPrincipalId); if (started.containsKey("error")) return started;
        // parse accepts either a map or a JSON string; unreadable input becomes an empty map, so
        // the ids below become "".
        Map<String, Object> input = parse(started.get("commandInputJson"));
        String shipmentId = required(input, "shipmentId"), expectedStatusId = required(input, "expectedStatusId"), targetStatusId = required(input, "targetStatusId");
        Map<String, Object> before = gateway.snapshot(shipmentId);
        // Guards against the shipment changing between approval and execution; the gateway's
        // transition repeats this check through preflight.
        if (before.isEmpty()) return transactions.recordFailure(commandId, "RESOURCE_NOT_FOUND", "Shipment not found");
        if (!expectedStatusId.equals(text(before.get("statusId")))) return transactions.recordFailure(commandId, "STALE_OR_MISMATCHED_SCOPE", "Shipment status changed after approval");
        try {
            // The principal is the transaction's applicationPrincipalId, which preview set to the
            // actor who requested the preview.
            String serviceRef = gateway.transition(text(transaction.get("applicationPrincipalId")), shipmentId, expectedStatusId, targetStatusId);
            Map<String, Object> after = gateway.snapshot(shipmentId);
            // The service call returned without throwing but the status differs, so the outcome is
            // recorded for reconciliation rather than as a failure, with both snapshots in the
            // receipt.
            if (!targetStatusId.equals(text(after.get("statusId")))) {
                return transactions.recordReconciliationRequired(commandId, "SHIPMENT_TRANSITION_READ_BACK_MISMATCH",
                        "Shipment status does not match the approved transition outcome",
                        receipt(shipmentId, expectedStatusId, targetStatusId, before, after, serviceRef, "reconciliation-required"));
            }
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", SHIPMENT_ENTITY, shipmentId,
                    receipt(shipmentId, expectedStatusId, targetStatusId, before, after, serviceRef, "verified"));
        } catch (Exception failure) {
            // Covers preflight errors and service message errors thrown as IllegalStateException;
            // a null exception message is recorded as "".
            return transactions.recordFailure(commandId, "EXECUTION_FAILED", text(failure.getMessage()));
        }
    }

    public Map<String, Object> reconcile(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        // Input is read from the stored command, and the ids are extracted before
        // beginReconciliation is called.
        Map<String, Object> input = parse(child(aggregate, "command").get("commandInputJson"));
        String shipmentId = required(input, "shipmentId"), expectedStatusId = required(input, "expectedStatusId"), targetStatusId = required(input, "targetStatusId");
        Map<String, Object> started = transactions.beginReconciliation(commandId); if (started.containsKey("error")) return started;
        Map<String, Object> live = gateway.snapshot(shipmentId);
        // Target already reached: a verified receipt is recorded with a synthetic before snapshot
        // holding only the expected status, and the service ref comes from SERVICES because no
        // call was made here.
        if (targetStatusId.equals(text(live.get("statusId")))) {
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", SHIPMENT_ENTITY, shipmentId,
                    receipt(shipmentId, expectedStatusId, targetStatusId, Map.of("statusId", expectedStatusId), live, SERVICES.get(targetStatusId), "reconciled-verified"));
        }
        // Still at the source status, so the earlier run had no effect on the shipment and the
        // command is handed to resetApprovedAfterNoEffect.
        if (expectedStatusId.equals(text(live.get("statusId")))) return transactions.resetApprovedAfterNoEffect(commandId);
        // Any third status, for example a shipment moved elsewhere by another process, stays
        // flagged for reconciliation.
        return transactions.recordReconciliationRequired(commandId, "RECONCILIATION_MISMATCH",
                "Live shipment status matches neither the approved source nor target status");
    }

    public Map<String, Object> compensate(String commandId, Map<String, Object> expectedScope) {
        // Arguments are ignored; every call gets the same refusal.
        return error("COMMAND_NOT_ALLOWED", "Shipment lifecycle transitions do not support automatic compensation");
    }

    /**
     * The package-private constructors accept any implementation of this gateway in place of the
     * Cyrono-backed one.
     */
    interface ShipmentTransitionGateway {
        /**
         * Returns an error map, or a map holding "transition" and "nativeServiceRef".
         */
        Map<String, Object> preflight(String shipmentId, String expectedStatusId, String targetStatusId);
        /**
         * Returns an empty map when no shipment has this id.
         */
        Map<String, Object> snapshot(String shipmentId);
        /**
         * Returns the native service ref it called and reports failure by throwing.
         */
        String transition(String principal, String shipmentId, String expectedStatusId, String targetStatusId);
    }

    /**
     * Each method opens its own execution context and destroys it in a finally block.
     */
    private static final class CyronoShipmentTransitionGateway implements ShipmentTransitionGateway {
        private final ExecutionContextFactory ecf; private final ApprovedApplicationPrincipalRunner runner;
        private CyronoShipmentTransitionGateway(ExecutionContextFactory ecf, ApprovedApplicationPrincipalRunner runner) {
            this.ecf = ecf; this.runner = runner;
        }

        @Override public Map<String, Object> preflight(String shipmentId, String expectedStatusId, String targetStatusId) {
            Map<String, Object> current = snapshot(shipmentId);
            if (current.isEmpty()) return error("RESOURCE_NOT_FOUND", "Shipment not found");
            if (!expectedStatusId.equals(text(current.get("statusId")))) return error("STALE_OR_MISMATCHED_SCOPE", "Shipment status changed after planning");
            // disableAuthz reports whether authorization was already disabled; the finally block
            // re-enables it only when it was not, so an outer caller's setting is kept.
            ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                CyronoReferenceDataSupport.ReferenceData statuses = CyronoReferenceDataSupport.loadStatusItems(ec, "Shipment");
                // Transitions are keyed by from-status. The first entry under the expected status
                // whose toStatusId equals the target is chosen; for "ShipPacked" to "ShipShipped"
                // such an entry must exist or the move is refused.
                Map<String, List<Map<String, String>>> transitions = CyronoReferenceDataSupport.loadStatusTransitions(ec, "Default", statuses);
                Map<String, String> transition = transitions.getOrDefault(expectedStatusId, List.of()).stream()
                        .filter(item -> targetStatusId.equals(item.get("toStatusId"))).findFirst().orElse(null);
                return transition == null ? error("COMMAND_NOT_ALLOWED", "Transition is not allowed by current Cyrono status flow")
                        : Map.of("status", "validated", "transition", transition,
                        "nativeServiceRef", SERVICES.get(targetStatusId));
            } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
        }

        /**
         * Status and packedDate are stored as trimmed strings, so a null column reads as "".
         */
        @Override public Map<String, Object> snapshot(String shipmentId) {
            ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                EntityValue shipment = ec.getEntity().find(SHIPMENT_ENTITY).condition("shipmentId", shipmentId).disableAuthz().one();
                if (shipment == null) return Map.of();
                Map<String, Object> snapshot = new LinkedHashMap<>();
                snapshot.put("shipmentId", shipmentId);
                snapshot.put("statusId", text(shipment.getNoCheckSimple("statusId")));
                snapshot.put("packedDate", text(shipment.getNoCheckSimple("packedDate")));
                return snapshot;
            } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
        }

        @Override public String transition(String principal, String shipmentId, String expectedStatusId, String targetStatusId) {
            // Running preflight again means a status change after approval throws here, before the
            // service is called.
            Map<String, Object> preflight = preflight(shipmentId, expectedStatusId, targetStatusId);
            if (preflight.containsKey("error")) throw new IllegalStateException(text(preflight.get("errorMessage")));
            String serviceRef = SERVICES.get(targetStatusId);
            // The service runs under the given principal through the runner; any exception
            // propagates to execute's catch.
            runner.execute(principal, () -> {
                ExecutionContext ec = ecf.getExecutionContext();
                ec.getService().sync().name(serviceRef).parameter("shipmentId", shipmentId).call();
                // Errors in the message facade are joined with "; " into one exception message.
                if (ec.getMessage().hasError()) throw new IllegalStateException(String.join("; ", ec.getMessage().getErrors()));
                return null;
            });
            return serviceRef;
        }
    }

    private static Map<String, Object> receipt(String shipmentId, String expectedStatusId, String targetStatusId,
            Map<String, Object> before, Map<String, Object> after, String serviceRef, String status) {
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("schemaVersion", "magicball.shipment-transition-receipt/v1"); receipt.put("shipmentId", shipmentId);
        receipt.put("expectedStatusId", expectedStatusId); receipt.put("targetStatusId", targetStatusId);
        // observedStatusId repeats the after snapshot's status so readers need not open the nested
        // map.
        receipt.put("observedStatusId", text(after.get("statusId"))); receipt.put("before", before); receipt.put("after", after);
        receipt.put("nativeServiceRef", serviceRef); receipt.put("status", status); receipt.put("compensationSupported", false);
        return receipt;
    }

    /**
     * A null or empty expected scope skips the check. Otherwise tenantId is compared with the
     * transaction row and the other three ids with the parsed plan input, after trimming on both
     * sides.
     */
    private static Map<String, Object> verifyScope(Map<String, Object> aggregate, Map<String, Object> expected) {
        if (expected == null || expected.isEmpty()) return Map.of("ok", true);
        Map<String, Object> transaction = child(aggregate, "transaction"), plan = parse(transaction.get("planInputJson"));
        boolean matches = required(expected, "tenantId").equals(text(transaction.get("tenantId")))
                && required(expected, "projectId").equals(required(plan, "projectId"))
                && required(expected, "channelId").equals(required(plan, "channelId"))
                && required(expected, "revisionId").equals(required(plan, "revisionId"));
        return matches ? Map.of("ok", true) : error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
    }
    /**
     * A missing or non-map child gives an empty map, so later get calls return null and text turns
     * them into "".
     */
    @SuppressWarnings("unchecked") private static Map<String, Object> child(Map<String, Object> value, String key) { return value.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of(); }
    @SuppressWarnings("unchecked") private static Map<String, Object> parse(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        try { return JSON.readValue(text(value), new TypeReference<Map<String, Object>>() {}); } catch (Exception ignored) { return Map.of(); }
    }
    // Derives a stable, strictly positive decision version from the idempotency key.
    private static int decisionVersion(String value) { return Math.floorMod(value.hashCode(), Integer.MAX_VALUE - 1) + 1; }
    /**
     * A null map is treated like a missing key and gives "".
     */
    private static String required(Map<String, Object> data, String key) { return data == null ? "" : text(data.get(key)); }
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
    /**
     * Every error uses this three-key shape; callers test only for the "error" key.
     */
    private static Map<String, Object> error(String code, String message) { return Map.of("error", true, "errorCode", code, "errorMessage", message); }
}
