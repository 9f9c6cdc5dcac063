/*
 * Resolves the rate amounts attached to a time entry. getTimeEntryRate walks four rate slots and,
 * for any slot with no stored rate amount, calls the time-entry lookup service. That lookup maps
 * the entry's fields onto the general rate search in findRateAmount. The general search queries
 * effective RateAmount rows, narrows them by task and party, and picks between a party-specific
 * row and a general row. All three methods read their inputs from the shared execution context and
 * write their results back into it, and each returns only id and amount keys through
 * WorkServiceResults.
 */
package org.cyrono.impl.service.mantle.work;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

/** Pure Java evaluation of Mantle's time-entry rate functions. */
public final class TimeEntryRatesJava {
    private TimeEntryRatesJava() {}

    /**
     * One rate slot. id names the TimeEntry field holding the RateAmount id, amount the context
     * key for its value, and manual the entry field that mirrors the amount. relation names the
     * related RateAmount read back, and purpose the rate purpose searched for. piece marks slots
     * that take their type from pieceRateTypeEnumId and search per-each rates.
     */
    private record Rate(String id, String amount, String manual, String relation, String purpose, boolean piece) { }
    /**
     * Client and vendor hourly slots come first, then client and vendor piece slots; this order
     * fixes the order of lookup calls in getTimeEntryRate.
     */
    private static final List<Rate> RATES = List.of(
            new Rate("rateAmountId", "rateAmount", "clientHourRate", "mantle.humanres.rate.RateAmount", "RaprClient", false),
            new Rate("vendorRateAmountId", "vendorRateAmount", "vendorHourRate", "Vendor#mantle.humanres.rate.RateAmount", "RaprVendor", false),
            new Rate("pieceRateAmountId", "pieceRateAmount", "clientPieceRate", "Piece#mantle.humanres.rate.RateAmount", "RaprClient", true),
            new Rate("vendorPieceRateAmountId", "vendorPieceRateAmount", "vendorPieceRate", "VendorPiece#mantle.humanres.rate.RateAmount", "RaprVendor", true));

    /**
     * Fills and stores the four rate ids on one time entry and returns the eight id and amount
     * keys. The row is read for update so that the slots set here are written back by the single
     * update at the end.
     */
    public static Map<String, Object> getTimeEntryRate(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue entry = ec.getEntity().find("mantle.work.time.TimeEntry").condition("timeEntryId", c.get("timeEntryId")).forUpdate(true).one();
        // Clearing the ids forces every slot that has a rate type back through the lookup below.
        if (truth(c.get("resetRates"))) for (Rate r : RATES) entry.set(r.id(), null);
        for (Rate r : RATES) {
            Object type = entry.get(r.piece() ? "pieceRateTypeEnumId" : "rateTypeEnumId");
            // A slot is looked up only when it has no id yet and the entry has a rate type for it;
            // otherwise its stored rate is reported.
            if (!truth(entry.get(r.id())) && truth(type)) {
                Map<String, Object> input = fields("timeEntry", entry, "ratePurposeEnumId", r.purpose(), "rateTypeEnumId", type,
                        "rateCurrencyUomId", c.get("rateCurrencyUomId"));
                // Piece slots search rates whose time period unit is OTH_ea, while hourly slots
                // pass no unit.
                if (r.piece()) input.put("timePeriodUomId", "OTH_ea");
                Map<String, Object> found = ec.getService().sync().name("mantle.work.TimeServices.find#TimeEntryRateAmount").parameters(input).call();
                // An error from the lookup ends the method before entry.update(), so ids set on
                // earlier slots in this call are not saved.
                if (ec.getMessage().hasError()) return rateResults(c);
                // When nothing matches, the slot stays empty and no amount for it is put in the
                // context.
                if (truth(found.get("rateAmountId"))) {
                    entry.set(r.id(), found.get("rateAmountId")); c.put(r.id(), found.get("rateAmountId")); c.put(r.amount(), found.get("rateAmount"));
                }
            } else {
                c.put(r.id(), entry.get(r.id()));
                // The amount comes from the related RateAmount record; with no id this is null, so
                // the reported amount is null too.
                Map<?, ?> related = (Map<?, ?>) entry.get(r.relation());
                Object amount = related == null ? null : related.get("rateAmount");
                c.put(r.amount(), amount);
                // Unless hasModifiedRates is Y, the manual rate field is overwritten with the
                // linked amount, even when that amount is null. Slots filled by a new lookup in
                // the branch above never touch their manual field.
                if (!"Y".equals(entry.get("hasModifiedRates"))) entry.set(r.manual(), amount);
            }
        }
        entry.update();
        return rateResults(c);
    }

    /**
     * Adapts a time entry to the general rate search. Dates, task, party and classification come
     * from the entry, with its clientPartyId passed as employerPartyId, while purpose, type,
     * currency and period unit come from the caller's context.
     */
    public static Map<String, Object> findTimeEntryRateAmount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext(); EntityValue entry = (EntityValue) c.get("timeEntry");
        Map<String, Object> input = fields("fromDate", entry.get("fromDate"), "thruDate", entry.get("thruDate"),
                "ratePurposeEnumId", c.get("ratePurposeEnumId"), "rateTypeEnumId", c.get("rateTypeEnumId"),
                "rateCurrencyUomId", c.get("rateCurrencyUomId"), "timePeriodUomId", c.get("timePeriodUomId"),
                "workEffortId", entry.get("workEffortId"), "partyId", entry.get("partyId"),
                "employerPartyId", entry.get("clientPartyId"), "workTypeEnumId", entry.get("workTypeEnumId"),
                "emplPositionClassId", entry.get("emplPositionClassId"));
        Map<String, Object> result = ec.getService().sync().name("mantle.work.TimeServices.find#RateAmount").parameters(input).call();
        // A null result leaves any existing rateAmountId and rateAmount in the context in place,
        // and those are what is returned.
        if (result != null) c.putAll(result);
        return WorkServiceResults.from(c, "rateAmountId", "rateAmount");
    }

    /**
     * Finds a RateAmount for a purpose, type, currency and period unit, and returns its id and
     * amount, both null when nothing qualifies. As a side effect it writes defaults for partyId,
     * workTypeEnumId, payGradeId and emplPositionClassId into the context.
     */
    public static Map<String, Object> findRateAmount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue task = truth(c.get("workEffortId")) ? ec.getEntity().find("mantle.work.effort.WorkEffort").condition("workEffortId", c.get("workEffortId")).one() : null;
        EntityConditionFactory cf = ec.getEntity().getConditionFactory();
        List<EntityCondition> workConditions = new ArrayList<>();
        if (task != null && truth(task.get("workEffortId"))) workConditions.add(cf.makeCondition("workEffortId", EntityCondition.EQUALS, task.get("workEffortId")));
        if (task != null && truth(task.get("rootWorkEffortId"))) workConditions.add(cf.makeCondition("workEffortId", EntityCondition.EQUALS, task.get("rootWorkEffortId")));
        // The null alternative keeps rates tied to no task in the query; task and root-task rows
        // are preferred only after the fetch.
        workConditions.add(cf.makeCondition("workEffortId", EntityCondition.EQUALS, null));
        // A party given only by its relationship is resolved first, so its own rates are queried.
        if (!truth(c.get("partyId")) && truth(c.get("partyRelationshipId"))) {
            // The employment must be effective at thruDate and, when an employer is given, held
            // with that employer; only the first row is used.
            EntityFind relationshipQuery = ec.getEntity().find("mantle.humanres.employment.EmploymentAndRelationship")
                    .conditionDate("fromDate", "thruDate", (Timestamp) c.get("thruDate"))
                    .condition("partyRelationshipId", c.get("partyRelationshipId"));
            if (truth(c.get("employerPartyId"))) relationshipQuery.condition("toPartyId", c.get("employerPartyId"));
            EntityList relationships = relationshipQuery.list();
            if (!relationships.isEmpty()) c.put("partyId", relationships.get(0).get("fromPartyId"));
        }
        // Rates must be effective at fromDate, or at the current time when no fromDate is given.
        // The fetched rows are later split into those for the party and those with no party.
        EntityFind query = ec.getEntity().find("mantle.humanres.rate.RateAmount").conditionDate("fromDate", "thruDate",
                        truth(c.get("fromDate")) ? (Timestamp) c.get("fromDate") : ec.getUser().getNowTimestamp())
                .condition(cf.makeCondition("partyId", EntityCondition.EQUALS, c.get("partyId"), true))
                .condition(cf.makeCondition(workConditions, EntityCondition.OR));
        // Position class and work type narrow the query only when the caller gave them. Defaults
        // filled in further down affect only the final choice among the fetched rows.
        if (truth(c.get("emplPositionClassId"))) query.condition(cf.makeCondition("emplPositionClassId", EntityCondition.EQUALS, c.get("emplPositionClassId"), true));
        if (truth(c.get("workTypeEnumId"))) query.condition(cf.makeCondition("workTypeEnumId", EntityCondition.EQUALS, c.get("workTypeEnumId"), true));
        query.condition("ratePurposeEnumId", c.get("ratePurposeEnumId")).condition("rateTypeEnumId", c.get("rateTypeEnumId"))
                .condition(cf.makeCondition("rateCurrencyUomId", EntityCondition.EQUALS, c.get("rateCurrencyUomId"), true))
                .condition("timePeriodUomId", c.get("timePeriodUomId"));
        List<Map<String, Object>> rates = new ArrayList<>();
        for (EntityValue rate : query.list()) rates.add(rate);
        // Suppose the task has two rows of its own and its root has one: only the task's two
        // remain. With none for the task but one for the root, only that one remains. With
        // neither, all fetched rows are kept, including those tied to no task.
        if (task != null) {
            List<Map<String, Object>> taskRates = matching(rates, "workEffortId", task.get("workEffortId"));
            if (!taskRates.isEmpty()) rates = taskRates;
            else if (truth(task.get("rootWorkEffortId"))) {
                List<Map<String, Object>> rootRates = matching(rates, "workEffortId", task.get("rootWorkEffortId"));
                if (!rootRates.isEmpty()) rates = rootRates;
            }
        }
        // The work type defaults to the task's work type, or to null when there is no task, before
        // it is used for matching.
        if (!truth(c.get("workTypeEnumId"))) c.put("workTypeEnumId", task == null ? null : task.get("workTypeEnumId"));
        Map<String, Object> partyRate = null;
        // With a relationship id, the employment is found by that id and narrowed by party and
        // employer when they are known. With only a party, an employer is needed to find the
        // employment. The position of the first matching employment supplies default pay grade and
        // position class.
        if (truth(c.get("partyId")) || truth(c.get("partyRelationshipId"))) {
            EntityValue employment = null;
            if (truth(c.get("partyRelationshipId"))) {
                EntityFind employmentQuery = ec.getEntity().find("mantle.humanres.employment.EmploymentAndRelationship")
                        .conditionDate("fromDate", "thruDate", (Timestamp) c.get("thruDate"))
                        .condition("partyRelationshipId", c.get("partyRelationshipId"));
                if (truth(c.get("partyId"))) employmentQuery.condition("fromPartyId", c.get("partyId"));
                if (truth(c.get("employerPartyId"))) employmentQuery.condition("toPartyId", c.get("employerPartyId"));
                EntityList employments = employmentQuery.list();
                employment = employments.isEmpty() ? null : employments.get(0);
                // When no employment gives a party, partyId becomes null, so the party match below
                // then selects the rows that have no party.
                if (!truth(c.get("partyId"))) c.put("partyId", employment != null && truth(employment.get("fromPartyId")) ? employment.get("fromPartyId") : null);
            } else if (truth(c.get("partyId")) && truth(c.get("employerPartyId"))) {
                EntityList employments = ec.getEntity().find("mantle.humanres.employment.EmploymentAndRelationship")
                        .conditionDate("fromDate", "thruDate", (Timestamp) c.get("thruDate"))
                        .condition("fromPartyId", c.get("partyId")).condition("toPartyId", c.get("employerPartyId")).list();
                employment = employments.isEmpty() ? null : employments.get(0);
            }
            EntityValue position = employment != null && truth(employment.get("emplPositionId")) ? ec.getEntity().find("mantle.humanres.position.EmplPosition").condition("emplPositionId", employment.get("emplPositionId")).one() : null;
            if (!truth(c.get("payGradeId"))) c.put("payGradeId", position == null ? null : position.get("payGradeId"));
            if (!truth(c.get("emplPositionClassId"))) c.put("emplPositionClassId", position == null ? null : position.get("emplPositionClassId"));
            List<Map<String, Object>> partyRates = matching(rates, "partyId", c.get("partyId"));
            if (!partyRates.isEmpty()) partyRate = CollectionUtilities.findMaximalMatch(partyRates, matchFields(c));
        }
        Map<String, Object> generalRate = CollectionUtilities.findMaximalMatch(matching(rates, "partyId", null), matchFields(c));
        // When both a party rate and a general rate exist, the larger rateAmount wins and a tie
        // goes to the party rate. A party rate of 40 against a general rate of 45 selects the
        // general row, while 45 against 45 keeps the party row.
        Map<String, Object> selected = truth(partyRate) ? (truth(generalRate) && JavaValueComparison.greaterThan(generalRate.get("rateAmount"), partyRate.get("rateAmount")) ? generalRate : partyRate) : generalRate;
        c.put("rateAmountId", selected == null ? null : selected.get("rateAmountId"));
        c.put("rateAmount", selected == null ? null : selected.get("rateAmount"));
        return WorkServiceResults.from(c, "rateAmountId", "rateAmount");
    }

    /**
     * The eight keys getTimeEntryRate reports: one id and one amount per slot, in slot order.
     */
    private static Map<String, Object> rateResults(Map<String, Object> c) { return WorkServiceResults.from(c, "rateAmountId", "rateAmount", "vendorRateAmountId", "vendorRateAmount", "pieceRateAmountId", "pieceRateAmount", "vendorPieceRateAmountId", "vendorPieceRateAmount"); }
    private static LinkedHashMap<String, Object> matchFields(Map<String, Object> c) { return fields("workTypeEnumId", c.get("workTypeEnumId"), "payGradeId", c.get("payGradeId"), "emplPositionClassId", c.get("emplPositionClassId")); }
    /**
     * Keeps the rows whose field equals value under JavaValueComparison.equal, preserving row
     * order.
     */
    private static List<Map<String, Object>> matching(List<Map<String, Object>> rows, String field, Object value) { List<Map<String, Object>> out = new ArrayList<>(); for (Map<String, Object> row : rows) if (JavaValueComparison.equal(row.get(field), value)) out.add(row); return out; }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Builds an insertion-ordered map from alternating key and value arguments. Keys must be
     * Strings, and an odd argument count fails when it reads past the last key.
     */
    private static LinkedHashMap<String, Object> fields(Object... values) { LinkedHashMap<String, Object> out = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); return out; }
}
