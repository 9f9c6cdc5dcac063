/*
 * Resolves which product stores an invoice belongs to and emails the invoice through those stores'
 * configured templates. sendInvoiceStoreEmail loads the invoice into the shared context map. It
 * then passes that whole map to the find#InvoiceProductStores service and merges the returned
 * productStoreIdSet back into it. Both methods pass data through the ExecutionContext map, and
 * they write temporary keys there so message templates can resolve them. The private helpers run
 * services synchronously, build ordered parameter maps from key/value pairs, and collect a field's
 * distinct values.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class InvoiceStoreEmailJava {
    private InvoiceStoreEmailJava() {
    }

    /**
     * Fills productStoreIdSet by trying three sources in order. First come the stores of the
     * orders billed on the invoice. Next is the from party's OrgInvoiceProductStoreId setting,
     * used only if that store exists. Last is the from party's store, used only when it owns
     * exactly one. The set may be null when no order was billed and no fallback applies, or empty
     * when billed orders have no store.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> findInvoiceProductStores(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Distinct on orderId alone, so several items billed from one order give one id.
        EntityList billings = ec.getEntity().find("mantle.order.OrderItemBilling")
                .condition("invoiceId", c.get("invoiceId")).selectField("orderId").distinct(true).list();
        Set<Object> orders = values(billings, "orderId");

        // Stays null when no order was billed, so the IN query below never runs with an empty
        // collection.
        Set<Object> stores = null;
        if (!orders.isEmpty()) {
            EntityList headers = ec.getEntity().find("mantle.order.OrderHeader")
                    .condition("orderId", EntityCondition.IN, orders)
                    .condition("productStoreId", EntityCondition.NOT_EQUAL, null).selectField("productStoreId")
                    .distinct(true).list();
            stores = values(headers, "productStoreId");
        }
        // The fallback runs only when truth rejects the order-based result; an invoice already in
        // the context is reused instead of being looked up again.
        if (!truth(stores)) {
            EntityValue invoice = (EntityValue) c.get("invoice");
            if (invoice == null) {
                invoice = ec.getEntity().find("mantle.account.invoice.Invoice")
                        .condition("invoiceId", c.get("invoiceId")).one();
            }
            if (invoice != null && truth(invoice.get("fromPartyId"))) {
                Map<String, Object> setting = call(ec, "mantle.party.PartyServices.get#PartySettingValue",
                        fields("partyId", invoice.get("fromPartyId"), "partySettingTypeId",
                                "OrgInvoiceProductStoreId"));
                // A failed setting lookup ends the search and returns whatever stores holds,
                // without trying the single-store fallback.
                if (ec.getMessage().hasError()) {
                    return fields("productStoreIdSet", stores);
                }
                Object storeId = setting.get("settingValue");
                if (truth(storeId)) {
                    EntityValue store = ec.getEntity().find("mantle.product.store.ProductStore")
                            .condition("productStoreId", storeId).one();
                    // The setting is used only if the named ProductStore exists; a dangling id is
                    // logged and the search continues.
                    if (store != null) {
                        stores = new HashSet<>();
                        stores.add(storeId);
                    } else {
                        // Put in the context because the log template reads ${invoice.fromPartyId}
                        // and ${ptySettingOut.settingValue} from there.
                        c.put("invoice", invoice);
                        c.put("ptySettingOut", setting);
                        ec.getLogger().error(ec.getResource().expand(
                                "In find#InvoiceProductStores found OrgInvoiceProductStoreId setting for party ${invoice.fromPartyId} with invalid productStoreId ${ptySettingOut.settingValue}",
                                null));
                    }
                }
                if (!truth(stores)) {
                    // limit(2) is enough to tell one store from several: with none, or with two or
                    // more candidates, stores stays unset, so a party owning three stores gets no
                    // store here.
                    EntityList candidates = ec.getEntity().find("mantle.product.store.ProductStore")
                            .condition("organizationPartyId", invoice.get("fromPartyId")).limit(2).list();
                    if (candidates.size() == 1) {
                        stores = new HashSet<>();
                        stores.add(candidates.get(0).get("productStoreId"));
                    }
                }
            }
        }
        return fields("productStoreIdSet", stores);
    }

    /**
     * Sends each ProductStoreEmail of the requested emailTypeEnumId for the invoice's stores, once
     * per recipient address, and links each sent message to the invoice. It always returns an
     * empty map; warnings and errors go through the message facade. A service error stops the run
     * but leaves any earlier sends in place.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> sendInvoiceStoreEmail(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice")
                .condition("invoiceId", c.get("invoiceId")).one();
        // The invoice must be in the context before the whole context is handed to the store
        // lookup, which reuses it; the lookup's output is then merged back into c.
        c.put("invoice", invoice);
        c.putAll(call(ec, "mantle.account.InvoiceServices.find#InvoiceProductStores", c));
        if (ec.getMessage().hasError() || !truth(c.get("productStoreIdSet"))) {
            return Map.of();
        }
        EntityList emails = ec.getEntity().find("mantle.product.store.ProductStoreEmail")
                .conditionDate("fromDate", "thruDate", null)
                .condition("productStoreId", EntityCondition.IN, c.get("productStoreIdSet"))
                .condition("emailTypeEnumId", c.get("emailTypeEnumId")).list();
        if (emails.isEmpty()) {
            return Map.of();
        }

        // Explicit recipients come from the toAddressList collection and the comma-separated
        // toAddresses string; for example, toAddresses "p, q" adds the trimmed entries "p" and
        // "q".
        List<Object> addresses = new ArrayList<>();
        if (truth(c.get("toAddressList"))) {
            addresses.addAll((Collection<Object>) c.get("toAddressList"));
        }
        if (truth(c.get("toAddresses"))) {
            for (String address : c.get("toAddresses").toString().split(",")) {
                addresses.add(address.trim());
            }
        }
        Object userId = c.get("toUserId");
        // Only when no explicit recipient was given does it fall back to the invoice's to party.
        // It uses that party's billing emails, plus primary ones when alsoPrimaryEmails is set.
        // The first UserAccount found for the party replaces any toUserId.
        if (addresses.isEmpty()) {
            Map<String, Object> info = call(ec, "mantle.party.ContactServices.get#PartyContactInfoList",
                    fields("partyId", invoice.get("toPartyId"), "emailContactMechPurposeId", "EmailBilling",
                            "alsoIncludePrimaryPurpose", c.get("alsoPrimaryEmails")));
            if (ec.getMessage().hasError()) {
                return Map.of();
            }
            // The pattern match skips a missing or non-collection list; each item must be a map
            // carrying emailAddress.
            if (info.get("emailAddressList") instanceof Collection<?> list) {
                for (Object item : list) {
                    addresses.add(((Map<String, Object>) item).get("emailAddress"));
                }
            }
            EntityList users = ec.getEntity().find("cyrono.security.UserAccount")
                    .condition("partyId", invoice.get("toPartyId")).limit(1).list();
            if (!users.isEmpty()) {
                userId = users.get(0).get("userId");
            }
        }
        if (addresses.isEmpty()) {
            ec.getMessage().addMessage(ec.getResource().expand("No email addresses specified or found", null),
                    "warning");
            return Map.of();
        }

        // Cleared after the first status update, so the invoice moves from InvoiceFinalized to
        // InvoiceSent at most once per call; statusId is the value read at the start and is not
        // re-read.
        boolean markSent = truth(c.get("setFinalizedInvoiceSent"));
        for (EntityValue email : emails) {
            EntityValue store = ec.getEntity().find("mantle.product.store.ProductStore")
                    .condition("productStoreId", email.get("productStoreId")).one();
            // Body parameters are built for each store email from that store's domain and profile
            // path and the email's header and detail paths.
            Map<String, Object> body = fields("invoiceId", c.get("invoiceId"), "orderIdSet", c.get("orderIdSet"),
                    "storeDomain", store.get("storeDomain"), "profileUrlPath", store.get("profileUrlPath"),
                    "headerImagePath", email.get("headerImagePath"), "detailLinkPath", email.get("detailLinkPath"));
            // A store email without a template is skipped entirely and sends nothing.
            if (!truth(email.get("emailTemplateId"))) {
                continue;
            }
            // One send per address, so each recipient gets a separate message and a separate
            // InvoiceEmailMessage link.
            for (Object address : addresses) {
                Map<String, Object> sent = call(ec, "org.cyrono.impl.EmailServices.send#EmailTemplate",
                        fields("emailTemplateId", email.get("emailTemplateId"), "emailTypeEnumId",
                                c.get("emailTypeEnumId"), "toAddresses", address, "bodyParameters", body, "toUserId",
                                userId));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                // Only a send that returned an emailMessageId is linked to the invoice and can
                // mark it sent.
                if (truth(sent.get("emailMessageId"))) {
                    call(ec, "create#mantle.account.invoice.InvoiceEmailMessage",
                            fields("invoiceId", c.get("invoiceId"), "emailMessageId", sent.get("emailMessageId")));
                    if (ec.getMessage().hasError()) {
                        return Map.of();
                    }
                    if (markSent && "InvoiceFinalized".equals(invoice.get("statusId"))) {
                        call(ec, "update#mantle.account.invoice.Invoice",
                                fields("invoiceId", c.get("invoiceId"), "statusId", "InvoiceSent"));
                        if (ec.getMessage().hasError()) {
                            return Map.of();
                        }
                        markSent = false;
                    }
                }
                // Put in the context for the confirmation template, which appends the message ID
                // part only when sendOut.emailMessageId is set.
                c.put("toAddressesCur", address);
                c.put("sendOut", sent);
                ec.getMessage().addMessage(ec.getResource().expand(
                        "Email sent to ${toAddressesCur}${sendOut.emailMessageId ? ', message ID ' + sendOut.emailMessageId : ''}",
                        null));
            }
        }
        return Map.of();
    }

    /**
     * Collects one field from every row into a HashSet, so duplicates collapse and order is lost;
     * a null field adds a null element.
     */
    private static Set<Object> values(EntityList list, String key) {
        Set<Object> values = new HashSet<>();
        for (EntityValue row : list) {
            values.add(row.get(key));
        }
        return values;
    }

    /**
     * Runs the named service synchronously and turns a null result into an empty immutable map, so
     * callers can use get without a null check; errors are not checked here, and callers test the
     * message facade.
     */
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Builds an insertion-ordered map from alternating key/value arguments. Keys must be Strings.
     * An odd argument count throws on the missing value, and a repeated key keeps its last value.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            result.put((String) values[i], values[i + 1]);
        }
        return result;
    }
}
