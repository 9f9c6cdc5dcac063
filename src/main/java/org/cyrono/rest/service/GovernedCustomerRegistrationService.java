/*
 * Registers a customer party through a governed flow: preview validates input, rejects an existing
 * code, and records a scene transaction with one proposed command; approveAndExecute records an
 * approval, binds it, then runs execute. Execute writes through the gateway and checks the write
 * by reading it back, compensate disables the created party, and reconcile sorts an uncertain
 * command into verified, no-effect, compensated or still mismatched. Every public method returns a
 * map, and any map holding an "error" key from the transaction or workflow service is passed
 * straight back to the caller. The stored command's state, not the caller's data, supplies the
 * input that execute writes.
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

public class GovernedCustomerRegistrationService {
    /**
     * Used as the plan's operationId, the command type, and the value execute checks before it
     * will write anything.
     */
    public static final String COMMAND_TYPE = "customer.register";
    /**
     * Entity name read in snapshot and recorded as the target of a verified receipt.
     */
    private static final String PARTY = "mantle.party.Party";
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SceneTransactionService transactions;
    private final CustomerGateway gateway;
    private final WorkflowApprovalService workflows;
    /**
     * Builds the gateway itself, so the writes it makes run through
     * ApprovedApplicationPrincipalRunner for the principal stored on the transaction.
     */
    public GovernedCustomerRegistrationService(ExecutionContextFactory ecf, SceneTransactionService transactions, WorkflowApprovalService workflows) {
        this(transactions, new CyronoCustomerGateway(ecf, new ApprovedApplicationPrincipalRunner(ecf)), workflows);
    }
    /**
     * Accepts any CustomerGateway; the public constructor always uses the Cyrono-backed one.
     */
    GovernedCustomerRegistrationService(SceneTransactionService transactions, CustomerGateway gateway, WorkflowApprovalService workflows) {
        this.transactions = transactions; this.gateway = gateway; this.workflows = workflows;
    }
    /**
     * Reads only through the gateway and writes no customer; the caller gets back ids for a later
     * approve or execute call.
     */
    public Map<String, Object> preview(Map<String, Object> data, String actorPrincipalId) {
        // Each value is trimmed by text, and customerType is lowercased so "Person" and "person"
        // count as the same type in normalizedInput.
        String tenantId = required(data, "tenantId"), projectId = required(data, "projectId"),
                channelId = required(data, "channelId"), revisionId = required(data, "revisionId"),
                customerCode = required(data, "customerCode"),
                customerType = required(data, "customerType").toLowerCase(), idempotencyKey = required(data, "idempotencyKey");
        // A missing key or a blank value becomes "" in required, so one isEmpty test covers
        // absent, null and whitespace-only fields.
        if (List.of(tenantId, projectId, channelId, revisionId, customerCode, customerType, idempotencyKey, text(actorPrincipalId))
                .stream().anyMatch(String::isEmpty)) return error("VALIDATION_ERROR", "Governed customer preview scope and input are required");
        // The code must start with a letter and be 3 to 60 characters long: "C-100" passes, while
        // "C1" (too short) and "1ABC" (starts with a digit) fail.
        if (!customerCode.matches("[A-Za-z][A-Za-z0-9._-]{2,59}")) return error("VALIDATION_ERROR", "customerCode must be a bounded business identifier");
        // An empty map also comes back for a customerType other than organization or person, so
        // that case gets this same message.
        Map<String, Object> input = normalizedInput(data, customerCode, customerType); if (input.isEmpty()) return error("VALIDATION_ERROR", "Customer name fields are incomplete");
        // Any snapshot that is not empty means the party already exists; execute repeats this
        // check because a party could appear between preview and execution.
        if (!gateway.snapshot(customerCode).isEmpty()) return error("DUPLICATE_ERROR", "Customer code already exists");
        Map<String, Object> planInput = new LinkedHashMap<>(); planInput.put("projectId", projectId); planInput.put("channelId", channelId);
        planInput.put("revisionId", revisionId); planInput.put("operationId", COMMAND_TYPE); planInput.putAll(input);
        // The decision version comes from the idempotency key, so calls that repeat the same key
        // send the same number. The caller is recorded as both the application principal and the
        // actor, and execute later writes as that application principal.
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite", "tenantId", tenantId,
                "chainId", projectId + ":" + channelId, "sceneId", "customer-registration:" + revisionId,
                "decisionVersion", decisionVersion(idempotencyKey), "planInput", planInput,
                "applicationPrincipalId", actorPrincipalId, "actorPrincipalId", actorPrincipalId, "causationRef", "project-revision:" + revisionId));
        if (created.containsKey("error")) return created;
        // Only one command is proposed per transaction, so commandSeq is fixed at 1; its
        // capability id is the one execute and approveAndExecute require.
        Map<String, Object> command = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of(
                "commandSeq", 1, "commandType", COMMAND_TYPE,
                "capabilityId", "customer.party-customer-write-governed",
                "idempotencyKey", idempotencyKey, "commandInput", input));
        if (command.containsKey("error")) return command;
        // The result repeats the scope that the caller should pass back as expectedScope to the
        // later calls.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "preview"); result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", command.get("sceneCommandId")); result.put("planHash", created.get("planHash"));
        result.put("decisionVersion", created.get("decisionVersion")); result.put("projectId", projectId);
        result.put("channelId", channelId); result.put("revisionId", revisionId); result.put("tenantId", tenantId);
        result.put("operationId", COMMAND_TYPE); result.put("commandInput", input); result.put("idempotencyKey", idempotencyKey);
        result.put("effect", "register-customer"); result.put("approvalRequired", true); result.put("compensationSupported", true);
        result.put("commercialMutationPerformed", false); return result;
    }
    /**
     * The VERIFIED and command-type checks run here before any approval is recorded. execute then
     * reloads the aggregate and checks them again after the approval has been bound.
     */
    public Map<String, Object> approveAndExecute(String commandId, String actorPrincipalId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId); if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command");
        // A command that is already verified comes back unchanged, with no new approval, so repeat
        // calls do nothing more.
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) || !"customer.party-customer-write-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed customer registration");
        if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Workflow approval runtime is unavailable");
        Map<String, Object> transaction = child(aggregate, "transaction"), approvalPayload = new LinkedHashMap<>();
        // These transaction fields are copied into the approval so it is tied to this exact plan
        // hash and decision version.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash"))
            approvalPayload.put(key, transaction.get(key));
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(commandId, actorPrincipalId, approvalPayload);
        if (approval.containsKey("error")) return approval;
        // The workflow instance id links the recorded approval to the command; execute only runs
        // once this step succeeds.
        Map<String, Object> bound = transactions.authorizeAndBindApproval(commandId, text(approval.get("instanceId")), actorPrincipalId);
        if (bound.containsKey("error")) return bound;
        return execute(commandId, actorPrincipalId, expectedScope);
    }
    /**
     * Order matters here: scope check, state check, beginExecution, a re-check that the party is
     * still absent, the write, then a read-back. A failure after beginExecution is recorded
     * against the command rather than only returned to the caller.
     */
    public Map<String, Object> execute(String commandId, String actorPrincipalId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId); if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command"), transaction = child(aggregate, "transaction");
        if ("VERIFIED".equals(text(command.get("commandState")))) return command;
        if (!COMMAND_TYPE.equals(text(command.get("commandType"))) || !"customer.party-customer-write-governed".equals(text(command.get("capabilityId"))))
            return error("COMMAND_NOT_ALLOWED", "Command is outside governed customer registration");
        Map<String, Object> started = transactions.beginExecution(commandId, actorPrincipalId); if (started.containsKey("error")) return started;
        // The input is taken from the stored command returned by beginExecution, so the write uses
        // what was previewed and approved, not fresh caller data.
        Map<String, Object> input = parse(started.get("commandInputJson")); String customerCode = required(input, "customerCode");
        if (customerCode.isEmpty()) return transactions.recordFailure(commandId, "COMMAND_INPUT_INVALID", "customerCode is required");
        Map<String, Object> before = gateway.snapshot(customerCode);
        if (!before.isEmpty()) return transactions.recordFailure(commandId, "CONCURRENT_CUSTOMER_CONFLICT", "Customer code appeared after preview");
        try {
            // Writes as the transaction's application principal and not as the actor making this
            // call.
            gateway.register(text(transaction.get("applicationPrincipalId")), input);
            Map<String, Object> after = gateway.snapshot(customerCode);
            // The read-back must match the approved input in code, active flag, Customer role and
            // display name, or the command fails even though the write returned normally.
            if (!matches(input, after)) return transactions.recordFailure(commandId, "CUSTOMER_READ_BACK_MISMATCH", "Registered customer did not match the approved plan");
            return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", PARTY, customerCode, receipt(input, before, after, "verified"));
        } catch (OutcomeUncertain e) {
            return transactions.recordReconciliationRequired(commandId, "OUTCOME_UNCERTAIN", e.getMessage(), receipt(input, before, Map.of(), "outcome-uncertain"));
        } catch (Exception e) { return transactions.recordFailure(commandId, "EXECUTION_FAILED", text(e.getMessage())); }
    }
    /**
     * Needs a receipt whose "after" holds a partyId, which only receipt-building paths with a live
     * snapshot provide; an outcome-uncertain receipt has an empty "after" and is rejected here.
     */
    public Map<String, Object> compensate(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId); if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command"), receipt = parse(command.get("receiptJson")); String customerCode = required(child(receipt, "after"), "partyId");
        if (customerCode.isEmpty()) return error("COMPENSATION_RECEIPT_INVALID", "Verified customer receipt is required");
        Map<String, Object> started = transactions.beginCompensation(commandId); if (started.containsKey("error")) return started;
        try {
            gateway.deactivate(text(child(aggregate, "transaction").get("applicationPrincipalId")), customerCode);
            // Any value other than "Y" counts as not deactivated. The COMPENSATION_ prefix on the
            // error code is what reconcile later looks for.
            Map<String, Object> live = gateway.snapshot(customerCode); if (!"Y".equals(text(live.get("disabled")))) return transactions.recordReconciliationRequired(commandId, "COMPENSATION_READ_BACK_MISMATCH", "Customer was not deactivated after compensation");
            Map<String, Object> compensated = new LinkedHashMap<>(receipt); compensated.put("status", "compensated"); compensated.put("compensatedReadBack", live);
            return transactions.recordCompensated(commandId, compensated);
        } catch (Exception e) { return transactions.recordReconciliationRequired(commandId, "COMPENSATION_OUTCOME_UNCERTAIN", text(e.getMessage())); }
    }
    /**
     * The cases are tried in order: a live party matching the plan is verified, an absent party
     * resets the command to approved, and a disabled party after a compensation error counts as
     * compensated. Because matches requires disabled "N", a disabled party can never take the
     * first branch.
     */
    public Map<String, Object> reconcile(String commandId, Map<String, Object> expectedScope) {
        Map<String, Object> aggregate = transactions.getCommandAggregate(commandId); if (aggregate.containsKey("error")) return aggregate;
        Map<String, Object> scope = verifyScope(aggregate, expectedScope); if (scope.containsKey("error")) return scope;
        Map<String, Object> command = child(aggregate, "command"), input = parse(command.get("commandInputJson")), receipt = parse(command.get("receiptJson"));
        Map<String, Object> started = transactions.beginReconciliation(commandId); if (started.containsKey("error")) return started;
        Map<String, Object> live = gateway.snapshot(required(input, "customerCode"));
        if (matches(input, live)) return transactions.recordVerifiedReceipt(commandId, "magicball-business-suite", PARTY, required(input, "customerCode"), receipt(input, child(receipt, "before"), live, "verified"));
        // No party means the write never took effect, so the command goes back to approved and can
        // be executed again.
        if (live.isEmpty()) return transactions.resetApprovedAfterNoEffect(commandId);
        if ("Y".equals(text(live.get("disabled"))) && text(command.get("lastErrorCode")).startsWith("COMPENSATION_")) {
            Map<String, Object> compensated = new LinkedHashMap<>(receipt); compensated.put("status", "compensated"); compensated.put("compensatedReadBack", live);
            return transactions.recordCompensated(commandId, compensated);
        }
        return transactions.recordReconciliationRequired(commandId, "RECONCILIATION_MISMATCH", "Live customer matches neither the approved plan nor a no-effect state");
    }
    /**
     * Returns an empty map as a signal of invalid input. "enabled" is added only once the required
     * name fields for the type are present.
     */
    private static Map<String, Object> normalizedInput(Map<String, Object> data, String code, String type) {
        Map<String, Object> input = new LinkedHashMap<>(); input.put("customerCode", code); input.put("customerType", type);
        if ("organization".equals(type)) { String name = required(data, "organizationName"); if (name.isEmpty()) return Map.of(); input.put("organizationName", name); }
        else if ("person".equals(type)) { String first = required(data, "firstName"), last = required(data, "lastName"); if (first.isEmpty() || last.isEmpty()) return Map.of(); input.put("firstName", first); input.put("lastName", last); }
        else return Map.of(); input.put("enabled", true); return input;
    }
    /**
     * For a person the expected name joins both parts with one space: firstName "Ada" and lastName
     * "Lovelace" must read back as displayName "Ada Lovelace".
     */
    private static boolean matches(Map<String, Object> input, Map<String, Object> live) {
        if (!required(input, "customerCode").equals(text(live.get("partyId"))) || !"N".equals(text(live.get("disabled"))) || !"Customer".equals(text(live.get("roleTypeId")))) return false;
        if ("organization".equals(required(input, "customerType"))) return required(input, "organizationName").equals(text(live.get("displayName")));
        return (required(input, "firstName") + " " + required(input, "lastName")).equals(text(live.get("displayName")));
    }
    /**
     * The schema version, service names and both snapshots are stored in the receipt; compensate
     * later reads the partyId back from "after".
     */
    private static Map<String, Object> receipt(Map<String, Object> input, Map<String, Object> before, Map<String, Object> after, String status) {
        Map<String, Object> receipt = new LinkedHashMap<>(); receipt.put("schemaVersion", "magicball.customer-registration-receipt/v1");
        receipt.put("operationId", COMMAND_TYPE); receipt.put("before", before); receipt.put("after", after); receipt.put("status", status);
        receipt.put("createPersonService", "mantle.party.PartyServices.create#PersonCustomer"); receipt.put("createOrganizationService", "mantle.party.PartyServices.create#Organization");
        receipt.put("compensationService", "mantle.party.PartyServices.update#PartyDetail");
        receipt.put("approvedInput", input);
        return receipt;
    }
    /**
     * A null or empty expected scope skips the check entirely. Otherwise the tenant is compared
     * with the transaction row, and project, channel and revision with its stored plan input.
     */
    private static Map<String, Object> verifyScope(Map<String, Object> aggregate, Map<String, Object> expected) {
        if (expected == null || expected.isEmpty()) return Map.of("ok", true); Map<String, Object> transaction = child(aggregate, "transaction"), input = parse(transaction.get("planInputJson"));
        return required(expected, "tenantId").equals(text(transaction.get("tenantId"))) && required(expected, "projectId").equals(required(input, "projectId"))
                && required(expected, "channelId").equals(required(input, "channelId")) && required(expected, "revisionId").equals(required(input, "revisionId")) ? Map.of("ok", true)
                : error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
    }
    /**
     * A missing or non-map value gives an empty map, so callers can read fields without null
     * checks.
     */
    private static Map<String, Object> child(Map<String, Object> map, String key) { return map.get(key) instanceof Map<?, ?> ? (Map<String, Object>) map.get(key) : Map.of(); }
    /**
     * Null becomes "" and every other value is turned into a string and trimmed, so absent and
     * blank fields look the same to callers.
     */
    private static String required(Map<String, Object> map, String key) { return text(map.get(key)); } private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
    /**
     * The result lies in 1 to Integer.MAX_VALUE - 1 and is never zero or negative: a hash of -5
     * gives floorMod(-5, 2147483646) = 2147483641, plus 1 = 2147483642.
     */
    private static int decisionVersion(String seed) { return Math.floorMod(text(seed).hashCode(), Integer.MAX_VALUE - 1) + 1; }
    /**
     * A map is passed through as is, while text is parsed as JSON; null, blank or malformed text
     * gives an empty map instead of an exception.
     */
    private static Map<String, Object> parse(Object value) { if (value instanceof Map<?, ?>) return (Map<String, Object>) value; try { return JSON.readValue(text(value), new TypeReference<Map<String, Object>>(){}); } catch (Exception e){ return Map.of(); } }
    private static Map<String, Object> error(String code, String message) { return Map.of("error", true, "errorCode", code, "errorMessage", message); }
    /**
     * Snapshot returns an empty map when the party does not exist; the service relies on that to
     * tell "absent" from "present".
     */
    interface CustomerGateway {
        Map<String,Object> snapshot(String partyId); void register(String principal, Map<String,Object> input); void deactivate(String principal, String partyId); }
    /**
     * Thrown to mean the write's effect is unknown; execute turns it into a
     * reconciliation-required state instead of a failure.
     */
    static final class OutcomeUncertain extends RuntimeException { OutcomeUncertain(String message) { super(message); } }
    private static final class CyronoCustomerGateway implements CustomerGateway {
        private final ExecutionContextFactory ecf; private final ApprovedApplicationPrincipalRunner runner; private CyronoCustomerGateway(ExecutionContextFactory ecf, ApprovedApplicationPrincipalRunner runner) { this.ecf = ecf; this.runner = runner; }
        /**
         * Authorization is turned off for the reads, and the finally block turns it back on only
         * if disableAuthz reported it was not already off, so an outer caller's setting is left as
         * it was.
         */
        @Override public Map<String,Object> snapshot(String partyId) { ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
            try { EntityValue party = ec.getEntity().find(PARTY).condition("partyId", partyId).disableAuthz().one(); if (party == null) return Map.of();
                EntityValue role = ec.getEntity().find("mantle.party.PartyRole").condition("partyId", partyId).condition("roleTypeId", "Customer").disableAuthz().one();
                // Any party type other than PtyOrganization is read as a person.
                String type = text(party.getNoCheckSimple("partyTypeEnumId")); EntityValue detail = ec.getEntity().find("PtyOrganization".equals(type) ? "mantle.party.Organization" : "mantle.party.Person").condition("partyId", partyId).disableAuthz().one();
                // A person's name is trimmed so a missing part leaves no stray space at either
                // end.
                String name = "PtyOrganization".equals(type) ? text(detail == null ? null : detail.getNoCheckSimple("organizationName")) : (text(detail == null ? null : detail.getNoCheckSimple("firstName")) + " " + text(detail == null ? null : detail.getNoCheckSimple("lastName"))).trim();
                // roleTypeId is "" when the party has no Customer role row, which makes matches
                // reject the party.
                Map<String,Object> result = new LinkedHashMap<>(); result.put("partyId", partyId); result.put("partyTypeEnumId", type); result.put("displayName", name); result.put("disabled", text(party.getNoCheckSimple("disabled"))); result.put("roleTypeId", role == null ? "" : "Customer"); return result;
            } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); } }
        @Override public void register(String principal, Map<String,Object> input) { runner.execute(principal, () -> {
            String type = required(input, "customerType"); Map<String,Object> params = new LinkedHashMap<>(); params.put("partyId", required(input, "customerCode")); params.put("roleTypeId", "Customer");
            // Persons are created without a user account; organizations get only their name.
            if ("organization".equals(type)) params.put("organizationName", required(input, "organizationName")); else { params.put("firstName", required(input, "firstName")); params.put("lastName", required(input, "lastName")); params.put("createUserAccount", false); }
            String service = "organization".equals(type) ? "mantle.party.PartyServices.create#Organization" : "mantle.party.PartyServices.create#PersonCustomer";
            // Errors reported through the message facade are turned into an exception.
            Map<String,Object> payload = ecf.getExecutionContext().getService().sync().name(service).parameters(params).call();
            // The IllegalStateException reaches execute's general catch and is recorded as
            // EXECUTION_FAILED with the joined messages.
            if (ecf.getExecutionContext().getMessage().hasError()) throw new IllegalStateException(String.join("; ", ecf.getExecutionContext().getMessage().getErrors()));
            return payload; }); }
        /**
         * Deactivation only sets disabled to "Y"; compensate then checks the flag by reading the
         * party back.
         */
        @Override public void deactivate(String principal, String partyId) { runner.execute(principal, () -> ecf.getExecutionContext().getService().sync().name("mantle.party.PartyServices.update#PartyDetail").parameter("partyId", partyId).parameter("disabled", "Y").call()); }
    }
}
