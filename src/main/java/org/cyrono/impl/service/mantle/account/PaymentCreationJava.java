/*
 * Creates a payment in two stages. setPaymentAutoInfo fills in missing defaults in the shared
 * context: payment instrument, gateway config, amount and currency. createPayment runs that step
 * as a service, merges its result into the context, stores the payment in a starting status, then
 * updates it to the status that was asked for. After each service call the message errors are
 * checked. On an error createPayment stops and returns only the paymentId, if one has been set by
 * then.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/** Create a mantle payment, move it to the requested status and fill in automatic payment info. */
public final class PaymentCreationJava {
    private static final String SERVICES = "mantle.account.PaymentServices.";
    private PaymentCreationJava() { }

    public static Map<String, Object> createPayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        c.putAll(call(ec, SERVICES + "set#PaymentAutoInfo", c));
        if (ec.getMessage().hasError()) return output(c);
        Object requested = c.get("statusId");
        Map<String, Object> create = new LinkedHashMap<>(c);
        // Only PmntProposed is stored as asked. Every other request starts as PmntPromised and is
        // moved by the updates below. A request for PmntConfirmed goes Promised, then Delivered,
        // then Confirmed.
        create.put("statusId", "PmntProposed".equals(requested) ? requested : "PmntPromised");
        c.putAll(call(ec, "create#mantle.account.payment.Payment", create));
        if (ec.getMessage().hasError()) return output(c);
        // A confirmed payment has to pass through PmntDelivered first, so that step is written
        // before the final status.
        if ("PmntConfirmed".equals(requested)) {
            call(ec, "update#mantle.account.payment.Payment",
                    fields("paymentId", c.get("paymentId"), "statusId", "PmntDelivered"));
            if (ec.getMessage().hasError()) return output(c);
        }
        // This update also runs when the requested status is the one the payment already has, for
        // example PmntPromised.
        call(ec, "update#mantle.account.payment.Payment", fields("paymentId", c.get("paymentId"), "statusId", requested));
        return output(c);
    }

    public static Map<String, Object> setPaymentAutoInfo(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // True when the paying party has the OrgInternal role. That choice decides which side's
        // payment method supplies the defaults below.
        boolean ourPayment = !ec.getEntity().find("mantle.party.PartyRole")
                .condition("partyId", c.get("fromPartyId")).condition("roleTypeId", "OrgInternal").list().isEmpty();
        // A financial account with no instrument given implies the PiFinancialAccount instrument.
        if (!JavaTemplateExpander.truth(c.get("paymentInstrumentEnumId")) && JavaTemplateExpander.truth(c.get("finAccountId")))
            c.put("paymentInstrumentEnumId", "PiFinancialAccount");

        EntityValue paymentMethod = JavaTemplateExpander.truth(c.get("paymentMethodId")) ? method(ec, c.get("paymentMethodId")) : null;
        EntityValue toPaymentMethod = JavaTemplateExpander.truth(c.get("toPaymentMethodId")) ? method(ec, c.get("toPaymentMethodId")) : null;
        // For a payment from an internal organization the receiving party's method is used.
        // Otherwise the payer's method is used.
        EntityValue selected = ourPayment ? toPaymentMethod : paymentMethod;
        if (!JavaTemplateExpander.truth(c.get("paymentInstrumentEnumId")) && selected != null) {
            EntityList relatedEnums = ec.getEntity().find("cyrono.basic.Enumeration")
                    .condition("relatedEnumId", selected.get("paymentMethodTypeEnumId")).orderBy("description").list();
            // Takes the first enumeration related to the method's type, sorted by description. If
            // none exists the value becomes null and the fallback below applies.
            c.put("paymentInstrumentEnumId", relatedEnums.isEmpty() ? null : relatedEnums.get(0).get("enumId"));
        }
        // A gateway config on the selected method replaces any paymentGatewayConfigId already in
        // the context.
        if (selected != null && JavaTemplateExpander.truth(selected.get("paymentGatewayConfigId")))
            c.put("paymentGatewayConfigId", selected.get("paymentGatewayConfigId"));
        if (!JavaTemplateExpander.truth(c.get("paymentInstrumentEnumId"))) c.put("paymentInstrumentEnumId", "PiCompanyCheck");

        if (JavaTemplateExpander.truth(c.get("orderId"))) {
            EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", c.get("orderId")).one();
            // The order may be missing. get returns null for a null entity, so no currency is set
            // here in that case.
            if (!JavaTemplateExpander.truth(c.get("amountUomId"))) c.put("amountUomId", get(orderHeader, "currencyUomId"));
            // The store gateway lookup runs only when no gateway is known yet. If the store has no
            // gateway for this instrument, paymentGatewayConfigId is set to null.
            if (!JavaTemplateExpander.truth(c.get("paymentGatewayConfigId")) && JavaTemplateExpander.truth(c.get("paymentInstrumentEnumId")) && JavaTemplateExpander.truth(get(orderHeader, "productStoreId"))) {
                EntityValue gateway = ec.getEntity().find("mantle.product.store.ProductStorePaymentGateway").useCache(true)
                        .condition("productStoreId", orderHeader.get("productStoreId"))
                        .condition("paymentInstrumentEnumId", c.get("paymentInstrumentEnumId")).one();
                c.put("paymentGatewayConfigId", get(gateway, "paymentGatewayConfigId"));
            }
            // The amount is computed only for an order part when the caller gave no amount. The
            // result is the part total minus the other live payments on that part.
            if (JavaTemplateExpander.truth(c.get("orderPartSeqId")) && !JavaTemplateExpander.truth(c.get("amount"))) {
                EntityValue part = ec.getEntity().find("mantle.order.OrderPart")
                        .condition("orderId", c.get("orderId")).condition("orderPartSeqId", c.get("orderPartSeqId")).one();
                EntityFind otherPayments = ec.getEntity().find("mantle.account.payment.Payment")
                        .condition("orderId", c.get("orderId")).condition("orderPartSeqId", c.get("orderPartSeqId"))
                        .condition("statusId", EntityCondition.NOT_IN, List.of("PmntCancelled", "PmntVoid", "PmntDeclined"));
                // When an existing payment is being reworked, it is left out of the sum so its own
                // amount is not subtracted.
                if (JavaTemplateExpander.truth(c.get("paymentId")))
                    otherPayments.condition("paymentId", EntityCondition.NOT_EQUAL, c.get("paymentId"));
                BigDecimal alreadyPaid = new BigDecimal("0.0");
                for (EntityValue paid : otherPayments.list()) alreadyPaid = alreadyPaid.add(decimal(paid.get("amount")));
                BigDecimal remaining = decimal(get(part, "partTotal")).subtract(alreadyPaid);
                // With a part total of 150 and other payments of 100, the amount is 50. With other
                // payments of 100 and 80 the difference is -30, which is clamped to 0.0.
                c.put("amount", remaining.signum() < 0 ? new BigDecimal("0.0") : remaining);
            }
        }
        // Currency fallback order: the paying party's accounting preference, then the receiving
        // party's, then USD below.
        if (!JavaTemplateExpander.truth(c.get("amountUomId"))) {
            Map<?, ?> preference = (Map<?, ?>) call(ec, "mantle.ledger.LedgerServices.find#PartyAcctgPreference",
                    fields("organizationPartyId", c.get("fromPartyId"))).get("partyAcctgPreference");
            // On an error the method returns a copy of the context as it stands, without trying
            // the other party.
            if (ec.getMessage().hasError()) return new LinkedHashMap<>(c);
            if (JavaTemplateExpander.truth(preference)) c.put("amountUomId", preference.get("baseCurrencyUomId"));
            else {
                preference = (Map<?, ?>) call(ec, "mantle.ledger.LedgerServices.find#PartyAcctgPreference",
                        fields("organizationPartyId", c.get("toPartyId"))).get("partyAcctgPreference");
                if (ec.getMessage().hasError()) return new LinkedHashMap<>(c);
                if (preference != null) c.put("amountUomId", preference.get("baseCurrencyUomId"));
            }
        }
        if (!JavaTemplateExpander.truth(c.get("amountUomId"))) c.put("amountUomId", "USD");
        // Returns a copy of the whole context, not the live map.
        return new LinkedHashMap<>(c);
    }

    private static EntityValue method(ExecutionContext ec, Object id) {
        return ec.getEntity().find("mantle.account.method.PaymentMethod").condition("paymentMethodId", id).one();
    }

    /**
     * Lets lookups on an entity that may not exist give null instead of throwing.
     */
    private static Object get(Map<?, ?> map, String key) { return map == null ? null : map.get(key); }

    /**
     * Null becomes 0.0, other values are parsed from their toString, and a BigDecimal is passed
     * through.
     */
    private static BigDecimal decimal(Object value) {
        if (value == null) return new BigDecimal("0.0");
        return value instanceof BigDecimal bigDecimal ? bigDecimal : new BigDecimal(value.toString());
    }

    /**
     * A null service result becomes an empty map, so callers can use putAll or get without
     * checking for null.
     */
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> input) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(input).call();
        return result == null ? Map.of() : result;
    }

    /**
     * Arguments alternate key then value, and keys must be Strings. A LinkedHashMap is used
     * because values may be null, for example a null requested status, which Map.of would reject.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    /**
     * Only paymentId is exposed to the caller, or nothing if creation never got that far.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        return c.containsKey("paymentId") ? fields("paymentId", c.get("paymentId")) : Map.of();
    }
}
