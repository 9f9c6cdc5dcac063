/*
 * Turns an operating-expense command into a supplier invoice in the ledger's native invoice
 * services, then reads back and verifies the accounting that the invoice's approval produces. The
 * preview, reconcile and authorization paths run through context, which opens a fresh execution
 * context with authorization disabled and maps failures to error maps. A preview calls preflight
 * without row locks and returns the planned entries, balances and a fingerprint of the approved
 * recipe. The apply path first locks the organization's accounting preference row and looks for an
 * existing invoice for the command. It then re-runs preflight with locks and refuses if the
 * fingerprint or recipe changed since the preview, before creating and approving the invoice.
 * receipt checks the invoice, its lines, its single posted transaction and the balance deltas
 * against that recipe.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.LoggerFactory;

/**
 * Records operating expenses as Mantle supplier invoices and lets Mantle post them.
 * It does not write direct postings.
 */
public class OperatingExpenseLedgerService implements GovernedOperatingExpenseService.LedgerGateway {
    /**
     * Entity names for the invoice header and its lines, shared by the lookups in findInvoice and
     * receipt.
     */
    static final String INVOICE = "mantle.account.invoice.Invoice", ITEM = "mantle.account.invoice.InvoiceItem";
    /**
     * Fixed expected account per expense item type; preflight rejects an item unless the
     * organization's own item-type mapping points to exactly this account, and a type missing here
     * yields null.
     */
    static final Map<String, String> ITEM_ACCOUNTS = Map.ofEntries(Map.entry("ItemExpCommTelephone", "614110000"),
        Map.entry("ItemExpCommCellular", "614140000"), Map.entry("ItemExpCommNetwork", "614200000"),
        Map.entry("ItemExpHosting", "616300000"), Map.entry("ItemExpOfficeSup", "652100000"),
        Map.entry("ItemExpUtilHeating", "611210000"), Map.entry("ItemExpUtilElec", "611220000"),
        Map.entry("ItemExpUtilWater", "611230000"), Map.entry("ItemExpUtilTrash", "611240000"),
        Map.entry("ItemExpInterestEquip", "791100000"), Map.entry("ItemExpInterestReal", "791300000"));
    /**
     * Shared mapper used both to parse the expense items JSON and to serialize the recipe that is
     * fingerprinted.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final ExecutionContextFactory ecf;
    /**
     * Built from the same factory; apply runs its whole write path through it under the caller's
     * username.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public OperatingExpenseLedgerService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
        this.runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    /**
     * Runs the check inside context so any failure becomes an error map without an "authorized"
     * key, which this method then reads as false.
     */
    @Override public boolean authorized(String username, String organizationPartyId, boolean update) {
        return Boolean.TRUE.equals(context(ec -> Map.of("authorized", CommercialLedgerService.authorized(ec, username, organizationPartyId, update))).get("authorized"));
    }

    /**
     * Asks for update rights, since a preview leads to apply; preflight runs with coherent false,
     * so no rows are locked here.
     */
    @Override public Map<String, Object> preview(String username, Map<String, Object> input) {
        return context(ec -> CommercialLedgerService.authorized(ec, username, CommercialLedgerService.text(input.get("organizationPartyId")), true)
                ? preflight(ec, input, false) : CommercialLedgerService.denied());
    }

    @Override public Map<String, Object> apply(String username, String commandId, Map<String, Object> input) {
        return runner.execute(username, () -> {
            // The flag records what disableAuthz returned, and the finally block re-enables
            // authorization only when that value was false.
            ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                String org = CommercialLedgerService.text(input.get("organizationPartyId"));
                // Authorization is checked again at write time because membership or permission
                // may have changed since the preview.
                if (!CommercialLedgerService.authorized(ec, username, org, true)) throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED", "Finance membership or permission changed");
                // Locking the organization's preference row makes concurrent applies for the same
                // organization queue here, before the duplicate lookup below, so two cannot both
                // see no invoice and both create one.
                ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference").condition("organizationPartyId", org).forUpdate(true).one();
                String prior = findInvoice(ec, org, commandId);
                // A repeated command returns a receipt for the invoice it already created, flagged
                // as reused and with an empty before map, so no delta check is made and no second
                // invoice is created.
                if (!prior.isEmpty()) return receipt(ec, input, commandId, prior, Map.of(), true);
                // Runs preflight again, this time locking every row it reads, so the configuration
                // it approves cannot change before the invoice is written.
                Map<String, Object> fresh = preflight(ec, input, true);
                if (fresh.containsKey("error")) throw new CommercialLedgerService.KnownFailure(CommercialLedgerService.text(fresh.get("errorCode")), CommercialLedgerService.text(fresh.get("errorMessage")));
                // Both the fingerprint and the full recipe must match the fresh result; any change
                // to supplier, periods, mappings, accounts or entries since the preview forces a
                // new preview.
                if (!input.get("configurationFingerprint").equals(fresh.get("configurationFingerprint"))
                        || !child(input, "approvedRecipe").equals(child(fresh, "approvedRecipe")))
                    throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE", "Approved expense accounting configuration changed; re-preview required");
                // The reference number built from the command id is the idempotency key that
                // findInvoice searches for.
                Map<String, Object> inv = call(ec, "mantle.account.InvoiceServices.create#Invoice", Map.of("fromPartyId", input.get("supplierPartyId"),
                        "toPartyId", org, "currencyUomId", input.get("currencyUomId"), "invoiceDate", CommercialLedgerService.timestamp(input.get("transactionDate")),
                        "referenceNumber", commandId + ":operating-expense"));
                // An empty id from the create service is treated as a failed native write rather
                // than continuing with lines that have no header.
                String invoiceId = CommercialLedgerService.text(inv.get("invoiceId")); if (invoiceId.isEmpty()) throw new CommercialLedgerService.KnownFailure("NATIVE_TRANSACTION_FAILED", "Expense invoice identity is missing");
                for (Map<String, Object> item : items(input)) {
                    // Each line is a copy of the submitted item with the new invoice id and with
                    // quantity and amount converted to decimals; other item fields pass through
                    // unchanged.
                    Map<String, Object> row = new LinkedHashMap<>(item); row.put("invoiceId", invoiceId); row.put("quantity", CommercialLedgerService.decimal(item.get("quantity"))); row.put("amount", CommercialLedgerService.decimal(item.get("amount")));
                    call(ec, "mantle.account.InvoiceServices.create#InvoiceItem", row);
                }
                approveInvoice(ec, invoiceId);
                // The fresh preview is passed as before, so receipt also compares the resulting
                // balances with the deltas planned here.
                return receipt(ec, input, commandId, invoiceId, fresh, false);
            } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); }
        });
    }

    /**
     * Kept overridable; receipt later requires the invoice to end Approved with a successful
     * accounting result and exactly one posted transaction.
     */
    protected void approveInvoice(ExecutionContext ec, String invoiceId) {
        // Move the invoice to Received first, then to Approved.
        call(ec, "update#mantle.account.invoice.Invoice", Map.of("invoiceId", invoiceId, "statusId", "InvoiceReceived"));
        call(ec, "update#mantle.account.invoice.Invoice", Map.of("invoiceId", invoiceId, "statusId", "InvoiceApproved"));
    }

    /**
     * Read-only lookup for a command whose outcome is unknown: no matching invoice gives noEffect,
     * otherwise the same read-back as a reused apply.
     */
    @Override public Map<String, Object> reconcile(String username, String commandId, Map<String, Object> input) {
        return context(ec -> { String org = CommercialLedgerService.text(input.get("organizationPartyId"));
            if (!CommercialLedgerService.authorized(ec, username, org, true)) return CommercialLedgerService.denied();
            String id = findInvoice(ec, org, commandId); return id.isEmpty() ? Map.of("noEffect", true) : receipt(ec, input, commandId, id, Map.of(), true); });
    }

    private String findInvoice(ExecutionContext ec, String org, String commandId) {
        EntityList rows = ec.getEntity().find(INVOICE).condition("referenceNumber", commandId + ":operating-expense").list();
        // More than one invoice with the reference, or one that belongs to another organization,
        // is refused rather than reused.
        if (rows.size() > 1 || (!rows.isEmpty() && !org.equals(rows.get(0).get("toPartyId")))) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Expense invoice command identity is ambiguous");
        // An empty string means no invoice exists yet for this command.
        return rows.isEmpty() ? "" : CommercialLedgerService.text(rows.get(0).get("invoiceId"));
    }

    /**
     * The coherent flag decides whether the lookups lock rows; apply passes true and preview
     * passes false. Rule failures come back as error maps, while account and some conversion
     * problems throw.
     */
    private Map<String, Object> preflight(ExecutionContext ec, Map<String, Object> input, boolean coherent) {
        String org = CommercialLedgerService.text(input.get("organizationPartyId")), supplier = CommercialLedgerService.text(input.get("supplierPartyId"));
        // The supplier must hold the Supplier role, must not hold the internal-organization role,
        // and must have exactly one relationship to the organization in effect by its dates; zero
        // or two matches both fail.
        boolean recognizedSupplier = ec.getEntity().find("mantle.party.PartyRole").condition("partyId", supplier).condition("roleTypeId", "Supplier").forUpdate(coherent).one() != null;
        boolean supplierCompany = ec.getEntity().find("mantle.party.PartyRole").condition("partyId", supplier).condition("roleTypeId", "OrgInternal").one() != null;
        boolean supplierRelationship = ec.getEntity().find("mantle.party.PartyRelationship").condition("fromPartyId", supplier).condition("toPartyId", org).condition("fromRoleTypeId", "Supplier").condition("toRoleTypeId", "OrgInternal").condition("relationshipTypeEnumId", "PrtSupplier").conditionDate("fromDate", "thruDate", null).forUpdate(coherent).count() == 1;
        if (!recognizedSupplier || supplierCompany || !supplierRelationship) return CommercialLedgerService.error("EXPENSE_SUPPLIER_INVALID", "Select an external supplier with an active relationship to this organization");
        EntityValue prefs = ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference").condition("organizationPartyId", org).forUpdate(coherent).one();
        // Requires real-time summary accounting and an input currency equal to the base currency,
        // because receipt compares native balances in that single currency.
        if (prefs == null || !"Y".equals(prefs.get("realTimeGlSummary")) || !input.get("currencyUomId").equals(prefs.get("baseCurrencyUomId"))) return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED", "Explicit same-currency real-time accounting is required");
        EntityValue zoneSetting = ec.getEntity().find("mantle.party.PartySetting").condition("partyId", org).condition("partySettingTypeId", "OrgAccountingTimeZone").forUpdate(coherent).one();
        // A missing setting or an id that ZoneId cannot parse both end here with a configuration
        // error.
        ZoneId zone; try { zone = ZoneId.of(CommercialLedgerService.text(zoneSetting == null ? null : zoneSetting.get("settingValue"))); } catch (Exception e) { return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED", "Explicit organization accounting time zone required"); }
        // A bare year-month-day value is read as noon of that day in the organization's zone, so
        // converting it back to a local date in that zone gives the same day; any other form goes
        // through the shared timestamp parser.
        String raw = CommercialLedgerService.text(input.get("transactionDate")); Instant when = raw.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ? LocalDate.parse(raw).atTime(12, 0).atZone(zone).toInstant() : CommercialLedgerService.timestamp(raw).toInstant();
        LocalDate date = when.atZone(zone).toLocalDate();
        // The normalized input carries the resolved instant in place of the raw transaction date
        // text.
        Map<String, Object> normalized = new LinkedHashMap<>(GovernedOperatingExpenseService.normalizedInput(input)); normalized.put("transactionDate", when.toString());
        List<Map<String, Object>> periods = new ArrayList<>(); Set<String> types = new HashSet<>();
        // Fetches every period of the organization whose dates cover the business date, ordered by
        // id so the period list, and with it the fingerprint, has a stable order.
        for (EntityValue p : ec.getEntity().find("mantle.party.time.TimePeriod").condition("partyId", org).condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO, Date.valueOf(date)).condition("thruDate", EntityCondition.GREATER_THAN_EQUAL_TO, Date.valueOf(date)).orderBy("timePeriodId").forUpdate(coherent).list()) {
            // Only fiscal period types take part; any other covering period is skipped.
            String type = CommercialLedgerService.text(p.get("timePeriodTypeId")); if (!Set.of("FiscalYear","FiscalQuarter","FiscalMonth","FiscalWeek","FiscalBiWeek").contains(type)) continue;
            // A covering fiscal period counts as open only when isClosed is exactly "N", so a null
            // flag also blocks the expense.
            if (!"N".equals(p.get("isClosed"))) return CommercialLedgerService.error("FISCAL_PERIOD_CLOSED", "All covering periods must be open");
            // Two covering periods of the same fiscal type make the posting period ambiguous and
            // are refused.
            if (!types.add(type)) return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED", "Ambiguous covering periods");
            periods.add(CommercialLedgerService.fields(p, "timePeriodId","timePeriodTypeId","partyId","fromDate","thruDate","isClosed"));
        }
        // Week and bi-week periods are optional, but year, quarter and month must all be present.
        if (!types.containsAll(List.of("FiscalYear","FiscalQuarter","FiscalMonth"))) return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED", "Existing year, quarter and month periods required");

        List<Map<String, Object>> entries = new ArrayList<>(); LinkedHashMap<String, Map<String, Object>> accounts = new LinkedHashMap<>(); BigDecimal total = BigDecimal.ZERO; int seq = 0;
        for (Map<String, Object> item : items(input)) {
            String type = CommercialLedgerService.text(item.get("itemTypeEnumId")), glId = ITEM_ACCOUNTS.get(type);
            EntityList maps = ec.getEntity().find("mantle.ledger.config.ItemTypeGlAccount").condition("organizationPartyId", org).condition("itemTypeEnumId", type).condition("direction", EntityCondition.IN, List.of("I", "E")).forUpdate(coherent).list();
            if (maps.size() != 1 || !Objects.equals(glId, maps.get(0).get("glAccountId"))) return CommercialLedgerService.error("EXPENSE_MAPPING_MISMATCH", "Each expense type requires one explicit organization native mapping");
            // Amount is quantity times unit amount at two decimals with no rounding allowed, e.g.
            // 3 × 12.50 gives 37.50, while 1 × 1.005 throws ArithmeticException. Re-putting the
            // same account keeps its first position in the map.
            accounts.put(glId, account(ec, org, glId, coherent, true)); BigDecimal amount = CommercialLedgerService.decimal(item.get("quantity")).multiply(CommercialLedgerService.decimal(item.get("amount"))).setScale(2, RoundingMode.UNNECESSARY); total = total.add(amount);
            // Line numbers are zero-padded to two digits, e.g. the third item gets "03"; receipt
            // expects the created invoice lines to carry these same ids in this order.
            Map<String, Object> entry = new LinkedHashMap<>(item); entry.put("glAccountId", glId); entry.put("debitCreditFlag", "D"); entry.put("amount", amount.toPlainString()); entry.put("unitAmount", item.get("amount")); entry.put("invoiceItemSeqId", String.format("%02d", ++seq)); entries.add(entry);
        }
        // The organization's transaction-type row for this invoice type must be explicit and must
        // name exactly the transaction type and account the code expects.
        EntityValue recipe = ec.getEntity().find("mantle.ledger.config.InvoiceTypeTransType").condition("organizationPartyId", org).condition("invoiceTypeEnumId", "InvoiceSales").condition("isPayable", "Y").forUpdate(coherent).one();
        if (recipe == null || !"AttPurchaseInvoice".equals(recipe.get("acctgTransTypeEnumId")) || !"212000000".equals(recipe.get("glAccountId"))) return CommercialLedgerService.error("EXPENSE_MAPPING_MISMATCH", "Native payable mapping must be explicit");
        // A single credit for the total to the fixed account closes the entries, so debits and
        // credits always balance; this entry carries no line number.
        accounts.put("212000000", account(ec, org, "212000000", coherent, false)); entries.add(Map.of("glAccountId", "212000000", "debitCreditFlag", "C", "amount", total.toPlainString()));
        // Baselines are gathered period by period and, within each, in account insertion order;
        // receipt gathers its after balances in the same order so rows can be compared by index.
        List<Map<String, Object>> before = new ArrayList<>(); for (Map<String, Object> period : periods) for (String glId : accounts.keySet()) before.add(CommercialLedgerService.balance(ec, org, CommercialLedgerService.text(period.get("timePeriodId")), glId, CommercialLedgerService.text(input.get("currencyUomId"))));
        // Every baseline must come from a present summary and carry all five balance fields, since
        // expectedBalances and the read-back do arithmetic on each.
        if (before.stream().anyMatch(balance -> !Boolean.TRUE.equals(balance.get("summaryPresent")) || List.of("postedBalance","beginningBalance","endingBalance","postedDebits","postedCredits").stream().anyMatch(k -> balance.get(k) == null))) return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED", "Explicit account and fiscal-period balance baselines required");
        // The recipe holds every fact apply must see unchanged; its insertion-ordered maps keep
        // the JSON, and so the fingerprint, stable for equal content.
        Map<String, Object> approvedRecipe = new LinkedHashMap<>(); approvedRecipe.put("organizationPartyId", org); approvedRecipe.put("supplierPartyId", supplier); approvedRecipe.put("currencyUomId", input.get("currencyUomId")); approvedRecipe.put("transactionDate", when.toString()); approvedRecipe.put("businessDate", date.toString()); approvedRecipe.put("timeZone", zone.getId()); approvedRecipe.put("entries", entries); approvedRecipe.put("periods", periods); approvedRecipe.put("accounts", new ArrayList<>(accounts.values()));
        // Debit and credit totals are the same value by construction, so the difference is
        // reported as zero.
        Map<String, Object> preview = new LinkedHashMap<>(); preview.put("entries", entries); preview.put("periods", periods); preview.put("balances", before); preview.put("expectedBalances", expectedBalances(before, entries)); preview.put("debitTotal", total.toPlainString()); preview.put("creditTotal", total.toPlainString()); preview.put("debitCreditDifference", "0.00"); preview.put("normalizedInput", normalized); preview.put("approvedRecipe", approvedRecipe); preview.put("configurationFingerprint", fingerprint(approvedRecipe)); preview.put("readOnly", true); preview.put("commercialMutationPerformed", false); return preview;
    }

    /**
     * Throws instead of returning an error, so preview reports it through context while apply
     * aborts. The account must exist, be assigned to the organization, allow posting, be
     * money-typed, and have isDebit "Y" when debit is requested or "N" otherwise.
     */
    private Map<String, Object> account(ExecutionContext ec, String org, String glId, boolean coherent, boolean debit) {
        EntityValue account = ec.getEntity().find("mantle.ledger.account.GlAccount").condition("glAccountId", glId).forUpdate(coherent).one();
        EntityValue assigned = ec.getEntity().find("mantle.ledger.account.GlAccountOrganization").condition("organizationPartyId", org).condition("glAccountId", glId).forUpdate(coherent).one();
        if (account == null || assigned == null || "Y".equals(account.get("disallowPosting")) || !(debit ? "Y":"N").equals(account.get("isDebit")) || !"GlrtMoney".equals(account.get("glResourceTypeEnumId"))) throw new CommercialLedgerService.KnownFailure("LEDGER_CONFIGURATION_REQUIRED", "Expense accounts require explicit posting configuration and organization association");
        return CommercialLedgerService.fields(account, "glAccountId","accountCode","accountName","isDebit","isTemporary","glAccountClassEnumId","glResourceTypeEnumId","disallowPosting");
    }

    /**
     * The before map is either empty (reuse or reconcile) or the fresh preview from apply; the
     * recipe always comes from the input.
     */
    private Map<String, Object> receipt(ExecutionContext ec, Map<String, Object> input, String commandId, String invoiceId, Map<String, Object> before, boolean reconciliation) {
        String org = CommercialLedgerService.text(input.get("organizationPartyId")); EntityValue inv = ec.getEntity().find(INVOICE).condition("invoiceId", invoiceId).one(); Map<String, Object> recipe = child(input, "approvedRecipe");
        // The header must match the organization, supplier, type, currency, reference and date, be
        // approved and show a successful accounting result; dates are compared as instants with
        // compareTo.
        if (inv == null || !org.equals(inv.get("toPartyId")) || !input.get("supplierPartyId").equals(inv.get("fromPartyId")) || !"InvoiceSales".equals(inv.get("invoiceTypeEnumId")) || !"InvoiceApproved".equals(inv.get("statusId")) || !"AtrSuccess".equals(inv.get("acctgTransResultEnumId")) || !(commandId + ":operating-expense").equals(inv.get("referenceNumber")) || !input.get("currencyUomId").equals(inv.get("currencyUomId")) || CommercialLedgerService.timestamp(input.get("transactionDate")).compareTo((Timestamp) inv.get("invoiceDate")) != 0) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Approved expense invoice differs from the approved input");
        List<Map<String, Object>> items = items(input); EntityList itemRows = ec.getEntity().find(ITEM).condition("invoiceId", invoiceId).orderBy("invoiceItemSeqId").list(); List<Map<String, Object>> itemRead = new ArrayList<>();
        // Lines are compared by position, so the count must match the submitted items exactly.
        if (itemRows.size() != items.size()) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Invoice line count differs");
        // Line i must have id "01", "02" and so on in order and the same type, description, amount
        // and quantity as submitted item i; decimals compare with compareTo, so 12.5 equals 12.50.
        for (int i = 0; i < itemRows.size(); i++) { EntityValue e = itemRows.get(i); Map<String, Object> wanted = items.get(i); if (!String.format("%02d", i + 1).equals(e.get("invoiceItemSeqId")) || !wanted.get("itemTypeEnumId").equals(e.get("itemTypeEnumId")) || !wanted.get("description").equals(e.get("description")) || CommercialLedgerService.decimal(wanted.get("amount")).compareTo(CommercialLedgerService.decimal(e.get("amount"))) != 0 || CommercialLedgerService.decimal(wanted.get("quantity")).compareTo(CommercialLedgerService.decimal(e.get("quantity"))) != 0) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Invoice classification, sequence or line amount differs"); itemRead.add(CommercialLedgerService.fields(e, "invoiceId","invoiceItemSeqId","itemTypeEnumId","description","amount","quantity")); }
        // Exactly one native transaction must reference the invoice; none means it was not posted
        // and more than one cannot be matched to the recipe.
        EntityList trans = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").condition("invoiceId", invoiceId).list(); if (trans.size() != 1) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Expected one native invoice transaction");
        EntityValue tran = trans.get(0); String transId = CommercialLedgerService.text(tran.get("acctgTransId"));
        // The transaction must be posted, actual, of the expected type, against this supplier and
        // organization, in the input currency and at the input instant.
        if (!org.equals(tran.get("organizationPartyId")) || !input.get("supplierPartyId").equals(tran.get("otherPartyId")) || !"Y".equals(tran.get("isPosted")) || !"AttPurchaseInvoice".equals(tran.get("acctgTransTypeEnumId")) || !"GLFT_ACTUAL".equals(tran.get("glFiscalTypeEnumId")) || !input.get("currencyUomId").equals(tran.get("amountUomId")) || CommercialLedgerService.timestamp(input.get("transactionDate")).compareTo((Timestamp) tran.get("transactionDate")) != 0) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Native expense posting differs");
        EntityList rows = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").condition("acctgTransId", transId).orderBy("acctgTransEntrySeqId").list(); List<Map<String, Object>> targetEntries = CommercialLedgerService.maps(recipe.get("entries")); List<Map<String, Object>> entries = new ArrayList<>(); List<Map<String, Object>> after = new ArrayList<>();
        // One debit per line plus the single credit; the count must also equal the recipe's
        // entries so the index comparison below cannot run past either list.
        if (rows.size() != items.size() + 1 || rows.size() != targetEntries.size()) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Expense entries must contain one debit per invoice line and one payable credit");
        // Entries are matched by index to the recipe in sequence order: account, side, amount and
        // non-summary flag each time, and the line number only for the debit rows, which come
        // before the credit.
        for (int i = 0; i < rows.size(); i++) { EntityValue e = rows.get(i); Map<String, Object> wanted = targetEntries.get(i); if (!wanted.get("glAccountId").equals(e.get("glAccountId")) || !wanted.get("debitCreditFlag").equals(e.get("debitCreditFlag")) || CommercialLedgerService.decimal(wanted.get("amount")).compareTo(CommercialLedgerService.decimal(e.get("amount"))) != 0 || !"N".equals(e.get("isSummary")) || i < items.size() && !wanted.get("invoiceItemSeqId").equals(e.get("invoiceItemSeqId"))) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Native expense entry classification or amount differs"); Map<String, Object> value = CommercialLedgerService.entry(ec, e, org, CommercialLedgerService.text(input.get("currencyUomId"))); value.put("invoiceItemSeqId", e.get("invoiceItemSeqId")); entries.add(value); }
        // Without approved periods or accounts there would be nothing to read back, so an empty
        // recipe is treated as a mismatch.
        if (CommercialLedgerService.maps(recipe.get("periods")).isEmpty() || CommercialLedgerService.maps(recipe.get("accounts")).isEmpty()) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH", "Approved period recipe missing");
        for (Map<String, Object> period : CommercialLedgerService.maps(recipe.get("periods"))) for (Map<String, Object> account : CommercialLedgerService.maps(recipe.get("accounts"))) after.add(CommercialLedgerService.balance(ec, org, CommercialLedgerService.text(period.get("timePeriodId")), CommercialLedgerService.text(account.get("glAccountId")), CommercialLedgerService.text(input.get("currencyUomId"))));
        // Only the apply path checks deltas: each after balance must equal its baseline plus the
        // planned entries on all five fields, index for index with the baselines.
        if (!before.isEmpty()) { List<Map<String, Object>> expectedBalances = expectedBalances(CommercialLedgerService.maps(before.get("balances")), CommercialLedgerService.maps(before.get("entries"))); if (expectedBalances.size() != after.size()) throw new CommercialLedgerService.KnownFailure("LEDGER_BALANCE_DELTA_MISMATCH", "Expense balance count differs"); for (int i = 0; i < expectedBalances.size(); i++) for (String k : List.of("postedBalance","beginningBalance","endingBalance","postedDebits","postedCredits")) if (after.get(i).get(k) == null || CommercialLedgerService.decimal(expectedBalances.get(i).get(k)).compareTo(CommercialLedgerService.decimal(after.get(i).get(k))) != 0) throw new CommercialLedgerService.KnownFailure("LEDGER_BALANCE_DELTA_MISMATCH", "Native expense balances differ from approved deltas"); }
        Map<String, Object> invoiceRead = CommercialLedgerService.fields(inv, "invoiceId","invoiceTypeEnumId","fromPartyId","toPartyId","statusId","acctgTransResultEnumId","invoiceDate","currencyUomId","referenceNumber"); invoiceRead.put("items", itemRead);
        // The reused flag tells callers whether this receipt describes a new invoice or one found
        // from an earlier run of the same command.
        return Map.of("schemaVersion", "magicball.operating-expense-receipt/v1", "operationId", "accounting.post-operating-expense", "invoiceId", invoiceId, "acctgTransId", transId, "organizationPartyId", org, "before", before, "after", Map.of("invoice", invoiceRead, "transaction", CommercialLedgerService.transaction(tran), "entries", entries, "balances", after), "readBackVerified", true, "reused", reconciliation);
    }

    /**
     * Sums the planned debits and credits per account, then moves the balance in the account's
     * normal direction: a balance row with isDebit "Y" and postedBalance 100.00 that gets a 37.50
     * debit becomes 137.50, and a balance row with isDebit "N" rises by its credits. Beginning
     * balance is copied unchanged.
     */
    private static List<Map<String, Object>> expectedBalances(List<Map<String, Object>> beforeRows, List<Map<String, Object>> entryRows) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> b : beforeRows) {
            BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
            for (Map<String, Object> e : entryRows) if (b.get("glAccountId").equals(e.get("glAccountId"))) if ("D".equals(e.get("debitCreditFlag"))) debit = debit.add(CommercialLedgerService.decimal(e.get("amount"))); else credit = credit.add(CommercialLedgerService.decimal(e.get("amount")));
            Map<String, Object> next = new LinkedHashMap<>(b); BigDecimal delta = "Y".equals(b.get("isDebit")) ? debit.subtract(credit) : credit.subtract(debit);
            // Posted and ending balances both move by the same delta.
            for (String f : List.of("postedBalance", "endingBalance")) next.put(f, CommercialLedgerService.decimal(b.get(f)).add(delta).toPlainString());
            // Posted debits and credits grow by the gross amounts regardless of the account's
            // side.
            next.put("postedDebits", CommercialLedgerService.decimal(b.get("postedDebits")).add(debit).toPlainString()); next.put("postedCredits", CommercialLedgerService.decimal(b.get("postedCredits")).add(credit).toPlainString()); result.add(next);
        }
        return result;
    }

    /**
     * Parses the items JSON array afresh on every call; any parse failure is reported as invalid
     * command input.
     */
    static List<Map<String, Object>> items(Map<String, Object> input) { try { return JSON.readValue(CommercialLedgerService.text(input.get("expenseItemsJson")), new TypeReference<List<Map<String, Object>>>() {}); } catch (Exception e) { throw new CommercialLedgerService.KnownFailure("COMMAND_INPUT_INVALID", "Expense items are invalid"); } }

    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        // The message list is checked after the call, so an error recorded by the native service
        // stops the flow even when the call itself returned normally.
        if (ec.getMessage().hasError()) throw new CommercialLedgerService.KnownFailure("NATIVE_TRANSACTION_FAILED", "Native expense service failed: " + String.join("; ", ec.getMessage().getErrors()));
        return result;
    }

    /**
     * Each call gets a fresh context that is destroyed afterwards. Known failures keep their code,
     * while any other exception is logged and reported as a generic read failure, so callers
     * always receive a map.
     */
    private Map<String, Object> context(Work work) { ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz(); try { return work.run(ec); } catch (CommercialLedgerService.KnownFailure known) { return CommercialLedgerService.error(known.code, known.getMessage()); } catch (Exception unknown) { LoggerFactory.getLogger(OperatingExpenseLedgerService.class).error("Expense invoice read failed", unknown); return CommercialLedgerService.error("LEDGER_READ_FAILED", "Native expense invoice records cannot be read"); } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); } }
    @FunctionalInterface private interface Work { Map<String, Object> run(ExecutionContext ec); }
    /**
     * A missing or non-map value gives an empty map, so comparing recipes never meets a null on
     * the left side.
     */
    private static Map<String, Object> child(Map<String, Object> root, String key) { return root.get(key) instanceof Map ? (Map<String, Object>) root.get(key) : Map.of(); }
    /**
     * The digest covers the JSON bytes of the value, so equal content with equal key order gives
     * the same "sha256:" hex string.
     */
    private static String fingerprint(Object value) { try { return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.writeValueAsBytes(value))); } catch (Exception e) { throw new IllegalStateException(e); } }
}
