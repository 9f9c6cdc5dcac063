/*
 * Two status-change handlers that create invoices for shipments: one for outgoing shipments that
 * become packed, one for incoming shipments that become delivered. Each reads statusChanged,
 * statusId and shipmentId from the context, loads the shipment and its type enumeration, and calls
 * the matching invoice service only when that enumeration is the direction value or its direct
 * child. A missing shipment, type or enumeration ends a handler quietly. Both handlers return an
 * empty map whether or not an invoice service was called.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;

public final class ShipmentInvoiceEcaJava {

  private ShipmentInvoiceEcaJava() { }

  // ------------------------------------------------------------------
  // createOutgoingPackedInvoices
  // ------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  public static Map<String,Object> createOutgoingPackedInvoices(ExecutionContext context) {
    var ec = context;
    var c = ec.getContext();

    // if this is a sales shipment and status changed from approved or something else to packed: create invoices
    if (!truth(c.get("statusChanged")) || !"ShipPacked".equals(c.get("statusId"))) return Map.of();
    // A shipment moved back to packed from shipped or delivered does not get invoices again.
    var old = c.get("oldStatusId"); if ("ShipShipped".equals(old) || "ShipDelivered".equals(old)) return Map.of();

    var shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", c.get("shipmentId")).one();
    if (shipment == null) return Map.of();
    // A null type stays null instead of becoming the string "null", so the lookup below is
    // skipped; other values are compared as strings.
    var type = Objects.toString(shipment.get("shipmentTypeEnumId"), null);
    if (type == null) return Map.of();
    var en = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", type).one();
    if (en == null) return Map.of();
    // Only the enumeration and its direct parent are checked, so deeper descendants of
    // ShpTpOutgoing do not create sales invoices.
    if ("ShpTpOutgoing".equals(en.get("enumId")) || "ShpTpOutgoing".equals(en.get("parentEnumId")))
      ec.getService().sync().name("mantle.account.InvoiceServices.create#SalesShipmentInvoices").parameters(Map.of("shipmentId", c.get("shipmentId"))).call();
    return Map.of();
  }

  // ------------------------------------------------------------------
  // createIncomingDeliveredInvoices
  // ------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  public static Map<String,Object> createIncomingDeliveredInvoices(ExecutionContext context) {
    var ec = context;
    var c = ec.getContext();

    // if this is a purchase shipment and status changed to delivered: create invoices
    if (!truth(c.get("statusChanged")) || !"ShipDelivered".equals(c.get("statusId"))) return Map.of();
    var shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", c.get("shipmentId")).one();
    if (shipment == null) return Map.of();
    var type = Objects.toString(shipment.get("shipmentTypeEnumId"), null);
    if (type == null) return Map.of();
    var en = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", type).one();
    if (en == null) return Map.of();
    // Same one-level parent match as the outgoing case, but against ShpTpIncoming and calling the
    // purchase invoice service.
    if ("ShpTpIncoming".equals(en.get("enumId")) || "ShpTpIncoming".equals(en.get("parentEnumId")))
      ec.getService().sync().name("mantle.account.InvoiceServices.create#PurchaseShipmentInvoices").parameters(Map.of("shipmentId", c.get("shipmentId"))).call();
    return Map.of();
  }

  // truth: true only for Boolean.TRUE or the strings "Y" and "true".
  private static boolean truth(Object o) {
    // The comparison is case-sensitive, so "TRUE" or "y" count as false.
    return Boolean.TRUE.equals(o) || "Y".equals(o) || "true".equals(o);
  }
}
