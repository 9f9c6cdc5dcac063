/*
 * Posts the accounting transaction for a physical inventory count difference recorded on an asset
 * detail, valuing the difference at the asset's acquire cost. The static entry point creates one
 * instance per call, holding the execution context, its shared context map and the transaction id
 * once it exists. run locks the asset detail and asset, then stops early when there is no cost, no
 * owner or accounting preference, or an unreversed posting already exists. Otherwise it resolves a
 * variance account and an asset account, creates the transaction with two equal entries of
 * opposite sign, and posts it or parks it in an error journal. Every exit returns a map holding
 * acctgTransId, which stays null until the transaction is created.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Only the static entry point can build an instance, so each service call gets fresh state and
 * transactionId never carries over between calls.
 */
public final class PhysicalInventoryPostingJava {
    private final ExecutionContext ec;
    private final Map<String,Object> context;
    /**
     * Set once by create#AcctgTrans. entry reads it so both entries attach to the new transaction,
     * and output returns it.
     */
    private Object transactionId;

    private PhysicalInventoryPostingJava(ExecutionContext ec) {
        this.ec = ec;
        // This is the execution context's own map, which the resource expander also reads. Values
        // that run puts here, such as assetDetail, assetId and organizationPartyId, therefore fill
        // the ${...} placeholders in trace and user messages.
        this.context = ec.getContext();
    }

    /**
     * Expects assetDetailId in the context. Returns a map with acctgTransId, which is null when
     * nothing was created.
     */
    public static Map<String,Object> postPhysicalInventoryVariance(ExecutionContext ec) {
        return new PhysicalInventoryPostingJava(ec).run();
    }

    private Map<String,Object> run() {
        // The detail row is locked for update because its acctgTransResultEnumId is written at the
        // end of most paths.
        var assetDetail = ec.getEntity().find("mantle.product.asset.AssetDetail")
                .condition("assetDetailId", context.get("assetDetailId")).forUpdate(true).one();
        context.put("assetDetail", assetDetail);
        // Nothing to post when the detail is not tied to a physical inventory or its quantity
        // difference is not truthy. This exit records no result code.
        if (!truth(assetDetail.get("physicalInventoryId")) || !truth(assetDetail.get("quantityOnHandDiff"))) return output();

        Object assetId = assetDetail.get("assetId");
        Object physicalInventoryId = assetDetail.get("physicalInventoryId");
        context.put("assetId", assetId);

        var asset = ec.getEntity().find("mantle.product.asset.Asset")
                .condition("assetId", assetId).forUpdate(true).one();
        var physicalInventory = ec.getEntity().find("mantle.product.asset.PhysicalInventory")
                .condition("physicalInventoryId", physicalInventoryId).one();
        // Without acquireCost the variance cannot be valued, so the detail is marked
        // AtrNoAcquireCost and no transaction is made.
        if (asset.get("acquireCost") == null) {
            trace("Not posting posting Physical Inventory [${assetDetail.physicalInventoryId}] variance for Asset Detail [${assetDetailId}], Asset has no acquireCost");
            return result(assetDetail, "AtrNoAcquireCost");
        }

        // Looks for variance transactions for the same asset and inventory that are neither
        // reversed nor themselves reversals. A posting that was later reversed therefore does not
        // block a new one.
        var existingTransactions = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("assetId", assetId).condition("physicalInventoryId", physicalInventoryId)
                .condition("acctgTransTypeEnumId", EntityCondition.IN, List.of("AttInventoryVariance", "AttAssetVariance"))
                .condition("reversedByAcctgTransId", null).condition("reverseOfAcctgTransId", null).list();
        if (!existingTransactions.isEmpty()) {
            context.put("existingTransList", existingTransactions);
            // existingTransList is put into the context first so the
            // ${existingTransList*.acctgTransId} placeholder can list the ids. No result code is
            // written on this path.
            ec.getMessage().addMessage(ec.getResource().expand("Physical Inventory change in asset detail ${assetDetailId}, physical inventory ${assetDetail.physicalInventoryId} has already been posted in accounting transaction ${existingTransList*.acctgTransId}", ""));
            return output();
        }

        // The inventory's own date wins; the detail's effectiveDate is used only when the
        // inventory has none.
        Object effectiveDate = truth(physicalInventory.get("physicalInventoryDate")) ?
                physicalInventory.get("physicalInventoryDate") : assetDetail.get("effectiveDate");
        Object organizationPartyId = asset.get("ownerPartyId");
        context.put("organizationPartyId", organizationPartyId);
        if (!truth(organizationPartyId)) {
            trace("Not posting Physical Inventory ${assetDetail.physicalInventoryId} variance for Asset Detail ${assetDetailId}, Asset ${assetId} has no Owner Party");
            // A missing owner is recorded with the same AtrNoAcctgPreference code as a missing
            // preference.
            return result(assetDetail, "AtrNoAcctgPreference");
        }

        // a positive difference means inventory was found, a negative one means shrinkage
        BigDecimal quantityDiff = (BigDecimal) assetDetail.get("quantityOnHandDiff");
        // Worked example: a difference of -3 with acquireCost 12.50 gives found = false and amount
        // 37.50. The sign picks the debit and credit sides later, and the amount is always
        // non-negative.
        boolean found = quantityDiff.signum() > 0;
        BigDecimal amount = quantityDiff.abs().multiply((BigDecimal) asset.get("acquireCost"));

        Map<?, ?> preference = (Map<?, ?>) call("mantle.ledger.LedgerServices.find#PartyAcctgPreference", fields("organizationPartyId", organizationPartyId)).get("partyAcctgPreference");
        // Each service call reports problems through the message facade, so every call is followed
        // by a hasError check that stops run before more records are written.
        if (ec.getMessage().hasError()) return output();
        if (!truth(preference)) {
            trace("Not posting Physical Inventory ${assetDetail.physicalInventoryId} variance for Asset Detail ${assetDetailId}, could not find PartyAcctgPreference for Owner Party ${organizationPartyId}");
            return result(assetDetail, "AtrNoAcctgPreference");
        }

        // The asset type configuration may be absent. get() returns null for a null map, which
        // sends both account lookups to the defaults.
        Map<?, ?> assetGlConfig = (Map<?, ?>) call("mantle.ledger.AssetAutoPostServices.get#AssetTypeGlAccount", fields(
                "organizationPartyId", organizationPartyId, "assetTypeEnumId", asset.get("assetTypeEnumId"),
                "classEnumId", asset.get("classEnumId"), "assetId", assetId)).get("assetTypeGlAccount");
        if (ec.getMessage().hasError()) return output();

        boolean isInventory = "AstTpInventory".equals(asset.get("assetTypeEnumId"));
        String trxType = isInventory ? "AttInventoryVariance" : "AttAssetVariance";
        // Example: an AstTpInventory asset with a negative difference gives trxType
        // AttInventoryVariance and variance type GatInvShrinkage. Any other asset type found in
        // surplus gives AttAssetVariance and GatFaFound.
        Object varianceEntryAccountType = isInventory ? found ? "GatInvFound" : "GatInvShrinkage" :
                found ? "GatFaFound" : "GatFaShrinkage";
        Object assetEntryAccountType = isInventory ? "GatInventory" : "GatFixedAsset";

        // fall back to the default account by type when the asset type config has none
        Object varianceAccountId = get(assetGlConfig, found ? "foundGlAccountId" : "shrinkageGlAccountId");
        if (!truth(varianceAccountId)) {
            varianceAccountId = defaultAccount(varianceEntryAccountType, trxType, organizationPartyId);
            if (ec.getMessage().hasError()) return output();
        }
        // Once an account id is known, the entry carries that account's own type rather than the
        // default type. If the GlAccount row is missing, the type becomes null.
        if (truth(varianceAccountId)) varianceEntryAccountType = accountType(varianceAccountId);

        Object assetAccountId = get(assetGlConfig, "assetGlAccountId");
        if (!truth(assetAccountId)) {
            assetAccountId = defaultAccount(assetEntryAccountType, trxType, organizationPartyId);
            if (ec.getMessage().hasError()) return output();
        }
        if (truth(assetAccountId)) assetEntryAccountType = accountType(assetAccountId);

        // The amount currency comes from acquireCostUomId, and the transaction date is the date
        // chosen above.
        transactionId = call("mantle.ledger.LedgerServices.create#AcctgTrans", fields(
                "acctgTransTypeEnumId", trxType, "organizationPartyId", organizationPartyId,
                "otherPartyId", null, "amountUomId", asset.get("acquireCostUomId"),
                "physicalInventoryId", physicalInventoryId, "assetId", assetId,
                "transactionDate", effectiveDate)).get("acctgTransId");
        if (ec.getMessage().hasError()) return output();

        // Found stock credits the variance account and debits the asset account; shrinkage does
        // the reverse. Both entries carry the same amount, so the transaction balances even when
        // an account id is null.
        entry(asset, found ? "C" : "D", varianceEntryAccountType, varianceAccountId, amount);
        if (ec.getMessage().hasError()) return output();
        entry(asset, found ? "D" : "C", assetEntryAccountType, assetAccountId, amount);
        if (ec.getMessage().hasError()) return output();

        // post only when both accounts are known, otherwise put the transaction in the error journal
        if (truth(varianceAccountId) && truth(assetAccountId)) {
            call("mantle.ledger.LedgerServices.post#AcctgTrans", fields("acctgTransId", transactionId));
            if (ec.getMessage().hasError()) return output();
        } else if (truth(preference.get("errorGlJournalId"))) {
            call("update#mantle.ledger.transaction.AcctgTrans", fields("acctgTransId", transactionId, "glJournalId", preference.get("errorGlJournalId")));
            if (ec.getMessage().hasError()) return output();
        }

        // AtrSuccess is written both when the transaction was posted and when it went to the error
        // journal or was left unposted.
        return result(assetDetail, "AtrSuccess");
    }

    /**
     * Resolves an account by account type and transaction type. Because call maps a null result to
     * an empty map, a missing glAccountId yields null instead of throwing.
     */
    private Object defaultAccount(Object accountTypeId, Object trxTypeId, Object organizationPartyId) {
        return call("mantle.ledger.LedgerServices.get#DefaultGlAccountByType", fields("glAccountTypeEnumId", accountTypeId, "acctgTransTypeEnumId", trxTypeId, "organizationPartyId", organizationPartyId, "otherPartyId", null)).get("glAccountId");
    }

    private Object accountType(Object glAccountId) {
        // Uses the entity cache, and get() returns null when no GlAccount row matches.
        return get(ec.getEntity().find("mantle.ledger.account.GlAccount").condition("glAccountId", glAccountId).useCache(true).one(), "glAccountTypeEnumId");
    }

    /**
     * Creates one entry on the current transaction and tags it with the asset's product and id.
     * transactionId must already be set.
     */
    private void entry(EntityValue asset, String debitCreditFlag, Object glAccountTypeEnumId, Object glAccountId, BigDecimal amount) {
        call("mantle.ledger.LedgerServices.create#AcctgTransEntry", fields(
                "acctgTransId", transactionId, "debitCreditFlag", debitCreditFlag,
                "glAccountTypeEnumId", glAccountTypeEnumId, "glAccountId", glAccountId,
                "amount", amount, "productId", asset.get("productId"), "assetId", asset.get("assetId")));
    }

    private Map<String,Object> result(EntityValue assetDetail, String result) {
        // Writes the result code on the detail that was locked at the start, then returns the same
        // map as output.
        assetDetail.set("acctgTransResultEnumId", result).update();
        return output();
    }

    private void trace(String messageTemplate) {
        // Checks logEnabled(600) first, so the template is expanded only when that log level is
        // on.
        if (ec.getLogger().logEnabled(600)) ec.getLogger().trace(ec.getResource().expand(messageTemplate, ""));
    }

    private Map<String,Object> output() {
        return fields("acctgTransId", transactionId);
    }

    private Map<String,Object> call(String serviceName, Map<String,Object> parameters) {
        Map<String,Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        // A null service result becomes an empty map so callers can chain .get() without a null
        // check.
        return result == null ? Map.of() : result;
    }

    private static Object get(Map<?,?> map, String key) { return map == null ? null : map.get(key); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Takes alternating key and value arguments and keeps them in insertion order. An odd argument
     * count throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String,Object> fields(Object... values) {
        Map<String,Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
