/*
 * Withdraws or restores the posting of one actual capitalization ledger transaction for an
 * organization; the direction is fixed when the service is constructed. A read-only preview runs
 * preflight to check configuration, fiscal periods, account mappings and the entry recipe. It then
 * fingerprints that recipe together with the before balances and the predicted after balances.
 * Apply locks the same rows, recomputes the preview and requires its fingerprint and recipe to
 * equal the approved ones. It then calls the native post or unpost service and checks the
 * read-back against the prediction and against fingerprints of untouched periods and other
 * organizations. The resulting receipt is stored on the command row, where apply and reconcile
 * later recognise it as proof of an earlier run.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/** Native ledger operations for one capitalization transaction unpost/repost. */
class UnpostLedgerService implements GovernedUnpostTransactionService.LedgerGateway {
  /**
   * Entity whose rows hold each governed command's type, state and approved input JSON and, once
   * the command is applied, its receipt JSON.
   */
  private static final String COMMAND = "magicball.scene.SceneCommand";
  private static final String SCHEMA = "magicball.unpost-transaction-receipt/v1";
  /**
   * Serialises maps with their keys sorted, so stored receipts and the text hashed by fingerprint
   * do not depend on map insertion order.
   */
  private static final ObjectMapper JSON =
      new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
  /**
   * Account type mappings in a fixed order. Index 0 is the bank account, which preflight requires
   * to be a debit account and validRecipe requires to be debited. Indexes 1 and 2 must be credit
   * accounts that the entries credit.
   */
  private static final List<String> MAPPINGS = List.of("GatCapitalInvestmentBank",
      "GatCapitalInvestmentCapital", "GatCapitalInvestmentPremium");
  /**
   * Balance fields that preflight requires to be non-null on every baseline row and that
   * sameMoneyRows compares numerically.
   */
  private static final List<String> MONEY = List.of("postedBalance", "beginningBalance",
      "endingBalance", "postedDebits", "postedCredits", "postedDebitsNoClosing",
      "postedCreditsNoClosing");
  /**
   * Period types treated as fiscal; covering periods of any other type are skipped. Week and
   * bi-week periods are optional, while preflight requires a year, a quarter and a month.
   */
  private static final Set<String> TYPES = Set.of("FiscalYear", "FiscalQuarter", "FiscalMonth",
      "FiscalWeek", "FiscalBiWeek");
  /**
   * False withdraws posting, so the transaction must be posted. True posts again, so the
   * transaction must be unposted and tied to a verified earlier unpost command.
   */
  private final boolean repost;
  /**
   * The operationId and schema are matched against command rows and stored receipts, so
   * ownedReceipt never accepts a receipt written by the other direction.
   */
  private final String operationId;
  private final String schema;
  private final ExecutionContextFactory ecf;
  private final ApprovedApplicationPrincipalRunner runner;

  UnpostLedgerService(ExecutionContextFactory ecf) {
    // Defaults to the unpost direction.
    this(ecf, false);
  }

  UnpostLedgerService(ExecutionContextFactory ecf, boolean repost) {
    this.ecf = ecf;
    // Apply hands its work and the actor to this runner; preview, reconcile and the authorization
    // check go through context instead.
    this.runner = new ApprovedApplicationPrincipalRunner(ecf);
    this.repost = repost;
    this.operationId = repost ? "accounting.repost-transaction" : "accounting.unpost-transaction";
    this.schema = repost ? "magicball.repost-transaction-receipt/v1"
        : "magicball.unpost-transaction-receipt/v1";
  }

  /**
   * Wraps the boolean in a map because context only returns maps. If the check throws, context
   * returns an error map with no authorized key, and the result is false.
   */
  @Override
  public boolean authorized(String actor, String organizationId, boolean write) {
    return context(ec -> Map.of("authorized", CommercialLedgerService.authorized(ec, actor,
        organizationId, write))).get("authorized") == Boolean.TRUE;
  }

  /**
   * Checks write authorization for the input organization, then runs preflight without row locks.
   * A denied actor gets the shared denied result instead of any ledger data.
   */
  @Override
  public Map<String, Object> preview(String actor, Map<String, Object> input) {
    return context(ec -> CommercialLedgerService.authorized(ec, actor,
        CommercialLedgerService.text(input.get("organizationPartyId")), true) ? preflight(ec,
        input, false) : CommercialLedgerService.denied());
  }

  /**
   * Applies an approved preview for one command. The preference, transaction and command rows are
   * locked, in that order, before anything is compared. A command that already carries its own
   * receipt is answered from that receipt, so a repeated call does not call the native service a
   * second time. Otherwise a fresh locked preflight must reproduce the approved fingerprint and
   * recipe exactly; any difference, configuration error or read-back mismatch ends in a
   * KnownFailure naming the cause.
   */
  @Override
  public Map<String, Object> apply(String actor, String commandId, Map<String, Object> input) {
    return runner.execute(actor, () -> {
      ExecutionContext ec = ecf.getExecutionContext();
      // Authorization is switched off for the entity work. The finally block switches it back on
      // only when disableAuthz reported that it was not already off.
      boolean disabled = ec.getArtifactExecution().disableAuthz();
      try {
        String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
        String id = CommercialLedgerService.text(input.get("acctgTransId"));
        // Checked again inside apply because the membership or permission may have been withdrawn
        // since the preview.
        if (!CommercialLedgerService.authorized(ec, actor, organizationId, true)) {
          throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED",
              "Finance permission or organization membership was revoked");
        }
        // A missing preference or transaction is reported only after the replay check below, so a
        // command that already has a receipt can still be answered.
        EntityValue pref = ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
            .condition("organizationPartyId", organizationId).forUpdate(true).one();
        EntityValue tx = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
            .condition("organizationPartyId", organizationId)
            .condition("acctgTransId", id).forUpdate(true).one();
        EntityValue command = ec.getEntity().find(COMMAND).condition("sceneCommandId", commandId)
            .forUpdate(true).one();
        // Rejects a command of the other direction, a command in an unexpected state, or a command
        // whose stored input differs from this input.
        assertCommand(command, input);
        Map<String, Object> committed = GovernedUnpostTransactionService.parse(
            command.get("receiptJson"));
        // Replay path: an earlier successful apply for this command is verified again and
        // returned, with no new native call.
        if (ownedReceipt(committed, commandId, input)) return historicalReceipt(ec, committed,
            input);
        if (pref == null || tx == null) throw new CommercialLedgerService.KnownFailure(
            "RESOURCE_NOT_FOUND", "The approved organization transaction is no longer available");
        // Recomputed with row locks, so the rows read here stay locked while the native call runs.
        Map<String, Object> before = preflight(ec, input, true);
        if (before.containsKey("error")) throw new CommercialLedgerService.KnownFailure(
            CommercialLedgerService.text(before.get("errorCode")),
            CommercialLedgerService.text(before.get("errorMessage")));
        // Both the fingerprint string and the full recipe must match. Comparing the recipe through
        // same ignores number scale and map key order.
        if (!CommercialLedgerService.text(input.get("previewFingerprint"))
            .equals(before.get("previewFingerprint")) || !same(
                GovernedUnpostTransactionService.child(input, "approvedRecipe"),
                GovernedUnpostTransactionService.child(before, "approvedRecipe")))
          throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE",
              "The transaction, fiscal configuration or balance baseline changed after preview; "
                  + "create a fresh preview");
        // Three baselines are taken after the checks and before the native call: other
        // organizations' balances on the same accounts, this organization's transaction count, and
        // summaries of this organization's periods that the operation must not touch.
        String otherOrganizations = otherOrganizationFingerprint(ec, organizationId,
            accountIds(GovernedUnpostTransactionService.child(before, "approvedRecipe")));
        long transactionCount = ec.getEntity()
            .find("mantle.ledger.transaction.AcctgTrans")
            .condition("organizationPartyId", organizationId).count();
        String unaffectedPeriods = unaffectedPeriodFingerprint(ec, organizationId,
            GovernedUnpostTransactionService.child(before, "approvedRecipe"));
        // The only mutating native call; every step after it verifies the outcome.
        CommercialLedgerService.nativeCall(ec, repost ? "post#AcctgTrans" : "unpost#AcctgTrans",
            Map.of("acctgTransId", id));
        Map<String, Object> after = readBack(ec, input);
        // Checks the posting flags, the unchanged transaction fields and entries, and balances
        // equal to the expected rows computed at preview time.
        verifyResult(GovernedUnpostTransactionService.child(input, "approvedRecipe"), after);
        // Each baseline is recomputed and must equal its value from before the call. An unpost or
        // repost must not add or remove transactions, and must not move balances outside the
        // affected periods or organization.
        if (!unaffectedPeriods.equals(unaffectedPeriodFingerprint(ec, organizationId,
                          GovernedUnpostTransactionService.child(before, "approvedRecipe")))
            || transactionCount != ec.getEntity()
                .find("mantle.ledger.transaction.AcctgTrans")
                .condition("organizationPartyId", organizationId).count()
            || !otherOrganizations.equals(otherOrganizationFingerprint(ec, organizationId,
                accountIds(GovernedUnpostTransactionService.child(before, "approvedRecipe")))))
          throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
              "Unpost must preserve transaction count and other organization balances");
        // The LinkedHashMap keeps this order in the returned map; the stored JSON copy is
        // key-sorted by the configured mapper.
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("schemaVersion", schema);
        receipt.put("operationId", operationId);
        receipt.put("sceneCommandId", commandId);
        receipt.put("acctgTransId", id);
        receipt.put("organizationPartyId", organizationId);
        receipt.put("previewFingerprint", input.get("previewFingerprint"));
        receipt.put("before", before);
        receipt.put("after", after);
        // These flags are constant because reaching this point means every matching check above
        // has passed.
        receipt.put("unaffectedPeriodsUnchanged", true);
        receipt.put("originalEntriesPreserved", true);
        receipt.put("otherOrganizationsUnchanged", true);
        receipt.put("readBackVerified", true);
        receipt.put("nativeService", "mantle.ledger.LedgerServices." + (repost ? "post" : "unpost")
            + "#AcctgTrans");
        // Writing the receipt onto the locked command row is what lets ownedReceipt later
        // recognise the command as applied.
        command.set("receiptJson", JSON.writeValueAsString(receipt));
        command.set("nativeApplicationId", "magicball-business-suite");
        command.set("nativeRecordType", "mantle.ledger.transaction.AcctgTrans");
        command.set("nativeRecordId", id);
        command.update();
        return receipt;
      } finally {
        // Authorization is restored even when a KnownFailure escapes the block.
        if (!disabled) ec.getArtifactExecution().enableAuthz();
      }
    });
  }

  /**
   * Decides, without locking, what an interrupted command did. An owned receipt is verified again
   * and returned. A command without a receipt yields noEffect when its transaction is still in the
   * pre-operation posting state with unchanged fields and entries. Every other case is reported as
   * uncertain rather than guessed.
   */
  @Override
  public Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input) {
    return context(ec -> {
      String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
      if (!CommercialLedgerService.authorized(ec, actor, organizationId, true))
        return CommercialLedgerService.denied();
      EntityValue command = ec.getEntity().find(COMMAND).condition("sceneCommandId", commandId)
          .one();
      if (command == null) return CommercialLedgerService.error("RESOURCE_NOT_FOUND",
          "Original unpost command is unavailable");
      assertCommand(command, input);
      Map<String, Object> receipt = GovernedUnpostTransactionService.parse(
          command.get("receiptJson"));
      if (ownedReceipt(receipt, commandId, input)) return historicalReceipt(ec, receipt, input);
      EntityValue tx = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
          .condition("organizationPartyId", organizationId)
          .condition("acctgTransId", input.get("acctgTransId")).one();
      // Entries are read in sequence order so they line up with entryValues in the approved
      // recipe.
      List<Map<String, Object>> entries = new ArrayList<>();
      for (EntityValue entry : ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
          .condition("acctgTransId", input.get("acctgTransId")).orderBy("acctgTransEntrySeqId")
          .list()) entries.add(stableFields(entry));
      // Unpost's untouched state is isPosted Y and repost's is N. The invariant leaves out the
      // posting fields, so the flag test above covers the only field that may differ.
      if (CommercialLedgerService.text(command.get("receiptJson")).isEmpty() && tx != null &&
          (repost ? "N" : "Y").equals(tx.get("isPosted")) && same(unpostedInvariant(tx),
          GovernedUnpostTransactionService.child(GovernedUnpostTransactionService.child(input,
          "approvedRecipe"), "transactionInvariant")) && same(entries,
          GovernedUnpostTransactionService.child(input, "approvedRecipe").get("entryValues")))
        return Map.of("noEffect", true);
      return CommercialLedgerService.error("LEDGER_OUTCOME_UNCERTAIN",
          "There is no atomic receipt proving that this command unposted the selected transaction");
    });
  }

  /**
   * Builds the approved recipe, or returns the first error found. With lock set, every row it
   * reads is selected for update; apply passes true and preview passes false. Each check returns
   * an error map instead of throwing, so preview can show the reason.
   */
  private Map<String, Object> preflight(ExecutionContext ec, Map<String, Object> input,
      boolean lock) {
    String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
    String id = CommercialLedgerService.text(input.get("acctgTransId"));
    EntityValue pref = ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
        .condition("organizationPartyId", organizationId).forUpdate(lock).one();
    // Requires the exact flag Y and a non-empty base currency; a missing preference row fails the
    // same way.
    if (pref == null || !"Y".equals(pref.get("realTimeGlSummary"))
        || CommercialLedgerService.text(pref.get("baseCurrencyUomId")).isEmpty())
      return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
          "Explicit real-time organization accounting preferences are required");
    EntityValue tx = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
        .condition("organizationPartyId", organizationId).condition("acctgTransId", id)
        .forUpdate(lock).one();
    // Filtering by organization as well means a transaction of another organization is reported as
    // not found.
    if (tx == null) return CommercialLedgerService.error("RESOURCE_NOT_FOUND",
        "Transaction is not in the authorized organization");
    if (!"AttCapitalization".equals(tx.get("acctgTransTypeEnumId"))
        || !"GLFT_ACTUAL".equals(tx.get("glFiscalTypeEnumId")))
      return CommercialLedgerService.error("COMMAND_NOT_ALLOWED",
          "Only actual capitalization transactions are supported by this scenario");
    // Unpost needs isPosted Y and repost needs N; any other value, including null, is rejected.
    if (!(repost ? "N" : "Y").equals(tx.get("isPosted")))
      return CommercialLedgerService.error(repost ? "TRANSACTION_ALREADY_POSTED"
          : "TRANSACTION_NOT_POSTED",
          "The original transaction is not in the required posting state; recover its command " +
              "before another operation");
    if (repost && tx.get("postedDate") != null)
      return CommercialLedgerService.error("COMMAND_NOT_ALLOWED",
          "An unposted transaction must have no posting timestamp");
    // A scheduled posting time later than now blocks repost; a null or non-timestamp value does
    // not.
    if (repost && tx.get("scheduledPostingDate") instanceof Timestamp scheduled &&
        scheduled.after(ec.getUser().getNowTimestamp()))
      return CommercialLedgerService.error("POSTING_NOT_DUE",
          "The original transaction is scheduled for future posting");
    String currency = CommercialLedgerService.text(tx.get("amountUomId"));
    if (!currency.equals(pref.get("baseCurrencyUomId")))
      return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
          "Transaction currency must match the organization's base currency");
    EntityValue setting = ec.getEntity().find("mantle.party.PartySetting")
        .condition("partyId", organizationId).condition("partySettingTypeId", "OrgAccountingTimeZone")
        .forUpdate(lock).one();
    // ZoneId.of rejects an empty id, so a missing setting row ends in the same configuration error
    // as an invalid zone name.
    ZoneId zone;
    try {
      zone = ZoneId.of(setting == null ? "" : CommercialLedgerService.text(setting.get("settingValue")));
    } catch (Exception invalid) {
      return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
          "An explicit valid organization accounting time zone is required");
    }
    if (!(tx.get("transactionDate") instanceof Timestamp stamp))
      return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
          "A native transaction business date is required");
    // The business date is the transaction instant seen in the organization's zone, so an instant
    // near midnight UTC can fall on a different local date. Period coverage is decided on this
    // local date.
    LocalDate date = stamp.toInstant().atZone(zone).toLocalDate();
    List<Map<String, Object>> periods = new ArrayList<>();
    List<Map<String, Object>> futurePeriods = new ArrayList<>();
    Set<String> types = new HashSet<>();
    Set<String> periodIds = new HashSet<>();
    // Periods whose from and thru dates both include the business date, ordered by id so the
    // result is repeatable.
    for (EntityValue period : ec.getEntity().find("mantle.party.time.TimePeriod")
        .condition("partyId", organizationId)
        .condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO, Date.valueOf(date))
        .condition("thruDate", EntityCondition.GREATER_THAN_EQUAL_TO, Date.valueOf(date))
        .orderBy("timePeriodId").forUpdate(lock).list()) {
      String type = CommercialLedgerService.text(period.get("timePeriodTypeId"));
      if (!TYPES.contains(type)) continue;
      // Only the exact value N counts as open; a null isClosed is treated as closed.
      if (!"N".equals(period.get("isClosed")))
        return CommercialLedgerService.error("FISCAL_PERIOD_CLOSED",
            "All covering fiscal periods must be explicitly open");
      // Set.add returns false for a second period of the same type, for example two FiscalMonth
      // rows covering the date.
      if (!types.add(type))
        return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
            "Ambiguous covering fiscal periods");
      Map<String, Object> row = CommercialLedgerService.fields(period, "timePeriodId", "timePeriodTypeId", "partyId", "fromDate", "thruDate", "isClosed", "previousPeriodId");
      periods.add(row);
      periodIds.add(CommercialLedgerService.text(row.get("timePeriodId")));
      String prior = CommercialLedgerService.text(period.get("timePeriodId"));
      // Follows successor periods through previousPeriodId, because their balances carry forward
      // from the covering period. For example, if month M1 covers the date, M2 names M1 and M3
      // names M2, then M2 and M3 become carry-forward periods. The walk stops when no period names
      // M3.
      Set<String> visited = new HashSet<>();
      while (true) {
        if (!visited.add(prior))
          return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
              "Fiscal carry-forward chain contains a cycle");
        EntityList next = ec.getEntity().find("mantle.party.time.TimePeriod")
            .condition("previousPeriodId", prior).orderBy("timePeriodId").forUpdate(lock).list();
        if (next.isEmpty()) break;
        // More than one successor is ambiguous, and the size bound stops very long chains.
        if (next.size() != 1 || visited.size() > 100)
          return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
              "Fiscal carry-forward chain is ambiguous or exceeds the bounded scenario");
        EntityValue value = next.get(0);
        if (!organizationId.equals(value.get("partyId")) || !type.equals(value.get("timePeriodTypeId")))
          return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
              "Fiscal carry-forward must stay in the same organization and period type");
        if (!"N".equals(value.get("isClosed")))
          return CommercialLedgerService.error("FISCAL_PERIOD_CLOSED",
              "Affected carry-forward fiscal periods must be open");
        Map<String, Object> future = CommercialLedgerService.fields(value, "timePeriodId", "timePeriodTypeId", "partyId", "fromDate", "thruDate", "isClosed", "previousPeriodId");
        futurePeriods.add(future);
        periodIds.add(CommercialLedgerService.text(future.get("timePeriodId")));
        prior = CommercialLedgerService.text(value.get("timePeriodId"));
      }
    }
    // Week and bi-week periods may be absent, but a year, a quarter and a month must all cover the
    // date.
    if (!types.containsAll(List.of("FiscalYear", "FiscalQuarter", "FiscalMonth")))
      return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
          "Existing open year, quarter and month periods must cover the transaction date");
    List<Map<String, Object>> accounts = new ArrayList<>();
    // Walks MAPPINGS in order, so accounts ends up as bank, capital, premium; the index decides
    // the required debit side.
    for (int i = 0; i < MAPPINGS.size(); i++) {
      EntityValue mapping = ec.getEntity().find("mantle.ledger.config.GlAccountTypeDefault")
          .condition("organizationPartyId", organizationId)
          .condition("glAccountTypeEnumId", MAPPINGS.get(i)).forUpdate(lock).one();
      EntityValue account = mapping == null ? null : ec.getEntity()
          .find("mantle.ledger.account.GlAccount")
          .condition("glAccountId", mapping.get("glAccountId")).forUpdate(lock).one();
      // The bank account must be a debit account and the other two must be credit accounts; all
      // three must be permanent money accounts.
      if (account == null || !(i == 0 ? "Y" : "N").equals(account.get("isDebit"))
          || !"N".equals(account.get("isTemporary")) || !"GlrtMoney".equals(account.get("glResourceTypeEnumId")))
        return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
            "Capitalization must use its explicit permanent money account mappings");
      // Only repost checks disallowPosting.
      if (repost && "Y".equals(account.get("disallowPosting")))
        return CommercialLedgerService.error("ACCOUNT_POSTING_DISALLOWED",
            "The original account no longer allows posting");
      accounts.add(CommercialLedgerService.fields(account, "glAccountId", "accountCode", "accountName", "isDebit", "isTemporary", "glResourceTypeEnumId", "glAccountClassEnumId"));
    }
    // Exactly three distinct account ids are required; two mappings naming the same account fail
    // here.
    if (accounts.stream().map(v -> v.get("glAccountId")).distinct().count() != 3)
      return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
          "Bank, capital and premium accounts must be distinct");
    List<Map<String, Object>> entries = new ArrayList<>();
    List<Map<String, Object>> entryValues = new ArrayList<>();
    // At most 11 entries are read; validRecipe rejects more than three, so the limit only bounds
    // the read. Each entry is kept twice: as a display view from entry() and as raw stable fields
    // for exact comparison.
    for (EntityValue value : ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
        .condition("acctgTransId", id).orderBy("acctgTransEntrySeqId").forUpdate(lock)
        .limit(11).list()) {
      entries.add(CommercialLedgerService.entry(ec, value, organizationId, currency));
      entryValues.add(stableFields(value));
    }
    // Stays empty for unpost; repost sets it to the verified unpost command it undoes.
    String unpostCommandId = "";
    if (repost) {
      // First collects the unpost commands already claimed by verified repost receipts, so one
      // unpost cannot be reposted twice.
      Set<String> consumedUnpostCommands = new HashSet<>();
      for (EntityValue command : ec.getEntity().find(COMMAND)
          .condition("commandType", "accounting.repost-transaction")
          .condition("nativeRecordId", id).list()) {
        Map<String, Object> receipt = GovernedUnpostTransactionService.parse(
            command.get("receiptJson"));
        if (schema.equals(receipt.get("schemaVersion")) && operationId.equals(
            receipt.get("operationId")) && command.get("sceneCommandId").equals(
            receipt.get("sceneCommandId")) && organizationId.equals(
            receipt.get("organizationPartyId")) && Boolean.TRUE.equals(
            receipt.get("readBackVerified")))
          consumedUnpostCommands.add(CommercialLedgerService.text(GovernedUnpostTransactionService
              .child(GovernedUnpostTransactionService.child(receipt, "before"), "approvedRecipe")
              .get("originalUnpostCommandId")));
      }
      // Then takes the first verified unpost command, in id order, that meets all of these: it is
      // not yet claimed, its receipt is a valid unpost receipt for this transaction and
      // organization, and its recorded after-state matches the current transaction and entries.
      for (EntityValue command : ec.getEntity().find(COMMAND)
          .condition("commandType", "accounting.unpost-transaction")
          .condition("nativeRecordId", id).condition("commandState", "VERIFIED")
          .orderBy("sceneCommandId").list()) {
        Map<String, Object> receipt = GovernedUnpostTransactionService.parse(
            command.get("receiptJson"));
        // The unpost receipt's after part is the state that unpost left behind; repost is offered
        // only while the transaction still equals it.
        Map<String, Object> original = GovernedUnpostTransactionService.child(receipt, "after");
        if (!consumedUnpostCommands.contains(CommercialLedgerService.text(command.get("sceneCommandId"))) &&
            "magicball.unpost-transaction-receipt/v1".equals(receipt.get("schemaVersion")) &&
            "accounting.unpost-transaction".equals(receipt.get("operationId")) &&
            command.get("sceneCommandId").equals(receipt.get("sceneCommandId")) &&
            id.equals(receipt.get("acctgTransId")) && organizationId.equals(
                receipt.get("organizationPartyId")) &&
            Boolean.TRUE.equals(receipt.get("readBackVerified")) &&
            same(unpostedInvariant(tx), original.get("transactionInvariant")) &&
            same(entryValues, original.get("entryValues"))) {
          unpostCommandId = CommercialLedgerService.text(command.get("sceneCommandId"));
          break;
        }
      }
      if (unpostCommandId.isEmpty())
        return CommercialLedgerService.error("ORIGINAL_UNPOST_RECEIPT_REQUIRED",
            "Select the unchanged original transaction from a verified withdrawal of posting");
    }
    if (!validRecipe(entries, accounts))
      return CommercialLedgerService.error("COMMAND_NOT_ALLOWED",
          "Only the original balanced bank/capital/premium capitalization recipe is supported");
    // One baseline row per period and account, with periods outer and accounts inner. readBack
    // builds rows in the same order, which sameMoneyRows relies on because it compares rows by
    // index.
    List<Map<String, Object>> balances = new ArrayList<>(), carry = new ArrayList<>();
    for (Map<String, Object> period : periods)
      for (Map<String, Object> account : accounts)
        balances.add(fullBalance(ec, organizationId, CommercialLedgerService.text(period.get("timePeriodId")), CommercialLedgerService.text(account.get("glAccountId")), currency, lock));
    for (Map<String, Object> period : futurePeriods)
      for (Map<String, Object> account : accounts)
        carry.add(fullBalance(ec, organizationId, CommercialLedgerService.text(period.get("timePeriodId")), CommercialLedgerService.text(account.get("glAccountId")), currency, lock));
    List<Map<String, Object>> allBalances = new ArrayList<>(balances);
    allBalances.addAll(carry);
    // A row with no period summary, or with any null money field, fails here, so expected values
    // are never computed from missing numbers.
    if (allBalances.stream().anyMatch(row -> !Boolean.TRUE.equals(row.get("summaryPresent")) || MONEY.stream().anyMatch(k -> row.get(k) == null)))
      return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
          "Explicit organization and fiscal-period baselines are required, including carry-forward periods");
    // Everything apply must find unchanged goes into the recipe, including the organization's
    // transaction count, so a change to any part changes the fingerprint.
    Map<String, Object> recipe = new LinkedHashMap<>();
    if (repost) recipe.put("originalUnpostCommandId", unpostCommandId);
    recipe.put("organizationPartyId", organizationId);
    recipe.put("acctgTransId", id);
    recipe.put("currencyUomId", currency);
    recipe.put("timeZone", zone.getId());
    recipe.put("businessDate", date.toString());
    recipe.put("transactionInvariant", unpostedInvariant(tx));
    recipe.put("transaction", CommercialLedgerService.transaction(tx));
    recipe.put("entryValues", entryValues);
    recipe.put("entries", entries);
    recipe.put("accounts", accounts);
    recipe.put("periods", periods);
    recipe.put("carryForwardPeriods", futurePeriods);
    recipe.put("balances", balances);
    recipe.put("carryForwardBalances", carry);
    // Covering periods change posted, debit, credit and ending amounts; carry-forward periods
    // change only their beginning and ending balances.
    recipe.put("expectedBalances", expected(balances, entries, false, repost));
    recipe.put("expectedCarryForwardBalances", expected(carry, entries, true, repost));
    recipe.put("organizationTransactionCount", ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
        .condition("organizationPartyId", organizationId).count());
    String fingerprint = fingerprint(recipe);
    Map<String, Object> result = new LinkedHashMap<>();
    // Preview exposes this subset of the recipe at the top level and the whole recipe under
    // approvedRecipe, which apply later compares with its own recomputation.
    for (String key : List.of("transaction", "entries", "accounts", "periods", "balances", "carryForwardPeriods", "carryForwardBalances", "expectedBalances", "expectedCarryForwardBalances", "currencyUomId", "businessDate"))
      result.put(key, recipe.get(key));
    // validRecipe has already required equal totals, so the difference is reported as a fixed
    // zero.
    result.put("debitTotal", total(entries, "D").toPlainString());
    result.put("creditTotal", total(entries, "C").toPlainString());
    result.put("debitCreditDifference", "0.00");
    result.put("previewFingerprint", fingerprint);
    result.put("approvedRecipe", recipe);
    result.put("readOnly", true);
    result.put("commercialMutationPerformed", false);
    result.put("originalEntriesPreserved", true);
    return result;
  }

  /**
   * Reads the post-call state without locks and builds balance rows for the recipe's periods and
   * accounts in the recipe's order, so they line up by index with the expected rows. No entry
   * limit applies here, so an added entry shows up as an entryValues mismatch.
   */
  private Map<String, Object> readBack(ExecutionContext ec, Map<String, Object> input) {
    Map<String, Object> recipe = GovernedUnpostTransactionService.child(input, "approvedRecipe");
    String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
    String id = CommercialLedgerService.text(input.get("acctgTransId"));
    String currency = CommercialLedgerService.text(recipe.get("currencyUomId"));
    EntityValue tx = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
        .condition("organizationPartyId", organizationId).condition("acctgTransId", id).one();
    if (tx == null) throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
        "Original capitalization transaction must remain available");
    List<Map<String, Object>> entries = new ArrayList<>(), values = new ArrayList<>();
    for (EntityValue value : ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
        .condition("acctgTransId", id).orderBy("acctgTransEntrySeqId").list()) {
      entries.add(CommercialLedgerService.entry(ec, value, organizationId, currency));
      values.add(stableFields(value));
    }
    List<Map<String, Object>> balances = new ArrayList<>(), carry = new ArrayList<>();
    for (Map<String, Object> period : CommercialLedgerService.maps(recipe.get("periods")))
      for (String account : accountIds(recipe))
        balances.add(fullBalance(ec, organizationId, CommercialLedgerService.text(period.get("timePeriodId")), account, currency, false));
    for (Map<String, Object> period : CommercialLedgerService.maps(recipe.get("carryForwardPeriods")))
      for (String account : accountIds(recipe))
        carry.add(fullBalance(ec, organizationId, CommercialLedgerService.text(period.get("timePeriodId")), account, currency, false));
    return Map.of("transaction", CommercialLedgerService.transaction(tx),
        "transactionInvariant", unpostedInvariant(tx), "entries", entries, "entryValues", values,
        "balances", balances, "carryForwardBalances", carry);
  }

  /**
   * Throws unless the posting flag and date moved in the chosen direction and nothing else
   * changed. After unpost, postedDate must be null; after repost, it must be non-empty. Balance
   * rows must equal the preview's expected rows, field by field.
   */
  private void verifyResult(Map<String, Object> recipe, Map<String, Object> after) {
    Map<String, Object> tx = GovernedUnpostTransactionService.child(after, "transaction");
    if (!(repost ? "Y" : "N").equals(tx.get("isPosted")) || (repost
        ? CommercialLedgerService.text(tx.get("postedDate")).isEmpty() :
        tx.get("postedDate") != null) ||
        !same(recipe.get("transactionInvariant"), after.get("transactionInvariant")) ||
        !same(recipe.get("entryValues"), after.get("entryValues")) ||
        !sameMoneyRows(CommercialLedgerService.maps(recipe.get("expectedBalances")),
            CommercialLedgerService.maps(after.get("balances"))) ||
        !sameMoneyRows(CommercialLedgerService.maps(recipe.get("expectedCarryForwardBalances")),
            CommercialLedgerService.maps(after.get("carryForwardBalances"))))
      throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
          "Unpost must preserve the original transaction and entries and subtract exactly its " +
              "organization/year/quarter/month balances");
  }

  /**
   * Answers a replayed command from its stored receipt. The recorded after-state must still pass
   * verifyResult against the approved recipe, and the live transaction fields and entries must
   * still match that recipe. Current balances are not read again. Returns a copy of the receipt
   * marked as reconciled.
   */
  private Map<String, Object> historicalReceipt(ExecutionContext ec,
      Map<String, Object> receipt, Map<String, Object> input) {
    verifyResult(GovernedUnpostTransactionService.child(input, "approvedRecipe"),
        GovernedUnpostTransactionService.child(receipt, "after"));
    EntityValue tx = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
        .condition("organizationPartyId", input.get("organizationPartyId"))
        .condition("acctgTransId", input.get("acctgTransId")).one();
    if (tx == null || !same(unpostedInvariant(tx), GovernedUnpostTransactionService.child(
        GovernedUnpostTransactionService.child(input, "approvedRecipe"),
        "transactionInvariant")))
      throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
          "Historical target identity no longer matches the original unpost command");
    List<Map<String, Object>> values = new ArrayList<>();
    for (EntityValue entry : ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
        .condition("acctgTransId", input.get("acctgTransId")).orderBy("acctgTransEntrySeqId")
        .list()) values.add(stableFields(entry));
    if (!same(values, GovernedUnpostTransactionService.child(input, "approvedRecipe")
        .get("entryValues")))
      throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
          "Historical transaction entries changed after the unpost");
    Map<String, Object> result = new LinkedHashMap<>(receipt);
    result.put("reconciled", true);
    result.put("historicalEffectVerified", true);
    return result;
  }

  /**
   * True only for a receipt written by this direction for this command, transaction, organization
   * and preview fingerprint, with both verification flags set. A receipt missing any of these keys
   * is not owned.
   */
  private boolean ownedReceipt(Map<String, Object> receipt, String id, Map<String, Object> input) {
    return schema.equals(receipt.get("schemaVersion")) && operationId.equals(receipt.get("operationId"))
        && id.equals(receipt.get("sceneCommandId"))
        && input.get("acctgTransId").equals(receipt.get("acctgTransId"))
        && input.get("organizationPartyId").equals(receipt.get("organizationPartyId"))
        && input.get("previewFingerprint").equals(receipt.get("previewFingerprint"))
        && Boolean.TRUE.equals(receipt.get("readBackVerified"))
        && Boolean.TRUE.equals(receipt.get("originalEntriesPreserved"));
  }

  /**
   * The command must belong to this direction, be in one of the four listed states, and hold an
   * approved input equal by fingerprint to the input passed now. A missing row fails the same way.
   */
  private void assertCommand(EntityValue command, Map<String, Object> input) {
    if (command == null || !operationId.equals(command.get("commandType")) ||
        !Set.of("EXECUTING", "RECONCILING", "RECONCILIATION_REQUIRED",
            "VERIFIED").contains(CommercialLedgerService.text(command.get("commandState"))) || !same(
            GovernedUnpostTransactionService.parse(command.get("commandInputJson")), input))
      throw new CommercialLedgerService.KnownFailure("COMMAND_NOT_ALLOWED",
          "The original governed unpost identity is required");
  }

  /**
   * Returns the shared balance row for one organization, period and account, plus the two
   * no-closing totals from the period summary. Without a summary row those totals are null, which
   * preflight rejects and sameMoneyRows treats as a mismatch.
   */
  private static Map<String, Object> fullBalance(ExecutionContext ec, String organizationId,
      String period, String account, String currency, boolean lock) {
    // The result is not used; with lock set, this read locks the organization account row along
    // with the period summary.
    ec.getEntity().find("mantle.ledger.account.GlAccountOrganization")
        .condition("organizationPartyId", organizationId).condition("glAccountId", account)
        .forUpdate(lock).one();
    EntityValue summary = ec.getEntity().find("mantle.ledger.account.GlAccountOrgTimePeriod")
        .condition("organizationPartyId", organizationId).condition("timePeriodId", period)
        .condition("glAccountId", account).forUpdate(lock).one();
    Map<String, Object> row = new LinkedHashMap<>(CommercialLedgerService.balance(ec,
        organizationId, period, account, currency));
    row.put("postedDebitsNoClosing", summary == null ? null : summary.get("postedDebitsNoClosing"));
    row.put("postedCreditsNoClosing", summary == null ? null :
        summary.get("postedCreditsNoClosing"));
    return row;
  }

  /**
   * Accepts two or three entries whose positive debit total equals the credit total. Each entry
   * must use a different one of the three accounts and debit only the bank. It must also carry a
   * positive amount with at most two decimals, not be a summary entry, and have an empty or the
   * listed reconcile status. For example, bank D 100.00, capital C 80.00 and premium C 20.00
   * passes; an amount of 10.005 has scale 3 and fails.
   */
  private static boolean validRecipe(List<Map<String, Object>> entries,
      List<Map<String, Object>> accounts) {
    if (entries.size() < 2 || entries.size() > 3 || total(entries, "D").signum() <= 0
        || total(entries, "D").compareTo(total(entries, "C")) != 0) return false;
    Set<String> seen = new HashSet<>();
    for (Map<String, Object> entry : entries) {
      String id = CommercialLedgerService.text(entry.get("glAccountId"));
      // Position in the bank, capital, premium list, or -1 for an account outside the mappings.
      int index = accountIds(Map.of("accounts", accounts)).indexOf(id);
      if (index < 0 || !seen.add(id) || !(index == 0 ? "D" : "C").equals(entry.get("debitCreditFlag"))
          || CommercialLedgerService.decimal(entry.get("amount")).signum() <= 0
          || CommercialLedgerService.decimal(entry.get("amount")).stripTrailingZeros().scale() > 2
          || "Y".equals(entry.get("isSummary"))
          || !Set.of("", "AterNot").contains(CommercialLedgerService.text(entry.get("reconcileStatusId"))))
        return false;
    }
    // Bank and capital entries are mandatory; the premium entry is optional.
    return seen.contains(CommercialLedgerService.text(accounts.get(0).get("glAccountId")))
        && seen.contains(CommercialLedgerService.text(accounts.get(1).get("glAccountId")));
  }

  /**
   * Unpost direction by default.
   */
  static List<Map<String, Object>> expected(List<Map<String, Object>> before,
      List<Map<String, Object>> entries, boolean carry) {
    return expected(before, entries, carry, false);
  }

  /**
   * Predicts each balance row after the operation by subtracting the transaction's net effect on
   * that row's account. For unpost with entries bank D 100, capital C 80 and premium C 20, a bank
   * row (isDebit Y) gets net 100. Its postedBalance of 500 becomes 400, and its postedDebits of
   * 300 become 200. The capital row (isDebit N) gets net 80, and its postedCredits drop by 80.
   */
  static List<Map<String, Object>> expected(List<Map<String, Object>> before,
      List<Map<String, Object>> entries, boolean carry, boolean repost) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> row : before) {
      Map<String, Object> value = new LinkedHashMap<>(row);
      BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
      for (Map<String, Object> entry : entries) {
        if (row.get("glAccountId").equals(entry.get("glAccountId"))) {
          if ("D".equals(entry.get("debitCreditFlag"))) debit =
              debit.add(CommercialLedgerService.decimal(entry.get("amount")));
          else credit = credit.add(CommercialLedgerService.decimal(entry.get("amount")));
        }
      }
      // Repost adds the amounts back by negating them: the bank net becomes -100, and
      // postedBalance returns from 400 to 500.
      if (repost) {
        debit = debit.negate();
        credit = credit.negate();
      }
      // The net is signed by the account's normal side, so a debit raises a debit account and a
      // credit raises a credit account.
      BigDecimal net = "Y".equals(row.get("isDebit"))
          ? debit.subtract(credit) : credit.subtract(debit);
      value.put("postedBalance", CommercialLedgerService.decimal(row.get("postedBalance")).subtract(net).toPlainString());
      value.put("endingBalance", CommercialLedgerService.decimal(row.get("endingBalance")).subtract(net).toPlainString());
      // Carry-forward periods take the change through their beginning balance and keep their own
      // period debits and credits; covering periods keep their beginning balance.
      value.put("beginningBalance", CommercialLedgerService.decimal(row.get("beginningBalance")).subtract(carry ? net : BigDecimal.ZERO).toPlainString());
      for (String field : List.of("postedDebits", "postedDebitsNoClosing")) value.put(field, CommercialLedgerService.decimal(row.get(field)).subtract(carry ? BigDecimal.ZERO : debit).toPlainString());
      for (String field : List.of("postedCredits", "postedCreditsNoClosing")) value.put(field, CommercialLedgerService.decimal(row.get(field)).subtract(carry ? BigDecimal.ZERO : credit).toPlainString());
      result.add(value);
    }
    return result;
  }

  /**
   * Compares rows by position. Sizes must match, and each actual row needs a summary plus the same
   * organization, period and account. Every MONEY field must be present and numerically equal, so
   * 400 and 400.00 count as equal.
   */
  private static boolean sameMoneyRows(List<Map<String, Object>> expected,
      List<Map<String, Object>> actual) {
    if (expected.size() != actual.size()) return false;
    for (int i = 0; i < expected.size(); i++) {
      Map<String, Object> expectedRow = expected.get(i);
      Map<String, Object> actualRow = actual.get(i);
      if (!Boolean.TRUE.equals(actualRow.get("summaryPresent")) ||
          !expectedRow.get("organizationPartyId").equals(actualRow.get("organizationPartyId")) ||
          !expectedRow.get("timePeriodId").equals(actualRow.get("timePeriodId")) ||
          !expectedRow.get("glAccountId").equals(actualRow.get("glAccountId")) ||
          MONEY.stream().anyMatch(k -> actualRow.get(k) == null ||
          CommercialLedgerService.decimal(expectedRow.get(k)).compareTo(
          CommercialLedgerService.decimal(actualRow.get(k))) != 0))
        return false;
    }
    return true;
  }

  /**
   * Fingerprints this organization's summaries for the recipe accounts in every period not named
   * in the recipe, ordered by account and then period. More than 5000 rows aborts with a
   * configuration failure.
   */
  private static String unaffectedPeriodFingerprint(ExecutionContext ec,
      String organizationId, Map<String, Object> recipe) {
    List<String> affected = new ArrayList<>();
    for (String field : List.of("periods", "carryForwardPeriods"))
      for (Map<String, Object> period : CommercialLedgerService.maps(recipe.get(field)))
        affected.add(CommercialLedgerService.text(period.get("timePeriodId")));
    List<Map<String, Object>> values = new ArrayList<>();
    EntityFind find = ec.getEntity()
        .find("mantle.ledger.account.GlAccountOrgTimePeriod")
        .condition("organizationPartyId", organizationId)
        .condition("glAccountId", EntityCondition.IN, accountIds(recipe))
        .condition("timePeriodId", EntityCondition.NOT_IN, affected);
    if (find.count() > 5000L)
      throw new CommercialLedgerService.KnownFailure("LEDGER_CONFIGURATION_REQUIRED",
          "Unaffected fiscal invariant exceeds this bounded scenario");
    for (EntityValue value : find.orderBy("glAccountId,timePeriodId").list())
      values.add(stableFields(value));
    return fingerprint(values);
  }

  /**
   * Fingerprints the organization-level and period-level balance rows that other organizations
   * hold on the same account ids, in a fixed order. Each entity is capped at 5000 rows.
   */
  private static String otherOrganizationFingerprint(ExecutionContext ec,
      String organizationId, List<String> ids) {
    List<Map<String, Object>> values = new ArrayList<>();
    for (String entity : List.of("mantle.ledger.account.GlAccountOrganization",
        "mantle.ledger.account.GlAccountOrgTimePeriod")) {
      EntityFind find = ec.getEntity().find(entity)
          .condition("organizationPartyId", EntityCondition.NOT_EQUAL, organizationId)
          .condition("glAccountId", EntityCondition.IN, ids);
      if (find.count() > 5000L)
        throw new CommercialLedgerService.KnownFailure("LEDGER_CONFIGURATION_REQUIRED",
            "Cross-organization invariant exceeds this bounded scenario");
      // Period rows also sort by period, so the order is fully determined.
      for (EntityValue value : find.orderBy(entity.equals(
          "mantle.ledger.account.GlAccountOrgTimePeriod") ?
          "organizationPartyId,glAccountId,timePeriodId" :
          "organizationPartyId,glAccountId").list()) {
        Map<String, Object> row = stableFields(value);
        // balanceLastUpdated is dropped, so only a value change, and not a refreshed timestamp,
        // alters the fingerprint.
        row.remove("balanceLastUpdated");
        values.add(row);
      }
    }
    return fingerprint(values);
  }

  /**
   * All transaction fields except the posting flag and date; used to confirm that nothing but
   * posting changed.
   */
  private static Map<String, Object> unpostedInvariant(EntityValue value) {
    Map<String, Object> row = stableFields(value);
    row.remove("isPosted");
    row.remove("postedDate");
    return row;
  }

  /**
   * Sorted copy of an entity's fields for comparison and hashing. lastUpdatedStamp is dropped
   * because any write changes it. Timestamps become ISO instants, SQL dates become local dates,
   * and decimals become stripped plain strings, so 10.50 and 10.5 give the same value.
   */
  private static Map<String, Object> stableFields(EntityValue value) {
    Map<String, Object> row = new TreeMap<>();
    value.getMap().forEach((key, raw) -> {
      if ("lastUpdatedStamp".equals(key)) return;
      Object item = raw;
      if (item instanceof Timestamp stamp) item = stamp.toInstant().toString();
      else if (item instanceof Date date) item = date.toLocalDate().toString();
      else if (item instanceof BigDecimal decimal) item = decimal.stripTrailingZeros().toPlainString();
      row.put(key, item);
    });
    return row;
  }
  /**
   * Keeps the order of the accounts list, which in a preflight recipe is bank, capital, premium.
   */
  private static List<String> accountIds(Map<String, Object> recipe) {
    return CommercialLedgerService.maps(recipe.get("accounts")).stream().map(row ->
        CommercialLedgerService.text(row.get("glAccountId"))).toList();
  }

  /**
   * Sums the amounts of entries with the given flag; returns zero when none match.
   */
  private static BigDecimal total(List<Map<String, Object>> entries, String flag) {
    return entries.stream().filter(row -> flag.equals(row.get("debitCreditFlag")))
        .map(row -> CommercialLedgerService.decimal(row.get("amount")))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * Hashes the canonical JSON form with SHA-256 and prefixes the algorithm name. Equal content
   * gives equal strings whatever the map order or number scale.
   */
  private static String fingerprint(Object value) {
    try {
      return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(JSON.writeValueAsString(canonical(value)).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception impossible) {
      // Checked exceptions from JSON writing or digest lookup are rethrown unchecked.
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Numbers become stripped plain strings, so an Integer 3, a Long 3 and a BigDecimal 3.00 all
   * become "3". Maps become key-sorted maps with string keys, lists keep their order, and other
   * values pass through unchanged.
   */
  private static Object canonical(Object value) {
    if (value instanceof Number number) return new BigDecimal(number.toString()).stripTrailingZeros()
        .toPlainString();
    if (value instanceof Map<?, ?> map) {
      Map<String, Object> result = new TreeMap<>();
      map.forEach((key, item) -> result.put(String.valueOf(key), canonical(item)));
      return result;
    }
    if (value instanceof List<?> list) return list.stream().map(UnpostLedgerService::canonical).toList();
    return value;
  }

  /**
   * Equality by fingerprint, so two values match when their canonical forms do; a number 3 and the
   * string "3" compare equal.
   */
  private static boolean same(Object a, Object b) {
    return fingerprint(a).equals(fingerprint(b));
  }

  /**
   * Runs read or reconcile work in a fresh execution context with authorization switched off. A
   * KnownFailure becomes its coded error map, and any other exception becomes LEDGER_READ_FAILED.
   * The context is destroyed afterwards in every case, and authorization is re-enabled only if
   * this call switched it off.
   */
  private Map<String, Object> context(Work work) {
    ExecutionContext ec = ecf.getExecutionContext();
    boolean disabled = ec.getArtifactExecution().disableAuthz();
    try {
      return work.run(ec);
    } catch (CommercialLedgerService.KnownFailure failure) {
      return CommercialLedgerService.error(failure.code, failure.getMessage());
    } catch (Exception unavailable) {
      return CommercialLedgerService.error("LEDGER_READ_FAILED",
          "The bounded capitalization unpost read failed");
    } finally {
      if (!disabled) ec.getArtifactExecution().enableAuthz();
      ec.destroy();
    }
  }

  /**
   * Lets the lambdas throw checked exceptions, which context turns into error results.
   */
  private interface Work { Map<String, Object> run(ExecutionContext ec) throws Exception; }
}
