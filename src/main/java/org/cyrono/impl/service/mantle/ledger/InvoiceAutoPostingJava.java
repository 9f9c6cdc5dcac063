/*
 * Posts invoices to the general ledger by calling ledger services that create accounting
 * transactions and their entries for the invoice's from and to parties. postInvoice runs a Posting
 * object that keeps all of its working state in the execution context map. Each step reads and
 * writes keys there, such as fromAcctgTrans, itemGlAccountId and useErrorJournal, that later steps
 * depend on, so the order must hold: create transactions, write item entries, write balance
 * entries, then post. postInvoiceAdjustment posts one adjustment item using local variables
 * instead of context keys. Both paths create a transaction for each party that has an accounting
 * preference, and when an entry lacks a GL account they assign the error journal instead of
 * posting.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class InvoiceAutoPostingJava {
  /**
   * Service-name prefixes; a full name is built by appending the verb#noun part, e.g. LEDGER +
   * "post#AcctgTrans".
   */
  private static final String LEDGER = "mantle.ledger.LedgerServices.";
  private static final String INVOICE = "mantle.ledger.InvoiceAutoPostServices.";

  private InvoiceAutoPostingJava() {
  }

  /**
   * Scale-1 constants used as defaults for a missing amount (ZERO) or quantity (ONE); the scale
   * carries into products, so 12.50 times ONE gives 12.500.
   */
  private static final BigDecimal ZERO = new BigDecimal("0.0");
  private static final BigDecimal ONE = new BigDecimal("1.0");

  /**
   * Runs the posting against the caller's context and returns only the two transaction ids the run
   * leaves there; a run that stops before success does not set them, so they are left out unless
   * the context already held them.
   */
  public static Map<String, Object> postInvoice(ExecutionContext ec) {
    Posting posting = new Posting(ec);
    posting.run();
    Map<String, Object> output = new LinkedHashMap<>();
    for (String field : List.of("fromAcctgTransId", "toAcctgTransId")) {
      if (posting.c.containsKey(field)) output.put(field, posting.c.get(field));
    }
    return output;
  }

  public static Map<String, Object> postInvoiceAdjustment(ExecutionContext ec) {
    Map<String, Object> c = ec.getContext();
    Object invoiceId = c.get("invoiceId");
    Object invoiceItemSeqId = c.get("invoiceItemSeqId");
    // Only live transactions count, meaning ones that are neither reversed nor reversals, so an
    // item whose earlier posting was reversed can be posted again.
    EntityList existing = ec.getEntity().find("mantle.ledger.transaction.AcctgTransAndEntry")
        .condition("invoiceId", invoiceId)
        .condition("invoiceItemSeqId", invoiceItemSeqId)
        .condition("acctgTransTypeEnumId", "AttInvoiceAdjust")
        .condition("reversedByAcctgTransId", null)
        .condition("reverseOfAcctgTransId", null)
        .list();
    if (!existing.isEmpty()) {
      List<Object> ids = new ArrayList<>();
      for (EntityValue row : existing) ids.add(row.get("acctgTransId"));
      // Already posted is reported as info rather than an error, so callers that test hasError, as
      // Posting.call does, keep going.
      ec.getMessage().addMessage("Invoice Adjustment Item " + invoiceId + ":" + invoiceItemSeqId + " has already been posted in accounting transaction " + ids, "info");
      return Map.of();
    }

    EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice").condition("invoiceId", invoiceId).one();
    if (invoice == null) {
      ec.getMessage().addError("Could not find Invoice with ID " + invoiceId);
      return Map.of();
    }
    EntityValue item = ec.getEntity().find("mantle.account.invoice.InvoiceItem")
        .condition("invoiceId", invoiceId).condition("invoiceItemSeqId", invoiceItemSeqId).one();
    if (item == null) {
      ec.getMessage().addError("Could not find Invoice Item with ID " + invoiceId + ":" + invoiceItemSeqId);
      return Map.of();
    }
    // Only items flagged isAdjustment "Y" are accepted; run skips these same items in its main
    // loop and sends each to post#InvoiceAdjustment afterwards.
    if (!"Y".equals(item.get("isAdjustment"))) {
      ec.getMessage().addError("Invoice Item with ID " + invoiceId + ":" + invoiceItemSeqId + " is not an Adjustment item, cannot post separately to GL");
      return Map.of();
    }

    Map<String, Object> preferences = call(ec, INVOICE + "get#InvoicePartyAcctgPreferences", fields("invoice", invoice));
    Object fromPreference = preferences.get("fromPartyAcctgPreference");
    Object toPreference = preferences.get("toPartyAcctgPreference");
    // With neither party set up for accounting, the item is skipped with a log entry and no error
    // message.
    if (!truth(fromPreference) && !truth(toPreference)) {
      ec.getLogger().log(600, "Not posting Invoice Adjustment Item [" + invoiceId + ":" + invoiceItemSeqId + "], could not find PartyAcctgPreference for From Party [" + invoice.get("fromPartyId")
          + "], To Party [" + invoice.get("toPartyId") + "] or Invoice Override Party [" + invoice.get("overrideOrgPartyId") + "]", null);
      return Map.of();
    }

    // itemDate wins when present, else the invoice date, so an adjustment dated after the invoice
    // posts on its own date.
    Object transactionDate = truth(item.get("itemDate")) ? item.get("itemDate") : invoice.get("invoiceDate");
    Map<String, EntityValue> transactions = new LinkedHashMap<>();
    Map<String, Map<String, Object>> balanceAccounts = new LinkedHashMap<>();
    boolean useErrorJournal = false;
    // Each side with a preference gets its own AttInvoiceAdjust transaction; the from party asks
    // for the non-payable type (N) and the to party for the payable type (Y). The balance account
    // returned here is kept per side for the offsetting entry below.
    for (String side : List.of("from", "to")) {
      Object preference = "from".equals(side) ? fromPreference : toPreference;
      if (!truth(preference)) continue;
      String other = "from".equals(side) ? "to" : "from";
      String payable = "from".equals(side) ? "N" : "Y";
      Map<String, Object> balance = call(ec, INVOICE + "get#InvoiceTypeTransType", fields("invoiceTypeEnumId", invoice.get("invoiceTypeEnumId"),
          "organizationPartyId", invoice.get(side + "PartyId"), "isPayable", payable));
      // Any service error ends the method with an empty map.
      if (ec.getMessage().hasError()) return Map.of();
      balanceAccounts.put(side, balance);
      Map<String, Object> txOut = call(ec, LEDGER + "create#AcctgTrans", fields("acctgTransTypeEnumId", "AttInvoiceAdjust",
          "organizationPartyId", invoice.get(side + "PartyId"), "otherPartyId", invoice.get(other + "PartyId"),
          "amountUomId", invoice.get("currencyUomId"), "invoiceId", invoiceId, "transactionDate", transactionDate));
      if (ec.getMessage().hasError()) return Map.of();
      EntityValue transaction = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").condition("acctgTransId", txOut.get("acctgTransId")).one();
      transactions.put(side, transaction);
    }

    // Unlike run, the product is not rounded to two places: amount 1.235 and quantity 2 give 2.470
    // (scale 3).
    BigDecimal itemTotal = (truth(item.get("amount")) ? (BigDecimal) item.get("amount") : ZERO)
        .multiply(item.get("quantity") == null ? ONE : (BigDecimal) item.get("quantity"));
    // A zero total writes no entries and returns before posting or updating the invoice.
    if (itemTotal.signum() == 0) return Map.of();

    Map<String, Object> common = fields("invoiceItemSeqId", item.get("invoiceItemSeqId"), "productId",
        item.get("productId"), "assetId", item.get("assetId"));
    // The entries on the two sides mirror each other, each for itemTotal, so every transaction
    // balances on its own. The from side credits the item account and debits its balance account;
    // the to side debits the item account and credits its balance account.
    for (String side : List.of("from", "to")) {
      EntityValue transaction = transactions.get(side);
      if (transaction == null) continue;
      Object glAccountId = item.get("overrideGlAccountId");
      Object glAccountTypeEnumId = null;
      if (!truth(glAccountId)) {
        Map<String, Object> selected = call(ec, INVOICE + "get#InvoiceItemGlAccount", fields("acctgTransTypeEnumId", transaction.get("acctgTransTypeEnumId"),
            "organizationPartyId", transaction.get("organizationPartyId"), "otherPartyId", transaction.get("otherPartyId"),
            "itemTypeEnumId", item.get("itemTypeEnumId"), "productId", item.get("productId"), "assetId", item.get("assetId"),
            "direction", "from".equals(side) ? "O" : "I"));
        if (ec.getMessage().hasError()) return Map.of();
        glAccountId = selected.get("glAccountId");
        glAccountTypeEnumId = selected.get("glAccountTypeEnumId");
      } else {
        EntityValue account = ec.getEntity().find("mantle.ledger.account.GlAccount").condition("glAccountId", glAccountId).useCache(true).one();
        glAccountTypeEnumId = get(account, "glAccountTypeEnumId");
      }
      // A missing account does not stop the entry call; the flag sends the transactions to an
      // error journal instead of posting them.
      if (!truth(glAccountId)) useErrorJournal = true;
      Map<String, Object> itemEntry = new LinkedHashMap<>(common);
      itemEntry.putAll(fields("amount", itemTotal, "acctgTransId", transaction.get("acctgTransId"),
          "acctgTrans", transaction, "debitCreditFlag", "from".equals(side) ? "C" : "D",
          "glAccountTypeEnumId", glAccountTypeEnumId, "glAccountId", glAccountId));
      call(ec, LEDGER + "create#AcctgTransEntry", itemEntry);
      if (ec.getMessage().hasError()) return Map.of();

      Map<String, Object> balance = balanceAccounts.get(side);
      if (!truth(balance.get("glAccountId"))) useErrorJournal = true;
      call(ec, LEDGER + "create#AcctgTransEntry", fields("amount", itemTotal, "acctgTransId", transaction.get("acctgTransId"),
          "acctgTrans", transaction, "debitCreditFlag", "from".equals(side) ? "D" : "C",
          "glAccountTypeEnumId", balance.get("glAccountTypeEnumId"), "glAccountId", balance.get("glAccountId")));
      if (ec.getMessage().hasError()) return Map.of();
    }

    // On the error-journal path, each transaction whose side preference names an errorGlJournalId
    // is moved to that journal, and no transaction is posted.
    if (useErrorJournal) {
      for (String side : List.of("from", "to")) {
        EntityValue transaction = transactions.get(side);
        Object preference = "from".equals(side) ? fromPreference : toPreference;
        Object journal = preference instanceof Map<?, ?> map ? map.get("errorGlJournalId") : null;
        if (transaction != null && truth(journal))
          call(ec, "update#mantle.ledger.transaction.AcctgTrans", fields("acctgTransId", transaction.get("acctgTransId"), "glJournalId", journal));
      }
    } else {
      for (EntityValue transaction : transactions.values())
        call(ec, LEDGER + "post#AcctgTrans", fields("acctgTransId", transaction.get("acctgTransId")));
    }
    // Errors from the update or post calls are checked once, after the loop.
    if (ec.getMessage().hasError()) return Map.of();
    invoice.set("acctgTransResultEnumId", "AtrSuccess");
    invoice.update();
    // get tolerates a missing side, so a one-sided invoice returns null for the other id.
    return fields("fromAcctgTransId", get(transactions.get("from"), "acctgTransId"), "toAcctgTransId", get(transactions.get("to"), "acctgTransId"));
  }

  /**
   * Synchronous service call; a null result becomes an empty map so callers can read keys without
   * null checks.
   */
  private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> input) {
    Map<String, Object> result = ec.getService().sync().name(name).parameters(input).call();
    return result == null ? Map.of() : result;
  }

  /**
   * Full invoice posting whose state lives in the shared context map c rather than in fields.
   * Helpers read the rows and ids that earlier steps stored there. Each boolean helper returns
   * false once a service has reported an error, which lets run stop.
   */
  private static final class Posting {
    final ExecutionContext ec;
    final Map<String, Object> c;

    Posting(ExecutionContext ec) {
      this.ec = ec;
      this.c = ec.getContext();
    }

    /**
     * Steps run in a fixed order: duplicate check, invoice and status checks, preferences, a
     * transaction per party, item entries, balance entries, then post or error journal, and
     * finally adjustment items as separate postings.
     */
    void run() {
      List<String> types = List.of("AttSalesInvoice", "AttVendRtnInvoice", "AttPurchaseInvoice",
          "AttCustRtnInvoice", "AttCreditMemo", "AttVendCreditMemo", "AttPayrollInvoice",
          "AttTaxInvoice", "AttGarnishmentInvoice", "AttCommissionInvoice");
      // The type list is also put in the context; the existing-transaction check below uses it, so
      // any live invoice transaction of these types blocks a second post.
      c.put("allInvoiceTxTypes", types);
      EntityList existing = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
          .condition("invoiceId", c.get("invoiceId"))
          .condition("acctgTransTypeEnumId", EntityCondition.IN, types)
          .condition("reversedByAcctgTransId", null)
          .condition("reverseOfAcctgTransId", null)
          .list();
      c.put("existingTransList", existing);
      if (!existing.isEmpty()) {
        // The text is a template expanded against the context; existingTransList*.acctgTransId
        // lists the ids of the rows found just above.
        message("Invoice ${invoiceId} has already been posted in accounting transaction ${existingTransList*.acctgTransId}", false);
        return;
      }

      // The invoice is read with forUpdate(true), using the whole context as the condition map.
      one("invoice", ec.getEntity().find("mantle.account.invoice.Invoice").forUpdate(true).condition(c).one());
      Map<String, Object> invoice = row("invoice");
      if (invoice == null) {
        message("Could not find Invoice with ID ${invoiceId}", true);
        return;
      }
      // These four statuses are refused with an info message rather than an error.
      if (Arrays.asList("InvoiceInProcess", "InvoiceIncoming", "InvoiceReceived", "InvoiceCancelled").contains(invoice.get("statusId"))) {
        message("Invoice ${invoiceId} cannot be posted in status ${invoice.statusId}", false);
        return;
      }
      EntityList items = ec.getEntity().find("mantle.account.invoice.InvoiceItem").condition("invoiceId", c.get("invoiceId")).list();
      c.put("invoiceItemList", items);
      if (items.isEmpty()) {
        message("Invoice ${invoiceId} has no items, not posting to GL", false);
        return;
      }

      // Passing null as out merges the returned fromPartyAcctgPreference and
      // toPartyAcctgPreference into the context, where the checks below read them.
      if (!call(INVOICE + "get#InvoicePartyAcctgPreferences", InvoiceAutoPostingJava.fields("invoice", invoice), null, true))
        return;
      if (!InvoiceAutoPostingJava.truth(c.get("fromPartyAcctgPreference")) && !InvoiceAutoPostingJava.truth(c.get("toPartyAcctgPreference"))) {
        ec.getLogger().log(600, "Not posting invoice [" + c.get("invoiceId") + "], could not find PartyAcctgPreference for From Party [" + invoice.get("fromPartyId") + "], To Party [" + invoice.get("toPartyId") + "], or Invoice Override Party [" + invoice.get("overrideOrgPartyId") + "]", null);
        // Recording AtrNoAcctgPreference on the invoice shows why nothing was posted without
        // raising an error.
        invoice.put("acctgTransResultEnumId", "AtrNoAcctgPreference");
        ((EntityValue) invoice).update();
        return;
      }
      c.put("useErrorJournal", false);

      // createTransaction finds the new row through the context, into which each create#AcctgTrans
      // call merges its output, so the two creates run one after the other with that lookup
      // between them.
      if (c.get("fromPartyAcctgPreference") != null && !createTransaction("from", "to", "N", invoice))
        return;
      if (c.get("toPartyAcctgPreference") != null && !createTransaction("to", "from", "Y", invoice))
        return;

      // invoiceTotal sums the rounded item totals before postFromItem may lower itemTotal for a
      // fixed asset, so the balance entries equal the full sum of item totals.
      c.put("invoiceTotal", ZERO);
      for (int index = 0; index < items.size(); index++) {
        EntityValue item = items.get(index);
        iteration(item, index, items.size());
        // iteration runs before the adjustment skip, so invoiceItem always names the current row.
        if ("Y".equals(item.get("isAdjustment"))) continue;
        BigDecimal quantity = item.get("quantity") == null ? ONE : (BigDecimal) item.get("quantity");
        BigDecimal amount = InvoiceAutoPostingJava.truth(item.get("amount")) ? (BigDecimal) item.get("amount") : ZERO;
        // Rounded to cents, half up: quantity 3 and amount 1.235 give 3.705, stored as 3.71.
        BigDecimal total = quantity.multiply(amount).setScale(2, RoundingMode.HALF_UP);
        c.put("itemTotal", total);
        if (total.signum() == 0) continue;
        c.put("invoiceTotal", ((BigDecimal) c.get("invoiceTotal")).add(total));
        // entryCommonMap is copied into item-level entries through entry(..., true); balance
        // entries leave it out.
        c.put("entryCommonMap", InvoiceAutoPostingJava.fields("invoiceItemSeqId", item.get("invoiceItemSeqId"),
            "productId", item.get("productId"), "assetId", item.get("assetId"), "description", item.get("description")));
        if (c.get("fromPartyAcctgPreference") != null && !postFromItem(item))
          return;
        if (c.get("toPartyAcctgPreference") != null) {
          // The to side debits the item account chosen with direction I; asset profit accounts are
          // not considered here.
          if (!selectItemAccount(item, "to", "I", false) || !entry("to", total, "D", c.get("itemGlAccountTypeEnumId"), c.get("itemGlAccountId"), true))
            return;
        }
      }

      // One balancing entry per side for the invoice total, a debit on the from side and a credit
      // on the to side. For example, items of 100.00 and 50.00 give a single 150.00 entry against
      // the account from get#InvoiceTypeTransType.
      for (String side : List.of("from", "to")) {
        if (!InvoiceAutoPostingJava.truth(c.get(side + "PartyAcctgPreference"))) continue;
        Map<String, Object> type = row(side + "InvoiceTypeTransTypeOut");
        if (!InvoiceAutoPostingJava.truth(type.get("glAccountId"))) c.put("useErrorJournal", true);
        if (!entry(side, (BigDecimal) c.get("invoiceTotal"), side.equals("from") ? "D" : "C", type.get("glAccountTypeEnumId"), type.get("glAccountId"), false))
          return;
      }

      // Same choice as in postInvoiceAdjustment: if any account is missing, the transactions go
      // unposted to each side's error journal; otherwise the transactions of sides with a
      // preference are posted.
      if (InvoiceAutoPostingJava.truth(c.get("useErrorJournal"))) {
        for (String side : List.of("from", "to")) {
          Object journal = InvoiceAutoPostingJava.get(row(side + "PartyAcctgPreference"), "errorGlJournalId");
          if (InvoiceAutoPostingJava.truth(journal) && !call("update#mantle.ledger.transaction.AcctgTrans", InvoiceAutoPostingJava.fields("acctgTransId", row(side + "AcctgTrans").get("acctgTransId"), "glJournalId", journal)))
            return;
        }
      } else {
        for (String side : List.of("from", "to")) {
          if (InvoiceAutoPostingJava.truth(c.get(side + "PartyAcctgPreference")) && !call(LEDGER + "post#AcctgTrans", InvoiceAutoPostingJava.fields("acctgTransId", row(side + "AcctgTrans").get("acctgTransId"))))
            return;
        }
      }
      // Success is recorded before adjustment items are posted, so this result does not depend on
      // the adjustment postings below.
      invoice.put("acctgTransResultEnumId", "AtrSuccess");
      ((EntityValue) invoice).update();
      c.put("fromAcctgTransId", InvoiceAutoPostingJava.get(row("fromAcctgTrans"), "acctgTransId"));
      c.put("toAcctgTransId", InvoiceAutoPostingJava.get(row("toAcctgTrans"), "acctgTransId"));

      // Each adjustment item gets its own post#InvoiceAdjustment call after the main transactions
      // exist; the first error stops the loop.
      for (int index = 0; index < items.size(); index++) {
        EntityValue item = items.get(index);
        iteration(item, index, items.size());
        if ("Y".equals(item.get("isAdjustment")) && !call(INVOICE + "post#InvoiceAdjustment",
            InvoiceAutoPostingJava.fields("invoiceId", item.get("invoiceId"), "invoiceItemSeqId", item.get("invoiceItemSeqId"))))
          return;
      }
    }

    /**
     * Stores the invoice-type lookup under side+"InvoiceTypeTransTypeOut" for the balance entries
     * in run. It fails with an error when that lookup yields no transaction type. Otherwise it
     * creates the transaction and keeps its row as side+"AcctgTrans".
     */
    boolean createTransaction(String side, String other, String payable, Map<String, Object> invoice) {
      String out = side + "InvoiceTypeTransTypeOut";
      if (!call(INVOICE + "get#InvoiceTypeTransType", InvoiceAutoPostingJava.fields("invoiceTypeEnumId", invoice.get("invoiceTypeEnumId"),
          "organizationPartyId", invoice.get(side + "PartyId"), "isPayable", payable), out, true))
        return false;
      Object type = row(out).get("acctgTransTypeEnumId");
      if (!InvoiceAutoPostingJava.truth(type)) {
        message("Cannot post invoice [${invoiceId}], no accounting transaction type for invoice type ${invoice.invoiceTypeEnumId}", true);
        return false;
      }
      if (!call(LEDGER + "create#AcctgTrans", InvoiceAutoPostingJava.fields("acctgTransTypeEnumId", type, "organizationPartyId", invoice.get(side + "PartyId"),
          "otherPartyId", invoice.get(other + "PartyId"), "amountUomId", invoice.get("currencyUomId"), "invoiceId", invoice.get("invoiceId"),
          "transactionDate", invoice.get("invoiceDate")), null, true))
        return false;
      // The new row is found with the context as condition map, which by now holds the create
      // call's merged output.
      one(side + "AcctgTrans", ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").condition(c).one());
      return true;
    }

    /**
     * Writes the from-side entries for one item. For a fixed-asset item with an asset-type account
     * and an acquire cost, fixedAssetEntries writes the asset entries and may shrink itemTotal to
     * the gain. Any remaining itemTotal is then credited to the item account.
     */
    boolean postFromItem(EntityValue item) {
      // Cleared first so that an asset account from an earlier item cannot apply to this one.
      c.put("assetTypeGlAccount", null);
      if (InvoiceAutoPostingJava.truth(item.get("assetId"))) {
        one("asset", ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", item.get("assetId")).one());
        Map<String, Object> asset = row("asset");
        if (InvoiceAutoPostingJava.truth(asset.get("assetTypeEnumId"))) {
          one("assetTypeEnum", ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", asset.get("assetTypeEnumId")).one());
          // The result is merged into the context; this merge is what can set assetTypeGlAccount
          // for the check below.
          if (!call("mantle.ledger.AssetAutoPostServices.get#AssetTypeGlAccount", InvoiceAutoPostingJava.fields("organizationPartyId", row("fromPartyAcctgPreference").get("organizationPartyId"),
              "assetTypeEnumId", asset.get("assetTypeEnumId"), "classEnumId", asset.get("classEnumId")), null, true))
            return false;
        }
      }
      Map<String, Object> asset = row("asset");
      Map<String, Object> assetAccount = row("assetTypeGlAccount");
      // A fixed asset is one whose type enum is AstTpFixed itself or has AstTpFixed as its parent.
      if ("ItemAsset".equals(item.get("itemTypeEnumId")) && InvoiceAutoPostingJava.truth(assetAccount) && InvoiceAutoPostingJava.truth(asset.get("acquireCost"))
          && ("AstTpFixed".equals(row("assetTypeEnum").get("enumId")) || "AstTpFixed".equals(row("assetTypeEnum").get("parentEnumId")))) {
        if (!fixedAssetEntries(item, asset, assetAccount)) return false;
      }
      if (((BigDecimal) c.get("itemTotal")).signum() != 0) {
        if (!selectItemAccount(item, "from", "O", true) || !entry("from", (BigDecimal) c.get("itemTotal"), "C", c.get("itemGlAccountTypeEnumId"), c.get("itemGlAccountId"), true))
          return false;
      }
      return true;
    }

    /**
     * Takes the asset off the books: credits its acquire cost to the issuance account, debits
     * accumulated depreciation, and books the gap to the sale price as gain or loss. With price
     * 800, cost 1000 and depreciation 300, profit is 800 - 700 = 100 and itemTotal becomes 100.
     * With price 600, profit is -100, itemTotal becomes 0 and 100 is debited to the loss account.
     */
    boolean fixedAssetEntries(EntityValue item, Map<String, Object> asset, Map<String, Object> assetAccount) {
      c.put("issuanceGlAccountTypeEnumId", "GatUnissuedFixedAsset");
      c.put("issuanceGlAccountId", assetAccount.get("issuanceGlAccountId"));
      if (!defaultAssetAccount("issuanceGlAccountId", "issuanceGlAccountTypeEnumId", "issuanceGlAccountOut")
          || !entry("from", (BigDecimal) asset.get("acquireCost"), "C", c.get("issuanceGlAccountTypeEnumId"), c.get("issuanceGlAccountId"), true))
        return false;
      if (InvoiceAutoPostingJava.truth(asset.get("depreciation"))) {
        c.put("accDepGlAccountTypeEnumId", "GatFaAccumDepreciation");
        c.put("accDepreciationGlAccountId", assetAccount.get("accDepreciationGlAccountId"));
        if (!defaultAssetAccount("accDepreciationGlAccountId", "accDepGlAccountTypeEnumId", "accDepreciationGlAccountOut")
            || !entry("from", (BigDecimal) asset.get("depreciation"), "D", c.get("accDepGlAccountTypeEnumId"), c.get("accDepreciationGlAccountId"), true))
          return false;
      }
      // Missing depreciation counts as zero in the book value.
      BigDecimal depreciation = InvoiceAutoPostingJava.truth(asset.get("depreciation")) ? (BigDecimal) asset.get("depreciation") : ZERO;
      BigDecimal profit = ((BigDecimal) c.get("itemTotal")).subtract(((BigDecimal) asset.get("acquireCost")).subtract(depreciation));
      c.put("profitLoss", profit);
      // profitLoss keeps the signed value; itemTotal is clamped at zero so that postFromItem
      // writes no profit entry after a loss.
      c.put("itemTotal", profit.signum() > 0 ? profit : ZERO);
      if (profit.signum() < 0) {
        c.put("lossGlAccountId", item.get("overrideGlAccountId"));
        // The loss account comes from the item's override, then from the asset type's account,
        // then from the item lookup in selectAccount.
        if (!InvoiceAutoPostingJava.truth(c.get("lossGlAccountId")) && assetAccount != null) c.put("lossGlAccountId", assetAccount.get("lossGlAccountId"));
        if (!selectAccount(item, "from", "O", "lossGlAccountId", "lossGlAccountTypeEnumId", "lossGlAccountOut")
            || !entry("from", profit.negate(), "D", c.get("lossGlAccountTypeEnumId"), c.get("lossGlAccountId"), true))
          return false;
      }
      return true;
    }

    /**
     * Fills context key id with a default account for the type held under key type when none is
     * set. The lookup uses the from transaction's type and parties, and the reply is stored under
     * out. An account that is still missing only sets useErrorJournal.
     */
    boolean defaultAssetAccount(String id, String type, String out) {
      if (!InvoiceAutoPostingJava.truth(c.get(id))) {
        Map<String, Object> tx = row("fromAcctgTrans");
        if (!call(LEDGER + "get#DefaultGlAccountByType", InvoiceAutoPostingJava.fields("glAccountTypeEnumId", c.get(type), "acctgTransTypeEnumId", tx.get("acctgTransTypeEnumId"),
            "organizationPartyId", tx.get("organizationPartyId"), "otherPartyId", tx.get("otherPartyId")), out, false))
          return false;
        c.put(id, row(out).get("glAccountId"));
      }
      if (!InvoiceAutoPostingJava.truth(c.get(id))) c.put("useErrorJournal", true);
      return true;
    }

    /**
     * Tries the override account first, then, when useAsset is set, the asset type's profit
     * account, then the lookup in selectAccount.
     */
    boolean selectItemAccount(EntityValue item, String side, String direction, boolean useAsset) {
      c.put("itemGlAccountId", item.get("overrideGlAccountId"));
      if (!InvoiceAutoPostingJava.truth(c.get("itemGlAccountId")) && useAsset && row("assetTypeGlAccount") != null)
        c.put("itemGlAccountId", row("assetTypeGlAccount").get("profitGlAccountId"));
      return selectAccount(item, side, direction, "itemGlAccountId", "itemGlAccountTypeEnumId", "invoiceItemGlAccountOut");
    }

    /**
     * Resolves the account id and type into context keys id and type. With no id, it asks
     * get#InvoiceItemGlAccount and stores the reply under out; with an id, it reads the type from
     * the cached GlAccount row. It returns false only on a service error, and an unresolved
     * account sets useErrorJournal instead.
     */
    boolean selectAccount(EntityValue item, String side, String direction, String id, String type, String out) {
      if (!InvoiceAutoPostingJava.truth(c.get(id))) {
        Map<String, Object> tx = row(side + "AcctgTrans");
        if (!call(INVOICE + "get#InvoiceItemGlAccount", InvoiceAutoPostingJava.fields("acctgTransTypeEnumId", tx.get("acctgTransTypeEnumId"), "organizationPartyId", tx.get("organizationPartyId"),
            "otherPartyId", tx.get("otherPartyId"), "itemTypeEnumId", item.get("itemTypeEnumId"), "productId", item.get("productId"),
            "assetId", item.get("assetId"), "direction", direction), out, false))
          return false;
        c.put(id, InvoiceAutoPostingJava.get(row(out), "glAccountId"));
        c.put(type, InvoiceAutoPostingJava.get(row(out), "glAccountTypeEnumId"));
      } else {
        one("glAccount", ec.getEntity().find("mantle.ledger.account.GlAccount").useCache(true).condition("glAccountId", c.get(id)).one());
        c.put(type, InvoiceAutoPostingJava.get(row("glAccount"), "glAccountTypeEnumId"));
      }
      if (!InvoiceAutoPostingJava.truth(c.get(id))) c.put("useErrorJournal", true);
      return true;
    }

    /**
     * Writes one entry on the side's transaction; common adds the current item's fields from
     * entryCommonMap, and balance entries pass false so they carry no item data.
     */
    boolean entry(String side, BigDecimal amount, String flag, Object type, Object account, boolean common) {
      Map<String, Object> input = common ? new LinkedHashMap<>(row("entryCommonMap")) : new LinkedHashMap<>();
      Map<String, Object> tx = row(side + "AcctgTrans");
      input.putAll(InvoiceAutoPostingJava.fields("amount", amount, "acctgTransId", tx.get("acctgTransId"),
          "acctgTrans", tx, "debitCreditFlag", flag, "glAccountTypeEnumId", type, "glAccountId", account));
      return call(LEDGER + "create#AcctgTransEntry", input);
    }

    /**
     * Publishes the current item and whether another follows: index 0 of 3 gives true, and index 2
     * of 3 gives false.
     */
    void iteration(EntityValue item, int index, int size) {
      c.put("invoiceItem", item);
      c.put("invoiceItem_has_next", index + 1 < size);
    }

    /**
     * Expands ${...} references against the context, then reports the text as an error when error
     * is true, else as info.
     */
    void message(String text, boolean error) {
      String expanded = ec.getResource().expand(text, "");
      if (error) ec.getMessage().addError(expanded);
      else ec.getMessage().addMessage(expanded, "info");
    }

    /**
     * An empty out means the result is not stored.
     */
    boolean call(String name, Map<String, Object> input) {
      return call(name, input, "", false);
    }

    // out == null merges the result into the context, an empty out discards it,
    // otherwise the result is stored (or merged) under the out key
    boolean call(String name, Map<String, Object> input, String out, boolean merge) {
      Map<String, Object> result = ec.getService().sync().name(name).parameters(input).call();
      if (out == null) {
        if (result != null) c.putAll(result);
      } else if (!out.isEmpty()) {
        Map<String, Object> previous = row(out);
        if (merge && previous != null) {
          if (result != null && !result.isEmpty()) previous.putAll(result);
        } else {
          c.put(out, result);
        }
      }
      return !ec.getMessage().hasError();
    }

    /**
     * A plain map already under key absorbs the found row's fields in place; an EntityValue or an
     * absent value is replaced, so a null find clears the key.
     */
    void one(String key, EntityValue found) {
      Object previous = c.get(key);
      if (previous instanceof Map && !(previous instanceof EntityValue)) {
        if (found != null && !found.isEmpty()) row(key).putAll(found);
      } else {
        c.put(key, found);
      }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> row(String key) {
      return (Map<String, Object>) c.get(key);
    }
  }

  /**
   * Null-safe lookup, so optional rows such as a missing side's transaction yield null.
   */
  private static Object get(Map<?, ?> row, String key) {
    return row == null ? null : row.get(key);
  }

  /**
   * Delegates to JavaTemplateExpander.truth for the presence checks in this class.
   */
  private static boolean truth(Object value) {
    return JavaTemplateExpander.truth(value);
  }

  /**
   * Builds an insertion-ordered map from alternating key and value arguments, e.g. fields("a", 1,
   * "b", 2) gives {a=1, b=2}. Null values are kept, a repeated key keeps its last value, and an
   * odd count throws at the missing value.
   */
  private static Map<String, Object> fields(Object... pairs) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
    return result;
  }
}
