/*
 * Moves a return to a new status in governed stages, using map results throughout. Any map with an
 * "error" key is passed straight back to the caller. preview checks the input and the live status
 * against the configured Return status flow, then creates or reuses a scene transaction and
 * proposes a single command. approveAndExecute records an explicit workflow approval, binds it to
 * that command and then runs execute. execute claims the command, calls the native service under
 * the transaction's application principal, reads the status back and records a verified receipt, a
 * reconciliation need or a failure. reconcile settles an uncertain outcome by comparing the live
 * status with the approved source and target.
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
import org.cyrono.service.ServiceCallSync;

public class GovernedReturnTransitionService {
    /**
     * Used both as the command's commandType and as the plan's operationId; approveAndExecute and
     * execute refuse any command whose commandType differs.
     */
    public static final String COMMAND_TYPE = "return.transition";

    private static final String RETURN_HEADER = "mantle.order.return.ReturnHeader";
    private static final String GENERIC_SERVICE = "mantle.order.ReturnServices.update#ReturnStatus";
    /**
     * Target statuses with a dedicated service; any other target falls back to GENERIC_SERVICE,
     * which is the only service that also receives the target statusId as a parameter.
     */
    private static final Map<String, String> TARGET_SERVICES = Map.of(
        "ReturnRequested", "mantle.order.ReturnServices.request#Return",
        "ReturnApproved", "mantle.order.ReturnServices.approve#Return",
        "ReturnReceived", "mantle.order.ReturnServices.receive#ReturnWithoutShipment",
        "ReturnCancelled", "mantle.order.ReturnServices.cancel#Return");
    /**
     * Shared mapper used only by parse to read command and plan input stored as JSON text.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SceneTransactionService transactions;
    private final ReturnTransitionGateway gateway;
    private final WorkflowApprovalService workflows;

    public GovernedReturnTransitionService(ExecutionContextFactory ecf, SceneTransactionService transactions,
            WorkflowApprovalService workflows) {
        // Wires the gateway that works against the live entity and service layer; the
        // package-private constructor below lets any other gateway be supplied.
        this(transactions, new CyronoReturnTransitionGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)),
            workflows);
    }

    GovernedReturnTransitionService(SceneTransactionService transactions, ReturnTransitionGateway gateway,
            WorkflowApprovalService workflows) {
        this.transactions = transactions;
        this.gateway = gateway;
        this.workflows = workflows;
    }

    /**
     * Validates everything and records a proposal, but never changes the return itself; the result
     * always reports approvalRequired true and commercialMutationPerformed false.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actorPrincipalId) {
        String tenantId = required(data, "tenantId");
        String projectId = required(data, "projectId");
        String channelId = required(data, "channelId");
        String revisionId = required(data, "revisionId");
        String returnId = required(data, "returnId");
        String expectedStatusId = required(data, "expectedStatusId");
        String targetStatusId = required(data, "targetStatusId");
        String idempotencyKey = required(data, "idempotencyKey");
        // Every value is trimmed by text, so a missing, null or blank field fails here before any
        // lookup; this also guarantees that no null reaches the Map.of calls below, which reject
        // nulls.
        if (List.of(tenantId, projectId, channelId, revisionId, returnId, expectedStatusId, targetStatusId,
                idempotencyKey, text(actorPrincipalId)).stream().anyMatch(String::isEmpty))
            return error("VALIDATION_ERROR", "Return transition scope and input are required");
        // Preflight reads the live return and rejects a missing return, a status that differs from
        // expectedStatusId, or a target that is not reachable from it in the status flow.
        Map<String, Object> preflight = gateway.preflight(returnId, expectedStatusId, targetStatusId);
        if (preflight.containsKey("error"))
            return preflight;
        // input is the three-field map stored as the command's input; plan adds projectId,
        // channelId and revisionId, which verifyScope later compares with the caller's scope.
        Map<String, Object> input = Map.of("returnId", returnId, "expectedStatusId", expectedStatusId,
            "targetStatusId", targetStatusId);
        Map<String, Object> plan = new java.util.LinkedHashMap<>(input);
        plan.put("projectId", projectId);
        plan.put("channelId", channelId);
        plan.put("revisionId", revisionId);
        plan.put("operationId", COMMAND_TYPE);
        // The chain is keyed as project:channel and the scene per revision, so project P, channel
        // C and revision R give chainId "P:C" and sceneId "return-transition:R"; the same actor is
        // also the application principal.
        Map<String, Object> scene = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite",
            "tenantId", tenantId, "chainId", projectId + ":" + channelId, "sceneId", "return-transition:" + revisionId,
            "decisionVersion", decisionVersion(idempotencyKey), "planInput", plan,
            "applicationPrincipalId", actorPrincipalId, "actorPrincipalId", actorPrincipalId,
            "causationRef", "project-revision:" + revisionId));
        if (scene.containsKey("error"))
            return scene;
        // Exactly one command is proposed per scene, always with commandSeq 1, carrying the
        // caller's idempotency key.
        Map<String, Object> command = transactions.proposeCommand(text(scene.get("sceneTransactionId")),
            Map.of("commandSeq", 1, "commandType", COMMAND_TYPE,
                "capabilityId", "return.lifecycle-transition-governed",
                "idempotencyKey", idempotencyKey, "commandInput", input));
        if (command.containsKey("error"))
            return command;
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("status", "validated-preview");
        result.put("sceneTransactionId", scene.get("sceneTransactionId"));
        result.put("sceneCommandId", command.get("sceneCommandId"));
        result.put("planHash", scene.get("planHash"));
        result.put("operationId", COMMAND_TYPE);
        result.put("commandInput", input);
        result.put("transition", preflight.get("transition"));
        result.put("nativeServiceRef", preflight.get("nativeServiceRef"));
        result.put("approvalRequired", true);
        result.put("commercialMutationPerformed", false);
        result.put("executionReadiness", "approval-required");
        result.put("compensationSupported", false);
        return result;
    }

    /**
     * Approval is always followed by execute with the approver as executor, so approval and
     * execution happen in a single call.
     */
    public Map<String, Object> approveAndExecute(String commandId, String approverPrincipalId,
            Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error"))
            return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error"))
            return scope;
        Map<String, Object> command = child(aggregate, "command");
        // A command already VERIFIED is returned unchanged, so repeating the call records no new
        // approval and runs nothing.
        if ("VERIFIED".equals(text(command.get("commandState"))))
            return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType")))
                || !"return.lifecycle-transition-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed return lifecycle transitions");
        // Checked only after scope and command type, so a missing workflow service is reported
        // only for commands that would otherwise proceed.
        if (workflows == null)
            return error("APPROVAL_RUNTIME_UNAVAILABLE", "Workflow approval runtime is unavailable");
        Map<String, Object> transaction = child(aggregate, "transaction");
        // Copies six identifying fields of the transaction into the approval; fields absent from
        // the aggregate are stored as null, which LinkedHashMap accepts.
        Map<String, Object> approval = new java.util.LinkedHashMap<>();
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId",
                "decisionVersion", "planHash"))
            approval.put(key, transaction.get(key));
        Map<String, Object> recorded = workflows.recordExplicitGovernedActionApproval(commandId,
            approverPrincipalId, approval);
        if (recorded.containsKey("error"))
            return recorded;
        // The workflow instance id from the recorded approval is bound to the command before
        // execution; execute then reloads the aggregate and sees the bound state.
        Map<String, Object> authorized = transactions.authorizeAndBindApproval(commandId,
            text(recorded.get("instanceId")), approverPrincipalId);
        return authorized.containsKey("error") ? authorized
            : execute(commandId, approverPrincipalId, expectedScope);
    }

    /**
     * Runs an approved command once: it claims execution, rechecks the live status, performs the
     * transition and records exactly one outcome.
     */
    public Map<String, Object> execute(String commandId, String executorPrincipalId,
            Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error"))
            return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error"))
            return scope;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> transaction = child(aggregate, "transaction");
        if ("VERIFIED".equals(text(command.get("commandState"))))
            return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType")))
                || !"return.lifecycle-transition-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed return lifecycle transitions");
        // beginExecution is the gate for running; the command input is taken from its result
        // rather than from the aggregate read above.
        Map<String, Object> claimed = transactions.beginExecution(commandId, executorPrincipalId);
        if (claimed.containsKey("error"))
            return claimed;
        // Unparseable or absent input gives an empty map, so the three ids below become empty
        // strings.
        Map<String, Object> input = parse(claimed.get("commandInputJson"));
        String returnId = required(input, "returnId");
        String expectedStatusId = required(input, "expectedStatusId");
        String targetStatusId = required(input, "targetStatusId");
        // Rechecks the status right before acting, because it may have changed since preview; a
        // mismatch is recorded as a failure and no service is called.
        Map<String, Object> before = gateway.snapshot(returnId);
        if (before.isEmpty())
            return transactions.recordFailure(commandId, "RESOURCE_NOT_FOUND", "Return not found");
        if (!expectedStatusId.equals(text(before.get("statusId"))))
            return transactions.recordFailure(commandId, "STALE_OR_MISMATCHED_SCOPE",
                "Return status changed after approval");
        try {
            // The gateway runs preflight again, so a target no longer allowed by the flow throws
            // and is recorded as EXECUTION_FAILED by the catch below.
            String serviceName = gateway.transition(text(transaction.get("applicationPrincipalId")),
                returnId, expectedStatusId, targetStatusId);
            // The service call may return without the status having moved, so the read-back
            // decides between a verified receipt and a reconciliation record.
            Map<String, Object> after = gateway.snapshot(returnId);
            if (!targetStatusId.equals(text(after.get("statusId"))))
                return transactions.recordReconciliationRequired(commandId,
                    "RETURN_TRANSITION_READ_BACK_MISMATCH",
                    "Return status does not match the approved transition outcome",
                    receipt(returnId, expectedStatusId, targetStatusId, before, after, serviceName,
                        "reconciliation-required"));
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite",
                RETURN_HEADER, returnId, receipt(returnId, expectedStatusId, targetStatusId, before,
                    after, serviceName, "verified"));
        } catch (Exception failure) {
            // Any exception from the transition, including service message errors, is recorded as
            // a failure; a null message is recorded as an empty string.
            return transactions.recordFailure(commandId, "EXECUTION_FAILED",
                text(failure.getMessage()));
        }
    }

    /**
     * Settles a command whose outcome is uncertain, using only the live status; its input comes
     * from the aggregate, not from a new claim.
     */
    public Map<String, Object> reconcile(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error"))
            return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error"))
            return scope;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        String returnId = required(input, "returnId");
        String expectedStatusId = required(input, "expectedStatusId");
        String targetStatusId = required(input, "targetStatusId");
        // beginReconciliation decides whether this command may be reconciled; its error is
        // returned before the return is read.
        Map<String, Object> ready = transactions.beginReconciliation(commandId);
        if (ready.containsKey("error"))
            return ready;
        Map<String, Object> observed = gateway.snapshot(returnId);
        // The target status is already present, so the effect counts as applied; the receipt's
        // before is built from expectedStatusId, and the service name is derived again from the
        // target.
        if (targetStatusId.equals(text(observed.get("statusId"))))
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite",
                RETURN_HEADER, returnId, receipt(returnId, expectedStatusId, targetStatusId,
                    Map.of("statusId", expectedStatusId), observed, serviceFor(targetStatusId),
                    "reconciled-verified"));
        // The status is still at the source, so the transition had no effect and the command is
        // reset to approved.
        if (expectedStatusId.equals(text(observed.get("statusId"))))
            return transactions.resetApprovedAfterNoEffect(commandId);
        return transactions.recordReconciliationRequired(commandId,
            "RECONCILIATION_MISMATCH",
            "Live return status matches neither the approved source nor target status");
    }

    /**
     * Always refuses; both parameters are ignored.
     */
    public Map<String, Object> compensate(String commandId, Map<String, Object> expectedScope) {
        return error("COMMAND_NOT_ALLOWED",
            "Return lifecycle transitions do not support automatic compensation");
    }

    /**
     * preflight returns an error map or a validated map, snapshot returns an empty map for an
     * unknown return, and transition returns the service name it called or throws.
     */
    interface ReturnTransitionGateway {
        Map<String, Object> preflight(String returnId, String expected, String target);
        Map<String, Object> snapshot(String returnId);
        String transition(String applicationPrincipal, String returnId, String expected, String target);
    }

    /**
     * Each method opens its own ExecutionContext, so calls share no context state.
     */
    private static final class CyronoReturnTransitionGateway implements ReturnTransitionGateway {
        private final ExecutionContextFactory ecf;
        private final ApprovedApplicationPrincipalRunner runner;

        private CyronoReturnTransitionGateway(ExecutionContextFactory ecf,
                ApprovedApplicationPrincipalRunner runner) {
            this.ecf = ecf;
            this.runner = runner;
        }

        @Override
        public Map<String, Object> preflight(String returnId, String expected, String target) {
            Map<String, Object> snapshot = snapshot(returnId);
            if (snapshot.isEmpty())
                return error("RESOURCE_NOT_FOUND", "Return not found");
            if (!expected.equals(text(snapshot.get("statusId"))))
                return error("STALE_OR_MISMATCHED_SCOPE", "Return status changed after planning");
            // disableAuthz returns whether authorization was already disabled; the finally block
            // re-enables it only when this method turned it off, then destroys the context.
            ExecutionContext ec = ecf.getExecutionContext();
            boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
            try {
                CyronoReferenceDataSupport.ReferenceData statuses = CyronoReferenceDataSupport.loadStatusItems(ec,
                    "Return");
                Map<String, List<Map<String, String>>> flow = CyronoReferenceDataSupport
                    .loadStatusTransitions(ec, "Default", statuses);
                // The flow is keyed by source status; the first candidate whose toStatusId equals
                // the target is chosen, and a source with no entry yields an empty list and so no
                // match.
                Map<String, String> transition = flow.getOrDefault(expected, List.of()).stream()
                    .filter(candidate -> target.equals(candidate.get("toStatusId")))
                    .findFirst().orElse(null);
                if (transition == null)
                    return error("COMMAND_NOT_ALLOWED",
                        "Transition is not allowed by current Cyrono return status flow");
                return Map.of("status", "validated", "transition", transition,
                    "nativeServiceRef", serviceFor(target));
            } finally {
                if (!authzDisabled)
                    ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }

        @Override
        public Map<String, Object> snapshot(String returnId) {
            ExecutionContext ec = ecf.getExecutionContext();
            boolean authzDisabled = ec.getArtifactExecution().disableAuthz();
            try {
                // Only statusId, entryDate and lastUpdatedStamp are copied; a LinkedHashMap is
                // used because these values may be null, which Map.of would reject.
                EntityValue row = ec.getEntity().find(RETURN_HEADER)
                    .condition("returnId", returnId).disableAuthz().one();
                if (row == null)
                    return Map.of();
                Map<String, Object> snapshot = new java.util.LinkedHashMap<>();
                snapshot.put("returnId", returnId);
                snapshot.put("statusId", row.getNoCheckSimple("statusId"));
                snapshot.put("entryDate", row.getNoCheckSimple("entryDate"));
                snapshot.put("lastUpdatedStamp", row.getNoCheckSimple("lastUpdatedStamp"));
                return snapshot;
            } finally {
                if (!authzDisabled)
                    ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }

        @Override
        public String transition(String applicationPrincipal, String returnId, String expected,
                String target) {
            // Validates again just before acting and turns an error map into an
            // IllegalStateException carrying its errorMessage.
            Map<String, Object> preflight = preflight(returnId, expected, target);
            if (preflight.containsKey("error"))
                throw new IllegalStateException(text(preflight.get("errorMessage")));
            String serviceName = serviceFor(target);
            // The runner executes the body under the given application principal, and the body
            // opens its own ExecutionContext for the service call.
            runner.execute(applicationPrincipal, () -> {
                ExecutionContext ec = ecf.getExecutionContext();
                ServiceCallSync call = ec.getService().sync().name(serviceName)
                    .parameter("returnId", returnId);
                if (GENERIC_SERVICE.equals(serviceName))
                    call.parameter("statusId", target);
                call.call();
                // Service errors reported through the message facade, rather than thrown, are
                // joined with "; " and thrown so that the caller records a failure.
                if (ec.getMessage().hasError())
                    throw new IllegalStateException(String.join("; ", ec.getMessage().getErrors()));
                return null;
            });
            return serviceName;
        }
    }

    /**
     * For example, ReturnCancelled maps to cancel#Return, and any status missing from
     * TARGET_SERVICES maps to update#ReturnStatus.
     */
    private static String serviceFor(String targetStatusId) {
        return TARGET_SERVICES.getOrDefault(targetStatusId, GENERIC_SERVICE);
    }

    /**
     * observedStatusId is taken from the after snapshot, so it shows what was read back even when
     * it differs from the target.
     */
    private static Map<String, Object> receipt(String returnId, String expected, String target,
            Map<String, Object> before, Map<String, Object> after, String serviceName,
            String status) {
        Map<String, Object> receipt = new java.util.LinkedHashMap<>();
        receipt.put("schemaVersion", "magicball.return-transition-receipt/v1");
        receipt.put("returnId", returnId);
        receipt.put("expectedStatusId", expected);
        receipt.put("targetStatusId", target);
        receipt.put("observedStatusId", text(after.get("statusId")));
        receipt.put("before", before);
        receipt.put("after", after);
        receipt.put("nativeServiceRef", serviceName);
        receipt.put("status", status);
        receipt.put("compensationSupported", false);
        return receipt;
    }

    /**
     * A null or empty expected scope skips the check entirely; otherwise tenantId must match the
     * transaction, and projectId, channelId and revisionId must match its parsed plan.
     */
    private static Map<String, Object> verifyScope(Map<String, Object> aggregate,
            Map<String, Object> expectedScope) {
        if (expectedScope == null || expectedScope.isEmpty())
            return Map.of("ok", true);
        Map<String, Object> transaction = child(aggregate, "transaction");
        Map<String, Object> plan = parse(transaction.get("planInputJson"));
        // Values are compared after trimming, and a missing key on either side becomes an empty
        // string, so scope and plan that both lack a field still match.
        boolean matches = required(expectedScope, "tenantId").equals(text(transaction.get("tenantId")))
            && required(expectedScope, "projectId").equals(required(plan, "projectId"))
            && required(expectedScope, "channelId").equals(required(plan, "channelId"))
            && required(expectedScope, "revisionId").equals(required(plan, "revisionId"));
        return matches ? Map.of("ok", true) : error("STALE_OR_MISMATCHED_SCOPE",
            "Command does not belong to the current project revision");
    }

    /**
     * Anything other than a map under the key gives an empty map, so later lookups on it yield
     * empty strings instead of failing.
     */
    private static Map<String, Object> child(Map<String, Object> aggregate, String key) {
        return aggregate.get(key) instanceof Map<?, ?> value
            ? (Map<String, Object>) value : Map.of();
    }

    /**
     * Accepts a map as it is or parses its string form as JSON; parse errors are swallowed and
     * give an empty map.
     */
    private static Map<String, Object> parse(Object json) {
        if (json instanceof Map<?, ?> value)
            return (Map<String, Object>) value;
        try {
            return JSON.readValue(text(json), new TypeReference<Map<String, Object>>() { });
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    // Derives a stable positive version number from the idempotency key.
    private static int decisionVersion(String value) {
        // floorMod gives 0 to Integer.MAX_VALUE - 2, so the result always falls between 1 and
        // Integer.MAX_VALUE - 1; for example, a hash of -5 gives 2147483641, plus 1 is 2147483642.
        return Math.floorMod(text(value).hashCode(), Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * Never returns null: a null map or a missing key gives an empty string.
     */
    private static String required(Map<String, Object> input, String key) {
        return input == null ? "" : text(input.get(key));
    }

    /**
     * Trims the string form of any value, so whitespace-only input counts as empty in every check.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Callers test only for the presence of the "error" key, so errorCode and errorMessage are
     * carried through to the caller unchanged.
     */
    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }
}
