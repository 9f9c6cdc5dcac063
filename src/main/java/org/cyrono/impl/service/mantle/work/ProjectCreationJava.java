/*
 * Creates a project work effort and assigns parties to it. The estimated dates are validated
 * first, then the whole context plus defaults for type and status is passed to the work effort
 * create service. The resulting id, or one supplied in the context, is used to create party
 * assignments for the current user, client, billing, client manager, vendor, vendor manager and an
 * optional assignee, all starting at the same timestamp.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

public final class ProjectCreationJava {
    private ProjectCreationJava() {}

    public static Map<String, Object> createProject(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object estimatedStart = ctx.get("estimatedStartDate");
        Object estimatedCompletion = ctx.get("estimatedCompletionDate");
        if (estimatedStart instanceof Comparable && estimatedCompletion instanceof Comparable
            && ((Comparable) estimatedCompletion).compareTo(estimatedStart) < 0) {
            ec.getMessage().addError("Project date range is not valid.");
            return Map.of();
        }

        Map<String, Object> parms = new LinkedHashMap<>(ctx);
        // getOrDefault applies the default only when the key is absent; a key present with a null
        // value keeps null.
        parms.put("workEffortTypeEnumId", ctx.getOrDefault("workEffortTypeEnumId", "WetProject"));
        parms.put("statusId", ctx.getOrDefault("statusId", "WeInPlanning"));
        Map<String, Object> output = call(ec, "create#mantle.work.effort.WorkEffort", parms);
        String workEffortId = output.get("workEffortId") == null ? str(ctx.get("workEffortId")) :
            str(output.get("workEffortId"));
        // Without an id no party can be linked, so the create output is returned unchanged.
        if (workEffortId == null) return output;

        Object now = ec.getUser().getNowTimestamp();
        String userPartyId = ec.getUser().getUserAccount() == null ? null :
            str(ec.getUser().getUserAccount().get("partyId"));
        String vendorManagerId = str(ctx.get("vendorManagerPartyId"));
        // The current user is added as Manager only when no vendor manager is given or the vendor
        // manager is the user. At 363 a vendor manager equal to the user is not added a second time.
        if ((vendorManagerId == null || vendorManagerId.equals(userPartyId)) && userPartyId != null) {
            createParty(ec, workEffortId, userPartyId, "Manager", now, "WeptAssigned");
        }
        // Customer and Vendor roles are created without a statusId.
        party(ec, workEffortId, ctx.get("clientPartyId"), "Customer", now, null);
        party(ec, workEffortId, ctx.get("clientBillingPartyId"), "ClientBilling", now, "WeptAssigned");
        party(ec, workEffortId, ctx.get("clientManagerPartyId"), "ClientManager", now, "WeptAssigned");
        party(ec, workEffortId, ctx.get("vendorPartyId"), "Vendor", now, null);
        if (vendorManagerId != null && !vendorManagerId.equals(userPartyId)) {
            createParty(ec, workEffortId, vendorManagerId, "Manager", now, "WeptAssigned");
        }
        // The assignee's role and status default to Assignee and WeptAssigned when not given.
        party(ec, workEffortId, ctx.get("assignToPartyId"), str(ctx.getOrDefault("assignRoleTypeId", "Assignee")), now,
            str(ctx.getOrDefault("assignStatusId", "WeptAssigned")));
        return Map.of("workEffortId", workEffortId);
    }

    private static void party(ExecutionContext ec, String id, Object partyId, String role, Object now, String status) {
        // Absent parties are skipped, so every role except the two Manager paths is optional.
        if (partyId != null) createParty(ec, id, str(partyId), role, now, status);
    }
    private static void createParty(ExecutionContext ec, String id, String partyId, String role, Object now, String status) {
        Map<String, Object> parms = new LinkedHashMap<>();
        parms.put("workEffortId", id);
        parms.put("partyId", partyId);
        parms.put("roleTypeId", role);
        parms.put("fromDate", now);
        // statusId is left out entirely when null rather than passed as a null value.
        if (status != null) parms.put("statusId", status);
        call(ec, "create#mantle.work.effort.WorkEffortParty", parms);
    }
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parms) {
        Map<String, Object> output = ec.getService().sync().name(name).parameters(parms).call();
        // A null service output becomes an empty map so callers can read keys without a null
        // check.
        return output == null ? Map.of() : output;
    }
    private static String str(Object value) { return value == null ? null : String.valueOf(value); }
}
