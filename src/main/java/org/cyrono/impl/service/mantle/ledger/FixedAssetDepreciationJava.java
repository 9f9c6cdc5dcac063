/*
 * Calculates and posts monthly depreciation for fixed assets, and reposts an asset's accounting
 * transactions after its value changes. The batch method selects each asset with a depreciation
 * type owned by the period's organization or its child organizations, and runs the per-asset
 * calculate-and-post service for it. That service fills the shared context with the asset, the
 * period, the dates results and the calculated amounts, then passes the same context to the
 * posting service. Posting writes a credit to accumulated depreciation and a debit to depreciation
 * expense, adds the monthly amount to the asset's running totals, and records one history row per
 * asset and period. The services are called by name through the service layer, and each step
 * returns early once the message facade holds an error.
 */
package org.cyrono.impl.service.mantle.ledger;

import static org.cyrono.impl.service.mantle.ledger.PaymentAutoPostingJava.call;
import static org.cyrono.impl.service.mantle.ledger.PaymentAutoPostingJava.fields;
import static org.cyrono.impl.service.mantle.ledger.PaymentAutoPostingJava.get;
import static org.cyrono.impl.service.mantle.ledger.PaymentAutoPostingJava.truth;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class FixedAssetDepreciationJava {
    private static final String ASSET = "mantle.product.asset.Asset";
    private static final String HISTORY = "mantle.product.asset.AssetDepreciation";
    private static final String SERVICE = "mantle.ledger.AssetAutoPostServices.";
    private static final String PERIOD_INFO = "mantle.party.TimeServices.get#TimePeriodInfo";

    private FixedAssetDepreciationJava() {}

    /**
     * Loads the asset named by assetId and stores it in the context as "asset", so the dates
     * service can reuse it without another lookup. Returns the dates results plus the net book
     * values and the annual and monthly depreciation. The result is an empty map when the asset
     * has no depreciation type or lacks a cost, an acquired date or an end of life.
     */
    public static Map<String, Object> calculateFixedAssetDepreciation(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue asset = ec.getEntity().find(ASSET).condition("assetId", c.get("assetId")).one();
        c.put("asset", asset);
        // An asset with no depreciation type is skipped without an error.
        if (!truth(asset.get("depreciationTypeEnumId"))) return Map.of();
        // Each missing field is reported before the check at 47, so the user sees all of the gaps
        // at once.
        for (String field : List.of("acquireCost", "acquiredDate", "expectedEndOfLife")) {
            if (!truth(asset.get(field))) {
                String label = switch (field) {
                    case "acquireCost" -> "Acquire Cost";
                    case "acquiredDate" -> "Acquired Date";
                    default -> "Expected End of Life";
                };
                ec.getMessage().addError(ec.getResource().expand("Asset [${assetId}] has no " + label
                        + ", not calculating depreciation", ""));
            }
        }
        if (ec.getMessage().hasError()) return Map.of();
        // The dates service receives the whole context, including asset and transactionDate. Its
        // output (usefulLifeYears, yearsRemaining, isLastYearPeriod) is copied into a mutable map
        // so that more values can be added.
        Map<String, Object> result = new LinkedHashMap<>(call(ec,
                SERVICE + "internal#CalculateDepreciationDates", c));
        if (ec.getMessage().hasError()) return result;
        result.put("transactionDate", c.get("transactionDate"));
        BigDecimal cost = decimal(asset.get("acquireCost"));
        BigDecimal salvage = decimal(asset.get("salvageValue"));
        // Net book value is the depreciable base (cost less salvage) minus the depreciation taken
        // so far, with null fields counted as zero. For example, cost 12000, salvage 2000 and
        // depreciation 3000 give 7000.
        BigDecimal net = cost.subtract(salvage).subtract(decimal(asset.get("depreciation")));
        // Uses the depreciation as of the start of the asset year. The posting step raises that
        // figure only in the last period of a year.
        BigDecimal yearBegin = cost.subtract(salvage).subtract(decimal(asset.get("yearBeginDepreciation")));
        result.put("netBookValue", net);
        result.put("yearBeginNetBookValue", yearBegin);
        // A fully depreciated asset gets zero amounts and skips the method switch.
        if (net.signum() == 0) {
            result.put("annualDepreciation", BigDecimal.ZERO);
            result.put("monthlyDepreciation", BigDecimal.ZERO);
            return result;
        }
        BigDecimal life = decimal(result.get("usefulLifeYears"));
        BigDecimal remaining = decimal(result.get("yearsRemaining"));
        BigDecimal annual;
        switch (asset.getString("depreciationTypeEnumId")) {
            // Straight line: base divided by life, so 10000 over 5 years gives 2000.
            case "DtpStraightLine" -> annual = divide(cost.subtract(salvage), life);
            // Double declining applies twice the straight-line rate to the year-begin book value,
            // so life 5 and 6000 give 6000 × 0.4 = 2400. In the final remaining year the whole
            // year-begin balance is taken.
            case "DtpDoubleDeclining" -> annual = remaining.compareTo(BigDecimal.ONE) == 0 ?
                    yearBegin : yearBegin.multiply(divide(BigDecimal.valueOf(2), life));
            // Sum of years' digits: base × remaining / (life × (life+1) / 2). With life 4 and base
            // 10000, 4 years remaining give 4000 and 1 year remaining gives 1000.
            case "DtpSumYearsDigits" -> annual = cost.subtract(salvage).multiply(divide(remaining,
                    divide(life.multiply(life.add(BigDecimal.ONE)), BigDecimal.valueOf(2))));
            // For an unknown type the caller gets the dates and book values but no annual or
            // monthly amount.
            default -> {
                ec.getMessage().addError(ec.getResource().expand("Not calculating depreciation for Asset "
                        + "[${assetId}], depreciation type [${asset.depreciationTypeEnumId}] not supported", ""));
                return result;
            }
        }
        BigDecimal monthly = BigDecimal.ZERO;
        if (annual.signum() != 0) {
            // Caps the year at the year-begin book value, rounds it to cents, then derives the
            // month from it. 2400 gives 200.00 and 1000 gives 83.33. The month is also capped at
            // the current net value, so a final month with 50 left posts 50.
            if (annual.compareTo(yearBegin) > 0) annual = yearBegin;
            annual = annual.setScale(2, RoundingMode.HALF_UP);
            monthly = divide(annual, BigDecimal.valueOf(12)).setScale(2, RoundingMode.HALF_UP);
            if (monthly.compareTo(net) > 0) monthly = net;
        }
        result.put("annualDepreciation", annual);
        result.put("monthlyDepreciation", monthly);
        return result;
    }

    /**
     * Expects the context to carry monthlyDepreciation, annualDepreciation, isLastYearPeriod,
     * usefulLifeYears and yearsRemaining, which the calculate-and-post method merges in. Locks the
     * asset row, and returns the created transaction's map, or an empty map when the asset is
     * skipped.
     */
    public static Map<String, Object> postFixedAssetDepreciation(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object id = c.get("assetId");
        Object periodId = c.get("timePeriodId");
        Object date = c.get("transactionDate");
        EntityValue asset = ec.getEntity().find(ASSET).forUpdate(true).condition("assetId", id).one();
        Object organization = asset.get("ownerPartyId");
        EntityValue type = ec.getEntity().find("cyrono.basic.Enumeration")
                .condition("enumId", asset.get("assetTypeEnumId")).one();
        // Only the type AstTpFixed or a direct child of it qualifies. Just one parent level is
        // checked.
        if (!"AstTpFixed".equals(type.get("enumId")) && !"AstTpFixed".equals(type.get("parentEnumId"))) {
            return Map.of();
        }
        Map<?, ?> preference = (Map<?, ?>) call(ec,
                "mantle.ledger.LedgerServices.find#PartyAcctgPreference",
                fields("organizationPartyId", organization)).get("partyAcctgPreference");
        // Organizations without an accounting preference are skipped.
        if (ec.getMessage().hasError() || !truth(preference)) return Map.of();
        if (!truth(date)) {
            date = call(ec, PERIOD_INFO,
                    fields("timePeriodId", periodId)).get("thruTimestampLate");
            if (ec.getMessage().hasError()) return Map.of();
        }
        EntityValue existing = ec.getEntity().find(HISTORY).condition("assetId", id)
                .condition("timePeriodId", periodId).one();
        // An existing history row for this asset and period makes a rerun a no-op. The row is
        // written at 151.
        if (truth(existing)) return Map.of();
        Map<?, ?> mapping = (Map<?, ?>) call(ec, SERVICE + "get#AssetTypeGlAccount",
                fields("organizationPartyId", organization, "assetTypeEnumId", asset.get("assetTypeEnumId"),
                        "classEnumId", asset.get("classEnumId"), "assetId", asset.get("assetId")))
                .get("assetTypeGlAccount");
        if (ec.getMessage().hasError()) return Map.of();
        // Each account comes from the asset-type mapping, or failing that from the organization's
        // default account for the given account type.
        Map<String, Object> credit = account(ec, mapping, "accDepreciationGlAccountId",
                "GatFaAccumDepreciation", organization, c.get("acctgTransTypeEnumId"));
        if (ec.getMessage().hasError()) return Map.of();
        Map<String, Object> debit = account(ec, mapping, "depreciationGlAccountId",
                "GatFaDepreciation", organization, c.get("acctgTransTypeEnumId"));
        if (ec.getMessage().hasError()) return Map.of();
        Map<String, Object> created = call(ec, "mantle.ledger.LedgerServices.create#AcctgTrans", fields(
                "acctgTransTypeEnumId", "AttDepreciation", "organizationPartyId", organization, "otherPartyId", null,
                "amountUomId", asset.get("acquireCostUomId"), "assetIssuanceId", c.get("assetIssuanceId"),
                "assetId", id, "transactionDate", date));
        if (ec.getMessage().hasError()) return created;
        Object txId = created.get("acctgTransId");
        BigDecimal monthly = decimal(c.get("monthlyDepreciation"));
        BigDecimal annual = decimal(c.get("annualDepreciation"));
        // The same monthly amount goes on both sides, so the transaction balances. The maps are
        // compared by reference, so the first pass is the credit even when both maps hold equal
        // values.
        for (Map<String, Object> account : List.of(credit, debit)) {
            call(ec, "mantle.ledger.LedgerServices.create#AcctgTransEntry", fields("acctgTransId", txId,
                    "debitCreditFlag", account == credit ? "C" : "D", "glAccountTypeEnumId",
                    account.get("glAccountTypeEnumId"), "glAccountId", account.get("glAccountId"),
                    "amount", monthly, "productId", asset.get("productId"), "assetId", id));
            if (ec.getMessage().hasError()) return created;
        }
        // The transaction is posted only if both accounts were resolved. Otherwise it is moved to
        // the preference's error journal when one is set, and stays unposted if not.
        if (truth(credit.get("glAccountId")) && truth(debit.get("glAccountId"))) {
            call(ec, "mantle.ledger.LedgerServices.post#AcctgTrans", fields("acctgTransId", txId));
        } else if (truth(preference.get("errorGlJournalId"))) {
            call(ec, "update#mantle.ledger.transaction.AcctgTrans",
                    fields("acctgTransId", txId, "glJournalId", preference.get("errorGlJournalId")));
        }
        if (ec.getMessage().hasError()) return created;
        // The running depreciation grows by the monthly amount. In the last period of an asset
        // year, the annual amount also rolls into yearBeginDepreciation, which sets next year's
        // year-begin book value.
        asset.set("depreciation", decimal(asset.get("depreciation")).add(monthly));
        if (truth(c.get("isLastYearPeriod"))) asset.set("yearBeginDepreciation",
                decimal(asset.get("yearBeginDepreciation")).add(annual));
        asset.update();
        call(ec, "create#mantle.product.asset.AssetDepreciation", fields("assetId", id,
                "timePeriodId", periodId, "monthlyDepreciation", monthly, "annualDepreciation", annual,
                "isLastYearPeriod", truth(c.get("isLastYearPeriod")) ? "Y" : "N",
                "yearBeginDepreciation", asset.get("yearBeginDepreciation"),
                "usefulLifeYears", c.get("usefulLifeYears"), "yearsRemaining", c.get("yearsRemaining"),
                "acctgTransId", txId));
        return created;
    }

    /**
     * Locks the asset and puts it and the period into the context. It defaults the date to the
     * period's late end timestamp and requires a fiscal month. The calculation output is merged
     * into the context, so posting sees it. Posting runs only when the monthly amount is truthy.
     */
    public static Map<String, Object> calculateAndPostFixedAssetDepreciation(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue asset = ec.getEntity().find(ASSET).forUpdate(true)
                .condition("assetId", c.get("assetId")).one();
        EntityValue period = ec.getEntity().find("mantle.party.time.TimePeriod")
                .condition("timePeriodId", c.get("timePeriodId")).one();
        c.put("asset", asset);
        c.put("timePeriod", period);
        if (c.get("transactionDate") == null) {
            c.put("transactionDate", call(ec, PERIOD_INFO,
                    fields("timePeriod", period)).get("thruTimestampLate"));
            if (ec.getMessage().hasError()) return Map.of();
        }
        if (!fiscalMonth(ec, period)) return Map.of();
        Map<String, Object> result = new LinkedHashMap<>(call(ec,
                SERVICE + "calculate#FixedAssetDepreciation", c));
        c.putAll(result);
        if (ec.getMessage().hasError()) return result;
        if (truth(c.get("monthlyDepreciation"))) {
            result.putAll(call(ec, SERVICE + "post#FixedAssetDepreciation", c));
        }
        return result;
    }

    /**
     * The default date is one millisecond before the period's thruDate. Child organizations are
     * expanded with onlyWithNoAcctgPreference, and assets are processed in assetId order. The
     * first error stops the batch. The output holds only the transaction date used.
     */
    public static Map<String, Object> calculateAndPostAllFixedAssetDepreciations(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue period = ec.getEntity().find("mantle.party.time.TimePeriod")
                .condition("timePeriodId", c.get("timePeriodId")).one();
        if (!fiscalMonth(ec, period)) return Map.of();
        Object date = c.get("transactionDate");
        if (!truth(date)) date = new Timestamp(((Date) period.get("thruDate")).getTime() - 1);
        Map<String, Object> output = fields("transactionDate", date);
        Map<String, Object> expanded = call(ec,
                "mantle.ledger.LedgerServices.expand#ChildOrganizationList", fields(
                "organizationPartyId", period.get("partyId"), "onlyWithNoAcctgPreference", true));
        if (ec.getMessage().hasError()) return output;
        EntityList assets = ec.getEntity().find(ASSET).condition("ownerPartyId", EntityCondition.IN,
                expanded.get("orgPartyIdList")).condition("depreciationTypeEnumId",
                EntityCondition.NOT_EQUAL, null).orderBy("assetId").list();
        for (EntityValue asset : assets) {
            call(ec, SERVICE + "calculateAndPost#FixedAssetDepreciation", fields(
                    "assetId", asset.get("assetId"), "timePeriodId", c.get("timePeriodId"),
                    "transactionDate", date));
            if (ec.getMessage().hasError()) return output;
        }
        return output;
    }

    /**
     * Resolves one side's account id from the mapping field, falling back to the default for the
     * account type. Returns that id with the account's type from a cached lookup. When no id is
     * found, the entry carries no account, which keeps the transaction from posting at 140.
     */
    private static Map<String, Object> account(ExecutionContext ec, Map<?, ?> mapping, String field,
                                               String type, Object organization, Object txType) {
        Object id = get(mapping, field);
        if (!truth(id)) {
            id = call(ec, "mantle.ledger.LedgerServices.get#DefaultGlAccountByType", fields(
                    "glAccountTypeEnumId", type, "acctgTransTypeEnumId", txType,
                    "organizationPartyId", organization, "otherPartyId", null)).get("glAccountId");
            if (ec.getMessage().hasError()) return Map.of();
        }
        EntityValue account = truth(id) ? ec.getEntity().find("mantle.ledger.account.GlAccount")
                .useCache(true).condition("glAccountId", id).one() : null;
        return fields("glAccountId", id, "glAccountTypeEnumId", get(account, "glAccountTypeEnumId"));
    }

    private static boolean fiscalMonth(ExecutionContext ec, EntityValue period) {
        if ("FiscalMonth".equals(period.get("timePeriodTypeId"))) return true;
        // Non-fiscal-month periods are rejected with an error, and callers then return an empty
        // map.
        ec.getMessage().addError(ec.getResource().expand(
                "Can only post fixed asset depreciation to Fiscal Month periods", ""));
        return false;
    }

    /**
     * Null counts as zero and a BigDecimal passes through. Any other value is parsed from its
     * string form, so non-numeric text throws NumberFormatException.
     */
    private static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal d
                ? d : new BigDecimal(value.toString());
    }

    // Exact division; non-terminating results fall back to extended precision, scale at least 10.
    private static BigDecimal divide(BigDecimal left, BigDecimal right) {
        try {
            return left.divide(right);
        } catch (ArithmeticException ex) {
            // For example, 2 / 3 uses precision 1+10 = 11, giving 0.66666666667. Its scale of 11
            // exceeds 10, so it is rounded to 0.6666666667.
            BigDecimal result = left.divide(right, new MathContext(Math.max(
                    left.precision(), right.precision()) + 10));
            int scale = Math.max(Math.max(left.scale(), right.scale()), 10);
            return result.scale() > scale ? result.setScale(scale, RoundingMode.HALF_UP) : result;
        }
    }

    /**
     * Works out usefulLifeYears (whole years from acquiredDate to expectedEndOfLife, at least 1)
     * and yearsRemaining (useful life less the whole years elapsed up to transactionDate, or now,
     * at least 1) for the asset in the context, or the one named by assetId.
     */
    public static Map<String, Object> calculateDepreciationDates(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object assetValue = c.get("asset");
        // Uses the context's asset when it is a Map, and otherwise looks the asset up by assetId.
        Map<?, ?> asset = assetValue instanceof Map<?, ?> m ? m
                : ec.getEntity().find(ASSET).condition("assetId", c.get("assetId")).one();
        if (asset == null || asset.get("acquiredDate") == null || asset.get("expectedEndOfLife") == null) {
            ec.getMessage().addError(ec.getResource().expand("Asset [${assetId}] has no Acquired Date or Expected End of Life, not calculating depreciation", ""));
            return Map.of();
        }
        java.time.LocalDate acquired = localDate(asset.get("acquiredDate"));
        java.time.LocalDate endOfLife = localDate(asset.get("expectedEndOfLife"));
        Object dateValue = c.get("transactionDate");
        java.time.LocalDate asOf = dateValue == null ? localDate(ec.getUser().getNowTimestamp()) : localDate(dateValue);
        // Counts whole years only. An end of life one day short of five years after acquisition
        // counts as 4.
        long life = Math.max(1, java.time.temporal.ChronoUnit.YEARS.between(acquired, endOfLife));
        // A date before acquisition counts as zero years elapsed.
        long elapsed = Math.max(0, java.time.temporal.ChronoUnit.YEARS.between(acquired, asOf));
        // Past the end of life this stays 1, so double declining takes the whole year-begin
        // balance.
        long remaining = Math.max(1, life - elapsed);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("usefulLifeYears", BigDecimal.valueOf(life));
        result.put("yearsRemaining", BigDecimal.valueOf(remaining));
        // True when one more month would complete another whole year since acquisition, that is,
        // in the final month of an asset year counted from the acquired date rather than the
        // fiscal year.
        result.put("isLastYearPeriod", java.time.temporal.ChronoUnit.YEARS.between(acquired, asOf.plusMonths(1)) > elapsed);
        return result;
    }

    /**
     * Reposts an asset's posted, unreversed accounting transactions after its cost, received
     * quantity or received date changed: each is reversed and posted again with its entries scaled
     * to the asset's new value (acquireCost times accepted quantity) on the new received date.
     */
    public static Map<String, Object> repostAsset(ExecutionContext ec) {
        Object id = ec.getContext().get("assetId");
        EntityValue asset = ec.getEntity().find(ASSET).condition("assetId", id).one();
        if (asset == null) {
            ec.getMessage().addError(ec.getResource().expand("Asset [${assetId}] not found", ""));
            return Map.of();
        }
        BigDecimal quantity = BigDecimal.ZERO;
        // Sums the accepted quantity over all of the asset's receipts, counting null as zero.
        for (EntityValue receipt : ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("assetId", id).list())
            quantity = quantity.add(decimal(receipt.get("quantityAccepted")));
        BigDecimal newValue = decimal(asset.get("acquireCost")).multiply(quantity);
        // Picks posted, unreversed transactions that are not themselves reversals and are not
        // depreciation postings.
        EntityList transactions = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").condition("assetId", id)
                .condition("isPosted", "Y").condition("reversedByAcctgTransId", null)
                .condition("reverseOfAcctgTransId", null).condition("acctgTransTypeEnumId", EntityCondition.NOT_EQUAL, "AttDepreciation").list();
        for (EntityValue transaction : transactions) {
            EntityList entries = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                    .condition("acctgTransId", transaction.get("acctgTransId")).orderBy("acctgTransEntrySeqId").list();
            BigDecimal oldValue = BigDecimal.ZERO;
            // The old value is the sum of the debit amounts. The new entries are scaled by
            // newValue / oldValue.
            for (EntityValue entry : entries) if ("D".equals(entry.get("debitCreditFlag"))) oldValue = oldValue.add(decimal(entry.get("amount")));
            // The original is reversed before its replacement is created. The first failure stops
            // the whole method.
            call(ec, "mantle.ledger.LedgerServices.post#ReverseAcctgTrans", fields("acctgTransId", transaction.get("acctgTransId")));
            if (ec.getMessage().hasError()) return Map.of();
            Map<String, Object> in = new LinkedHashMap<>();
            for (String field : List.of("acctgTransTypeEnumId", "organizationPartyId", "otherPartyId", "amountUomId",
                    "assetId", "assetReceiptId", "invoiceId", "paymentId", "physicalInventoryId", "description", "voucherRef"))
                in.put(field, transaction.get(field));
            in.put("transactionDate", asset.get("receivedDate") != null ? asset.get("receivedDate") : transaction.get("transactionDate"));
            Map<String, Object> created = call(ec, "mantle.ledger.LedgerServices.create#AcctgTrans", in);
            if (ec.getMessage().hasError()) return Map.of();
            Object txId = created.get("acctgTransId");
            for (EntityValue entry : entries) {
                BigDecimal amount = decimal(entry.get("amount"));
                // For example, an old debit total of 1000 and a new value of 1200 turn an entry of
                // 500 into 600.0000. When the old value is zero, the amounts are copied unchanged.
                if (oldValue.signum() != 0) amount = amount.multiply(newValue).divide(oldValue, 4, RoundingMode.HALF_UP);
                call(ec, "mantle.ledger.LedgerServices.create#AcctgTransEntry", fields("acctgTransId", txId,
                        "debitCreditFlag", entry.get("debitCreditFlag"), "glAccountTypeEnumId", entry.get("glAccountTypeEnumId"),
                        "glAccountId", entry.get("glAccountId"), "amount", amount, "productId", entry.get("productId"),
                        "assetId", entry.get("assetId")));
                if (ec.getMessage().hasError()) return Map.of();
            }
            call(ec, "mantle.ledger.LedgerServices.post#AcctgTrans", fields("acctgTransId", txId));
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    private static java.time.LocalDate localDate(Object value) {
        if (value instanceof java.sql.Date d) return d.toLocalDate();
        if (value instanceof Date d) return new Timestamp(d.getTime()).toLocalDateTime().toLocalDate();
        // Other Date types go through Timestamp in the default time zone. Any other value must
        // start with an ISO date, so text shorter than ten characters throws.
        return java.time.LocalDate.parse(value.toString().substring(0, 10));
    }
}
