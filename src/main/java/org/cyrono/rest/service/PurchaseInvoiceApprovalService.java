/*
 * Approves one purchase invoice tied to a verified goods-receipt command, moving its status from
 * InvoiceIncoming to InvoiceApproved and then proving the ledger posting that results. preview
 * runs preflight read-only to build an approved recipe and its fingerprint. apply re-runs
 * preflight inside the approved-principal runner, checks the caller's recipe and fingerprint
 * against it, approves the invoice, checks row-count deltas and the six expected entries, and then
 * writes a correlation row holding a JSON snapshot. That row, keyed by invoiceId, is the shared
 * state: a repeated apply, reconcile, readPosting and normalizeContinuation all replay from it
 * instead of approving again. Mismatches throw KnownFailure through require, and read turns those
 * into error maps.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/** Native Mantle AttPurchaseInvoice approval adapter for scene 17. */
public class PurchaseInvoiceApprovalService {
    /**
     * Checked in activeCommand against the command's capabilityId.
     */
    public static final String CAPABILITY = "procurement.purchase-invoice-approval-governed";
    /**
     * Permission that allowed requires, on top of ledger write authorization.
     */
    public static final String PERMISSION = "INVOICE_APPROVE";
    public static final String HEADER = "mantle.account.invoice.Invoice";
    /**
     * Correlation entity with at most one row looked up per invoiceId, holding sceneCommandId,
     * userId and the snapshotJson written by apply.
     */
    static final String LINK = "magicball.scene.PurchaseInvoiceApprovalCorrelation";
    private static final String COMMAND = "magicball.scene.SceneCommand";
    private static final String TRANSACTION = "magicball.scene.SceneTransaction";
    private static final String PAYMENT = "mantle.account.payment.Payment";
    private static final String SOURCE = "purchaseReceiptCommandId";
    private static final String BEFORE = "InvoiceIncoming";
    private static final String AFTER = "InvoiceApproved";
    /**
     * The only three source keys that approval may change; approvalFields copies them and
     * withApprovalFields overlays them, so every other key of a source must stay identical.
     */
    private static final List<String> BOOK_FIELDS = List.of("invoices", "invoiceTransactions", "invoiceEntries");
    /**
     * Entries as "flag:glAccountId:amount" in sorted string order, matching the sort in
     * validDelta. The one credit balances the debits: 10000 + 10000 + 3200 + 450 + 145 = 23795,
     * the same total preflight requires on the invoice.
     */
    private static final List<String> EXPECTED_ENTRIES = List.of(
        "C:212000000:23795",
        "D:139100000:10000",
        "D:139100000:10000",
        "D:149300000:3200",
        "D:149300000:450",
        "D:519100000:145");
    /**
     * Decimals read back from snapshot JSON become BigDecimal instead of double, so amounts keep
     * their exact digits.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
        .configure(com.fasterxml.jackson.databind.DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    private final ExecutionContextFactory ecf;
    private final PurchaseReceiptService receipts;
    private final ApprovedApplicationPrincipalRunner runner;

    /**
     * The receipt service and the runner are built from the same factory this service uses.
     */
    public PurchaseInvoiceApprovalService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
        receipts = new PurchaseReceiptService(ecf);
        runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    /**
     * A KnownFailure inside read yields an error map with no "allowed" key, and
     * Boolean.TRUE.equals then gives false.
     */
    boolean authorized(String actor, String org, boolean write) {
        return Boolean.TRUE.equals(read(ec -> Map.of(
            "allowed", allowed(ec, actor, org))).get("allowed"));
    }

    /**
     * Short-circuits on the organization first; only MB74_ORG_RETAIL passes, and the ledger check
     * is made with its write flag set.
     */
    private static boolean allowed(ExecutionContext ec, String actor, String org) {
        return "MB74_ORG_RETAIL".equals(org)
            && CommercialLedgerService.authorized(ec, actor, org, true)
            && SuiteAccountAuthorization.hasPermission(ec, actor, PERMISSION, false);
    }

    /**
     * Read-only; the returned recipe and fingerprint are what apply expects back in its input.
     */
    Map<String, Object> preview(String actor, Map<String, Object> input) {
        return read(ec -> preflight(ec, actor, input));
    }

    /**
     * Returns a denied map for authorization or ownership failures, but throws through require for
     * source mismatches.
     */
    private Map<String, Object> preflight(ExecutionContext ec, String actor, Map<String, Object> input) {
        if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))) {
            return CommercialLedgerService.denied();
        }
        String receiptId = CommercialLedgerService.text(input.get(SOURCE));
        // The source must be a receive-purchase-shipment command in state VERIFIED;
        // useCache(false) reads the current row.
        EntityValue command = ec.getEntity().find(COMMAND).condition("sceneCommandId", receiptId).useCache(false).one();
        require(command != null
            && "procurement.receive-purchase-shipment".equals(command.get("commandType"))
            && "VERIFIED".equals(command.get("commandState")), "请使用已核验的场景11收货命令凭证。");
        EntityValue tx = ec.getEntity().find(TRANSACTION)
            .condition("sceneTransactionId", command.get("sceneTransactionId")).useCache(false).one();
        // Only the principal that owns the receipt's scene transaction may approve its invoice.
        if (tx == null || !actor.equals(tx.get("applicationPrincipalId"))) {
            return CommercialLedgerService.denied();
        }
        Map<String, Object> before = receipts.readNativeSource(ec, actor, receiptId);
        // Errors from the receipt read pass through unchanged.
        if (before.containsKey("error")) {
            return before;
        }
        Map<String, Object> invoice = soleInvoice(before);
        String invoiceId = CommercialLedgerService.text(invoice.get("invoiceId"));
        // Still incoming, no transactions, entries or payment applications, and no correlation
        // row; otherwise the invoice was already handled and the caller is told to use the
        // original approval command.
        require(BEFORE.equals(invoice.get("statusId"))
            && absentPosting(before)
            && ec.getEntity().find(LINK).condition("invoiceId", invoiceId).useCache(false).one() == null,
            "这张发票已处理，请用原审批命令恢复核验结果。");
        // Fixed scene identity: a sales-type invoice from MB74_SUPPLIER to MB74_ORG_RETAIL in USD,
        // total compared as the string "23795", with exactly five items.
        require("InvoiceSales".equals(invoice.get("invoiceTypeEnumId"))
            && "MB74_ORG_RETAIL".equals(invoice.get("toPartyId"))
            && "MB74_SUPPLIER".equals(invoice.get("fromPartyId"))
            && "USD".equals(invoice.get("currencyUomId"))
            && "23795".equals(invoice.get("invoiceTotal"))
            && maps(before.get("invoiceItems")).size() == 5, "原发票的身份或金额与场景不符。");
        // Later calls read back every key: live uses shipmentId and orderId, activeCommand
        // compares sourceTenantId and sourceProjectId, and validDelta and receipt compare against
        // the before snapshot.
        Map<String, Object> recipe = Map.of(
            "sourceProjectId", CommercialLedgerService.text(parse(tx.get("planInputJson")).get("projectId")),
            "sourceTenantId", CommercialLedgerService.text(tx.get("tenantId")),
            "invoiceId", invoiceId,
            "shipmentId", CommercialLedgerService.text(command.get("nativeRecordId")),
            "orderId", CommercialLedgerService.text(before.get("orderId")),
            "before", before,
            SOURCE, receiptId);
        // The recipe appears both flattened at the top level and nested as approvedRecipe; apply
        // reads only the nested copy.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(recipe);
        result.put("approvedRecipe", recipe);
        // The fingerprint covers the whole recipe including the before snapshot, so any change in
        // the source between preview and apply changes it.
        result.put("configurationFingerprint", PurchaseReceiptService.fingerprint(recipe));
        result.put("invoice", invoice);
        result.put("invoiceItems", before.get("invoiceItems"));
        result.put("targetStatusId", AFTER);
        result.put("expectedVoucherCount", 1);
        result.put("expectedEntryCount", 6);
        result.put("paymentPerformed", false);
        result.put("readOnly", true);
        return result;
    }

    Map<String, Object> apply(String actor, String id, Map<String, Object> input) {
        return runner.execute(actor, () -> {
            ExecutionContext ec = ecf.getExecutionContext();
            // disableAuthz reports whether authorization was already off; the finally block turns
            // it back on only if this call turned it off.
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))) {
                    throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "需要原组织的采购发票审批权限。");
                }
                Map<String, Object> recipe = map(input.get("approvedRecipe"));
                String invoiceId = CommercialLedgerService.text(recipe.get("invoiceId"));
                // forUpdate locks the invoice header row before the correlation check, so two
                // applies for one invoice cannot both pass it.
                EntityValue header = ec.getEntity().find(HEADER)
                    .condition("invoiceId", invoiceId).useCache(false).forUpdate(true).one();
                require(header != null, "原采购发票不存在。");
                EntityValue prior = ec.getEntity().find(LINK)
                    .condition("invoiceId", invoiceId).useCache(false).one();
                // Already approved: replay the stored result; receipt rejects it if the row
                // belongs to another command, actor or input.
                if (prior != null) {
                    return receipt(ec, actor, id, input, parse(prior.get("snapshotJson")));
                }
                // A denied or error preview becomes a KnownFailure so the runner sees a failure
                // instead of a normal result.
                Map<String, Object> preview = preflight(ec, actor, input);
                if (preview.containsKey("error")) {
                    throw new CommercialLedgerService.KnownFailure(
                        CommercialLedgerService.text(preview.get("errorCode")),
                        CommercialLedgerService.text(preview.get("errorMessage")));
                }
                // Both must hold: the fingerprint the caller sent equals the fresh preview's, and
                // the recipe the caller sent hashes to that same value.
                if (!Objects.equals(input.get("configurationFingerprint"), preview.get("configurationFingerprint"))
                    || !PurchaseReceiptService.fingerprint(recipe)
                        .equals(preview.get("configurationFingerprint"))) {
                    throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE",
                        "原采购发票的来源已变动，请重新预览。");
                }
                // The approval command itself must be EXECUTING at this point.
                require(activeCommand(ec, actor, id, input, List.of("EXECUTING")),
                    "审批命令未获授权执行。");
                // Whole-table counts taken before approval; afterwards there must be no new
                // payment or invoice, exactly one more transaction and exactly six more entries.
                long payments = ec.getEntity().find(PAYMENT).count();
                long invoices = ec.getEntity().find(HEADER).count();
                long transactions = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").count();
                long entries = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").count();
                Map<String, Object> before = map(recipe.get("before"));
                // Approve with the invoice date as the effective time.
                ec.getUser().setEffectiveTime(Timestamp.from(Instant.parse(
                    CommercialLedgerService.text(soleInvoice(before).get("invoiceDate")))));
                approveNativeInvoice(ec, invoiceId);
                // Re-reads the native source through the recipe's shipment and order, as it stands
                // after approval.
                Map<String, Object> after = live(ec, recipe);
                require(validDelta(before, after)
                    && payments == ec.getEntity().find(PAYMENT).count()
                    && invoices == ec.getEntity().find(HEADER).count()
                    && transactions + 1L == ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").count()
                    && entries + 6L == ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").count(),
                    "原生审批结果与预览的应付凭证及六条分录不符。");
                // The snapshot stores the command id, actor, full input and only the three book
                // fields of the result.
                Map<String, Object> link = Map.of("sceneCommandId", id, "actor", actor,
                    "input", input, "after", approvalFields(after));
                // Created only after every check has passed; from then on this row marks the
                // invoice as approved by this command.
                ec.getEntity().makeValue(LINK).setAll(Map.of(
                    "invoiceId", invoiceId, "sceneCommandId", id, "userId", actor,
                    "snapshotJson", JSON.writeValueAsString(link))).create();
                return receipt(ec, actor, id, input, link);
            } finally {
                if (!disabled) {
                    ec.getArtifactExecution().enableAuthz();
                }
            }
        });
    }

    /**
     * Sets only statusId through the native update service; the posting it must produce is checked
     * by apply, not here.
     */
    void approveNativeInvoice(ExecutionContext ec, String invoiceId) {
        PurchaseOrderService.call(ec, "update#" + HEADER,
            Map.of("invoiceId", invoiceId, "statusId", AFTER));
    }

    /**
     * Decides whether a command had an effect: a correlation row means a full replay; otherwise a
     * fresh preview must still match the caller's fingerprint, proving nothing was posted.
     */
    Map<String, Object> reconcile(String actor, String id, Map<String, Object> input) {
        return read(ec -> {
            if (!allowed(ec, actor, CommercialLedgerService.text(input.get("organizationPartyId")))) {
                return CommercialLedgerService.denied();
            }
            Map<String, Object> recipe = map(input.get("approvedRecipe"));
            EntityValue link = ec.getEntity().find(LINK)
                .condition("invoiceId", recipe.get("invoiceId")).useCache(false).one();
            if (link != null) {
                return receipt(ec, actor, id, input, parse(link.get("snapshotJson")));
            }
            Map<String, Object> preview = preflight(ec, actor, input);
            // An error preview carries no fingerprint, so it also fails the equality check.
            require(Objects.equals(
                input.get("configurationFingerprint"), preview.get("configurationFingerprint"))
                && !preview.containsKey("error"), "当前来源与原预览不符，无法确认没有过账。");
            return Map.of("noEffect", true);
        });
    }

    public Map<String, Object> readPosting(String actor, String id, String projectId, String channelId) {
        return read(ec -> readPosting(ec, actor, id, projectId, channelId));
    }

    /**
     * Full read-back audit of a verified approval, checking the command chain, correlation row,
     * posting header, each entry and the clearing against the receipt.
     */
    Map<String, Object> readPosting(ExecutionContext ec, String actor, String id, String projectId, String channelId) {
        if (!CommercialLedgerService.authorized(ec, actor, "MB74_ORG_RETAIL", false)) {
            return CommercialLedgerService.denied();
        }
        // The id must be "mbsc" followed by exactly 24 lowercase hex digits.
        require(id != null && id.matches("mbsc[a-f0-9]{24}"), "请粘贴完整的场景17原审批命令。");
        EntityValue command = ec.getEntity().find(COMMAND)
            .condition("sceneCommandId", id).useCache(false).one();
        require(command != null
            && "procurement.approve-purchase-invoice".equals(command.get("commandType"))
            && "VERIFIED".equals(command.get("commandState")), "请使用已核验的场景17原审批命令。");
        EntityValue tx = ec.getEntity().find(TRANSACTION)
            .condition("sceneTransactionId", command.get("sceneTransactionId")).useCache(false).one();
        if (tx == null || !actor.equals(tx.get("applicationPrincipalId"))) {
            return CommercialLedgerService.denied();
        }
        Map<String, Object> plan = parse(tx.get("planInputJson"));
        // Project and channel must be non-empty and equal the values in the transaction's plan.
        require(!CommercialLedgerService.text(projectId).isEmpty()
            && projectId.equals(plan.get("projectId"))
            && !CommercialLedgerService.text(channelId).isEmpty()
            && channelId.equals(plan.get("channelId")), "该审批命令不属于当前项目和渠道。");
        Map<String, Object> input = parse(command.get("commandInputJson"));
        Map<String, Object> recipe = map(input.get("approvedRecipe"));
        // The stored command input must name the retail organization, the command must now be
        // VERIFIED, and its recipe must still hash to its stored fingerprint.
        require("MB74_ORG_RETAIL".equals(input.get("organizationPartyId"))
            && activeCommand(ec, actor, id, input, List.of("VERIFIED"))
            && PurchaseReceiptService.fingerprint(recipe).equals(input.get("configurationFingerprint")),
            "原审批命令来源不一致。");
        String invoiceId = CommercialLedgerService.text(recipe.get("invoiceId"));
        EntityValue linkRow = ec.getEntity().find(LINK)
            .condition("invoiceId", invoiceId).useCache(false).one();
        // The correlation row must point back to this command and actor.
        require(linkRow != null && id.equals(linkRow.get("sceneCommandId"))
            && actor.equals(linkRow.get("userId")), "缺少原审批与发票的关联。");
        // receipt re-checks the snapshot against the live ledger before any of it is used here.
        Map<String, Object> verified = receipt(ec, actor, id, input, parse(linkRow.get("snapshotJson")));
        List<Map<String, Object>> books = maps(verified.get("invoiceTransactions"));
        require(books.size() == 1, "采购发票须关联唯一过账凭证。");
        Map<String, Object> invoice = map(verified.get("invoice"));
        Map<String, Object> book = books.getFirst();
        EntityValue trans = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
            .condition("acctgTransId", book.get("acctgTransId")).useCache(false).one();
        // The single posting must be a posted AttPurchaseInvoice transaction for the retail
        // organization, dated on the invoice date, in USD, actual fiscal type, with the supplier
        // as other party.
        require(trans != null
            && "Y".equals(book.get("isPosted"))
            && "AttPurchaseInvoice".equals(book.get("acctgTransTypeEnumId"))
            && "MB74_ORG_RETAIL".equals(book.get("organizationPartyId"))
            && invoiceId.equals(book.get("invoiceId"))
            && invoice.get("invoiceDate").equals(book.get("transactionDate"))
            && "USD".equals(trans.get("amountUomId"))
            && "GLFT_ACTUAL".equals(trans.get("glFiscalTypeEnumId"))
            && invoice.get("fromPartyId").equals(trans.get("otherPartyId"))
            && trans.get("postedDate") != null, "原发票凭证的组织、供应商、日期或过账状态不符。");
        // The book view merged with four fields read straight from the transaction row.
        LinkedHashMap<String, Object> header = new LinkedHashMap<>(book);
        header.putAll(CommercialLedgerService.fields(
            trans, "postedDate", "otherPartyId", "amountUomId", "glFiscalTypeEnumId"));
        // Source view supplying invoice items, payment applications and the receipt's own
        // transactions and entries.
        Map<String, Object> source = PurchaseInvoiceAdjustmentService.originalInvoiceSource(
            ec, actor, live(ec, recipe));
        List<Map<String, Object>> items = maps(source.get("invoiceItems"));
        ArrayList<Map<String, Object>> entries = new ArrayList<>();
        require(items.size() == 5 && maps(verified.get("invoiceEntries")).size() == 6
            && maps(source.get("invoicePaymentApplications")).isEmpty(), "原发票或分录的数量、付款状态不符。");
        // Each verified entry is fetched by transaction and sequence id; its five core fields must
        // equal the snapshot exactly, and the row is then enriched with item, product and status
        // fields.
        for (Map<String, Object> expected : maps(verified.get("invoiceEntries"))) {
            Object seq = expected.get("acctgTransEntrySeqId");
            EntityValue raw = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                .condition("acctgTransId", book.get("acctgTransId"))
                .condition("acctgTransEntrySeqId", seq).useCache(false).one();
            require(raw != null && expected.equals(PurchaseReceiptService.fields(raw,
                "acctgTransId", "acctgTransEntrySeqId", "glAccountId",
                "debitCreditFlag", "amount")), "原会计分录与审批核验结果不符。");
            LinkedHashMap<String, Object> row = new LinkedHashMap<>(expected);
            row.putAll(CommercialLedgerService.fields(
                raw, "invoiceItemSeqId", "productId", "glAccountTypeEnumId",
                "reconcileStatusId", "isSummary"));
            boolean debit = "D".equals(row.get("debitCreditFlag"));
            // Maps each of the four expected accounts to its required account type; any other
            // account yields an empty type.
            String type = switch (CommercialLedgerService.text(row.get("glAccountId"))) {
                case "149300000" -> "GatUnreceivedInventory";
                case "139100000" -> "GatUnreceivedFixedAsset";
                case "519100000" -> "GatCogs";
                case "212000000" -> "GatAccountsPayable";
                default -> "";
            };
            require(type.equals(CommercialLedgerService.text(row.get("glAccountTypeEnumId")))
                && "N".equals(row.get("isSummary"))
                && "AterNot".equals(row.get("reconcileStatusId")), "分录科目类型、汇总或对账状态不符。");
            // A debit's entry sequence id must equal exactly one invoice item's sequence id, and
            // the products must match.
            if (debit) {
                List<Map<String, Object>> matching = items.stream()
                    .filter(item -> seq.equals(item.get("invoiceItemSeqId"))).toList();
                require(matching.size() == 1
                    && seq.equals(row.get("invoiceItemSeqId"))
                    && CommercialLedgerService.text(matching.getFirst().get("productId"))
                        .equals(CommercialLedgerService.text(row.get("productId"))),
                    "借方分录与原发票行或商品不符。");
            } else {
                // The payables credit must carry no invoice item and no product.
                require("C".equals(row.get("debitCreditFlag"))
                    && CommercialLedgerService.text(row.get("invoiceItemSeqId")).isEmpty()
                    && CommercialLedgerService.text(row.get("productId")).isEmpty(),
                    "应付贷方不得关联单个发票行。");
            }
            entries.add(row);
        }
        // The receipt must still show four transactions with eight entries.
        List<Map<String, Object>> receiptEntries = maps(source.get("entries"));
        require(maps(source.get("transactions")).size() == 4 && receiptEntries.size() == 8, "原收货四笔凭证或八条分录缺失。");
        LinkedHashMap<String, Object> clearing = new LinkedHashMap<>();
        // For each unreceived account the invoice debits must equal the receipt credits; with the
        // expected entries that is 10000 + 10000 = 20000 on 139100000 and 3200 + 450 = 3650 on
        // 149300000.
        for (String account : List.of("149300000", "139100000")) {
            BigDecimal debit = sumForAccount(entries, account, "D");
            BigDecimal credit = sumForAccount(receiptEntries, account, "C");
            require(debit.signum() > 0 && debit.compareTo(credit) == 0, "采购发票与原收货过渡科目未冲抵。");
            clearing.put(account, Map.of("invoiceDebit", debit, "receiptCredit", credit));
        }
        return Map.of("readOnly", true, "authority", "native-entities",
            "sceneCommandId", id, "purchaseReceiptCommandId", input.get(SOURCE),
            "invoice", invoice, "transaction", header, "entries", entries,
            "clearing", clearing, "paymentPerformed", false);
    }

    /**
     * Sums the amounts of rows with this account and flag, parsing each as text; no match gives
     * zero, and a non-numeric amount throws NumberFormatException.
     */
    private static BigDecimal sumForAccount(List<Map<String, Object>> entries, String account, String flag) {
        return entries.stream().filter(row -> account.equals(row.get("glAccountId"))
            && flag.equals(row.get("debitCreditFlag")))
            .map(row -> new BigDecimal(CommercialLedgerService.text(row.get("amount"))))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Shared replay check: the snapshot must belong to this command and actor with an input of the
     * same fingerprint, its book fields must match the live ledger, and the change from before
     * must pass matchesDelta.
     */
    private Map<String, Object> receipt(ExecutionContext ec, String actor, String id,
            Map<String, Object> input, Map<String, Object> link) {
        require(id.equals(link.get("sceneCommandId")) && actor.equals(link.get("actor"))
            && PurchaseReceiptService.fingerprint(input)
                .equals(PurchaseReceiptService.fingerprint(link.get("input"))),
            "该发票已关联其他审批命令。");
        Map<String, Object> recipe = map(input.get("approvedRecipe"));
        Map<String, Object> after = PurchaseInvoiceAdjustmentService.originalInvoiceSource(
            ec, actor, live(ec, recipe));
        require(PurchaseReceiptService.fingerprint(approvalFields(after))
            .equals(PurchaseReceiptService.fingerprint(link.get("after")))
            && matchesDelta(ec, actor, map(recipe.get("before")), after), "审批结果与原账本不一致。");
        // Shape of the result returned by both a first apply and every replay.
        return Map.of("schemaVersion", "magicball.purchase-invoice-approval/v1",
            "operationId", "procurement.approve-purchase-invoice", "sceneCommandId", id,
            SOURCE, input.get(SOURCE), "invoiceId", recipe.get("invoiceId"),
            "invoice", soleInvoice(after), "invoiceTransactions", after.get("invoiceTransactions"),
            "invoiceEntries", after.get("invoiceEntries"), "readBackVerified", true,
            "paymentPerformed", false);
    }

    /**
     * Loads the native source for the recipe's shipment and order.
     */
    private static Map<String, Object> live(ExecutionContext ec, Map<String, Object> recipe) {
        return PurchaseReceiptService.nativeSource(ec,
            CommercialLedgerService.text(recipe.get("shipmentId")),
            CommercialLedgerService.text(recipe.get("orderId")));
    }

    /**
     * For callers comparing an expected state with an actual one: when expected had no posting and
     * actual shows the invoice approved by a valid linked command whose before matches expected
     * and whose stored result matches actual, expected's book fields are overlaid on actual so the
     * approval does not count as drift. In every other case actual is returned unchanged apart
     * from the originalInvoiceSource view.
     */
    static Map<String, Object> normalizeContinuation(
        ExecutionContext ec, String actor, Map<String, Object> expected, Map<String, Object> actual) {
        actual = PurchaseInvoiceAdjustmentService.originalInvoiceSource(ec, actor, actual);
        if (!absentPosting(expected) || !expected.containsKey("invoices")
            || maps(expected.get("invoices")).size() != 1
            || maps(actual.get("invoices")).size() != 1
            || !AFTER.equals(soleInvoice(actual).get("statusId"))) {
            return actual;
        }
        EntityValue linkRow = ec.getEntity().find(LINK)
            .condition("invoiceId", soleInvoice(actual).get("invoiceId")).useCache(false).one();
        if (linkRow == null || !actor.equals(linkRow.get("userId"))) {
            return actual;
        }
        Map<String, Object> link = parse(linkRow.get("snapshotJson"));
        Map<String, Object> input = map(link.get("input"));
        Map<String, Object> recipe = map(input.get("approvedRecipe"));
        // Accepts the command while still executing, once verified, or when marked for
        // reconciliation.
        if (!actor.equals(link.get("actor")) || !Objects.equals(
            linkRow.get("sceneCommandId"), link.get("sceneCommandId"))
            || !activeCommand(ec, actor, CommercialLedgerService.text(link.get("sceneCommandId")),
                input, List.of("EXECUTING", "VERIFIED", "RECONCILIATION_REQUIRED"))
            || !PurchaseReceiptService.fingerprint(recipe).equals(input.get("configurationFingerprint"))
            || !PurchaseReceiptService.fingerprint(
                approvalFields(map(recipe.get("before"))))
                    .equals(PurchaseReceiptService.fingerprint(approvalFields(expected)))
            || !PurchaseReceiptService.fingerprint(approvalFields(actual))
                .equals(PurchaseReceiptService.fingerprint(link.get("after")))) {
            return actual;
        }
        return withApprovalFields(actual, expected);
    }

    private static boolean matchesDelta(
        ExecutionContext ec, String actor, Map<String, Object> before, Map<String, Object> after) {
        return ReceivedInventoryMoveService.matchesContinuation(ec, actor, before, after);
    }

    /**
     * Checks that the approval command exists with the right type and capability, has an approval
     * reference, is in one of the given states, and stores an input of the same fingerprint; then
     * that its transaction belongs to the actor, this application, and the recipe's tenant and
     * project.
     */
    private static boolean activeCommand(ExecutionContext ec, String actor, String id,
            Map<String, Object> input, List<String> states) {
        EntityValue cmd = ec.getEntity().find(COMMAND)
            .condition("sceneCommandId", id).useCache(false).one();
        if (cmd == null
            || !"procurement.approve-purchase-invoice".equals(cmd.get("commandType"))
            || !CAPABILITY.equals(cmd.get("capabilityId"))
            || CommercialLedgerService.text(cmd.get("approvalRef")).isEmpty()
            || !states.contains(CommercialLedgerService.text(cmd.get("commandState")))
            || !PurchaseReceiptService.fingerprint(input)
                .equals(PurchaseReceiptService.fingerprint(parse(cmd.get("commandInputJson"))))) {
            return false;
        }
        EntityValue tx = ec.getEntity().find(TRANSACTION).condition(
            "sceneTransactionId", cmd.get("sceneTransactionId")).useCache(false).one();
        Map<String, Object> recipe = map(input.get("approvedRecipe"));
        return tx != null && actor.equals(tx.get("applicationPrincipalId"))
            && "magicball-business-suite".equals(tx.get("applicationId"))
            && Objects.equals(recipe.get("sourceTenantId"), tx.get("tenantId"))
            && Objects.equals(recipe.get("sourceProjectId"), parse(tx.get("planInputJson")).get("projectId"));
    }

    /**
     * The header must equal the original except statusId, with exactly one posted transaction
     * dated on the invoice date.
     */
    private static boolean validDelta(Map<String, Object> before, Map<String, Object> after) {
        Map<String, Object> original = soleInvoice(before);
        LinkedHashMap<String, Object> header = new LinkedHashMap<>(original);
        header.put("statusId", AFTER);
        List<Map<String, Object>> books = maps(after.get("invoiceTransactions"));
        if (!header.equals(soleInvoice(after)) || books.size() != 1) {
            return false;
        }
        Map<String, Object> book = books.getFirst();
        if (!"Y".equals(book.get("isPosted"))
            || !"AttPurchaseInvoice".equals(book.get("acctgTransTypeEnumId"))
            || !"MB74_ORG_RETAIL".equals(book.get("organizationPartyId"))
            || !Objects.equals(original.get("invoiceDate"), book.get("transactionDate"))
            || !Objects.equals(original.get("invoiceId"), book.get("invoiceId"))) {
            return false;
        }
        // Sorting makes the comparison ignore order but keeps duplicates, so both 10000 debits to
        // 139100000 must be present.
        List<String> entries = maps(after.get("invoiceEntries")).stream().map(row ->
            row.get("debitCreditFlag") + ":" + row.get("glAccountId") + ":" + row.get("amount"))
            .sorted().toList();
        // Overlaying before's book fields onto after must reproduce before exactly, so nothing
        // outside the three book fields may change.
        return EXPECTED_ENTRIES.equals(entries)
            && PurchaseReceiptService.fingerprint(before).equals(
                PurchaseReceiptService.fingerprint(withApprovalFields(after, before)));
    }

    /**
     * A missing key is copied as a null value, keeping all three keys present.
     */
    private static Map<String, Object> approvalFields(Map<String, Object> source) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        BOOK_FIELDS.forEach(key -> fields.put(key, source.get(key)));
        return fields;
    }

    private static Map<String, Object> withApprovalFields(
        Map<String, Object> actual, Map<String, Object> expected) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(actual);
        result.putAll(approvalFields(expected));
        return result;
    }

    /**
     * Missing keys count as empty lists.
     */
    private static boolean absentPosting(Map<String, Object> source) {
        return maps(source.get("invoiceTransactions")).isEmpty()
            && maps(source.get("invoiceEntries")).isEmpty()
            && maps(source.get("invoicePaymentApplications")).isEmpty();
    }

    /**
     * Zero or several invoices both fail.
     */
    private static Map<String, Object> soleInvoice(Map<String, Object> source) {
        List<Map<String, Object>> invoices = maps(source.get("invoices"));
        require(invoices.size() == 1, "原收货必须关联唯一一张采购发票。");
        return invoices.getFirst();
    }

    /**
     * Each call gets a context that is destroyed afterwards, so work must not keep it;
     * KnownFailure becomes an error map and other exceptions propagate.
     */
    final Map<String, Object> read(Function<ExecutionContext, Map<String, Object>> work) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            return work.apply(ec);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return CommercialLedgerService.error(failure.code, failure.getMessage());
        } finally {
            if (!disabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Any parse failure yields an empty map, so a damaged snapshot makes later comparisons fail
     * rather than throw.
     */
    private static Map<String, Object> parse(Object raw) {
        try {
            return JSON.readValue(CommercialLedgerService.text(raw), new TypeReference<Map<String, Object>>() {});
        } catch (Exception invalid) {
            return Map.of();
        }
    }

    /**
     * Anything that is not a Map becomes an empty map; entry types are not checked.
     */
    private static Map<String, Object> map(Object raw) {
        return raw instanceof Map<?, ?> ? (Map<String, Object>) raw : Map.of();
    }

    /**
     * Anything that is not a List becomes an empty list; element types are not checked.
     */
    private static List<Map<String, Object>> maps(Object raw) {
        return raw instanceof List<?> ? (List<Map<String, Object>>) raw : List.of();
    }

    /**
     * One error code for every mismatch; only the message tells the cases apart.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new CommercialLedgerService.KnownFailure("PURCHASE_INVOICE_APPROVAL_SOURCE_MISMATCH", message);
        }
    }
}
