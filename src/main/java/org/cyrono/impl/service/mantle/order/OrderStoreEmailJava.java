/*
 * Sends the store's emails of one type for an order and records each message sent against the
 * order. The header gives the product store, whose ProductStoreEmail rows of the requested type
 * list the templates. The recipient is the toAddresses input or, failing that, the order email
 * address of the first part's customer. Each row with a template is sent separately, and a sent
 * message is stored as an OrderEmailMessage together with the order revision.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderStoreEmailJava {
    private OrderStoreEmailJava() {}

    public static Map<String, Object> sendOrderStoreEmail(ExecutionContext ecfi) {
        Map<String, Object> c = ecfi.getContext();
        EntityValue h = ecfi.getEntity().find("mantle.order.OrderHeader").condition("orderId", c.get("orderId")).one();
        // An order without a product store sends nothing.
        if (h == null || h.get("productStoreId") == null) return Map.of();
        EntityList emailList = ecfi.getEntity().find("mantle.product.store.ProductStoreEmail")
                .condition("productStoreId", h.get("productStoreId"))
                .condition("emailTypeEnumId", c.get("emailTypeEnumId")).list();
        if (emailList == null || emailList.isEmpty()) return Map.of();

        String toAddresses = string(c.get("toAddresses"));
        // The customer's address is looked up only when no toAddresses were given.
        if (!JavaTemplateExpander.truth(toAddresses)) {
            EntityList parts = ecfi.getEntity().find("mantle.order.OrderPart").condition("orderId", c.get("orderId")).list();
            // Only the first part's customer is used.
            Object customerPartyId = parts != null && !parts.isEmpty() ? parts.get(0).get("customerPartyId") : null;
            if (customerPartyId != null) {
                Map<String, Object> contactIn = new LinkedHashMap<>();
                contactIn.put("partyId", customerPartyId);
                contactIn.put("emailContactMechPurposeId", "EmailOrder");
                contactIn.put("defaultToPrimaryPurpose", true);
                Map<String, Object> contact = ecfi.getService().sync()
                        .name("mantle.party.ContactServices.get#PartyContactInfo").parameters(contactIn).call();
                if (contact != null) toAddresses = string(contact.get("emailAddress"));
            }
        }
        // With no address found, nothing is sent and no error is added.
        if (!JavaTemplateExpander.truth(toAddresses)) return Map.of();

        for (EntityValue pse : emailList) {
            // Rows without a template are skipped.
            if (pse.get("emailTemplateId") == null) continue;
            Map<String, Object> sendIn = new LinkedHashMap<>();
            sendIn.put("emailTemplateId", pse.get("emailTemplateId"));
            sendIn.put("emailTypeEnumId", c.get("emailTypeEnumId"));
            sendIn.put("toAddresses", toAddresses);
            // The template gets only the orderId as body parameter.
            sendIn.put("bodyParameters", Map.of("orderId", c.get("orderId")));
            Map<String, Object> send = ecfi.getService().sync()
                    .name("org.cyrono.impl.EmailServices.send#EmailTemplate").parameters(sendIn).call();
            // A record is written only when the send returned a message id.
            if (send != null && send.get("emailMessageId") != null) {
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("orderId", c.get("orderId"));
                rec.put("emailMessageId", send.get("emailMessageId"));
                rec.put("orderRevision", h.get("orderRevision"));
                ecfi.getService().sync().name("create#mantle.order.OrderEmailMessage").parameters(rec).call();
            }
        }
        return Map.of();
    }
    private static String string(Object value) { return value == null ? null : value.toString(); }
}
