/*
 * Merges one party into another. The source party's fields fill blanks on the target's Party,
 * Person and Organization rows, then rows that reference the source id in party, communication,
 * user, payment, order, shipment and invoice entities are pointed at the target. Entity ECAs are
 * off for the whole merge and are switched back on in finally only if this call switched them off.
 * The source Party row itself is not deleted. The result holds both ids, or, on bad input, an
 * error message and an empty map.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class DuplicateServicesJava {
    private DuplicateServicesJava() {
    }

    public static Map<String, Object> mergeParties(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String from = id(c.get("fromPartyId")), to = id(c.get("toPartyId"));
        // The ids are compared as strings, so the same id given as a number and as text is still
        // rejected.
        if (from == null || to == null || from.equals(to)) {
            ec.getMessage().addError("fromPartyId and toPartyId must be different");
            return Map.of();
        }

        // true when entity ECAs were already disabled before this call
        boolean disabledEca = ec.getArtifactExecution().disableEntityEca();
        try {
            EntityValue fromParty = find(ec, "mantle.party.Party", from);
            EntityValue toParty = find(ec, "mantle.party.Party", to);
            // The early return still runs finally, so the ECA state is restored.
            if (fromParty == null || toParty == null) {
                ec.getMessage().addError("Party not found");
                return Map.of();
            }

            // Only a non-null source value fills a null target value; an empty string counts as
            // set on either side.
            copyIfEmpty(fromParty, toParty, "externalId");
            copyIfEmpty(fromParty, toParty, "dataSourceId");
            copyIfEmpty(fromParty, toParty, "comments");
            toParty.update();

            boolean toIsOrg = "PtyOrganization".equals(toParty.get("partyTypeEnumId"));
            boolean fromIsOrg = "PtyOrganization".equals(fromParty.get("partyTypeEnumId"));
            // Person rows are loaded only for parties that are not organizations, so a Person
            // merging into an organization copies nothing into Organization fields.
            EntityValue tp = toIsOrg ? null : find(ec, "mantle.party.Person", to);
            EntityValue fp = fromIsOrg ? null : find(ec, "mantle.party.Person", from);
            EntityValue toOrganization = toIsOrg ? find(ec, "mantle.party.Organization", to) : null;
            EntityValue fromOrganization = fromIsOrg ? find(ec, "mantle.party.Organization", from) : null;
            // An organization target without an Organization row gets one, so the name fill below
            // has a row to write.
            if (toIsOrg && toOrganization == null) toOrganization = ec.getEntity().makeValue("mantle.party.Organization")
                    .set("partyId", to).create();
            copyValues(fp, tp); copyValues(fromOrganization, toOrganization);
            // A person merged into an organization without a name gives it the person's names
            // joined by single spaces, skipping blanks: "A", null and "B" become "A B".
            if (fp != null && toOrganization != null && isBlank(toOrganization.get("organizationName"))) {
                toOrganization.set("organizationName", joinNames(fp.get("firstName"), fp.get("middleName"),
                        fp.get("lastName"))).update();
            }

            // Classifications are copied to the target unless a row with the same key exists; the
            // source rows stay.
            moveClassifications(ec, from, to);
            // Each row's partyId is set to the target and saved, without a copy.
            moveClone(ec, "mantle.party.PartyContent", from, to);
            moveClone(ec, "mantle.party.PartyIdentification", from, to);
            moveClone(ec, "mantle.party.PartyNote", from, to);
            // Both ends are updated, so a relationship from the source to the target ends up with
            // the target at both ends.
            updateBoth(ec, "mantle.party.PartyRelationship", "fromPartyId", "toPartyId", from, to);
            // Roles the target lacks are added through the create service; the source's roles
            // stay.
            moveRoles(ec, from, to);
            moveClone(ec, "mantle.party.PartySetting", from, to);
            updateBoth(ec, "mantle.party.communication.CommunicationEvent", "fromPartyId", "toPartyId", from, to);
            updateOne(ec, "cyrono.security.UserAccount", "partyId", from, to);
            updateOne(ec, "mantle.account.method.PaymentMethod", "ownerPartyId", from, to);
            updateBoth(ec, "mantle.order.OrderPart", "vendorPartyId", "customerPartyId", from, to);
            // Each row is copied to the target unless one with the same key exists, and the source
            // row is then deleted.
            moveCloneDelete(ec, "mantle.order.OrderPartParty", from, to);
            updateBoth(ec, "mantle.shipment.Shipment", "fromPartyId", "toPartyId", from, to);
            updateBoth(ec, "mantle.account.invoice.Invoice", "fromPartyId", "toPartyId", from, to);
            moveCloneDelete(ec, "mantle.account.invoice.InvoiceParty", from, to);
            updateBoth(ec, "mantle.account.payment.Payment", "fromPartyId", "toPartyId", from, to);
            return Map.of("fromPartyId", from, "toPartyId", to);
        } finally {
            if (!disabledEca) ec.getArtifactExecution().enableEntityEca();
        }
    }

    private static String id(Object x) { return x == null ? null : String.valueOf(x); }
    private static String text(Object x) { return x == null ? "" : String.valueOf(x); }
    private static boolean isBlank(Object x) { return x == null || text(x).isEmpty(); }
    private static String joinNames(Object... parts) {
        StringBuilder sb = new StringBuilder();
        // Joins the non-blank parts with single spaces, with no leading or trailing space.
        for (Object p : parts) if (!isBlank(p)) sb.append(sb.length() > 0 ? " " : "").append(text(p));
        return sb.toString();
    }
    private static EntityValue find(ExecutionContext ec, String entity, String id) {
        return ec.getEntity().find(entity).condition("partyId", id).one();
    }
    private static void copyIfEmpty(EntityValue from, EntityValue to, String field) {
        if (from.get(field) != null && to.get(field) == null) to.set(field, from.get(field));
    }
    private static void copyValues(EntityValue from, EntityValue to) {
        if (from == null || to == null) return;
        for (Map.Entry<String, Object> x : from.entrySet()) if (x.getValue() != null && to.get(x.getKey()) == null)
            to.set(x.getKey(), x.getValue());
        to.update();
    }
    private static void moveClassifications(ExecutionContext ec, String from, String to) {
        for (EntityValue v : ec.getEntity().find("mantle.party.PartyClassificationAppl").condition("partyId", from).list()) {
            EntityValue n = v.cloneValue().set("partyId", to);
            // The clone is created only when refresh reports no stored row with the target's key.
            if (!n.refresh()) n.create();
        }
    }
    private static void moveClone(ExecutionContext ec, String entity, String from, String to) {
        for (EntityValue v : ec.getEntity().find(entity).condition("partyId", from).list()) v.set("partyId", to).update();
    }
    private static void moveCloneDelete(ExecutionContext ec, String entity, String from, String to) {
        for (EntityValue v : ec.getEntity().find(entity).condition("partyId", from).list()) {
            EntityValue n = v.cloneValue().set("partyId", to);
            if (!n.refresh()) n.create();
            v.delete();
        }
    }
    private static void updateOne(ExecutionContext ec, String entity, String f, String from, String to) {
        ec.getEntity().find(entity).condition(f, from).updateAll(Map.of(f, to));
    }
    private static void updateBoth(ExecutionContext ec, String entity, String f1, String f2, String from, String to) {
        ec.getEntity().find(entity).condition(f1, from).updateAll(Map.of(f1, to));
        ec.getEntity().find(entity).condition(f2, from).updateAll(Map.of(f2, to));
    }
    private static void moveRoles(ExecutionContext ec, String from, String to) {
        for (EntityValue r : ec.getEntity().find("mantle.party.PartyRole").condition("partyId", from).list()) if (ec.getEntity()
                .find("mantle.party.PartyRole").condition("partyId", to).condition("roleTypeId", r.get("roleTypeId"))
                .one() == null) ec.getService().sync().name("create#mantle.party.PartyRole")
                .parameter("partyId", to).parameter("roleTypeId", r.get("roleTypeId")).call();
    }
}
