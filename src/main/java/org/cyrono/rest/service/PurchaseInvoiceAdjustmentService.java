/*
 * Plans, posts and verifies two fixed adjustments on one approved purchase invoice, run as a
 * governed command. The preview step checks the caller and the posted approval source. It takes a
 * live snapshot of the invoice, items, vouchers, entries and payment applications, and returns a
 * recipe with a fingerprint. Apply locks the invoice and reruns that preview from the stored
 * recipe. It requires matching fingerprints and an EXECUTING command, posts both adjustments,
 * checks the ledger delta, then writes one correlation row holding a JSON snapshot. Receipt,
 * reconcile and originalInvoiceSource all read that row back and compare it against the live
 * ledger.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/**
 * Reuses the approval service's command flow and replaces its authorization, preview, apply and
 * reconcile hooks with adjustment-specific rules.
 */
public class PurchaseInvoiceAdjustmentService extends PurchaseInvoiceApprovalService {
    /**
     * OPERATION and CAPABILITY must equal the command row's commandType and capabilityId in
     * authorizedCommand, and OPERATION is echoed in every receipt.
     */
    static final String OPERATION = "procurement.adjust-purchase-invoice";
    public static final String CAPABILITY = "procurement.purchase-invoice-adjustment-governed";
    /**
     * Checked in authorizedForAdjustment on top of write access to the fixed organization.
     */
    static final String PERMISSION = "MB_PURCHASE_INVOICE_ADJUST";
    /**
     * Input key holding the original approval command id; it is copied into the recipe and the
     * receipt under the same key.
     */
    static final String SOURCE = "purchaseInvoiceApprovalCommandId";
    /**
     * At most one row per invoiceId is looked up. Its existence is what marks an invoice as
     * already adjusted, and its snapshotJson holds the command id, actor, input and
     * post-adjustment invoice fields.
     */
    private static final String CORRELATION = "magicball.scene.PurchaseInvoiceAdjustmentCorrelation";
    private static final String COMMAND = "magicball.scene.SceneCommand";
    private static final String TRANSACTION = "magicball.scene.SceneTransaction";
    private static final String ITEM = "mantle.account.invoice.InvoiceItem";
    private static final String PAYMENT = "mantle.account.payment.Payment";
    /**
     * Account that each adjustment voucher must credit or debit opposite the adjustment's own
     * account, per the check near the end of validDelta.
     */
    private static final String PAYABLE = "212000000";
    /**
     * The snapshot keys that are fingerprinted, stored in the correlation row and swapped back by
     * originalInvoiceSource; other keys from the live snapshot are ignored there.
     */
    private static final List<String> INVOICE_FIELDS = List.of("invoices", "invoiceItems",
            "invoiceTransactions", "invoiceEntries", "invoicePaymentApplications");
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Amount is kept as text so it can be compared directly with the text of a stored item amount.
     * Side is the debit/credit flag expected on the entry for the adjustment's account.
     */
    private record Adjustment(String type, String label, String amount, String account, String side) {}

    /**
     * Posted in this order by apply and matched by type in validDelta. 23795 + 50 + (-15) = 23830,
     * which is why the before and after totals checked elsewhere differ by 35.
     */
    private static final List<Adjustment> ADJUSTMENTS = List.of(
            new Adjustment("ItemLateCharge", "滞纳金", "50", "517000000", "D"),
            new Adjustment("ItemPromptDiscount", "及时付款折扣", "-15", "864000000", "C"));

    private final ExecutionContextFactory factory;
    /**
     * Runs apply's body as the approved application principal for the acting user.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public PurchaseInvoiceAdjustmentService(ExecutionContextFactory factory) {
        super(factory);
        this.factory = factory;
        runner = new ApprovedApplicationPrincipalRunner(factory);
    }

    /**
     * The write flag is ignored; the adjustment rule is always write-level. The boolean is wrapped
     * in a map because read returns a map.
     */
    @Override
    boolean authorized(String actor, String organizationPartyId, boolean write) {
        return Boolean.TRUE.equals(read(ec -> Map.of("allowed",
                authorizedForAdjustment(ec, actor, Map.of("organizationPartyId", organizationPartyId)))).get("allowed"));
    }

    @Override
    Map<String, Object> preview(String actor, Map<String, Object> input) {
        // Preview is a read-only run of preflight, so it never posts anything.
        return read(ec -> preflight(ec, actor, input));
    }

    /**
     * Either returns a denial or error map, or throws KnownFailure via check, or returns the
     * approved plan. Apply and reconcile call it again with the stored recipe's scope, so its
     * result must be reproducible from unchanged ledger data.
     */
    private Map<String, Object> preflight(ExecutionContext ec, String actor, Map<String, Object> input) {
        if (!authorizedForAdjustment(ec, actor, input)) return CommercialLedgerService.denied();
        // Any error map from the posted-approval lookup is passed back to the caller unchanged.
        Map<String, Object> posted = readPosting(ec, actor,
                CommercialLedgerService.text(input.get(SOURCE)),
                CommercialLedgerService.text(input.get("projectId")),
                CommercialLedgerService.text(input.get("channelId")));
        if (posted.containsKey("error")) return posted;
        // The original approval command and its scene transaction are read uncached. The
        // transaction's tenant must equal the caller's tenantId, which keeps a command from
        // another tenant from being reused.
        EntityValue prior = ec.getEntity().find(COMMAND).condition("sceneCommandId", input.get(SOURCE))
                .useCache(false).one();
        EntityValue tx = ec.getEntity().find(TRANSACTION)
                .condition("sceneTransactionId", prior.get("sceneTransactionId")).useCache(false).one();
        check(tx != null && Objects.equals(tx.get("tenantId"), input.get("tenantId")), "原审批命令不属于当前租户。");
        // shipmentId and orderId come from the original approval's recipe, not from the caller,
        // and live uses them to reload the source data.
        Map<String, Object> originalApproval = object(json(prior.get("commandInputJson")).get("approvedRecipe"));
        String invoiceId = CommercialLedgerService.text(object(posted.get("invoice")).get("invoiceId"));
        // Once a correlation row exists, preview is refused. Results for an already adjusted
        // invoice are only reachable through apply or reconcile, which read that row.
        check(ec.getEntity().find(CORRELATION).condition("invoiceId", invoiceId).useCache(false).one() == null,
                "原发票已调整，请用原调整命令查回结果。");
        // The recipe is the approved content apply will trust. Apply and receipt later read
        // invoiceId, shipmentId, orderId and before from it.
        LinkedHashMap<String, Object> recipe = new LinkedHashMap<>();
        recipe.put("sourceProjectId", input.get("projectId"));
        recipe.put("sourceTenantId", input.get("tenantId"));
        recipe.put("sourceChannelId", input.get("channelId"));
        recipe.put("invoiceId", invoiceId);
        recipe.put("shipmentId", originalApproval.get("shipmentId"));
        recipe.put("orderId", originalApproval.get("orderId"));
        recipe.put(SOURCE, input.get(SOURCE));
        Map<String, Object> before = live(ec, recipe);
        // The source must still be exactly the approved shape: one approved invoice totalling
        // 23795, five items, one voucher, six entries and no payment applications.
        check(originalTotal(before, "23795") && rows(before.get("invoiceItems")).size() == 5
                && rows(before.get("invoiceTransactions")).size() == 1
                && rows(before.get("invoiceEntries")).size() == 6
                && rows(before.get("invoicePaymentApplications")).isEmpty(), "原发票或原过账与预览条件不符。");
        // Storing the snapshot inside the recipe puts it under the fingerprint. A rerun of
        // preflight after any ledger change therefore yields a different fingerprint.
        recipe.put("before", before);
        List<Map<String, String>> planned = ADJUSTMENTS.stream().map(value -> Map.of(
                "type", value.type(), "label", value.label(), "amount", value.amount(),
                "account", value.account(), "side", value.side())).toList();
        // Map.of rejects null values, so a missing project, tenant or channel in the input makes
        // this step throw rather than return a plan.
        return Map.of("sourceProjectId", recipe.get("sourceProjectId"),
                "sourceTenantId", recipe.get("sourceTenantId"), "approvedRecipe", recipe,
                "configurationFingerprint", PurchaseReceiptService.fingerprint(recipe),
                "invoice", posted.get("invoice"), "originalAmount", "23795",
                "targetAmount", "23830", "adjustments", planned, "paymentPerformed", false);
    }

    @Override
    Map<String, Object> apply(String actor, String commandId, Map<String, Object> input) {
        // Everything below runs inside the runner, and the correlation row is only created after
        // every check has passed.
        return runner.execute(actor, () -> {
            ExecutionContext ec = factory.getExecutionContext();
            // The returned flag records whether authorization was already disabled, so the finally
            // block re-enables it only if this call turned it off.
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                if (!authorizedForAdjustment(ec, actor, input)) {
                    throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "需要原组织财务审批权限。");
                }
                Map<String, Object> recipe = object(input.get("approvedRecipe"));
                String invoiceId = CommercialLedgerService.text(recipe.get("invoiceId"));
                // Locking the invoice row for update serializes applies on the same invoice within
                // the transaction, so a second apply sees the first one's correlation row.
                EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice")
                        .condition("invoiceId", invoiceId).useCache(false).forUpdate(true).one();
                check(invoice != null, "原发票不存在。");
                EntityValue existing = ec.getEntity().find(CORRELATION)
                        .condition("invoiceId", invoiceId).useCache(false).one();
                // Replay path: an existing link is answered with a receipt. Receipt throws unless
                // the link was written by this same command id and actor.
                if (existing != null) return receipt(ec, actor, commandId, input,
                        json(existing.get("snapshotJson")));
                // The preflight input is rebuilt from the recipe's stored source ids rather than
                // the caller's, and it recomputes the live before snapshot.
                Map<String, Object> preview = preflight(ec, actor, sourceScope(input, recipe));
                // Three fingerprints must agree: the stored recipe, the value the caller
                // submitted, and a fresh preview. Any ledger drift since approval therefore stops
                // the posting.
                check(!preview.containsKey("error")
                                && PurchaseReceiptService.fingerprint(recipe)
                                .equals(input.get("configurationFingerprint"))
                                && input.get("configurationFingerprint")
                                .equals(preview.get("configurationFingerprint")),
                        "原发票或已批准的预览已变化。");
                // The command must be approved, match this operation and capability, be in
                // EXECUTING state, and belong to this actor's application transaction.
                check(authorizedCommand(ec, actor, commandId, input, List.of("EXECUTING")),
                        "调整命令未获授权执行。");
                // Posting happens at the invoice date; validDelta later requires every new
                // voucher's transactionDate to equal invoiceDate.
                ec.getUser().setEffectiveTime(invoice.getTimestamp("invoiceDate"));
                // These are whole-table counts taken just before posting. The check below requires
                // exactly +2 vouchers, +4 entries and no new payments.
                long paymentCount = ec.getEntity().find(PAYMENT).count();
                long voucherCount = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").count();
                long entryCount = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").count();
                for (Adjustment adjustment : ADJUSTMENTS) {
                    // Amounts are parsed from text, so the discount is passed as -15.
                    adjust(ec, invoiceId, adjustment.type(), adjustment.label(),
                            new BigDecimal(adjustment.amount()));
                }
                Map<String, Object> after = live(ec, recipe);
                Map<String, Object> before = object(recipe.get("before"));
                // Both adjustments must post exactly one voucher with two entries each and no payment.
                check(validDelta(ec, before, after)
                        && paymentCount == ec.getEntity().find(PAYMENT).count()
                        && voucherCount + 2L == ec.getEntity()
                        .find("mantle.ledger.transaction.AcctgTrans").count()
                        && entryCount + 4L == ec.getEntity()
                        .find("mantle.ledger.transaction.AcctgTransEntry").count(),
                        "两项调整未按预览完整过账。");
                // The link snapshot keeps only the five invoice fields of the after state. That is
                // what receipt and originalInvoiceSource later fingerprint against.
                Map<String, Object> link = Map.of("sceneCommandId", commandId, "actor", actor,
                        "input", input, "after", invoiceFields(after));
                ec.getEntity().makeValue(CORRELATION)
                        .setAll(Map.of("invoiceId", invoiceId, "sceneCommandId", commandId,
                                "userId", actor, "snapshotJson", JSON.writeValueAsString(link)))
                        .create();
                return receipt(ec, actor, commandId, input, link);
            } finally {
                if (!disabled) ec.getArtifactExecution().enableAuthz();
            }
        });
    }

    /**
     * Delegates one adjustment to the invoice adjust service; a negative amount posts a
     * discount-style item.
     */
    void adjust(ExecutionContext ec, String invoiceId, String type, String description,
                BigDecimal amount) {
        PurchaseOrderService.call(ec, "mantle.account.InvoiceServices.adjust#Invoice",
                Map.of("invoiceId", invoiceId, "itemTypeEnumId", type,
                        "description", description, "amount", amount));
    }

    @Override
    Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input) {
        // Answers whether a command took effect without changing anything.
        return read(ec -> {
            if (!authorizedForAdjustment(ec, actor, input)) return CommercialLedgerService.denied();
            Map<String, Object> recipe = object(input.get("approvedRecipe"));
            EntityValue link = ec.getEntity().find(CORRELATION)
                    .condition("invoiceId", recipe.get("invoiceId")).useCache(false).one();
            // A link means the adjustment happened; receipt then verifies it belongs to this
            // command and still matches the ledger.
            if (link != null) return receipt(ec, actor, commandId, input, json(link.get("snapshotJson")));
            // With no link, noEffect is reported only if a fresh preview still reproduces the
            // approved fingerprint, meaning the invoice is untouched. Otherwise it throws, because
            // the outcome cannot be confirmed.
            Map<String, Object> current = preflight(ec, actor, sourceScope(input, recipe));
            check(!current.containsKey("error")
                    && Objects.equals(current.get("configurationFingerprint"),
                    input.get("configurationFingerprint")), "无法从原发票确认本命令没有执行。");
            return Map.of("noEffect", true);
        });
    }

    private static Map<String, Object> receipt(ExecutionContext ec, String actor, String commandId,
                                               Map<String, Object> input, Map<String, Object> link) {
        Map<String, Object> recipe = object(input.get("approvedRecipe"));
        Map<String, Object> before = object(recipe.get("before"));
        Map<String, Object> after = live(ec, recipe);
        // The link must name this command and actor, and it must have stored the same input. The
        // live invoice fields must still equal those saved at apply time, and the before-to-after
        // delta must still validate.
        check(commandId.equals(link.get("sceneCommandId")) && actor.equals(link.get("actor"))
                        && PurchaseReceiptService.fingerprint(input)
                        .equals(PurchaseReceiptService.fingerprint(link.get("input")))
                        && PurchaseReceiptService.fingerprint(invoiceFields(after))
                        .equals(PurchaseReceiptService.fingerprint(link.get("after")))
                        && validDelta(ec, before, after),
                "当前账本与本命令的原调整记录不符。");
        // The result starts from the live invoice fields, then adds identifiers and fixed amounts.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(invoiceFields(after));
        result.put("invoiceId", recipe.get("invoiceId"));
        // The non-empty list is guaranteed because validDelta required exactly one invoice.
        result.put("invoice", rows(after.get("invoices")).getFirst());
        result.put("sceneCommandId", commandId);
        result.put("operationId", OPERATION);
        result.put(SOURCE, input.get(SOURCE));
        result.put("originalAmount", "23795");
        result.put("targetAmount", "23830");
        // New transactions and entries are those present after but absent from the stored before
        // snapshot, so exactly 2 and 4 here.
        result.put("adjustmentTransactions", newRows(before, after, "invoiceTransactions"));
        result.put("adjustmentEntries", newRows(before, after, "invoiceEntries"));
        result.put("readBackVerified", true);
        result.put("paymentPerformed", false);
        return result;
    }

    // Projects a verified, adjusted invoice back onto its pre-adjustment invoice fields.
    static Map<String, Object> originalInvoiceSource(ExecutionContext ec, String actor,
                                                     Map<String, Object> actual) {
        // Any mismatch returns the input untouched. Projection only happens for a single approved
        // invoice at 23830 whose correlation row was written by this actor.
        List<Map<String, Object>> invoices = rows(actual.get("invoices"));
        if (invoices.size() != 1 || !originalTotal(actual, "23830")) return actual;
        EntityValue linkRow = ec.getEntity().find(CORRELATION)
                .condition("invoiceId", invoices.getFirst().get("invoiceId")).useCache(false).one();
        if (linkRow == null || !actor.equals(linkRow.get("userId"))) return actual;
        Map<String, Object> link = json(linkRow.get("snapshotJson"));
        Map<String, Object> input = object(link.get("input"));
        Map<String, Object> recipe = object(input.get("approvedRecipe"));
        Map<String, Object> before = object(recipe.get("before"));
        String commandId = CommercialLedgerService.text(link.get("sceneCommandId"));
        // EXECUTING, VERIFIED and RECONCILIATION_REQUIRED are accepted, so projection also works
        // after the command has moved past execution. The stored input, live fields and delta must
        // all still match the link.
        if (!Objects.equals(commandId, linkRow.get("sceneCommandId"))
                || !actor.equals(link.get("actor"))
                || !authorizedCommand(ec, actor, commandId, input,
                List.of("EXECUTING", "VERIFIED", "RECONCILIATION_REQUIRED"))
                || !PurchaseReceiptService.fingerprint(recipe).equals(input.get("configurationFingerprint"))
                || !PurchaseReceiptService.fingerprint(invoiceFields(actual))
                .equals(PurchaseReceiptService.fingerprint(link.get("after")))
                || !validDelta(ec, before, actual)) return actual;
        // All other keys of the live snapshot are kept; only the five invoice keys are replaced by
        // their before values.
        LinkedHashMap<String, Object> projected = new LinkedHashMap<>(actual);
        projected.putAll(invoiceFields(before));
        return projected;
    }

    /**
     * True only if the before and after snapshots differ by exactly the two planned adjustments.
     */
    private static boolean validDelta(ExecutionContext ec, Map<String, Object> before,
                                      Map<String, Object> after) {
        if (!originalTotal(before, "23795") || !originalTotal(after, "23830")) return false;
        Map<String, Object> original = rows(before.get("invoices")).getFirst();
        LinkedHashMap<String, Object> updated =
                new LinkedHashMap<>(rows(after.get("invoices")).getFirst());
        // Copying the old total into the new header means any header change other than the total
        // fails the equality below.
        updated.put("invoiceTotal", original.get("invoiceTotal"));
        if (!original.equals(updated)
                || !Objects.equals(before.get("invoicePaymentApplications"),
                after.get("invoicePaymentApplications"))) return false;
        // Every before row must survive unchanged by map equality, so edits to existing items,
        // vouchers or entries are rejected.
        for (String key : List.of("invoiceItems", "invoiceTransactions", "invoiceEntries")) {
            if (!rows(after.get(key)).containsAll(rows(before.get(key)))) return false;
        }
        List<Map<String, Object>> items = newRows(before, after, "invoiceItems");
        List<Map<String, Object>> vouchers = newRows(before, after, "invoiceTransactions");
        List<Map<String, Object>> entries = newRows(before, after, "invoiceEntries");
        // Exactly two new items, two vouchers and four entries: one voucher with two entries per
        // adjustment.
        if (items.size() != 2 || vouchers.size() != 2 || entries.size() != 4) return false;
        // Each new voucher must be a posted invoice adjustment for the fixed organization, dated
        // on the invoice date.
        for (Map<String, Object> voucher : vouchers) {
            if (!"AttInvoiceAdjust".equals(voucher.get("acctgTransTypeEnumId"))
                    || !"Y".equals(voucher.get("isPosted"))
                    || !"MB74_ORG_RETAIL".equals(voucher.get("organizationPartyId"))
                    || !original.get("invoiceDate").equals(voucher.get("transactionDate"))) return false;
            // The raw voucher row is read to check fields absent from the snapshot: posted date,
            // USD, actual fiscal type, and the invoice's from-party as the other party.
            EntityValue raw = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("acctgTransId", voucher.get("acctgTransId")).useCache(false).one();
            if (raw == null || raw.get("postedDate") == null
                    || !"USD".equals(raw.get("amountUomId"))
                    || !"GLFT_ACTUAL".equals(raw.get("glFiscalTypeEnumId"))
                    || !original.get("fromPartyId").equals(raw.get("otherPartyId"))) return false;
        }
        for (Adjustment adjustment : ADJUSTMENTS) {
            // Exactly one new item per adjustment type, with the planned amount as text and
            // quantity 1.
            List<Map<String, Object>> matching = items.stream().filter(matchItem ->
                    adjustment.type().equals(matchItem.get("itemTypeEnumId"))).toList();
            if (matching.size() != 1
                    || !adjustment.amount().equals(CommercialLedgerService.text(matching.getFirst().get("amount")))
                    || !"1".equals(CommercialLedgerService.text(matching.getFirst().get("quantity")))) return false;
            String itemSeq = CommercialLedgerService.text(matching.getFirst().get("invoiceItemSeqId"));
            EntityValue item = ec.getEntity().find(ITEM)
                    .condition("invoiceId", original.get("invoiceId"))
                    .condition("invoiceItemSeqId", itemSeq).useCache(false).one();
            // The stored item row must be flagged as an adjustment.
            if (item == null || !"Y".equals(item.get("isAdjustment"))) return false;
            // Entries hold unsigned amounts with a debit/credit flag. For the discount, -15
            // becomes "15", which is matched as a credit on its account.
            String amount = new BigDecimal(adjustment.amount()).abs().toPlainString();
            List<Map<String, Object>> itemEntries = entries.stream().filter(entry ->
                    adjustment.account().equals(entry.get("glAccountId"))
                            && adjustment.side().equals(entry.get("debitCreditFlag"))
                            && amount.equals(CommercialLedgerService.text(entry.get("amount")))).toList();
            if (itemEntries.size() != 1) return false;
            Map<String, Object> itemEntry = itemEntries.getFirst();
            EntityValue raw = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                    .condition("acctgTransId", itemEntry.get("acctgTransId"))
                    .condition("acctgTransEntrySeqId", itemEntry.get("acctgTransEntrySeqId"))
                    .useCache(false).one();
            // The matched entry must point back to the very item it posts.
            if (raw == null || !itemSeq.equals(raw.get("invoiceItemSeqId"))) return false;
            // The same voucher must carry the offsetting payable entry on the opposite side.
            if (entries.stream().filter(entry ->
                            itemEntry.get("acctgTransId").equals(entry.get("acctgTransId"))
                                    && PAYABLE.equals(entry.get("glAccountId"))
                                    && !adjustment.side().equals(entry.get("debitCreditFlag"))
                                    && amount.equals(CommercialLedgerService.text(entry.get("amount"))))
                    .count() != 1L) return false;
        }
        return true;
    }

    private static boolean authorizedForAdjustment(ExecutionContext ec, String actor,
                                                   Map<String, Object> input) {
        // Only the fixed organization is accepted. The actor needs write access there plus the
        // adjustment permission.
        return "MB74_ORG_RETAIL".equals(input.get("organizationPartyId"))
                && CommercialLedgerService.authorized(ec, actor, "MB74_ORG_RETAIL", true)
                && SuiteAccountAuthorization.hasPermission(ec, actor, PERMISSION, false);
    }

    private static boolean authorizedCommand(ExecutionContext ec, String actor, String id,
                                             Map<String, Object> input, List<String> states) {
        // Checks the command row for type, capability, a non-empty approval reference, an allowed
        // state, and a stored input whose fingerprint equals the given input.
        EntityValue command = ec.getEntity().find(COMMAND).condition("sceneCommandId", id)
                .useCache(false).one();
        if (command == null || !OPERATION.equals(command.get("commandType"))
                || !CAPABILITY.equals(command.get("capabilityId"))
                || CommercialLedgerService.text(command.get("approvalRef")).isEmpty()
                || !states.contains(CommercialLedgerService.text(command.get("commandState")))
                || !PurchaseReceiptService.fingerprint(input).equals(PurchaseReceiptService
                .fingerprint(json(command.get("commandInputJson"))))) return false;
        EntityValue transaction = ec.getEntity().find(TRANSACTION)
                .condition("sceneTransactionId", command.get("sceneTransactionId"))
                .useCache(false).one();
        // The scene transaction must be run by this actor as principal under the fixed application
        // id.
        if (transaction == null || !actor.equals(transaction.get("applicationPrincipalId"))
                || !"magicball-business-suite".equals(transaction.get("applicationId"))) return false;
        Map<String, Object> plan = json(transaction.get("planInputJson"));
        Map<String, Object> recipe = object(input.get("approvedRecipe"));
        // The recipe's tenant, project and channel must match the transaction and its plan, tying
        // the approved recipe to the command's scope.
        return Objects.equals(recipe.get("sourceTenantId"), transaction.get("tenantId"))
                && Objects.equals(recipe.get("sourceProjectId"), plan.get("projectId"))
                && Objects.equals(recipe.get("sourceChannelId"), plan.get("channelId"));
    }

    private static Map<String, Object> sourceScope(Map<String, Object> input,
                                                   Map<String, Object> recipe) {
        // Builds preflight input from the recipe's approved source ids. Map.of throws here if any
        // of them is null.
        return Map.of("organizationPartyId", input.get("organizationPartyId"),
                SOURCE, input.get(SOURCE), "projectId", recipe.get("sourceProjectId"),
                "channelId", recipe.get("sourceChannelId"),
                "tenantId", recipe.get("sourceTenantId"));
    }

    /**
     * True only for one invoice with InvoiceApproved status and the expected total text.
     */
    private static boolean originalTotal(Map<String, Object> source, String expected) {
        List<Map<String, Object>> invoices = rows(source.get("invoices"));
        return invoices.size() == 1
                && "InvoiceApproved".equals(invoices.getFirst().get("statusId"))
                && expected.equals(CommercialLedgerService.text(invoices.getFirst().get("invoiceTotal")));
    }

    private static Map<String, Object> live(ExecutionContext ec, Map<String, Object> recipe) {
        // Reloads the live source from the shipment and order stored in the recipe.
        return PurchaseReceiptService.nativeSource(ec,
                CommercialLedgerService.text(recipe.get("shipmentId")),
                CommercialLedgerService.text(recipe.get("orderId")));
    }

    /**
     * Keys missing from the source are stored as null, keeping the five-key shape for
     * fingerprinting.
     */
    private static Map<String, Object> invoiceFields(Map<String, Object> source) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        INVOICE_FIELDS.forEach(key -> result.put(key, source.get(key)));
        return result;
    }

    private static List<Map<String, Object>> newRows(Map<String, Object> before,
                                                     Map<String, Object> after, String key) {
        // Rows are compared with equals, so a row equal to any before row is never counted as new.
        return rows(after.get(key)).stream().filter(row -> !rows(before.get(key)).contains(row)).toList();
    }

    /**
     * Any parse failure yields an empty map, so callers' later checks fail instead of surfacing a
     * parse error.
     */
    private static Map<String, Object> json(Object value) {
        try {
            return JSON.readValue(CommercialLedgerService.text(value), new TypeReference<>() {});
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    private static Map<String, Object> object(Object value) {
        // Non-map values become an empty map, which later lookups treat as missing data.
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    private static List<Map<String, Object>> rows(Object value) {
        // Non-list values become an empty list. Element types are not checked.
        return value instanceof List ? (List<Map<String, Object>>) value : List.of();
    }

    private static void check(boolean condition, String message) {
        // Every failed check is reported under one failure code with the given message.
        if (!condition) {
            throw new CommercialLedgerService.KnownFailure("PURCHASE_INVOICE_ADJUSTMENT_SOURCE_MISMATCH", message);
        }
    }
}
