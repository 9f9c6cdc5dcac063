/*
 * Posts the debit and credit ledger entries for a received asset. Each step either runs an entity
 * query or calls a service synchronously through the call helper, then checks the message facade.
 * Any error stops the work at once: before the transaction exists this returns an empty map, and
 * after that it returns the acctgTransId. The party accounting preference is read early because
 * errorGlJournalId is needed later. The account helper resolves both GL accounts, and the
 * transaction is posted only when both of them resolve.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Posts the ledger transaction for one AssetReceipt: the accepted quantity valued at the Asset's
 * acquireCost, debited to the asset account and credited to the unreceived (receipt) account of
 * the asset type, both taken from get#AssetTypeGlAccount with the organization's default account
 * by type as fallback. Returns acctgTransId once a transaction has been created.
 */
public final class AssetReceiptPostingJava {
    /**
     * Holds only static service methods, so it is never instantiated.
     */
    private AssetReceiptPostingJava() {}

    public static Map<String, Object> postAssetReceipt(ExecutionContext ec) {
        EntityValue receipt = ec.getEntity().find("mantle.product.receipt.AssetReceipt")
                .condition("assetReceiptId", ec.getContext().get("assetReceiptId")).one();
        // An empty map means nothing was posted. That happens when the receipt is missing or when
        // truth judges quantityAccepted false.
        if (receipt == null || !truth(receipt.get("quantityAccepted"))) return Map.of();
        EntityValue asset = ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", receipt.get("assetId")).one();
        // An asset with no cost or no owner has nothing to post.
        if (asset == null || asset.get("acquireCost") == null || !truth(asset.get("ownerPartyId"))) return Map.of();
        Object organizationPartyId = asset.get("ownerPartyId");
        Map<?, ?> preference = (Map<?, ?>) call(ec, "mantle.ledger.LedgerServices.find#PartyAcctgPreference",
                fields("organizationPartyId", organizationPartyId)).get("partyAcctgPreference");
        // The preference must be present, because the unposted branch below reads errorGlJournalId
        // from it.
        if (ec.getMessage().hasError() || !truth(preference)) return Map.of();
        Map<?, ?> assetGlConfig = (Map<?, ?>) call(ec, "mantle.ledger.AssetAutoPostServices.get#AssetTypeGlAccount", fields(
                "organizationPartyId", organizationPartyId, "assetTypeEnumId", asset.get("assetTypeEnumId"),
                "classEnumId", asset.get("classEnumId"), "assetId", asset.get("assetId"))).get("assetTypeGlAccount");
        // assetGlConfig may be null here, and account() falls back to the organization defaults in
        // that case.
        if (ec.getMessage().hasError()) return Map.of();

        // Inventory assets use the inventory account types and AttInventoryReceipt. Every other
        // asset type uses the fixed-asset types and AttAssetReceipt.
        boolean isInventory = "AstTpInventory".equals(asset.get("assetTypeEnumId"));
        String trxType = isInventory ? "AttInventoryReceipt" : "AttAssetReceipt";
        Object assetAccountId = account(ec, assetGlConfig, "assetGlAccountId", isInventory ? "GatInventory" : "GatFixedAsset", trxType, organizationPartyId);
        if (ec.getMessage().hasError()) return Map.of();
        Object receiptAccountId = account(ec, assetGlConfig, "receiptGlAccountId", isInventory ? "GatUnreceivedInventory" : "GatUnreceivedFixedAsset", trxType, organizationPartyId);
        if (ec.getMessage().hasError()) return Map.of();
        // Both values must be BigDecimal for these casts to work. For example, quantityAccepted 3
        // and acquireCost 12.50 give 37.50, which is used on both entries, so the debit and credit
        // always match.
        BigDecimal amount = ((BigDecimal) receipt.get("quantityAccepted")).multiply((BigDecimal) asset.get("acquireCost"));

        Object transactionId = call(ec, "mantle.ledger.LedgerServices.create#AcctgTrans", fields(
                "acctgTransTypeEnumId", trxType, "organizationPartyId", organizationPartyId,
                "otherPartyId", null, "amountUomId", asset.get("acquireCostUomId"),
                "assetReceiptId", receipt.get("assetReceiptId"), "assetId", asset.get("assetId"),
                "transactionDate", receipt.get("receivedDate"))).get("acctgTransId");
        if (ec.getMessage().hasError()) return Map.of();
        // Adds the debit to the asset account first, then the credit to the receipt account.
        // Either account id may still be empty here, and the entry is created anyway.
        for (Object[] side : new Object[][] {{"D", assetAccountId}, {"C", receiptAccountId}}) {
            call(ec, "mantle.ledger.LedgerServices.create#AcctgTransEntry", fields(
                    "acctgTransId", transactionId, "debitCreditFlag", side[0],
                    "glAccountTypeEnumId", accountType(ec, side[1]), "glAccountId", side[1],
                    "amount", amount, "productId", asset.get("productId"), "assetId", asset.get("assetId")));
            // Once the transaction exists, a failing entry still returns its acctgTransId, so the
            // caller can find the partly built transaction.
            if (ec.getMessage().hasError()) return fields("acctgTransId", transactionId);
        }
        // Posted only when both accounts are known, otherwise it goes to the error journal.
        if (truth(assetAccountId) && truth(receiptAccountId)) {
            call(ec, "mantle.ledger.LedgerServices.post#AcctgTrans", fields("acctgTransId", transactionId));
        } else if (truth(preference.get("errorGlJournalId"))) {
            call(ec, "update#mantle.ledger.transaction.AcctgTrans", fields("acctgTransId", transactionId, "glJournalId", preference.get("errorGlJournalId")));
        }
        return fields("acctgTransId", transactionId);
    }

    /**
     * Takes the named field from the asset type config. When the config is null or the field is
     * not truthy, it asks get#DefaultGlAccountByType for the given account type and transaction
     * type instead.
     */
    private static Object account(ExecutionContext ec, Map<?, ?> config, String field, String accountType, String trxType, Object organizationPartyId) {
        Object accountId = config == null ? null : config.get(field);
        if (truth(accountId)) return accountId;
        return call(ec, "mantle.ledger.LedgerServices.get#DefaultGlAccountByType", fields("glAccountTypeEnumId", accountType,
                "acctgTransTypeEnumId", trxType, "organizationPartyId", organizationPartyId, "otherPartyId", null)).get("glAccountId");
    }

    /**
     * Reads the account's type through the entity cache. It returns null when no GlAccount
     * matches.
     */
    private static Object accountType(ExecutionContext ec, Object glAccountId) {
        EntityValue account = ec.getEntity().find("mantle.ledger.account.GlAccount").condition("glAccountId", glAccountId).useCache(true).one();
        return account == null ? null : account.get("glAccountTypeEnumId");
    }

    /**
     * Turns a null service result into an empty map, so the .get(...) calls chained onto it never
     * dereference null.
     */
    private static Map<String, Object> call(ExecutionContext ec, String serviceName, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Builds an ordered map from alternating name and value arguments. The names must be Strings
     * and the argument count must be even.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
