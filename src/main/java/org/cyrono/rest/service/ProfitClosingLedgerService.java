/*
 * Records a profit closing in the native ledger as two posted transactions, retained-earnings and
 * then dividends-payable, behind a preview, apply and reconcile gateway. preflight checks the
 * organization's accounting preference, time zone, covering fiscal periods and three GL accounts.
 * It then plans four entries, snapshots their balances and derives a SHA-256 configuration
 * fingerprint and an approved recipe. apply reruns preflight with update locks and requires the
 * caller's fingerprint and recipe to match before it creates and posts each step, tagging it with
 * voucherRef commandId:step. It then reads everything back and checks that balances moved by
 * exactly the planned amounts. findPair makes a command repeatable: an existing pair is returned
 * as reused, and reconcile reports either that pair or noEffect.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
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
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/** Approved native profit closing transaction boundary. */
public class ProfitClosingLedgerService
        implements org.cyrono.rest.service.GovernedProfitClosingService.LedgerGateway {

    /**
     * Order is significant: each id must carry the class at the same index of ACCOUNT_CLASSES, and
     * preflight plans entries by position, with account 0 debited, account 1 used in both steps
     * and account 2 credited.
     */
    static final List<String> ACCOUNT_IDS = List.of("850000000", "335000000", "333100000");
    private static final List<String> ACCOUNT_CLASSES = List.of(
            "NET_INCOME", "RETAINED_EARNINGS", "DIVIDEND");
    /**
     * Step order fixes transaction order: ids.get(0) is always the retained-earnings transaction
     * and ids.get(1) the dividends one, which receipt and readBack rely on; each step name also
     * suffixes the voucherRef.
     */
    private static final List<String> STEPS = List.of("retained-earnings", "dividends-payable");
    private final ExecutionContextFactory ecf;
    private final ApprovedApplicationPrincipalRunner runner;
    /** Creates the service with the platform execution-context factory. */
    public ProfitClosingLedgerService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
        // apply runs its work through this runner, while authorized, preview and reconcile go
        // through context.
        this.runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    /** Returns the organization authorization decision; any failure counts as denied. */
    @Override
    public boolean authorized(String actor, String organizationId, boolean write) {
        // Any exception inside context yields an error map without an "authorized" key, so get
        // returns null and the identity test gives false; Boolean.valueOf returns the cached TRUE
        // instance, so == works for a granted check.
        return context(ec -> Map.of("authorized", Boolean.valueOf(
                CommercialLedgerService.authorized(ec, actor, organizationId, write)))).get("authorized")
                == Boolean.TRUE;
    }

    /** Previews the exact approval scope without mutating ledger state. */
    @Override
    public Map<String, Object> preview(String actor, Map<String, Object> input) {
        // preview calls preflight with lock false, so it reads without update locks; a denied
        // caller gets the denied map and no reads happen.
        return context(ec -> CommercialLedgerService.authorized(ec, actor,
                CommercialLedgerService.text(input.get("organizationPartyId")), true)
                        ? preflight(ec, input, false) : CommercialLedgerService.denied());
    }

    /** Creates, posts and reads back the closing pair. */
    @Override
    public Map<String, Object> apply(String actor, String commandId, Map<String, Object> input) {
        return runner.execute(actor, () -> {
            ExecutionContext ec = ecf.getExecutionContext();
            // disableAuthz reports the prior state, and the finally block re-enables only when
            // authz was enabled on entry, so an outer caller that already disabled it is left as
            // it was.
            boolean wasDisabled = ec.getArtifactExecution().disableAuthz();
            try {
                String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
                // Authorization is checked again here because permissions or membership may have
                // changed since preview.
                if (!CommercialLedgerService.authorized(ec, actor, organizationId, true)) {
                    throw new CommercialLedgerService.KnownFailure("CAPABILITY_DENIED",
                            "Finance permission or organization membership was revoked");
                }
                // Lock the organization's accounting preference for the rest of the command
                ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                        .condition("organizationPartyId", organizationId).forUpdate(true).one();
                // The lookup comes after the preference lock, so a concurrent apply for the same
                // organization blocks on that row before it can search for an existing pair.
                List<String> reused = findPair(ec, organizationId, commandId);
                if (!reused.isEmpty()) {
                    // A reused receipt passes an empty before map, so receipt skips verifyDeltas;
                    // only identity, entries and readable summaries are checked.
                    return receipt(ec, input, commandId, reused, Map.of(), true);
                }
                // This locking preflight takes update locks on the preference, zone setting,
                // periods and accounts it reads, and the result is the snapshot used for the later
                // delta check.
                Map<String, Object> before = preflight(ec, input, true);
                if (before.containsKey("error")) {
                    throw new CommercialLedgerService.KnownFailure(
                            CommercialLedgerService.text(before.get("errorCode")),
                            CommercialLedgerService.text(before.get("errorMessage")));
                }
                // Compares the caller's approved fingerprint and full recipe with freshly computed
                // ones; a missing approvedRecipe becomes an empty map and never equals a real
                // recipe, so it also fails here.
                if (!CommercialLedgerService.text(input.get("configurationFingerprint"))
                        .equals(before.get("configurationFingerprint"))
                        || !child(input, "approvedRecipe").equals(child(before, "approvedRecipe"))) {
                    throw new CommercialLedgerService.KnownFailure("STALE_OR_MISMATCHED_SCOPE",
                            "The approved closing recipe or accounting configuration changed");
                }
                List<String> ids = new ArrayList<>();
                for (String step : STEPS) {
                    // One AttPeriodClosing transaction per step; for command "c1" the voucherRefs
                    // are "c1:retained-earnings" and "c1:dividends-payable", which findPair later
                    // searches by exact match.
                    Map<String, Object> created = CommercialLedgerService.nativeCall(ec,
                            "create#AcctgTrans", Map.of("organizationPartyId", organizationId,
                            "acctgTransTypeEnumId", "AttPeriodClosing",
                            "amountUomId", input.get("currencyUomId"),
                            "transactionDate", CommercialLedgerService.timestamp(
                                    input.get("transactionDate")),
                            "voucherRef", commandId + ":" + step,
                            "description", "Approved profit closing: " + step));
                    String id = CommercialLedgerService.text(created.get("acctgTransId"));
                    // An empty id or one already used would put entries on the wrong transaction,
                    // so the command stops before adding entries.
                    if (id.isEmpty() || ids.contains(id)) {
                        throw new CommercialLedgerService.KnownFailure("NATIVE_TRANSACTION_FAILED",
                                "Native closing transaction identity is missing or duplicated");
                    }
                    ids.add(id);
                    // Only planned lines tagged with this step go in, giving two lines per
                    // transaction: a debit and a credit of the same amount.
                    for (Map<String, Object> line : CommercialLedgerService.maps(before.get("entries"))) {
                        if (step.equals(line.get("closingStep"))) {
                            CommercialLedgerService.nativeCall(ec, "create#AcctgTransEntry",
                                    Map.of("acctgTransId", id, "glAccountId", line.get("glAccountId"),
                                    "debitCreditFlag", line.get("debitCreditFlag"),
                                    "amount", CommercialLedgerService.decimal(line.get("amount"))));
                        }
                    }
                    // Posting happens only after both entries of the step exist; the method is
                    // protected, so subclasses can replace how posting is done.
                    postClosingTransaction(ec, id, step);
                }
                // Passing the preflight snapshot as before makes receipt run verifyDeltas against
                // the posted state.
                return receipt(ec, input, commandId, ids, before, false);
            } finally {
                if (!wasDisabled) {
                    ec.getArtifactExecution().enableAuthz();
                }
            }
        });
    }

    /** Reads or positively proves absence for a stable closing command. */
    @Override
    public Map<String, Object> reconcile(String actor, String commandId, Map<String, Object> input) {
        // Reads run with authz disabled inside context, so a KnownFailure from findPair comes back
        // as an error map instead of propagating.
        return context(ec -> {
            String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
            if (!CommercialLedgerService.authorized(ec, actor, organizationId, true)) {
                return CommercialLedgerService.denied();
            }
            List<String> ids = findPair(ec, organizationId, commandId);
            // An empty list means neither voucherRef exists for this organization; a single
            // existing step never reaches here because findPair raises.
            return ids.isEmpty() ? Map.of("noEffect", Boolean.valueOf(true))
                    : receipt(ec, input, commandId, ids, Map.of(), true);
        });
    }

    /** Posts one accepted native transaction. */
    protected void postClosingTransaction(ExecutionContext ec, String id, String step) {
        CommercialLedgerService.nativeCall(ec, "post#AcctgTrans", Map.of("acctgTransId", id));
    }

    /**
     * Looks up each step's transaction by organization and exact voucherRef, returning either no
     * ids or two ids in STEPS order.
     */
    private List<String> findPair(ExecutionContext ec, String organizationId, String commandId) {
        List<String> ids = new ArrayList<>();
        for (String step : STEPS) {
            EntityList rows = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("organizationPartyId", organizationId)
                    .condition("voucherRef", commandId + ":" + step).list();
            // Several transactions sharing one voucherRef are not resolved by picking one; the
            // read fails instead.
            if (rows.size() > 1) {
                throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                        "Duplicate native closing step requires investigation");
            }
            if (rows.size() == 1) {
                ids.add(CommercialLedgerService.text(rows.get(0).get("acctgTransId")));
            }
        }
        // A single found step is a partial closing; raising here keeps callers from replaying over
        // it, so only sizes 0 and 2 are returned.
        if (ids.size() == 1) {
            throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                    "Only one closing step is present; do not replay");
        }
        return ids;
    }

    private Map<String, Object> receipt(ExecutionContext ec, Map<String, Object> input,
            String commandId, List<String> ids, Map<String, Object> before, boolean reused) {
        // readBack throws on any mismatch, so a receipt exists only once the posted state matches
        // the recipe; it also rejects any ids list whose size is not two before ids.get(1) below.
        Map<String, Object> after = readBack(ec, input, commandId, ids);
        if (!before.isEmpty()) {
            verifyDeltas(before, after);
        }
        // LinkedHashMap keeps the keys in this insertion order in the receipt.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", "magicball.profit-dividends-receipt/v1");
        result.put("operationId", "accounting.record-profit-dividends");
        result.put("acctgTransId", ids.get(0));
        result.put("dividendsAcctgTransId", ids.get(1));
        result.put("organizationPartyId", input.get("organizationPartyId"));
        result.put("before", before);
        result.put("after", after);
        // Constant true, because reaching this line requires readBack, and verifyDeltas when a
        // snapshot is given, to have passed.
        result.put("readBackVerified", true);
        result.put("reused", reused);
        return result;
    }

    /**
     * Configuration problems are returned as error maps rather than thrown; lock decides whether
     * every read here takes an update lock.
     */
    private Map<String, Object> preflight(ExecutionContext ec, Map<String, Object> input,
            boolean lock) {
        String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
        EntityValue preference = ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                .condition("organizationPartyId", organizationId).forUpdate(lock).one();
        // Requires an existing preference with realTimeGlSummary exactly "Y" and a requested
        // currency equal to the base currency; a null preference fails the same check.
        if (preference == null || !"Y".equals(preference.get("realTimeGlSummary"))
                || !CommercialLedgerService.text(input.get("currencyUomId"))
                        .equals(preference.get("baseCurrencyUomId"))) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Explicit matching currency and real-time organization summaries are required");
        }
        EntityValue zoneSetting = ec.getEntity().find("mantle.party.PartySetting")
                .condition("partyId", organizationId)
                .condition("partySettingTypeId", "OrgAccountingTimeZone").forUpdate(lock).one();
        if (zoneSetting == null
                || CommercialLedgerService.text(zoneSetting.get("settingValue")).isEmpty()) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "An explicit organization accounting time zone is required");
        }
        ZoneId zone;
        try {
            // ZoneId.of throws for an unknown or malformed zone id, which becomes a configuration
            // error instead of escaping.
            zone = ZoneId.of(CommercialLedgerService.text(zoneSetting.get("settingValue")));
        } catch (Exception invalid) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Organization accounting time zone is invalid");
        }
        String rawDate = CommercialLedgerService.text(input.get("transactionDate"));
        // A bare yyyy-MM-dd value D becomes noon on D in the organization's zone, so converting
        // back at the next step yields D again; any other form goes through the shared timestamp
        // parser.
        Instant instant = rawDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? LocalDate.parse(rawDate).atTime(12, 0).atZone(zone).toInstant()
                : CommercialLedgerService.timestamp(rawDate).toInstant();
        LocalDate date = instant.atZone(zone).toLocalDate();
        Map<String, Object> normalized = new LinkedHashMap<>(
                GovernedProfitClosingService.normalizedInput(input));
        // The ISO-8601 instant string also becomes the recipe's transactionDate, and readBack
        // requires the caller's transactionDate text to equal it exactly.
        normalized.put("transactionDate", instant.toString());
        List<Map<String, Object>> periods = new ArrayList<>();
        Set<String> types = new HashSet<>();
        // Selects periods whose from and thru dates both include the business date, ordered by
        // timePeriodId so the periods list and the fingerprint built from it come out in a stable
        // order.
        for (EntityValue period : ec.getEntity().find("mantle.party.time.TimePeriod")
                .condition("partyId", organizationId)
                .condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO, Date.valueOf(date))
                .condition("thruDate", EntityCondition.GREATER_THAN_EQUAL_TO, Date.valueOf(date))
                .orderBy("timePeriodId").forUpdate(lock).list()) {
            String type = CommercialLedgerService.text(period.get("timePeriodTypeId"));
            // Non-fiscal period types are skipped entirely and neither locked into the recipe nor
            // counted.
            if (!Set.of("FiscalYear", "FiscalQuarter", "FiscalMonth", "FiscalWeek",
                    "FiscalBiWeek").contains(type)) {
                continue;
            }
            // isClosed must be exactly "N"; null, "Y" or any other value counts as closed.
            if (!"N".equals(period.get("isClosed"))) {
                return CommercialLedgerService.error("FISCAL_PERIOD_CLOSED",
                        "All covering fiscal periods must be explicitly open");
            }
            // Two covering periods of the same fiscal type would make the balance baseline
            // ambiguous, so the second occurrence fails.
            if (!types.add(type)) {
                return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                        "Ambiguous covering fiscal periods");
            }
            periods.add(CommercialLedgerService.fields(period, "timePeriodId", "timePeriodTypeId",
                    "partyId", "fromDate", "thruDate", "isClosed"));
        }
        // Year, quarter and month are mandatory; week and bi-week periods are optional but, when
        // present, must pass the same open and uniqueness checks.
        if (!types.containsAll(List.of("FiscalYear", "FiscalQuarter", "FiscalMonth"))) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Existing year, quarter and month periods must cover the transaction date");
        }
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (int i = 0; i < ACCOUNT_IDS.size(); i++) {
            String id = ACCOUNT_IDS.get(i);
            EntityValue account = ec.getEntity().find("mantle.ledger.account.GlAccount")
                    .condition("glAccountId", id).forUpdate(lock).one();
            EntityValue association = ec.getEntity().find(
                            "mantle.ledger.account.GlAccountOrganization")
                    .condition("organizationPartyId", organizationId)
                    .condition("glAccountId", id).forUpdate(lock).one();
            // Each account must exist, be associated with the organization, allow posting, carry
            // the class at its index, have isDebit of "Y" or "N" and use the GlrtMoney resource
            // type.
            if (account == null || association == null || "Y".equals(account.get("disallowPosting"))
                    || !ACCOUNT_CLASSES.get(i).equals(account.get("glAccountClassEnumId"))
                    || !Set.of("Y", "N").contains(CommercialLedgerService.text(account.get("isDebit")))
                    || !"GlrtMoney".equals(account.get("glResourceTypeEnumId"))) {
                return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                        "Case04 accounts must have their explicit native classes, organization "
                        + "associations and posting configuration");
            }
            accounts.add(CommercialLedgerService.fields(account, "glAccountId", "accountCode",
                    "accountName", "isDebit", "isTemporary", "glResourceTypeEnumId",
                    "disallowPosting", "glAccountClassEnumId"));
        }
        BigDecimal earnings = CommercialLedgerService.decimal(input.get("retainedEarningsAmount"));
        BigDecimal dividends = CommercialLedgerService.decimal(input.get("dividendsPayableAmount"));
        // With earnings 100.00 and dividends 40.00 this plans 850000000 D 100.00, 335000000 C
        // 100.00, 335000000 D 40.00 and 333100000 C 40.00; readBack later compares posted entries
        // with these position by position, debit first.
        List<Map<String, Object>> entries = List.of(
                plannedEntry(accounts.get(0), "D", earnings, "retained-earnings"),
                plannedEntry(accounts.get(1), "C", earnings, "retained-earnings"),
                plannedEntry(accounts.get(1), "D", dividends, "dividends-payable"),
                plannedEntry(accounts.get(2), "C", dividends, "dividends-payable"));
        // One baseline row per period and account in period-major order, for example nine rows for
        // three periods; readBack rebuilds rows in the same order so verifyDeltas can compare them
        // by index.
        List<Map<String, Object>> balances = new ArrayList<>();
        for (Map<String, Object> period : periods) {
            for (Map<String, Object> account : accounts) {
                balances.add(CommercialLedgerService.balance(ec, organizationId,
                        CommercialLedgerService.text(period.get("timePeriodId")),
                        CommercialLedgerService.text(account.get("glAccountId")),
                        CommercialLedgerService.text(input.get("currencyUomId"))));
            }
        }
        // A row without a summary, or with any of the five balance figures null, fails rather than
        // being treated as zero.
        if (balances.stream().anyMatch(row -> !Boolean.TRUE.equals(row.get("summaryPresent"))
                || List.of("postedBalance", "beginningBalance", "endingBalance",
                        "postedDebits", "postedCredits").stream()
                        .anyMatch(field -> row.get(field) == null))) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Explicit organization and fiscal-period balance baselines are required; "
                    + "missing summary rows are not treated as zero");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entries", entries);
        result.put("periods", periods);
        result.put("balances", balances);
        // Both totals equal earnings plus dividends because each step debits and credits the same
        // amount, so the difference is a fixed "0.00"; the example above gives 140.00 on each
        // side.
        result.put("debitTotal", earnings.add(dividends).toPlainString());
        result.put("creditTotal", earnings.add(dividends).toPlainString());
        result.put("debitCreditDifference", "0.00");
        // Hashes organization, currency, zone, accounts and periods joined with "|"; amounts and
        // the exact instant are not in it but are carried in approvedRecipe.
        result.put("configurationFingerprint",
                fingerprint(organizationId + "|" + input.get("currencyUomId") + "|"
                        + zone + "|" + accounts + "|" + periods));
        result.put("normalizedInput", normalized);
        // Map.of gives a map whose equals compares content, so apply's recipe check compares the
        // caller's copy value by value.
        result.put("approvedRecipe", Map.of("organizationPartyId", organizationId,
                "currencyUomId", input.get("currencyUomId"), "transactionDate", instant.toString(),
                "timeZone", zone.getId(), "businessDate", date.toString(), "entries", entries,
                "periods", periods, "accounts", accounts));
        // Shown to the approver; verifyDeltas recomputes the same figures from the snapshot
        // instead of reading this field.
        result.put("expectedBalances", expectedBalances(balances, entries));
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        return result;
    }

    /**
     * Checks against the recipe the caller supplied, not a fresh preflight, so reused and
     * reconcile paths are also validated against the approved scope.
     */
    private Map<String, Object> readBack(ExecutionContext ec, Map<String, Object> input,
            String commandId, List<String> ids) {
        String organizationId = CommercialLedgerService.text(input.get("organizationPartyId"));
        Map<String, Object> recipe = child(input, "approvedRecipe");
        // Requires two distinct ids plus organization, currency and transactionDate text that
        // equal the recipe's, and at least one approved period.
        if (ids.size() != 2 || ids.get(0).equals(ids.get(1))
                || !organizationId.equals(recipe.get("organizationPartyId"))
                || !CommercialLedgerService.text(input.get("currencyUomId"))
                        .equals(recipe.get("currencyUomId"))
                || !CommercialLedgerService.text(input.get("transactionDate"))
                        .equals(recipe.get("transactionDate"))
                || CommercialLedgerService.maps(recipe.get("periods")).isEmpty()) {
            throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                    "The immutable two-transaction closing recipe is missing or inconsistent");
        }
        List<Map<String, Object>> transactions = new ArrayList<>();
        List<Map<String, Object>> entries = new ArrayList<>();
        List<Map<String, Object>> balances = new ArrayList<>();
        for (int stepIndex = 0; stepIndex < STEPS.size(); stepIndex++) {
            String id = ids.get(stepIndex);
            String step = STEPS.get(stepIndex);
            EntityValue tx = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                    .condition("acctgTransId", id)
                    .condition("organizationPartyId", organizationId).one();
            // Each transaction must be posted, of closing type, actual fiscal type, carry its
            // step's voucherRef and currency, and have a transactionDate equal by compareTo to the
            // requested timestamp.
            if (tx == null || !"Y".equals(tx.get("isPosted"))
                    || !"AttPeriodClosing".equals(tx.get("acctgTransTypeEnumId"))
                    || !"GLFT_ACTUAL".equals(tx.get("glFiscalTypeEnumId"))
                    || !(commandId + ":" + step).equals(tx.get("voucherRef"))
                    || !CommercialLedgerService.text(input.get("currencyUomId"))
                            .equals(tx.get("amountUomId"))
                    || CommercialLedgerService.timestamp(input.get("transactionDate")).compareTo(
                            (Timestamp) tx.get("transactionDate")) != 0) {
                throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                        "Posted closing identity, scope, currency, type or date differs from approval");
            }
            transactions.add(CommercialLedgerService.transaction(tx));
            EntityList actual = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                    .condition("acctgTransId", id).orderBy("acctgTransEntrySeqId").list();
            List<Map<String, Object>> wanted = CommercialLedgerService.maps(recipe.get("entries"))
                    .stream().filter(candidate -> step.equals(candidate.get("closingStep"))).toList();
            // Exactly two posted entries and two planned lines per step; any extra or missing
            // entry fails before the pairwise comparison.
            if (actual.size() != 2 || wanted.size() != 2) {
                throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                        "Each closing transaction must contain exactly two approved entries");
            }
            // Entries are read in acctgTransEntrySeqId order and matched by index to the planned
            // lines; amounts use compareTo so 100.0 and 100.00 match.
            for (int i = 0; i < actual.size(); i++) {
                Map<String, Object> line = CommercialLedgerService.entry(ec, actual.get(i),
                        organizationId, CommercialLedgerService.text(input.get("currencyUomId")));
                Map<String, Object> expected = wanted.get(i);
                if (!expected.get("glAccountId").equals(line.get("glAccountId"))
                        || !expected.get("debitCreditFlag").equals(line.get("debitCreditFlag"))
                        || CommercialLedgerService.decimal(expected.get("amount")).compareTo(
                                CommercialLedgerService.decimal(line.get("amount"))) != 0
                        || !"N".equals(line.get("isSummary"))) {
                    throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                            "Native closing entries differ from approval");
                }
                // The step tag is added only after the line matched, so every returned entry
                // records which transaction it came from.
                line.put("closingStep", step);
                entries.add(line);
            }
        }
        for (Map<String, Object> period : CommercialLedgerService.maps(recipe.get("periods"))) {
            EntityValue source = ec.getEntity().find("mantle.party.time.TimePeriod")
                    .condition("timePeriodId", period.get("timePeriodId"))
                    .condition("partyId", organizationId).one();
            // Date bounds are compared as text produced by the same fields helper that built the
            // recipe, so any change in a period's range fails the read.
            if (source == null || !CommercialLedgerService.text(period.get("fromDate")).equals(
                            CommercialLedgerService.text(CommercialLedgerService.fields(source,
                                    "fromDate").get("fromDate")))
                    || !CommercialLedgerService.text(period.get("thruDate")).equals(
                            CommercialLedgerService.text(CommercialLedgerService.fields(source,
                                    "thruDate").get("thruDate")))) {
                throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                        "An approved fiscal period is no longer readable");
            }
            // Iterates ACCOUNT_IDS in the same order preflight built accounts, keeping the
            // period-major row order that verifyDeltas compares by index.
            for (String account : ACCOUNT_IDS) {
                Map<String, Object> row = CommercialLedgerService.balance(ec, organizationId,
                        CommercialLedgerService.text(period.get("timePeriodId")), account,
                        CommercialLedgerService.text(input.get("currencyUomId")));
                if (!Boolean.TRUE.equals(row.get("summaryPresent"))) {
                    throw new CommercialLedgerService.KnownFailure("LEDGER_READ_BACK_MISMATCH",
                            "An approved closing summary is no longer readable");
                }
                balances.add(row);
            }
        }
        // The transaction key holds the retained-earnings transaction; the result is an immutable
        // Map.of.
        return Map.of("transaction", transactions.get(0), "transactions", transactions,
                "entries", entries, "balances", balances);
    }

    /**
     * For each baseline row, sums planned debits and credits on its account and moves
     * postedBalance and endingBalance by the net in the account's normal direction. For 335000000
     * with isDebit "N", debit 40 and credit 100 give net 60, so balances rise by 60, postedDebits
     * by 40 and postedCredits by 100; beginningBalance is copied unchanged.
     */
    private static List<Map<String, Object>> expectedBalances(List<Map<String, Object>> before,
            List<Map<String, Object>> entries) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : before) {
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            for (Map<String, Object> line : entries) {
                if (line.get("glAccountId").equals(row.get("glAccountId"))) {
                    if ("D".equals(line.get("debitCreditFlag"))) {
                        debit = debit.add(CommercialLedgerService.decimal(line.get("amount")));
                    } else {
                        credit = credit.add(CommercialLedgerService.decimal(line.get("amount")));
                    }
                }
            }
            BigDecimal net = "Y".equals(row.get("isDebit")) ? debit.subtract(credit)
                    : credit.subtract(debit);
            Map<String, Object> next = new LinkedHashMap<>(row);
            for (String field : List.of("postedBalance", "endingBalance")) {
                next.put(field, CommercialLedgerService.decimal(row.get(field)).add(net)
                        .toPlainString());
            }
            next.put("postedDebits", CommercialLedgerService.decimal(row.get("postedDebits"))
                    .add(debit).toPlainString());
            next.put("postedCredits", CommercialLedgerService.decimal(row.get("postedCredits"))
                    .add(credit).toPlainString());
            result.add(next);
        }
        return result;
    }

    /**
     * Recomputes expected rows from the snapshot and requires the same count, the same identity
     * keys at each index and equal values by compareTo for all five balance figures, so 60.0
     * matches 60.00.
     */
    private static void verifyDeltas(Map<String, Object> before, Map<String, Object> after) {
        List<Map<String, Object>> expected = expectedBalances(
                CommercialLedgerService.maps(before.get("balances")),
                CommercialLedgerService.maps(before.get("entries")));
        List<Map<String, Object>> actual = CommercialLedgerService.maps(after.get("balances"));
        if (expected.size() != actual.size()) {
            throw new CommercialLedgerService.KnownFailure("LEDGER_BALANCE_DELTA_MISMATCH",
                    "Closing summary count differs");
        }
        for (int i = 0; i < expected.size(); i++) {
            for (String key : List.of("organizationPartyId", "timePeriodId", "glAccountId")) {
                if (!expected.get(i).get(key).equals(actual.get(i).get(key))) {
                    throw new CommercialLedgerService.KnownFailure(
                            "LEDGER_BALANCE_DELTA_MISMATCH", "Closing summary identity differs");
                }
            }
            for (String field : List.of("postedBalance", "beginningBalance", "endingBalance",
                    "postedDebits", "postedCredits")) {
                if (actual.get(i).get(field) == null
                        || CommercialLedgerService.decimal(expected.get(i).get(field)).compareTo(
                                CommercialLedgerService.decimal(actual.get(i).get(field))) != 0) {
                    throw new CommercialLedgerService.KnownFailure(
                            "LEDGER_BALANCE_DELTA_MISMATCH", "Closing balances did not move by the approved pair");
                }
            }
        }
    }

    /**
     * Each call gets its own execution context, which is destroyed in finally; a KnownFailure
     * keeps its code and message, while any other exception becomes the generic LEDGER_READ_FAILED
     * without its detail.
     */
    private Map<String, Object> context(Work work) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean wasDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            return work.run(ec);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return CommercialLedgerService.error(failure.code, failure.getMessage());
        } catch (Exception failure) {
            return CommercialLedgerService.error("LEDGER_READ_FAILED",
                    "Native closing records cannot be read");
        } finally {
            if (!wasDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * toPlainString keeps amounts out of exponent form, so a value such as 1E+3 is stored as
     * "1000" in the plan and the recipe.
     */
    private static Map<String, Object> plannedEntry(Map<String, Object> account, String flag,
            BigDecimal amount, String step) {
        return Map.of("glAccountId", account.get("glAccountId"),
                "accountCode", account.get("accountCode"), "accountName", account.get("accountName"),
                "debitCreditFlag", flag, "amount", amount.toPlainString(), "closingStep", step);
    }

    /**
     * A missing or non-map value yields an empty immutable map, which callers treat as an absent
     * recipe.
     */
    private static Map<String, Object> child(Map<String, Object> value, String key) {
        return value.get(key) instanceof Map ? (Map) value.get(key) : Map.of();
    }

    /**
     * Returns "sha256:" followed by 64 lowercase hex digits of the UTF-8 digest; SHA-256 is a
     * required JDK algorithm, so the catch only wraps what should not occur.
     */
    private static String fingerprint(String value) {
        try {
            return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
    /**
     * The body that context runs with an execution context whose authz is disabled.
     */
    @FunctionalInterface
    private interface Work { Map<String, Object> run(ExecutionContext ec); }
}
