/*
 * Governs native purchase-invoice approval, or, in adjustment mode, adjustment, as a single Scene
 * command that moves through preview, explicit approval, execution and read-back reconciliation.
 * preview validates the request, asks the gateway for a native preview, and creates or reuses a
 * Scene transaction with one proposed command. approveAndExecute records a workflow approval,
 * binds it to that command and calls execute. execute dispatches the native posting and records
 * the result from the gateway's read-back. reconcile and recover handle postings whose outcome or
 * receipt is uncertain. Every public step after preview first re-reads the command aggregate and
 * runs validate, which checks operation, capability, scope and actor.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContextFactory;
import org.slf4j.LoggerFactory;

/** Wraps native purchase-invoice approval with Scene authorization, command state, and read-back reconciliation. */
public class GovernedPurchaseInvoiceApprovalService {
  /** Stable Scene operation identifier. */ public static final String COMMAND_TYPE = "procurement.approve-purchase-invoice";
  /** Stable Scene financial adjustment operation identifier. */ public static final String ADJUSTMENT = "procurement.adjust-purchase-invoice";
  /**
   * The second element of each input list is the source command id that normalize checks against a
   * fixed pattern, so the order of these entries matters.
   */
  private static final List<String> APPROVAL_INPUTS = List.of("organizationPartyId", "purchaseReceiptCommandId");
  private static final List<String> ADJUSTMENT_INPUTS = List.of("organizationPartyId", "purchaseInvoiceApprovalCommandId");
  /**
   * Set once in the constructor from the gateway's runtime type, and used for the command type,
   * capability and required inputs on every call.
   */
  private final String operation;
  private final String capability;
  private final List<String> inputs;
  /**
   * preview requires all four keys to be non-blank and copies them into the plan; validate later
   * compares the caller's scope against them.
   */
  private static final List<String> SCOPE = List.of("tenantId", "projectId", "channelId", "revisionId");
  /**
   * Floating-point JSON numbers are read as BigDecimal, so amounts in stored plans and receipts
   * keep their exact decimal digits.
   */
  private static final ObjectMapper JSON = new ObjectMapper()
      .configure(com.fasterxml.jackson.databind.DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
  private final SceneTransactionService transactions;
  private final WorkflowApprovalService workflows;
  private final PurchaseInvoiceApprovalService gateway;

  /** Creates a governed wrapper from the Cyrono execution context. */
  public GovernedPurchaseInvoiceApprovalService(ExecutionContextFactory ecf, SceneTransactionService transactions,
      WorkflowApprovalService workflows) {
    // The gateway built here is a plain approval service, so this constructor yields approval
    // mode, never adjustment mode.
    this(transactions, workflows, new PurchaseInvoiceApprovalService(ecf));
  }

  GovernedPurchaseInvoiceApprovalService(SceneTransactionService transactions, WorkflowApprovalService workflows,
      PurchaseInvoiceApprovalService gateway) {
    this.transactions = transactions; this.workflows = workflows; this.gateway = gateway;
    // Adjustment mode is chosen only when the gateway is the adjustment subclass, as built by the
    // adjustment factory below.
    boolean adjustment = gateway instanceof PurchaseInvoiceAdjustmentService;
    operation = adjustment ? ADJUSTMENT : COMMAND_TYPE;
    capability = adjustment ? "procurement.purchase-invoice-adjustment-governed" : "procurement.purchase-invoice-approval-governed";
    inputs = adjustment ? ADJUSTMENT_INPUTS : APPROVAL_INPUTS;
  }

  /** Creates the financial-adjustment presentation over the same Scene protocol. */
  public static GovernedPurchaseInvoiceApprovalService adjustment(ExecutionContextFactory ecf,
      SceneTransactionService transactions, WorkflowApprovalService workflows) {
    return new GovernedPurchaseInvoiceApprovalService(transactions, workflows, new PurchaseInvoiceAdjustmentService(ecf));
  }

  String operation() { return operation; }

  /** Previews the native posting and proposes it as one Scene command. */
  public Map<String, Object> preview(Map<String, Object> data, String actor) {
    // normalize returns an empty map when any required input is missing, blank, not a String, or
    // fails its fixed checks; the condition below turns that into an input error.
    Map<String, Object> input = normalize(data, inputs);
    Set<String> allowed = new HashSet<>(inputs); allowed.addAll(SCOPE); allowed.add("idempotencyKey");
    // Unknown keys are rejected. Each scope key must be non-blank, the idempotency key must be 1
    // to 200 characters long, and the actor must be non-blank.
    if (input.isEmpty() || data.keySet().stream().anyMatch(k -> !allowed.contains(k)) || SCOPE.stream().anyMatch(k -> text(data.get(k)).isEmpty())
        || text(data.get("idempotencyKey")).isEmpty() || text(data.get("idempotencyKey")).length() > 200 || text(actor).isEmpty())
      return error("COMMAND_INPUT_INVALID", "Original source command and project scope are required");
    // Adjustment previews receive the raw request, while approval previews receive only the
    // normalized two-key input.
    Map<String, Object> before = gateway.preview(actor, ADJUSTMENT.equals(operation) ? data : input);
    if (before.containsKey("error")) return before;
    // The gateway reports the source's own project and tenant, and a mismatch with the request
    // scope stops the preview before any Scene state is written.
    if (!text(data.get("projectId")).equals(text(before.get("sourceProjectId")))
        || !text(data.get("tenantId")).equals(text(before.get("sourceTenantId"))))
      return error("STALE_OR_MISMATCHED_SCOPE", "Original receipt must belong to the current project and tenant");
    // When the gateway returns its own normalizedInput, that map replaces the locally normalized
    // one and is the one stored and compared.
    if (!child(before, "normalizedInput").isEmpty()) input = child(before, "normalizedInput");
    Map<String, Object> commandInput = new LinkedHashMap<>(input);
    commandInput.put("configurationFingerprint", before.get("configurationFingerprint"));
    commandInput.put("approvedRecipe", before.get("approvedRecipe"));
    String key = text(data.get("idempotencyKey"));
    // This maps the key's hash into the range 1 to Integer.MAX_VALUE - 1, so the decision version
    // is never zero or negative. For example, hash 0 gives 1 and hash -5 gives 2147483642.
    int decision = Math.floorMod(key.hashCode(), Integer.MAX_VALUE - 1) + 1;
    String chain = data.get("projectId") + ":" + data.get("channelId");
    String scene = (ADJUSTMENT.equals(operation) ? "purchase-invoice-adjustment:" : "purchase-invoice-approval:") + data.get("revisionId");
    // Identity is the fixed application id, tenant, chain (project:channel), scene (mode prefix
    // plus revision) and the decision version derived from the key.
    Map<String, Object> prior = transactions.getTransactionByIdentity("magicball-business-suite", text(data.get("tenantId")),
        chain, scene, decision, actor);
    // An existing transaction with this identity may be reused only if its stored plan has the
    // same operation, key, inputs and scope. Only RESOURCE_NOT_FOUND counts as "no prior
    // transaction"; any other lookup error is returned as is.
    if (!prior.containsKey("error")) {
      Map<String, Object> old = parse(prior.get("planInputJson")); Map<String, Object> normalized = input;
      if (!operation.equals(old.get("operationId")) || !key.equals(old.get("idempotencyKey"))
          || inputs.stream().anyMatch(k -> !normalized.get(k).equals(old.get(k)))
          || SCOPE.stream().anyMatch(k -> !text(data.get(k)).equals(text(old.get(k)))))
        return error("IDEMPOTENCY_CONFLICT", "This key belongs to another approved purchase invoice input");
      // Same key and inputs but a different configuration fingerprint means the native source
      // changed since the first preview, so reuse is refused.
      if (!text(before.get("configurationFingerprint")).equals(old.get("configurationFingerprint")))
        return error("STALE_OR_MISMATCHED_SCOPE", "Purchase invoice source changed after the first preview");
    } else if (!"RESOURCE_NOT_FOUND".equals(prior.get("errorCode"))) return prior;
    // The plan carries the command input plus scope, operation and key; validate later reads
    // operationId and the non-tenant scope keys from this stored plan.
    Map<String, Object> plan = new LinkedHashMap<>(commandInput); SCOPE.forEach(k -> plan.put(k, text(data.get(k))));
    plan.put("operationId", operation); plan.put("idempotencyKey", key);
    Map<String, Object> created = transactions.createOrReuse(Map.of("applicationId", "magicball-business-suite", "tenantId", data.get("tenantId"),
      "chainId", chain, "sceneId", scene, "decisionVersion", decision, "planInput", plan,
      "applicationPrincipalId", actor, "actorPrincipalId", actor, "causationRef", "project-revision:" + data.get("revisionId")));
    if (created.containsKey("error")) return created;
    // The single command always uses sequence 1, so a repeated preview with the same key proposes
    // the same command, and the reply's reused flag reports that.
    Map<String, Object> proposed = transactions.proposeCommand(text(created.get("sceneTransactionId")), Map.of("commandSeq", 1,
      "commandType", operation, "capabilityId", capability, "idempotencyKey", key, "commandInput", commandInput));
    if (proposed.containsKey("error")) return proposed;
    Map<String, Object> result = new LinkedHashMap<>(before); result.put("status", "validated-preview"); result.put("operationId", operation);
    result.put("sceneTransactionId", created.get("sceneTransactionId")); result.put("sceneCommandId", proposed.get("sceneCommandId"));
    result.put("planHash", created.get("planHash")); result.put("commandInput", commandInput);
    result.put("approvalRequired", true); result.put("compensationSupported", false); result.put("executionReadiness", "approval-required");
    result.put("reused", Boolean.TRUE.equals(proposed.get("reused"))); result.put("commandState", proposed.get("commandState"));
    Object updated = proposed.get("updatedAt");
    // reconciliationEligibleAt is updatedAt plus 300 seconds, the same window reconcile waits
    // before it takes over an EXECUTING command. For example, updated at 10:00:00 gives eligible
    // at 10:05:00.
    if (updated instanceof Date stamp) { result.put("updatedAt", stamp.toInstant().toString()); if ("EXECUTING".equals(proposed.get("commandState"))) result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString()); }
    Map<String, Object> receipt = parse(proposed.get("receiptJson")); if (!receipt.isEmpty()) result.put("receipt", receipt);
    return result;
  }

  /** Binds approval to the exact command before native posting begins. */
  public Map<String, Object> approveAndExecute(String id, String actor, Map<String, Object> scope) {
    // A command already VERIFIED is returned unchanged, so repeating approval never posts twice.
    Map<String, Object> aggregate = transactions.getCommandAggregate(id); Map<String, Object> valid = validate(aggregate, actor, scope);
    if (valid.containsKey("error")) return valid; Map<String, Object> command = child(aggregate, "command");
    if ("VERIFIED".equals(command.get("commandState"))) return command;
    if (workflows == null) return error("APPROVAL_RUNTIME_UNAVAILABLE", "Explicit Scene Command approval is unavailable");
    Map<String, Object> approvalInput = new LinkedHashMap<>(); Map<String, Object> tx = child(aggregate, "transaction");
    // The approval is tied to the transaction's identity and plan hash, so it cannot be reused for
    // a different plan.
    for (String key : List.of("tenantId", "applicationPrincipalId", "chainId", "sceneId", "decisionVersion", "planHash")) approvalInput.put(key, tx.get(key));
    Map<String, Object> approval = workflows.recordExplicitGovernedActionApproval(id, actor, approvalInput);
    if (approval.containsKey("error")) return approval;
    // The workflow approval instance must be bound to the command before execute, because
    // execute's beginExecution runs against the bound command.
    Map<String, Object> bound = transactions.authorizeAndBindApproval(id, text(approval.get("instanceId")), actor);
    if (bound.containsKey("error")) return bound;
    return execute(id, actor, scope);
  }

  /** Returns one pre-dispatch recovery handle and reconciles a verified prior dispatch without mutating it. */
  public Map<String, Object> recover(String id, String actor, Map<String, Object> scope) {
    // Reads state and the native source only: no Scene transition is made and nothing is posted.
    Map<String, Object> aggregate = transactions.getCommandAggregate(id); Map<String, Object> valid = validate(aggregate, actor, scope);
    if (valid.containsKey("error")) return valid;
    Map<String, Object> command = child(aggregate, "command"); Map<String, Object> tx = child(aggregate, "transaction");
    Map<String, Object> result = new LinkedHashMap<>(); result.put("status", "recovered"); result.put("operationId", operation);
    for (String key : List.of("sceneCommandId", "sceneTransactionId", "commandState", "idempotencyKey", "approvalRef",
        "nativeApplicationId", "nativeRecordType", "nativeRecordId", "receiptJson", "lastErrorCode", "lastErrorMessage")) result.put(key, command.get(key));
    result.put("commandInput", parse(command.get("commandInputJson"))); result.put("receipt", parse(command.get("receiptJson")));
    boolean verified = "VERIFIED".equals(command.get("commandState"));
    // For a verified command, the native source is read again. The stored receipt is kept as
    // historicalReceipt, and receipt and receiptJson are replaced with the fresh read-back, which
    // must still report readBackVerified.
    if (verified) {
      Map<String, Object> current = gateway.reconcile(actor, id, parse(command.get("commandInputJson")));
      if (current.containsKey("error")) return current;
      if (!Boolean.TRUE.equals(current.get("readBackVerified")))
        return error("PURCHASE_INVOICE_APPROVAL_SOURCE_MISMATCH", "Verified dispatch no longer has its native source correlation");
      result.put("historicalReceipt", parse(command.get("receiptJson"))); result.put("receipt", current);
      result.put("receiptJson", writeJson(current));
    }
    result.put("planHash", tx.get("planHash")); result.put("readOnly", true); result.put("commercialMutationPerformed", false);
    result.put("businessReadBackPerformed", verified);
    Object updated = command.get("updatedAt"); if (updated instanceof Date stamp) { result.put("updatedAt", stamp.toInstant().toString()); if ("EXECUTING".equals(command.get("commandState"))) result.put("reconciliationEligibleAt", stamp.toInstant().plusSeconds(300).toString()); }
    return result;
  }

  /** Dispatches native posting and settles only fresh native read-back. */
  public Map<String, Object> execute(String id, String actor, Map<String, Object> scope) {
    // execute re-runs validation itself, so callers reaching it directly get the same operation,
    // scope and actor checks as approveAndExecute.
    Map<String, Object> aggregate = transactions.getCommandAggregate(id); Map<String, Object> valid = validate(aggregate, actor, scope);
    if (valid.containsKey("error")) return valid; Map<String, Object> command = child(aggregate, "command");
    if ("VERIFIED".equals(command.get("commandState"))) return command;
    // beginExecution moves the command into execution before any native call. The input used is
    // the persisted command input it returns, not the caller's request.
    Map<String, Object> started = transactions.beginExecution(id, actor); if (started.containsKey("error")) return started;
    Map<String, Object> input = parse(started.get("commandInputJson"));
    if (normalize(input, inputs).isEmpty() || text(input.get("configurationFingerprint")).isEmpty())
      return transactions.recordFailure(id, "COMMAND_INPUT_INVALID", "Persisted purchase invoice approval preview is incomplete");
    Map<String, Object> receipt;
    // A known ledger failure means the gateway reports a definite failure, so it is recorded as a
    // plain failure. Any other exception leaves the native outcome unknown, so the command is
    // marked for reconciliation instead.
    try { receipt = gateway.apply(actor, id, input); }
    catch (CommercialLedgerService.KnownFailure failure) { return transactions.recordFailure(id, failure.code, failure.getMessage()); }
    catch (Exception unknown) {
      LoggerFactory.getLogger(getClass()).error("Native purchase invoice approval outcome is uncertain for command {}", id, unknown);
      return transactions.recordReconciliationRequired(id, "LEDGER_OUTCOME_UNCERTAIN",
          "Native purchase invoice approval outcome requires source reconciliation");
    }
    // At this point the native posting has returned. If recording the receipt fails or throws, the
    // receipt is still attached to a reconciliation-required record rather than reported as a
    // failure.
    try {
      Map<String, Object> recorded = verified(id, receipt);
      if (!recorded.containsKey("error")) return recorded;
      return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
          "Native posting committed; durable command receipt requires reconciliation", receipt);
    } catch (Exception uncertain) {
      return transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
          "Native posting committed; durable command receipt requires reconciliation", receipt);
    }
  }

  /** Marks an uncertain post as pending until a later native read-back proves posting or no effect. */
  public Map<String, Object> reconcile(String id, String actor, Map<String, Object> scope) {
    Map<String, Object> aggregate = transactions.getCommandAggregate(id); Map<String, Object> valid = validate(aggregate, actor, scope);
    if (valid.containsKey("error")) return valid;
    // An EXECUTING command whose updatedAt is missing or less than 300 seconds old is treated as
    // still running. An older one is first moved to reconciliation-required, because
    // beginReconciliation starts from that state.
    if ("EXECUTING".equals(child(aggregate, "command").get("commandState"))) {
      Object updated = child(aggregate, "command").get("updatedAt");
      if (!(updated instanceof Date date) || date.toInstant().isAfter(Instant.now().minusSeconds(300)))
        return error("INVALID_COMMAND_STATE", "An active native posting must finish before source reconciliation");
      Map<String, Object> recovered = transactions.recordReconciliationRequired(id, "LEDGER_RECEIPT_PENDING",
          "Recovering a native posting whose durable receipt is pending");
      if (recovered.containsKey("error")) return recovered;
    }
    Map<String, Object> started = transactions.beginReconciliation(id); if (started.containsKey("error")) return started;
    try {
      // The gateway's read-back decides the outcome. An error keeps the command pending with the
      // gateway's code, noEffect returns it to approved so it can be executed again, and anything
      // else goes through verified.
      Map<String, Object> receipt = gateway.reconcile(actor, id, parse(child(aggregate, "command").get("commandInputJson")));
      if (receipt.containsKey("error")) return transactions.recordReconciliationRequired(id, text(receipt.get("errorCode")), text(receipt.get("errorMessage")));
      if (Boolean.TRUE.equals(receipt.get("noEffect"))) return transactions.resetApprovedAfterNoEffect(id);
      return verified(id, receipt);
    } catch (Exception unavailable) {
      return transactions.recordReconciliationRequired(id, "LEDGER_RECONCILIATION_UNAVAILABLE", "Posted purchase invoice approval cannot yet be verified from authoritative records");
    }
  }

  /**
   * A receipt is recorded as verified only when read-back is confirmed and an invoice id is
   * present; the invoice id becomes the native record id under the fixed invoice record type.
   */
  private Map<String, Object> verified(String id, Map<String, Object> receipt) {
    if (Boolean.TRUE.equals(receipt.get("readBackVerified")) && !text(receipt.get("invoiceId")).isEmpty())
      return transactions.recordVerifiedReceipt(id, "magicball-business-suite", "mantle.account.invoice.Invoice",
          text(receipt.get("invoiceId")), receipt);
    return transactions.recordReconciliationRequired(id, "LEDGER_READ_BACK_MISMATCH", "Native receipt is incomplete", receipt);
  }

  /**
   * Returns the aggregate's own error, a denial or error map, or {"ok": true}; callers test only
   * for the error key.
   */
  private Map<String, Object> validate(Map<String, Object> aggregate, String actor, Map<String, Object> scope) {
    if (aggregate.containsKey("error")) return aggregate;
    Map<String, Object> command = child(aggregate, "command"); Map<String, Object> tx = child(aggregate, "transaction");
    Map<String, Object> plan = parse(tx.get("planInputJson"));
    if (!operation.equals(command.get("commandType")) || !capability.equals(command.get("capabilityId"))
        || !operation.equals(plan.get("operationId")) || !"magicball-business-suite".equals(tx.get("applicationId")))
      return error("COMMAND_NOT_ALLOWED", "Command is outside purchase invoice approval");
    // A null scope skips the scope check. Otherwise each scope key must be non-blank and equal the
    // stored value: tenantId is compared with the transaction, the other keys with the plan.
    if (scope != null && SCOPE.stream().anyMatch(k -> text(scope.get(k)).isEmpty()
        || !text(scope.get(k)).equals(text("tenantId".equals(k) ? tx.get(k) : plan.get(k)))))
      return error("STALE_OR_MISMATCHED_SCOPE", "Command does not belong to the current project revision");
    Map<String, Object> input = parse(command.get("commandInputJson"));
    // Only the transaction's application principal may act, and the gateway must also authorize
    // that actor for the organization in the stored command input.
    if (!text(actor).equals(text(tx.get("applicationPrincipalId"))) || !gateway.authorized(actor, text(input.get("organizationPartyId")), true))
      return CommercialLedgerService.denied();
    return Map.of("ok", true);
  }

  /**
   * Always normalizes against the approval input keys, whatever this instance's mode.
   */
  static Map<String, Object> normalizedInput(Map<String, Object> data) { return normalize(data, APPROVAL_INPUTS); }

  /**
   * Reads inputs.get(1) as the source command id, so each input list must list organizationPartyId
   * first and the id second.
   */
  private static Map<String, Object> normalize(Map<String, Object> data, List<String> inputs) {
    if (data == null || inputs.stream().anyMatch(k -> !(data.get(k) instanceof String) || text(data.get(k)).isEmpty())) return Map.of();
    // Only one organization id is accepted. The source id must be "mbsc" followed by exactly 24
    // lowercase hex digits, 28 characters in all; uppercase or extra characters yield an empty
    // map.
    if (!"MB74_ORG_RETAIL".equals(data.get("organizationPartyId")) || !text(data.get(inputs.get(1))).matches("mbsc[a-f0-9]{24}")) return Map.of();
    return Map.of("organizationPartyId", "MB74_ORG_RETAIL", inputs.get(1), text(data.get(inputs.get(1))));
  }

  /**
   * Any non-Map value, including a missing key, yields an empty map, so callers read absent fields
   * as null instead of failing.
   */
  private static Map<String, Object> child(Map<String, Object> value, String key) {
    return value.get(key) instanceof Map ? (Map<String, Object>) value.get(key) : Map.of();
  }

  /**
   * Blank input and malformed JSON both yield an empty map, so a corrupt stored plan fails later
   * comparisons instead of throwing.
   */
  private static Map<String, Object> parse(Object raw) {
    try { return text(raw).isEmpty() ? Map.of() : JSON.readValue(text(raw), new TypeReference<Map<String, Object>>() {}); }
    catch (Exception invalid) { return Map.of(); }
  }

  /**
   * Serialization errors are rethrown unchecked; recover calls this only after a successful
   * read-back.
   */
  private static String writeJson(Object value) {
    try { return JSON.writeValueAsString(value); }
    catch (Exception failure) { throw new IllegalStateException(failure); }
  }

  private static String text(Object value) { return CommercialLedgerService.text(value); }
  private static Map<String, Object> error(String code, String message) { return CommercialLedgerService.error(code, message); }
}
