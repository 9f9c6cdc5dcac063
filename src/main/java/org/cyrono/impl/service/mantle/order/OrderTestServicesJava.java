/*
 * Generates random test sales orders. Each of orderCount passes picks a random customer and a
 * whole-hour time between 8 and 19 on a day up to maxDaysPast days before thruDate. It then
 * creates the order, adds one to maxItems random product lines, sets billing and shipping from the
 * customer's stored payment method and address, and places, approves and ships the order part. A
 * transaction already in place is suspended before the loop and resumed after it. Each order gets
 * its own transaction, so an error rolls back only that order. The package-private overload takes
 * the Random, so a seeded one gives a repeatable sequence.
 */
package org.cyrono.impl.service.mantle.order;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.TransactionFacade;
import org.cyrono.entity.EntityValue;

public final class OrderTestServicesJava {
    private OrderTestServicesJava() {}
    private static final List<String> SHIPMENT_METHODS = List.of("ShMthGround", "ShMthThirdDay", "ShMthSecondDay", "ShMthNextDay");
    private static final List<String> SALES_CHANNELS = List.of("ScWeb", "ScWebExternal", "ScEmail", "ScEdi", "ScAmazon");
    /**
     * The public entry uses a fresh unseeded Random.
     */
    public static Map<String, Object> generateTestOrders(ExecutionContext ec) { return generateTestOrders(ec, new Random()); }
    static Map<String, Object> generateTestOrders(ExecutionContext ec, Random random) {
        Map<String, Object> context = ec.getContext();
        List<?> customers = (List<?>) context.get("customerIdList");
        List<?> products = (List<?>) context.get("productIdList");
        // Both lists must be non-empty, because Random.nextInt throws IllegalArgumentException
        // when given zero.
        int customerCount = customers.size();
        int productCount = products.size();
        // These unboxing casts run before the try, so a missing count throws NullPointerException
        // to the caller; timeout stays an Integer and may be passed to begin as null.
        int orderCount = (Integer) context.get("orderCount");
        int maxDaysPast = (Integer) context.get("maxDaysPast");
        int maxItems = (Integer) context.get("maxItems");
        int maxQuantity = (Integer) context.get("maxQuantity");
        Integer timeout = (Integer) context.get("timeout");
        Date thruDate = (Date) context.get("thruDate");

        TransactionFacade transaction = ec.getTransaction();
        boolean suspendedTransaction = false;
        try {
            // The flag records whether a suspend really happened, and the outer finally resumes
            // only in that case.
            if (transaction.isTransactionInPlace()) suspendedTransaction = transaction.suspend();
            for (int index = 0; index < orderCount; index++) {
                // begin reports whether this call started the transaction, and that flag is handed
                // to rollback and commit so they act only on a transaction begun here.
                boolean beganTransaction = transaction.begin(timeout);
                try {
                    String customerPartyId = (String) customers.get(random.nextInt(customerCount));
                    // nextInt(maxDaysPast) yields 0 to maxDaysPast-1, so maxDaysPast 30 dates the
                    // order from thruDate back to 29 days earlier; maxDaysPast must be at least 1.
                    Calendar calendar = Calendar.getInstance(); calendar.setTime(thruDate); calendar.add(Calendar.DAY_OF_MONTH, -random.nextInt(maxDaysPast));
                    Date orderDate = new Date(calendar.getTimeInMillis());
                    int hour = random.nextInt(12) + 8;
                    // The hour is zero-padded to two digits, so hour 8 becomes "08:00:00.000",
                    // which is appended to the yyyy-mm-dd text of the date and parsed with a null
                    // format.
                    Timestamp orderTs = ec.getL10n().parseTimestamp(orderDate + " " + (hour < 10 ? "0" : "") + hour + ":00:00.000", null);
                    // The sales channel and shipment method are each drawn uniformly from the
                    // constant lists, and the carrier is fixed to "_NA_".
                    Map<String, Object> orderOut = ec.getService().sync().name("mantle.order.OrderServices.create#Order").parameters(parameters("entryDate", orderTs, "productStoreId", context.get("productStoreId"), "salesChannelEnumId", SALES_CHANNELS.get(random.nextInt(SALES_CHANNELS.size())), "vendorPartyId", context.get("vendorPartyId"), "customerPartyId", customerPartyId, "carrierPartyId", "_NA_", "shipmentMethodEnumId", SHIPMENT_METHODS.get(random.nextInt(SHIPMENT_METHODS.size())))).call();
                    String orderId = (String) orderOut.get("orderId"); String orderPartSeqId = (String) orderOut.get("orderPartSeqId");
                    ec.getLogger().warn("Creating order " + orderId + " date " + orderTs + " customer " + customerPartyId);
                    // From 1 to maxItems lines, so every order has at least one item.
                    int itemCount = random.nextInt(maxItems) + 1;
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        // Quantity is drawn from 1 to maxQuantity.
                        String productId = (String) products.get(random.nextInt(productCount)); int itemQuantity = random.nextInt(maxQuantity) + 1;
                        ec.getService().sync().name("mantle.order.OrderServices.add#OrderProductQuantity").parameters(parameters("orderId", orderId, "orderPartSeqId", orderPartSeqId, "productId", productId, "quantity", itemQuantity)).call();
                        ec.getLogger().warn("Add order " + orderId + " item " + itemIndex + " product " + productId + " quantity " + itemQuantity);
                    }
                    String paymentMethodId = null; String paymentInstrumentEnumId = null; String shippingPostalContactMechId = null;
                    // This one customer gets fixed payment and address ids with no lookups.
                    if ("CustJqp".equals(customerPartyId)) { paymentMethodId = "CustJqpCc"; shippingPostalContactMechId = "CustJqpAddr"; }
                    else {
                        // Uses a credit card owned by the customer if one is found; otherwise no
                        // method id is set and the instrument falls back to personal check.
                        EntityValue creditCard = ec.getEntity().find("mantle.account.method.PaymentMethod").condition("ownerPartyId", customerPartyId).condition("paymentMethodTypeEnumId", "PmtCreditCard").one(); if (creditCard != null) paymentMethodId = creditCard.getString("paymentMethodId"); else paymentInstrumentEnumId = "PiPersonalCheck";
                        // Prefers the shipping-destination address and falls back to the primary
                        // postal address; with neither, the id stays null.
                        EntityValue shipping = ec.getEntity().find("mantle.party.contact.PartyContactMech").condition("partyId", customerPartyId).condition("contactMechPurposeId", "PostalShippingDest").one(); if (shipping == null) shipping = ec.getEntity().find("mantle.party.contact.PartyContactMech").condition("partyId", customerPartyId).condition("contactMechPurposeId", "PostalPrimary").one(); if (shipping != null) shippingPostalContactMechId = shipping.getString("contactMechId");
                    }
                    ec.getService().sync().name("mantle.order.OrderServices.set#OrderBillingShippingInfo").parameters(parameters("orderId", orderId, "orderPartSeqId", orderPartSeqId, "paymentMethodId", paymentMethodId, "paymentInstrumentEnumId", paymentInstrumentEnumId, "shippingPostalContactMechId", shippingPostalContactMechId)).call();
                    // The same generated timestamp serves as entry, placed and ship date, so all
                    // three match.
                    ec.getService().sync().name("mantle.order.OrderServices.place#Order").parameters(parameters("orderId", orderId, "placedDate", orderTs)).call();
                    ec.getService().sync().name("mantle.order.OrderServices.approve#Order").parameters(parameters("orderId", orderId)).call();
                    // tryAutoPackage is false, so packaging is not attempted automatically when
                    // the part ships.
                    ec.getService().sync().name("mantle.shipment.ShipmentServices.ship#OrderPart").parameters(parameters("orderId", orderId, "orderPartSeqId", orderPartSeqId, "shipDate", orderTs, "tryAutoPackage", false)).call();
                } catch (Throwable error) { transaction.rollback(beganTransaction, "Error generating order", error); ec.getLogger().log(200, "Generate order error", error); }
                finally { if (transaction.isTransactionInPlace()) transaction.commit(beganTransaction); }
                // Clearing messages after each order keeps one order's errors from being seen
                // while the next is built.
                ec.getMessage().clearAll();
            }
        } catch (Exception error) { ec.getLogger().log(200, "Generate order TX error", error); } finally { if (suspendedTransaction) transaction.resume(); }
        // Results are only logged, so the service output is always empty.
        return Map.of();
    }
    /**
     * Reads alternating key and value arguments into an insertion-ordered map; an odd count throws
     * ArrayIndexOutOfBoundsException and a repeated key keeps its last value.
     */
    private static Map<String, Object> parameters(Object... values) { Map<String, Object> parameters = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) parameters.put((String) values[i], values[i + 1]); return parameters; }
}
