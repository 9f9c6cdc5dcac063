/*
 * Governs adding a missing localized description to one status item or enumeration record through
 * a scene transaction lifecycle. preview validates the request, reads the current native state,
 * persists a plan keyed by scope and idempotency key, and proposes one command. approveAndExecute
 * records an explicit approval and binds it before calling execute. execute re-reads the persisted
 * command input and lets the gateway insert the translation, then checks the read-back; reconcile
 * re-reads the state after an unknown outcome. Every public entry point first requires an
 * administrator and reports failures as error maps rather than exceptions.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.RequestLocaleScope;

public class GovernedReferenceLocalizationService {
    /**
     * Used as the plan's operationId, as the proposed commandType and as the value
     * validateAggregate demands, so persisted commands of any other type are refused.
     */
    public static final String COMMAND_TYPE = "reference-localization.ensure-description";
    private static final String LOCALIZED_FIELD = "cyrono.basic.LocalizedEntityField";
    /**
     * Attached to the proposed command; validateAggregate rejects commands carrying another
     * capability id.
     */
    private static final String CAPABILITY = "reference.localization-governed";
    /**
     * All five must be non-blank strings; this order fixes the key order of the normalized map,
     * and each field is compared against a prior plan on idempotent replay.
     */
    private static final List<String> INPUT_FIELDS = List.of("authorityKind", "typeId", "identity", "locale",
            "translation");
    /**
     * Must be non-blank on preview, are copied into the plan, and are later matched against the
     * caller's scope before approval, execution or reconciliation.
     */
    private static final List<String> SCOPE_FIELDS = List.of("tenantId", "projectId", "channelId", "revisionId");
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Each method reports failure as a map holding "error", "errorCode" and "errorMessage"; the
     * package-private constructor accepts any implementation of this seam.
     */
    interface LocalizationGateway {
        boolean isAdministrator(String actor);
        Map<String, Object> snapshot(Map<String, Object> input);
        Map<String, Object> ensure(String actor, Map<String, Object> input);
    }

    private final SceneTransactionService transactions;
    private final WorkflowApprovalService workflows;
    private final LocalizationGateway gateway;

    /**
     * Wires the native gateway; with a null factory isAdministrator returns false, so every entry
     * point answers CAPABILITY_DENIED.
     */
    public GovernedReferenceLocalizationService(ExecutionContextFactory ecf, SceneTransactionService transactions,
            WorkflowApprovalService workflows) {
        this(transactions, workflows, new NativeLocalizationGateway(ecf));
    }

    GovernedReferenceLocalizationService(SceneTransactionService transactions, WorkflowApprovalService workflows,
            LocalizationGateway gateway) {
        this.transactions = transactions;
        this.workflows = workflows;
        this.gateway = gateway;
    }

    public Map<String, Object> preview(Map<String, Object> data, String actor) {
        Map<String, Object> input = normalizedInput(data);
        Set<String> allowed = new HashSet<>(INPUT_FIELDS);
        allowed.addAll(SCOPE_FIELDS);
        allowed.add("idempotencyKey");
        // Input is checked before the administrator check, so a malformed request gets
        // COMMAND_INPUT_INVALID even from a non-administrator; keys outside the allowed set are
        // rejected, not ignored.
        if (input.isEmpty() || data.keySet().stream().anyMatch(key -> !allowed.contains(key))
                || SCOPE_FIELDS.stream().anyMatch(key -> text(data.get(key)).isEmpty())
                || text(data.get("idempotencyKey")).isEmpty()) {
            return error("COMMAND_INPUT_INVALID",
                    "Exact reference identity, locale, translation and scene scope are required");
        }
        if (!gateway.isAdministrator(actor)) {
            return denied();
        }
        // Unlocked read; a RESOURCE_NOT_FOUND or other error snapshot is returned unchanged.
        Map<String, Object> before = gateway.snapshot(input);
        if (before.containsKey("error")) {
            return before;
        }
        // The expected* values capture the state the approval is judged against; the gateway later
        // refuses to write if the source description or translation presence has moved.
        Map<String, Object> commandInput = new LinkedHashMap<>(input);
        commandInput.put("expectedSourceDescription", before.get("sourceDescription"));
        commandInput.put("expectedTranslation", before.get("translation"));
        commandInput.put("expectedTranslationPresent", before.get("translationPresent"));
        String key = text(data.get("idempotencyKey"));
        // stable positive decision version derived from the idempotency key
        int decisionVersion = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
        // Both ids derive from scope, so the same key under another revision finds another
        // transaction; projectId "P1", channelId "web", revisionId "7" give chain "P1:web" and
        // scene "reference-localization:7".
        String chainId = data.get("projectId") + ":" + data.get("channelId");
        String sceneId = "reference-localization:" + data.get("revisionId");
        // Found means a replay of this key; RESOURCE_NOT_FOUND means a first preview; any other
        // error is returned as is.
        Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite",
                text(data.get("tenantId")), chainId, sceneId, decisionVersion, actor);
        if (!prior.containsKey("error")) {
            Map<String, Object> priorPlan = parse(prior.get("planInputJson"));
            // A stored plan with another operation, input field or scope field means the key was
            // used for a different request.
            if (!COMMAND_TYPE.equals(priorPlan.get("operationId"))
                    || INPUT_FIELDS.stream().anyMatch(field -> !input.get(field).equals(priorPlan.get(field)))
                    || SCOPE_FIELDS.stream().anyMatch(field -> !data.get(field).equals(priorPlan.get(field)))) {
                return error("IDEMPOTENCY_CONFLICT", "The idempotency key belongs to a different localization plan");
            }
            // Source descriptions are compared untrimmed, so a whitespace-only edit counts as a
            // change; a translation present at the first preview but gone now is also stale.
            if (!raw(priorPlan.get("expectedSourceDescription")).equals(raw(before.get("sourceDescription")))
                    || Boolean.TRUE.equals(priorPlan.get("expectedTranslationPresent"))
                            && !Boolean.TRUE.equals(before.get("translationPresent"))) {
                return error("STALE_OR_MISMATCHED_SCOPE",
                        "Native reference configuration changed after the persisted preview");
            }
            // On replay the originally persisted expectations replace the fresh ones, so the
            // proposed command input matches the stored plan.
            for (String field : List.of("expectedSourceDescription", "expectedTranslation",
                    "expectedTranslationPresent")) {
                commandInput.put(field, priorPlan.get(field));
            }
        } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) {
            return prior;
        }
        // Runs after the replay path as well, so a replay still fails if the current state now
        // conflicts.
        Map<String, Object> validation = validateSnapshot(input, before);
        if (validation.containsKey("error")) {
            return validation;
        }
        // The plan is the command input plus scope and operationId; replays and validateAggregate
        // read it back from planInputJson.
        Map<String, Object> plan = new LinkedHashMap<>(commandInput);
        SCOPE_FIELDS.forEach(field -> plan.put(field, data.get(field)));
        plan.put("operationId", COMMAND_TYPE);
        // Uses the same identity tuple as the lookup above; the actor serves as both application
        // and actor principal.
        Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite",
                "tenantId", data.get("tenantId"), "chainId", chainId, "sceneId", sceneId,
                "decisionVersion", decisionVersion, "planInput", plan, "applicationPrincipalId", actor,
                "actorPrincipalId", actor, "causationRef", "project-revision:" + data.get("revisionId")));
        if (created.containsKey("error")) {
            return created;
        }
        // Exactly one command, at sequence 1, carries the idempotency key; "reused" in the result
        // mirrors whether the proposal already existed.
        Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")),
                Map.of("commandSeq", 1, "commandType", COMMAND_TYPE, "capabilityId", CAPABILITY,
                        "idempotencyKey", key, "commandInput", commandInput));
        if (proposed.containsKey("error")) {
            return proposed;
        }
        // The flags are constants: approval and an administrator are always required and no
        // compensation is offered.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "validated-preview");
        result.put("operationId", COMMAND_TYPE);
        result.put("sceneTransactionId", created.get("sceneTransactionId"));
        result.put("sceneCommandId", proposed.get("sceneCommandId"));
        result.put("planHash", created.get("planHash"));
        result.put("commandInput", commandInput);
        result.put("before", before);
        result.put("approvalRequired", true);
        result.put("administratorRequired", true);
        result.put("commercialMutationPerformed", false);
        result.put("executionReadiness", "approval-required");
        result.put("compensationSupported", false);
        result.put("reused", Boolean.TRUE.equals(proposed.get("reused")));
        result.put("commandState", text(proposed.get("commandState")));
        // parse yields an empty map for missing or invalid JSON, so the receipt appears only when
        // one was returned.
        Map<String, Object> receipt = parse(proposed.get("receiptJson"));
        if (!receipt.isEmpty()) {
            result.put("receipt", receipt);
        }
        return result;
    }

    /**
     * Order: administrator, aggregate scope, already-verified short cut, approval record, approval
     * binding, then execute, which repeats the first checks.
     */
    public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
        if (!gateway.isAdministrator(actor)) {
            return denied();
        }
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> validation = validateAggregate(aggregate, scope);
        if (validation.containsKey("error")) {
            return validation;
        }
        Map<String, Object> command = child(aggregate, "command");
        // A command already VERIFIED is returned as stored, so a repeated call records no second
        // approval.
        if ("VERIFIED".equals(command.get("commandState"))) {
            return command;
        }
        if (workflows == null) {
            return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit approval runtime is unavailable");
        }
        Map<String, Object> transaction = child(aggregate, "transaction");
        Map<String, Object> approvalInput = new LinkedHashMap<>();
        // The approval carries the transaction identity and plan hash, tying it to the exact
        // persisted plan.
        for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId",
                "decisionVersion", "planHash")) {
            approvalInput.put(key, transaction.get(key));
        }
        Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
        if (approval.containsKey("error")) {
            return approval;
        }
        // Binding uses the instance id of the approval just recorded; execute runs only when
        // binding succeeds.
        Map<String, Object> bound = transactions.authorizeAndBindApproval(id,
                text(approval.get("instanceId")), actor);
        if (bound.containsKey("error")) {
            return bound;
        }
        return execute(id, actor, scope);
    }

    public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
        if (!gateway.isAdministrator(actor)) {
            return denied();
        }
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> validation = validateAggregate(aggregate, scope);
        if (validation.containsKey("error")) {
            return validation;
        }
        Map<String, Object> command = child(aggregate, "command");
        if ("VERIFIED".equals(command.get("commandState"))) {
            return command;
        }
        // Any error from beginExecution is returned before native data is touched.
        Map<String, Object> started = transactions.beginExecution(id, actor);
        if (started.containsKey("error")) {
            return started;
        }
        // The input comes from the started command record, not the caller; it must pass
        // normalizedInput and carry all three expected* keys, otherwise a failure is recorded.
        Map<String, Object> input = parse(started.get("commandInputJson"));
        if (normalizedInput(input).isEmpty() || !input.containsKey("expectedTranslationPresent")
                || !input.containsKey("expectedSourceDescription") || !input.containsKey("expectedTranslation")) {
            return transactions.recordFailure(id, "COMMAND_INPUT_INVALID",
                    "Persisted reference preview is incomplete");
        }
        try {
            // A gateway error is a definite outcome and is recorded as failure; a write whose
            // read-back differs, or any exception, leaves the outcome open and marks
            // reconciliation required.
            Map<String, Object> after = gateway.ensure(actor, input);
            if (after.containsKey("error")) {
                return transactions.recordFailure(id, text(after.get("errorCode")), text(after.get("errorMessage")));
            }
            if (!matchesTarget(input, after)) {
                return transactions.recordReconciliationRequired(id,
                        "REFERENCE_LOCALIZATION_READ_BACK_MISMATCH",
                        "Native locale read-back does not match the approved translation", after);
            }
            return verified(id, input, after);
        } catch (Exception failure) {
            return transactions.recordReconciliationRequired(id, "REFERENCE_LOCALIZATION_OUTCOME_UNKNOWN",
                    "Native localization transaction requires source reconciliation");
        }
    }

    public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
        if (!gateway.isAdministrator(actor)) {
            return denied();
        }
        Map<String, Object> aggregate = transactions.getCommandAggregate(id);
        Map<String, Object> validation = validateAggregate(aggregate, scope);
        if (validation.containsKey("error")) {
            return validation;
        }
        // The input is read from the stored command before beginReconciliation, so an invalid
        // record is refused without changing state.
        Map<String, Object> input = parse(child(aggregate, "command").get("commandInputJson"));
        if (normalizedInput(input).isEmpty()) {
            return error("COMMAND_INPUT_INVALID", "Persisted reference input is invalid");
        }
        Map<String, Object> started = transactions.beginReconciliation(id);
        if (started.containsKey("error")) {
            return started;
        }
        try {
            // Unlocked read-back, as after an execution whose outcome is unknown.
            Map<String, Object> after = gateway.snapshot(input);
            if (matchesTarget(input, after)) {
                return verified(id, input, after);
            }
            // No translation, no conflict and no read error means the write did not take effect,
            // so the transactions service is asked for its no-effect reset.
            if (!after.containsKey("error") && !Boolean.TRUE.equals(after.get("translationPresent"))
                    && !Boolean.TRUE.equals(after.get("protectedConfigurationConflict"))) {
                return transactions.resetApprovedAfterNoEffect(id);
            }
            // Reached for an error snapshot, a protected conflict, or a translation present but
            // different from the approved one.
            return transactions.recordReconciliationRequired(id, "REFERENCE_LOCALIZATION_CONFLICT",
                    "Native localization differs from the approved translation; existing configuration is preserved");
        } catch (Exception failure) {
            return transactions.recordReconciliationRequired(id, "REFERENCE_LOCALIZATION_READ_BACK_UNAVAILABLE",
                    "Native localization read-back is unavailable; reconciliation remains required");
        }
    }

    /**
     * Source and record id come from the read-back snapshot, which matchesTarget has already
     * required to be non-blank.
     */
    private Map<String, Object> verified(String id, Map<String, Object> input, Map<String, Object> after) {
        return transactions.recordVerifiedReceipt(id, "magicball-business-suite",
                text(after.get("translationSource")), text(after.get("translationRecordId")),
                Map.of("schemaVersion", "magicball.reference-localization-receipt/v1",
                        "operationId", COMMAND_TYPE, "input", input, "after", after,
                        "baseDescriptionMutated", false, "existingTranslationOverwritten", false));
    }

    /**
     * Errors in the aggregate pass through; scope must be non-null and every scope field non-blank
     * and equal, trimmed, to the stored value, with tenantId read from the transaction and the
     * other three from the plan.
     */
    private static Map<String, Object> validateAggregate(Map<String, Object> aggregate, Map<String, Object> scope) {
        if (aggregate.containsKey("error")) {
            return aggregate;
        }
        Map<String, Object> command = child(aggregate, "command");
        if (!COMMAND_TYPE.equals(command.get("commandType")) || !CAPABILITY.equals(command.get("capabilityId"))) {
            return error("COMMAND_NOT_ALLOWED", "Command is outside native reference localization");
        }
        Map<String, Object> transaction = child(aggregate, "transaction");
        Map<String, Object> plan = parse(transaction.get("planInputJson"));
        if (scope == null || SCOPE_FIELDS.stream().anyMatch(key -> text(scope.get(key)).isEmpty()
                || !text(scope.get(key)).equals(text("tenantId".equals(key) ? transaction.get(key) : plan.get(key))))) {
            return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
        }
        // Callers only test for the "error" key; this map marks success.
        return Map.of("ok", true);
    }

    /**
     * Returns an empty map on any failure, which callers treat as invalid input; values must be
     * actual Strings, and identity and typeId must start alphanumeric and be at most 255
     * characters once trimmed.
     */
    static Map<String, Object> normalizedInput(Map<String, Object> data) {
        if (data == null || INPUT_FIELDS.stream().anyMatch(key -> !(data.get(key) instanceof String)
                || text(data.get(key)).isEmpty())
                || !Set.of("status-item", "enumeration").contains(data.get("authorityKind"))
                || !text(data.get("identity")).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,254}")
                || !text(data.get("typeId")).matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,254}")) {
            return Map.of();
        }
        String locale = text(data.get("locale"));
        // Accepted locales include "pt", "pt_BR" and "es_419"; "pt-BR" and "PT" are refused, as is
        // a trimmed translation over 2000 characters.
        if (!locale.matches("[a-z]{2,3}(?:_[A-Z]{2}|_[0-9]{3})?") || text(data.get("translation")).length() > 2000) {
            return Map.of();
        }
        Map<String, Object> input = new LinkedHashMap<>();
        // Values are stored trimmed, so " EnumA " becomes "EnumA".
        INPUT_FIELDS.forEach(key -> input.put(key, text(data.get(key))));
        return input;
    }

    /**
     * Checks run in order: missing source or blank description, protected same-language conflict,
     * then an existing translation with other text; an existing identical translation passes.
     */
    private static Map<String, Object> validateSnapshot(Map<String, Object> input, Map<String, Object> before) {
        if (before.containsKey("error")) {
            return before;
        }
        if (before.isEmpty() || text(before.get("sourceDescription")).isEmpty()) {
            return error("RESOURCE_NOT_FOUND", "The exact native reference identity and description are required");
        }
        if (Boolean.TRUE.equals(before.get("protectedConfigurationConflict"))) {
            return error("REFERENCE_LOCALIZATION_CONFLICT",
                    "A same-language customer translation would be shadowed; existing configuration is preserved");
        }
        if (Boolean.TRUE.equals(before.get("translationPresent"))
                && !text(input.get("translation")).equals(text(before.get("translation")))) {
            return error("REFERENCE_LOCALIZATION_CONFLICT",
                    "Existing native translation is preserved; replacement requires a separately approved command");
        }
        return Map.of("ok", true);
    }

    /**
     * Requires the read-back to show a translation for the requested locale equal to the approved
     * text, a localized description read equal to it, an untrimmed source description equal to the
     * expected one, and a non-blank source and record id.
     */
    private static boolean matchesTarget(Map<String, Object> input, Map<String, Object> after) {
        return !after.containsKey("error") && Boolean.TRUE.equals(after.get("translationPresent"))
                && text(input.get("locale")).equals(text(after.get("locale")))
                && text(input.get("translation")).equals(text(after.get("translation")))
                && text(input.get("translation")).equals(text(after.get("localizedDescription")))
                && raw(input.get("expectedSourceDescription")).equals(raw(after.get("sourceDescription")))
                && !text(after.get("translationSource")).isEmpty()
                && !text(after.get("translationRecordId")).isEmpty();
    }

    /**
     * Administrator checks and writes run as the actor through ApprovedApplicationPrincipalRunner;
     * snapshot reads run in a fresh context with authorization disabled.
     */
    static final class NativeLocalizationGateway implements LocalizationGateway {
        private final ExecutionContextFactory ecf;
        private final ApprovedApplicationPrincipalRunner runner;

        NativeLocalizationGateway(ExecutionContextFactory ecf) {
            this.ecf = ecf;
            this.runner = new ApprovedApplicationPrincipalRunner(ecf);
        }

        @Override
        public boolean isAdministrator(String actor) {
            // Returns false for a missing factory, a blank actor, or any exception from the
            // runner.
            if (ecf == null || text(actor).isEmpty()) {
                return false;
            }
            try {
                return runner.execute(actor, () -> ecf.getExecutionContext().getUser().isInGroup("ADMIN"));
            } catch (Exception denied) {
                return false;
            }
        }

        @Override
        public Map<String, Object> snapshot(Map<String, Object> input) {
            ExecutionContext ec = ecf.getExecutionContext();
            // Authorization is re-enabled only when disableAuthz returned false, leaving the flag
            // as found otherwise; the context is destroyed afterwards either way.
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                return snapshot(ec, input, false);
            } finally {
                if (!disabled) {
                    ec.getArtifactExecution().enableAuthz();
                }
                ec.destroy();
            }
        }

        @Override
        public Map<String, Object> ensure(String actor, Map<String, Object> input) {
            Map<String, Object> outcome = runner.execute(actor, () -> {
                ExecutionContext ec = ecf.getExecutionContext();
                // Group membership is checked again inside the runner, under the actor's own
                // context.
                if (!ec.getUser().isInGroup("ADMIN")) {
                    return denied();
                }
                boolean disabled = ec.getArtifactExecution().disableAuthz();
                try {
                    // Locked read, so the checks and the insert below work on rows held for
                    // update.
                    Map<String, Object> before = snapshot(ec, input, true);
                    Map<String, Object> validation = validateSnapshot(input, before);
                    if (validation.containsKey("error")) {
                        return validation;
                    }
                    if (!raw(input.get("expectedSourceDescription")).equals(raw(before.get("sourceDescription")))) {
                        return error("STALE_OR_MISMATCHED_SCOPE", "Source description changed after preview");
                    }
                    // A row is created only when no translation exists; an identical existing
                    // translation passes validation and nothing is written.
                    if (!Boolean.TRUE.equals(before.get("translationPresent"))) {
                        // A translation seen at preview but gone now is treated as stale rather
                        // than re-created.
                        if (Boolean.TRUE.equals(input.get("expectedTranslationPresent"))) {
                            return error("STALE_OR_MISMATCHED_SCOPE", "Native translation was removed after preview");
                        }
                        EntityValue value = ec.getEntity().makeValue(LOCALIZED_FIELD);
                        value.set("entityName", entityName(input));
                        value.set("fieldName", "description");
                        value.set("pkValue", input.get("identity"));
                        value.set("locale", input.get("locale"));
                        value.set("localized", input.get("translation"));
                        value.create();
                    }
                    return Map.of("ok", true);
                } finally {
                    if (!disabled) {
                        ec.getArtifactExecution().enableAuthz();
                    }
                }
            });
            // On success the read-back is a fresh unlocked snapshot in a new context; a failed
            // outcome is returned unchanged.
            return outcome.containsKey("error") ? outcome : snapshot(input);
        }

        private static Map<String, Object> snapshot(ExecutionContext ec, Map<String, Object> input,
                boolean lock) {
            boolean status = "status-item".equals(input.get("authorityKind"));
            // The identity and typeId go to statusId and statusTypeId for status items, otherwise
            // to enumId and enumTypeId, so an identity under another type counts as not found.
            EntityValue source = ec.getEntity().find(entityName(input)).useCache(false).forUpdate(lock)
                    .condition(status ? "statusId" : "enumId", input.get("identity"))
                    .condition(status ? "statusTypeId" : "enumTypeId", input.get("typeId")).one();
            if (source == null) {
                return error("RESOURCE_NOT_FOUND", "Native reference identity does not belong to the declared type");
            }
            String locale = text(input.get("locale"));
            String base = raw(source.getNoCheckSimple("description"));
            EntityValue localized = null;
            String translationLocale = "";
            String translationSource = "";
            // "pt_BR" gives candidates ["pt_BR", "pt"]; "pt" gives ["pt"] because the set drops
            // the duplicate.
            Set<String> candidates = new LinkedHashSet<>(List.of(locale, locale.split("_")[0]));
            // Entity-field rows are tried for every candidate before message rows, which match on
            // the untrimmed base description; the first hit wins.
            for (String authority : List.of(LOCALIZED_FIELD, "cyrono.basic.LocalizedMessage")) {
                for (String candidate : candidates) {
                    EntityFind find = ec.getEntity().find(authority).useCache(false)
                            .condition("locale", candidate);
                    if (LOCALIZED_FIELD.equals(authority)) {
                        find.condition("entityName", entityName(input))
                        .condition("fieldName", "description")
                        .condition("pkValue", input.get("identity"));
                    } else {
                        find.condition("original", base);
                    }
                    localized = find.one();
                    if (localized != null) {
                        translationLocale = candidate;
                        translationSource = authority;
                        break;
                    }
                }
                if (localized != null) {
                    break;
                }
            }
            String description;
            // "pt_BR" becomes tag "pt-BR"; the description is read while this request locale is in
            // scope, and the value is trimmed.
            try (RequestLocaleScope ignored = new RequestLocaleScope(ec, Locale.forLanguageTag(locale.replace('_', '-')))) {
                description = text(source.getString("description"));
            }
            boolean protectedConflict = false;
            // Runs only when no exact or language match exists: for "pt_BR", a "pt_PT" row with
            // other text sets the flag, while a "ptx" row from the LIKE query is skipped by the
            // check below.
            if (localized == null) {
                String language = locale.split("_")[0];
                for (String authority : List.of(LOCALIZED_FIELD, "cyrono.basic.LocalizedMessage")) {
                    EntityFind find = ec.getEntity().find(authority).useCache(false)
                            .condition("locale", "like", language + "%");
                    if (LOCALIZED_FIELD.equals(authority)) {
                        find.condition("entityName", entityName(input))
                        .condition("fieldName", "description")
                        .condition("pkValue", input.get("identity"));
                    } else {
                        find.condition("original", base);
                    }
                    for (EntityValue existing : find.list()) {
                        String configuredLocale = text(existing.getNoCheckSimple("locale"));
                        if ((configuredLocale.equals(language)
                                || configuredLocale.startsWith(language + "_"))
                                && !text(input.get("translation"))
                                        .equals(text(existing.getNoCheckSimple("localized")))) {
                            protectedConflict = true;
                        }
                    }
                }
            }
            // preview, validateSnapshot and matchesTarget read these keys.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("entityName", entityName(input));
            result.put("identity", input.get("identity"));
            result.put("typeId", input.get("typeId"));
            result.put("locale", locale);
            result.put("sourceDescription", base);
            result.put("translationPresent", localized != null);
            result.put("translation", localized == null ? ""
                    : text(localized.getNoCheckSimple("localized")));
            result.put("localizedDescription", description);
            result.put("translationLocale", translationLocale);
            result.put("translationSource", translationSource);
            // Example id: "cyrono.basic.Enumeration:description:EnumA:pt" for an entity-field
            // match, or "<base description>:pt" for a message match.
            result.put("translationRecordId", localized == null ? ""
                    : LOCALIZED_FIELD.equals(translationSource)
                            ? entityName(input) + ":description:" + input.get("identity")
                                    + ":" + translationLocale
                            : base + ":" + translationLocale);
            result.put("protectedConfigurationConflict", protectedConflict);
            return result;
        }

        private static String entityName(Map<String, Object> input) {
            return "status-item".equals(input.get("authorityKind")) ? "cyrono.basic.StatusItem"
                    : "cyrono.basic.Enumeration";
        }
    }

    private static Map<String, Object> child(Map<String, Object> value, String key) {
        // A missing or non-map value yields an empty map, so lookups on it return null instead of
        // failing.
        return value.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * Null, blank or malformed JSON all yield an empty map.
     */
    private static Map<String, Object> parse(Object value) {
        try {
            return JSON.readValue(text(value), new TypeReference<Map<String, Object>>() { });
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    private static String text(Object value) {
        // Trimmed for identifiers and comparisons; raw keeps whitespace where descriptions must
        // match exactly.
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static String raw(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static Map<String, Object> denied() {
        return error("CAPABILITY_DENIED", "An authorized environment administrator is required");
    }

    private static Map<String, Object> error(String code, String message) {
        // The map is immutable; callers detect failure by the presence of the "error" key.
        return Map.of("error", true, "errorCode", code, "errorMessage", message);
    }
}
