/*
 * Posts a payment to the general ledger as one accounting transaction for each party, payer or
 * payee, that has an accounting preference, and provides the lookup and entry services that
 * posting calls. postPayment refuses payments that already have an unreversed posting, then locks
 * the payment. It creates the transactions and adds a payment-type entry and an opposite
 * payment-method entry to each one. It then posts the transactions, or moves them to an error
 * journal when any GL account was missing. GL account lookups search the organization and the list
 * returned by expand#ParentOrganizationList. After every service call the code checks the message
 * facade for errors and stops, and the payment's acctgTransResultEnumId records whether posting
 * succeeded.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class PaymentAutoPostingJava {

    static final String SERVICES = "mantle.ledger.PaymentAutoPostServices.";
    static final String LEDGER = "mantle.ledger.LedgerServices.";
    static final String TRANSACTION = "mantle.ledger.transaction.AcctgTrans";
    /**
     * Used only to detect an earlier posting, so it also lists transaction types this code never
     * creates itself.
     */
    static final List<String> PAYMENT_TYPES = List.of("AttPayment", "AttDisbursement", "AttReceipt", "AttIncomingPayment", "AttOutgoingPayment");

    private PaymentAutoPostingJava() { }

    /**
     * Returns the acctgTransId of the last side's transaction, which is the payee side when both
     * sides post, or an empty map when posting is skipped or fails.
     */
    public static Map<String, Object> postPayment(ExecutionContext eci) {
        Object paymentId = eci.getContext().get("paymentId");
        EntityList existing = unreversed(eci)
                .condition("paymentId", paymentId)
                .condition("acctgTransTypeEnumId", EntityCondition.IN, PAYMENT_TYPES)
                .list();
        // An existing posting is reported as an informational message, not an error, so callers
        // see success with an empty result.
        if (!existing.isEmpty()) {
            eci.getMessage().addMessage("Payment " + paymentId + " has already been posted in accounting transaction "
                    + existing.stream().map(row -> row.get("acctgTransId")).toList());
            return Map.of();
        }
        // The payment row is locked because its result field is written later in the same
        // transaction.
        EntityValue payment = eci.getEntity().find("mantle.account.payment.Payment").forUpdate(true).condition("paymentId", paymentId).one();
        if (payment == null) {
            eci.getMessage().addError("Could not find Payment with ID " + paymentId);
            return Map.of();
        }
        Map<String, Object> preferences = call(eci, SERVICES + "get#PaymentPartyAcctgPreferences", fields("payment", payment));
        if (eci.getMessage().hasError()) return Map.of();
        // When neither party is an internal organization with a preference, the outcome is
        // recorded on the payment and nothing is posted; this also guarantees at least one side
        // below.
        if (!truth(preferences.get("fromPartyAcctgPreference")) && !truth(preferences.get("toPartyAcctgPreference"))) {
            result(payment, "AtrNoAcctgPreference");
            return Map.of();
        }

        // Zero-amount applications are excluded before the full-single test; e.g. payment 100 with
        // one application of 100.00 dated on the effective date gives compareTo 0 and a date
        // comparison of 0, so fullSingle is true.
        EntityList applications = eci.getEntity().find("mantle.account.payment.PaymentApplication")
                .condition("paymentId", paymentId)
                .condition("amountApplied", EntityCondition.NOT_EQUAL, BigDecimal.ZERO)
                .list();
        // a single application covering the whole amount, applied no later than the payment, is posted together with it
        boolean fullSingle = applications.size() == 1
                && applications.get(0).getBigDecimal("amountApplied").compareTo(payment.getBigDecimal("amount")) == 0
                && JavaValueComparison.compare(applications.get(0).get("appliedDate"), payment.get("effectiveDate")) <= 0;
        List<Side> sides = new ArrayList<>();
        // The payer side is processed first, so when both sides post, the payee's transaction ends
        // up last in sides.
        for (boolean outgoing : List.of(true, false)) {
            String side = outgoing ? "from" : "to";
            Map<?, ?> preference = (Map<?, ?>) preferences.get(side + "PartyAcctgPreference");
            if (!truth(preference)) continue;
            // For the payer side the organization is the from party and the other party is the to
            // party; the payee side swaps them, and invoice and application IDs are filled only
            // for a full single application.
            Map<String, Object> parameters = fields(
                    "acctgTransTypeEnumId", outgoing ? "AttOutgoingPayment" : "AttIncomingPayment",
                    "organizationPartyId", payment.get(side + "PartyId"),
                    "otherPartyId", payment.get((outgoing ? "to" : "from") + "PartyId"),
                    "amountUomId", payment.get("amountUomId"), "paymentId", paymentId,
                    "transactionDate", payment.get("effectiveDate"),
                    "invoiceId", fullSingle ? applications.get(0).get("invoiceId") : null,
                    "paymentApplicationId", fullSingle ? applications.get(0).get("paymentApplicationId") : null);
            // An error from create#AcctgTrans stops posting before a side with no transaction can
            // be added.
            EntityValue tx = createTransaction(eci, parameters);
            if (eci.getMessage().hasError()) return Map.of();
            sides.add(new Side(outgoing, preference, tx));
        }

        // The flag only ever turns on: each payment-type entry call returns the incoming value
        // ORed with its own missing-account result.
        boolean useErrorJournal = false;
        for (Side side : sides) {
            // The payer side debits the payment-type account with isPayable Y, and the payee side
            // credits it with isPayable N; isApplied is Y only for a full single application.
            useErrorJournal = typeEntry(eci, side, payment.get("paymentTypeEnumId"), payment.get("amount"), fullSingle ? "Y" : "N", side.outgoing ? "Y" : "N", side.outgoing ? "D" : "C", useErrorJournal);
            if (eci.getMessage().hasError()) return Map.of();
            // Applications are posted once, inside the loop for the last side only. A
            // full single application is left out because its invoice and application IDs are
            // already on the transaction.
            if (!fullSingle && side == sides.get(sides.size() - 1)) {
                for (EntityValue application : applications) {
                    call(eci, SERVICES + "post#PaymentApplication", fields("paymentApplicationId", application.get("paymentApplicationId")));
                    if (eci.getMessage().hasError()) return Map.of();
                }
            }
        }

        // Each related record is loaded only for its matching instrument; otherwise it stays null,
        // and get passes null for that lookup parameter.
        EntityValue creditCard = "PiCreditCard".equals(payment.get("paymentInstrumentEnumId"))
                ? payment.findRelatedOne("mantle.account.method.CreditCard", false, false) : null;
        EntityValue financialAccount = "PiFinancialAccount".equals(payment.get("paymentInstrumentEnumId"))
                ? payment.findRelatedOne("mantle.account.financial.FinancialAccount", false, false) : null;
        for (Side side : sides) {
            Map<String, Object> account = call(eci, SERVICES + "get#PaymentMethodGlAccount", fields(
                    "paymentId", paymentId, "organizationPartyId", side.tx.get("organizationPartyId"),
                    "otherPartyId", side.tx.get("otherPartyId"), "finAccountTypeId", get(financialAccount, "finAccountTypeId"),
                    "creditCardTypeEnumId", get(creditCard, "creditCardTypeEnumId")));
            if (eci.getMessage().hasError()) return Map.of();
            // A missing payment-method account also sends every side to the error journal.
            useErrorJournal |= !truth(account.get("glAccountId"));
            // The method entry uses the opposite flag to the type entry and the full payment
            // amount, so each transaction balances, for example debit 100 to the type account and
            // credit 100 to the method account on the payer side.
            EntityValue entry = eci.getEntity().makeValue("mantle.ledger.transaction.AcctgTransEntry").setAll(fields(
                    "acctgTransId", side.tx.get("acctgTransId"), "debitCreditFlag", side.outgoing ? "C" : "D",
                    "glAccountTypeEnumId", account.get("glAccountTypeEnumId"), "glAccountId", account.get("glAccountId"),
                    "amount", payment.get("amount"), "reconcileStatusId", "AterNot", "isSummary", "N"));
            // The entry's secondary sequenced ID is assigned before the record is created.
            entry.setSequencedIdSecondary();
            entry.create();
        }

        finish(eci, sides, useErrorJournal);
        // Success is recorded only when no service along the way added an error.
        if (!eci.getMessage().hasError()) result(payment, "AtrSuccess");
        return sides.isEmpty() ? Map.of() : fields("acctgTransId", sides.get(sides.size() - 1).tx.get("acctgTransId"));
    }

    /**
     * Returns fromPartyAcctgPreference and toPartyAcctgPreference, leaving a key out when that
     * party lacks the OrgInternal role; an overrideOrgPartyId replaces both parties, so both sides
     * then look up the same organization.
     */
    public static Map<String, Object> getPaymentPartyAcctgPreferences(ExecutionContext eci) {
        Map<?, ?> payment = (Map<?, ?>) eci.getContext().get("payment");
        Map<String, Object> output = new LinkedHashMap<>();
        for (String side : List.of("from", "to")) {
            Object organization = truth(payment.get("overrideOrgPartyId")) ? payment.get("overrideOrgPartyId") : payment.get(side + "PartyId");
            EntityValue role = eci.getEntity().find("mantle.party.PartyRole").condition("partyId", organization).condition("roleTypeId", "OrgInternal").one();
            if (truth(role)) {
                Map<String, Object> preference = call(eci, LEDGER + "find#PartyAcctgPreference", fields("organizationPartyId", role.get("partyId")));
                output.put(side + "PartyAcctgPreference", preference.get("partyAcctgPreference"));
                if (eci.getMessage().hasError()) return output;
            }
        }
        return output;
    }

    /**
     * The entry is created even when no GL account is found; it is skipped only on an error, and
     * the missing account shows up instead in the returned flag.
     */
    public static Map<String, Object> createPaymentTypeEntry(ExecutionContext eci) {
        Map<String, Object> c = eci.getContext();
        Map<String, Object> account = call(eci, SERVICES + "get#PaymentTypeGlAccount", fields(
                "paymentTypeEnumId", c.get("paymentTypeEnumId"), "organizationPartyId", c.get("organizationPartyId"),
                "otherPartyId", c.get("otherPartyId"), "isApplied", c.get("isApplied"), "isPayable", c.get("isPayable")));
        // For example, an incoming flag of false with no glAccountId found gives true, and an
        // incoming true stays true whatever the lookup finds.
        boolean useErrorJournal = truth(c.get("useErrorJournal")) || !truth(account.get("glAccountId"));
        if (!eci.getMessage().hasError()) entry(eci, (EntityValue) c.get("acctgTrans"), c.get("amount"), (String) c.get("debitCreditFlag"), account);
        return fields("useErrorJournal", useErrorJournal);
    }

    public static Map<String, Object> getPaymentTypeGlAccount(ExecutionContext eci) {
        Map<String, Object> c = eci.getContext();
        Object organizations = call(eci, LEDGER + "expand#ParentOrganizationList", fields("organizationPartyId", c.get("organizationPartyId"))).get("orgPartyIdList");
        if (eci.getMessage().hasError()) return Map.of();
        // fields returns a mutable map, which the fallback below needs when it overwrites
        // isApplied.
        Map<String, Object> conditions = fields("paymentTypeEnumId", c.get("paymentTypeEnumId"), "isApplied", c.get("isApplied"), "isPayable", c.get("isPayable"));
        // lookupAccount returns the glAccountId of the first matching row across all listed
        // organizations, with no ordering set on the query.
        Object accountId = lookupAccount(eci, "PaymentTypeGlAccount", organizations, conditions);
        if (!truth(accountId)) {
            // fall back to the entry configured for either applied state
            conditions.put("isApplied", "E");
            accountId = lookupAccount(eci, "PaymentTypeGlAccount", organizations, conditions);
        }
        return account(eci, accountId);
    }

    /**
     * GL account precedence: the payment's override account, then the payer's method when the
     * organization is the from party, then the payee's method when it is the to party, then the
     * credit card type, then the financial account reason or type, then the instrument with the
     * exact payable flag, and finally the instrument with E.
     */
    public static Map<String, Object> getPaymentMethodGlAccount(ExecutionContext eci) {
        Map<String, Object> c = eci.getContext();
        EntityValue payment = eci.getEntity().find("mantle.account.payment.Payment").condition("paymentId", c.get("paymentId")).one();
        Object organization = c.get("organizationPartyId");
        // payable compares the organization with the from party, so for the payee side it is
        // false, which selects the disbursement reason and isPayable N below.
        boolean payable = Objects.equals(organization, payment.get("fromPartyId"));
        Object accountId = payment.get("overrideGlAccountId");
        if (!truth(accountId) && truth(payment.get("paymentMethodId")) && payable)
            accountId = get(eci.getEntity().find("mantle.account.method.PaymentMethod").condition("paymentMethodId", payment.get("paymentMethodId")).one(), "glAccountId");
        if (!truth(accountId) && truth(payment.get("toPaymentMethodId")) && Objects.equals(organization, payment.get("toPartyId")))
            accountId = get(eci.getEntity().find("mantle.account.method.PaymentMethod").condition("paymentMethodId", payment.get("toPaymentMethodId")).one(), "glAccountId");
        // The parent organization list is fetched even when an account is already known; an error
        // there ends the lookup with an empty map.
        Object organizations = call(eci, LEDGER + "expand#ParentOrganizationList", fields("organizationPartyId", organization)).get("orgPartyIdList");
        if (eci.getMessage().hasError()) return Map.of();
        Object instrument = payment.get("paymentInstrumentEnumId");
        if (!truth(accountId) && "PiCreditCard".equals(instrument))
            accountId = lookupAccount(eci, "CreditCardTypeGlAccount", organizations, fields("creditCardTypeEnumId", c.get("creditCardTypeEnumId")));
        if (!truth(accountId)) {
            // The financial account reason check applies to a payment of type PtFinancialAccount;
            // the account-type check applies only when that type does not match and the instrument
            // is a financial account.
            if ("PtFinancialAccount".equals(payment.get("paymentTypeEnumId")))
                accountId = lookupAccount(eci, "FinancialAccountReasonGlAccount", organizations, fields("reasonEnumId", payable ? "FatrReplenish" : "FatrDisbursement"));
            else if ("PiFinancialAccount".equals(instrument))
                accountId = lookupAccount(eci, "FinancialAccountTypeGlAccount", organizations, fields("finAccountTypeId", c.get("finAccountTypeId")));
        }
        if (!truth(accountId)) {
            accountId = lookupAccount(eci, "PaymentInstrumentGlAccount", organizations, fields("paymentInstrumentEnumId", instrument, "isPayable", payable ? "Y" : "N"));
            if (!truth(accountId)) accountId = lookupAccount(eci, "PaymentInstrumentGlAccount", organizations, fields("paymentInstrumentEnumId", instrument, "isPayable", "E"));
        }
        return account(eci, accountId);
    }

    /**
     * Wraps create#PaymentTypeEntry and returns its combined useErrorJournal flag, with error
     * passed in as the prior state.
     */
    static boolean typeEntry(ExecutionContext eci, Side side, Object type, Object amount, String applied, String payable, String flag, boolean error) {
        return truth(call(eci, SERVICES + "create#PaymentTypeEntry", fields("paymentTypeEnumId", type,
                "partyAcctgPreference", side.preference, "acctgTrans", side.tx, "amount", amount,
                "organizationPartyId", side.tx.get("organizationPartyId"), "otherPartyId", side.tx.get("otherPartyId"),
                "isApplied", applied, "isPayable", payable, "debitCreditFlag", flag, "useErrorJournal", error)).get("useErrorJournal"));
    }

    static void entry(ExecutionContext eci, EntityValue tx, Object amount, String flag, Map<String, Object> account) {
        call(eci, LEDGER + "create#AcctgTransEntry", fields("acctgTransId", tx.get("acctgTransId"), "acctgTrans", tx,
                "amount", amount, "debitCreditFlag", flag, "glAccountId", account.get("glAccountId"), "glAccountTypeEnumId", account.get("glAccountTypeEnumId")));
    }

    /**
     * One flag decides for all sides: either every transaction is posted, or each is moved to its
     * preference's error journal and left unposted; a side whose preference has no error journal
     * keeps its transaction unchanged.
     */
    static void finish(ExecutionContext eci, List<Side> sides, boolean useErrorJournal) {
        for (Side side : sides) {
            if (useErrorJournal) {
                if (truth(side.preference.get("errorGlJournalId")))
                    call(eci, "update#mantle.ledger.transaction.AcctgTrans", fields("acctgTransId", side.tx.get("acctgTransId"), "glJournalId", side.preference.get("errorGlJournalId")));
            } else {
                call(eci, LEDGER + "post#AcctgTrans", fields("acctgTransId", side.tx.get("acctgTransId")));
            }
            // Stops at the first side whose service call added an error, leaving later sides
            // untouched.
            if (eci.getMessage().hasError()) return;
        }
    }

    static EntityValue createTransaction(ExecutionContext eci, Map<String, Object> parameters) {
        Object id = call(eci, LEDGER + "create#AcctgTrans", parameters).get("acctgTransId");
        // The created transaction is read back so later steps can read its organization and other
        // party IDs; a null ID yields null.
        return id == null ? null : eci.getEntity().find(TRANSACTION).condition("acctgTransId", id).one();
    }

    static EntityFind unreversed(ExecutionContext eci) {
        // Matches transactions that are neither reversed nor themselves reversals.
        return eci.getEntity().find(TRANSACTION).condition("reversedByAcctgTransId", null).condition("reverseOfAcctgTransId", null);
    }

    /**
     * Writes the result at once, independent of any later ledger error.
     */
    static void result(EntityValue value, String result) {
        value.set("acctgTransResultEnumId", result);
        value.update();
    }

    /**
     * Entries come from the entity cache; each condition adds an equality test next to the IN test
     * on organizations, and an empty result gives null.
     */
    private static Object lookupAccount(ExecutionContext eci, String entity, Object organizations, Map<String, Object> conditions) {
        EntityFind find = eci.getEntity().find("mantle.ledger.config." + entity).useCache(true)
                .condition("organizationPartyId", EntityCondition.IN, organizations);
        conditions.forEach(find::condition);
        EntityList list = find.list();
        return list.isEmpty() ? null : list.get(0).get("glAccountId");
    }

    private static Map<String, Object> account(ExecutionContext eci, Object id) {
        // The account type is null when no ID was found or no GlAccount matches it.
        EntityValue account = truth(id) ? eci.getEntity().find("mantle.ledger.account.GlAccount").useCache(true).condition("glAccountId", id).one() : null;
        return fields("glAccountId", id, "glAccountTypeEnumId", get(account, "glAccountTypeEnumId"));
    }

    static Object get(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    static Map<String, Object> call(ExecutionContext eci, String name, Map<String, Object> parameters) {
        Map<String, Object> result = eci.getService().sync().name(name).parameters(parameters).call();
        // A null service result becomes an empty map, so callers can read keys without null
        // checks.
        return result == null ? Map.of() : result;
    }

    // builds an ordered map from alternating key and value arguments
    static Map<String, Object> fields(Object... values) {
        Map<String, Object> output = new LinkedHashMap<>();
        // Later duplicate keys overwrite earlier ones; an odd argument count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int index = 0; index < values.length; index += 2) output.put((String) values[index], values[index + 1]);
        return output;
    }

    /**
     * Carries one party's direction, preference and transaction across the type-entry,
     * method-entry and finish loops.
     */
    static final class Side {
        final boolean outgoing;
        final Map<?, ?> preference;
        final EntityValue tx;

        Side(boolean outgoing, Map<?, ?> preference, EntityValue tx) {
            this.outgoing = outgoing;
            this.preference = preference;
            this.tx = tx;
        }
    }
}
