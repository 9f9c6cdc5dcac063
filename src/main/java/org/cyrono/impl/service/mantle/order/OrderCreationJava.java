/*
 * Creates an order header and its first order part from the service context, filling unset order
 * fields from product store defaults and party data before the create services run. Every service
 * result is merged back into the context by mergeCall, so values produced early, such as the order
 * id from header creation, become inputs to the part and bill-to party calls. An error from a
 * merged call stops the flow and returns only the order and part ids known so far.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderCreationJava {
    private OrderCreationJava() {
    }

    /**
     * Returns a map holding only orderId and orderPartSeqId, each present only if it was set in
     * the context.
     */
    public static Map<String, Object> createOrder(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (truth(c.get("productStoreId"))) {
            Map<?, ?> productStore = ec.getEntity().find("mantle.product.store.ProductStore").condition(c).one();
            c.put("productStore", productStore);
            // order field, store field supplying its default
            String[][] pairs = {
                    {"vendorPartyId", "organizationPartyId"}, {"currencyUomId", "defaultCurrencyUomId"},
                    {"salesChannelEnumId", "defaultSalesChannelEnumId"}, {"facilityId", "inventoryFacilityId"},
                    {"reservationAutoEnumId", "reservationAutoEnumId"}, {"disablePromotions", "defaultDisablePromotions"},
                    {"disableShippingCalc", "defaultDisableShippingCalc"}, {"disableTaxCalc", "defaultDisableTaxCalc"},
            };
            // A truthy order value wins; otherwise the store default is copied, and get returns
            // null when no store row was found.
            for (String[] pair : pairs) {
                c.put(pair[0], truth(c.get(pair[0])) ? c.get(pair[0]) : get(productStore, pair[1]));
            }
            // Newest fromDate comes first, so the first row of the date-filtered list supplies the
            // default bill-to party.
            EntityList storeBillToList = ec.getEntity().find("mantle.product.store.ProductStoreParty")
                    .orderBy("-fromDate").conditionDate("fromDate", "thruDate", null)
                    .condition("productStoreId", c.get("productStoreId"))
                    .condition("roleTypeId", "CustomerBillTo").list();
            c.put("storeBillToList", storeBillToList);
            if (!storeBillToList.isEmpty()) {
                c.put("billToPartyId", storeBillToList.get(0).get("partyId"));
            }
        }
        // The customer's accounting preference is tried first; the vendor's is tried only when the
        // first lookup left no partyAcctgPreference in the context.
        if (!truth(c.get("currencyUomId"))) {
            if (truth(c.get("customerPartyId"))) {
                mergeCall(ec, "mantle.ledger.LedgerServices.find#PartyAcctgPreference",
                        map("organizationPartyId", c.get("customerPartyId")));
                if (ec.getMessage().hasError()) return output(c);
            }
            if (!truth(c.get("partyAcctgPreference")) && truth(c.get("vendorPartyId"))) {
                mergeCall(ec, "mantle.ledger.LedgerServices.find#PartyAcctgPreference",
                        map("organizationPartyId", c.get("vendorPartyId")));
                if (ec.getMessage().hasError()) return output(c);
            }
            c.put("currencyUomId", get((Map<?, ?>) c.get("partyAcctgPreference"), "baseCurrencyUomId"));
        }
        if (!truth(c.get("currencyUomId"))) {
            // With neither store, customer nor vendor supplying a currency, the order falls back
            // to "USD".
            c.put("currencyUomId", "USD");
        }
        // The whole context is passed, so every field filled above goes into the header, and the
        // result, including the new orderId, is merged back.
        mergeCall(ec, "create#mantle.order.OrderHeader", c);
        if (ec.getMessage().hasError()) return output(c);
        if (truth(c.get("customerPartyId"))) {
            EntityList custOrgInternalList = ec.getEntity().find("mantle.party.PartyRole")
                    .condition("partyId", c.get("customerPartyId"))
                    .condition("roleTypeId", "OrgInternal").list();
            c.put("custOrgInternalList", custOrgInternalList);
            // For customers with the OrgInternal role, the facility ship-destination service runs
            // on the full context, and its outputs are merged in before the part is created.
            if (!custOrgInternalList.isEmpty()) {
                mergeCall(ec, "mantle.facility.ContactServices.get#FacilityDefaultShipDest", c);
                if (ec.getMessage().hasError()) return output(c);
            }
            if (!truth(c.get("shippingInstructions"))) {
                Map<?, ?> customerParty = ec.getEntity().find("mantle.party.Party").condition("partyId", c.get("customerPartyId")).one();
                c.put("customerParty", customerParty);
                c.put("shippingInstructions", get(customerParty, "shippingInstructions"));
            }
            // A customer setting of "PsrNone" or an empty setting leaves the signature requirement
            // unset.
            if (!truth(c.get("signatureRequiredEnumId"))) {
                Map<String, Object> signReqSettingValue = ec.getService().sync()
                        .name("mantle.party.PartyServices.get#PartySettingValue")
                        .parameter("partySettingTypeId", "CustomerRequireSign")
                        .parameter("partyId", c.get("customerPartyId")).call();
                Object settingValue = get(signReqSettingValue, "settingValue");
                c.put("signReqSettingValue", settingValue);
                if (truth(settingValue) && !"PsrNone".equals(settingValue)) {
                    c.put("signatureRequiredEnumId", settingValue);
                }
            }
        }
        // Part creation reads the orderId merged in from the header call, and its result supplies
        // the orderPartSeqId used below.
        mergeCall(ec, "create#mantle.order.OrderPart", c);
        if (ec.getMessage().hasError()) return output(c);
        // This call's result is neither merged nor checked for errors before the ids are returned.
        if (truth(c.get("billToPartyId"))) {
            ec.getService().sync().name("create#mantle.order.OrderPartParty")
                    .parameters(map("orderId", c.get("orderId"), "orderPartSeqId", c.get("orderPartSeqId"),
                            "partyId", c.get("billToPartyId"), "roleTypeId", "CustomerBillTo")).call();
        }
        return output(c);
    }

    /**
     * Result keys overwrite context entries of the same name, and a null result leaves the context
     * unchanged.
     */
    private static void mergeCall(ExecutionContext ec, String serviceName, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        if (result != null) ec.getContext().putAll(result);
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    private static Object get(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    private static Map<String, Object> map(Object... items) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < items.length; i += 2) result.put((String) items[i], items[i + 1]);
        return result;
    }

    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : new String[]{"orderId", "orderPartSeqId"}) {
            if (c.containsKey(key)) result.put(key, c.get(key));
        }
        return result;
    }
}
