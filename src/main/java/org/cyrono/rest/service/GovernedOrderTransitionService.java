/*
 * Runs a governed order status change in stages. The preview method checks the requested move
 * against the live order and the configured status flow, then records a scene transaction and a
 * proposed command. The approveAndExecute method records a workflow approval, binds it to the
 * command, then calls execute. The execute method re-reads the order, runs the native service as
 * the application principal, reads the order back and records a verified receipt, a
 * reconciliation-required result or a failure. The reconcile method settles an uncertain outcome
 * from the live status. Each step returns a map, and a map holding an "error" key is handed
 * straight back to the caller.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.cyrono.service.ServiceCallSync;

public class GovernedOrderTransitionService {
    public static final String COMMAND_TYPE = "order.transition";
    private static final String ORDER_HEADER = "mantle.order.OrderHeader";
    private static final String GENERIC_TRANSITION_SERVICE = "mantle.order.OrderServices.update#OrderStatus";
    /**
     * Maps a target status to its dedicated service; any target not listed falls back to the
     * generic status service, so "OrderPlaced" resolves to place#Order while any other status uses
     * update#OrderStatus.
     */
    private static final Map<String, String> TARGET_SERVICES = Map.of(
            "OrderProposed", "mantle.order.OrderServices.propose#Order",
            "OrderPlaced", "mantle.order.OrderServices.place#Order",
            "OrderApproved", "mantle.order.OrderServices.approve#Order",
            "OrderCompleted", "mantle.order.OrderServices.complete#Order",
            "OrderCancelled", "mantle.order.OrderServices.cancel#Order",
            "OrderRejected", "mantle.order.OrderServices.reject#Order");
    /**
     * Used only by parse to turn stored JSON command and plan inputs back into maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SceneTransactionService transactions;
    private final OrderTransitionGateway gateway;
    private final WorkflowApprovalService workflows;

    /**
     * Builds the default gateway from the execution context factory and a runner that performs the
     * native call as the approved application principal.
     */
    public GovernedOrderTransitionService(ExecutionContextFactory ecf, SceneTransactionService transactions,
                                          WorkflowApprovalService workflows) {
        this(transactions,
                new CyronoOrderTransitionGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)), workflows);
    }

    /**
     * Accepts any gateway implementation; workflows may be null, in which case approveAndExecute
     * refuses with APPROVAL_RUNTIME_UNAVAILABLE after its other checks pass.
     */
    GovernedOrderTransitionService(SceneTransactionService transactions, OrderTransitionGateway gateway,
                                   WorkflowApprovalService workflows) {
        this.transactions = transactions;
        this.gateway = gateway;
        this.workflows = workflows;
    }

    /**
     * Validates and records a transition without changing the order; the returned ids are what
     * approveAndExecute and execute later look up by command id.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actorPrincipalId) {
        String tenantId = required(data, "tenantId");
        String projectId = required(data, "projectId");
        String channelId = required(data, "channelId");
        String revisionId = required(data, "revisionId");
        String orderId = required(data, "orderId");
        String expectedStatusId = required(data, "expectedStatusId");
        String targetStatusId = required(data, "targetStatusId");
        String idempotencyKey = required(data, "idempotencyKey");
        // Both required and text trim, so a missing or whitespace-only field, or a blank actor,
        // fails validation before any order lookup.
        if (List.of(tenantId, projectId, channelId, revisionId, orderId, expectedStatusId,
                targetStatusId, idempotencyKey, text(actorPrincipalId)).stream().anyMatch(String::isEmpty)) {
            return error("VALIDATION_ERROR", "Order transition scope and input are required");
        }
        // The gateway confirms the order exists, still has the expected status, and the status
        // flow allows the target; its error map is returned unchanged.
        Map<String, Object> preflight = gateway.preflight(orderId, expectedStatusId, targetStatusId);
        if (preflight.containsKey("error")) return preflight;
        // These three fields are what execute and reconcile later read back from commandInputJson;
        // the map is immutable, so planInput copies it before adding the scope keys that
        // verifyScope compares against.
        Map<String, Object> commandInput = Map.of("orderId", orderId,
                "expectedStatusId", expectedStatusId, "targetStatusId", targetStatusId);
        Map<String, Object> planInput = new LinkedHashMap<>(commandInput);
        planInput.put("projectId", projectId);
        planInput.put("channelId", channelId);
        planInput.put("revisionId", revisionId);
        planInput.put("operationId", COMMAND_TYPE);
        // The chain is keyed by project and channel and the scene by revision; the caller becomes
        // both actor and application principal, and execute later runs the native service as that
        // application principal.
        Map<String, Object> created = transactions.createOrReuse(Map.of(
                "applicationId", "magicball-business-suite",
                "tenantId", tenantId,
                "chainId", projectId + ":" + channelId,
                "sceneId", "order-transition:" + revisionId,
                "decisionVersion", decisionVersion(idempotencyKey),
                "planInput", planInput,
                "applicationPrincipalId", actorPrincipalId,
                "actorPrincipalId", actorPrincipalId,
                "causationRef", "project-revision:" + revisionId));
        if (created.containsKey("error")) return created;
        // Proposes the single command of this scene with the caller's idempotency key and the
        // governed capability that approveAndExecute and execute later require.
        Map<String, Object> command = transactions.proposeCommand(
                text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE,
                "capabilityId", "order.lifecycle-transition-governed",
                "idempotencyKey", idempotencyKey, "commandInput", commandInput));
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
        // Preview never executes, so it always reports that approval is needed and that nothing
        // commercial was changed.
        result.put("approvalRequired", true);
        result.put("commercialMutationPerformed", false);
        result.put("executionReadiness", "approval-required");
        result.put("compensationSupported", false);
        return result;
    }

    /**
     * Approves a proposed command and immediately executes it; a command already VERIFIED is
     * returned as is, without recording a new approval.
     */
    public Map<String, Object> approveAndExecute(String commandId, String actorPrincipalId,
                                                 Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        // Only commands of this type and capability may be approved here, which keeps other
        // governed actions out of this path.
        if (!COMMAND_TYPE.equals(text(command.get("commandType")))
                || !"order.lifecycle-transition-governed".equals(text(command.get("capabilityId")))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed order lifecycle transitions");
        }
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Workflow approval runtime is unavailable");
        Map<String, Object> transaction = child(aggregate, "transaction");
        // Copies six transaction fields, including planHash, so the recorded approval is tied to
        // the exact planned transaction.
        Map<String, Object> approvalPayload = new LinkedHashMap<>();
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId",
                "sceneId", "decisionVersion", "planHash")) {
            approvalPayload.put(key, transaction.get(key));
        }
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(
                commandId, actorPrincipalId, approvalPayload);
        if (approval.containsKey("error")) return approval;
        // The workflow instance id is bound to the command; execution only proceeds once binding
        // succeeds.
        Map<String, Object> bound = transactions.authorizeAndBindApproval(
                commandId, text(approval.get("instanceId")), actorPrincipalId);
        if (bound.containsKey("error")) return bound;
        // execute reloads the aggregate and checks scope again, because approval and binding have
        // changed the stored command state.
        return execute(commandId, actorPrincipalId, expectedScope);
    }

    /**
     * Carries out an approved command, recording its outcome through the transaction service.
     */
    public Map<String, Object> execute(String commandId, String actorPrincipalId,
                                       Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> transaction = child(aggregate, "transaction");
        // Returning an already verified command unchanged makes a repeated call harmless.
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType")))
                || !"order.lifecycle-transition-governed".equals(text(command.get("capabilityId")))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed order lifecycle transitions");
        }
        // Execution is started before the input is read, and the input comes from the stored
        // command rather than from the caller.
        Map<String, Object> started = transactions.beginExecution(commandId, actorPrincipalId);
        if (started.containsKey("error")) return started;
        Map<String, Object> input = parse(started.get("commandInputJson"));
        String orderId = required(input, "orderId");
        String expectedStatusId = required(input, "expectedStatusId");
        String targetStatusId = required(input, "targetStatusId");
        // Invalid stored input is recorded as a command failure, so the command state reflects it
        // instead of only the response.
        if (List.of(orderId, expectedStatusId, targetStatusId).stream().anyMatch(String::isEmpty)) {
            return transactions.recordFailure(commandId, "COMMAND_INPUT_INVALID",
                    "orderId, expectedStatusId, and targetStatusId are required");
        }
        // An empty snapshot means the order no longer exists.
        Map<String, Object> before = gateway.snapshot(orderId);
        if (before.isEmpty()) return transactions.recordFailure(commandId, "RESOURCE_NOT_FOUND", "Order not found");
        // Guards against a status change between approval and execution, such as another user
        // placing the order meanwhile.
        if (!expectedStatusId.equals(text(before.get("statusId")))) {
            return transactions.recordFailure(commandId, "STALE_OR_MISMATCHED_SCOPE",
                    "Order status changed after approval");
        }
        try {
            // The service runs as the transaction's application principal, not as the actor
            // calling execute.
            String principal = text(transaction.get("applicationPrincipalId"));
            // The gateway repeats preflight in a fresh context and throws on a preflight error or
            // on service errors; the catch below records either as EXECUTION_FAILED.
            String nativeServiceRef = gateway.transition(principal, orderId, expectedStatusId, targetStatusId);
            Map<String, Object> after = gateway.snapshot(orderId);
            String observedStatusId = text(after.get("statusId"));
            // The service call has already run, so a read-back mismatch is recorded as needing
            // reconciliation with both snapshots, not as a plain failure.
            if (!acceptedOutcome(targetStatusId, observedStatusId)) {
                return transactions.recordReconciliationRequired(commandId,
                        "ORDER_TRANSITION_READ_BACK_MISMATCH",
                        "Order status does not match the approved transition outcome",
                        receipt(orderId, expectedStatusId, targetStatusId, before, after, nativeServiceRef,
                                "reconciliation-required"));
            }
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite",
                    ORDER_HEADER, orderId, receipt(orderId, expectedStatusId,
                            targetStatusId, before, after, nativeServiceRef, "verified"));
        } catch (Exception failure) {
            return transactions.recordFailure(commandId, "EXECUTION_FAILED", text(failure.getMessage()));
        }
    }

    /**
     * Settles a command whose outcome is uncertain by comparing the live order status with the
     * stored source and target statuses.
     */
    public Map<String, Object> reconcile(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        // Input is read from the command aggregate, not from the reconciliation start result.
        Map<String, Object> input = parse(command.get("commandInputJson"));
        String orderId = required(input, "orderId");
        String expectedStatusId = required(input, "expectedStatusId");
        String targetStatusId = required(input, "targetStatusId");
        // Reconciliation is started before the live read, so the command state records the attempt
        // even if the status matches nothing.
        Map<String, Object> started = transactions.beginReconciliation(commandId);
        if (started.containsKey("error")) return started;
        Map<String, Object> live = gateway.snapshot(orderId);
        String liveStatusId = text(live.get("statusId"));
        // The before map is rebuilt from the expected status alone, and the service reference is
        // derived again from the target status.
        if (acceptedOutcome(targetStatusId, liveStatusId)) {
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite",
                    ORDER_HEADER, orderId, receipt(orderId, expectedStatusId, targetStatusId,
                            Map.of("statusId", expectedStatusId), live,
                            serviceFor(targetStatusId), "reconciled-verified"));
        }
        // Order still in its source status: the transition had no effect and may be retried
        if (expectedStatusId.equals(liveStatusId)) {
            return transactions.resetApprovedAfterNoEffect(commandId);
        }
        // Any other live status, for example a third status reached by a different flow, is left
        // for manual reconciliation.
        return transactions.recordReconciliationRequired(commandId,
                "RECONCILIATION_MISMATCH", "Live order status matches neither the approved source nor target status");
    }

    /**
     * Always refuses, which matches the compensationSupported false reported by preview and every
     * receipt.
     */
    public Map<String, Object> compensate(String commandId, Map<String, Object> expectedScope) {
        return error("COMMAND_NOT_ALLOWED", "Order lifecycle transitions do not support automatic compensation");
    }

    /**
     * Separates order reads and the native service call from the governance logic; snapshot
     * returns an empty map for a missing order and transition returns the service name it called.
     */
    interface OrderTransitionGateway {
        Map<String, Object> preflight(String orderId, String expectedStatusId, String targetStatusId);
        Map<String, Object> snapshot(String orderId);
        String transition(String principal, String orderId, String expectedStatusId, String targetStatusId);
    }

    private static final class CyronoOrderTransitionGateway implements OrderTransitionGateway {
        private final ExecutionContextFactory ecf;
        private final ApprovedApplicationPrincipalRunner runner;

        private CyronoOrderTransitionGateway(
                ExecutionContextFactory ecf, ApprovedApplicationPrincipalRunner runner) {
            this.ecf = ecf;
            this.runner = runner;
        }

        @Override
        public Map<String, Object> preflight(String orderId, String expectedStatusId, String targetStatusId) {
            Map<String, Object> current = snapshot(orderId);
            if (current.isEmpty()) return error("RESOURCE_NOT_FOUND", "Order not found");
            if (!expectedStatusId.equals(text(current.get("statusId")))) {
                return error("STALE_OR_MISMATCHED_SCOPE", "Order status changed after planning");
            }
            ExecutionContext ec = ecf.getExecutionContext();
            // The returned flag decides in the finally block whether authorization is re-enabled;
            // the context is destroyed either way.
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                CyronoReferenceDataSupport.ReferenceData statuses =
                        CyronoReferenceDataSupport.loadStatusItems(ec, "OrderHeader");
                Map<String, List<Map<String, String>>> transitions =
                        CyronoReferenceDataSupport.loadStatusTransitions(ec, "Default", statuses);
                // Transitions are grouped by source status; the first entry whose toStatusId
                // equals the target is the allowed transition, and no match means the move is
                // refused.
                Map<String, String> transition = transitions.getOrDefault(expectedStatusId, List.of()).stream()
                        .filter(item -> targetStatusId.equals(item.get("toStatusId")))
                        .findFirst().orElse(null);
                if (transition == null) {
                    return error("COMMAND_NOT_ALLOWED", "Transition is not allowed by current Cyrono order status flow");
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("status", "validated");
                result.put("transition", transition);
                result.put("nativeServiceRef", GovernedOrderTransitionService.serviceFor(targetStatusId));
                return result;
            } finally {
                if (!disabled) ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }

        @Override
        public Map<String, Object> snapshot(String orderId) {
            ExecutionContext ec = ecf.getExecutionContext();
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                EntityValue order = ec.getEntity().find(ORDER_HEADER)
                        .condition("orderId", orderId).disableAuthz().one();
                if (order == null) return Map.of();
                return Map.of("orderId", orderId,
                        "statusId", text(order.getNoCheckSimple("statusId")),
                        "placedDate", text(order.getNoCheckSimple("placedDate")),
                        "approvedDate", text(order.getNoCheckSimple("approvedDate")),
                        "completedDate", text(order.getNoCheckSimple("completedDate")));
            } finally {
                if (!disabled) ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }

        @Override
        public String transition(String principal, String orderId, String expectedStatusId, String targetStatusId) {
            Map<String, Object> preflight = preflight(orderId, expectedStatusId, targetStatusId);
            if (preflight.containsKey("error")) throw new IllegalStateException(text(preflight.get("errorMessage")));
            String service = serviceFor(targetStatusId);
            runner.execute(principal, () -> {
                ExecutionContext ec = ecf.getExecutionContext();
                ServiceCallSync call = ec.getService().sync().name(service).parameter("orderId", orderId);
                // Only the generic status service needs the target status passed explicitly
                if (GENERIC_TRANSITION_SERVICE.equals(service)) call.parameter("statusId", targetStatusId);
                call.call();
                // Errors the service reports through the message facade rather than by throwing
                // are turned into an exception so execute records a failure.
                if (ec.getMessage().hasError()) throw new IllegalStateException(String.join("; ", ec.getMessage().getErrors()));
                return null;
            });
            return service;
        }
    }

    /**
     * Chooses the native service for a target status, used for the call itself and for the
     * nativeServiceRef in previews and receipts.
     */
    private static String serviceFor(String targetStatusId) {
        return TARGET_SERVICES.getOrDefault(targetStatusId, GENERIC_TRANSITION_SERVICE);
    }

    // A cancel or reject request that finds the order completed is also accepted
    private static boolean acceptedOutcome(String requestedStatusId, String observedStatusId) {
        // For example, target OrderCancelled observed as OrderCompleted is accepted, while target
        // OrderCompleted observed as OrderCancelled is not.
        if (requestedStatusId.equals(observedStatusId)) return true;
        return Set.of("OrderCancelled", "OrderRejected").contains(requestedStatusId)
                && "OrderCompleted".equals(observedStatusId);
    }

    /**
     * Builds the stored evidence of an outcome; status is verified, reconciliation-required or
     * reconciled-verified depending on the caller.
     */
    private static Map<String, Object> receipt(String orderId, String expectedStatusId,
                                               String targetStatusId, Map<String, Object> before,
                                               Map<String, Object> after, String serviceRef, String status) {
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("schemaVersion", "magicball.order-transition-receipt/v1");
        receipt.put("orderId", orderId);
        receipt.put("expectedStatusId", expectedStatusId);
        receipt.put("targetStatusId", targetStatusId);
        receipt.put("observedStatusId", text(after.get("statusId")));
        receipt.put("before", before);
        receipt.put("after", after);
        receipt.put("nativeServiceRef", serviceRef);
        receipt.put("status", status);
        receipt.put("compensationSupported", false);
        return receipt;
    }

    /**
     * A null or empty expected scope skips the check; otherwise tenant is compared with the
     * transaction and project, channel and revision with the parsed plan input.
     */
    private static Map<String, Object> verifyScope(Map<String, Object> aggregate,
                                                   Map<String, Object> expected) {
        if (expected == null || expected.isEmpty()) return Map.of("ok", true);
        Map<String, Object> transaction = child(aggregate, "transaction");
        Map<String, Object> plan = parse(transaction.get("planInputJson"));
        boolean matches = required(expected, "tenantId").equals(text(transaction.get("tenantId")))
                && required(expected, "projectId").equals(required(plan, "projectId"))
                && required(expected, "channelId").equals(required(plan, "channelId"))
                && required(expected, "revisionId").equals(required(plan, "revisionId"));
        return matches ? Map.of("ok", true)
                : error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
    }

    /**
     * A missing or non-map value gives an empty map, so later lookups yield null and text turns
     * that into an empty string.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * Accepts a value that is already a map or JSON text; null or unparseable input gives an empty
     * map instead of an exception.
     */
    private static Map<String, Object> parse(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        try {
            return JSON.readValue(text(value), new TypeReference<>() {});
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    // Derives a stable positive version number from the idempotency key
    private static int decisionVersion(String value) {
        // floorMod yields 0 to MAX_VALUE minus 2, so adding 1 gives 1 to MAX_VALUE minus 1; a hash
        // of -1 gives 2147483645 plus 1, which is 2147483646, and a hash of 5 gives 6.
        return Math.floorMod(text(value).hashCode(), Integer.MAX_VALUE - 1) + 1;
    }

    private static String required(Map<String, Object> value, String key) {
        // A null map or missing key gives an empty string, which callers treat as absent.
        return value == null ? "" : text(value.get(key));
    }

    private static String text(Object value) {
        // Trims the string form and never returns null, so comparisons on its result cannot throw.
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static Map<String, Object> error(String code, String message) {
        // Callers detect failure only by the presence of the "error" key, so every refusal in this
        // class uses this shape.
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }
}
