/*
 * Finds an organization's fiscal time periods, optionally limited to those covering a filter date,
 * to one period type, or to names containing a term. When the org has none, it asks its first
 * internal rollup parent for matching periods through a service call and recreates them for this
 * org from year down to week. If that still gives none, it asks a service to create upcoming
 * fiscal periods and queries once more. An error from any called service ends the lookup with
 * whatever list was built so far.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrganizationFiscalPeriodsJava {
    private OrganizationFiscalPeriodsJava() {}

    public static Map<String, Object> getOrganizationFiscalTimePeriods(ExecutionContext ec) {
        // The timestamp is first turned into a java.sql.Date from its millis; an
        // OrgAccountingTimeZone setting, when present, replaces it with the calendar date in that
        // zone, so an instant late in the evening in one zone can count as the next day in a zone
        // ahead of it.
        Map<String, Object> c = ec.getContext(); Date date = c.get("filterDate") == null ? null : new Date(((Timestamp) c.get("filterDate")).getTime());
        if (c.get("filterDate") != null) {
            EntityValue tz = ec.getEntity().find("mantle.party.PartySetting").condition("partyId", c.get("organizationPartyId")).condition("partySettingTypeId", "OrgAccountingTimeZone").one();
            if (tz != null && truth(tz.get("settingValue"))) {
                // ZoneId.of throws DateTimeException for an unknown or malformed zone id, which
                // ends the lookup with an error and an empty list.
                try { date = Date.valueOf(((Timestamp) c.get("filterDate")).toInstant().atZone(ZoneId.of(tz.get("settingValue").toString())).toLocalDate()); }
                catch (DateTimeException ex) { ec.getMessage().addError("Organization accounting time zone is invalid"); return Map.of("timePeriodList", List.of()); }
            }
        }
        String periodType = (String) c.get("timePeriodTypeId"); List<EntityValue> list = find(ec, date, periodType, c.get("term"));
        if (list.isEmpty()) {
            // Only the first current parent row is used when several exist.
            EntityList parentList = ec.getEntity().find("mantle.party.PartyRelationship").useCache(true).condition("fromPartyId", c.get("organizationPartyId")).condition("relationshipTypeEnumId", "PrtOrgRollup").condition("fromRoleTypeId", "OrgInternal").condition("toRoleTypeId", "OrgInternal").list().filterByDate("fromDate", "thruDate", null);
            if (!parentList.isEmpty()) {
                Map<String, Object> parentInput = new LinkedHashMap<>(); parentInput.put("organizationPartyId", parentList.get(0).get("toPartyId")); parentInput.put("filterDate", c.get("filterDate")); parentInput.put("timePeriodTypeId", periodType); parentInput.put("term", c.get("term"));
                Map<String, Object> parentOut = ec.getService().sync().name("mantle.ledger.LedgerServices.get#OrganizationFiscalTimePeriods").parameters(parentInput).call();
                // list is still empty here, so an error from the parent lookup returns no periods.
                if (ec.getMessage().hasError()) return Map.of("timePeriodList", list);
                @SuppressWarnings("unchecked") List<? extends Map<String, Object>> parentPeriods = (List) parentOut.get("timePeriodList");
                list = new ArrayList<>(); Object parentId = null;
                // Copy the parent org's periods from year down to week, linking each new period to the one above it
                for (String type : List.of("FiscalYear", "FiscalQuarter", "FiscalMonth", "FiscalBiWeek", "FiscalWeek")) {
                    // The parent call passes the same type filter, so with timePeriodTypeId
                    // FiscalMonth only months come back and one month is copied with no
                    // parentPeriodId; with no type, the first period of each type is copied and
                    // chained.
                    var parent = parentPeriods == null ? null : parentPeriods.stream().filter(tp -> type.equals(tp.get("timePeriodTypeId"))).findFirst().orElse(null);
                    if (parent == null) continue;
                    Map<String, Object> insert = new LinkedHashMap<>(); insert.put("partyId", c.get("organizationPartyId")); insert.put("timePeriodTypeId", parent.get("timePeriodTypeId")); insert.put("fromDate", parent.get("fromDate")); insert.put("parentPeriodId", parentId);
                    Map<String, Object> out = ec.getService().sync().name("mantle.party.TimeServices.getOrCreate#TimePeriod").parameters(insert).call();
                    if (ec.getMessage().hasError()) return Map.of("timePeriodList", list);
                    Object id = out.get("timePeriodId"); if (!truth(id)) { ec.getMessage().addError("Get or create TimePeriod returned null value for partyId " + c.get("partyId") + ", timePeriodTypeId " + parent.get("timePeriodTypeId") + ", fromDate " + parent.get("fromDate")); return Map.of("timePeriodList", list); }
                    // parentId advances before the type check, so a period left out of the result
                    // still becomes the parent of the next level; a type missing from the parent's
                    // list links the next level to the last one created.
                    EntityValue saved = ec.getEntity().find("mantle.party.time.TimePeriod").condition("timePeriodId", id).one(); parentId = id;
                    if (truth(periodType) && !periodType.equals(saved.get("timePeriodTypeId"))) continue;
                    list.add(saved);
                }
            }
        }
        // Reached when neither the org nor its parent yields a period; basisDate is null when no
        // filter date was given, and the retry drops the name term.
        if (list.isEmpty()) {
            Map<String, Object> checkValues = new LinkedHashMap<>(); checkValues.put("organizationPartyId", c.get("organizationPartyId")); checkValues.put("basisDate", date);
            ec.getService().sync().name("mantle.ledger.LedgerServices.check#NextFiscalTimePeriods").parameters(checkValues).call();
            if (ec.getMessage().hasError()) return Map.of("timePeriodList", list); list = find(ec, date, periodType, null);
        }
        return Map.of("timePeriodList", list);
    }

    /**
     * A given date must lie within fromDate..thruDate inclusive; with no period type only
     * Fiscal-purpose periods match; a term matches anywhere in periodName ignoring case, so term
     * q1 finds a name containing Q1.
     */
    private static EntityList find(ExecutionContext ec, Date date, String periodType, Object term) {
        EntityFind find = ec.getEntity().find("mantle.party.time.TimePeriodAndType");
        if (date != null) find.condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO, date).condition("thruDate", EntityCondition.GREATER_THAN_EQUAL_TO, date);
        if (!truth(periodType)) find.condition("periodPurposeEnumId", "Fiscal");
        find.condition("partyId", ec.getContext().get("organizationPartyId"));
        if (truth(periodType)) find.condition("timePeriodTypeId", periodType);
        if (truth(term)) find.condition(ec.getEntity().getConditionFactory().makeCondition("periodName", EntityCondition.LIKE, "%" + term + "%").ignoreCase());
        return find.list();
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
}
