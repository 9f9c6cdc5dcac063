/*
 * Runs a governed, approval-gated reservation of inventory for a single order item and tracks it
 * as a command inside a scene transaction. preview creates or reuses the transaction and proposes
 * one command. approveAndExecute records an explicit workflow approval, binds it, and then hands
 * off to execute. execute reserves through the gateway and proves the effect by comparing
 * reservation-quantity snapshots taken before and after. compensate reduces the recorded deltas,
 * and reconcile settles uncertain outcomes against live quantities. Every result is a map; a map
 * carrying an "error" key is passed straight back to the caller, and each step stops at the first
 * one.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/**
 * Inventory is not a generic command bus: this service exposes one capability-bound reservation path.
 */
public class GovernedInventoryReservationService {
    /**
     * Used as both operationId and commandType; approveAndExecute and execute refuse any command
     * whose stored type differs from this value.
     */
    public static final String COMMAND_TYPE = "inventory.reserve-order-item";
    /**
     * Entity that snapshot queries, also recorded as the target type on verified receipts.
     */
    private static final String RESERVATION = "mantle.product.issuance.AssetReservation";
    /**
     * Shared by parse, which turns stored JSON text into maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    /**
     * Every read or change of reservation data goes through this field; the package-private
     * constructors accept any implementation.
     */
    private final ReservationGateway gateway;
    /**
     * May be null, and then approveAndExecute refuses with APPROVAL_RUNTIME_UNAVAILABLE after the
     * command checks pass.
     */
    private final WorkflowApprovalService workflows;

    /**
     * Public constructors build the Cyrono gateway. This one passes no workflow runtime, so
     * approveAndExecute returns APPROVAL_RUNTIME_UNAVAILABLE.
     */
    public GovernedInventoryReservationService(ExecutionContextFactory ecf, SceneTransactionService transactions) {
        this(transactions, new CyronoReservationGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)), null);
    }

    /**
     * Same gateway as the two-argument constructor, but with a workflow runtime, so
     * approveAndExecute can record approvals.
     */
    public GovernedInventoryReservationService(ExecutionContextFactory ecf, SceneTransactionService transactions,
            WorkflowApprovalService workflows) {
        this(transactions, new CyronoReservationGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)), workflows);
    }

    /**
     * Leaves workflows null, so only execute, compensate and reconcile can do work.
     */
    GovernedInventoryReservationService(SceneTransactionService transactions, ReservationGateway gateway) {
        this(transactions, gateway, null);
    }

    GovernedInventoryReservationService(SceneTransactionService transactions, ReservationGateway gateway,
            WorkflowApprovalService workflows) {
        this.transactions = transactions;
        this.gateway = gateway;
        this.workflows = workflows;
    }

    /**
     * Validates the request and persists a proposed command, but reserves nothing; the returned
     * map carries the identifiers needed to approve it later.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actorPrincipalId) {
        String tenantId = required(data, "tenantId");
        String projectId = required(data, "projectId");
        String channelId = required(data, "channelId");
        String revisionId = required(data, "revisionId");
        String orderId = required(data, "orderId");
        String itemId = required(data, "orderItemSeqId");
        String idempotencyKey = required(data, "idempotencyKey");
        // text turns a null actor into "", so a missing actor fails here just like a blank field;
        // this also guarantees the non-null values that Map.of below requires.
        if (List.of(tenantId, projectId, channelId, revisionId, orderId, itemId, idempotencyKey,
                text(actorPrincipalId)).stream().anyMatch(String::isEmpty)) {
            return error("VALIDATION_ERROR", "Governed preview scope and input are required");
        }
        Map<String, Object> planInput = new LinkedHashMap<>();
        planInput.put("projectId", projectId);
        planInput.put("channelId", channelId);
        planInput.put("revisionId", revisionId);
        planInput.put("operationId", COMMAND_TYPE);
        planInput.put("orderId", orderId);
        planInput.put("orderItemSeqId", itemId);
        // assetId is optional and is only added when non-blank after trimming.
        if (!required(data, "assetId").isEmpty()) planInput.put("assetId", required(data, "assetId"));

        // The chain id joins project and channel, so "p1" and "c1" give "p1:c1". decisionVersion
        // is derived from the idempotency key, so repeating the same key yields the same version
        // for createOrReuse. The caller is stored as both the application principal and the actor.
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId",
                "magicball-business-suite", "tenantId", tenantId, "chainId", projectId + ":" + channelId,
                "sceneId", "inventory-reservation:" + revisionId,
                "decisionVersion", decisionVersion(idempotencyKey), "planInput", planInput,
                "applicationPrincipalId", actorPrincipalId, "actorPrincipalId", actorPrincipalId,
                "causationRef", "project-revision:" + revisionId));
        if (created.containsKey("error")) return created;

        // Only order, item and the optional asset go into the stored command input; execute later
        // reads orderId and orderItemSeqId back from it.
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("orderId", orderId);
        input.put("orderItemSeqId", itemId);
        if (planInput.containsKey("assetId")) input.put("assetId", planInput.get("assetId"));
        // A missing transaction id becomes "" through text. Sequence 1 reflects the single command
        // this flow proposes per transaction.
        Map<String, Object> command = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE,
                "capabilityId", "inventory.order-item-reservation-governed",
                "idempotencyKey", idempotencyKey, "commandInput", input));
        if (command.containsKey("error")) return command;

        // The flags describe the command: it needs approval, it can be compensated, and no
        // commercial change has happened yet.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "preview");
        result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", command.get("sceneCommandId"));
        result.put("planHash", created.get("planHash"));
        result.put("projectId", projectId);
        result.put("channelId", channelId);
        result.put("revisionId", revisionId);
        result.put("tenantId", tenantId);
        result.put("operationId", COMMAND_TYPE);
        result.put("decisionVersion", created.get("decisionVersion"));
        result.put("commandInput", input);
        result.put("idempotencyKey", idempotencyKey);
        result.put("effect", "reserve");
        result.put("approvalRequired", true);
        result.put("compensationSupported", true);
        result.put("commercialMutationPerformed", false);
        return result;
    }

    /**
     * An empty scope makes verifyScope pass without comparing anything.
     */
    public Map<String, Object> approveAndExecute(String commandId, String actorPrincipalId) {
        return approveAndExecute(commandId, actorPrincipalId, Map.of());
    }

    /**
     * Rejects commands outside this reservation type or capability. It then records an approval
     * built from the transaction's own fields, binds the approval instance to the command, and
     * runs execute.
     */
    public Map<String, Object> approveAndExecute(String commandId, String actorPrincipalId,
            Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        // An already verified command is returned as it stands, so repeating the call neither
        // approves nor reserves again.
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType")))
                || !"inventory.order-item-reservation-governed".equals(text(command.get("capabilityId")))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside the governed reservation pilot");
        }
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE",
                "Workflow approval runtime is unavailable");

        Map<String, Object> transaction = child(aggregate, "transaction");
        // Copies six transaction fields; a field that is absent is stored as a null value, which
        // LinkedHashMap allows.
        Map<String, Object> approvalPayload = new LinkedHashMap<>();
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId",
                "decisionVersion", "planHash")) approvalPayload.put(key, transaction.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(commandId,
                actorPrincipalId, approvalPayload);
        if (approval.containsKey("error")) return approval;
        Map<String, Object> bound = transactions.authorizeAndBindApproval(commandId,
                text(approval.get("instanceId")), actorPrincipalId);
        if (bound.containsKey("error")) return bound;
        // execute reloads the aggregate and re-checks scope, so it sees the state left by the
        // binding.
        return execute(commandId, actorPrincipalId, expectedScope);
    }

    /**
     * Starts execution, snapshots reservation quantities, reserves, and snapshots again. The
     * positive differences become the receipt; any failure is recorded as a failure or as needing
     * reconciliation, depending on whether reserve had returned.
     */
    public Map<String, Object> execute(String commandId, String actorPrincipalId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        Map<String, Object> transaction = child(aggregate, "transaction");
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType")))
                || !"inventory.order-item-reservation-governed".equals(text(command.get("capabilityId")))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside the governed reservation pilot");
        }
        Map<String, Object> started = transactions.beginExecution(commandId, actorPrincipalId);
        if (started.containsKey("error")) return started;

        // The input comes from the map returned by beginExecution. Unparseable JSON yields an
        // empty map, which then fails the check below and is recorded as a failure.
        Map<String, Object> input = parse(started.get("commandInputJson"));
        String orderId = required(input, "orderId");
        String orderItemSeqId = required(input, "orderItemSeqId");
        // resetReservations counts when it is Boolean true or a string such as "TRUE".
        if (orderId.isEmpty() || orderItemSeqId.isEmpty() || truthy(input.get("resetReservations"))) {
            return transactions.recordFailure(commandId, "COMMAND_INPUT_INVALID",
                    "orderId and orderItemSeqId are required; resetReservations is forbidden");
        }

        // Starts empty so the catch blocks can still build a receipt if the first snapshot throws.
        Map<String, BigDecimal> before = Map.of();
        // Once reserve has returned, a later error (for example in the second snapshot) leaves the
        // effect unknown, so the catch block routes it to reconciliation instead of recording a
        // failure.
        boolean reserved = false;
        try {
            // Reservations run as the transaction's application principal, not as the caller of
            // execute.
            String principal = text(transaction.get("applicationPrincipalId"));
            before = gateway.snapshot(orderId, orderItemSeqId);
            gateway.reserve(principal, boundedInput(input));
            reserved = true;
            Map<String, BigDecimal> after = gateway.snapshot(orderId, orderItemSeqId);
            // With before {r1:2} and after {r1:5, r2:1}, the deltas are r1:3 and r2:1; an empty
            // list means nothing measurable changed.
            List<Map<String, Object>> deltas = positiveDeltas(before, after);
            if (deltas.isEmpty()) return transactions.recordFailure(commandId, "NO_RESERVATION_EFFECT",
                    "Mantle produced no verifiable reservation delta");

            Map<String, Object> receipt = receipt(orderId, orderItemSeqId, before, after, deltas, "verified");
            // The target id joins order and item, so "O1" and "01" give "O1:01".
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", RESERVATION,
                    orderId + ":" + orderItemSeqId, receipt);
        } catch (OutcomeUncertain uncertain) {
            return transactions.recordReconciliationRequired(commandId, "OUTCOME_UNCERTAIN",
                    uncertain.getMessage(), receipt(orderId, orderItemSeqId, before, Map.of(), List.of(),
                            "outcome-uncertain"));
        } catch (Exception failure) {
            if (reserved) {
                return transactions.recordReconciliationRequired(commandId, "OUTCOME_UNCERTAIN",
                        text(failure.getMessage()), receipt(orderId, orderItemSeqId, before, Map.of(), List.of(),
                                "outcome-uncertain"));
            }
            // Reached only when reserve did not return, so no reservation is assumed. A null
            // message becomes "".
            return transactions.recordFailure(commandId, "EXECUTION_FAILED", text(failure.getMessage()));
        }
    }

    public Map<String, Object> compensate(String commandId) {
        return compensate(commandId, Map.of());
    }

    /**
     * Undoes a verified reservation: reduces every recorded delta, then reads quantities back and
     * requires them to equal the stored before snapshot.
     */
    public Map<String, Object> compensate(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        // parse accepts either a stored map or JSON text.
        Map<String, Object> receipt = parse(command.get("receiptJson"));
        Map<String, BigDecimal> before = decimalMap(receipt.get("before"));
        List<Map<String, Object>> deltas = listMaps(receipt.get("deltas"));
        String orderId = text(receipt.get("orderId"));
        String orderItemSeqId = text(receipt.get("orderItemSeqId"));
        // Checked before beginCompensation, so an unusable receipt leaves the command state
        // untouched. An empty but present before map is accepted.
        if (!receipt.containsKey("before") || deltas.isEmpty() || orderId.isEmpty() || orderItemSeqId.isEmpty()) {
            return error("COMPENSATION_RECEIPT_INVALID", "Verified reservation delta receipt is required");
        }
        Map<String, Object> started = transactions.beginCompensation(commandId);
        if (started.containsKey("error")) return started;
        try {
            String principal = text(child(aggregate, "transaction").get("applicationPrincipalId"));
            // A delta without an id is passed as "" and a bad quantity as zero. If one reduce
            // throws, earlier reductions have already been applied and the catch below records the
            // outcome as uncertain.
            for (Map<String, Object> delta : deltas) gateway.reduce(principal,
                    required(delta, "assetReservationId"), decimal(delta.get("quantity")));
            Map<String, BigDecimal> after = gateway.snapshot(orderId, orderItemSeqId);
            // Missing entries count as zero, so before {r1:2} matches a read-back of {r1:2, r2:0}.
            if (!sameQuantities(before, after)) {
                return transactions.recordReconciliationRequired(commandId, "COMPENSATION_READ_BACK_MISMATCH",
                        "Reservation quantities do not match the pre-command snapshot");
            }
            Map<String, Object> compensated = new LinkedHashMap<>(receipt);
            compensated.put("status", "compensated");
            compensated.put("compensatedReadBack", after);
            return transactions.recordCompensated(commandId, compensated);
        } catch (Exception failure) {
            return transactions.recordReconciliationRequired(commandId, "COMPENSATION_OUTCOME_UNCERTAIN",
                    text(failure.getMessage()));
        }
    }

    public Map<String, Object> reconcile(String commandId) {
        return reconcile(commandId, Map.of());
    }

    /**
     * Compares live quantities with the stored receipt. Live equal to after confirms verified;
     * live equal to before means compensated or no effect; pure increases over before with no
     * recorded after are verified from the observation; anything else stays in reconciliation.
     */
    public Map<String, Object> reconcile(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId);
        if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope);
        if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        // Order and item are read from the command input rather than the receipt, so this works
        // even when the receipt holds no ids.
        Map<String, Object> input = parse(command.get("commandInputJson"));
        Map<String, Object> receipt = parse(command.get("receiptJson"));
        String orderId = required(input, "orderId");
        String orderItemSeqId = required(input, "orderItemSeqId");
        Map<String, Object> started = transactions.beginReconciliation(commandId);
        if (started.containsKey("error")) return started;
        Map<String, BigDecimal> live = gateway.snapshot(orderId, orderItemSeqId);
        Map<String, BigDecimal> before = decimalMap(receipt.get("before"));
        Map<String, BigDecimal> after = decimalMap(receipt.get("after"));
        // The recorded after must be non-empty; an uncertain receipt stores an empty after map and
        // falls through to the checks below.
        if (receipt.containsKey("after") && !after.isEmpty() && sameQuantities(after, live)) {
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", RESERVATION,
                    orderId + ":" + orderItemSeqId, receipt);
        }
        // No reservation effect remains. After a failed compensation this counts as compensated;
        // otherwise the command is reset to approved so it can be executed again.
        if (receipt.containsKey("before") && sameQuantities(before, live)) {
            if (text(command.get("lastErrorCode")).startsWith("COMPENSATION_")) {
                Map<String, Object> compensated = new LinkedHashMap<>(receipt);
                compensated.put("status", "compensated");
                compensated.put("compensatedReadBack", live);
                return transactions.recordCompensated(commandId, compensated);
            }
            return transactions.resetApprovedAfterNoEffect(commandId);
        }
        // With before {r1:2}, live {r1:4, r2:1} and an empty after, the deltas are r1:2 and r2:1,
        // and a fresh verified receipt uses live as after.
        List<Map<String, Object>> observedDeltas = positiveDeltas(before, live);
        // onlyPositiveChanges rejects a decrease in any reservation from before; ids that are new
        // in live are allowed.
        if (receipt.containsKey("before") && after.isEmpty() && onlyPositiveChanges(before, live)
                && !observedDeltas.isEmpty()) {
            Map<String, Object> verified = receipt(orderId, orderItemSeqId, before, live, observedDeltas,
                    "verified");
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", RESERVATION,
                    orderId + ":" + orderItemSeqId, verified);
        }
        // For example, a quantity below its before value, or a recorded after that no longer
        // matches live.
        return transactions.recordReconciliationRequired(commandId, "RECONCILIATION_MISMATCH",
                "Live reservations match neither the recorded before nor after snapshot");
    }

    /**
     * Only the five listed keys reach the reserve service, and only when present.
     * resetReservations and forceReserve are always forced to false whatever the stored input
     * says.
     */
    private static Map<String, Object> boundedInput(Map<String, Object> input) {
        Map<String, Object> bounded = new LinkedHashMap<>();
        for (String key : List.of("orderId", "orderItemSeqId", "assetId", "componentProductId",
                "componentQuantity")) if (input.containsKey(key)) bounded.put(key, input.get(key));
        bounded.put("resetReservations", false);
        bounded.put("forceReserve", false);
        return bounded;
    }

    /**
     * A null or empty expectation skips the check. Otherwise the tenant is compared with the
     * transaction, and project, channel and revision with the parsed plan input. All values are
     * trimmed, and a blank expected value matches only a blank stored one.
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
        return matches ? Map.of("ok", true) : error("STALE_OR_MISMATCHED_SCOPE",
                "Command does not belong to the current project revision");
    }

    /**
     * Iterates only ids in after, treating ids missing from before as zero. Ids that shrank or
     * disappeared produce no entry.
     */
    private static List<Map<String, Object>> positiveDeltas(Map<String, BigDecimal> before,
            Map<String, BigDecimal> after) {
        List<Map<String, Object>> result = new ArrayList<>();
        after.forEach((id, quantity) -> {
            BigDecimal delta = quantity.subtract(before.getOrDefault(id, BigDecimal.ZERO));
            if (delta.compareTo(BigDecimal.ZERO) > 0) result.add(Map.of("assetReservationId", id,
                    "quantity", delta));
        });
        return result;
    }

    /**
     * Records the snapshots and deltas as given, plus the names of the reserve and reduce services
     * the gateway calls, so compensate and reconcile can work from the receipt alone.
     */
    private static Map<String, Object> receipt(String orderId, String itemId, Map<String, BigDecimal> before,
            Map<String, BigDecimal> after, List<Map<String, Object>> deltas, String status) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", "magicball.inventory-reservation-receipt/v1");
        result.put("orderId", orderId);
        result.put("orderItemSeqId", itemId);
        result.put("before", before);
        result.put("after", after);
        result.put("deltas", deltas);
        result.put("status", status);
        result.put("reserveService", "mantle.product.AssetServices.reserve#AssetForOrderItem");
        result.put("compensationService", "mantle.product.AssetServices.reduce#AssetReservation");
        return result;
    }

    /**
     * Checks both directions, with a missing key read as zero, and uses compareTo, so 2 and 2.00
     * count as equal; {r1:2} against {r1:2.00, r2:0} is true.
     */
    private static boolean sameQuantities(Map<String, BigDecimal> expected, Map<String, BigDecimal> actual) {
        return expected.entrySet().stream().allMatch(entry ->
                        decimal(actual.get(entry.getKey())).compareTo(entry.getValue()) == 0)
                && actual.entrySet().stream().allMatch(entry ->
                        decimal(expected.get(entry.getKey())).compareTo(entry.getValue()) == 0);
    }

    /**
     * Checks only keys of before, with a missing live entry read as zero, so a removed reservation
     * that had a positive quantity fails.
     */
    private static boolean onlyPositiveChanges(Map<String, BigDecimal> before, Map<String, BigDecimal> live) {
        return before.entrySet().stream().allMatch(entry ->
                decimal(live.get(entry.getKey())).compareTo(entry.getValue()) >= 0);
    }

    /**
     * Returns an empty map when the value is missing or not a map, so later text lookups yield "".
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static String required(Map<String, Object> value, String key) {
        return text(value.get(key));
    }

    /**
     * null becomes ""; anything else is converted with String.valueOf and trimmed.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Accepts Boolean.TRUE or any string that reads "true" ignoring case and surrounding spaces.
     */
    private static boolean truthy(Object value) {
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(text(value));
    }

    /**
     * floorMod gives 0 to MAX_VALUE-2 and the +1 shifts that to 1 to MAX_VALUE-1, so the result is
     * always positive; a hash of -5 gives 2147483641 + 1 = 2147483642.
     */
    private static int decisionVersion(String idempotencyKey) {
        return Math.floorMod(text(idempotencyKey).hashCode(), Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * null and unparseable text both become zero.
     */
    private static BigDecimal decimal(Object value) {
        try {
            return value == null ? BigDecimal.ZERO : new BigDecimal(text(value));
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * A map is returned as it is. Anything else is read as JSON text, and null, blank or
     * non-object input ends as an empty map.
     */
    private static Map<String, Object> parse(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        try {
            return JSON.readValue(text(value), new TypeReference<>() {});
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    /**
     * Keys are trimmed and values parsed with decimal; any non-map value yields an empty map.
     */
    private static Map<String, BigDecimal> decimalMap(Object value) {
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) map.forEach((key, item) -> result.put(text(key), decimal(item)));
        return result;
    }

    /**
     * Elements that are not maps are dropped; any non-list value yields an empty list.
     */
    private static List<Map<String, Object>> listMaps(Object value) {
        return value instanceof List<?> list ? list.stream().filter(Map.class::isInstance)
                .map(item -> (Map<String, Object>) item).toList() : List.of();
    }

    /**
     * Callers detect failure only through the "error" key.
     */
    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }

    /**
     * snapshot maps reservation id to quantity for one order item; reserve and reduce run as the
     * given principal.
     */
    interface ReservationGateway {
        Map<String, BigDecimal> snapshot(String orderId, String itemId);
        void reserve(String principal, Map<String, Object> input);
        void reduce(String principal, String reservationId, BigDecimal quantity);
    }

    /**
     * execute routes this to reconciliation even when reserve has not returned.
     */
    static final class OutcomeUncertain extends RuntimeException {
        OutcomeUncertain(String message) { super(message); }
    }

    /**
     * Reads reservation rows directly and changes them through named services run under the
     * approved principal.
     */
    private static final class CyronoReservationGateway implements ReservationGateway {
        private final ExecutionContextFactory ecf;
        private final ApprovedApplicationPrincipalRunner runner;

        private CyronoReservationGateway(ExecutionContextFactory ecf,
                ApprovedApplicationPrincipalRunner runner) {
            this.ecf = ecf;
            this.runner = runner;
        }

        /**
         * enableAuthz runs afterwards only when disableAuthz returned false. The context is
         * destroyed on every path.
         */
        @Override
        public Map<String, BigDecimal> snapshot(String orderId, String itemId) {
            ExecutionContext ec = ecf.getExecutionContext();
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                Map<String, BigDecimal> result = new LinkedHashMap<>();
                // One entry per row, keyed by the trimmed reservation id; a repeated id keeps the
                // last quantity.
                for (EntityValue row : ec.getEntity().find(RESERVATION).condition("orderId", orderId)
                        .condition("orderItemSeqId", itemId).disableAuthz().list()) {
                    result.put(text(row.getNoCheckSimple("assetReservationId")),
                            decimal(row.getNoCheckSimple("quantity")));
                }
                return result;
            } finally {
                if (!disabled) ec.getArtifactExecution().enableAuthz();
                ec.destroy();
            }
        }

        /**
         * Errors in the message facade after the call become an IllegalStateException. It is
         * raised before reserve returns, so execute records it as EXECUTION_FAILED.
         */
        @Override
        public void reserve(String principal, Map<String, Object> input) {
            runner.execute(principal, () -> {
                Map<String, Object> result = ecf.getExecutionContext().getService().sync()
                        .name("mantle.product.AssetServices.reserve#AssetForOrderItem")
                        .parameters(input).call();
                if (ecf.getExecutionContext().getMessage().hasError()) {
                    throw new IllegalStateException(String.join("; ",
                            ecf.getExecutionContext().getMessage().getErrors()));
                }
                return result;
            });
        }

        /**
         * Deducts the given quantity from one reservation, with reserveIncreasedAsset set to
         * false.
         */
        @Override
        public void reduce(String principal, String reservationId, BigDecimal quantity) {
            runner.execute(principal, () -> ecf.getExecutionContext().getService().sync()
                    .name("mantle.product.AssetServices.reduce#AssetReservation")
                    .parameter("assetReservationId", reservationId).parameter("quantityToDeduct", quantity)
                    .parameter("reserveIncreasedAsset", false).call());
        }
    }
}
