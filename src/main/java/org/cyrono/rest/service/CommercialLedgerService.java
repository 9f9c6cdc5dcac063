package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;

/**
 * Each method runs its work in an execution context with artifact authorization switched off, so
 * access is decided by this class's own authorized check.
 */
public class CommercialLedgerService implements GovernedCapitalInvestmentService.LedgerGateway {
  /**
   * TRANS, ENTRY and SUMMARY also serve as the authority label in the list envelopes.
   */
  static final String TRANS = "mantle.ledger.transaction.AcctgTrans";
  static final String ENTRY = "mantle.ledger.transaction.AcctgTransEntry";
  static final String ACCOUNT = "mantle.ledger.account.GlAccount";
  static final String ACCOUNT_ORG = "mantle.ledger.account.GlAccountOrganization";
  static final String SUMMARY = "mantle.ledger.account.GlAccountOrgTimePeriod";
  static final String PERIOD = "mantle.party.time.TimePeriod";
  static final String PREFERENCE = "mantle.ledger.config.PartyAcctgPreference";
  /**
   * Prefix joined to a verb in nativeCall, so "post#AcctgTrans" resolves to
   * "mantle.ledger.LedgerServices.post#AcctgTrans".
   */
  private static final String LEDGER = "mantle.ledger.LedgerServices.";
  /**
   * Position matters: index 0 must map to the debit-normal cash account, and indexes 1 and 2 to
   * the credit-normal equity accounts for capital and premium, which preflight and the entry plan
   * read by index.
   */
  private static final List<String> MAPPING_TYPES = List.of(
      "GatCapitalInvestmentBank", "GatCapitalInvestmentCapital", "GatCapitalInvestmentPremium");

  private final ExecutionContextFactory ecf;
  /**
   * Used only by apply, which runs its work through this runner under the actor's identity.
   */
  private final ApprovedApplicationPrincipalRunner runner;

  public CommercialLedgerService(ExecutionContextFactory ecf) {
    this.ecf = ecf;
    this.runner = new ApprovedApplicationPrincipalRunner(ecf);
  }

  /**
   * Counts before paging so totalCount covers every matching row, and orders newest first with the
   * id as tiebreak so pages stay stable.
   */
  public Map<String, Object> listTransactions(String actor, String orgPartyId, int page, int pageSize) {
    return read(actor, orgPartyId, ec -> {
      EntityFind find = ec.getEntity().find(TRANS).condition("organizationPartyId", orgPartyId);
      long total = find.count();
      List<Map<String, Object>> data = new ArrayList<>();
      for (EntityValue value : find.orderBy("-transactionDate,-acctgTransId")
          .offset(offset(page, pageSize)).limit(bounded(pageSize)).list()) data.add(transaction(value));
      return envelope(data, page, pageSize, total, TRANS);
    });
  }

  public Map<String, Object> listEntries(
      String actor, String orgPartyId, String transactionId, int page, int pageSize) {
    // Rejected before any context is opened, so a blank id never reaches the store.
    if (text(transactionId).isEmpty()) return error("VALIDATION_ERROR", "An accounting transaction identity is required");
    return read(actor, orgPartyId, ec -> {
      // Entries are selected by transaction id alone, so this ownership check keeps another
      // organization's entries out of the result.
      if (ec.getEntity().find(TRANS).condition("acctgTransId", transactionId)
          .condition("organizationPartyId", orgPartyId).one() == null) {
        return error("RESOURCE_NOT_FOUND", "Transaction is not in the authorized organization");
      }
      EntityFind find = ec.getEntity().find(ENTRY).condition("acctgTransId", transactionId);
      long total = find.count();
      // Read again only for its currency, which is stamped on every returned entry; the ownership
      // check above guarantees it is not null.
      EntityValue transaction = ec.getEntity().find(TRANS).condition("acctgTransId", transactionId).one();
      List<Map<String, Object>> data = new ArrayList<>();
      for (EntityValue value : find.orderBy("acctgTransEntrySeqId").offset(offset(page, pageSize))
          .limit(bounded(pageSize)).list()) data.add(entry(ec, value, orgPartyId, text(transaction.get("amountUomId"))));
      return envelope(data, page, pageSize, total, ENTRY);
    });
  }

  public Map<String, Object> listBalances(String actor, String orgPartyId, String periodId, int page, int pageSize) {
    // An empty account id means no account filter, so every account of the organization is listed.
    return listBalances(actor, orgPartyId, periodId, "", page, pageSize);
  }

  public Map<String, Object> listBalances(
      String actor, String orgPartyId, String periodId, String accountId, int page, int pageSize) {
    if (text(periodId).isEmpty()) return error("VALIDATION_ERROR", "A fiscal period identity is required");
    return read(actor, orgPartyId, ec -> {
      EntityValue period = ec.getEntity().find(PERIOD).condition("timePeriodId", periodId)
          .condition("partyId", orgPartyId).one();
      if (period == null) return error("RESOURCE_NOT_FOUND", "Period is not in the authorized organization");
      // Balances carry the preference's base currency as a label; amounts are returned as stored,
      // with no conversion.
      EntityValue preference = ec.getEntity().find(PREFERENCE).condition("organizationPartyId", orgPartyId).one();
      if (preference == null) {
        return error("LEDGER_CONFIGURATION_REQUIRED", "Explicit organization accounting preferences are required");
      }
      EntityFind find = ec.getEntity().find(ACCOUNT_ORG).condition("organizationPartyId", orgPartyId);
      // With an account id the query matches at most that account's membership row, so totalCount
      // is 0 or 1.
      if (!text(accountId).isEmpty()) find.condition("glAccountId", text(accountId));
      long total = find.count();
      List<Map<String, Object>> data = new ArrayList<>();
      for (EntityValue account : find.orderBy("glAccountId").offset(offset(page, pageSize)).limit(bounded(pageSize)).list()) {
        data.add(balance(ec, orgPartyId, periodId, text(account.get("glAccountId")),
            text(preference.get("baseCurrencyUomId"))));
      }
      Map<String, Object> envelope = envelope(data, page, pageSize, total, SUMMARY);
      // The period row is attached so the caller can see its dates and closed flag beside the
      // balances.
      envelope.put("period", fields(period, "timePeriodId", "timePeriodTypeId", "partyId", "fromDate", "thruDate", "isClosed"));
      return envelope;
    });
  }

  /**
   * Requires write permission even though nothing is written, and calls preflight without locks.
   */
  @Override public Map<String, Object> preview(String actor, Map<String, Object> request) {
    return context(ec -> {
      String orgPartyId = text(request.get("organizationPartyId"));
      if (!authorized(ec, actor, orgPartyId, true)) return denied();
      return preflight(ec, request, false);
    });
  }

  @Override public boolean authorized(String actor, String orgPartyId, boolean write) {
    // If the work fails, context returns an error map with no "authorized" key, so this comparison
    // yields false.
    return context(ec -> Map.<String, Object>of("authorized", authorized(ec, actor, orgPartyId, write))).get("authorized") == Boolean.TRUE;
  }

  @Override public Map<String, Object> apply(String actor, String commandId, Map<String, Object> payload) {
    return runner.execute(actor, () -> {
      ExecutionContext ec = ecf.getExecutionContext();
      // enableAuthz runs in the finally block only when this call returned false.
      boolean disabled = ec.getArtifactExecution().disableAuthz();
      try {
        String orgPartyId = text(payload.get("organizationPartyId"));
        // Checked again here because permission or membership may have been removed since preview.
        if (!authorized(ec, actor, orgPartyId, true)) {
          throw new KnownFailure("CAPABILITY_DENIED", "Finance permission or organization membership was revoked");
        }
        // A transaction already carrying this command id is returned as reused without running
        // preflight; readBack still throws if it no longer matches the payload.
        EntityValue prior = ec.getEntity().find(TRANS).condition("organizationPartyId", orgPartyId)
            .condition("voucherRef", commandId).one();
        if (prior != null) {
          Map<String, Object> readBack = readBack(ec, payload, text(prior.get("acctgTransId")), commandId);
          return Map.of("schemaVersion", "magicball.capital-investment-receipt/v1",
              "operationId", "accounting.record-capital-investment", "acctgTransId", prior.get("acctgTransId"),
              "organizationPartyId", orgPartyId, "after", readBack, "readBackVerified", true, "reused", true);
        }
        // With locked set, preflight reads the preference, time zone setting, periods, mappings
        // and accounts with forUpdate, so they cannot change between this check and the posting.
        Map<String, Object> revalidated = preflight(ec, payload, true);
        if (revalidated.containsKey("error")) throw new KnownFailure(
            text(revalidated.get("errorCode")), text(revalidated.get("errorMessage")));
        // The payload must carry the fingerprint that preview produced; any change to currency,
        // zone, account fields or period rows gives a different hash.
        if (!text(payload.get("configurationFingerprint")).equals(revalidated.get("configurationFingerprint"))) {
          throw new KnownFailure("STALE_OR_MISMATCHED_SCOPE", "Accounting configuration changed since preview");
        }
        // child returns an empty map when the key is missing, so a payload with no recipe never
        // equals the freshly built one.
        if (!child(payload, "approvedRecipe").equals(child(revalidated, "approvedRecipe"))) {
          throw new KnownFailure("STALE_OR_MISMATCHED_SCOPE",
              "The approved accounting recipe differs from the current configuration");
        }
        // Looked up again after the locks are held, so an apply for the same command that
        // committed while this one waited is returned as reused rather than posted twice.
        EntityValue concurrent = ec.getEntity().find(TRANS).condition("organizationPartyId", orgPartyId)
            .condition("voucherRef", commandId).one();
        if (concurrent != null) {
          Map<String, Object> readBack = readBack(ec, payload, text(concurrent.get("acctgTransId")), commandId);
          return Map.of("schemaVersion", "magicball.capital-investment-receipt/v1",
              "operationId", "accounting.record-capital-investment", "acctgTransId", concurrent.get("acctgTransId"),
              "organizationPartyId", orgPartyId, "after", readBack, "readBackVerified", true, "reused", true);
        }
        // voucherRef carries the command id, which is the key later apply and reconcile calls use
        // to find this transaction.
        Map<String, Object> created = nativeCall(ec, "create#AcctgTrans", Map.of(
            "organizationPartyId", orgPartyId, "acctgTransTypeEnumId", "AttCapitalization",
            "amountUomId", payload.get("currencyUomId"), "transactionDate", timestamp(payload.get("transactionDate")),
            "voucherRef", commandId, "description", "Approved capital investment"));
        String transactionId = text(created.get("acctgTransId"));
        if (transactionId.isEmpty()) throw new KnownFailure("NATIVE_TRANSACTION_FAILED", "Native accounting transaction was not created");
        // Entries come from the revalidated plan, which was just shown equal to the payload's
        // approved recipe.
        List<Map<String, Object>> entries = maps(revalidated.get("entries"));
        for (Map<String, Object> entry : entries) nativeCall(ec, "create#AcctgTransEntry", Map.of(
            "acctgTransId", transactionId, "glAccountId", entry.get("glAccountId"),
            "debitCreditFlag", entry.get("debitCreditFlag"), "amount", decimal(entry.get("amount"))));
        // Posting happens only after every entry exists, so the ledger summaries see the complete
        // balanced set.
        nativeCall(ec, "post#AcctgTrans", Map.of("acctgTransId", transactionId));
        Map<String, Object> after = readBack(ec, payload, transactionId, commandId);
        // revalidated holds the locked baselines taken before creation, and after holds the
        // balances read after posting.
        verifyDeltas(revalidated, after);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", "magicball.capital-investment-receipt/v1");
        result.put("operationId", "accounting.record-capital-investment");
        result.put("acctgTransId", transactionId);
        result.put("organizationPartyId", orgPartyId);
        result.put("before", revalidated);
        result.put("after", after);
        result.put("readBackVerified", true);
        return result;
      } finally {
        if (!disabled) ec.getArtifactExecution().enableAuthz();
      }
    });
  }

  /**
   * Only reports state: no transaction for the command gives noEffect, otherwise readBack verifies
   * it and a mismatch comes back as an error map through context.
   */
  @Override public Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> payload) {
    return context(ec -> {
      String orgPartyId = text(payload.get("organizationPartyId"));
      if (!authorized(ec, actor, orgPartyId, true)) return denied();
      EntityValue transaction = ec.getEntity().find(TRANS).condition("organizationPartyId", orgPartyId)
          .condition("voucherRef", commandId).one();
      if (transaction == null) return Map.of("noEffect", true);
      Map<String, Object> after = readBack(ec, payload, text(transaction.get("acctgTransId")), commandId);
      return Map.of("schemaVersion", "magicball.capital-investment-receipt/v1",
          "operationId", "accounting.record-capital-investment", "acctgTransId", transaction.get("acctgTransId"),
          "organizationPartyId", orgPartyId, "after", after, "readBackVerified", true, "reconciled", true);
    });
  }

  /**
   * Returns an error map at the first failed check, in the order written below, and otherwise a
   * read-only plan; it performs no writes itself.
   */
  private Map<String, Object> preflight(ExecutionContext ec, Map<String, Object> payload, boolean locked) {
    String orgPartyId = text(payload.get("organizationPartyId"));
    EntityValue preference = ec.getEntity().find(PREFERENCE).condition("organizationPartyId", orgPartyId)
        .forUpdate(locked).one();
    // Real-time summaries must be on, because later steps read period summary rows as balance
    // baselines and require their presence.
    if (preference == null || !"Y".equals(preference.get("realTimeGlSummary"))
        || !text(payload.get("currencyUomId")).equals(preference.get("baseCurrencyUomId"))) {
      return error("LEDGER_CONFIGURATION_REQUIRED",
          "Explicit matching currency and real-time organization summaries are required");
    }
    EntityValue setting = ec.getEntity().find("mantle.party.PartySetting").condition("partyId", orgPartyId)
        .condition("partySettingTypeId", "OrgAccountingTimeZone").forUpdate(locked).one();
    if (setting == null || text(setting.get("settingValue")).isEmpty()) {
      return error("LEDGER_CONFIGURATION_REQUIRED", "An explicit organization accounting time zone is required");
    }
    java.time.ZoneId zone;
    // ZoneId.of throws on an unknown or malformed id, which is reported as a configuration error
    // rather than a read failure.
    try { zone = java.time.ZoneId.of(text(setting.get("settingValue"))); }
    catch (Exception invalid) { return error("LEDGER_CONFIGURATION_REQUIRED", "Organization accounting time zone is invalid"); }
    String transactionDate = text(payload.get("transactionDate"));
    java.time.Instant transactionInstant;
    // A bare yyyy-MM-dd value is pinned to noon in the organization's zone; any other form must be
    // an ISO instant, or timestamp throws.
    if (transactionDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) transactionInstant = java.time.LocalDate
        .parse(transactionDate).atTime(12, 0).atZone(zone).toInstant();
    else transactionInstant = timestamp(transactionDate).toInstant();
    // The business date is taken in the organization's zone, so an instant at 23:30 UTC in a zone
    // two hours ahead falls on the next calendar day.
    java.time.LocalDate businessDate = transactionInstant.atZone(zone).toLocalDate();
    Map<String, Object> normalizedInput = new LinkedHashMap<>(
        GovernedCapitalInvestmentService.normalizedInput(payload));
    // The normalized input records the resolved instant, not the caller's raw text.
    normalizedInput.put("transactionDate", transactionInstant.toString());
    List<Map<String, Object>> periods = new ArrayList<>();
    java.util.Set<String> types = new HashSet<>();
    // Both bounds are inclusive, so a period whose thruDate equals the business date still covers
    // it.
    for (EntityValue period : ec.getEntity().find(PERIOD).condition("partyId", orgPartyId)
        .condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO, java.sql.Date.valueOf(businessDate))
        .condition("thruDate", EntityCondition.GREATER_THAN_EQUAL_TO, java.sql.Date.valueOf(businessDate))
        .orderBy("timePeriodId").forUpdate(locked).list()) {
      String type = text(period.get("timePeriodTypeId"));
      // Only fiscal period types are considered; other period types covering the date are skipped.
      if (!java.util.Set.of("FiscalYear", "FiscalQuarter", "FiscalMonth", "FiscalWeek", "FiscalBiWeek").contains(type)) continue;
      // isClosed must be exactly "N", so a null or any other value counts as closed.
      if (!"N".equals(period.get("isClosed"))) return error(
          "FISCAL_PERIOD_CLOSED", "All covering fiscal periods must be explicitly open");
      // Set.add returns false on a repeat, so two covering periods of the same type are treated as
      // ambiguous.
      if (!types.add(type)) return error("LEDGER_CONFIGURATION_REQUIRED", "Ambiguous covering fiscal periods");
      periods.add(fields(period, "timePeriodId", "timePeriodTypeId", "partyId", "fromDate", "thruDate", "isClosed"));
    }
    // Year, quarter and month are mandatory; week and bi-week periods are optional.
    if (!types.containsAll(List.of("FiscalYear", "FiscalQuarter", "FiscalMonth"))) return error(
        "LEDGER_CONFIGURATION_REQUIRED", "Existing year, quarter and month periods must cover the transaction date");
    List<Map<String, Object>> accounts = new ArrayList<>();
    for (int index = 0; index < MAPPING_TYPES.size(); index++) {
      EntityValue mapping = ec.getEntity().find("mantle.ledger.config.GlAccountTypeDefault")
          .condition("organizationPartyId", orgPartyId).condition("glAccountTypeEnumId", MAPPING_TYPES.get(index))
          .forUpdate(locked).one();
      if (mapping == null) return error("LEDGER_CONFIGURATION_REQUIRED", "Capital investment account mappings are missing");
      String accountId = text(mapping.get("glAccountId"));
      EntityValue account = ec.getEntity().find(ACCOUNT).condition("glAccountId", accountId).forUpdate(locked).one();
      EntityValue organizationAccount = ec.getEntity().find(ACCOUNT_ORG)
          .condition("organizationPartyId", orgPartyId).condition("glAccountId", accountId).forUpdate(locked).one();
      // Index 0 must be debit-normal and of the cash class; indexes 1 and 2 must be credit-normal
      // and of the owners' equity class, and all must be permanent money accounts open to posting.
      boolean permanentMoney = account != null && organizationAccount != null && !"Y".equals(account.get("disallowPosting"))
          && (index == 0 ? "Y" : "N").equals(account.get("isDebit")) && "N".equals(account.get("isTemporary"))
          && "GlrtMoney".equals(account.get("glResourceTypeEnumId"))
          && hasClass(ec, text(account.get("glAccountClassEnumId")), index == 0 ? "CASH_EQUIVALENT" : "OWNERS_EQUITY");
      if (!permanentMoney) return error("LEDGER_CONFIGURATION_REQUIRED",
          "Mapped accounts must be permanent money accounts of the cash/equity classes, permit posting and belong to the organization");
      accounts.add(fields(account, "glAccountId", "accountCode", "accountName", "isDebit", "isTemporary",
          "glResourceTypeEnumId", "disallowPosting", "glAccountClassEnumId"));
    }
    // Three mappings pointing at fewer than three distinct accounts are refused, since the plan
    // keeps bank, capital and premium on separate accounts.
    if (accounts.stream().map(a -> a.get("glAccountId")).distinct().count() != 3) return error(
        "LEDGER_CONFIGURATION_REQUIRED", "Bank, capital and premium accounts must be distinct");
    // decimal turns a missing amount into zero, so a payload without premiumAmount plans only two
    // entries.
    BigDecimal capital = decimal(payload.get("capitalAmount"));
    BigDecimal premium = decimal(payload.get("premiumAmount"));
    List<Map<String, Object>> entries = new ArrayList<>();
    // With capital 1000 and premium 250, the plan is debit bank 1250, credit capital 1000 and
    // credit premium 250, which balances.
    entries.add(plannedEntry(accounts.get(0), "D", capital.add(premium)));
    entries.add(plannedEntry(accounts.get(1), "C", capital));
    // A premium of zero or below adds no line, so the entry count is two or three.
    if (premium.signum() > 0) entries.add(plannedEntry(accounts.get(2), "C", premium));
    List<Map<String, Object>> balances = new ArrayList<>();
    // Rows are period-major, then in mapping order; readBack walks approved periods and accounts
    // in the same order, and verifyDeltas pairs the two lists by index.
    for (Map<String, Object> period : periods) for (Map<String, Object> account : accounts) {
      balances.add(balance(ec, orgPartyId, text(period.get("timePeriodId")), text(account.get("glAccountId")),
          text(payload.get("currencyUomId"))));
    }
    // Every row needs a summary and all five balance fields, because missing rows are not read as
    // zero baselines.
    if (balances.stream().anyMatch(row -> !Boolean.TRUE.equals(row.get("summaryPresent"))
        || List.of("postedBalance", "beginningBalance", "endingBalance", "postedDebits", "postedCredits")
        .stream().anyMatch(field -> row.get(field) == null))) return error(
        "LEDGER_CONFIGURATION_REQUIRED", "Explicit organization and fiscal-period balance baselines are required; missing summary rows are not treated as zero");
    Map<String, Object> preview = new LinkedHashMap<>();
    preview.put("entries", entries);
    preview.put("periods", periods);
    preview.put("balances", balances);
    // Debit and credit totals are equal by construction, so the difference is always reported as
    // "0.00".
    preview.put("debitTotal", capital.add(premium).toPlainString());
    preview.put("creditTotal", capital.add(premium).toPlainString());
    preview.put("debitCreditDifference", "0.00");
    // The hash input includes the accounts and periods as they print as maps, so any change in
    // their listed fields changes the fingerprint.
    preview.put("configurationFingerprint", fingerprint(orgPartyId + "|" + payload.get("currencyUomId")
        + "|" + zone + "|" + accounts + "|" + periods));
    preview.put("normalizedInput", normalizedInput);
    // The recipe leaves out balances, so postings by others between preview and apply do not make
    // it stale, while any change to accounts, periods, zone or dates does.
    preview.put("approvedRecipe", Map.of("organizationPartyId", orgPartyId,
        "currencyUomId", payload.get("currencyUomId"), "transactionDate", transactionInstant.toString(),
        "timeZone", zone.getId(), "businessDate", businessDate.toString(), "entries", entries,
        "periods", periods, "accounts", accounts));
    preview.put("readOnly", true);
    preview.put("commercialMutationPerformed", false);
    return preview;
  }

  /**
   * Throws LEDGER_READ_BACK_MISMATCH on any difference, and returns the transaction, its entries
   * and the current balances for every approved period and account.
   */
  private Map<String, Object> readBack(
      ExecutionContext ec, Map<String, Object> payload, String transactionId, String commandId) {
    String orgPartyId = text(payload.get("organizationPartyId"));
    EntityValue transaction = ec.getEntity().find(TRANS).condition("acctgTransId", transactionId)
        .condition("organizationPartyId", orgPartyId).one();
    // The posted row must be posted, of the capitalization type and actual fiscal type, carry this
    // command id, and match the payload's currency and instant exactly.
    if (transaction == null || !"Y".equals(transaction.get("isPosted"))
        || !"AttCapitalization".equals(transaction.get("acctgTransTypeEnumId"))
        || !"GLFT_ACTUAL".equals(transaction.get("glFiscalTypeEnumId"))
        || !commandId.equals(transaction.get("voucherRef"))
        || !text(payload.get("currencyUomId")).equals(transaction.get("amountUomId"))
        || timestamp(payload.get("transactionDate")).compareTo((Timestamp) transaction.get("transactionDate")) != 0) {
      throw new KnownFailure("LEDGER_READ_BACK_MISMATCH", "Posted transaction identity, organization, currency or date does not match the approved input");
    }
    // The recipe comes from the caller's payload, so it is cross-checked against the payload's own
    // organization, currency and date before its entries are trusted.
    Map<String, Object> approved = child(payload, "approvedRecipe");
    if (!orgPartyId.equals(approved.get("organizationPartyId"))
        || !text(payload.get("currencyUomId")).equals(approved.get("currencyUomId"))
        || !text(payload.get("transactionDate")).equals(approved.get("transactionDate"))
        || maps(approved.get("periods")).isEmpty()) {
      throw new KnownFailure("LEDGER_READ_BACK_MISMATCH", "The immutable approved accounting recipe is missing or inconsistent");
    }
    List<Map<String, Object>> entries = new ArrayList<>();
    // Entries are read in sequence order and compared position by position with the recipe's
    // entries.
    for (EntityValue value : ec.getEntity().find(ENTRY).condition("acctgTransId", transactionId)
        .orderBy("acctgTransEntrySeqId").list()) {
      entries.add(entry(ec, value, orgPartyId, text(payload.get("currencyUomId"))));
    }
    List<Map<String, Object>> expectedEntries = maps(approved.get("entries"));
    if (entries.size() != expectedEntries.size()) throw new KnownFailure(
        "LEDGER_READ_BACK_MISMATCH", "Posted entry count differs from the approved recipe");
    for (int index = 0; index < expectedEntries.size(); index++) {
      Map<String, Object> actual = entries.get(index), expected = expectedEntries.get(index);
      // Amounts are compared with compareTo, so 1250 and 1250.00 match; each posted line must also
      // be a non-summary entry.
      if (!expected.get("glAccountId").equals(actual.get("glAccountId"))
          || !expected.get("debitCreditFlag").equals(actual.get("debitCreditFlag"))
          || decimal(expected.get("amount")).compareTo(decimal(actual.get("amount"))) != 0
          || !"N".equals(actual.get("isSummary"))) {
        throw new KnownFailure("LEDGER_READ_BACK_MISMATCH", "Posted entries differ from the approved recipe");
      }
    }
    List<Map<String, Object>> balances = new ArrayList<>();
    for (Map<String, Object> period : maps(approved.get("periods"))) {
      EntityValue actualPeriod = ec.getEntity().find(PERIOD)
          .condition("timePeriodId", period.get("timePeriodId")).condition("partyId", orgPartyId).one();
      // Both dates are compared as the text that fields produces, which is the same form stored in
      // the recipe.
      if (actualPeriod == null || !text(period.get("fromDate"))
          .equals(text(fields(actualPeriod, "fromDate").get("fromDate")))
          || !text(period.get("thruDate")).equals(text(fields(actualPeriod, "thruDate").get("thruDate")))) {
        throw new KnownFailure("LEDGER_READ_BACK_MISMATCH", "An approved fiscal period identity or date range is no longer readable");
      }
      // distinct keeps one balance row per account even if the recipe repeats an account.
      for (String accountId : maps(approved.get("accounts")).stream()
          .map(account -> text(account.get("glAccountId"))).distinct().toList()) {
        Map<String, Object> balance = balance(ec, orgPartyId, text(period.get("timePeriodId")), accountId,
            text(payload.get("currencyUomId")));
        if (!Boolean.TRUE.equals(balance.get("summaryPresent"))) {
          throw new KnownFailure("LEDGER_READ_BACK_MISMATCH", "An approved accounting period summary is no longer readable");
        }
        balances.add(balance);
      }
    }
    return Map.of("transaction", transaction(transaction), "entries", entries, "balances", balances);
  }

  /**
   * Pairs each baseline row with the row at the same index after posting and throws unless every
   * change matches the planned entries.
   */
  private static void verifyDeltas(Map<String, Object> planned, Map<String, Object> after) {
    List<Map<String, Object>> before = maps(planned.get("balances")), observed = maps(after.get("balances"));
    for (int index = 0; index < before.size(); index++) {
      Map<String, Object> b = before.get(index), a = observed.get(index);
      BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
      // Sums planned amounts for this row's account, so with the example above the bank gets debit
      // 1250 and credit 0.
      for (Map<String, Object> entry : maps(planned.get("entries"))) if (entry.get("glAccountId").equals(a.get("glAccountId"))) {
        if ("D".equals(entry.get("debitCreditFlag"))) debit = debit.add(decimal(entry.get("amount")));
        else credit = credit.add(decimal(entry.get("amount")));
      }
      // A debit-normal account grows by debits minus credits, and a credit-normal account by
      // credits minus debits, so both bank (+1250) and capital (+1000) should rise.
      BigDecimal expectedDelta = "Y".equals(a.get("isDebit")) ? debit.subtract(credit) : credit.subtract(debit);
      // Posted and ending balances must move by the expected delta, debit and credit totals by the
      // planned sums, and the beginning balance must not move at all.
      boolean changed = Boolean.TRUE.equals(a.get("summaryPresent"))
          && decimal(a.get("postedBalance")).subtract(decimal(b.get("postedBalance"))).compareTo(expectedDelta) == 0
          && decimal(a.get("endingBalance")).subtract(decimal(b.get("endingBalance"))).compareTo(expectedDelta) == 0
          && decimal(a.get("postedDebits")).subtract(decimal(b.get("postedDebits"))).compareTo(debit) == 0
          && decimal(a.get("postedCredits")).subtract(decimal(b.get("postedCredits"))).compareTo(credit) == 0
          && decimal(a.get("beginningBalance")).compareTo(decimal(b.get("beginningBalance"))) == 0;
      if (!changed) throw new KnownFailure("LEDGER_BALANCE_DELTA_MISMATCH",
          "Organization and period balances did not move by the approved entry amounts");
    }
  }

  /**
   * Returns false at the first missing piece: blank ids, a disabled or partyless user, no
   * effective permission grant, missing roles, or no qualifying relationship.
   */
  static boolean authorized(ExecutionContext ec, String actor, String orgPartyId, boolean write) {
    if (text(actor).isEmpty() || text(orgPartyId).isEmpty()) return false;
    EntityValue user = ec.getEntity().find("cyrono.security.UserAccount").condition("userId", actor).one();
    if (user == null || "Y".equals(user.get("disabled")) || text(user.get("partyId")).isEmpty()) return false;
    // Write calls need the governed permission; reads need only the read permission.
    String required = write ? "COMMERCIAL_LEDGER_GOVERNED" : "COMMERCIAL_LEDGER_READ";
    // Only an effective permission granted directly to one of the actor's effective group memberships counts.
    Timestamp now = Timestamp.from(Instant.now());
    boolean allowed = false;
    for (EntityValue member : ec.getEntity().find("cyrono.security.UserGroupMember").condition("userId", actor).list()) {
      if (!effective(member, now, "fromDate", "thruDate")) continue;
      List<EntityValue> grants = ec.getEntity().find("cyrono.security.UserGroupPermission")
          .condition("userGroupId", member.get("userGroupId")).condition("userPermissionId", required).list();
      // One effective grant under any effective membership is enough.
      for (EntityValue grant : grants) if (effective(grant, now, "fromDate", "thruDate")) allowed = true;
    }
    // The organization must hold the internal-organization role and the user's party must hold the
    // employee role.
    if (!allowed || ec.getEntity().find("mantle.party.PartyRole").condition("partyId", orgPartyId)
        .condition("roleTypeId", "OrgInternal").one() == null || ec.getEntity().find("mantle.party.PartyRole")
        .condition("partyId", user.get("partyId")).condition("roleTypeId", "Employee").one() == null) return false;
    List<EntityValue> relationships = ec.getEntity().find("mantle.party.PartyRelationship")
        .condition("fromPartyId", user.get("partyId")).condition("toPartyId", orgPartyId)
        .condition("relationshipTypeEnumId", "PrtEmployee").condition("fromRoleTypeId", "Employee")
        .condition("toRoleTypeId", "OrgInternal").list();
    // The employment relationship must be effective now and carry no status id.
    for (EntityValue relationship : relationships) if (effective(relationship, now, "fromDate", "thruDate")
        && text(relationship.get("statusId")).isEmpty()) return true;
    return false;
  }

  /**
   * Null bounds are open; the start is inclusive and the end exclusive, so a row whose thruDate
   * equals now no longer counts.
   */
  private static boolean effective(EntityValue value, Timestamp now, String begin, String end) {
    Object fromDate = value.get(begin), thruDate = value.get(end);
    // Values are cast to java.util.Date, which covers both Timestamp and java.sql.Date columns.
    return (fromDate == null || ((java.util.Date) fromDate).getTime() <= now.getTime())
        && (thruDate == null || ((java.util.Date) thruDate).getTime() > now.getTime());
  }

  /**
   * Walks up the parentEnumId chain from the account's class, so a subclass whose ancestors
   * include the expected class passes.
   */
  private static boolean hasClass(ExecutionContext ec, String actual, String expected) {
    java.util.Set<String> visited = new HashSet<>();
    // The visited set stops cycles and the walk is capped at 30 steps; a blank id ends it with
    // false.
    while (!actual.isEmpty() && visited.size() < 30 && visited.add(actual)) {
      if (expected.equals(actual)) return true;
      EntityValue enumeration = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", actual).one();
      // The chain stops with false as soon as it reaches a row that is missing or is not an
      // account class enumeration.
      if (enumeration == null || !"GlAccountClass".equals(enumeration.get("enumTypeId"))) return false;
      actual = text(enumeration.get("parentEnumId"));
    }
    return false;
  }

  /**
   * Needs an organization id and read permission before running the work; otherwise it returns a
   * validation error or the denied map.
   */
  private Map<String, Object> read(String actor, String orgPartyId, Work work) {
    if (text(orgPartyId).isEmpty()) return error("VALIDATION_ERROR", "An exact organization identity is required");
    return context(ec -> authorized(ec, actor, orgPartyId, false) ? work.run(ec) : denied());
  }

  private Map<String, Object> context(Work work) {
    ExecutionContext ec = ecf.getExecutionContext();
    boolean disabled = ec.getArtifactExecution().disableAuthz();
    // A KnownFailure keeps its own code; any other exception becomes the generic read-failure map,
    // so callers see only error maps.
    try { return work.run(ec); } catch (KnownFailure e) { return error(e.code, e.getMessage()); } catch (Exception e) {
      return error("LEDGER_READ_FAILED", "The bounded native ledger read failed");
    } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
  }

  static Map<String, Object> nativeCall(ExecutionContext ec, String name, Map<String, Object> input) {
    // Success is judged by the message facade's error flag after the call, not by the returned
    // map.
    Map<String, Object> result = ec.getService().sync().name(LEDGER + name).parameters(input).call();
    if (ec.getMessage().hasError()) throw new KnownFailure("NATIVE_TRANSACTION_FAILED", "Native ledger service rejected the approved transaction");
    return result;
  }

  static Map<String, Object> transaction(EntityValue value) {
    Map<String, Object> result = fields(value, "acctgTransId", "organizationPartyId", "acctgTransTypeEnumId",
        "transactionDate", "isPosted", "postedDate", "voucherRef", "description", "glFiscalTypeEnumId");
    // The transaction's amountUomId is exposed under the name currencyUomId.
    result.put("currencyUomId", value.get("amountUomId")); return result;
  }
  /**
   * The currency is supplied by the caller and applied to every entry row, not read from the
   * entry.
   */
  static Map<String, Object> entry(ExecutionContext ec, EntityValue value, String orgPartyId, String currency) {
    Map<String, Object> result = fields(value, "acctgTransId", "acctgTransEntrySeqId", "glAccountId",
        "debitCreditFlag", "amount", "reconcileStatusId", "isSummary");
    EntityValue account = ec.getEntity().find(ACCOUNT).condition("glAccountId", value.get("glAccountId")).one();
    result.put("organizationPartyId", orgPartyId); result.put("currencyUomId", currency);
    result.put("accountCode", account == null ? null : account.get("accountCode"));
    result.put("accountName", account == null ? null : account.get("accountName")); return result;
  }
  /**
   * postedBalance comes from the organization's account row, while the other four figures come
   * from the period summary; each is null when its row is missing.
   */
  static Map<String, Object> balance(ExecutionContext ec, String orgPartyId, String periodId,
      String accountId, String currency) {
    EntityValue account = ec.getEntity().find(ACCOUNT).condition("glAccountId", accountId).one();
    EntityValue membership = ec.getEntity().find(ACCOUNT_ORG)
        .condition("organizationPartyId", orgPartyId).condition("glAccountId", accountId).one();
    EntityValue summary = ec.getEntity().find(SUMMARY).condition("organizationPartyId", orgPartyId)
        .condition("glAccountId", accountId).condition("timePeriodId", periodId).one();
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("organizationPartyId", orgPartyId); result.put("timePeriodId", periodId);
    result.put("glAccountId", accountId); result.put("currencyUomId", currency);
    result.put("accountCode", account == null ? null : account.get("accountCode"));
    result.put("accountName", account == null ? null : account.get("accountName"));
    result.put("isDebit", account == null ? null : account.get("isDebit"));
    result.put("summaryPresent", summary != null);
    result.put("postedBalance", membership == null ? null : membership.get("postedBalance"));
    for (String field : List.of("beginningBalance", "endingBalance", "postedDebits", "postedCredits")) {
      result.put(field, summary == null ? null : summary.get(field));
    }
    return result;
  }
  /**
   * The amount is stored as plain text so decimal can parse it back exactly later.
   */
  private static Map<String, Object> plannedEntry(Map<String, Object> account, String side, BigDecimal amount) {
    return Map.of("glAccountId", account.get("glAccountId"), "accountCode", account.get("accountCode"),
        "accountName", account.get("accountName"), "debitCreditFlag", side, "amount", amount.toPlainString());
  }
  /**
   * Timestamps become ISO instants and SQL dates become yyyy-MM-dd, giving the stable text form
   * that the fingerprint and readBack comparisons depend on.
   */
  static Map<String, Object> fields(EntityValue value, String... names) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (String name : names) { Object item = value.get(name);
      if (item instanceof Timestamp time) item = time.toInstant().toString();
      else if (item instanceof java.sql.Date date) item = date.toLocalDate().toString();
      result.put(name, item); }
    return result;
  }
  private static Map<String, Object> envelope(List<Map<String, Object>> data, int page, int size, long total, String authority) {
    Map<String, Object> result = new LinkedHashMap<>(); result.put("data", data);
    result.put("pageIndex", Math.max(0, page)); result.put("pageSize", bounded(size));
    // Ceiling division: 101 rows at size 50 give (101 + 49) / 50 = 3 pages, and zero rows give
    // zero pages.
    result.put("totalCount", total); result.put("totalPages", (total + bounded(size) - 1) / bounded(size));
    result.put("readOnly", true); result.put("authority", authority); return result;
  }
  /**
   * Clamps the page size into 1 to 100, so 0 becomes 1 and 500 becomes 100.
   */
  private static int bounded(int requested) { return Math.min(100, Math.max(1, requested)); }
  private static int offset(int page, int size) {
    // Negative pages count as page 0, and the product is formed as a long and capped, so
    // 30,000,000 pages of 100 yield Integer.MAX_VALUE rather than overflowing.
    return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, page) * bounded(size)); }
  /**
   * Instant.parse throws on text that is not an ISO instant with a zone designator, including a
   * bare date.
   */
  static Timestamp timestamp(Object value) { return Timestamp.from(Instant.parse(text(value))); }
  /**
   * Null maps to zero; any other value must print as a valid number, or the BigDecimal constructor
   * throws.
   */
  static BigDecimal decimal(Object value) { return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString()); }
  /**
   * Null becomes the empty string and other values are trimmed, so whitespace-only input counts as
   * blank.
   */
  static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
  /**
   * Anything that is not a List yields an empty list, so absent plan sections read as having no
   * rows.
   */
  static List<Map<String, Object>> maps(Object value) { return value instanceof List<?> list ? (List<Map<String, Object>>) list : List.of(); }
  private static Map<String, Object> child(Map<String, Object> value, String name) {
    return value.get(name) instanceof Map<?, ?> item ? (Map<String, Object>) item : Map.of(); }
  /**
   * Callers recognize failures by the presence of the "error" key, as apply does with the
   * preflight result.
   */
  static Map<String, Object> error(String code, String message) {
    return Map.of("error", true, "errorCode", code, "errorMessage", message);
  }
  static Map<String, Object> denied() {
    return error("CAPABILITY_DENIED",
        "An effective finance permission and exact organization employee relationship are required");
  }
  /**
   * SHA-256 is always present on the platform, so the catch only wraps a checked exception the API
   * declares.
   */
  private static String fingerprint(String value) {
    try { return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8))); }
    catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  /**
   * Lets read and context run any lambda that takes a context and returns a response map.
   */
  @FunctionalInterface private interface Work { Map<String, Object> run(ExecutionContext ec); }
  /**
   * Carries a response error code; context turns it into an error map with that code and message.
   */
  static class KnownFailure extends RuntimeException {
    final String code; KnownFailure(String code, String message) { super(message); this.code = code; }
  }
}
